/*
 * Runs the Kepware plugin against a local KepwareGateway HTTP server that holds three tags. Each
 * test builds its own PluginHost on a fresh port, whose /kep/push endpoint takes JSON pushes of
 * the form {timestamp, values:[{id, v, q, t}]}. invoke must read and write tags and report an
 * *Error for unknown names, subs or tags. Pushed values must become events that carry time and
 * quality. Grouped=1 must merge them into one event, a Ret list must read other variables back,
 * and a malformed body must get status 400 plus notice 33. host builds the configuration, push
 * builds bodies, and byName sorts the queued events by variable.
 */
package com.telbetix.iotspi.kepwareplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.post;
import static host.HostTestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import host.PluginHost;
import standin.KepwareGateway;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KepwarePluginTest {

    static KepwareGateway gateway;
    static int gatewayPort;

    @BeforeAll
    static void startGateway() throws Exception {
        // Speed, A and B exist on the gateway but Ch1.Dev1.Temp is not put. A *READ of Temp
        // therefore fails, while a push of Temp still drives the read-back of A and B.
        gateway = new KepwareGateway();
        gateway.put("Ch1.Dev1.Speed", 10);
        gateway.put("Ch1.Dev1.A", "a-value");
        gateway.put("Ch1.Dev1.B", "b-value");
        // The port that start returns becomes the plugin's PortaOut.
        gatewayPort = gateway.start(0);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /** A host whose sub S1 holds Speed, Temp (read back A;B), A and B; it serves pushes on its own port. */
    static PluginHost host(int aHttpPort, String aGrouped, String aEvtFromIotDevices) throws Exception {
        // Indirizzo and PortaOut point the plugin at the gateway. Grouped and EvtFromIotDevices
        // are passed through as "0" or "1". Pushes are served on aHttpPort under /kep.
        Properties vProps = props("plugin", KepwarePlugin.class.getName(),
                "conf.Indirizzo", "127.0.0.1", "conf.PortaOut", Integer.toString(gatewayPort),
                "sez.Grouped", aGrouped, "sez.EvtFromIotDevices", aEvtFromIotDevices,
                "http.port", Integer.toString(aHttpPort), "http.context", "/kep");
        // Each row is Name, Ind (the gateway tag) and Ret. Temp's Ret "A;B" lists the variables
        // that are read back when Temp is pushed.
        String[][] vRows = { { "Speed", "Ch1.Dev1.Speed", "" }, { "Temp", "Ch1.Dev1.Temp", "A;B" },
                { "A", "Ch1.Dev1.A", "" }, { "B", "Ch1.Dev1.B", "" } };
        for (int i = 0; i < vRows.length; i++) {
            vProps.setProperty("sub.S1." + i + ".Name", vRows[i][0]);
            vProps.setProperty("sub.S1." + i + ".Ind", vRows[i][1]);
            vProps.setProperty("sub.S1." + i + ".Ret", vRows[i][2]);
        }
        PluginHost vHost = new PluginHost(vProps);
        assertTrue(vHost.initResult);
        return vHost;
    }

    /**
     * aValue is written unquoted, so numbers stay JSON numbers and a string value would need its
     * own quotes. aTime fills both timestamp and t; for example, push("Ch1.Dev1.Temp", 21, true,
     * 3000) gives {"timestamp":3000,"values":[{"id":"Ch1.Dev1.Temp","v":21,"q":true,"t":3000}]}.
     */
    static String push(String aTag, Object aValue, boolean aQuality, long aTime) {
        return "{\"timestamp\":" + aTime + ",\"values\":[{\"id\":\"" + aTag + "\",\"v\":" + aValue + ",\"q\":" + aQuality
                + ",\"t\":" + aTime + "}]}";
    }

    /**
     * Polls aCount events, waiting up to 5 s for each, and files each event under every known name
     * it carries. A grouped event therefore appears under several keys, and a later event with the
     * same name replaces the earlier one. If an event does not arrive, poll returns null and the
     * getData call ends the test.
     */
    static HashMap<String, SPIIoTEventInterface> byName(PluginHost aHost, int aCount) throws Exception {
        HashMap<String, SPIIoTEventInterface> vEvents = new HashMap<>();
        for (int i = 0; i < aCount; i++) {
            SPIIoTEventInterface vEvent = aHost.events.poll(5, TimeUnit.SECONDS);
            for (String vName : new String[] { "Speed", "Temp", "A", "B" }) {
                if (vEvent.getData(vName) != null) {
                    vEvents.put(vName, vEvent);
                }
            }
        }
        return vEvents;
    }

    @Test
    void invokeReadsAndWritesTagsOfTheSub() throws Exception {
        PluginHost vHost = host(freePort(), "0", "0");
        try {
            assertEquals("OK", vHost.invoke("S1 Speed=42").getData("Speed"));
            // The gateway keeps each tag as an array whose first element is the value; going
            // through toString accepts either a number or a string stored there.
            assertEquals(42, Integer.parseInt(gateway.tags.get("Ch1.Dev1.Speed")[0].toString()));
            IoTConnectorResponse vRead = vHost.invoke("S1 Speed=*READ A=*READ");
            assertEquals("42", vRead.getData("Speed"));
            assertEquals("a-value", vRead.getData("A"));
            assertEquals("Nome non valido", vHost.invoke("S1 Nope=*READ").getData("*Error"));
            // An unknown sub is expected to be named in the error text.
            assertTrue(vHost.invoke("S9 Speed=*READ").getData("*Error").contains("S9"));
            // Temp has no tag on the gateway, so its read error is expected to name the address
            // Ch1.Dev1.Temp.
            assertTrue(vHost.invoke("S1 Temp=*READ").getData("*Error").contains("Ch1.Dev1.Temp"));
        } finally {
            vHost.httpServer.stop();
        }
    }

    @Test
    void pushedValuesBecomeEventsWithTimeAndQuality() throws Exception {
        int vPort = freePort();
        PluginHost vHost = host(vPort, "0", "0");
        try {
            // With Grouped "0" the two values must arrive as two separate events, one for Speed
            // and one for A.
            post("http://127.0.0.1:" + vPort + "/kep/push", "{\"timestamp\":1,\"values\":["
                    + "{\"id\":\"Ch1.Dev1.Speed\",\"v\":5,\"q\":true,\"t\":1000},"
                    + "{\"id\":\"Ch1.Dev1.A\",\"v\":\"x\",\"q\":false,\"t\":2000}]}");
            HashMap<String, SPIIoTEventInterface> vEvents = byName(vHost, 2);
            assertEquals("5", vEvents.get("Speed").getData("Speed"));
            // The event's text carries the value's t and its quality, with q true becoming 1 and q
            // false becoming 0.
            assertTrue(vEvents.get("Speed").toString().contains("time=1000 quality=1"));
            assertTrue(vEvents.get("A").toString().contains("time=2000 quality=0"));
        } finally {
            vHost.httpServer.stop();
        }
        int vGroupedPort = freePort();
        // With Grouped and EvtFromIotDevices set to "1", both values must arrive in one event, and
        // the empty poll right after confirms there is no second event.
        PluginHost vGrouped = host(vGroupedPort, "1", "1");
        try {
            post("http://127.0.0.1:" + vGroupedPort + "/kep/push", "{\"timestamp\":1,\"values\":["
                    + "{\"id\":\"Ch1.Dev1.Speed\",\"v\":6,\"q\":true,\"t\":1000},"
                    + "{\"id\":\"Ch1.Dev1.A\",\"v\":\"y\",\"q\":true,\"t\":1000}]}");
            SPIIoTEventInterface vEvent = vGrouped.events.poll(5, TimeUnit.SECONDS);
            assertEquals("6", vEvent.getData("Speed"));
            assertEquals("y", vEvent.getData("A"));
            assertNull(vGrouped.events.poll(500, TimeUnit.MILLISECONDS));
            // A push for a tag that no sub holds still gets status 200, but no event follows.
            assertEquals(200, post("http://127.0.0.1:" + vGroupedPort + "/kep/push", push("Ch1.Dev1.Other", 1, true, 1000)).statusCode());
            assertNull(vGrouped.events.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            vGrouped.httpServer.stop();
        }
    }

    @Test
    void pushedTagWithRetReadsItsVariablesBack() throws Exception {
        int vPort = freePort();
        PluginHost vHost = host(vPort, "0", "0");
        try {
            // Without grouping, a Temp push yields three events: Temp itself, plus A and B read
            // back from the gateway because of Temp's Ret.
            post("http://127.0.0.1:" + vPort + "/kep/push", push("Ch1.Dev1.Temp", 21, true, 3000));
            HashMap<String, SPIIoTEventInterface> vEvents = byName(vHost, 3);
            assertEquals("21", vEvents.get("Temp").getData("Temp"));
            assertEquals("a-value", vEvents.get("A").getData("A"));
            assertEquals("b-value", vEvents.get("B").getData("B"));
        } finally {
            vHost.httpServer.stop();
        }
        int vGroupedPort = freePort();
        // With Grouped "1", the pushed Temp and the read-back A and B are expected together in a
        // single event.
        PluginHost vGrouped = host(vGroupedPort, "1", "0");
        try {
            post("http://127.0.0.1:" + vGroupedPort + "/kep/push", push("Ch1.Dev1.Temp", 22, true, 3000));
            SPIIoTEventInterface vEvent = vGrouped.events.poll(5, TimeUnit.SECONDS);
            assertEquals("22", vEvent.getData("Temp"));
            assertEquals("a-value", vEvent.getData("A"));
            assertEquals("b-value", vEvent.getData("B"));
        } finally {
            vGrouped.httpServer.stop();
        }
    }

    @Test
    void malformedPushGivesANotice() throws Exception {
        int vPort = freePort();
        PluginHost vHost = host(vPort, "0", "0");
        try {
            // A body that is not JSON is rejected with status 400 and also raises a notice with
            // code 33.
            assertEquals(400, post("http://127.0.0.1:" + vPort + "/kep/push", "not json").statusCode());
            assertEquals("33", vHost.notices.poll(5, TimeUnit.SECONDS).getCode());
        } finally {
            vHost.httpServer.stop();
        }
    }
}
