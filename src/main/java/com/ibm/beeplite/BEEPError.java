package com.ibm.beeplite;

/**
 * A BEEP error with a reply code, a diagnostic and an optional language, as carried by an
 * <code>&lt;error&gt;</code> element.
 */
public class BEEPError extends BEEPException {

    int _code;
    String _diagnostic;
    String _xmlLang;

    public BEEPError(int code, String diagnostic, String xmlLang) {
        // getMessage returns the diagnostic, and tests compare it verbatim; it is null when only a
        // code is given.
        super(diagnostic);
        _code = code;
        _diagnostic = diagnostic;
        _xmlLang = xmlLang;
    }

    public BEEPError(int code, String diagnostic) {
        this(code, diagnostic, null);
    }

    /**
     * With no diagnostic, createErrorMessage gives the self-closing element.
     */
    public BEEPError(int code) {
        this(code, null, null);
    }

    // returns the reply code
    public int getCode() {
        return _code;
    }

    // returns the language of the diagnostic or null
    public String getXMLLang() {
        return _xmlLang;
    }

    // returns the error element for this error
    public String createErrorMessage() {
        return createErrorMessage(_code, _diagnostic, _xmlLang);
    }

    /**
     * Example: "&lt;error code='550' xml:lang='en'&gt;text&lt;/error&gt;"; xml:lang only when
     * given, and "&lt;error code='550' /&gt;" without a diagnostic.
     */
    public static String createErrorMessage(int code, String diagnostic, String xmlLang) {
        StringBuffer sb = new StringBuffer("<error code='").append(code).append("'");

        // xml:lang is written even without a diagnostic, as in "<error code='550' xml:lang='en'
        // />".
        if (xmlLang != null)
            sb.append(" xml:lang='").append(xmlLang).append("'");

        if (diagnostic == null)
            return sb.append(" />").toString();

        return sb.append(">").append(diagnostic).append("</error>").toString();
    }
}
