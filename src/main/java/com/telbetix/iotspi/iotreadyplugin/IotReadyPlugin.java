/*
 * Connects the platform's HTTP connector adapter to an IotReadyManager. postInit builds name/index
 * lookups from each subscription's configuration table, then creates and starts the manager.
 * invoke turns named read and write commands into manager get and post calls by index.
 * fireIotReadyEvent turns buffers pushed by the manager back into platform events keyed by name.
 * The lookup maps are created only in postInit, so invoke and event handling depend on it having
 * run. HTTP requests reaching the adapter are handed straight to the manager.
 */
package com.telbetix.iotspi.iotreadyplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.HTTPSPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.iotspi.iotready.IotReadyManager;
import com.telbetix.iotspi.iotready.listener.IotReadyEvent;
import com.telbetix.iotspi.iotready.listener.IotReadyManagerListener;
import com.telbetix.iotspi.iotready.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IotReadyPlugin extends HTTPSPIIoTConnectorAdapter implements IotReadyManagerListener, LogReceiverInterface {

    /**
     * Stays null until postInit creates it; ping uses that as its readiness test.
     */
    private IotReadyManager iIotReadyManager = null;
    /**
     * Configured "Name" to "Ind"; invoke uses it to turn a command name into the index sent to the
     * manager.
     */
    private HashMap<String, String> nameToInd = null;
    /**
     * Reverse of nameToInd, used to turn indexes in manager buffers back into names.
     */
    private HashMap<String, String> indToName = null;
    /**
     * Holds "Ret" values by index, filled only for rows whose "Ret" is non-empty.
     */
    private HashMap<String, String> indToRet = null;

    @Override
    public boolean ping() {
        if (iIotReadyManager != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean unplug() {
        return iIotReadyManager.closeServer();
    }

    @Override
    public void fireNoticeToTelbetix(SPIIoTNotice aNotice) {
        // We don't have Notices
    }

    /**
     * Receives log text from the manager and passes it to the inherited log with first argument 1,
     * as postInit does.
     */
    public void logForward(String aText) {
        log(1, aText);
    }

    /**
     * Writes to the session logger when one is set, and to standard output in every case.
     */
    public void log(String aText) {
        if (getSez() != null) {
            getSez().log(aText);
        }
        System.out.println(aText);
    }

    @Override
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf) {
        // Stays false unless the manager's init returns true; exceptions from init also leave it
        // false.
        boolean vReturnValue = false;
        // Fresh maps on each call, so a repeated postInit drops the earlier configuration.
        nameToInd = new HashMap<String, String>();
        indToName = new HashMap<String, String>();
        indToRet = new HashMap<String, String>();
        // add Subscription List to IoTConnector in order to
        // reference directly the ConfTables
        getSubList().addAll(aConnectorConf.getSubList());
        iIotReadyManager = new IotReadyManager();
        ArrayList<SubInterface> vSubList = aConnectorConf.getSubList();
        for (SubInterface vSub : vSubList) {
            SubConfInterface vSubConf = vSub.getConf();

            ArrayList<Hashtable<String, String>> subConfTable = vSubConf.getConfTable();

            for (Hashtable<String, String> ele : subConfTable) {
                String name = ele.get("Name");
                String ind = ele.get("Ind");
                // Rows repeating a name or index overwrite the earlier mapping in that direction.
                nameToInd.put(name, ind);
                indToName.put(ind, name);
                String retst = ele.get("Ret");
                if (retst.length() != 0) {
                    indToRet.put(ind, retst);
                }
                log(1, ele.toString());
            }
        }

        iIotReadyManager.addIotReadyManagerListener(this);
        iIotReadyManager.addLogListener(this);
        try {
            try {
                // The manager receives its own HashMap copy of the connector property table.
                if (iIotReadyManager.init(new HashMap<String, String>(aConnectorConf.getPropertyTable()))) {
                    vReturnValue = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vReturnValue;
    }

    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput request) {
        IoTConnectorResponse response = new IoTConnectorResponse();
        // Each key is a configured name; a value of "*READ" reads it, and any other value is
        // written to it.
        Set<String> comandi = request.getKeys();

        log("Arrivata la richiesta da K10");

        Iterator<String> it = comandi.iterator();

        while (it.hasNext()) {
            HashMap<String, String> ritorno = new HashMap<String, String>();
            String n = it.next();
            String v = request.getData(n);
            if (v.equals("*READ")) {
                try {
                    String indTag = nameToInd.get(n);
                    if (indTag != null) {
                        // One call plus up to five retries, six calls in all. If every call
                        // returns null, the method returns at once, skipping any remaining keys.
                        int tentativi = 0;
                        ritorno = iIotReadyManager.sendGet(indTag);
                        while (ritorno == null) {
                            tentativi++;
                            ritorno = iIotReadyManager.sendGet(indTag);
                            if (ritorno == null && tentativi >= 5) {
                                response.addData("*Error", "Errore nella chiamata");
                                return response;
                            }
                        }
                        // Starting from null makes the first concatenation begin with "null". For
                        // values "a" and "b" this builds "nulla;b;", which substring(4, length -
                        // 1) trims to "a;b". Value order follows the HashMap's iteration order.
                        String ritTmp = null;
                        for (Map.Entry<String, String> entry : ritorno.entrySet()) {
                            ritTmp = ritTmp + entry.getValue() + ";";
                        }
                        // drop the leading "null" and the trailing ";"
                        response.addData(n, ritTmp.substring(4, ritTmp.length() - 1));
                    } else {
                        // A name absent from the configuration tables gets this error instead of a
                        // call.
                        response.addData("*Error", "Nome non valido");
                    }
                } catch (Exception e) {
                    response.addData("*Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                try {
                    String indTag = nameToInd.get(n);
                    if (indTag != null) {
                        // Same limit as for reads: six sendPost calls, then the whole response
                        // returns with the error.
                        int tentativi = 0;
                        String res = iIotReadyManager.sendPost(indTag, v);
                        while (res == null) {
                            tentativi++;
                            res = iIotReadyManager.sendPost(indTag, v);
                            if (res == null && tentativi >= 5) {
                                response.addData("*Error", "Errore nella chiamata");
                                return response;
                            }
                        }
                        response.addData(n, "Operazione eseguita correttamente.");
                        // The manager's reply is only logged; the caller receives the fixed
                        // success text.
                        log(res);
                    } else {
                        response.addData("*Error", "Nome non valido");
                    }
                } catch (Exception e) {
                    response.addData("*Error", e.getMessage());
                    log(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    @Override
    public void fireIotReadyEvent(IotReadyEvent aEvt) {
        log("IotReadyEvent received");
        ArrayList<SubInterface> vSubList = getSubList();
        // The event carries the first subscription's id, or null when there are no subscriptions.
        String vSubId = null;
        if ((vSubList != null) && (vSubList.size() > 0)) {
            vSubId = vSubList.get(0).getId();
        }
        SPIIoTEvent vSPIEvt = new SPIIoTEvent(vSubId);
        String values = aEvt.getBuffer();
        log("Values: " + values);
        // buffer format: "ind=value;ind=value;..." (a null buffer has no pairs)
        String[] coppie = values != null ? values.split(";") : new String[0];
        // For the buffer "3=on;4=;x", pair "3=on" sets the name mapped to 3 to "on", "4=" sets the
        // name mapped to 4 to "", and "x" is skipped. In "a=b=c" the value is "b".
        for (int i = 0; i < coppie.length; i++) {
            log("Coppia: " + coppie[i]);
            // An empty value stays as "", and a pair without "=" is skipped.
            String[] valori = coppie[i].split("=", -1);
            if (valori.length < 2) {
                log("Pair without value " + coppie[i] + " in IotReadyEvent");
                continue;
            }
            log("valori[0]" + valori[0]);
            log("valori[1]" + valori[1]);
            // Indexes with no configured name are logged and left out of the event.
            if (indToName.containsKey(valori[0])) {
                log("indToName.get(valori[0]): " + indToName.get(valori[0]));
                vSPIEvt.setData(indToName.get(valori[0]), valori[1]);
            } else {
                log("Unknown variable " + valori[0] + " in IotReadyEvent");
            }
        }
        // Sent even when no pair matched, in which case the event carries no data.
        fireEventToTelbetix(vSPIEvt);
    }

    @Override
    public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // All HTTP handling happens in the manager; this class adds nothing to it.
        iIotReadyManager.manageRequest(servletRequest, servletResponse);
    }

}
