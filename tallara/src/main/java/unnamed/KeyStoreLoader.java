/*
 * Opens Java key stores from a file or from the platform, and picks signing keys out of them.
 * Every store is created through createKeyStore, which keeps the BouncyCastle provider out of the
 * lookup, and is then loaded with the caller's password. findPrivateKeyEntry fetches one named
 * private key, while listSignerIdentities gathers every currently valid signing key as a sorted
 * list of SignerIdentity. Security and I/O failures come out as DigiRuntimeException, with
 * WrongPasswordException split off where the cause shows a bad password.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;
import com.tallara.core.keystore.KeyStoreTypeEnum;
import com.tallara.core.util.OSEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyStoreLoader {
    /**
     * Used only for the validity check in listSignerIdentities.
     */
    private CertificateUtils validator = new CertificateUtils();

    /**
     * A null password loads without integrity checking; a BadPaddingException or
     * UnrecoverableKeyException as cause is taken to mean a wrong password, every other failure
     * becomes a generic error.
     */
    public final KeyStore loadKeyStore(File file, KeyStoreTypeEnum type, String password) {
        KeyStore keyStore = null;
        FileInputStream stream = null;

        try {
            // The enum's string form is passed as the key store type name, so it must match a type
            // that some installed provider offers.
            keyStore = createKeyStore(type.toString(), null);
            char[] passwordChars;
            if (password != null) {
                passwordChars = password.toCharArray();
            } else {
                passwordChars = null;
            }

            stream = new FileInputStream(file);
            keyStore.load(stream, passwordChars);
            stream.close();
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new DigiRuntimeException("Failed to load key store from file " + file.getPath(), e);
        } catch (IOException e) {
            // For example, a missing file raises FileNotFoundException with no cause and ends up
            // as the generic error, not as a wrong password.
            if (e.getCause() instanceof BadPaddingException || e.getCause() instanceof UnrecoverableKeyException) {
                throw new WrongPasswordException("Wrong key store password for " + file.getPath(), e);
            } else {
                throw new DigiRuntimeException("Failed to load key store from file " + file.getPath(), e);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Nothing is read from a file: both stream and password are null, so the entries come from
     * whatever backs the chosen type in its provider.
     */
    public final KeyStore loadWindowsKeyStore(KeyStoreTypeEnum type) {
        KeyStore keyStore = null;

        try {
            keyStore = createKeyStore(type.toString(), null);
            keyStore.load(null, null);
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new DigiRuntimeException("Failed to load MS Windows key store", e);
        } catch (IOException e) {
            throw new DigiRuntimeException("Failed to load MS Windows key store", e);
        }
    }

    /**
     * Scans the aliases for one that equals the given alias, case-sensitively, and holds a private
     * key; if none matches, including when the alias is null, the result is null.
     */
    public final PrivateKeyEntry findPrivateKeyEntry(KeyStore keyStore, String alias, String password) {
        try {
            Enumeration aliases = keyStore.aliases();

            String currentAlias;
            do {
                if (!aliases.hasMoreElements()) {
                    return null;
                }

                currentAlias = (String)aliases.nextElement();
            } while(!currentAlias.equals(alias) || !keyStore.entryInstanceOf(currentAlias, PrivateKeyEntry.class));

            char[] passwordChars = password != null ? password.toCharArray() : null;
            // This password protects the entry itself and is separate from the store password; a
            // null password becomes a null char array inside the protection.
            return getPrivateKeyEntry(keyStore, currentAlias, new PasswordProtection(passwordChars));
        } catch (GeneralSecurityException e) {
            throw new DigiRuntimeException("Failed to load private key entries from keystore", e);
        }
    }

    // Collects the currently valid entries whose key may be used for signatures, sorted by expiry date
    public final List<SignerIdentity> listSignerIdentities(KeyStore keyStore, String password) {
        ArrayList identities = new ArrayList();

        try {
            Enumeration aliases = keyStore.aliases();

            while(true) {
                String alias;
                do {
                    if (!aliases.hasMoreElements()) {
                        // Sorting uses SignerIdentity.compareTo, so the identity that expires
                        // first ends up at index 0.
                        Collections.sort(identities);
                        return identities;
                    }

                    alias = (String)aliases.nextElement();
                } while(!keyStore.entryInstanceOf(alias, PrivateKeyEntry.class));

                char[] passwordChars;
                if (password != null) {
                    passwordChars = password.toCharArray();
                } else {
                    passwordChars = null;
                }

                PrivateKeyEntry entry;
                // The same password is tried for every entry; a null entry, which
                // getPrivateKeyEntry returns on Mac OS X for unsupported entries, is skipped.
                if ((entry = getPrivateKeyEntry(keyStore, alias, new PasswordProtection(passwordChars))) != null) {
                    X509Certificate certificate = (X509Certificate)entry.getCertificate();
                    // Validity is checked at the current time with no CRLs. A missing key usage
                    // extension is accepted; otherwise bit 0 (digitalSignature) or bit 1
                    // (nonRepudiation) must be set.
                    if (this.validator.checkValidity(certificate, Calendar.getInstance(), null) == CertificateUtils.ValidationStatus.OK && (certificate.getKeyUsage() == null || certificate.getKeyUsage()[0] || certificate.getKeyUsage()[1])) {
                        identities.add(new SignerIdentity(entry, keyStore, alias, password));
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new DigiRuntimeException("Failed to load private key entries from keystore", e);
        }
    }

    /**
     * Provider order is JVM-wide state, so while BouncyCastle is out, getInstance picks the first
     * other provider that supports the type. The finally block restores the provider even when no
     * provider has the type.
     */
    private static KeyStore createKeyStore(String type, String providerName) throws KeyStoreException, NoSuchProviderException {
        Provider bouncyCastle = null;

        try {
            // The BouncyCastle provider is removed while the key store is created and put back at position 2 afterwards
            bouncyCastle = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
            if (bouncyCastle != null) {
                Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            }

            return KeyStore.getInstance(type);
        } finally {
            if (bouncyCastle != null) {
                Security.insertProviderAt(bouncyCastle, 2);
            }

        }

    }

    // On Mac OS X an unsupported entry yields null instead of an exception
    private static PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore, String alias, PasswordProtection protection) throws GeneralSecurityException {
        try {
            // Callers check entryInstanceOf before calling, so the cast to PrivateKeyEntry holds
            // for the entries they pass.
            return (PrivateKeyEntry)keyStore.getEntry(alias, protection);
        } catch (UnsupportedOperationException e) {
            String osName = System.getProperty("os.name");
            // Only a Mac OS X name swallows the exception; on Windows, Linux or any other system
            // it is rethrown.
            if ((osName.startsWith("Windows") ? OSEnum.WINDOWS : (osName.startsWith("Mac OS X") ? OSEnum.MAC_OS_X : (osName.startsWith("Linux") ? OSEnum.LINUX : OSEnum.OTHER))) == OSEnum.MAC_OS_X) {
                return null;
            }

            throw e;
        }
    }
}
