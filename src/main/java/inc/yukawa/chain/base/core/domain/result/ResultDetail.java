package inc.yukawa.chain.base.core.domain.result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The JSON body of an error response: message, status text and exception class name.
 */
@Getter
@AllArgsConstructor
public class ResultDetail {
    private final String message;
    private final String status;
    private final String exception;

    /**
     * Only the class name goes into the body, e.g. "java.lang.IllegalArgumentException"; exception
     * must not be null.
     */
    public static ResultDetail error(String message, String status, Class<? extends Throwable> exception) {
        return new ResultDetail(message, status, exception.getName());
    }
}
