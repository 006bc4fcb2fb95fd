/*
 * Loads settings from imap.conf in the working directory, then drives one run of
 * ImapMessageMarkerConnector. main calls init, which fills the i* fields from the file. Only when
 * Server, Username, Password and Folder are all non-blank does execute run. execute copies the
 * settings into an IoTConnectorConf under the same PAR_* keys, calls postInit, and only if that
 * returns true sends the operation fields as an IoTConnectorInput through invoke. Problems are
 * printed to the console and appended to imap_test.log through the static scriviLog helpers.
 */
package com.telbetix.iotspi.imapmessagemarker;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class TesterMessageMarker
{
	public static final String NOME_FILE_CREDENZIALI = "imap.conf";
	
	/**
	 * Properties.load adds to whatever is already present, so a second call to caricaCredenziali
	 * keeps keys from the earlier load that the new file lacks.
	 */
	protected Properties loginProp = new Properties();
	
	public TesterMessageMarker()
	{
	}

	public static void main(String[] args)
	{
		TesterMessageMarker vTester = new TesterMessageMarker();
		
		// If init returns false the program ends without contacting the connector; only a missing
		// or unreadable file leaves a log entry.
		if (vTester.init())
		{
			vTester.execute();
		}
	}

	private void execute()
	{
		
		IoTConnectorConf vConf = new IoTConnectorConf();
		
		// Properties.getProperty returns null for a missing key, so settings given no null
		// fallback below, such as Poll or Echo, reach the connector as null when absent from
		// imap.conf.
		vConf.addData(PAR_SERVER,iServer);
		vConf.addData(PAR_USER,iUser);
		vConf.addData(PAR_PWD,iPassword);
		vConf.addData(PAR_FOLDER,iFolder);
		vConf.addData(PAR_POLL,iPoll);
		vConf.addData(PAR_START_DELAY,iStartDelay);
		vConf.addData(PAR_ECHO,iEcho);
		vConf.addData(PAR_PROTOCOL,iProtocol);
		vConf.addData(PAR_DEBUG,iDebug);
		vConf.addData(PAR_SAVEDIR,iSaveDir);
		vConf.addData(PAR_EXPLOMEMSG,iExplodeMsg);
		vConf.addData(PAR_POLLFLAGCODE,iPollFlagCode);
		vConf.addData(PAR_DELTA_DAYS,iDays);
		vConf.addData(PAR_POLLSTARTDATE,iPollStartDate);
		vConf.addData(PAR_ACTIVATE_POLLING,iActivatePolling);
		
		ImapMessageMarkerConnector vConnector = new ImapMessageMarkerConnector();
		
		// postInit gets null as its first argument; the input is built and invoke is called only
		// when it reports success.
		if (vConnector.postInit(null,vConf))
		{
			// The operation fields travel in the per-call input, not the configuration passed to
			// postInit.
			IoTConnectorInput vInp = new IoTConnectorInput();
			vInp.addData(PAR_OPERATION,iOperation);
			vInp.addData(PAR_MESSAGES_NUMBER,iMessagesNumber);
			vInp.addData(PAR_OPERFLAGCODE,iOperFlagCode);
			vInp.addData(PAR_OPERSTARTDATE,iOperStartDate);
			
			vConnector.invoke(vInp);
		}
	}

	private boolean init()
	{
		return caricaCredenziali();
	}

	public boolean caricaCredenziali()
	{
		boolean esito = false;

		FileInputStream is = null;
		
		// getWorkDir always ends with the separator, so a user.dir of /opt/app resolves to
		// /opt/app/imap.conf.
		String fileName=getWorkDir()+NOME_FILE_CREDENZIALI;

		try {
			is = new FileInputStream(fileName);
			try {
				loginProp.load(is);
				
				// getProperty does not throw for a non-null key, so a missing key leaves null here
				// and the catch default is not what applies.
				try{ iServer = loginProp.getProperty(PAR_SERVER);}
				catch(Exception e){iServer = "";}
				
				try{ iUser = loginProp.getProperty(PAR_USER);}
				catch(Exception e){iUser = "";}
				
				try {iPassword = loginProp.getProperty(PAR_PWD);}
				catch(Exception e){iPassword = "";}
				
				try{iFolder = loginProp.getProperty(PAR_FOLDER);}
				catch(Exception e){iFolder = "";}
				
				try{iPoll = loginProp.getProperty(PAR_POLL);}
				catch(Exception e){iPoll = "";}
				
				try{iStartDelay = loginProp.getProperty(PAR_START_DELAY);}
				catch(Exception e){iStartDelay = "";}
				
				try{iEcho = loginProp.getProperty(PAR_ECHO);}
				catch(Exception e){iEcho = "";}
				
				try{iProtocol = loginProp.getProperty(PAR_PROTOCOL);}
				catch(Exception e){iProtocol = "imap";}

				try{iDebug = loginProp.getProperty(PAR_DEBUG);}
				catch(Exception e){iDebug = "";}

				try{iSaveDir = loginProp.getProperty(PAR_SAVEDIR);}
				catch(Exception e){iSaveDir = "";}
				
				try{iExplodeMsg = loginProp.getProperty(PAR_EXPLOMEMSG);}
				catch(Exception e){iExplodeMsg = "";}
				
				try{iFlagMode = loginProp.getProperty(PAR_FLAGMODE);}
				catch(Exception e){iFlagMode = "";}
				
				try{iPollFlagCode = loginProp.getProperty(PAR_POLLFLAGCODE);}
				catch(Exception e){iPollFlagCode = "";}	
				
				// DeltaDay is the only setting whose fallback for a missing key is "1" rather than
				// an empty string.
				try{iDays = loginProp.getProperty(PAR_DELTA_DAYS);
					if (iDays == null) 
					   iDays = "1";
				}
				catch(Exception e){iDays = "1";}
				
				try{iPollStartDate = loginProp.getProperty(PAR_POLLSTARTDATE);
					if (iPollStartDate == null)
						iPollStartDate = "";
				}
				catch(Exception e){iPollStartDate = "";}

				try{iActivatePolling = loginProp.getProperty(PAR_ACTIVATE_POLLING);
					if (iActivatePolling == null)
						iActivatePolling = "";
				}
				catch(Exception e){iActivatePolling = "";}
				
				try{iOperation = loginProp.getProperty(PAR_OPERATION);
					if (iOperation == null)
						iOperation = "";
				}
				catch(Exception e){iOperation = "";}
				
				try{iMessagesNumber = loginProp.getProperty(PAR_MESSAGES_NUMBER);
					if (iMessagesNumber == null)
						iMessagesNumber = "";
				}
				catch(Exception e){iMessagesNumber = "";}
				
				try{iOperFlagCode = loginProp.getProperty(PAR_OPERFLAGCODE);}
				catch(Exception e){iOperFlagCode = "";}

				try{iOperStartDate = loginProp.getProperty(PAR_OPERSTARTDATE);
					if (iOperStartDate == null)
						iOperStartDate = "";
				}
				catch(Exception e){iOperStartDate = "";}

				
				is.close();

				// Only these four values are required, and each must have a non-space character;
				// for example Password set to three spaces gives false.
				esito = 
				   iServer != null && iServer.trim().length()>0 && 
				   iUser != null && iUser.trim().length()>0 && 
				   iPassword != null && iPassword.trim().length()>0 &&
				   iFolder != null && iFolder.trim().length()>0;
			}
			catch (IOException e)
			{
				// esito stays false on a read error, so main skips execute.
				e.printStackTrace();
				scriviLog(e);
			}

		} catch (FileNotFoundException e) {
			// Reached when imap.conf does not exist in the working directory or cannot be opened.
			e.printStackTrace();
			scriviLog(e);
		}



		return esito;
	}

	/**
	 * The four required values start as null so the check in caricaCredenziali fails unless the
	 * file supplies them; the rest carry defaults that a successful load overwrites.
	 */
	String iServer = null;
	String iUser = null;
	String iPassword = null;
	String iFolder = null;
	//Leggere da file in modo che prenda il default corretto del connettore
	String iPoll = "";
	String iStartDelay = "";
	String iEcho = "";
	String iProtocol = "imap";
	String iDebug = "";
	String iSaveDir = "";
	String iExplodeMsg = "";
	String iFlagMode = "";
	String iPollFlagCode = "";
	String iDays = "1";
	String iPollStartDate = "";
	String iActivatePolling = "";
	String iOperation = "";
	String iMessagesNumber = "";
	String iOperFlagCode = "";
	String iOperStartDate = "";
	
	/**
	 * Computed once by getWorkDir and cached for the life of the process.
	 */
	public static String workDir = null;
	
	public static String sep = null;
	
	public static final String PAR_SERVER = "Server";
	public static final String PAR_USER = "Username";
	public static final String PAR_PWD = "Password";
	public static final String PAR_FOLDER = "Folder";
	public static final String PAR_POLL = "Poll";
	public static final String PAR_START_DELAY = "StartDelay";
	public static final String PAR_ECHO = "Echo";
	public static final String PAR_PROTOCOL = "Protocol";
	public static final String PAR_DEBUG = "Debug";
	public static final String PAR_SAVEDIR = "SaveDir";
	public static final String PAR_EXPLOMEMSG = "ExplodeMsg";
	public static final String PAR_FLAGMODE = "FlagMode";
	public static final String PAR_POLLFLAGCODE = "PollFlagCode";
	public static final String PAR_DELTA_DAYS = "DeltaDay";
	public static final String PAR_POLLSTARTDATE = "PollStartDate";
	public static final String PAR_ACTIVATE_POLLING = "ActivatePolling";
	public static final String PAR_OPERATION = "Operation";
	public static final String PAR_MESSAGES_NUMBER = "MessagesNumber";
	public static final String PAR_OPERFLAGCODE = "OperFlagCode";
	public static final String PAR_OPERSTARTDATE = "OperStartDate";

	
	public static String getWorkDir()
	{
		if (workDir == null)
		{
			// The separator is added only when missing, so C:\work becomes C:\work\ while C:\work\
			// stays unchanged.
			workDir = System.getProperty("user.dir");

			if (!workDir.endsWith(getSep()))
			{
				workDir = workDir.trim() + getSep();
			}
		}

		return workDir;
	}
	
	public static String getSep()
	{
		if (sep == null)
		{
			sep = System.getProperty("file.separator");
		}

		return sep;
	}
	
	/**
	 * Shared by every scriviLog call and opened on first use by getFileLog.
	 */
	private static PrintStream	fileLog = null;

	private static final String		NOME_FILE_LOG = "imap_test.log";
	
	public static PrintStream getFileLog() {
		
		if (fileLog == null)
		{
			try {
				// The log is opened in append mode, so each run adds to imap_test.log. If opening
				// fails, fileLog stays null and the next call tries again.
				fileLog = new PrintStream(new FileOutputStream(getWorkDir()+NOME_FILE_LOG, true));
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		}
		
		return fileLog;
	}

	public static void scriviLog(String aText)
	{
		PrintStream vLog = getFileLog();
		if (vLog != null) {
			// The no-argument SimpleDateFormat uses the default locale's short date and time
			// pattern as the line prefix; the console copy below has no timestamp and is printed
			// even when the log file could not be opened.
			vLog.println(new SimpleDateFormat().format(new Date())+" "+aText);
		}
		
		System.out.println(aText);
	}

	public static void scriviLog(Exception e)
	{

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		// String concatenation turns a null message into the text "null", so the stack trace still
		// follows it.
		String stringa = e.getMessage()+" "+sw.toString();

		scriviLog(stringa);
	}

	
}
