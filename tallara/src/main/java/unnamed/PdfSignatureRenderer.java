package unnamed;

import com.tallara.api.SignatureAppearanceData;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPKCS7;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static unnamed.CertificateUtils.getSubjectDisplayName;
import static unnamed.CertificateUtils.isBlank;

/**
 * Provides methods for rendering signature content onto a PDF.
 */
public final class PdfSignatureRenderer {
    private TextFitter textFitter =
            new TextFitter();

    /**
     * Renders the signer's name, signature text or a signature field graphic onto the given {@link
     * com.lowagie.text.pdf.PdfContentByte}, within the given {@link com.lowagie.text.Rectangle}.
     *
     * @param pcb            the PdfContentByte onto which the signature will be rendered
     * @param pageRect       the Rectangle to which the signature must fit
     * @param signatureDate  the date of signing
     * @param signingConfig  the signing configuration object
     * @param sigPartData    information about the signature part to be rendered
     * @param fontLoader     a means for loading fonts
     *
     * @throws com.lowagie.text.DocumentException if writing of text fails
     * @throws java.io.IOException if access to font files or graphics fails
     *
     * @see unnamed.IFontLoader
     * @see com.tallara.api.SignatureRenderingModeEnum
     */
    void drawSignaturePart(
            PdfContentByte pcb, Rectangle pageRect, Calendar signatureDate, SigningConfig signingConfig,
            SignatureAppearanceData.SignaturePartData sigPartData, IFontLoader fontLoader)
            throws DocumentException, IOException {

        switch (sigPartData.getRenderingMode()) {
            case NAME: {
                // render only the signer's display name
                Font nameFont = fontLoader.loadFont(sigPartData.getFontFilepath());
                // Only the first chain entry is used as the signer; an empty chain throws here,
                // and a non-X509 entry fails the cast.
                X509Certificate signerCertificate = (X509Certificate) signingConfig.certificateChain[0];
                List<SingleSpacedParagraph> nameParagraphs = new ArrayList<SingleSpacedParagraph>();
                nameParagraphs.add(new SingleSpacedParagraph(getSubjectDisplayName(signerCertificate), nameFont));
                textFitter.fit(pcb, nameParagraphs, pageRect);
                break;
            }
            case GRAPHIC:
                // render the graphic into the allotted area, scaled to fit and centered
                if (!isBlank(sigPartData.getGraphicFilename())) {
                    Image sigFieldGraphic = Image.getInstance(sigPartData.getGraphicFilename());
                    // Wraps the loaded image in a second instance, so the scaling below acts on
                    // that instance.
                    sigFieldGraphic = Image.getInstance(sigFieldGraphic);
                    // Keeps the aspect ratio: a 200x100 graphic in a 100x100 area scales to
                    // 100x50.
                    sigFieldGraphic.scaleToFit(pageRect.getWidth(),
                            pageRect.getHeight());
                    float width = sigFieldGraphic.getScaledWidth();
                    float height = sigFieldGraphic.getScaledHeight();
                    // Centers the scaled image; with the 100x50 example in a rectangle at left 10,
                    // bottom 20, x = 10 + 0 = 10 and y = 20 + 25 = 45.
                    float x = pageRect.getLeft() +
                            (pageRect.getWidth() - width) / 2.0f;
                    float y = pageRect.getBottom() +
                            (pageRect.getHeight() - height) / 2.0f;
                    // The matrix holds no rotation or skew, so the image is drawn upright at its
                    // scaled size.
                    pcb.addImage(sigFieldGraphic, width, 0, 0, height, x, y);
                }
                break;
            case TEXT:
                // render the text into the allotted area, using appearance information to
                // derive display format
                Font fontToUse = fontLoader.loadFont(sigPartData.getFontFilepath());
                List<SingleSpacedParagraph> paragraphs = new ArrayList<SingleSpacedParagraph>();

                // Prepare signature field text content and formatting.
                SignatureAppearanceData appearance = signingConfig.appearanceData;
                SignatureInfo sigInfo = signingConfig.signatureInfo;
                X509Certificate certificate = (X509Certificate) signingConfig.certificateChain[0];
                boolean showLabels = appearance.isShowLabels();
                String digitallySignedBy = MessageBundle.getMessage(
                        "tallaRa.service.signPdf.signatureField.digitallySignedBy.msg");
                String dn = MessageBundle.getMessage(
                        "tallaRa.service.signPdf.signatureField.distinguishedName.msg");

                // * reason
                String reason = sigInfo.reason;
                // A blank reason adds no paragraph rather than an empty line.
                if (appearance.isShowReason() && !isBlank(reason)) {
                    paragraphs.add(new SingleSpacedParagraph(reason, fontToUse));
                }

                // * name
                if (appearance.isShowName()) {
                    String subjectDisplayName = getSubjectDisplayName(certificate);
                    StringBuilder nameText = new StringBuilder();
                    if (showLabels) {
                        nameText.append(digitallySignedBy).append(" ");
                    }
                    nameText.append(subjectDisplayName);

                    paragraphs.add(new SingleSpacedParagraph(nameText.toString(), fontToUse));
                }

                // * distinguished name
                if (appearance.isShowDistinguishedName()) {
                    StringBuffer dnBuf = new StringBuffer();
                    // Fields are appended in a fixed order (email, cn, ou, o, l, st, c) whatever
                    // their order in the certificate; blank fields are skipped.
                    PdfPKCS7.X509Name dnObj = PdfPKCS7.getSubjectFields(certificate);
                    if (!isBlank(dnObj.getField("E"))) {
                        dnBuf.append("email=").append(dnObj.getField("E")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("CN"))) {
                        dnBuf.append("cn=").append(dnObj.getField("CN")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("OU"))) {
                        dnBuf.append("ou=").append(dnObj.getField("OU")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("O"))) {
                        dnBuf.append("o=").append(dnObj.getField("O")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("L"))) {
                        dnBuf.append("l=").append(dnObj.getField("L")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("ST"))) {
                        dnBuf.append("st=").append(dnObj.getField("ST")).append(", ");
                    }
                    if (!isBlank(dnObj.getField("C"))) {
                        dnBuf.append("c=").append(dnObj.getField("C")).append(", ");
                    }

                    // Drops the trailing ", " left by the last field; the length check keeps a
                    // certificate with none of these fields from failing the delete.
                    if (dnBuf.length() > 0) {
                        dnBuf.delete(dnBuf.length() - 2, dnBuf.length());
                    }

                    String distinguishedName = dnBuf.toString();
                    StringBuilder dnText = new StringBuilder();
                    if (showLabels) {
                        dnText.append(dn).append(" ");
                    }
                    dnText.append(distinguishedName);

                    SingleSpacedParagraph dnTextParagraph =
                            new SingleSpacedParagraph(dnText.toString(), fontToUse);
                    // With the name shown just above, the DN line drops its spacing so the two
                    // read as one block.
                    if (appearance.isShowName()) {
                        dnTextParagraph.setSpacingBeforeDisabled(true);
                    }
                    paragraphs.add(dnTextParagraph);
                }

                // * location
                // * signature date
                String locationText = MessageBundle.getMessage(
                        "tallaRa.service.signPdf.signatureField.location.msg");
                String dateFormat = MessageBundle.getMessage(
                        "tallaRa.service.signPdf.signatureField.date.format");
                String dateText = MessageBundle.getMessage(
                        "tallaRa.service.signPdf.signatureField.date.msg");
                String location = sigInfo.location;
                // A blank location is treated as not shown, even when the appearance asks for it.
                boolean showLocation = appearance.isShowLocation() && !isBlank(location);
                // The pattern comes from the message bundle, so the date layout follows the active
                // locale's messages.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String date = sdf.format(signatureDate.getTime());
                boolean showDate = appearance.isShowDate();

                StringBuilder locationDatePar = new StringBuilder();
                if (showLocation) {
                    if (showLabels) {
                        locationDatePar.append(locationText).append(" ");
                    }
                    locationDatePar.append(location);
                    if (showDate) {
                        // The line break is added only when a date follows, so location alone has
                        // no trailing newline.
                        locationDatePar.append("\n");
                    }
                }
                if (showDate) {
                    if (showLabels) {
                        locationDatePar.append(dateText).append(" ");
                    }
                    locationDatePar.append(date);
                }
                // Both parts are hidden only when the builder stays empty, and then no paragraph
                // is added.
                if (locationDatePar.length() != 0) {
                    paragraphs.add(new SingleSpacedParagraph(locationDatePar.toString(), fontToUse));
                }

                // All paragraphs are fitted into the rectangle in one call, in the order reason,
                // name, DN, location/date.
                textFitter.fit(pcb, paragraphs, pageRect);
                break;
            // Any other rendering mode draws nothing.
            default:
                break;
        }
    }

    /**
     * Returns the rectangle to draw the text into, taking into account margins relative to the field size.
     *
     * @param signatureRect		the signature field rectangle on the PDF
     * @return	maximum rectangle for the signature text
     */
    Rectangle getInnerRectangle(Rectangle signatureRect) {
        float margins[] = computeMargins(signatureRect);
        // The Rectangle is built from corners, so the result is relative to the field's own
        // origin, not its page position; the last two values are the upper-right corner.
        return new Rectangle(margins[0], margins[1], signatureRect.getWidth() - margins[2],
                signatureRect.getHeight() - margins[3]);
    }

    /**
     * Returns an array with 4 values for the margins: left, bottom, right, and top.
     *
     * @param signatureRect		the signature field rectangle on the pdf
     * @return the margins
     */
    static float[] computeMargins(Rectangle signatureRect) {
        // Margins are proportional: for a 200x100 field they are 4 left and right, 6.5 bottom and
        // 3.5 top, leaving slightly more room below than above.
        return new float[] { signatureRect.getWidth() * 0.02f, signatureRect.getHeight() * 0.065f,
                signatureRect.getWidth() * 0.02f,
                signatureRect.getHeight() * 0.035f };
    }
}
