package com.ibm.beeplite;

import java.util.Hashtable;

/**
 * The MIME headers of a message. Missing Content-Type and Content-Transfer-Encoding headers take
 * the RFC 3080 defaults.
 */
public class MimeHeaders {

    /**
     * Lookups are case-sensitive; only the two defaults below match a name in any case.
     */
    private Hashtable _headers = new Hashtable();

    public MimeHeaders() {
    }

    /**
     * Hashtable rejects null values, so neither argument may be null.
     */
    public MimeHeaders(String contentType, String transferEncoding) {
        _headers.put("Content-Type", contentType);
        _headers.put("Content-Transfer-Encoding", transferEncoding);
    }

    // return value of named header, its default or null
    public String getHeaderValue(String name) {
        String value = (String)_headers.get(name);

        if (value == null && name.equalsIgnoreCase("Content-Type"))
            return "application/octet-stream";
        if (value == null && name.equalsIgnoreCase("Content-Transfer-Encoding"))
            return "binary";

        return value;
    }

    // return the names of the headers present
    public String[] getHeaderNames() {
        // In Hashtable order, not insertion order; OutputDataStream writes the headers in this
        // order.
        return (String[])_headers.keySet().toArray(new String[0]);
    }

    /**
     * Reads the "name: value" lines at the start of the segment up to the empty line. Returns the
     * index in _data where the payload starts; without an empty line the whole segment is payload.
     */
    int readHeaders(BufferSegment buffer) {
        byte[] data = buffer._data;
        int end = buffer._offset + buffer._length;
        int line = buffer._offset;

        for (int i = line; i < end; i++) {
            if (data[i] != '\n')
                continue;

            // the line without its CRLF
            String header = new String(data, line, i - line).trim();

            // A blank line, CRLF or a bare LF, ends the headers. For "Content-Type: a\r\n\r\nxy"
            // at offset 0 the result is 19, where "xy" starts.
            if (header.length() == 0)
                return i + 1;

            int colon = header.indexOf(':');
            // Lines with no colon, or one at index 0, are skipped; a repeated name keeps the last
            // value.
            if (colon > 0)
                _headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());

            line = i + 1;
        }

        // Header lines parsed before this point stay in _headers.
        return buffer._offset;
    }
}
