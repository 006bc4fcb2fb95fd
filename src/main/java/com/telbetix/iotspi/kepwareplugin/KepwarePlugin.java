/*
 * Connects a KepMan tag manager to the host IoT connector framework. postInit reads the grouping
 * and event flags, builds one KepSub per configured sub (keyed by sub id), registers this object
 * as KepMan's event and log listener, and initialises KepMan with the connector properties. invoke
 * turns variable names into keys through the sub's getInd, sends writes to KepMan and then reads,
 * and maps the answers back with getName. KepMan pushes changes into fireKepEvent, which finds the
 * subs that hold each tag and forwards events, either one per value or merged into one. invoke,
 * fireKepEvent and manageRequest all rely on the kepSubs and iManager that postInit creates, so
 * postInit must run first.
 */
package com.telbetix.iotspi.kepwareplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.HTTPSPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.telbetix.iotspi.kepman.KepMan;
import com.telbetix.iotspi.kepman.KepVar;
import com.telbetix.iotspi.kepman.exception.KepwareException;
import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.iotspi.kepman.listener.KepManListener;
import com.telbetix.iotspi.kepman.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KepwarePlugin extends HTTPSPIIoTConnectorAdapter implements KepManListener, LogReceiverInterface{
	
    /**
     * Returns the session passed to postInit. It is null before postInit and whenever postInit
     * received null, and in that case log writes to standard output.
     */
    public SezInterface getSez() {return iSez; }
    
    /**
     * Created in postInit before KepMan.init is called, so it stays set even when init returns
     * false.
     */
    private KepMan iManager = null;
    
    /**
     * True only when the session configuration holds "EvtFromIotDevices" equal to "1". It selects
     * the first branch of fireKepEvent, which never reads extra values back from KepMan.
     */
    private boolean evtFromIotDevices = false;
    
    /**
     * Rebuilt on every postInit call. A sub id that appears twice in the sub list keeps only the
     * last KepSub, because put replaces the earlier entry.
     */
    private HashMap<String, KepSub> kepSubs = null; //chiave Subid
    
    private SezInterface iSez = null;
    
    /**
     * When true, fireKepEvent merges values into a single main event instead of sending one event
     * per value.
     */
    private boolean iGrouped = false;
    
    @Override
    public boolean ping() 
    {
        // This only checks that postInit got as far as creating the manager. It does not check
        // that KepMan.init succeeded.
        return (iManager != null);
    }

    @Override
    public boolean unplug() {
        return true;
    }
    
    @Override
    public void logForward(String aText)
    {
        // Receives KepMan's own log lines, registered through addLogListener, and sends them to
        // the same place as the plugin's log lines.
        log(aText);
    }
    @Override
    public void log(String aText)
    {
        if (getSez() != null)
        {
            getSez().log(aText);
        }
        else
        {
            System.out.println(aText);
        }
    }


       
    /**
     * Returns true only when KepMan.init succeeds. Any exception is logged and gives false, but
     * fields assigned before the exception, such as iSez, kepSubs or iManager, keep their new
     * values.
     */
    @Override
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf)
    {
    	iSez = aSez;
        boolean vReturnValue = false;
        try
        {
            kepSubs = new HashMap<>();

             // With a session, both flags come from the session configuration. Without one, only
             // Grouped is read from the connector configuration, so evtFromIotDevices stays false.
             if (aSez != null)
            {
                // The null check comes first so that equals is never called on a missing value.
                if (aSez.getConf().getValue("EvtFromIotDevices") != null)
                {
                    if (aSez.getConf().getValue("EvtFromIotDevices").equals("1"))
                    {
                        log("postInit: found evtFromIotDevices");
                        evtFromIotDevices = true;
                    } 
                }
                String value = aSez.getConf().getValue("Grouped");
                if (value != null && "1".equals(value))
               	{
                	iGrouped = true;
               	}
             }
             else
             {
            	String temp = aConnectorConf.getData("Grouped");
            	if ("1".equals(temp))
            	{
            		iGrouped = true;
            	}
             }
               
             // Listeners are attached before init, so any event or log line KepMan emits during
             // init already reaches this plugin.
             iManager = new KepMan();
             iManager.addKepwareManagerListener(this);
             iManager.addLogListener(this);

             // If getSubList returns null, size throws, the catch logs the error and postInit
             // returns false.
             ArrayList<SubInterface> vSubList = aConnectorConf.getSubList();
             log("Sub da aggiungere: " + vSubList.size());
             for (SubInterface vSub:vSubList)
             {
            	 	SubConfInterface vSubConf = vSub.getConf();
                    KepSub ks = new KepSub();
                    ks.setConf(vSubConf);
                    kepSubs.put(vSub.getId(),ks);
                    log("Aggiunta sub: " + vSub.getId());
             }
             
               
             // KepMan gets its own HashMap copy of the property table, so later changes KepMan
             // makes to that map do not reach the connector configuration.
             if (iManager.init(new HashMap<>(aConnectorConf.getPropertyTable()))){
                    vReturnValue = true;
             }
               
        }
        catch(Exception e)
        {
            log("Error postInit: "+e.getMessage());
            e.printStackTrace();
        }
        return vReturnValue;
    }
    

    /*
        - questo invoke viene chiamato quando arriva una sollecitazione da K10; gli errori vengono restituiti con la chiave *Error
        - salva in una lista i nomi delle variabili che vuole leggere
        - per le variabili di cui vuole scrivere salva il valore e nome in un HashMap<String, String>
        - restituisce un IotConnectorResponse con i valori letti/scritti e gli eventuali errori
    */
    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput request) 
    {
            // Every result and error goes into this response. Errors use the fixed key "*Error".
            IoTConnectorResponse response = new IoTConnectorResponse();
            String subId = request.getSubId(); //Id Sub
            String indTag;

            // Each key is a variable name. The value "*READ" asks for a read, and any other value
            // is the value to write.
            Set<String> commands = request.getKeys();
            log("Arrivata richiesta da K10: " + subId);
            // An unknown sub id gives one "*Error" entry and nothing else.
            KepSub sub = kepSubs.get(subId);
            if (null != sub)
            {
                ArrayList<String> vValReadList = new ArrayList<>();
                HashMap<String, String> valuesToWrite = new HashMap<>();
                Iterator<String> it = commands.iterator();
                while ( it.hasNext() )
                {//per ogni variabile
                    String varName = it.next();
                    String varValue = request.getData(varName);
                    if ( varValue.equals("*READ") )
                    {// è una request read
                        try 
                        {
                            // A failed read lookup only adds an error and moves on to the next
                            // variable, unlike a failed write lookup.
                            indTag = sub.getInd(varName);
                            if (indTag == null)
                            {
                                response.addData("*Error", "Nome non valido");
                                continue;
                            }
                            vValReadList.add(indTag);
                            continue;
                        } 
                        catch (Exception ex) 
                        {
                            response.addData("*Error",String.valueOf(ex.getMessage()));
                            ex.printStackTrace();
                            continue;
                        }
                        
                    }
                    else {
                        try
                        {
                            // è una request di write
                            indTag = sub.getInd(varName);
                            if (indTag != null)
                            {
                                // Writes are keyed by the getInd result, so if two names resolve
                                // to the same key, only one of their values is written.
                                valuesToWrite.put(indTag, varValue);
                            }
                            else{
                                response.addData("*Error","Nome non valido");
                            }
                        }
                        catch (Exception ex) 
                        {
                            response.addData("*Error",String.valueOf(ex.getMessage()));
                            log(String.valueOf(ex.getMessage()));
                            ex.printStackTrace();
                            // An exception here returns at once, so the writes and reads collected
                            // so far are never sent.
                            return response;
                        }
                    }
                }
                
                // Example: for sub S1, {"temp":"*READ","setp":"20"} puts setp's key into setValues
                // and temp's key into getValues. The response then holds setp with its write
                // result and temp with the value read.
                if (valuesToWrite.size() > 0)
                {
                    try 
                    {
                        // The keys of the write result are KepMan keys, so each one is mapped back
                        // to its variable name with getName.
                        HashMap<String, String> responseWrite = iManager.setValues(valuesToWrite);
                         for (Map.Entry<String, String> entry : responseWrite.entrySet()) 
                            response.addData(sub.getName(entry.getKey()), entry.getValue());

                    } 
                    catch (Exception ex) 
                    {
                        response.addData("*Error",String.valueOf(ex.getMessage()));
                        log(String.valueOf(ex.getMessage()));
                        ex.printStackTrace();
                        return response;
                    }
                }//end writing
                if (vValReadList.size() > 0)
                {
                    //*****leggo le variabili******** 
                   Hashtable<String, KepVar> vReadResHash = null;
                   try 
                   {  
                       // Only the KepVar values of the returned table are used. Each value's
                       // getNome is mapped back to a name, and the table keys are ignored.
                       vReadResHash = iManager.getValues(vValReadList);
                   } 
                   catch (Exception ex) 
                   {	                	
                       response.addData("*Error", String.valueOf(ex.getMessage()));
                       log("Errore: " + ex.getMessage());
                       ex.printStackTrace();
                       return response;
                   }
                   // ora capisco di quale variabile sono i valori
                   for (String key: vReadResHash.keySet())
                   {
                       KepVar tmpKepVar = vReadResHash.get(key);
                       String vVarName = sub.getName(tmpKepVar.getNome());
                       // An unmapped name ends the request, but values already added to the
                       // response stay in it.
                       if ((vVarName == null) || (vVarName.length() <= 0))
                       {
                           response.addData("*Error", "Errore: chiave dopo lettura sconosciuta: " + tmpKepVar.getNome());
                           log("Errore: chiave dopo lettura sconosciuta: " + tmpKepVar.getNome());
                           return response;
                       }
                       response.addData(vVarName, tmpKepVar.getValore());
                   }
               }
            }
            else
            {
                response.addData("*Error", "Errore sub non trovata: " + subId);
                log("Errore sub non trovata: " + subId);
                return response;
            }
            return response;
    }
    
    @Override
    public void fireKepEvent(KepManEvent aEvt) throws KepwareException {
        String vSubId = null;

        // Each buffer entry maps a KepMan key to a map holding "timestamp", "quality" and "value".
        HashMap<String, HashMap<String,String >> coppia = aEvt.getBuffer();
        String vRetVars = null;
        String indRetVar = null;
        if (evtFromIotDevices)
        {
            SPIIoTEvent vMainEvt = null;
            // First pass: the first buffer entry whose key is held by any sub creates the main
            // event from that sub's id, timestamp and quality.
            for (Map.Entry<String, HashMap<String,String>> entry : coppia.entrySet()) 
            {
                String vInd = entry.getKey();
                // lookup subId by name
                for (HashMap.Entry<String, KepSub> sub:kepSubs.entrySet())
                {
                    if (!(sub.getValue().containsName(vInd)))
                        continue;
                    vSubId = sub.getKey();
                    if (vSubId == null)
                        continue;
                    HashMap<String, String> vValue = entry.getValue();
                    // A missing or non-numeric timestamp or quality throws NumberFormatException,
                    // and that exception leaves fireKepEvent.
                    long ts = Long.parseLong(vValue.get("timestamp"));
                    int qu = Integer.parseInt(vValue.get("quality"));

                    vMainEvt = new SPIIoTEvent(vSubId, ts,qu);
                    log("MainEvt creato con questi parametri:"+vSubId+" ->  "+ ts+", "+qu);
                    break;
                }
                if (vMainEvt != null)
                    break;
            }

            // Second pass: every sub holding a key gets that key's value. A key held by two subs
            // is therefore sent twice.
            for (Map.Entry<String, HashMap<String,String>> entry : coppia.entrySet()) 
            {
                String vInd = entry.getKey();
                HashMap<String, String> vValue = entry.getValue();

                for (HashMap.Entry<String, KepSub> sub:kepSubs.entrySet())
                {
                    if (!(sub.getValue().containsName(vInd)))
                        continue;
                    vSubId = sub.getKey();
                    if (vSubId == null)
                        continue;
                    log("Aggiunto evento: "+vSubId+" -> "+ vValue.get("value"));
                    // In grouped mode every value is merged into the main event, even values whose
                    // sub differs from the one whose id the main event carries.
                    if (iGrouped)
                    	vMainEvt.setData(sub.getValue().getName(vInd), vValue.get("value"));
                    else {
                    	// Single events carry only the timestamp; quality is not passed.
                    	SPIIoTEvent singleEvent = new SPIIoTEvent(vSubId, Long.parseLong(vValue.get("timestamp")));
                    	singleEvent.setData(sub.getValue().getName(vInd), vValue.get("value"));
                    	fireEventToTelbetix(singleEvent);
                    }
                }
            }  
            // A buffer whose tags no sub holds gives no main event, and nothing is sent.
            if (iGrouped && vMainEvt != null){
            	fireEventToTelbetix(vMainEvt);
            }
        }
        else
        {
            // Each buffer entry gets its own main event for every sub holding its key. Extra
            // values are read back only when the sub's getRet returns something.
            for (Map.Entry<String, HashMap<String,String>> entry : coppia.entrySet()) 
            {
                String vInd = entry.getKey();
                // lookup subId by name
                boolean foundSub = false;
                boolean foundInd = false;
                for (HashMap.Entry<String, KepSub> sub:kepSubs.entrySet())
                {
                    if (!(sub.getValue().containsName(vInd)))
                        continue;
                    foundInd = true;
                    vSubId = sub.getKey();
                    if (vSubId == null)
                        continue;
                    foundSub = true;
                    HashMap<String, String> vValue = entry.getValue();
                    long ts = Long.parseLong(vValue.get("timestamp"));
                    int qu = Integer.parseInt(vValue.get("quality"));
                    SPIIoTEvent vMainEvt = new SPIIoTEvent(vSubId, ts,qu);
                    vMainEvt.setData(sub.getValue().getName(vInd), vValue.get("value"));
                    // getRet yields a ";"-separated list of names. Example: "a;b;x", where
                    // containsInd is false for x, logs x as unknown and reads back only the getInd
                    // keys of a and b.
                    vRetVars = sub.getValue().getRet(vInd);
                    if (vRetVars != null)
                    {
                        // cè il retvars
                        if (!iGrouped)
                        {
                        	// Without grouping, the main event goes out before the read-back, so
                        	// it is already sent even if getValues then throws.
                        	fireEventToTelbetix(vMainEvt); // mi lancio l'evento principale
                        }	
                        
                        String [] vVarRet = vRetVars.split(";");
                        ArrayList<String> vRetVarList = new ArrayList<>();
                        for (int i=0; i<vVarRet.length;i++)
                        {
                            if (sub.getValue().containsInd(vVarRet[i]))
                            {
                                indRetVar = sub.getValue().getInd(vVarRet[i]);
                                vRetVarList.add(indRetVar);
                                log("OK: chiave retVal: "+vVarRet[i] +" "+indRetVar);
                            }
                            else
                                log("Errore: chiave retVal sconosciuta: " + vVarRet[i]);
                        }
                        // Any exception from getValues leaves fireKepEvent, so later buffer
                        // entries produce no events.
                        Hashtable<String, KepVar> values = iManager.getValues(vRetVarList);
                        for (String key: values.keySet())
                        {
                            KepVar tmpKepVar = values.get(key);
                            String vVarName = sub.getValue().getName(tmpKepVar.getNome());
                            if ((vVarName == null) || (vVarName.length() <= 0))
                            {
                                log("Errore: chiave retVal sconosciuta: " + tmpKepVar.getNome());
                                continue;
                            }
                            if (!iGrouped)
                            {
                                // Each extra value goes out as its own event, timestamped with
                                // getTimestamp of its KepVar.
                                SPIIoTEvent vRetEvent = new SPIIoTEvent(vSubId, tmpKepVar.getTimestamp());
                                vRetEvent.setData(vVarName, tmpKepVar.getValore());
                                fireEventToTelbetix(vRetEvent);
                            }
                            else
                            {
                            	vMainEvt.setData(vVarName, tmpKepVar.getValore());
                            }	
                        }
                        // With grouping, the main event is sent once, after all read-back values
                        // have been merged into it.
                        if (iGrouped)
                        {
                        	fireEventToTelbetix(vMainEvt);
                        }	
                    }
                    else
                    	fireEventToTelbetix(vMainEvt);
                }  
                // foundInd is false when no sub holds the key. foundSub stays false only when
                // every sub holding it is stored under a null id.
                if (!foundInd){
                    log("Errore: evento KepMan con chiave sconosciuta: " + vInd);
                    continue;
                }
                if (!foundSub)
                    log("Errore: evento KepMan con SubId non trovata ");

            }
        }
    }
    
    
    /**
     * Test entry point. It fills the configuration from the arguments, and if init succeeds it
     * starts a thread that repeats a single write or read every five seconds.
     */
    public static void main(String[] args) 
    {
        KepwarePlugin vPlugin = new KepwarePlugin();
        Thread writingTrd;
        IoTConnectorConf vConf = new IoTConnectorConf();
        
        
        
        // With too few arguments, filling stops at the first missing index. The exception message
        // is logged and the later keys are left unset.
        try{
            vConf.addData("Indirizzo",args[0]);
            vConf.addData("PortaOut",args[1]);
            vConf.addData("Grouped",args[2]);
            vConf.addData("VAR",args[2]);
            vConf.addData("VAL",args[3]);
        }
        catch (Exception e){
            vPlugin.log(e.getMessage());
        }
        
        if (vPlugin.init(null, vConf)){
        writingTrd = new Thread()
            {
                final String trdVar = vConf.getData("VAR");
                final String trdVal = vConf.getData("VAL");

                @Override
                public void run()
                {
                    // The loop never ends, and an interrupt during sleep is only logged before the
                    // next round starts.
                    while(true)
                    {
                        // A null VAR passes this check too, because only the empty string is
                        // skipped.
                        if (!"".equals(trdVar))
                        {
                            IoTConnectorInput c = new IoTConnectorInput();
                            c.addData(trdVar, trdVal);
                            vPlugin.invoke(c);
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            vPlugin.log(ex.getMessage());
                        }
                    }
                    
                }
         };
        writingTrd.start();           
        }
        else
            System.out.println("Plugin non inizializzato.");

    }


	/**
	 * Forwards HTTP requests to KepMan, and iManager must already exist. A KepwareException
	 * becomes an error notice with an empty sub id.
	 */
	@Override
    public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {
        try {
                iManager.manageRequest(servletRequest,servletResponse);
        } catch (KepwareException ex) {
                SPIIoTNotice notice = buildNotice("",ex.getMessage());
                fireNoticeToTelbetix(notice);
                ex.printStackTrace();
        }
    }
    
    /**
     * Builds a notice of type "ERROR" with the fixed code "33" and puts the message under "Error".
     */
    public SPIIoTNotice buildNotice(String subId, String error)
    {
        SPIIoTNotice notField = new SPIIoTNotice(subId, "ERROR", "33");
        notField.setData("Error", error);
        return notField;
    }

    /**
     * Delivers the notice to each registered listener in list order. An exception from one
     * listener stops delivery to the ones after it.
     */
    public void fireNoticeToTelbetix(SPIIoTNotice aNotice)
    {
        SPIIoTEventListener vListener;
        Iterator<SPIIoTEventListener> vIterator = getListenerList().iterator();
        while (vIterator.hasNext())
        {
            vListener = vIterator.next();
            vListener.fieldNoticePerformed(aNotice);
        }
    }

}
