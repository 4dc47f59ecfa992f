package com.ibm.beeplite;

/**
 * A session listener which can be passed to the Session API
 * receives callbacks for session events.
 *
 * @see Session
 */
public interface SessionListener {

    /**
     * Called whenever a greeting frame is received on this session.
     *
     * @param session the session associated with this event.
     */
    void greetingReceived(Session session);
    
    /**
     * Called when the session has been reset as a result of a tuning reset.
     *
     * @param oldSession   The session representing the state before tuning reset
     * @param currentSession   The new session representing the state after tuning reset
     */
    void tuningReset(Session oldSession, Session currentSession);

    /**
     * Called when this session is closed.
     *
     * @param session the session associated with this event.
     */
    void sessionClosed(Session session);

    /**
     * Called to confirm the server name of the session.
     *
     * @param name a fully-qualified host name.
     */
    boolean confirmServerName(String name);
}
