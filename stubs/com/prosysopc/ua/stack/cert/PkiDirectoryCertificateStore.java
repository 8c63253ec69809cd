/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.cert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Certificates kept in folders: PKI/CA/certs holds the trusted ones, PKI/CA/rejected receives the
 * refused ones.
 */
public class PkiDirectoryCertificateStore {
    private final File baseDir = new File("PKI/CA");

    public File getBaseDir() {
        return baseDir;
    }

    public boolean isTrusted(X509Certificate certificate) throws CertificateEncodingException, IOException {
        File[] trusted = new File(baseDir, "certs").listFiles();
        if (trusted != null) {
            for (File file : trusted) {
                if (Arrays.equals(Files.readAllBytes(file.toPath()), certificate.getEncoded())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void reject(X509Certificate certificate) throws CertificateEncodingException, IOException {
        File rejected = new File(baseDir, "rejected");
        rejected.mkdirs();
        Files.write(new File(rejected, certificate.getSerialNumber().toString(16) + ".der").toPath(), certificate.getEncoded());
    }
}
