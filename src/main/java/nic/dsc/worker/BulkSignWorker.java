/*
 * Reads a JSON manifest named on the command line, finds a signing key and certificate in the
 * Windows "Windows-MY" key store by alias, and checks the certificate's SHA-256 thumbprint before
 * any file is touched. It then signs each listed PDF in turn, adding an incremental detached CMS
 * signature and, by default, a visible signature box. Each file's outcome is added to a results
 * array, which is written back into the same manifest file. The exit code tells the caller how it
 * ended: 0 when done, 1 for usage, 2 when no key or certificate is found, 3 for a thumbprint
 * mismatch, 10 when hardware authentication fails (which stops the batch) and 99 for any other
 * error.
 */
package nic.dsc.worker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import nic.dsc.engine.DscEngine;
import nic.dsc.engine.VisualSignatureHelper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * DSC Worker for bulk signing PDFs via Smart Card token.
 */
public class BulkSignWorker {
    public static void main(String[] args) {
        System.out.println("BulkSignWorker started with args: ");
        if (args.length < 1) {
            System.err.println("Usage: BulkSignWorker <manifestJsonFilePath>");
            System.exit(1);
        }
        File manifestFile = new File(args[0]);
        try {
            String manifestJson = Files.readString(manifestFile.toPath(), StandardCharsets.UTF_8);
            JsonObject manifest = new Gson().fromJson(manifestJson, JsonObject.class);

            // certAlias, expectedThumbprint and files are required; if one is missing, get returns
            // null, the outer catch takes the exception and the process exits with 99.
            String alias = manifest.get("certAlias").getAsString();
            String expectedThumbprint = manifest.get("expectedThumbprint").getAsString();
            JsonArray files = manifest.getAsJsonArray("files");

            // Open the Windows certificate store
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            // System.exit stops the JVM, so no later line runs with a null key or certificate.
            if (privateKey == null || cert == null) {
                System.err.println("DSC Token not found for alias: " + alias);
                System.exit(2);
            }

            // Security Check
            String thumbprint = DscEngine.getSha256Thumbprint(cert);
            // The expected value may be written with colons or spaces: "AB:CD EF" becomes
            // "ABCDEF", and letter case is ignored when comparing.
            String cleanedExpected = expectedThumbprint.replaceAll("[:\\s]", "");
            if (!thumbprint.equalsIgnoreCase(cleanedExpected)) {
                System.err.println("Thumbprint mismatch. Expected: " + cleanedExpected + ", Found: " + thumbprint);
                System.exit(3);
            }

            Certificate[] rawChain = keyStore.getCertificateChain(alias);
            // If the store gives no chain, the signer certificate is used alone; the first entry
            // of this array becomes the signer certificate in the CMS signer info below.
            Certificate[] finalChain = (rawChain != null) ? rawChain : new Certificate[]{cert};
            String displayName = cert.getSubjectX500Principal().getName();
            // Takes the first CN component as the display name, for example "CN=Example
            // Signer,O=Org" gives "Example Signer"; if there is no CN, the full distinguished name
            // is kept.
            for (String part : displayName.split(",")) {
                if (part.trim().startsWith("CN=")) {
                    displayName = part.trim().substring(3);
                    break;
                }
            }

            JsonArray resultsArray = new JsonArray();

            for (JsonElement el : files) {
                JsonObject fileObj = el.getAsJsonObject();
                String docId = fileObj.has("docId") ? fileObj.get("docId").getAsString() : "";
                // These lines run outside the per-file try, so an entry without inPath or outPath
                // ends the whole run with exit 99 and no results are written.
                File inFile = new File(fileObj.get("inPath").getAsString());
                File outFile = new File(fileObj.get("outPath").getAsString());
                
                JsonObject fileResult = new JsonObject();
                fileResult.addProperty("docId", docId);

                // The empty password opens PDFs that have only an owner password. The output file
                // is created before signing starts, which is why the cancel and failure paths
                // delete it.
                try (RandomAccessReadBufferedFile buffer = new RandomAccessReadBufferedFile(inFile);
                     PDDocument doc = Loader.loadPDF(buffer, "");
                     FileOutputStream fos = new FileOutputStream(outFile);
                     // Closed after each file, with the visual template document it holds.
                     SignatureOptions options = new SignatureOptions()) {
                    
                    // When the permissions allow none of owner rights, assembly or modification,
                    // the worker tries to strip all security; if that throws, the file is marked
                    // FAILED, its empty output is deleted and the loop moves to the next file.
                    if (doc.isEncrypted()) {
                        AccessPermission ap = doc.getCurrentAccessPermission();
                        if (ap == null || (!ap.isOwnerPermission() && !ap.canAssembleDocument() && !ap.canModify())) {
                            try {
                                doc.setAllSecurityToBeRemoved(true);
                            } catch (Exception secEx) {
                                fos.close();
                                outFile.delete();
                                fileResult.addProperty("status", "FAILED");
                                fileResult.addProperty("error", "PDF is password protected.");
                                resultsArray.add(fileResult);
                                continue;
                            }
                        }
                    }

                    // Visual signing is on unless the entry sets visualEnabled to false.
                    boolean visualEnabled = !fileObj.has("visualEnabled") || fileObj.get("visualEnabled").getAsBoolean();
                    String reason = fileObj.has("reason") ? fileObj.get("reason").getAsString() : "Bulk Approved";
                    String location = fileObj.has("location") ? fileObj.get("location").getAsString() : "";
                    String fileStyle = "STANDARD";
                    // A per-file visualStyle takes priority over the manifest-level one, and
                    // either is used only when it is not JSON null.
                    if (fileObj.has("visualStyle") && !fileObj.get("visualStyle").isJsonNull()) {
                        fileStyle = fileObj.get("visualStyle").getAsString().trim();
                    } else if (manifest.has("visualStyle") && !manifest.get("visualStyle").isJsonNull()) {
                        fileStyle = manifest.get("visualStyle").getAsString().trim();
                    }
                    // This process-wide property is rewritten for every file, so one file's style
                    // never carries over to the next; any value other than SINGLE_LINE (in any
                    // case) becomes STANDARD.
                    System.setProperty("dsc.visual.style", "SINGLE_LINE".equalsIgnoreCase(fileStyle) ? "SINGLE_LINE" : "STANDARD");

                    // A page number that is missing, null, zero or negative means the last page.
                    int requestedPage = fileObj.has("pageNumber") && !fileObj.get("pageNumber").isJsonNull() ? fileObj.get("pageNumber").getAsInt() : 0;
                    Float x = fileObj.has("x") && !fileObj.get("x").isJsonNull() ? fileObj.get("x").getAsFloat() : null;
                    Float y = fileObj.has("y") && !fileObj.get("y").isJsonNull() ? fileObj.get("y").getAsFloat() : null;
                    Float w = fileObj.has("width") && !fileObj.get("width").isJsonNull() ? fileObj.get("width").getAsFloat() : null;
                    Float h = fileObj.has("height") && !fileObj.get("height").isJsonNull() ? fileObj.get("height").getAsFloat() : null;

                    PDSignature signature = new PDSignature();
                    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                    signature.setName(displayName);
                    signature.setLocation(location);
                    signature.setReason(reason);
                    signature.setSignDate(Calendar.getInstance());

                    // Reserves space in the PDF for the signature contents; the encoded CMS
                    // returned by the callback must fit in it.
                    options.setPreferredSignatureSize(18944);

                    // For a 5-page document, a request for page 8 gives 5, page 2 gives 2, and 0
                    // gives 5.
                    int targetPage = requestedPage > 0 ? Math.min(requestedPage, doc.getNumberOfPages()) : doc.getNumberOfPages();

                    if (visualEnabled) {
                        InputStream visualTemplateStream = VisualSignatureHelper.createVisualTemplate(
                                doc, targetPage, x, y, w, h, displayName, reason, location);
                        options.setVisualSignature(visualTemplateStream);
                        // PDFBox page indexes start at zero, so the 1-based page number is lowered
                        // by one.
                        options.setPage(targetPage - 1);
                    }
                    
                    // PDFBox calls this callback while the incremental save below runs, passing
                    // the byte ranges that are to be signed.
                    doc.addSignature(signature, new SignatureInterface() {
                        @Override
                        public byte[] sign(InputStream content) throws IOException {
                            try {
                                byte[] contentBytes = content.readAllBytes();
                                List<Certificate> certList = Arrays.asList(finalChain);
                                JcaCertStore certs = new JcaCertStore(certList);
                                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                                // Keys that report algorithm "EC" are signed with ECDSA; every
                                // other key is signed as RSA.
                                String sigAlgo = "EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
                                ContentSigner contentSigner = new JcaContentSignerBuilder(sigAlgo).build(privateKey);
                                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                                        new JcaDigestCalculatorProviderBuilder().build()
                                ).build(contentSigner, (X509Certificate) finalChain[0]));
                                gen.addCertificates(certs);
                                CMSProcessableByteArray data = new CMSProcessableByteArray(contentBytes);
                                // false leaves the signed bytes out of the CMS structure, which
                                // the detached sub-filter set above requires.
                                CMSSignedData signedData = gen.generate(data, false);
                                return signedData.getEncoded();
                            } catch (Exception e) {
                                // Every signing failure is wrapped with this prefix, which the
                                // catch below treats as a cancellation and uses to abort the whole
                                // batch.
                                throw new IOException("HARDWARE_AUTH_FAILED: " + e.getMessage(), e);
                            }
                        }
                    }, options);

                    // Writes the original bytes followed by the signature update to the output
                    // file; the signing callback runs inside this call.
                    doc.saveIncremental(fos);
                    fileResult.addProperty("status", "SUCCESS");
                    resultsArray.add(fileResult);

                } catch (Exception ex) {
                    // Joins the message of every exception in the cause chain, so a marker set
                    // deep inside a wrapped exception can still be found.
                    StringBuilder errorChain = new StringBuilder();
                    Throwable current = ex;
                    while (current != null) {
                        if (current.getMessage() != null) {
                            errorChain.append(current.getMessage()).append(" ");
                        }
                        current = current.getCause();
                    }
                    String combinedErrors = errorChain.toString();

                    // Matching is a plain, case-sensitive substring check on the joined messages.
                    boolean isHardwareAuthCancel = combinedErrors.contains("HARDWARE_AUTH_FAILED") || 
                                                   combinedErrors.contains("cancel") ||
                                                   combinedErrors.contains("0x8010006E") ||
                                                   combinedErrors.contains("0x80090016") ||
                                                   combinedErrors.contains("0x8009001D") ||
                                                   combinedErrors.contains("CryptSignHash") ||
                                                   combinedErrors.contains("Signature calculation failed");

                    // The process exits before the results are written, so the manifest file stays
                    // as it was and the remaining files are not tried.
                    if (isHardwareAuthCancel) {
                        System.err.println("PIN verification was cancelled or token disconnected. Aborting remaining bulk jobs.");
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        System.exit(10); // Special exit code for hardware authentication cancellation
                    }

                    // Other failures delete the partial output, record the error for this file and
                    // let the loop go on.
                    outFile.delete();
                    fileResult.addProperty("status", "FAILED");
                    fileResult.addProperty("error", "Error signing document: " + ex.getMessage());
                    resultsArray.add(fileResult);
                }
            }

            // The caller reads each file's outcome from this results array in the rewritten
            // manifest, matched by docId.
            manifest.add("results", resultsArray);
            Files.writeString(manifestFile.toPath(), manifest.toString(), StandardCharsets.UTF_8);
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(99);
        }
        System.out.println("BulkSignWorker completed successfully.");
    }
}
