package com.telbetix.iotspi.imapconnector;

import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

/**
 * 
 * MessageCountListener implementation class for messages
 * added or removed by the IMAP Connector monitor
 *
 */
public class ImapConnectorMessageCountAdapter extends MessageCountAdapter {

	/**
	 * Constructor which will assign the listener from which listen to, if any
	 * @param aEventWaiter
	 */
	public ImapConnectorMessageCountAdapter(ImapConnectorMessageListener aEventWaiter) {
		super();
		// A null listener is accepted; both handlers then silently ignore every event instead of
		// throwing.
		iEventWaiter = aEventWaiter;
	}

	/**
	 * Method which will handle any message's events happened 
	 * on the IMAP Connectors monitor
	 */
	public void messagesAdded(MessageCountEvent e) {
		//By now this method will invoke the messagesAdded method
		//of the assigned listener.
		if(iEventWaiter != null) {
			iEventWaiter.messagesAdded(e);
		}
	}
	
	/**
	 * Overrides the adapter's empty default, which would otherwise discard removal notifications
	 * without reaching the listener.
	 */
	@Override
	public void messagesRemoved(MessageCountEvent e) {
		//By now this method will invoke the messagesRemoved method
		//of the assigned listener.
		if(iEventWaiter != null) {
			iEventWaiter.messagesRemoved(e);
		}
	}
	
	//Listener associated to the IMAP connector monitor
	ImapConnectorMessageListener iEventWaiter = null;
	
}
