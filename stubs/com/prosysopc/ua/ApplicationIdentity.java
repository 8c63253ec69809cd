/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

import com.prosysopc.ua.stack.core.ApplicationDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * The application's description with its certificate and private key.
 */
public class ApplicationIdentity {
    private final ApplicationDescription applicationDescription;
    private final KeyPair keyPair;
    private final X509Certificate certificate;

    private ApplicationIdentity(ApplicationDescription applicationDescription, KeyPair keyPair, X509Certificate certificate) {
        this.applicationDescription = applicationDescription;
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    public static ApplicationIdentity loadOrCreateCertificate(ApplicationDescription description, String commonName,
            String privateKeyPassword, File privatePath, File issuerKeys, int[] keySizes, boolean enableHttps)
            throws SecureIdentityException, IOException {
        return loadOrCreateCertificate(description, commonName, privateKeyPassword, privatePath, issuerKeys, keySizes, enableHttps,
                new String[0]);
    }

    /**
     * Loads the key and the self-signed certificate kept in privatePath, or makes them there (an
     * RSA key of the first key size, 2048 bits unless given) for the application URI, this host
     * and the given host names. The key store is protected by the password.
     */
    public static ApplicationIdentity loadOrCreateCertificate(ApplicationDescription description, String commonName,
            String privateKeyPassword, File privatePath, File issuerKeys, int[] keySizes, boolean enableHttps, String[] hostNames)
            throws SecureIdentityException, IOException {
        File file = new File(privatePath, commonName.replaceAll("\\W", "") + ".pfx");
        char[] password = privateKeyPassword.toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, password);
                }
                X509Certificate certificate = (X509Certificate) store.getCertificate("identity");
                PrivateKey key = (PrivateKey) store.getKey("identity", password);
                return new ApplicationIdentity(description, new KeyPair(certificate.getPublicKey(), key), certificate);
            }
            // issuerKeys and enableHttps are not used here, so the certificate is always
            // self-signed. The Prosys SDK signs it with the issuer keys when they are given and
            // can also create an HTTPS certificate.
            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(keySizes == null || keySizes.length == 0 ? 2048 : keySizes[0]);
            SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair).setCommonName(commonName)
                    .setApplicationUri(description.getApplicationUri()).addDnsName("localhost").addDnsName(getActualHostNameWithoutDomain());
            for (String hostName : hostNames) {
                builder.addDnsName(hostName);
            }
            X509Certificate certificate = builder.build();
            store.load(null, password);
            store.setKeyEntry("identity", keyPair.getPrivate(), password, new Certificate[] {certificate});
            privatePath.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, password);
            }
            return new ApplicationIdentity(description, keyPair, certificate);
        } catch (GeneralSecurityException e) {
            throw new SecureIdentityException(e);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new SecureIdentityException(e);
        }
    }

    /**
     * This host's name without its domain, or localhost when it has none.
     */
    public static String getActualHostNameWithoutDomain() {
        try {
            return InetAddress.getLocalHost().getHostName().split("\\.")[0];
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public ApplicationDescription getApplicationDescription() {
        return applicationDescription;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
