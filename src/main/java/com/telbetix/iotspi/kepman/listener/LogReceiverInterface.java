package com.telbetix.iotspi.kepman.listener;

//###############################################
//### LogReceiverInterface
//###############################################

public interface LogReceiverInterface {
    /**
     * Forwards a log text to the receiver
     *
     * @param aText the text to forward
     */
    public void logForward(String aText);
}
