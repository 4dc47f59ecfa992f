package com.ibm.beeplite;

/**
 * A slice of a byte array: _length bytes of _data from _offset on.
 */
class BufferSegment extends ListItem {

    byte[] _data;
    int _offset;
    int _length;

    BufferSegment(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * offset + length must lie within data; getNextSegment narrows a segment in place.
     */
    BufferSegment(byte[] data, int offset, int length) {
        _data = data;
        _offset = offset;
        _length = length;
    }
}
