/*
 * Under the open profile, builds the filter chain purely from the base class's configureOpen, with
 * no rules of its own.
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
@Profile("open")
public class WebFluxSecurityOpen extends WebFluxSecurityBase {
    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
        // The bean name springSecurityFilterChain is the same as in the JWT configuration. Their
        // opposite profile conditions make sure only one of the two is ever registered.
        return configureOpen(http)
                .build();
    }
}
