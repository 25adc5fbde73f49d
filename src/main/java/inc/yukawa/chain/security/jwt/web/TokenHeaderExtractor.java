/*
 * Reads only the first Authorization header and strips a Bearer prefix in any letter case; any
 * other header, or none, gives null.
 */
package inc.yukawa.chain.security.jwt.web;

import inc.yukawa.chain.security.service.TokenExtractor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Takes the token from an "Authorization: Bearer &lt;token&gt;" header.
 */
public class TokenHeaderExtractor implements TokenExtractor {
    private static final String PREFIX = "Bearer ";

    @Override
    public String extract(ServerHttpRequest request) {
        String header = request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        // With ignoreCase true, "bearer abc" is accepted too. A bare "Bearer" is shorter than the
        // prefix and gives null.
        if (header == null || !header.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        // "Bearer  abc " gives "abc", while "Bearer " alone gives an empty string rather than
        // null.
        return header.substring(PREFIX.length()).trim();
    }
}
