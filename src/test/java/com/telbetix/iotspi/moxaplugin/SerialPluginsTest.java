/*
 * Exercises the Moxa and caliper serial plugins and their mains over pairs of pseudo-terminals
 * linked by socat, with a SerialDevice on the far end. A device started with a period of 0 is used
 * where the plugin sends a command, and a positive period where records are expected unprompted.
 * ptyPair and device record every socat process and device, so closePairs can stop them after each
 * test. The tests cover the TipoLettura values Richiesta, Continua and Evento, an interrupted
 * read, a device that never answers, a record split across writes, and the text printed by the
 * mains.
 */
package com.telbetix.iotspi.moxaplugin;

import static host.HostTestSupport.props;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import com.telbetix.iotspi.mitutotyo.CalibroManagerPlugin;
import com.telbetix.iotspi.moxa.MoxaManager;
import host.PluginHost;
import standin.SerialDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each test has its own socat pty pair: the plugin opens end A, the device stand-in end B. */
class SerialPluginsTest {

    /**
     * Matches a plus sign, four digits, a dot and three digits, for example +0010.100.
     */
    static final String READING = "\\+\\d{4}\\.\\d{3}";
    /**
     * These lists belong to each test instance and are emptied out only through closePairs, so
     * every socat and device a test opens is closed when that test ends.
     */
    final List<Process> socats = new ArrayList<>();
    final List<SerialDevice> devices = new ArrayList<>();

    /**
     * Creates links A and B in a fresh temporary directory; raw,echo=0 passes bytes unchanged and
     * echoes nothing back. It waits up to 50 × 100 ms = 5 s for both links to appear and returns
     * the paths even if they never do.
     */
    String[] ptyPair() throws Exception {
        Path vDir = Files.createTempDirectory("pty");
        String vA = vDir.resolve("A").toString();
        String vB = vDir.resolve("B").toString();
        socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + vA, "pty,raw,echo=0,link=" + vB).start());
        for (int i = 0; i < 50 && !(new File(vA).exists() && new File(vB).exists()); i++) {
            Thread.sleep(100);
        }
        return new String[] { vA, vB };
    }

    SerialDevice device(String aPath, long aEveryMs) throws Exception {
        SerialDevice vDevice = new SerialDevice(aPath);
        vDevice.start(aEveryMs);
        devices.add(vDevice);
        return vDevice;
    }

    @AfterEach
    void closePairs() throws Exception {
        // Devices are stopped before the socat processes that back their terminals are destroyed.
        for (SerialDevice vDevice : devices) {
            vDevice.stop();
        }
        socats.forEach(Process::destroy);
    }

    /**
     * Uses 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control, with command R, CR
     * as both terminator and delimiter, and Delay 300. The one variable is STRINGA.
     */
    static PluginHost host(Class<?> aPlugin, String aPort, String aTipoLettura) throws Exception {
        Properties vProps = props("plugin", aPlugin.getName(), "conf.Porta", aPort, "conf.Baud", "9600",
                "conf.DataBit", "8", "conf.BitStop", "1", "conf.Parity", "0", "conf.FlowControl", "0",
                "conf.TipoLettura", aTipoLettura, "conf.Comando", "R", "conf.Terminatore", "CR",
                "conf.Delimitatore", "CR", "conf.Delay", "300", "sub.S1.0.Name", "STRINGA");
        PluginHost vHost = new PluginHost(vProps);
        assertTrue(vHost.initResult);
        return vHost;
    }

    @Test
    void moxaReadsOnRequestOrWhatTheDeviceSent() throws Exception {
        String[] vPair = ptyPair();
        SerialDevice vDevice = device(vPair[1], 0);
        PluginHost vHost = host(MoxaManagerPlugin.class, vPair[0], "Richiesta");
        // A *READ answer comes back under STRINGAOUT, and the device must have received exactly
        // the command R.
        assertTrue(vHost.invoke("S1 STRINGA=*READ").getData("STRINGAOUT").matches(READING));
        assertEquals("R", vDevice.commands.poll(1, TimeUnit.SECONDS));
        // Any value other than *READ is expected to be refused with this error text.
        assertEquals("Comando non ricnosciuto", vHost.invoke("S1 STRINGA=X").getData("*Error"));
        // This read is interrupted about 100 ms in. The next invoke must still return a reading,
        // so an interrupted read must not leave the port unusable.
        Thread vInterrupted = new Thread(() -> vHost.invoke("S1 STRINGA=*READ"));
        vInterrupted.start();
        Thread.sleep(100);
        vInterrupted.interrupt();
        vInterrupted.join();
        assertTrue(vHost.invoke("S1 STRINGA=*READ").getData("STRINGAOUT").matches(READING));

        String[] vContinua = ptyPair();
        // The device sends a record every 100 ms, and the 500 ms wait lets data arrive before the
        // host opens the port. In Continua mode the read must succeed without the device ever
        // receiving a command.
        SerialDevice vSending = device(vContinua[1], 100);
        Thread.sleep(500);
        assertTrue(host(MoxaManagerPlugin.class, vContinua[0], "Continua").invoke("S1 STRINGA=*READ")
                .getData("STRINGAOUT").matches(READING));
        assertNull(vSending.commands.poll());

        String[] vSilent = ptyPair();
        // Nothing is attached to the B end of this pair, so no answer ever comes and the read must
        // fail with a NoData error.
        IoTConnectorResponse vNoAnswer = host(MoxaManagerPlugin.class, vSilent[0], "Richiesta").invoke("S1 STRINGA=*READ");
        assertTrue(vNoAnswer.getData("*Error").startsWith("NoData - "));
    }

    @Test
    void moxaEventModeSendsRecordsAndUnplugStopsReading() throws Exception {
        String[] vPair = ptyPair();
        device(vPair[1], 200);
        PluginHost vHost = host(MoxaManagerPlugin.class, vPair[0], "Evento");
        // In Evento mode each record from the device arrives as an event under Buffer for sub S1,
        // and an invoke still returns a reading alongside the events.
        String vBuffer = vHost.events.poll(5, TimeUnit.SECONDS).getData("Buffer");
        assertTrue(vBuffer.matches(READING), vBuffer);
        assertEquals("S1", vHost.events.poll(5, TimeUnit.SECONDS).getSubId());
        assertTrue(vHost.invoke("S1 STRINGA=*READ").getData("STRINGAOUT").matches(READING));
        assertTrue(vHost.plugin.unplug());
        // After unplug, the 500 ms wait lets any in-flight record be queued before the clear, so
        // an event within the next second would mean reading had not stopped.
        Thread.sleep(500);
        vHost.events.clear();
        assertNull(vHost.events.poll(1, TimeUnit.SECONDS));

        String[] vRaw = ptyPair();
        PluginHost vSplit = host(MoxaManagerPlugin.class, vRaw[0], "Evento");
        Thread.sleep(500);
        try (FileOutputStream vDevice = new FileOutputStream(vRaw[1])) {
            // Only the record closed by CR may become an event; the trailing +00 has no delimiter
            // yet and must not be sent.
            vDevice.write("+0001.000\r+00".getBytes(StandardCharsets.US_ASCII));
            vDevice.flush();
            assertEquals("+0001.000", vSplit.events.poll(5, TimeUnit.SECONDS).getData("Buffer"));
        }
        assertTrue(vSplit.plugin.unplug());
    }

    @Test
    void caliperReadsOnRequestAndInEventMode() throws Exception {
        String[] vPair = ptyPair();
        device(vPair[1], 0);
        assertTrue(host(CalibroManagerPlugin.class, vPair[0], "Richiesta").invoke("S1 STRINGA=*READ")
                .getData("STRINGAOUT").matches(READING));

        String[] vEvents = ptyPair();
        device(vEvents[1], 200);
        PluginHost vHost = host(CalibroManagerPlugin.class, vEvents[0], "Evento");
        // The caliper plugin takes the same configuration, but in Evento mode it puts the record
        // under CalibroText instead of Buffer.
        assertTrue(vHost.events.poll(5, TimeUnit.SECONDS).getData("CalibroText").matches(READING));
        assertTrue(vHost.plugin.unplug());
    }

    @Test
    void mainsStartOnTheGivenPort() throws Exception {
        String[] vMoxa = ptyPair();
        device(vMoxa[1], 200);
        String[] vMoxaPlugin = ptyPair();
        device(vMoxaPlugin[1], 0);
        String[] vCaliper = ptyPair();
        device(vCaliper[1], 0);
        // MoxaManager.main takes positional arguments while the plugin mains take key/value pairs.
        // The caliper main runs on a daemon thread so that it cannot keep the JVM alive.
        String vOut = stdout(() -> {
            MoxaManager.main(new String[] { vMoxa[0], "9600", "8", "1", "0", "0", "Evento", "R", "300", "0", "CR" });
            MoxaManagerPlugin.main(new String[] { "Porta", vMoxaPlugin[0], "Baud", "9600", "DataBit", "8", "BitStop", "1",
                    "Parity", "0", "FlowControl", "0", "TipoLettura", "Richiesta", "Comando", "R", "Delay", "300",
                    "PosDec", "3", "LungStr", "9", "DebugMode", "0" });
            Thread vCaliperMain = new Thread(() -> CalibroManagerPlugin.main(new String[] { "Porta", vCaliper[0],
                    "Baud", "9600", "DataBit", "8", "BitStop", "1", "Parity", "0", "FlowControl", "0",
                    "TipoLettura", "Richiesta", "Comando", "R", "Delay", "300", "PosDec", "3", "LungStr", "9" }));
            vCaliperMain.setDaemon(true);
            vCaliperMain.start();
        }, "Risposta su invoke(): +");
        // The remaining checks look for output from each main: an initialisation line, an Evento
        // record from MoxaManager, and read answers from the two plugin mains.
        assertTrue(vOut.contains("Inizializzato"), vOut);
        assertTrue(vOut.contains("Evento - +"), vOut);
        // the plugin mains pass no Terminatore: the device answers their commands all the same
        assertTrue(vOut.contains("STRINGAOUT: +0010.100"), vOut);
        assertTrue(vOut.contains("Risposta su invoke(): +"), vOut);
        // The test fails if any main reports that its plugin was not initialised.
        assertFalse(vOut.contains("Plugin non inizializzato."), vOut);
    }
}
