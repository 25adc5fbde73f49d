/*
 * Builds the WebFlux security chains for subclasses. configureBase needs a token and configureOpen
 * does not, and both first pass through stateless. In configureBase the bearer token found by
 * TokenExtractor is wrapped in an authentication token, and JwsTokenReader verifies it. The
 * reader's Authentication becomes the request's user. Every chain built from one instance shares
 * the injected extractor and reader.
 */
package inc.yukawa.chain.security.jwt.config;

import inc.yukawa.chain.security.jwt.token.JwsTokenReader;
import inc.yukawa.chain.security.service.TokenExtractor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.HttpStatusServerEntryPoint;
import org.springframework.security.web.server.authentication.ServerAuthenticationEntryPointFailureHandler;
import org.springframework.security.web.server.context.NoOpServerSecurityContextRepository;

import reactor.core.publisher.Mono;

/**
 * Stateless security chains: no session, CSRF, form login or HTTP basic.
 */
public abstract class WebFluxSecurityBase {
    /**
     * Swagger's JSON docs, resources and UI, which configureBase permits without a token.
     */
    private static final String[] DOCS_PATHS = {"/v2/api-docs", "/v3/api-docs/**", "/swagger-resources/**", "/swagger-ui/**"};

    @Autowired
    private TokenExtractor tokenExtractor;
    @Autowired
    private JwsTokenReader tokenReader;

    /**
     * Each request is authenticated by the bearer token it carries; a missing or refused token
     * gives 401. The docs paths are let through, so the docs page opens before its login is used.
     */
    protected ServerHttpSecurity configureBase(ServerHttpSecurity http) {
        HttpStatusServerEntryPoint unauthorized = new HttpStatusServerEntryPoint(HttpStatus.UNAUTHORIZED);
        // fromCallable turns an AuthenticationException from the reader into an error signal, and
        // the failure handler set below answers it with 401. The credentials are the raw token
        // placed there by the converter.
        ReactiveAuthenticationManager byToken = auth -> Mono.fromCallable(() -> tokenReader.read((String) auth.getCredentials()));
        AuthenticationWebFilter tokenFilter = new AuthenticationWebFilter(byToken);
        // When no token is found the converter gives an empty Mono, so the filter passes the
        // request on unauthenticated. The principal stays null until the reader supplies one.
        tokenFilter.setServerAuthenticationConverter(exchange -> Mono.justOrEmpty(tokenExtractor.extract(exchange.getRequest()))
                .map(token -> new UsernamePasswordAuthenticationToken(null, token)));
        tokenFilter.setAuthenticationFailureHandler(new ServerAuthenticationEntryPointFailureHandler(unauthorized));
        // authorizeExchange is left open after the docs paths so the subclass can add its own
        // rules. A request those rules later deny without authentication reaches the same 401
        // entry point.
        return stateless(http)
                .exceptionHandling().authenticationEntryPoint(unauthorized).and()
                .addFilterAt(tokenFilter, SecurityWebFiltersOrder.AUTHENTICATION)
                .authorizeExchange().pathMatchers(DOCS_PATHS).permitAll().and();
    }

    /**
     * The same stateless chain with every exchange permitted.
     */
    protected ServerHttpSecurity configureOpen(ServerHttpSecurity http) {
        return stateless(http).authorizeExchange().anyExchange().permitAll().and();
    }

    /**
     * The no-op context repository keeps nothing between requests, so each request must carry its
     * token again.
     */
    private static ServerHttpSecurity stateless(ServerHttpSecurity http) {
        return http.csrf().disable()
                .formLogin().disable()
                .httpBasic().disable()
                .logout().disable()
                .securityContextRepository(NoOpServerSecurityContextRepository.getInstance());
    }
}
