package com.telbetix.iotspi.kepwareplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Per-subscription lookup between configured "Name" and "Ind" values, plus the "Ret" list keyed by
 * "Ind".
 */
public class KepSub {
	private HashMap<String, String> ci = new HashMap<String, String>(); // "Nome" - "Ind"
	private HashMap<String, String> ic = new HashMap<String, String>(); // "Ind" - "Nome"
	private HashMap<String, String> re = new HashMap<String, String>(); // "Ind" - "RET"
	
	public String getInd(String varName){
		return ci.get(varName);
	}
	
	/**
	 * Checks the name keys, so pass a "Name" here, not an "Ind".
	 */
	public boolean containsInd(String varName){
		return ci.containsKey(varName);
	}
	
	public String getName(String varInd){
		return ic.get(varInd);
	}
	
	public String getRet(String varInd){
		return re.get(varInd);
	}
	
	/**
	 * Checks the "Ind" keys, so pass an "Ind" here.
	 */
	public boolean containsName(String varInd){
		return ic.containsKey(varInd);
	}
	
	public void setConf(SubConfInterface vSubConf){
		ArrayList<Hashtable<String,String>> subConfTable = vSubConf.getConfTable();
		Hashtable<String,String> ele;
		for (Iterator<Hashtable<String,String>> it = subConfTable.iterator(); it.hasNext();) {
			ele = it.next();
			ci.put(ele.get("Name"),ele.get("Ind"));
			ic.put(ele.get("Ind"), ele.get("Name"));
				String retst = ele.get("Ret");
				// Only non-empty "Ret" values are stored, so getRet returns null for such rows. A
				// repeated Name or Ind overwrites the earlier row.
				if(retst.length() != 0){
					re.put(ele.get("Ind"),ele.get("Ret"));
				}
		}
	}
	
}
