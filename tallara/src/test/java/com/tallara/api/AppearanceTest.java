/*
 * Signs one-page PDFs with a visible signature field and inspects the drawn appearance through
 * TestPki helpers: the images placed, the text shown, the fonts and the content stream. setUp
 * creates the PKCS#12 key and a small PNG once, and every test reuses them. Each test adjusts
 * SigningData and its SignatureAppearanceData, then calls sign. sign passes the signed bytes to
 * TestPki.signature and reads the appearance of the field that signDocument named.
 */
package com.tallara.api;

import static com.tallara.api.TestPki.PASSWORD;
import static com.tallara.api.TestPki.appearance;
import static com.tallara.api.TestPki.pdf;
import static com.tallara.api.TestPki.pkcs12;
import static com.tallara.api.TestPki.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallara.api.SignatureAppearanceData.SignaturePartData;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppearanceTest {
    private static String keys;
    private static String graphic;

    @BeforeClass
    public static void setUp() throws Exception {
        keys = pkcs12("signer", "Visible Signer");
        File file = File.createTempFile("tallara-test", ".png");
        file.deleteOnExit();
        // A blank 40x20 RGB PNG, used wherever a graphic or logo file is needed.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        graphic = file.getPath();
    }

    private static SigningData visible(float width, float height) {
        SigningData data = SigningData.fromPkcs12File(keys, PASSWORD, "signer");
        // The field starts at (100,100) with the requested size, and the split test compares image
        // offsets against half of that size.
        data.setFieldRectangle(new Rectangle2D.Float(100, 100, width, height));
        return data;
    }

    private static TestPki.Appearance sign(SigningData data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignatureFieldData field = new PdfDocument(pdf(1, null, null)).signDocument(data, out);
        signature(out.toByteArray(), null);
        return appearance(out.toByteArray(), field.getName());
    }

    @Test
    public void drawsGraphicTextLogoAndFrame() throws Exception {
        SigningData data = visible(300, 100);
        data.setReason("Agreed");
        SignatureAppearanceData appearance = data.getAppearanceData();
        appearance.getLeftPartData().setRenderingMode(SignatureRenderingModeEnum.GRAPHIC);
        appearance.getLeftPartData().setGraphicFilename(graphic);
        // This relative path resolves against the working directory, so the test expects to run
        // from the tallara module beside tallara-examples.
        appearance.getRightPartData().setFontFilepath("../tallara-examples/font.ttf");
        appearance.setShowLogo(true);
        appearance.setLogoFilename(graphic);
        appearance.setShowFrame(true);

        TestPki.Appearance drawn = sign(data);
        // Two images are expected: the left part's graphic and the logo.
        assertEquals(2, drawn.images.size());
        assertTrue(drawn.text(), drawn.text().contains("Agreed Digitally signed by Visible Signer"));
        assertTrue(drawn.fonts.toString(), drawn.fonts.toString().contains("DejaVuSans"));
        // The frame shows up as a 1-unit line width followed by a stroked rectangle in the
        // appearance content.
        assertTrue(drawn.content.toString().matches("(?s).*1 w.* re\\s+S.*"));
    }

    @Test
    public void drawsSignerNameAndHidesPart() throws Exception {
        SigningData data = visible(300, 100);
        data.getAppearanceData().getRightPartData().setShowPart(false);
        TestPki.Appearance drawn = sign(data);
        // With the right part hidden and the left part at its defaults, only the signer name is
        // drawn and no image appears.
        assertEquals("Visible Signer", drawn.text());
        assertTrue(drawn.images.isEmpty());
    }

    @Test
    public void textPartFollowsLabelsDistinguishedNameReasonAndLocation() throws Exception {
        SigningData data = visible(300, 150);
        data.setReason("Reviewed");
        data.setLocation("Camden");
        SignatureAppearanceData appearance = data.getAppearanceData();
        appearance.getLeftPartData().setRenderingMode(SignatureRenderingModeEnum.TEXT);
        appearance.getRightPartData().setShowPart(false);
        appearance.setShowDistinguishedName(true);
        String text = sign(data).text();
        assertTrue(text, text.startsWith("Reviewed Digitally signed by Visible Signer"
                + " DN: cn=Visible Signer, o=TallaRa Tests, l=Camden, c=GB Location: Camden Date: "));

        // Without labels the same values appear bare, in the same order, and the date is dropped
        // altogether.
        appearance.setShowLabels(false);
        text = sign(data).text();
        assertTrue(text, text.startsWith("Reviewed Visible Signer cn=Visible Signer, o=TallaRa Tests, l=Camden, c=GB Camden "));
        assertFalse(text, text.contains("Date:"));

        appearance.setShowLabels(true);
        appearance.setShowDistinguishedName(false);
        // A blank reason and an empty location are both left out, together with their labels.
        data.setReason(" ");
        data.setLocation("");
        text = sign(data).text();
        assertTrue(text, text.startsWith("Digitally signed by Visible Signer Date: "));
        assertFalse(text, text.contains("Location:"));
    }

    @Test
    public void splitsWideFieldSideBySideAndTallFieldTopAndBottom() throws Exception {
        // One wide field and one tall field: if the width exceeds the height, the parts sit side
        // by side, otherwise top and bottom.
        for (float[] size : new float[][] {{300, 100}, {100, 300}}) {
            SigningData data = visible(size[0], size[1]);
            for (SignaturePartData part : new SignaturePartData[] {data.getAppearanceData().getLeftPartData(),
                    data.getAppearanceData().getRightPartData()}) {
                part.setRenderingMode(SignatureRenderingModeEnum.GRAPHIC);
                part.setGraphicFilename(graphic);
            }
            TestPki.Appearance drawn = sign(data);
            assertEquals(2, drawn.images.size());
            // As the checks below use them, each entry gives the x, y, width and height of a drawn
            // image, left part first.
            float[] left = drawn.images.get(0);
            float[] right = drawn.images.get(1);
            if (size[0] > size[1]) {
                // Offsets lie within the 300-unit appearance, so 150 is its middle: the left
                // graphic must end at or before it and the right graphic must start at or after
                // it.
                assertTrue(left[0] + left[2] <= 150 && right[0] >= 150);
            } else {
                // For the 100x300 field the left part fills the upper half (y at least 150) and
                // the right part the lower half.
                assertTrue(left[1] >= 150 && right[1] + right[3] <= 150);
            }
        }
    }
}
