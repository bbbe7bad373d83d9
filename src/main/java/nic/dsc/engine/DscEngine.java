/*
 * Signs PDF files and registration challenges with private keys from the Windows current-user key
 * store, and checks which signing certificates and smart cards are present. Most signing runs in
 * child Java processes started by buildJavaProcessCommand. One-shot workers handle a single file,
 * a bulk manifest or a registration challenge; their output is drained and their exit code decides
 * success. A long-lived session worker answers one JSON request line at a time over its stdin and
 * stdout; its fields are set only by initContinuousSession after SESSION_READY and cleared by
 * endContinuousSession, and the session signing methods require a valid session first.
 * executePdfFileSign signs in this process, building a detached CMS signature with BouncyCastle
 * inside a PDFBox incremental save, and thumbprints are SHA-256 hex strings compared after
 * stripping separators.
 */
package nic.dsc.engine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nic.dsc.Main;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Instances hold one key store handle and at most one live session worker; methods that read or
 * change session state are synchronized, while the one-shot isolated-process methods are not and
 * can run alongside them.
 */
public class DscEngine {
    /**
     * Replaced by reloadKeyStore before every alias lookup in this class, so tokens plugged in or
     * removed after construction are picked up.
     */
    private KeyStore keyStore;
    
    // Continuous session state
    private PrivateKey sessionPrivateKey;
    private X509Certificate sessionCertificate;
    private Certificate[] sessionChain;
    private String sessionDisplayName;
    /**
     * Expected thumbprint with colons, whitespace and hyphens removed and upper-cased, so
     * 'ab:cd-ef' is stored as 'ABCDEF'; matchesActiveSession compares against it with plain
     * equals.
     */
    private String sessionThumbprint;
    /**
     * Wall-clock deadline in epoch milliseconds; 0 means no session and keeps isSessionValid
     * false.
     */
    private long sessionExpiryTime = 0;

    /**
     * The live worker and its stdin and stdout wrappers are set together after SESSION_READY and
     * cleared together in endContinuousSession, so a non-null writer always belongs to a started
     * worker.
     */
    private Process sessionProcess;
    private BufferedWriter sessionWriter;
    private BufferedReader sessionReader;
    
    /**
     * A failure to open the store becomes an unchecked exception, so no engine can be built where
     * the Windows-MY key store type is unavailable.
     */
    public DscEngine() {
        try {
            keyStore = KeyStore.getInstance("Windows-MY");
            // Windows-MY needs neither a stream nor a password; both nulls load the current user's
            // personal certificate store.
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to access Windows-MY store: " + e.getMessage(), e);
        }
    }
    
    /**
     * Synchronized so a reload cannot swap the store while another synchronized method, such as
     * isTokenPresent, is walking its aliases.
     */
    public synchronized void reloadKeyStore() throws Exception {
        keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null, null);
    }
    
    /**
     * Checks physical hardware smart card readers via PC/SC to verify if a physical card is inserted.
     */
    public static boolean isHardwareSmartCardPresent() {
        try {
            // PC/SC with null parameters selects the platform's default smart card service; if
            // that service is unavailable the call throws and the catch below reports no card.
            javax.smartcardio.TerminalFactory factory = javax.smartcardio.TerminalFactory.getInstance("PC/SC", null);
            javax.smartcardio.CardTerminals terminals = factory.terminals();
            
            // 1. Check if any readers report CARD_PRESENT in the initial state list
            List<javax.smartcardio.CardTerminal> presentTerminals = terminals.list(javax.smartcardio.CardTerminals.State.CARD_PRESENT);
            if (presentTerminals != null && !presentTerminals.isEmpty()) {
                return true;
            }
            
            // 2. Double check for cards in any terminal
            List<javax.smartcardio.CardTerminal> allTerminals = terminals.list();
            if (allTerminals != null) {
                for (javax.smartcardio.CardTerminal terminal : allTerminals) {
                    // isCardPresent asks each reader directly, and the first reader holding a card
                    // ends the scan with true.
                    if (terminal.isCardPresent()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            // Smartcard I/O errors or a missing PC/SC library mean no card is detected
            return false;
        }
    }
    
    /**
     * Returns true as soon as a reader reports a card or the store holds a usable signing key; it
     * does not say which certificate, and a card in any reader counts even if it carries no key.
     */
    public synchronized boolean isTokenPresent() {
        // 1. Fast check of physical smart card reader terminals
        if (isHardwareSmartCardPresent()) {
            return true;
        }
        
        // 2. Fall back to checking the key store for a usable signing key
        try {
            // Reloaded so keys from a token inserted since the last call appear; an exception
            // here, or on any later alias, ends the whole check with false instead of moving on to
            // the next alias.
            reloadKeyStore();
            Date now = new Date();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only entries with a private key can sign; certificate-only entries are skipped.
                if (!keyStore.isKeyEntry(alias)) continue;
                
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert == null) continue;

                // Temporal validity & not self-issued
                if (now.before(cert.getNotBefore()) || now.after(cert.getNotAfter())) continue;
                if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) continue;

                // A certificate without a key usage extension yields null and is not counted, so
                // only certificates that declare a signing usage qualify.
                boolean[] ku = cert.getKeyUsage();
                if (ku != null) {
                    // ku[0] is digitalSignature, ku[1] is nonRepudiation
                    if (ku[0] || ku[1]) {
                        // Verify the private key can actually be used for signing
                        PrivateKey pk = (PrivateKey) keyStore.getKey(alias, null);
                        if (pk != null) {
                            // EC keys get ECDSA and every other key algorithm is treated as RSA,
                            // both with SHA-256.
                            String sigAlgo = "EC".equalsIgnoreCase(pk.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
                            Signature sig = Signature.getInstance(sigAlgo);
                            // Throws if the key handle is not accessible
                            sig.initSign(pk);
                            // initSign succeeded, so the first qualifying alias is enough; no data
                            // is actually signed here.
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            // Any provider or key store error means no usable token
            return false;
        }
    }
    
    /**
     * Hashes the DER encoding and writes each of the 32 digest bytes as two uppercase hex digits,
     * giving 64 characters with no separators; a byte of -1 becomes 'FF' and 10 becomes '0A'.
     */
    public static String getSha256Thumbprint(X509Certificate cert) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(cert.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
    
    /**
     * Returns the first key entry whose certificate thumbprint matches, or null when the input is
     * null or nothing matches; certificate-only entries are never returned.
     */
    public String findAliasByThumbprint(String expectedThumbprint) throws Exception {
        if (expectedThumbprint == null) return null;
        reloadKeyStore();
        // Removes colons and whitespace but not hyphens, so 'AB:CD ef' becomes 'ABCDef', which
        // matches 'ABCDEF' because the comparison ignores case, while 'AB-CD' keeps its hyphen and
        // never matches.
        String cleanedExpected = expectedThumbprint.replaceAll("[:\\s]", "");
        
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    String tp = getSha256Thumbprint(cert);
                    if (tp.equalsIgnoreCase(cleanedExpected)) {
                        return alias;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies the same date, self-issue and key usage filters as isTokenPresent but without the
     * initSign probe, and returns one map of display strings per qualifying key entry; the list is
     * empty when no token is detected.
     */
    public List<Map<String, String>> listAvailableCertificates() throws Exception {
        if (!isTokenPresent()) {
            return Collections.emptyList();
        }
        
        // isTokenPresent can return early on the reader check without loading the store, so it is
        // reloaded here before the aliases are read.
        reloadKeyStore();
        List<Map<String, String>> certList = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        Date now = new Date();
        
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert == null) continue;
                
                // Client-side preliminary filters
                if (now.before(cert.getNotBefore()) || now.after(cert.getNotAfter())) continue;
                if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) continue;
                
                boolean[] keyUsage = cert.getKeyUsage();
                // A null key usage drops the certificate, as in isTokenPresent; every value below
                // is a string so the map can be serialised as is.
                if (keyUsage != null && (keyUsage[0] || keyUsage[1])) {
                    Map<String, String> details = new HashMap<>();
                    details.put("alias", alias);
                    details.put("subject", cert.getSubjectX500Principal().getName());
                    details.put("issuer", cert.getIssuerX500Principal().getName());
                    // Serial number in uppercase hex without leading zeros, so serial 255 gives
                    // 'FF' and 4096 gives '1000'.
                    details.put("serialNumber", cert.getSerialNumber().toString(16).toUpperCase());
                    details.put("thumbprint", getSha256Thumbprint(cert));
                    // Date.toString uses the JVM's default time zone, so the same certificate can
                    // show different text on different machines.
                    details.put("validTo", cert.getNotAfter().toString());
                    // The whole DER certificate, Base64 encoded, so the caller can rebuild the
                    // certificate itself.
                    details.put("certBase64", Base64.getEncoder().encodeToString(cert.getEncoded()));
                    certList.add(details);
                }
            }
        }
        return certList;
    }

    /**
     * Throws unless the certificate under alias hashes to expectedThumbprint, so returning
     * normally is the only success signal; a blank or missing expected value is rejected before
     * any key store access.
     */
    public void validateRegisteredToken(String alias, String expectedThumbprint) throws Exception {
        if (expectedThumbprint == null || expectedThumbprint.trim().isEmpty()) {
            throw new SecurityException("Signing Denied: Server did not provide a registered DSC thumbprint.");
        }
        
        X509Certificate cert;
        // 1. Try to read certificate from active session (cached in RAM)
        if (isSessionValid() && sessionCertificate != null) {
            cert = sessionCertificate;
        } else {
            // Fallback to reloading store if no cached certificate is available
            reloadKeyStore();
            // An unknown alias returns null here, which the next check turns into an
            // IllegalStateException.
            cert = (X509Certificate) keyStore.getCertificate(alias);
        }
        
        if (cert == null) {
            throw new IllegalStateException("Certificate for alias [" + alias + "] not found on USB token.");
        }
        
        String actualThumbprint = getSha256Thumbprint(cert);
        // Same normalisation as findAliasByThumbprint, with colons and whitespace removed and case
        // ignored; both values go into the message so a mismatch can be read.
        String cleanedExpected = expectedThumbprint.replaceAll("[:\\s]", "");
        if (!actualThumbprint.equalsIgnoreCase(cleanedExpected)) {
            throw new SecurityException("DSC Mismatch: Connected token does not match registered user. Expected: " + cleanedExpected + ", Found: " + actualThumbprint);
        }
    }

    /**
     * Starts an isolated child process that signs the registration challenge and returns its result.
     */
    public Map<String, String> signChallengeNonce(String certAlias, String challenge) throws Exception {
        // A null or blank alias is rejected before any temp file is created or process started.
        if (certAlias == null || certAlias.trim().isEmpty()) {
            throw new IllegalArgumentException("Certificate alias is required for DSC registration.");
        }
        
        // The worker's JSON result is read from this file, since its merged stdout and stderr
        // serve only as error text; the finally block deletes it whether or not registration
        // succeeded.
        File tempOut = File.createTempFile("dsc_reg_out_", ".json");
        try {
            // Worker arguments are alias, challenge and output path, in that order; the
            // registration worker always gets the STANDARD style.
            List<String> command = buildJavaProcessCommand("STANDARD", "--worker-register", certAlias, challenge, tempOut.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder(command);
            
            // Resolves to the folder holding the code source, usually the JAR's directory; if it
            // has no parent or does not exist, the child keeps this process's working directory.
            File jarDir = new File(DscEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            if (jarDir != null && jarDir.exists()) {
                pb.directory(jarDir);
            }
            // Merging stderr into stdout lets one reader drain everything, and the loop reads to
            // end of stream before waitFor, so the child cannot stall on a full output pipe.
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append(System.lineSeparator());
                }
            }
            
            // Any non-zero exit fails the call with the child's whole output in the message; the
            // result file is read only after exit code 0.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new SecurityException("Registration failed (Exit code " + exitCode + "): " + output);
            }
            
            String jsonStr = Files.readString(tempOut.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // An empty file parses to null, and a missing signature, certificate or thumbprint key
            // makes get return null, so either case throws instead of returning a partial map.
            JsonObject res = new Gson().fromJson(jsonStr, JsonObject.class);
            
            Map<String, String> map = new HashMap<>();
            // Falls back to the requested alias when the worker omits certAlias or sends JSON
            // null.
            map.put("certAlias", res.has("certAlias") && !res.get("certAlias").isJsonNull() ? res.get("certAlias").getAsString() : certAlias);
            map.put("certBase64", res.get("certBase64").getAsString());
            map.put("signature", res.get("signature").getAsString());
            map.put("thumbprint", res.get("thumbprint").getAsString());
            return map;
        } finally {
            if (tempOut.exists()) {
                tempOut.delete();
            }
        }
    }
    
    /**
     * Uses the STANDARD visual style.
     */
    public synchronized void initContinuousSession(String alias, String expectedThumbprint, int durationMinutes) throws Exception {
        initContinuousSession(alias, expectedThumbprint, durationMinutes, "STANDARD");
    }
    
    /**
     * Starts a long-lived worker that reports token authorization once and then takes signing
     * requests until shutdown or until durationMinutes pass. The lock is held while waiting for
     * the worker's first line, so other synchronized calls on this engine wait until that step
     * finishes.
     */
    public synchronized void initContinuousSession(String alias, String expectedThumbprint, int durationMinutes, String visualStyle) throws Exception {
        // Shut down existing sessions
        endContinuousSession();
        
        // Worker arguments are alias, then expected thumbprint; the style is normalised inside
        // buildJavaProcessCommand.
        List<String> command = buildJavaProcessCommand(visualStyle, "--worker-session", alias, expectedThumbprint);
        ProcessBuilder pb = new ProcessBuilder(command);
        
        // Run the worker process in the application's folder
        File jarDir = new File(DscEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        if (jarDir != null && jarDir.exists()) {
            pb.directory(jarDir);
        }
        // stderr is kept separate, so stdout carries only control-protocol lines such as
        // SESSION_READY and RESULT_OK. It goes to the daemon's own stderr, as nothing here reads
        // it, so a worker that logs a lot never blocks on a full pipe.
        pb.redirectErrorStream(false);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        
        Process p = pb.start();
        // Both streams use UTF-8 explicitly, so paths and reasons with non-ASCII characters cross
        // the pipe the same way whatever the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8));
        
        // Wait for token authorization outcome over control protocol
        String readyLine = reader.readLine();
        // A null line means the worker exited before answering, and any other text also counts as
        // failure; the process is killed and no session field is set, so the engine stays without
        // a session, as endContinuousSession already cleared it.
        if (!"SESSION_READY".equals(readyLine)) {
            p.destroyForcibly();
            throw new SecurityException("Session activation cancelled or PIN incorrect.");
        }
        
        // Keep the session's process and control streams
        this.sessionProcess = p;
        this.sessionReader = reader;
        this.sessionWriter = writer;
        // Normalised once here so matchesActiveSession can compare with plain equals.
        this.sessionThumbprint = expectedThumbprint.replaceAll("[:\\s-]", "").toUpperCase();
        // The cast makes the product long: 30 minutes gives 1,800,000 ms, and 35,792 minutes or
        // more, which would overflow an int product, still gives the right deadline; zero or
        // negative durations give a deadline already passed.
        this.sessionExpiryTime = System.currentTimeMillis() + ((long) durationMinutes * 60 * 1000);
    }
    
    /**
     * Works with no session too: each step checks for null, and all fields end cleared, so
     * isSessionValid is false afterwards.
     */
    public synchronized void endContinuousSession() {
        if (sessionWriter != null) {
            try {
                // SHUTDOWN asks the worker to stop; write errors are ignored because a worker that
                // already exited has closed the pipe.
                sessionWriter.write("SHUTDOWN\n");
                sessionWriter.flush();
            } catch (Exception ignored) {}
        }
        // Runs right after the request without waiting, so a worker still alive at this instant is
        // killed whatever it does with SHUTDOWN.
        if (sessionProcess != null && sessionProcess.isAlive()) {
            sessionProcess.destroyForcibly();
        }
        this.sessionProcess = null;
        this.sessionWriter = null;
        this.sessionReader = null;
        this.sessionThumbprint = null;
        this.sessionExpiryTime = 0;
    }
    
    /**
     * All three must hold: a process exists, it has not exited and the deadline lies ahead, so a
     * crashed worker ends the session before expiry.
     */
    public synchronized boolean isSessionValid() {
        return sessionProcess != null && sessionProcess.isAlive() && System.currentTimeMillis() < sessionExpiryTime;
    }
    
    /**
     * Normalises the argument as sessionThumbprint was, so 'ab:cd-ef' matches a session started
     * with 'AB CD EF'; returns false when either side is null or the session is not valid.
     */
    public synchronized boolean matchesActiveSession(String expectedThumbprint) {
        if (!isSessionValid() || sessionThumbprint == null || expectedThumbprint == null) return false;
        String cleanExpected = expectedThumbprint.replaceAll("[:\\s-]", "").toUpperCase();
        return sessionThumbprint.equals(cleanExpected);
    }
    
    /**
     * Builds the command line for a worker child process: the current java binary
     * (java.exe on Windows when present), the full class path and the worker arguments.
     */
    private static List<String> buildJavaProcessCommand(String visualStyle, String workerFlag, String... extraArgs) throws Exception {
        // The operating system may not report the running executable, leaving the Optional empty;
        // only then is a path built under java.home.
        String javaBin = ProcessHandle.current()
            .info()
            .command()
            .orElseGet(() -> {
                String javaHome = System.getProperty("java.home");
                String bin = javaHome + File.separator + "bin" + File.separator + "java";
                if (System.getProperty("os.name").toLowerCase().contains("win")) {
                    File winExe = new File(bin + ".exe");
                    if (winExe.exists()) return winExe.getAbsolutePath();
                }
                return bin;
            });
            
        // The code source of Main is the JAR or class folder holding the worker entry point; it
        // goes in first so it leads the class path.
        File codeSourceLocation = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String codeSourcePath = codeSourceLocation.getAbsolutePath();
        
        // A LinkedHashSet keeps first-seen order and drops duplicates, so a JAR reported by
        // several of the sources below appears once.
        java.util.Set<String> cpEntries = new java.util.LinkedHashSet<>();
        cpEntries.add(codeSourcePath);
        
        // 1. Fallback to system properties java.class.path
        String sysCp = System.getProperty("java.class.path");
        if (sysCp != null && !sysCp.trim().isEmpty()) {
            // Entries are trimmed and made absolute, so relative paths still resolve when the
            // child starts in a different working directory.
            for (String entry : sysCp.split(File.pathSeparator)) {
                if (!entry.trim().isEmpty()) {
                    cpEntries.add(new File(entry.trim()).getAbsolutePath());
                }
            }
        }
        
        // 2. Fallback to RuntimeMXBean classpath
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        String beanCp = runtimeMxBean.getClassPath();
        if (beanCp != null && !beanCp.trim().isEmpty()) {
            for (String entry : beanCp.split(File.pathSeparator)) {
                if (!entry.trim().isEmpty()) {
                    cpEntries.add(new File(entry.trim()).getAbsolutePath());
                }
            }
        }
        
        // 3. Fallback to current class loader's resolved URLs
        ClassLoader currentClassLoader = Main.class.getClassLoader();
        // Only a URLClassLoader exposes its URLs, and the default application loader on current
        // JVMs is not one, so this step often adds nothing; URLs that are not file paths fail
        // conversion and are skipped.
        if (currentClassLoader instanceof java.net.URLClassLoader urlClassLoader) {
            for (URL url : urlClassLoader.getURLs()) {
                try {
                    File file = new File(url.toURI());
                    cpEntries.add(file.getAbsolutePath());
                } catch (Exception ignored) {
                }
            }
        }
        
        String fullClassPath = String.join(File.pathSeparator, cpEntries);
        
        // Any style other than SINGLE_LINE, case ignored, becomes STANDARD, so null or 'fancy'
        // yields STANDARD and 'single_line' yields SINGLE_LINE.
        String safeStyle = "SINGLE_LINE".equalsIgnoreCase(visualStyle) ? "SINGLE_LINE" : "STANDARD";
        List<String> command = new ArrayList<>();
        command.add(javaBin);
        // Fixed initial and maximum heap for the child, independent of this JVM's settings.
        command.add("-Xms128m");
        command.add("-Xmx2048m");
        command.add("-Ddsc.visual.style=" + safeStyle);
        command.add("-cp");
        command.add(fullClassPath);
        // The child starts in Main with the worker flag as its first program argument, followed by
        // extraArgs in the order given.
        command.add(Main.class.getName());
        command.add(workerFlag);
        command.addAll(Arrays.asList(extraArgs));
        return command;
    }
    
    /**
     * Boot physically isolated process child to display single PIN prompt block to sign single file.
     */
    public void signPdfFileInIsolatedProcess(
            File srcPdfFile,
            File destPdfFile,
            String alias,
            String expectedThumbprint,
            String reason,
            String location,
            boolean visualEnabled,
            Integer pageNumber,
            Float x,
            Float y,
            Float width,
            Float height) throws Exception {
        // Uses the STANDARD visual style.
        signPdfFileInIsolatedProcess(srcPdfFile, destPdfFile, alias, expectedThumbprint, reason, location, visualEnabled, pageNumber, x, y, width, height, "STANDARD");
    }
    
    /**
     * Runs one worker per call, so each call needs its own token authorization in the child; not
     * synchronized, and it neither waits for nor uses a continuous session.
     */
    public void signPdfFileInIsolatedProcess(
            File srcPdfFile,
            File destPdfFile,
            String alias,
            String expectedThumbprint,
            String reason,
            String location,
            boolean visualEnabled,
            Integer pageNumber,
            Float x,
            Float y,
            Float width,
            Float height,
            String visualStyle) throws Exception {
        
        String safeStyle = "SINGLE_LINE".equalsIgnoreCase(visualStyle) ? "SINGLE_LINE" : "STANDARD";
        // Every argument is positional, so absent values are sent as the text 'null': a page of 0
        // or below becomes 'null' and an x of 36.5 becomes '36.5'; reason defaults to 'Approved'
        // and location to empty.
        List<String> command = buildJavaProcessCommand(safeStyle, "--worker-single", 
            srcPdfFile.getAbsolutePath(), 
            destPdfFile.getAbsolutePath(), 
            alias, 
            expectedThumbprint, 
            String.valueOf(visualEnabled),
            pageNumber != null && pageNumber > 0 ? String.valueOf(pageNumber) : "null",
            x != null ? String.valueOf(x) : "null",
            y != null ? String.valueOf(y) : "null",
            width != null ? String.valueOf(width) : "null",
            height != null ? String.valueOf(height) : "null",
            reason != null ? reason : "Approved",
            location != null ? location : "");
            
        ProcessBuilder pb = new ProcessBuilder(command);
        
        // Run the worker process in the application's folder
        File jarDir = new File(DscEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        if (jarDir != null && jarDir.exists()) {
            pb.directory(jarDir);
        }
        
        // Output is drained to end of stream before waitFor and used only for the error text;
        // success is judged by exit code 0 alone, and destPdfFile is not checked here.
        pb.redirectErrorStream(true);
        
        Process process = pb.start();
        StringBuilder processOutput = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                processOutput.append(line).append(System.lineSeparator());
            }
        }
        
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new SecurityException("Signing failed in isolated process (Exit code " + exitCode + "): " + processOutput);
        }
    }
    
    /**
     * Signs a PDF file with the given key and certificate chain, optionally adding a visual signature.
     */
    public void executePdfFileSign(
            File srcPdfFile,
            File destPdfFile,
            PrivateKey privateKey,
            Certificate[] chain,
            String displayName,
            String reason,
            String location,
            boolean visualEnabled,
            Integer pageNumber,
            Float x,
            Float y,
            Float width,
            Float height) throws Exception {
        
        // Loads with an empty password, so only files that open without a user password can be
        // signed. The source and destination must be different files, since the output is
        // truncated on open while the source is still read from disk; resources close in reverse
        // order after the block.
        try (
            RandomAccessReadBufferedFile buffer = new RandomAccessReadBufferedFile(srcPdfFile);
            PDDocument doc = Loader.loadPDF(buffer, "");
            FileOutputStream outputStream = new FileOutputStream(destPdfFile);
            // Closed after the save, with the visual template document it holds.
            SignatureOptions options = new SignatureOptions()
        ) {
            // Only strip security when the permissions do not allow signing
            if (doc.isEncrypted()) {
                AccessPermission ap = doc.getCurrentAccessPermission();
                // Security is kept when the owner opened the file or when assembling or modifying
                // is allowed; otherwise all encryption is removed in the saved revision, and an
                // exception from that call is rethrown as SecurityException.
                if (ap == null || (!ap.isOwnerPermission() && !ap.canAssembleDocument() && !ap.canModify())) {
                    try {
                        doc.setAllSecurityToBeRemoved(true);
                    } catch (Exception secEx) {
                        throw new SecurityException("PDF is password protected and cannot be signed: " + secEx.getMessage(), secEx);
                    }
                }
            }
            
            PDSignature signature = new PDSignature();
            // Adobe PPKLite with a detached PKCS#7 subfilter: the CMS blob built below carries the
            // signature and certificates but not the signed bytes.
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(displayName);
            signature.setLocation(location != null ? location : "");
            // The default reason here is 'Digital Approval', unlike the 'Approved' default used by
            // the process wrappers.
            signature.setReason(reason != null ? reason : "Digital Approval");
            signature.setSignDate(Calendar.getInstance());
            
            // Bytes reserved in the file for the encoded CMS signature; they must hold the
            // signature plus every certificate of chain, so a longer chain needs more room.
            options.setPreferredSignatureSize(18944);
            
            // The requested page is clamped to the document: page 7 of a 5-page file gives 5, and
            // null or 0 gives the last page; pages here are 1-based.
            int targetPage = (pageNumber != null && pageNumber > 0) ? Math.min(pageNumber, doc.getNumberOfPages()) : doc.getNumberOfPages();
            
            if (visualEnabled) {
                InputStream visualTemplateStream = VisualSignatureHelper.createVisualTemplate(doc, targetPage, x, y, width, height, displayName, reason, location);
                options.setVisualSignature(visualTemplateStream);
                // setPage is zero-based, so page 5 becomes index 4; without a visual signature no
                // page is set.
                options.setPage(targetPage - 1);
            }
            
            // PDFBox calls sign during saveIncremental with the document bytes around the reserved
            // signature space, and writes the returned DER bytes into that space.
            doc.addSignature(signature, new SignatureInterface() {
                @Override
                public byte[] sign(InputStream content) throws IOException {
                    try {
                        // Every chain entry goes into the CMS certificate set, so a verifier can
                        // build the path from the signature alone.
                        List<Certificate> certList = Arrays.asList(chain);
                        JcaCertStore certs = new JcaCertStore(certList);
                        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                        
                        // Same algorithm choice as isTokenPresent, so the signer matches the key
                        // type.
                        String sigAlgo = "EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
                        ContentSigner contentSigner = new JcaContentSignerBuilder(sigAlgo).build(privateKey);
                        // The first chain entry is used as the signer certificate. The chain must
                        // therefore be non-empty and start with the end-entity certificate whose
                        // key is privateKey.
                        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, (X509Certificate) chain[0]));
                        gen.addCertificates(certs);
                        
                        // Wraps the PDFBox stream so the generator reads it in 64 KiB chunks while
                        // hashing instead of loading the whole document into memory; the content
                        // type is plain data.
                        CMSTypedData streamProcessable = new CMSTypedData() {
                            @Override
                            public ASN1ObjectIdentifier getContentType() {
                                return CMSObjectIdentifiers.data;
                            }
                            @Override
                            public void write(OutputStream out) throws IOException {
                                byte[] buf = new byte[65536];
                                int read;
                                while ((read = content.read(buf)) != -1) {
                                    out.write(buf, 0, read);
                                }
                            }
                            @Override
                            public Object getContent() {
                                return content;
                            }
                        };
                        // false means detached: the content is hashed but not embedded, matching
                        // the subfilter set above.
                        CMSSignedData signedData = gen.generate(streamProcessable, false);
                        return signedData.getEncoded();
                    } catch (Exception e) {
                        // sign may only throw IOException, so checked BouncyCastle and provider
                        // exceptions are wrapped and propagate out of saveIncremental.
                        throw new IOException(e);
                    }
                }
            }, options);
            
            // The incremental save appends a new revision after the original bytes, so earlier
            // content and earlier signatures stay byte-for-byte unchanged.
            doc.saveIncremental(outputStream);
        }
    }
    
    /**
     * Sign single file synchronously in the active child session process.
     */
    public synchronized void signPdfFileInProcess(
            File srcPdfFile,
            File destPdfFile,
            String reason,
            String location,
            boolean visualEnabled,
            Integer pageNumber,
            Float x,
            Float y,
            Float width,
            Float height) throws Exception {
        // Uses the STANDARD visual style.
        signPdfFileInProcess(srcPdfFile, destPdfFile, reason, location, visualEnabled, pageNumber, x, y, width, height, "STANDARD");
    }
    
    /**
     * Sends one JSON request line to the session worker and waits for one reply line; the shared
     * lock keeps requests and replies from different threads from interleaving on the streams and
     * stops the session being ended mid-exchange.
     */
    public synchronized void signPdfFileInProcess(
            File srcPdfFile,
            File destPdfFile,
            String reason,
            String location,
            boolean visualEnabled,
            Integer pageNumber,
            Float x,
            Float y,
            Float width,
            Float height,
            String visualStyle) throws Exception {
        
        // Liveness and expiry are checked only here, so a request already sent is still answered
        // if the deadline passes meanwhile.
        if (!isSessionValid()) {
            throw new IllegalStateException("No active continuous session found or session has expired.");
        }
        
        String safeStyle = "SINGLE_LINE".equalsIgnoreCase(visualStyle) ? "SINGLE_LINE" : "STANDARD";
        
        // Gson writes compact JSON and escapes newlines inside strings, so the whole request stays
        // on the single line the protocol reads.
        JsonObject cmd = new JsonObject();
        cmd.addProperty("action", "SIGN_SINGLE");
        cmd.addProperty("srcFile", srcPdfFile.getAbsolutePath());
        cmd.addProperty("destFile", destPdfFile.getAbsolutePath());
        cmd.addProperty("visual", visualEnabled);
        cmd.addProperty("visualStyle", safeStyle);
        cmd.addProperty("reason", reason != null ? reason : "Approved");
        cmd.addProperty("location", location != null ? location : "");
        // 0 stands for no page; this request uses the keys 'page', 'w' and 'h', while the bulk
        // request uses 'pageNumber', 'width' and 'height'.
        cmd.addProperty("page", pageNumber != null && pageNumber > 0 ? pageNumber : 0);
        // Coordinates are sent only when given; absent ones are left out instead of being sent as
        // null.
        if (x != null) cmd.addProperty("x", x);
        if (y != null) cmd.addProperty("y", y);
        if (width != null) cmd.addProperty("w", width);
        if (height != null) cmd.addProperty("h", height);
        
        sessionWriter.write(cmd.toString() + "\n");
        sessionWriter.flush();
        
        // Blocks with no timeout until the worker replies; null means the worker closed its
        // output, and any reply other than RESULT_OK goes into the exception.
        String response = sessionReader.readLine();
        if (response == null || !response.equals("RESULT_OK")) {
            throw new SecurityException("Continuous session signing failed: " + response);
        }
    }
    
    /**
     * Sign multiple documents synchronously in the active child session process.
     */
    public synchronized void signBulkBatchInProcessFiles(
            List<File> srcFiles,
            List<File> destFiles,
            List<Map<String, Object>> optionsList) throws Exception {
        // Uses the STANDARD visual style as the default for items without their own.
        signBulkBatchInProcessFiles(srcFiles, destFiles, optionsList, "STANDARD");
    }
    
    /**
     * Builds one SIGN_BULK request holding every item and expects one RESULT_OK for the whole
     * batch, so there is no per-item outcome here; any other reply fails the call.
     */
    public synchronized void signBulkBatchInProcessFiles(
            List<File> srcFiles,
            List<File> destFiles,
            List<Map<String, Object>> optionsList,
            String defaultVisualStyle) throws Exception {
        
        if (!isSessionValid()) {
            throw new IllegalStateException("No active continuous session found or session has expired.");
        }
        
        String fallbackStyle = "SINGLE_LINE".equalsIgnoreCase(defaultVisualStyle) ? "SINGLE_LINE" : "STANDARD";
        
        JsonObject cmd = new JsonObject();
        cmd.addProperty("action", "SIGN_BULK");
        
        JsonArray items = new JsonArray();
        // srcFiles drives the loop; destFiles and optionsList are read at the same index and must
        // be at least as long, or get throws IndexOutOfBoundsException. An empty srcFiles sends an
        // empty items array.
        for (int i = 0; i < srcFiles.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("src", srcFiles.get(i).getAbsolutePath());
            item.addProperty("dest", destFiles.get(i).getAbsolutePath());
            Map<String, Object> opt = optionsList.get(i);
            // A missing visualEnabled key defaults to true and a missing reason to 'Bulk
            // Approved'; a non-Boolean or non-String value under these keys throws
            // ClassCastException.
            item.addProperty("visual", opt.containsKey("visualEnabled") ? (Boolean) opt.get("visualEnabled") : true);
            item.addProperty("reason", opt.get("reason") != null ? (String) opt.get("reason") : "Bulk Approved");
            item.addProperty("location", opt.get("location") != null ? (String) opt.get("location") : "");
            // Numeric options are accepted from any Number type, so Integer 2 or Double 2.0 for
            // pageNumber both become 2, while a String such as '2' is dropped without notice.
            if (opt.get("pageNumber") instanceof Number) {
                item.addProperty("pageNumber", ((Number) opt.get("pageNumber")).intValue());
            }
            if (opt.get("x") instanceof Number) {
                item.addProperty("x", ((Number) opt.get("x")).floatValue());
            }
            if (opt.get("y") instanceof Number) {
                item.addProperty("y", ((Number) opt.get("y")).floatValue());
            }
            if (opt.get("width") instanceof Number) {
                item.addProperty("width", ((Number) opt.get("width")).floatValue());
            }
            if (opt.get("height") instanceof Number) {
                item.addProperty("height", ((Number) opt.get("height")).floatValue());
            }
            Object itemStyleObj = opt.get("visualStyle");
            // A per-item style wins over the call's default; any non-null value other than
            // SINGLE_LINE after trimming becomes STANDARD, and ' single_line ' gives SINGLE_LINE.
            String itemStyle = itemStyleObj != null ? ("SINGLE_LINE".equalsIgnoreCase(itemStyleObj.toString().trim()) ? "SINGLE_LINE" : "STANDARD") : fallbackStyle;
            item.addProperty("visualStyle", itemStyle);
            items.add(item);
        }
        cmd.add("items", items);
        
        sessionWriter.write(cmd.toString() + "\n");
        sessionWriter.flush();
        
        String response = sessionReader.readLine();
        if (response == null || !response.equals("RESULT_OK")) {
            throw new SecurityException("Continuous session bulk signing failed: " + response);
        }
    }
    
    /**
     * Sign multiple documents in a single batch child process.
     */
    public void signBulkBatchInIsolatedProcessFiles(
            List<File> srcFiles,
            List<File> destFiles,
            List<Map<String, Object>> optionsList,
            String alias,
            String expectedThumbprint) throws Exception {
        // Uses the STANDARD visual style as the default for files without their own.
        signBulkBatchInIsolatedProcessFiles(srcFiles, destFiles, optionsList, alias, expectedThumbprint, "STANDARD");
    }
    
    /**
     * Writes a manifest to a temp file, runs one bulk worker on it, then reads the same file back
     * for per-file results; not synchronized and independent of any continuous session.
     */
    public void signBulkBatchInIsolatedProcessFiles(
            List<File> srcFiles,
            List<File> destFiles,
            List<Map<String, Object>> optionsList,
            String alias,
            String expectedThumbprint,
            String defaultVisualStyle) throws Exception {
            
        // Normalised once and used both as the manifest's default style and as the child's style
        // property.
        String fallbackStyle = "SINGLE_LINE".equalsIgnoreCase(defaultVisualStyle) ? "SINGLE_LINE" : "STANDARD";
            
        File manifestFile = File.createTempFile("dsc_bulk_manifest_", ".json");
        try {
            JsonObject manifest = new JsonObject();
            manifest.addProperty("certAlias", alias);
            manifest.addProperty("expectedThumbprint", expectedThumbprint);
            manifest.addProperty("visualStyle", fallbackStyle);
            
            JsonArray filesArray = new JsonArray();
            for (int i = 0; i < srcFiles.size(); i++) {
                JsonObject f = new JsonObject();
                // docId is cast to String from each option map; an absent key becomes JSON null.
                f.addProperty("docId", (String) optionsList.get(i).get("docId"));
                f.addProperty("inPath", srcFiles.get(i).getAbsolutePath());
                f.addProperty("outPath", destFiles.get(i).getAbsolutePath());
                Map<String, Object> opt = optionsList.get(i);
                // Unlike the session bulk path, absent options are left out of the manifest
                // instead of being given defaults here.
                if (opt.containsKey("visualEnabled")) f.addProperty("visualEnabled", (Boolean) opt.get("visualEnabled"));
                if (opt.get("reason") != null) f.addProperty("reason", (String) opt.get("reason"));
                if (opt.get("location") != null) f.addProperty("location", (String) opt.get("location"));
                if (opt.get("pageNumber") instanceof Number) f.addProperty("pageNumber", ((Number) opt.get("pageNumber")).intValue());
                if (opt.get("x") instanceof Number) f.addProperty("x", ((Number) opt.get("x")).floatValue());
                if (opt.get("y") instanceof Number) f.addProperty("y", ((Number) opt.get("y")).floatValue());
                if (opt.get("width") instanceof Number) f.addProperty("width", ((Number) opt.get("width")).floatValue());
                if (opt.get("height") instanceof Number) f.addProperty("height", ((Number) opt.get("height")).floatValue());
                Object itemStyleObj = opt.get("visualStyle");
                String itemStyle = itemStyleObj != null ? ("SINGLE_LINE".equalsIgnoreCase(itemStyleObj.toString().trim()) ? "SINGLE_LINE" : "STANDARD") : fallbackStyle;
                f.addProperty("visualStyle", itemStyle);
                filesArray.add(f);
            }
            manifest.add("files", filesArray);
            
            // Written as UTF-8 and read back the same way after the child exits.
            Files.writeString(manifestFile.toPath(), manifest.toString(), java.nio.charset.StandardCharsets.UTF_8);
            
            // Only the manifest path is passed; alias, thumbprint and file list travel inside the
            // manifest.
            List<String> command = buildJavaProcessCommand(fallbackStyle, "--worker-bulk", manifestFile.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder(command);
            
            File jarDir = new File(DscEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            if (jarDir != null && jarDir.exists()) {
                pb.directory(jarDir);
            }
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            StringBuilder processOutput = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    processOutput.append(line).append(System.lineSeparator());
                }
            }
            
            int exitCode = process.waitFor();
            // Exit code 10 is reported as a PIN cancellation; it is checked before the general
            // non-zero case so that it gets its own message.
            if (exitCode == 10) {
                throw new SecurityException("PIN_CANCELLED: Bulk signing was cancelled by user.");
            }
            if (exitCode != 0) {
                throw new SecurityException("Bulk signing worker exited with code " + exitCode + ": " + processOutput);
            }
            
            // Verify individual result entries
            String updatedManifestJson = Files.readString(manifestFile.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            JsonObject updatedManifest = new Gson().fromJson(updatedManifestJson, JsonObject.class);
            JsonArray results = updatedManifest.getAsJsonArray("results");
            
            for (int i = 0; i < destFiles.size(); i++) {
                JsonObject itemResult = (results != null && i < results.size()) ? results.get(i).getAsJsonObject() : null;
                // The first FAILED entry stops the check with its 1-based position and error text,
                // so index 2 is reported as 'Document (3)'; later entries are not checked and
                // outputs already written stay on disk.
                if (itemResult != null && "FAILED".equals(itemResult.get("status").getAsString())) {
                    throw new SecurityException("Document (" + (i + 1) + ") failed: " + itemResult.get("error").getAsString());
                }
            }
            
        } finally {
            // Deleted whether the run succeeded or failed, since the manifest holds the alias,
            // thumbprint and file paths.
            manifestFile.delete();
        }
    }
}
