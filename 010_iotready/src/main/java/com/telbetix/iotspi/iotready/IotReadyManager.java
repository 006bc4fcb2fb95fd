/*
 * Connects listeners to a remote device HTTP API. init stores the base URL and client credentials
 * from a map and fetches an OAuth access token at once, so it must run before sendGet or sendPost,
 * which read url and token. sendGet and sendPost turn a tag such as "dev/temp" into a device URL
 * carrying the token, and read the reply. On HTTP 401 they fetch a new token and return null.
 * manageRequest flattens an incoming JSON body into one "key=value;..." event and gives it to
 * every registered listener, while log sends text to the log receivers, or to standard output when
 * there are none.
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
	 * Base address taken from the "Url" entry in init; getUrlFromTag puts it in front of every
	 * device URL.
	 */
	private String url;
	/**
	 * Set by init and replaced after any 401 reply; getUrlFromTag adds it to each device URL as
	 * the access_token query parameter.
	 */
	private String token;
	private String client_id;
	private String client_secret;
	private final static String API_URL = "https://api.iotready.it";
	private ArrayList<IotReadyManagerListener> iListenerList = new ArrayList<IotReadyManagerListener>();
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();
	
	public IotReadyManager() {
	
	}
	
	public ArrayList<IotReadyManagerListener> getListenerList() {
		return this.iListenerList;
	}

	public void addIotReadyManagerListener(final IotReadyManagerListener aListener) {
		this.getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList() {
		return this.iLoggerList;
	}

	public void addLogListener(final LogReceiverInterface aListener) {
		this.getLogListenerList().add(aListener);
	}

	/**
	 * Calls the listeners in the order they were registered; an exception thrown by one listener
	 * leaves this method and skips the listeners after it.
	 */
	public void forwardEvent(final IotReadyEvent aEvent) {
		final ArrayList<IotReadyManagerListener> vList = this.getListenerList();
		final Iterator<IotReadyManagerListener> vIterator = vList.iterator();
		while (vIterator.hasNext()) {
			final IotReadyManagerListener vIoTManagerListener = vIterator.next();
			vIoTManagerListener.fireIotReadyEvent(aEvent);
		}
	}
	
	public boolean closeServer() {
		return true;
	}
	
	/**
	 * Reads only the keys "Url", "client_id" and "client_secret"; an absent key leaves its field
	 * null. Returns true whenever getOAuthToken does not throw.
	 */
	public boolean init(HashMap<String, String> mappa) throws Exception {
		log("Inizializzazione metodo init..." );
		this.url = mappa.get("Url");
		this.client_id = mappa.get("client_id");
		this.client_secret = mappa.get("client_secret");
		this.token = getOAuthToken();
		
		return true;
	}
	
	/**
	 * Reads the whole body as UTF-8. For example {"temp":21,"on":true} yields an event like
	 * "temp=21;on=true", with pairs in the order JSONObject.keys gives. A body that is not JSON
	 * throws a JSONException, which is not an IOException and so leaves this method.
	 */
	public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		String strRet = "";
		try {
			InputStreamReader isr = new InputStreamReader(servletRequest.getInputStream(), "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			StringBuilder b = new StringBuilder();

			while ((line = br.readLine()) != null) {
				b.append(line + "\n");
			}

			JSONObject obj = new JSONObject(b.toString());
			Iterator<String> keys = obj.keys();
			String key = null;
			String valore = null;

			while (keys.hasNext()) {
				key = keys.next();
				// numbers and booleans are taken as their text
				valore = String.valueOf(obj.get(key));
				strRet += key + "=" + valore + ";";
			}
			// An empty object yields no event, but "OK" is still written; the substring drops the
			// last ';'.
			if (strRet.length() > 0) this.forwardEvent(new IotReadyEvent(strRet.substring(0, strRet.length() - 1)));

			String response = "OK";
			OutputStream os = servletResponse.getOutputStream();
			os.write(response.getBytes());
			os.close();
		} catch (IOException e) {
			log("Exception managing http request: " + e.getMessage());

		}
	}
	
	/**
	 * Returns a map with one entry, keyed by id, separator and name, mapped to result. For tag
	 * "abc/temp" and reply {"id":"abc","name":"temp","result":"21"} the map is {"abc/temp":"21"}.
	 * If any of these fields is missing, the map holds "*Error" mapped to "NO DATA" instead.
	 */
	public HashMap<String, String> sendGet(String param) throws Exception {
		HashMap<String, String> response = new HashMap<String, String>();
	    String sep = getSeparator(param);
		String urlString = getUrlFromTag(param, sep);
		URL urlGet = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) urlGet.openConnection();
		con.setRequestMethod("GET");
		
		// add request header
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		
		// getResponseCode is the call that sends the request and waits for the status.
		int responseCode = con.getResponseCode();
		// the access token in the query string is left out of the log
		log("Sending get request : " + urlString.substring(0, urlString.lastIndexOf("?access_token=")));
		log("Response code : " + responseCode);
		
		if(responseCode == 401) {
			// Token expired
			this.token = getOAuthToken();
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
			response.put(jsonObj.getString("id") + sep + jsonObj.getString("name"), jsonObj.getString("result"));			
			
		} catch (Exception e) {
			log("Errore: "+e.toString());
			e.printStackTrace();
		}
		
		// Reached after a JSON error is caught above, so the caller always gets a non-empty map
		// unless the status was 401.
		if (response.size() == 0) response.put("*Error", "NO DATA");
		return response;
	}
	
	/**
	 * Any '/' in the tag wins over '.', so "a/b.c" gives "/" and "dev.temp" gives ".".
	 */
	public String getSeparator(String tag) {
		return tag.indexOf("/") > -1 ? "/" : ".";
	}
	
	/**
	 * The tag is split at the first separator only when there is text on both sides: "dev.temp"
	 * becomes ".../v1/devices/dev/temp?access_token=...". Tags such as "dev", "/temp" or "dev/"
	 * are appended whole after "/v1/devices/".
	 */
	public String getUrlFromTag(String tag, String sep) {
		String urlString = "";
		int iSep = tag.indexOf(sep);
		if(iSep > 0 && iSep + 1 < tag.length()) {
			String idDev = tag.substring(0, iSep);
			String idVar = iSep+1 <= tag.length() ? tag.substring(iSep+1) : "";
			urlString = this.url + "/v1/devices/" +idDev+"/"+idVar+"?access_token="+token;
		} else {
			urlString = this.url + "/v1/devices/" +tag+"?access_token="+token;
		}
		return urlString;
	}
	
	/**
	 * Returns the reply body as one string without line breaks, "NO DATA" when the body is empty,
	 * or null after a 401 reply.
	 */
	public String sendPost(String tag, String valore) throws Exception {
		String sep = getSeparator(tag);
		String urlString = getUrlFromTag(tag, sep);
		URL urlPost = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) urlPost.openConnection();

		// optional default is GET
		con.setRequestMethod("POST");

		// add request header
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		// For valore "1" the body is {"args":"1"}; a null valore is sent as the text "null".
		String urlParameters = new JSONObject().put("args", String.valueOf(valore)).toString();
		con.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));

		// Send post request
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		con.getOutputStream().write(urlParameters.getBytes("UTF8"));
		wr.flush();
		wr.close();

		int responseCode = con.getResponseCode();
		// the access token in the query string is left out of the log
		log("Sending get request : " + urlString.substring(0, urlString.lastIndexOf("?access_token=")));
		log("Response code : " + responseCode);
		log("Response: " + con.getResponseMessage());
		
		if(responseCode == 401) {
			// Token expired
			this.token = getOAuthToken();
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
		if(strTmp == null || strTmp.length() == 0) strTmp = "NO DATA";
		return strTmp;
	}
	
	/**
	 * Uses the client-credentials grant, sending client_id:client_secret in Base64 as a Basic
	 * Authorization header. It always posts to API_URL, never to the url given to init.
	 */
	public String getOAuthToken() throws Exception {
		URL urlPost = new URL(API_URL+"/oauth/token");
		HttpURLConnection con = (HttpURLConnection) urlPost.openConnection();
		
		con.setRequestMethod("POST");
		
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String urlParameters = "grant_type=client_credentials";
		con.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
		
		// Access token request
		String clientCredentials = this.client_id + ":" + this.client_secret;
		String clientCredentialsEncoded = Base64.getEncoder().encodeToString(clientCredentials.getBytes());
		con.setRequestProperty("Authorization", "Basic " + clientCredentialsEncoded);
		
		// Send post request
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		con.getOutputStream().write(urlParameters.getBytes("UTF8"));
		wr.flush();
		wr.close();

		int responseCode = con.getResponseCode();
		log("Sending post request : " + urlPost);
		log("Response code : " + responseCode);
		
		// Only logs. For error statuses HttpURLConnection.getInputStream throws an IOException, so
		// the caller gets an exception rather than a token.
		if(responseCode != 200) {
			log("Error in getting OAuthToken, check the credentials");
		}
		
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String output;
		StringBuffer responseBuf = new StringBuffer();
		while ((output = in.readLine()) != null) {
			responseBuf.append(output);
		}
		in.close();
		
		// A reply without "access_token" makes getString throw a JSONException.
		return new JSONObject(responseBuf.toString()).getString("access_token");
	}
	
	/**
	 * When at least one receiver is registered, standard output gets nothing; each receiver gets
	 * every line.
	 */
	public void log(final String aText) {
		if (this.getLogListenerList().size() > 0) {
			final Iterator<LogReceiverInterface> iterator = this.getLogListenerList().iterator();
			while (iterator.hasNext()) {
				final LogReceiverInterface vLogger = iterator.next();
				vLogger.logForward(aText);
			}
		} else {
			System.out.println(aText);
		}
	}
	
	/**
	 * Takes values from the odd argument positions 1 to 11, so at least 12 arguments are needed. A
	 * 13th argument (index 12), if present, is a tag read once with sendGet. The values of the
	 * result are then printed, each followed by ';'.
	 */
	public static void main(String[] args) throws Exception {
		IotReadyManager vIoTManager = new IotReadyManager();
		HashMap<String, String> mappa =  new HashMap<String,String>();
		mappa.put("Url", args[1]);
		mappa.put("PortaIn", args[3]);
		mappa.put("Contesto", args[5]);
		mappa.put("Token", args[7]);
		// init reads the credentials as client_id and client_secret
		mappa.put("client_id", args[9]);
		mappa.put("client_secret", args[11]);
		String var = args.length >= 13 ? args[12] : "";
		System.out.println(mappa.toString());
		if (vIoTManager.init(mappa)) {
			System.out.println("Richiedente avviato correttamente.");
			if (!"".equals(var)) {
				HashMap<String, String> ritorno = vIoTManager.sendGet(var);
								
				String ritTmp = "";
				// sendGet gives null when the token had expired (HTTP 401)
				if (ritorno != null) {
				  for(Map.Entry<String, String> entry : ritorno.entrySet()) {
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
