/*
 * Tests a socket plugin end to end by loading it in PluginHost with a conf built from properties,
 * while the test acts as the device on the loopback address. The TCP test accepts the plugin's
 * connection on an ephemeral port. A thread then answers each received line with ACK:<line>,
 * except SILENT. The test checks replies, an error when no reply comes, the connection state, an
 * unsolicited line arriving as an event, and that unplug ends the link. The UDP test does the same
 * over datagrams and, after unplug, checks that the reply port can be bound again.
 */
package com.telbetix.iotspi.socketPlugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import host.PluginHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The test plays the device: a TCP server or a UDP peer on 127.0.0.1 answering "ACK:<command>". */
class SocketManagerPluginTest {

    /**
     * Builds a host with one sub, S1, whose single conf row has Name=CMD, and stops the test at
     * once if init returns false; the device side reads with readLine, so commands must end with
     * the newline Terminator.
     */
    static PluginHost host(String aType, int aPortaOut, int aPortaIn) throws Exception {
        PluginHost vHost = new PluginHost(props("plugin", SocketManagerPlugin.class.getName(), "conf.Type", aType,
                "conf.Indirizzo", "127.0.0.1", "conf.PortaOut", Integer.toString(aPortaOut),
                "conf.PortaIn", Integer.toString(aPortaIn), "conf.Timeout", "1000", "conf.WaitResp", "1",
                "conf.Debug", "1", "conf.DimPacket", "", "conf.Terminator", "\n", "sub.S1.0.Name", "CMD"));
        assertTrue(vHost.initResult);
        return vHost;
    }

    @Test
    void tcpCommandsRepliesStateUnsolicitedDataAndUnplug() throws Exception {
        // Port 0 gives an ephemeral loopback port with a backlog of one; try-with-resources closes
        // the server whatever the outcome.
        try (ServerSocket vServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PluginHost vHost = host("TCP", vServer.getLocalPort(), 0);
            // host() has already finished init, so the plugin's connection is waiting in the
            // backlog and accept returns it.
            Socket vPeer = vServer.accept();
            // ISO_8859_1 maps each byte to one char, so bytes pass through unchanged in both
            // directions.
            BufferedReader vIn = new BufferedReader(new InputStreamReader(vPeer.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream vOut = vPeer.getOutputStream();
            // The loop ends when readLine returns null or throws, that is, once the plugin's side
            // of the connection is closed.
            Thread vDevice = new Thread(() -> {
                try {
                    String vLine;
                    while ((vLine = vIn.readLine()) != null) {
                        // SILENT gets no answer, so the matching invoke has to report an error
                        // instead of a RESPONSE.
                        if (!vLine.equals("SILENT")) {
                            vOut.write(("ACK:" + vLine + "\n").getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                } catch (Exception e) {
                    // the plugin closed the connection
                }
            });
            vDevice.start();

            assertEquals("ACK:PING", vHost.invoke("S1 CMD=PING").getData("RESPONSE"));
            assertTrue(vHost.invoke("S1 CMD=SILENT").getData("*ERROR").startsWith("*Error"));
            assertEquals("true", vHost.invoke("S1 REQ=CONN").getData("RESPONSE"));

            // Sent with no command pending, so the host can only receive it as an event.
            vOut.write("ALARM 7\n".getBytes(StandardCharsets.ISO_8859_1));
            // poll gives null after 5 s, and the next line then throws, so a missing event fails
            // rather than hangs.
            SPIIoTEventInterface vEvent = vHost.events.poll(5, TimeUnit.SECONDS);
            assertEquals("S1", vEvent.getSubId());
            assertEquals("ALARM 7", vEvent.getData("RESPONSE"));

            // unplug must close the socket; only then does the device loop end, so that join
            // returns with the thread dead.
            assertTrue(vHost.plugin.unplug());
            vDevice.join(5000);
            assertTrue(!vDevice.isAlive());
            assertEquals("false", vHost.invoke("S1 REQ=CONN").getData("RESPONSE"));
        }
    }

    @Test
    void udpCommandsRepliesAndUnsolicitedData() throws Exception {
        // freePort closes its probe socket before returning, so the port is only likely to be
        // free; it becomes PortaIn, where the device sends replies and data.
        int vPortaIn = freePort();
        try (DatagramSocket vPeer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PluginHost vHost = host("UDP", vPeer.getLocalPort(), vPortaIn);
            Thread vDevice = new Thread(() -> {
                try {
                    // A 512-byte buffer; only one datagram is read and answered, then the thread
                    // ends.
                    DatagramPacket vPacket = new DatagramPacket(new byte[512], 512);
                    vPeer.receive(vPacket);
                    // trim removes the trailing newline, so "PING\n" is answered as ACK:PING.
                    String vCommand = new String(vPacket.getData(), 0, vPacket.getLength(), StandardCharsets.ISO_8859_1).trim();
                    byte[] vReply = ("ACK:" + vCommand + "\n").getBytes(StandardCharsets.ISO_8859_1);
                    // The reply goes to PortaIn, not back to the datagram's source address.
                    vPeer.send(new DatagramPacket(vReply, vReply.length, InetAddress.getLoopbackAddress(), vPortaIn));
                } catch (Exception e) {
                    // no command came
                }
            });
            vDevice.start();
            assertEquals("ACK:PING", vHost.invoke("S1 CMD=PING").getData("RESPONSE"));
            // The device thread has already answered once and ended, so AGAIN gets no reply.
            assertTrue(vHost.invoke("S1 CMD=AGAIN").getData("*ERROR").startsWith("*Error"));
            assertEquals("Plugin non TCP o plugin nullo", vHost.invoke("S1 REQ=CONN").getData("*ERROR"));

            byte[] vData = "LEVEL 3\n".getBytes(StandardCharsets.ISO_8859_1);
            // Sent unprompted to PortaIn; the expected event carries the line without its newline.
            vPeer.send(new DatagramPacket(vData, vData.length, InetAddress.getLoopbackAddress(), vPortaIn));
            assertEquals("LEVEL 3", vHost.events.poll(5, TimeUnit.SECONDS).getData("RESPONSE"));

            assertTrue(vHost.plugin.unplug());
            // Binding PortaIn again throws BindException if the plugin's socket is still open, so
            // this checks that unplug released it.
            try (DatagramSocket vRebound = new DatagramSocket(vPortaIn)) {
                assertTrue(vRebound.isBound());
            }
        }
    }
}
