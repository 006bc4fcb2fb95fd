package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

/** What the tests share: a plugin's properties, a free local port, a POST to the host's HTTP port, a main's output. */
public class HostTestSupport {

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action with standard output captured, waits up to 6 s for the awaited text, and returns the output. */
    public static String stdout(Action aAction, String aAwaited) throws Exception {
        PrintStream vOld = System.out;
        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(vOut, true));
        try {
            aAction.run();
            for (int i = 0; i < 60 && !vOut.toString().contains(aAwaited); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(vOld);
        }
        return vOut.toString();
    }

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
