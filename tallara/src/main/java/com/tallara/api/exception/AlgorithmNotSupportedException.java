package com.tallara.api.exception;

/**
 * Raised when the signing key cannot sign with the chosen hash algorithm.
 */
public class AlgorithmNotSupportedException extends DigiRuntimeException {
	/**
	 * Keeps the provider's error as the cause.
	 */
	public AlgorithmNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
