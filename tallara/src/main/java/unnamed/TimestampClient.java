/*
 * Builds an RFC 3161 request for the imprint iText hands in, asking for the TSA certificate and,
 * if set, a policy. It posts the request through OcspClient.post, with Basic credentials and a
 * proxy when given. It checks the reply against the request and returns the encoded token. Call
 * setProxy and setPolicyOid before signing for them to take effect, and expect transport and
 * protocol failures as DigiRuntimeException.
 */
package unnamed;

import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;
import com.tallara.api.exception.DigiRuntimeException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Gets an RFC 3161 time stamp token for the signature from a time stamp authority over HTTP.
 */
public final class TimestampClient implements TSAClient {
    private String url;
    private String account;
    private String password;
    private Proxy proxy;
    private String policyOid;

    public TimestampClient(String url, String account, String password) {
        this.url = url;
        this.account = account;
        this.password = password;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Sets the policy OID that the request asks the time stamp authority to stamp under.
     */
    public void setPolicyOid(String policyOid) {
        this.policyOid = policyOid;
    }

    public int getTokenSizeEstimate() {
        // A fixed estimate that iText uses to size the space for the token, whatever the TSA or
        // its certificate chain returns.
        return 4096;
    }

    // iText hands in the SHA-1 digest of the signature value as the imprint
    public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the token, so the stamp can be checked from
        // the signature alone.
        generator.setCertReq(true);
        if (policyOid != null) {
            generator.setReqPolicy(policyOid);
        }
        // The current time in milliseconds is the nonce, which validate later requires the reply
        // to echo.
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA1, imprint,
                BigInteger.valueOf(System.currentTimeMillis()));

        String authorization = null;
        // Credentials go only with a non-blank account, and a null password becomes empty, so
        // account "a" without a password is encoded from "a:".
        if (!CertificateUtils.isBlank(account)) {
            String credentials = account + ":" + (password != null ? password : "");
            authorization = "Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8));
        }
        try {
            TimeStampResponse response = new TimeStampResponse(OcspClient.post(url, proxy,
                    "application/timestamp-query", request.getEncoded(), authorization));
            // Checks status, nonce, imprint and policy against the request.
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            // A response that carries no token is reported together with the TSA's status text.
            if (token == null) {
                throw new DigiRuntimeException("Time stamp authority " + url + " gave no token: "
                        + response.getStatusString());
            }
            return token.getEncoded();
        } catch (IOException | TSPException e) {
            throw new DigiRuntimeException("Failed to get time stamp token from " + url, e);
        }
    }
}
