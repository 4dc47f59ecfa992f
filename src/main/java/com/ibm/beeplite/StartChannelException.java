/*
 * Defines the BEEPError subtype that StartChannelListener.startChannel declares it may throw; each
 * constructor hands its arguments unchanged to the matching BEEPError constructor.
 */
package com.ibm.beeplite;

public class StartChannelException extends BEEPError {

    public StartChannelException(int code, String diagnostic, String xmlLang) {
        super(code, diagnostic, xmlLang);
    }

    public StartChannelException(int code, String diagnostic) {
        super(code, diagnostic);
    }

    public StartChannelException(int code) {
        super(code);
    }
}
