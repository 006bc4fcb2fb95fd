// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

public interface SPIIoTEventListener {
    void fieldEventPerformed(SPIIoTEventInterface aEvent);

    void fieldNoticePerformed(SPIIoTNotice aNotice);
}
