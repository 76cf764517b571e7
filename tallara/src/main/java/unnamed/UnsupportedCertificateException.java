/*
 * Unchecked error that token loading rethrows unchanged when found among causes.
 */
package unnamed;

import com.tallara.api.exception.DigiRuntimeException;

public final class UnsupportedCertificateException extends DigiRuntimeException {
}
