/*
 * Signs one PDF per process run with a certificate from the Windows-MY store, taking every input
 * as a command-line argument. main parses the arguments, loads the key and certificate for the
 * alias, checks the SHA-256 thumbprint and takes the display name from the CN. It then signs and
 * saves the document with a detached CMS signature built inside an anonymous SignatureInterface.
 * The outcome reaches the caller only through the exit code and stderr.
 */
package nic.dsc.worker;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;

public class SingleSignWorker {
    public static void main(String[] args) {
        // Arguments after the fifth are optional, and the literal string "null" marks one as
        // absent. Exit codes: 1 usage, 2 key or certificate missing, 3 thumbprint mismatch, 4
        // password-protected PDF, 99 any other exception, 0 success.
        if (args.length < 5) {
            System.err.println("Usage: SingleSignWorker <inputPdfPath> <outputPdfPath> <certAlias> <expectedThumbprint> <visualEnabled> [page] [x] [y] [width] [height] [reason] [location]");
            System.exit(1);
        }

        try {
            File inputFile = new File(args[0]);
            File outputFile = new File(args[1]);
            String alias = args[2];
            String expectedThumbprint = args[3];
            boolean visualEnabled = Boolean.parseBoolean(args[4]);

            // Page "0" counts as absent like "null" and later selects the last page. A non-numeric
            // value throws and ends with exit code 99.
            Integer pageNumber = (args.length > 5 && !args[5].equals("null") && !args[5].equals("0")) ? Integer.parseInt(args[5]) : null;
            Float x = (args.length > 6 && !args[6].equals("null")) ? Float.parseFloat(args[6]) : null;
            Float y = (args.length > 7 && !args[7].equals("null")) ? Float.parseFloat(args[7]) : null;
            Float width = (args.length > 8 && !args[8].equals("null")) ? Float.parseFloat(args[8]) : null;
            Float height = (args.length > 9 && !args[9].equals("null")) ? Float.parseFloat(args[9]) : null;
            // Defaults match the session worker's SIGN_SINGLE: reason "Approved", location empty.
            String reason = (args.length > 10 && !args[10].equals("null")) ? args[10] : "Approved";
            String location = (args.length > 11 && !args[11].equals("null")) ? args[11] : "";

            // 1. Open the Windows-MY key store
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);

            // No password is passed; unlocking the key is left to the platform store.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            if (privateKey == null || cert == null) {
                System.err.println("DSC Token not found for alias: " + alias);
                System.exit(2);
            }

            // 2. Verify Thumbprint before proceeding
            String thumbprint = nic.dsc.engine.DscEngine.getSha256Thumbprint(cert);
            // Only colons and whitespace are removed from the expected value, and the comparison
            // ignores case. The computed thumbprint is compared exactly as returned.
            String cleanedExpected = expectedThumbprint.replaceAll("[:\\s]", "");
            if (!thumbprint.equalsIgnoreCase(cleanedExpected)) {
                System.err.println("Thumbprint mismatch. Expected: " + cleanedExpected + ", Found: " + thumbprint);
                System.exit(3);
            }

            Certificate[] rawChain = keyStore.getCertificateChain(alias);
            // Falls back to the certificate alone, so finalChain[0] is the signer. The variable is
            // final so the anonymous signer below can capture it.
            final Certificate[] finalChain = rawChain != null ? rawChain : new Certificate[]{cert};

            // Extract CN
            String displayName = cert.getSubjectX500Principal().getName();
            // For example "CN=Signer One,O=Example,C=IN" gives "Signer One"; without a CN part the
            // full DN is kept.
            for (String part : displayName.split(",")) {
                if (part.trim().startsWith("CN=")) {
                    displayName = part.trim().substring(3);
                    break;
                }
            }

            // The empty string is tried as the user password when loading.
            try (org.apache.pdfbox.io.RandomAccessReadBufferedFile buffer = new org.apache.pdfbox.io.RandomAccessReadBufferedFile(inputFile);
                 PDDocument doc = Loader.loadPDF(buffer, "");
                 FileOutputStream outputStream = new FileOutputStream(outputFile);
                 // Closed after the save, with the visual template document it holds.
                 SignatureOptions options = new SignatureOptions()) {

                if (doc.isEncrypted()) {
                    org.apache.pdfbox.pdmodel.encryption.AccessPermission ap = doc.getCurrentAccessPermission();
                    // Security is removed only when the permissions grant none of owner access,
                    // assembly or modification. If removal throws, the process exits with code 4.
                    if (ap == null || (!ap.isOwnerPermission() && !ap.canAssembleDocument() && !ap.canModify())) {
                        try {
                            doc.setAllSecurityToBeRemoved(true);
                        } catch (Exception secEx) {
                            System.err.println("Document is password protected.");
                            System.exit(4);
                        }
                    }
                }

                // 3. Signature dictionary and optional visual seal
                PDSignature signature = new PDSignature();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                signature.setName(displayName);
                signature.setLocation(location);
                signature.setReason(reason);
                signature.setSignDate(java.util.Calendar.getInstance());

                // Fixed space reserved for the signature. The encoded CMS signature returned by sign
                // must fit into it.
                options.setPreferredSignatureSize(18944);

                // 1-based page clamped to the page count; null or 0 means the last page, e.g. 12
                // on a 10-page PDF gives 10.
                int targetPage = (pageNumber != null && pageNumber > 0) ? Math.min(pageNumber, doc.getNumberOfPages()) : doc.getNumberOfPages();

                if (visualEnabled) {
                    java.io.InputStream visualTemplateStream = nic.dsc.engine.VisualSignatureHelper.createVisualTemplate(
                            doc, targetPage, x, y, width, height, displayName, reason, location
                    );
                    options.setVisualSignature(visualTemplateStream);
                    // setPage takes a zero-based index.
                    options.setPage(targetPage - 1);
                }

                // PDFBox passes the bytes outside the reserved contents area and embeds the
                // returned CMS there. privateKey and finalChain are captured from main.
                doc.addSignature(signature, new SignatureInterface() {
                    @Override
                    public byte[] sign(java.io.InputStream content) throws java.io.IOException {
                        try {
                            java.util.List<Certificate> certList = java.util.Arrays.asList(finalChain);
                            org.bouncycastle.cert.jcajce.JcaCertStore certs = new org.bouncycastle.cert.jcajce.JcaCertStore(certList);
                            org.bouncycastle.cms.CMSSignedDataGenerator gen = new org.bouncycastle.cms.CMSSignedDataGenerator();
                            String sigAlgo = "EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";

                            org.bouncycastle.operator.ContentSigner contentSigner = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sigAlgo)
                                    .build(privateKey);

                            gen.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(
                                    new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()
                            ).build(contentSigner, (X509Certificate) finalChain[0]));

                            gen.addCertificates(certs);

                            org.bouncycastle.cms.CMSTypedData streamProcessable = new org.bouncycastle.cms.CMSTypedData() {
                                @Override
                                public org.bouncycastle.asn1.ASN1ObjectIdentifier getContentType() {
                                    return org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data;
                                }
                                @Override
                                public void write(java.io.OutputStream out) throws java.io.IOException {
                                    byte[] buf = new byte[65536];
                                    int read;
                                    // Copies the signed bytes in 64 KiB chunks, reading content to
                                    // its end.
                                    while ((read = content.read(buf)) != -1) {
                                        out.write(buf, 0, read);
                                    }
                                }
                                @Override
                                public Object getContent() {
                                    return content;
                                }
                            };

                            // Detached CMS: the PDF bytes are hashed, not embedded, as the
                            // adbe.pkcs7.detached subfilter expects.
                            org.bouncycastle.cms.CMSSignedData signedData = gen.generate(streamProcessable, false);
                            return signedData.getEncoded();
                        } catch (Exception e) {
                            // Wrapped because sign may throw only IOException. It propagates out
                            // of the save and ends in exit code 99.
                            throw new java.io.IOException("Hardware signature creation failed: " + e.getMessage(), e);
                        }
                    }
                }, options);

                // Appends the signature revision after the original bytes; this must run before
                // the try block closes the document and stream.
                doc.saveIncremental(outputStream);
            }

            System.exit(0);

        } catch (Exception e) {
            // Only Exception is caught here; the stack trace goes to stderr for the caller to
            // read.
            e.printStackTrace();
            System.exit(99);
        }
    }
}
