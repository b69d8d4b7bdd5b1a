// Stand-in for the certificate (CSR) server, which is not served: a small local HTTP server. It
// takes the PEM certificate request that OpenVpnServiceWrapper posts, checks the request's
// signature, signs it with the server's own CA (made at start) and answers 200 with the client
// certificate as PEM, which is what the wrapper parses. A request that is not a valid PEM
// certificate request gets 400; a method other than POST gets 405.
// Start: java -cp ... csr.CsrServer PORT [VALIDITY_HOURS]; the app reads the address from the
// system property csr.url, e.g. -Dcsr.url=http://127.0.0.1:PORT/v1/CSR
package csr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CsrServer {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final HttpServer server;
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final long validityMillis;
    private final SecureRandom random = new SecureRandom();

    private CsrServer(int port, int validityHours) throws Exception {
        validityMillis = TimeUnit.HOURS.toMillis(validityHours);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Local CSR Stand-in CA");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                new Date(now - TimeUnit.MINUTES.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(3650)), caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCertificate = toCertificate(ca.build(signer()));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 picks a free one) whose certificates last validityHours. */
    public static CsrServer start(int port, int validityHours) throws Exception {
        return new CsrServer(port, validityHours);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the app as csr.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/v1/CSR";
    }

    public void stop() {
        server.stop(0);
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate());
    }

    private X509Certificate toCertificate(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "only POST\n");
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String certificate;
            try {
                certificate = sign(body);
            } catch (Exception e) {
                respond(exchange, 400, "invalid certificate request: " + e.getMessage() + "\n");
                return;
            }
            respond(exchange, 200, certificate);
        } finally {
            exchange.close();
        }
    }

    /** Signs the PEM certificate request and gives the certificate as PEM. */
    String sign(String pem) throws Exception {
        PemObject object = new PemReader(new StringReader(pem)).readPemObject();
        if (object == null || !object.getType().endsWith("CERTIFICATE REQUEST")) {
            throw new IllegalArgumentException("no PEM CERTIFICATE REQUEST");
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(object.getContent());
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(request.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("bad signature");
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random).add(BigInteger.ONE),
                new Date(now - TimeUnit.MINUTES.toMillis(1)), new Date(now + validityMillis),
                request.getSubject(), request.getSubjectPublicKeyInfo())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        X509Certificate certificate = toCertificate(builder.build(signer()));
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(certificate);
        }
        return text.toString();
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/x-pem-file" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the port, and optionally how many hours a certificate lasts (12). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int hours = args.length > 1 ? Integer.parseInt(args[1]) : 12;
        CsrServer server = start(port, hours);
        System.out.println("CSR server listening on " + server.url());
    }
}
