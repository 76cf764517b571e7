/*
 * Static helpers for signing code: they check a certificate against a date and a set of revocation
 * lists, open a key store file through KeyStoreLoader, and pick a readable signer name from a
 * certificate subject, with a localized fallback text from MessageBundle.
 */
package unnamed;

import com.tallara.core.keystore.KeyStoreTypeEnum;
import com.lowagie.text.pdf.PdfPKCS7;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;

public class CertificateUtils {
    public static enum ValidationStatus {
        OK,
        UNSUPPORTED_CRITICAL_EXTENSIONS,
        NOT_YET_VALID,
        EXPIRED,
        REVOKED,
        NOT_IDENTIFIED,
        INVALID_STATE;
    }

    /**
     * The date check runs before the revocation check, so a certificate that is both expired and
     * listed in a CRL reports EXPIRED. A null collection or null entries skip revocation, and this
     * method only returns OK, NOT_YET_VALID, EXPIRED or REVOKED.
     */
    public static ValidationStatus checkValidity(X509Certificate certificate, Calendar date, Collection<CRL> crls) {
        try {
            certificate.checkValidity(date.getTime());
        } catch (CertificateNotYetValidException e) {
            return ValidationStatus.NOT_YET_VALID;
        } catch (CertificateExpiredException e) {
            return ValidationStatus.EXPIRED;
        }

        if (crls != null) {
            for (CRL crl : crls) {
                if (crl != null && crl.isRevoked(certificate)) {
                    return ValidationStatus.REVOKED;
                }
            }
        }

        return ValidationStatus.OK;
    }

    public static KeyStore loadKeyStoreFile(String path, KeyStoreTypeEnum type, String password) {
        return (new KeyStoreLoader()).loadKeyStore(new File(path), type, password);
    }

    /**
     * Tries CN, then OU, then O, and returns the first that is not blank. For a subject with CN "
     * " and OU "Sales" the result is "Sales"; with all three blank it is the localized
     * unknown-signer text.
     */
    public static String getSubjectDisplayName(X509Certificate certificate) {
        PdfPKCS7.X509Name subjectFields = PdfPKCS7.getSubjectFields(certificate);
        if (!isBlank(subjectFields.getField("CN"))) {
            return subjectFields.getField("CN");
        } else if (!isBlank(subjectFields.getField("OU"))) {
            return subjectFields.getField("OU");
        } else {
            return !isBlank(subjectFields.getField("O")) ? subjectFields.getField("O") : MessageBundle.getMessage("tallaRa.service.signPdf.signatureField.unknown.msg");
        }
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
