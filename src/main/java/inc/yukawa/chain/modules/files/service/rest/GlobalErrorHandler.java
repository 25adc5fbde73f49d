/*
 * Turns any exception escaping a reactive request into a JSON error response: it picks an HTTP
 * status from the exception type, serialises a ResultDetail built from the message, status and
 * exception class, and writes that as the body. Order -2 places it ahead of Spring Boot's default
 * error handler, which sits at -1, so this handler answers first.
 */
package inc.yukawa.chain.modules.files.service.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import javax.validation.ValidationException;

import lombok.val;

import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Configuration
@Order(-2)
public class GlobalErrorHandler implements ErrorWebExceptionHandler {
    private ObjectMapper objectMapper;

    public GlobalErrorHandler(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> handle(final ServerWebExchange exchange,
                             final Throwable t) {
        final HttpStatus status;
        // Bad input, including bean-validation failures from the controller's constrained
        // parameters, becomes 400; a WebClient failure passes the downstream status through, so a
        // 404 from a called service stays 404; ResponseStatusException keeps its own status;
        // anything else is 500.
        if (t instanceof ValidationException || t instanceof IllegalArgumentException) {
            status = HttpStatus.BAD_REQUEST;
        } else if (t instanceof WebClientResponseException) {
            status = ((WebClientResponseException) t).getStatusCode();
        } else if (t instanceof ResponseStatusException) {
            status = ((ResponseStatusException) t).getStatus();
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        val rsp = exchange.getResponse();
        val bufferFactory = rsp.bufferFactory();
        // Serialisation runs inside the Mono; if Jackson fails, the raw bytes of its error message
        // are written instead, so the response still has a body.
        val dataBuffer = Mono.just(bufferFactory.allocateBuffer())
                .map(b -> {
                    try {
                        return b.write(objectMapper.writeValueAsBytes(ResultDetail.error(t.getMessage(), status.toString(), t.getClass())));
                    } catch (JsonProcessingException e) {
                        return b.write(e.getMessage().getBytes());
                    }
                });
        // Status and content type are set before writeWith because the headers are committed once
        // the body starts writing.
        rsp.setStatusCode(status);
        rsp.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        return rsp.writeWith(dataBuffer);
    }
}
