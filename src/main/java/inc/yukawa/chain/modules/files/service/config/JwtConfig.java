/*
 * Supplies the JWT beans. Settings are bound from the security.jwt properties, a token reader is
 * built from those settings' signing key, and an extractor reads tokens from request headers.
 */
package inc.yukawa.chain.modules.files.service.config;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsTokenReader;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenReader;
import inc.yukawa.chain.security.jwt.web.TokenHeaderExtractor;
import inc.yukawa.chain.security.service.TokenExtractor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JwtConfig {

    @Bean
    @ConfigurationProperties(prefix = "security.jwt")
    public JwtSettings jwtSettings() {
        return new JwtSettings();
    }

    @Bean
    public JwsTokenReader tokenReader(JwtSettings settings) {
        // Spring binds the configuration properties before it injects the settings here, so the
        // signing key has already been read when the reader is created.
        return new JsonWebTokenReader(settings.getSigningKey());
    }

    @Bean
    public TokenExtractor tokenExtractor() {
        return new TokenHeaderExtractor();
    }
}
