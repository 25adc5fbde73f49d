/*
 * Gives springfox a rule for each reactive wrapper that documents the wrapper as the type it
 * carries. The superclass gets the wrapper resolved with a wildcard argument. appliesTo compares
 * only erased types, so a Mono or Flux matches whatever it carries. alternateFor takes the first
 * type argument and, for Flux, wraps it in List.
 */
package inc.yukawa.chain.base.webflux.springfox;

import com.fasterxml.classmate.ResolvedType;
import com.fasterxml.classmate.TypeResolver;

import java.util.List;

import org.springframework.core.Ordered;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import springfox.documentation.schema.AlternateTypeRule;
import springfox.documentation.schema.WildcardType;

/**
 * Documents a reactive wrapper by what it carries: Mono&lt;T&gt; as T and Flux&lt;T&gt; as a list of T,
 * keeping the type arguments of T itself.
 */
public class RecursiveAlternateTypeRule extends AlternateTypeRule {
    private final TypeResolver resolver;
    private final boolean asList;

    private RecursiveAlternateTypeRule(TypeResolver resolver, Class<?> wrapper, boolean asList) {
        super(resolver.resolve(wrapper, WildcardType.class), resolver.resolve(WildcardType.class), Ordered.HIGHEST_PRECEDENCE);
        this.resolver = resolver;
        this.asList = asList;
    }

    public static AlternateTypeRule ruleMono(TypeResolver resolver) {
        return new RecursiveAlternateTypeRule(resolver, Mono.class, false);
    }

    public static AlternateTypeRule ruleFlux(TypeResolver resolver) {
        return new RecursiveAlternateTypeRule(resolver, Flux.class, true);
    }

    @Override
    public boolean appliesTo(ResolvedType type) {
        // Only erased types are compared, so Mono<String> and Mono<List<String>> both match.
        return type.getErasedType() == getOriginal().getErasedType();
    }

    @Override
    public ResolvedType alternateFor(ResolvedType type) {
        if (!appliesTo(type)) {
            return type;
        }
        // typeParametersFor gives the wrapper's arguments as seen from the wrapper class, so the
        // first one is T with its own arguments kept. For example, Mono<List<String>> gives
        // List<String>.
        ResolvedType carried = type.typeParametersFor(getOriginal().getErasedType()).get(0);
        return asList ? resolver.resolve(List.class, carried) : carried;
    }
}
