// Stand-in for the IotReady cloud API (the real service cannot be had): a small HTTP server on this machine.
// POST /oauth/token with Basic client_id:client_secret and grant_type=client_credentials answers a fresh
// {"access_token": …} (401 for wrong credentials); GET …/devices/<dev>/<var>?access_token=… answers
// {"id":dev,"name":var,"result":value} from what was stored (401 for a token it did not issue, 404 for no value);
// POST on the same path with {"args": value} stores the value.
// Usage: IotReadyCloud <port> <client_id> <client_secret>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class IotReadyCloud {
    public final Map<String, String> values = new ConcurrentHashMap<>();
    private final Set<String> iTokens = ConcurrentHashMap.newKeySet();
    private final String iCredentials;
    private HttpServer iServer;

    public IotReadyCloud(String aClientId, String aClientSecret) {
        iCredentials = "Basic " + Base64.getEncoder()
                .encodeToString((aClientId + ":" + aClientSecret).getBytes(StandardCharsets.UTF_8));
    }

    public int start(int aPort) throws IOException {
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
        iServer.createContext("/", this::handle);
        iServer.start();
        return iServer.getAddress().getPort();
    }

    public void stop() {
        iServer.stop(0);
    }

    private void handle(HttpExchange aExchange) throws IOException {
        String vPath = aExchange.getRequestURI().getPath();
        String vQuery = aExchange.getRequestURI().getQuery();
        String vBody = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (vPath.endsWith("/oauth/token")) {
            if (!iCredentials.equals(aExchange.getRequestHeaders().getFirst("Authorization"))
                    || !vBody.contains("grant_type=client_credentials")) {
                answer(aExchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String vToken = UUID.randomUUID().toString();
            iTokens.add(vToken);
            answer(aExchange, 200, new JSONObject().put("access_token", vToken).toString());
            return;
        }
        String vToken = vQuery != null && vQuery.startsWith("access_token=") ? vQuery.substring(13) : null;
        int vDevices = vPath.indexOf("/devices/");
        if (vToken == null || !iTokens.contains(vToken)) {
            answer(aExchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String[] vDevVar = vDevices < 0 ? new String[0] : vPath.substring(vDevices + 9).split("/");
        if (vDevVar.length != 2) {
            answer(aExchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if ("POST".equals(aExchange.getRequestMethod())) {
            values.put(vPath, String.valueOf(new JSONObject(vBody).get("args")));
        }
        String vValue = values.get(vPath);
        if (vValue == null) {
            answer(aExchange, 404, "{\"error\":\"no value\"}");
            return;
        }
        answer(aExchange, 200, new JSONObject().put("id", vDevVar[0]).put("name", vDevVar[1]).put("result", vValue).toString());
    }

    static void answer(HttpExchange aExchange, int aStatus, String aJson) throws IOException {
        byte[] vOut = aJson.getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().add("Content-Type", "application/json");
        aExchange.sendResponseHeaders(aStatus, vOut.length);
        aExchange.getResponseBody().write(vOut);
        aExchange.close();
    }

    public static void main(String[] args) throws IOException {
        int vPort = new IotReadyCloud(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("IotReady cloud stand-in on http://127.0.0.1:" + vPort + "/");
    }
}
