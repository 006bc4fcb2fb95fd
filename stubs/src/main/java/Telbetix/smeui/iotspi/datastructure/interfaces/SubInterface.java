// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.datastructure.interfaces;

public interface SubInterface {
    String getId();

    SubConfInterface getConf();

    String getName();

    SubMessageInterface getMessage();
}
