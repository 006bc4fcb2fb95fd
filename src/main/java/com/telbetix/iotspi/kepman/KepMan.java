/*
 * Client and receiver for an IoT gateway's REST interface. init must run first, because it builds
 * the base URL that call puts in front of every request. getValues and setValues turn tags into a
 * read query or a JSON write array, send them through call, and map the readResults or
 * writeResults back by tag id. manageRequest converts pushed values into value, quality and
 * timestamp strings and forwards them to every listener in one KepManEvent. Log text goes to the
 * registered loggers, or to standard output when there are none.
 */
package com.telbetix.iotspi.kepman;

import com.telbetix.iotspi.kepman.exception.KepwareException;
import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.iotspi.kepman.listener.KepManListener;
import com.telbetix.iotspi.kepman.listener.LogReceiverInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speaks the REST protocol of the Kepware IoT gateway: reads and writes tags at
 * http://Indirizzo:PortaOut/iotgateway/, and hands the values its REST client pushes on to the
 * listeners.
 */
public class KepMan {

    /**
     * Set by a successful init and ending in '/', so call only appends the path, such as
     * "read?ids=..." or "write".
     */
    private String iBaseUrl = null;

    private final ArrayList<KepManListener> iListenerList = new ArrayList<>();
    private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<>();

    public ArrayList<KepManListener> getListenerList() {
        return iListenerList;
    }

    public void addKepwareManagerListener(KepManListener aListener) {
        getListenerList().add(aListener);
    }

    public ArrayList<LogReceiverInterface> getLogListenerList() {
        return iLoggerList;
    }

    public void addLogListener(LogReceiverInterface aListener) {
        getLogListenerList().add(aListener);
    }

    /**
     * A KepwareException from a listener stops the loop, so later listeners miss the event, and it
     * propagates to the caller, as in manageRequest.
     */
    public void forwardEvent(KepManEvent aEvent) throws KepwareException {
        for (KepManListener vListener : getListenerList()) {
            vListener.fireKepEvent(aEvent);
        }
    }

    public void log(String aText) {
        getLogListenerList().forEach(vLogger -> vLogger.logForward(aText));
        // Standard output is used only when no logger is registered.
        if (getLogListenerList().isEmpty()) {
            System.out.println(aText);
        }
    }

    /**
     * @param aConf Indirizzo and PortaOut of the gateway
     * @return true when both are given
     */
    public boolean init(HashMap<String, String> aConf) {
        String vIndirizzo = aConf.get("Indirizzo");
        String vPortaOut = aConf.get("PortaOut");
        if (vIndirizzo == null || vPortaOut == null) {
            log("KepMan: Indirizzo e PortaOut obbligatori");
            return false;
        }
        iBaseUrl = "http://" + vIndirizzo + ":" + vPortaOut + "/iotgateway/";
        log("KepMan: gateway " + iBaseUrl);
        return true;
    }

    /**
     * Reads the tags.
     *
     * @param aTags the tags to read
     * @return tag to its value
     * @throws KepwareException when the gateway cannot be reached or cannot read a tag
     */
    public Hashtable<String, KepVar> getValues(ArrayList<String> aTags) throws KepwareException {
        // Each tag becomes an ids parameter URL-encoded as UTF-8, the first after '?' and the rest
        // after '&', so tags A.B and "C D" give "?ids=A.B&ids=C+D". An empty list sends a bare
        // "read".
        StringBuilder vQuery = new StringBuilder();
        for (String vTag : aTags) {
            vQuery.append(vQuery.length() == 0 ? "?" : "&").append("ids=")
                    .append(URLEncoder.encode(vTag, StandardCharsets.UTF_8));
        }
        JSONObject vResult = new JSONObject(call("GET", "read" + vQuery, null));
        Hashtable<String, KepVar> vValues = new Hashtable<>();
        JSONArray vReadResults = vResult.getJSONArray("readResults");
        for (int i = 0; i < vReadResults.length(); i++) {
            JSONObject vRead = vReadResults.getJSONObject(i);
            // The first result with s false aborts the whole read with its reason r, so no partial
            // table is returned.
            if (!vRead.getBoolean("s")) {
                throw new KepwareException("Lettura " + vRead.getString("id") + ": " + vRead.optString("r"));
            }
            // v is kept as text through String.valueOf whatever its JSON type, and a missing t
            // becomes 0 through optLong; a tag repeated in the results keeps only its last entry.
            vValues.put(vRead.getString("id"),
                    new KepVar(vRead.getString("id"), String.valueOf(vRead.get("v")), vRead.optLong("t")));
        }
        return vValues;
    }

    /**
     * Writes the tags.
     *
     * @param aValues tag to the value to write
     * @return tag to the result of its write ("OK", or the gateway's reason)
     * @throws KepwareException when the gateway cannot be reached
     */
    public HashMap<String, String> setValues(HashMap<String, String> aValues) throws KepwareException {
        JSONArray vWrites = new JSONArray();
        for (Map.Entry<String, String> vEntry : aValues.entrySet()) {
            // Each entry becomes one {"id","v"} object with v sent as a string, in HashMap
            // iteration order.
            vWrites.put(new JSONObject().put("id", vEntry.getKey()).put("v", vEntry.getValue()));
        }
        JSONObject vResult = new JSONObject(call("POST", "write", vWrites.toString()));
        HashMap<String, String> vResults = new HashMap<>();
        JSONArray vWriteResults = vResult.getJSONArray("writeResults");
        for (int i = 0; i < vWriteResults.length(); i++) {
            JSONObject vWrite = vWriteResults.getJSONObject(i);
            // A failed write is not thrown: its reason r, or "" when absent, becomes the value, so
            // callers must compare each entry with "OK".
            vResults.put(vWrite.getString("id"), vWrite.getBoolean("s") ? "OK" : vWrite.optString("r"));
        }
        return vResults;
    }

    private String call(String aMethod, String aPath, String aBody) throws KepwareException {
        try {
            // Each call opens a new connection on the base URL plus the path.
            HttpURLConnection vConn = (HttpURLConnection) new URL(iBaseUrl + aPath).openConnection();
            vConn.setRequestMethod(aMethod);
            // Only setValues sends a body, as JSON; the GET from getValues writes no output.
            if (aBody != null) {
                vConn.setDoOutput(true);
                vConn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream vOut = vConn.getOutputStream()) {
                    vOut.write(aBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int vStatus = vConn.getResponseCode();
            // Any status other than 200 is an error, raised before the body is read.
            if (vStatus != HttpURLConnection.HTTP_OK) {
                throw new KepwareException("Gateway " + aPath + ": HTTP " + vStatus);
            }
            try (InputStream vIn = vConn.getInputStream()) {
                return IOUtils.toString(vIn, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // IOExceptions, including a malformed URL, are wrapped with the path, so callers see a
            // single exception type.
            throw new KepwareException("Gateway " + aPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Values pushed by the gateway's REST client, {"timestamp":…,"values":[{"id","v","q","t"}]}:
     * handed on to the listeners as one KepManEvent.
     *
     * @throws KepwareException when the body cannot be read
     */
    public void manageRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws KepwareException {
        // Maps each tag id to its value, quality and timestamp strings; a later entry with the
        // same id replaces an earlier one.
        HashMap<String, HashMap<String, String>> vBuffer = new HashMap<>();
        try {
            JSONArray vPushed = new JSONObject(IOUtils.toString(aRequest.getInputStream(), StandardCharsets.UTF_8))
                    .getJSONArray("values");
            for (int i = 0; i < vPushed.length(); i++) {
                JSONObject vValue = vPushed.getJSONObject(i);
                HashMap<String, String> vData = new HashMap<>();
                vData.put("value", String.valueOf(vValue.get("v")));
                // Quality is "1" only when optBoolean reads q as true; a missing q gives "0".
                vData.put("quality", vValue.optBoolean("q") ? "1" : "0");
                // Unlike in getValues, t is required here, so a missing or non-numeric t fails the
                // whole request.
                vData.put("timestamp", Long.toString(vValue.getLong("t")));
                vBuffer.put(vValue.getString("id"), vData);
            }
        } catch (Exception e) {
            // Any parse failure answers 400 and throws before the listeners see anything, so
            // nothing from a partly valid body is forwarded.
            aResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new KepwareException("Richiesta non valida: " + e.getMessage(), e);
        }
        // Listeners run before the 200 status is set, and if one throws, this method does not set
        // the status.
        forwardEvent(new KepManEvent(vBuffer));
        aResponse.setStatus(HttpServletResponse.SC_OK);
    }
}
