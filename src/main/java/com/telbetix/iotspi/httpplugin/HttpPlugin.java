/*
 * Connects a configured HTTP endpoint to the host's sub variables. postInit reads the settings,
 * and invoke uses them. invoke looks up the sub, builds a form-encoded body for POST and PUT from
 * the input keys, and calls the Url through HttpPluginClient. Unless the status is 400 or above,
 * it fills the response through readVars. manageRequest reads an incoming request body once and
 * raises one event per sub, filling each through the same readVars path. Failures in invoke come
 * back as a *ERROR entry in the response, not as exceptions.
 */
package com.telbetix.iotspi.httpplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.HTTPSPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.httpplugin.client.HttpPluginClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Calls the configured Url and answers each variable of the sub read from the JSON response by its
 * JSON path (HowRead); a request received by the host gives one event per sub read the same way.
 */
public class HttpPlugin extends HTTPSPIIoTConnectorAdapter {

    private String iUrl = null;
    /**
     * postInit upper-cases this and returns false for a mode that Method.existMethod rejects,
     * because invoke resolves it with Method.valueOf.
     */
    private String iHttpMode = "GET";
    private String iHttpAuth = null;
    private String iHttpAuthUser = null;
    private String iHttpAuthPassword = null;
    /**
     * A Timeout setting replaces the default 30 after trimming, and invoke passes this value as
     * both timeout arguments of HttpPluginClient.call.
     */
    private int iTimeout = 30;
    private boolean iHttpDebug = false;

    @Override
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
        iUrl = aConf.getData("Url");
        if (aConf.getData("HttpMode") != null) {
            iHttpMode = aConf.getData("HttpMode").toUpperCase();
        }
        iHttpAuth = aConf.getData("HttpAuth");
        iHttpAuthUser = aConf.getData("HttpAuthUser");
        iHttpAuthPassword = aConf.getData("HttpAuthPassword");
        if (aConf.getData("Timeout") != null) {
            iTimeout = Integer.parseInt(aConf.getData("Timeout").trim());
        }
        // Any HttpDebug value other than "true" in any letter case, including a missing one,
        // leaves debug logging off.
        iHttpDebug = "true".equalsIgnoreCase(aConf.getData("HttpDebug"));
        // Success needs a non-blank Url and a known mode; the auth settings may stay null.
        return iUrl != null && !iUrl.trim().isEmpty() && HttpPluginClient.Method.existMethod(iHttpMode);
    }

    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput aInput) {
        IoTConnectorResponse vResponse = new IoTConnectorResponse();
        // An unknown sub id gives a single *ERROR entry, and no HTTP call is made.
        SubInterface vSub = getSez().getSubTable().get(aInput.getSubId());
        if (vSub == null) {
            vResponse.addData("*ERROR", "Sub sconosciuta: " + aInput.getSubId());
            return vResponse;
        }
        HttpPluginClient.Method vMethod = HttpPluginClient.Method.valueOf(iHttpMode);
        String vBody = null;
        // Only POST and PUT carry a body. Each input key and its String.valueOf value are
        // URL-encoded as UTF-8 and joined with '&', so a=1 and b="x y" give "a=1&b=x+y". An input
        // with no keys leaves the body null.
        if (vMethod == HttpPluginClient.Method.POST || vMethod == HttpPluginClient.Method.PUT) {
            ArrayList<String> vPairs = new ArrayList<>();
            for (String vKey : aInput.getKeys()) {
                vPairs.add(URLEncoder.encode(vKey, StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(aInput.getData(vKey)), StandardCharsets.UTF_8));
            }
            vBody = vPairs.isEmpty() ? null : String.join("&", vPairs);
        }
        try {
            if (iHttpDebug) {
                log(1, "HttpPlugin: " + vMethod + " " + iUrl + (vBody != null ? " body: " + vBody : ""));
            }
            // vResult[0] is read as the HTTP status and vResult[1] as the response text that
            // readVars parses.
            String[] vResult = new HttpPluginClient().call(vMethod, iHttpAuth, iHttpAuthUser, iHttpAuthPassword,
                    iUrl, vBody, null, iTimeout, iTimeout);
            int vStatus = Integer.parseInt(vResult[0]);
            if (iHttpDebug) {
                log(1, "HttpPlugin: status " + vStatus);
            }
            // A status of 400 or more becomes one *ERROR entry with no variables; any lower status
            // has its body read as JSON.
            if (vStatus >= 400) {
                vResponse.addData("*ERROR", "HTTP status " + vStatus);
            } else {
                readVars(vSub, vResult[1], vResponse::addData);
            }
        } catch (Exception e) {
            // Any exception, including a non-numeric status or a failed JSON read, is reported as
            // *ERROR with its message, so invoke does not throw.
            vResponse.addData("*ERROR", e.getMessage());
        }
        return vResponse;
    }

    /** Hands on each row's Name with the value its HowRead path reads from the JSON text. */
    private void readVars(SubInterface aSub, String aJson, BiConsumer<String, String> aTarget) {
        // There is one accept per configuration row, so a sub with no rows yields nothing; a row
        // without Name or HowRead hands on null for that field.
        for (Hashtable<String, String> vRow : aSub.getConf().getConfTable()) {
            aTarget.accept(vRow.get("Name"), JSONResponseParser.getVar(aJson, vRow.get("HowRead")));
        }
    }

    /**
     * Writes each key of the response to standard output as a "key = value" line.
     */
    public void printResponse(IoTConnectorResponse aResponse) {
        for (String vKey : aResponse.getKeys()) {
            System.out.println(vKey + " = " + aResponse.getData(vKey));
        }
    }

    @Override
    public void manageRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        try {
            // The body is read once as UTF-8 and shared by every sub; each sub picks its own
            // values from the same JSON by its HowRead paths.
            String vBody = IOUtils.toString(aRequest.getInputStream(), StandardCharsets.UTF_8);
            for (SubInterface vSub : getSubList()) {
                SPIIoTEvent vEvent = new SPIIoTEvent(vSub.getId());
                readVars(vSub, vBody, vEvent::setData);
                // Each sub gets its own event, fired before the next sub is read.
                fireEventToTelbetix(vEvent);
            }
            // The "OK" reply is written only after every event has been fired; on an IOException
            // it is skipped and the failure is only logged.
            aResponse.setContentType("text/plain");
            aResponse.getWriter().write("OK");
        } catch (IOException e) {
            log(1, "HttpPlugin manageRequest: " + e.getMessage());
        }
    }
}
