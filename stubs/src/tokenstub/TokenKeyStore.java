/*
 * Serves the Windows-MY key store from a PKCS12 file. engineLoad reads that file with the PIN when
 * the token counts as plugged in, and otherwise leaves an empty store. Each read goes to that
 * inner store and turns any exception into an IllegalStateException, and every write throws
 * UnsupportedOperationException.
 */
package tokenstub;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * STAND-IN, not part of the product: the "Windows-MY" store. load(null, null) reads the token's
 * PKCS12 file when it is plugged in and is empty otherwise; keys are asked for with no password,
 * as from the Windows store, and opened with the token's PIN. The store is read-only.
 */
public class TokenKeyStore extends KeyStoreSpi {

    private KeyStore token;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
        try {
            token = KeyStore.getInstance("PKCS12");
            if (TokenProvider.isPlugged()) {
                try (InputStream in = Files.newInputStream(TokenProvider.tokenFile())) {
                    token.load(in, TokenProvider.pin());
                }
            } else {
                token.load(null, null);
            }
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return call(() -> token.getKey(alias, TokenProvider.pin()));
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> token.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return call(() -> token.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> token.getCreationDate(alias));
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(token::aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> token.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(token::size);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> token.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> token.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> token.getCertificateAlias(cert));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("The token stand-in is read-only.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("The token stand-in is read-only.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("The token stand-in is read-only.");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("The token stand-in is read-only.");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The token stand-in is read-only.");
    }

    private interface StoreCall<T> {
        T run() throws Exception;
    }

    // The inner store is always loaded, so its KeyStoreException for "not initialized" cannot
    // happen here.
    private static <T> T call(StoreCall<T> c) {
        try {
            return c.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
