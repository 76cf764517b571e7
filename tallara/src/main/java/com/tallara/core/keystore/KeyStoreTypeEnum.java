package com.tallara.core.keystore;

/**
 * Key store types; <code>toString()</code> gives the JCA type name.
 */
public enum KeyStoreTypeEnum {
	PKCS12("PKCS12"),
	
	JKS("JKS"),
	
	PKCS11("PKCS11"),
	
	WINDOWS_MY("Windows-MY");
	
	private final String type;
	
	private KeyStoreTypeEnum(String type) {
		this.type = type;
	}
	
	/**
	 * Differs from name() only for WINDOWS_MY, which gives "Windows-MY".
	 */
	@Override
	public String toString() {
		return type;
	}
}
