/*
 * Callback interface notified when a channel starts and when it closes.
 */
package com.ibm.beeplite;

public interface ChannelListener {

    public void channelStarted(Channel channel);
    public void channelClosed(Channel channel);

}
