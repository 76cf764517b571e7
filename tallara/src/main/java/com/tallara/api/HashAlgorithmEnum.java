package com.tallara.api;

/**
 * Hash algorithms used to sign the document digest; the names are those that
 * <code>MessageDigest</code> and iText accept.
 */
public enum HashAlgorithmEnum {
	SHA1,
	
	/**
	 * SHA256 is the default that SigningData starts with.
	 */
	SHA256,
	
	SHA384,
	
	SHA512;
}
