package com.ibm.beeplite;

import java.util.Vector;

/**
 * Test helper: a StartChannelListener that records what it is given, sets _messageListener on
 * each channel it starts and refuses with _refusal when set.
 */
class TestProfile implements StartChannelListener {

    MessageListener _messageListener;
    StartChannelException _refusal;
    String _startData;
    boolean _startEncoding;

    Vector _started = new Vector();
    Vector _closed = new Vector();
    String _data;
    boolean _base64;

    public boolean advertiseProfile(Session session) {
        return true;
    }

    public void startChannel(Channel channel, boolean base64, String data) throws StartChannelException {
        // A refusal throws before anything is recorded, so a refused channel never enters _started
        // and _data and _base64 keep the last accepted values.
        if (_refusal != null)
            throw _refusal;
        _base64 = base64;
        _data = data;
        if (_messageListener != null)
            channel.setMessageListener(_messageListener);
        // Added last, so a test that waits on _started finds the data and listener already set.
        _started.add(channel);
    }

    public void closeChannel(Channel channel) throws CloseChannelException {
        _closed.add(channel);
    }

    public String getStartData() {
        return _startData;
    }

    public boolean getStartEncoding() {
        return _startEncoding;
    }
}
