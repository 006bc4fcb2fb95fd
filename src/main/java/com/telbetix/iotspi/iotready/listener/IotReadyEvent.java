/*
 * Wraps one String buffer as an event payload, set by the constructor and replaceable later
 * through the setter.
 */
package com.telbetix.iotspi.iotready.listener;

//###############################################
//### Event
//###############################################
public class IotReadyEvent {
    /**
     * Package-private; holds whatever the constructor received, null included.
     */
    String iBuffer = null;

    public String getBuffer() {
        return iBuffer;
    }

    public void setBuffer(String aBuffer) {
        this.iBuffer = aBuffer;
    }

    public IotReadyEvent(String aBuffer) {
        this.setBuffer(aBuffer);
    }
    
}
