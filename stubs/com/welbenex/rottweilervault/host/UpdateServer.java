package com.welbenex.rottweilervault.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stands in for the release server: serves over HTTPS, on the origin that the app's trust file
 * allows (this machine), the update description signed with stubs/update-signing-key.pem and the
 * APK that android-build.sh made. A path under /hop/ answers with a redirect to the rest of it;
 * /stall answers only after a second, later than the shortest timeout that the page may ask for.
 */
public final class UpdateServer {
    public static final File APK = new File("target/update.apk");
    // The version and build that android-build.sh gives the APK.
    public static final String VERSION = "1.1.0";
    public static final int BUILD = 2;
    private static final char[] PASSWORD = "vault-host".toCharArray();
    private static String origin;
    private static KeyStore keys;
    private static PrivateKey signingKey;

    /** Starts the server once and gives its origin. */
    public static synchronized String start() throws Exception {
        if (origin != null) return origin;
        String trust = new String(Files.readAllBytes(new File("src/main/assets/public/update-trust.json").toPath()),
                StandardCharsets.UTF_8);
        String allowed = new JSONObject(trust).getJSONArray("allowedOrigins").getString(0);
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/host.p12")) {
            keys.load(input, PASSWORD);
        }
        String pem = new String(Files.readAllBytes(new File("stubs/update-signing-key.pem").toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        URI address = URI.create(allowed);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            try {
                if (path.startsWith("/hop/")) {
                    exchange.getResponseHeaders().add("Location", path.substring(4));
                    exchange.sendResponseHeaders(302, -1);
                } else if ("/stall".equals(path)) {
                    Thread.sleep(1000);
                    exchange.sendResponseHeaders(404, -1);
                } else if ("/update.json".equals(path)) {
                    body = sign(descriptor()).getBytes(StandardCharsets.UTF_8);
                } else if ("/update.apk".equals(path)) {
                    body = Files.readAllBytes(APK.toPath());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                if (body != null) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        origin = allowed;
        return origin;
    }

    /** The true description of the APK that the server serves. */
    public static JSONObject descriptor() throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        return new JSONObject().put("schema", 1).put("product", "rottweiler-vault").put("platform", "android")
                .put("format", "apk").put("applicationId", "com.welbenex.rottweilervault")
                .put("version", VERSION).put("build", BUILD).put("bytes", apk.length).put("sha256", sha256(apk))
                .put("certificateSha256", sha256(keys.getCertificate("host").getEncoded()))
                .put("notes", "A verified update.").put("url", start() + "/update.apk");
    }

    /** The signed envelope of a description, as the release server publishes it. */
    public static String sign(JSONObject descriptor) throws Exception {
        start();
        byte[] payload = descriptor.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(payload);
        return new JSONObject().put("schema", 1).put("algorithm", "RSA-SHA256").put("keyId", "vault-release-1")
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
        return hex.toString();
    }
}
