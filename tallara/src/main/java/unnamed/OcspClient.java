package unnamed;

import com.tallara.api.exception.DigiRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;

/**
 * Asks an OCSP responder for the status of the signer certificate and returns the encoded basic
 * response, which the signature carries.
 */
public final class OcspClient {
    private X509Certificate certificate;
    private X509Certificate issuer;
    private String url;

    /**
     * HTTP proxy the request goes through; null connects directly.
     */
    public Proxy proxy;

    public OcspClient(X509Certificate certificate, X509Certificate issuer, String url) {
        this.certificate = certificate;
        this.issuer = issuer;
        this.url = url;
    }

    /**
     * Returns the encoded basic response, not the outer OCSPResp. A non-successful responder
     * status throws DigiRuntimeException, and network failures surface as IOException.
     */
    public byte[] execute() throws IOException {
        try {
            OCSPReqGenerator generator = new OCSPReqGenerator();
            // The certificate id is hashed with the JDK's provider, as BouncyCastle's may not be
            // registered while signing.
            generator.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer,
                    certificate.getSerialNumber(), "SUN"));
            // The request holds a single certificate id and sets no request extensions, so it
            // carries no nonce.
            byte[] request = generator.generate().getEncoded();

            OCSPResp response = new OCSPResp(post(url, proxy, "application/ocsp-request", request, null));
            if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
                throw new DigiRuntimeException("OCSP responder " + url + " answered with status "
                        + response.getStatus());
            }
            // A successful response whose body is not a basic response fails this cast with
            // ClassCastException.
            return ((BasicOCSPResp) response.getResponseObject()).getEncoded();
        } catch (OCSPException e) {
            throw new DigiRuntimeException("Failed to get OCSP response from " + url, e);
        }
    }

    // Posts the body, through the proxy when one is given, and returns the answer's bytes
    static byte[] post(String url, Proxy proxy, String contentType, byte[] body, String authorization)
            throws IOException {
        URL address = new URL(url);
        // The cast holds only for http and https URLs; any other scheme fails here with
        // ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) (proxy != null
                ? address.openConnection(proxy) : address.openConnection());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        OutputStream output = connection.getOutputStream();
        output.write(body);
        output.close();
        // For an HTTP error status getInputStream throws IOException, so an error body is never
        // returned.
        return CrlFetcher.readResponse(connection);
    }
}
