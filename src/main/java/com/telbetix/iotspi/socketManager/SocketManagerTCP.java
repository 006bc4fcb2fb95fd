/*
 * Connects as a TCP client to Indirizzo:PortaOut and starts a daemon reader thread for each new
 * connection. That thread feeds every chunk it reads into received until end of stream or an
 * error. write reconnects first whenever getConnectionState finds the socket absent, unconnected
 * or closed, so the next command reopens a dropped link.
 */
package com.telbetix.iotspi.socketManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client towards Indirizzo:PortaOut; a command on a lost connection connects again.
 */
public class SocketManagerTCP extends SocketManager {

	private Socket iSocket = null;

	@Override
	protected synchronized boolean open() throws IOException {
		Socket vSocket = new Socket();
		// A Timeout of zero or less passes 0, which Socket.connect treats as no connect limit.
		vSocket.connect(new InetSocketAddress(iIndirizzo, iPortaOut), iTimeout > 0 ? iTimeout : 0);
		iSocket = vSocket;
		log("SocketManagerTCP - connesso a " + iIndirizzo + ":" + iPortaOut);
		Thread vReader = new Thread(() -> {
			byte[] vBuffer = new byte[4096];
			try {
				InputStream vIn = vSocket.getInputStream();
				int vRead;
				while ((vRead = vIn.read(vBuffer)) >= 0) {
					received(vBuffer, vRead);
				}
			} catch (IOException e) {
				log("SocketManagerTCP - lettura: " + e.getMessage());
			}
			// Closes the socket this reader was started for, held in vSocket, not whatever iSocket
			// refers to after a reconnect.
			closeQuietly(vSocket);
		});
		vReader.setDaemon(true);
		vReader.start();
		return true;
	}

	@Override
	protected void write(byte[] aData) throws IOException {
		if (!getConnectionState()) {
			open();
		}
		iSocket.getOutputStream().write(aData);
		iSocket.getOutputStream().flush();
	}

	@Override
	public boolean getConnectionState() {
		return iSocket != null && iSocket.isConnected() && !iSocket.isClosed();
	}

	@Override
	public boolean unplug() {
		closeQuietly(iSocket);
		return true;
	}

	private void closeQuietly(Socket aSocket) {
		try {
			if (aSocket != null) {
				aSocket.close();
			}
		} catch (IOException e) {
			log("SocketManagerTCP - chiusura: " + e.getMessage());
		}
	}
}
