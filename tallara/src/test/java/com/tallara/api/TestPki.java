/*
 * Builds the fixtures the signing tests use: RSA key pairs, X.509 certificates with chosen
 * validity and extensions, key stores saved to temporary files, and small PDFs that may be
 * encrypted or carry an empty signature field. signature reopens a signed PDF and asserts that its
 * last signature verifies. appearance walks a field's normal appearance stream and its nested form
 * XObjects into an Appearance of text, font names, raw operators and image placements. Every store
 * and key entry shares PASSWORD, and the serial counter is the only mutable state.
 */
package com.tallara.api;

import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.SimpleTextExtractingPdfContentStreamProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes the keys, certificates, key stores and PDFs that the tests sign, and reads the signed
 * PDFs back with iText.
 */
final class TestPki {
    /**
     * Serves as both the store password and every key entry's password, so any store made here
     * opens and unlocks with this one value.
     */
    static final String PASSWORD = "store-pass";
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    /**
     * Starts at the current time and is incremented before each certificate, so certificates made
     * in one run get distinct serial numbers.
     */
    private static long serial = System.currentTimeMillis();

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate valid from fromDays to toDays around now; a null issuer makes it self-signed. */
    static X509Certificate certificate(String cn, PublicKey key, X509Certificate issuer, PrivateKey signingKey,
            int fromDays, int toDays, Consumer<X509V3CertificateGenerator> extensions) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Organisation, locality and country are fixed; only the common name varies, and the tests
        // tell certificates apart by it.
        X500Principal subject = new X500Principal("CN=" + cn + ", O=TallaRa Tests, L=Camden, C=GB");
        generator.setSerialNumber(BigInteger.valueOf(++serial));
        generator.setSubjectDN(subject);
        // signingKey is what signs, so an issued certificate's chain checks only when it is the
        // issuer's private key.
        generator.setIssuerDN(issuer != null ? issuer.getSubjectX500Principal() : subject);
        long now = System.currentTimeMillis();
        // fromDays and toDays are day offsets from now, widened to long by DAY before multiplying;
        // -30 and -1 give a certificate that ran out yesterday.
        generator.setNotBefore(new Date(now + fromDays * DAY));
        generator.setNotAfter(new Date(now + toDays * DAY));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        // Extensions must be added before generate, where they are signed into the certificate.
        if (extensions != null) {
            extensions.accept(generator);
        }
        return generator.generate(signingKey);
    }

    static X509Certificate selfSigned(String cn, KeyPair pair) throws Exception {
        // Valid from yesterday for 3650 days, so it is current whenever the tests run.
        return certificate(cn, pair.getPublic(), null, pair.getPrivate(), -1, 3650, null);
    }

    /** A key store of the type holding, for each alias, a key and its chain: alias, key, chain, ... */
    static KeyStore keyStore(String type, Object... entries) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        // Loading with nulls initialises an empty store, which KeyStore requires before any entry
        // is set.
        keyStore.load(null, null);
        // Entries come in triples of alias, private key and chain; a length that is not a multiple
        // of three runs past the array and throws, and a repeated alias replaces the earlier
        // entry.
        for (int i = 0; i < entries.length; i += 3) {
            keyStore.setKeyEntry((String) entries[i], (PrivateKey) entries[i + 1], PASSWORD.toCharArray(),
                    (Certificate[]) entries[i + 2]);
        }
        return keyStore;
    }

    static String save(KeyStore keyStore) throws Exception {
        // The suffix is the store type in lower case, such as .pkcs12 or .jks.
        File file = File.createTempFile("tallara-test", "." + keyStore.getType().toLowerCase());
        // Removed only when the JVM exits, since callers pass the path on to SigningData after
        // this returns.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return file.getPath();
    }

    /** A PKCS#12 file with one self-signed key under the alias. */
    static String pkcs12(String alias, String cn) throws Exception {
        // A new key pair per call, so every file holds a different key.
        KeyPair pair = keyPair();
        return save(keyStore("PKCS12", alias, pair.getPrivate(), new Certificate[] {selfSigned(cn, pair)}));
    }

    /** A PDF of the pages, with an empty signature field on the last page, encrypted under the owner password when given. */
    static byte[] pdf(int pages, String emptyFieldName, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        if (password != null) {
            // The user password is fixed and the given one becomes the owner password; encryption
            // has to be set before open.
            writer.setEncryption("reader".getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING,
                    PdfWriter.STANDARD_ENCRYPTION_128);
        }
        document.open();
        for (int page = 1; page <= pages; page++) {
            // newPage on a still-empty page adds nothing, so the loop yields exactly pages pages,
            // each with one paragraph.
            document.newPage();
            document.add(new Paragraph("Page " + page));
        }
        // Added after the loop, the field lands on the current, last page, on a 300 by 100 point
        // widget.
        if (emptyFieldName != null) {
            PdfFormField field = PdfFormField.createSignature(writer);
            field.setWidget(new Rectangle(100, 100, 400, 200), null);
            field.setFlags(PdfAnnotation.FLAGS_PRINT);
            field.setFieldName(emptyFieldName);
            writer.addAnnotation(field);
        }
        document.close();
        return out.toByteArray();
    }

    /** The last signature of the PDF, which must verify. */
    static PdfPKCS7 signature(byte[] pdf, String password) throws Exception {
        // A null password opens an unencrypted PDF.
        AcroFields fields = new PdfReader(pdf, password != null ? password.getBytes() : null).getAcroFields();
        List<?> names = fields.getSignatureNames();
        // Takes the last name the reader lists; with no signature at all the index is -1 and this
        // throws.
        PdfPKCS7 pkcs7 = fields.verifySignature((String) names.get(names.size() - 1));
        assertTrue("signature verifies", pkcs7.verify());
        return pkcs7;
    }

    /** What the appearance of a signature field draws: its text, fonts, operators, and where each image lies. */
    static final class Appearance {
        final StringBuilder text = new StringBuilder();
        final StringBuilder fonts = new StringBuilder();
        final StringBuilder content = new StringBuilder();
        /**
         * Each image as x, y, width and height taken from its placement matrix.
         */
        final List<float[]> images = new ArrayList<float[]>();

        String text() {
            // Collapses runs of whitespace, including the separators collect adds, into single
            // spaces.
            return text.toString().replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * Matches an unrotated, unskewed placement a 0 0 d e f cm followed by Do; groups 1 and 2 are
     * the scale, 3 and 4 the offset, 5 the XObject name with its slash, and placements with other
     * matrices are not recorded.
     */
    private static final Pattern IMAGE = Pattern.compile(
            "([-\\d.]+) 0 0 ([-\\d.]+) ([-\\d.]+) ([-\\d.]+) cm\\s*(/\\S+) Do");

    static Appearance appearance(byte[] pdf, String fieldName) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        // Only the first widget of the field is read, and its normal appearance is the stream
        // walked.
        PdfDictionary widget = reader.getAcroFields().getFieldItem(fieldName).getWidget(0);
        Appearance appearance = new Appearance();
        collect((PRStream) PdfReader.getPdfObject(widget.getAsDict(PdfName.AP).get(PdfName.N)), appearance);
        return appearance;
    }

    // Walks the form XObjects of the appearance, the signature's layers among them
    private static void collect(PRStream form, Appearance appearance) throws Exception {
        // Text is extracted with the form's own resources, so fonts defined there resolve.
        byte[] content = PdfReader.getStreamBytes(form);
        PdfDictionary resources = form.getAsDict(PdfName.RESOURCES);
        SimpleTextExtractingPdfContentStreamProcessor extractor = new SimpleTextExtractingPdfContentStreamProcessor();
        extractor.processContent(content, resources);
        appearance.text.append(extractor.getResultantText()).append(' ');
        String operators = new String(content, StandardCharsets.ISO_8859_1);
        appearance.content.append(operators).append('\n');
        PdfDictionary fonts = resources != null ? resources.getAsDict(PdfName.FONT) : null;
        // A form without resources or fonts adds no font names.
        for (Object key : fonts != null ? fonts.getKeys() : new ArrayList<Object>()) {
            appearance.fonts.append(((PdfDictionary) PdfReader.getPdfObject(fonts.get((PdfName) key)))
                    .get(PdfName.BASEFONT)).append(' ');
        }
        PdfDictionary xObjects = resources != null ? resources.getAsDict(PdfName.XOBJECT) : null;
        // With no XObjects there are neither images nor nested forms to visit.
        if (xObjects == null) {
            return;
        }
        // Each matched name is looked up without its slash and kept only if it is an image, so 120
        // 0 0 60 10 20 cm /Im1 Do gives {10, 20, 120, 60}.
        Matcher matcher = IMAGE.matcher(operators);
        while (matcher.find()) {
            PdfObject xObject = PdfReader.getPdfObject(xObjects.get(new PdfName(matcher.group(5).substring(1))));
            if (PdfName.IMAGE.equals(((PdfDictionary) xObject).get(PdfName.SUBTYPE))) {
                appearance.images.add(new float[] {Float.parseFloat(matcher.group(3)),
                        Float.parseFloat(matcher.group(4)), Float.parseFloat(matcher.group(1)),
                        Float.parseFloat(matcher.group(2))});
            }
        }
        // Every form XObject in the resources is then walked recursively, depth first in key
        // order, whether or not this content draws it, appending to the same Appearance.
        for (Object key : xObjects.getKeys()) {
            PdfObject xObject = PdfReader.getPdfObject(xObjects.get((PdfName) key));
            if (xObject instanceof PRStream && PdfName.FORM.equals(((PRStream) xObject).get(PdfName.SUBTYPE))) {
                collect((PRStream) xObject, appearance);
            }
        }
    }
}
