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

/**
 * SPI IOT Connector plugin for IotReady.
 */
public class IotReadyPlugin extends HTTPSPIIoTConnectorAdapter implements IotReadyManagerListener, LogReceiverInterface{
    
    // XXX : IotReadyManager object
    private IotReadyManager iIotReadyManager = null;
    // XXX : HashMaps to associate SPIStudio names to device name
    private HashMap<String, String> nameToInd = null;
    private HashMap<String, String> indToName = null;
    private HashMap<String, String> indToRet = null;

    // ------------------------------------------------------
    // XXX START
    // ------------------------------------------------------	
    
    @Override
    public boolean ping()
    {        
        // This is true as soon as postInit has created the manager, even if its init failed.
        return iIotReadyManager != null;
    }
    
    @Override
    public boolean unplug()
    {
        // This requires postInit to have run first, since the manager is created only there.
        return iIotReadyManager.closeServer();
    }

    // ------------------------------------------------------
    // XXX UTILITY FUNCTIONS
    // ------------------------------------------------------ 
    
    @Override
    public void logForward(String aText) {
        // Forwarded text goes through the inherited two-argument log, not through log(String)
        // below.
        log(1, aText);
    }
    
    public void log(String aText) {
        if (getSez()!=null) {
            getSez().log(aText);
        }
        
        // Text is always printed to the console, whether or not a Sez is set.
        System.out.println(aText);
    }
    
    // ------------------------------------------------------
    // XXX SPI interactions
    // ------------------------------------------------------	
    
    /**
     * Executed after configuration
     * @param aSez the SezInterface
     * @param aConnectorConf the IoTConnectorConf object
     * @return true if operation terminates successfully
     */
    @Override
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf) {
        boolean vReturnValue = false;
        
        // XXX inizializzo le Hash Map
        nameToInd = new HashMap<>();
        indToName = new HashMap<>();
        indToRet = new HashMap<>();
        
        // XXX copio la lista tags da configurazione in lista tags
        getSubList().addAll(aConnectorConf.getSubList());
        
        // XXX : Creo oggetto IotReadyManager
        iIotReadyManager = new IotReadyManager();
        
        ArrayList<SubInterface> vSubList = aConnectorConf.getSubList();
        
        for (SubInterface vSub : vSubList) {
            SubConfInterface vSubConf = vSub.getConf();
            
            ArrayList<Hashtable<String, String>> subConfTable = vSubConf.getConfTable();
            
            for (Hashtable<String, String> ele : subConfTable) {
                String name = ele.get("Name");
                String ind = ele.get("Ind");
                
                // XXX Riempio le Hash Maps
                nameToInd.put(name, ind);
                // If rows repeat a name or an ind, the later row overwrites the earlier mapping in
                // both directions.
                indToName.put(ind, name);
                
                String retst = ele.get("Ret");
                
                // The "Ret" key must be present in every row, since a missing one gives null here.
                // Only rows with a non-empty Ret are recorded.
                if (retst.length()!=0) {
                  indToRet.put(ind, retst);
                }
                
                // XXX scrivo a video ogni riga della mappa
                log(1, ele.toString());
            }
            
        }
        
        // XXX associo il listener al plugin
        iIotReadyManager.addIotReadyManagerListener(this);
        // Listeners are attached before init, so anything the manager reports during init can
        // already reach this plugin.
        iIotReadyManager.addLogListener(this);
		
        // XXX inizializzo classe IotReadyManager
        try {

            try {
                // The property table is passed as a new HashMap. Any exception from init is only
                // printed, so postInit then returns false.
                if (iIotReadyManager.init(new HashMap<>(aConnectorConf.getPropertyTable()))) {
                    vReturnValue = true;
                }
            } catch (Exception e) {
                // TODO messaggio errore
                e.printStackTrace();
            }
            
        } catch (Exception e) {
            // TODO messaggio errore
            e.printStackTrace();
        }
        
        return vReturnValue;
    }
    
    /**
     * Invoked to execute operation on remote system.
     * @param request of operation
     * @return the response of the operation
     */
    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput request) {
        
        IoTConnectorResponse response = new IoTConnectorResponse();
        
        // XXX : costruisco la lista con i comandi arrivati
        Set<String> comandi = request.getKeys();
        
        log("Arrivata la richiesta da K10");
        
        // XXX : eseguo il ciclo in tutti i comandi arrivati
        Iterator<String> it = comandi.iterator();
        while (it.hasNext()) {
            // ritorno starts empty for each command, so a read never reuses values from a previous
            // key.
            HashMap<String, String> ritorno = new HashMap<>();
            
            String n = it.next();
            // XXX : valore da scrivere nel tag
            String v = request.getData(n);
            
            // XXX : se ricevo lettura eseguo sendGet
            if (v.equals("*READ")) {
                
                try {
                    String indTag = nameToInd.get(n);
                    
                    if (indTag != null) {
                        ritorno = iIotReadyManager.sendGet(indTag);

                        // starts as null: the leading "null" is cut off by substring(4)
                        String ritTmp = null;
                        
                        // Values are joined in HashMap iteration order, not in any order the
                        // manager produced them.
                        for(Map.Entry<String, String> entry : ritorno.entrySet()) {
                            ritTmp = ritTmp + entry.getValue() + ";";
                        }
                        // Concatenating onto null gives "null" plus each value and ";", so
                        // substring(4) drops the "null" and length()-1 drops the last ";". For
                        // example, values 12 and ok give "null12;ok;", which becomes "12;ok". An
                        // empty map leaves ritTmp null, and the exception ends up as an *Error
                        // entry.
                        response.addData(n, ritTmp.substring(4, ritTmp.length()-1));
                    } else {
                        response.addData("*Error", "Nome non valido");
                    }
                } catch (Exception e) {
                    response.addData("*Error", e.getMessage());
                    e.printStackTrace();
                }
                
                // XXX : se ricevo scrittura eseguo sendPost
            } else {
                
                try {
                    String indTag = nameToInd.get(n);
                    
                    if (indTag != null) {
                        String res = iIotReadyManager.sendPost(indTag, v);
                        response.addData(n, "Operazione eseguita correttamente.");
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
    
    // ------------------------------------------------------
    // XXX METODI DI LISTENER (IoTReadyManagerListener)
    // ------------------------------------------------------
    @Override
    public void fireIotReadyEvent(IotReadyEvent aEvt) {
        log("IotReadyEvent received");
        
        ArrayList<SubInterface> vSubList = getSubList();
        
        String vSubId = null;
        
        // XXX Prelevo l'id della prima sub
        if (vSubList != null && vSubList.size() > 0) {
            vSubId = vSubList.get(0).getId();
        }
        
        // The event is tagged with the first configured sub's id, or null when there are no subs.
        // It is fired even if no pair matched.
        SPIIoTEvent vSPIEvt = new SPIIoTEvent(vSubId);
        
        // XXX : Inizializzo valore ordinato con stringa di comandi
        String values = aEvt.getBuffer();
        
        // XXX : splitto la stringa su ; per leggere comandi (un buffer null non ha coppie)
        String[] coppie = values != null ? values.split(";") : new String[0];
        
        for (int i=0;i<coppie.length;i++) {
            // XXX : splitto singole coppie su = per comando e valore
            // An empty value stays as "", and a pair without "=" is skipped.
            String[] valori = coppie[i].split("=", -1);
            if (valori.length < 2) {
                log("Pair without value " + coppie[i] + " in IotReadyEvent");
                continue;
            }
        
            // XXX : se il comando è mappato
            if (indToName.containsKey(valori[0])) {
                // Each pair is "ind=value". Text after a second "=" is dropped. Example:
                // "A1=5;B2=7" sets the mapped names of A1 and B2 to 5 and 7.
                vSPIEvt.setData(indToName.get(valori[0]), valori[1]);
            } else {
                log("Unknown variable " + valori[0] + " in IotReadyEvent");
            }
            
        }
        
        this.fireEventToTelbetix(vSPIEvt);
    }
    
    // ------------------------------------------------------
    // XXX FINE METODI DI LISTENER
    // ------------------------------------------------------

    @Override
    public void fireNoticeToTelbetix(SPIIoTNotice aNotice) {
    }

    @Override
    public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // This also depends on postInit having created the manager.
        iIotReadyManager.manageRequest(servletRequest, servletResponse);
     }  
    
}
