package com.ibm.beeplite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a lightweight parsing of BEEP messages, necessary for
 * tuning.
 * 
 * <p><b>Note:</b> An unchecked array exception is thrown for invalid messages.
 * These exceptions must be caught and re-thrown as instances of
 * <code>BEEPError</code>.</p>
 **/
class ZeroScanner
{
  /**
   * The scan position _offset only moves forward; each read method continues from where the
   * previous one stopped.
   */
  private byte [] _buffer;
  private int _offset;
  private int _length;
  
  
  // The maximum PCDATA length.
  private static final int MAX_PCDATA_SIZE = 4096;
  
  // ASCII encodings for different values in tuning messages.
  private static final byte[] PROFILE  = { 0x70, 0x72, 0x6f, 0x66, 0x69, 0x6c, 0x65 };
  private static final byte[] CODE     = { 0x63, 0x6f, 0x64, 0x65 };
  private static final byte[] NUMBER   = { 0x6e, 0x75, 0x6d, 0x62, 0x65, 0x72 };
  private static final byte[] URI      = { 0x75, 0x72, 0x69 };
  private static final byte[] XMLLANG  = { 0x78, 0x6d, 0x6c, 0x3a, 0x6c, 0x61, 0x6e, 0x67 };
  private static final byte[] BASE64   = { 0x62, 0x61, 0x73, 0x65, 0x36, 0x34 };
  private static final byte[] ENCODING = { 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67 };
  private static final byte[] RESOURCE = { 0x72, 0x65, 0x73, 0x6f, 0x75, 0x72, 0x63, 0x65 };
  private static final byte[] FEATURES = { 0x66, 0x65, 0x61, 0x74, 0x75, 0x72, 0x65, 0x73 };
  
  // ASCII values of the single characters examined while scanning.
  private static final byte TAB             = 9;
  private static final byte LSDELIM         = 10;
  private static final byte CARRIAGE_RETURN = 13;
  private static final byte SPACE           = 32;
  private static final byte APOSTRAPHE      = 39;
  private static final byte SEPARATOR       = 45;
  private static final byte PERIOD          = 46;
  private static final byte SLASH           = 47;
  private static final byte NUMBER_ZERO     = 48;
  private static final byte NUMBER_NINE     = 57;
  private static final byte COLON           = 58;
  private static final byte ANGLE_LEFT      = 60;
  private static final byte EQUAL_SIGN      = 61;
  private static final byte ANGLE_RIGHT     = 62;
  private static final byte UPPERCASE_A     = 65;
  private static final byte UPPERCASE_Z     = 90;
  private static final byte LEFT_SQRBRAC    = 91;
  private static final byte RIGHT_SQRBRAC   = 93;
  private static final byte LOWERCASE_A     = 97;
  private static final byte LOWERCASE_Z     = 122;
  
  
  private static final Log log = LogFactory.getLog(ZeroScanner.class);
  
  
  /**
   * Main constructor.
   **/
  ZeroScanner(byte[] buffer) { reset(buffer); }
  
  
  /**
   * Resets the parser with a new message.
   **/
  void reset(byte[] buffer) { _length = (_buffer = buffer).length; _offset = 0; }
  
  /**
   * Returns the top element of the XML document.
   * 
   * @throws <code>BEEPError</code> if no top element exists
   **/
  String readTopElement() throws BEEPError
  {
    int ofs;
    try
    {
      // The element name is the run of letters that follows the first "<".
      return new String(_buffer, ofs = skipToDelimiter(ANGLE_LEFT),
        skipAlpha() - ofs);
    }
    catch(ArrayIndexOutOfBoundsException aioobe)
    {
      throw new BEEPError(501,
        "no top element in message");
    }
  }
  
  /**
   * Tries to read all start profiles from the greeting message.
   * 
   * @throws com.ibm.beeplite.BEEPException if malformed greeting (standard
   *  exception instead of <code>BEEPError</code> for framework users)
   **/
  String[] readGreetingProfiles() throws BEEPException
  {
    // The offsets and lengths of the profile URIs are stored in pairs, so profile number n uses
    // indices 2n and 2n+1; the array grows by 16 ints when it is full.
    int i, next = 0; int[] ofslen = new int[16];
    String[] profiles = null;
    try
    {
      for ( ; ; )
      {
        // Any tag that is not a profile tag is skipped, and the loop ends only when reading past
        // the end of the buffer.
        if (Util.arrayCompare(PROFILE, 0, _buffer,
          skipToDelimiter(ANGLE_LEFT), PROFILE.length))
        {
          if (Util.arrayCompare(URI, 0, _buffer, skipToToken(), URI.length))
          {
            if (next == ofslen.length)
            {
              System.arraycopy(ofslen, 0, ofslen = new int[next + 16], 0, next);
            }
            ofslen[next++] = i = skipToValue();
            ofslen[next++] = skipURL() - i;
          }
          else
            throw new BEEPException("malformed <profile> element in greeting");
        }
      }
    }
    // ArrayIndexOutOfBoundsException is thrown after the last profile (done).
    catch(ArrayIndexOutOfBoundsException aioobe)
    {
      // Running past the end of the buffer is the normal way this loop ends; if a profile tag has
      // no URI, BEEPException is thrown instead.
      profiles = new String[next / 2];
      if (next > 0)
      {
        int j = 0;
        for (i = 0; i < next; j++, i += 2)
        {
          profiles[j] = new String(_buffer, ofslen[i],
            ofslen[i + 1]);
          if (log.isTraceEnabled())
            log.trace("Greeting profile: " + profiles[j]);
        }
      }
    }
    return profiles;
  }
  
  /**
   * @param find set to <code>false</code> if StartChannelProfile does not
   *  expect <code>&lt;profile&gt;</code> element start tag
   * 
   * <p>If the message is malformed, this method throws a
   * <code>BEEPError</code>.</p>
   * 
   * @return profile from "start" MSG
   **/
  StartChannelProfile readProfile(boolean find) throws BEEPError
  {
    int i; String data = null; boolean base64 = false;
    try
    {
      // Skip over MSG start tag.  If "<profile", then drop through
      // from loop and go to next section.
      do
      {
        // When find is false, the scanner must already be positioned just after the profile
        // element name.
        if (find == false)
          break;
      } while (!Util.arrayCompare(PROFILE, 0, _buffer,
        i = skipToDelimiter(ANGLE_LEFT), skipAlpha() - i));
      if (Util.arrayCompare(URI, 0, _buffer, skipWhitespace(), URI.length))
      {
        String uri = new String(_buffer, i = skipToValue(), skipURL() - i);
        loop: for (; ; ) switch(_buffer[i = skipToToken()])
        {
          case SLASH:
            break loop;
          case ANGLE_RIGHT:
            // Keeps reading tokens when the CDATA content is longer than MAX_PCDATA_SIZE - 12
            // characters, for example 4084; otherwise this is the last step.
            if ((data = new String(_buffer, i = skipToCDATA(),
              skipCDATA() - i)).length() > (MAX_PCDATA_SIZE - 12))
            {
              break;
            }
            break loop;
          default:
            if (Util.arrayCompare(ENCODING, 0, _buffer, i, ENCODING.length))
            {
              base64 = Util.arrayCompare(BASE64, 0, _buffer, i = skipToValue(),
                skipParameter() - i);
            }
        }
        
        return new StartChannelProfile(uri, base64, data);
      }
    }
    catch(ArrayIndexOutOfBoundsException aioobe) {}
    throw new BEEPError(501, "error in start MSG");
  }
  
  /**
   * Extracts the <i>number</i> attribute from a start/close MSG.
   **/
  int readNumber() throws BEEPError
  {
    int i;
    try
    {
      if (Util.arrayCompare(NUMBER, 0, _buffer, skipWhitespace(), NUMBER.length))
      {
        // Integer.parseInt throws NumberFormatException, which is not converted into BEEPError
        // here.
        return Integer.parseInt(
          new String(_buffer, i = skipToValue(), skipNumeric() - i));
      }
    }
    catch(ArrayIndexOutOfBoundsException aioobe) {}
    throw new BEEPError(501,
      "missing number argument in start/close MSG");
  }
  
  /**
   * Extracts the URL value of the attribute named by <i>keyword</i>, or
   * returns <code>null</code> if it is not next in the message.
   **/
  String readURL(byte[] keyword)
  {
    int i;
    try
    {
      // Returns null when the keyword is missing or the buffer ends, but the scan position has
      // still moved past the whitespace.
      if (Util.arrayCompare(keyword, 0, _buffer, skipWhitespace(), keyword.length))
        return new String(_buffer, i = skipToValue(), skipURL() - i);
    }
    catch(ArrayIndexOutOfBoundsException aioobe) {}
    return null;
  }
  
  String[] readCodeLangContent(byte[] tag) throws BEEPError
  {
    String[] tokens = new String[] { null, null, null };
    try
    {
      int i;
      if (Util.arrayCompare(CODE, 0, _buffer, skipWhitespace(), CODE.length))
      {
        // tokens holds the code, then the xml:lang value, then the element content; an entry stays
        // null when its part is missing.
        tokens[0] = new String(_buffer, i = skipToValue(), skipNumeric() - i);
        loop: for (; ; ) switch (_buffer[i = skipToToken()])
        {
          case ANGLE_RIGHT:
            tokens[2] = new String(_buffer, i + 1, skipToTag(tag) - i - 2);
            break loop;
          case SLASH:
            break loop;
          default:
            if (Util.arrayCompare(XMLLANG, 0, _buffer, i, XMLLANG.length))
              tokens[1] = new String(_buffer, i = skipToValue(), skipParameter() - i);
        }
        return tokens;
      }
    }
    catch(ArrayIndexOutOfBoundsException aioofe) {}
    throw new BEEPError(501,
      "error in error/close MSG");
  }
  
  String[] readResourceFeatures() throws BEEPError
  {
    String[] tokens = new String[] { null, null };
    try
    {
      int i;
      if (Util.arrayCompare(RESOURCE, 0, _buffer, skipWhitespace(),
        RESOURCE.length))
      {
        tokens[0] = new String(_buffer, i = skipToValue(), skipURL() - i);
        for (; ; )
        {
          if (_buffer[i = skipToToken()] == SLASH)
            return tokens;
          if (!Util.arrayCompare(FEATURES, 0, _buffer, i, FEATURES.length))
            break;
          tokens[1] = new String(_buffer, i = skipToValue(),
            skipParameter() - i);
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException ioobe) {}
    throw new BEEPError(501,
      "error in error/close MSG");
  }
  
  /**
   * @return offset to first position in <i>_buffer</i> after reaching
   *  designated delimiter
   **/
  private int skipToDelimiter(byte delim)
  {
    // Returns the index just after the delimiter; when the delimiter is missing, reading past the
    // end throws ArrayIndexOutOfBoundsException.
    while (_buffer[_offset++] != delim) {}
    return _offset;
  }
  
  private int skipToTag(byte[] tag)
  {
    int i;
    do
    {
      // Only accepts a closing tag, that is "</" followed by the tag bytes.
      i = skipToDelimiter(ANGLE_LEFT);
    } while (_buffer[i] != SLASH ||
      !Util.arrayCompare(tag, 0, _buffer, i + 1, tag.length));
    return i;
  }
  
  private int skipToCDATA()
  {
    // Skip over "<" and both "[" to reach the CDATA content.
    skipToDelimiter(ANGLE_LEFT);
    skipToDelimiter(LEFT_SQRBRAC);
    return skipToDelimiter(LEFT_SQRBRAC);
  }
  
  private int skipCDATA()
  {
    while (_buffer[skipToDelimiter(RIGHT_SQRBRAC)] != RIGHT_SQRBRAC);
    return _offset - 1;
  }
  
  private int skipWhitespace()
  {
    byte b;
    while (((b = _buffer[_offset]) == SPACE) || (b == LSDELIM) ||
      (b == CARRIAGE_RETURN) || (b == TAB))
    {
      _offset++;
    }
    return _offset;
  }
  
  // Skips over alphabetical characters
  private int skipAlpha()
  {
    byte b;
    while (((b = _buffer[_offset]) >= LOWERCASE_A &&
      b <= LOWERCASE_Z) ||
      (b >= UPPERCASE_A && b <= UPPERCASE_Z))
    {
      _offset++;
    }
    return _offset;
  }
  
  // Skips over digits
  private int skipNumeric()
  {
    byte b;
    while (((b = _buffer[_offset++]) >= NUMBER_ZERO &&
      b <= NUMBER_NINE)) {}
    // The loop also reads the first non-digit, so the value returned is one position before
    // _offset.
    return _offset - 1;
  }
  
  // Skips over letters, digits and the URL punctuation ":", "/", "." and "-"
  private int skipURL()
  {
    byte b;
    while (
      ((b = _buffer[_offset++]) >= LOWERCASE_A && b <= LOWERCASE_Z) ||
      (b >= UPPERCASE_A && b <= UPPERCASE_Z) ||
      (b >= NUMBER_ZERO && b <= NUMBER_NINE) ||
      b == COLON || b == SLASH || b == PERIOD || b == SEPARATOR)
    {
      
    }
    return _offset - 1;
  }
  
  // Skips to the end of a parameter value
  private int skipParameter()
  {
    byte b;
    while (((b = _buffer[_offset]) != APOSTRAPHE) &&
        (b != SPACE) && (b != LSDELIM) && (b != CARRIAGE_RETURN) &&
        (b != TAB))
    {
      _offset++;
    }
    return _offset;
  }
  
  private int skipToValue()
  {
    // Skip the attribute name, with the colon of a prefixed name such as
    // xml:lang, and equal sign.  No need to check for upper limit.
    while (_buffer[_offset] >= EQUAL_SIGN || _buffer[_offset] == COLON)
      _offset++;
    
    // Skip whitespace, if any, and beginning literal delimiter.
    byte b;
    while (((b = _buffer[_offset]) == SPACE) || (b == LSDELIM) ||
      (b == CARRIAGE_RETURN) || (b == APOSTRAPHE))
    {
      _offset++;
    }
    return _offset;
  }
  
  private int skipToToken()
  {
    // Skip to delimitor as end of previous token.
    byte b;
    while (((b = _buffer[_offset]) != SPACE) &&
      (b != LSDELIM) && (b != CARRIAGE_RETURN) &&
      (b != ANGLE_RIGHT))
    {
      _offset++;
    }
    // Skip whitespace, if any, before next token.
    while (((b = _buffer[_offset]) == SPACE) ||
      (b == LSDELIM) || (b == CARRIAGE_RETURN))
    {
      _offset++;
    }
    return _offset;
  }
}
