// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction.interfaces;

public interface SPIIoTEventInterface {
    String getSubId();

    String getData(String aKey);
}
