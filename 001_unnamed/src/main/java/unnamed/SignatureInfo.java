package unnamed;

import com.tallara.api.CertificationLevelEnum;
import com.tallara.api.HashAlgorithmEnum;

/**
 * Options describing a signature, such as its reason and location.
 */
public final class SignatureInfo {
    public boolean lockAfterSigning = false;
    /**
     * Signatures default to not certified, leaving the document open to later changes.
     */
    public CertificationLevelEnum certificationLevel = CertificationLevelEnum.NOT_CERTIFIED;
    public String reason;
    public String location;
    public String contact;
    public String comment;
    public String fieldName;
    public String name;
    public String email;
    public String graphicFilename;
    /**
     * Default image quality; the range and units depend on the consumer of this value.
     */
    public int imageQuality = 80;
    public boolean embedLtv = false;
    /**
     * SHA-1 is the default digest when no other hash algorithm is set.
     */
    public HashAlgorithmEnum hashAlgorithm = HashAlgorithmEnum.SHA1;
}
