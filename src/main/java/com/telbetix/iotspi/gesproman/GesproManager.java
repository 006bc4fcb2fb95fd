package com.telbetix.iotspi.gesproman;

import com.telbetix.iotspi.gesproman.listener.GesproEvent;
import com.telbetix.iotspi.gesproman.listener.GesproListener;
import com.telbetix.iotspi.gesproman.listener.LogReceiverInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Riceve i record inviati da Gespro su una porta TCP. Ogni riga di testo e' un record
 * "STRUTTURA|ind=valore;ind=valore|ind=valore;...": il codice struttura, poi una mappa di dati per
 * ogni gruppo separato da '|', passati ai listener come GesproEvent.
 */
public class GesproManager {

	private final ArrayList<GesproListener> iListenerList = new ArrayList<GesproListener>();
	private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();
	private ServerSocket iServerSocket = null;

	public ArrayList<GesproListener> getListenerList() {
		return iListenerList;
	}

	public void addGesproManagerListener(GesproListener aListener) {
		getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList() {
		return iLoggerList;
	}

	public void addLogListener(LogReceiverInterface aListener) {
		getLogListenerList().add(aListener);
	}

	public void forwardEvent(GesproEvent aEvent) {
		for (GesproListener vListener : getListenerList()) {
			vListener.fireGesproEvent(aEvent);
		}
	}

	public void log(String aText) {
		for (LogReceiverInterface vLogger : getLogListenerList()) {
			vLogger.logForward(aText);
		}
	}

	/**
	 * Apre la porta TCP "Port" e avvia il thread che accetta i client Gespro.
	 *
	 * @return true se la porta e' in ascolto
	 */
	public boolean init(HashMap<String, String> aConf) throws IOException {
		int vPort = Integer.parseInt(aConf.get("Port"));
		iServerSocket = new ServerSocket(vPort);
		log("GesproManager: in ascolto sulla porta " + vPort);
		Thread vServer = new Thread(() -> {
			while (!iServerSocket.isClosed()) {
				try {
					Socket vClient = iServerSocket.accept();
					new Thread(() -> readRecords(vClient)).start();
				} catch (IOException e) {
					log("GesproManager: server chiuso - " + e.getMessage());
				}
			}
		});
		vServer.start();
		return true;
	}

	private void readRecords(Socket aClient) {
		try (Socket vClient = aClient;
				BufferedReader vReader = new BufferedReader(new InputStreamReader(vClient.getInputStream(), StandardCharsets.UTF_8))) {
			String vLine;
			while ((vLine = vReader.readLine()) != null) {
				if (!vLine.trim().isEmpty()) {
					log("GesproManager: record " + vLine);
					forwardEvent(parseRecord(vLine.trim()));
				}
			}
		} catch (IOException e) {
			log("GesproManager: client - " + e.getMessage());
		}
	}

	private GesproEvent parseRecord(String aRecord) {
		String[] vGroups = aRecord.split("\\|");
		LinkedList<HashMap<String, String>> vDatas = new LinkedList<HashMap<String, String>>();
		for (int i = 1; i < vGroups.length; i++) {
			HashMap<String, String> vData = new HashMap<String, String>();
			for (String vPair : vGroups[i].split(";")) {
				int vEq = vPair.indexOf('=');
				if (vEq > 0) {
					vData.put(vPair.substring(0, vEq), vPair.substring(vEq + 1));
				}
			}
			vDatas.add(vData);
		}
		return new GesproEvent(vGroups[0], vDatas);
	}

	/**
	 * Chiude la porta in ascolto; il thread che accetta i client termina.
	 */
	public boolean closeServer() {
		try {
			iServerSocket.close();
			return true;
		} catch (Exception e) {
			log("GesproManager: closeServer - " + e.getMessage());
			return false;
		}
	}
}
