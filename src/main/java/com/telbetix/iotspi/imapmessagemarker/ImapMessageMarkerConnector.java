/*
 * Reads an IMAP or IMAPS mailbox and handles messages received on or after a start date that match
 * a search on the x-SM-UIKey header for a flag code. In recording mode each message is saved as an
 * .eml file, and the folder gets a copy built by MailEngine.recordMessage while the original is
 * deleted; in removal mode the copy comes from MailEngine.removeHeader. postInit reads the
 * settings and can start a one-thread scheduled executor that runs the inner MessageMarker at a
 * fixed delay. invoke dispatches five operations and refuses the synchronous ones while polling
 * runs. Every path goes openFolder, processMessages, closing, sharing the store, folder and
 * response fields, and during polling listeners receive one event per recorded message.
 */
package com.telbetix.iotspi.imapmessagemarker;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.telbetix.iotspi.imapmessagemarker.utility.EMLMessageUtility;
import com.telbetix.iotspi.imapmessagemarker.utility.MailEngine;
import com.telbetix.iotspi.imapmessagemarker.utility.SMUIKeyHeaderSearchTerm;
import com.telbetix.iotspi.imapmessagemarker.utility.StringUtility;
import com.sun.mail.imap.IMAPMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

/**
 * Connector IoT per la gestione dei messaggi di un account e-mail specificato in configurazione
 * Il connettore prevede le seguenti operazioni:<br> 
 *   (1) ACTIVATEPOLLING - Attiva il polling per la gestione di tutti i messaggi ricevuti
 *   (2) GETMESSAGES - legge un numero specificato di messaggi filtrando sulla data e flag
 *   (3) REMOVEFLAG - rimuove il flag dai messaggi; il messaggio viene mantenuto nella mailbox
 *   (4) STOPPOLLING - Disattiva il polling per la gestione di tutti i messaggi ricevuti
 *   (5) GETSTATE - Restituisce lo stato del polling 
 *   
 */
public class ImapMessageMarkerConnector extends SPIIoTConnectorAdapter {
    // Attributi in configurazione pull record
    private String iServer = ""; 
    /**
     * Set from the text after the first colon of the Server setting; stays -1 when there is no
     * colon or the text is not a number, and -1 is then passed on to URLName and mail.imap.port.
     */
    private int iPort  = -1; 
    private String iAccount = "";
    private String iPassword = "";
    private String iFolderName = "Inbox";
    /**
     * Fixed delay in ms between the end of one marker run and the start of the next; stays 30000
     * when Poll is missing or not a number.
     */
    private Long iPolling = Long.valueOf(POLLING_DEFAULT);
    /**
     * Delay in ms before the first marker run; stays 10000 when StartDelay is missing or invalid.
     */
    private Long iStartDelay = Long.valueOf(START_DELAY);
    boolean iEventHappened = false;
    /**
     * Null until connect succeeds; closeFolder sets it back to null, so the next operation builds
     * a new store.
     */
    private Store iStoreImap = null;
    /**
     * Whether the store was connected after the last connect attempt; connect skips reconnecting
     * while it is true.
     */
    private boolean iConnected = false;
    /**
     * Cached by getFolder from the current store and cleared by closeFolder together with it.
     */
    Folder iFolder = null;
    boolean iEchoActive = false;
    /**
     * "imaps" in any case selects connectImaps; any other value goes through the standard connect
     * as the store protocol.
     */
    private String iProtocol = "imap";
    /**
     * Kept as text: isDebugCondition treats only "true" in any case as on, and connectImaps also
     * passes it as mail.debug.
     */
    private String iDebug = "true";
    /**
     * Parent directory of saved .eml files; when SaveDir is not configured it stays null and
     * java.io.File resolves the file name against the working directory.
     */
    private String iSaveDir;
    private boolean iExplodeMessage = false; 
    /**
     * Header value that polling searches for and records; postInit fails without it.
     */
    private String  iPollFlagCode = ""; 
    /**
     * Passed as mail.imap.fetchsize only when above zero.
     */
    private long iFetchSize = -1;
    /**
     * Lower bound on the received date for polling, parsed from PollStartDate as yyyyMMdd;
     * initialization fails while it is null.
     */
    private Date iPollStartDate = null; 
    /**
     * Start date and flag code of the last GETMESSAGES or REMOVEFLAG call, written by
     * parametriValidi and kept until a later call overwrites them.
     */
    private Date iOperStartDate = null; 
    private String  iOperFlagCode = ""; 
    /**
     * True when ActivatePolling is Si, Yes or true; postInit then starts the scheduler itself.
     */
    private boolean iActivatePolling = false; 
    /**
     * Filled by invoke, processSingleMessage and processMessages; reset to null at the start of
     * each invoke and of each marker run, then recreated on demand by getiResponse.
     */
    private IoTConnectorResponse iResponse = null;
    
    // Costanti riferite al parametro Operation
    enum Operazione 
    {
        /**
         * The Operation input must spell these exactly, because invoke maps it with Enum.valueOf,
         * which is case-sensitive.
         */
        ACTIVATEPOLLING,
        GETMESSAGES,
        REMOVEFLAG,
        STOPPOLLING,
        GETSTATE
    }
    
    // Costanti relative all'operazione GETMESSAGES
    public static final String OPERATION="Operation";
    /**
     * MessagesNumber caps GETMESSAGES; OperFlagCode and OperStartDate (yyyyMMdd) are required by
     * both GETMESSAGES and REMOVEFLAG.
     */
    public static final String MESSAGESNUMBER="MessagesNumber";
    public static final String OPERFLAGCODE="OperFlagCode";
    public static final String OPERSTARTDATE="OperStartDate";
    
    /**
     * Every handled operation adds these keys; ACTIVATEPOLLING turns the marker's numeric code 1
     * into OK.
     */
    public static final String RETCODENAME="RETCODE";
    public static final String RETCODETEXTNAME="RETCODETEXT";    
    public static final String RETCODEVALUEOK="OK";
    public static final String RETCODEVALUEKO="KO";
    
    /**
     * Per-message keys get the message's position in the search result appended, so the third
     * match yields EmlFile_2, From_2, To_2, Cc_2 and Subject_2.
     */
    public static final String RET_PROCESSEDMESS="PROCESSEDMESS";
    public static final String RET_EMLFILE="EmlFile_";
    public static final String RET_EMLFILENAME="FileName_";
    public static final String RET_FROM="From_";
    public static final String RET_TO="To_";
    public static final String RET_CC="Cc_";
    public static final String RET_SUBJECT="Subject_";
    /**
     * SaveDir value meaning the JVM temporary directory given by java.io.tmpdir.
     */
    private final String OS_TEMP = "*OS_TEMP";
    private final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    
    /**
     * Defaults in ms, used when Poll or StartDelay are missing or cannot be parsed.
     */
    public static final int POLLING_DEFAULT=30000; // 30 secondi (parametro specificato in configurazione)
    public static final int START_DELAY=10000;   // 10 secondi (parametro specificato in configurazione)
    /**
     * Listeners are notified in the order they were added.
     */
    private ArrayList<SPIIoTEventListener> iFieldEventListener = new ArrayList<SPIIoTEventListener>();
    /**
     * Subscriptions from the configuration; only the first one's ID is put on events.
     */
    private ArrayList<SubInterface> iSubList=new ArrayList<SubInterface>();
    private SezInterface iSez = null;
    
    /**
     * Marker started by invokeStartPolling, whose start code it waits for; the marker started from
     * postInit is not kept here.
     */
    private MessageMarker iThMessageMarker=null;
    /**
     * invokeStartPolling gives up once more than this many whole seconds have passed: 300.5 s
     * truncates to 300 and keeps waiting, 301 s ends it.
     */
    private int timeOutIniz=300; // Timeout inizializzazione thread MessageMarker in secondi

    /* ThreadPool schedulato per l'esecuzione del thread MessageMarker */
    ScheduledExecutorService iExecutor=null;

    /**
     * Distrugge in maniera dolce il plugin
     */
    @Override
    public void destroy() {
        // unplug stops the executor and closes the IMAP store.
        unplug();
    }


    /**
     * Permette lo startup del connettore
     */
    public IoTConnectorResponse invokeStartPolling() {
        // Builds its own response, which invoke then puts in place of the current one.
        IoTConnectorResponse iotResp = new IoTConnectorResponse ();
        int secondi = 0;
        Date dataInizio = Calendar.getInstance().getTime();
        Date dataOra = null;

        // A live executor means polling already runs and is reported as -100; a terminated one
        // lets a fresh marker and executor replace it.
        if (iExecutor != null) {
            if ( !iExecutor.isTerminated() ) {
                iotResp.addData(RETCODENAME, Integer.toString(-100));
                iotResp.addData(RETCODETEXTNAME, "Connection is already on");
                log(-100, "Connection is already on");
                return iotResp;
            }
            else {
                // Il precedente executor è terminato, riparto con un oggetto pulito MessageMarker
                iThMessageMarker = null;
            }
        }

        // Attendo di vedere se avvio senza problemi il thread incaricato di
        // marcare i messaggi
        iThMessageMarker = new MessageMarker(this);
        // The constructor sets a negative code only when given a null connector, so with this the
        // code is 0 and the check passes.
        if (iThMessageMarker.getRetCode() < 0) { 
            iotResp.addData(RETCODENAME, Integer.toString(iThMessageMarker.getRetCode()));
            iotResp.addData(RETCODETEXTNAME, iThMessageMarker.getRetCodeText());
            log(iThMessageMarker.getRetCode(), iThMessageMarker.getRetCodeText());
            return iotResp;
        }

        // Fa partire lo scheduler
        startSchedulerViaInvoker();

        boolean stop = false;
        // Checks every 500 ms whether the marker's first run has changed its code from 0; the run
        // sets 1 once the folder opens, so a mailbox that never opens keeps 0 until the timeout
        // below.
        while ( (iThMessageMarker.getRetCode() == 0) && !stop ) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {}

            if (iThMessageMarker.getRetCode() != 0) {

                // Waits a further 800 ms before copying code and text into the response; after a
                // normal start these are 1 and OK.
                try {
                    TimeUnit.MILLISECONDS.sleep(800);
                } catch (InterruptedException e) {}

                iotResp.addData(RETCODENAME, Integer.toString(iThMessageMarker.getRetCode()));
                iotResp.addData(RETCODETEXTNAME, iThMessageMarker.getRetCodeText());            
                log(iThMessageMarker.getRetCode(), iThMessageMarker.getRetCodeText());
                return iotResp;
            }

            // Comunque se il thread non fornisce un codice di ritorno attivo
            // un timeout affinché non si registri mai...
            dataOra = Calendar.getInstance().getTime();

            // Elapsed time is measured from entry into this method and includes the start delay,
            // so a StartDelay above 300000 ms always ends in this timeout, e.g. 400000 ms puts the
            // first run at 400 s.
            long millisDiff = dataOra.getTime() - dataInizio.getTime();
            secondi = (int) (millisDiff / 1000);

            if ( secondi > timeOutIniz) {
                // Blocks until the current or next run of the marker ends, then closes the folder
                // and stops the executor.
                iThMessageMarker.interrompi();
                // Stops any further scheduled runs; ping reports polling as inactive once the
                // executor has terminated.
                iExecutor.shutdownNow();

                stop = true;
                // The timeout reports KO instead of a numeric code, so invoke leaves the result as
                // KO.
                iotResp.addData(RETCODENAME, RETCODEVALUEKO);
                iotResp.addData(RETCODETEXTNAME, "Timeout expired");
                log(0, "Timeout expired");
                return iotResp;
            }            
        }
        return iotResp;
    }


    /**
     * Fa partire lo scheduler mediante l'invocazione del metodo invoke
     */
    public void startSchedulerViaInvoker() {
        // Utilizzo un thread pool schedulato
        iExecutor = Executors.newScheduledThreadPool(1);
        // The first run starts iStartDelay ms after scheduling, and each next run starts iPolling
        // ms after the previous one ends, so runs never overlap on the single thread.
        iExecutor.scheduleWithFixedDelay(iThMessageMarker, iStartDelay, iPolling, TimeUnit.MILLISECONDS);
    }


    /**
     * Fa partire lo scheduler del connettore
     */
    public void startScheduler() {
        // Utilizzo un thread pool schedulato
        iExecutor = Executors.newScheduledThreadPool(1);
        // Same schedule as startSchedulerViaInvoker, but with a new marker that is not kept in
        // iThMessageMarker, so nothing waits for its start code.
        iExecutor.scheduleWithFixedDelay(new MessageMarker(this), iStartDelay, iPolling, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Inizializza il plugin secondo le configurazioni
     * 
     * @param aConfiguration: configurazione plugin
     */
    @Override
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConfiguration) {
        // All log output goes to this section; without it log writes to standard output.
        iSez = aSez;
        
        // Estraggo i parametri lettura messaggi in configurazione
        iServer = aConfiguration.getData("Server");

        // Username and Password are read first so the lookup below can replace both.
        String vAccount = aConfiguration.getData("Username");
        String vPassword = aConfiguration.getData("Password");
        setSubList( aConfiguration.getSubList() );

        // Password tricky
        if (vAccount != null && vAccount.toLowerCase().startsWith("tricky.") )
        {
            // The text left after removing the prefix is the key passed to the lookup.
            String vAccountKey = vAccount.replace("tricky.", "");

            try
            {
                // Loading the class by name means that, when it is absent, the result is only a
                // logged ClassNotFoundException and the configured credentials stay in use.
                Class<?> vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
                try
                {
                    Method vMethod = vGeneratorClass.getMethod("getData", String.class);

                    // getData is invoked as a static method; a result with at least two elements
                    // supplies the account as element 0 and the password as element 1, while null
                    // or a shorter array leaves the configured values.
                    String[] vDataArr = (String[]) vMethod.invoke(null /* getData = static.*/, vAccountKey);
                    if (vDataArr != null && vDataArr.length > 1 )
                    {
                        vAccount = vDataArr[0];
                        vPassword = vDataArr[1];
                    }
                }
                catch (NoSuchMethodException ex)
                {
                    // Each reflection failure is only logged, and initialization goes on with the
                    // configured credentials.
                    log(ex);
                }
                catch (SecurityException ex)
                {
                    log(ex);
                }
                catch (IllegalAccessException ex)
                {
                    log(ex);
                }
                catch (IllegalArgumentException ex)
                {
                    log(ex);
                }
                catch (InvocationTargetException ex)
                {
                    log(ex);
                }
            }
            catch (ClassNotFoundException ex)
            {
                log(ex);
            }
            catch (ClassCastException ex)
            {                
                log(ex);
            }
        }

        // Splits host:port at the first colon, e.g. "host:993" gives server host and port 993;
        // "host:x" logs the parse error, keeps port -1 and still cuts the server to host.
        if (StringUtility.isNotEmptyString(iServer) && StringUtility.contains(iServer, ":")) {
            int vColonIndex = iServer.indexOf(":");
            try {
                iPort = Integer.parseInt(iServer.substring(vColonIndex + 1));
            } catch (NumberFormatException vEx) {
                log(vEx);
                iPort = -1;
            }
            iServer = iServer.substring(0, vColonIndex);
        }

        iAccount=vAccount;
        iPassword=vPassword;
        if (iPassword!=null) {
            // A password starting with PW. that has an @ later on is cleared, so the empty check
            // below aborts initialization.
            if (Pattern.matches("PW[.].*?[@].*", iPassword)) {
                iPassword="";
            }
        }
        
        // Returns false on an empty or null password; the settings read so far stay in the fields.
        if (StringUtility.isEmpty(iPassword)) {
            log(3, "Password account IMAP "+iAccount+ " nulla, abortisco inizializzazione " + this.getClass().getName());
            return false;
        }
        
        String vTempFolderName=aConfiguration.getData("Folder");
        if(vTempFolderName!=null && !"".equalsIgnoreCase(vTempFolderName)) {
            iFolderName=vTempFolderName;
        }

        // Gestione Delay
        String vStartDelay=aConfiguration.getData("StartDelay");
        // A value that does not parse as a Long keeps the 10000 ms default; a missing value logs
        // the same message with null.
        if(vStartDelay!=null && !"".equalsIgnoreCase(vStartDelay)) {
            try {
                iStartDelay=Long.valueOf(vStartDelay);
            } catch (Exception e) {
                log(0, "Il parametro StartDelay non \u00c3\u0192\u00c2\u00a8 corretto: "+vStartDelay);
                log(0, "Impostato il default di "+START_DELAY+" ms");
            } // Fine gestione Delay
        } else {
            log(0, "Il parametro StartDelay non \u00c3\u0192\u00c2\u00a8 corretto: "+vStartDelay);
            log(0, "Impostato il default di "+START_DELAY+" ms");
        }

        // Gestione polling
        String vTempPoll=aConfiguration.getData("Poll");
        // Same handling for Poll: absence or a parse failure keeps 30000 ms.
        if(vTempPoll!=null && !"".equalsIgnoreCase(vTempPoll)) {
            try {
                iPolling=Long.valueOf(vTempPoll);
            } catch (Exception e) {
                log(0, "Il parametro Poll non \u00c3\u0192\u00c2\u00a8 corretto: "+vTempPoll);
                log(0, "Impostato il default di "+POLLING_DEFAULT+" ms");
            } // Fine gestione polling
        } else {
            log(0, "Il parametro Poll non \u00c3\u0192\u00c2\u00a8 corretto: "+vTempPoll);
            log(0, "Impostato il default di "+POLLING_DEFAULT+" ms");
        }

        // Gestione echo
        String vEcho=aConfiguration.getData("Echo");
        if(vEcho!=null && !"".equalsIgnoreCase(vEcho)) {
              // Only "1" turns echo on; any other non-empty value turns it off, and an empty value
              // leaves it as it is.
              iEchoActive="1".equalsIgnoreCase(vEcho);
        }

        // Gestione protocollo
        String vProtocol = aConfiguration.getData("Protocol");
        if (StringUtility.isNotEmpty(vProtocol))
        {
            iProtocol = vProtocol;
        }

        // Gestione debug mail
        String vDebug = aConfiguration.getData("Debug");
        if (StringUtility.isNotEmpty(vDebug))
        {
            iDebug = vDebug;
        }
        // Creazione temporary folder di lavoro
        String vSaveDir = aConfiguration.getData("SaveDir");
        if (StringUtility.isNotEmpty(vSaveDir))
        {
            // The literal *OS_TEMP maps to java.io.tmpdir; any other path is created together with
            // missing parents, falling back to the temporary directory when mkdirs fails.
            if (OS_TEMP.equals(vSaveDir))
            {
                vSaveDir = TEMP_DIR;
            }
            File tmpDir = new File(vSaveDir);
            if (!tmpDir.exists())
            {
                if (!tmpDir.mkdirs())
                {
                    log(0, "Impossibile creare la dir del parametro SaveDir: " + vSaveDir);
                    log(0, "Impostata come dir di appoggio " + TEMP_DIR);
                    vSaveDir = TEMP_DIR;
                }
            }
            iSaveDir = vSaveDir;
        } // Fine gestione temporary folder di lavoro
        
        String vExplodeMessage = aConfiguration.getData("ExplodeMsg");
        // Uses the Si/Yes/true rule of isPositiveAttribute; any other value, or none, disables
        // explosion.
        iExplodeMessage = isPositiveAttribute(vExplodeMessage);

        
        // Gestione PollFlagCode
        String vFlagCode = aConfiguration.getData("PollFlagCode");
        // Initialization fails without PollFlagCode even when polling is never activated.
        if(vFlagCode!=null && !"".equalsIgnoreCase(vFlagCode)) {
            setPollFlagCode(vFlagCode);
        }
        else {
            log(0, "Parametro FlagCode mancante");
            return false;
        }
        
        // Gestione ActivatePolling
    	String vActivatePolling = aConfiguration.getData("ActivatePolling");
        iActivatePolling = isPositiveAttribute(vActivatePolling);
    	
    	// Gestione PollStartDate
    	String vStartDay=aConfiguration.getData("PollStartDate");
    	if(vStartDay!=null && !"".equalsIgnoreCase(vStartDay)) {
    		
    		// A parse error is logged and leaves the date null, which the next check turns into a
    		// failed initialization.
    		SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMdd");
    		try {
    			iPollStartDate = myFormat.parse(vStartDay);
    		} catch (ParseException e) {
                log(e);    			
    		}
    	}                  	
    	
		if (iPollStartDate == null) {
            log(0, "PollStartDate mancante o non corretta. Controllare il formato YYYYMMDD del parametro PollStartDate.");
            return false;
		}
    	
    	
    	// Gestione attivazione polling
    	if (iActivatePolling) {
                // Reached only after every mandatory setting has passed, so a failed
                // initialization never starts polling.
                startScheduler();
            }
        
        log(0, "Fine inizializzazione ImapMessageMarkerConnector");        
        return true;
    }

     /**
     * Metodo usato per convertire una stringa in un valore booleano (se aValue è
     * Si, Yes o true viene restituito true). Confrontato in ignoreCase
     * 
     * @param aValue
     * @return
     */
    public static boolean isPositiveAttribute(String aValue)
    {
        // Null gives false; "YES" and "true" give true, while "1" or "si " with a trailing space
        // give false.
        return (aValue != null
                && ("Si".equalsIgnoreCase(aValue) || "Yes".equalsIgnoreCase(aValue) || "true".equalsIgnoreCase(aValue)));
    }  

    
    /**
     * Procedura pubblica di invocazione del plugin
     * 
     * @param aDataTable
     */
    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {
        // Settaggio della risposta
    	setiResponse(null);

        // Operazione richiesta
        String vOperation = aDataTable.getData(OPERATION);
    	Operazione vOpe = null;
    	
        try {
			// A missing Operation makes valueOf throw NullPointerException, an unknown or
			// differently cased one IllegalArgumentException; both end in the unknown-operation
			// KO.
			vOpe = Operazione.valueOf(vOperation);
		} catch (Exception e1) {
	        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
	        getiResponse().addData(RETCODETEXTNAME, "Operazione sconosciuta "+vOperation);
            log(1, getiResponse().getData(RETCODETEXTNAME));
            return getiResponse();
		}
        
        switch (vOpe) {
		case ACTIVATEPOLLING:
			// ping is true while the executor runs, so a second activation is refused with KO.
			if (ping()) {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
		        getiResponse().addData(RETCODETEXTNAME, "Il polling \u00c3\u0192\u00c2\u00a8 gi\u00c3\u0192\u00c2\u00a0 attivo");
			}
			else {
				// The response from invokeStartPolling replaces the current one, so its codes
				// (-100, a marker code, KO on timeout) reach the caller.
				setiResponse(invokeStartPolling());
				// Only a started marker (code 1) is reported as OK; a timeout or error code stays.
				if ("1".equals(getiResponse().getData(RETCODENAME))) {
			        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
			        getiResponse().addData(RETCODETEXTNAME, "Polling attivato");
				}
			}			
			break;
		case GETMESSAGES:
			// Refused while polling runs; the synchronous path and the marker use the same store,
			// folder and response fields.
			if (ping()) {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
		        getiResponse().addData(RETCODETEXTNAME, "Polling attivo. Non \u00c3\u0192\u00c2\u00a8 possibile fare una chiamata sincrona.");				
			}
			else {
				// On failure parametriValidi has already added KO and its text.
				if ( !parametriValidi(aDataTable) ) {					
					break;
				}
				
				// Ricavo il numero di messaggi massimo da restituire
				String vMessagesNumber = aDataTable.getData(MESSAGESNUMBER);
				
				// A missing or non-numeric MessagesNumber leaves 0, which processMessages treats
				// as no limit.
				int messNumber=0;
				try {
					messNumber = Integer.parseInt(vMessagesNumber);
				} catch (Exception e) { }
				
				int processedMess=0;
				// The date check comes after opening, so the failing branch closes folder and
				// store itself before leaving.
				if (openFolder()) {
					if (iOperStartDate == null) {
				        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
				        getiResponse().addData(RETCODETEXTNAME, "OperStartDate mancante o non corretta");
				        closeFolder();
				        break;
					}
					
					try {
						try {
							// Any exception escaping processMessages is logged and leaves the
							// count at 0; the finally releases the store whatever happens.
							processedMess=processMessages(getFolder(), iOperFlagCode, iOperStartDate, messNumber);
						} catch (Exception e) {
							log(e);
						}
				        // PROCESSEDMESS is added even when the count is 0.
				        getiResponse().addData(RET_PROCESSEDMESS, Integer.toString(processedMess));
					}
					finally {
						closeFolder();
					}
					
					// With nothing processed no RETCODE is added here, so the response may hold
					// only PROCESSEDMESS and keys written by processMessages.
					if (processedMess > 0) {
				        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
				        getiResponse().addData(RETCODETEXTNAME, "Inviati " + processedMess + " messaggi.");
					}
					
				} else {
			        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
			        getiResponse().addData(RETCODETEXTNAME, "Connessione non riuscita");
				}
			}			
			
			break;
		case REMOVEFLAG:
			if (ping()) {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
		        getiResponse().addData(RETCODETEXTNAME, "Polling attivo. Non \u00c3\u0192\u00c2\u00a8 possibile fare una chiamata sincrona.");				
			}
			else {
				// Same validation as GETMESSAGES; MessagesNumber is not read for this operation.
				if ( !parametriValidi(aDataTable) ) {					
					break;
				}
				
				int procMess=0;
				if (openFolder()) {
					if (iOperStartDate == null) {
				        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
				        getiResponse().addData(RETCODETEXTNAME, "OperStartDate mancante o non corretta");
				        closeFolder();
				        break;
					}					
					try {
						// Removal mode with no count limit: every match is replaced by the copy
						// MailEngine.removeHeader returns.
						procMess=processMessages(iFolder, iOperFlagCode, iOperStartDate, true);
				        getiResponse().addData(RET_PROCESSEDMESS, Integer.toString(procMess));
					} finally {
						closeFolder();
					}
					
					if (procMess > 0) {
				        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
				        getiResponse().addData(RETCODETEXTNAME, "Puliti " + procMess + " messaggi.");
					}
					
				} else {
			        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
			        getiResponse().addData(RETCODETEXTNAME, "Connessione non riuscita");
				}
			}			
			break;
		case STOPPOLLING:
			// Only an active executor can be stopped; unplug shuts it down and releases the store.
			if ( !ping() ) {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
		        getiResponse().addData(RETCODETEXTNAME, "Il polling non \u00c3\u0192\u00c2\u00a8 attivo");				
			}
			else {				
		        unplug();
		        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
		        getiResponse().addData(RETCODETEXTNAME, "Polling disattivato");
			}
			break;
		case GETSTATE:
			// GETSTATE always returns OK; only the text tells active from inactive polling.
			if ( ping() ) {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
		        getiResponse().addData(RETCODETEXTNAME, "Il polling \u00c3\u0192\u00c2\u00a8 attivo");				
			}
			else {
		        getiResponse().addData(RETCODENAME, RETCODEVALUEOK);
		        getiResponse().addData(RETCODETEXTNAME, "Il polling non \u00c3\u0192\u00c2\u00a8 attivo");
			}
			break;

		default:
	        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
	        getiResponse().addData(RETCODETEXTNAME, "Operazione sconosciuta "+vOperation);
      		break;
		}
        
        // Every handled operation ends by logging the response text, which is null when no branch
        // set one.
        log(1, getiResponse().getData(RETCODETEXTNAME));	
        return getiResponse();
    }
    
    /**
     * Controllo la valorizzazione e correttezza parametri utilizzati dall'operazioni
     * Parametri gestiti:
     * 	OperFlagCode
     * 	OperStartDate
     */	
    public boolean parametriValidi(IoTConnectorInput aDataTable) {
    	
    	// Writes the flag code and start date into fields that the following processMessages call
    	// reads; on failure it adds KO and its text to the current response.
    	String vFlagCode = aDataTable.getData(OPERFLAGCODE);
    	if(vFlagCode!=null && !"".equalsIgnoreCase(vFlagCode)) {
    		
    		// Flag da utilizzare nella ricerca e-mail
    		iOperFlagCode = vFlagCode;
    	}
    	else {
	        getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
	        getiResponse().addData(RETCODETEXTNAME, "Parametro OperFlagCode mancante");
	        return false;
    	}

    	
		String vStartDay = aDataTable.getData(OPERSTARTDATE);
        if(vStartDay != null && !"".equalsIgnoreCase(vStartDay)) {
    		
    		SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMdd");
    		try {
				// A parse failure is logged and leaves iOperStartDate null, which callers check.
				iOperStartDate = myFormat.parse(vStartDay);
			} catch (ParseException e) {
                iOperStartDate = null;
                log(e);
			}
    		
    		// True even when parsing failed, so the caller's own null check on iOperStartDate
    		// reports the bad date.
    		return true;
    	}

    	// A missing OperStartDate leaves iOperStartDate as an earlier call set it, but returning
    	// false stops the operation.
    	getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
	    getiResponse().addData(RETCODETEXTNAME, "OperStartDate mancante o non corretta. Controllare il formato YYYYMMDD del parametro OperStartDate.");
	    return false;
    }
    
    /**
     * Controlla lo stato del connettore
     * 
     * @return true se il polling è attivo, false altrimenti
     */
    public boolean ping() {
        boolean resp = false;
        if (iExecutor != null) {
            // isTerminated becomes true only after shutdown and the end of any running task, so a
            // stopping executor still counts as active.
            resp = ! iExecutor.isTerminated();
        }

        return resp;
    }

    /**
     * Attributo contenente la lista delle subscription
     * 
     * @param aSubList
     */
    public void setSubList(ArrayList<SubInterface> aSubList) {
        // Stored by reference; getSub and event building read it later.
        this.iSubList = aSubList;
    }

    /**
     * Restituisce la lista delle subscription
     * 
     * @return subList
     */
    public ArrayList<SubInterface> getSubList() {
        return this.iSubList;
    }
    
    /**
     * Metodo che permette di ricavare la subscription a partire dal sub id
     * 
     * @param aSubId
     * @return
     */
    public SubInterface getSub(String aSubId) {

        SubInterface vRet = null;

        ArrayList<SubInterface> vList = this.getSubList();
        // Case-insensitive match on the ID, first hit wins; null when none matches.
        for (SubInterface vSub : vList) {
            if (vSub.getId().equalsIgnoreCase(aSubId)) {
                vRet = vSub;
                break;
            }
        }
        return vRet;
    }

    public SezInterface getSez() {
        return iSez;
    }

    /**
     * Scrive il messaggio nel log della sezione, o in console se la sezione non è disponibile
     * 
     * @param aLevel
     * @param aMessage
     */
    public void log(int aLevel, String aMessage) {
        // aLevel does not change whether or where the message is written.
        if (getSez() != null) {
            getSez().log(aMessage);
        } else {
            System.out.println(aMessage);
        }
    }

    public void log(int aLevel, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The text is the exception message, possibly null, followed by the full stack trace.
        String str = e.getMessage() + " " + sw.toString();
        log(aLevel, str);
    }

    public void log(Exception e) {
        log(0, e);
    }

    /**
     * Same formatting for any Throwable, used for errors caught per message in processMessages.
     */
    public void log(int aLevel, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String str = t.getMessage() + " " + sw.toString();
        log(aLevel, str);
    }

    public void log(Throwable t) {
        log(0, t);
    }

    /**
     * Sostituisce con '_' i caratteri non validi nei nomi di file
     * 
     * @param input
     * @return
     */
    public static String toValidFileName(String input) {
        // Replaces every colon, backslash, slash, asterisk, double quote, question mark, pipe,
        // angle bracket and single quote with _, e.g. a:b?c becomes a_b_c.
        return input.replaceAll("[:\\\\/*\"?|<>']", "_");
    }

    /**
     * Metodo che si occupa del processamento di un singolo messaggio
     * 
     * @param aMessage
     */
    private boolean processSingleMessage(Message aMessage) {
    	// Uses index 0, so the response keys end in _0.
    	return processSingleMessage(aMessage, 0);
    }

    /**
     * Metodo che si occupa del processamento di un singolo messaggio
     * 
     * @param aMessage
     * @param cont indice del messaggio nei dati di risposta
     */
    private boolean processSingleMessage(Message aMessage, int cont) {
        // A random UUID plus the received time in ms names the file, so messages received in the
        // same millisecond still get distinct names.
        UUID vUUID = UUID.randomUUID();

        boolean vRet = false;
        try {
            // Sender, To and Cc are read before saving so they can go into the response under the
            // same index.
            String vFrom = EMLMessageUtility.getFrom( aMessage, true);
            String vToString = EMLMessageUtility.getTos(aMessage, true);  
            String vCcString = EMLMessageUtility.getCc(aMessage, true);

            File f = new File( iSaveDir, vUUID.toString() + "_" + aMessage.getReceivedDate().getTime() + ".eml");
            
            // When writing fails nothing is added and false is returned, so the caller neither
            // records nor deletes the message.
            if (writeMailMessage(f, aMessage)) {
            	
                // Spacchettamento allegati .eml
                String vMessagePath = f.getAbsolutePath();
                // vEmlFileName keeps the .eml path while vMessagePath may become the directory of
                // the exploded message.
                String vEmlFileName = vMessagePath;
                if (iExplodeMessage) {
                    HashMap<String, File> vFileTable = MailEngine.explodeMessage(vMessagePath);
                    if (vFileTable != null && vFileTable.entrySet().size() > 0) {
                        // Only the first entry the map's iterator returns is used; its file's
                        // parent directory becomes the message path.
                        Map.Entry<String, File> vEntry = vFileTable.entrySet().iterator().next();
                        File vFile = vEntry.getValue();
                        if (vFile != null) {
                        	// Dir temporaneo del messaggio esploso
                        	vMessagePath = vFile.getParentFile().getAbsolutePath();
                            log(3, "Esplosione messaggio effettuata in " + vMessagePath);
                        }
                    }
                }

                // Parametri restituiti nella risposta:
                // - il path del dir contestuale al messaggio eml (vMessagePath)
                // - il nome del file eml (vEmlFileName)
                // - il mittente (vFrom)
                // - il/i destinatario/i (vToString)
                // - il/i cc (vCcString)
                // - il subject
                
                getiResponse().addData(RET_EMLFILE+cont, vMessagePath);                
                getiResponse().addData(RET_EMLFILENAME+cont, vEmlFileName);   
                getiResponse().addData(RET_FROM+cont, vFrom);   
                getiResponse().addData(RET_TO+cont, vToString);                
                getiResponse().addData(RET_CC+cont, vCcString);
                getiResponse().addData(RET_SUBJECT+cont, aMessage.getSubject());                

                vRet = true;                       
            }
        } catch (MessagingException ex) {
            // Only MessagingException is caught here; the result then stays false.
            log(ex);
        }
        return vRet;
    }

    /**
     * Serializza il messaggio sul file indicato
     * 
     * @param f
     * @param vMessage
     */
    private boolean writeMailMessage(File f, Message vMessage) {
        boolean vResult = false;

        FileOutputStream outputStream = null;
        try {
            // Success is set only after writeTo, flush and close have all returned, so true means
            // the whole message reached the file.
            outputStream = new FileOutputStream(f);
            long vStart = System.currentTimeMillis();
            vMessage.writeTo(outputStream);
            outputStream.flush();
            outputStream.close();
            log(1, "writeMailMessage, ms " + (System.currentTimeMillis() - vStart) + " finito serializzazione messaggio su file " + f.getAbsolutePath());
            vResult = true;
        } catch (FileNotFoundException e) {
            log(e);
        } catch (IOException e) {
            log(e);
        } catch (MessagingException e) {
            log(e);
        } finally {
            if (outputStream != null) {
                try {
                    // Closing a FileOutputStream twice does nothing the second time; this close
                    // matters when writeTo failed before the first one.
                    outputStream.close();
                } catch (IOException e) {
                    log(e);
                }
            }
        }

        return vResult;
    }

    /**
     * Permette di inserire un listener
     * 
     * @param aListener
     */
    public void addEventListener(SPIIoTEventListener aListener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        iFieldEventListener.add(aListener);
    }

    /**
     * Permette di notificare eventi ai listener
     * 
     * @param aEvent
     */
    public void fireEventToTelbetix(SPIIoTEvent aEvent) {
        // Listeners run on the caller's thread, which during polling is the executor thread.
        Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
        while (vIterator.hasNext()) {
            SPIIoTEventListener vListener = vIterator.next();
            vListener.fieldEventPerformed(aEvent);
        }
    }

    /**
     * Runnable given to the executor; it uses the enclosing connector's store, folder, flag code
     * and start date, and reports its start state through retCode: 0 before the folder first
     * opens, 1 after, negative for a null connector.
     */
    public class MessageMarker implements Runnable
    {
        private int retCode;
        private String retCodeText;

        /**
         * finito makes later runs skip their work; concluso is set at the end of every run,
         * whether it worked or skipped.
         */
        private Boolean finito = false;
        private Boolean concluso = false;
        private ImapMessageMarkerConnector plugPadre;

        public MessageMarker(ImapMessageMarkerConnector plug) {
            concluso = false;
            if (plug == null) {
                setCodeAndText( -9999, "Object TelbetixPlugin not valid");
            }
            else {
                plugPadre = plug;
                retCode = 0;
                retCodeText = "";
            }
        }

        public int getRetCode() {
            return retCode;
        }

        public String getRetCodeText() {
            return retCodeText;
        }

        /**
         * Logs the code, then fires an event with RETCODE and RETCODETEXT addressed to the first
         * subscription's ID, or null when there is none; nothing is logged or fired without a
         * connector.
         */
        private void setCodeAndText(int rc, String testo) {
            ArrayList<SubInterface> vList = null;
            String vSubId = null;
            SPIIoTEvent vEvtField = null; 

            this.retCode = rc;
            this.retCodeText = testo;

            if (plugPadre != null) {
                plugPadre.log(retCode, retCodeText);
                vList =plugPadre.getSubList();
                if (vList != null && vList.size() > 0) { 
                    vSubId = vList.get(0).getId();
                }
                vEvtField = new SPIIoTEvent(vSubId);
                vEvtField.setData("RETCODE", Integer.toString(retCode));
                vEvtField.setData("RETCODETEXT", retCodeText);
                plugPadre.fireEventToTelbetix(vEvtField);
            }            
        }

        /**
         * Sets finito, then sleeps in 500 ms steps until some run has set concluso, then closes
         * folder and store; if a run has already finished it does not wait.
         */
        public synchronized void interrompi() {
            finito = true;
            while (!concluso) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {}
            }
            plugPadre.closeFolder();
        }

        @Override
        public void run() {
            if (!finito) {
                // Each run opens the folder again, because processMessages closes it on every
                // exit.
                if (plugPadre.openFolder()) {
                    // Only the first successful open changes the code from 0 to 1, which
                    // invokeStartPolling waits for.
                    if (retCode == 0) { 
                        retCode = 1;
                        retCodeText="OK";
                    }

                    //Inizio delle operazioni sul messaggio
                    try {
                        // Clearing the response makes each run's per-message keys start from an
                        // empty response.
                        plugPadre.setiResponse(null);
                        // Uses the configured PollFlagCode and PollStartDate with no count limit.
                        plugPadre.processMessages(getFolder(), getPollFlagCode(), iPollStartDate);
                    } catch (Exception e) {
                        log(e);
                    }
                }
            }
            // Set even when the run skipped its work, so interrompi can stop waiting.
            concluso = true;
        }
    }

    /**
     * Metodo che si occupa di liberare le risorse dalla memoria una volta stoppato il polling
     */
    public boolean unplug() {
        // Does nothing without an executor; the executor field is kept, so ping reports false once
        // it has terminated.
        if (iExecutor != null) {
            this.iExecutor.shutdownNow();
            iThMessageMarker = null;
            closeFolder();
            log(1, "Unplug eseguito" );
        }
        return true;
    }

    // Sottoprocedure richiamate dal processamento dei messaggi

    public String getPollFlagCode () {
    	return iPollFlagCode;
    }
 
    public void setPollFlagCode (String aFlagCode) {
    	iPollFlagCode = aFlagCode;
    }

    /**
     * @return true se il parametro Debug vale "true"
     */
    public boolean isDebugCondition() {
    	// Null, empty and anything other than "true" in any case give false.
    	if (this.iDebug == null || this.iDebug.length() == 0) {
    		return false;
    	}
    	return "true".equalsIgnoreCase(this.iDebug);
    }

	public boolean isConnected() {
		return iConnected;
	}

	public void setConnected(boolean iConnected) {
		this.iConnected = iConnected;
	}

	public IoTConnectorResponse getiResponse() {
		// Creates an empty response on first use after a reset, so callers never receive null.
		if (this.iResponse == null) {
			this.iResponse = new IoTConnectorResponse();
		}
		return iResponse;
	}

	public void setiResponse(IoTConnectorResponse iResponse) {
		this.iResponse = iResponse;
	}

    private boolean connect() {
    	// While the flag is set the cached state is returned without asking the server.
    	if ( !isConnected() ) {
            if ("imaps".equalsIgnoreCase(iProtocol)) {
            	iStoreImap = connectImaps(iStoreImap);
            } 
            else {
            	iStoreImap = connect(iStoreImap);
            }
            // A failed attempt leaves the store null or unconnected and the flag false.
            setConnected(iStoreImap != null && iStoreImap.isConnected() );
    	}        
    	return iConnected;
    }
    
    public Folder getFolder() throws Exception {
    	
        // The lookup needs a store from connect; with a null store it throws, which openFolder
        // catches and logs.
        if (iFolder == null) {
        	iFolder = iStoreImap.getFolder(iFolderName);
        	log(0, "FolderName: "+iFolderName);
        }
        return iFolder;
    }
    
    public boolean openFolder() {
    	boolean open = false;
    	if (connect()) {
    		try {
        		// Returns true only when this call opened the folder; a folder that was already
        		// open gives false.
        		if ( ! getFolder().isOpen() ) {
		            getFolder().open(Folder.READ_WRITE);
		            open = getFolder().isOpen();
				}        		
			} catch (Exception e) {
				log(e);
			}
    	}
    	return open;
    }

    /**
     * Connessione standard
     * 
     * @param aStoreToConnect
     * @return
     */
    private Store connect(Store aStoreToConnect) {
        URLName vUrln = null;
        // An existing store is returned as it is, without connecting again; only its URLName is
        // read back into the fields.
        if (aStoreToConnect != null) {
            vUrln = aStoreToConnect.getURLName();
        } 
        else {
            try {
                // These settings are written into the JVM-wide System properties object itself,
                // not into a copy.
                Properties props = System.getProperties();
                props.setProperty("mail.store.protocol", this.iProtocol);
                if (this.iFetchSize > 0) {
                    props.put("mail.imap.fetchsize", "" + this.iFetchSize);
                }

                Session session = Session.getInstance(props);

                // Store.connect() without arguments uses the host, port, account and password
                // carried by this URLName.
                vUrln = new URLName(this.iProtocol, 
                                    this.iServer, 
                                    this.iPort, 
                                    "/", 
                                    this.iAccount, 
                                    this.iPassword);
                
                if (isDebugCondition()) {
                    // URL senza password per non esporla nel log
                    log(0, "URLName di connessione " + new URLName(this.iProtocol, this.iServer, this.iPort, "/", this.iAccount, null).toString());
                }

                aStoreToConnect = session.getStore(vUrln);

                if (aStoreToConnect != null) {
                    aStoreToConnect.connect();
                }

            } catch (Exception e) {
                // Any failure while building or connecting the store is logged and null is
                // returned, so connect leaves the state unconnected.
                log(e);
                return null;
            }
        }

        // The fields are refreshed from the URLName that was used.
        this.iServer = vUrln.getHost();
        this.iAccount = vUrln.getUsername();
        this.iPassword = vUrln.getPassword();
                    
        return aStoreToConnect;
    }

    /**
     * Metodo di connessione ad imap in secure socket 
     * 
     * @param aStoreToConnect
     * @return
     */
    private Store connectImaps(Store aStoreToConnect) {
        URLName vUrln = null;
        Store vStoreToConnect = aStoreToConnect;
        
        if (vStoreToConnect != null) {
            vUrln = vStoreToConnect.getURLName();
        } 
        else {
            try {
                // A copy of the System properties, so these settings reach no other connector.
                Properties vProps = (Properties) System.getProperties().clone();
                vProps.put("mail.imap.host", this.iServer);
                // The SSL socket factory is used without fallback, so the connection is made over
                // SSL or fails.
                vProps.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                vProps.put("mail.imap.socketFactory.fallback", "false");
                vProps.put("mail.transport.protocol", this.iProtocol);
                vProps.put("mail.imap.auth", "true");
                // The port goes in as an Integer object, -1 when none was configured.
                vProps.put("mail.imap.port", this.iPort);
                // With mail.imap.class naming the SSL store class, getStore("imap") below returns
                // an IMAPSSLStore regardless of the protocol name.
                vProps.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
                // Makes the provider check the server certificate's identity against the host
                // name.
                vProps.put("mail.imap.ssl.checkserveridentity", "true");
                if (this.iFetchSize > 0) {
                    vProps.put("mail.imap.fetchsize", "" + this.iFetchSize);
                }
                // Session debug output follows the Debug setting, both here as mail.debug and
                // through setDebug below.
                vProps.put("mail.debug", this.iDebug);
                
                vUrln = new URLName(this.iProtocol, 
                                    this.iServer, 
                                    this.iPort, 
                                    "/", 
                                    this.iAccount, 
                                    this.iPassword);    
                                                 
                if (isDebugCondition()) {
                    // URL senza password per non esporla nel log
                    log(0, "URLName di connessione " + new URLName(this.iProtocol, this.iServer, this.iPort, "/", this.iAccount, null).toString());
                }
                // user.name gets the account up to the first @, e.g. abc@x gives abc, or the whole
                // account when it has none.
                if (this.iAccount != null && this.iAccount.indexOf("@") > -1) {
                    vProps.setProperty("user.name", this.iAccount.substring(0, this.iAccount.indexOf("@")));
                } else {
                    vProps.setProperty("user.name", this.iAccount);
                }                
                Session vSession = Session.getInstance(vProps, null);
                vSession.setDebug(isDebugCondition());

                vStoreToConnect = vSession.getStore("imap");
                log(0, "Store IMAP:" + vStoreToConnect);
                if (vStoreToConnect != null) {
                    // Connects with explicit host, account and password; the port comes from
                    // mail.imap.port.
                    vStoreToConnect.connect(this.iServer, this.iAccount, this.iPassword);
                }
            } 
            catch (Exception e) {
                log(e); /* NECESSARIO PER INTERCETTARE EVENTUALI PROBLEMI CONNESSIONE */
                return null;
            }
        }

        if (vUrln != null) {
            this.iServer = vUrln.getHost();
            this.iAccount = vUrln.getUsername();
            this.iPassword = vUrln.getPassword();
        }

        return vStoreToConnect;
    }

	/**
	 * close(false) leaves messages marked deleted in place; expunging happens only in
	 * processMessages, which closes with true.
	 */
	public boolean closeFolder() {
    	
        try {
            // A folder never looked up (no store, e.g. the server was not reached) is not open.
            if (iFolder != null && iFolder.isOpen()) {
                getFolder().close(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log(ex);
        }

        // The store is disconnected even when the folder was not open, and the next call connects anew.
        disconnect(iStoreImap); 
        iStoreImap = null;
        iFolder = null;
        setConnected(false);
    	return true;
    }

	/**
     * Metodo per la chiusura della connessione con il servizio di posta
     * 
     * @param aStore
     */
    private void disconnect(Store aStore) {
        // Only a connected store is closed; a close error is logged.
        if (aStore != null && aStore.isConnected()) {
            try {
                aStore.close();
            } catch (MessagingException exc) {
                log(exc);
            }
        }
        aStore = null;
    }
	
    /**
     * Poll variant: recording mode, no count limit.
     */
    private int processMessages(Folder aFolder, String aFlagCode, Date aStartDate) {
    	return processMessages(aFolder, aFlagCode, aStartDate, 0, false);
    } 

	/**
	 * REMOVEFLAG variant: no count limit.
	 */
	private int processMessages(Folder aFolder, String aFlagCode, Date aStartDate, boolean removeFlag) {
		return processMessages(aFolder, aFlagCode, aStartDate, 0, removeFlag);
	} 
    
    /**
     * GETMESSAGES variant: recording mode limited to partNumber messages.
     */
    private int processMessages(Folder aFolder, String aFlagCode, Date aStartDate, int partNumber) {
    	return processMessages(aFolder, aFlagCode, aStartDate, partNumber, false);
    } 

	
	/**
	 * Returns how many messages were replaced in the folder; a message that fails is logged and
	 * skipped, so the count can be lower than the number of matches.
	 */
	private int processMessages(Folder aFolder, String aFlagCode, Date aStartDate, int partNumber, boolean removeFlag) {
		
		int processedMessages = 0;

        // A null date adds KO to the current response and nothing is processed.
        if (aStartDate == null) {
        	getiResponse().addData(RETCODENAME, RETCODEVALUEKO);
        	getiResponse().addData(RETCODETEXTNAME, "Parametro StartDate a null. Impossibile filtrare sui messaggi.");
            return processedMessages;
        }
		
        try {            
    		// A closed folder is opened read-write and expunged at once, removing messages already
    		// marked deleted.
    		if (!aFolder.isOpen()) {
    			log(1,"Apertura del folder");   			
                aFolder.open(Folder.READ_WRITE);
                aFolder.expunge();
            }
    			
            if (aFolder.isOpen()) {
            	SMUIKeyHeaderSearchTerm vSearchTerm = null;
            	// Removal mode passes "EQUAL" as a third argument to the header term; recording
            	// mode uses the two-argument form.
            	if (removeFlag) {
                    vSearchTerm = new SMUIKeyHeaderSearchTerm("x-SM-UIKey", aFlagCode, "EQUAL");            		
            	}
            	else {
            		vSearchTerm = new SMUIKeyHeaderSearchTerm("x-SM-UIKey", aFlagCode);
            	}
                long vStart = System.currentTimeMillis();
                // ReceivedDateTerm with ComparisonTerm.GE keeps messages received on or after
                // aStartDate. The date search runs first, and the header term
                // below is then applied only to its result.
                Message[] searchByDate = aFolder.search(new ReceivedDateTerm(ComparisonTerm.GE /* Maggiore o uguale*/ , aStartDate));
            	Message[] msgs=aFolder.search(vSearchTerm, searchByDate);
            	
                log(1, "Ricerca messaggi ha impiegato " + (System.currentTimeMillis() - vStart) + " ms." +
                		" ed ha recuperato " + msgs.length + " messaggi da analizzare. ");
            	
            	
            	// partNumber limits only when between 1 and the match count: 5 with 12 matches
            	// handles 5, while 0 or 20 handles all 12.
            	int max=msgs.length;
            	if (partNumber>0 && partNumber < msgs.length) {
           			log(1, "Messaggi da restituire "+partNumber+"/"+msgs.length);            			
            		max=partNumber;
            	}
            	
	            for (int vI = 0; vI < max; vI++) {
	                IMAPMessage vMessage = (IMAPMessage) msgs[vI];
                	if (removeFlag) {
                        try {
							// The folder receives a new copy from removeHeader and the original is
							// marked deleted, so close(true) in finally expunges it; a failure on
							// one message is logged and the loop goes on.
							MimeMessage vRecordedMessage = MailEngine.removeHeader(vMessage, aFlagCode);
							vRecordedMessage.saveChanges();
			    			aFolder.appendMessages(new Message[] { vRecordedMessage });
                            vMessage.setFlag(Flags.Flag.DELETED, true);
                            processedMessages += 1;
                        }
                        catch(Exception e) {
                        	log(e);	
                        }
                        catch(Throwable t) {
                        	log(t);	
                        }
                	}
                	else {
	                    //Se riesco la processo, se fallisco no
	                    boolean vProcessed = processSingleMessage(vMessage, vI);
	                    if (vProcessed) {
	                        try {
	                			log(1, "Registrazione messaggio n. " + vI + " con valore " + aFlagCode);
	                			// The copy from recordMessage is appended and the original marked
	                			// deleted; close(true) below expunges the original.
	                			MimeMessage vRecordedMessage = MailEngine.recordMessage(vMessage, aFlagCode, false);
	                			vRecordedMessage.saveChanges();
	                			aFolder.appendMessages(new Message[] { vRecordedMessage });
	                            vMessage.setFlag(Flags.Flag.DELETED, true);
	                            processedMessages += 1;
	                            
                                ArrayList<SubInterface> vList = this.getSubList();
                                String vSubId = null;
                                SubInterface vSub = null;
                                if (vList != null && vList.size() > 0) { 
                                	vSub = vList.get(0);
                                	vSubId = vSub.getId();
                                }
                                // The event reads back the response keys that processSingleMessage
                                // wrote under the same index vI.
                                SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
                                vEvtField.setData("EmlFile", getiResponse().getData(RET_EMLFILE+vI));
                                vEvtField.setData("From",    	getiResponse().getData(RET_FROM+vI));
                                vEvtField.setData("To",      	getiResponse().getData(RET_TO+vI));
                                vEvtField.setData("Cc",      	getiResponse().getData(RET_CC+vI));
                                vEvtField.setData("Subject", getiResponse().getData(RET_SUBJECT+vI));

                                // Events go out only while polling runs, so GETMESSAGES fills the
                                // response without notifying listeners.
                                if (ping()) {
                                	fireEventToTelbetix(vEvtField);	                                	
                                }
                                    
	                        }
                            catch(Exception e) {
                            	log(e);	
                            }
                            catch(Throwable t) {
                            	log(t);	
                            }
	                    }
                	}
	            }
            }	            
        } catch (Exception exc) {
            log(exc);
        } finally {
        	// close(true) expunges the messages marked deleted, completing each replacement; the
        	// folder ends closed on every path, so the next caller reopens it.
        	if (aFolder.isOpen()) {
            	log(1,"Chiusura del folder");
            	try {
					aFolder.close(true);
				} catch (MessagingException e) {
		        	log(1,"Errore di chiusura del folder");
					e.printStackTrace();
				}
            } else {
            	log(1,"Sono nel finally, ma il folder \u00c3\u00af\u00c2\u00bf\u00c2\u00bd gi\u00c3\u00af\u00c2\u00bf\u00c2\u00bd chiuso");
            }
        }
		return processedMessages;
	} 

}
