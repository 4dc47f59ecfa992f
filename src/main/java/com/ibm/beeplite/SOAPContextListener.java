package com.ibm.beeplite;

/**
 * Set as SOAPProfile.PROPERTY_SOAP_CONTEXT_LISTENER; confirms each bootmsg.
 */
public interface SOAPContextListener {

    /**
     * Returns the features for the bootrpy, or null for none.
     */
    public String confirmConnection(Channel channel, String resource, String features);
}
