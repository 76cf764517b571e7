/*
 * Signs with keys reached through a PKCS#11 token and through a Windows key store provider,
 * checking by common name that the expected entry signed. The token test uses run to shell out to
 * softhsm2-util and keytool, which create a token and import a key; it then looks the key up by
 * PIN with and without an alias. The Windows test registers the provider from stubs and sets its
 * file and password system properties to a new PKCS#12 file and PASSWORD.
 */
package com.tallara.api;

import static com.tallara.api.TestPki.PASSWORD;
import static com.tallara.api.TestPki.pdf;
import static com.tallara.api.TestPki.pkcs12;
import static com.tallara.api.TestPki.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.PdfPKCS7;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Test;

import stubs.WindowsKeyStoreProvider;
import unnamed.WrongPasswordException;

/**
 * A key on a SoftHSM2 token that the test makes (SOFTHSM2_CONF is set for the test JVM by the
 * build), and a key from the Windows store stand-in in stubs/.
 */
public class TokenAndWindowsStoreTest {
    private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * Signs a one-page PDF through SigningTest.sign, verifies it and returns the signer's common
     * name.
     */
    private static String signer(SigningData data) throws Exception {
        PdfPKCS7 pkcs7 = signature(SigningTest.sign(new PdfDocument(pdf(1, null, null)), data), null);
        return PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN");
    }

    private static void run(String... command) throws Exception {
        // Output goes to the test's console; a nonzero exit fails with the whole command as
        // message.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    @Test
    public void signsWithKeyOnPkcs11Token() throws Exception {
        File config = new File(System.getenv("SOFTHSM2_CONF"));
        config.getParentFile().mkdirs();
        // A fresh token directory each run, so the init below starts with no tokens.
        File tokens = Files.createTempDirectory(config.getParentFile().toPath(), "tokens").toFile();
        Files.writeString(config.toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
        // --free takes a free slot; 1234 is the user PIN used below and 5678 the security officer
        // PIN.
        run("softhsm2-util", "--init-token", "--free", "--label", "tallara", "--pin", "1234", "--so-pin", "5678");
        File provider = new File(config.getParentFile(), "pkcs11.cfg");
        // SunPKCS11 configuration naming the same library that SigningData is given.
        Files.writeString(provider.toPath(), "name = SoftHSM\nlibrary = " + LIBRARY + "\n");
        // Copies entry signer from a new PKCS#12 file onto the token as token-key; keytool
        // addresses the token with NONE as store and the user PIN as store password.
        run(System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-noprompt",
                "-srckeystore", pkcs12("signer", "Token Signer"), "-srcstoretype", "PKCS12",
                "-srcstorepass", PASSWORD, "-srcalias", "signer", "-destalias", "token-key",
                "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", "1234",
                "-addprovider", "SunPKCS11", "-providerArg", provider.getAbsolutePath());

        // The wrong PIN goes first: once logged in, the token stays so for this JVM.
        try {
            SigningData.fromPkcs11Token(LIBRARY, "4321");
            fail("wrong PIN");
        } catch (WrongPasswordException expected) {
        }
        assertEquals("Token Signer", signer(SigningData.fromPkcs11Token(LIBRARY, "token-key", "1234")));
        // The fresh token holds only the imported key, so the lookup without an alias has one
        // candidate.
        assertEquals("Token Signer", signer(SigningData.fromPkcs11Token(LIBRARY, "1234")));
    }

    @Test
    public void signsWithKeyFromWindowsStore() throws Exception {
        // Registered before the properties are set and before either lookup.
        Security.addProvider(new WindowsKeyStoreProvider());
        System.setProperty(WindowsKeyStoreProvider.FILE_PROPERTY, pkcs12("windows", "Windows Signer"));
        System.setProperty(WindowsKeyStoreProvider.PASSWORD_PROPERTY, PASSWORD);
        assertEquals("Windows Signer", signer(SigningData.fromWindowsKeyStore("windows")));
        // The file holds only the entry windows, and the lookup without an alias is expected to
        // find the same signer.
        assertEquals("Windows Signer", signer(SigningData.fromWindowsKeyStore()));
    }
}
