package com.tallara.api;

/**
 * Rendering modes to render the visible portion of the signature.
 */
public enum SignatureRenderingModeEnum {
	/**
	 * Renders the signer name.
	 */
	NAME,
	
	/**
	 * Renders a graphic file.
	 */
	GRAPHIC,
	
	/**
	 * Renders text.
	 */
	TEXT;
}
