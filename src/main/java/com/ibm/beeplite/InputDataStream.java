package com.ibm.beeplite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream over a message's payload segments, queued by addBufferSegment and taken by readers under
 * the _buffers lock. MIME headers at the start of the first segment taken are parsed once and
 * skipped.
 */
public final class InputDataStream extends InputStream {

    // initial number of mime headers
    private static final int DEFAULT_MAX_HEADERS = 8;

    /**
     * An empty starting buffer makes the first read fetch a segment.
     */
    private static final BufferSegment ZERO_LENGTH_BUFFER = new BufferSegment(new byte[0]);

    // client logger
    private static final Log log = LogFactory.getLog(InputDataStream.class);

    boolean _complete;
    boolean _closed;
    LinkedList _buffers = new LinkedList();
    Channel _channel;
    private MimeHeaders _headers;
    private ByteArrayOutputStream _name;
    private ByteArrayOutputStream _value;
    private boolean _interrupted;
    private boolean _headersRead;

    private int _offset = 0;
    private int _bytesAvailable = 0;
    private BufferSegment _buffer = ZERO_LENGTH_BUFFER;

    /**
     * Draining the queue hands each segment's bytes back to the channel receive window.
     */
    public void close() {
        _closed = true;
        while (_buffers._first != null)
            getNextSegment();
    }

    public boolean isClosed() {
        return _closed;
    }

    public boolean isComplete() {
        return _complete;
    }

    public int available() {
        // Takes segments without waiting until one has unread bytes. Example: segment length 100,
        // offset 40, 200 bytes queued gives 260.
        BufferSegment next;
        while (_offset >= _buffer._length) {
            if ((next = getNextSegment()) == null) {
                return 0;
            } else {
                _buffer = next;
                if (_headersRead) {
                    _offset = 0;
                } else {
                    _offset = _headers.readHeaders(_buffer);
                    _headersRead = true;
                }
            }
        }
        return (_buffer._length - _offset + _bytesAvailable);
    }

    public boolean segmentAvailable() {
        return (_buffers._first != null);
    }

    public BufferSegment getNextSegment() {
        BufferSegment buffer;
        synchronized (_buffers) {
            if (_buffers._first == null)
                return null;
            buffer = (BufferSegment)_buffers.popFront(); 
            _bytesAvailable -= buffer._length;
        }

        // Window bytes are freed after the lock is released, once per removed segment.
        if (_channel != null)
            _channel.freeReceiveBufferBytes(buffer._length);

        return buffer;
    }

    /**
     * Returns null when complete and the queue is empty. Throws if closed while the queue is
     * empty.
     */
    public BufferSegment waitForNextSegment() throws IOException {
        synchronized (_buffers) {
            while (_buffers._first == null) {
                if (_complete)
                    return null;
                if (_closed)
                    throw new IOException("session aborted by remote peer");
                try {
                    // Only addBufferSegment clears this, under the same lock. Any other notify on
                    // _buffers leaves it set.
                    _interrupted = true;
                    _buffers.wait();
                    // woken without a new segment: connection lost
                    if (_interrupted)
                        throw new InterruptedException("connection lost");
                } catch (InterruptedException e) {
                    if (log.isErrorEnabled())
                        log.error("Waiting for segment interrupted");

                    throw new IOException("Waiting for segment interrupted");
                }
            }
        }

        // Runs outside the lock, so it returns null if another reader took the segment first.
        return getNextSegment();
    }

    public MimeHeaders getMimeHeaders() {
        return _headers;
    }

    // return value of Content-Type header or null
    public String getContentType() {
        return _headers.getHeaderValue("Content-Type");
    }

    // return value of named header or null
    public String getHeaderValue(String headerName) {
        return _headers.getHeaderValue(headerName);
    }

    // return value of Content-Transfer-Encoding
    public String getTransferEncoding() {
        return _headers.getHeaderValue("Content-Transfer-Encoding");
    }

    // return a list of mime header types or null
    public String[] getHeaderNames() {
        return _headers.getHeaderNames();
    }

    public int read() throws IOException {

        // Returns -1 once closed or once no further segment will arrive; empty segments are passed.
        if (_closed)
            return -1;
        while (_offset >= _buffer._length)
            if (waitForNextBuffer() == -1)
                return -1;

        return (_buffer._data[_offset++] & 0xff);
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length, false);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, false);
    }

    /**
     * Takes an int, so it overloads rather than overrides InputStream.skip(long). Skipped bytes
     * are counted but not copied.
     */
    public int skip(int length) throws IOException {
        return read(null, 0, length, true);
    }

    // default constructor
    InputDataStream() {
    	this._headers = new MimeHeaders();
        _name = new ByteArrayOutputStream(32);
        _value = new ByteArrayOutputStream(32);
    }

    // constructor
    InputDataStream(Channel channel) {
      	this._headers = new MimeHeaders();
        _name = new ByteArrayOutputStream(32);
        _value = new ByteArrayOutputStream(32);
        _channel = channel;
    }

    // constructor
    InputDataStream(BufferSegment buffer) {
      	this._headers = new MimeHeaders();
        _name = new ByteArrayOutputStream(32);
        _value = new ByteArrayOutputStream(32);
        addBufferSegment(buffer);
    }

    // constructor
    InputDataStream(BufferSegment buffer, boolean complete) {
      	this._headers = new MimeHeaders();
        _name = new ByteArrayOutputStream(32);
        _value = new ByteArrayOutputStream(32);
        _complete = complete;
        addBufferSegment(buffer);
    }

    // add buffer segments to list and signal read segments method 
    void addBufferSegment(BufferSegment newSegment) {

        // don't add segments if input stream is closed
        if (_closed) {
            // A dropped segment still returns its bytes to the receive window.
            if (_channel != null)
                _channel.freeReceiveBufferBytes(newSegment._length);
            return;
        }

        // add segment to list
        synchronized (_buffers) {
            _bytesAvailable += newSegment._length;
            _buffers.pushBack(newSegment);
            // Marks this wakeup as caused by a new segment.
            _interrupted = false;
            _buffers.notify();
        }
    }

    // helper method: copy from internal buffer array to user supplied arrays
    private int read(byte[] userBuffer, int off, int len, boolean skip) throws IOException {
        // Each pass first lowers len by the previous chunk. Example: len 10 with 4 bytes left
        // copies 4, then 6 from the next segment. Returns the bytes moved, or -1 when none could be
        // moved because the stream has ended.
        int count = 0;
        int pos = off;

        while (((len -= count) > 0) &&  (!_closed && ((_offset < _buffer._length) || (waitForNextBuffer() != -1)))) {

            // calc next chunk to read
            count = ((len > (_buffer._length - _offset)) ? (_buffer._length - _offset) : len);

            // copy from mime buffer to user buffer
            if (!skip)
                System.arraycopy(_buffer._data, _offset, userBuffer, off, count);

            off += count;
            _offset += count;
        }

        return ((off == pos && len > 0) ? -1 : (off - pos));
    }

    // helper method: wait for next buffer segment and set relevant ivars 
    private int waitForNextBuffer() throws IOException {
        // wait for next buffer; at the end the spent one stays
        BufferSegment next;
        if ((next = waitForNextSegment()) == null) {
            return -1;
        } else {
            _buffer = next;
            if (_headersRead) {
                _offset = 0;
            } else {
                // Only the first segment is parsed for headers. The returned offset is where its
                // payload starts.
                _offset = _headers.readHeaders(_buffer);
                _headersRead = true;
            }
        }

        return (_buffer._data.length - _offset);
    }
}
