/*
 * Calls the DscEngine methods directly in this JVM on the token file: a file-to-file PDF signature
 * and the check that a registered thumbprint belongs to the key under an alias.
 */
package nic.dsc.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;

import nic.dsc.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine calls that the server does not make, run in this JVM on the token stand-in. */
class DscEngineTest {

    private static DscEngine engine;
    private static String thumbprint;

    @BeforeAll
    static void engine() throws Exception {
        TestSupport.ensureToken();
        thumbprint = TestSupport.thumbprint();
        engine = new DscEngine();
    }

    @Test
    void executePdfFileSignSignsInThisProcess(@TempDir Path dir) throws Exception {
        // A Windows-MY store loaded with null stream and password must serve the token's key,
        // since the resulting signer is compared with the token file's certificate.
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        Path in = Files.write(dir.resolve("in.pdf"), TestSupport.pdf(2, 0));
        Path out = dir.resolve("out.pdf");
        // true with page 1 asks for a visible signature on page 1 at 10, 10.
        engine.executePdfFileSign(in.toFile(), out.toFile(), (PrivateKey) store.getKey(TestSupport.ALIAS, null),
                store.getCertificateChain(TestSupport.ALIAS), "Test Signer", "Checked", "Delhi", true, 1, 10f, 10f, null, null);
        TestSupport.Signed s = TestSupport.verify(Files.readAllBytes(out));
        assertEquals(TestSupport.signerCert(TestSupport.TOKEN), s.signer());
        assertEquals(1, s.page());
    }

    @Test
    void validateRegisteredTokenAcceptsOnlyTheTokensThumbprint() throws Exception {
        // Colons, spaces and letter case do not matter.
        engine.validateRegisteredToken(TestSupport.ALIAS, thumbprint.toLowerCase().replaceAll("(..)(?!$)", "$1: "));
        // A well-formed thumbprint of another certificate gives SecurityException.
        assertThrows(SecurityException.class, () -> engine.validateRegisteredToken(TestSupport.ALIAS, "AB".repeat(32)));
        // A blank thumbprint is refused the same way.
        assertThrows(SecurityException.class, () -> engine.validateRegisteredToken(TestSupport.ALIAS, " "));
        // An unknown alias gives IllegalStateException rather than SecurityException.
        assertThrows(IllegalStateException.class, () -> engine.validateRegisteredToken("no-such-alias", thumbprint));
    }
}
