/*
 * Turns on WebFlux for the service and takes every WebFlux setting from the shared base class,
 * adding nothing of its own.
 */
package inc.yukawa.chain.modules.files.service.config;

import inc.yukawa.chain.base.webflux.config.WebFluxConfigBase;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.config.WebFluxConfigurer;

@Configuration
@EnableWebFlux
public class WebFluxConfig extends WebFluxConfigBase implements WebFluxConfigurer {
}
