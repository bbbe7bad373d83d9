/*
 * Builds the visual signature template against a three-page PDF whose last page is A4, loads the
 * template back, and reads its widget rectangle and appearance content. The dsc.visual.style
 * system property selects the style and is cleared after each test, so every test starts from the
 * default STANDARD box.
 */
package nic.dsc.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nic.dsc.TestSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Placement and text rules of the signature appearance, read back from the template it builds. */
class VisualSignatureHelperTest {

    @AfterEach
    void clearStyle() {
        // Without this, a style set by one test would leak into every later test in this JVM.
        System.clearProperty("dsc.visual.style");
    }

    private static PDDocument template(Integer page, Float x, Float y, String name) throws Exception {
        // The target is closed once the template is built; only the reloaded template document is
        // returned to the caller.
        try (PDDocument target = Loader.loadPDF(TestSupport.pdf(3, 0));
             InputStream in = VisualSignatureHelper.createVisualTemplate(target, page, x, y, null, null, name, "Because", "Here")) {
            return Loader.loadPDF(in.readAllBytes());
        }
    }

    private static PDAnnotationWidget widget(PDDocument template) {
        // The template holds one form field, and its first widget carries the signature's
        // rectangle and appearance.
        return template.getDocumentCatalog().getAcroForm().getFields().get(0).getWidgets().get(0);
    }

    private static List<Float> corners(PDRectangle r) {
        // Holds x, y, width and height rather than two corners.
        return List.of(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight());
    }

    @Test
    void standardBoxDefaultsToTheBottomRightOfTheClampedPage() throws Exception {
        // Page 7 of 3 and no page at all both take the last page, the A4 one.
        for (Integer page : new Integer[] {7, null}) {
            try (PDDocument t = template(page, null, null, "x")) {
                PDPage p = t.getPage(0);
                // The template page takes the size of the page chosen in the target, here the A4
                // page 3.
                assertEquals(PDRectangle.A4.getWidth(), p.getMediaBox().getWidth());
                // Bottom right with a 20 pt margin: x = A4 width - 210 - 20 and y = 20, for a 210
                // x 65 box.
                assertEquals(List.of(PDRectangle.A4.getWidth() - 210f - 20f, 20f, 210f, 65f), corners(widget(t).getRectangle()));
            }
        }
        // A custom X or Y of 0 is kept; only negative ones fall back.
        try (PDDocument t = template(1, 0f, -1f, "x")) {
            // Page 1 is Letter, so the template page is Letter-sized.
            assertEquals(PDRectangle.LETTER.getWidth(), t.getPage(0).getMediaBox().getWidth());
            // x = 0 is kept as given, while y = -1 falls back to 20.
            assertEquals(List.of(0f, 20f, 210f, 65f), corners(widget(t).getRectangle()));
        }
    }

    private static String content(String name) throws Exception {
        try (PDDocument t = template(null, null, null, name);
             InputStream cs = widget(t).getNormalAppearanceStream().getContents()) {
            // ISO-8859-1 maps each byte to one character, so the content stream's bytes compare
            // literally.
            return new String(cs.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void signerNameIsStrippedToWinAnsiAndTitleCased() throws Exception {
        System.setProperty("dsc.visual.style", "SINGLE_LINE");
        // The smiley is dropped, the tab becomes a space, the outer spaces are trimmed, and each
        // word starts upper case, including after an apostrophe, hyphen, parenthesis or period.
        // The parentheses come out escaped inside the PDF string.
        String content = content("  JANE\u263A o'neil-smith\t(mc.donald)  ");
        assertTrue(content.contains("(Jane O'Neil-Smith \\(Mc.Donald\\)) Tj"), content);
        // A name with nothing left after stripping, such as one in Devanagari, gets the fallback.
        content = content("\u0930\u093E\u092E \u0915\u0941\u092E\u093E\u0930");
        assertTrue(content.contains("(Authorized Signatory) Tj"), content);
    }
}
