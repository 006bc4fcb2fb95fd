/*
 * Connects to a serial port through jSSC and turns the bytes it receives into text readings, in
 * one of two ways. In "Evento" mode, init starts a background thread that opens the port and reads
 * it repeatedly after a delay, with a 10-second limit on each read. The thread assembles delimited
 * messages, strips CR and LF, stores the newest one and forwards it to the registered listeners;
 * after failures it reopens the port, waiting longer as failures accumulate, and unplug stops it.
 * In any other mode, getResponse opens the port, may write the configured command plus terminator,
 * reads once, picks one piece and closes the port. init must run before getResponse, writeCommand
 * or disconnectPort, because it creates the SerialPort object and stores the configuration.
 */
package com.telbetix.iotspi.moxa;

import com.telbetix.iotspi.moxa.config.FlowControl;
import com.telbetix.iotspi.moxa.config.Parity;
import com.telbetix.iotspi.moxa.config.SerialPortConfig;
import com.telbetix.iotspi.moxa.listener.LogReceiverInterface;
import com.telbetix.iotspi.moxa.listener.MoxaManagerEvent;
import com.telbetix.iotspi.moxa.listener.MoxaManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class MoxaManager {
    /**
     * When true, the read paths also log every received byte, the buffered text and the chosen
     * string.
     */
    private boolean iDebugMode = false;		
	
    /**
     * Separator between messages in the received text; when empty no splitting happens and the
     * whole read becomes the reading. The keywords CR and CRLF are replaced in place the first
     * time run or getResponse uses the field.
     */
    private String iDelimitatore = "";
    /**
     * Held already converted by replaceCRandLFString, so a null input is stored as an empty
     * string.
     */
    private String iTerminatore = "";

    private ArrayList<MoxaManagerListener> iListenerList = new ArrayList<MoxaManagerListener>();
    private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();

    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String CRLF = "\r\n";
    
    public MoxaManager() {

    }
    
    /**
     * Returns the live list itself, so changes made through it do not take the manager's lock.
     */
    public ArrayList<MoxaManagerListener> getListenerList() {
        return iListenerList;
    }
    // Adding, removing and forwarding hold the manager's lock, so the reader thread never walks the
    // list while it changes.
    public synchronized void addMoxaManagerListener(MoxaManagerListener aListener) {
        getListenerList().add(aListener);
    }
    public synchronized void removeMoxaManagerListener(MoxaManagerListener aListener) {
        getListenerList().remove(aListener);
    }

    public ArrayList<LogReceiverInterface> getLogListenerList() {
        return iLoggerList;
    }
    public void addLogListener(LogReceiverInterface aListener) {
        getLogListenerList().add(aListener);
    }
    public void removeLogListener(LogReceiverInterface aListener) {
        getLogListenerList().remove(aListener);
    }

    /**
     * The reader thread calls this once per reading. Listeners run on that thread while it holds
     * the manager's lock, so a slow listener delays the next read.
     */
    public synchronized void forwardEvent(MoxaManagerEvent aEvent) {
        ArrayList<MoxaManagerListener> vList = getListenerList();
        for (final MoxaManagerListener vSerialListener : vList) {
            vSerialListener.fireMoxaEvent(aEvent);
        }
    }
    
    
    /**
     * iSerialPort is null until init runs, so calling this first throws NullPointerException.
     */
    public boolean writeCommand(String aCommand) throws SerialPortException {
    	return iSerialPort.writeString(aCommand);
    	
    }
    
   /**
    * Returns false when closing throws, after printing the exception. unplug calls this after
    * setting stopThread, so the reader loop sees the flag on its next check.
    */
   public boolean disconnectPort() {
	   
	   boolean vRet=false;
	   
	   try {
		vRet=  iSerialPort.closePort();
	} catch (SerialPortException e) {
		e.printStackTrace();
	}
	   
	   return vRet;
	   
   }

    /**
     * Only creates the SerialPort object and does not open it. Only a reading type equal to
     * "Evento", ignoring case, starts the reader thread; other types open the port per request in
     * getResponse. Returns true on every path that gets through; a null config or reading type
     * throws instead.
     */
    public boolean init(SerialPortConfig aSerialPortConfig){
	    log("Inizializzazione metodo init...");
	    setSerialPortConfig(aSerialPortConfig);
	    
	    iSerialPort = new SerialPort(getSerialPortConfig().getPorta());
	    
	    if (getSerialPortConfig().getTipoLettura().equalsIgnoreCase("Evento")){
		
			startEventThread();
		}
	    
	    log("Interfaccia avviata correttamente.");
	    
	    return true;
    }
        
    /**
     * Builds the port settings from the plugins' keys (Porta, Baud, DataBit, BitStop, Parity and
     * FlowControl as codes, TipoLettura, Comando, Delay in ms), sets debug from DebugMode ("1") and
     * the delimiter and terminator from Delimitatore and Terminatore, then runs init.
     */
    public boolean init(HashMap<String, String> aConf) {
	    // Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric value,
	    // so every numeric key is required. An absent Delimitatore leaves the current delimiter
	    // unchanged.
	    SerialPortConfig vConfig = new SerialPortConfig();
	    vConfig.setPorta(aConf.get("Porta"));
	    vConfig.setBaud(Integer.parseInt(aConf.get("Baud")));
	    vConfig.setDataBit(Integer.parseInt(aConf.get("DataBit")));
	    vConfig.setBitStop(Integer.parseInt(aConf.get("BitStop")));
	    vConfig.setParity(Parity.getParity(Integer.parseInt(aConf.get("Parity"))));
	    vConfig.setFlowControl(FlowControl.getFlowControl(Integer.parseInt(aConf.get("FlowControl"))));
	    vConfig.setTipoLettura(aConf.get("TipoLettura"));
	    vConfig.setComando(aConf.get("Comando"));
	    vConfig.setDelay(Integer.parseInt(aConf.get("Delay")));
	    setDebugMode("1".equals(aConf.get("DebugMode")));
	    if (aConf.get("Delimitatore") != null) {
	    	setDelimitatore(aConf.get("Delimitatore"));
	    }
	    setTerminatore(aConf.get("Terminatore"));
	    return init(vConfig);
    }
	/**
	 * Does anything only when a reader thread was started, and otherwise returns true. It polls
	 * the thread up to 10 times at 1 s intervals. For example, while the reader sleeps through its
	 * 60 s reconnect delay, the wait ends first and unplug returns false.
	 */
	public boolean unplug() {
		boolean ret = true;
		
		try {
			if (eventThread != null) {
				stopThread = true;
				if(!disconnectPort()) {
					
					log("MoxaManager: porta COM non chiusa correttamente");
				}
				int i=0;
				while (eventThread.isAlive()  && i<10 ) {       // Wait thread termination for 10 seconds
					i++;
					Thread.sleep(1000);
				}
				
				if (eventThread.isAlive()) {
					log("MoxaManager: unplug - Thread lettura non chiuso correttamente");					
					ret = false;
				}
				
			} 
		} 
		catch (Exception e) {
			log("MoxaManager: unplug - " + e.getMessage());			
			System.err.println(e);
			ret = false;
		}
		return ret;
	}
    

	public void setDebugMode(boolean debug) {
			iDebugMode = debug;		
	}
	
	public boolean isDebugMode() {
		return 	iDebugMode;	
	}
	/**
	 * @return 1 in debug mode, else 0
	 */
	public int getDebugMode() {
		return iDebugMode ? 1 : 0;
	}
	/**
	 * Stays null until startEventThread runs; unplug reads null as nothing to stop.
	 */
	Thread eventThread = null;
	
	public void startEventThread() {
		// Cleared here, not in run, so an unplug right after init is not undone by the new thread.
		stopThread = false;
		eventThread = new Thread(){
			// A null buffer with error false means no data or a timeout; error true means the read
			// itself failed.
			class ReadResponse{
				byte[] buffer = null;
				boolean error=false;
			}

			// The single worker runs readBytes so the loop thread can stop waiting after 10 s.
			private final ExecutorService exec = Executors.newSingleThreadExecutor();

			// On timeout the fresh default response (null buffer, no error) is returned. The
			// timed-out task keeps running in the one-thread executor, so the next submitted read
			// queues behind it.
			private ReadResponse readWithTimeout() throws Exception 
			{
				ReadResponse resp = new ReadResponse();
				Future<ReadResponse> readResult = exec.submit(new Callable<ReadResponse>() {
					public ReadResponse call() throws Exception
					{
						ReadResponse resp = new ReadResponse();
						try {
							resp.buffer = iSerialPort.readBytes();
						}
						catch(Exception e) {
							log("Exception readWithTimeout: " + e.getMessage());
							resp.error=true;
						}
						return resp;
					}
				});
				try {
					resp = readResult.get(10, TimeUnit.SECONDS);
				}
				catch(TimeoutException tex) {
					log("Timeout: " + tex.getMessage());				//resp = default error response
				}
				catch(Exception e) {
					log("Exception: " + e.getMessage());
					resp.error=true;									//resp = default error response
				}
				return resp;
			}


			// The outer loop opens and configures the port. The inner loop reads until a failure
			// sets reconnect or the stop flag is raised.
			public void run() {
				StringBuilder vMessage = null;
				String ritorno = "";		
				
				log("Metodo run() avviato correttamente.");
				// Only the keywords CR and CRLF are translated here; any other value is used as
				// given, as literal text.
				if("CR".equals(iDelimitatore)){
					iDelimitatore = CR;
				}else if("CRLF".equals(iDelimitatore)){
					iDelimitatore = CRLF;
				}
				// reconnectTries counts consecutive failures that throw or leave the port closed.
				// Retries wait 5 s until the count passes 10: for example, at 11 tries the wait
				// becomes 60000 ms. A successful open resets both values.
				boolean reconnect = false;
				int reconnectTime = 5000;
				int reconnectTries = 0;
				while(!stopThread) {
					try {
						if(reconnectTries > 10 ){ 
							reconnectTime = 60000;				// Change reconnection delay to 1 minute if reconnection
							log("Change reconnection delay to " + reconnectTime);
						}							// goes wrong more than 10 times
						// The port is closed before each retry so that openPort starts from a
						// closed port; close errors are logged and ignored.
						if(reconnectTries > 0) {
							try {
								log("Thread - Reconnect - ClosingPort");
		    					iSerialPort.closePort();
		    				} catch (SerialPortException ex) {
		    					ex.printStackTrace();
		    					log("Thread - " + ex.getMessage());		    					
		    				}
							Thread.sleep(reconnectTime);
							log("Thread - Reconnecting - " + reconnectTries);
						} 
						log("Opening port: " + getSerialPortConfig().getPorta());
						iSerialPort.openPort();
						// Parity and flow control are passed to jSSC as the numeric codes held by
						// the config's objects.
						iSerialPort.setParams(getSerialPortConfig().getBaud(), getSerialPortConfig().getDataBit(), getSerialPortConfig().getBitStop(), getSerialPortConfig().getParity().getParityCode());
						iSerialPort.setFlowControlMode(getSerialPortConfig().getFlowControl().getFlowControlCode());
						if (iSerialPort.isOpened()) {
							log("Thread - Port Opened"+getSerialPortConfig().getPorta());
							
							reconnect = false;
							// A read error or a closed port later sets reconnect without counting
							// a try, so the next outer pass opens again straight away, with no
							// close or wait.
							reconnectTries = 0;
							reconnectTime = 5000;
							// False carries a partial, undelimited message over into the next
							// read.
							boolean resetMessage = true;
							while (!stopThread && !reconnect) {
								try{
									// The delay paces polling and also applies before the first
									// read.
									Thread.sleep(getSerialPortConfig().getDelay());
									if(isDebugMode()) log("Start reading");
									ReadResponse resp = readWithTimeout();
									if(resetMessage){
										vMessage = new StringBuilder();
									} else if(isDebugMode()) {
										log("Stringa bufferizzata: <" + vMessage + ">");
									}
									resetMessage = true;
									
									// A null buffer with no error on an open port changes nothing,
									// and the loop simply reads again.
									if (resp.buffer == null) {
										if(resp.error){
											log("Errore in fase di lettura");
											reconnect = true;
										}else if(!iSerialPort.isOpened()){
											log("Serial port closed: reconnect");
											reconnect = true;
										} 
									} else {
										for (byte b: resp.buffer) {
											// bytes above 127 stay themselves, not negative
											vMessage.append((char)(b & 0xFF)); 
			    							if(isDebugMode()) log("c: " + (char)b + " " + Integer.toHexString(b));
			    						}
										
										// With an empty delimiter every non-empty read goes out
										// whole as one reading.
										if((vMessage.length() != 0) && !"".equals(iDelimitatore)){
					    					// The delimiter is split on as literal text, and
					    					// trailing empty pieces are dropped.
					    					// For example, "12\r34\r5" split on "\r" gives
					    					// ["12","34","5"]; "12\r" gives ["12"]; "\r\r" gives
					    					// an empty array.
					    					String[] splits = vMessage.toString().split(Pattern.quote(iDelimitatore));
					    					if(splits.length > 0){
					    						if(isDebugMode()) log("Stringa: -->" + vMessage + "<--");
					    						// With more than two pieces the second-to-last is
					    						// kept and the others are dropped. For example,
					    						// "12\r34\r5" gives "34", and "12\r34\r56\r" also
					    						// gives "34".
					    						if(splits.length > 2){
					    							vMessage = new StringBuilder(splits[splits.length - 2] );
					    						}else if(splits.length > 1){
					    							// With two pieces the text after the delimiter is
					    							// kept only when a delimiter ends it: "12\r34\r"
					    							// yields "34", "12\r34" yields the complete "12".
					    							vMessage = new StringBuilder(splits[vMessage.toString().endsWith(iDelimitatore) ? 1 : 0] );
					    						}else if(splits.length == 1){	
					    							// "12\r" gives the single piece "12" and a delimiter
					    							// is present, so "12" is emitted; plain "12" has no
					    							// delimiter and is kept for the next read.
					    							if(vMessage.indexOf(iDelimitatore) >= 0){
					    								vMessage = new StringBuilder(splits[0]);
					    							}else {
					    								// no delimiter yet: keep buffering for the next read
					    								resetMessage = false;
					    							}
					    						}
					    						
					    						if(isDebugMode()) {
					    							log("Stringhe trovate: " + splits.length);
					    							if(resetMessage) log("Stringa finale: -->" + vMessage + "<--");
					    						}
					    	    			} else {
					    	    				// Reached when the text holds only delimiters, such
					    	    				// as "\r\r"; it is logged and discarded.
					    	    				log("NoData - NoData - Nessuna stringa trovata con il delimitatore  - " + vMessage.toString());
					    	    				vMessage = new StringBuilder();
					    	    			}
					    				}
									}
									
									// Emits only complete text. CR and LF are removed anywhere in
									// the string, not only at its ends.
									if((resetMessage) && (vMessage.length() != 0)){
										ritorno = vMessage.toString()
		    									.replace("\n", "")
		    									.replace("\r", "");
										lastReadings = ritorno;
		    							log("Evento - " + ritorno);
		    							forwardEvent(new MoxaManagerEvent(ritorno));
									}
								}catch (Exception ex){
									log("Exception reading: " +ex.getMessage());
									reconnect = true;
									reconnectTries++;
									ex.printStackTrace();
								}
							}

						} else {
							log("NoData - Porta chiusa");
	    					reconnect = true;
	    					reconnectTries++;
						}												
					} catch (Exception e) {
						log("Thread exception - " + e.getMessage());
						e.printStackTrace();
						reconnect = true;
						reconnectTries++;
					}
				}
				// The port may already be closed by disconnectPort, in which case the error is
				// only logged.
				try {
					log("Thread - Exit - ClosingPort");
					iSerialPort.closePort();
				} catch (SerialPortException ex) {
					ex.printStackTrace();
					log("Thread - Exit -  " + ex.getMessage());
				}
				// the reading executor's thread ends with this one
				exec.shutdownNow();
				log("Thread - End");
			}
		}; 

		eventThread.start();
	}

	/**
	 * Newest reading from the reader thread, which getResponse returns in event mode; it stays
	 * empty until the first reading.
	 */
	private String lastReadings = "";
	private SerialPortConfig iSerialPortConfig = null;
	/**
	 * Volatile so that the flag set by unplug on another thread is seen by the reader loop.
	 */
	volatile boolean stopThread = false;
	
	/**
	 * In event mode returns the cached reading without touching the port. Otherwise it does one
	 * open, optional write, read and close cycle, and every no-data or failure path returns text
	 * that begins with "NoData - ".
	 */
	public String getResponse() {
		String ritorno = null;

		if(getSerialPortConfig().getTipoLettura().equalsIgnoreCase("Evento")){
			ritorno = lastReadings;
		}else{		
			try {	    		
				log("Delimitatore: " + iDelimitatore);
				if("CR".equals(iDelimitatore)){
					iDelimitatore = CR;
				}else if("CRLF".equals(iDelimitatore)){
					iDelimitatore = CRLF;
				}
				iSerialPort.openPort();
			
				iSerialPort.setParams(getSerialPortConfig().getBaud(), getSerialPortConfig().getDataBit(), getSerialPortConfig().getBitStop(), getSerialPortConfig().getParity().getParityCode());
				iSerialPort.setFlowControlMode(getSerialPortConfig().getFlowControl().getFlowControlCode());
				
				if (iSerialPort.isOpened()) {
					
					// In "Continua" mode nothing is written and the method only reads what the
					// device sends.
					if (!getSerialPortConfig().getTipoLettura().equalsIgnoreCase("Continua")){
						if(getTerminatore() != null){
							iSerialPort.writeString(getSerialPortConfig().getComando().concat(getTerminatore()));
						}else{
							iSerialPort.writeString(getSerialPortConfig().getComando());
						}
					}
						try {
							
				    		StringBuilder vMessage = new StringBuilder();
				    		
							Thread.sleep(getSerialPortConfig().getDelay());
							
							// A single read after the delay; bytes that arrive later are not
							// collected.
							byte[] buffer = iSerialPort.readBytes();	    			
			    			
		    				if (buffer != null) {
		    					
		    					for (byte b: buffer) {
		    						// bytes above 127 stay themselves, not negative
		    						vMessage.append((char)(b & 0xFF)); 
		    						if(isDebugMode()) {
		    							log("c: " + (char)b + " " + Integer.toHexString(b));
		    						}
		    					}
	    					
		    					if((vMessage.length() != 0) && !"".equals(iDelimitatore)){
			    					String[] splits = vMessage.toString().split(Pattern.quote(iDelimitatore));
			    					if(splits.length > 0){
			    						if(isDebugMode()) log("Stringa: ->" + vMessage + "<--");
			    						
			    						// More than two pieces keep the second-to-last, otherwise
			    						// the last is kept. For example, "12\r34\r56" gives "34",
			    						// while both "12\r34\r" and "12\r34" give "34".
			    						if(splits.length - 2 > 0){
			    							vMessage = new StringBuilder(splits[splits.length - 2]);
			    						}else{
			    							vMessage = new StringBuilder(splits[splits.length - 1]);			    							
			    						}
			    						
			    						if(isDebugMode()) {
			    							log("Stringhe trovate: " + splits.length);
			    							log("Stringa finale: ->" + vMessage + "<--");
			    						}
			    	    			} else {
			    	    				// vMessage is cleared here, so the check below leaves this
			    	    				// message as the result.
			    	    				ritorno = "NoData - Nessuna stringa trovata con il delimitatore - " + vMessage.toString();
			    	    				vMessage = new StringBuilder();
			    	    			}
			    				}
		    					
		    					if (vMessage.length() != 0) {
		    						ritorno = vMessage.toString()
		    									.replace("\n", "")
		    									.replace("\r", "");
		    						
		    					} else if (null == ritorno) {
		    						// Reached when the read returns an empty array, so vMessage
		    						// stays empty and no message was set.
		    						ritorno = "NoData - Lettura senza valore";
		    					}
	    				}
		    			else {
		    				ritorno = "NoData - buffer vuoto";
		    			}
							
			    		iSerialPort.closePort();
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						// the caller's interrupt is kept
						Thread.currentThread().interrupt();
						ritorno = "NoData - " + e.getMessage();
					}			    	
				} else {
					ritorno = "NoData - Porta chiusa";
				}				
			} catch (SerialPortException e1) {
				// Any jSSC failure while opening, configuring, writing or reading ends up here.
				ritorno = "NoData - Moxa non rilevato";
			} finally {
				// a failure after the open still closes the port, so the next request can open it
				try {
					if (iSerialPort.isOpened()) {
						iSerialPort.closePort();
					}
				} catch (SerialPortException e) {
					log("MoxaManager: " + e.getMessage());
				}
			}			
			if (ritorno == null) {
				ritorno = "NoData - valore nullo";
			}
		}
		return ritorno;
	}
	

    /**
     * Each registered receiver gets the text; standard output is used only when there are none.
     */
    public void log(String aText) {
    	if(iLoggerList.size() > 0){
		    for (LogReceiverInterface vLogger : iLoggerList) {
		    	vLogger.logForward(aText);
		    }
	    }else{
	    	System.out.println(aText);
	    }
    }

    public SerialPortConfig getSerialPortConfig() {
    	return iSerialPortConfig;
    }    
    public void setSerialPortConfig(SerialPortConfig iSerialPortConfig) {
    	this.iSerialPortConfig = iSerialPortConfig;
    }

    private SerialPort iSerialPort = null;    
    public SerialPort getSerialPort() {
		return iSerialPort;
	}
	public void setSerialPort(SerialPort iSerialPort) {
		this.iSerialPort = iSerialPort;
	}

	public String getDelimitatore() {
		return iDelimitatore;
	}
	public void setDelimitatore(String iDelimitatore) {
		this.iDelimitatore = iDelimitatore;
	}

	public void setTerminatore(String terminatore) {
		iTerminatore = replaceCRandLFString(terminatore);
	}
	public String getTerminatore() {
		return iTerminatore;
	}


	/**
	 * Arguments 0 to 8 are required, 9 turns on debug when it is "1", and 10 sets the delimiter.
	 * Only init runs. In "Evento" mode the reader thread is not a daemon, so it keeps the process
	 * alive; in other modes main ends without reading.
	 */
	public static void main(String[] args) throws SerialPortException, SerialPortTimeoutException, InterruptedException {
    	
    	SerialPortConfig serialPortConfig = new SerialPortConfig(); 
	    	
		serialPortConfig.setPorta(args[0]);
		serialPortConfig.setBaud(Integer.parseInt(args[1]));
		serialPortConfig.setDataBit(Integer.parseInt(args[2])); 
		serialPortConfig.setBitStop(Integer.parseInt(args[3])); 
		serialPortConfig.setParity(Parity.getParity(Integer.parseInt(args[4]))); 
		serialPortConfig.setFlowControl(FlowControl.getFlowControl(Integer.parseInt(args[5]))); 
		serialPortConfig.setTipoLettura(args[6]);
		serialPortConfig.setComando(args[7]);
				serialPortConfig.setDelay(Integer.parseInt(args[8]));
		
	    	
	    MoxaManager vManager = new MoxaManager();
	    if (args.length >=10){
	    	
	    	String debugMode = args[9];
	    	if (debugMode.equals("1"))	{
	    		vManager.setDebugMode(true);
	    	}
			System.out.println("DbugMode:  "+debugMode);
	    }
	    if (args.length >= 11){
	    	vManager.setDelimitatore(args[10]);
	    	System.out.println("Delimitatore:  " + args[10] );
	    }
	    System.out.println("Parametri di configurazione : " + serialPortConfig.toString());
	    
	    if(vManager.init(serialPortConfig)){
	    	System.out.println("Inizializzato");
		}
    }

	// Maps CR/LF keywords and escaped "\r" / "\n" sequences to control characters
	private String replaceCRandLFString(String term) {
		String result = term;
		String CRFromAS = new String(new byte[] {0x5C, 0x72 });		// backslash followed by 'r'
		String replacerCR = new String(new byte[] {0x0D });
		String LFFromAS = new String(new byte[] {0x5C, 0x6E });		// backslash followed by 'n'
		String replacerLF = new String(new byte[] {0x0A });
		
		// Exact keywords replace the whole string. Otherwise each escaped sequence is replaced
		// wherever it appears, so "OK" followed by the escaped r and n becomes "OK" plus CR and
		// LF.
		if(term == null){
			return "";
		}else if("CR".equals(term)){
			return CR;
		}else if("LF".equals(term)){
			return LF;
		}else if("CRLF".equals(term)){
			return CRLF;
		}
		
		while(result.contains(CRFromAS)){
			result = result.replace(CRFromAS, replacerCR);
		}
		while(result.contains(LFFromAS)){
			result = result.replace(LFFromAS, replacerLF);
		}	
		
		return result;
	}


    
}
