package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.jwt.token.JwsTokenReader;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Reads JWTs signed with HMAC over the UTF-8 bytes of the signing key; the subject names the user.
 * A bad signature, a malformed or an expired token is refused.
 */
public class JsonWebTokenReader implements JwsTokenReader {
    private final JwtParser parser;

    public JsonWebTokenReader(String signingKey) {
        // hmacShaKeyFor rejects keys under 256 bits, so the signing key needs at least 32 UTF-8
        // bytes.
        this.parser = Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(signingKey.getBytes(StandardCharsets.UTF_8)))
                .build();
    }

    @Override
    public Authentication read(String token) {
        try {
            // Refuses unsigned, wrongly signed and expired tokens. The subject is null when the
            // token has none.
            String subject = parser.parseClaimsJws(token).getBody().getSubject();
            // The token stays as the credentials, and no authorities are granted.
            return new UsernamePasswordAuthenticationToken(subject, token, Collections.emptyList());
        } catch (JwtException | IllegalArgumentException e) {
            throw new BadCredentialsException("Invalid token: " + e.getMessage(), e);
        }
    }
}
