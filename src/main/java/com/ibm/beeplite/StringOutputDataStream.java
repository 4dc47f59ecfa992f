package com.ibm.beeplite;

/**
 * An implementation of <tt>OutputDataStream</tt> that provides
 * convenience methods for specifying the output data and MIME
 * headers via Strings.
 *
 * <p>
 * For example, the following creates a new <tt>StringOutputDataStream</tt>
 * with the given Content-Type, Content-Transfer-Encoding, and data:
 * <p>
 * <pre>
 * OutputDataStream ostream =
 *	new StringOutputDataStream("image/jpeg", "base64", jpgdata);
 * </pre>
 *
 * @see OutputDataStream
 */
public final class StringOutputDataStream extends OutputDataStream {

    /**
     * Constructs an OutputDataStream containing the given data.
     * The new stream will have a <tt>Content-Type</tt> of "application/octet-stream"
     * and <tt>Content-Transfer-Encoding</tt> of "binary".
     *
     * <p>
     * The given data will be converted to <tt>UTF-8</tt> encoding.
     *
     * @param data the data to be contained in the output stream.
     */
    public StringOutputDataStream(String data) {
        this("application/octet-stream", "binary", data);
    }
    
    /**
     * Constructs an OuputDataStream containing the given data,
     * with the given <tt>Content-Type</tt> and an 
     * <tt>Content-Transfer-Encoding</tt> of "binary".
     *
     * @param contentType the Content-Type MIME header.
     * @param data the data to be placed in the output stream.
     */
    public StringOutputDataStream(String contentType, String data) {
        this(contentType, "binary", data);
    }

    /**
     * Constructs an OutputDataStream containing the given data
     * with the given <tt>Content-Type</tt> and <tt>Content-Transfer-Encoding</tt>.
     *
     * <p>
     * The given data will be converted to <tt>UTF-8</tt> encoding.
     *
     * @param contentType the Content-Type MIME header.
     * @param contentTransferEncoding the Content-Transfer-Encoding MIME header.
     * @param data the data to be placed in the output stream.
     */
    public StringOutputDataStream(
        String contentType,
        String contentTransferEncoding,
        String data) {
        super(new MimeHeaders(contentType, contentTransferEncoding));

        try {
            // A null data value throws inside the try; the exception is swallowed and _complete
            // stays false, so the stream is left incomplete with no segment.
            addSegment(new BufferSegment(data.getBytes("UTF-8")));
            _complete = true;
        } catch (Exception e) {
        }
    }
}
