// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction;

/** Base of the plugins whose manageRequest the host serves over HTTP. */
public abstract class HTTPSPIIoTConnectorAdapter extends SPIIoTConnectorAdapter {
}
