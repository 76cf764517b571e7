/*
 * Draws paragraphs into a rectangle at the largest font size found to fit, centred both ways. The
 * size is first estimated from the line count. If that fails, a binary search runs in which each
 * candidate is tested by a simulated ColumnText layout. Resizing acts on the first paragraph's
 * Font object, and centring sets each paragraph's left indent, so the passed objects are changed.
 */
package unnamed;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.List;

public final class TextFitter {
	
	public final void fit(PdfContentByte canvas, List<SingleSpacedParagraph> text, Rectangle frame) throws DocumentException {
		// Returns early because later steps read text.get(0).
		if (text.isEmpty()) return;

		int lineCount = 0;
		for (SingleSpacedParagraph paragraph : text) {
			lineCount += paragraph.countLines();
		}

		// With leading fixed at one times the size, lines times size fill the height; for example,
		// a height of 100 and 4 lines gives 25.
		float fontSize = lineCount != 0 ? frame.getHeight() / lineCount : frame.getHeight();
		
		Font font = text.get(0).getFont();
		font.setSize(fontSize);

		if (!fitsWithin(text, frame)) {
			// binary search for the largest font size that still fits
			float low = 0f;
			float high = fontSize;
			fontSize = high;
			// For example, with high at 25, 12.5 is tried first; if it fits, low becomes 12.5 and
			// 18.75 is tried next. The search stops once a size fits and the gap is under a tenth
			// of it, or after 50 steps.
			for (int i = 0; i < 50; i++) {
				fontSize = (low + high) / 2;
				font.setSize(fontSize);

				boolean fits = fitsWithin(text, frame);
				if (fits && high - low < 0.1f * fontSize) {
					break;
				} else if (fits) {
					low = fontSize;
				} else {
					high = fontSize;
				}
			}

			font.setSize(fontSize);
		}
		
		layout(canvas, text, frame, false);
	}

	private boolean fitsWithin(List<SingleSpacedParagraph> text, Rectangle frame) throws DocumentException {
		for (SingleSpacedParagraph paragraph : text) {
			// Width is checked per paragraph before the costlier column simulation.
			if (!paragraph.fitsWidth(frame.getWidth())) return false;
		}

		return layout(null, text, frame, true);
	}	
	
	private boolean layout(PdfContentByte canvas, List<SingleSpacedParagraph> text, Rectangle frame, boolean measureOnly) throws DocumentException {
		ColumnText column = createColumnText(canvas, text, frame);
		float anchorY = column.getYLine();
		// go(true) only simulates, so the measuring pass draws nothing.
		int status = column.go(true);

		if (!measureOnly) {
			// center the text block horizontally and vertically within the frame
			float filledWidth = column.getFilledWidth();
			// For example, a frame 200 wide with 150 filled gives a 25 indent.
			float offsetLeft = (frame.getWidth() - filledWidth) / 2;
			float filledHeight = anchorY - column.getYLine();
			// For example, a height of 100 with 60 filled starts the text 20 below the top.
			float initY = anchorY - (frame.getHeight() - filledHeight) / 2;
			
			// A fresh column is built because the simulated pass has already consumed the added
			// elements.
			column = createColumnText(canvas, text, frame);
			for (SingleSpacedParagraph paragraph : text) {
				paragraph.setIndentationLeft(offsetLeft);
			}
			column.setYLine(initY);
			status = column.go();
		}
		
		// NO_MORE_TEXT means every paragraph fitted inside the frame.
		return status == ColumnText.NO_MORE_TEXT; 
	}

	private ColumnText createColumnText(PdfContentByte canvas, List<SingleSpacedParagraph> text, Rectangle frame) {
		Font font = text.get(0).getFont();

		ColumnText column = new ColumnText(canvas);
		column.setLeading(0f, 1f);
		float realAscent = font.getBaseFont().getFontDescriptor(BaseFont.ASCENT, font.getSize());
		// The ascender is used only when the font's real ascent is below its size, so the first
		// line starts closer to the top.
		column.setUseAscender(realAscent < font.getSize());
		column.setAlignment(Element.ALIGN_LEFT);
		column.setSimpleColumn(frame.getLeft(), frame.getBottom(), frame.getRight(), frame.getTop());

		for (SingleSpacedParagraph paragraph : text) {
			column.addElement(paragraph);
		}
		return column;
	}
}
