package com.telbetix.iotspi.socketManager.listener;

/*
 *  Receives socket manager events.
 */
public interface SocketManagerListener {
	/**
	 * The event carries only its buffer string, which may be null.
	 */
	public void socketEvent (SocketManagerEvent aEvent);
}
