package com.tallara.api;

/**
 * Certified constants are declared from fewest to most allowed changes after NOT_CERTIFIED.
 */
public enum CertificationLevelEnum {
	/**
	 * The document is not certified.
	 */
	NOT_CERTIFIED,
	
	/**
	 * The document is certified, no changes are allowed.
	 */
	CERTIFIED_NO_CHANGES_ALLOWED,
	
	/**
	 * The document is certified, only additional signatures and form filling are allowed.
	 */
	CERTIFIED_FORM_FILLING,
	
	/**
	 * The document is certified, only additional signatures, form filling and annotations are allowed.
	 */
	CERTIFIED_FORM_FILLING_AND_ANNOTATIONS;
}
