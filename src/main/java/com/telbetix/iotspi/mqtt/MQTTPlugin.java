/*
 * Bridges a connector to an MQTT broker through MQTTManager, in both directions. postInit reads
 * broker settings from the sez configuration and sorts each sub's TOPIC into a subscribed or a
 * writable map keyed by sub id. It then builds the manager with the subscribed topics and
 * registers this plugin as its listener. invoke publishes the input's MESSAGE to the writable
 * topic of the input's sub. messageReceived maps an incoming topic back to a sub id and fires an
 * event. postInit must run first, because invoke and unplug use mqttManager without checking it.
 */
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

//Message da SPI verso IoT
public class MQTTPlugin extends SPIIoTConnectorAdapter implements MQTTManagerListener{

	private MQTTManager mqttManager;
	
	/**
	 * Both maps go from sub id to topic, and each sub with a topic lands in exactly one of them.
	 */
	private Hashtable<String, String> writableTopics = new Hashtable<String, String>();
	private Hashtable<String, String> subscribedTopics = new Hashtable<String, String>();
	
	private String sezId;
	
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf){
		boolean result = false;
		if (aSez != null){
			sezId = aSez.getId();
			SezConfInterface sezConf = aSez.getConf();
			String brokerIP  = sezConf.getValue("BrokerIP");
			String brokerPort = sezConf.getValue("BrokerPort");
			String user = sezConf.getValue("User");
			// Missing credentials become empty strings, and MQTTManager skips authentication when
			// the user is empty.
			if (user == null){
				user = "";
			}
			String password = sezConf.getValue("Password");
			if(password == null){
				password = "";
			}
			ArrayList<SubInterface> subList = aConnectorConf.getSubList();
			// For each sub, the TOPIC entry gives the topic, and a later TOPIC entry overwrites an
			// earlier one. A MODE of SUB, in any case, marks it as subscribed, while any other or
			// missing MODE makes it writable. A sub without a TOPIC is dropped.
			for(SubInterface vSub : subList){
				ArrayList<Hashtable<String,String>> subConfTable = vSub.getConf().getConfTable();
				String topic = null;
				boolean subscribedTopic = false;
				for(Hashtable<String, String> ele : subConfTable){
					if (ele.get("Name").equalsIgnoreCase("TOPIC")){
						topic = ele.get("Value");
					}else if (ele.get("Name").equalsIgnoreCase("MODE")){
						if(ele.get("Value").equalsIgnoreCase("SUB")){
							subscribedTopic = true;
						}
					}
				}
				if(topic != null){
					if(subscribedTopic){
						subscribedTopics.put(vSub.getId(), topic);
					}else{
						writableTopics.put(vSub.getId(), topic);
					}
				}
			}
			// The array follows Hashtable iteration order, not sub order, and two subs with the
			// same topic put it in twice.
			String[] subscribedTopicsAsArray = new String[subscribedTopics.size()];
			int i = 0;
			for(String key : subscribedTopics.keySet()){
				subscribedTopicsAsArray[i] = subscribedTopics.get(key);
				i++;
			}
			mqttManager = new MQTTManager(sezId, subscribedTopicsAsArray, brokerIP, brokerPort, user, password);
			// Registering before init means the plugin already listens when the subscriptions,
			// started by the connect, deliver their first message.
			mqttManager.addMQTTManagerListener(this);
			mqttManager.init();
			// isOK is true with no subscribed topics even though no connection exists, so a
			// publish-only plugin initialises without touching the broker.
			result = mqttManager.isOK();
		}
		return result;
	}

	

	public IoTConnectorResponse invoke(IoTConnectorInput input){
		IoTConnectorResponse response = new IoTConnectorResponse();
		Set<String> keys = input.getKeys();
		// With no keys the message is empty, as with keys but no MESSAGE.
		String message = "";
		if (keys.size()>0){//Recuperiamo il messaggio da mandare verso MQTT
			message = input.getData("MESSAGE");
			if(message == null){
				message = "";
			}
		}
		// Only subs sorted as writable in postInit can publish. The outcome goes back only as text
		// in the response's MESSAGE entry.
		String topic = writableTopics.get(input.getSubId());
		if(topic != null){
			if(mqttManager.publishTextMessage(topic, message)){
				response.addData("MESSAGE", "MQTT message succesfully wrote on topic "+topic);
			}else{
				response.addData("MESSAGE", "Error writing MQTT message on topic "+topic);	
			}
		}else{
			response.addData("MESSAGE", "Error writing MQTT message: sub "+input.getSubId()+" doesn't contain a writable topic");
		}
		return response;
	}
	
	public boolean unplug(){
		mqttManager.disconnect();
		return true;
	}
	
	public boolean ping(){
		// False before postInit has built a manager; otherwise it mirrors isOK.
		if(mqttManager != null){
			if(mqttManager.isOK()){
				return true;
			}
		}
		return false;
	}


	@Override
	public void messageReceived(String topic, String text) {
		String vSubId = null;
		// The first sub whose topic matches, ignoring case, receives the event. If several subs
		// share a topic, which one wins depends on Hashtable iteration, and topics with no
		// matching sub are dropped.
		for (String sub : subscribedTopics.keySet()){
			if (topic.equalsIgnoreCase(subscribedTopics.get(sub))){
				vSubId = sub;
				break;
			}
		}
		if (vSubId != null){
			SPIIoTEvent event = new SPIIoTEvent(vSubId);
			event.setData("MESSAGE", text);		
			this.fireEventToTelbetix(event);		
		}
	}

}
