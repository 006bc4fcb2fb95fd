/*
 * Connects a caliper manager to the connector host. postInit registers this plugin as the event
 * and log listener of a new CalibroManager, then initialises it from the configuration properties.
 * invoke answers "*READ" requests by pulling a reading from the manager. fireCalibroEvent forwards
 * buffers pushed by the manager to the server as events. unplug stops the executor and releases
 * the manager.
 */
package com.telbetix.iotspi.mitutotyo;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.mitutoyo.CalibroManager;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerEvent;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerListener;
import com.telbetix.iotspi.mitutoyo.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalibroManagerPlugin extends SPIIoTConnectorAdapter implements CalibroManagerListener, LogReceiverInterface {
	
	/**
	 * Stays null until postInit runs, so ping is false before that and invoke must not be called
	 * earlier.
	 */
	CalibroManager iManager = null;
	
	/**
	 * Created only when the manager initialises successfully, which is why unplug checks it for
	 * null.
	 */
	private ExecutorService iExecutor;
	
	public void fireCalibroEvent(CalibroManagerEvent aEvt) {

		// recupero sottoscrizione
		String vSubId = null;
		ArrayList<SubInterface> vSubList = super.getSubList();

		if (vSubList != null && vSubList.size() > 0) {
			// Only the first subscription is used; with an empty or null list the event carries a
			// null subscription id.
			vSubId = vSubList.get(0).getId();
		}
		// creo evento da passare al server
		long timestamp = System.currentTimeMillis();

		SPIIoTEvent vSPIEvt = new SPIIoTEvent(vSubId, timestamp, 1);

		String vBuffer = aEvt.getBuffer();
		
		vSPIEvt.setData("CalibroText", vBuffer);

		// passo evento al server
		fireEventToTelbetix(vSPIEvt);
			

	}
	
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
		
		boolean vRet = false;

		// recupero l'elenco delle sottoscrizioni
		getSubList().addAll(aConf.getSubList());
		
		// creo oggetto manager
		iManager = new CalibroManager();
		// Listeners are added before init, so events and log lines raised during initialisation
		// already reach this plugin.
		iManager.addCalibroManagerListener(this);
		iManager.addLogListener(this);
		// Hands init a copy of the configuration properties in a new HashMap; postInit returns
		// true only when this init succeeds.
		if (iManager.init(new HashMap<String, String>(aConf.getPropertyTable()))) {			
			iExecutor = Executors.newCachedThreadPool();
			vRet = true;							
		}						

		return vRet;
	}

	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		IoTConnectorResponse output = new IoTConnectorResponse();
		
		// gestisco la richiesta in ingresso
		String misura = input.getData("STRINGA");
		log("Richiesta ricevuta: " + misura);
		
		// in base al tipo di richiesta agisco sul calibro
		if ("*READ".equals(misura)) {
		
			log("Richiesta di lettura. Avvio lettura....");
			// Any STRINGA value other than "*READ", including null, skips this and returns an
			// empty response.
			String vResponse = iManager.mandaRisp();
			// compongo l'uscita
			if(vResponse != null) {
				output.addData("STRINGAOUT", vResponse);		
			} else {
				output.addData("STRINGAOUT", "NO DATA");
			}
			log("Risposta su invoke(): " + vResponse);
		}
		
		return output;
	}

	
	public boolean ping() {
		return (iManager != null);
	}

	public boolean unplug() {	
		
		if (iExecutor != null) {
			iExecutor.shutdownNow();
		}
		// With no manager there is nothing to release, so unplug reports success.
		return (iManager == null || iManager.unplug());
	}
	
	public static void main(String[] args) {
		
		IoTConnectorConf vConf = new IoTConnectorConf();
		
		// gli argomenti sono coppie nome/valore: si leggono solo i valori
		vConf.addData("Porta", args[1]);
		// Values sit at odd indexes 1 to 21, so at least 22 arguments are required or this throws.
		vConf.addData("Baud", args[3]);
		vConf.addData("DataBit", args[5]);
		vConf.addData("BitStop", args[7]);
		vConf.addData("Parity", args[9]);
		vConf.addData("FlowControl", args[11]);
		vConf.addData("TipoLettura", args[13]);
		vConf.addData("Comando", args[15]);
		vConf.addData("Delay", args[17]);
		vConf.addData("PosDec", args[19]);
		vConf.addData("LungStr", args[21]);
		
		CalibroManagerPlugin vPlugin = new CalibroManagerPlugin();
		
		IoTConnectorInput input = new IoTConnectorInput();
		input.addData("STRINGA", "*READ");
		
		
		if (vPlugin.init(null, vConf)) {		
			
			// Polls every two seconds with no exit; the response is discarded, so readings show
			// only through the logs.
			while(true) {
				
				try {
				    Thread.sleep(2000);
				} catch (Exception e) { System.out.println(e.getMessage()); }			
				
				vPlugin.invoke(input);
			}
		} 
		else {
			System.out.println("Plugin non inizializzato.");
		}		
		
	}

	@Override
	public void log(String aText) {
		// Falls back to standard output when no section is set, as in main, which passes a null
		// section.
		if(getSez() != null) {
			getSez().log(aText);
		} else {
			System.out.println(aText);
		}
		
	}

	@Override
	public void logForward(String aText) {
		log(aText);		
	}

}
