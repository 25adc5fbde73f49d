package inc.yukawa.chain.base.rest.config;

import org.springframework.beans.factory.annotation.Value;

/**
 * Where the docs say the service and its login are reached; each setting defaults to this machine.
 */
public abstract class SwaggerConfigBase {
    /**
     * Falls back to server.port, then to 8080. Set it when clients reach the service on a
     * different port.
     */
    @Value("${chain.docs.ext-port:${server.port:8080}}")
    protected int extPort;
    @Value("${chain.docs.app-prefix:chain-}")
    protected String appPrefix;
    @Value("${chain.docs.host:localhost}")
    private String host;
    @Value("${chain.docs.schemes:http}")
    private String[] schemes;
    @Value("${chain.docs.login-form-url:http://localhost:8081/oauth/token}")
    private String loginFormUrl;

    /**
     * Host and port without a scheme, e.g. "localhost:8080" with all defaults.
     */
    protected String swaggerHost() {
        return host + ":" + extPort;
    }

    protected String[] swaggerSchemes() {
        return schemes;
    }

    protected String swaggerLoginFormUrl() {
        return loginFormUrl;
    }
}
