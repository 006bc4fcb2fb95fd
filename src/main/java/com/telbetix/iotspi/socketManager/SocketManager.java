package com.telbetix.iotspi.socketManager;

import com.telbetix.iotspi.socketManager.listener.LogReceiverInterface;
import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;
import com.telbetix.iotspi.socketManager.listener.SocketManagerListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends commands to a device over a socket and hands on what it receives: the reply while
 * sendCommand waits for one, otherwise an event to the listeners.
 *
 * Keys: Indirizzo, PortaOut, PortaIn, Timeout (ms), WaitResp ("1": wait for a reply), Debug ("1"),
 * DimPacket (reply length in bytes, empty: none), Terminator (appended to each command and ending a
 * reply, empty: none).
 */
public abstract class SocketManager {

	protected String iIndirizzo;
	protected int iPortaOut;
	protected int iPortaIn;
	protected int iTimeout;
	protected boolean iWaitResp;
	protected boolean iDebug;
	protected int iDimPacket;
	protected String iTerminator;

	private final ArrayList<SocketManagerListener> iListenerList = new ArrayList<SocketManagerListener>();
	private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();
	private final BlockingQueue<String> iReplies = new LinkedBlockingQueue<String>();
	private final StringBuilder iReceived = new StringBuilder();
	private volatile boolean iWaiting = false;

	public ArrayList<SocketManagerListener> getListenerList() {
		return iListenerList;
	}

	public void addSocketListener(SocketManagerListener aListener) {
		getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList() {
		return iLoggerList;
	}

	public void addLogListener(LogReceiverInterface aListener) {
		getLogListenerList().add(aListener);
	}

	public void forwardEvent(SocketManagerEvent aEvent) {
		for (SocketManagerListener vListener : getListenerList()) {
			vListener.socketEvent(aEvent);
		}
	}

	public void log(String aText) {
		for (LogReceiverInterface vLogger : getLogListenerList()) {
			vLogger.logForward(aText);
		}
		if (getLogListenerList().isEmpty()) {
			System.out.println(aText);
		}
	}

	public boolean init(HashMap<String, String> aConf) throws IOException {
		iIndirizzo = aConf.get("Indirizzo");
		iPortaOut = toInt(aConf.get("PortaOut"));
		iPortaIn = toInt(aConf.get("PortaIn"));
		iTimeout = toInt(aConf.get("Timeout"));
		iWaitResp = "1".equals(aConf.get("WaitResp"));
		iDebug = "1".equals(aConf.get("Debug"));
		iDimPacket = toInt(aConf.get("DimPacket"));
		iTerminator = aConf.get("Terminator") == null ? "" : aConf.get("Terminator");
		return open();
	}

	private static int toInt(String aValue) {
		return aValue == null || aValue.trim().isEmpty() ? 0 : Integer.parseInt(aValue.trim());
	}

	/** Opens the socket and starts reading. */
	protected abstract boolean open() throws IOException;

	protected abstract void write(byte[] aData) throws IOException;

	public abstract boolean getConnectionState();

	/** Closes the socket. */
	public abstract boolean unplug();

	/**
	 * Sends the command with the terminator; with WaitResp waits up to Timeout ms for the reply.
	 *
	 * @return the reply ("" when none is awaited), or a text starting with "*Error"
	 */
	public synchronized String sendCommand(String aCommand) {
		iReplies.clear();
		iWaiting = iWaitResp;
		try {
			if (iDebug) {
				log("SocketManager - invio: " + aCommand);
			}
			write((aCommand + iTerminator).getBytes(StandardCharsets.ISO_8859_1));
			if (!iWaitResp) {
				return "";
			}
			String vReply = iReplies.poll(iTimeout, TimeUnit.MILLISECONDS);
			return vReply != null ? vReply : "*Error: nessuna risposta entro " + iTimeout + " ms";
		} catch (IOException | InterruptedException e) {
			return "*Error: " + e.getMessage();
		} finally {
			iWaiting = false;
		}
	}

	/**
	 * Data read from the socket: split into replies by DimPacket or Terminator (else each read is one),
	 * each handed to the waiting sendCommand or to the listeners.
	 */
	protected void received(byte[] aData, int aLength) {
		iReceived.append(new String(aData, 0, aLength, StandardCharsets.ISO_8859_1));
		while (iReceived.length() > 0) {
			int vEnd;
			int vSkip = 0;
			if (iDimPacket > 0) {
				vEnd = iReceived.length() >= iDimPacket ? iDimPacket : -1;
			} else if (!iTerminator.isEmpty()) {
				vEnd = iReceived.indexOf(iTerminator);
				vSkip = iTerminator.length();
			} else {
				vEnd = iReceived.length();
			}
			if (vEnd < 0) {
				return;
			}
			String vReply = iReceived.substring(0, vEnd);
			iReceived.delete(0, vEnd + vSkip);
			if (iDebug) {
				log("SocketManager - ricevuto: " + vReply);
			}
			if (iWaiting) {
				iReplies.add(vReply);
			} else {
				forwardEvent(new SocketManagerEvent(vReply));
			}
		}
	}
}
