package com.ibm.beeplite;

/**
 * Header number limits. Channel, message and answer numbers fit a signed int. Sequence numbers use
 * the full unsigned 32-bit range, so they are held in a long.
 */
final class Constants {

    // max value for unsigned int field
    static final long UNSIGNED_INT_MAX_VALUE = 0xffffffffL;
    
    // max value for signed int field
    static final int SIGNED_INT_MAX_VALUE = 0x7fffffff;

    // max value for channel number
    static final int MAX_CHANNEL_NUMBER = SIGNED_INT_MAX_VALUE;
    
    // max value for msg num
    static final int MAX_MSG_NUMBER = SIGNED_INT_MAX_VALUE;
    
    // max value for ans num
    static final int MAX_ANS_NUMBER = SIGNED_INT_MAX_VALUE;
    
    // max value for seq num
    static final long MAX_SEQ_NUMBER = UNSIGNED_INT_MAX_VALUE;

    // line terminator as string
    static final String CRLF_STRING = "\r\n";

    // line terminator as bytes
    static final byte[] CRLF = {0x0d, 0x0a};

    // frame trailer "END\r\n"
    static final byte[] TRAILER ={0x45, 0x4e, 0x44, 0x0d, 0x0a};
}
