package com.ibm.beeplite;

/**
 * Thrown by a listener to have the channel closed.
 */
public class AbortChannelException extends BEEPException {

    /**
     * Every ReplyListener receive method declares this, so callbacks may throw it.
     */
    public AbortChannelException(String message) {
        super(message);
    }
}
