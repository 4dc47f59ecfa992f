/*
 * Declares one callback that takes a Message and may throw BEEPError or AbortChannelException.
 */
package com.ibm.beeplite;

public interface MessageListener {

    public void receiveMSG(Message message) throws BEEPError, AbortChannelException;
}
