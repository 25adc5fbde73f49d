/*
 * Gives each test class a running service and a WebTestClient bound to it. The file store root
 * points at a static temporary folder. It also exposes the configured signing key, plus helpers
 * that mint tokens and build upload bodies.
 */
package inc.yukawa.chain.modules.files.service;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * Starts the whole service on a random port with its store root in a temporary folder.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class FilesServiceTestBase {
    /**
     * Static so it is set before storeRoot runs while the Spring context starts.
     */
    @TempDir
    static Path root;

    @Autowired
    WebTestClient client;
    @Value("${security.jwt.signing-key}")
    String signingKey;

    @DynamicPropertySource
    static void storeRoot(DynamicPropertyRegistry registry) {
        registry.add("chain.files.store.filesystem.root", () -> root.toString());
    }

    /**
     * Signs subject alice with HMAC over the key's UTF-8 bytes, the same way JsonWebTokenReader
     * verifies. A negative secondsValid gives a token already expired; -60 expired a minute ago. A
     * key under 32 bytes makes hmacShaKeyFor throw.
     */
    static String token(String key, long secondsValid) {
        return Jwts.builder()
                .setSubject("alice")
                .setExpiration(Date.from(Instant.now().plusSeconds(secondsValid)))
                .signWith(Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    /**
     * One part named "file" with filename upload.txt, the form that the put and add routes take.
     */
    static BodyInserters.MultipartInserter file(String content) {
        MultipartBodyBuilder body = new MultipartBodyBuilder();
        body.part("file", content.getBytes(StandardCharsets.UTF_8)).filename("upload.txt");
        return BodyInserters.fromMultipartData(body.build());
    }
}
