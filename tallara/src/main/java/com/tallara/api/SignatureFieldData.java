package com.tallara.api;

/**
 * The SignatureFieldData class contains data relative to a signature field.
 */
public class SignatureFieldData {
	/**
	 * Signature field name.
	 */
	private String name;
	
	/**
	 * Page containing the signature field.
	 */
	private int pageNumber;
	
	/**
	 * Fields are set only here and have no setters, so an instance never changes after
	 * construction. pageNumber is not range-checked.
	 */
	public SignatureFieldData(String name, int pageNumber) {
		this.name = name;
		this.pageNumber = pageNumber;
	}
	
	/**
	 * Returns the signature field name.
	 * 
	 * @return a String containing the signature field name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the page containing the signature field.
	 * 
	 * @return the page containing the signature field.
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a String containing the string representation of the object.
	 */
	@Override
	public String toString() {
		// Example output: SignatureField [name=Sig1, pageNumber=2]. A null name prints as null.
		return new StringBuilder()
				.append("SignatureField [")
				.append("name=")
				.append(name)
				.append(", ")
				.append("pageNumber=")
				.append(pageNumber)
				.append("]")
				.toString();
	}
	
}
