package com.tallara.api;

import com.tallara.core.keystore.KeyStoreTypeEnum;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import unnamed.CertificateUtils;
import unnamed.Pkcs11Pin;
import unnamed.KeyStoreLoader;
import unnamed.Pkcs11KeyStoreLoader;

/**
 * The SigningData object represents all details about the certificate to be
 * used to sign a document.
 */
public class SigningData {
	/**
	 * KeyStore containing the signing key.
	 */
	private KeyStore keyStore;
	
	/**
	 * Alias of the key entry; if null the first valid key entry is used.
	 */
	private String keyAlias;
	
	/**
	 * Password of the key entry.
	 */
	private String keyPassword;
	
	/**
	 * Signature form field name; used when no field rectangle is set.
	 */
	private String fieldName;
	
	/**
	 * Signature form field rectangle, in PDF units.
	 */
	private Rectangle2D.Float fieldRectangle;
	
	/**
	 * Page number where the signature will appear.
	 */
	private int pageNumber = 0;
	
	/**
	 * Signature reason; e.g., "I want to approve this contract". This property is optional.
	 */
	private String reason;
	
	/**
	 * Signature location; e.g., "Milan, Italy". This property is optional.
	 */
	private String location;
	
	/**
	 * Best possible contact information. This property is optional.
	 */
	private String contact;
	
	/**
	 * Level of certification that the document should have after the current
	 * signing operation.
	 */
	private CertificationLevelEnum certificationLevel = CertificationLevelEnum.NOT_CERTIFIED;
	
	/**
	 * URL of the timestamp server that will be used to timestamp the signed document.
	 */
	private String tsaServerUrl;
	
	/**
	 * Timestamp server account name.
	 */
	private String tsaServerAccount;
	
	/**
	 * Timestamp server account password.
	 */
	private String tsaServerPassword;
	
	/**
	 * Optional policy OID for timestamp server.
	 */
	private String tsaServerPolicyOid;
	
	/**
	 * If true CRLs are included in the signature.
	 */
	private boolean includeCrls = false;
	
	/**
	 * If true the OCSP response is included in the signature.
	 */
	private boolean includeOcspResponse = false;
	
	/**
	 * Optional host name of the proxy used by the library to send network traffic.
	 */
	private String proxyServerHost;
	
	/**
	 * Optional port of the proxy used by the library to send
	 * network traffic; defaults to port 80.
	 */
	private int proxyServerPort = 80;
	
	/**
	 * Hash algorithm used to sign the document digest; defaults to SHA-256.
	 */
	private HashAlgorithmEnum hashAlgorithm = HashAlgorithmEnum.SHA256;
	
	/**
	 * Data that describe the signature visual representation.
	 */
	private SignatureAppearanceData appearanceData;
	
	/**
	 * Crypto Provider: required for PKCS#11 tokens
	 */
	private Provider provider;

	/**
	 * Every factory ends here. The appearance starts as a fresh object rather than null, so
	 * callers can change it without setting one first.
	 */
	private SigningData(KeyStore keyStore, String keyAlias, String keyPassword) {
		appearanceData = new SignatureAppearanceData();
		this.keyStore = keyStore;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}
	
	/**
	 * The store is used as given; a null alias makes signing take the first valid key entry, and
	 * the password opens that entry.
	 */
	public static SigningData fromKeyStore(KeyStore keyStore, String keyAlias, String keyPassword) {
		return new SigningData(keyStore, keyAlias, keyPassword);
	}
	
	/**
	 * The file password is also kept as the key password, so every key entry is opened with it.
	 */
	public static SigningData fromPkcs12File(String pkcs12StoreFilename, String pkcs12StorePassword, String keyAlias) {
		KeyStore keyStore = CertificateUtils.loadKeyStoreFile(pkcs12StoreFilename,
				KeyStoreTypeEnum.PKCS12, pkcs12StorePassword);
		return new SigningData(keyStore, keyAlias, pkcs12StorePassword);
	}
	
	/**
	 * No alias: signing takes the first valid key entry in the file.
	 */
	public static SigningData fromPkcs12File(String pkcs12StoreFilename, String pkcs12StorePassword) {
		return fromPkcs12File(pkcs12StoreFilename, pkcs12StorePassword, null);
	}
	
	/**
	 * A null key password falls back to the store password; e.g. fromJksFile("a.jks", "pw", null,
	 * null) opens both the store and the key with "pw".
	 */
	public static SigningData fromJksFile(String jksStoreFilename, String jksStorePassword,
			String keyAlias, String keyPassword) {

		if (keyPassword == null) {
			keyPassword = jksStorePassword;
		}
		KeyStore keyStore = CertificateUtils.loadKeyStoreFile(jksStoreFilename,
				KeyStoreTypeEnum.JKS, jksStorePassword);
		return new SigningData(keyStore, keyAlias, keyPassword);
	}
	
	/**
	 * Unlike the three-argument fromPkcs12File, the third argument here is the key password, not
	 * an alias; the alias stays null.
	 */
	public static SigningData fromJksFile(String jksStoreFilename, String jksStorePassword, String keyPassword) {
		return fromJksFile(jksStoreFilename, jksStorePassword, null, keyPassword);
	}
	
	/**
	 * The provider name ends in the current millisecond count, so calls made in different
	 * milliseconds get different provider names.
	 */
	public static SigningData fromPkcs11Token(String libraryFilename, String keyAlias, String tokenPin) {
		Pkcs11KeyStoreLoader keyStoreLoader = new Pkcs11KeyStoreLoader();
		Provider pkcs11Provider = keyStoreLoader.createPkcs11Provider(
				"PKCS11_TOKEN_" + System.currentTimeMillis(), new File(libraryFilename));
		Pkcs11Pin pkcs11Pin = new Pkcs11Pin(tokenPin);
		keyStoreLoader = new Pkcs11KeyStoreLoader();
		KeyStore pkcs11KeyStore = keyStoreLoader.loadPkcs11KeyStore(pkcs11Pin, pkcs11Provider);
		// No key password is kept; the PIN is used only to load the token's store.
		SigningData signingData = new SigningData(pkcs11KeyStore, keyAlias, null);
		// Signing must go through this provider for the token's key. It is also added to Security,
		// so it stays registered after this call returns.
		signingData.setProvider(pkcs11Provider);
		Security.addProvider(pkcs11Provider);
		return signingData;
	}
	
	public static SigningData fromPkcs11Token(String libraryFilename, String tokenPin) {
		return fromPkcs11Token(libraryFilename, null, tokenPin);
	}
	
	/**
	 * Windows-MY exists only on Windows. Its entries take no per-entry password, so none is kept.
	 */
	public static SigningData fromWindowsKeyStore(String keyAlias) {
		// obtain keystore from Windows store
		KeyStoreLoader keyStoreLoader = new KeyStoreLoader();
		KeyStore keyStore = keyStoreLoader.loadWindowsKeyStore(KeyStoreTypeEnum.WINDOWS_MY);
		
		return new SigningData(keyStore, keyAlias, null);
	}
	
	/**
	 * Signing takes the first valid key entry of the Windows store.
	 */
	public static SigningData fromWindowsKeyStore() {
		return fromWindowsKeyStore(null);
	}
	
	public KeyStore getKeyStore() {
		return keyStore;
	}
	
	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Used only when no field rectangle is set; with neither set, the signature is invisible.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Rectangle2D.Float getFieldRectangle() {
		return fieldRectangle;
	}

	/**
	 * A rectangle decides where the signature goes, even when a field name is also set.
	 */
	public void setFieldRectangle(Rectangle2D.Float fieldRectangle) {
		this.fieldRectangle = fieldRectangle;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Stored as given with no range check; the default is 0.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public SignatureAppearanceData getAppearanceData() {
		return appearanceData;
	}

	/**
	 * Passing null replaces the default appearance created by the constructor.
	 */
	public void setAppearanceData(SignatureAppearanceData appearanceData) {
		this.appearanceData = appearanceData;
	}
	
	/**
	 * Returns the signature reason; e.g., "I want to approve this contract".
	 * 
	 * @return a String containing the signature reason.
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Sets the signature reason; e.g., "I want to approve this contract".
	 * 
	 * @param reason a String containing the signature reason.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Returns the signature location; e.g., "Milan, Italy".
	 * 
	 * @return a String containing the signature location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the signature location.
	 * 
	 * @param location a String containing the signature location.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the best possible contact information.
	 * 
	 * @return a String containing the best possible contact information.
	 */
	public String getContact() {
		return contact;
	}

	/**
	 * Sets the best possible contact information.
	 * 
	 * @param contact a String containing the best possible contact information.
	 */
	public void setContact(String contact) {
		this.contact = contact;
	}

	/**
	 * Returns the certification level that the document should have after the
	 * signing operation.
	 * 
	 * @return a <code>CertificationLevelEnum</code> defining the document
	 * 	certification level.
	 */
	public CertificationLevelEnum getCertificationLevel() {
		return certificationLevel;
	}

	/**
	 * Sets the certification level that the document should have after the
	 * signing operation.
	 * 
	 * @param certificationLevel a <code>CertificationLevelEnum</code> defining
	 * 	the document certification level.
	 */
	public void setCertificationLevel(CertificationLevelEnum certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	/**
	 * Returns the URL of the timestamp server that will be used to
	 * timestamp the signed document.
	 * 
	 * @return a String containing the URL of the timestamp server.
	 */
	public String getTsaServerUrl() {
		return tsaServerUrl;
	}

	/**
	 * Sets the URL of the timestamp server that will be used to
	 * timestamp the signed document.
	 * 
	 * @param tsaServerUrl a String containing the URL of the timestamp server.
	 */
	public void setTsaServerUrl(String tsaServerUrl) {
		this.tsaServerUrl = tsaServerUrl;
	}

	/**
	 * Returns the TSA server account name.
	 * 
	 * @return a String containing the TSA server account name.
	 */
	public String getTsaServerAccount() {
		return tsaServerAccount;
	}

	/**
	 * Sets the TSA server account name.
	 * 
	 * @param tsaServerAccount a String containing the TSA server account name.
	 */
	public void setTsaServerAccount(String tsaServerAccount) {
		this.tsaServerAccount = tsaServerAccount;
	}

	/**
	 * Returns the TSA server account password.
	 * 
	 * @return a String containing the TSA server account password.
	 */
	public String getTsaServerPassword() {
		return tsaServerPassword;
	}

	/**
	 * Sets the TSA server account password.
	 * 
	 * @param tsaServerPassword a String containing the TSA server account password.
	 */
	public void setTsaServerPassword(String tsaServerPassword) {
		this.tsaServerPassword = tsaServerPassword;
	}

	/**
	 * Returns the optional policy OID for timestamp server.
	 * 
	 * @return a String containing the optional policy OID for timestamp server.
	 */
	public String getTsaServerPolicyOid() {
		return tsaServerPolicyOid;
	}

	/**
	 * Sets the optional policy OID for timestamp server.
	 * 
	 * @param tsaServerPolicyOid a String containing the optional policy OID for timestamp server.
	 */
	public void setTsaServerPolicyOid(String tsaServerPolicyOid) {
		this.tsaServerPolicyOid = tsaServerPolicyOid;
	}

	/**
	 * Returns <code>true</code> if CRLs are included in the signature;
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if CRLs are included in the signature,
	 * 	<code>false</code> otherwise.
	 */
	public boolean isIncludeCrls() {
		return includeCrls;
	}

	/**
	 * Sets whether CRLs are included in the signature.
	 * 
	 * @param includeCrls if <code>true</code> CRLs are included in the signature.
	 */
	public void setIncludeCrls(boolean includeCrls) {
		this.includeCrls = includeCrls;
	}

	/**
	 * Returns <code>true</code> if the OCSP response is included in the signature.
	 * 
	 * @return <code>true</code> if the OCSP response is included in the signature.
	 */
	public boolean isIncludeOcspResponse() {
		return includeOcspResponse;
	}

	/**
	 * Sets whether the OCSP response is included in the signature.
	 * 
	 * @param includeOcspReponse if <code>true</code> the OCSP response is included
	 * 	in the signature.
	 */
	public void setIncludeOcspResponse(boolean includeOcspReponse) {
		this.includeOcspResponse = includeOcspReponse;
	}

	/**
	 * Returns the optional host name of the proxy used by the
	 * library to send network traffic.
	 * 
	 * @return a String containing the optional host name of the proxy used by the
	 * 	library to send network traffic.
	 */
	public String getProxyServerHost() {
		return proxyServerHost;
	}

	/**
	 * Sets the optional host name of the proxy used by the
	 * library to send network traffic.
	 * 
	 * @param proxyServerHost a String containing the optional host name of the proxy used by the
	 * 	library to send network traffic.
	 */
	public void setProxyServerHost(String proxyServerHost) {
		this.proxyServerHost = proxyServerHost;
	}

	/**
	 * Returns the optional proxy port used by the library to
	 * send network traffic. Default port is 80.
	 * 
	 * @return an int containing the optional proxy port used by the library to
	 * 	send network traffic; default value is 80.
	 */
	public int getProxyServerPort() {
		return proxyServerPort;
	}

	/**
	 * Sets the optional proxy port used by the library to
	 * send network traffic. Default port is 80.
	 * 
	 * @param proxyServerPort an int containing the optional proxy port used by the library to
	 * 	send network traffic.
	 */
	public void setProxyServerPort(int proxyServerPort) {
		// Stored as given with no range check; 80 stays unless this is called.
		this.proxyServerPort = proxyServerPort;
	}

	/**
	 * Returns the hash algorithm used to sign the document digest; defaults to SHA-256.
	 * 
	 * @return a <code>HashAlgorithmEnum</code> representing the hash algorithm used to sign
	 * 	the document digest.
	 */
	public HashAlgorithmEnum getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Sets the hash algorithm used to sign the document digest.
	 * 
	 * @param hashAlgorithm a <code>HashAlgorithmEnum</code> representing the hash algorithm
	 * 	used to sign the document digest.
	 */
	public void setHashAlgorithm(HashAlgorithmEnum hashAlgorithm) {
		// Stored as given; null replaces the SHA-256 default.
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Returns the Crypto Provider: required for PKCS#11 tokens.
	 * 
	 * @return a Provider containing the Crypto Provider.
	 */
	public Provider getProvider() {
		return provider;
	}

	/**
	 * Sets the Crypto Provider: required for PKCS#11 tokens.
	 * 
	 * @param provider a Provider containing the Crypto Provider.
	 */
	public void setProvider(Provider provider) {
		// fromPkcs11Token sets this itself; the other factories leave it null.
		this.provider = provider;
	}

}
