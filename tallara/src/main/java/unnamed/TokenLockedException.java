/*
 * Unchecked error raised when the PKCS#11 token reports its PIN as locked.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;

public final class TokenLockedException extends DigiRuntimeException {
    public TokenLockedException() {
    }

    public TokenLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
