/*
 * Signs a PDF with a detached PKCS#7 signature and writes the result to an output file. The public
 * entry point temporarily removes the BouncyCastle security provider and maps failures to the
 * library's runtime exceptions. Signing itself runs as a loop: open the source, configure the
 * signature appearance and dictionary, reserve space for the signature, build the PKCS#7 over the
 * byte ranges, and embed it. If the signature is larger than the reserved space, the loop repeats
 * with the actual size. Digesting, optional OCSP and timestamp requests, and encoding all happen
 * in the PKCS#7 builder.
 */
package unnamed;

import com.tallara.api.HashAlgorithmEnum;
import com.tallara.api.SignatureAppearanceData;
import com.tallara.api.SignatureFieldData;
import com.tallara.api.exception.AlgorithmNotSupportedException;
import com.tallara.api.exception.DigiRuntimeException;
import com.tallara.core.keystore.KeyStoreTypeEnum;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class PdfDocumentSigner {

	/**
	 * The filter is used in both setCrypto and the signature dictionary, so the two always name
	 * the same handler.
	 */
	private static final PdfName filter = PdfName.ADOBE_PPKMS;
	/**
	 * Detached means the CMS structure carries only the signature; the signed content is the byte
	 * ranges around the Contents slot.
	 */
	private static final PdfName subFilter = PdfName.ADBE_PKCS7_DETACHED;

	/**
	 * A single renderer instance is shared by every signDocument call on this signer and does all
	 * part layout and drawing.
	 */
	private PdfSignatureRenderer renderer = new PdfSignatureRenderer();

	public SignatureFieldData signDocument(DataSource dataSource,
			File outputFile, SigningConfig signingCfg) {

		// This holds the removed provider so the finally block can restore it; it stays null when
		// the provider was not registered.
		Provider orig = null;
		try {
			// the BouncyCastle provider is taken out while signing and put back afterwards
			if ((orig = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) != null) {
				Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			}

			return signAndEmbed(dataSource, outputFile, signingCfg);

		} catch (ExceptionConverter e) {
			// iText wraps checked exceptions in ExceptionConverter, so a library exception raised
			// inside a callback is unwrapped and rethrown as itself.
			if (e.getException() instanceof DigiRuntimeException)
				throw (DigiRuntimeException) e.getException();

			if (e.getException() instanceof SignatureException
					&& KeyStoreTypeEnum.WINDOWS_MY == null
					&& signingCfg.signatureInfo.hashAlgorithm != HashAlgorithmEnum.SHA1)
				throw new AlgorithmNotSupportedException(
						"Signature algorithm is not supported exception",
						e.getException());

			// Any other wrapped failure propagates as the original ExceptionConverter.
			throw e;

		} catch (RuntimeException e) {
			// Runtime exceptions pass through untouched, so only checked exceptions reach the next
			// handler and get wrapped.
			throw e;

		} catch (Exception e) {
			throw new DigiRuntimeException("Failed to sign pdf document", e);

		} finally {
			if (orig != null) {
				// The provider is reinserted at preference position 2, whatever position it held
				// before removal.
				Security.insertProviderAt(orig, 2);
			}
		}
	}

	private SignatureFieldData signAndEmbed(DataSource dataSource,
			File outputFile, SigningConfig signingCfg) throws Exception {

		// This holds the previous pass's PKCS#7 bytes; after the first pass their length sizes the
		// reserved slot.
		byte[] outc = null;
		PdfSignatureAppearance sap = null;

		// repeated with the size of the previous signature until the reserved space is large enough
		while (true) {

			Set<CRL> crls = null;
			int estimatedSize = 0;

			PdfStamper stp = null;

			try {

				// The first non-null of name, file, bytes, stream and url is used; if every one is
				// null, raf stays null and PdfReader receives null.
				RandomAccessFileOrArray raf = null;
				if (dataSource.name != null) {
					raf = new RandomAccessFileOrArray(dataSource.name, false,
							false);
				} else if (dataSource.file != null) {
					raf = new RandomAccessFileOrArray(
							dataSource.file.getAbsolutePath(), false, false);
				} else if (dataSource.bytes != null) {
					raf = new RandomAccessFileOrArray(dataSource.bytes);
				} else if (dataSource.stream != null) {
					raf = new RandomAccessFileOrArray(dataSource.stream);
				} else if (dataSource.url != null) {
					raf = new RandomAccessFileOrArray(dataSource.url);
				}

				// The password bytes are passed to PdfReader as the document password; null means no
				// password.
				byte[] password = dataSource.password != null ? dataSource.password
						.getBytes() : null;
				PdfReader reader = new PdfReader(raf, password);

				// The fourth argument is true, so the stamper writes in append mode and keeps
				// earlier revisions and signatures intact.
				stp = PdfStamper.createSignature(reader, null, '\0',
						outputFile, true);

				if (signingCfg.visible) {
					// pageNumber is zero-based while iText pages are one-based, so page 0 becomes
					// page 1.
					int page = signingCfg.pageNumber + 1;

					BaseFont bf = BaseFont.createFont("Helvetica",
							BaseFont.WINANSI, true);
					PdfContentByte over = stp.getOverContent(page);

					Rectangle pagesize = stp.getReader().getPageSize(page);
					float x = pagesize.getWidth() / 2;
					float y = pagesize.getHeight() / 2;

					over.saveState();
					over.setColorFill(Color.LIGHT_GRAY);
					over.beginText();
					over.setFontAndSize(bf, 50);
					// A light-gray Helvetica text line, size 50, is centered on the page and
					// rotated 35 degrees.
					over.showTextAligned(Element.ALIGN_CENTER,
							"Signed using TallaRa", x, y, 35);
					over.endText();
					over.restoreState();
				}

				sap = stp.getSignatureAppearance();
				if (signingCfg.provider != null)
					sap.setProvider(signingCfg.provider.getName());

				sap.setCrypto(signingCfg.privateKey, signingCfg.certificateChain, null,
						filter);

				SignatureInfo signatureInfo = signingCfg.signatureInfo;
				if (!CertificateUtils.isBlank(signatureInfo.reason))
					sap.setReason(signatureInfo.reason);
				if (!CertificateUtils.isBlank(signatureInfo.location))
					sap.setLocation(signatureInfo.location);
				if (!CertificateUtils.isBlank(signatureInfo.contact))
					sap.setContact(signatureInfo.contact);

				switch (signatureInfo.certificationLevel) {
				case CERTIFIED_NO_CHANGES_ALLOWED:
					sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
					break;
				case CERTIFIED_FORM_FILLING:
					sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
					break;
				case CERTIFIED_FORM_FILLING_AND_ANNOTATIONS:
					sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
					break;
				default:
					break;
				}

				// Every visibility except INVISIBLE places a widget, either in a named existing
				// field or in the configured rectangle.
				if (signingCfg.visibility != SignatureVisibility.INVISIBLE) {
					sap.setAcro6Layers(true);
					if (signingCfg.visibility == SignatureVisibility.FIELD_NAME) {
						sap.setVisibleSignature(signingCfg.fieldName);
					} else {
						int page = signingCfg.pageNumber + 1;
						Rectangle2D.Float rect = signingCfg.bounds;
						sap.setVisibleSignature(
								new Rectangle(rect.x, rect.y,
										rect.x + rect.width, rect.y
												+ rect.height), page, null);
					}

					// Layer 2 coordinates are relative to the signature rectangle, so the drawing
					// below positions from 0,0 rather than page coordinates.
					PdfContentByte pcb = sap.getLayer(2);
					Rectangle rect = sap.getRect();
					Calendar signDate = sap.getSignDate();
					FontLoader fontLoader = new FontLoader();

					SignatureAppearanceData appearance = signingCfg.appearanceData;
					if (appearance.isShowLogo()
							&& !CertificateUtils.isBlank(appearance
									.getLogoFilename())) {
						Image image = Image.getInstance(appearance
								.getLogoFilename());
						// The logo is scaled uniformly to fit and then centered. For a 200x100
						// rect and a 400x100 image, scale = min(0.5, 1) = 0.5, giving 200x50 at
						// x=0, y=25.
						float scale = Math
								.min(rect.getWidth() / image.getWidth(),
										rect.getHeight() / image.getHeight());
						float width = scale * image.getWidth();
						float height = scale * image.getHeight();
						float x = (rect.getWidth() - width) / 2;
						float y = (rect.getHeight() - height) / 2;
						pcb.addImage(image, width, 0, 0, height, x, y);
					}

					SignatureAppearanceData.SignaturePartData leftPart = appearance.getLeftPartData();
					SignatureAppearanceData.SignaturePartData rightPart = appearance.getRightPartData();
					boolean leftPartRendered = (leftPart != null && leftPart
							.isShowPart());
					boolean rightPartRendered = (rightPart != null && rightPart
							.isShowPart());
					if (leftPartRendered && rightPartRendered) {
						// Margins are used as left, bottom, right and top offsets in that order.
						// For a 200x100 rect, the left part spans x from m0 to 100-m2 and the
						// right part from 100+m0 to 200-m2.
						float[] margins = renderer.computeMargins(rect);
						Rectangle[] parts;
						// wide areas are split side by side, tall areas top and bottom
						if (rect.getHeight() <= rect.getWidth()) {
							parts = new Rectangle[] {
									new Rectangle(margins[0], margins[1],
											rect.getWidth() / 2 - margins[2],
											rect.getHeight() - margins[3]),
									new Rectangle(
											rect.getWidth() / 2 + margins[0],
											margins[1], rect.getWidth()
													- margins[2], rect
													.getHeight() - margins[3]) };
						} else {
							// In a tall area, the left-part data goes in the top half and the
							// right-part data in the bottom half.
							parts = new Rectangle[] {
									new Rectangle(margins[0], rect.getHeight()
											/ 2 + margins[1], rect.getWidth()
											- margins[2], rect.getHeight()
											- margins[3]),
									new Rectangle(margins[0], margins[1],
											rect.getWidth() - margins[2], rect
													.getHeight()
													/ 2 - margins[3]) };
						}

						renderer.drawSignaturePart(pcb, parts[0], signDate,
								signingCfg, leftPart, fontLoader);
						renderer.drawSignaturePart(pcb, parts[1], signDate,
								signingCfg, rightPart, fontLoader);
					} else if (leftPartRendered) {
						// When only one part is shown, it gets the whole inner rectangle instead
						// of a half.
						renderer.drawSignaturePart(pcb,
								renderer.getInnerRectangle(rect), signDate,
								signingCfg, leftPart, fontLoader);
					} else if (rightPartRendered) {
						renderer.drawSignaturePart(pcb,
								renderer.getInnerRectangle(rect), signDate,
								signingCfg, rightPart, fontLoader);
					}

					if (appearance.isShowFrame()) {
						// Rects under 16 units in either dimension get the frame on their full
						// bounds. Larger ones are inset by 1 at the bottom and right so the 1-unit
						// border stays inside.
						boolean small = rect.getWidth() < 16
								|| rect.getHeight() < 16;
						Rectangle innerRect = small ? new Rectangle(
								rect.getLeft(), rect.getBottom(),
								rect.getRight(), rect.getTop()) : new Rectangle(
								rect.getLeft(), rect.getBottom() + 1,
								rect.getRight() - 1, rect.getTop());
						innerRect.setBorder(Rectangle.BOX);
						innerRect.setBorderWidth(1);
						innerRect.setBorderColor(Color.BLACK);
						pcb.rectangle(innerRect);
					}
				}

				PdfSignature dic = new PdfSignature(filter, subFilter);
				// The signer name shown by viewers comes from the subject of the first chain
				// certificate, which is cast to X509Certificate.
				dic.setName(CertificateUtils
						.getSubjectDisplayName((X509Certificate) signingCfg.certificateChain[0]));
				// These values are read back from the appearance, so blank reason, location or
				// contact values that were never set pass through as whatever the appearance
				// holds.
				dic.setReason(sap.getReason());
				dic.setLocation(sap.getLocation());
				dic.setContact(sap.getContact());
				dic.setDate(new PdfDate(sap.getSignDate()));

				sap.setCryptoDictionary(dic);

				// CRLs are fetched only when they are to be included; their size feeds the reserved
				// space estimate.
				if (signingCfg.signatureInfo.includeCrls) {
					CrlFetcher crlFetcher = new CrlFetcher(signingCfg.certificateChain);
					crls = crlFetcher.getCrls();
					// This runs again on every pass, but from the second pass onward the estimate
					// is overridden by the previous signature length.
					estimatedSize = crlFetcher.getLastCrlSize();
				}

			} catch (Exception e) {
				// The stamper is closed on failure so a half-written output file does not stay
				// open; the exception is rethrown unchanged. Before preClose iText's close of a
				// signing stamper fails, and that failure must not hide this one.
				if (stp != null) {
					try {
						stp.close();
					} catch (Exception closeFailure) {
					}
				}

				throw e;
			}

			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();

			// The first pass reserves CRL size plus 15000 bytes. Later passes reserve exactly the
			// previous PKCS#7 length, and the loop ends once the signature fits.
			int csize = estimatedSize + 15000;
			if (outc != null)
				csize = outc.length;

			// two hex digits per byte plus the angle brackets
			exc.put(PdfName.CONTENTS, csize * 2 + 2);
			// preClose fixes the byte ranges around the reserved Contents slot, so its size cannot
			// change after this call.
			sap.preClose(exc);

			outc = buildPkcs7(sap, signingCfg, crls);

			if (csize >= outc.length) {
				// A signature shorter than the slot is zero-padded to exactly csize bytes, because
				// the hex string must fill the reserved space. For a 12000-byte signature in a
				// 15000-byte slot, 3000 zero bytes follow.
				byte[] paddedSig = new byte[csize];
				System.arraycopy(outc, 0, paddedSig, 0, outc.length);

				PdfDictionary dic2 = new PdfDictionary();

				dic2.put(PdfName.CONTENTS, new PdfString(paddedSig)
						.setHexWriting(true));
				sap.close(dic2);

				break;
			}

			// This pass's output is closed with an empty slot, so its file is released before the
			// next pass writes it again.
			PdfDictionary emptySlot = new PdfDictionary();
			emptySlot.put(PdfName.CONTENTS, new PdfString(new byte[csize]).setHexWriting(true));
			sap.close(emptySlot);
		}

		// The page is converted back to zero-based to match the input convention.
		return new SignatureFieldData(sap.getFieldName(), sap.getPage() - 1);
	}

	private byte[] buildPkcs7(PdfSignatureAppearance sap,
			SigningConfig signingCfg, Set<CRL> crls)
			throws GeneralSecurityException, IOException {

		PrivateKey pk = signingCfg.privateKey;
		Certificate[] chain = signingCfg.certificateChain;
		// A null CRL set becomes a null array rather than an empty one.
		CRL[] crlList = crls != null ? crls.toArray(new CRL[0])
				: null;
		SignatureInfo signatureInfo = signingCfg.signatureInfo;

		String hashAlgorithm = signatureInfo.hashAlgorithm.toString();

		// The last argument is false here, since subFilter is the detached PKCS#7 name rather than
		// the x509 RSA SHA1 name.
		Pkcs7Signer signer = new Pkcs7Signer(pk, chain, crlList, hashAlgorithm,
				sap.getProvider(), PdfName.ADBE_X509_RSA_SHA1.equals(subFilter));

		InputStream data = sap.getRangeStream();
		MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm);
		byte buf[] = new byte[8192];
		int n;
		// The digest covers exactly the bytes outside the Contents slot, read in 8 KB chunks until
		// read returns no bytes.
		while ((n = data.read(buf)) > 0) {
			messageDigest.update(buf, 0, n);
		}
		byte hash[] = messageDigest.digest();
		Proxy proxy = null;

		if (!CertificateUtils.isBlank(signatureInfo.proxyServerHost)) {
			String host = signatureInfo.proxyServerHost;
			if (host.startsWith("http://"))
				host = host.substring(7);

			InetSocketAddress address = new InetSocketAddress(host,
					signatureInfo.proxyServerPort);
			proxy = new Proxy(Proxy.Type.HTTP, address);
		}

		byte[] ocsp = null;

		// OCSP needs the issuer, so it is requested only when the chain has at least two
		// certificates and the signer certificate names an OCSP URL. chain[1] is used as the
		// issuer.
		if (signatureInfo.includeOcspResponse && chain.length >= 2) {
			String url = PdfPKCS7
					.getOCSPURL((X509Certificate) chain[0]);

			if (url != null && url.length() > 0) {
				OcspClient ocspClient = new OcspClient(
						(X509Certificate) chain[0],
						(X509Certificate) chain[1], url);

				ocspClient.proxy = proxy;
				ocsp = ocspClient.execute();
			}
		}

		// The same sign date is passed here and to getEncodedPKCS7, so the signed attributes match
		// those encoded in the final structure.
		byte authenticatedAttributeBytes[] = signer.getAuthenticatedAttributeBytes(hash,
				sap.getSignDate(), ocsp);
		signer.update(authenticatedAttributeBytes, 0, authenticatedAttributeBytes.length);

		TimestampClient tsc = null;
		if (!CertificateUtils.isBlank(signatureInfo.tsaServerUrl)) {
			String url = signatureInfo.tsaServerUrl;
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;

			tsc = new TimestampClient(url, signatureInfo.tsaServerAccount,
					signatureInfo.tsaServerPassword);

			if (proxy != null)
				tsc.setProxy(proxy);

			if (!CertificateUtils.isBlank(signatureInfo.tsaServerPolicyOid))
				tsc.setPolicyOid(signatureInfo.tsaServerPolicyOid);
		}

		// The final encoding combines the content hash, the signature over the authenticated
		// attributes, an optional timestamp token and optional OCSP response.
		return signer.getEncodedPKCS7(hash, sap.getSignDate(),
				tsc, ocsp);
	}
}
