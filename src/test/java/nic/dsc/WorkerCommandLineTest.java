/*
 * Starts Main's worker modes, plus the copied session worker class, in separate JVMs the way the
 * daemon does, against the token file. The tests check exit codes, and for session mode they also
 * check the line protocol on stdin and stdout: a ready line, one result line per command, then
 * exit on SHUTDOWN. A @TempDir folder shared by all tests holds the input and output files.
 */
package nic.dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import nic.dsc.engine.DscEngine;
import nic.dsc.worker.SessionAuthWorker_Copy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The worker modes of Main run by hand, each in its own JVM as the daemon starts them. */
class WorkerCommandLineTest {

    @TempDir
    static Path dir;
    private static String thumbprint;

    @BeforeAll
    static void token() throws Exception {
        TestSupport.ensureToken();
        thumbprint = TestSupport.thumbprint();
    }

    private static Process worker(String... args) throws Exception {
        // stderr is discarded; the caller reads or drains stdout.
        return TestSupport.mainProcess(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static int exitCode(String... args) throws Exception {
        Process p = worker(args);
        // stdout is drained before waiting so the child cannot block on a full pipe; the wait is
        // capped at 60 s.
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void workersExitWithTheirDocumentedCodes() throws Exception {
        Path in = Files.write(dir.resolve("in.pdf"), TestSupport.pdf(1, 0));
        Path out = dir.resolve("out.pdf");
        // No arguments gives 1, a thumbprint of "00" that matches no certificate gives 3, an
        // unknown alias gives 2, and a missing manifest file gives 99.
        assertEquals(1, exitCode("--worker-bulk"));
        assertEquals(3, exitCode("--worker-single", in.toString(), out.toString(), TestSupport.ALIAS, "00", "true"));
        assertEquals(2, exitCode("--worker-register", "no-such-alias", "nonce", dir.resolve("reg.json").toString()));
        assertEquals(99, exitCode("--worker-bulk", dir.resolve("no-manifest.json").toString()));
    }

    @Test
    void copiedSessionWorkerAcceptsAnEcKey() throws Exception {
        Path ec = dir.resolve("ec-token.p12");
        // keytool creates a PKCS12 file holding an EC key pair, with the same PIN and alias as the
        // test token.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-noprompt", "-storetype", "PKCS12", "-keystore", ec.toString(),
                "-storepass", TestSupport.PIN, "-alias", TestSupport.ALIAS, "-keyalg", "EC", "-dname", "CN=EC Signer").start();
        assertEquals(0, keytool.waitFor());
        // Runs the copied session worker class directly, with dsc.stub.token pointing at the EC
        // file and the EC certificate's own thumbprint, and expects exit code 0.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Ddsc.stub.token=" + ec,
                "-cp", System.getProperty("java.class.path"), SessionAuthWorker_Copy.class.getName(),
                TestSupport.ALIAS, DscEngine.getSha256Thumbprint(TestSupport.signerCert(ec))).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    void sessionWorkerSignsCommandsFromStdinUntilShutdown() throws Exception {
        Path in = Files.write(dir.resolve("session-in.pdf"), TestSupport.pdf(2, 0));
        Path out = dir.resolve("session-out.pdf");
        // The thumbprint is passed in lower case, and the worker still accepts it.
        Process p = worker("--worker-session", TestSupport.ALIAS, thumbprint.toLowerCase());
        BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // The worker writes SESSION_READY once, before it reads any command.
        assertEquals("SESSION_READY", stdout.readLine());
        OutputStream stdin = p.getOutputStream();
        // Three lines: a full signing command, one with no files that must fail, and SHUTDOWN.
        // Each command gets exactly one result line.
        stdin.write(("{\"action\":\"SIGN_SINGLE\",\"srcFile\":\"" + in + "\",\"destFile\":\"" + out
                + "\",\"visual\":true,\"page\":1}\n{\"action\":\"SIGN_SINGLE\"}\nSHUTDOWN\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        assertEquals("RESULT_OK", stdout.readLine());
        assertTrue(stdout.readLine().startsWith("RESULT_ERROR"));
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // The first command asked for page 1, so the widget must be found there.
        assertEquals(1, TestSupport.verify(Files.readAllBytes(out)).page());
    }
}
