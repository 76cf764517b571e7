package com.tallara.api;

/**
 * The SignatureAppearanceData class contains all data required to render the visible
 * portion of a signature field.
 */
public class SignatureAppearanceData {
	/**
	 * Object containing data for the left part of the signature field.
	 */
	private SignaturePartData leftPartData;
	
	/**
	 * Object containing data for the right part of the signature field.
	 */
	private SignaturePartData rightPartData;
	
	/**
	 * If <code>true</code> the signed field should contain the signer name.
	 */
	private boolean showName;
	
	/**
	 * If <code>true</code> the signed field should contain the signing reason.
	 */
	private boolean showReason;
	
	/**
	 * If <code>true</code> the signed field should contain the signing location.
	 */
	private boolean showLocation;
	
	/**
	 * If <code>true</code> the signed field should contain the signing date.
	 */
	private boolean showDate;
	
	/**
	 * If <code>true</code> the signed field should contain the signer X.509 distinguished name.
	 */
	private boolean showDistinguishedName;
	
	/**
	 * If <code>true</code> the signature field should contain labels for signature fields
	 * (e.g., "signed by:", "reason:").
	 */
	private boolean showLabels;
	
	/**
	 * If <code>true</code> the signature field should draw a frame around the area represented
	 * by the signature rectangle.
	 */
	private boolean showFrame;
	
	/**
	 * Name of the graphic file containing the signature logo.
	 */
	private String logoFilename;
	
	/**
	 * If <code>true</code> the signature logo is shown.
	 */
	private boolean showLogo;
	
	/**
	 * Defaults give a text-only field: the left part renders the signer name, the right part
	 * renders text with name, reason, location, date and labels. Distinguished name, frame and
	 * logo start hidden, so no logo file is needed until showLogo is set.
	 */
	public SignatureAppearanceData() {
		// Both parts are always created here, so the part getters return non-null objects until a
		// setter replaces them.
		leftPartData = new SignaturePartData(SignatureRenderingModeEnum.NAME);
		rightPartData = new SignaturePartData(SignatureRenderingModeEnum.TEXT);
		showName = true;
		showReason = true;
		showLocation = true;
		showDate = true;
		showDistinguishedName = false;
		showLabels = true;
		showFrame = false;
		// logoFilename is left null and is independent of showLogo; setting one does not change
		// the other.
		showLogo = false;
	}

	/**
	 * Returns a <code>SignaturePartData</code> object containing data
	 * for the left part of the signature field.
	 * 
	 * @return a <code>SignaturePartData</code> object containing data
	 * 	for the left part of the signature field.
	 */
	public SignaturePartData getLeftPartData() {
		// Returns the live part object, not a copy, so changing its mode, files or visibility
		// alters this appearance directly.
		return leftPartData;
	}

	/**
	 * Sets the <code>SignaturePartData</code> object containing data
	 * for the left part of the signature field.
	 * 
	 * @param leftPartData the <code>SignaturePartData</code> object containing
	 * 	data for the left part of the signature field.
	 */
	public void setLeftPartData(SignaturePartData leftPartData) {
		// Stores the reference as given with no null check. A null replaces the default NAME part,
		// and later changes to the passed object show through here.
		this.leftPartData = leftPartData;
	}

	/**
	 * Returns a <code>SignaturePartData</code> object containing data
	 * for the right part of the signature field.
	 * 
	 * @return a <code>SignaturePartData</code> object containing data
	 * 	for the right part of the signature field.
	 */
	public SignaturePartData getRightPartData() {
		// Returns the live part object, not a copy, as for the left part.
		return rightPartData;
	}

	/**
	 * Sets the <code>SignaturePartData</code> object containing data
	 * for the right part of the signature field.
	 * 
	 * @param rightPartData the <code>SignaturePartData</code> object containing
	 * 	data for the right part of the signature field.
	 */
	public void setRightPartData(SignaturePartData rightPartData) {
		// Same rules as setLeftPartData: the reference is kept as is and null is accepted,
		// replacing the default TEXT part.
		this.rightPartData = rightPartData;
	}

	/**
	 * If <code>true</code> the signed field should contain the signer name.
	 * 
	 * @return <code>true</code> if the signed field should contain the signer name.
	 */
	public boolean isShowName() {
		return showName;
	}

	/**
	 * Sets whether the signed field should contain the signer name.
	 * 
	 * @param showName if <code>true</code> the signed field should contain the signer name.
	 */
	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	/**
	 * If <code>true</code> the signed field should contain the signing reason.
	 * 
	 * @return <code>true</code> if the signed field should contain the signing reason.
	 */
	public boolean isShowReason() {
		return showReason;
	}

	/**
	 * Sets whether the signed field should contain the signing reason.
	 * 
	 * @param showReason if <code>true</code> the signed field should contain
	 * 	the signing reason.
	 */
	public void setShowReason(boolean showReason) {
		this.showReason = showReason;
	}

	/**
	 * If <code>true</code> the signed field should contain the signing location.
	 * 
	 * @return <code>true</code> if the signed field should contain the signing location.
	 */
	public boolean isShowLocation() {
		return showLocation;
	}

	/**
	 * Sets whether the signed field should contain the signing location.
	 * 
	 * @param showLocation if <code>true</code> the signed field should contain
	 * 	the signing location.
	 */
	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	/**
	 * If <code>true</code> the signed field should contain the signing date.
	 * 
	 * @return <code>true</code> if the signed field should contain the signing date.
	 */
	public boolean isShowDate() {
		return showDate;
	}

	/**
	 * Sets whether the signed field should contain the signing date.
	 * 
	 * @param showDate if <code>true</code> the signed field should contain the signing date.
	 */
	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}
	
	/**
	 * If <code>true</code> the signed field should contain the signer X.509 distinguished name.
	 * 
	 * @return <code>true</code> if the signed field should contain the signer X.509 distinguished name.
	 */
	public boolean isShowDistinguishedName() {
		// Off by default, unlike name, reason, location and date.
		return showDistinguishedName;
	}
	
	/**
	 * Sets whether the signed field should contain the signer X.509 distinguished name.
	 * 
	 * @param showDistinguishedName if <code>true</code> the signed field should contain
	 * 	the signer X.509 distinguished name.
	 */
	public void setShowDistinguishedName(boolean showDistinguishedName) {
		this.showDistinguishedName = showDistinguishedName;
	}

	/**
	 * If <code>true</code> the signature field should contain labels for signature fields
	 * (e.g., "signed by:", "reason:").
	 * 
	 * @return <code>true</code> if the signature field should contain labels, <code>false</code>
	 * 	otherwise.
	 */
	public boolean isShowLabels() {
		return showLabels;
	}

	/**
	 * Sets whether the signature field should contain labels for signature fields
	 * (e.g., "signed by:", "reason:").
	 * 
	 * @param showLabels if <code>true</code> the signature field should contain labels.
	 */
	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	/**
	 * If <code>true</code> the signature field should draw a frame around the area represented
	 * by the signature rectangle.
	 * @return <code>true</code> if the signature field should draw a frame, <code>false</code>
	 * 	otherwise.
	 */
	public boolean isShowFrame() {
		// Off by default, so no frame is drawn unless this is set.
		return showFrame;
	}

	/**
	 * Sets whether the signature field should draw a frame around the area represented
	 * by the signature rectangle.
	 * @param showFrame if <code>true</code> the signature field should draw a frame.
	 */
	public void setShowFrame(boolean showFrame) {
		this.showFrame = showFrame;
	}
	
	/**
	 * Returns the name of the graphic file containing the signature logo.
	 * 
	 * @return a String containing the name of the graphic file containing
	 * 	the signature logo.
	 */
	public String getLogoFilename() {
		// Null until set, since the constructor assigns no default.
		return logoFilename;
	}

	/**
	 * Sets the name of the graphic file containing the signature logo.
	 * 
	 * @param logoFilename a String containing the name of the graphic file containing
	 * 	the signature logo.
	 */
	public void setLogoFilename(String logoFilename) {
		// Only stores the name; showLogo must be set separately for the logo to be enabled.
		this.logoFilename = logoFilename;
	}

	/**
	 * If <code>true</code> the signature logo is shown.
	 * 
	 * @return <code>true</code> if the signature logo is shown, <code>false</code> otherwise.
	 */
	public boolean isShowLogo() {
		return showLogo;
	}

	/**
	 * Sets whether the signature logo is shown.
	 * 
	 * @param showLogo if <code>true</code> the signature logo is shown.
	 */
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}

	/**
	 * Represents data for one part of the signature field (e.g., left part and right part).
	 */
	public static class SignaturePartData {
		/**
		 * If <code>true</code> the signature part should be rendered.
		 */
		private boolean showPart = true;
		
		/**
		 * Rendering mode for the signature part.
		 */
		private SignatureRenderingModeEnum renderingMode;
		
		/**
		 * Name of the graphic file containing the part graphic.
		 */
		private String graphicFilename;
		
		/**
		 * Path of the font file containing the font to render the part text.
		 */
		private String fontFilepath;
		
		/**
		 * showPart starts true, so a new part is rendered unless hidden. graphicFilename and
		 * fontFilepath stay null until set, and the mode is stored without a null check.
		 */
		public SignaturePartData(SignatureRenderingModeEnum renderingMode) {
			this.renderingMode = renderingMode;
		}
		
		/**
		 * If <code>true</code> the signature part should be rendered.
		 * 
		 * @return <code>true</code> if the signature part should be rendered.
		 */
		public boolean isShowPart() {
			return showPart;
		}
		
		/**
		 * Sets whether the signature part should be rendered.
		 * 
		 * @param showPart if <code>true</code> the signature part should be rendered.
		 */
		public void setShowPart(boolean showPart) {
			this.showPart = showPart;
		}
		
		/**
		 * Returns the rendering mode for the signature part.
		 * 
		 * @return a <code>SignatureRenderingModeEnum</code> representing the rendering
		 * 	mode for the signature part.
		 */
		public SignatureRenderingModeEnum getRenderingMode() {
			return renderingMode;
		}
		
		/**
		 * Sets the rendering mode for the signature part.
		 * 
		 * @param renderingMode a <code>SignatureRenderingModeEnum</code> representing
		 * 	the rendering mode for the signature part.
		 */
		public void setRenderingMode(SignatureRenderingModeEnum renderingMode) {
			// Changing the mode does not clear graphicFilename or fontFilepath; both keep their
			// values whatever mode is selected.
			this.renderingMode = renderingMode;
		}
		
		/**
		 * Returns the name of the graphic file containing the part graphic.
		 * 
		 * @return a String containing the name of the graphic file containing the
		 * 	part graphic.
		 */
		public String getGraphicFilename() {
			return graphicFilename;
		}
		
		/**
		 * Sets the name of the graphic file containing the part graphic.
		 * 
		 * @param graphicFilename a String containing the name of the graphic file
		 * 	containing the part graphic.
		 */
		public void setGraphicFilename(String graphicFilename) {
			this.graphicFilename = graphicFilename;
		}
		
		/**
		 * Returns the path of the font file containing the font to render the part text.
		 * 
		 * @return a String containing the path of the font file containing the font to
		 * 	render the part text.
		 */
		public String getFontFilepath() {
			return fontFilepath;
		}
		
		/**
		 * Sets the path of the font file containing the font to render the part text.
		 * 
		 * @param fontFilepath a String containing the path of the font file containing
		 * 	the font to render the part text.
		 */
		public void setFontFilepath(String fontFilepath) {
			this.fontFilepath = fontFilepath;
		}
	}
}
