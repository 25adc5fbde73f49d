package inc.yukawa.chain.security.service;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Finds the token a request carries; null when it carries none.
 */
public interface TokenExtractor {
    /**
     * Null means no token. The request then goes on unauthenticated.
     */
    String extract(ServerHttpRequest request);
}
