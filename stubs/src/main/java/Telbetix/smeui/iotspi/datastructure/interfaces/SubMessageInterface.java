// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

public interface SubMessageInterface {
    ArrayList<Hashtable<String, String>> getConfTable();
}
