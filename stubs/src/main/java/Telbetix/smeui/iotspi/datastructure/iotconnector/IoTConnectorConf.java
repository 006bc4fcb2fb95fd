// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

import java.util.ArrayList;
import java.util.Hashtable;

public class IoTConnectorConf {
    private final Hashtable<String, String> iPropertyTable = new Hashtable<>();
    private final ArrayList<SubInterface> iSubList = new ArrayList<>();

    public Hashtable<String, String> getPropertyTable() {
        return iPropertyTable;
    }

    /** A null value leaves the key unset. */
    public void addData(String aKey, String aValue) {
        if (aValue != null) {
            iPropertyTable.put(aKey, aValue);
        }
    }

    public String getData(String aKey) {
        return iPropertyTable.get(aKey);
    }

    public ArrayList<SubInterface> getSubList() {
        return iSubList;
    }

    public void addSub(SubInterface aSub) {
        iSubList.add(aSub);
    }
}
