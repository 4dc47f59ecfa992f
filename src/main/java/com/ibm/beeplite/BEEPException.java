package com.ibm.beeplite;

/**
 * Base of the exceptions thrown by this library.
 */
public class BEEPException extends Exception {

    /**
     * getMessage returns this text; callers and tests compare it verbatim.
     */
    public BEEPException(String message) {
        super(message);
    }
}
