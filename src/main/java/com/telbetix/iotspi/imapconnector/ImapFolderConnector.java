/*
 * Connects to one mail account over IMAP or IMAPS, watches a folder, saves each new message as an
 * .eml file and reports it to the registered listeners as an event. init reads the configuration
 * and resolves the credentials, then starts this thread. run connects, opens the folder and enters
 * one of two loops: listener mode, which registers a message-count adapter and waits in IMAP IDLE,
 * or flag mode, which polls for messages lacking a user flag and flags each one once it is
 * handled. Both paths end in processSingleMessage, which writes the file and fires the event. The
 * volatile monitor flag, cleared by stopMonitor, invoke or unplug, ends either loop, and unplug
 * and destroy close the store.
 */
package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.telbetix.iotspi.imapmessagemarker.utility.DateTimeUtility;
import com.telbetix.iotspi.imapmessagemarker.utility.EMLMessageUtility;
import com.telbetix.iotspi.imapmessagemarker.utility.MailEngine;
import com.telbetix.iotspi.imapmessagemarker.utility.StringUtility;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.search.FlagTerm;

/**
 * Runs as its own thread: init calls start, and the thread's life is one connect followed by one
 * monitoring loop.
 */
public class ImapFolderConnector extends Thread implements SPIIoTConnectorInterface, ImapConnectorMessageListener
{
	  
	/**
	 * User flag set on handled messages when FlagMode is on and no FlagCode is configured.
	 */
	public static final String DEFAULT_FLAG_NAME = "Sme-Processed";
	
	private String iServer = "";
	/**
	 * Stays -1 unless Server carries a numeric ":port" suffix.
	 */
	private int iPort = -1;
	private String iAccount = "";
	private String iPassword = "";
	private String iFolderName = "Inbox";
	/**
	 * Interval in milliseconds, kept as text; run parses it and falls back to 5000 when it is not
	 * a number.
	 */
	private String iPolling = "5000";
	boolean iEventHappened = false;
	private Store iStoreImap = null;
	Folder iFolder = null;
	boolean iEchoActive = false;
    private String iProtocol = "imap";
    /**
     * The text "true" (any case) turns on session debugging in connectImaps; the raw value also
     * goes into mail.debug.
     */
    private String iDebug = "true";
	/**
	 * Null unless SaveDir is configured, in which case processSingleMessage writes relative to the
	 * working directory.
	 */
	private String iSaveDir;
	private boolean iExplodeMessage = false;
	
	/**
	 * Volatile because other threads clear it (invoke, stopMonitor, unplug) while the monitoring
	 * thread reads it on every pass.
	 */
	private volatile boolean iActiveMonitor = true;
	
	private String iFlagCode = "";
	private boolean iFlagMode = false;
	
    /**
     * A SaveDir equal to this marker is replaced by the JVM's java.io.tmpdir.
     */
    private final String OS_TEMP = "*OS_TEMP";
    private final String TEMP_DIR = System.getProperty("java.io.tmpdir"); 
	
	
	/**
	 * Built in run once the folder is open; startMonitor, stopMonitor and unplug add or remove
	 * this same instance.
	 */
	ImapConnectorMessageCountAdapter iMessageCountAdapter = null;
	
	private ArrayList<SPIIoTEventListener> iFieldEventListener = new ArrayList<SPIIoTEventListener>();
	private ArrayList<SubInterface> iSubList = new ArrayList<>();
	
	private SezInterface iSez = null;
	
	@Override
	public void destroy()
	{
		// Closes only the store; unplug also removes the listener and closes the folder first.
		disconnect( iStoreImap );
	}
	
	
	/**
	 * Returns false, without starting the thread, only when the resolved password is empty;
	 * otherwise it starts run and returns true.
	 */
	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration) {
		this.iSez = aSez;
		iServer = aConfiguration.getData( "Server" );
		String vAccount     = aConfiguration.getData( "Username" );
		String vPassword    = aConfiguration.getData( "Password" );
		
		this.setSubList(aConfiguration.getSubList());
		
		/**
		 * Verifico se l'username ha il prefisso che mi indica di chiedere a qualcosa
		 */
		if(vAccount != null && vAccount.toLowerCase().startsWith("tricky."))
		{
			// String.replace removes every occurrence of the lowercase prefix, and the rest
			// becomes the lookup key.
			String vAccountKey = vAccount.replace("tricky.", "");
			try{
				// The class is looked up by name at run time, so any reflective failure only
				// prints a trace and the configured username and password stay in use.
				Class<?> vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
				try
				{
					Method vMethod = vGeneratorClass.getMethod("getData", String.class); 
					// Static method, hence the null target; element 0 becomes the account and
					// element 1 the password, and a shorter or null array changes nothing.
					String[] vDataArr = (String[]) vMethod.invoke(null, vAccountKey);
					if(vDataArr != null && vDataArr.length > 1)
					{
						vAccount = vDataArr[0];
						vPassword =  vDataArr[1];
					}
				} catch (NoSuchMethodException ex){
					ex.printStackTrace();
				} catch (SecurityException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}
				
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (ClassCastException ex) {
				ex.printStackTrace();
			}
		}
		
		if(StringUtility.isNotEmptyString(iServer))
		{
			if(StringUtility.contains(iServer, ":"))
			{
				// Splits at the first colon: "host:993" gives server "host" and port 993, while
				// "host:abc" or "a:b:1" gives port -1; the part before the colon is kept either
				// way.
				int vColonIndex = iServer.indexOf(":");
				try
				{
					iPort = Integer.parseInt(iServer.substring(vColonIndex + 1));
				}
				catch(NumberFormatException vEx)
				{
					vEx.printStackTrace();
					iPort = -1;
				}
				
				iServer = iServer.substring(0, vColonIndex);
			}
		}
		
		iAccount = vAccount;
		iPassword = vPassword;
		
		// A password of the form "PW." followed by text containing "@", e.g. "PW.x@y", is cleared,
		// so the check below aborts init.
		if(iPassword != null && Pattern.matches("PW[.].*?[@].*", iPassword))
		{
			iPassword = "";
		}
		
		if(StringUtility.isEmpty(iPassword))
		{
			log(3, "Password account IMAP " + iAccount + " nulla, abortisco inizializzazione " + this.getClass().getName());
			return false;
		}
		
		String vTempFolderName = aConfiguration.getData( "Folder" );
		if (vTempFolderName != null && ! "".equalsIgnoreCase(vTempFolderName))
			iFolderName = vTempFolderName;
		
		String vTempPoll = aConfiguration.getData( "Poll" );
		if (vTempPoll != null && ! "".equalsIgnoreCase(vTempPoll))
			iPolling = vTempPoll;
		
		String vEcho = aConfiguration.getData( "Echo" );
		if (vEcho != null && ! "".equalsIgnoreCase(vEcho))
		{
			iEchoActive = "1".equalsIgnoreCase(vEcho);
		}
		
		String vProtocol = aConfiguration.getData( "Protocol" );
		if (StringUtility.isNotEmpty(vProtocol))
		{
			iProtocol = vProtocol;	
		}
		
		String vDebug = aConfiguration.getData( "Debug" );
		if (StringUtility.isNotEmpty(vDebug))
		{
			iDebug = vDebug;	
		}
		
		String vSaveDir = aConfiguration.getData("SaveDir");
		if(StringUtility.isNotEmpty(vSaveDir))
		{
            if (OS_TEMP.equals(vSaveDir))
            {
            	vSaveDir = TEMP_DIR;
            }
			
			iSaveDir = vSaveDir;
		}

		String vExplodeMessage = aConfiguration.getData("ExplodeMsg");
		// isPositiveAttribute leaves this false for a missing key or any value other than Si, Yes
		// or true.
		iExplodeMessage = isPositiveAttribute(vExplodeMessage);
		
		String vFlagMode = aConfiguration.getData("FlagMode");
		this.setFlagMode(isPositiveAttribute(vFlagMode));
		
		if(isFlagMode())
			this.setFlagCode(DEFAULT_FLAG_NAME);
		
		// A non-empty FlagCode wins over both FlagMode and the default name, and turns flag mode
		// on even when FlagMode is absent or negative.
		String vFlagCode = aConfiguration.getData("FlagCode");
		if (vFlagCode != null && ! "".equalsIgnoreCase(vFlagCode))
		{
			this.setFlagCode(vFlagCode);
			this.setFlagMode(true);
		}		
		
		/**
		 * Activates this object physically
		 */
		
		start();
		return true;
	}


	/**
	 * Case-insensitive, so "YES", "si" and "True" all count; null gives false.
	 */
	public static boolean isPositiveAttribute(String aValue) {
		return (aValue != null && ( "Si".equalsIgnoreCase(aValue) || "Yes".equalsIgnoreCase(aValue) || "true".equalsIgnoreCase(aValue) ));
	}
	
	private void disconnect( Store aStoreToDeactivate )
	{
		if( aStoreToDeactivate != null && aStoreToDeactivate.isConnected() ) 
		{
			try
			{
				aStoreToDeactivate.close();
			} 
			catch( MessagingException exc )
			{
				exc.printStackTrace();
			}
		}
		// Only the parameter is cleared here; callers keep their own reference to the closed
		// store.
		aStoreToDeactivate = null;
	}

	/**
	 * Listener mode: messages are handled through the listener registered on the folder, not by
	 * this loop; the loop only keeps the folder in a state where notifications can arrive.
	 */
	void processIncomingMessages(Folder aFolder, MessageCountListener aListener , int aFreqCheckMs)
	{  
		aFolder.addMessageCountListener(aListener);  
		
		try{  
			// Thread.interrupted clears the interrupt status as it checks it.
			while (iActiveMonitor && !Thread.interrupted())
			{
				if(aFolder instanceof IMAPFolder)
				{
					// Tento di andare in stato IDLE
					System.out.println("Mi metto in IDLE su IMAP...");
					try
					{
						((IMAPFolder)aFolder).idle();
					}
					catch(Exception e)
					{
						log( 1, "Persa connessione con Folder " + aFolder.getURLName() + ": " + e.getMessage());
						if(iActiveMonitor && !aFolder.getStore().isConnected())
						{
							// Exceptions thrown by this reconnect are not caught here, so they
							// reach the outer catch and end the loop.
							aFolder.getStore().connect();
						}
					}
					finally
					{
						// Removing before adding keeps exactly one registration of the listener
						// across passes, and the folder is reopened READ_ONLY because this mode
						// never sets flags.
						aFolder.removeMessageCountListener(aListener);
						if(iActiveMonitor && !aFolder.isOpen())
						{
							aFolder.open(Folder.READ_ONLY);
						}
						aFolder.addMessageCountListener(aListener);
					}
				}
				else
				{
					// Stores that are not IMAP get no IDLE: this branch only reads and logs the
					// message count of the field iFolder, then sleeps for the interval.
					int vCount = iFolder.getMessageCount();
					log(1, "Controllato " + iFolder.getName() + "... messaggi = " + vCount);
					Thread.sleep(aFreqCheckMs); 
				}
	        }
	        log( 1, "Uscito dal ciclo di monitoraggio del Folder " +  aFolder.getURLName() );
		}catch(Exception e) {
			log( 1, e.getMessage() );
			e.printStackTrace();
		}
	}  

	/**
	 * Flag mode: each cycle sleeps first, then searches for messages that lack the flag. The flag
	 * is set only when processSingleMessage returns true, so a message that failed is retried on
	 * the next cycle. Setting flags needs the folder opened READ_WRITE, which run does when flag
	 * mode is on. While monitoring, a lost store is reconnected and a closed folder reopened.
	 */
	void processIncomingMessagesFlagging(Folder aFolder, int aFreqCheckMs, String aFlagCode)
	{
		try
		{
			// A Flags built from a string holds one user flag with that name.
			Flags vProcessedFlag = new Flags(aFlagCode);
			while(iActiveMonitor)
			{
				try
				{
					// Sleeping first means the first search happens one interval after the loop
					// starts.
					Thread.sleep(aFreqCheckMs);
					
					if(iFolder.isOpen())
					{
						// FlagTerm with false matches every message that does not carry the flag,
						// including those left unflagged by a failed earlier attempt.
						Message[] msgs = aFolder.search(new FlagTerm(vProcessedFlag, false));
						for (int vI = 0; vI < msgs.length; vI++)
						{
							Message vMessage = msgs[vI];
							boolean vProcessed = processSingleMessage(vMessage);
							if(vProcessed)
							{
								aFolder.setFlags(new Message[] {vMessage}, vProcessedFlag, true);
							}
						}
					}
				}
				catch(InterruptedException exc)
				{
					log( 1, "Eccezione : " + exc.getMessage() );
					exc.printStackTrace();
				}
				catch(Exception exc)
				{
					log( 1, "Eccezione : " + exc.getMessage() );
					exc.printStackTrace();
				}
				finally
				{
					// Failures in the try are logged and the loop continues; an exception thrown
					// by this connect or open instead reaches the outer catch and ends monitoring.
					if(iActiveMonitor && !aFolder.getStore().isConnected())
					{
						log( 1, "Persa connessione con Folder " + aFolder.getURLName() );
						aFolder.getStore().connect();
					}
					if(iActiveMonitor && !aFolder.isOpen())
					{
						// Reopened READ_WRITE because the search pass sets flags.
						aFolder.open(Folder.READ_WRITE);
					}
				}
			}
		}
		catch(Exception e)
		{
			log( 1, e.getMessage() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only after the file is written and the event is fired; a MessagingException
	 * returns false, and for a write failure no event is fired.
	 */
	private boolean processSingleMessage(Message aMessage)
	{
		boolean vRet = false;
        try {
        	String vFrom        = EMLMessageUtility.getFrom(aMessage, true);
        	String vToString    = EMLMessageUtility.getTos(aMessage, true);
			
			// The name is the sanitized sender, "_", the received time in milliseconds, "_", a
			// random UUID, so two messages of the same sender and second get their own files, and
			// ".eml". A null iSaveDir makes the path relative to the working directory.
			File f = new File(iSaveDir, toValidFileName(vFrom) + "_" + aMessage.getReceivedDate().getTime() + "_" + UUID.randomUUID() + ".eml");
			
			boolean vWritten = writeMailMessage(f, aMessage);
			
			// The event is addressed to the first subscription in the list; with an empty or null
			// list its id stays null.
			if(vWritten)
			{
				// Scrivo l'evento
	            ArrayList <SubInterface>vList = getSubList();
	            String vSubId = null;
				SubInterface vSub = null;

	            if (vList != null && vList.size() > 0)
	            {
	            	vSub = vList.get(0);
	                vSubId = vSub.getId();
	            }
				
				String vMessagePath = f.getAbsolutePath();
				if(iExplodeMessage)
				{
					// Exploding only logs where the parts went, taken from the first entry of the
					// returned table; the event still carries the .eml path.
					HashMap<String, File> vFileTable = MailEngine.explodeMessage(vMessagePath);
					if(vFileTable != null && vFileTable.entrySet().size() > 0)
					{
						File vFile = vFileTable.entrySet().iterator().next().getValue();
						if(vFile != null)
						{
			
							log( 3, "Esplosione messaggio effettuata in " + vFile.getParentFile().getAbsolutePath());
						}
					}
				}

				
		        //Genero l'evento
				
	            SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId,  System.currentTimeMillis(), 1);

	            vEvtField.setData("EmlFile",vMessagePath);
	            vEvtField.setData("From", vFrom);
	            vEvtField.setData("To",vToString);
        		vEvtField.setData("Subject", aMessage.getSubject());
	            
	            fireEventToTelbetix(vEvtField);
	            vRet = true;
			}			
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		
		return vRet;
	}
	
	/**
	 * Connects once; if the store is missing or not connected afterwards the method returns and
	 * nothing is monitored, with no retry.
	 */
	@Override
	public void run() 
	{
		// For example, Poll "2000" gives a 2-second interval, while "2s" fails to parse and gives
		// 5000.
		int vFreqCheckMs = 5000;
		try
		{
			vFreqCheckMs = Integer.parseInt( iPolling );
		}
		catch( NumberFormatException e)
		{
			vFreqCheckMs = 5000;
		}

        // Only "imaps" in any case takes the SSL path; every other value goes through connect with
        // that value as the protocol.
        if("imaps".equalsIgnoreCase(iProtocol))
        {
        	iStoreImap = connectImaps( iStoreImap );
        }
        else
        {
        	iStoreImap = connect( iStoreImap );
        }
        
		if( iStoreImap != null && iStoreImap.isConnected() ) 
		{
			try 
			{
				iFolder = iStoreImap.getFolder( iFolderName );
				if( !iFolder.isOpen() )
				{
					// In modalita' flag i messaggi vengono marcati, serve la scrittura
					iFolder.open( isFlagMode() ? Folder.READ_WRITE : Folder.READ_ONLY );
				}


	    		iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
	    		
				log( 1, getSez().getId() + " - " + this.getClass().getCanonicalName() + ": Attivo listener su cartella " + iFolder.getURLName());
				
				if( !isFlagMode())
				{
		    		processIncomingMessages(iFolder, iMessageCountAdapter, vFreqCheckMs );	
				}
				else
				{
					processIncomingMessagesFlagging(iFolder, vFreqCheckMs, getFlagCode());
				}
				
			} catch(MessagingException exc) {
				exc.printStackTrace();
			} catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}		
	
	/**
	 * Older polling variant: Folder may list several names separated by ";", each opened READ_ONLY
	 * with its own adapter, and the loop only logs count changes.
	 */
	public void runOld() 
	{
		ArrayList <Folder> folderList = new ArrayList <Folder> ();

        if("imaps".equalsIgnoreCase(iProtocol))
        {
        	iStoreImap = connectImaps( iStoreImap );
        }
        else
        {
        	iStoreImap = connect( iStoreImap );
        }
        
        
        System.err.println(
                "********************************************** "+
                        iStoreImap.toString());
        
		if( iStoreImap != null && iStoreImap.isConnected()) {
			
			if ( "".equals(this.iFolderName) || null == this.iFolderName){
							
			} else { 

				try {
					// iFolder and iMessageCountAdapter end up holding the last folder's objects,
					// and those are what the log line and the starting count below use.
					String[] folders = this.iFolderName.split(";");
					for (String folder:folders){
						iFolder = iStoreImap.getFolder( folder );
						iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
						if (iFolder != null){
							iFolder.open(Folder.READ_ONLY);
							iFolder.addMessageCountListener(iMessageCountAdapter);
							
							folderList.add(iFolder);
						}
						System.err.println("/////////////////////////////////// "+iFolder.getFullName());
						
					}
				}catch( MessagingException exc ) {
					exc.printStackTrace();
				} catch( Exception exc ) {
					exc.printStackTrace();
				}

				
	    		int vFreqCheckMs = 5000;
	    		try {
	    			vFreqCheckMs = Integer.parseInt( iPolling );
	    		} catch( NumberFormatException e ) {
	    			vFreqCheckMs = 5000;
	    		}
				try {
					log( 2, "Attivo polling su casella " + iFolder.getURLName().toString() + " con timeout " + vFreqCheckMs );
				} catch (MessagingException ex1) {
					ex1.printStackTrace();
				}
				// One shared count for all folders, so each folder is compared against the value
				// left by the folder before it.
				int vMessageCount = -1;
				try {
					vMessageCount = iFolder.getMessageCount();
				} catch (MessagingException ex) {
					
					ex.printStackTrace();
				}
				while( iActiveMonitor ) 
				{
					try 
					{
						iEventHappened = false;
						Thread.sleep( vFreqCheckMs );
						
						for (Folder folder:folderList){
							if( folder.isOpen() ) {
								int vCurrMessageCount = folder.getMessageCount();
								if ( vCurrMessageCount != vMessageCount ) {
									int vNewArrived = vCurrMessageCount - vMessageCount;
									log( 2, DateTimeUtility.getDataOra(false) + ", arrivati " + vNewArrived );
									vMessageCount = vCurrMessageCount;
									
								}
							}
						}
					} catch(InterruptedException exc) {
						exc.printStackTrace();
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}
			}			
        }
	}   

	/**
	 * Registers the listener again, unless the monitor is already active, and sets the flag. The
	 * monitoring loop in run is not restarted here. Before run has opened the folder only the flag
	 * changes.
	 */
	public void startMonitor()
	{
		if( iFolder != null && !iActiveMonitor )
			iFolder.addMessageCountListener( iMessageCountAdapter );
		iActiveMonitor = true;
	}

	/**
	 * Clearing the flag makes either loop exit once its current idle call or sleep returns; run
	 * does not start again afterwards.
	 */
	public void stopMonitor()
	{
		iActiveMonitor = false;
		if( iFolder != null )
			iFolder.removeMessageCountListener( iMessageCountAdapter );
	}
	
	/**
	 * Plain path: with an existing store its URLName is reused and no reconnect is attempted;
	 * otherwise a session is built and the store is connected with the URLName's credentials.
	 */
	private Store connect( Store aStoreToConnect )
	{		
		URLName vUrln = null;
		if( aStoreToConnect != null) 
		{
			vUrln = aStoreToConnect.getURLName();
		}
		else
		{
			
			try {
				Properties props = System.getProperties();
				// Writes into the JVM-wide System properties, not a copy.
				props.setProperty( "mail.store.protocol", iProtocol );
				
				Session session = Session.getInstance( props );
				
				vUrln = new URLName( iProtocol, iServer, iPort, "/", iAccount, iPassword );
				// Built again with a null password so the printed URL omits it.
				System.out.println("URLName di connessione " + new URLName( iProtocol, iServer, iPort, "/", iAccount, null ).toString());
			
				aStoreToConnect = session.getStore( vUrln );

			 if( aStoreToConnect != null) 
			 {
				aStoreToConnect.connect();
			 }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

		// Copies the host, username and password back from the URLName into the fields.
		iServer = vUrln.getHost();
		iAccount = vUrln.getUsername(); 
		iPassword = vUrln.getPassword();
		
		return aStoreToConnect;
	}   

	
	/**
	 * The properties go into a copy of the System properties, so they reach no other connector.
	 * The socket factory is SSL with no plain fallback, and the server's certificate must name
	 * the server.
	 */
	private Store connectImaps( Store aStoreToConnect )
	{
		URLName vUrln = null;
		Store vStoreToConnect = aStoreToConnect;
		if(vStoreToConnect != null) 
		{
			vUrln = vStoreToConnect.getURLName();
		}
		else
		{
			try {
				Properties vProps = (Properties) System.getProperties().clone();

				// Configurazione minima per IMAP
	            vProps.put("mail.imap.host", iServer);  
	            vProps.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");  
	            vProps.put("mail.imap.socketFactory.fallback", "false");  
	            vProps.put("mail.transport.protocol", iProtocol);
	            vProps.put("mail.imap.auth", "true");  
	            vProps.put("mail.imap.port", iPort);
	            // The store is requested as "imap", and mapping that name to the SSL store class
	            // makes all the mail.imap settings above apply to an SSL connection.
	            vProps.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
	            vProps.put("mail.imap.ssl.checkserveridentity", "true");
	            vProps.put("mail.debug", iDebug);
	            
				vUrln = new URLName( iProtocol, iServer, iPort, "/", iAccount, iPassword );
			
				System.out.println("URLName di connessione " + new URLName( iProtocol, iServer, iPort, "/", iAccount, null ).toString());
			
				Session vSession = Session.getInstance(vProps, null);
				vSession.setDebug("true".equalsIgnoreCase(iDebug));
				vStoreToConnect = vSession.getStore("imap");
				
				System.out.println("Store IMAP:" + vStoreToConnect);

				if( vStoreToConnect != null ) 
				{
	            	// Connects with the field values; the port comes from mail.imap.port in the
	            	// properties.
	            	vStoreToConnect.connect(iServer, iAccount, iPassword);
				}
		 }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

		// vUrln was built from these same fields, so a fresh connect writes back the same values;
		// with an existing store they come from that store's URLName.
		if(vUrln != null)
		{
			iServer = vUrln.getHost();
			iAccount = vUrln.getUsername(); 
			iPassword = vUrln.getPassword();
		}
		
		return vStoreToConnect;
	}   

	@Override
	public void messagesAdded( MessageCountEvent e ) {

		// Handles each added message in order; a failure is printed with its index and the loop
		// goes on to the next.
		Message[] vMessages = e.getMessages();
		for (int i = 0; i < vMessages.length; i++) {
			iEventHappened = true;
			Message vMessage = vMessages[i];
			if(processSingleMessage(vMessage))
			{
				System.out.println("Messaggio " + i + " processato");
			}
			else
			{
				System.err.println("Messaggio " + i + " non processato");
			}
		}
	}

	/**
	 * Writes the raw message stream to the file, returning false on any I/O or messaging failure;
	 * the stream is closed in finally on every path once opened.
	 */
	private boolean writeMailMessage( File f, Message vMessage) {
		
		boolean vResult = false;
		FileOutputStream outputStream = null;

		
		try {
			outputStream = new FileOutputStream(f);
			vMessage.writeTo(outputStream);
			outputStream.flush();
			vResult = true;
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (MessagingException e) {

			e.printStackTrace();
		} finally {
			if(outputStream != null)
			{
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return vResult;
	}


	@Override
	public void messagesRemoved( MessageCountEvent e ) {

		// Only the number of removed messages is reported, e.g. 3 removed messages store "3" under
		// MsgRemoved in the first subscription's configuration.
		Message[] vMsgArr = e.getMessages();
						
        ArrayList <SubInterface>vList = getSubList();
        String vSubId = null;
		SubInterface vSub = null;

        if (vList != null && vList.size() > 0)
        {
        	vSub = vList.get(0);
            vSubId = vSub.getId();
        }
		// Without a subscription no event is fired.
		if(vSub != null)
		{
			SubConfInterface vSubConf = vSub.getConf();
			if(vSubConf.setValue("MsgRemoved", Integer.toString(vMsgArr.length)))
			{
				System.out.println("Aggiornato EmlFile con valore " +  vSubConf.getValue("EmlFile"));
				
			}
		
	        //Genero l'evento
	        SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
	        // The event carries what the configuration returns for MsgRemoved, and it is fired
	        // even when setValue returned false.
	        vEvtField.setData("MsgRemoved", vSubConf.getValue("MsgRemoved"));
	        fireEventToTelbetix(vEvtField);
		}
	}

	/**
	 * Listeners run synchronously in registration order on the calling thread; an exception from
	 * one skips the rest and propagates to the caller.
	 */
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent)
	{
		Iterator <SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext())
		{
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}

	public void addEventListener(SPIIoTEventListener aListener)
	{
		iFieldEventListener.add(aListener);
	}

	/**
	 * Monitor "false" or "true" (any case) stops or starts monitoring; any other value or a null
	 * table leaves the state unchanged.
	 */
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {
		boolean vPreValue = iActiveMonitor;
		if(aDataTable != null)
		{
			if("false".equalsIgnoreCase(aDataTable.getData( "Monitor" )))
			{
				this.stopMonitor();
			}
			else if("true".equalsIgnoreCase(aDataTable.getData( "Monitor" )))
			{
				this.startMonitor();
			}

		}
		
		IoTConnectorResponse vResp = new IoTConnectorResponse();
		String vSubId = aDataTable != null ? aDataTable.getSubId() : null;
		// The response is filled only when the sub id names a known subscription, e.g.
		// Monitor=false while active gives Pre "active" and Now "inactive"; a null table gives a
		// null id, no match and an empty response.
		SubInterface vSub = getSub(vSubId);
		if(vSub != null)
		{
			vResp.addData("Monitor Status Pre", vPreValue?"active":"inactive");
			vResp.addData("Monitor Status Now", iActiveMonitor?"active":"inactive");
		}
		return vResp;
	}

	/**
	 * Reports the monitor flag only, not whether the store is still connected.
	 */
	public boolean ping() {
		return iActiveMonitor;
	}

	public void setSubList(ArrayList<SubInterface> aSubList)
	{
		iSubList = aSubList;
	}

	/**
	 * @return the iSubList
	 */
	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}

	/**
	 * First subscription whose id equals aSubId ignoring case; a null aSubId matches none and
	 * gives null.
	 */
	public SubInterface getSub(String aSubId)
	{
		SubInterface vRet = null;
		ArrayList <SubInterface>vList = getSubList();

		for(SubInterface vSub : vList)
		{
			if(vSub.getId().equalsIgnoreCase(aSubId))
			{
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
	 * The level argument is ignored; messages go to the section's log when one is set, otherwise
	 * to standard output.
	 */
	public void log( int aLogFlags, String aLogMessage )
	{
		if( getSez() != null )
		{
			getSez().log( aLogMessage );
		}
		else
		{
			System.out.println(aLogMessage);
		}
	}

	/**
	 * Order: stop the loop flag, so the loop neither reconnects nor reopens, remove the listener,
	 * close the folder without expunging, close the store. Without a folder only the store is
	 * closed.
	 */
	public boolean unplug() 
	{
		iActiveMonitor = false;
		if( iFolder != null )
		{
			System.out.println("Rimuovo il listener della cartella " + iFolder.getFullName());
			iFolder.removeMessageCountListener(iMessageCountAdapter);
			
			try {
				System.out.println("Chiudo la cartella " + iFolder.getFullName());
				iFolder.close(false);
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}
		}
		
		System.out.println("Disconnetto lo Store " + (iStoreImap != null ? iStoreImap.getURLName() : null));
		disconnect(iStoreImap);
		
		return true;
	}
	
	public static String toValidFileName(String input) {
		return input.replaceAll("[:\\\\/*\"?|<>']", "_");
	}
	public String getFlagCode() {
		return iFlagCode;
	}
	
	/**
	 * Changes only the name; flag mode is switched on by init, not here.
	 */
	public void setFlagCode(String aFlagCode) {
		this.iFlagCode = aFlagCode;
	}


	private boolean isFlagMode() {
		return iFlagMode;
	}


	private void setFlagMode(boolean aFlagMode) {
		this.iFlagMode = aFlagMode;
	}
	
	/**
	 * A call whose argument is typed as SPIIoTEvent, as in processSingleMessage and
	 * messagesRemoved, binds to this more specific overload; it notifies the listeners in the same
	 * way.
	 */
	public void fireEventToTelbetix(SPIIoTEvent aEvent)
	{
		Iterator <SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext())
		{
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}
	
}
