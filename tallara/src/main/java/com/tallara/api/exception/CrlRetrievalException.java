package com.tallara.api.exception;

/**
 * Raised when a CRL named in the certificate chain cannot be downloaded or parsed.
 */
public class CrlRetrievalException extends DigiRuntimeException {
	/**
	 * Keeps the download or parse failure as the cause.
	 */
	public CrlRetrievalException(String message, Throwable cause) {
		super(message, cause);
	}
}
