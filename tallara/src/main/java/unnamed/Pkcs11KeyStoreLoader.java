/*
 * Builds a SunPKCS11 provider for a native PKCS#11 library and opens the token behind it as a key
 * store, translating low-level failures into this module's own exceptions. createPkcs11Provider
 * must run first, since its provider is what loadPkcs11KeyStore hands to KeyStore.Builder. The PIN
 * is requested through the caller's CallbackHandler when the store is opened.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;
import com.tallara.core.keystore.KeyStoreTypeEnum;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;

import javax.security.auth.callback.CallbackHandler;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class Pkcs11KeyStoreLoader extends KeyStoreLoader {
    public static Provider createPkcs11Provider(String name, File library) {
        try {
            // The library path goes through this JVM-wide system property and is referenced by
            // name in the configuration, where the provider expands ${...} placeholders from
            // system properties.
            System.setProperty("com.tallara.core.pkcs11LibraryPath", library.getAbsolutePath());
            StringBuffer config = new StringBuffer("name=\"");
            config.append(name);
            config.append("\"\n");
            // For the name Token the text reads name="Token", then a line break, then library=
            // followed by the property placeholder.
            config.append("library=").append("${com.tallara.core.pkcs11LibraryPath}");
            // The leading "--" makes the provider read the configuration text itself, not a file.
            return new SunPKCS11().configure("--" + config);
        } catch (ProviderException e) {
            Throwable cause;
            // A nested ProviderException whose message starts with "slotListIndex is 0" is
            // reported as an inaccessible token; every other ProviderException is rethrown
            // unchanged.
            if ((cause = e.getCause()) instanceof ProviderException && cause.getMessage().startsWith("slotListIndex is 0")) {
                throw new TokenNotAccessibleException("Token is not accessible", e);
            } else {
                throw e;
            }
        }
    }

    public static KeyStore loadPkcs11KeyStore(CallbackHandler handler, Provider provider) {
        try {
            // The callback handler protection defers the PIN prompt to getKeyStore, which is where
            // a wrong or locked PIN shows up as a KeyStoreException.
            KeyStore.Builder builder = KeyStore.Builder.newInstance(KeyStoreTypeEnum.PKCS11.toString(), provider, new KeyStore.CallbackHandlerProtection(handler));
            return builder.getKeyStore();
        } catch (KeyStoreException e) {
            // Walks the cause chain up to the first PKCS#11, unsupported certificate or missing algorithm error
            Throwable cause;
            for(cause = e.getCause(); cause != null && !(cause instanceof PKCS11Exception) && !(cause instanceof UnsupportedCertificateException) && !(cause instanceof NoSuchAlgorithmException); cause = cause.getCause()) {
            }

            // Cause mapping: a missing algorithm means the token cannot be reached, an incorrect
            // PIN means a wrong password, and a locked PIN means a locked token. An unsupported
            // certificate is rethrown without the wrapper, and anything else, including no
            // matching cause, becomes the generic error.
            if (cause instanceof NoSuchAlgorithmException) {
                throw new TokenNotAccessibleException("Token is not accessible", e);
            } else {
                long errorCode;
                if (cause instanceof PKCS11Exception) {
                    if ((errorCode = ((PKCS11Exception)cause).getErrorCode()) == PKCS11Exception.CKR_PIN_INCORRECT) {
                        throw new WrongPasswordException("Wrong key store password for token", e);
                    }

                    // 164 is CKR_PIN_LOCKED
                    if (errorCode == 164L) {
                        throw new TokenLockedException("Token is locked", e);
                    }
                } else if (cause instanceof UnsupportedCertificateException) {
                    throw (UnsupportedCertificateException)cause;
                }

                throw new DigiRuntimeException("Failed to load token key store", e);
            }
        }
    }
}
