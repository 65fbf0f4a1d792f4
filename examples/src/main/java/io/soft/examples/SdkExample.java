package io.soft.examples;

import com.brirevia.opensdk.BrireviaRequest;
import com.brirevia.opensdk.BrireviaResponse;
import com.brirevia.opensdk.BrireviaSdk;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 002_opensdk's SDK on the partner's side, against the gateway's stand-in (stubs/): one call in
 * encrypt-and-sign mode, then a callback message read with getCallBackJson.
 * Arguments: the stand-in's settings (default stubs/open-gate.properties), and a file with a
 * callback message made by the stand-in (optional).
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/open-gate.properties")) {
            settings.load(in);
        }
        BrireviaSdk sdk = BrireviaSdk.getInstance(settings.getProperty("appId"), settings.getProperty("appSecret"),
                settings.getProperty("platform.encrypt.publicKey"), settings.getProperty("partner.encrypt.privateKey"),
                settings.getProperty("platform.sign.publicKey"), settings.getProperty("partner.sign.privateKey"));
        sdk.setDomainName("http://127.0.0.1:" + settings.getProperty("port") + "/open-gate");

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("customer", "张三");
        body.put("amount", 1200);
        body.put("currency", "CNY");
        BrireviaResponse response = sdk.call("/loan/OPC000000000000000000001", new BrireviaRequest<>(body), "1.0.0");
        System.out.println("errorCode:     " + response.getErrorCode());
        System.out.println("response body: " + response.getBody());

        if (args.length > 1) {
            String message = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8).trim();
            System.out.println("callback:      " + sdk.getCallBackJson(message));
        }
    }
}
