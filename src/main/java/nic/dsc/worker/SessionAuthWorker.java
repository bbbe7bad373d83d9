/*
 * Runs as a long-lived child process that unlocks one certificate's private key from the
 * Windows-MY store once, then signs PDFs on request without asking again. main checks the
 * certificate's SHA-256 thumbprint against the argument and caches the key, chain and CN-derived
 * display name in static fields. It proves the key works with a test signature, prints
 * SESSION_READY, then reads one JSON command per stdin line until SHUTDOWN or end of input. Both
 * signing actions go through signSinglePdf, which reads the cached fields, so those fields must be
 * set before the first command is read.
 */
package nic.dsc.worker;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class SessionAuthWorker {
    /**
     * Set once in main before SESSION_READY and read by signSinglePdf for each job, so the key is
     * unlocked a single time per process.
     */
    private static PrivateKey sessionPrivateKey;
    /**
     * Chain embedded in every CMS signature, with element 0 used as the signer certificate. It is
     * never null after setup because main falls back to a one-element array.
     */
    private static Certificate[] sessionChain;
    /**
     * CN of the signer certificate, or the whole subject DN when no CN part is found. It is used
     * as the signature name and passed to the visual template.
     */
    private static String sessionDisplayName;

    public static void main(String[] args) {
        // Exit codes let the parent tell failures apart: 1 usage, 2 unknown alias, 3 thumbprint
        // mismatch, 4 no private key, 99 any other setup failure, 0 after SHUTDOWN or end of
        // input.
        if (args.length < 2) {
            System.err.println("Usage: SessionAuthWorker <alias> <expectedThumbprint>");
            System.exit(1);
        }

        String alias = args[0];
        // Colons, whitespace and hyphens are stripped and letters upper-cased, e.g. "ab:cd-12 34"
        // becomes "ABCD1234". The computed thumbprint is normalised the same way before the exact
        // comparison.
        String expectedThumbprint = args[1].replaceAll("[:\\s-]", "").toUpperCase();

        try {
            // 1. Open the Windows-MY key store once
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("Windows-MY");
            // Windows-MY is backed by the platform store, so it is loaded with a null stream and
            // null password.
            keyStore.load(null, null);

            // 2. Get certificate & verify thumbprint
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) keyStore.getCertificate(alias);
            if (cert == null) {
                System.err.println("Certificate not found for alias: " + alias);
                System.exit(2);
            }

            String actualThumbprint = nic.dsc.engine.DscEngine.getSha256Thumbprint(cert).replaceAll("[:\\s-]", "").toUpperCase();
            if (!actualThumbprint.equals(expectedThumbprint)) {
                System.err.println("Thumbprint mismatch during session authentication.");
                System.exit(3);
            }

            // 3. Retrieve the private key handle & cache
            sessionPrivateKey = (PrivateKey) keyStore.getKey(alias, null);
            if (sessionPrivateKey == null) {
                System.err.println("Failed to obtain private key handle.");
                System.exit(4);
            }

            Certificate[] chain = keyStore.getCertificateChain(alias);
            // When the store has no chain for the alias, the certificate alone is used, so
            // sessionChain is never null and its first element serves as the signer certificate.
            sessionChain = chain != null ? chain : new Certificate[]{cert};

            // 4. Test sign 4 dummy bytes to verify that the key handle is usable
            java.security.Signature dummySig = java.security.Signature.getInstance(
                    "EC".equalsIgnoreCase(sessionPrivateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA"
            );
            // The result is discarded; this signature only forces the key to be used now, so a bad
            // or cancelled unlock fails before SESSION_READY and ends in exit code 99. Any key
            // algorithm other than EC gets the RSA algorithm name.
            dummySig.initSign(sessionPrivateKey);
            dummySig.update(new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
            dummySig.sign(); // May trigger the PIN prompt if the key is not yet unlocked

            // Cache friendly name
            String name = cert.getSubjectX500Principal().getName();
            // getName returns the RFC 2253 form, so "CN=Signer One,O=Example,C=IN" yields "Signer
            // One". The first CN part wins, and without one the full DN is kept.
            for (String part : name.split(",")) {
                if (part.trim().startsWith("CN=")) {
                    name = part.trim().substring(3);
                    break;
                }
            }
            sessionDisplayName = name;

            // 5. Signal the parent process that authentication was successful and we are in idle wait mode
            System.out.println("SESSION_READY");
            // Flushed so the parent sees the line at once and can start sending commands.
            System.out.flush();

            // 6. Wait for signing job commands from the parent via standard input
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8)
            );
            com.google.gson.Gson gson = new com.google.gson.Gson();

            String line;
            // Each stdin line is one command, and blank lines are skipped. End of input ends the
            // session just like SHUTDOWN. An I/O error while reading is not caught inside the loop
            // and reaches the outer catch.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                if ("SHUTDOWN".equalsIgnoreCase(line)) {
                    break;
                }

                try {
                    com.google.gson.JsonObject cmd = gson.fromJson(line, com.google.gson.JsonObject.class);
                    // A missing action or required path field makes get return null, and the
                    // resulting exception is reported as RESULT_ERROR. An action other than
                    // SIGN_SINGLE or SIGN_BULK writes no response line.
                    String action = cmd.get("action").getAsString();

                    if ("SIGN_SINGLE".equalsIgnoreCase(action)) {
                        // Non-interactive single file signing
                        String srcPath = cmd.get("srcFile").getAsString();
                        String destPath = cmd.get("destFile").getAsString();
                        // Optional fields take defaults: visual false, reason "Approved", location
                        // empty, and page 0, which signSinglePdf turns into the last page.
                        boolean visual = cmd.has("visual") && cmd.get("visual").getAsBoolean();
                        String reason = cmd.has("reason") ? cmd.get("reason").getAsString() : "Approved";
                        String location = cmd.has("location") ? cmd.get("location").getAsString() : "";
                        int page = cmd.has("page") ? cmd.get("page").getAsInt() : 0;

                        // Coordinates stay null when absent or JSON null and are passed through as
                        // null to the visual template builder.
                        Float x = cmd.has("x") && !cmd.get("x").isJsonNull() ? cmd.get("x").getAsFloat() : null;
                        Float y = cmd.has("y") && !cmd.get("y").isJsonNull() ? cmd.get("y").getAsFloat() : null;
                        Float w = cmd.has("w") && !cmd.get("w").isJsonNull() ? cmd.get("w").getAsFloat() : null;
                        Float h = cmd.has("h") && !cmd.get("h").isJsonNull() ? cmd.get("h").getAsFloat() : null;

                        // Set current job-specific style
                        String jobStyle = cmd.has("visualStyle") && !cmd.get("visualStyle").isJsonNull() ? cmd.get("visualStyle").getAsString() : System.getProperty("dsc.visual.style", "STANDARD");
                        // The style is a JVM-wide system property, normalised to SINGLE_LINE or
                        // STANDARD. When the command omits visualStyle the current value is kept,
                        // so a style set by an earlier job carries over.
                        System.setProperty("dsc.visual.style", "SINGLE_LINE".equalsIgnoreCase(jobStyle) ? "SINGLE_LINE" : "STANDARD");

                        java.io.File src = new java.io.File(srcPath);
                        java.io.File dest = new java.io.File(destPath);

                        signSinglePdf(src, dest, reason, location, visual, page, x, y, w, h);

                        // One response line per command, written only after the output file has
                        // been saved.
                        System.out.println("RESULT_OK");
                        System.out.flush();
                    } else if ("SIGN_BULK".equalsIgnoreCase(action)) {
                        // Non-interactive bulk batch signing
                        com.google.gson.JsonArray items = cmd.getAsJsonArray("items");
                        for (com.google.gson.JsonElement el : items) {
                            com.google.gson.JsonObject item = el.getAsJsonObject();
                            String srcPath = item.get("src").getAsString();
                            String destPath = item.get("dest").getAsString();
                            boolean visual = item.has("visual") && item.get("visual").getAsBoolean();
                            String reason = item.has("reason") && !item.get("reason").isJsonNull() ? item.get("reason").getAsString() : "Bulk Approved";
                            String location = item.has("location") && !item.get("location").isJsonNull() ? item.get("location").getAsString() : "";
                            int pageNumber = item.has("pageNumber") && !item.get("pageNumber").isJsonNull() ? item.get("pageNumber").getAsInt() : 0;

                            Float x = item.has("x") && !item.get("x").isJsonNull() ? item.get("x").getAsFloat() : null;
                            Float y = item.has("y") && !item.get("y").isJsonNull() ? item.get("y").getAsFloat() : null;
                            Float width = item.has("width") && !item.get("width").isJsonNull() ? item.get("width").getAsFloat() : null;
                            Float height = item.has("height") && !item.get("height").isJsonNull() ? item.get("height").getAsFloat() : null;

                            // Set current job-specific style
                            String itemStyle = item.has("visualStyle") && !item.get("visualStyle").isJsonNull() ? item.get("visualStyle").getAsString() : System.getProperty("dsc.visual.style", "STANDARD");
                            System.setProperty("dsc.visual.style", "SINGLE_LINE".equalsIgnoreCase(itemStyle) ? "SINGLE_LINE" : "STANDARD");

                            java.io.File src = new java.io.File(srcPath);
                            java.io.File dest = new java.io.File(destPath);

                            signSinglePdf(src, dest, reason, location, visual, pageNumber, x, y, width, height);
                        }
                        System.out.println("RESULT_OK");
                        System.out.flush();
                    }
                } catch (Throwable t) {
                    // The parent receives the exception message on stdout and the loop goes on
                    // with the next command. A null message gives "RESULT_ERROR: null".
                    System.out.println("RESULT_ERROR: " + t.getMessage());
                    System.out.flush();
                }
            }

            System.exit(0);

        } catch (Throwable t) {
            // Reached for any setup failure, not only PIN problems, for example a missing
            // Windows-MY provider or a read error on stdin.
            System.err.println("PIN verification failed or cancelled: " + t.getMessage());
            System.exit(99);
        }
    }

    /**
     * Signs one PDF with the cached session key and writes the original bytes plus an incremental
     * signature revision to destPdfFile. Resources close in reverse order, and exceptions
     * propagate to main, which reports them as RESULT_ERROR.
     */
    private static void signSinglePdf(java.io.File srcPdfFile, java.io.File destPdfFile, String reason, String location,
                                      boolean visualEnabled, int pageNumber, Float x, Float y, Float width, Float height) throws Exception {
        // The empty string is tried as the user password when loading.
        try (org.apache.pdfbox.io.RandomAccessReadBufferedFile buffer = new org.apache.pdfbox.io.RandomAccessReadBufferedFile(srcPdfFile);
             org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(buffer, "");
             java.io.FileOutputStream outputStream = new java.io.FileOutputStream(destPdfFile);
             // Closed after each job, with the visual template document it holds.
             org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions options = new org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions()) {

            if (doc.isEncrypted()) {
                org.apache.pdfbox.pdmodel.encryption.AccessPermission ap = doc.getCurrentAccessPermission();
                // Security is removed only when the permissions grant none of owner access,
                // assembly or modification; if any of them is granted the document stays
                // encrypted. If removal throws, the job fails with a password message.
                if (ap == null || (!ap.isOwnerPermission() && !ap.canAssembleDocument() && !ap.canModify())) {
                    try {
                        doc.setAllSecurityToBeRemoved(true);
                    } catch (Exception secEx) {
                        throw new SecurityException("PDF is password protected.");
                    }
                }
            }

            org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature signature = new org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature();
            signature.setFilter(org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(sessionDisplayName);
            signature.setLocation(location != null ? location : "");
            signature.setReason(reason != null ? reason : "Digital Approval");
            signature.setSignDate(java.util.Calendar.getInstance());

            // Bytes reserved in the file for the signature contents; the encoded CMS returned by
            // sign must fit into this space.
            options.setPreferredSignatureSize(18944);

            // Page numbers are 1-based and clamped, and 0 or negative means the last page. With 10
            // pages, 3 gives 3, 12 gives 10 and 0 gives 10.
            int targetPage = pageNumber > 0 ? Math.min(pageNumber, doc.getNumberOfPages()) : doc.getNumberOfPages();

            if (visualEnabled) {
                java.io.InputStream visualTemplateStream = nic.dsc.engine.VisualSignatureHelper.createVisualTemplate(
                        doc, targetPage, x, y, width, height, sessionDisplayName, reason, location
                );
                options.setVisualSignature(visualTemplateStream);
                // setPage takes a zero-based index, hence the minus one.
                options.setPage(targetPage - 1);
            }

            // PDFBox calls sign with the document bytes outside the reserved contents area and
            // embeds the returned bytes there.
            doc.addSignature(signature, new org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface() {
                @Override
                public byte[] sign(java.io.InputStream content) throws java.io.IOException {
                    try {
                        java.util.List<Certificate> certList = java.util.Arrays.asList(sessionChain);
                        org.bouncycastle.cert.jcajce.JcaCertStore certs = new org.bouncycastle.cert.jcajce.JcaCertStore(certList);
                        org.bouncycastle.cms.CMSSignedDataGenerator gen = new org.bouncycastle.cms.CMSSignedDataGenerator();
                        // Matches the algorithm choice of the test signature in main.
                        String sigAlgo = "EC".equalsIgnoreCase(sessionPrivateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";

                        org.bouncycastle.operator.ContentSigner contentSigner = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sigAlgo)
                                .build(sessionPrivateKey);

                        // sessionChain[0] identifies the signer, and the whole chain is embedded
                        // as certificates next.
                        gen.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(
                                new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()
                        ).build(contentSigner, (java.security.cert.X509Certificate) sessionChain[0]));

                        gen.addCertificates(certs);

                        org.bouncycastle.cms.CMSTypedData streamProcessable = new org.bouncycastle.cms.CMSTypedData() {
                            @Override
                            public org.bouncycastle.asn1.ASN1ObjectIdentifier getContentType() {
                                return org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data;
                            }
                            @Override
                            public void write(java.io.OutputStream out) throws java.io.IOException {
                                // Copies the signed byte range in 64 KiB chunks, reading content
                                // to its end.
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

                        // false makes the signature detached: the PDF bytes are hashed but not
                        // copied into the CMS structure, as the adbe.pkcs7.detached subfilter
                        // expects.
                        org.bouncycastle.cms.CMSSignedData signedData = gen.generate(streamProcessable, false);
                        return signedData.getEncoded();
                    } catch (Exception e) {
                        // SignatureInterface.sign may throw only IOException, so checked signing
                        // errors are wrapped.
                        throw new java.io.IOException(e);
                    }
                }
            }, options);

            // Writes the original content followed by the appended signature revision; this must
            // run before the try block closes the document and stream.
            doc.saveIncremental(outputStream);
        }
    }
}
