package com.telbetix.iotspi.mqttmanager;

/**
 * Receives the text messages that arrive on the topics an MQTTManager listens on.
 */
public interface MQTTManagerListener {

	void messageReceived(String topic, String text);
}
