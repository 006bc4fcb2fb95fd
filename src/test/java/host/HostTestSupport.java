package host;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

/** What the tests share: a plugin's properties, a free local port, a POST to the host's HTTP port. */
public class HostTestSupport {

    /** Properties from key, value pairs. */
    public static Properties props(String... aKeyValues) {
        Properties vProps = new Properties();
        for (int i = 0; i + 1 < aKeyValues.length; i += 2) {
            vProps.setProperty(aKeyValues[i], aKeyValues[i + 1]);
        }
        return vProps;
    }

    public static int freePort() throws Exception {
        try (ServerSocket vSocket = new ServerSocket(0)) {
            return vSocket.getLocalPort();
        }
    }

    public static HttpResponse<String> post(String aUrl, String aBody) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(aUrl))
                .POST(HttpRequest.BodyPublishers.ofString(aBody)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
