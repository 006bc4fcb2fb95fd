/*
 * Tests the tcpartex plugin and its manager's main from the client side: the test connects over
 * TCP to a port they listen on and writes newline-terminated lines. The first test checks several
 * things. Each non-empty line must become an event for S1 under STRINGA. STRINGA=*READ must return
 * the last line under STRINGAOUT. An abruptly reset connection must not stop the next one from
 * being served. Unplug must free the port. The second test runs main on its own thread and looks
 * for a line in its captured standard output.
 */
package com.telbetix.iotspi.tcpartexplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import com.telbetix.iotspi.tcpartex.TcpartexManager;
import host.PluginHost;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The test plays the scale terminal, a TCP client sending lines. */
class TcpartexManagerPluginTest {

    @Test
    void linesBecomeEventsAndTheLastIsReadAndUnplugFreesThePort() throws Exception {
        int vPort = freePort();
        PluginHost vHost = new PluginHost(props("plugin", TcpartexManagerPlugin.class.getName(),
                "conf.Port", Integer.toString(vPort), "sub.S1.0.Name", "STRINGA"));
        assertTrue(vHost.initResult);
        // Before any line has arrived, STRINGAOUT is absent, so the result is null.
        assertNull(vHost.invoke("S1 STRINGA=*READ").getData("STRINGAOUT"));
        try (Socket vTerminal = new Socket("127.0.0.1", vPort)) {
            OutputStream vOut = vTerminal.getOutputStream();
            // The empty line between the two must give no event, because the second poll expects
            // PESO 13.0.
            vOut.write("PESO 12.5\n\nPESO 13.0\n".getBytes(StandardCharsets.US_ASCII));
            vOut.flush();
            SPIIoTEventInterface vFirst = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("S1", vFirst.getSubId());
            assertEquals("PESO 12.5", vFirst.getData("STRINGA"));
            assertEquals("PESO 13.0", vHost.events.poll(5, TimeUnit.SECONDS).getData("STRINGA"));
            assertEquals("PESO 13.0", vHost.invoke("S1 STRINGA=*READ").getData("STRINGAOUT"));
        }
        // SO_LINGER with a zero timeout makes close send a reset instead of a normal shutdown, so
        // the plugin sees an abrupt end.
        Socket vReset = new Socket("127.0.0.1", vPort);
        vReset.setSoLinger(true, 0);
        vReset.getOutputStream().write("PESO 1.0\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("PESO 1.0", vHost.events.poll(5, TimeUnit.SECONDS).getData("STRINGA"));
        vReset.close();
        // A fresh connection after the reset must still produce events.
        try (Socket vNext = new Socket("127.0.0.1", vPort)) {
            vNext.getOutputStream().write("PESO 2.0\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("PESO 2.0", vHost.events.poll(5, TimeUnit.SECONDS).getData("STRINGA"));
        }
        assertTrue(vHost.plugin.unplug());
        // Binding succeeds only if unplug closed the listening socket.
        try (ServerSocket vRebound = new ServerSocket(vPort)) {
            assertTrue(vRebound.isBound());
        }
    }

    @Test
    void managerMainListensAndPrintsTheLines() throws Exception {
        int vPort = freePort();
        // stdout waits up to 6 s for PESO 9.9, then restores System.out.
        String vOut = stdout(() -> {
            Thread vMain = new Thread(() -> {
                try {
                    TcpartexManager.main(new String[] { Integer.toString(vPort) });
                } catch (Exception e) {
                    // interrupted at the end of the test
                }
            });
            // Daemon, so a main still blocked waiting for clients does not keep the JVM alive
            // after the test.
            vMain.setDaemon(true);
            vMain.start();
            // Up to 50 attempts 100 ms apart, about 5 s, because ConnectException means main is
            // not listening yet.
            for (int i = 0; i < 50; i++) {
                try (Socket vTerminal = new Socket("127.0.0.1", vPort)) {
                    vTerminal.getOutputStream().write("PESO 9.9\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
        }, "PESO 9.9");
        // The captured output is the failure message, so it shows what main printed.
        assertTrue(vOut.contains("PESO 9.9"), vOut);
    }
}
