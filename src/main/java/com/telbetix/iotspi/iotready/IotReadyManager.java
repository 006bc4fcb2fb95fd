/*
 * Connects to a device REST API using OAuth client credentials and relays pushed device data to
 * listeners. init stores endpoint and credential settings from a map and fetches a token at once,
 * so it must run before sendGet or sendPost, which otherwise build URLs from null fields. Both
 * request methods build a device URL through getSeparator and getUrlFromTag with the current token
 * in the query string; on HTTP 401 they fetch a new token and return null, leaving any retry to
 * the caller. manageRequest flattens a JSON body posted to a servlet into "key=value;" text and
 * hands it to listeners through forwardEvent. log sends messages to registered log receivers, or
 * to standard output when there are none.
 */
package com.telbetix.iotspi.iotready;

import com.telbetix.iotspi.iotready.listener.IotReadyEvent;
import com.telbetix.iotspi.iotready.listener.IotReadyManagerListener;
import com.telbetix.iotspi.iotready.listener.LogReceiverInterface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IotReadyManager {

	/**
	 * getUrlFromTag joins apiUrl directly with "devices/" or "products/", so any trailing slash
	 * must already be part of the configured value.
	 */
	private String authUrl;
	private String apiUrl;
	/**
	 * Set by getOAuthToken in init and replaced after a 401 reply; it travels in every device URL
	 * as the access_token query parameter.
	 */
	private String token;
	private String client_id;
	private String client_secret;
	/**
	 * When non-empty, device URLs take the product-scoped path "products/<id>/devices/".
	 */
	private String product_id;

	/**
	 * Plain unsynchronized lists; the getters return these live lists, so callers can change them
	 * directly.
	 */
	private ArrayList<IotReadyManagerListener> iListenerList = new ArrayList<IotReadyManagerListener>();
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();
	
	/* ==================================================================================================== */
	/*										GESTIONE LISTENER 									*/
	/* ==================================================================================================== */
	public ArrayList<IotReadyManagerListener> getListenerList() {

		return iListenerList;
	}

	/**
	 * Il metodo aggiunge un listener ai listeners.
	 *
	 * @param aListener
	 *            Il nuovo listener.
	 */
	public void addIotReadyManagerListener(IotReadyManagerListener aListener) {

		getListenerList().add(aListener);

	}

	/* ==================================================================================================== */
	/*										GESTIONE LISTENER LOGGER 									*/
	/* ==================================================================================================== */
	public ArrayList<LogReceiverInterface> getLogListenerList() {

		return iLoggerList;
	}

	/**
	 * Il metodo aggiunge un listener ai listeners.
	 *
	 * @param aListener
	 *            Il nuovo listener.
	 */
	public void addLogListener(LogReceiverInterface aListener) {

		getLogListenerList().add(aListener);
	}

	/**
	 * Listeners run in registration order on the caller's thread; an exception from one listener
	 * stops delivery to the listeners after it.
	 */
	public void forwardEvent(IotReadyEvent aEvent) {

		ArrayList<IotReadyManagerListener> vList = getListenerList();
		Iterator<IotReadyManagerListener> vIterator = vList.iterator();
		while (vIterator.hasNext()) {
			IotReadyManagerListener vIoTManagerListener = vIterator.next();
			vIoTManagerListener.fireIotReadyEvent(aEvent);
		}
	}

	public boolean closeServer() {
		return true;
	}
	/**
	 * Keys missing from the map leave their fields null; a failed token request makes init throw,
	 * and whenever it returns it returns true.
	 */
	public boolean init(HashMap<String, String> mappa) throws Exception {
		
		log("Inizializzazione metodo init...");
		authUrl = mappa.get("authUrl");
		apiUrl = mappa.get("appUrl");
		client_id = mappa.get("client_id");
		client_secret = mappa.get("client_secret");
		product_id = mappa.get("product_id");
		token = getOAuthToken();
		return true;
	}
	public void manageRequest( HttpServletRequest servletRequest, HttpServletResponse servletResponse){
		
		String strRet="";
		try {
			// Read the request body
			InputStreamReader isr = new InputStreamReader(servletRequest.getInputStream(), "utf-8");
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			StringBuilder b = new StringBuilder();
			while ((line = br.readLine()) != null) {
				// readLine strips line ends, so a newline is added back; JSON parsing ignores it.
				b.append(line + "\n");
			}
			// Transforms the request to string
			JSONObject obj = new JSONObject(b.toString());


			// Pairs come out in JSONObject key order, which need not match the order in the body.
			Iterator<String> keys = obj.keys();
			String key = null;

			String valore = null;
			while (keys.hasNext()) {
				key = keys.next();
				// numbers and booleans are taken as their text
				valore = String.valueOf(obj.get(key));
				// Example: body {"temp":21,"on":true} builds "temp=21;on=true;", and the last
				// semicolon is cut off before the event is sent.
				strRet = strRet + key + "=" + valore + ";";
			}
			// An empty JSON object raises no event, but "OK" is still written back.
			if (strRet.length()>0) {
				forwardEvent(new IotReadyEvent(strRet.substring(0,strRet.length()-1)));
			}
			String response = "OK";
			OutputStream os = servletResponse.getOutputStream();
			os.write(response.getBytes());
			os.close();
		} catch (IOException e) {
			log("Exception managing http request: " + e.getMessage());
		}

	}
	
	/**
	 * Returns one entry keyed by id, separator and name; a 401 returns null after a token refresh,
	 * and other error codes make getInputStream throw IOException.
	 */
	public HashMap<String,String> sendGet(String param) throws Exception {
		
		HashMap<String,String> response = new HashMap<String, String>();
		
		String sep = getSeparator(param);
		
		String urlString = getUrlFromTag(param,sep);
		
		URL urlGet = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) urlGet.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		int responseCode = con.getResponseCode();
		// the query string carries the access token, so it is left out of the log
		log("Sending get request : " + urlGet.getProtocol() + "://" + urlGet.getAuthority() + urlGet.getPath());
		log("Response code : " + responseCode);

		if (responseCode == 401){ //unauthorized
			token = getOAuthToken();
			return null;
		}


		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String output;
		StringBuffer responseBuffer = new StringBuffer();
		while ((output = in.readLine()) != null) {
			responseBuffer.append(output);
		}
		in.close();

		String jsonStr = responseBuffer.toString();

		try {
		JSONObject jsonObj = new JSONObject(jsonStr);	
		// Example: tag "abc/temp" with reply {"id":"abc","name":"temp","result":"21"} gives key
		// "abc/temp" and value "21"; a missing field leaves the map empty.
		response.put(jsonObj.getString("id") + sep + jsonObj.getString("name"), jsonObj.getString("result"));
		}
		catch (Exception e1) {
			log("Errore: "+e1.toString());
			e1.printStackTrace();
			}
		
		// Callers can recognise a reply without the expected fields by the "*Error" key.
		if (response.size() == 0) response.put("*Error", "NO DATA");
		return response;
	}
	
	/**
	 * Any "/" in the tag selects "/"; otherwise "." is returned, even for a tag with no separator,
	 * such as "dev1".
	 */
	public String getSeparator(String tag) {
		// default separator when not specified
		
		return (tag.indexOf("/") > -1 ) ? "/" : ".";
	}
	
	public String getUrlFromTag(String tag, String sep){
		
		String baseUrl="";
		if (product_id != null && !product_id.isEmpty()) {
			baseUrl = apiUrl + "products/" + product_id + "/devices/";
		} else {
			baseUrl = apiUrl + "devices/";
		}
		String urlString = "";
		
		int iSep = tag.indexOf(sep);
		
		// The separator must be neither the first nor the last character: "dev1.temp" gives
		// ".../devices/dev1/temp?access_token=...", while "dev1/" or "/temp" is used whole as a
		// device id. With several separators only the first one splits, so "a/b/c" gives device
		// "a" and variable "b/c".
		if (iSep > 0 && iSep + 1 < tag.length()) { //format <id>/<chiave> or <id>.<chiave>
			String idDev = tag.substring(0, iSep);
			String idVar = iSep + 1 <= tag.length() ? tag.substring(iSep + 1) : "";
			urlString = baseUrl + idDev + "/" + idVar + "?access_token=" + token;
		}
		else {
			// just the id passed as tag
			urlString = baseUrl + tag + "?access_token=" + token;
		}
		return 	urlString;
	}
	
	/**
	 * Posts the value as the "args" string; String.valueOf turns a null value into the text
	 * "null".
	 */
	public String sendPost(String tag,String valore) throws Exception {
		
		String sep = getSeparator(tag);
		String urlString = getUrlFromTag(tag,sep);
		URL urlPost = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) urlPost.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		
		// JSONObject.quote escapes quotes and control characters, so the value cannot break the
		// JSON body.
		String urlParameters = "{\"args\": " + JSONObject.quote(String.valueOf(valore)) + "}";  
		
		con.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
		
		// Send the request:
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		con.getOutputStream().write(urlParameters.getBytes("UTF8"));
		
		wr.flush();
		wr.close();

		// Get response:
		int responseCode = con.getResponseCode();
		// the query string carries the access token, so it is left out of the log
		log("Sending get request : " + urlPost.getProtocol() + "://" + urlPost.getAuthority() + urlPost.getPath());
		log("Response code : " + responseCode);
		log("Response: " + con.getResponseMessage());

		// As in sendGet, the caller must repeat the call after a null result, since the token is
		// refreshed here.
		if (responseCode == 401){ //unauthorized
			token = getOAuthToken();
			return null;
		}


		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String output;
		StringBuffer responseBuf = new StringBuffer();
		while ((output = in.readLine()) != null) {
			responseBuf.append(output);
		}
		in.close();

		log(responseBuf.toString());
		
		String strTmp = responseBuf.toString();
		
		// The buffer's text is never null; only an empty body is replaced by "NO DATA".
		if (strTmp == null || strTmp.length() == 0) {
			strTmp = "NO DATA";
		}
		return strTmp;
	}

	/**
	 * Client-credentials grant: client_id and client_secret go Base64-encoded in a Basic
	 * Authorization header, and the access_token field of the JSON reply is returned.
	 */
	public String getOAuthToken() throws Exception {

		URL urlPost = new URL(authUrl + "/oauth/token");
		
		HttpURLConnection con = (HttpURLConnection) urlPost.openConnection();
	    con.setRequestMethod("POST");
	    con.setRequestProperty("User-Agent", "Mozilla/5.0");
	    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    
	    String urlParameters  = "grant_type=client_credentials";
	    con.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));

	    // Aggiungi l'intestazione Authorization con Basic Auth
	    String clientCredentials = client_id + ":" + client_secret;
	    String clientCredentialsEncoded = Base64.getEncoder().encodeToString(clientCredentials.getBytes());
	    con.setRequestProperty("Authorization", "Basic " + clientCredentialsEncoded);
	    
	    // Send the request:
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		con.getOutputStream().write(urlParameters.getBytes("UTF8"));
		
		wr.flush();
		wr.close();
		
		// Get response:
		int responseCode = con.getResponseCode();
		log("Sending post request : " + urlPost);
		log("Response code : " + responseCode);

		// A non-200 code is only logged; reading the error reply then makes getInputStream throw
		// IOException for 4xx and 5xx codes.
		if (responseCode != 200) 
			log("Error in getting OAuthToken, check the credentials");


		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String output;
		StringBuffer responseBuf = new StringBuffer();
		while ((output = in.readLine()) != null) {
			responseBuf.append(output);
		}
		in.close();
		
		return new JSONObject(responseBuf.toString()).getString("access_token");

	}
	
	/**
	 * Log receivers and standard output are alternatives, so a text goes to standard output only
	 * while no receiver is registered.
	 */
	public void log(String aText) {
		
		if (getLogListenerList().size() > 0) {
			for (Iterator<LogReceiverInterface> iterator = getLogListenerList().iterator(); iterator.hasNext();) {
				LogReceiverInterface vLogger = iterator.next();
				vLogger.logForward(aText);
			}
		} else {
			System.out.println(aText);
		}
	}
	/**
	 * Arguments are key/value pairs for init; with an odd count the last one is the tag to read.
	 * Example: "client_id x dev1/temp" gives map {client_id=x} and tag "dev1/temp".
	 */
	public static void main(String[] args) throws Exception {

		IotReadyManager vIoTManager = new IotReadyManager();
		HashMap<String, String> mappa = new HashMap<>();
		// name/value pairs of the keys init reads (authUrl, appUrl, client_id, client_secret, product_id), then the tag
		for (int i = 0; i + 1 < args.length; i += 2) {
			mappa.put(args[i], args[i + 1]);
		}

		String var = args.length % 2 == 1 ? args[args.length - 1] : "";
		System.out.println(mappa.toString());
		if (vIoTManager.init(mappa)) {
			System.out.println("Richiedente avviato correttamente.");
			if (!"".equals(var)) {
				// faccio una sendGet
				HashMap<String, String> ritorno = vIoTManager.sendGet(var);
				String ritTmp = "";
				// sendGet gives null when the token had expired (HTTP 401)
				if (ritorno != null) {
					for (Map.Entry<String, String> entry : ritorno.entrySet()) {
						// Values are joined with a trailing ";", so a single reply "21" prints as
						// "21;".
						ritTmp = ritTmp + entry.getValue() + ";";
					}
				}
				System.out.println(ritTmp);
			}
		} else {
			System.out.println("Richiedente NON avviato.");
		}
	}

}
