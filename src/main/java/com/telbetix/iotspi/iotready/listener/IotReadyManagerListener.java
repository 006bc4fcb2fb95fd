/*
 * Callback contract whose implementers are handed an IotReadyEvent through fireIotReadyEvent.
 */
package com.telbetix.iotspi.iotready.listener;

//###############################################
//### Listener
//###############################################
public interface IotReadyManagerListener {

    void fireIotReadyEvent(IotReadyEvent e);
}
