// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;

public interface SezConfInterface {
    ArrayList<String> getKeys();

    String getValue(String aKey);
}
