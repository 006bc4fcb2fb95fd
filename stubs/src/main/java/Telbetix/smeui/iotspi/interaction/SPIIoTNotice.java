// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction;

import java.util.LinkedHashMap;

/** A notice (type and code) for a sub. */
public class SPIIoTNotice {
    private final String iSubId;
    private final String iType;
    private final String iCode;
    private final LinkedHashMap<String, String> iData = new LinkedHashMap<>();

    public SPIIoTNotice(String aSubId, String aType, String aCode) {
        iSubId = aSubId;
        iType = aType;
        iCode = aCode;
    }

    public void setData(String aKey, String aValue) {
        iData.put(aKey, aValue);
    }

    public String getCode() {
        return iCode;
    }

    @Override
    public String toString() {
        return "sub=" + iSubId + " type=" + iType + " code=" + iCode + " " + iData;
    }
}
