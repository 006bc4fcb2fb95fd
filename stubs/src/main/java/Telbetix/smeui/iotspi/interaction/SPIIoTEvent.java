// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import java.util.LinkedHashMap;

/** An event for a sub; keeps null keys and values as given. */
public class SPIIoTEvent implements SPIIoTEventInterface {
    private final String iSubId;
    private final long iTime;
    private final int iQuality;
    private final LinkedHashMap<String, String> iData = new LinkedHashMap<>();

    public SPIIoTEvent(String aSubId) {
        this(aSubId, System.currentTimeMillis());
    }

    public SPIIoTEvent(String aSubId, long aTime) {
        this(aSubId, aTime, 1);
    }

    public SPIIoTEvent(String aSubId, long aTime, int aQuality) {
        iSubId = aSubId;
        iTime = aTime;
        iQuality = aQuality;
    }

    public void setData(String aKey, String aValue) {
        iData.put(aKey, aValue);
    }

    @Override
    public String getSubId() {
        return iSubId;
    }

    @Override
    public String getData(String aKey) {
        return iData.get(aKey);
    }

    @Override
    public String toString() {
        return "sub=" + iSubId + " time=" + iTime + " quality=" + iQuality + " " + iData;
    }
}
