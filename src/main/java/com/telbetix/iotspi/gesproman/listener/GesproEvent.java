/*
 * Holds one event: a structure name, a list of string-to-string maps and a creation time in epoch
 * milliseconds. The constructor sets the time itself, and every field can still be replaced
 * through its setter.
 */
package com.telbetix.iotspi.gesproman.listener;

import java.util.HashMap;
import java.util.LinkedList;

public class GesproEvent {

	//-------------------------------------------------------------
	//PROPRIETA'
	//-------------------------------------------------------------

	private long iTimestamp = 0;
	private String iStruttura = null;
	private LinkedList<HashMap<String, String>> iDatas = null;
	
	
	//-------------------------------------------------------------
	//COSTRUTTORI
	//-------------------------------------------------------------
	
	public GesproEvent(String aStruttura, LinkedList<HashMap<String, String>> aDatas){
		// The time is taken when the object is built, so it records creation unless setTimestamp
		// later overrides it.
		this.setTimestamp(System.currentTimeMillis());
		this.setStruttura(aStruttura);
		// The list reference is stored without copying, so later changes made by the caller show
		// through getDatas.
		this.setDatas(aDatas);
		
	}

	
	//-------------------------------------------------------------
	//METODI
	//-------------------------------------------------------------

	public long getTimestamp() {
		return iTimestamp;
	}
	
	public void setTimestamp(long aTimestamp) {
		iTimestamp = aTimestamp;
	}
	
	public String getStruttura() {
		return iStruttura;
	}
	public void setStruttura(String aStruttura) {
		iStruttura = aStruttura;
	}
	
	public LinkedList<HashMap<String, String>> getDatas() {
		return iDatas;
	}
	public void setDatas(LinkedList<HashMap<String, String>> aDatas) {
		iDatas = aDatas;
	}

}
