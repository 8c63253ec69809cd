/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.cert;

import java.security.cert.X509Certificate;

/**
 * Decides about a server certificate that the certificate store does not trust.
 */
public interface DefaultCertificateValidatorListener {
    /**
     * @return true to accept the certificate for this connection
     */
    boolean onValidate(X509Certificate certificate);
}
