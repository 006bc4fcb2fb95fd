package com.telbetix.iotspi.mqtt;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.mqttmanager.MQTTManager;
import com.telbetix.iotspi.mqttmanager.MQTTManagerListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

/**
 * The IoTConnector for interfacing Sme.UP and IoT.
 */
public class MQTTPlugin extends SPIIoTConnectorAdapter implements MQTTManagerListener {

	// MQTT manager
	private MQTTManager mqttManager;
	
	// the Sez Id 
	private String sezId;
	
	// whether the plugin has been initialized
	private boolean initialized;

	// the table with topic writable and the relative subId
	private Hashtable<String, String> writableTopics = new Hashtable<String, String>();

	// the table with topic subscribed and the relative subId
	private Hashtable<String, String> subscribedTopics = new Hashtable<String, String>();
	
	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf) {
		
		boolean result = false;
		
		// evaluate the writable topics and start the topic listening

		if (aSez != null) {
					
			sezId = aSez.getId();
			
			// reads the broker connection settings
			SezConfInterface sezConf = aSez.getConf();
			
			String brokerIP = sezConf.getValue("BrokerIP");
			String brokerPort = sezConf.getValue("BrokerPort");
			String user = sezConf.getValue("User");
			if (user == null) { user = ""; }
			String password = sezConf.getValue("Password");
			if (password == null) { password = ""; }
			
			ArrayList<SubInterface> subList = aConnectorConf.getSubList();
			String topic;
			boolean subscribedTopic;
			
			for (SubInterface vSub : subList) {
				ArrayList<Hashtable<String, String>> subConfTable = vSub.getConf().getConfTable();
				topic = null;
				subscribedTopic = false;
				for (Hashtable<String, String> ele : subConfTable) {
					// Entry names are matched case-insensitively, and a later TOPIC entry
					// overwrites an earlier one. A sub is subscribed only if MODE is SUB; any
					// other or missing MODE makes it writable.
					if (ele.get("Name").equalsIgnoreCase("TOPIC")) {
						topic = ele.get("Value");
					}
					else if (ele.get("Name").equalsIgnoreCase("MODE") &&
							ele.get("Value").equalsIgnoreCase("SUB")) {
						subscribedTopic = true;
					}
				}
				// Subs without a TOPIC entry are ignored, so they are neither published to nor
				// routed.
				if (topic != null) {
					if (subscribedTopic) {
						subscribedTopics.put(vSub.getId(), topic);
					}
					else {
						writableTopics.put(vSub.getId(), topic);
					}
				}
			}
			
			// Array order follows the Hashtable key iteration. Two subs sharing a topic put it in
			// twice.
			String[] subscribedTopicsAsArray = new String[subscribedTopics.size()];
			
			int i = 0;
			for (String key : subscribedTopics.keySet()) {
				subscribedTopicsAsArray[i] = subscribedTopics.get(key);
				i++;
			}
			
			mqttManager = new MQTTManager(sezId, subscribedTopicsAsArray, brokerIP, brokerPort, user, password);
			// Registered after construction so received messages reach messageReceived and become
			// events.
			mqttManager.addMQTTManagerListener(this);	
			
			initialized = true;
			result = true;
		}
				
		return result;
	}

	/**
	 * This method is called when Sme.UP discharge requests to IoT and manages the publication
	 * of the received message on the topic configured.
	 */
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		
		// the input of IoTConnector has only one key predefined (MESSAGE)
		// all input information are discharged into input.getData("MESSAGE")
		IoTConnectorResponse response = new IoTConnectorResponse();
				
		Set<String> keys = input.getKeys();
				
		// With no keys at all, or keys but no MESSAGE entry, the message is an empty string.
		String message = "";
		if (keys.size() > 0) {
			message = input.getData("MESSAGE");
			if (message == null) { message = ""; } 	
		}
		
		// Only writable subs are found here, so invoking a subscribed sub returns the error text
		// below.
		String topic = writableTopics.get(input.getSubId());
		if (topic != null) {
			if (mqttManager.publishTextMessage(topic, message)) {
				response.addData("MESSAGE", "MQTT message succesfully wrote on topic " + topic);
			}
			else {
				response.addData("MESSAGE", "Error writing MQTT message on topic " + topic);
			}
		}
		else {
			response.addData("MESSAGE", "Error writing MQTT message: sub " + input.getSubId() + " doesn't contain a writable topic");
		}

		return response;
	}

	/**
	 * This method is called when the plugin has to be unplugged.
	 */
	@Override
	public boolean unplug() {

		mqttManager.disconnect();
		
		return true;
	}

	@Override
	public boolean ping() {

		// This reflects only that postInit ran with a non-null sez, not the broker connection
		// state.
		if (initialized)
			return true;
		
		return false;
	}
	
	public void messageReceived(String topic, String text) {
			
		String vSubId = null;
		
		// Topics are compared case-insensitively. When several subs share a topic, the first one
		// in key order gets the event.
		for (String sub : subscribedTopics.keySet()) {
			if (topic.equalsIgnoreCase(subscribedTopics.get(sub))) {
				vSubId = sub;
				break;
			}			
		}
		
		// Messages on topics matching no subscribed sub are dropped.
		if (vSubId != null) {
			SPIIoTEvent event = new SPIIoTEvent(vSubId);
			event.setData("MESSAGE", text);
		
			fireEventToTelbetix(event);
		}
	}
	
}
