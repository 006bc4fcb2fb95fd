// Stand-in for a serial instrument (a Moxa-attached device or a Mitutoyo caliper; the device cannot be had).
// It opens one end of a pty pair made by `socat pty,raw,echo=0,link=<A> pty,raw,echo=0,link=<B>` (the plugin
// opens the other end as its Porta): it answers each command it reads (ended by CR or LF, or by a pause of
// PAUSE_MS with no further byte, as a command sent with no terminator) with a reading ended by CR, and with
// <every ms> > 0 also sends a reading by itself that often. Each reading is a new value.
// Usage: SerialDevice <pty path> [<every ms>]
package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialDevice {
    /** How long a command with no terminator waits for a further byte before it counts as ended. */
    static final long PAUSE_MS = 50;
    /** The commands received, without their end. */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final String iPath;
    private double iValue = 10;
    private InputStream iIn;
    private OutputStream iOut;
    private volatile boolean iRunning;

    public SerialDevice(String aPath) {
        iPath = aPath;
    }

    /** The next reading, e.g. "+0010.010". */
    public synchronized String nextReading() {
        iValue += 0.01;
        return String.format(Locale.ROOT, "+%08.3f", iValue);
    }

    public void start(long aEveryMs) throws IOException {
        iOut = new FileOutputStream(iPath);
        iIn = new FileInputStream(iPath);
        iRunning = true;
        Thread vReader = new Thread(() -> {
            StringBuilder vCommand = new StringBuilder();
            try {
                int vByte;
                while (iRunning && (vByte = iIn.read()) >= 0) {
                    boolean vEnded = vByte == '\r' || vByte == '\n';
                    if (!vEnded) {
                        vCommand.append((char) vByte);
                        vEnded = quiet();
                    }
                    if (vEnded && vCommand.length() > 0) {
                        commands.add(vCommand.toString());
                        send(nextReading());
                        vCommand.setLength(0);
                    }
                }
            } catch (IOException | InterruptedException e) {
                iRunning = false;
            }
        });
        vReader.setDaemon(true);
        vReader.start();
        if (aEveryMs > 0) {
            Thread vSender = new Thread(() -> {
                try {
                    while (iRunning) {
                        Thread.sleep(aEveryMs);
                        send(nextReading());
                    }
                } catch (InterruptedException | IOException e) {
                    iRunning = false;
                }
            });
            vSender.setDaemon(true);
            vSender.start();
        }
    }

    /** True when no further byte comes within PAUSE_MS. */
    private boolean quiet() throws IOException, InterruptedException {
        for (int i = 0; i < PAUSE_MS / 5; i++) {
            if (iIn.available() > 0) {
                return false;
            }
            Thread.sleep(5);
        }
        return iIn.available() == 0;
    }

    private synchronized void send(String aReading) throws IOException {
        iOut.write((aReading + "\r").getBytes(StandardCharsets.US_ASCII));
        iOut.flush();
    }

    public void stop() throws IOException {
        iRunning = false;
        iOut.close();
        iIn.close();
    }

    public static void main(String[] args) throws Exception {
        new SerialDevice(args[0]).start(args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("Serial device stand-in on " + args[0]);
        Thread.currentThread().join();
    }
}
