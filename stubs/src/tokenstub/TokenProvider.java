package tokenstub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;

/**
 * STAND-IN, not part of the product: a JCA provider that plays the Windows certificate store
 * ("Windows-MY") with its USB signing token, and the PC/SC card reader ("PC/SC"), which these
 * machines lack. The token is a PKCS12 file named by the system property dsc.stub.token and opened
 * with dsc.stub.pin; it counts as plugged in while that file exists. stubs/java.security puts this
 * provider in the JDK's PC/SC slot.
 */
public class TokenProvider extends Provider {

    public TokenProvider() {
        super("TokenStub", "1.0", "Stand-in for the Windows-MY store and a PC/SC reader");
        put("KeyStore.Windows-MY", TokenKeyStore.class.getName());
        put("TerminalFactory.PC/SC", TokenReaderFactory.class.getName());
    }

    static Path tokenFile() {
        String path = System.getProperty("dsc.stub.token");
        return path == null ? null : Path.of(path);
    }

    static boolean isPlugged() {
        Path token = tokenFile();
        return token != null && Files.isRegularFile(token);
    }

    static char[] pin() {
        return System.getProperty("dsc.stub.pin", "").toCharArray();
    }
}
