package com.tallara.core.util;

/**
 * Operating systems that the library tells apart.
 */
public enum OSEnum {
	WINDOWS,
	
	MAC_OS_X,
	
	LINUX,
	
	/**
	 * Any operating system not listed above.
	 */
	OTHER;
}
