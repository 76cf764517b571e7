package unnamed;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfPKCS7;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;

/**
 * Signature container that normalises algorithm names for callers expecting the other spelling.
 * iText keeps its own getAuthenticatedAttributeSet private and builds the same attributes with it,
 * so the method of that name below overrides nothing and iText does not call it.
 */
public final class Pkcs7Signer extends PdfPKCS7 {
	public Pkcs7Signer(PrivateKey privKey, Certificate[] certChain, CRL[] crlList, String hashAlgorithm, String provider, boolean hasRsaData) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		super(privKey, certChain, crlList, hashAlgorithm, provider, hasRsaData);
	}
	
	// Hash algorithm names are returned with a dash (SHA256 -> SHA-256),
	// digest algorithm names without one (SHA-256 -> SHA256)
    @Override
    public String getHashAlgorithm() {

        String algorithm = super.getHashAlgorithm();
        if (algorithm.startsWith("SHA")) {
            // "SHA256" becomes "SHA-256"; names not starting with "SHA", such as "MD5", are
            // returned unchanged.
            algorithm = "SHA-" + algorithm.substring(3);
        }
        return algorithm;
    }
    @Override
    public String getDigestAlgorithm() {

        String algorithm = super.getDigestAlgorithm();
        if (algorithm.startsWith("SHA-")) {
            // Only a leading "SHA-" is stripped, so "SHA-256" becomes "SHA256" while "SHA256"
            // passes through as is.
            algorithm = "SHA" + algorithm.substring(4);
        }
        return algorithm;
    }

    /**
     * Builds the authenticated attributes of the signature.
     *
     * @param secondDigest the digest in encoded form
     * @param signingTime the signing time
     * @param ocsp the encoded OCSP response, or null
     * @return the set of authenticated attributes
     */
	protected DERSet getAuthenticatedAttributeSet(byte secondDigest[], Calendar signingTime, byte[] ocsp) {
		// Read once up front; the revocation attribute below is added only when this collection is
		// non-empty or an OCSP response is given.
		Collection crls = getCRLs();
		
		try {
		    ASN1EncodableVector attribute = new ASN1EncodableVector();
   
		    // ContentType
		    ASN1EncodableVector v;
		    v = new ASN1EncodableVector();
		    v.add(new DERObjectIdentifier("1.2.840.113549.1.9.3"));
		    // The single value marks the signed content as plain data.
		    v.add(new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1")));
		    attribute.add(new DERSequence(v));
		    
		    // SigningTime
		    v = new ASN1EncodableVector();
		    v.add(new DERObjectIdentifier("1.2.840.113549.1.9.5"));
		    // UTCTime carries a two-digit year, so the signing time has to fall within the range
		    // that encoding can express.
		    v.add(new DERSet(new DERUTCTime(signingTime.getTime()))); 
		    attribute.add(new DERSequence(v));
		    
		    // MessageDigest
		    v = new ASN1EncodableVector();
		    v.add(new DERObjectIdentifier("1.2.840.113549.1.9.4"));
		    // The digest must match what the verifier recomputes over the signed content, byte for
		    // byte.
		    v.add(new DERSet(new DEROctetString(secondDigest)));
		    attribute.add(new DERSequence(v));
   
		    // Adding RevocationInfo (CRL + OCSP responses)
		    if ((ocsp != null) || (!crls.isEmpty())) {
			    v = new ASN1EncodableVector();
	
			    // Revocation data goes inside the signed attributes, so it is covered by the
			    // signature and has to be known before signing.
			    v.add(new DERObjectIdentifier("1.2.840.113583.1.1.8"));
   
			    ASN1EncodableVector revocationValues = new ASN1EncodableVector();
	
			    if(!crls.isEmpty()) {
				    ASN1EncodableVector derCrls = new ASN1EncodableVector();
				    for (Iterator i = crls.iterator(); i.hasNext();) {
					    X509CRL crl    = (X509CRL)i.next();
					    // Each CRL is re-parsed from its DER encoding so it is embedded as an
					    // ASN.1 object rather than as raw bytes; a non-X509CRL entry fails the
					    // cast and is rethrown below.
					    ASN1InputStream t = new ASN1InputStream(new ByteArrayInputStream(crl.getEncoded()));
					    derCrls.add(t.readObject());
				    }
				    DERSequence seq = new DERSequence(derCrls);
				    // Tag 0 holds the CRL sequence and tag 1 the OCSP responses; a verifier tells
				    // the two apart by tag.
				    revocationValues.add(new DERTaggedObject(true, 0, seq));
			    }
   
			    if(ocsp != null) {
				    DEROctetString doctet = new DEROctetString(ocsp);
				    ASN1EncodableVector vo1 = new ASN1EncodableVector();
				    ASN1EncodableVector v2 = new ASN1EncodableVector();
				    v2.add(OCSPObjectIdentifiers.id_pkix_ocsp_basic);
				    v2.add(doctet);
   
				    // The response status is successful; the encoded bytes are wrapped as a basic
				    // OCSP response.
				    DEREnumerated den = new DEREnumerated(OCSPResponseStatus.SUCCESSFUL);
				    ASN1EncodableVector v3 = new ASN1EncodableVector();
				    v3.add(den);
				    v3.add(new DERTaggedObject(true, 0, new DERSequence(v2)));
				    vo1.add(new DERSequence(v3));
				    revocationValues.add(new DERTaggedObject(true, 1, new DERSequence(vo1)));
			    }
   
			    v.add(new DERSet(new DERSequence(revocationValues)));
			    attribute.add(new DERSequence(v));
		    }
	
		    return new DERSet(attribute);
		}
		catch (Exception e) {
		    // Any encoding failure is rethrown unchecked, so callers never receive a partial
		    // attribute set.
		    throw new ExceptionConverter(e);
		}
	}
}
