/*
 * Turns a font path into an iText Font with Identity-H encoding, and falls back to a bundled
 * default font when the path is null or loading fails. The default is read once from the classpath
 * into memory and kept in a static field shared by all instances. Each font loaded from a path is
 * also recorded in a map against its path.
 */
package unnamed;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FontLoader implements IFontLoader {
	  private Map<BaseFont, String> fontPaths = new HashMap<BaseFont, String>();
	  
	  public Font loadFont(String path)
	  {
		  if (path == null) {
			  return getDefaultFont();
		  }
		  try {
			  // The two flags ask iText to embed the font in the PDF and to cache the parsed font
			  // by name.
			  BaseFont baseFont = BaseFont.createFont(path, "Identity-H", true, true, null, null);
			  this.fontPaths.put(baseFont, path);
			  return new Font(baseFont);
		  } catch (Exception e) {
			  // Failure is only printed; the caller still gets the default font, which can itself
			  // be null.
			  e.printStackTrace(); 
			  return getDefaultFont();
		  }
	  }
	  
	  /**
	   * Shared by all loaders; reads and writes go through the synchronized getDefaultFont.
	   */
	  private static Font defaultFont = null;
	  // Loads the bundled DejaVu Serif font once and caches it
	  private static synchronized Font getDefaultFont() {
		  if (defaultFont != null) return defaultFont;
		  String path = "/com/tallara/core/util/DejaVuSerif.ttf";

		  try {
			  InputStream in = FontLoader.class.getResourceAsStream(path);

			  ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			  byte[] buffer = new byte[4096];
			  int read;
			  while ((read = in.read(buffer)) != -1) {
				  bOut.write(buffer, 0, read);
			  }
			  in.close();
			  bOut.close();

			  byte[] fontBytes = bOut.toByteArray();
			  // Only the file name part is passed as the name, while the actual data comes from
			  // fontBytes.
			  BaseFont baseFont = BaseFont.createFont(path.substring(path.lastIndexOf("/") + 1), "Identity-H", true, true, fontBytes, null);
			  defaultFont = new Font(baseFont);
			  return defaultFont;
		  } catch (Exception e) {
			  // Nothing is cached on failure, so a later call tries again. A missing resource
			  // gives a null stream, whose read throws and ends up here.
			  return null;
		  }
	  }
}
