/*
 * Builds the security filter chain used whenever the open profile is inactive. The base class
 * configures the shared parts first. Then single-segment paths under /files/public/ are let
 * through, and every other exchange must be authenticated.
 */
package inc.yukawa.chain.modules.files.service.config;

import inc.yukawa.chain.security.jwt.config.WebFluxSecurityBase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
@EnableReactiveMethodSecurity
@Profile("!open")
public class WebFluxSecurityJwt extends WebFluxSecurityBase {
    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
        ServerHttpSecurity.AuthorizeExchangeSpec authorizeExchangeSpec = configureBase(http).authorizeExchange();
        // Matchers are checked in order, so this rule must come before anyExchange. The single
        // star matches "/files/public/a.png" but not "/files/public/a/b.png".
        authorizeExchangeSpec = authorizeExchangeSpec.pathMatchers("/files/public/*").permitAll();
        return authorizeExchangeSpec.anyExchange().authenticated()
                .and()
                .build();
    }
}
