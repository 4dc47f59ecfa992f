/*
 * Test helper that listens to both channel and session events and appends one line of text per
 * event to _events. Tests can wait for a given count with waitFor and then compare the whole
 * sequence. confirmServerName answers with _confirm, and tuningReset keeps the new session in
 * _tuned.
 */
package com.ibm.beeplite;

import java.util.Vector;

/**
 * Test helper: records channel and session events as text in _events; confirms server names
 * while _confirm is true.
 */
class Recorder implements ChannelListener, SessionListener {

    Vector _events = new Vector();
    boolean _confirm = true;
    Session _tuned;

    public void channelStarted(Channel channel) {
        _events.add("started " + channel.getNumber());
    }

    public void channelClosed(Channel channel) {
        _events.add("closed " + channel.getNumber());
    }

    public void greetingReceived(Session session) {
    }

    public void tuningReset(Session oldSession, Session currentSession) {
        _tuned = currentSession;
        _events.add("tuningReset");
    }

    public void sessionClosed(Session session) {
        _events.add("sessionClosed");
    }

    public boolean confirmServerName(String name) {
        return _confirm;
    }

    void waitFor(int size) throws InterruptedException {
        TwoPeers.waitFor(_events, size);
    }
}
