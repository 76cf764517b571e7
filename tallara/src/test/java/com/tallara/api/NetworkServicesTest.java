/*
 * Builds a small PKI once per class. It has a CA, an empty CRL the CA signs, and a signer
 * certificate that names a CRL URL and an OCSP URL. A second signer certificate names a CRL port
 * with nothing served, and a timestamping certificate completes the set. Each port is fixed before
 * the certificates that embed it are made, and the OCSP port is chosen before openssl starts. The
 * tests sign one-page PDFs and check that the embedded CRL, OCSP response or time stamp token
 * matches what the servers issued, and stopServers ends all three.
 */
package com.tallara.api;

import static com.tallara.api.TestPki.PASSWORD;
import static com.tallara.api.TestPki.certificate;
import static com.tallara.api.TestPki.keyPair;
import static com.tallara.api.TestPki.keyStore;
import static com.tallara.api.TestPki.pdf;
import static com.tallara.api.TestPki.save;
import static com.tallara.api.TestPki.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;
import com.tallara.api.exception.CrlRetrievalException;
import com.tallara.api.exception.DigiRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRLs, OCSP and timestamps against servers on 127.0.0.1: a CRL file server, openssl's OCSP
 * responder and the TSA stand-in from stubs/, each in a process or server of its own.
 */
public class NetworkServicesTest {
    /**
     * The policy the tests request: finding it in the token shows the TSA stamped under the
     * requested policy.
     */
    private static final String POLICY = "1.2.3.4.5.6";
    private static HttpServer crlServer;
    private static Process ocspResponder;
    private static Process tsa;
    /**
     * Read from the TSA process output, because the process starts on port 0 and picks its own
     * port.
     */
    private static int tsaPort;
    private static X509CRL crl;
    private static String signerKeys;
    private static String unreachableCrlKeys;

    @BeforeClass
    public static void startServers() throws Exception {
        File dir = Files.createTempDirectory("tallara-network").toFile();
        KeyPair caPair = keyPair();
        X509Certificate ca = certificate("Test CA", caPair.getPublic(), null, caPair.getPrivate(), -1, 3650,
                g -> g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true)));
        X509V2CRLGenerator crlGenerator = new X509V2CRLGenerator();
        crlGenerator.setIssuerDN(ca.getSubjectX500Principal());
        crlGenerator.setThisUpdate(new Date());
        // The next update is 86400000 ms, one day, after now.
        crlGenerator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        crlGenerator.setSignatureAlgorithm("SHA256withRSA");
        // The CRL lists no revoked certificates, and embedsServedCrl compares the embedded copy
        // with this object.
        crl = crlGenerator.generate(caPair.getPrivate());
        byte[] crlBytes = crl.getEncoded();

        crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to /ca.crl gets the same bytes, whatever its method.
        crlServer.createContext("/ca.crl", exchange -> {
            exchange.sendResponseHeaders(200, crlBytes.length);
            exchange.getResponseBody().write(crlBytes);
            exchange.close();
        });
        crlServer.start();
        // The responder URL goes into the signer certificate, so its port has to be known now,
        // although openssl starts only later.
        int ocspPort = freePort();

        KeyPair pair = keyPair();
        X509Certificate signer = signer(pair, ca, caPair, "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl",
                "http://127.0.0.1:" + ocspPort + "/");
        signerKeys = save(keyStore("PKCS12", "signer", pair.getPrivate(), new Certificate[] {signer, ca}));
        // Same key and CA, but the CRL URL points at a port found free and released, and there is
        // no OCSP entry, so fetching the CRL fails.
        X509Certificate unreachable = signer(pair, ca, caPair, "http://127.0.0.1:" + freePort() + "/ca.crl", null);
        unreachableCrlKeys = save(keyStore("PKCS12", "signer", pair.getPrivate(), new Certificate[] {unreachable, ca}));

        pem(new File(dir, "ca.pem"), "CERTIFICATE", ca.getEncoded());
        // An RSA private key encodes as PKCS#8, which matches the PRIVATE KEY label openssl reads.
        pem(new File(dir, "ca.key"), "PRIVATE KEY", caPair.getPrivate().getEncoded());
        SimpleDateFormat expiry = new SimpleDateFormat("yyMMddHHmmss'Z'");
        expiry.setTimeZone(TimeZone.getTimeZone("UTC"));
        String serial = signer.getSerialNumber().toString(16).toUpperCase();
        // An index row holds status V, the expiry, an empty revocation date, the hex serial,
        // unknown for the file, and the subject. An odd-length serial gets a leading zero, so a
        // serial of ABC is written as 0ABC.
        Files.writeString(new File(dir, "index.txt").toPath(), "V\t" + expiry.format(signer.getNotAfter()) + "\t\t"
                + (serial.length() % 2 == 1 ? "0" : "") + serial + "\tunknown\t/CN=Network Signer\n");
        // Answers OCSP for that index and signs with the CA's own key; -ignore_err keeps it
        // serving after a malformed request.
        ocspResponder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "" + ocspPort,
                "-CA", "ca.pem", "-rsigner", "ca.pem", "-rkey", "ca.key", "-ignore_err")
                .directory(dir).redirectErrorStream(true).start();
        // Blocks until openssl reports it is listening, so no test reaches it before startup.
        awaitLine(ocspResponder, "waiting for OCSP client connections");

        KeyPair tsaPair = keyPair();
        // A critical time-stamping extended key usage, which RFC 3161 requires of a TSA
        // certificate.
        X509Certificate tsaCertificate = certificate("Test TSA", tsaPair.getPublic(), ca, caPair.getPrivate(), -1, 3650,
                g -> g.addExtension(X509Extensions.ExtendedKeyUsage, true,
                        new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        String tsaKeys = save(keyStore("PKCS12", "tsa", tsaPair.getPrivate(), new Certificate[] {tsaCertificate, ca}));
        // Runs stubs.TimestampServer in a separate JVM on this class path, at port 0, requiring
        // account/account-pass as Basic credentials.
        tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "stubs.TimestampServer", "0", tsaKeys, PASSWORD, "account",
                "account-pass").redirectErrorStream(true).start();
        String line = awaitLine(tsa, "TSA listening on");
        tsaPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    // Reads the server's output up to the line that tells it is ready; a probe connection would
    // leave openssl's responder spinning on the empty request.
    private static String awaitLine(Process server, String ready) throws Exception {
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.contains(ready)) {
        }
        // A null line means the output ended before the ready text appeared, that is, the server
        // exited.
        assertNotNull("server started", line);
        return line;
    }

    private static X509Certificate signer(KeyPair pair, X509Certificate ca, KeyPair caPair, String crlUrl,
            String ocspUrl) throws Exception {
        // Valid 365 days; the CRL distribution point is always added, the OCSP access entry only
        // when a URL is given.
        return certificate("Network Signer", pair.getPublic(), ca, caPair.getPrivate(), -1, 365, g -> {
            g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME,
                            new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))),
                            null, null)}));
            if (ocspUrl != null) {
                g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
        });
    }

    private static void pem(File file, String type, byte[] der) throws Exception {
        // The MIME encoder wraps Base64 at 64 characters with bare newlines, the PEM layout
        // openssl accepts.
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n");
    }

    private static int freePort() throws Exception {
        // Binds an ephemeral loopback port and closes it at once; only the number is kept for a
        // later server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stopServers() {
        crlServer.stop(0);
        ocspResponder.destroy();
        tsa.destroy();
    }

    private static PdfPKCS7 sign(SigningData data) throws Exception {
        // Signs through SigningTest's helper and returns the PKCS#7 that TestPki.signature reads
        // from the signed bytes.
        return signature(SigningTest.sign(new PdfDocument(pdf(1, null, null)), data), null);
    }

    @Test
    public void embedsServedCrl() throws Exception {
        SigningData data = SigningData.fromPkcs12File(signerKeys, PASSWORD, "signer");
        data.setIncludeCrls(true);
        // The first embedded CRL must equal the one the CRL server serves.
        assertEquals(crl, sign(data).getCRLs().iterator().next());

        SigningData unreachable = SigningData.fromPkcs12File(unreachableCrlKeys, PASSWORD, "signer");
        unreachable.setIncludeCrls(true);
        try {
            // Only CrlRetrievalException passes; any other failure escapes the catch and fails the
            // test.
            sign(unreachable);
            fail("CRL not retrievable");
        } catch (CrlRetrievalException expected) {
        }
    }

    @Test
    public void embedsOcspResponse() throws Exception {
        SigningData data = SigningData.fromPkcs12File(signerKeys, PASSWORD, "signer");
        data.setIncludeOcspResponse(true);
        PdfPKCS7 pkcs7 = sign(data);
        assertNotNull(pkcs7.getOcsp());
        // The first single response must name the signing certificate's serial number.
        assertEquals(pkcs7.getSigningCertificate().getSerialNumber(),
                pkcs7.getOcsp().getResponses()[0].getCertID().getSerialNumber());
    }

    @Test
    public void timestampsAtTsaDirectlyAndThroughProxy() throws Exception {
        SigningData data = SigningData.fromPkcs12File(signerKeys, PASSWORD, "signer");
        // The URL is given as host and port only, with no scheme.
        data.setTsaServerUrl("127.0.0.1:" + tsaPort);
        data.setTsaServerAccount("account");
        data.setTsaServerPassword("account-pass");
        data.setTsaServerPolicyOid(POLICY);
        PdfPKCS7 pkcs7 = sign(data);
        // Confirms the token's imprint matches the signature it stamps.
        assertTrue(pkcs7.verifyTimestampImprint());
        assertEquals(POLICY, pkcs7.getTimeStampToken().getTimeStampInfo().getPolicy());

        // The .invalid host cannot resolve, so a stamp arrives only by way of the proxy, which is
        // the TSA process serving the absolute URL as it serves a direct request.
        data.setTsaServerUrl("http://tsa.invalid/");
        data.setProxyServerHost("127.0.0.1");
        data.setProxyServerPort(tsaPort);
        assertTrue(sign(data).verifyTimestampImprint());

        // With the wrong password the server answers 401, and signing must fail with
        // DigiRuntimeException.
        data.setTsaServerPassword("wrong");
        try {
            sign(data);
            fail("wrong TSA credentials");
        } catch (DigiRuntimeException expected) {
        }
    }
}
