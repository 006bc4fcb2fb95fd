// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.LinkedHashMap;
import java.util.Set;

public class IoTConnectorInput {
    private final LinkedHashMap<String, String> iData = new LinkedHashMap<>();
    private String iSubId;

    public void addData(String aKey, String aValue) {
        iData.put(aKey, aValue);
    }

    public String getData(String aKey) {
        return iData.get(aKey);
    }

    public Set<String> getKeys() {
        return iData.keySet();
    }

    public String getSubId() {
        return iSubId;
    }

    public void setSubId(String aSubId) {
        iSubId = aSubId;
    }
}
