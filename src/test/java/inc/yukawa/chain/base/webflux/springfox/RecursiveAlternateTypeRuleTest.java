/*
 * Checks the rules on classmate types resolved directly, with no springfox context. A Mono gives
 * back its argument with nested arguments kept, a Flux gives a List of its argument, and a type
 * that is not the rule's wrapper is returned unchanged.
 */
package inc.yukawa.chain.base.webflux.springfox;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.classmate.ResolvedType;
import com.fasterxml.classmate.TypeResolver;

import java.util.List;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import springfox.documentation.schema.AlternateTypeRule;

class RecursiveAlternateTypeRuleTest {
    private final TypeResolver resolver = new TypeResolver();
    private final ResolvedType listOfStrings = resolver.resolve(List.class, String.class);

    @Test
    void monoGivesItsGenericContentAndFluxAListOfIt() {
        AlternateTypeRule mono = RecursiveAlternateTypeRule.ruleMono(resolver);
        AlternateTypeRule flux = RecursiveAlternateTypeRule.ruleFlux(resolver);

        assertThat(mono.alternateFor(resolver.resolve(Mono.class, listOfStrings))).isEqualTo(listOfStrings);
        assertThat(flux.alternateFor(resolver.resolve(Flux.class, String.class))).isEqualTo(listOfStrings);
        // The Mono rule matches by erased type, so a Flux never fits it.
        assertThat(mono.appliesTo(resolver.resolve(Flux.class, String.class))).isFalse();
        assertThat(flux.alternateFor(listOfStrings)).isEqualTo(listOfStrings);
    }
}
