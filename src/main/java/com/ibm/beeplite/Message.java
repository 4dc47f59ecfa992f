package com.ibm.beeplite;

/**
 * A received BEEP message and its replies. Only MSG messages may be answered; every send* call
 * throws otherwise.
 */
public final class Message extends ListItem {

    // message types
    public final static int MESSAGE_TYPE_UNK = 0;
    public final static int MESSAGE_TYPE_MSG = 1;
    public final static int MESSAGE_TYPE_RPY = 2;
    public final static int MESSAGE_TYPE_ERR = 3;
    public final static int MESSAGE_TYPE_ANS = 4;
    public final static int MESSAGE_TYPE_NUL = 5;

    /**
     * One past the highest type; the bound for lookups in _types.
     */
    public final static int MESSAGE_TYPE_MAX = MESSAGE_TYPE_NUL + 1;

    // message types name array
    final static String[] _types ={"UNK", "MSG", "RPY", "ERR", "ANS", "NUL"};

    final static int MAX_HEADER_SIZE = 60 + Constants.CRLF.length;

    // smallest possible header: NUL 0 0 . 0 0
    final static int MIN_HEADER_SIZE = 13 + Constants.CRLF.length;

    // message type
    int _type;

    // message number
    int _msgno;

    // answer number
    int _ansno;

    boolean _notified = false;

    // channel that receiver the message
    Channel _channel;

    // stream associated with a message
    InputDataStream _istream;

    // returns message type
    public int getMessageType() {
        return _type;
    }

    // returns the BEEP frame header number for the message
    public int getMsgno() {
        return _msgno;
    }

    // returns the BEEP frame answer number for the message
    public int getAnsno() {
        return _ansno;
    }

    // returns channel on which the message was received
    public Channel getChannel() {
        return _channel;
    }

    // returns input data stream for message
    public InputDataStream getInputStream() {
        return _istream;
    }

    // sends an ANS frame as a reply to the MSG
    public MessageStatus sendANS(OutputDataStream ostream) throws BEEPException {
        if (_type != MESSAGE_TYPE_MSG)
            throw new BEEPException("message is not of type MSG");

        // increment _ansno and wrap at the maximum answer number
        MessageStatus messageStatus;
        // _ansno starts at -1, so the first ANS sent is 0. The modulo wraps it back to 0 at
        // MAX_ANS_NUMBER.
        _channel.sendMessages(messageStatus = new MessageStatus(_channel, MESSAGE_TYPE_ANS, _msgno, _ansno = ((_ansno + 1) % Constants.MAX_ANS_NUMBER), ostream));

        // return message object
        return messageStatus;
    }

    // sends a RPY frame as a reply to the MSG
    public MessageStatus sendRPY(OutputDataStream ostream) throws BEEPException {
        if (_type != MESSAGE_TYPE_MSG)
            throw new BEEPException("message is not of type MSG");

        // send frame
        MessageStatus messageStatus;
        _channel.sendMessages(messageStatus = new MessageStatus(_channel, MESSAGE_TYPE_RPY, _msgno, ostream));

        return messageStatus;
    }

    // sends an empty NUL frame
    public MessageStatus sendNUL() throws BEEPException {
        if (_type != MESSAGE_TYPE_MSG)
            throw new BEEPException("message is not of type MSG");
    
        MessageStatus messageStatus;
        // The reply reuses the msgno of the MSG it answers.
        _channel.sendMessages(messageStatus = new MessageStatus(_channel, MESSAGE_TYPE_NUL, _msgno, new OutputDataStream(true)));

        return messageStatus;
    }

    // send an ERR frame as a reply to the MSG frame
    public MessageStatus sendERR(BEEPError error) throws BEEPException {
        return sendERR(error._code, error._diagnostic, error._xmlLang);
    }

    // send an ERR frame as a reply to the MSG frame
    public MessageStatus sendERR(int code, String diagnostic) throws BEEPException {
        return sendERR(code, diagnostic, null);
    }

    // send an ERR frame as a reply to the MSG frame
    public MessageStatus sendERR(int code, String diagnostic, String xmlLang) throws BEEPException {
        if (_type != MESSAGE_TYPE_MSG)
            throw new BEEPException("message is not of type MSG");
    
        MessageStatus messageStatus;
        // xmlLang may be null, as the two-argument sendERR passes.
        _channel.sendMessages(messageStatus = new MessageStatus(_channel, MESSAGE_TYPE_ERR, _msgno, new StringOutputDataStream(BEEPError.createErrorMessage(code, diagnostic, xmlLang))));

        return messageStatus;
    }

    // constructor
    Message(Channel channel, int msgno, InputDataStream istream, int type) {
        _channel = channel;
        _msgno = msgno;
        // -1 means no answer number yet.
        _ansno =  -1;
        _istream = istream;
        _type = type;
    }

    // constructor
    Message(Channel channel, int msgno, int ansno, InputDataStream istream) {
        this(channel, msgno, istream, MESSAGE_TYPE_ANS);
        _ansno = ansno;
    }

    // constructor
    Message(Channel channel, int msgno, InputDataStream istream) {
        this(channel, msgno, istream, MESSAGE_TYPE_MSG);

    }

    // class method: convert 3 byte message type to message type number
    static int getMessageType(String messageType) {
        // Starts at 1, so "UNK" is never matched. Unknown names also map to MESSAGE_TYPE_UNK.
        for (int i = 1; i < MESSAGE_TYPE_MAX; i++) {
            if (messageType.equals(Message._types[i]))
                return i;
        }
        
        return MESSAGE_TYPE_UNK;
    }
}
