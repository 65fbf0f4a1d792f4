/*
 * Stand-in for the open platform's gateway, which cannot be had here. It answers the SDK's calls
 * on this machine the way the SDK expects the gateway to, computing each answer from the request,
 * and makes callback messages. It is not part of either library.
 */
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The gateway's side of the SDK's formats: requests POSTed under /open-gate/ (also in proxy form),
 * the flag header, SM2 signatures (default user ID) over the SDK's concatenations, SM4-ECB bodies
 * with zero padding under an SM2-wrapped key (C1||C2||C3, 64-byte C1).
 */
public class OpenGateStub {

    private static final String SUCCESS = "0000000000";
    private static final String BAD_SIGNATURE = "OP00020001";
    private static final ECDomainParameters DOMAIN;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong counter = new AtomicLong();
    private final String appId;
    private final String appSecret;
    private final ECPrivateKeyParameters platformEncryptKey;
    private final ECPrivateKeyParameters platformSignKey;
    private final ECPublicKeyParameters partnerEncryptKey;
    private final ECPublicKeyParameters partnerSignKey;
    private HttpServer server;

    /**
     * Keys are hex: private 32 bytes, public 64 bytes x||y.
     */
    public OpenGateStub(String appId, String appSecret, String platformEncryptPrivateKey,
                        String platformSignPrivateKey, String partnerEncryptPublicKey, String partnerSignPublicKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platformEncryptKey = new ECPrivateKeyParameters(new BigInteger(platformEncryptPrivateKey, 16), DOMAIN);
        this.platformSignKey = new ECPrivateKeyParameters(new BigInteger(platformSignPrivateKey, 16), DOMAIN);
        this.partnerEncryptKey = publicKey(partnerEncryptPublicKey);
        this.partnerSignKey = publicKey(partnerSignPublicKey);
    }

    public static OpenGateStub fromProperties(Properties p) {
        return new OpenGateStub(p.getProperty("appId"), p.getProperty("appSecret"),
                p.getProperty("platform.encrypt.privateKey"), p.getProperty("platform.sign.privateKey"),
                p.getProperty("partner.encrypt.publicKey"), p.getProperty("partner.sign.publicKey"));
    }

    /**
     * Serves on the loopback address; port 0 takes a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/open-gate/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A callback message from the platform: the JSON encrypted for the partner and signed.
     */
    public String callback(String json) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        String body = Hex.toHexString(sm4(true, key, json.getBytes(StandardCharsets.UTF_8)));
        JSONObject header = new JSONObject(true);
        header.put("appId", appId);
        header.put("requestId", "CB" + now() + counter.incrementAndGet());
        header.put("requestTime", now());
        header.put("fmPwdKey", wrap(key));
        header.put("signData", sign(appId + header.getString("requestId") + appSecret
                + header.getString("requestTime") + body));
        JSONObject message = new JSONObject(true);
        message.put("header", header);
        message.put("body", body);
        return message.toJSONString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            JSONObject request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject header = request.getJSONObject("header");
            if (!flagMatches(exchange, header)) {
                send(exchange, 403, "");
                return;
            }
            send(exchange, 200, answer(exchange.getRequestURI().getPath().substring("/open-gate".length()),
                    header, request.getString("body")));
        } catch (RuntimeException e) {
            send(exchange, 400, e.toString());
        }
    }

    /**
     * The SDK's flag header: named hex(requestTime), valued hex(SM4-ECB(appId + requestId)) + hex(key).
     */
    private boolean flagMatches(HttpExchange exchange, JSONObject header) {
        String time = header.getString("requestTime");
        String flag = exchange.getRequestHeaders().getFirst(Hex.toHexString(time.getBytes(StandardCharsets.UTF_8)));
        if (flag == null || flag.length() < 64) {
            return false;
        }
        byte[] key = Hex.decode(flag.substring(flag.length() - 32));
        byte[] plain = sm4(false, key, Hex.decode(flag.substring(0, flag.length() - 32)));
        return new String(plain, StandardCharsets.UTF_8).equals(header.getString("appId") + header.getString("requestId"));
    }

    private String answer(String api, JSONObject request, String body) {
        String signData = request.getString("signData");
        boolean signed = signData != null && !signData.isEmpty();
        JSONObject header = new JSONObject(true);
        header.put("responseTime", now());
        header.put("responseId", "RSP" + now() + counter.incrementAndGet());
        header.put("requestId", request.getString("requestId"));
        header.put("appId", request.getString("appId"));
        header.put("accessToken", "");
        header.put("callbackUrl", "");
        header.put("reserve", "");
        String signedRequest = request.getString("appId") + request.getString("requestId") + appSecret
                + request.getString("requestTime") + request.getString("accessToken") + body;
        if (signed && !verify(signedRequest, signData)) {
            header.put("errorCode", BAD_SIGNATURE);
            header.put("errorMsg", "请求报文验签失败");
            return message(header, "");
        }
        String fmKey = request.getString("fmKey");
        boolean encrypted = fmKey != null && !fmKey.isEmpty();
        if (encrypted) {
            body = new String(sm4(false, unwrap(fmKey), Hex.decode(body)), StandardCharsets.UTF_8);
        }
        JSONObject echo = new JSONObject(true);
        echo.put("api", api);
        echo.put("request", JSON.parse(body));
        String answer = echo.toJSONString();
        header.put("errorCode", SUCCESS);
        header.put("errorMsg", "");
        header.put("fmKey", "");
        if (encrypted) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            answer = Hex.toHexString(sm4(true, key, answer.getBytes(StandardCharsets.UTF_8)));
            header.put("fmKey", wrap(key));
        }
        if (signed) {
            header.put("signData", sign(header.getString("appId") + header.getString("responseId") + SUCCESS
                    + header.getString("accessToken") + header.getString("callbackUrl") + answer));
        }
        return message(header, answer);
    }

    private static String message(JSONObject header, String body) {
        JSONObject message = new JSONObject(true);
        message.put("header", header);
        message.put("body", body);
        return message.toJSONString();
    }

    private String sign(String data) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(platformSignKey, random));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        try {
            return Hex.toHexString(signer.generateSignature());
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean verify(String data, String signature) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, partnerSignKey);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        return signer.verifySignature(Hex.decode(signature));
    }

    /** SM2 encryption for the partner, C1||C2||C3 without the 04 of C1, as hex. */
    private String wrap(byte[] key) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom(partnerEncryptKey, random));
        try {
            byte[] cipherText = engine.processBlock(key, 0, key.length);
            return Hex.toHexString(Arrays.copyOfRange(cipherText, 1, cipherText.length));
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] unwrap(String fmKey) {
        byte[] cipherText = Hex.decode("04" + fmKey);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, platformEncryptKey);
        try {
            return engine.processBlock(cipherText, 0, cipherText.length);
        } catch (CryptoException e) {
            throw new IllegalArgumentException("fmKey does not decrypt", e);
        }
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new ZeroBytePadding());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (CryptoException e) {
            throw new IllegalArgumentException(e);
        }
        return Arrays.copyOf(out, length);
    }

    private static ECPublicKeyParameters publicKey(String hex) {
        return new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(Hex.decode("04" + hex)), DOMAIN);
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * No argument: serve on the settings' port; a number: serve on that port (0: a free one);
     * callback JSON: print a callback message. Settings: the file named by the system property
     * open-gate.properties, by default stubs/open-gate.properties.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("open-gate.properties", "stubs/open-gate.properties"))) {
            settings.load(in);
        }
        OpenGateStub stub = fromProperties(settings);
        if (args.length == 2 && "callback".equals(args[0])) {
            System.out.println(stub.callback(args[1]));
            return;
        }
        int port = stub.start(Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port")));
        System.out.println("open-gate stand-in serving http://127.0.0.1:" + port + "/open-gate");
        Thread.currentThread().join();
    }
}
