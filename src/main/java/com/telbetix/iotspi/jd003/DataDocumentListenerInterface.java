package com.telbetix.iotspi.jd003;

/**
 * Interface for DataDocument event listeners
 *
 */
public interface DataDocumentListenerInterface {
	/**
	 * The event's document may be null if it was never set.
	 */
	public abstract void menageEventDataDocument(DataDocumentEvent pDataEvent);
}
