// Stand-in for the Kepware IoT gateway's REST server (the real gateway cannot be had): a small HTTP server on
// this machine over an in-memory tag table. GET /iotgateway/read?ids=<tag>&ids=<tag> answers
// {"readResults":[{"id","s","r","v","t"}]} (an unknown tag answers s:false with a reason); POST
// /iotgateway/write with [{"id":tag,"v":value}] stores the values of known tags and answers {"writeResults":[{"id","s","r"}]}.
// Usage: KepwareGateway <port> [<tag>=<value> ...]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KepwareGateway {
    /** Tag to {value, time stamp}. */
    public final Map<String, Object[]> tags = new ConcurrentHashMap<>();
    private HttpServer iServer;

    public void put(String aTag, Object aValue) {
        tags.put(aTag, new Object[] { aValue, System.currentTimeMillis() });
    }

    public int start(int aPort) throws IOException {
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
        iServer.createContext("/iotgateway/read", this::read);
        iServer.createContext("/iotgateway/write", this::write);
        iServer.start();
        return iServer.getAddress().getPort();
    }

    public void stop() {
        iServer.stop(0);
    }

    /**
     * Only the query string's ids are read, and the method isn't checked, so a POST read that
     * carries its tag ids as a JSON array in the body, which the real gateway's REST server
     * accepts, gets an empty readResults here.
     */
    private void read(HttpExchange aExchange) throws IOException {
        JSONArray vResults = new JSONArray();
        String vQuery = aExchange.getRequestURI().getRawQuery();
        for (String vParam : vQuery == null ? new String[0] : vQuery.split("&")) {
            if (!vParam.startsWith("ids=")) {
                continue;
            }
            String vTag = URLDecoder.decode(vParam.substring(4), StandardCharsets.UTF_8);
            Object[] vValue = tags.get(vTag);
            JSONObject vResult = new JSONObject().put("id", vTag).put("s", vValue != null);
            if (vValue != null) {
                vResult.put("r", "").put("v", vValue[0]).put("t", vValue[1]);
            } else {
                vResult.put("r", "Unknown item");
            }
            vResults.put(vResult);
        }
        IotReadyCloud.answer(aExchange, 200, new JSONObject().put("readResults", vResults).toString());
    }

    private void write(HttpExchange aExchange) throws IOException {
        JSONArray vWrites = new JSONArray(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray vResults = new JSONArray();
        for (int i = 0; i < vWrites.length(); i++) {
            JSONObject vWrite = vWrites.getJSONObject(i);
            boolean vKnown = tags.containsKey(vWrite.getString("id"));
            if (vKnown) {
                put(vWrite.getString("id"), vWrite.get("v"));
            }
            vResults.put(new JSONObject().put("id", vWrite.getString("id")).put("s", vKnown)
                    .put("r", vKnown ? "" : "Unknown item"));
        }
        IotReadyCloud.answer(aExchange, 200, new JSONObject().put("writeResults", vResults).toString());
    }

    public static void main(String[] args) throws IOException {
        KepwareGateway vGateway = new KepwareGateway();
        for (int i = 1; i < args.length; i++) {
            String[] vTagValue = args[i].split("=", 2);
            vGateway.put(vTagValue[0], vTagValue[1]);
        }
        int vPort = vGateway.start(Integer.parseInt(args[0]));
        System.out.println("Kepware IoT gateway stand-in on http://127.0.0.1:" + vPort + "/iotgateway/");
    }
}
