package com.telbetix.iotspi.gesproman.listener;

/**
 * Callback type that receives each GesproEvent passed to fireGesproEvent.
 */
public interface GesproListener {
	
    /**
     * Invoked when an activity occours.
     */
    void fireGesproEvent (GesproEvent event);

        
}
