/*
 * Connects a database manager to the platform's connector interface. postInit stores the session,
 * builds a DBManager from a copy of the configuration properties, registers this plugin as its
 * data and log listener, and starts the manager's new-records thread. invoke sends only "QUERY"
 * keys to the manager and maps the result map it returns onto response keys. DataBasedEvent
 * forwards each manager buffer as a "DATI" event to the first subscription.
 */
package com.telbetix.iotspi.db;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.db.listener.DBManagerEvent;
import com.telbetix.iotspi.db.listener.DBManagerListener;
import com.telbetix.iotspi.db.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DBPlugin extends SPIIoTConnectorAdapter implements DBManagerListener, LogReceiverInterface {

    /**
     * Set by postInit; until then log(String) discards its text and getSez returns null.
     */
    SezInterface iSez = null;
    /**
     * Stays null until DBManager construction succeeds in postInit; ping reports readiness from
     * it, and unplug treats null as nothing to stop.
     */
    DBManager iManager = null;
    String NumRec = null;

    @Override
    public SezInterface getSez() {
        return iSez;
    }

    @Override
    public boolean ping() {
        return iManager != null;
    }

    @Override
    public boolean unplug() {
        // Returns true when there is no manager, otherwise whatever stopping its thread reports.
        return (iManager == null || iManager.stopThread());
    }

    @Override
    public void logForward(String aText) {
        log(1, aText);
    }

    @Override
    public void log(String aText) {
        if (iSez != null) {
            iSez.log(aText);
        }
    }

    public static void main(String[] args) {
    }

    @Override
    public boolean postInit(SezInterface sez, IoTConnectorConf conf) {
        boolean vReturn = false;

        iSez = sez;
        try {

            // la stringa di connessione puo' contenere credenziali: non viene scritta nel log
            if (null != conf.getPropertyTable().get("connStr")) {
                log(1, "ConnStr SI");
            } else {
                log(1, "ConnStr NO");
            }

            // If construction throws, the message is logged and postInit returns false before any
            // listener is registered or thread started.
            iManager = new DBManager(new HashMap<>(conf.getPropertyTable()));
        } catch (Exception e) {
            log(1, e.getMessage());
            return vReturn;
        }

        // Both listeners are registered before the thread starts, so data events and log lines
        // from it reach this plugin.
        iManager.addDBManagerListener(this);
        iManager.addLogListener(this);

        try {
            // postInit succeeds only when the thread start reports true; an exception here is
            // logged and leaves the result false.
            if (iManager.startNewrecordsThread()) {
                vReturn = true;
            }
        } catch (Exception e) {
            log(1, e.getMessage());
        }

        return vReturn;
    }

    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput input) {

        IoTConnectorResponse output = new IoTConnectorResponse();
        Set<String> comandi = input.getKeys();

        log(1, "Arrivata richiesta da K10");
        // processo solo la richiesta QUERY
        comandi.stream().forEach((n) -> {
            String v = input.getData(n);

            if (n.equals("QUERY")) {
                try {
                    log(1, "Query: " + v);
                    HashMap<String, String> iResult = iManager.getResult(v);
                    // An ERROR entry in the manager's map takes precedence over DATA and NRROW.
                    if (iResult.get("ERROR") != null) {
                        output.addData("*ERROR", iResult.get("ERROR"));
                    } else {
                        String rec = iResult.get("DATA");
                        if (rec != null) {
                            // Records are separated by '='. For example, "a=b=c" yields DATA0 "a",
                            // DATA1 "b", DATA2 "c", plus ESITO from NRROW. split drops trailing
                            // empty strings, so a DATA made only of '=' characters gives an empty
                            // array and falls to the else branch.
                            String records[] = rec.split("=");
                            if (null != records && records.length > 0) {
                                for (int i = 0; i < records.length; i++) {
                                    output.addData("DATA" + i, records[i]);
                                }
                                output.addData("ESITO", iResult.get("NRROW"));
                            } else {
                                output.addData("DATA", rec);
                                output.addData("ESITO", "Record letti: 1");
                            }
                        } else if (iResult.get("NRROW") != null) {
                            output.addData("ESITO", iResult.get("NRROW"));
                        }
                    }
                } catch (ClassNotFoundException e) {
                    String msg = "[ClassNotFoundException] Driver di connessione non specificato!";
                    output.addData("*ERROR", msg);
                    log(1, "err invoke: " + msg);
                } catch (Exception e) {

                    output.addData("*ERROR", e.getMessage());
                    log(1, "err invoke: " + e.getMessage());
                }
            }

        });
        return output;
    }

    @Override
    public void DataBasedEvent(DBManagerEvent aEvt) {

        ArrayList<SubInterface> vSubList = getSubList();

        String vSubId = null;
        // Only the first subscription receives the event; with no subscriptions the event is built
        // with a null id.
        if (vSubList != null && vSubList.size() > 0) {
            vSubId = vSubList.get(0).getId();
        }

        SPIIoTEvent vEvt = new SPIIoTEvent(vSubId);

        log("Evento - vSubId: " + vSubId);
        log("Evento - DATI  : " + aEvt.getBuffer());
        vEvt.setData("DATI", aEvt.getBuffer());

        fireEventToTelbetix(vEvt);
    }

    @Override
    public void DBEvent(DBManagerEvent aEvent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
