/*
 * Keeps a two-way lookup between variable names and Ind codes, plus an optional Ret value per Ind,
 * all filled by setConf from a subscription configuration table. Lookups return null until setConf
 * runs, and repeated setConf calls only add or overwrite entries, never clear them.
 */
package com.telbetix.iotspi.kepwareplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class KepSub {
	private HashMap<String, String> nameToInd = new HashMap<String, String>(); // "Nome" - "Ind"
	private HashMap<String, String> indToName = new HashMap<String, String>(); // "Ind" - "Nome"
	private HashMap<String, String> indToRet = new HashMap<String, String>(); // "Ind" - "RET"
	
	public String getInd(String varName){
		return nameToInd.get(varName);
	}
	
	/**
	 * Looks up the name-keyed map, so it tells whether a given name has an Ind.
	 */
	public boolean containsInd(String varName){
		return nameToInd.containsKey(varName);
	}
	
	public String getName(String varInd){
		return indToName.get(varInd);
	}
	
	public String getRet(String varInd){
		return indToRet.get(varInd);
	}
	
	/**
	 * Looks up the Ind-keyed map, so it tells whether a given Ind maps back to a name.
	 */
	public boolean containsName(String varInd){
		return indToName.containsKey(varInd);
	}
	
	public void setConf(SubConfInterface vSubConf){
		ArrayList<Hashtable<String,String>> subConfTable = vSubConf.getConfTable();
		Hashtable<String,String> ele;
		for (Iterator<Hashtable<String,String>> it = subConfTable.iterator(); it.hasNext();) {
			ele = it.next();
			// A later row reusing a Name or Ind overwrites the earlier mapping, so rows (A,1) then
			// (B,1) leave getInd("A") as "1" but getName("1") as "B".
			nameToInd.put(ele.get("Name"),ele.get("Ind"));
			indToName.put(ele.get("Ind"), ele.get("Name"));
				String retst = ele.get("Ret");
				// An empty Ret adds no entry, so getRet returns null for that Ind.
				if(retst.length() != 0){
					indToRet.put(ele.get("Ind"),ele.get("Ret"));
				}
		}
	}
	
}
