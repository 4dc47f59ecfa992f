package com.ibm.beeplite;

/**
 * The <code>Util</code> class contains various, generic but non-standard
 * utility functions.
 **/
final class Util
{
  // Compares len bytes of both arrays starting at the given offsets.
  static boolean arrayCompare(byte a[], int ofsA, byte b[], int ofsB, int len)
  {
    // Compares no bytes when len is zero or negative and returns true; an index past either array
    // end throws ArrayIndexOutOfBoundsException.
    while (--len >= 0)
    {
      if (a[ofsA++] != b[ofsB++])
        return false;
    }
    return true;
  }
}
