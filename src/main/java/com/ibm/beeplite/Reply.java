package com.ibm.beeplite;

import java.util.Vector;

/**
 * A ReplyListener that queues the replies it receives, so a caller can wait for them with
 * getNextReply.
 */
public class Reply implements ReplyListener {

    private Vector _replies = new Vector();
    private boolean _closed;

    /**
     * Waits for the next RPY, ERR, ANS or NUL. Throws once the channel is closed and no reply is
     * left.
     */
    public synchronized Message getNextReply() throws BEEPException {
        // Replies already queued are handed out before the closed state is reported; the loop
        // rechecks after every wake-up.
        while (_replies.isEmpty()) {
            if (_closed)
                throw new BEEPException("channel closed");
            try {
                wait();
            } catch (InterruptedException e) {
                throw new BEEPException("interrupted waiting for reply");
            }
        }
        // Replies come out in the order they arrived.
        return (Message)_replies.remove(0);
    }

    public void receiveRPY(Message message) {
        receive(message);
    }

    public void receiveERR(Message message) {
        receive(message);
    }

    public void receiveANS(Message message) {
        receive(message);
    }

    public void receiveNUL(Message message) {
        receive(message);
    }

    // Channel.abort calls notifyAll on this object after this
    public synchronized void channelClosed(int channelNo) {
        _closed = true;
    }

    /**
     * Every reply type goes through one queue, so ANS, NUL, RPY and ERR keep their arrival order.
     */
    private synchronized void receive(Message message) {
        _replies.addElement(message);
        notifyAll();
    }
}
