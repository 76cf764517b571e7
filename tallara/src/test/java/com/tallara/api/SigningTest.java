/*
 * Signs small generated PDFs through PdfDocument and SigningData, then reads each signature back
 * with iText and verifies it. Each test builds its keys and PDFs through TestPki and signs with
 * the sign helper or with the path-based signDocument overload. It then asserts on the signer's
 * common name, the signature's fields, the field that signDocument returns or the error raised.
 * Two tests also count files with a set prefix in the temp directory before and after signing, and
 * expect the count to be unchanged.
 */
package com.tallara.api;

import static com.tallara.api.TestPki.PASSWORD;
import static com.tallara.api.TestPki.certificate;
import static com.tallara.api.TestPki.keyPair;
import static com.tallara.api.TestPki.keyStore;
import static com.tallara.api.TestPki.pdf;
import static com.tallara.api.TestPki.pkcs12;
import static com.tallara.api.TestPki.save;
import static com.tallara.api.TestPki.selfSigned;
import static com.tallara.api.TestPki.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.tallara.api.exception.DigiRuntimeException;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.Test;

import unnamed.WrongPasswordException;

public class SigningTest {

    /**
     * Signs into an in-memory buffer and returns its bytes, so tests need no output file;
     * TokenAndWindowsStoreTest uses it too.
     */
    static byte[] sign(PdfDocument document, SigningData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.signDocument(data, out);
        return out.toByteArray();
    }

    @Test
    public void signsWithPkcs12KeyByAlias() throws Exception {
        // Round trip through real files, driving the constructor that takes an input path and the
        // signDocument overload that writes to an output path.
        File input = File.createTempFile("tallara-test", ".pdf");
        File output = File.createTempFile("tallara-test", ".pdf");
        Files.write(input.toPath(), pdf(1, null, null));
        SigningData data = SigningData.fromPkcs12File(pkcs12("signer", "Pkcs12 Signer"), PASSWORD, "signer");
        data.setReason("Approved");
        data.setLocation("Camden");

        new PdfDocument(input.getPath()).signDocument(data, output.getPath());

        PdfPKCS7 pkcs7 = signature(Files.readAllBytes(output.toPath()), null);
        assertEquals("Pkcs12 Signer", PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
        assertEquals("Approved", pkcs7.getReason());
        assertEquals("Camden", pkcs7.getLocation());
        // The hash algorithm is never set on data, so SHA256 is the result the test expects when
        // none is chosen.
        assertEquals("SHA256", pkcs7.getHashAlgorithm());
    }

    @Test
    public void withoutAliasTakesSoonestExpiringValidSigningKey() throws Exception {
        // All four entries share one key pair, so only the common name of the chosen certificate
        // shows which entry was used.
        KeyPair pair = keyPair();
        // Valid from 30 days ago until yesterday, so already expired; the others started a day ago
        // and end in 2, 300 and 30 days.
        Certificate expired = certificate("Expired", pair.getPublic(), null, pair.getPrivate(), -30, -1, null);
        Certificate encipherOnly = certificate("Encipher", pair.getPublic(), null, pair.getPrivate(), -1, 2,
                g -> g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment)));
        Certificate later = certificate("Later", pair.getPublic(), null, pair.getPrivate(), -1, 300, null);
        Certificate sooner = certificate("Sooner", pair.getPublic(), null, pair.getPrivate(), -1, 30,
                g -> g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation)));
        // Entry b would expire first of the current ones but allows only key encipherment, so
        // expecting d shows that such a key is passed over and that, of c and d, the one ending
        // sooner is taken.
        KeyStore store = keyStore("PKCS12", "a", pair.getPrivate(), new Certificate[] {expired},
                "b", pair.getPrivate(), new Certificate[] {encipherOnly},
                "c", pair.getPrivate(), new Certificate[] {later},
                "d", pair.getPrivate(), new Certificate[] {sooner});

        SigningData data = SigningData.fromPkcs12File(save(store), PASSWORD);
        PdfPKCS7 pkcs7 = signature(sign(new PdfDocument(pdf(1, null, null)), data), null);
        assertEquals("Sooner", PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));

        // With only the expired entry left, no key qualifies, and the DigiRuntimeException message
        // is checked.
        KeyStore none = keyStore("PKCS12", "a", pair.getPrivate(), new Certificate[] {expired});
        try {
            sign(new PdfDocument(pdf(1, null, null)), SigningData.fromPkcs12File(save(none), PASSWORD));
            fail("no valid key");
        } catch (DigiRuntimeException e) {
            assertEquals("Failed to find a valid private key entriy in key store", e.getMessage());
        }
    }

    @Test
    public void signsWithJksFileAndCallersKeyStore() throws Exception {
        KeyPair pair = keyPair();
        // The entry password is the store password, because TestPki.keyStore sets every entry
        // under PASSWORD; fromKeyStore below unlocks the key with that one value.
        KeyStore jks = keyStore("JKS", "jks", pair.getPrivate(), new Certificate[] {selfSigned("Jks Signer", pair)});
        PdfPKCS7 fromFile = signature(sign(new PdfDocument(pdf(1, null, null)),
                SigningData.fromJksFile(save(jks), PASSWORD, "jks", null)), null);
        assertEquals("Jks Signer", PdfPKCS7.getSubjectFields(fromFile.getSigningCertificate()).getField("CN"));

        // The same in-memory store is passed directly, with no file involved.
        PdfPKCS7 fromStore = signature(sign(new PdfDocument(pdf(1, null, null)),
                SigningData.fromKeyStore(jks, "jks", PASSWORD)), null);
        assertEquals("Jks Signer", PdfPKCS7.getSubjectFields(fromStore.getSigningCertificate()).getField("CN"));
    }

    @Test
    public void readsEveryKindOfInput() throws Exception {
        SigningData data = SigningData.fromPkcs12File(pkcs12("signer", "Input Signer"), PASSWORD, "signer");
        File file = File.createTempFile("tallara-test", ".pdf");
        Files.write(file.toPath(), pdf(1, null, null));
        // One document per constructor, namely File, path string, byte array, input stream and
        // URL, all over the same bytes.
        PdfDocument[] documents = {new PdfDocument(file), new PdfDocument(file.getPath()),
                new PdfDocument(Files.readAllBytes(file.toPath())),
                new PdfDocument(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))),
                new PdfDocument(file.toURI().toURL())};
        // Counted after the documents are built, so only files created while signing could change
        // it.
        int temporaryFiles = temporaryFiles();
        for (PdfDocument document : documents) {
            signature(sign(document, data), null);
        }
        assertEquals(temporaryFiles, temporaryFiles());
    }

    /**
     * Counts the temp directory entries whose names start with the prefix; equal counts before and
     * after signing mean none was left there.
     */
    private static int temporaryFiles() {
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("tallaRaTempFile")).length;
    }

    @Test
    public void signsWhenSignatureOutgrowsReservedSpaceByOneByte() throws Exception {
        KeyPair pair = keyPair();
        // The base length comes from a 1000-byte extension; growing the extension by 15001 minus
        // that length grows the signature by the same amount, so a base of 2400 gives a 13601-byte
        // extension, and the assertion checks that it lands on exactly 15001.
        int length = signatureLength(sign(new PdfDocument(pdf(1, null, null)), signerWithExtension(pair, 1000)));
        // the first pass reserves 15000 bytes, one byte less than this signature needs
        byte[] signed = sign(new PdfDocument(pdf(1, null, null)), signerWithExtension(pair, 1000 + 15001 - length));
        assertEquals(15001, signatureLength(signed));
        // Verifying shows the signature was embedded whole although it outgrew the first
        // reservation.
        signature(signed, null);
    }

    /**
     * Pads the certificate with a non-critical extension of zero bytes, so the embedded signature
     * grows with extensionSize while the key stays the same.
     */
    private static SigningData signerWithExtension(KeyPair pair, int extensionSize) throws Exception {
        Certificate certificate = certificate("Large Signer", pair.getPublic(), null, pair.getPrivate(), -1, 30,
                g -> g.addExtension("1.2.3.4", false, new DEROctetString(new byte[extensionSize])));
        return SigningData.fromKeyStore(keyStore("PKCS12", "large", pair.getPrivate(), new Certificate[] {certificate}),
                "large", PASSWORD);
    }

    /**
     * Reads the Contents of the first signature and measures only the DER encoding of its first
     * ASN.1 object, so any filler after it in the reserved space is not counted.
     */
    private static int signatureLength(byte[] pdf) throws Exception {
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        byte[] contents = fields.getSignatureDictionary((String) fields.getSignatureNames().get(0))
                .getAsString(PdfName.CONTENTS).getOriginalBytes();
        return new ASN1InputStream(contents).readObject().getDEREncoded().length;
    }

    @Test
    public void signsPasswordProtectedPdf() throws Exception {
        // Encrypted under owner password doc-pass, which setPassword hands to the document before
        // signing.
        PdfDocument document = new PdfDocument(pdf(1, null, "doc-pass"));
        document.setPassword("doc-pass");
        byte[] signed = sign(document, SigningData.fromPkcs12File(pkcs12("signer", "Enc Signer"), PASSWORD, "signer"));
        // The signed output must stay encrypted and still open with the same password.
        assertTrue(new PdfReader(signed, "doc-pass".getBytes()).isEncrypted());
        signature(signed, "doc-pass");
    }

    @Test
    public void signsInvisiblyIntoNamedFieldAndOnChosenPage() throws Exception {
        String keys = pkcs12("signer", "Field Signer");
        // With no field name, rectangle or page set, the signature goes into a generated field,
        // and the reported page number is 0.
        SignatureFieldData invisible = new PdfDocument(pdf(1, null, null))
                .signDocument(SigningData.fromPkcs12File(keys, PASSWORD, "signer"), new ByteArrayOutputStream());
        assertNotNull(invisible.getName());
        assertEquals(0, invisible.getPageNumber());

        SigningData named = SigningData.fromPkcs12File(keys, PASSWORD, "signer");
        named.setFieldName("approval");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-page PDF holds the empty field approval on its last page, and signing must fill
        // that field.
        SignatureFieldData field = new PdfDocument(pdf(2, "approval", null)).signDocument(named, out);
        assertEquals("approval", field.getName());
        // The field lies on the second page yet is reported as 1, so page numbers here count from
        // zero.
        assertEquals(1, field.getPageNumber());
        signature(out.toByteArray(), null);

        SigningData onPage = SigningData.fromPkcs12File(keys, PASSWORD, "signer");
        // Rectangle2D takes x, y, width and height.
        onPage.setFieldRectangle(new Rectangle2D.Float(100, 100, 200, 80));
        onPage.setPageNumber(1);
        out = new ByteArrayOutputStream();
        SignatureFieldData placed = new PdfDocument(pdf(3, null, null)).signDocument(onPage, out);
        assertEquals(1, placed.getPageNumber());
        // getFieldPositions puts the 1-based page first, so 2 confirms that page number 1 set on
        // SigningData means the second of the three pages.
        assertEquals(2f, new PdfReader(out.toByteArray()).getAcroFields().getFieldPositions(placed.getName())[0], 0f);
    }

    @Test
    public void certifiesWithChosenHashAlgorithm() throws Exception {
        SigningData data = SigningData.fromPkcs12File(pkcs12("signer", "Cert Signer"), PASSWORD, "signer");
        // The level is read back through the reader, and the hash through the verified signature.
        data.setCertificationLevel(CertificationLevelEnum.CERTIFIED_FORM_FILLING);
        data.setHashAlgorithm(HashAlgorithmEnum.SHA512);
        byte[] signed = sign(new PdfDocument(pdf(1, null, null)), data);
        assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING, new PdfReader(signed).getCertificationLevel());
        assertEquals("SHA512", signature(signed, null).getHashAlgorithm());
    }

    @Test
    public void reportsWrongPasswordAndUnknownAlias() throws Exception {
        String keys = pkcs12("signer", "Error Signer");
        try {
            // A wrong store password is raised by the factory itself, before any signing.
            SigningData.fromPkcs12File(keys, "wrong", "signer");
            fail("wrong PKCS#12 password");
        } catch (WrongPasswordException expected) {
        }
        KeyPair pair = keyPair();
        String jks = save(keyStore("JKS", "jks", pair.getPrivate(), new Certificate[] {selfSigned("Jks", pair)}));
        try {
            SigningData.fromJksFile(jks, "wrong", "jks", null);
            fail("wrong JKS password");
        } catch (WrongPasswordException expected) {
        }
        // An unknown alias raises DigiRuntimeException naming the alias, and the count around it
        // checks that the failed attempt leaves no temporary file.
        int temporaryFiles = temporaryFiles();
        try {
            sign(new PdfDocument(pdf(1, null, null)), SigningData.fromPkcs12File(keys, PASSWORD, "missing"));
            fail("unknown alias");
        } catch (DigiRuntimeException e) {
            assertEquals("Failed to find private key entriy with alias missing", e.getMessage());
        }
        assertEquals(temporaryFiles, temporaryFiles());
    }
}
