/*
 * Wraps the Paho MQTT client for text messaging over one broker. When topics are given, init opens
 * a long-lived asynchronous connection. Its completion arrives in onSuccess, tagged with
 * CONNECT_CONTEXT, which then subscribes every non-empty topic at QoS 2. Arriving payloads are
 * decoded as UTF-8 and passed to each registered MQTTManagerListener. publishTextMessage reuses
 * that connection when it is up and otherwise opens a blocking client for the single message. This
 * class serves as callback and action listener for the shared client, so connect and subscribe
 * acks both pass through onSuccess. main is a standalone demo that subscribes to two topics and
 * publishes to them.
 */
package com.telbetix.iotspi.mqttmanager;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTManager implements MqttCallback, IMqttActionListener{

	public static final String ENCODING = "UTF-8";
	/**
	 * QoS 2 is MQTT's exactly-once delivery level, used both for subscriptions and by the
	 * MqttMessage default here.
	 */
	public static final int QUALITY_OF_SERVICE=2;
	private static final String CONNECT_CONTEXT = "Connect";
	
    protected String name;
    protected String[] listenedTopics;
    protected String clientId;
    protected MqttAsyncClient subscribedClient;
    protected MemoryPersistence memoryPersistence;
    /**
     * Each subscribe overwrites subscribeToken, so it holds only the token of the last topic
     * subscribed.
     */
    protected IMqttToken connectToken, subscribeToken;
   	private String user;
	private String password;
	private String brokerIP;
	private String brokerPort;
    private String serverURI;   
    
    List<MQTTManagerListener> managerListeners = new LinkedList<MQTTManagerListener>();

    public MQTTManager(String name, String[] listenedTopics, String brokerIP, String brokerPort, String user, String password) {
        this.name = name;
        this.listenedTopics = listenedTopics;
        this.brokerIP = brokerIP;
        this.brokerPort = brokerPort;
        this.user = user;
        this.password = password;   
        this.serverURI = (this.brokerIP.contains("://")?"":"tcp://")+this.brokerIP+":"+this.brokerPort;
    }
    
    public boolean init(){
    	// With no topics nothing connects here, and publishing falls back to short-lived clients.
    	if (listenedTopics.length>0){
    		return connectSubscribedClient();
    	}else{
    		return true;
    	}
    }
    
    public void addMQTTManagerListener(MQTTManagerListener listener){
    	this.managerListeners.add(listener);
    }
    public void removeMQTTManagerListener(MQTTManagerListener listener){
    	this.managerListeners.remove(listener);
    }
	
	public boolean connectSubscribedClient(){
		boolean result = false;
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            // The password is sent only together with a non-empty user name.
            if (user != null && user.length()>0){
                options.setUserName(user);
                options.setPassword(password.toCharArray());           	
            }
			this.memoryPersistence = new MemoryPersistence();
            this.clientId = MqttAsyncClient.generateClientId();
            this.subscribedClient = new MqttAsyncClient(this.serverURI, this.clientId, this.memoryPersistence);
            this.subscribedClient.setCallback(this);
			this.connectToken = this.subscribedClient.connect(options, CONNECT_CONTEXT, this);
			// Blocks until the connect finishes, and a failed connect throws MqttException, which
			// is caught so the method returns false. True means connected only, because the
			// subscriptions are started asynchronously from onSuccess.
			this.connectToken.waitForCompletion();
			if (this.subscribedClient.isConnected()){
				result = true;
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    public boolean isConnected(){
        if(subscribedClient != null){
        	if (this.subscribedClient.isConnected()){
        		return true;
        	}
        }
		return false;
    }
    
    public boolean isOK(){
    	// A manager with no topics reports OK without any connection, since it never opens one.
    	if (this.listenedTopics.length > 0){
    		return isConnected();
    	}else{
    		return true;
    	}
    }

	@Override
	public void connectionLost(Throwable cause) {
		cause.printStackTrace();
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		// Subscribe tokens also report here because they use this listener. Only the connect,
		// known by its user context (connectToken may not be assigned yet), starts the
		// subscriptions, which avoids subscribing again on each subscribe ack.
		if(CONNECT_CONTEXT.equals(asyncActionToken.getUserContext())){
			System.out.println("Connesso con successo");
			try {
				for(String topic : listenedTopics){
					// Null and empty topic entries are skipped instead of being passed to
					// subscribe.
					if(topic != null){
						if(topic.length() > 0){
							this.subscribeToken = subscribedClient.subscribe(topic, QUALITY_OF_SERVICE, null, this);
						}
					}
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		exception.printStackTrace();
	}
	
    public boolean publishTextMessage(String topic, String messageText){
    	// True means no encoding or client exception was thrown. On the shared connection this
    	// happens when the publish is handed off, before delivery; the per-message outcome goes to
    	// the MessageActionListener.
    	boolean result = false;
		try {
    		byte[] bytesMessage = messageText.getBytes(ENCODING);
			MqttMessage message = new MqttMessage(bytesMessage);
			String userContext = "ListeningMessage";
			MessageActionListener actionListener = new MessageActionListener(topic, messageText, userContext);
			if (isConnected()){
				this.subscribedClient.publish(topic, message, userContext, actionListener);
			}else{
				// no subscribed connection: publish through a short-lived client
				MqttConnectOptions options = new MqttConnectOptions();
	            if (user != null && user.length()>0){
	                options.setUserName(user);
	                options.setPassword(password.toCharArray());           	
	            }
	            // The temporary client gets a fresh generated id and memory persistence, so it
	            // never clashes with the subscribing client's session.
	            MqttClient mqttClient = new MqttClient(this.serverURI, MqttAsyncClient.generateClientId(), new MemoryPersistence());
	            try {
	                mqttClient.connect(options);
	                mqttClient.publish(topic, message);
	            } finally {
	                // released also when the connect or the publish fails
	                if (mqttClient.isConnected()) {
	                    mqttClient.disconnect();
	                }
	                mqttClient.close();
	            }
			}
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    @Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
    	// Decoded with the same UTF-8 encoding that publishTextMessage uses to encode.
    	String messageText = new String(message.getPayload(), ENCODING);
		System.out.println(String.format("%s received %s: %s", this.name, topic, messageText));
		// Listeners are called in registration order on the client's callback thread.
		for (MQTTManagerListener listener : this.managerListeners){
			listener.messageReceived(topic, messageText);
		}
	}
    
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}
	
	public void disconnect(){
		// Returns early when no subscribing client was ever created, as with no topics.
		if (subscribedClient == null){
			return;
		}
		try{
			subscribedClient.disconnect();
		}catch(MqttException e){
			e.printStackTrace();
		}
	}

	public static void main(String[] args){
		String address = "127.0.0.1";
		if (args.length>=1){
			address = args[0];
		}
		String port = "1883";
		if (args.length>=2){
			port = args[1];
		}
		String user = "";
		if (args.length>=3){
			user = args[2];
		}
		String password = "";
		if (args.length>=4){
			password = args[3];
		}
		MQTTManager manager1 = new MQTTManager("DMP", new String[]{"SU1", "SU2"}, address, port, user, password);
		manager1.init();
		MQTTManagerListener listener = new MQTTManagerListener() {
			@Override
			public void messageReceived(String topic, String text) {
				System.out.println("Ricevuto:"+text+" su topic "+topic);
			}
		};
		manager1.addMQTTManagerListener(listener);
		// Polls once a second until the subscribing connection is up and its topics are subscribed
		// (the subscriptions start after the connect completes), then publishes to the demo's own topics.
		while(!manager1.isConnected() || manager1.subscribeToken == null || !manager1.subscribeToken.isComplete()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The demo publishes to its own subscribed topics, so the listener should print both
		// messages back.
		manager1.publishTextMessage("SU1", "Messaggio ad SU1");
		manager1.publishTextMessage("SU2", "Messaggio ad SU2");
	}

}
