/*
 * Wraps a PDF given as a file, file name, byte array, input stream or URL in one DataSource, whose
 * password field the getter and setter read and write directly. Each signDocument call turns the
 * SigningData into a SigningConfig through buildSignatureParameters, then passes the source, a
 * target file and that config to a new PdfDocumentSigner and returns its SignatureFieldData. The
 * stream variant signs into a temporary file first and then copies it to the caller's stream. The
 * signer receives the same DataSource, so a password must be set before signing to reach it.
 */
package com.tallara.api;

import com.tallara.api.exception.DigiRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import unnamed.SignerIdentity;
import unnamed.KeyStoreLoader;
import unnamed.DataSource;
import unnamed.SigningConfig;
import unnamed.PdfDocumentSigner;
import unnamed.SignatureInfo;
import unnamed.SignatureVisibility;
import unnamed.FileUtils;

/**
 * The PdfDocument class represents a PDF file to be signed. The PDF content
 * can be provided to the <code>PdfDocument</code> class as a file, a file name,
 * a byte array, an input stream, or a file located at a given URL.
 */
public class PdfDocument {
	/**
	 * Set once by a constructor and never reassigned; every signing call passes this same object.
	 */
	private DataSource pdfSource;
	
	/**
	 * Each constructor wraps its input in a DataSource with a null second argument; the password
	 * field stays unset until setPassword.
	 */
	public PdfDocument(File pdfFile) {
		pdfSource = new DataSource(pdfFile, null);
	}
	
	public PdfDocument(String pdfFilename) {
		pdfSource = new DataSource(pdfFilename, null);
	}
	
	public PdfDocument(byte[] pdfContent) {
		pdfSource = new DataSource(pdfContent, null);
	}
	
	public PdfDocument(InputStream pdfInputStream) {
		pdfSource = new DataSource(pdfInputStream, null);
	}
	
	public PdfDocument(URL pdfUrl) {
		pdfSource = new DataSource(pdfUrl, null);
	}
	
	/**
	 * Returns the document password.
	 * 
	 * @return a String containing the document password.
	 */
	public String getPassword() {
		return pdfSource.password;
	}
	
	/**
	 * Sets the document password.
	 * 
	 * @param password a String containing the document password.
	 */
	public void setPassword(String password) {
		pdfSource.password = password;
	}
	
	/**
	 * Signs straight into the named file, which is not checked here, so path or write failures
	 * surface from PdfDocumentSigner.
	 */
	public SignatureFieldData signDocument(SigningData signingData, String signedPdfFilename) {
		PdfDocumentSigner documentSigner = new PdfDocumentSigner();
		File signedPdfFile = new File(signedPdfFilename);
		SigningConfig signingConfig = buildSignatureParameters(signingData);
		return documentSigner.signDocument(pdfSource, signedPdfFile, signingConfig);
	}
	
	/**
	 * The signer writes only to a File, so output goes through a temporary file that is copied to
	 * the stream afterwards.
	 */
	public SignatureFieldData signDocument(SigningData signingData, OutputStream signedPdfOutputStream) {
		PdfDocumentSigner documentSigner = new PdfDocumentSigner();
		File signedPdfFile;
		try {
			signedPdfFile = File.createTempFile("tallaRaTempFile", ".tmp");
		} catch (IOException e) {
			throw new DigiRuntimeException("Failed to create temporary file to hold signed pdf content");
		}
		// The try starts only after the temporary file exists, so the finally block deletes a real
		// file.
		try {
			SigningConfig signingConfig = buildSignatureParameters(signingData);
			SignatureFieldData result = documentSigner.signDocument(pdfSource, signedPdfFile, signingConfig);
			
			try {
				// Copying runs only after signing succeeds; the caller's stream is left open.
				FileUtils.copyFileToStream(signedPdfFile, signedPdfOutputStream);
			} catch (IOException e) {
				throw new DigiRuntimeException("Failed to send signed pdf content to output stream");
			}
			
			return result;
		} finally {
			// the temporary file holds signed content and is removed on success and failure alike
			signedPdfFile.delete();
		}
	}
	
	private static SigningConfig buildSignatureParameters(SigningData data) {
		// product check; in this build the first branch is always taken
		boolean visible;
		if (1 != 0) {
			visible = true;
		} else {
			if (!"LIB_PROD".equals("LIB_DEMO")) {
				throw new DigiRuntimeException("Unknown product name: LIB_DEMO");
			}
			visible = false;
		}
		
		// obtain private key from keystore
		KeyStoreLoader keyStoreLoader = new KeyStoreLoader();
		KeyStore keyStore = data.getKeyStore();
		String keyPassword = data.getKeyPassword();
		String keyAlias = data.getKeyAlias();
		KeyStore.PrivateKeyEntry keyStoreEntry;
		// With an alias the entry is looked up by name; without one the first listed signer
		// identity is used.
		if (keyAlias != null) {
			keyStoreEntry = keyStoreLoader.findPrivateKeyEntry(keyStore, keyAlias, keyPassword);
		} else {
			keyStoreEntry = null;
			List<SignerIdentity> identities = keyStoreLoader.listSignerIdentities(keyStore, keyPassword);
			// An empty identity list leaves the entry null, which the check below turns into an
			// error.
			if (identities.size() > 0) {
				keyStoreEntry = identities.get(0).getEntry();
			}
		}
		// The message names the alias when one was given, otherwise reports that no usable key was
		// found.
		if (keyStoreEntry == null) {
			if (data.getKeyAlias() != null) {
				throw new DigiRuntimeException(new StringBuilder()
						.append("Failed to find private key entriy with alias ")
						.append(data.getKeyAlias())
						.toString());
			} else {
				throw new DigiRuntimeException("Failed to find a valid private key entriy in key store");
			}
		}
		
		// build signatureParameters
		SigningConfig sigParams = new SigningConfig();
		final SignatureVisibility signatureVisibility;
		// A rectangle takes precedence over a field name; for example, with both set the mode is
		// FIELD_RECTANGLE, and with neither it is INVISIBLE. Both values are still copied into the
		// config below.
		if (data.getFieldRectangle() != null) {
			signatureVisibility = SignatureVisibility.FIELD_RECTANGLE;
		} else if (data.getFieldName() != null) {
			signatureVisibility = SignatureVisibility.FIELD_NAME;
		} else {
			signatureVisibility = SignatureVisibility.INVISIBLE;
		}
		sigParams.visibility = signatureVisibility;

		// contains the Provider required by PKCS#11
		sigParams.provider = data.getProvider();
		
		// keyStoreEntry is non-null here because the null case threw above.
		sigParams.privateKey = keyStoreEntry.getPrivateKey();
		sigParams.certificateChain = keyStoreEntry.getCertificateChain();
		sigParams.fieldName = data.getFieldName();
		sigParams.bounds = data.getFieldRectangle();
		sigParams.pageNumber = data.getPageNumber();
		// Timestamp, revocation, hash and proxy settings are copied one by one from SigningData,
		// so new SigningData options need a matching line here.
		SignatureInfo signatureInfo = new SignatureInfo();
		signatureInfo.reason = data.getReason();
		signatureInfo.location = data.getLocation();
		signatureInfo.contact = data.getContact();
		signatureInfo.certificationLevel = data.getCertificationLevel();
		signatureInfo.tsaServerUrl = data.getTsaServerUrl();
		signatureInfo.tsaServerAccount = data.getTsaServerAccount();
		signatureInfo.tsaServerPassword = data.getTsaServerPassword();
		signatureInfo.tsaServerPolicyOid = data.getTsaServerPolicyOid();
		signatureInfo.includeCrls = data.isIncludeCrls();
		signatureInfo.includeOcspResponse = data.isIncludeOcspResponse();
		signatureInfo.hashAlgorithm = data.getHashAlgorithm();
		signatureInfo.proxyServerHost = data.getProxyServerHost();
		signatureInfo.proxyServerPort = data.getProxyServerPort();
		sigParams.signatureInfo = signatureInfo;
		sigParams.appearanceData = data.getAppearanceData();
		
		sigParams.visible = visible;
		return sigParams;
	}
	
}
