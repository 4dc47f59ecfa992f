package com.ibm.beeplite;

/**
 * Receives the replies to a MSG sent with Channel.sendMSG.
 */
public interface ReplyListener {

    public void receiveRPY(Message message) throws AbortChannelException;
    public void receiveERR(Message message) throws AbortChannelException;
    /**
     * An ANS series arrives as receiveANS calls in order, followed by one receiveNUL.
     */
    public void receiveANS(Message message) throws AbortChannelException;
    public void receiveNUL(Message message) throws AbortChannelException;

    /**
     * Called when the channel closes while replies are still expected.
     */
    public void channelClosed(int channelNo);
}
