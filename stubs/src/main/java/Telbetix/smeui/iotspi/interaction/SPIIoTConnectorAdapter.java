// Stand-in for the IoT host's own type (the host cannot be had): only the members the plugins call.
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Base of the plugins: init keeps the sez and the conf's subs, then runs postInit. */
public abstract class SPIIoTConnectorAdapter implements SPIIoTConnectorInterface {
    private SezInterface iSez;
    private final ArrayList<SubInterface> iSubList = new ArrayList<>();
    private final ArrayList<SPIIoTEventListener> iListenerList = new ArrayList<>();

    @Override
    public boolean init(SezInterface aSez, IoTConnectorConf aConf) {
        iSez = aSez;
        iSubList.addAll(aConf.getSubList());
        return postInit(aSez, aConf);
    }

    /** The plugin's own initialisation; true when it is ready. */
    public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
        return true;
    }

    public SezInterface getSez() {
        return iSez;
    }

    public ArrayList<SubInterface> getSubList() {
        return iSubList;
    }

    public void log(String aText) {
        if (getSez() != null) {
            getSez().log(aText);
        } else {
            System.out.println(aText);
        }
    }

    public void log(int aLevel, String aText) {
        log(aText);
    }

    public void fireEventToTelbetix(SPIIoTEventInterface aEvent) {
        for (SPIIoTEventListener vListener : getListenerList()) {
            vListener.fieldEventPerformed(aEvent);
        }
    }

    public void fireNoticeToTelbetix(SPIIoTNotice aNotice) {
        for (SPIIoTEventListener vListener : getListenerList()) {
            vListener.fieldNoticePerformed(aNotice);
        }
    }

    @Override
    public void addEventListener(SPIIoTEventListener aListener) {
        iListenerList.add(aListener);
    }

    public ArrayList<SPIIoTEventListener> getListenerList() {
        return iListenerList;
    }

    @Override
    public boolean ping() {
        return true;
    }

    @Override
    public boolean unplug() {
        return true;
    }

    @Override
    public void destroy() {
    }

    /** Requests the host receives for this plugin; a plugin that serves none answers 404. */
    public void manageRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) {
        try {
            aResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
            log(e.getMessage());
        }
    }
}
