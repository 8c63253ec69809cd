/*
 * Plugs into the OPC UA SDK's certificate validation: onValidate answers true or false for one
 * certificate. It logs the subject either way and looks at nothing but the certificate's dates.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.stack.cert.DefaultCertificateValidatorListener;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts a server certificate that is not in the trust store while it is within its validity
 * period; an expired or not yet valid one is refused.
 */
public class AdapterCertificationValidationListener implements DefaultCertificateValidatorListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterCertificationValidationListener.class);

	@Override
	public boolean onValidate(X509Certificate certificate) {
		try {
			// checkValidity compares notBefore and notAfter with the current clock. When the clock
			// falls outside that range it throws one of the two exceptions caught below, which are
			// the only checked ones it declares.
			certificate.checkValidity();
			LOGGER.info("Accepting server certificate {}", certificate.getSubjectX500Principal());
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			LOGGER.warn("Refusing server certificate {}: {}", certificate.getSubjectX500Principal(), e.getMessage());
			return false;
		}
	}
}
