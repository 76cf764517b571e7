package unnamed;

import com.lowagie.text.Font;

/**
 * Loads the font that a signature part is drawn with.
 */
public interface IFontLoader {
	/**
	 * This may return null; FontLoader does so when even its bundled default font cannot be
	 * loaded.
	 */
	Font loadFont(String path);
}
