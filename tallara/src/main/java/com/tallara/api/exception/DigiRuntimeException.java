package com.tallara.api.exception;

/**
 * Unchecked exception through which the library reports its failures.
 */
public class DigiRuntimeException extends RuntimeException {
	/**
	 * Carries neither a message nor a cause.
	 */
	public DigiRuntimeException() {
	}

	public DigiRuntimeException(String message) {
		super(message);
	}

	public DigiRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
