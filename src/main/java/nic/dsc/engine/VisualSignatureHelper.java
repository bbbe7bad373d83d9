package nic.dsc.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
 * VisualSignatureHelper - Builds a one-page PDF template holding a signature widget appearance.
 * Supports both SINGLE_LINE (no border, Standard14 Helvetica fonts)
 * and STANDARD multi-line styles for signature widget appearance streams.
 */
public class VisualSignatureHelper {

    // Fallback standard bounding box defaults (Normal Style)
    public static final float DEFAULT_WIDTH  = 210f;
    public static final float DEFAULT_HEIGHT = 65f;
    public static final float DEFAULT_MARGIN = 20f;

    /**
     * Builds a separate one-page PDF holding a single signature field and returns its saved bytes;
     * targetDoc itself is only read. targetDoc must have at least one page, since zero pages turns
     * the page index below into -1.
     */
    public static InputStream createVisualTemplate(PDDocument targetDoc, Integer requestedPage,
            Float customX, Float customY, Float customWidth, Float customHeight,
            String signerName, String reason, String location) throws Exception {

        // The style is read from the system property on every call. Any value other than
        // SINGLE_LINE, in any letter case, gives the bordered STANDARD layout.
        boolean isSingleLine = "SINGLE_LINE".equalsIgnoreCase(System.getProperty("dsc.visual.style", "STANDARD"));

        // Closing the template on exit is fine because the result is an in-memory copy of the
        // saved bytes.
        try (PDDocument template = new PDDocument()) {
            // 1. Resolve target physical page rectangle
            int totalPages = targetDoc.getNumberOfPages();
            // Page numbers are 1-based. Null, zero or negative values pick the last page, and
            // numbers past the end are clamped to it.
            int targetPageNum = (requestedPage != null && requestedPage > 0)
                    ? Math.min(requestedPage, totalPages) : totalPages;
            PDPage targetPage = targetDoc.getPage(targetPageNum - 1);
            PDRectangle cropBox = targetPage.getCropBox();
            if (cropBox == null) {
                cropBox = targetPage.getMediaBox();
            }

            // The template page takes the target's CropBox, or its MediaBox, so widget coordinates
            // mean the same on both pages.
            PDPage page = new PDPage(cropBox);
            template.addPage(page);

            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            // Sets both SigFlags bits: signatures exist, and the file should only be changed by
            // incremental appends.
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);

            PDSignatureField signatureField = new PDSignatureField(acroForm);
            // A new signature field comes with one widget, and that widget gets the rectangle and
            // appearance set below.
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            acroForm.getFields().add(signatureField);

            PDType1Font boldFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDType1Font italicFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);

            String dateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
            // A null or blank name, or one with nothing left after stripping, falls back to
            // "Authorized Signatory". Stripping runs before title-casing, so only characters in
            // the 0x20-0x7E and 0xA0-0xFF ranges reach the fonts.
            String strippedName = stripNonWinAnsi(signerName);
            String cleanName = !strippedName.isEmpty() ? toTitleCase(strippedName) : "Authorized Signatory";

            String line1Text = "Digitally Signed on " + dateStr + " by";
            float labelFontSize = 7.5f;
            float nameFontSize = 7.5f;

            float width, height;

            if (isSingleLine) {
                // Slim dynamic marker size
                float line1W = (italicFont.getStringWidth(line1Text) / 1000.0f) * labelFontSize;
                float line2W = (boldFont.getStringWidth(cleanName) / 1000.0f) * nameFontSize;
                
                width = (customWidth != null && customWidth > 0) ? customWidth
                        : Math.max(line1W, line2W) + 8f; // safety padding
                // 23pt fits both lines: the baselines sit at 12 and 2.5, from the 11 and 9.5
                // offsets in the content stream.
                height = (customHeight != null && customHeight > 0) ? customHeight : 23f;
            } else {
                // Standard fixed box size
                width = (customWidth != null && customWidth > 0) ? customWidth : DEFAULT_WIDTH;
                height = (customHeight != null && customHeight > 0) ? customHeight : DEFAULT_HEIGHT;
            }

            // Horizontal position anchors (at CropBox lower/right bounds)
            float finalX = (customX != null && customX >= 0)
                    ? customX
                    : Math.max(cropBox.getLowerLeftX() + DEFAULT_MARGIN, cropBox.getUpperRightX() - width - DEFAULT_MARGIN);
            
            // Vertical position anchors (at CropBox lower left origin bounds)
            float finalY = (customY != null && customY >= 0)
                    ? customY
                    : (cropBox.getLowerLeftY() + DEFAULT_MARGIN);

            // With no custom X, the box sits 20pt from the right edge but never closer than 20pt
            // to the left one. For a 0..612 CropBox and width 210, X = max(20, 382) = 382. A
            // custom X or Y of 0 is kept, and only negatives fall back.
            PDRectangle rect = new PDRectangle(finalX, finalY, width, height);
            widget.setRectangle(rect);
            widget.setPage(page);
            widget.setPrinted(true);

            // Clear Borders for SINGLE_LINE
            if (isSingleLine) {
                // Drops any border entries, so only the appearance stream draws the marker.
                widget.getCOSObject().removeItem(COSName.BORDER);
                widget.getCOSObject().removeItem(COSName.BS);
            }

            // Render Document Appearance Form XObject
            PDFormXObject form = new PDFormXObject(template);
            form.setResources(new PDResources());
            // The BBox starts at the origin and has the widget's size, so the appearance maps onto
            // the rectangle unscaled.
            form.setBBox(new PDRectangle(0, 0, width, height));
            form.setFormType(1);

            // Register Resources as standard WinAnsi Type1 fonts
            form.getResources().put(COSName.getPDFName("Helv"), boldFont);
            // These resource names must match the /Helv and /HelvOblique operands in the content
            // stream. /Helv is the bold face.
            form.getResources().put(COSName.getPDFName("HelvOblique"), italicFont);

            try (OutputStream os = form.getStream().createOutputStream()) {
                StringBuilder cs = new StringBuilder();
                
                if (isSingleLine) {
                    // Draw SINGLE_LINE Content Stream
                    // First baseline sits 11pt below the top edge, 2pt in from the left
                    float line1Y = height - 11f;
                    
                    cs.append("BT\n");
                    
                    // Line 1: Italic, "Digitally Signed on DATE by"
                    cs.append("2 ").append(line1Y).append(" Td\n");
                    // Font and colour persist inside BT..ET, so each line sets its own.
                    cs.append("/HelvOblique ").append(labelFontSize).append(" Tf\n");
                    cs.append("0.0 0.2 0.6 rg\n"); // Blue-ish
                    cs.append("(").append(escapePdfText(line1Text)).append(") Tj\n");
                    
                    // Line 2: Bold, Name
                    cs.append("0 -9.5 Td\n"); // move down
                    cs.append("/Helv ").append(nameFontSize).append(" Tf\n");
                    cs.append("0.0 0.0 0.0 rg\n"); // Black
                    cs.append("(").append(escapePdfText(cleanName)).append(") Tj\n");
                    cs.append("ET\n");
                } else {
                    // Draw STANDARD Content Stream
                    cs.append("0.96 0.98 1.0 rg\n");
                    cs.append("0 0 ").append(width).append(" ").append(height).append(" re\n");
                    cs.append("f\n");
                    cs.append("0.0 0.4 0.8 RG\n");
                    cs.append("1 w\n");
                    cs.append("0 0 ").append(width).append(" ").append(height).append(" re\n");
                    cs.append("S\n");

                    cs.append("BT\n");
                    cs.append("/HelvOblique 8 Tf\n");
                    cs.append("0.0 0.2 0.6 rg\n");
                    // At the 65pt default height the baselines fall at 51 (label), 40 (name), 29
                    // (reason) and 19 (location). With no reason, location moves up to 30.
                    cs.append("8 ").append(height - 14f).append(" Td\n");
                    cs.append("(").append(escapePdfText(line1Text)).append(") Tj\n");

                    cs.append("0 -11 Td\n");
                    cs.append("/Helv 9.5 Tf\n");
                    cs.append("0 0 0 rg\n");
                    cs.append("(").append(escapePdfText(cleanName)).append(") Tj\n");

                    if (reason != null && !reason.trim().isEmpty()) {
                        cs.append("0 -11 Td\n");
                        cs.append("/Helv 7 Tf\n");
                        cs.append("0.2 0.2 0.2 rg\n");
                        cs.append("(Reason: ").append(escapePdfText(stripNonWinAnsi(reason))).append(") Tj\n");
                    }
                    if (location != null && !location.trim().isEmpty()) {
                        cs.append("0 -10 Td\n");
                        cs.append("/Helv 7 Tf\n");
                        cs.append("0.2 0.2 0.2 rg\n");
                        cs.append("(Location: ").append(escapePdfText(stripNonWinAnsi(location))).append(") Tj\n");
                    }
                    cs.append("ET\n");
                }

                // ISO-8859-1 writes each character as one byte. User text has already been
                // stripped to that range.
                os.write(cs.toString().getBytes(StandardCharsets.ISO_8859_1));
            }

            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(new PDAppearanceStream(form.getCOSObject()));
            widget.setAppearance(appearance);
            page.getAnnotations().add(widget);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            template.save(baos);
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    /**
     * Replaces characters outside the printable ASCII and Latin-1 ranges (e.g. emojis, scripts)
     * with spaces and collapses whitespace, so the text is safe to write with Standard14 fonts.
     */
    private static String stripNonWinAnsi(String text) {
        if (text == null) return "";
        // Keeps only 0x20-0x7E and 0xA0-0xFF, so tabs and newlines also become spaces before
        // whitespace is collapsed: "a\tb  c" becomes "a b c".
        return text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Escapes special PDF string literals characters.
     */
    private static String escapePdfText(String text) {
        if (text == null) return "";
        // The backslash is escaped first. Doing it after the parentheses would double the
        // backslashes added for them.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /**
     * Converts a name to proper title case (e.g., "JANE DOE" -> "Jane Doe",
     * "john o'neil" -> "John O'Neil"), capitalizing the first letter of each word
     * and the first letter after '.', '-' or '\''.
     */
    private static String toTitleCase(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Lower-casing first resets all-caps input, so "JANE DOE" gives "Jane Doe".
        String[] words = text.toLowerCase().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (!word.isEmpty()) {
                boolean capitalizeNext = true;
                for (int j = 0; j < word.length(); j++) {
                    char c = word.charAt(j);
                    // The flag waits for the next letter, so "2nd" becomes "2Nd" and "mc-donald"
                    // becomes "Mc-Donald". A letter whose upper case lies outside Latin-1, such as
                    // y-diaeresis, stays as it is, so the fonts can still draw it.
                    if (capitalizeNext && Character.isLetter(c)) {
                        char upper = Character.toUpperCase(c);
                        sb.append(upper <= 0xFF ? upper : c);
                        capitalizeNext = false;
                    } else {
                        sb.append(c);
                    }
                    if (c == '.' || c == '-' || c == '\'') {
                        capitalizeNext = true;
                    }
                }
                if (i < words.length - 1) {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }
}
