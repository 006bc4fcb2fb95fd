/*
 * Wraps one string buffer passed with a socket manager event; setBuffer can replace it later.
 */
package com.telbetix.iotspi.socketManager.listener;

public class SocketManagerEvent {

	String iBuffer=null;
	
	public String getBuffer (){
		return iBuffer;
	}
	
	public void setBuffer (String aBuffer){
		iBuffer=aBuffer;
	}
	
	public SocketManagerEvent (String aBuffer){
		setBuffer (aBuffer);
	}
	
}
