package com.ibm.beeplite;

/**
 * Error that closes a channel. It carries the code, diagnostic and language that Message.sendERR
 * reads from BEEPError.
 */
public class CloseChannelException extends BEEPError {

    /**
     * CloseChannelException - contructor for close channel event.
     * @param code - numeric error code.
     * @param diagnostic - human readable diagnostic message.
     * @param xmlLang - language used in the diagnostic message.
     */
    public CloseChannelException(int code, String diagnostic, String xmlLang) {
        super(code, diagnostic, xmlLang);
    }

    /**
     * CloseChannelException - constructor for close channel event.
     * @param code - numeric error code.
     * @param diagnostic - human readable diagnostic message.
     */
    public CloseChannelException(int code, String diagnostic) {
        super(code, diagnostic);
    }

    /**
     * CloseChannelException - constructor for close channel event.
     * @param code - numeric error code.
     */
    public CloseChannelException(int code) {
        super(code);
    }
}
