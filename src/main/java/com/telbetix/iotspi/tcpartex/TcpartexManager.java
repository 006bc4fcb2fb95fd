/*
 * Listens on the TCP port given under "Port" and reads text lines from one client at a time. Each
 * non-empty line is kept for getPeso and passed to the registered listeners as an event. init
 * opens the ServerSocket in the caller, so a bad or busy port fails there, then starts a thread
 * that accepts clients in turn. destroySocket closes that socket, which makes the pending accept
 * throw and ends the thread.
 */
package com.telbetix.iotspi.tcpartex;

import com.telbetix.iotspi.tcpartex.listener.LogReceiverInterface;
import com.telbetix.iotspi.tcpartex.listener.TcpartexManagerEvent;
import com.telbetix.iotspi.tcpartex.listener.TcpartexManagerListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TcpartexManager {

	private ArrayList<TcpartexManagerListener> iListenerList = new ArrayList<TcpartexManagerListener>();
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();
	private BufferedReader socket;
	private int tcpPort;
	private String stringa;
	private Boolean sentinella;
	private ServerSocket serverSocket;

	public ArrayList<TcpartexManagerListener> getListenerList() {
		return iListenerList;
	}
	public void addTcpartexManagerListener(TcpartexManagerListener aListener) {
		getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList() {
		return iLoggerList;
	}

	public void addLogListener(LogReceiverInterface aListener) {
		getLogListenerList().add(aListener);
	}

	/**
	 * Runs on the accept thread, calling listeners one after another in the order they were added,
	 * so a slow listener delays reading the next line.
	 */
	public void forwardEvent(TcpartexManagerEvent aEvent) {
		ArrayList<TcpartexManagerListener> vList = getListenerList();
		Iterator<TcpartexManagerListener> vIterator = vList.iterator();
		while (vIterator.hasNext()) {
			TcpartexManagerListener vTCPManagerListener = vIterator.next();
			vTCPManagerListener.fireTcpartexEvent(aEvent);
		}
	}
	
	public static void main(String[] argv) throws InterruptedException, IOException {
		HashMap<String, String> mappa = new HashMap<String, String>();
		// With no command-line argument this throws ArrayIndexOutOfBoundsException before anything
		// starts.
		mappa.put("Port", argv[0]);
		System.out.println("Parametri : " + mappa.toString());
		
		TcpartexManager vManager= new TcpartexManager();
		boolean result=vManager.init(mappa);
		if (result) {
			System.out.println("Metodo init() avviato correttamente.");
			while (true) {
				Thread.sleep(200);
			}
		}
	}
	
	public boolean init(HashMap<String, String> mappa) throws IOException {
		log("Inizzializzazione metodo init...");
		// parseInt throws NumberFormatException when "Port" is missing or not numeric; for example
		// "5000" makes the socket listen on port 5000.
		tcpPort = Integer.parseInt(mappa.get("Port"));		
        System.out.println("Porta in ascolto: "+tcpPort);
		serverSocket = new ServerSocket(tcpPort);
        Thread vai = new Thread() {
			public void run() {
		        try{
		        // Clients are served one at a time: a second connection waits until the first
		        // client closes its stream.
		        while( true ){
		        	Socket socket = serverSocket.accept();
	        	  	InetAddress address = socket.getInetAddress();
	        	  	String client = address.getHostName();
	        	  	int porta=socket.getPort();
	        	  	System.out.println("In chiamata Client: "+client+" porta "+porta);		        	
		            DataInputStream is = new DataInputStream(socket.getInputStream());		                    
	                BufferedReader d= new BufferedReader(new InputStreamReader(is));
		        
		        	String sCurrentLine;
		        	sentinella=true;
		        	// A read error ends only this client: its stream and socket are closed below and
		        	// the next client is accepted.
		        	try {
		        		// readLine returns null once the client closes the connection, which ends
		        		// this client's loop.
		        		while ((sCurrentLine = d.readLine()) != null) {
		        			// Blank lines are skipped: the input "12.5\r\n\r\n" produces a single
		        			// event carrying "12.5".
		        			if (sCurrentLine.length()!=0){
		        				stringa=sCurrentLine;
				    			System.out.println(sCurrentLine);
				    			forwardEvent(new TcpartexManagerEvent(sCurrentLine));
		        			}
		    			}
		        	} catch (IOException e) {
		        		log("Errore in lettura dal client "+client+": "+e.getMessage());
		        	}
		        	sentinella=false;
                    sentinella=true;
		            is.close();
		            socket.close();
	        	  	sleep(100);
	            	  }
        		}catch(Exception e){
        			e.printStackTrace();
        			//stampare a video errore di connessione
        			System.out.println("Errore durante l'avvio del listener TCP:"+e.getMessage());
        			log("Errore durante l'avvio del listener TCP: "+ e.getMessage());
        	    }
		      }
		   };
		   vai.start();
		   return true;
		}

	  /**
	   * Returns false if close throws, or if init was never called and serverSocket is still null.
	   */
	  public boolean destroySocket() {
	  		boolean vRet; 
	  	  try {
	  		serverSocket.close();
	  		vRet=true;
	  	  } catch (Exception ex) {
	  		vRet=false;
	  	  }
	  	  return vRet;
	    }																																									
	  public String getPeso(){
		  // Returns the last non-empty line received, or null before any line arrives.
		  while (Boolean.FALSE.equals(sentinella)){}
		  return stringa;
	  }
		  
	  /**
	   * Text logged before any log listener has been added is dropped.
	   */
	  public void log(String aText) {
			Iterator<LogReceiverInterface> iterator = getLogListenerList().iterator();
			while (iterator.hasNext()) {
				LogReceiverInterface vLogger= iterator.next();
				vLogger.logForward(aText);		
			}
		}
	}
