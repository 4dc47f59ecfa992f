/*
 * Runs one numbered channel of a session: it turns outgoing messages into frames, checks incoming
 * frames and hands the rebuilt messages to listeners. sendMSG and replies go through sendMessages.
 * That method queues each MessageStatus on _sent and frames as much as the peer's send window and
 * the session's maximum frame size allow. Incoming frames enter postFrame, which checks the state,
 * the sequence number, frame ordering and the receive window, then passes the frame to postMSG,
 * postANS, postRPYERR or postNUL. Delivery goes to the listener either directly or through the
 * inner callback listeners, which run a thread per message or a fixed pool fed by a queue. Most
 * shared state is guarded by the channel's monitor, and abort wakes waiters and stops the listener
 * threads.
 */
package com.ibm.beeplite;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Channel {

/**
 * The states are ordered, so the test _state <= STATE_ACTIVE in setReceiveBufferSize accepts
 * initialized, starting and active channels.
 */
static final int STATE_INITIALIZED = 0;
static final int STATE_STARTING = 1;
static final int STATE_ACTIVE = 2;
static final int STATE_TUNING_PENDING = 3;
static final int STATE_TUNING = 4;
static final int STATE_CLOSE_PENDING = 5;
static final int STATE_CLOSING= 6;
static final int STATE_CLOSED = 7;
static final int STATE_ABORTED = 8;

private static final int DEFAULT_WINDOW_SIZE = 4096;
/**
 * Besides gating frames, sendMessages stops filling a frame once fewer than this many bytes remain
 * below its size limit.
 */
private static final int MIN_SENDWSIZE = 32; // send window needed before another frame is sent

/**
 * Shared zero-length payload that lets a message whose stream finishes with no data still be sent
 * as a final frame.
 */
private static final BufferSegment EMPTY_SEGMENT = 
                                                   new BufferSegment(new byte[0]);

private static final Log log = LogFactory.getLog(Channel.class);

int _channelno;
int _state;
/**
 * Size of the local receive window, checked against _recvWUsed on every incoming frame.
 */
int _recvWSize;
/**
 * Bytes received but not yet released through freeReceiveBufferBytes.
 */
int _recvWUsed;

String _uri;
String _data;
boolean _base64;

Session _session;

/**
 * Sequence number the next incoming frame must carry; it grows by each accepted frame's size.
 */
private long _recvSeq;
/**
 * Sequence number of the next outgoing payload byte; it grows only after sendFrame succeeds.
 */
private long _sendSeq;
/**
 * Bytes the peer can still accept; sendMessages stops framing once it falls to MIN_SENDWSIZE or
 * below.
 */
private int _sendWSize;
/**
 * Last message number given out by sendMSG; it wraps modulo Integer.MAX_VALUE.
 */
private int _sendCount;

/**
 * First entry of _sent that is not yet fully framed; sendMessages resumes from here and follows
 * _next.
 */
private MessageStatus _pending;
/**
 * Outgoing messages in send order; MSG entries stay until their final RPY, ERR or NUL frame, so
 * replies are matched against the head.
 */
private LinkedList _sent;
/**
 * Incoming MSGs whose last frame has not arrived yet.
 */
private LinkedList _received;
/**
 * Incoming RPY, ERR and ANS messages still being assembled from frames.
 */
private LinkedList _reply;
/**
 * Last frame when it was not final; the next frame must continue the same message.
 */
private Frame _prevFrame;

private MessageListener _msgListener;
private CallbackReplyListener _replyListener;

// public methods

public synchronized void close() throws CloseChannelException, IOException {

    // Only an active channel is closed; any other state returns without doing anything.
    if (_state != STATE_ACTIVE) {

        return;
    }

    try {

        // While the session runs the close exchange with code 200, the state shows a close in
        // progress; on success it becomes CLOSED.
        _state = STATE_CLOSE_PENDING;

        _session.closeChannel(this, 200, null);

        _state = STATE_CLOSED;
    
    } catch (BEEPException be) {
         
        if (log.isErrorEnabled()) log.error("Close channel request aborted", be);

        // A failed close leaves the channel active again and reports code 451 with the session's
        // message.
        _state = STATE_ACTIVE;

        throw new CloseChannelException(451, be.getMessage());
    }
}

public String getStartData() {

    return _data;
}

public boolean getStartEncoding() {

    return _base64;
}

public synchronized int getBufferSize() {

    return _recvWSize;
}

public synchronized int getBufferUsed() {

    return _recvWUsed;
}

public int getNumber() {

    return _channelno;
}

public String getProfile() {

    return _uri;
}

public Session getSession() {

    return _session;
}

/**
 * Accepts a new size only while the state is at most ACTIVE and the size covers bytes already
 * held. With 1000 bytes used, 512 is rejected and 2048 accepted. The session is then told the
 * current sequence, usage and new size.
 */
public synchronized void setReceiveBufferSize(int size) throws BEEPException {

    if (_state <= STATE_ACTIVE && size >= _recvWUsed) {

        _recvWSize = size;

        _session.updateLocalReceiveBufferSize(this, _recvSeq, _recvWUsed, size);

    } else {

        throw new BEEPException("illegal state or new size is less than what is currently in use");
    }
}

/**
 * Ends the old reply listener's threads before building the new one; a poolSize of zero or less
 * gives a new thread per reply.
 */
public final synchronized void setDefaultReplyThreadPoolSize(int poolSize) {

    if (_replyListener != null) {

        _replyListener.end();
    }

    _replyListener = new CallbackReplyListener(_session, this, poolSize);
}

public MessageListener setMessageListener(MessageListener listener) {

    // A pool size of -1 selects one new thread per incoming MSG.
    return setMessageListener(listener, -1);
}

/**
 * Wraps a non-null listener in a CallbackMessageListener. A positive poolSize gives a fixed thread
 * pool, and any other value gives a thread per message. A null listener removes delivery. The
 * return value is the previously wrapped listener, or null.
 */
public MessageListener setMessageListener(MessageListener listener, int poolSize) {

    MessageListener ml = null;

    // This read is outside the lock; the greeting constructor stores the caller's listener
    // directly, so only a CallbackMessageListener is unwrapped.
    if (_msgListener instanceof CallbackMessageListener) {

        ml = ((CallbackMessageListener)_msgListener)._listener;
    }

    synchronized (this) {

        // Threads of the replaced wrapper are stopped so they no longer deliver to the old
        // listener.
        if (_msgListener instanceof CallbackMessageListener) {

            ((CallbackMessageListener)_msgListener).end();

        }

        if (listener == null) {

            _msgListener = null;

        } else {

            _msgListener = new CallbackMessageListener(_session, this, listener, poolSize);
        }

    }

    return ml;
}

/**
 * Returns null when no listener is set and also when the listener was stored unwrapped by the
 * constructor that takes msgListener.
 */
public MessageListener getMessageListener() {

    if (_msgListener != null && _msgListener instanceof CallbackMessageListener) {

        return ((CallbackMessageListener)_msgListener)._listener;

    } else {

        return null;
    }
}

/**
 * Allowed only in ACTIVE or TUNING. Each call takes the next message number, so after _sendCount
 * reaches Integer.MAX_VALUE - 1 the next MSG is numbered 0. The returned status tracks progress: 2
 * once fully framed, 3 on RPY or NUL, 4 on ERR.
 */
public synchronized MessageStatus sendMSG(OutputDataStream ostream, ReplyListener listener) throws BEEPException {

    if (_state == Channel.STATE_ACTIVE || _state == Channel.STATE_TUNING) {

        MessageStatus mstat;

        // sendMessages puts the MSG on _sent
        mstat = new MessageStatus(this, Message.MESSAGE_TYPE_MSG, 
                                                       _sendCount = (_sendCount + 1) % Integer.MAX_VALUE,
                                                       ostream, listener);

        // The message may be only partly framed on return; the rest goes out when
        // updateRemoteReceiveBufferSize reopens the window.
        sendMessages(mstat);

        return mstat;

    } else {

        throw new BEEPException("channel either not initialised or in unknown state");
    }
}

// package methods

Channel(String uri, Session session, int number, MessageListener listener, int poolSize, int replyPoolSize) {

    // New channels start INITIALIZED with both windows at DEFAULT_WINDOW_SIZE and zeroed sequence
    // counters. The reply listener is always created, and the message listener only when one is
    // given.
    _uri = uri;
    _base64 = false;
    _session = session;
    _channelno = number;

    _sent = new LinkedList();
    _received = new LinkedList();
    _reply = new LinkedList();

    _recvSeq = _sendSeq = _sendCount = _recvWUsed = 0;
    _recvWSize = _sendWSize = DEFAULT_WINDOW_SIZE;

    _msgListener = (listener == null ?
                     null :  new CallbackMessageListener(_session, this, listener, poolSize));
    _replyListener = new CallbackReplyListener(_session, this, replyPoolSize);

    _state = STATE_INITIALIZED;
}

/**
 * Builds a channel with no message listener; incoming MSGs are then accepted but not delivered.
 */
Channel(String uri, Session session, int number, int replyPoolSize) {

    this(uri, session, number, null, 0, replyPoolSize);
}

/**
 * Builds a channel that is already ACTIVE. _sent holds a placeholder MSG numbered 0 with no
 * stream, so the first incoming reply numbered 0 matches it and goes to greetingListener.
 * msgListener is stored unwrapped, so postMSG calls it on the delivering thread.
 */
Channel(Session session, int number, ReplyListener greetingListener, MessageListener msgListener) {

    this(null, session, number, null, 0, 0);

    _sent.pushBack(new MessageStatus(this, Message.MESSAGE_TYPE_MSG, 0, null, greetingListener));

    _msgListener = msgListener;
    _state = STATE_ACTIVE;
}

/**
 * Empties _sent, telling only Reply and SessionReplyListener listeners that the channel closed and
 * waking threads waiting on them. It then wakes threads blocked on the buffers of unfinished
 * incoming messages and ends all listener threads.
 */
synchronized void abort() {

    MessageStatus msgstat;

    while ((msgstat = (MessageStatus)_sent.popFront()) != null) {

        if (msgstat._listener instanceof Reply || msgstat._listener instanceof SessionReplyListener) {

            synchronized (msgstat._listener) {

                msgstat._listener.channelClosed(_channelno);

                msgstat._listener.notifyAll();
            }
        }

    }

    Message pendingReq;

    while ((pendingReq = (Message)_received.popFront()) != null) {

        synchronized (pendingReq._istream._buffers) {

            // blocking 'for buffer' threads are notified

            pendingReq._istream._buffers.notifyAll();
        }
    }

    Message pendingRpy; 

    while ((pendingRpy = (Message)_reply.popFront()) != null) {

        synchronized (pendingRpy._istream._buffers) {

            // blocking 'for buffer' threads are notified

            pendingRpy._istream._buffers.notifyAll();
        }
    }

    if (_msgListener != null && _msgListener instanceof CallbackMessageListener) {

        ((CallbackMessageListener)_msgListener).end();
    }

    if (_replyListener != null) {

        _replyListener.end();
    }
}

/**
 * The peer reports its window as of lastSeq, so bytes sent since then are subtracted. With size
 * 4096, lastSeq 4000 and _sendSeq 5000, the window becomes 3096 and waiting messages are flushed.
 */
synchronized void updateRemoteReceiveBufferSize(long lastSeq, int size) {

    _sendWSize = size - (int)(_sendSeq - lastSeq);

    if (_sendWSize > 0) try {

        // if some new send window space is now available then initiate
        // outstanding message sending

        sendMessages(null);

    } catch (BEEPException be) {

        if (log.isWarnEnabled()) log.warn("Flushing messages failed", be);
    }
}

/**
 * Releases consumed bytes and advertises the new usage; a failure to tell the session is only
 * logged.
 */
synchronized void freeReceiveBufferBytes(int size) {

    try {

        _session.updateLocalReceiveBufferSize(this, _recvSeq, _recvWUsed -= size, _recvWSize);

    } catch (BEEPException be) {

        if (log.isWarnEnabled()) log.warn("Cannot update local receive buffer size", be);
    }
}

/**
 * With a non-null status, appends it to _sent; with null, only flushes. Each frame is capped at
 * the smaller of the maximum frame size and the send window. With a 1000-byte limit and a 4096
 * window, segments are added while fewer than 968 bytes are in the frame, each asking for at most
 * the remaining room. It returns early when the window is too small or a stream has no data yet
 * and is not complete, and the next call resumes from _pending.
 */
synchronized void sendMessages(MessageStatus mstat) throws BEEPException {

    if (mstat != null) {

        // Lets the stream find this channel so that writing more data can trigger another flush.
        mstat._ostream._channel = this;
        _sent.pushBack(mstat);

        // A status queued behind an unfinished one is reached later through the _next chain.
        if (_pending == null) {

            _pending = mstat;
        }
    }

    int maxfrmsz = _session.getMaxFrameSize();

    while ((mstat = _pending) != null) {

        OutputDataStream ods = mstat._ostream;

        do {

        if (_sendWSize <= MIN_SENDWSIZE) {

            return;
        }

        // Every frame starts as non-final and carries the current send sequence and the status's
        // message and answer numbers.
        Frame frm = new Frame(mstat._type, mstat._channel, mstat._msgno, false, _sendSeq, 0, mstat._ansno);

        int sz = 0;
        int maxsz = (maxfrmsz > _sendWSize ? _sendWSize : maxfrmsz);

        while (sz < maxsz - MIN_SENDWSIZE && ods._buffers._first != null) {

            sz += frm.addPayload(ods.getNextSegment(maxsz - sz));
        }

        // When the stream is drained and nothing was added, an incomplete stream waits for more
        // data. A complete one gets the empty segment so a final frame still goes out.
        if (ods._buffers._first == null) {

            if (sz == 0) {

                if (!ods._complete) {

                    return;
                }

                frm.addPayload(EMPTY_SEGMENT);
            }

            // A frame is final only when the stream is both drained and complete.
            frm._last = ods._complete;
        }

        try {

       if (log.isDebugEnabled()) log.debug("frm._msgno=" + frm._msgno +
                                           " frm._seqno=" +  frm._seqno +
                                           " frm_ansno=" + frm._ansno);

            _session.sendFrame(frm);
            // The sequence and window move only after sendFrame succeeds, so a failed send leaves
            // them untouched for the caller.
            _sendSeq += sz;
            _sendWSize -= sz;

        } catch (BEEPException be) {

            if (log.isDebugEnabled()) log.debug("Sending frame failed", be);

            throw be;
        }

        } while (ods._buffers._first != null || !ods._complete);

        // Status 2 marks the message fully framed.
        mstat._status = 2;
        _pending = (MessageStatus)mstat._next;

        // Replies expect nothing back and leave _sent; MSGs stay to be matched with their replies.
        if (mstat._type != Message.MESSAGE_TYPE_MSG) {

            _sent.remove(mstat);
        }
    }
}

/**
 * Checks each frame before delivery. The channel must be ACTIVE or TUNING and the sequence number
 * must be the expected one. A continuation frame must keep the type and MSG number of the previous
 * frame. A new MSG must not reuse a number still being received. A reply frame must match the
 * oldest sent message.
 */
synchronized void postFrame(Frame frm) throws BEEPException {

    if (_state != STATE_ACTIVE && _state != STATE_TUNING) {

        throw new BEEPException("illegal state");
    }

    // After frames of 100 and 50 bytes starting at 0, the next frame must carry 150.
    if (frm._seqno != _recvSeq) {

        throw new BEEPException("incorrect seqno " + frm._seqno + "/" + _recvSeq);
    }

    if (_prevFrame == null || frm._type == _prevFrame._type) {

        if (frm._type == Message.MESSAGE_TYPE_MSG) {

            if (_prevFrame != null) {

                if (frm._msgno != _prevFrame._msgno) {

                    throw new BEEPException("incorrect MSG number " + frm._msgno + "/" + _prevFrame._msgno);
                }

            } else if (_received._first != null) {

                Message msg = (Message)_received._first;

                while (msg != null) {

                    if (frm._msgno == msg._msgno) {

                        throw new BEEPException("duplicate msgno " + frm._msgno);
                    }

                    msg = (Message)msg._next;
                }
            }

        } else if (_sent._first == null || frm._msgno != ((MessageStatus)_sent._first)._msgno) {

            // Reached when a reply frame names a message other than the oldest in _sent, or
            // nothing is waiting for a reply.
            if (log.isDebugEnabled()) {

                StringBuffer buf = new StringBuffer();

                buf.append("_sent._first == null) = ").append(_sent._first == null);
                buf.append(" frm._msgno = ").append(frm._msgno);
                buf.append(" _sent._first._msgno = ");

                if (_sent._first != null) {

                    buf.append(((MessageStatus)_sent._first)._msgno);

                } else {

                    buf.append("null");
                }

                log.debug(buf.toString());
            }

            throw new BEEPException("Unsolicited or re-ordered RPY");
        }

    } else {

        throw new BEEPException("incorrect message type " + frm._type + "/" + _prevFrame._type);
    }

    // Bytes are counted before the overflow check: with a 4096 window and 4000 used, a 200-byte
    // frame makes 4200 and is rejected.
    _recvSeq += frm._size;
    _recvWUsed += frm._size;

    if (_recvWUsed > _recvWSize) {

        throw new BEEPException("channel window overflow");
    }

    // Only an unfinished message constrains the next frame.
    _prevFrame = (frm._last ? null : frm);

    // The inner try turns AbortChannelException into a channel close. The outer try handles I/O
    // and protocol failures from delivery or from that close.
    try { // catch I/O and delivery exceptions

    try { // catch Abort exceptions

    if (frm._type == Message.MESSAGE_TYPE_MSG) {

        postMSG(frm);

        return;
    }

    // Reply frames always belong to the head of _sent, as checked above.
    MessageStatus mstat = (MessageStatus)_sent._first;

    if (frm._last) {

        // After an ANS, more ANS frames or a NUL follow, so the MSG stays at the head.
        if (frm._type != Message.MESSAGE_TYPE_ANS) {

            _sent.popFront();
        }

        // While tuning, the session's I/O is disabled once the reply is complete.
        if (_state == STATE_TUNING) {

            _session.disableIO();
        }
    }

    if (frm._type == Message.MESSAGE_TYPE_NUL) {

        postNUL(mstat, frm);

        return;
    }

    Message msg = (frm._type == Message.MESSAGE_TYPE_ANS ? postANS(frm) : postRPYERR(mstat, frm));

    for (int i = 0; i < frm._nextSegment; i++) {

        msg._istream.addBufferSegment(frm._payload[i]);
    }

    if (frm._last) {

        msg._istream._complete = true;
    }

    // Listeners are notified on a message's first frame only; later frames just extend the stream
    // they already hold.
    if (msg._notified == false) {

        if (mstat._listener != null) {

            // Reply and SessionReplyListener listeners are called on this thread. Other listeners
            // are queued to the reply thread listener once per status, with answers collected in
            // _ans and _msg cleared.
            if (mstat._listener instanceof Reply || mstat._listener instanceof SessionReplyListener) {

                switch (msg._type) {

                    case Message.MESSAGE_TYPE_RPY:

                         mstat._listener.receiveRPY(msg);

                         break;

                    case Message.MESSAGE_TYPE_ERR:

                         mstat._listener.receiveERR(msg);

                         break;

                    default:

                         mstat._listener.receiveANS(msg);
                }

            } else {

                if (msg._type == Message.MESSAGE_TYPE_ANS) {

                    mstat._msg = null;

                    if (mstat._ans == null) {

                        mstat._ans = new LinkedQueue();
                    }

                    mstat._ans.pushBack(msg);

                } else {

                    mstat._msg = msg;
                }

                if (mstat._notified == false) {

                    mstat._notified = true;

                    _replyListener.receiveRPY(mstat);
                }
            }

        } else {

            // A reply with no listener has its stream closed.
            msg._istream.close();
        }
    }

    msg._notified = true;

    } catch (AbortChannelException ace) {

        if (log.isErrorEnabled()) log.error("RPY/ERR/ANS delivery error, closing channel", ace);

        close();
    }

    } catch (IOException ioe) {

        if (log.isErrorEnabled()) log.error("Connection lost while closing channel (RPY/ERR/ANS delivery failed)", ioe);

    } catch (BEEPException bx) {

        _session.terminate("RPY/ERR/ANS delivery failed; " + bx.getMessage());
    }
}

/**
 * A frame continues the newest pending MSG when the message numbers match; otherwise it starts a
 * new message. Single-frame messages are never queued. Delivery happens once, on the first frame.
 * A BEEPError from the listener is answered with an ERR, and an AbortChannelException closes the
 * channel.
 */
private void postMSG(Frame frm) throws BEEPException {

    if (log.isDebugEnabled()) log.debug("Received MSG (" + frm._msgno + ").");

    Message msg = null;

    boolean notify;

    // notify is true only for the first frame of a new message.
    if (notify = (_received._first == null || (msg = (Message)_received._last)._msgno != frm._msgno)) {

        msg = new Message(this, frm._msgno, new InputDataStream(this));

        if (frm._last == false) {

            _received.pushBack(msg);
        }
    }

    for (int i = 0; i < frm._nextSegment; i++) {

        msg._istream.addBufferSegment(frm._payload[i]);
    }

    if (frm._last) {

        msg._istream._complete = true;

        // On the last frame of a continued message, the head of _received is popped.
        if (notify == false) {

            _received.popFront();
        }
    }

    if (msg._notified == false && notify) {

        msg._notified = true;

        try {

            try {

                if (_msgListener != null) {

                    _msgListener.receiveMSG(msg);
                }

            } catch (BEEPError be) {

                if (log.isErrorEnabled()) log.error("MSG delivery error, sending ERR in reply", be);

                msg.sendERR(be);

            } catch (AbortChannelException ace) {

                if (log.isErrorEnabled()) log.error("MSG delivery error, closing channel", ace);

                close();
            }

        } catch (IOException ioe) {            

            if (log.isErrorEnabled()) log.error("Connection lost while closing channel (MSG delivery failed)", ioe);    

        } catch (BEEPException bx) {

            _session.terminate("MSG delivery failed; " + bx.getMessage());
        }
    }
}

/**
 * Continues the head of _reply, or starts a new message when none is pending, keeping it queued
 * until its last frame. The final frame sets the sender's status to 4 for ERR or 3 for RPY.
 */
private Message postRPYERR(MessageStatus mstat, Frame frm) {

    if (log.isDebugEnabled()) log.debug("Received RPY/ERR (" + frm._msgno + ").");

    Message msg;

    if (_reply._first == null) {

        msg = new Message(this, frm._msgno, new InputDataStream(this), frm._type);

        if (frm._last == false) {

            _reply.pushBack(msg);
        }

    } else { 

        msg = (Message)_reply._first;

        if (frm._last) {

            _reply.popFront();
        }
    }

    if (frm._last) {

        mstat._status = (frm._type == Message.MESSAGE_TYPE_ERR ? 4 : 3);
    }

    return msg;
}

/**
 * Finds the pending answer message with the frame's msgno, or starts one carrying the answer
 * number. A message is removed from _reply on its last frame.
 */
private Message postANS(Frame frm) {

    if (log.isDebugEnabled()) log.debug("Received ANS (" + frm._msgno + ").");

    Message msg = (Message)_reply._first;

    while (msg != null) {

        if (frm._msgno == msg._msgno) {

            break;

        } else {

            msg = (Message)msg._next;
        }
    }

    if (msg == null) {

        msg = new Message(this, frm._msgno, frm._ansno, new InputDataStream(this));

        if (frm._last == false) {

            _reply.pushBack(msg);
        }

    } else if (frm._last) {

        _reply.remove(msg);
    }

    return msg;
}

/**
 * A NUL ends a series of answers and is accepted only when no reply or answer is still being
 * assembled; otherwise the channel is closed. Reply-type listeners get the NUL directly. For other
 * listeners it becomes _msg or joins the answer queue, and the status is queued to the reply
 * threads once.
 */
private void postNUL(MessageStatus mstat, Frame frm) {

    if (log.isDebugEnabled()) log.debug("Received NUL (" + frm._msgno + ").");

    try {

        if (_reply._first == null) {

            // Status 3 marks the exchange as complete.
            mstat._status = 3;

            try {

                if (mstat._listener != null) {

                    if (mstat._listener instanceof Reply || mstat._listener instanceof SessionReplyListener) {

                        mstat._listener.receiveNUL(new Message(this, frm._msgno, null, Message.MESSAGE_TYPE_NUL));

                    } else {

                        if (mstat._ans == null) {

                            mstat._msg = new Message(this, frm._msgno, null, Message.MESSAGE_TYPE_NUL);

                        } else {

                            mstat._ans.pushBack(new Message(this, frm._msgno, null, Message.MESSAGE_TYPE_NUL));
                        }

                        if (mstat._notified == false) {

                            mstat._notified = true;

                            _replyListener.receiveRPY(mstat);
                        }

                    }
                }

            } catch (AbortChannelException ace) {

                if (log.isErrorEnabled()) log.error("NUL delivery error, closing channel", ace);

                close();
            }

        } else {

            if (log.isErrorEnabled()) log.error("Received NUL before last ANS, closing channel.");

            close();
        }

    } catch (IOException ioe) {            

        if (log.isErrorEnabled()) log.error("Connection lost while closing channel (NUL delivery failed).", ioe);    

    } catch (CloseChannelException cce) {

        // Failure to close the channel ends the whole session.
        _session.terminate("NUL delivery failed; " + cce.getMessage());
    }
}

/**
 * Passes each MSG to the user's listener on another thread. With a positive size, messages go into
 * a 16-slot circular queue read by pooled threads, and a new thread is started only when pushBack
 * reports false, up to size threads. Otherwise each message gets its own new thread.
 */
private final class CallbackMessageListener implements MessageListener {

    private Session _session;
    private Channel _channel;
    private MessageListener _listener;
    private CallbackMessageListenerThread runnable;
    // every pooled thread, so end() stops them all; runnable is only the last unpooled one
    private LinkedList _pool = new LinkedList();
    private CircularQueue _msgs;
    /**
     * Number of pool threads that may still be started; -1 marks thread-per-message mode.
     */
    private int _msgThreadCount;

    /**
     * Stops the latest unpooled thread and every pooled thread.
     */
    public void end() {

        if (runnable != null) {

            runnable.end();
        }

        for (ListItem t = _pool._first; t != null; t = t._next) {

            ((CallbackMessageListenerThread)t).end();
        }
    }

    public void receiveMSG(Message msg) throws BEEPError, AbortChannelException {        

        if (_msgThreadCount >= 0) {

            if (!_msgs.pushBack(msg)) {

                if (_msgThreadCount > 0) {

                    if (log.isDebugEnabled()) log.debug("Allocating message listener thread.");

                    // Thread ids count down, so a pool of 3 creates threads numbered 2, 1 and 0.
                    _pool.pushBack(new CallbackMessageListenerThread(--_msgThreadCount, null));
                }
            }

        } else {

            runnable = new CallbackMessageListenerThread(-1, msg);
        }
    }

    CallbackMessageListener(Session session, Channel channel, MessageListener listener, int size) {

        _session = session;
        _channel = channel;
        _listener = listener;

        if ((_msgThreadCount = size) > 0) {

            _msgs = new CircularQueue(16);

        } else {

            // A size of zero or less selects thread-per-message mode, and no queue is created.
            _msgThreadCount = -1;
        }
    }

    /**
     * A thread created without a message is pooled and keeps taking messages from the queue until
     * ended. A thread created with one message delivers it once and exits.
     */
    private final class CallbackMessageListenerThread extends ListItem implements Runnable {

        private Thread _thread;
        private boolean _pooled;
        private boolean done = false;
        private Message _msg;

        public void end() {

            // The interrupt wakes a thread blocked in popFront; the InterruptedException is caught
            // in run and the loop sees done.
            done = true; _thread.interrupt();
        }

        public void run() {

            do {

                try {
 
                    if (_pooled) {

                        _msg = (Message)_msgs.popFront();
                    }

                    try {

                        if (log.isDebugEnabled()) log.debug("Delivering MSG to message listener.");

                        _listener.receiveMSG(_msg);

                    } catch (BEEPError be) {

                        if (log.isErrorEnabled()) log.error("MSG delivery error, sending ERR in reply", be);

                        // A BEEPError from the listener becomes an ERR reply to that MSG.
                        _msg.sendERR(be);

                    } catch (AbortChannelException ace) {

                        if (log.isErrorEnabled()) log.error("MSG delivery error, closing channel", ace);

                        _channel.close();
                    }

                } catch (IOException ioe) {

                    if (log.isErrorEnabled()) log.error("Connection lost, callback message listener terminated.");

                } catch (BEEPException bx) {

                    _session.terminate("MSG delivery failed; " + bx.getMessage());

                } catch (InterruptedException ie) {
                }

            } while (_pooled && !done);
        }

        /**
         * Starts the daemon thread at once, so run may begin before the caller stores the object.
         */
        CallbackMessageListenerThread(int id, Message msg) {

            _msg = msg;
            _pooled = (msg == null);

            _thread = new Thread(this);

            _thread.setName("CallbackMessageListener-" + Integer.toString(id));
            _thread.setDaemon(true);
            _thread.start();
        }

    }

}

/**
 * Delivers completed exchanges from _sent to listeners that are not Reply or SessionReplyListener.
 * It uses the same pooled-queue or thread-per-exchange scheme as the message listener.
 */
private final class CallbackReplyListener {

    private Session _session;
    private Channel _channel;
    private CircularQueue _replies;
    private int _replyThreadCount;
    private CallbackReplyListenerThread runnable;
    // every pooled thread, so end() stops them all; runnable is only the last unpooled one
    private LinkedList _pool = new LinkedList();

    public void end() {

        if (runnable != null) {

            runnable.end();
        }

        for (ListItem t = _pool._first; t != null; t = t._next) {

            ((CallbackReplyListenerThread)t).end();
        }

    }

    /**
     * Called once per MessageStatus; any further answers reach the delivering thread through the
     * status's _ans queue.
     */
    public void receiveRPY(MessageStatus mstat) {

        if (_replyThreadCount >= 0) {

            if (!_replies.pushBack(mstat)) {

                if (_replyThreadCount > 0) {

                    if (log.isDebugEnabled()) log.debug("Allocating reply listener thread.");

                    _pool.pushBack(new CallbackReplyListenerThread(--_replyThreadCount, null));
                }
            }

        } else {

            runnable = new CallbackReplyListenerThread(-1, mstat);
        }

    }

    CallbackReplyListener(Session session, Channel channel, int size) {

        _session = session;
        _channel = channel;

        if ((_replyThreadCount = size) > 0) {

            _replies = new CircularQueue(16);

        } else {

            // A size of zero or less gives each exchange its own thread.
            _replyThreadCount = -1;
        }

    }

    /**
     * Each thread takes a status and delivers RPY or ERR once. For answers, it keeps taking
     * messages from _ans until a NUL arrives or the thread is ended.
     */
    private final class CallbackReplyListenerThread extends ListItem implements Runnable {

        private Thread _thread;
        private boolean _pooled;
        private boolean isDone = false;
        private MessageStatus _mstat;

        public void end() {

            isDone = true; _thread.interrupt();
        }

        public void run() {

            do {

                try {
 
                    if (_pooled) {

                        _mstat = (MessageStatus)_replies.popFront();
                    }

                    // RPY and ERR leave done true, so the inner loop runs once; any other type
                    // sets it from the NUL test below.
                    boolean done = true;
  
                    do {

                    // A null _msg means the exchange carries answers, which are read from the _ans
                    // queue in arrival order.
                    Message msg = _mstat._msg;

                    if (msg == null) {

                        msg = (Message)_mstat._ans.popFront();
                    }

                    try {

                        if (log.isDebugEnabled()) log.debug("Delivering RPY/ERR/ANS/NUL to message listener: " + _mstat._type);

                        if (msg._type == Message.MESSAGE_TYPE_RPY) {

                             _mstat._listener.receiveRPY(_mstat._msg);

                        } else if (msg._type == Message.MESSAGE_TYPE_ERR) {

                             _mstat._listener.receiveERR(_mstat._msg);

                        } else if (done = (msg._type == Message.MESSAGE_TYPE_NUL)) { // NUL ends the answers

                             _mstat._listener.receiveNUL(msg);

                        } else {
   
                             _mstat._listener.receiveANS(msg);
                        }

                    } catch (AbortChannelException ace) {

                        if (log.isErrorEnabled()) log.error("RPY/ERR/ANS/NUL delivery error, closing channel", ace);

                        _channel.close();
                    }

                    } while (!done && !isDone);

                } catch (IOException ioe) {

                    if (log.isErrorEnabled()) log.error("Connection lost, callback reply listener terminated.");

                } catch (BEEPException bx) {

                    _session.terminate("RPY/ERR/ANS/NUL delivery failed; " + bx.getMessage());

                } catch (InterruptedException ie) {
                }

            } while (_pooled && !isDone);
        }

        /**
         * A thread created without a status is pooled; the daemon thread starts immediately.
         */
        CallbackReplyListenerThread(int id, MessageStatus mstat) {

            _mstat = mstat;
            _pooled = (_mstat == null);

            _thread = new Thread(this);

            _thread.setName("CallbackReplyListener-" + Integer.toString(id));
            _thread.setDaemon(true);
            _thread.start();
        }
   
     }

}

}
