package com.ibm.beeplite;

import java.io.IOException;

/**
 * Base class for the tuning "meta-profile", which is started as part of
 * session bring-up and resets the <code>Session</code> once tuning is done.
 * 
 * @see com.ibm.beeplite.StartChannelProfile
 **/
public abstract class TuningProfile extends Profile
{
  /**
   * Starts tuning on the session.
   **/
  public abstract TCPSession startTuning(Session session,
    String serializedInitParams) throws BEEPException, IOException;
  
  /**
   * While this method might be used to start any channel, it is typically used
   * to start the tuning profile.
   * 
   * @param session the <code>Session</code> being tuned with this "meta-profile"
   * @param uri the URI of the profile to start
   * @param base64 flag for specifying Base64 encoding of <i>data</i>
   * @param data PCDATA for specifying the "piggybacked" data on the start
   *  channel MSG
   * @param server the listener (server) describing the BEEP peer on the
   *  remote end of a <code>Session</code>
   * @param listener the <code>MessageListener</code> that responds to
   *  messages received on that channel
   * @param poolSize the pool size passed to the new <code>Channel</code>
   **/
  protected Channel startChannel(Session session, String uri, boolean base64,
    String data, String server, MessageListener listener, int poolSize)
    throws BEEPException, IOException
  {
    // The session takes an array of offered profiles, but here only the single tuning profile is
    // offered.
    StartChannelProfile[] profiles = new StartChannelProfile[1];
    profiles[0] = new StartChannelProfile(uri, base64, data);
    return session.startChannel(
      profiles, // profiles
      server, // ID reference
      listener, // message listener
      poolSize, // pool size
      true); // tuning
  }
  
  /**
   * Sends the profile reply through the session and then disables the
   * session's I/O.
   * 
   * @param session the <code>Session</code> being tuned with this "meta-profile"
   * @param uri the URI of the profile to reply
   * @param base64 flag for specifying Base64 encoding of <i>data</i>
   * @param data PCDATA for specifying the "piggybacked" data on the start
   *  channel MSG
   * @param channel the <code>Channel</code> passed on to the session
   **/
  protected void replyProfile(Session session, String uri, boolean base64,
    String data, Channel channel) throws BEEPException
  {
    session.replyProfile(uri, base64, data, channel);
    // I/O is disabled only after the reply has been sent, so the reply itself still reaches the
    // peer.
    session.disableIO();
  }
  
  /**
   * Resets the <code>Session</code> with the given certificates, tuning
   * properties, registry and socket.
   * 
   * @param session the <code>Session</code> being reset from tuning
   * @param local the local session certificate
   * @param remote the peer session certificate
   * 
   * @return session the updated <code>Session</code>
   **/
  protected Session reset(Session session, SessionCertificate local,
    SessionCertificate remote, Properties tuningProperties,
    ProfileRegistry registry, Object socket) throws BEEPException
  {
    // Delegates to the session, and its result is returned as the replacement Session.
    return session.reset(local, remote, tuningProperties, registry, socket);
  }
  
  
  /**
   * No arg constructor
   **/
  protected TuningProfile() {}
}
