/*
 * Runs the IotReady plugin inside a PluginHost against a local IotReadyCloud HTTP server that is
 * started once for the class and shared by both tests. invoke writes and reads device values that
 * the test checks or seeds directly in the cloud's values map. JSON posted to the plugin's own
 * HTTP endpoint must come back as events keyed by the sub's variable names. The second test runs
 * IotReadyManager.main with the same credentials and checks what it prints.
 */
package com.telbetix.iotspi.iotreadyplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.post;
import static host.HostTestSupport.props;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import com.telbetix.iotspi.iotready.IotReadyManager;
import host.PluginHost;
import standin.IotReadyCloud;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IotReadyPluginTest {

    static IotReadyCloud cloud;
    static String url;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = new IotReadyCloud("cid", "csecret");
        // The base URL is built from the port that start returns, so the auth and app URLs in host
        // follow whatever port the cloud got.
        url = "http://127.0.0.1:" + cloud.start(0);
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    /**
     * Both authUrl and appUrl point at the same cloud, with appUrl under /v1/; that is why a
     * variable with Ind dev1/temp shows up in cloud.values as /v1/devices/dev1/temp. The plugin's
     * own webhook server listens on aHttpPort under /iotready.
     */
    static PluginHost host(int aHttpPort) throws Exception {
        PluginHost vHost = new PluginHost(props("plugin", IotReadyPlugin.class.getName(),
                "conf.authUrl", url, "conf.appUrl", url + "/v1/", "conf.client_id", "cid", "conf.client_secret", "csecret",
                "sub.S1.0.Name", "Temp", "sub.S1.0.Ind", "dev1/temp", "sub.S1.0.Ret", "",
                "sub.S1.1.Name", "Hum", "sub.S1.1.Ind", "dev1/hum", "sub.S1.1.Ret", "",
                "http.port", Integer.toString(aHttpPort), "http.context", "/iotready"));
        assertTrue(vHost.initResult);
        return vHost;
    }

    @Test
    void readsAndWritesVariablesAndTurnsWebhooksIntoEvents() throws Exception {
        int vPort = freePort();
        PluginHost vHost = host(vPort);
        try {
            assertEquals("Operazione eseguita correttamente.", vHost.invoke("S1 Temp=23").getData("Temp"));
            // Writing Temp=23 is expected to land under /v1/devices/ followed by Temp's Ind.
            assertEquals("23", cloud.values.get("/v1/devices/dev1/temp"));
            // The value is seeded only in the cloud, so the following *READ can get 55 only by
            // fetching it from there.
            cloud.values.put("/v1/devices/dev1/hum", "55");
            IoTConnectorResponse vRead = vHost.invoke("S1 Hum=*READ");
            assertEquals("55", vRead.getData("Hum"));
            assertEquals("Nome non valido", vHost.invoke("S1 Nope=*READ").getData("*Error"));

            // The webhook body is keyed by Ind values such as dev1/temp, while the event is
            // expected under the variable Name Temp and the sub S1.
            assertEquals("OK", post("http://127.0.0.1:" + vPort + "/iotready/in", "{\"dev1/temp\":\"30\"}").body());
            SPIIoTEventInterface vEvent = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("S1", vEvent.getSubId());
            assertEquals("30", vEvent.getData("Temp"));
            // A JSON number (31) must come out as the string "31", and an empty string must be
            // kept as "" rather than dropped.
            post("http://127.0.0.1:" + vPort + "/iotready/in", "{\"dev1/temp\":31,\"dev1/hum\":\"\"}");
            vEvent = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("31", vEvent.getData("Temp"));
            assertEquals("", vEvent.getData("Hum"));
        } finally {
            vHost.httpServer.stop();
        }
    }

    @Test
    void mainPassesTheKeysInitReadsAndPrintsTheTag() throws Exception {
        cloud.values.put("/v1/devices/dev2/level", "7.5");
        // Arguments are key/value pairs followed by one device path; for dev2/level the seeded 7.5
        // is expected in the output as "7.5;".
        String vOut = stdout(() -> IotReadyManager.main(new String[] { "authUrl", url, "appUrl", url + "/v1/",
                "client_id", "cid", "client_secret", "csecret", "dev2/level" }), "7.5;");
        assertTrue(vOut.contains("7.5;"), vOut);
    }
}
