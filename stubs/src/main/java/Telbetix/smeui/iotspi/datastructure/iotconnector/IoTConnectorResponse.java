// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.LinkedHashMap;
import java.util.Set;

/** Keeps null keys and values as given. */
public class IoTConnectorResponse {
    private final LinkedHashMap<String, String> iData = new LinkedHashMap<>();

    public void addData(String aKey, String aValue) {
        iData.put(aKey, aValue);
    }

    public String getData(String aKey) {
        return iData.get(aKey);
    }

    public Set<String> getKeys() {
        return iData.keySet();
    }

    @Override
    public String toString() {
        return iData.toString();
    }
}
