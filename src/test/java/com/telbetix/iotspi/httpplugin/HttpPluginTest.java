/*
 * Tests HttpPlugin, its client, and its tester and parser mains against one JDK HttpServer on a
 * random local port. The server records the method, raw path, Authorization, Content-Type and body
 * of the latest request. The path picks the answer: /empty gives 204 with no body, /mime a
 * two-part multipart/mixed reply, /missing a 404, and anything else 200 with JSON holding 21.5.
 * The last* fields are volatile because the server's handler thread writes them and the test
 * thread reads them after each call returns.
 */
package com.telbetix.iotspi.httpplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.post;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.iotspi.httpplugin.client.HttpPluginClient;
import com.telbetix.iotspi.httpplugin.client.HttpPluginResponse;
import com.telbetix.iotspi.httpplugin.tst.HttpPluginTst;
import host.PluginHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpPluginTest {

    /**
     * Multipart body with boundary XYZ and two text parts, first and second, which the client is
     * expected to return as separate parts.
     */
    static final String MIME = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=XYZ\r\n\r\n"
            + "--XYZ\r\nContent-Type: text/plain\r\n\r\nfirst\r\n--XYZ\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--XYZ--\r\n";
    static HttpServer server;
    static String base;
    static volatile String lastMethod, lastPath, lastAuth, lastContentType, lastBody;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastPath = exchange.getRequestURI().getRawPath();
            lastAuth = exchange.getRequestHeaders().getFirst("Authorization");
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (lastPath.startsWith("/empty")) {
                // A length of -1 sends no response body, as a 204 requires.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            boolean vMime = lastPath.startsWith("/mime");
            byte[] vOut = (vMime ? MIME : "{\"values\":[{\"v\":21.5}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", vMime ? "multipart/mixed; boundary=XYZ" : "application/json");
            exchange.sendResponseHeaders(lastPath.startsWith("/missing") ? 404 : 200, vOut.length);
            exchange.getResponseBody().write(vOut);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * A positive aHttpPort also starts the plugin's own inbound HTTP listener on that port under
     * /iot; 0 configures none.
     */
    static PluginHost host(String aUrl, int aHttpPort) throws Exception {
        Properties vProps = new Properties();
        vProps.setProperty("plugin", HttpPlugin.class.getName());
        vProps.setProperty("conf.Url", aUrl);
        vProps.setProperty("conf.HttpMode", "POST");
        vProps.setProperty("conf.HttpAuth", "basic");
        vProps.setProperty("conf.HttpAuthUser", "user");
        vProps.setProperty("conf.HttpAuthPassword", "secret");
        vProps.setProperty("conf.Timeout", "5");
        vProps.setProperty("sub.S1.0.Name", "Temp");
        // HowRead is a JSON path; against the server's JSON it selects 21.5.
        vProps.setProperty("sub.S1.0.HowRead", "$.values[0].v");
        if (aHttpPort > 0) {
            vProps.setProperty("http.port", Integer.toString(aHttpPort));
            vProps.setProperty("http.context", "/iot");
        }
        PluginHost vHost = new PluginHost(vProps);
        assertTrue(vHost.initResult);
        return vHost;
    }

    @Test
    void testerMainPrintsTheVariableReadByItsPath() throws Exception {
        // The last argument joins the variable name, N and the JSON path with ';'.
        String vOut = stdout(() -> HttpPluginTst.main(
                new String[] { base + "/data", "GET", "NONE", "NONE", "NONE", "Temp;N;$.values[0].v" }), "Temp = ");
        assertTrue(vOut.contains("Temp = 21.5"), vOut);
        assertEquals("GET", lastMethod);
    }

    @Test
    void invokePostsTheInputWithCredentialsAndReadsTheSubVariables() throws Exception {
        PluginHost vHost = host(base + "/data", 0);
        // After the sub id come name=value pairs; the expected POST body shows them form-encoded,
        // with the space in 'x y' becoming '+'.
        IoTConnectorResponse vResponse = vHost.invoke("S1 A=1 B=x y");
        assertEquals("21.5", vResponse.getData("Temp"));
        assertEquals("POST", lastMethod);
        assertEquals("A=1&B=x+y", lastBody);
        // The Basic header is 'Basic ' followed by the Base64 of user:password.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes()), lastAuth);
        // S2 is not a configured sub, so the error text names it; a 404 reply also ends in *ERROR
        // with the status in its text.
        assertTrue(vHost.invoke("S2 A=1").getData("*ERROR").contains("S2"));
        assertTrue(host(base + "/missing", 0).invoke("S1 A=1").getData("*ERROR").contains("404"));
    }

    @Test
    void inboundRequestBecomesAnEventPerSub() throws Exception {
        int vPort = freePort();
        PluginHost vHost = host(base + "/data", vPort);
        try {
            // The plugin's listener answers OK and reads Temp from the posted JSON, so the event
            // holds 7, not the 21.5 the test server returns.
            assertEquals("OK", post("http://127.0.0.1:" + vPort + "/iot/in", "{\"values\":[{\"v\":7}]}").body());
            SPIIoTEventInterface vEvent = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("S1", vEvent.getSubId());
            assertEquals("7", vEvent.getData("Temp"));
        } finally {
            // Stops the inbound listener so its port is freed even when an assertion fails.
            vHost.httpServer.stop();
        }
    }

    @Test
    void clientCallsOfBothResponseModes() throws Exception {
        HttpPluginClient vClient = new HttpPluginClient();
        // Calls without the trailing flag return {status, body}. The space and è in the URL arrive
        // percent-encoded, with è as its two UTF-8 bytes, and getRawPath leaves out the query.
        assertArrayEquals(new String[] { "200", "{\"values\":[{\"v\":21.5}]}" },
                vClient.get("none", null, null, base + "/a b/è?x=1&y=2"));
        assertEquals("/a%20b/%C3%A8", lastPath);
        assertEquals("404", vClient.delete("none", null, null, base + "/missing")[0]);
        assertEquals("DELETE", lastMethod);
        assertArrayEquals(new String[] { "204", "" }, vClient.delete("none", null, null, base + "/empty"));
        // A trailing true selects the HttpPluginResponse form instead of the array.
        assertEquals(204, vClient.delete("none", null, null, base + "/empty", true).getStatusCode());
        vClient.put("basic", "user", "pw", base + "/put", "text", null);
        assertEquals("PUT", lastMethod);
        assertEquals("text", lastBody);

        HttpPluginResponse vMime = vClient.get("none", null, null, base + "/mime", true);
        assertEquals(200, vMime.getStatusCode());
        // In response-object form, a multipart reply is split at its boundary into parts, and a
        // plain JSON reply gives a single part.
        assertArrayEquals(new String[] { "first", "second" }, vMime.getResponsePartArr());
        assertArrayEquals(new String[] { "{\"values\":[{\"v\":21.5}]}" },
                vClient.post("none", null, null, base + "/json", "a=1", null, true).getResponsePartArr());

        File vFile = File.createTempFile("upload", ".txt");
        Files.writeString(vFile.toPath(), "file content");
        // Passing a file turns the POST into multipart/form-data that carries both the body text
        // and the file content.
        vClient.post("none", null, null, base + "/upload", "body", vFile);
        assertTrue(lastContentType.startsWith("multipart/form-data"), lastContentType);
        assertTrue(lastBody.contains("file content") && lastBody.contains("body"));
    }

    @Test
    void jsonParserMainPrintsTheLastMatch() throws Exception {
        assertTrue(stdout(() -> JSONResponseParser.main(new String[0]), "res1").contains("res1: 57"));
    }
}
