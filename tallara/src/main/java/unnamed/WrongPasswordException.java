/*
 * Unchecked error raised when a key store file or PKCS#11 token rejects the given password.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;

public final class WrongPasswordException extends DigiRuntimeException {
    public WrongPasswordException() {
    }

    public WrongPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
