/*
 * Connects the connector framework to a TCP or UDP socket manager, picked by the "Type" property.
 * postInit builds the manager, registers this plugin for its socket and log events, then
 * initialises it with a copy of the configuration table. invoke must follow a successful postInit:
 * a "CMD" key sends its value through the manager and maps the reply to RESPONSE or *ERROR, and
 * "REQ" set to "CONN" reports the TCP connection state. Data arriving on the socket is sent on as
 * an event to the first subscription.
 */
package com.telbetix.iotspi.socketPlugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.socketManager.SocketManager;
import com.telbetix.iotspi.socketManager.SocketManagerTCP;
import com.telbetix.iotspi.socketManager.SocketManagerUDP;
import com.telbetix.iotspi.socketManager.listener.LogReceiverInterface;
import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;
import com.telbetix.iotspi.socketManager.listener.SocketManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Plugin di comunicazione
 */
public class SocketManagerPlugin extends SPIIoTConnectorAdapter implements SocketManagerListener, LogReceiverInterface {

    /**
     * Set by postInit and possibly null, in which case log(String) prints to standard output
     * instead.
     */
    SezInterface    iSez = null;
    /**
     * Assigned in postInit before the manager's init runs, so ping reports true even when init
     * later fails; it stays null for an unknown or missing type.
     */
    SocketManager   iManager = null;

    public SezInterface getSez() {
        return iSez;
    }

    @Override
    public boolean ping() {
        return iManager != null;
    }

    @Override
    public boolean unplug() {
        // With no manager there is nothing to release, so unplug reports success; otherwise the
        // manager's own result is returned.
        return iManager == null || iManager.unplug();
    }

    /**
     * Log-listener callback from the manager, forwarded at level 1 through the adapter's log.
     */
    public void logForward(String aText) {
        log(1, aText);
    }

    public void log(String aText) {
        if (iSez != null) {
            iSez.log(aText);
        } else {
            System.out.println(aText);
        }
    }

    /**
     * Standalone run: builds a TCP configuration, initialises with a null sez, sends one CMD and
     * prints both possible output keys, one of which will be absent.
     */
    public static void main(String[] args) {
        SocketManagerPlugin vPlugin = new SocketManagerPlugin();

        IoTConnectorConf vConf = new IoTConnectorConf();
        vConf.getPropertyTable().put("Type","TCP");
        vConf.getPropertyTable().put("Timeout","3000");
        vConf.getPropertyTable().put("PortaIn","4100");
        vConf.getPropertyTable().put("PortaOut","4100");
        vConf.getPropertyTable().put("Indirizzo","10.110.0.95");
        vConf.getPropertyTable().put("WaitResp", "1");
        vConf.getPropertyTable().put("Debug", "1");
        vConf.getPropertyTable().put("DimPacket","");
        vConf.getPropertyTable().put("Terminator","");
        if (!vPlugin.postInit(null, vConf)) {
            vPlugin.log(1,"SocketManagerPlugin - Error init.");
        }

        IoTConnectorInput c = new IoTConnectorInput();
        c.addData("CMD","DSADA");
        IoTConnectorResponse output = vPlugin.invoke(c);
        vPlugin.log(1,"R: " + output.getData("RESPONSE"));
        vPlugin.log(1,"E: " + output.getData("*ERROR"));

    }

    @Override
    public void socketEvent(SocketManagerEvent aEvt) {

        // Only the first subscription receives the data; with no subscriptions the buffer is
        // logged and dropped.
        ArrayList<SubInterface> vSubList = getSubList();
        String vSubId = null;
        this.log("SocketManagerPlugin - socketEvent " + aEvt.getBuffer());
        if ((vSubList != null) && (vSubList.size() > 0)) {
            vSubId = vSubList.get(0).getId();
            SPIIoTEvent vEvt = new SPIIoTEvent(vSubId);
            vEvt.setData("RESPONSE",aEvt.getBuffer());
            fireEventToTelbetix(vEvt);
        }
    }

    @Override
    public boolean postInit(SezInterface sez, IoTConnectorConf conf) {

        boolean vReturn = false;
        iSez = sez;

        try {
            // A missing "Type" makes the switch throw NullPointerException, caught below, so
            // postInit returns false without registering listeners.
            String type = conf.getPropertyTable().get("Type");
            switch (type) {
                case "UDP":
                    iManager = new SocketManagerUDP();
                    break;
                case "TCP":
                    iManager = new SocketManagerTCP();
                    break;
                default:
                    this.log(1, "SocketManagerPlugin - Socket Type error: " + type);
                    return false;
            }
        } catch (Exception e) {
            this.log(1, "SocketManagerPlugin - " + e.getMessage());
            return vReturn;
        }

        // Listeners are registered before init so that events and log lines raised during
        // initialisation reach this plugin.
        iManager.addSocketListener(this);
        iManager.addLogListener(this);
        try {
            // A copy of the property table is passed, so the manager's changes to its map do not
            // alter the table held by conf.
            if (iManager.init(new HashMap<>(conf.getPropertyTable()))) {
                vReturn = true;
            }
        } catch (Exception e) {
            this.log(1, "SocketManagerPlugin - " + e.getMessage());
        }

        return vReturn;
    }

    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput input) {

        IoTConnectorResponse output = new IoTConnectorResponse();
        // ottengo l'insieme di tutte le chiavi della struct di input
        Set<String> comandi = input.getKeys();
        this.log(1, "SocketManagerPlugin - Arrivata richiesta da K10");
        // Each key is handled on its own, so an input holding both CMD and REQ can fill output
        // from both branches.
        comandi.stream().forEach((n) -> {
            String v= input.getData(n);

            if (n.equals("CMD")) {
                try {
                    // Without a manager a CMD adds nothing to output, not even an error.
                    if (iManager != null) {

                        String res= iManager.sendCommand(v);

                        if (res != null) {
                            // Manager replies that begin with "*Error" are treated as failures:
                            // "*Error timeout" goes under *ERROR, while "OK" goes under RESPONSE.
                            if (res.startsWith("*Error")) {
                                output.addData("*ERROR", res);
                            }else {
                                output.addData("RESPONSE", res);
                            }
                        } else {
                            output.addData("*ERROR", "Risposta: null");
                        }
                    }
                } catch (Exception e) {
                    output.addData("*ERROR", e.getMessage());
                    this.log(1, "SocketManagerPlugin - " + e.getMessage());
                }
            }
            if(n.equals("REQ") && input.getData(n).equals("CONN")) {
                try {
                    // Connection state is only asked of a TCP manager; a UDP manager or none at
                    // all yields an error entry.
                    if (iManager != null && iManager instanceof SocketManagerTCP) {
                        // The state value is turned into text so it can be stored as a RESPONSE
                        // string.
                        String res = String.valueOf(iManager.getConnectionState());
                        if (res != null) {
                            output.addData("RESPONSE", res);
                        } else {
                            output.addData("*ERROR", "StatusCode not found");
                        }
                    }else{
                        output.addData("*ERROR","Plugin non TCP o plugin nullo");
                    }
                } catch (Exception e) {
                    output.addData("*ERROR", e.getMessage());
                    this.log(1, "SocketManagerPlugin - " + e.getMessage());
                }
            }
        });

        return output;
    }

}
