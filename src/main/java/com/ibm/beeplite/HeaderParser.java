package com.ibm.beeplite;

/**
 * Splits one header line into tokens. _tokens holds each token's start index, and the next entry
 * is one past its ending space or CR, so an index difference is the token length plus one.
 */
final class HeaderParser {

    // max value for unsigned int field
    static final long UNSIGNED_INT_MAX_VALUE = 0xffffffffL;

    // max value for signed int field
    static final int SIGNED_INT_MAX_VALUE = 0x7fffffff;

    // max digits in integer string
    static final int MAX_INT_STRING_LENGTH = 10;

    // index to next token to process
    private int _nextToken;
    private int _tokenCount;

    // list of indices for tokens in buffer
    private int[] _tokens;

    // buffer to process
    private byte[] _buffer;

    // split the header line into tokens
    HeaderParser(byte[] buffer, int length) throws BEEPException {
        int index = 0;

        // init to zero
        _nextToken = 0;
        _tokenCount = 0;

        _buffer = buffer;

        // 8 initial tokens
        _tokens = new int[8];

        // index of first token is zero
        _tokens[_tokenCount] = 0;

        try {
            while ((index < length) && (_buffer[index] != '\n')) {

                // iterate to the next token
                for (; (_buffer[index] != ' ') && (_buffer[index] != '\r'); ++index);

                // add token index for each token, but make sure we don't have two spaces in a row 
                if (((buffer[(_tokens[++_tokenCount] = ++index) - 1] != ' ') && (buffer[_tokens[_tokenCount] - 1] != '\r'))
                    || (buffer[_tokens[_tokenCount]] == ' '))
                        throw new BEEPException("(1) malformed BEEP header");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new BEEPException("(2) malformed BEEP header");
        }
    }

    boolean hasMoreTokens() {
        return _nextToken < _tokenCount;
    }

    // get frame type
    String readType() throws BEEPException {
        // Index difference 4 means exactly three characters plus the terminator.
        if ((_nextToken < _tokenCount) &&
            ((_tokens[_nextToken + 1] - _tokens[_nextToken]) == 4))
                return new String(_buffer, _tokens[_nextToken++], 3);
        else
            throw new BEEPException("malformed BEEP header");
    }

    // get integer
    int readInt() throws BEEPException, NumberFormatException {
        long val;

        // Values above 0x7fffffff pass readLong but do not fit an int.
        if ((val = readLong()) > SIGNED_INT_MAX_VALUE)
             throw new NumberFormatException("integer overflow");

        return (int)val; 
    }

    // get long
    long readLong() throws BEEPException, NumberFormatException {
        long result = 0;
        int index;
        int endIndex;

        if (_nextToken < _tokenCount) {
            // stop at next space or CR
            if (((endIndex = _tokens[_nextToken + 1] - 1) - _tokens[_nextToken]) > MAX_INT_STRING_LENGTH)
                throw new NumberFormatException("excessive length");

            // convert to a numeric long
            for (index = _tokens[_nextToken]; index < endIndex; ++index) {
                if ((_buffer[index] >= '0') && (_buffer[index] <= '9'))
                    result = ((result * 10) + (_buffer[index] - '0'));
                else
                    throw new NumberFormatException("illegal number format");
            }
            if (result <= UNSIGNED_INT_MAX_VALUE) {
                // increment index and return result
                _nextToken += 1;
                return result;
            } else {
               throw new NumberFormatException("long overflow");
            }
        } else {
            throw new BEEPException("malformed BEEP header");
        }
    }

    // get last flag
    boolean readLast() throws BEEPException {
        char type;
        if ((_nextToken < _tokenCount)
            && (_tokens[_nextToken + 1] - _tokens[_nextToken]) == 2 && (((type = (char)_buffer[_tokens[_nextToken]]) == '*') || (type == '.'))) {
            _nextToken += 1;
            return (type == '.');
        } else {
            throw new BEEPException("malformed BEEP header");
        }
    }
}
