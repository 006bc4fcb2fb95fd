/*
 * Callback receiving each KepManEvent buffer of tag readings; the handler may fail with
 * KepwareException.
 */
package com.telbetix.iotspi.kepman.listener;

import com.telbetix.iotspi.kepman.exception.KepwareException;

//###############################################
//### Listener
//###############################################
public interface KepManListener {

    void fireKepEvent(KepManEvent e) throws KepwareException;
}
