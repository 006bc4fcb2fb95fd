/*
 * Each publish gets its own listener holding the topic, the text and a user-context tag; failures
 * are always printed, successes only when the token carries the same context.
 */
package com.telbetix.iotspi.mqttmanager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Logs whether a message published on the shared client was delivered.
 */
public class MessageActionListener implements IMqttActionListener {

	protected String topic;
	protected String messageText;
	protected String userContext;

	public MessageActionListener(String topic, String messageText, String userContext) {
		this.topic = topic;
		this.messageText = messageText;
		this.userContext = userContext;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		// The context check skips tokens from other actions that reach this listener, so a success
		// for a different message prints nothing.
		if (asyncActionToken != null && userContext.equals(asyncActionToken.getUserContext())) {
			System.out.println(String.format("Messaggio '%s' consegnato sul topic %s", messageText, topic));
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		System.out.println(String.format("Messaggio '%s' NON consegnato sul topic %s: %s", messageText, topic,
				exception != null ? exception.getMessage() : ""));
	}
}
