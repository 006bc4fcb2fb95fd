// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;

public interface SPIIoTConnectorInterface {
    boolean init(SezInterface aSez, IoTConnectorConf aConf);

    IoTConnectorResponse invoke(IoTConnectorInput aInput);

    boolean ping();

    boolean unplug();

    void destroy();

    void addEventListener(SPIIoTEventListener aListener);
}
