/*
 * Wraps one private key entry so that signer choices can be sorted by their certificate; only the
 * entry is kept, and the certificate is read from it on each comparison.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;

public final class SignerIdentity implements Comparable {
    private PrivateKeyEntry entry;

    public SignerIdentity(PrivateKeyEntry entry, KeyStore keyStore, String alias, String password) {
        this.entry = entry;
    }

    public final PrivateKeyEntry getEntry() {
        return this.entry;
    }

    private X509Certificate getCertificate() {
        return (X509Certificate)this.getEntry().getCertificate();
    }

    // Orders by expiry date, then by serial number
    public final int compareTo(Object object) {
        // A non-null argument of another type fails this cast with ClassCastException; a null
        // argument sorts before this one.
        SignerIdentity other = (SignerIdentity)object;
        if (other == null) {
            return 1;
        } else {
            X509Certificate certificate = this.getCertificate();
            X509Certificate otherCertificate = other.getCertificate();
            int result;
            if ((result = certificate.getNotAfter().compareTo(otherCertificate.getNotAfter())) != 0) {
                return result;
            } else {
                // Example: two certificates expiring at the same moment with serials 5 and 9
                // compare negative, so serial 5 comes first.
                return certificate.getSerialNumber().compareTo(otherCertificate.getSerialNumber());
            }
        }
    }
}
