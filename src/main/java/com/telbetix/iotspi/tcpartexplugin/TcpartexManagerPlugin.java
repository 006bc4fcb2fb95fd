/*
 * Connects a socket-based manager to the IoT connector framework. postInit creates the manager,
 * registers this object as its event and log listener, and initialises it with a copy of the
 * connector configuration. Manager events are forwarded as SPIIoTEvents carrying the buffer under
 * "STRINGA". invoke answers "*READ" requests with the value from getPeso under "STRINGAOUT".
 * unplug tears the socket down.
 */
package com.telbetix.iotspi.tcpartexplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.tcpartex.TcpartexManager;
import com.telbetix.iotspi.tcpartex.listener.LogReceiverInterface;
import com.telbetix.iotspi.tcpartex.listener.TcpartexManagerEvent;
import com.telbetix.iotspi.tcpartex.listener.TcpartexManagerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class TcpartexManagerPlugin extends SPIIoTConnectorAdapter implements TcpartexManagerListener, LogReceiverInterface {

	SezInterface iSez = null;
	TcpartexManager iManager = null;
	private ExecutorService iExecutor;
	
	public static void main(String[] argv) {
		IoTConnectorConf vConf = new IoTConnectorConf();
		// The first command-line argument becomes the "Port" entry, so running without arguments
		// fails here.
		vConf.addData("Port", argv[0]);
		TcpartexManagerPlugin vPlugin = new TcpartexManagerPlugin();
		// Richiesta di lettura
		IoTConnectorInput input = new IoTConnectorInput();
		input.addData("STRINGA", "*READ");
		if (vPlugin.init(null, vConf)) System.out.println("Plugin avviato");
	}
	
	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
		boolean vRet = false;
		this.iSez = aSez;
		
		this.iManager = new TcpartexManager();
		this.iManager.addTcpartexManagerListener(this);
		this.iManager.addLogListener(this);
		try {
			// A copy of the property table is passed. An IOException from init is printed and
			// makes postInit report failure.
			if (this.iManager.init(new HashMap<>(aConf.getPropertyTable()))) {
				vRet = true;
				System.out.println("Listener avviato correttamente.");
			}
		} catch (IOException e) {
			vRet = false;
			e.printStackTrace();
		}
		return vRet;
	}

	@Override
	public void fireTcpartexEvent(TcpartexManagerEvent aEvt) {
		ArrayList<SubInterface> vSubList = getSubList();
		String vSubId = null;
		// Only the first subscriber's id is used. With no subscribers the event is built with a
		// null id.
		if (vSubList != null && vSubList.size()  > 0) vSubId = vSubList.get(0).getId();
		SPIIoTEvent vEvt = new SPIIoTEvent(vSubId);
		vEvt.setData("STRINGA", aEvt.getBuffer());
		fireEventToTelbetix(vEvt);
	}

	@Override
	public SezInterface getSez() {
		return this.iSez;
	}
	
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		IoTConnectorResponse output = new IoTConnectorResponse();
		String stringa = input.getData("STRINGA");
		String vResponse = null;
		
		// Only "*READ" triggers a read. Any other command returns a response whose "STRINGAOUT" is
		// null.
		if (stringa.equals("*READ")) {
			log(1,"Avvio lettura....");
			vResponse = this.iManager.getPeso();
		}
		
	    log(1,"Richiesta effettuata. Valore:"+vResponse);
		
		output.addData("STRINGAOUT", vResponse);
		
		return output;
		
	}

	@Override
	public boolean ping() {
		// True as soon as postInit has created the manager, even if its init failed.
		return (this.iManager != null);
	}

	@Override
	public boolean unplug() {
		boolean vRet = false;
		if (this.iExecutor != null) this.iExecutor.shutdownNow();
		// The result comes only from destroySocket, so it is false when no manager was created.
		if (this.iManager != null) vRet = this.iManager.destroySocket();
		return vRet;	
	}
	
	@Override
	public void log(String aText) {
		// Messages are dropped until postInit has stored a Sez, as when main passes null.
		if (this.iSez != null) this.iSez.log(aText);
		
	}

	@Override
	public void logForward(String aText) {
		log(aText);		
	}

}
