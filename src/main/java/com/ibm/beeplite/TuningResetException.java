package com.ibm.beeplite;

/**
 * Exception thrown if the receiver has already tuned the session.
 **/
public class TuningResetException extends StartChannelException
{
  Session _session;
  
  
  /**
   * Constructs from the diagnostic string and the <code>Session</code>.
   * 
   * @param diagnostic the diagnostic string, which should include details of
   *  tuning reset attempt
   * @param session the <code>Session</code> that had been tuned previously or
   *  is in the process of being tuned
   **/
  public TuningResetException(String diagnostic, Session session)
  {
    // The code passed to the superclass is always 0.
    super(0, diagnostic);
    // The session is kept so the handler can identify which session was already tuned.
    _session = session;
  }
}
