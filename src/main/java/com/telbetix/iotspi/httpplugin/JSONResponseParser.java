package com.telbetix.iotspi.httpplugin;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import net.minidev.json.JSONArray;

public class JSONResponseParser {
	
	public static String getVar(String jsonStr, String jsonPath) {
		String resp = null;
		try {
			// ALWAYS_RETURN_LIST makes every read return a list, even for a definite path, so the
			// result is a JSONArray.
			Configuration conf = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST);
			JSONArray ja = JsonPath.using(conf).parse(jsonStr).read(jsonPath);
			
			// the last match wins, no match gives an empty string
			resp = (ja.size() > 0 ? ja.get(ja.size()-1).toString() : "");
			
		} catch (Exception e) {
			// Any failure, such as malformed JSON or an invalid path, is only printed, and null is
			// returned. This differs from the empty string returned for no match.
			System.out.println(e.getMessage());
		}
		return resp;
	}
	
	public static void main(String[] args) {
		String jsonStr = ""; 
		String jsonPath = ""; 
		String res = "";
		
		jsonStr = "{ \"timestamp\": 1550483962572,  \"values\": [       {\"id\": \"TestRF.DEV1.VAR1\", \"v\": 56, \"q\": true, \"t\": 1550483958056 }, {\"id\": \"TestRF.DEV1.VAR1\", \"v\": 57, \"q\": true, \"t\": 1550483958057 }       ]}";
		// Both entries match the filter, so getVar returns "57", the value of the last one.
		jsonPath = "$.values[?(@.id == 'TestRF.DEV1.VAR1')].v";
		
		res = getVar(jsonStr, jsonPath);
		System.out.println("res1: " + res);
		
	}

}
