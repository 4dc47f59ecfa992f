package com.ibm.beeplite;

/**
 * This is the abstract base class for all session certificate.
 */
public abstract class SessionCertificate {

    /**
     * Get the issuer name of this certificate.
     *
     * @return The issuer name of the certificate.
     */
    public String getIssuerName() throws UnsupportedOperationException {
        // Each accessor throws UnsupportedOperationException unless a subclass overrides it; only
        // the two object getters must be provided.
        throw new UnsupportedOperationException();
    }

    /**
     * Get the subject name of this certificate.
     *
     * @return The subject name of the certificate.
     */
    public String getSubjectName() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the encoded certificate.
     *
     * @return The certificate in byte array format.
     */
    public byte[] getCertificate() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the next encoded certificate.
     *
     * @return The next certificate in byte array format.
     */
    public byte[] getNextCertificate() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the underlying certificate object.
     */
    public abstract Object getCertificateObject();

    /**
     * Get the underlying next certificate object.
     */
    public abstract Object getNextCertificateObject();

    /**
     * Protected so that only subclasses can create instances.
     */
    protected SessionCertificate() {
    }
}
