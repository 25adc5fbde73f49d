// Stand-in for the sign-in service, which is not part of this project: it answers the OAuth
// password grant with a JWT that the files service accepts, and checks no password at all.
// Run: java stubs/SignInStub.java [signing-key]
// The key is the argument, else SECURITY_JWT_SIGNING_KEY, else security.jwt.signing-key of
// src/main/resources/application.yml. It listens on http://localhost:8081/oauth/token.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInStub {
    private static final int PORT = 8081;
    private static final long EXPIRES_IN = 3600;

    public static void main(String[] args) throws Exception {
        String key = args.length > 0 ? args[0] : System.getenv("SECURITY_JWT_SIGNING_KEY");
        if (key == null) {
            key = Files.readAllLines(Path.of("src/main/resources/application.yml")).stream()
                    .filter(line -> line.trim().startsWith("signing-key:"))
                    .map(line -> line.substring(line.indexOf(':') + 1).trim())
                    .findFirst().orElseThrow();
        }
        String signingKey = key;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/oauth/token", exchange -> answer(exchange, signingKey));
        server.start();
        System.out.println("Sign-in stand-in on http://localhost:" + PORT + "/oauth/token");
    }

    private static void answer(HttpExchange exchange, String signingKey) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", origin == null ? "*" : origin);
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            String headers = exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
            exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "POST, OPTIONS");
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", headers == null ? "*" : headers);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String username = form.getOrDefault("username", "");
        if (username.isBlank() || form.getOrDefault("password", "").isBlank()) {
            send(exchange, 401, "{\"error\": \"invalid_grant\"}");
            return;
        }
        String jwt = jwt(username, signingKey);
        send(exchange, 200, "{\"access_token\": \"" + jwt + "\", \"token_type\": \"bearer\", \"expires_in\": " + EXPIRES_IN + "}");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String jwt(String subject, String signingKey) {
        long now = System.currentTimeMillis() / 1000;
        String quoted = subject.replace("\\", "\\\\").replace("\"", "\\\"");
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(("{\"sub\":\"" + quoted + "\",\"iat\":" + now + ",\"exp\":" + (now + EXPIRES_IN) + "}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
