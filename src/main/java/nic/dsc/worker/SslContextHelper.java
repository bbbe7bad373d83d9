package nic.dsc.worker;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS context of the local WebSocket server. The daemon's own key and certificate for 127.0.0.1
 * and localhost ship inside the application as a PKCS12 resource.
 */
public class SslContextHelper {

    private static final String KEYSTORE_RESOURCE = "/localhost.p12";
    // The keystore only travels inside the application, so its password guards nothing and is
    // kept beside it.
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public static SSLContext createSSLContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SslContextHelper.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("TLS keystore resource " + KEYSTORE_RESOURCE + " is missing.");
            }
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        // No trust managers: the daemon asks clients for no certificate.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }
}
