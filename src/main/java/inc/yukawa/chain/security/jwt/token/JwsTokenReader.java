package inc.yukawa.chain.security.jwt.token;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Verifies a signed token and gives the user it names.
 */
public interface JwsTokenReader {
    /**
     * A refused token throws AuthenticationException. The chain in WebFluxSecurityBase turns that
     * into 401.
     */
    Authentication read(String token) throws AuthenticationException;
}
