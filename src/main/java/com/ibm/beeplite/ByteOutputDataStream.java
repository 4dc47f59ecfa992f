package com.ibm.beeplite;

/**
 * An <tt>OutputDataStream</tt> holding the given bytes, with the given <tt>Content-Type</tt> and
 * a <tt>Content-Transfer-Encoding</tt> of "binary".
 *
 * @see OutputDataStream
 */
public final class ByteOutputDataStream extends OutputDataStream {

    public ByteOutputDataStream(String contentType, byte[] data) {
        super(new MimeHeaders(contentType, "binary"));

        addSegment(new BufferSegment(data));
        // Marked complete at once, so the header segment and data can go out together.
        _complete = true;
    }
}
