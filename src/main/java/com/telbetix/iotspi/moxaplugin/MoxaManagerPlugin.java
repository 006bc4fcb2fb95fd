/*
 * Connects a MoxaManager to the Telbetix connector framework. init registers this object as the
 * manager's event and log listener and configures it from the connector properties. After that,
 * invoke answers "*READ" requests by asking the manager for its current response. Buffers the
 * manager pushes through fireMoxaEvent are forwarded as SPIIoTEvents, and unplug hands shutdown to
 * the manager.
 */
package com.telbetix.iotspi.moxaplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.moxa.MoxaManager;
import com.telbetix.iotspi.moxa.listener.LogReceiverInterface;
import com.telbetix.iotspi.moxa.listener.MoxaManagerEvent;
import com.telbetix.iotspi.moxa.listener.MoxaManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class MoxaManagerPlugin extends SPIIoTConnectorAdapter implements MoxaManagerListener ,LogReceiverInterface {
	SezInterface iSez = null;
	private int debugMode;
	MoxaManager iManager = null;

	private ExecutorService iExecutor;
	
	public SezInterface getSez() {
        return iSez;
    }
	
	@Override
	public void fireMoxaEvent(MoxaManagerEvent aEvt) {
		// The event is tagged with the id of the first subscription, or null when there are none,
		// so only that one subscription is targeted.
		ArrayList<SubInterface> vSubList = getSubList();
        String vSubId = null;
        if (vSubList != null && vSubList.size() > 0) {
            vSubId = vSubList.get(0).getId();
        }
        SPIIoTEvent vEvt = new SPIIoTEvent(vSubId);     
        vEvt.setData("Buffer", aEvt.getBuffer());
        this.fireEventToTelbetix(vEvt);
	}

	@Override
	public boolean init(SezInterface aSez, IoTConnectorConf aConf) {	 
			boolean vRet = false;
			iSez = aSez;
			// the events go to the first subscription of the conf
			getSubList().addAll(aConf.getSubList());
			iManager = new MoxaManager();
			iManager.addMoxaManagerListener(this);
			iManager.addLogListener(this);
			// The property table is passed as a new HashMap. debugMode is only read from the
			// manager when its init succeeds, so after a failed init it keeps its default of 0.
			if (iManager.init(new HashMap<>(aConf.getPropertyTable()))) {
				debugMode = iManager.getDebugMode();
				vRet = true;
			}
			return vRet;
	 }

	
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		IoTConnectorResponse output = new IoTConnectorResponse();
		String stringa = input.getData("STRINGA");

		// Logging happens only when debugMode is exactly 1, the value the manager reported at
		// init.
		if (debugMode == 1) {
			log(1, "Richiesta ricevuta: " + stringa);
		}
		
		if ("*READ".equals(stringa)) {
			if (debugMode==1) {
				log(1, "Avvio lettura....");
			}			
			String vResponse = iManager.getResponse();
			if (debugMode==1) {
				log(1, "Richiesta effettuata. Valore:" + vResponse);
			}
			// Any response containing "NoData" goes back under the "*Error" key. Everything else
			// is returned under "STRINGAOUT".
			if (vResponse.contains("NoData")) {
				output.addData("*Error", vResponse);
			}else {
				output.addData("STRINGAOUT", vResponse);
			}
		}else {
			output.addData("*Error", "Comando non ricnosciuto");
		}
		return output;
	}
	
	@Override
	public boolean ping() { return iManager != null;}
	
	@Override
	public boolean unplug() {
		if (iExecutor != null) {
			iExecutor.shutdownNow();
		}
		// closes the port and stops the reading thread, which would otherwise reopen it
		return iManager.unplug();
	}
	
	/**
	 * Arguments are read as name/value pairs, with only the values at odd indexes used, so at
	 * least 24 arguments are needed. For example, args[1] is the port and args[23] is the debug
	 * mode.
	 */
	public static void main(String[] args) {
		
		IoTConnectorConf vConf =new IoTConnectorConf();
		vConf.addData("Porta", args[1]);
	
		vConf.addData("Baud", args[3]);
		vConf.addData("DataBit", args[5]);
		vConf.addData("BitStop", args[7]);
		vConf.addData("Parity", args[9]);
		vConf.addData("FlowControl", args[11]);
		vConf.addData("TipoLettura",args[13]);
		vConf.addData("Comando", args[15]);
		vConf.addData("Delay", args[17]);
		vConf.addData("PosDec", args[19]);
		vConf.addData("LungStr", args[21]);
		vConf.addData("DebugMode", args[23]);
		MoxaManagerPlugin vPlugin = new MoxaManagerPlugin();
		IoTConnectorInput input = new IoTConnectorInput();
		input.addData("STRINGA", "*READ");
		// init gets a null SezInterface, so log(String) prints nothing here. Only the ten
		// responses from the loop reach the console.
		if (vPlugin.init(null, vConf)) {
		      for (int i = 0; i < 10; i++) {         
		    	  IoTConnectorResponse output = vPlugin.invoke(input);
		    	  for (String vKey : output.getKeys()) {
		    		  System.out.println(vKey + ": " + output.getData(vKey));
		    	  }
		      }
		} else {
		  System.out.println("Plugin non inizializzato.");
		}

	}
	
	public void log(String aText) {
		// Without a SezInterface, messages are dropped. This includes the messages the manager
		// forwards through logForward.
		if (iSez != null) {
			iSez.log(aText);
		}
	}

	@Override
	public void logForward(String aText) {
		log(aText);	
	}
	
}
