package com.ibm.beeplite;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
  * A BEEP session represents a peer-to-peer link between BEEP endpoints
  * over which one or more logical channels are multiplexed. When a session
  * is closed, all associated channels are closed as well.
  */
public abstract class Session
{

    //
    // session states
    //

    /** The initial state. **/
    final static int SESSION_STATE_INITIALIZED = 0;

    /** The state after having sent the greeting. **/
    final static int SESSION_STATE_GREETING_SENT = 1;

    /** An active (running) session. **/
    final static int SESSION_STATE_ACTIVE = 2;

    /** A tuning reset is pending. **/
    final static int SESSION_STATE_TUNING_PENDING = 3;

    /** The session is being tuned. **/
    final static int SESSION_STATE_TUNING = 4;

    /** We requested a close. **/
    final static int SESSION_STATE_CLOSE_PENDING = 5;

    /** The peer requested a close. **/
    final static int SESSION_STATE_CLOSING = 6;

    /** The session is closed. **/
    final static int SESSION_STATE_CLOSED = 7;

    /** The session has been terminated without a proper closure. **/
    final static int SESSION_STATE_ABORTED = 8;


    // useful constants
    private final static int EVENT_CHANNEL_STARTED  = 1;
    private final static int EVENT_CHANNEL_CLOSED   = 2;
    private final static int EVENT_SESSION_STARTED  = 3;
    private final static int EVENT_SESSION_TUNED    = 4;
    private final static int EVENT_SESSION_CLOSED   = 5;
    private final static int EVENT_SESSION_SERVERNAME   = 6;

    private final static int DEFAULT_MAX_CHANNELS          = 32;
    private final static int DEFAULT_MAX_SESSION_LISTENERS = 4;
    private final static int DEFAULT_MAX_CHANNEL_LISTENERS = 8;
    
    private final static int MAX_GREETING_TIMEOUT          = 60000;
    private final static int MAX_GREETING_TIMEOUT_INTERVAL = 100;

    private final static byte[] GREETING =       {'g','r','e','e','t','i','n','g'};
    private final static byte[] PROFILE =        {'p','r','o','f','i','l','e'};
    private final static byte[] START =          {'s','t','a','r','t'};
    private final static byte[] CLOSE =          {'c','l','o','s','e'};
    private final static byte[] CDATA =          {'C','D','A','T','A'};
    private final static byte[] SERVERNAME =     {'s','e','r','v','e','r','N','a','m','e'};
    private final static byte[] OK =             {'o','k'};
    private final static byte[] ERROR =          {'e','r','r','o','r'};
    private final static byte[] OK_MESSAGE =      {'<','o','k',' ','/','>'};


    /** A registry of all supported profiles. **/
    ProfileRegistry  _profileRegistry;

    /** The profiles supported by the peer. **/
    String[]         _peerProfiles;

    /** The tuning properties of this session. **/
    Properties       _tuning;

    /** 
      * The local certificate of this session, or <code>null</code>
      * if it is unknown.
      */
    SessionCertificate _localCertificate;

    /** 
      * The peer's certificate, or <code>null</code> if it is unknown.
      */
    SessionCertificate _peerCertificate;

    /** The current session state. **/
    int              _state;

    // Default reply thread pool size for new channels
    int      _replyPoolSize;


    // event listener notification support

    private SessionListener[] _sessionListeners = 
                              new SessionListener[DEFAULT_MAX_SESSION_LISTENERS];
    private Object[]          _channelListeners =
                              new Object[DEFAULT_MAX_CHANNEL_LISTENERS];

    // the next free session/channel listener (or listener/uri pair) index
    private int               _nextSessionListener  = 0;
    private int               _nextChannelListener = 0;


    private Channel[]    _channels = new Channel[DEFAULT_MAX_CHANNELS];
    private int          _nextChannel     = 0;
    private int          _nextChannelNo;    // no. of next chan. to be created
    private ZeroScanner _scanner;


    /** The start message for the next tuned application channel. **/
    private Message  _start;

    /** 
      * This flag is set to <code>true</code> if this <code>Session</code>
      * is being closed, either locally or at the peer's request.
      */
    private boolean closing = false;

    /** 
      * This flag is set to <code>true</code> if this <code>Session</code>
      * has been terminated.
      */
    private boolean terminating = false;

    /** 
      * This session's server name, or <code>null</code> if not set. 
      * The <code>_serverName</code> is set when a channel is started
      * with a <code>serverName</code> attribute.
      */
    private String _serverName;

    /** Logging object. **/
    private static final Log log = LogFactory.getLog(Session.class);


    /**
      * Starts a new MESSAGE-only channel with the given profile.
      */
    public final Channel startChannel(String uri)
     throws BEEPException, IOException {
        return startChannel(uri, false, null, null, null, -1);
    }


    /**
      * Starts a new MESSAGE-only channel with the given profile. 
      * This method is just a convenience for the virtually most
      * common case and simply calls
      * <pre><code>  
      *     startChannel(uri, false, null, null, l, poolsize);</pre></code> 
      *
      * @param uri the URI of the profile to be started; no profiles
      *            with the same URI must previously have been started 
      *            on this session
      * @param l an optional listener to receive inbound messages; if l is
      *          <code>null</code>, inbound messages are dropped (this is
      *          only useful if channels are positively bi-directional, 
      *          otherwise messages might accumulate until the channel is
      *          closed.
      * @return a new <code>Channel</code>
      * @throws BEEPException if the peer did not acknowledge the start
      */
    public final Channel startChannel
         (String uri, MessageListener l, int poolsize) 
     throws BEEPException, IOException {
        return startChannel(uri, false, null, null, l, poolsize);
    }


    /**
      * Starts a new channel. The channel is started by sending
      * a single start message containing the given profiles. If none of
      * the profiles is supported by the peer, a BEEPException is thrown.
      *
      * @param profiles an array of <code>StartChannelProfile</code>
      *                 objects; no profiles with the same URI must 
      *                 previously have been started on this session
      * @param l an optional listener to receive inbound messages; if l is
      *          <code>null</code>, inbound messages are dropped (this is
      *          only useful if channels are positively bi-directional, 
      *          otherwise messages might accumulate until the channel is
      *          closed.
      * @return a new <code>Channel</code>
      * @throws BEEPException if the peer did not acknowledge the start
      */
    public final Channel startChannel
         (StartChannelProfile[] profiles, MessageListener l, int poolsize)
     throws BEEPException, IOException {
        return startChannel(profiles, null, l, poolsize, false);
    }


    /**
      * Starts a new MESSAGE-only channel with the given profile. 
      * This method simply constructs a new <code>StartChannelProfile</code>
      * instance and delegates to 
      * <pre><code>  
      *     startChannel(new StartChannelProfile[] {
      *         new StartChannelProfile(uri, base64, data) 
      *     }, serverName, l, poolsize, false);</pre></code> 
      *
      * @param uri the URI of the profile to be started; no profiles
      *            with the same URI must previously have been started 
      *            on this session
      * @param base64 <code>true</code> if <code>data</code> the START data
      *        should be encoded in base64
      * @param data profile-specific START data; this library uses 
      *             character data if <code>encode</code> is <code>false</code>
      *             and base64 data otherwise
      * @param serverName an optional server name sent with the start request
      * @param l an optional per-channel message listener to receive 
      *          inbound MSG and ANS messages; if l is <code>null</code>, 
      *          messages are not dispatched by the session but instead 
      *          queue up in the new channel's data input stream which is
      *          accessible via <code>Channel.getInputStream().</code> 
      * @param poolsize if <code>l</code> is non-blank, <code>poolsize</code>
      *                 determines the size of the per-channel thread pool
      *                 for executing message handlers; if poolsize is set
      *                 to <code>&lt;= 0</code>, the per-session pool 
      *                 is used (which is often appropriate)
      * @return a new <code>Channel</code>
      * @throws BEEPException if the peer did not acknowledge the start
      */
    public final Channel startChannel
        (String uri, boolean base64, String data, String serverName,
         MessageListener l, int poolsize)
      throws BEEPException, IOException
      {
        StartChannelProfile[] scp = new StartChannelProfile[] {
                new StartChannelProfile(uri, base64, data)
            };
        return startChannel(scp, serverName, l, poolsize, false);
    }


    /**
      * Closes the session and all associated channels.
      */
    public void close() throws BEEPException, IOException {
        if (closing) return;
        closing = true;
        int i = 1;
        if (log.isTraceEnabled()) {
            log.trace("Closing session with " + (_nextChannel-1) + 
                      " open application channels.");
        }

        // This check comes after closing has been set, so a session that is already closed,
        // close-pending or aborted stays flagged as closing. Any later call to close() then
        // returns straight away.
        if (_state == SESSION_STATE_CLOSED || 
            _state == SESSION_STATE_CLOSE_PENDING ||
            _state == SESSION_STATE_ABORTED) return;

        try {
            _state = SESSION_STATE_CLOSE_PENDING;
            // Close the channels started by the peer via their
            // start channel listeners
            synchronized (this) {
                // The loop starts at 1 because index 0 holds the session channel, which is closed
                // last by the request below. i is declared outside the try so the catch block can
                // tell how far the loop got.
                for (; i<_nextChannel; i++) {
                    StartChannelListener l;
                    // close any channel initiated by the peer
                    if (_channels[i] != null && 
                            ((_channels[i]._channelno % 2) != 
                             (_nextChannelNo % 2)) &&
                            (l = _profileRegistry.getStartChannelListener(
                                             _channels[i].getProfile(),
                                             _tuning)) != null) {
                         _channels[i].abort();
                         l.closeChannel(_channels[i]);
                         _channels[i] = null;
                    }
                    else if (log.isTraceEnabled()) {
                        log.trace("Channel# " + i + " == null");
                    }
                }
            }

            // Ask the peer to close the session

            closeChannel(_channels[0], 200, null);
            _channels[0] = null;

        } catch (BEEPException be) {
            if (i < _nextChannel) {
                // there is a channel that did not want to be closed
                if (log.isErrorEnabled()) {
                    log.error("Close session request rejected by channel " 
                            + _channels[i]._channelno, be);
                }
                // The channels that were not closed, this side's own below i among them, are
                // moved down in order to start at index 1; the slots of closed ones are dropped.
                int n = 1;
                for (int j = 1; j < _nextChannel; j++) {
                    if (_channels[j] != null) _channels[n++] = _channels[j];
                }
                _nextChannel = n;
            }
            else {      // session channel rejected close
                // Only reached when every application channel was closed and the request on
                // channel 0 failed, so channel 0 is made active again.
                _channels[0]._state = Channel.STATE_ACTIVE;
            }
            _state = SESSION_STATE_ACTIVE;
            closing = false;
            throw new BEEPException("close session request rejected by peer; "
                                    + be.getMessage());
        }
        _state = SESSION_STATE_CLOSED;
        cleanup();
    }


    /**
      * Immediately and forcibly closes this session without removing
      * remaining content from the receive queue and without performing
      * a close exchange with the peer.
      *
      * <p> This method should only be used if a peer's behavior violates
      *     certain rules of the BEEP protocol. If this method is used
      *     to close an open session, then the underlying reason must be
      *     given (i.e., why was the session terminated).
      */
    public void terminate(String reason) {
        // Repeated calls have no effect, so cleanup runs at most once per terminate().
        if (terminating) return;
        terminating = true;
        if (log.isErrorEnabled()) {
            log.error("Terminating session (" + reason + ").");
        }
        _state = SESSION_STATE_ABORTED;
        cleanup();
    }


    /**
      * Returns this session's local certificate or <code>null</code> if it
      * is unknown.
      */
    public final SessionCertificate getLocalCertificate() {
        return _localCertificate;
    }


    /**
      * Returns this session's peer certificate or <code>null</code> if it
      * is unknown.
      */
    public final SessionCertificate getPeerCertificate() {
        return _peerCertificate;
    }


    /**
      * Returns an array consisting of the profile identifiers
      * supported by the peer.
      *
      * @return an array of <code>String</code>, referring to this
      *      sessions peer's supported profiles (by their URIs)
      */
    public final String[] getPeerSupportedProfiles() {
        // The returned array is a copy, so callers cannot change the stored peer profiles.
        String[] a = new String[_peerProfiles.length];
        System.arraycopy(_peerProfiles, 0, a, 0, _peerProfiles.length);
        return a;
    }


    /**
      * Returns this session's profile registry, i.e. the registry that
      * was used to create the sessions greeting.
      */
    public final ProfileRegistry getProfileRegistry() {
        return _profileRegistry;
    }


    /**
      * Returns the remote server name of this session or 
      * <code>null</code> if not set.
      * 
      * @return the remote server name of this session or 
      *     or <code>null</code> if it has not been set by a session listener
      */
    public final String getServerName() {
        return _serverName;
    }


    /**
      * Returns the tuning properties of this session.
      */
    public final Properties getTuningProperties() {
        return _tuning;
    }


    /**
      * Returns <code>true</code> if this session was initiated locally, 
      * otherwise <code>false</code>.
      */
    public final synchronized boolean isInitiator() { // synch for volatile
        // The side with odd channel numbers is the initiator.
        return (_nextChannelNo % 2 == 1);
    }

    
    /**
      * Adds a session listener to receive local events related to 
      * this session. Adding the same listener twice registers it twice.
      */
    public final void addSessionListener(SessionListener sl) {
        synchronized(_sessionListeners) {
            // The array grows by 4 slots whenever it is full.
            if (_nextSessionListener == _sessionListeners.length) {
                // enlarge the listener array (4 at a time)
                System.arraycopy(_sessionListeners, 0, 
                    _sessionListeners=new SessionListener[
                                         _nextSessionListener+DEFAULT_MAX_SESSION_LISTENERS], 0, 
                                                _nextSessionListener);
            }
            _sessionListeners[_nextSessionListener++] = sl;
        }
    }


    /**
      * Removes a session listener. If <code>sl</code> is
      * not an active listener on this session listener queue,
      * nothing happens.
      */
    public final void removeSessionListener(SessionListener sl) {
        synchronized (_sessionListeners) {
            // The whole array is scanned, including unused null slots. Passing null therefore
            // matches an empty slot and still decrements the count.
            for (int i=0; i<_sessionListeners.length; i++) {
                if (_sessionListeners[i] == sl) {
                    System.arraycopy(_sessionListeners, i+1, 
                                     _sessionListeners, i, 
                                        _sessionListeners.length-i-1);
                    _nextSessionListener--;
                    break;
                }
            }
        }
    }


    /**
      * Adds a channel listener to receive local events related to 
      * application channels on this session. Events will be dispatched 
      * for channels of all profiles.
      */
    public final void addChannelListener(ChannelListener cl) {
        this.addChannelListener(cl, null);
    }


    /**
      * Adds a channel listener to receive local events relative to
      * application channels of the given profile on this session. If
      * <code>profile</code> is <code>null</code>, events will
      * be dispatched for channels of all profiles.
      */
    public final void addChannelListener(ChannelListener cl, String profile) {
        synchronized(_channelListeners) {
            // Entries are stored in pairs (listener, profile URI), so the count always moves by 2.
            // The array grows by 8 slots, which is four pairs.
            if (_nextChannelListener == _channelListeners.length) {
                // enlarge the listener array (4 at a time)
                System.arraycopy(_channelListeners, 0, 
                                _channelListeners=new Object[
                                                    _nextChannelListener+DEFAULT_MAX_CHANNEL_LISTENERS], 0, 
                                                             _nextChannelListener);
            }
            _channelListeners[_nextChannelListener++] = cl;
            _channelListeners[_nextChannelListener++] = profile;
        }
    }


    /**
      * Removes a channel listener. If <code>cl</code> is not an active
      * listener on this session, nothing happens.
      */
    public final void removeChannelListener(ChannelListener cl) {
        synchronized (_channelListeners) {
            // Only even indices hold listeners. Removing one shifts the whole pair down, along
            // with its profile.
            for (int i=0; i<_channelListeners.length; i+=2) {
                if (_channelListeners[i] == cl) {
                    System.arraycopy(_channelListeners, i+2, 
                                     _channelListeners, i, 
                                     _channelListeners.length-i-2);
                    _nextChannelListener -= 2;
                    break;
                }
            }
        }
    }


    /**
      * Sets the default size for all per-channel reply threadpools
      * of channels started on this session.
      */
    public final void setDefaultReplyThreadPoolSize(int poolsize) {
        _replyPoolSize = poolsize;
    }


    //
    // package-visible methods
    //


    Session(ProfileRegistry registry, int firstChannelNo, 
            SessionCertificate localCertificate,
            SessionCertificate peerCertificate,
            Properties tuning) {
        _profileRegistry = registry;
        _nextChannelNo = firstChannelNo;
        _localCertificate = localCertificate;
        _peerCertificate = peerCertificate;
        _tuning = tuning;
        _state = SESSION_STATE_INITIALIZED;
    }


    final void setup() throws BEEPException {
        // set up the greeting reception "listener" (the greeting is the 
        // reply to the MSG0 message sent in the next step); this listener
        // is one-off, i.e. it is not registered anywhere but acts as a
        // reply listener to message 0. The greeting exchange is waited
        // for synchronously below.

        SessionReplyListener s;
        // Channel 0 is inserted before the greeting is sent. Its reply listener parses the peer's
        // greeting, and its message listener handles start and close requests for the whole
        // session.
        insertChannel(new Channel(this, 0, s=new SessionReplyListener(this) {
            public void receiveRPY(Message reply) {
                try {
                    _scanner = new ZeroScanner(
                                        reply.getInputStream()
                                             .getNextSegment()
                                                 ._data);
                    if (Util.arrayCompare(GREETING, 0,
                                          _scanner.readTopElement().getBytes(), 0,
                                          GREETING.length)) {
                        _peerProfiles = _scanner.readGreetingProfiles();
                        _state = SESSION_STATE_ACTIVE;
                        // This lock is the listener object itself, which is the same object the
                        // setup thread waits on below, so notify() wakes that thread.
                        synchronized(this) {
                            notify();
                        }
                    }
                    else {
                        terminate("no greeting");
                    }
                } catch (BEEPException be) {
                    terminate("malformed greeting; "+be.getMessage());
                }
            }
        },


        // On the recieving side, we establish a message 0 listener which 
        // handles start-channel requests as well as close-session and 
        // close-channel requests.

        new MessageListener() {
            public void receiveMSG(Message message)
             throws BEEPError, AbortChannelException {
                Channel ch = null;
                // One _scanner is shared by every channel-0 handler, so all parsing is done while
                // holding the session lock.
                synchronized (Session.this) {       // protect _scanner
                    _scanner.reset(message.getInputStream()
                                              .getNextSegment()
                                                  ._data);

                    // pre-process message and extract command

                    byte[] buffer = _scanner.readTopElement().getBytes();

                    if (Util.arrayCompare(START, 0, 
                                          buffer, 0,
                                          START.length)) {

                        if (log.isTraceEnabled()) {
                            log.trace("Start message received");
                        }

                        int cno;
                        StartChannelProfile scp=null;
                        StartChannelListener l;
                        cno = _scanner.readNumber();

                        // read the optional serverName attribute

                        String svrname = _scanner.readURL(SERVERNAME);

                        // try to find a start profile with a registered
                        // start channel listener

                        try {
                            // This skips offered profiles until one has a registered start
                            // listener. When the scanner runs out of profiles, it is expected to
                            // throw a BEEPError that ends the loop.
                            while ((l = _profileRegistry.getStartChannelListener(
                                     ((scp=_scanner.readProfile(true))._uri),
                                                                      _tuning)) == null) {
                            }

                            if (log.isTraceEnabled()) {
                                log.trace("Starting new channel with profile "
                                            + scp._uri + " (" + svrname + ").");
                            }


                            // process the server name (null server names
                            // are ignored)

                            if (svrname != null) {
                                // A serverName that differs from the one already set on this
                                // session is rejected with 501. Only a matching name, or the first
                                // name seen, goes on to the listeners.
                                if (_serverName != null &&
                                    svrname != null &&
                                    !_serverName.equals(svrname)) {
                                    if (log.isErrorEnabled()) {
                                        log.error("Server name mismatch (" +
                                            _serverName + "/" + svrname + ").");
                                    }
                                    throw new BEEPError(501, "server name mismatch");
                                }
                                // Every session listener must confirm the name. The first one that
                                // returns false stops the loop and the request is refused with
                                // 553.
                                if (!notifySessionListeners(EVENT_SESSION_SERVERNAME, 
                                                            null, svrname)) {
                                    if (log.isErrorEnabled()) {
                                        log.error("Server name rejected (" +
                                                    svrname + ").");
                                    }
                                    throw new BEEPError(553, "server name rejected");
                                }
                                if (svrname != null) _serverName = svrname;
                            }

                            // start the channel
                            _start = message;


                            ch = new Channel(scp._uri, Session.this, 
                                             cno, _replyPoolSize);
                            l.startChannel(ch, ch._base64 = scp._base64, 
                                           ch._data = scp._data);

                        } catch (TuningResetException tre) {
                            // notify the session listeners of the tuning reset
                            if (log.isTraceEnabled()) {
                                log.trace("Tuning reset");
                            }
                            // A tuning reset replaces this session with tre._session. No reply is
                            // sent here, and the channel is not inserted.
                            notifySessionListeners(EVENT_SESSION_TUNED, tre._session, null);
                            return;
                        }
                        // The new channel is marked active and inserted before the RPY is sent, so
                        // frames the peer sends right after its acknowledgement find the channel.
                        ch._state = Channel.STATE_ACTIVE;
                        insertChannel(ch);

                        try {
                            // reply with the accepted profile

                            String start = l.getStartData();
                            // The reply names the accepted profile. Its CDATA part is only added
                            // when the listener supplied start data.
                            message.sendRPY(new ByteOutputDataStream(
                                    "application/beep+xml",
                                    ("<profile uri='" + scp._uri + 
                                     (l.getStartEncoding()? 
                                        "' encoding='base64' " :
                                        "' ") +
                                     ((start == null) ? 
                                           "/>" 
                                         : ("><![CDATA[" + start + "]]>" + 
                                            "</profile>"))).getBytes()
                                ));
                        } catch (BEEPException be) {
                            terminate("error sending RPY/ERR; "
                                         + be.getMessage());
                        }
                        notifyChannelListeners(ch,
                                               EVENT_CHANNEL_STARTED);
                        return;
                    }
                    // the code below is for close-session/channel requests

                    if (!Util.arrayCompare(CLOSE, 0, buffer, 0,
                                                      CLOSE.length)) {
                        throw new BEEPError(501, "unknown element in MSG");
                    }

                    int cno;
                    try {
                        // read the channel number; none means the session
                        cno = _scanner.readNumber();
                    } catch (BEEPException e) {
                        // A close element without a number attribute refers to the session itself,
                        // which is channel 0.
                        cno = 0;
                    }


                    // consume the remaining code/xml:lang content
                    _scanner.readCodeLangContent(CLOSE);

                    if (cno == 0) {
                        int i;
                        if (log.isTraceEnabled()) {
                            log.trace("Close session request received");
                        }

                        // A request to close this session has been received.
                        // Let the profiles handle it and only then send a RPY

                        closing = true;
                        _state = SESSION_STATE_CLOSING;
                        i = 1; 
                        try {
	                            // Application channels are closed in index order. The loop stops
	                            // at the first null slot, so any channels after a gap stay open.
	                            // Channels this side started have no start listener
	                            // here, as in close().
	                            while (i < _nextChannel &&
	                                _channels[i] != null) {
	                                _channels[i].abort();
	                                StartChannelListener scl = _profileRegistry.getStartChannelListener(
	                                        _channels[i]._uri, _tuning);
	                                if (scl != null) scl.closeChannel(_channels[i]);
	                                _channels[i]._state = Channel.STATE_CLOSED;
	                                _channels[i++] = null;
	                            }
                        }
                        catch (CloseChannelException cce) {
	                        if (log.isErrorEnabled()) {
		                        log.error("Close session request aborted",cce);
		                    }
                        	// This keeps the still-open channels from index i onward and moves
                        	// them down to start at 1, so the session stays usable. The
                        	// CloseChannelException is then passed back to the peer.
                        	System.arraycopy(_channels,i,_channels,1,
    	                     _nextChannel-i);
                        	_nextChannel -= i-1;
                        	_state = SESSION_STATE_ACTIVE;
                        	closing = false;
                        	throw cce;
                        }                        
                                                
                        try {
                            message.sendRPY(new ByteOutputDataStream(
                                                "application/beep+xml",                               
                                                    OK_MESSAGE)); 

                        } catch (BEEPException be) {
                            terminate("close session request failed; "
                                        + be.getMessage());
                        }
                        cleanup();
                        return;
                    }
                    else {
                        int i;
                        if (log.isTraceEnabled()) {
                            log.trace("Close channel request (" 
                                        + cno + ") received.");
                        }
                        // try to find channel by number

                        if ((i=getChannelIndex(cno)) == -1) {
                            if (log.isErrorEnabled()) {
                                log.error("Close channel request for " +
                                        "non-existing channel " + cno + ".");
                            }
                            throw new BEEPError(553, 
                                "close request for non-existent channel");
                        }


                       
                        
                        
                        (ch = _channels[i])._state = Channel.STATE_CLOSING;
                        try {
	                        // a channel this side started has no start listener here
	                        StartChannelListener scl = _profileRegistry
	                                .getStartChannelListener(_channels[i]._uri, _tuning);
	                        if (scl != null) scl.closeChannel(ch); 
                        }
                        catch (CloseChannelException cce) {
	                        if (log.isErrorEnabled()) {
		                        log.error("Close channel request aborted",cce);
		                    }
                        	ch._state = Channel.STATE_ACTIVE;	 
                        	throw new BEEPError(450, cce.getMessage());
                        }                        
                        
                        try {
                            message.sendRPY(new ByteOutputDataStream(
                                                "application/beep+xml",                               
                                                    OK_MESSAGE));                            
                        } catch (BEEPException be) {
                            terminate("close channel request failed; "
                                        + be.getMessage());
                        }
                        ch._state = Channel.STATE_CLOSED;  
                        // The channel is removed only after the OK has been sent, so it can still
                        // be found while the reply goes out.
                        removeChannel(ch);  
                        
                    }
                }
                // This is reached only on the close-channel path, because the start and
                // close-session paths return earlier.
                notifyChannelListeners(ch, EVENT_CHANNEL_CLOSED);
            }
        }));


        // send the greeting

        if (log.isTraceEnabled()) {
            log.trace("Greeting sent");
        }

        // The lock on s is taken before the greeting is sent. This way the peer's greeting cannot
        // call notify() before this thread is waiting, so the notification is not missed.
        synchronized (s) {
            new Message(_channels[0], 0, null).sendRPY(
                    new ByteOutputDataStream("application/beep+xml",
                                            _profileRegistry.getGreeting(this, null)));

            _state = SESSION_STATE_GREETING_SENT;
            // Inbound I/O is enabled only after the greeting has been queued and the state has
            // been set to GREETING_SENT.
            enableIO();

            // now wait until we are active, but with a timeout
            
            int wc = 0;
            // The wait is polled in 100 ms steps, up to 60000 ms in total (600 waits). Spurious or
            // early wakeups only count against the budget.
            while (_state < SESSION_STATE_ACTIVE 
                    && wc < MAX_GREETING_TIMEOUT) {
                try {
                    s.wait(MAX_GREETING_TIMEOUT_INTERVAL);
                    wc += MAX_GREETING_TIMEOUT_INTERVAL;
                }
                catch (InterruptedException ie) {
                    if (log.isErrorEnabled()) {
                        log.error("Greeting interrupted", ie);
                    }
                    throw new BEEPException("interrupted waiting for greeting");
                }
            }
        }
        // A session that was terminated by a bad greeting ends up ABORTED rather than ACTIVE, so
        // it also fails here.
        if (_state != SESSION_STATE_ACTIVE) {
            throw new BEEPException("greeting exchange timed out");
        }
    }


    /**
     * Deletes all channel references, aborts all channels and notifies
     * the session listeners that the session is closed.
     */
    final void cleanup() {
        if (log.isTraceEnabled()) {
            log.trace("Session.cleanup called");
        }
        disableIO();
        synchronized (this) {
            // Slots are cleared but _nextChannel is left unchanged. After cleanup the array
            // therefore holds nulls, and getChannelIndex() must not be called again.
            for (int i=0; i<_nextChannel; i++) {
                if (_channels[i] != null) _channels[i].abort();
                _channels[i] = null;
            }
        }
        notifySessionListeners(EVENT_SESSION_CLOSED, null, null);
        if (log.isTraceEnabled()) {
            log.trace("Session.cleanup exiting");
        }
    }


    final void updateRemoteReceiveBufferSize (int cno, 
                                              long serial,
                                              int size) 
      throws BEEPException {
        getChannel(cno).updateRemoteReceiveBufferSize(serial, size);
    }


    /**
      * Invoked to dispatch an inbound frame to its channel.
      *
      * A BEEPException thrown by the channel's postFrame() is
      * treated as a protocol violation and terminates the session.
      */
    final void postFrame(Frame frame) {
        try {
            switch (_state) {
                case SESSION_STATE_INITIALIZED:
                case SESSION_STATE_GREETING_SENT:
                    // Before the session is active, frames are posted under the session lock. This
                    // orders them against setup and the start handlers that share _scanner.
                    synchronized (this) {
                        frame._channel.postFrame(frame);
                    }
                    break;
                
                case SESSION_STATE_ACTIVE:
                case SESSION_STATE_TUNING_PENDING:
                case SESSION_STATE_TUNING:
                case SESSION_STATE_CLOSE_PENDING:
                case SESSION_STATE_CLOSING:
                case SESSION_STATE_ABORTED:
                    frame._channel.postFrame(frame);
                    break;
            
                default : 
                                                        // SESSION_STATE_CLOSED
                    // Dropping frame, most certainly something
                    // unforeseen; looks as if it was an illegal session state
                    if (log.isWarnEnabled()) {
                        log.warn("Dropping frame (illegal state)");
                    }
            }
        } catch (BEEPException be) {
            // Any exception while posting a frame is treated as a protocol violation and
            // terminates the whole session.
            be.printStackTrace();
            terminate("posting frame failed; "+be.getMessage());
        }
    }


    /**
      * Activates and inserts the channel and replies to the pending
      * start message with the given profile. If <code>data</code> is
      * <code>null</code>, no CDATA section is added, otherwise the
      * <code>data</code> string is sent (unmodified) in the CDATA
      * section of the profile element.
      */
    final void replyProfile(String uri, boolean base64, String data,
                                  Channel channel)
     throws BEEPException {
        // The channel is marked active and inserted before the deferred RPY goes out on the start
        // message saved by the channel-0 handler.
        channel._state = Channel.STATE_ACTIVE;
        synchronized (this) {
            insertChannel(channel);
        }
        _start.sendRPY(new ByteOutputDataStream(
                "application/beep+xml",
                ("<profile uri='" + uri + 
                        (base64? "' encoding='base64' " : "' ") +
                    (((data == null) ? " />" 
                                     : ("><![CDATA[" + data + 
                                        "]]></profile>"))))
                                    .getBytes()));
    }


    //
    // methods to be overridden by protocol-specific implementations
    //


    abstract void enableIO();


    abstract void disableIO();


    abstract boolean updateLocalReceiveBufferSize(Channel channel, 
                                                  long seqno, 
                                                  int used,
                                                  int size)
      throws BEEPException;


    abstract Session reset(SessionCertificate localCertificate,
                           SessionCertificate peerCertificate,
                           Properties tuning,
                           ProfileRegistry profileRegistry,
                           Object           transportSpec)
     throws BEEPException;


    abstract int getMaxFrameSize() throws BEEPException;


    abstract void sendFrame(Frame frame) throws BEEPException;


    //
    // channel management
    //


    final Channel getChannel(int channelNo) throws BEEPException {
        int ci;
        // The index and the array are read under the same lock, so a concurrent insert or
        // removal cannot shift which channel sits at that index.
        synchronized (this) {
            if ((ci = getChannelIndex(channelNo)) == -1) {
                throw new BEEPException("session call on " + 
                                        "non-existent channel");
            }
            return _channels[ci];
        }
    }


    final Channel startChannel
         (StartChannelProfile[] profiles, String serverName,
          MessageListener l, int poolsize, boolean reset)
     throws BEEPException, IOException {
        int cno, pcnt=0;
        if (log.isTraceEnabled()) {
            log.trace("Starting new channel");
        }
        synchronized (this) {   
            do {
                cno = _nextChannelNo;
                // Channel numbers step by 2 so each side keeps its own parity: the side whose
                // first number is odd is the initiator, as isInitiator() assumes. For example, an
                // initiator starting at 1 hands out 1, 3, 5, and so on. The loop skips any number
                // that is still held by an open channel.
                _nextChannelNo = (_nextChannelNo + 2) % Integer.MAX_VALUE; // wrap at max
            } while (getChannelIndex(cno) != -1);
        }

        StringBuffer sb = new StringBuffer(1024);
        sb.append("<start number='" + cno + 
                  (((serverName != null) ?
                   ("' serverName='" + serverName + "' >") :
                   "' >")));
        for (int j=0; j<profiles.length; j++) {
            StartChannelProfile p;
            p = profiles[j];
            // Only profiles that the peer listed in its greeting are offered. Each one is appended
            // at most once because of the break.
            for (int i=0; i<_peerProfiles.length; i++) {
                if (_peerProfiles[i].equals(p._uri)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Start channel profile: " + 
                                    p._uri);
                    }
                    pcnt++;

                    sb.append("<profile uri='" + p._uri + "' ");
                    if (p._data == null) {
                        sb.append("/>");
                    }
                    else {
                        if (p._base64) sb.append("encoding='base64' ");
                        sb.append("><![CDATA[" + p._data + "]]></profile>");
                    }
                    break;
                }
            }
        }
        // If no requested profile is supported by the peer, no start request is sent at all.
        if (pcnt == 0) {
            throw new BEEPException("all profiles unsupported by peer");
        }

        // We now have the start frame complete; send it, and
        // initialise the channel and its listener once we
        // are satisfied that the new channel is in place

        sb.append("</start>");

        Channel ch = new Channel(null, 
                                 this, 
                                 cno, 
                                 l, 
                                 poolsize,
                                 _replyPoolSize); 

        // For a tuning reset, both the session and channel 0 enter TUNING before the start request
        // goes out.
        if (reset) {
            _state = SESSION_STATE_TUNING;
            _channels[0]._state = Channel.STATE_TUNING;
        }

        final SessionReplyListener srl = new SessionReplyListener(this) {
            Channel _channel = ch;

            public void receiveRPY(Message reply) {
                try {
                    synchronized (Session.this) {
                        _scanner.reset(reply.getInputStream()
                                              .getNextSegment()
                                                  ._data);
                        if (!Util.arrayCompare(PROFILE, 0,
                                               _scanner.readTopElement().getBytes(), 0,
                                               PROFILE.length)) {
                            throw new BEEPException("unknown element in RPY");
                        }
                        
                        StartChannelProfile s = _scanner.readProfile(false);
                        _channel._uri = s._uri;
                        _channel._data = s._data;
	                    _channel._base64 = s._base64;

                        // The channel is inserted before its state is set to active and before the
                        // waiting starter is woken.
                        insertChannel(_channel);
                        _channel._state = Channel.STATE_ACTIVE;
                        synchronized (this) {
                            _interrupted = false;
                            notify();
                        }
                    }
                }
                catch (BEEPException be) {
                    terminate("start channel failed; "+be.getMessage());
                }
            }

            public void receiveERR(Message error) {
                try {
                    synchronized (Session.this) {
                        _scanner.reset(error.getInputStream()
                                            .getNextSegment()
                                                ._data);
                        if (!Util.arrayCompare(ERROR, 0, 
                                               _scanner.readTopElement().getBytes(), 0, 
                                               ERROR.length)) {
                            throw new BEEPException("unknown element in ERR");
                        }
                        String[] ce = _scanner.readCodeLangContent(ERROR);
                        // ce[0] is the error code, ce[2] is the text and ce[1] is the language.
                        // The shortest constructor that fits the fields present is used.
                        _error = (ce[2] == null) ? new BEEPError(Integer.parseInt(ce[0])) :
                                 ((ce[1] == null) ? new BEEPError(Integer.parseInt(ce[0]), ce[2]) :
                                    new BEEPError(Integer.parseInt(ce[0]), ce[2], ce[1]));

                        _channel._state = Channel.STATE_CLOSED;
                        synchronized (this) {
                            _interrupted = false;
                            notify();
                        }
                    }
                }
                catch (BEEPException be) {
                    terminate("start channel failed; "+be.getMessage());
                }
            }
        };
        // initiate the start message
        try {
            // The lock on srl is held while the MSG is sent. The RPY/ERR handlers take the same
            // lock before calling notify(), so the wakeup cannot happen before srl.wait() releases
            // the lock.
            synchronized (srl) {
                // Hopefully, we won't miss a reply here (as we got
                // the lock) before we've indicated that we wish to
                // be notified
                _channels[0].sendMSG(new ByteOutputDataStream(
                                        "application/beep+xml",
                                        sb.toString().getBytes()), srl);
                // The wait has no timeout. It returns on a reply, on an error, or when the
                // listener is interrupted with _interrupted left true.
                srl.wait();
                if (srl._interrupted) {
                    throw new InterruptedException("connection lost");
                }
            }
        } catch (InterruptedException ie) {
            if (log.isErrorEnabled()) {
                log.error("Start channel interrupted ("+ie.getMessage() +").");
            }
            throw new IOException("connection lost while " +
                                  "waiting for start-channel reply");
        }

        if (srl._error != null) {
            throw srl._error;
        }

        // If there was no error but the channel is not active, the reply did not complete the
        // start, for example because the session was terminated while parsing it.
        if (ch._state != Channel.STATE_ACTIVE) {
            throw new BEEPException("channel could not be activated");
        }

        if (reset) {
            ch._state = Channel.STATE_TUNING;
        }
        notifyChannelListeners(ch, EVENT_CHANNEL_STARTED);
        return ch;
    }
    

    /**
      * Closes a channel by sending a close request on channel 0, then
      * aborts the channel and notifies the channel listeners.
      */
    final void closeChannel(Channel channel, int rc, String xmlLang) 
    	throws BEEPException, IOException 
    	{
	        if (channel == null) {
	            if (log.isTraceEnabled()) {
	                log.trace("Not closing null channel");
	            }
	            return;
	        }
	        if (log.isTraceEnabled()) {
	            log.trace("Closing channel " + channel._channelno + ".");
	        }
	        // Send failures are ignored on purpose: the channel is always aborted and the
	        // listeners are always notified, even if the close request never reached the peer.
	        try {
	            // close requests are sent on channel 0
	            _channels[0].sendMSG(new ByteOutputDataStream(
	                    "application/beep+xml",
	                        (channel._channelno == 0 ? 
	                         ("<close code='" + rc + "' />").getBytes() :
	                         ("<close number='" + channel._channelno + "'" + 
	                          " code='" + rc + 
	                          (xmlLang != null ?
	                            ("' xml:lang='" + xmlLang + "' />") : "' />")).getBytes())), null);
	        } catch (NullPointerException npe) {
	              // ignore
	        } catch (BEEPException be) {
	              // ignore
	        } 
	          finally {
	            channel.abort();
	        }
	        notifyChannelListeners(channel, EVENT_CHANNEL_CLOSED);
	    }
    

    // Locate a channel and return its index within _channels[] 
    // (binary search), or -1 if the channel does not exist
    private int getChannelIndex(int cno) {
        int l = 0;        // index of first array element
        // The search is only correct while _channels[0.._nextChannel) stays sorted by _channelno
        // with no null slots. A null inside that range, such as one left by close() or cleanup(),
        // makes the comparison below throw a NullPointerException.
        int u = _nextChannel;

        while (l != u) {                  // empty interval?
            int m = l + ((u-l) / 2);
            if (_channels[m]._channelno == cno) {
                return m;
            } else if (_channels[m]._channelno < cno) {
                l = m+1;
            } else {
                u = m;
            }
        }
        return -1;
    }


    // add a new channel into the (sorted) channels array

    private int insertChannel(Channel channel) {
        Channel[] channels;

        // find insertion point
        int ci = _nextChannel;
        // Inserting is a reverse linear scan that keeps the array sorted by channel number, which
        // getChannelIndex() relies on. An equal number is placed after the existing entry.
        while (ci > 0 && channel._channelno < _channels[ci-1]._channelno) {
            ci--;
        }

        // enlarge the channel list
        if (_nextChannel == _channels.length) {
            // When the array is full, it grows by DEFAULT_MAX_CHANNELS slots. Only the part below
            // the insertion point is copied here; the upper part is shifted one slot up by the
            // copy below.
            System.arraycopy(_channels, 0, 
                   channels = 
                          new Channel[_nextChannel+DEFAULT_MAX_CHANNELS], 
                                                                    0, ci);
        } else {
            channels = _channels;
        }

        if (ci != _nextChannel) {
            // move upper part
            System.arraycopy(_channels, ci, channels, ci+1, 
                                        _nextChannel-ci);
        }
        channels[ci]  = channel;         // new inserted channel
        _nextChannel += 1;              // one more channel
        _channels = channels;

        return(ci);
    }


    // remove a channel record from the channels array

    private void removeChannel(Channel channel) {
        int ci;

        if ((ci=getChannelIndex(channel._channelno)) != -1) {
            if (ci != _nextChannel-1) {
                System.arraycopy(_channels, ci+1, _channels, ci, 
                                (_nextChannel-ci)-1);
            }
            _nextChannel -= 1;
        }
    }


    // notify all session listeners of the given event; returns false
    // if a listener rejected the server name

    private boolean notifySessionListeners(int event, Session session, String serverName) {
        boolean proceed = true;
        synchronized(_sessionListeners) {
            // Only the server-name event can stop the loop early. All other events reach every
            // listener.
            for (int i=0; proceed && i<_nextSessionListener; i++) {
                switch (event) {
                case EVENT_SESSION_STARTED:
                    _sessionListeners[i].greetingReceived(this);
                    break;
                case EVENT_SESSION_TUNED:
                    _sessionListeners[i].tuningReset(this, session);
                    break;
                case EVENT_SESSION_CLOSED:
                    _sessionListeners[i].sessionClosed(this);
                    break;
                case EVENT_SESSION_SERVERNAME:
                    proceed = _sessionListeners[i].confirmServerName(serverName);
                    break;
                default:
                    if (log.isWarnEnabled()) {
                        log.warn("Illegal session listener event: " + event);
                    }
                }
            }
        }
        return proceed;
    }


    // notify the channel listeners registered for all profiles or for
    // the channel's profile

    private void notifyChannelListeners(Channel channel, int event) {
        synchronized (_channelListeners) {
            for (int i=0; i<_nextChannelListener; i+=2) {
                // A null profile means the listener receives events for all profiles. Otherwise
                // the channel's URI has to match exactly.
                if (_channelListeners[i+1] == null ||
                    _channelListeners[i+1].equals(channel._uri)) {
                    if (event == EVENT_CHANNEL_STARTED) {
                        ((ChannelListener)_channelListeners[i])
                                .channelStarted(channel);
                    } else {                  // must be a CLOSE event
                        ((ChannelListener)_channelListeners[i])
                                .channelClosed(channel);
                    }
                }
            }
        }
    }
}
