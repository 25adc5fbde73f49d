package inc.yukawa.chain.security.jwt.config;

import lombok.Data;

/**
 * Bound from the security.jwt properties.
 */
@Data
public class JwtSettings {
    /**
     * This is the value the tests read as security.jwt.signing-key.
     */
    private String signingKey;
}
