/*
 * Downloads and parses the certificate revocation lists named in the CRL distribution points of a
 * set of certificates. The first call to getCrls or getLastCrlSize collects http URLs from every
 * X509Certificate, fetches each one over a URLConnection and parses the body as an X.509 CRL. The
 * results are kept, so later calls do no network work. Any failure is rethrown as
 * CrlRetrievalException and leaves the CRL set unset, so the next call tries again.
 */
package unnamed;

import com.tallara.api.exception.CrlRetrievalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public final class CrlFetcher {
    private Certificate[] certificates;
    /**
     * Null until a fetch has completed without error; this null state is what makes both getters
     * start a fetch.
     */
    private Set<CRL> crls;
    /**
     * Byte length of the last response read, which with a HashSet of URLs is the last one in that
     * set's iteration order, not a total.
     */
    private int lastCrlSize;
    /**
     * Once collected, this set is reused by later attempts, so a retry after a failed download
     * skips parsing the certificates again.
     */
    private Set<String> crlUrls;

    public CrlFetcher(Certificate[] certificates) {
        this.certificates = certificates;
    }

    public final Set<CRL> getCrls() {
        if (this.crls == null) {
            this.fetchCrls();
        }

        return this.crls;
    }

    public final int getLastCrlSize() {
        if (this.crls == null) {
            this.fetchCrls();
        }

        return this.lastCrlSize;
    }

    private void fetchCrls() {
        try {
            if (this.crlUrls == null) {
                Set<String> urls = new HashSet<>();

                // Non-X.509 certificates are skipped, and duplicate URLs across certificates
                // collapse in the set, so each URL is downloaded once.
                for (Certificate certificate : this.certificates) {
                    if (certificate instanceof X509Certificate) {
                        urls.addAll(this.collectCrlUrls((X509Certificate)certificate));
                    }
                }

                this.crlUrls = urls;
            }

            Set<CRL> result = new HashSet<>();

            for (String url : this.crlUrls) {
                URLConnection connection = (new URL(url)).openConnection();
                byte[] data = readResponse(connection);
                this.lastCrlSize = data.length;
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                // A body that is not a valid X.509 CRL throws here and ends the whole fetch.
                CRL crl = CertificateFactory.getInstance("X.509").generateCRL(stream);

                if (!result.contains(crl)) {
                    result.add(crl);
                }
            }

            // Assigned only after every download has succeeded, so callers never see a partial
            // set.
            this.crls = result;
        } catch (Exception e) {
            throw new CrlRetrievalException("Failed to load crls", e);
        }
    }

    // Takes the first http URL of every CRL distribution point of the certificate
    private Set<String> collectCrlUrls(X509Certificate certificate) throws IOException {
        HashSet<String> urls = new HashSet<>();
        byte[] extensionValue;
        CRLDistPoint distPoint;
        // The extension value arrives wrapped in an OCTET STRING and is unwrapped before being
        // read as a CRLDistPoint; a certificate without the extension yields an empty set.
        if ((extensionValue = certificate.getExtensionValue(X509Extensions.CRLDistributionPoints.getId())) != null && (distPoint = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue))) != null) {
            for (DistributionPoint point : distPoint.getDistributionPoints()) {
                DistributionPointName pointName = point.getDistributionPoint();
                GeneralNames generalNames;
                GeneralName[] names;
                if ((generalNames = (GeneralNames)pointName.getName()) != null && (names = generalNames.getNames()) != null) {
                    for (GeneralName name : names) {
                        String url;
                        // Only URI-type general names are considered, and the prefix test accepts
                        // https as well as http.
                        if (name.getTagNo() == GeneralName.uniformResourceIdentifier && (url = ((DERString)name.getName()).getString()) != null && url.startsWith("http")) {
                            urls.add(url);
                            break;
                        }
                    }
                }
            }
        }

        return urls;
    }

    /**
     * Reads the whole response body into memory and returns it as bytes; an empty body gives an
     * empty array.
     */
    static byte[] readResponse(URLConnection connection) throws IOException {
        InputStream input = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads to end of stream in 16 KB blocks; the stream is closed even if a read throws.
        byte[] buffer = new byte[16384];

        int read;
        try {
            while((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }
}
