package com.telbetix.iotspi.mitutoyo;

import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerEvent;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerListener;
import com.telbetix.iotspi.mitutoyo.listener.LogReceiverInterface;
import com.telbetix.iotspi.moxa.MoxaManager;

/**
 * A Mitutoyo caliper on a serial port: the port is handled by MoxaManager, the readings reach
 * CalibroManagerListeners.
 */
public class CalibroManager extends MoxaManager {

	/**
	 * @return the caliper reading (see MoxaManager.getResponse)
	 */
	public String mandaRisp() {
		return getResponse();
	}

	public void addCalibroManagerListener(CalibroManagerListener aListener) {
		addMoxaManagerListener(aEvent -> aListener.fireCalibroEvent(new CalibroManagerEvent(aEvent.getBuffer())));
	}

	public void addLogListener(LogReceiverInterface aListener) {
		addLogListener((com.telbetix.iotspi.moxa.listener.LogReceiverInterface) aListener::logForward);
	}
}
