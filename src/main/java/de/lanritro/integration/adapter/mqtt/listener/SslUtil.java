/*
 * Builds socket factories for TLS connections, optionally backed by a key store that supplies both
 * the client keys and the trusted certificates. getSocketFactory chooses between the platform
 * defaults and a loaded key store. loadKeyStore reads the store through getFileStream, which opens
 * absolute paths directly from disk and resolves any other path through the server's project
 * configuration.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.ServerConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslUtil {

  public static final Logger LOGGER = LoggerFactory.getLogger(SslUtil.class);
  private static final String TLS_PROTOCOL = "TLS";

  /**
   * Throws so the class cannot be instantiated, even through reflection; every member is static.
   */
  private SslUtil() {
    throw new IllegalStateException("SslUtils is an utility class");
  }

  public static SocketFactory getSocketFactory(String keystorePath, char[] keystorePassword) {
    SSLSocketFactory ssf = null;

    try {
      SSLContext sslCtx = SSLContext.getInstance(TLS_PROTOCOL);

      // A null, empty or whitespace-only path skips the key store entirely. Passing nulls to init
      // lets the installed providers supply default key and trust managers.
      if (keystorePath == null || keystorePath.trim().length() == 0) {
        LOGGER.info("Key store not specified. Using default Trust Manager");
        sslCtx.init(null, null, null);
        return sslCtx.getSocketFactory();
      } else {
        KeyManagerFactory kmf = KeyManagerFactory.
            getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same store and password serve as key material and as trust anchors, so the file must
        // hold the client's private key and the certificates it should trust.
        KeyStore keyStore = loadKeyStore(keystorePath, keystorePassword);
        kmf.init(keyStore, keystorePassword);
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(keyStore);
        sslCtx.init(kmf.getKeyManagers(), trustFactory.getTrustManagers(), null);
        ssf = sslCtx.getSocketFactory();
      }
    } catch (Exception e) {
      // Any failure is only logged, so the caller receives null rather than an exception.
      LOGGER.error("Error setting SSL connection" + e.getMessage());
    }

    return ssf;
  }

  public static KeyStore loadKeyStore(String filePath, char[] password) throws IOException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(getFileStream(filePath), password);

    return keystore;
  }

  private static InputStream getFileStream(String filePath)
      throws FileNotFoundException {
    if (isAbsolutePath(filePath)) {
      return new FileInputStream(filePath);
    }
    return ServerConfiguration.INSTANCE.read(new ProjectPath(false, filePath));
  }

  private static boolean isAbsolutePath(String filePath) {
    return new File(filePath).isAbsolute();
  }

}
