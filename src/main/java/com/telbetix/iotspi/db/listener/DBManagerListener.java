package com.telbetix.iotspi.db.listener;

//###############################################
//### Listener
//###############################################
public interface DBManagerListener {

    /**
     * A new record of the polled table: the buffer holds its columns joined by ';'.
     */
    void DataBasedEvent(DBManagerEvent e);

    void DBEvent(DBManagerEvent e);
}
