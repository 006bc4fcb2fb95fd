/*
 * Watches one mail folder over IMAP or IMAPS and turns message arrivals and removals into events
 * for registered listeners. init reads the configuration, splits an optional port off the server
 * name and starts the thread. run connects a store, opens the folder read-only and hands it to
 * processIncomingMessages, which either blocks in IMAP IDLE or polls the message count. The
 * folder's message-count listener leads to messagesAdded and messagesRemoved, which save new
 * messages as .eml files, write values into the first sub's configuration and pass an SPIIoTEvent
 * to every listener added through addEventListener. invoke, startMonitor, stopMonitor and unplug
 * share the iActiveMonitor flag that keeps the monitoring loop running.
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
import com.telbetix.iotspi.imapmessagemarker.utility.StringUtility;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.enterprise.inject.Vetoed;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

/**
 * Extends Thread so that init can start the monitoring in run; Thread.start may be called only
 * once, so init must not be called twice on the same instance.
 */
@Vetoed
public class ImapMultipleFolderConnector extends Thread implements SPIIoTConnectorInterface, ImapConnectorMessageListener {
	
	private MessageCountAdapter iMessageCounterAdapter = null;
	private String iLookupDirURL;
	private String iServer = "";
	/**
	 * -1 leaves the port to the protocol's default when URLName builds the store address.
	 */
	private int iPort = -1;
	private String iAccount = "";
	private String iPassword = "";
	private String iFolderName = "Inbox";
	/**
	 * Kept as text and parsed in run; a value that is not an integer falls back to 5000 ms.
	 */
	private String iPolling = "5000";
	boolean iEventHappened = false;
	private Session iSessionImap = null;
	private Store iStoreImap = null;
	/**
	 * Set by run; it stays null until the folder is fetched, which is why startMonitor,
	 * stopMonitor and unplug test it first.
	 */
	Folder iFolder = null;
	boolean iEchoActive = false;
	private String iProtocol = "imap";
	/**
	 * No default: with no SaveDir, new File(null, name) places the .eml files relative to the
	 * working directory.
	 */
	private String iSaveDir;
	private boolean iExplodeMessage = false;

	
	private String iParamInInput;
	private String iAllInfo;
	private String iBody;
	
	/**
	 * volatile because invoke, stopMonitor and unplug write it from other threads while the
	 * monitoring loop in run reads it.
	 */
	private volatile boolean iActiveMonitor = true;
	
	/**
	 * The same instance is added and removed by startMonitor and stopMonitor, so removal matches
	 * the registration.
	 */
	ImapConnectorMessageCountAdapter iMessageCountAdapter = null;
	
	private ArrayList<SPIIoTEventListener> iFieldEventListener = new ArrayList<SPIIoTEventListener>();

	/**
	 * Events use only the first entry; getSub searches the whole list by id.
	 */
	private ArrayList<SubInterface> iSubList = new ArrayList<SubInterface>();
	
	private SezInterface iSez = null;
	
	@Override
	public void destroy() {
		// Only the store is closed; the monitoring flag and the folder are left as they are,
		// unlike in unplug.
		disconnect(iStoreImap);
	}

	/**
	 * Example: a Server of "srv:993" leaves iServer "srv" with iPort 993, while "srv:abc" leaves
	 * iServer "srv" with iPort -1. Missing or empty optional keys keep the field defaults.
	 */
	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration) {
		iSez = aSez;		
		
		iServer = aConfiguration.getData("Server");
		String vAccount = aConfiguration.getData("Username");
		String vPassword = aConfiguration.getData("Password");
		
		setSubList(aConfiguration.getSubList());
		
		// The rest of the account name becomes the key for a static getData lookup on a class
		// loaded by reflection. A result with at least two entries replaces account and password;
		// any failure is printed and the configured values stay.
		if (vAccount != null && vAccount.toLowerCase().startsWith("tricky.")) {
			String vAccountKey = vAccount.replace("tricky.", "");
			
			Class vGeneratorClass;
			try {
				vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
				
				try {
					Method vMethod = vGeneratorClass.getMethod("getData", String.class);
					// The method is static, so invoke takes null as the target.
					String[] vDataArr = (String[]) vMethod.invoke(null, vAccountKey);
					
					if (vDataArr != null && vDataArr.length>1) {
						vAccount = vDataArr[0];
						vPassword = vDataArr[1];
					}
				} 
				catch (NoSuchMethodException ex) {
					ex.printStackTrace();
				}
				catch (SecurityException ex) {
					ex.printStackTrace();
				}
				catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
				catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}
			}
			catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}
			catch (ClassCastException ex) {
				ex.printStackTrace();
			}
		}
		
  if (StringUtility.isNotEmptyString(iServer) && StringUtility.contains(iServer, ":")) {
			
			int vColonIndex = iServer.indexOf(":");
			
   try {
				iPort = Integer.parseInt(iServer.substring(vColonIndex + 1));
			} catch (NumberFormatException vEx) {
				vEx.printStackTrace();
				iPort = -1;
			}
			// The host is cut only after the port was parsed from the full text, since both use
			// the same colon index.
			iServer = iServer.substring(0, vColonIndex);

		}
		
		iAccount = vAccount;
		iPassword = vPassword;
		
		// A password starting with "PW." that later contains an '@', for example "PW.x@y", is
		// replaced by an empty one.
		if (iPassword != null && Pattern.matches("PW[.].*?[@].*", iPassword)) {
			log(3, "Password strana, la svuoto");
			iPassword = "";
		}
		
		if (StringUtility.isEmpty(iPassword)) {
			log(3, "Password vuota");
		}
		
		
		String vTempFolderName = aConfiguration.getData("Folder");
		if (vTempFolderName != null && !"".equalsIgnoreCase(vTempFolderName)) {
			iFolderName = vTempFolderName;
		}
		
		String vTempPoll = aConfiguration.getData("Poll");
		if (vTempPoll != null && !"".equalsIgnoreCase(vTempPoll)) {
			iPolling = vTempPoll;
		}
		
		String vEcho = aConfiguration.getData("Echo");
		if (vEcho != null && !"".equalsIgnoreCase(vEcho)) {
			iEchoActive = "1".equalsIgnoreCase(vEcho);
		}
		
		String vProtocol = aConfiguration.getData("Protocol");
		if (StringUtility.isNotEmpty(vProtocol)) {
			iProtocol = vProtocol;
		}

		String vSaveDir = aConfiguration.getData("SaveDir");
		if (StringUtility.isNotEmpty(vSaveDir)) {
			iSaveDir = vSaveDir;
		}

		String vParamInInput = aConfiguration.getData("ParamInInput");
		if (StringUtility.isNotEmpty(vParamInInput)) {
			iParamInInput = vParamInInput;
		}

		String vAllInfo = aConfiguration.getData("AllInfo");
		if (StringUtility.isNotEmpty(vAllInfo)) {
			iAllInfo = vAllInfo;
		}
		
		String vBody = aConfiguration.getData("Body");
		if (StringUtility.isNotEmpty(vBody)) {
			iBody = vBody;
		}
		
		String vExplodeMessage = aConfiguration.getData("ExplodeMsg");
		// Only "Si", "Yes" or "true", in any case, turn this on; a missing key gives false.
		iExplodeMessage = isPositiveAttribute(vExplodeMessage);
		
		// run works on the new thread, so init returns true before it is known whether the
		// connection succeeds.
		start();
		
		return true;
	}
	
	/**
	 * A null value gives false; so does any text other than the three accepted words.
	 */
	public static boolean isPositiveAttribute(String aValue) {
		return aValue != null && ("Si".equalsIgnoreCase(aValue) || "Yes".equalsIgnoreCase(aValue) || "true".equalsIgnoreCase(aValue));
	}
	
	private void disconnect(Store aStore) {
		// A store that is null or already closed is skipped; a close failure is printed, not
		// thrown.
		if (aStore != null && aStore.isConnected()) {
			try {
				aStore.close();
			} catch (MessagingException exc) {
				exc.printStackTrace();
			}
		}
		aStore = null;
	}
	
	/**
	 * Registers the listener, then loops until the flag is cleared or the thread is interrupted.
	 * An IMAPFolder blocks in idle until the server reports a change or the connection fails. Any
	 * other folder has its count read and logged every aFreqCheckMs milliseconds.
	 */
	void processIncomingMessages(Folder aFolder, MessageCountListener aListener, int aFreqCheckMs) {
		
		aFolder.addMessageCountListener(aListener);
		
		try {
			// Thread.interrupted also clears the interrupt status, so an interrupt ends the loop
			// only once.
			while (iActiveMonitor && !Thread.interrupted()) {
				if (aFolder instanceof IMAPFolder) {
					System.out.println("Mi metto in IDLE su IMAP...");
					
					try {
						((IMAPFolder)aFolder).idle();
					}
					catch (Exception e) {
						log(1, "Persa connessione con Folder " + aFolder.getURLName() + ": " + e.getMessage());
						
						// The store is reconnected only if the connection dropped while monitoring.
						// If connect throws, the finally block still runs and the exception then
						// ends the loop through the outer catch.
						if (iActiveMonitor && !aFolder.getStore().isConnected()) {
							aFolder.getStore().connect();
						}
					}
					finally {
						// Re-register the listener and reopen the folder after the IDLE ends
						aFolder.removeMessageCountListener(aListener);
						// A lost connection can leave the folder closed, so while monitoring it is
						// reopened read-only before the listener is attached again.
						if (iActiveMonitor && !aFolder.isOpen())
							aFolder.open(Folder.READ_ONLY);
						aFolder.addMessageCountListener(aListener);
					}
					// Goes straight back to the loop test, so the polling steps below run only for
					// folders that are not IMAPFolder.
					continue;
				}
				// Reads iFolder rather than aFolder; these are the same object when run makes the
				// call.
				int vCount = iFolder.getMessageCount();
				
				log(1, "Controllato " + iFolder.getName() + "... messaggi = " + vCount);
				
				// An interrupt during the sleep throws InterruptedException, which the outer catch
				// turns into the end of monitoring.
				Thread.sleep(aFreqCheckMs);
			}
			log(1, "Uscito dal ciclo di monitoraggio del Folder " + aFolder.getURLName());
		}
		catch (Exception e) {
			log(1, e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		// Example: Poll "2000" gives 2000 ms; Poll "abc" fails to parse and keeps 5000.
		int vFreqCheckMs = 5000;
		
		try {
			vFreqCheckMs = Integer.parseInt(iPolling);
		}
		catch (NumberFormatException e) {
			vFreqCheckMs = 5000;
		}
		
		// "imaps" in any case picks the SSL setup; any other protocol name goes through connect.
		if ("imaps".equalsIgnoreCase(iProtocol)) {
			iStoreImap = connectImaps(iStoreImap);
		}
		else {
			iStoreImap = connect(iStoreImap);
		}
		
		// When the connection fails, run simply returns; nothing in this class retries it.
		if (iStoreImap != null && iStoreImap.isConnected()) {
			try {
				iFolder = iStoreImap.getFolder(iFolderName);
				
				// Read-only access leaves the messages and their flags on the server unchanged.
				if (!iFolder.isOpen())
					iFolder.open(Folder.READ_ONLY);
				
				iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
				
				log(1, getSez().getId() + " - " + getClass().getCanonicalName() + ": Attivo listener su cartella " + iFolder.getURLName());
				processIncomingMessages(iFolder, iMessageCountAdapter, vFreqCheckMs);
			} catch (MessagingException exc) {
				exc.printStackTrace();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Polls the folder count every interval and logs the difference. For example, counts of 10 and
	 * then 13 log "arrivati 3", and a removal gives a negative number; the events come from the
	 * listener it adds.
	 */
	public void runOld() {
		
		if ("imaps".equalsIgnoreCase(iProtocol)) {
			iStoreImap = connectImaps(iStoreImap);
		}
		else {
			iStoreImap = connect(iStoreImap);
		}
		
		if (iStoreImap != null && iStoreImap.isConnected()) {
			try {
				iFolder = iStoreImap.getFolder(iFolderName);
				iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
				
				if (iFolder != null) {
					iFolder.open(Folder.READ_ONLY);
					iFolder.addMessageCountListener(iMessageCountAdapter);
				}
			} catch (MessagingException exc) {
				exc.printStackTrace();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			
			int vFreqCheckMs = 5000;
			
			try {
				vFreqCheckMs = Integer.parseInt(iPolling);
			}
			catch (NumberFormatException e) {
				vFreqCheckMs = 5000;
			}
			
			log(2, "Attivo polling su casella " + iAccount + " con timeout " + vFreqCheckMs);
			
			
			int vMessageCount = -1;
			try {
				vMessageCount = iFolder.getMessageCount();
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}
			
			// Unlike run, this loop catches its exceptions and keeps polling until the flag is
			// cleared.
			while (iActiveMonitor) {
				try {
					iEventHappened = false;
					Thread.sleep(vFreqCheckMs);
					
					if (iFolder.isOpen()) {
						int vCurrMessageCount = iFolder.getMessageCount();
						
						if (vCurrMessageCount != vMessageCount) {
							int vNewArrived = vCurrMessageCount - vMessageCount;
							
							log(2, DateTimeUtility.getDataOra(false) + ", arrivati " + vNewArrived);
							vMessageCount = vCurrMessageCount;
							
							ArrayList<SubInterface> vList = getSubList();
							String vSubId = null;
							if (vList != null && vList.size() > 0) {
								vSubId = vList.get(0).getId();
							}
						}
					}
				} catch (InterruptedException exc) {
					exc.printStackTrace();
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		
	}
	
	// The listener is added only when the monitor was stopped; before run has opened the folder
	// only the flag changes.
	public void startMonitor() {
		// startMonitor only sets the flag and adds the listener; it does not start the monitoring
		// loop again once run has returned.
		if (iFolder != null && !iActiveMonitor)
			iFolder.addMessageCountListener(iMessageCountAdapter);
		iActiveMonitor = true;
	}
	
	public void stopMonitor() {
		// Clearing the flag first makes the loop stop at its next test; removing the listener
		// stops events even while an IDLE is still waiting.
		iActiveMonitor = false;
		if (iFolder != null)
			iFolder.removeMessageCountListener(iMessageCountAdapter);
	}
	
	/**
	 * Given an existing store, this only reads its URL back and does not reconnect. New stores
	 * use the port given in Server (-1, the protocol default, when none).
	 */
	private Store connect(Store aStoreToConnect) {
		URLName vUrln = null;
		if (aStoreToConnect != null) {
			vUrln = aStoreToConnect.getURLName();
		}
		else {
			try {
				// setProperty writes into the JVM-wide system properties, so mail.store.protocol
				// is seen by every Session later built from them.
				Properties props = System.getProperties ();
				// Get a session.
				props.setProperty ("mail.store.protocol", iProtocol);
				Session session = Session.getInstance(props);
				
				vUrln = new URLName(iProtocol, iServer, iPort, "/", iAccount, iPassword);
				aStoreToConnect = session.getStore(vUrln);
				if (aStoreToConnect != null)
					aStoreToConnect.connect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// The host, account and password are read back from the URL that was used, keeping the
		// fields in line with the store.
		iServer = vUrln.getHost();
		iAccount = vUrln.getUsername();
		iPassword = vUrln.getPassword();

		return aStoreToConnect;
	}

	/**
	 * The properties are written into a copy of the system properties, so they reach no other
	 * connector. The store is fetched as "imap", but the IMAPSSLStore class makes it connect over
	 * SSL on port 993, to a server whose certificate names it.
	 */
	private Store connectImaps(Store aStoreToConnect) {
		URLName vUrln = null;
		if (aStoreToConnect != null) {
			vUrln = aStoreToConnect.getURLName();
		}
		else {
			try {
				// Get session
				Properties props = (Properties) System.getProperties ().clone();
				props.put("mail.imap.host", iServer);
				props.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.put("mail.imap.socketFactory.fallback", "false");
				props.put("mail.transport.protocol",iProtocol);
				props.put("mail.imap.auth","true");
				props.put("mail.imap.port", "993");
				props.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
				props.put("mail.imap.ssl.checkserveridentity", "true");

				// Here iPort is used only in this URL, which afterwards just refreshes server, account
				// and password.
				vUrln = new URLName(iProtocol, iServer, iPort, "/", iAccount, iPassword);
				
				Session session = Session.getInstance(props, null);
				 
				// Get the store and connect
				aStoreToConnect = session.getStore("imap");
				System.out.println("Store IMAP:"+aStoreToConnect);
				
				if (aStoreToConnect != null)
					aStoreToConnect.connect(iServer, iAccount, iPassword);
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Stays null only if building the URL threw, in which case the fields keep their values.
		if (vUrln != null) {
			iServer = vUrln.getHost();
			iAccount = vUrln.getUsername();
			iPassword = vUrln.getPassword();
		}

		return aStoreToConnect;
	}

	
	
	private void setConnectionData(String aSystem, String aUser, String aPassword) {
		iServer = aSystem;
		iAccount = aUser;
		iPassword = aPassword;
	}
	
	/**
	 * Each new message is saved as server sender, received time in ms and a random UUID, for
	 * example "a_b_1700_<uuid>.eml". An event is fired only when the write succeeded and a sub
	 * exists.
	 */
	@Override
	public void messagesAdded(MessageCountEvent e) {
		Message[] vMessages = e.getMessages();
		
		for (int i = 0; i<vMessages.length; i++) {
			
			// Set for every message received, whether or not its file and event succeed.
			iEventHappened = true;
			
			Message vMessage = vMessages[i];
			
			try {
				String vFrom = EMLMessageUtility.getFrom(vMessage, true);
				String vToString = EMLMessageUtility.getTos(vMessage, true);
				// The random UUID keeps apart two messages of the same sender and second
				File f = new File(iSaveDir, toValidFileName(vFrom) + "_" + vMessage.getReceivedDate().getTime() + "_" + UUID.randomUUID() + ".eml");
				
				// A message that cannot be written produces no event; the loop moves on to the
				// next one.
				if (writeMailMessage(f, vMessage)) {
					//Se ok, parto col trigger
					
					ArrayList<SubInterface> vList = getSubList();
					String vSubId = null;
					SubInterface vSub = null;
						if (vList != null && vList.size() > 0) {
							vSub = vList.get(0);
							vSubId = vSub.getId();
						}
					
						if (vSub != null) {
							
							String vMessagePath = f.getAbsolutePath();
							if (iExplodeMessage) {
								// ExplodeMsg only leads to this log line; the whole message is
								// still sent as one file.
								log(3, "Esplosione messaggio non supportata da questa versione");
							}
							
							SubConfInterface vSubConf = vSub.getConf();
				//--------------
				//Valorizzo il dato EmlFile
				boolean vRes = vSubConf.setValue("EmlFile", vMessagePath);
				if (vRes) {
					System.out.println("Aggiornato EmlFile con valore " + vSubConf.getValue("EmlFile"));
				}
				//--------------
				//Elaboro i dati
				SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
				
				// The event carries the value read back from the sub configuration, so it reflects
				// what setValue stored.
				vEvtField.setData("EmlFile", vSubConf.getValue("EmlFile"));
				vEvtField.setData("From", vFrom);
				vEvtField.setData("To", vToString);
				vEvtField.setData("Subject", vMessage.getSubject());
				
				//--------------
				//Scateno evento
				fireEventToTelbetix(vEvtField);
							
						} // end if (vSub!=null)
				}
			} catch (MessagingException exc) {
				exc.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Writes the whole message through writeTo and returns true only if writing and flushing both
	 * succeed. An existing file of the same name is overwritten, and the stream is closed in every
	 * case.
	 */
	private boolean writeMailMessage(File f, Message vMessage) {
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
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return vResult;
	}

	/**
	 * Stores the number of removed messages as text in MsgRemoved, for example "2" when two are
	 * gone, and fires one event for the whole batch.
	 */
	@Override
	public void messagesRemoved(MessageCountEvent e) {
		Message[] vMsgArr = e.getMessages();

		ArrayList<SubInterface> vList = getSubList();
		String vSubId = null;
		SubInterface vSub = null;
		if (vList != null && vList.size() > 0) {
			vSub = vList.get(0);
			vSubId = vSub.getId();
		}
		
		if (vSub != null) {
			SubConfInterface vSubConf = vSub.getConf();
			boolean vRes = vSubConf.setValue("MsgRemoved", Integer.toString(vMsgArr.length));
			if (vRes) {
				System.out.println("Aggiornato EmlFile con valore " + vSubConf.getValue("EmlFile"));
			}

			//--------------
			//Elaboro i dati
			SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
			
			vEvtField.setData("MsgRemoved", vSubConf.getValue("MsgRemoved"));
			//--------------
			//Scateno evento
			fireEventToTelbetix(vEvtField);
			
		}
	}


	/**
	 * Calls are made in the order of addEventListener; a listener that throws stops delivery to
	 * the ones after it.
	 */
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent) {
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}
	

	/**
	 * Nothing checks for duplicates, so a listener added twice gets each event twice.
	 */
	public void addEventListener(SPIIoTEventListener aListener) {
		iFieldEventListener.add(aListener);
	}

	/**
	 * A Monitor value of "false" or "true", in any case, stops or starts the monitor; other values
	 * leave it unchanged. Example: while active, Monitor=false gives Pre "active" and Now
	 * "inactive".
	 */
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {
		boolean vPreValue = iActiveMonitor;
		
		
		if (aDataTable != null) {
			
			
			//Start/Stop monitor
			if ("false".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				stopMonitor();
			}
			else if ("true".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				startMonitor();
			}
		}
		
		IoTConnectorResponse vResp = new IoTConnectorResponse();
		
		String vSubId = aDataTable != null ? aDataTable.getSubId() : null;
		
		// The status is added only when the input's sub id names a known sub; a null input or an
		// unknown id gives an empty response.
		if (getSub(vSubId) != null) {
			
			
			vResp.addData("Monitor Status Pre", vPreValue? "active" : "inactive");
			vResp.addData("Monitor Status Now", iActiveMonitor? "active" : "inactive");
		}
		
		return vResp;
	}
	
	public boolean ping() {
		// Reports only the flag, not whether the store is still connected.
		return iActiveMonitor;
	}
	
	public void setSubList(ArrayList<SubInterface> aSubList) {
		iSubList = aSubList;
	}
	
	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}
	
	//Metodo che restituisce la sub richiesta
	public SubInterface getSub(String aSubId) {
		// Ids are compared without regard to case and the first match wins; a null id matches
		// nothing and gives null.
		SubInterface vRet = null;
		
		ArrayList<SubInterface> vList = getSubList();
		for (SubInterface vSub : vList) {
			if (vSub.getId().equalsIgnoreCase(aSubId)) {
				vRet = vSub;
				break;
			}
		}
		
		return vRet;
	}//end of getSub
	
	public SezInterface getSez() {
		return iSez;
	}
	
	public void log(int aLevel, String aMessage) {
		// Every message goes to the sez's log whatever the level, so init must have set the sez
		// first.
		getSez().log(aMessage);

	}

	/**
	 * The flag is cleared, so the monitoring loop exits after its current wait without
	 * reconnecting, then the folder, if run opened it, is closed without expunging, then the store
	 * is closed.
	 */
	public boolean unplug() {
		iActiveMonitor = false;
		if (iFolder != null) {
			try {
				System.out.println("Chiudo la cartella " + iFolder.getFullName());
				iFolder.close(false);
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}
		}
		disconnect(iStoreImap);
		
		// Returns true in every case; close failures are only printed.
		return true;
	}
	
	public static String toValidFileName(String input) {
		// Replaces each character that file names may not hold, for example "a:b/c?" becomes
		// "a_b_c_".
		return input.replaceAll("[:\\\\/*\"?|<>']", "_");
	}

	/**
	 * Calls made with an SPIIoTEvent argument, as in messagesAdded and messagesRemoved, resolve to
	 * this more specific overload.
	 */
	public void fireEventToTelbetix(SPIIoTEvent aEvent) {
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}
	
}
