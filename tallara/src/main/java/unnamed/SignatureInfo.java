package unnamed;

import com.tallara.api.CertificationLevelEnum;
import com.tallara.api.HashAlgorithmEnum;

/**
 * Options describing a signature, such as its reason and location.
 */
public final class SignatureInfo {
    public boolean includeCrls = false;
    /**
     * Signatures default to not certified, leaving the document open to later changes.
     */
    public CertificationLevelEnum certificationLevel = CertificationLevelEnum.NOT_CERTIFIED;
    public String reason;
    public String location;
    public String contact;
    public String proxyServerHost;
    public String tsaServerPassword;
    public String tsaServerUrl;
    public String tsaServerAccount;
    public String tsaServerPolicyOid;
    /**
     * Default proxy port, the same as SigningData's.
     */
    public int proxyServerPort = 80;
    public boolean includeOcspResponse = false;
    /**
     * SHA-256 is the default digest when no other hash algorithm is set.
     */
    public HashAlgorithmEnum hashAlgorithm = HashAlgorithmEnum.SHA256;
}
