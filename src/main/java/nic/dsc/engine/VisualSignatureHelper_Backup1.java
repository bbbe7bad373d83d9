package nic.dsc.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * VisualSignatureHelper_Backup1 - Handles custom page, margins, width, and height rendering metrics
 * for the visible appearance of a digital signature.
 */
public class VisualSignatureHelper_Backup1 {

    // Fallback standard bounding box defaults in PDF user units (points)
    public static final float DEFAULT_WIDTH  = 210f;
    public static final float DEFAULT_HEIGHT = 65f;
    public static final float DEFAULT_MARGIN = 20f;

    /**
     * Creates a dynamic PDF signature template with exact metadata and placement parameters.
     *
     * @param targetDoc     The target document to extract CropBox rectangle from.
     * @param requestedPage The target page index (1-based).
     * @param customX       Target custom X coordinate.
     * @param customY       Target custom Y coordinate.
     * @param customWidth   Target custom signature box width.
     * @param customHeight  Target custom signature box height.
     * @param signerName    Name of signer to print.
     * @param reason        Signature reason text.
     * @param location      Physical location string.
     * @return InputStream containing the pure generated PDF template.
     * @throws Exception Rethrows exceptions on PDF creation failure.
     */
    public static InputStream createVisualTemplate(PDDocument targetDoc, Integer requestedPage,
            Float customX, Float customY, Float customWidth, Float customHeight,
            String signerName, String reason, String location) throws Exception {

        // Closing the template on exit is fine because the returned stream holds a copy of the
        // saved bytes.
        try (PDDocument template = new PDDocument()) {
            // 1. Resolve target physical page rectangle
            int totalPages = targetDoc.getNumberOfPages();
            // Page numbers are 1-based. Null, zero or negative values pick the last page, and
            // larger numbers are clamped to it. A document with no pages gives index -1.
            int targetPageNum = (requestedPage != null && requestedPage > 0)
                    ? Math.min(requestedPage, totalPages) : totalPages;
            PDPage targetPage = targetDoc.getPage(targetPageNum - 1);
            PDRectangle cropBox = targetPage.getCropBox();
            if (cropBox == null) {
                cropBox = targetPage.getMediaBox();
            }

            // Create a one-page template using EXACTLY that target CropBox size
            PDPage page = new PDPage(cropBox);
            template.addPage(page);

            // 2. Create AcroForm signature dictionary setup
            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            acroForm.setSignaturesExist(true);
            // Sets SigFlags so viewers treat signatures as present and save changes as incremental
            // appends.
            acroForm.setAppendOnly(true);

            PDSignatureField signatureField = new PDSignatureField(acroForm);
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            acroForm.getFields().add(signatureField);

            // 3. Resolve dimensions
            float width  = (customWidth != null && customWidth > 0) ? customWidth : DEFAULT_WIDTH;
            // Only positive custom sizes are used. Zero or negative values fall back to 210 x 65.
            float height = (customHeight != null && customHeight > 0) ? customHeight : DEFAULT_HEIGHT;

            // Horizontal position anchors.
            // Anchors to the right of the CropBox.
            float finalX = (customX != null && customX >= 0)
                    ? customX
                    : (cropBox.getUpperRightX() - width - DEFAULT_MARGIN);
            // Anchors to the bottom of the CropBox.
            float finalY = (customY != null && customY >= 0)
                    ? customY
                    : (cropBox.getLowerLeftY() + DEFAULT_MARGIN);

            // 4. Render bounding rectangle
            PDRectangle rect = new PDRectangle(finalX, finalY, width, height);
            // With default placement on a 0..612 by 0..792 CropBox, the 210x65 box lands at (382,
            // 20). A custom X or Y of 0 is kept, and only negatives fall back.
            widget.setRectangle(rect);
            widget.setPage(page);
            widget.setPrinted(true);

            // 5. Initialize visible layout graphics widget
            PDFormXObject form = new PDFormXObject(template);
            form.setResources(new PDResources());
            // The BBox matches the widget size at the origin, so the appearance is drawn unscaled.
            form.setBBox(new PDRectangle(0, 0, width, height));
            form.setFormType(1);

            try (OutputStream os = form.getStream().createOutputStream()) {
                // The pattern adds the numeric zone offset, such as +0530. It holds no
                // parentheses, so the date is written without escaping.
                String dateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").format(new Date());

                StringBuilder cs = new StringBuilder();
                // Background
                cs.append("0.96 0.98 1.0 rg\n");
                cs.append("0 0 ").append(width).append(" ").append(height).append(" re\n");
                cs.append("f\n"); // fill

                // Border
                cs.append("0.0 0.4 0.8 RG\n");
                cs.append("1 w\n"); // Border width
                cs.append("0 0 ").append(width).append(" ").append(height).append(" re\n");
                cs.append("S\n"); // stroke

                // Registers Helvetica Bold as the /Helv font resource
                form.getResources().put(COSName.getPDFName("Helv"),
                        new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD));

                // Draw text fields
                cs.append("BT\n");
                // Only /Helv, registered as Helvetica Bold, exists in the resources, so every line
                // uses the bold face at different sizes.
                cs.append("/Helv 8 Tf\n");
                cs.append("0.0 0.2 0.6 rg\n");
                // At the 65pt default height the baselines fall at 51, 40 and 29, then 19 for
                // reason and 10 for location. With no reason, location sits at 20.
                cs.append("8 ").append(height - 14f).append(" Td\n");
                cs.append("(DIGITALLY SIGNED BY:) Tj\n");

                cs.append("0 -11 Td\n");
                cs.append("/Helv 9 Tf\n");
                cs.append("0 0 0 rg\n");
                cs.append("(").append(sanitizePdfText(signerName)).append(") Tj\n");

                cs.append("0 -11 Td\n");
                cs.append("/Helv 7 Tf\n");
                cs.append("0.2 0.2 0.2 rg\n");
                cs.append("(Date: ").append(dateStr).append(") Tj\n");

                if (reason != null && !reason.trim().isEmpty()) {
                    // Reason and location set no font or colour, so they inherit the 7pt grey from
                    // the date line.
                    cs.append("0 -10 Td\n");
                    cs.append("(Reason: ").append(sanitizePdfText(reason)).append(") Tj\n");
                }
                if (location != null && !location.trim().isEmpty()) {
                    cs.append("0 -9 Td\n");
                    cs.append("(Location: ").append(sanitizePdfText(location)).append(") Tj\n");
                }
                cs.append("ET\n");

                // ISO-8859-1 writes one byte per character. Signer text is not filtered, so
                // characters outside Latin-1 are written as '?'.
                os.write(cs.toString().getBytes("ISO-8859-1"));
            }

            // Wrap appearance layout stream
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(new PDAppearanceStream(form.getCOSObject()));
            widget.setAppearance(appearance);
            page.getAnnotations().add(widget);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            template.save(baos);
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    private static String sanitizePdfText(String text) {
        if (text == null) return "";
        // The backslash must be escaped before the parentheses, or the backslashes added for them
        // would be doubled.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
