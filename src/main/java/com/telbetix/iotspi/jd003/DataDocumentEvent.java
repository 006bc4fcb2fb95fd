package com.telbetix.iotspi.jd003;

import org.dom4j.Document;

/**
 * Data document event transport information for DataDocument events
 *
 */
public class DataDocumentEvent {
	/**
	 * Stays null until setDataDocument is called, so the getter can return null.
	 */
	Document iDoc;
	
	public void setDataDocument (Document aDoc){
		iDoc=aDoc;
	}
	
	public Document getDataDocument (){
		return iDoc;
	}

}
