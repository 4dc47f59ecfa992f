package com.ibm.beeplite;

/**
 * An outgoing message queued on a channel and, for a MSG, the state of its replies.
 */
class MessageStatus extends ListItem {

    Channel _channel;
    int _type;
    int _msgno;

    // answer number, -1 unless the message is an ANS
    int _ansno;

    /**
     * The payload, which Channel.sendMessages takes in frame-sized pieces.
     */
    OutputDataStream _ostream;
    ReplyListener _listener;

    // 2 once sent, 3 once answered by RPY or NUL, 4 once answered by ERR
    int _status;

    // RPY, ERR or NUL waiting for the callback thread
    Message _msg;

    // ANS messages (then the NUL) waiting for the callback thread
    LinkedQueue _ans;

    // the callback thread has been started for the replies
    boolean _notified;

    /**
     * Every constructor ends here; _status, _msg, _ans and _notified start at 0, null, null and
     * false.
     */
    MessageStatus(Channel channel, int type, int msgno, int ansno, OutputDataStream ostream) {
        _channel = channel;
        _type = type;
        _msgno = msgno;
        _ansno = ansno;
        _ostream = ostream;
    }

    MessageStatus(Channel channel, int type, int msgno, OutputDataStream ostream) {
        this(channel, type, msgno, -1, ostream);
    }

    /**
     * Only this constructor sets _listener; the others leave it null.
     */
    MessageStatus(Channel channel, int type, int msgno, OutputDataStream ostream, ReplyListener listener) {
        this(channel, type, msgno, -1, ostream);
        _listener = listener;
    }
}
