/*
 * Carries one batch of tag readings to a KepManListener; the buffer map is stored by reference, so
 * later changes to it show through.
 */
package com.telbetix.iotspi.kepman.listener;

import java.util.HashMap;

//###############################################
//### Event
//###############################################
public class KepManEvent {
    /**
     * Tag to its "value", "quality" (1 good, 0 bad) and "timestamp" (ms).
     */
    HashMap<String, HashMap<String, String>> iBuffer = null;

    public HashMap<String, HashMap<String, String>> getBuffer() {
        return iBuffer;
    }

    public void setBuffer(HashMap<String, HashMap<String, String>> aBuffer) {
        this.iBuffer = aBuffer;
    }

    /**
     * Goes through setBuffer, so a null buffer is accepted and getBuffer then returns null.
     */
    public KepManEvent(HashMap<String, HashMap<String, String>> aBuffer) {
        this.setBuffer(aBuffer);
    }
}
