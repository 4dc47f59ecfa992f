package com.ibm.beeplite;

/**
 * Base of the profiles: init returns the listener to register for the profile's URI.
 */
public abstract class Profile {

    /**
     * Implementations may be called with a null config.
     */
    public abstract StartChannelListener init(String uri, Properties config) throws BEEPException;
}
