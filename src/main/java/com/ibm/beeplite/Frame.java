package com.ibm.beeplite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One BEEP frame: header fields and payload segments. The header and trailer bytes are built only
 * in getBytes.
 */
final class Frame {

    // buffer segment value for trailer
    private final static BufferSegment TRAILER_SEGMENT = new BufferSegment(Constants.TRAILER);

    // logger
    private static final Log log = LogFactory.getLog(Frame.class);

    // initial number of buffer segments
    private static final int DEFAULT_MAX_SEGMENTS = 16;

    // channel the frame is sent on
    Channel _channel;

    // buffer segments for payload
    BufferSegment[] _payload = new BufferSegment[DEFAULT_MAX_SEGMENTS];

    // index to next segment to add
    int _nextSegment = 0;

    // frame header info
    int _type;
    int _msgno;
    int _ansno;
    int _size;
    long _seqno;
    boolean _last;
    boolean _updateSize;

    // add buffer segment to frame
    synchronized int addPayload(BufferSegment buffer) {
        // resize if the payload array is full
        if (_nextSegment == _payload.length) {
            // Grows by DEFAULT_MAX_SEGMENTS slots.
            BufferSegment[] tempList = new BufferSegment[_nextSegment + DEFAULT_MAX_SEGMENTS];
            System.arraycopy(_payload, 0, tempList, 0, _nextSegment);
            _payload = tempList;
        }

        // add buffer segment to payload
        _payload[_nextSegment++] = buffer;

        // update size
        if (_updateSize)
            _size += buffer._length;

        return buffer._length;
    }

    /**
     * Returns header, payload and trailer in that order. Every call adds the header and trailer
     * lengths to _size again.
     */
    synchronized BufferSegment[] getBytes() {

        // don't modify internal list
        BufferSegment[] bytes = new BufferSegment[_nextSegment + 2];
        System.arraycopy(_payload, 0, bytes, 1, _nextSegment);

        // create buffer segment for header
        bytes[0] = new BufferSegment(createHeaderSegment());
        // The header is built before this line, so it carries the payload size. From here on _size
        // counts the whole frame.
        _size += bytes[0]._length;

        // create buffer segment for trailer 
        bytes[_nextSegment + 1] = TRAILER_SEGMENT;
        _size += bytes[_nextSegment + 1]._length;

        return bytes;
    }

    Frame(int type,
        Channel channel,
        int msgno,
        boolean last, 
        long seqno,
        int size,
        int ansno) {
    
        _channel = channel;
        _type = type;
        _msgno = msgno;
        _last = last;
        _seqno = seqno;
        _size = size;

        // update size before each send if the size was initialized to zero
        _updateSize = (size == 0);

        // ansno is -1 if the frame is not an ANS frame
        _ansno = ansno;
    }

    /**
     * Java evaluates arguments left to right. That keeps each read in header order: type, channel,
     * msgno, more flag, seqno, size, then the optional ansno.
     */
    static Frame createFrame(Session session,
        byte[] buffer,
        int length) throws BEEPException {

        HeaderParser headerParser;
        Frame newFrame;

        if (log.isTraceEnabled())
            log.trace("Processing BEEP frame: " + new String(buffer, 0, length));

        // create token list
        headerParser = new HeaderParser(buffer, length);

        // create new frame fetching type, channelno, msgno, more, seqno, size and optional ansno
        newFrame = new Frame(Message.getMessageType(headerParser.readType()),
            session.getChannel(headerParser.readInt()),
            headerParser.readInt(),
            headerParser.readLast(),
            headerParser.readLong(),
            headerParser.readInt(),
            headerParser.hasMoreTokens() ? headerParser.readInt() : -1);

        // check frame against channel window size
        synchronized (newFrame._channel) {
            // Checked under the channel lock. Example: window 4096 with 4000 used allows at most
            // 96 payload bytes.
            if (newFrame._size > (newFrame._channel._recvWSize - newFrame._channel._recvWUsed))
                throw new BEEPException("payload size exceeds available channel window size; " + (newFrame._channel._recvWSize - newFrame._channel._recvWUsed));
        }

        return newFrame;
    }

    private byte[] createHeaderSegment() {
        // Example: "MSG 3 0 . 0 12\r\n". Only ANS frames append the ansno.
        String headerSegment = Message._types[_type]
            + " "  + Integer.toString(_channel._channelno)
            + " "  + _msgno
            + " "  + (_last ? '.' : '*')
            + " "  + _seqno
            + " "  + _size
            + (_type == Message.MESSAGE_TYPE_ANS ? " " + _ansno + "\r\n" : "\r\n");

        if (log.isTraceEnabled())
            log.trace("Frame Header: " + headerSegment);

        return headerSegment.getBytes();
    }
}
