package stubs;

/*
 * Stand-in for the Windows certificate store ("Windows-MY", which only Windows has), for tests and
 * trials elsewhere: a JCA provider whose KeyStore of type "Windows-MY" serves, on load(null, null),
 * the entries of the PKCS#12 file named by the system property stubs.windows.keystore.file, opened
 * with the password in stubs.windows.keystore.password. Like the Windows store it gives its
 * private keys without a per-entry password. Register it with
 * Security.addProvider(new stubs.WindowsKeyStoreProvider()) or a security.provider.N line.
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsKeyStoreProvider extends Provider {
    public static final String FILE_PROPERTY = "stubs.windows.keystore.file";
    public static final String PASSWORD_PROPERTY = "stubs.windows.keystore.password";

    public WindowsKeyStoreProvider() {
        super("WindowsStoreStub", "1.0", "Stand-in for the Windows-MY key store, backed by a PKCS#12 file");
        put("KeyStore.Windows-MY", Spi.class.getName());
    }

    public static final class Spi extends KeyStoreSpi {
        private KeyStore store;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException {
            password = System.getProperty(PASSWORD_PROPERTY, "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty(FILE_PROPERTY))) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (GeneralSecurityException e) {
                throw new IOException("Failed to read " + System.getProperty(FILE_PROPERTY), e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            return call(() -> store.getKey(alias, password));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return call(() -> store.getCertificateAlias(certificate));
        }

        // The stand-in only reads; the library never writes to the Windows store.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            // The JDK's Windows-MY store adds and deletes entries in the Windows store itself;
            // this stub throws for every write instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        private interface StoreCall<T> {
            T call() throws GeneralSecurityException;
        }

        // The PKCS#12 store is loaded and its entries open with its password, so no failure is expected
        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.call();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
