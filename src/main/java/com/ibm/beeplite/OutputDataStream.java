package com.ibm.beeplite;

/**
 * The payload of an outgoing message as a list of segments, taken by Channel.sendMessages in
 * frame-sized pieces. The message is sent in full once _complete is set.
 */
public class OutputDataStream {

    LinkedList _buffers = new LinkedList();
    boolean _complete;
    Channel _channel;

    // constructor: no segments; an empty complete stream is sent as one empty frame
    OutputDataStream(boolean complete) {
        _complete = complete;
    }

    /**
     * Queues the header lines and the empty line that ends them as the first segment.
     */
    protected OutputDataStream(MimeHeaders headers) {
        // Each header becomes "Name: value" plus CRLF, and one more CRLF ends the block, so with
        // no headers the segment is a lone CRLF.
        StringBuffer sb = new StringBuffer();
        String[] names = headers.getHeaderNames();

        for (int i = 0; i < names.length; i++)
            sb.append(names[i]).append(": ").append(headers.getHeaderValue(names[i])).append(Constants.CRLF_STRING);

        addSegment(new BufferSegment(sb.append(Constants.CRLF_STRING).toString().getBytes()));
    }

    // add a segment to the end of the payload
    void addSegment(BufferSegment segment) {
        _buffers.pushBack(segment);
    }

    /**
     * Removes and returns the first segment, or its first max bytes when it is longer; the rest
     * stays queued. A segment must be queued.
     */
    BufferSegment getNextSegment(int max) {
        BufferSegment first = (BufferSegment)_buffers._first;

        // A segment of exactly max bytes is removed whole.
        if (first._length <= max)
            return (BufferSegment)_buffers.popFront();

        // The slice shares the array. A 10-byte segment at offset 0 with max 4 yields bytes 0 to
        // 3, and the queued segment keeps offset 4, length 6.
        BufferSegment slice = new BufferSegment(first._data, first._offset, max);
        first._offset += max;
        first._length -= max;

        return slice;
    }
}
