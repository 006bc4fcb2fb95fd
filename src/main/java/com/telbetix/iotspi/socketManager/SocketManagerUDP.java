/*
 * Binds one datagram socket on PortaIn and starts a daemon thread that passes each received
 * datagram to received. write sends every command as a single datagram from that same socket to
 * Indirizzo:PortaOut. unplug closes the socket, which makes the reader's blocked receive throw and
 * end the loop, then waits up to two seconds for that thread.
 */
package com.telbetix.iotspi.socketManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP: binds PortaIn, sends each command to Indirizzo:PortaOut and hands on the datagrams it
 * receives.
 */
public class SocketManagerUDP extends SocketManager {

	private DatagramSocket iSocket = null;
	private Thread iReader = null;

	@Override
	protected boolean open() throws IOException {
		iSocket = new DatagramSocket(iPortaIn);
		log("SocketManagerUDP - in ascolto sulla porta " + iPortaIn);
		iReader = new Thread(() -> {
			// 65535 bytes holds any UDP payload; the buffer is reused, and received turns the
			// bytes into a String before the next receive overwrites them.
			byte[] vBuffer = new byte[65535];
			try {
				while (!iSocket.isClosed()) {
					DatagramPacket vPacket = new DatagramPacket(vBuffer, vBuffer.length);
					iSocket.receive(vPacket);
					received(vPacket.getData(), vPacket.getLength());
				}
			} catch (IOException e) {
				log("SocketManagerUDP - lettura: " + e.getMessage());
			}
		});
		iReader.setDaemon(true);
		iReader.start();
		return true;
	}

	@Override
	protected void write(byte[] aData) throws IOException {
		iSocket.send(new DatagramPacket(aData, aData.length, InetAddress.getByName(iIndirizzo), iPortaOut));
	}

	@Override
	public boolean getConnectionState() {
		return iSocket != null && !iSocket.isClosed();
	}

	@Override
	public boolean unplug() {
		if (iSocket != null) {
			iSocket.close();
			try {
				// the port is released once the reader blocked in receive has left it
				iReader.join(2000);
			} catch (InterruptedException e) {
				log("SocketManagerUDP - unplug: " + e.getMessage());
			}
		}
		return true;
	}
}
