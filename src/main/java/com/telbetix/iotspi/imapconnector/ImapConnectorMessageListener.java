package com.telbetix.iotspi.imapconnector;

import javax.mail.event.MessageCountEvent;

/**
 * Receives the messages added to or removed from the folder an IMAP connector monitors, through
 * ImapConnectorMessageCountAdapter.
 */
public interface ImapConnectorMessageListener {

	public void messagesAdded(MessageCountEvent e);

	public void messagesRemoved(MessageCountEvent e);
}
