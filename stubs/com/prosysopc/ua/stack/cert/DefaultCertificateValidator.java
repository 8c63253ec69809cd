/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.cert;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;

/**
 * Accepts a server certificate that the store trusts, or that the listener accepts; any other is
 * put among the rejected ones and refused.
 */
public class DefaultCertificateValidator implements ClientCertificateValidator {
    private final PkiDirectoryCertificateStore store;
    private DefaultCertificateValidatorListener validationListener;

    public DefaultCertificateValidator(PkiDirectoryCertificateStore store) {
        this.store = store;
    }

    public void setValidationListener(DefaultCertificateValidatorListener validationListener) {
        this.validationListener = validationListener;
    }

    @Override
    public void validateCertificateChain(List<X509Certificate> chain, String applicationUri, String... validHostNames)
            throws UaException {
        // This stub ignores the application URI and host names, so only the store and the listener
        // decide, while the SDK's validator also checks such as validity period and signature.
        validateCertificateChain(chain);
    }

    @Override
    public void validateCertificateChain(List<X509Certificate> chain) throws UaException {
        X509Certificate certificate = chain.get(0);
        try {
            if (store.isTrusted(certificate) || validationListener != null && validationListener.onValidate(certificate)) {
                return;
            }
            store.reject(certificate);
        } catch (CertificateEncodingException | IOException e) {
            throw new UaException(StatusCodes.Bad_CertificateInvalid, e);
        }
        throw new UaException(StatusCodes.Bad_CertificateUntrusted, "Server certificate not trusted: "
                + certificate.getSubjectX500Principal());
    }
}
