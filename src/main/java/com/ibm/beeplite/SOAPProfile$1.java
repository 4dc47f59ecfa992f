/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.beeplite;

class SOAPProfile$1 {
}
