package nic.dsc.worker;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import nic.dsc.engine.DscEngine;

/**
 * SessionAuthWorker_Copy — A background worker subprocess that verifies the
 * certificate thumbprint and checks that the private key can produce a signature.
 */
public class SessionAuthWorker_Copy {

    /**
     * Exit codes: 0 key can sign, 1 usage, 2 no certificate, 3 thumbprint mismatch, 4 no private
     * key, 99 any other failure, including a failed test signature.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: SessionAuthWorker <alias> <expectedThumbprint>");
            System.exit(1);
        }

        String alias = args[0];
        // Only colons and whitespace are stripped here; the comparison below ignores case.
        String expectedThumbprint = args[1].replaceAll("[:\\s]", "");

        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if (cert == null) {
                System.err.println("Certificate not found for alias: " + alias);
                System.exit(2);
            }

            String actualThumbprint = DscEngine.getSha256Thumbprint(cert);
            if (!actualThumbprint.equalsIgnoreCase(expectedThumbprint)) {
                System.err.println("Thumbprint mismatch during session authentication.");
                System.exit(3);
            }

            // Obtain the private key handle from the Windows-MY store.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            if (privateKey == null) {
                System.err.println("Failed to obtain private key handle.");
                System.exit(4);
            }

            // Execute a quick test signature to confirm the key is usable. EC keys sign with ECDSA,
            // and every other key algorithm with RSA.
            Signature signature = Signature.getInstance("EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
            // The signature value is discarded; only whether sign() throws matters.
            signature.sign();

            // Terminate with success code 0, indicating authentication is successful
            System.exit(0);

        } catch (Throwable t) {
            System.err.println("PIN verification failed or cancelled: " + t.getMessage());
            System.exit(99);
        }
    }
}
