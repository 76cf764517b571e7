/*
 * Unchecked error raised when a PKCS#11 token cannot be reached or lacks a required algorithm.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;

public final class TokenNotAccessibleException extends DigiRuntimeException {
    public TokenNotAccessibleException() {
    }

    public TokenNotAccessibleException(String message, Throwable cause) {
        super(message, cause);
    }
}
