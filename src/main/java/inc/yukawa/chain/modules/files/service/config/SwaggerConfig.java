/*
 * Configures Springfox API docs for the handlers in the package of FilesRest, and only outside the
 * prod profile. apiBase builds the shared Docket. Under the open profile that Docket is published
 * unchanged. Otherwise it gains an OAuth password-grant scheme that covers every path not matched
 * by the optional permit-all patterns. The scheme from oauth and the reference from tokenAuthRefs
 * share the name OAuthLogin, so renaming only one of them breaks the link between them.
 */
package inc.yukawa.chain.modules.files.service.config;

import com.fasterxml.classmate.TypeResolver;

import inc.yukawa.chain.base.rest.config.SwaggerConfigBase;
import inc.yukawa.chain.base.webflux.springfox.RecursiveAlternateTypeRule;
import inc.yukawa.chain.modules.files.service.rest.FilesRest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.OAuthBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.Contact;
import springfox.documentation.service.GrantType;
import springfox.documentation.service.ResourceOwnerPasswordCredentialsGrant;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.service.SecurityScheme;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.SecurityConfiguration;
import springfox.documentation.swagger.web.SecurityConfigurationBuilder;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebFlux;

@Configuration
@EnableSwagger2WebFlux
@Profile("!prod")
public class SwaggerConfig extends SwaggerConfigBase {
    /**
     * Optional list of ant patterns. If no bean with this qualifier exists, the field stays null
     * and every path gets the security context.
     */
    @Autowired(required = false)
    @Qualifier("docs.PermitEndpoints")
    protected List<String> permitAllEndpoints;
    @Autowired
    private TypeResolver resolver;

    /**
     * Selects only handlers under the FilesRest package. It hides ServerWebExchange parameters
     * from the docs and registers the Mono and Flux type rules with the injected resolver.
     */
    protected Docket apiBase() {
        return new Docket(DocumentationType.SWAGGER_2)
                .host(swaggerHost())
                .protocols(new HashSet<>(Arrays.asList(swaggerSchemes())))
                .apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage(FilesRest.class.getPackage().getName()))
                .paths(PathSelectors.any())
                .build()
                .ignoredParameterTypes(ServerWebExchange.class)
                .alternateTypeRules(RecursiveAlternateTypeRule.ruleMono(resolver))
                .alternateTypeRules(RecursiveAlternateTypeRule.ruleFlux(resolver));
    }


    /**
     * The open and !open profiles exclude each other, so exactly one of apiOpen and apiJwt is
     * registered in any run.
     */
    @Bean
    @Profile("open")
    public Docket apiOpen() {
        return apiBase();
    }

    @Bean
    @Profile("!open")
    public Docket apiJwt() {
        return apiBase()
                .securitySchemes(securitySchemes())
                .securityContexts(securityContexts())
                ;
    }

    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .contact(contact())
                .title("CHAIN Docs")
                .description(String.format("%s:%d (%s)", initHostAddress("auto"), extPort, new Date()))
                .version("2.0.6")
                .build();
    }

    protected Contact contact() {
        return new Contact("Example Vendor", "http://www.vendor.example", "info@vendor.example");
    }


    private List<SecurityScheme> securitySchemes() {
        return Arrays.asList(oauth());
    }

    private List<SecurityContext> securityContexts() {
        Predicate<String> any = PathSelectors.any();
        if (permitAllEndpoints != null) {
            for (String endpoint : permitAllEndpoints) {
                any = any.and(PathSelectors.ant(endpoint).negate());
            }
        }
        return Collections.singletonList(SecurityContext.builder().securityReferences(tokenAuthRefs()).forPaths(any).build());
    }

    SecurityScheme oauth() {
        return new OAuthBuilder()
                .name("OAuthLogin")
                .scopes(Arrays.asList(scopes()))
                .grantTypes(grantTypes())
                .build();
    }

    List<GrantType> grantTypes() {
        List<GrantType> grantTypes = new ArrayList<>();
        // The only grant is the resource-owner password flow, which posts credentials to the login
        // form URL provided by the base class.
        grantTypes.add(new ResourceOwnerPasswordCredentialsGrant(swaggerLoginFormUrl()));

        return grantTypes;
    }

    private AuthorizationScope[] scopes() {
        // No scopes are defined, and both the scheme and the security reference use this empty
        // array.
        return new AuthorizationScope[]{};
    }

    @Bean
    @Profile("!open")
    SecurityConfiguration securityConfiguration() {
        // Client id and app name are both the app prefix followed by "docs". For example, the
        // prefix "files-" gives "files-docs".
        return SecurityConfigurationBuilder.builder()
                .clientId(appPrefix + "docs")
                .realm("ChainRealm")
                .appName(appPrefix + "docs")
                .scopeSeparator(",")
                .build();
    }


    protected List<SecurityReference> tokenAuthRefs() {
        return Arrays.asList(new SecurityReference("OAuthLogin", scopes()));
    }

    public static String initHostAddress(String configValue) {
        return (StringUtils.isEmpty(configValue) || "auto".equals(configValue)) ? findHostAddress() : configValue;
    }

    public static String findHostAddress() {
        // An unresolvable local host is rethrown unchecked, so building apiInfo, and with it the
        // Docket bean, fails.
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

}
