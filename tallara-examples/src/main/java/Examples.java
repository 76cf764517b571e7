/*
 * Sign a single PDF with a digital signature in several visual styles, one style per example
 * method, through the tallara API. Each example loads sample.pdf into a PdfDocument and builds a
 * SigningData from a key source: a PKCS#12 file, a PKCS#11 token or the Windows key store. It then
 * sets the field rectangle and any reason, location or appearance options, and finally calls
 * signDocument with a distinct output filename. Because every example rereads the same input and
 * writes its own file, the examples do not depend on each other's results.
 */
import com.tallara.api.PdfDocument;
import com.tallara.api.SignatureAppearanceData;
import com.tallara.api.SignatureRenderingModeEnum;
import com.tallara.api.SigningData;

import java.awt.geom.Rectangle2D;
import java.security.KeyStore;
import java.util.Enumeration;

public class Examples {

    // Sign invoice with the default appearance settings
    private static void standardSignature() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        // The three arguments are the keystore file, its password and the alias of the key to sign
        // with.
        SigningData signingData = SigningData.fromPkcs12File("keystore.pfx", "keystore_pass", "key_alias");
        // The rectangle is given as x, y, width, height, so this field spans x from 275 to 575
        // (275 + 300) and is 100 units tall.
        signingData.setFieldRectangle(new Rectangle2D.Float(275, 50, 300, 100));
        pdfDocument.signDocument(signingData, "sample_(signed_standard).pdf");
    }

    // Sign an invoice with image at left and text with custom font at right.
    private static void signatureWithImageAndCustomFont() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        SigningData signingData = SigningData.fromPkcs12File("keystore.pfx", "keystore_pass", "key_alias");
        signingData.setFieldRectangle(new Rectangle2D.Float(275, 50, 300, 100));

        // The appearance is split into a left and a right part, each configured separately; all
        // changes here are made before signDocument is called.
        SignatureAppearanceData.SignaturePartData leftPartData = signingData.getAppearanceData().getLeftPartData();
        leftPartData.setRenderingMode(SignatureRenderingModeEnum.GRAPHIC);
        leftPartData.setGraphicFilename("signature.png");

        SignatureAppearanceData.SignaturePartData rightPartData = signingData.getAppearanceData().getRightPartData();
        // Only the font changes on the right part, so its rendering mode stays at the library's
        // default.
        rightPartData.setFontFilepath("font.ttf");

        pdfDocument.signDocument(signingData, "sample_(signed_with_image_and_text).pdf");
    }

    // Sign an invoice with image only, the right part is hidden.
    private static void signatureWithImage() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        SigningData signingData = SigningData.fromPkcs12File("keystore.pfx", "keystore_pass", "key_alias");
        // The field here is narrower than the 300-wide one in the two-part examples: it spans 325
        // to 525.
        signingData.setFieldRectangle(new Rectangle2D.Float(325, 50, 200, 100));

        SignatureAppearanceData signatureAppearanceData = signingData.getAppearanceData();
        SignatureAppearanceData.SignaturePartData leftPartData = signatureAppearanceData.getLeftPartData();
        leftPartData.setRenderingMode(SignatureRenderingModeEnum.GRAPHIC);
        leftPartData.setGraphicFilename("signature.png");

        SignatureAppearanceData.SignaturePartData rightPartData = signatureAppearanceData.getRightPartData();
        // Hiding the right part leaves the left graphic as the only visible content of the field.
        rightPartData.setShowPart(false);

        pdfDocument.signDocument(signingData, "sample_(signed_with_image).pdf");
    }


    // Sign an invoice with text only, with custom font, reason and location; the right part is hidden.
    private static void signatureWithText() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        SigningData signingData = SigningData.fromPkcs12File("keystore.pfx", "keystore_pass", "key_alias");
        signingData.setFieldRectangle(new Rectangle2D.Float(300, 50, 275, 100));

        signingData.setReason("I approve this invoice.");
        signingData.setLocation("Camden");

        SignatureAppearanceData.SignaturePartData leftPartData = signingData.getAppearanceData().getLeftPartData();
        // TEXT mode draws the left part as text instead of an image, using the font file set on
        // the next line.
        leftPartData.setRenderingMode(SignatureRenderingModeEnum.TEXT);
        leftPartData.setFontFilepath("font.ttf");

        SignatureAppearanceData.SignaturePartData rightPartData = signingData.getAppearanceData().getRightPartData();
        rightPartData.setShowPart(false);

        pdfDocument.signDocument(signingData, "sample_(signed_with_text).pdf");
    }

    // Sign an invoice with reason and location, using a PKCS#11 token.
    private static void signatureWithToken() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        // The arguments are the PKCS#11 library path, the key alias and the token PIN.
        SigningData signingData = SigningData.fromPkcs11Token("C:\\Windows\\System32\\cmP11.dll", "Key Alias", "7777");
        // The aliases are printed after the SigningData is built from the alias above, so a wrong
        // alias can be corrected from this output.
        listAvailableAliases(signingData);
        signingData.setFieldRectangle(new Rectangle2D.Float(300, 50, 275, 100));
        signingData.setReason("I approve this invoice.");
        signingData.setLocation("Camden");
        pdfDocument.signDocument(signingData, "sample_(signed_with_token).pdf");
    }

    // Sign an invoice with reason and location, using the Windows key store.
    private static void signatureWithWindowsKeyStore() {
        PdfDocument pdfDocument = new PdfDocument("sample.pdf");
        SigningData signingData = SigningData.fromWindowsKeyStore("Key Alias");
        listAvailableAliases(signingData); // Prints the aliases available in the key store
        signingData.setFieldRectangle(new Rectangle2D.Float(300, 50, 275, 100));
        signingData.setReason("I approve this invoice.");
        signingData.setLocation("Camden");
        pdfDocument.signDocument(signingData, "sample_(signed_with_windows_key_store).pdf");
    }

    // Prints the aliases of the private key entries in the key store; errors are ignored.
    private static void listAvailableAliases(SigningData signingData) {
        System.out.println("Use one of the following aliases");
        // Any failure inside the try block is swallowed, including a null key store or one that
        // cannot enumerate its entries. In that case only the header line is printed.
        KeyStore keyStore = signingData.getKeyStore();
        try {
            Enumeration<String> e = keyStore.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                // Only private key entries are listed, because signing needs a private key;
                // entries that hold only a certificate are skipped.
                if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    System.out.println(alias);
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Runs the four examples backed by the PKCS#12 file, in order; each one writes its own output
     * file.
     */
    public static void main(String[] args) {
        standardSignature();
        signatureWithImageAndCustomFont();
        signatureWithImage();
        signatureWithText();
    }


}
