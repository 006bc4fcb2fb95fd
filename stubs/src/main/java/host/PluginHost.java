// Example host program: it does the IoT host's part (the host cannot be had) for one plugin.
// Usage: PluginHost <file.properties>
//   plugin=<class>            the plugin class
//   sez.id=<id>               the sez id; sez.<Key>=<value> fills the sez conf
//   conf.<Key>=<value>        the connector data
//   sub.<subId>.<row>.<Field>=<value>   the rows of a sub's conf table (in the conf's sub list and the sez's sub table)
//   http.port=<port>, http.context=<path>   serves the plugin's manageRequest over HTTP
// Prints "init: ...", each event and notice as it comes; reads lines "<subId> key=value ..." from standard input
// and prints each invoke response ("ping" prints ping()); end of input unplugs and exits.
package host;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubMessageInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;
import Telbetix.smeui.iotspi.interfaces.SPIIoTFrameworkInterface;

import com.telbetix.iotspi.httpplugin.tst.VerySimpleHttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginHost implements SPIIoTEventListener {

    public final SPIIoTConnectorInterface plugin;
    public final boolean initResult;
    public final BlockingQueue<SPIIoTEventInterface> events = new LinkedBlockingQueue<>();
    public final BlockingQueue<SPIIoTNotice> notices = new LinkedBlockingQueue<>();

    public VerySimpleHttpServer httpServer = null;

    public PluginHost(Properties aProps) throws ReflectiveOperationException, IOException {
        Sez vSez = new Sez(aProps.getProperty("sez.id", "SEZ"));
        IoTConnectorConf vConf = new IoTConnectorConf();
        TreeMap<String, Sub> vSubs = new TreeMap<>();
        for (String vKey : new TreeSet<>(aProps.stringPropertyNames())) {
            String vValue = aProps.getProperty(vKey);
            String[] vParts = vKey.split("\\.", 4);
            if (vKey.startsWith("sez.") && !vKey.equals("sez.id")) {
                vSez.iConf.put(vKey.substring(4), vValue);
            } else if (vKey.startsWith("conf.")) {
                vConf.addData(vKey.substring(5), vValue);
            } else if (vParts[0].equals("sub") && vParts.length == 4) {
                Sub vSub = vSubs.computeIfAbsent(vParts[1], Sub::new);
                int vRow = Integer.parseInt(vParts[2]);
                while (vSub.iConfTable.size() <= vRow) {
                    vSub.iConfTable.add(new Hashtable<>());
                }
                vSub.iConfTable.get(vRow).put(vParts[3], vValue);
            }
        }
        for (Sub vSub : vSubs.values()) {
            vConf.addSub(vSub);
            vSez.iSubTable.put(vSub.getId(), vSub);
        }
        plugin = (SPIIoTConnectorInterface) Class.forName(aProps.getProperty("plugin"))
                .getDeclaredConstructor().newInstance();
        plugin.addEventListener(this);
        initResult = plugin.init(vSez, vConf);
        System.out.println("init: " + initResult);
        if (aProps.getProperty("http.port") != null) {
            SPIIoTConnectorAdapter vAdapter = (SPIIoTConnectorAdapter) plugin;
            httpServer = new VerySimpleHttpServer(aProps.getProperty("http.context", "/"), new HttpServlet() {
                @Override
                protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse) {
                    vAdapter.manageRequest(aRequest, aResponse);
                }
            });
            httpServer.start(Integer.parseInt(aProps.getProperty("http.port")));
        }
    }

    /** Invokes the plugin with a line "<subId> key=value key=value ..." (a value runs up to the next " key="). */
    public IoTConnectorResponse invoke(String aLine) {
        String[] vParts = aLine.trim().split("\\s+(?=[\\w*.-]+=)");
        IoTConnectorInput vInput = new IoTConnectorInput();
        vInput.setSubId(vParts[0]);
        for (int i = 1; i < vParts.length; i++) {
            int vEq = vParts[i].indexOf('=');
            vInput.addData(vParts[i].substring(0, vEq), vParts[i].substring(vEq + 1));
        }
        return plugin.invoke(vInput);
    }

    @Override
    public void fieldEventPerformed(SPIIoTEventInterface aEvent) {
        System.out.println("event: " + aEvent);
        events.add(aEvent);
    }

    @Override
    public void fieldNoticePerformed(SPIIoTNotice aNotice) {
        System.out.println("notice: " + aNotice);
        notices.add(aNotice);
    }

    public static void main(String[] args) throws Exception {
        Properties vProps = new Properties();
        try (FileReader vReader = new FileReader(args[0])) {
            vProps.load(vReader);
        }
        PluginHost vHost = new PluginHost(vProps);
        BufferedReader vIn = new BufferedReader(new InputStreamReader(System.in));
        String vLine;
        while ((vLine = vIn.readLine()) != null) {
            if (vLine.isBlank()) {
                continue;
            }
            if (vLine.trim().equals("ping")) {
                System.out.println("ping: " + vHost.plugin.ping());
            } else {
                System.out.println("response: " + vHost.invoke(vLine));
            }
        }
        System.out.println("unplug: " + vHost.plugin.unplug());
        System.exit(0);
    }

    /** The sez the host hands to the plugin: its conf comes from the sez.* keys, its log goes to standard error. */
    static class Sez implements SezInterface {
        final String iId;
        final HashMap<String, String> iConf = new HashMap<>();
        final HashMap<String, SubInterface> iSubTable = new HashMap<>();

        Sez(String aId) {
            iId = aId;
        }

        public String getId() {
            return iId;
        }

        public String getName() {
            return iId;
        }

        public HashMap<String, SubInterface> getSubTable() {
            return iSubTable;
        }

        public boolean init(SPIIoTFrameworkInterface aFramework, String aName, String aValue) {
            return true;
        }

        public String getPluginClass() {
            return null;
        }

        public int getType() {
            return 0;
        }

        public String getTOgg() {
            return null;
        }

        public String getPgm() {
            return null;
        }

        public String getOgg() {
            return null;
        }

        public SezConfInterface getConf() {
            return new SezConfInterface() {
                public ArrayList<String> getKeys() {
                    return new ArrayList<>(iConf.keySet());
                }

                public String getValue(String aKey) {
                    return iConf.get(aKey);
                }
            };
        }

        public void log(String aMessage) {
            System.err.println("[" + iId + "] " + aMessage);
        }

        public boolean checkServerSession() {
            return true;
        }
    }

    /** A sub: its conf table rows come from the sub.<subId>.<row>.* keys; setValue and getValue work on row 0. */
    static class Sub implements SubInterface, SubConfInterface {
        final String iId;
        final ArrayList<Hashtable<String, String>> iConfTable = new ArrayList<>();
        final ArrayList<Hashtable<String, String>> iMessageTable = new ArrayList<>();

        Sub(String aId) {
            iId = aId;
            iMessageTable.add(new Hashtable<>());
        }

        public String getId() {
            return iId;
        }

        public SubConfInterface getConf() {
            return this;
        }

        public String getName() {
            return iId;
        }

        public SubMessageInterface getMessage() {
            return () -> iMessageTable;
        }

        public ArrayList<Hashtable<String, String>> getConfTable() {
            return iConfTable;
        }

        public boolean setValue(String aKey, String aValue) {
            if (iConfTable.isEmpty()) {
                iConfTable.add(new Hashtable<>());
            }
            iConfTable.get(0).put(aKey, aValue);
            return true;
        }

        public String getValue(String aKey) {
            return iConfTable.isEmpty() ? null : iConfTable.get(0).get(aKey);
        }
    }
}
