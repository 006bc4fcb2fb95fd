/*
 * Runs GesproPlugin as a TCP server on a free port while the test plays the client. The client
 * sends newline-ended records, each led by a structure code and followed by '|'-separated groups
 * of ';'-separated name=value pairs. With Grouped set to 1, each group becomes one event holding
 * all its variables. With 0, each variable becomes an event of its own. The end checks that unplug
 * closed the first server's port.
 */
package com.telbetix.iotspi.gesproplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import host.PluginHost;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The test plays Gespro, a TCP client sending records. */
class GesproPluginTest {

    @Test
    void recordsBecomeEventsOnTheSubOfTheirStructure() throws Exception {
        int vPort = freePort();
        // CODSTR's Ind M01 is the structure code the records below begin with, while P and S are
        // the names used in them for Pezzi and Stato.
        Properties vProps = props("plugin", GesproPlugin.class.getName(), "conf.Port", Integer.toString(vPort),
                "sez.Grouped", "1",
                "sub.MAC.0.Name", "CODSTR", "sub.MAC.0.Ind", "M01", "sub.MAC.0.Ret", "",
                "sub.MAC.1.Name", "Pezzi", "sub.MAC.1.Ind", "P", "sub.MAC.1.Ret", "",
                "sub.MAC.2.Name", "Stato", "sub.MAC.2.Ind", "S", "sub.MAC.2.Ret", "");
        PluginHost vHost = new PluginHost(vProps);
        assertTrue(vHost.initResult);
        // The plugin supports no invoke and answers with an *ErrorE entry.
        assertEquals("Unvailable function", vHost.invoke("MAC Pezzi=1").getData("*ErrorE"));
        try (Socket vGespro = new Socket("127.0.0.1", vPort)) {
            OutputStream vOut = vGespro.getOutputStream();
            // The X99 record matches no configured structure; the M01 record's two groups must
            // give two events on sub MAC.
            vOut.write("X99|P=1\nM01|P=10;S=RUN|P=11;S=STOP\n".getBytes(StandardCharsets.UTF_8));
            vOut.flush();
            SPIIoTEventInterface vFirst = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("MAC", vFirst.getSubId());
            assertEquals("10", vFirst.getData("Pezzi"));
            assertEquals("RUN", vFirst.getData("Stato"));
            SPIIoTEventInterface vSecond = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("11", vSecond.getData("Pezzi"));
            assertEquals("STOP", vSecond.getData("Stato"));
            // A short wait with nothing more confirms the X99 record produced no event.
            assertNull(vHost.events.poll(300, TimeUnit.MILLISECONDS));
        }
        assertTrue(vHost.plugin.unplug());

        vProps.setProperty("sez.Grouped", "0");
        int vSinglePort = freePort();
        vProps.setProperty("conf.Port", Integer.toString(vSinglePort));
        PluginHost vSingle = new PluginHost(vProps);
        try (Socket vGespro = new Socket("127.0.0.1", vSinglePort)) {
            vGespro.getOutputStream().write("M01|P=12;S=RUN\n".getBytes(StandardCharsets.UTF_8));
            SPIIoTEventInterface vFirst = vSingle.events.poll(5, TimeUnit.SECONDS);
            SPIIoTEventInterface vSecond = vSingle.events.poll(5, TimeUnit.SECONDS);
            assertEquals("12", vFirst.getData("Pezzi"));
            // Ungrouped, the first event holds only Pezzi and the second only Stato.
            assertNull(vFirst.getData("Stato"));
            assertEquals("RUN", vSecond.getData("Stato"));
        }
        assertTrue(vSingle.plugin.unplug());
        Thread.sleep(200);
        // After both unplugs, connecting to the first server's port must be refused; the
        // AssertionError is reached only if the connection is accepted.
        try (Socket vLate = new Socket("127.0.0.1", vPort)) {
            throw new AssertionError("the server still accepts");
        } catch (ConnectException e) {
            // closed
        }
    }
}
