/*
 * Helpers shared by the test classes. The token file path and PIN come from system properties, the
 * token is created by a shell script, and the signer certificate and its thumbprint are read back
 * from that file. mainProcess starts Main in a child JVM, pdf builds test documents, and verify
 * checks the last signature's CMS and finds the page of its widget. Client is a TLS WebSocket
 * client that queues each incoming JSON message, so call and next read answers in the order they
 * arrive.
 */
package nic.dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nic.dsc.engine.DscEngine;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Shared by the tests: the stand-in token (named by dsc.stub.token in the surefire JVM options),
 * test PDFs, a check that a signed PDF verifies, and a TLS WebSocket client.
 */
public final class TestSupport {

    /**
     * Path.of throws NullPointerException when the dsc.stub.token property is unset, so every test
     * class needs the surefire JVM option.
     */
    public static final Path TOKEN = Path.of(System.getProperty("dsc.stub.token"));
    /**
     * The same PIN creates the token through the script and unlocks it in signerCert.
     */
    public static final String PIN = System.getProperty("dsc.stub.pin");
    /**
     * Name of the key entry in every token that makeToken or keytool creates here.
     */
    public static final String ALIAS = "signer";

    private TestSupport() {
    }

    /** Makes the token once for the whole run, with the stand-in's own script. */
    public static synchronized void ensureToken() throws Exception {
        // The check and synchronized together mean the file is created at most once per run; an
        // existing file is reused and never rebuilt.
        if (!Files.exists(TOKEN)) {
            makeToken(TOKEN, "CN=Test Signer, O=Token Stand-in, C=IN");
        }
    }

    public static void makeToken(Path file, String dname) throws Exception {
        // Runs the script with file path, PIN and distinguished name; stderr is merged into stdout
        // so a failure message shows the script's output.
        Process p = new ProcessBuilder("bash", "stubs/make-token.sh", file.toString(), PIN, dname)
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Main in a child JVM as the daemon starts its workers: this JVM's java and class path, and
     * its temp folder, which holds the single-instance lock.
     */
    public static ProcessBuilder mainProcess(String... args) {
        // The current process's own java executable, so the child runs the same JVM; orElseThrow
        // fails if the OS does not report it.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                "-cp", System.getProperty("java.class.path"), "nic.dsc.Main"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd);
    }

    /**
     * Loads the PKCS12 file with the PIN and returns the certificate stored under ALIAS, or null
     * if that entry is absent.
     */
    public static X509Certificate signerCert(Path token) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(token)) {
            ks.load(in, PIN.toCharArray());
        }
        return (X509Certificate) ks.getCertificate(ALIAS);
    }

    public static String thumbprint() throws Exception {
        // Uses the engine's own thumbprint method, so the format matches what the daemon reports.
        return DscEngine.getSha256Thumbprint(signerCert(TOKEN));
    }

    /** Letter pages, the last one A4; padding adds that many incompressible bytes. */
    public static byte[] pdf(int pages, int padding) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Every page is Letter except the last one, which is A4.
                doc.addPage(new PDPage(i == pages - 1 ? PDRectangle.A4 : PDRectangle.LETTER));
            }
            if (padding > 0) {
                byte[] noise = new byte[padding];
                // A fixed seed gives the same bytes on every run, and random bytes do not
                // compress, so the saved file grows by about padding bytes.
                new Random(7).nextBytes(noise);
                PDStream stream = new PDStream(doc, new ByteArrayInputStream(noise));
                // Hanging the stream off a catalog key makes save write it even though no page
                // refers to it.
                doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Padding"), stream.getCOSObject());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** What a verified signature shows: its signer, and its widget's 1-based page and rectangle. */
    public record Signed(X509Certificate signer, int page, PDRectangle rect) {
    }

    /**
     * Fails unless the last signature's CMS verifies over the signed byte ranges with the
     * certificate it carries.
     */
    public static Signed verify(byte[] pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The newest signature dictionary; null means the file is not signed.
            PDSignature sig = doc.getLastSignatureDictionary();
            assertNotNull(sig, "no signature");
            // The reserved /Contents space is zero-padded past the CMS structure, so only its first
            // ASN.1 object is read.
            ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(sig.getContents(pdf)).readObject());
            // The signed content is the bytes covered by the signature's byte ranges, handed to
            // the CMS as detached content.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)), info);
            // Only the first signer is checked.
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)), "CMS does not verify");

            List<PDSignatureField> fields = doc.getSignatureFields();
            // Takes the first widget of the last signature field, the one the last signing added.
            PDAnnotationWidget widget = fields.get(fields.size() - 1).getWidgets().get(0);
            int page = 0;
            // Matches the widget by COS object identity on each page's annotations; the loop stops
            // once a page is found, and page stays 0 if no page holds the widget.
            for (int i = 0; i < doc.getNumberOfPages() && page == 0; i++) {
                for (PDAnnotation a : doc.getPage(i).getAnnotations()) {
                    if (a.getCOSObject() == widget.getCOSObject()) {
                        page = i + 1;
                    }
                }
            }
            return new Signed(new JcaX509CertificateConverter().getCertificate(holder), page, widget.getRectangle());
        }
    }

    /**
     * Arguments alternate key and value, and each key must be a String. Gson turns values such as
     * Map, List and numbers into JSON trees, so nested objects can be written inline.
     */
    public static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], new Gson().toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    /** A client that trusts the daemon's own certificate and queues what it receives. */
    public static class Client extends WebSocketClient implements AutoCloseable {
        /**
         * Filled by the socket thread in onMessage and drained by the test thread in next.
         */
        private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();

        public Client(int port, String origin) throws Exception {
            // An Origin header is sent only when one is given, so null tests a handshake without
            // it.
            super(new URI("wss://127.0.0.1:" + port), origin == null ? Map.of() : Map.of("Origin", origin));
            // The daemon's own PKCS12 resource serves as the trust store, so the server's
            // certificate is accepted without the system CAs.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = TestSupport.class.getResourceAsStream("/localhost.p12")) {
                trusted.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            setSocketFactory(ctx.getSocketFactory());
        }

        public static Client open(int port) throws Exception {
            Client c = new Client(port, "https://localhost");
            assertTrue(c.connectBlocking(10, TimeUnit.SECONDS), "no connection");
            return c;
        }

        /**
         * Assumes that the next queued message answers this request; any unread earlier message
         * would be returned instead.
         */
        public JsonObject call(JsonObject request) throws Exception {
            send(request.toString());
            return next();
        }

        public JsonObject next() throws Exception {
            // Waits up to 120 s, which is enough for large signing jobs; a timeout yields null and
            // fails the test.
            JsonObject m = inbox.poll(120, TimeUnit.SECONDS);
            assertNotNull(m, "no answer");
            return m;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Every text message must be a JSON object; anything else throws on the socket thread
            // and is never queued.
            inbox.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
