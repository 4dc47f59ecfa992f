package com.ibm.beeplite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for handling BEEP-level replies.
 */
abstract class SessionReplyListener implements ReplyListener {

    Session _session;

    BEEPError _error;
    /**
     * The flag starts as true, so a waiter that checks it before any reply sees itself as
     * interrupted until the flag is reset.
     */
    boolean _interrupted = true;

    /**
     * Receive ERR reply
     * When receiving <tt>ERR</tt> replies, terminate the session with an error.
     */
    public void receiveERR(Message m) {
        // Only RPY is a valid answer to a session-level request; ERR, ANS and NUL all terminate
        // the session.
        _session.terminate("unexpected ERR");
    }

    /**
     * Receive ANS reply
     * When receiving <tt>ANS</tt> replies, terminate the session with an error.
     */
    public void receiveANS(Message m) {
        _session.terminate("unexpected ANS");
    }

    /**
     * Receive NUL reply
     * When receiving <tt>NUL</tt> replies, terminate the session with an error.
     */
    public void receiveNUL(Message m) {
        _session.terminate("unexpected NUL");
    }

    /**
     * Channel closed callback.
     *
     * Here we set _interrupted to cover the possibility
     * that we are waiting for a reply, but the other
     * side has closed the channel instead of responding.
     * So on this close notification, we interrupt the wait
     * and the invocation method will handle things appropriately.
     */
    public void channelClosed(int channelNo) {
        if (log.isDebugEnabled())
            log.debug("SessionReplyListener channelClosed: " + channelNo);
        // The flag is set and notify is called under the same monitor the waiting thread uses, so
        // the wakeup cannot be missed.
        synchronized(this) { 
            _interrupted = true;
            notify();
        }
    }

    SessionReplyListener(Session session) {
        _session = session;
    }

    /**
     * The logger is keyed to Session rather than to this class, so its output appears under the
     * Session category.
     */
    private static Log log = LogFactory.getLog(Session.class);
}
