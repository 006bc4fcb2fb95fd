// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.interfaces;

import Telbetix.smeui.iotspi.interfaces.SPIIoTFrameworkInterface;

import java.util.HashMap;

public interface SezInterface {
    String getId();

    String getName();

    HashMap<String, SubInterface> getSubTable();

    boolean init(SPIIoTFrameworkInterface aFramework, String aName, String aValue);

    String getPluginClass();

    int getType();

    String getTOgg();

    String getPgm();

    String getOgg();

    SezConfInterface getConf();

    void log(String aMessage);

    boolean checkServerSession();
}
