/*
 * Holds one text buffer for the database manager's listeners; the constructor stores it through
 * setBuffer, and getBuffer returns it unchanged.
 */
package com.telbetix.iotspi.db.listener;

//###############################################
//### Event
//###############################################
public class DBManagerEvent {
    String iBuffer = null;

    public String getBuffer() {
        return iBuffer;
    }

    public void setBuffer(String aBuffer) {
        this.iBuffer = aBuffer;
    }

    public DBManagerEvent(String aBuffer) {
        this.setBuffer(aBuffer);
    }

}
