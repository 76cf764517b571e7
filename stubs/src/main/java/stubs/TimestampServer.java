package stubs;

/*
 * Stand-in for a time stamp authority, for tests and trials on a machine with no TSA: an HTTP
 * server that answers RFC 3161 requests (application/timestamp-query) with real time stamp tokens,
 * built with BouncyCastle 1.38 from the key and timestamping certificate it is given, under the
 * policy that the request asks for. It asks for HTTP Basic credentials when started with an
 * account, and serves a request sent to it as a proxy (absolute URL) the same way.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TimestampServer {
    /** The policy of a request that names none. */
    private static final String DEFAULT_POLICY = "2.5.29.32.0";

    private final PrivateKey key;
    private final X509Certificate certificate;
    private final String expectedAuthorization;
    private long serial = System.currentTimeMillis();

    public TimestampServer(PrivateKey key, X509Certificate certificate, String account, String password) {
        this.key = key;
        this.certificate = certificate;
        this.expectedAuthorization = account == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1 at the port (0 picks one) and returns the server. */
    public HttpServer start(int port) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (expectedAuthorization != null
                    && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
            String policy = request.getReqPolicy() != null ? request.getReqPolicy() : DEFAULT_POLICY;
            TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, certificate, TSPAlgorithms.SHA1, policy);
            tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singleton(certificate)), "BC"));
            byte[] response;
            synchronized (this) {
                response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                        .generate(request, BigInteger.valueOf(++serial), new Date(), "BC").getEncoded();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * Starts the stand-in by hand: port, PKCS#12 file with the timestamping key, its password,
     * then optionally the account and password that requests must carry.
     */
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            store.load(in, args[2].toCharArray());
        }
        String alias = store.aliases().nextElement();
        TimestampServer tsa = new TimestampServer((PrivateKey) store.getKey(alias, args[2].toCharArray()),
                (X509Certificate) store.getCertificate(alias), args.length > 3 ? args[3] : null,
                args.length > 4 ? args[4] : null);
        HttpServer server = tsa.start(Integer.parseInt(args[0]));
        System.out.println("TSA listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
