/*
 * Checked error for Kepware operations; the two-argument form keeps the underlying exception as
 * its cause.
 */
package com.telbetix.iotspi.kepman.exception;

//###############################################
//### Exception
//###############################################
public class KepwareException extends Exception {

    public KepwareException(String aMessage) {
        super(aMessage);
    }

    public KepwareException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
