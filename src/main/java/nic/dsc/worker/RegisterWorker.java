/*
 * Proves that the key for a chosen certificate can sign: it checks that a hardware smart-card
 * token is present, finds the alias's key entry in the Windows "Windows-MY" key store and signs
 * the challenge text given on the command line. It writes a JSON object holding the Base64
 * certificate, the Base64 signature and the certificate's SHA-256 thumbprint to the output path.
 * The exit code is 0 on success, 1 for usage, 2 when there is no token, alias, key entry or
 * certificate, 3 when no key handle is returned, and 99 for any other error.
 */
package nic.dsc.worker;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import nic.dsc.engine.DscEngine;

/**
 * Worker script to perform the challenge-signature flow and extract raw details
 * from the currently inserted USB token.
 */
public class RegisterWorker {
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: RegisterWorker <certAlias> <challenge> <outputJsonPath>");
            System.exit(1);
        }

        String certAlias = args[0];
        String challenge = args[1];
        File outputFile = new File(args[2]);

        try {
            if (!DscEngine.isHardwareSmartCardPresent()) {
                System.err.println("No USB DSC hardware token detected. Please plug in your DSC token and try again.");
                System.exit(2);
            }

            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);

            // Both an unknown alias and an alias with only a certificate and no private key end
            // with exit code 2.
            if (!keyStore.containsAlias(certAlias) || !keyStore.isKeyEntry(certAlias)) {
                System.err.println("Selected certificate alias not found or has no private key: " + certAlias);
                System.exit(2);
            }

            X509Certificate signCert = (X509Certificate) keyStore.getCertificate(certAlias);
            if (signCert == null) {
                System.err.println("Certificate not found for alias: " + certAlias);
                System.exit(2);
            }

            PrivateKey pk = (PrivateKey) keyStore.getKey(certAlias, null);
            if (pk == null) {
                System.err.println("Failed to obtain private key handle for alias: " + certAlias);
                System.exit(3);
            }

            String keyAlgo = pk.getAlgorithm();
            // EC keys use SHA256withECDSA and every other key uses SHA256withRSA, so a verifier
            // has to choose the algorithm from the certificate's key type.
            String sigAlgo = "EC".equalsIgnoreCase(keyAlgo) ? "SHA256withECDSA" : "SHA256withRSA";
            Signature sig = Signature.getInstance(sigAlgo);
            sig.initSign(pk);
            // The challenge is signed as its UTF-8 bytes, so a verifier must encode the same
            // string in the same way.
            sig.update(challenge.getBytes(StandardCharsets.UTF_8));
            byte[] sigBytes = sig.sign();

            // Build JSON output
            JsonObject res = new JsonObject();
            res.addProperty("certBase64", Base64.getEncoder().encodeToString(signCert.getEncoded()));
            res.addProperty("signature", Base64.getEncoder().encodeToString(sigBytes));
            res.addProperty("thumbprint", DscEngine.getSha256Thumbprint(signCert));

            Files.writeString(outputFile.toPath(), res.toString(), StandardCharsets.UTF_8);
            System.exit(0);

        } catch (Throwable t) {
            t.printStackTrace(System.err);
            System.exit(99);
        }
    }
}
