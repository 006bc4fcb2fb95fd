/*
 * Holds one call's outcome: the HTTP status code, 0 until set, and the response parts, null until
 * set, both filled in by HttpPluginClient.call.
 */
package com.telbetix.iotspi.httpplugin.client;

public class HttpPluginResponse 
{
	int iStatusCode=0;
	String[] iResponsePartArr=null;
	
	public int getStatusCode() {
		return iStatusCode;
	}
	
	public void setStatusCode(int iStatusCode) {
		this.iStatusCode = iStatusCode;
	}
	
	public String[] getResponsePartArr() {
		return iResponsePartArr;
	}

	public void setResponsePartArr(String[] iResponsePartArr) {
		this.iResponsePartArr = iResponsePartArr;
	}
}
