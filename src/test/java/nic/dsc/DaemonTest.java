/*
 * Starts the full daemon once in this JVM through Main.main on a free port, then sends each
 * request action to it as JSON over a TLS WebSocket and checks the answers. The static port,
 * thumbprint and threePages fields are set once in startDaemon and shared by every test, which all
 * talk to that one running daemon and read the one token file. Some tests move or replace that
 * file for a while and put it back in finally blocks, so later tests still find the original
 * signer. The tray test stops and restarts the server and leaves it listening, because the tests
 * run in no fixed order.
 */
package nic.dsc;

import static nic.dsc.TestSupport.ALIAS;
import static nic.dsc.TestSupport.TOKEN;
import static nic.dsc.TestSupport.json;
import static nic.dsc.TestSupport.pdf;
import static nic.dsc.TestSupport.signerCert;
import static nic.dsc.TestSupport.verify;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nic.dsc.TestSupport.Client;
import nic.dsc.TestSupport.Signed;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daemon as Main starts it (SslContextHelper, DscEngine, DscWebSocketServer and the real worker
 * child JVMs), with the token stand-in, reached by a TLS WebSocket client.
 */
class DaemonTest {

    /**
     * Chosen once before the daemon starts; every test and the second Main process connect to it.
     */
    private static int port;
    /**
     * SHA-256 thumbprint of the token's signer certificate, computed with the same DscEngine
     * method the daemon uses, so the two compare as equal strings.
     */
    private static String thumbprint;
    /**
     * Base64 of a three-page PDF whose first two pages are Letter and whose last page is A4, used
     * as the input document by most signing tests.
     */
    private static String threePages;

    @BeforeAll
    static void startDaemon() throws Exception {
        // The token file must exist before both the thumbprint and the daemon read it.
        TestSupport.ensureToken();
        thumbprint = TestSupport.thumbprint();
        threePages = Base64.getEncoder().encodeToString(pdf(3, 0));
        // Binding port 0 lets the OS pick a free port; closing the socket right away releases it
        // for the daemon to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Main.main(new String[] {String.valueOf(port)});
        // main has returned at this point, but its listener may not accept connections yet, so the
        // test waits until a connect succeeds.
        awaitPort(true);
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), with a plain TCP connect, and returns as
     * soon as the port's state equals open; otherwise it fails with an AssertionError.
     */
    private static void awaitPort(boolean open) throws Exception {
        for (int i = 0; i < 300; i++) {
            boolean listening;
            try (Socket s = new Socket("127.0.0.1", port)) {
                listening = true;
            } catch (Exception e) {
                listening = false;
            }
            // Works in both directions, so after stopServer it waits for connects to start
            // failing.
            if (listening == open) return;
            Thread.sleep(100);
        }
        throw new AssertionError("port " + port + " never became " + (open ? "open" : "closed"));
    }

    /**
     * Passing the whole answer as the message makes a failed sign show its errorCode in the test
     * report.
     */
    private static byte[] signedPdf(JsonObject answer) {
        assertEquals("SUCCESS", answer.get("status").getAsString(), answer.toString());
        return Base64.getDecoder().decode(answer.get("signedPdfBase64").getAsString());
    }

    /**
     * Moving the token file away makes the token look unplugged to the daemon for the duration of
     * body. The finally block moves it back even when an assertion in body fails, so later tests
     * still find it.
     */
    private static void unplugged(Runnable body) throws Exception {
        Path away = TOKEN.resolveSibling("token.unplugged");
        Files.move(TOKEN, away);
        try {
            body.run();
        } finally {
            Files.move(away, TOKEN);
        }
    }

    /**
     * Runnable cannot throw checked exceptions, so the calls inside unplugged lambdas go through
     * here and any failure comes back as an AssertionError.
     */
    private static JsonObject call(Client c, JsonObject request) {
        try {
            return c.call(request);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void secondStartIsRefusedWhileTheDaemonRuns() throws Exception {
        // A second Main in a child JVM that shares this JVM's temp folder, and so its
        // single-instance lock, must print the refusal and still exit with code 0.
        Process p = TestSupport.mainProcess(String.valueOf(port)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(out.contains("Another instance of NIC DSC Signer is already running."), out);
    }

    @Test
    void trayStopAndStartCloseAndReopenThePort() throws Exception {
        // Each stop or start is followed by awaitPort, because the port opens and closes some time
        // after the call returns.
        Main.stopServer();
        awaitPort(false);
        // Start clicked twice while the first start is still building the server: Stop must
        // still close the port.
        Main.startServer();
        Main.startServer();
        awaitPort(true);
        Main.stopServer();
        awaitPort(false);
        // The last start leaves the daemon listening, since the other tests share it and may run
        // after this one.
        Main.startServer();
        awaitPort(true);
        // A PING answered after the restarts shows that the new server handles requests, not only
        // that the port is open.
        try (Client c = Client.open(port)) {
            assertEquals("PONG", c.call(json("action", "PING")).get("action").getAsString());
        }
    }

    @Test
    void originIsCheckedAtTheHandshake() throws Exception {
        // A listed origin and a connection without any Origin header both pass the handshake.
        for (String origin : new String[] {"https://portal-one.example", null}) {
            Client c = new Client(port, origin);
            assertTrue(c.connectBlocking(10, TimeUnit.SECONDS), "refused " + origin);
            c.closeBlocking();
        }
        Client stranger = new Client(port, "https://stranger.example");
        // connectBlocking returns false when the server refuses the handshake, here because of the
        // origin.
        assertFalse(stranger.connectBlocking(10, TimeUnit.SECONDS));
    }

    @Test
    void getVersionReportsVersionAndFeatures() throws Exception {
        try (Client c = Client.open(port)) {
            // The correlationId sent with a request is echoed back in its answer.
            JsonObject v = c.call(json("action", "GET_VERSION", "correlationId", "v1"));
            assertEquals("1.2.0", v.get("version").getAsString());
            assertEquals("v1", v.get("correlationId").getAsString());
            assertTrue(v.get("features").getAsString().contains("BULK_SIGN"));
        }
    }

    @Test
    void pingAnswersPongWithTimestampAndCorrelationId() throws Exception {
        try (Client c = Client.open(port)) {
            JsonObject pong = c.call(json("action", "PING", "correlationId", "p7"));
            assertEquals("PONG", pong.get("action").getAsString());
            assertEquals("p7", pong.get("correlationId").getAsString());
            assertTrue(pong.get("timestamp").getAsLong() > 0);
        }
    }

    @Test
    void listCertificatesServesTheTokenSignerAndNothingWhenUnplugged() throws Exception {
        try (Client c = Client.open(port)) {
            JsonArray certs = c.call(json("action", "LIST_CERTIFICATES")).getAsJsonArray("certificates");
            // The token holds one key entry, so exactly one certificate is listed.
            assertEquals(1, certs.size());
            JsonObject cert = certs.get(0).getAsJsonObject();
            assertEquals(ALIAS, cert.get("alias").getAsString());
            assertEquals(thumbprint, cert.get("thumbprint").getAsString());
            assertEquals("CN=Token Stand-in Test CA", cert.get("issuer").getAsString());
            // certBase64 holds the DER encoding of the same certificate that is stored in the
            // token file.
            assertArrayEquals(signerCert(TOKEN).getEncoded(), Base64.getDecoder().decode(cert.get("certBase64").getAsString()));

            // With the token file moved away, the list comes back empty rather than as an error.
            unplugged(() -> assertEquals(0, call(c, json("action", "LIST_CERTIFICATES")).getAsJsonArray("certificates").size()));
        }
    }

    @Test
    void registerDscSignsTheChallengeAndReportsItsErrors() throws Exception {
        try (Client c = Client.open(port)) {
            JsonObject res = c.call(json("action", "REGISTER_DSC", "thumbprint", thumbprint, "challenge", "nonce-42"));
            assertEquals("SUCCESS", res.get("status").getAsString(), res.toString());
            assertEquals(ALIAS, res.get("certAlias").getAsString());
            assertEquals(thumbprint, res.get("thumbprint").getAsString());
            // The challenge signature is checked with SHA256withRSA over the challenge's UTF-8
            // bytes and the public key of the certificate that came back, so a pass shows the
            // token's key signed it.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new java.io.ByteArrayInputStream(Base64.getDecoder().decode(res.get("certBase64").getAsString())));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert);
            sig.update("nonce-42".getBytes(StandardCharsets.UTF_8));
            assertTrue(sig.verify(Base64.getDecoder().decode(res.get("signature").getAsString())));

            // These two requests name the key by certAlias instead of by thumbprint.
            assertEquals("MISSING_CHALLENGE", c.call(json("action", "REGISTER_DSC", "certAlias", ALIAS)).get("errorCode").getAsString());
            unplugged(() -> assertEquals("DSC_UNPLUGGED",
                    call(c, json("action", "REGISTER_DSC", "certAlias", ALIAS, "challenge", "x")).get("errorCode").getAsString()));
        }
    }

    @Test
    void signSingleDrawsTheStandardBoxWhereAsked() throws Exception {
        try (Client c = Client.open(port)) {
            // x and y give the lower-left corner of the box in PDF points; width and height give
            // its size.
            Map<String, Object> visual = Map.of("pageNumber", 2, "x", 50, "y", 60, "width", 180, "height", 50, "reason", "Approved by test");
            Signed s = verify(signedPdf(c.call(json("action", "SIGN_SINGLE", "expectedThumbprint", thumbprint,
                    "pdfBase64", threePages, "visualSignature", visual))));
            assertEquals(signerCert(TOKEN), s.signer());
            assertEquals(2, s.page());
            // The rectangle's corners are (x, y) and (x + width, y + height): 50 + 180 = 230 and
            // 60 + 50 = 110.
            assertEquals(List.of(50f, 60f, 230f, 110f), List.of(s.rect().getLowerLeftX(), s.rect().getLowerLeftY(),
                    s.rect().getUpperRightX(), s.rect().getUpperRightY()));
        }
    }

    @Test
    void oneLineStyleGetsTheSingleLineMarker() throws Exception {
        try (Client c = Client.open(port)) {
            Signed s = verify(signedPdf(c.call(json("action", "SIGN_SINGLE", "expectedThumbprint", thumbprint,
                    "pdfBase64", threePages, "visualSignature", Map.of("style", "ONELINE")))));
            // The single-line marker is 23pt high and as wide as its text; the STANDARD box is 210x65.
            assertEquals(23f, s.rect().getHeight());
            assertNotEquals(210f, s.rect().getWidth());
            // With no page in the request, the marker lands on the last page, page 3.
            assertEquals(3, s.page());
        }
    }

    @Test
    void signingRefusesAThumbprintNotOnTheToken() throws Exception {
        try (Client c = Client.open(port)) {
            // Sixty-four hex characters, as long as a SHA-256 thumbprint, that match no
            // certificate on the token.
            JsonObject res = c.call(json("action", "SIGN_SINGLE", "expectedThumbprint", "AB".repeat(32), "pdfBase64", threePages));
            assertEquals("DSC_MISMATCH", res.get("errorCode").getAsString());
        }
    }

    @Test
    void largePdfTravelsInChunksBothWays() throws Exception {
        // One page plus 6 MiB of incompressible padding, large enough that the signed answer comes
        // back in DOWNLOAD_CHUNK messages.
        byte[] big = pdf(1, 6 * 1024 * 1024);
        String b64 = Base64.getEncoder().encodeToString(big);
        // Chunk size is the next multiple of 4 above a third of the Base64 length, so three chunks
        // cover the whole string and each decodes alone. For example, a third of 1001 gives 1001 +
        // 4 - 1 = 1004, and a third of 1000 also gives 1004.
        int part = b64.length() / 3 + 4 - (b64.length() / 3) % 4;
        try (Client c = Client.open(port)) {
            // A transferId with no uploaded chunks gives EXECUTION_ERROR.
            assertEquals("EXECUTION_ERROR", c.call(json("action", "SIGN_SINGLE", "expectedThumbprint", thumbprint,
                    "transferId", "never-sent")).get("errorCode").getAsString());

            // Sending the chunks in the order 2, 0, 1 shows that the server joins them by
            // chunkIndex. isComplete is true only on the ack that fills the last missing slot,
            // here index 1.
            for (int i : new int[] {2, 0, 1}) {
                // Math.min keeps both ends inside the string, so the last chunk stops at its end.
                String data = b64.substring(Math.min(i * part, b64.length()), Math.min((i + 1) * part, b64.length()));
                JsonObject ack = c.call(json("action", "UPLOAD_CHUNK", "transferId", "t1", "chunkIndex", i, "totalChunks", 3, "data", data));
                assertEquals(i == 1, ack.get("isComplete").getAsBoolean());
            }
            // The answer spans many messages, so the request goes out with send and the chunks are
            // read one by one with next.
            c.send(json("action", "SIGN_SINGLE", "expectedThumbprint", thumbprint, "transferId", "t1",
                    "visualSignature", Map.of("enabled", false), "correlationId", "big").toString());
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // The total is unknown until the first chunk reports totalChunks, so the loop starts
            // unbounded and takes the count from each chunk.
            int total = Integer.MAX_VALUE;
            for (int i = 0; i < total; i++) {
                JsonObject chunk = c.next();
                assertEquals("DOWNLOAD_CHUNK", chunk.get("action").getAsString(), chunk.toString());
                // Chunks must arrive in order, starting at index 0.
                assertEquals(i, chunk.get("chunkIndex").getAsInt());
                total = chunk.get("totalChunks").getAsInt();
                joined.write(Base64.getDecoder().decode(chunk.get("data").getAsString()));
            }
            byte[] signed = joined.toByteArray();
            assertTrue(signed.length > 5 * 1024 * 1024);
            // The signed file begins with the original bytes unchanged, and the signature is
            // appended after them.
            assertArrayEquals(big, Arrays.copyOf(signed, big.length));
            assertEquals(signerCert(TOKEN), verify(signed).signer());
        }
    }

    @Test
    void signBulkSignsEachDocumentWithItsOwnOrTheBatchPlacement() throws Exception {
        try (Client c = Client.open(port)) {
            // The batch placement sits at top level and applies to every file that has none of its
            // own; file b carries its own placement.
            JsonObject res = c.call(json("action", "SIGN_BULK", "expectedThumbprint", thumbprint,
                    "visualSignature", Map.of("pageNumber", 1, "x", 30, "y", 40),
                    "files", List.of(Map.of("docId", "a", "pdfBase64", threePages),
                            Map.of("docId", "b", "pdfBase64", threePages, "visualSignature", Map.of("pageNumber", 9, "x", 100, "y", 200)))));
            assertEquals("SUCCESS", res.get("status").getAsString(), res.toString());
            JsonArray docs = res.getAsJsonArray("signedDocuments");
            // signedDocuments keeps the order of files, so index 0 is a and index 1 is b.
            Signed a = verify(Base64.getDecoder().decode(docs.get(0).getAsJsonObject().get("signedPdfBase64").getAsString()));
            Signed b = verify(Base64.getDecoder().decode(docs.get(1).getAsJsonObject().get("signedPdfBase64").getAsString()));
            assertEquals("b", docs.get(1).getAsJsonObject().get("docId").getAsString());
            assertEquals(List.of(1, 30f, 40f), List.of(a.page(), a.rect().getLowerLeftX(), a.rect().getLowerLeftY()));
            // Page 9 of a 3-page document is clamped to the last page.
            assertEquals(List.of(3, 100f, 200f), List.of(b.page(), b.rect().getLowerLeftX(), b.rect().getLowerLeftY()));
        }
    }

    @Test
    void continuousSessionSignsWithTheKeyItHolds() throws Exception {
        Path other = TOKEN.resolveSibling("other-token.p12");
        Path saved = TOKEN.resolveSibling("token.saved");
        // A second token holding a different signer, used to take the first token's place while
        // the session runs.
        TestSupport.makeToken(other, "CN=Other Signer");
        X509Certificate first = signerCert(TOKEN);
        try (Client c = Client.open(port)) {
            // The session is opened for the first token's thumbprint and lasts five minutes.
            JsonObject started = c.call(json("action", "START_CONTINUOUS_SESSION", "expectedThumbprint", thumbprint, "durationMinutes", 5));
            assertEquals("SUCCESS", started.get("status").getAsString(), started.toString());
            // Another token now stands where the first was: only the session still holds the
            // first token's key, so whatever is signed with it was signed inside the session.
            Files.copy(TOKEN, saved, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(other, TOKEN, StandardCopyOption.REPLACE_EXISTING);
            JsonObject single = json("action", "SIGN_SINGLE", "expectedThumbprint", thumbprint, "certAlias", ALIAS, "pdfBase64", threePages);
            // The signature still comes from the first certificate even though the token file now
            // holds the other key.
            assertEquals(first, verify(signedPdf(c.call(single))).signer());
            JsonObject bulk = c.call(json("action", "SIGN_BULK", "expectedThumbprint", thumbprint,
                    "files", List.of(Map.of("docId", "s", "pdfBase64", threePages))));
            assertEquals(first, verify(Base64.getDecoder().decode(bulk.getAsJsonArray("signedDocuments")
                    .get(0).getAsJsonObject().get("signedPdfBase64").getAsString())).signer());

            assertEquals("SUCCESS", c.call(json("action", "STOP_CONTINUOUS_SESSION")).get("status").getAsString());
            // Once the session is stopped, the same request fails with EXECUTION_ERROR.
            assertEquals("EXECUTION_ERROR", c.call(single).get("errorCode").getAsString());
        } finally {
            // saved exists only if the first copy ran; restoring from it puts the original token
            // back for the tests that follow.
            if (Files.exists(saved)) {
                Files.move(saved, TOKEN, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Test
    void unknownOrUnreadableRequestsAnswerExecutionError() throws Exception {
        try (Client c = Client.open(port)) {
            // An unknown action gets an error answer and the connection stays open for the next
            // request.
            assertEquals("EXECUTION_ERROR", c.call(json("action", "FORMAT_DISK", "correlationId", "u1")).get("errorCode").getAsString());
            // Raw text that is not JSON still gets an answer, which next reads.
            c.send("not json");
            assertEquals("EXECUTION_ERROR", c.next().get("errorCode").getAsString());
        }
    }
}
