package inc.yukawa.chain.base.webflux.config;

/**
 * Base of a service's WebFlux setup. This service needs nothing beyond the WebFlux defaults.
 */
public abstract class WebFluxConfigBase {
}
