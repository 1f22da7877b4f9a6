/*
 * Stand-in for the certificate gateway ("Mobile Gateway") that tmc.service.TmcService talks to.
 * The real gateway is a remote server of the certificate authority; this one is a small HTTP server
 * on 127.0.0.1 that answers the five calls of tmc.service.ApiMethod under their local names
 * (GetFnStatus2, ApplyCert, ReNewCert, CertInstallComplete, QueryCert) and their agent names
 * (Agent...; checked by checkCode = Base64(SHA-256(macKey + the other values in order))), in the
 * formats TmcService and ResponseParser parse ("code|message|..."). It keeps each user's state and
 * issues real X.509 certificates from the received PKCS#10 requests with a stand-in CA key; a renew
 * is accepted only when "sign" is the old key's signature over the new CSR, checked with the old
 * certificate.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class TmcGatewayServer {

    public static final int OK = 0;
    public static final int ERROR = 100;
    public static final int INVALID_PARAM = 200;
    public static final int AGENT_UNAUTHORIZED = 3004;

    /** 到期前多少天起視為即將到期 */
    public static final int EXPIRING_DAYS = 30;

    public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /** 舊憑證金鑰對新 CSR (UTF-8 文字) 的簽章: PKCS#1 v1.5, Base64 */
    public static final String RENEW_SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static class IssuedCert {
        public X509Certificate certificate;
        public String userId;
        public boolean revoked;
        /** 換發時被取代的舊憑證序號 */
        public BigInteger renewedFrom;
    }

    public static class UserState {
        public IssuedCert current;
        public IssuedCert pending;
        public boolean pendingRenewal;
    }

    public final BouncyCastleProvider provider = new BouncyCastleProvider();
    public final SecureRandom random = new SecureRandom();
    public final String macKey;
    public final Map<String, UserState> users = new HashMap<>();
    public final Map<BigInteger, IssuedCert> issued = new HashMap<>();
    public int keyLength = 2048;
    public int validityDays = 365;
    public KeyPair caKeyPair;
    public X509Certificate caCertificate;
    public HttpServer server;

    /**
     * @param macKey 驗證 Agent 呼叫 checkCode 的 MAC key; null 時 Agent 呼叫一律拒絕
     */
    public TmcGatewayServer(String macKey) {
        this.macKey = macKey;
    }

    /**
     * 產生 CA 金鑰與自簽憑證, 於 127.0.0.1 的指定埠 (0: 任一空閒埠) 開始服務
     *
     * @return 閘道 base URL
     */
    public String start(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        caKeyPair = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Stand-in Gateway CA, O=Stand-in, C=TW");
        Date notBefore = new Date(System.currentTimeMillis() - DAY_MILLIS);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, notBefore,
                new Date(notBefore.getTime() + 3650 * DAY_MILLIS), caName, caKeyPair.getPublic());
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                extensionUtils.createSubjectKeyIdentifier(caKeyPair.getPublic()));
        caCertificate = sign(builder);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mgw/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** 之後簽發憑證的有效天數 */
    public synchronized void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** 用戶目前使用中 (已回報安裝) 的憑證, 沒有時為 null */
    public synchronized IssuedCert getCurrent(String userId) {
        UserState state = users.get(userId);
        return state == null ? null : state.current;
    }

    public void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        String text = answer(method, params);
        int status = 200;
        if (text == null) {
            status = 404;
            text = "unknown method: " + method;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * @return 回應內容; 不認得的 method 回傳 null
     */
    public synchronized String answer(String method, Map<String, String> params) {
        String name = method;
        if (method.startsWith("Agent")) {
            name = method.substring("Agent".length());
            if (!checkCodeValid(params)) {
                return AGENT_UNAUTHORIZED + "|checkCode mismatch";
            }
        }
        try {
            switch (name) {
                case "GetFnStatus2":
                    return getFnStatus(params);
                case "ApplyCert":
                    return applyCert(params);
                case "ReNewCert":
                    return renewCert(params);
                case "CertInstallComplete":
                    return installComplete(params);
                case "QueryCert":
                    return queryCert(params);
                default:
                    return null;
            }
        } catch (MissingParameterException e) {
            return INVALID_PARAM + "|missing parameter: " + e.getMessage();
        } catch (Exception e) {
            return ERROR + "|" + e.getMessage();
        }
    }

    public boolean checkCodeValid(Map<String, String> params) {
        String checkCode = params.get("checkCode");
        if (macKey == null || checkCode == null) {
            return false;
        }
        StringBuilder data = new StringBuilder(macKey);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!"checkCode".equals(entry.getKey())) {
                data.append(entry.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(Base64.getEncoder().encodeToString(digest).getBytes(StandardCharsets.UTF_8),
                    checkCode.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * code|fnStatus|fields|0|serial (hex)|0|key length|pending certificate (PEM)
     * <p>
     * fnStatus: 1st char the apply step (0 done, 1 needs a CSR, 2 issued and not yet installed),
     * 2nd char the renew step (0 none, 1 expiring and needs a CSR, 2 renewal issued and not yet installed).
     */
    public String getFnStatus(Map<String, String> params) throws Exception {
        UserState state = user(required(params, "id"));
        required(params, "deviceType");
        char applyStep = '1';
        char renewStep = '0';
        if (state.pending != null && !state.pendingRenewal) {
            applyStep = '2';
        } else if (state.current != null && certType(state.current) != 30 && certType(state.current) != 20) {
            applyStep = '0';
            if (state.pending != null) {
                renewStep = '2';
            } else if (certType(state.current) == 31) {
                renewStep = '1';
            }
        }
        IssuedCert shown = state.pending != null ? state.pending : state.current;
        String serial = shown == null ? "" : hexSerial(shown.certificate);
        String pem = state.pending == null ? "" : toPem(state.pending.certificate);
        return OK + "|" + applyStep + renewStep + "|6|0|" + serial + "|0|" + keyLength + "|" + pem;
    }

    public String applyCert(Map<String, String> params) throws Exception {
        String userId = required(params, "id");
        required(params, "deviceType");
        PKCS10CertificationRequest csr = parseCsr(required(params, "csr"));
        UserState state = user(userId);
        state.pending = issue(userId, csr);
        state.pendingRenewal = false;
        return OK + "|" + toPem(state.pending.certificate);
    }

    public String renewCert(Map<String, String> params) throws Exception {
        String userId = required(params, "id");
        required(params, "deviceType");
        String csrText = required(params, "csr");
        String sign = required(params, "sign");
        String certSn = required(params, "certSn");
        IssuedCert old = issued.get(new BigInteger(certSn, 16));
        UserState state = user(userId);
        if (old == null || !userId.equals(old.userId) || old != state.current || old.revoked) {
            return ERROR + "|certificate not found: " + certSn;
        }
        Signature verifier = Signature.getInstance(RENEW_SIGNATURE_ALGORITHM);
        verifier.initVerify(old.certificate.getPublicKey());
        verifier.update(csrText.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = verifier.verify(Base64.getDecoder().decode(sign.replaceAll("\\s", "")));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            return ERROR + "|invalid signature";
        }
        state.pending = issue(userId, parseCsr(csrText));
        state.pending.renewedFrom = old.certificate.getSerialNumber();
        state.pendingRenewal = true;
        return OK + "|" + toPem(state.pending.certificate);
    }

    public String installComplete(Map<String, String> params) throws Exception {
        UserState state = user(required(params, "id"));
        required(params, "deviceType");
        if (state.pending == null) {
            return ERROR + "|no certificate waiting for installation";
        }
        if (state.current != null) {
            state.current.revoked = true;
        }
        state.current = state.pending;
        state.pending = null;
        state.pendingRenewal = false;
        return OK + "|installed";
    }

    /**
     * code|1|serial (decimal)|certType|certificate (Base64 DER)|notBefore|notAfter
     */
    public String queryCert(Map<String, String> params) throws Exception {
        String userId = required(params, "id");
        required(params, "deviceType");
        String serial = required(params, "serial");
        IssuedCert cert = issued.get(new BigInteger(serial));
        if (cert == null || !userId.equals(cert.userId)) {
            return ERROR + "|certificate not found: " + serial;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        return OK + "|1|" + cert.certificate.getSerialNumber() + "|" + certType(cert) + "|"
                + Base64.getEncoder().encodeToString(cert.certificate.getEncoded()) + "|"
                + format.format(cert.certificate.getNotBefore()) + "|" + format.format(cert.certificate.getNotAfter());
    }

    /**
     * 0 有效, 31 即將到期, 30 已過期, 20 已廢止 (含換發後的舊憑證)
     */
    public int certType(IssuedCert cert) {
        long now = System.currentTimeMillis();
        if (cert.revoked) {
            return 20;
        }
        if (cert.certificate.getNotAfter().getTime() < now) {
            return 30;
        }
        if (cert.certificate.getNotAfter().getTime() - now <= EXPIRING_DAYS * DAY_MILLIS) {
            return 31;
        }
        return 0;
    }

    public IssuedCert issue(String userId, PKCS10CertificationRequest csr) throws Exception {
        BigInteger serial;
        do {
            // 63-bit, bit 60 set: 16 hex digits, fits in a long
            serial = new BigInteger(63, random).setBit(60);
        } while (issued.containsKey(serial));
        long now = System.currentTimeMillis() / 1000 * 1000;
        Date notBefore = new Date(now - 60 * 1000);
        Date notAfter = new Date(now + validityDays * DAY_MILLIS);
        PublicKey publicKey = new JcaPKCS10CertificationRequest(csr).setProvider(provider).getPublicKey();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, serial, notBefore, notAfter,
                csr.getSubject(), publicKey);
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                extensionUtils.createAuthorityKeyIdentifier(caCertificate));
        IssuedCert cert = new IssuedCert();
        cert.certificate = sign(builder);
        cert.userId = userId;
        issued.put(serial, cert);
        return cert;
    }

    public X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider)
                .build(caKeyPair.getPrivate());
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(builder.build(signer));
    }

    public PKCS10CertificationRequest parseCsr(String text) throws Exception {
        String body = text.replaceAll("-----[A-Za-z0-9 ]+-----", "").replaceAll("\\s", "");
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(body));
        } catch (Exception e) {
            throw new Exception("invalid csr");
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider)
                .build(csr.getSubjectPublicKeyInfo()))) {
            throw new Exception("invalid csr signature");
        }
        return csr;
    }

    public UserState user(String userId) {
        UserState state = users.get(userId);
        if (state == null) {
            state = new UserState();
            users.put(userId, state);
        }
        return state;
    }

    public static String hexSerial(X509Certificate certificate) {
        return certificate.getSerialNumber().toString(16).toUpperCase(Locale.US);
    }

    public static String toPem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static class MissingParameterException extends Exception {
        public MissingParameterException(String name) {
            super(name);
        }
    }

    public static String required(Map<String, String> params, String name) throws MissingParameterException {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new MissingParameterException(name);
        }
        return value;
    }

    public static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (body.isEmpty()) {
            return params;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 單獨執行: java gateway.TmcGatewayServer [port] [macKey]
     */
    public static void main(String[] args) throws Exception {
        TmcGatewayServer gateway = new TmcGatewayServer(args.length > 1 ? args[1] : null);
        System.out.println(gateway.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
