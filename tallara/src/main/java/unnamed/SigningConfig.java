/*
 * Plain mutable holder for what one signing step needs: key, chain and provider, target field,
 * page and rectangle, visibility, and signature and appearance details.
 */
package unnamed;

import com.tallara.api.SignatureAppearanceData;

import java.awt.geom.Rectangle2D;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

public final class SigningConfig {

	public Certificate[] certificateChain;

	public Provider provider;

	public String fieldName;

	public Rectangle2D.Float bounds;

	public int pageNumber;

	public boolean visible;

	public SignatureVisibility visibility;

	public PrivateKey privateKey;

	public SignatureInfo signatureInfo;

	public SignatureAppearanceData appearanceData;
}
