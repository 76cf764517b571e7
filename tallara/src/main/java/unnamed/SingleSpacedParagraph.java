/*
 * A PDF paragraph whose line height equals the font size and whose space above is reduced, plus
 * layout checks that count lines and test whether every word fits a width. Both checks read the
 * plain text joined from the paragraph's chunks.
 */
package unnamed;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

import java.util.Iterator;

public final class SingleSpacedParagraph extends Paragraph {
    private boolean spacingBeforeDisabled;
    private boolean lineFlag;

    public SingleSpacedParagraph(String text, Font font) {
        super(text, font);
        this.spacingBeforeDisabled = false;
        this.lineFlag = false;
        this.setMultipliedLeading(1.0F);
    }

    public final void setSpacingBeforeDisabled(boolean disabled) {
        this.spacingBeforeDisabled = disabled;
    }

    public final int countLines() {
        char[] chars = this.getText().toCharArray();
        int carriageReturns = 0;
        int lineFeeds = 0;

        for(int index = 0; index < chars.length; ++index) {
            if (chars[index] == '\n') {
                ++lineFeeds;
            } else if (chars[index] == '\r') {
                ++carriageReturns;
            }
        }

        // Counts each kind of line break and takes the larger count, so "a\r\nb" gives 2 rather
        // than 3; empty text gives 1, and a trailing break adds a line.
        return Math.max(carriageReturns, lineFeeds) + 1;
    }

    // Splits the text after whitespace, '+', '|' and '-' and checks that no single word is wider than the given width
    public final boolean fitsWidth(float width) {
        // The lookbehind keeps each delimiter at the end of its word, so "foo-bar baz" becomes
        // "foo-", "bar " and "baz"; trimming then drops the whitespace before measuring.
        String[] words = this.getText().split("(?<=[\\s+|-])");

        for (String word : words) {
            if (new Chunk(word.trim(), this.font).getWidthPoint() > width) {
                return false;
            }
        }

        return true;
    }

    public final float getSpacingBefore() {
        // With spacing enabled it is a third of the font size, for example 4 points for a 12-point
        // font.
        return !this.spacingBeforeDisabled ? this.font.getSize() / 3.0F : 0.0F;
    }

    private String getText() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = this.getChunks().iterator();

        while(iterator.hasNext()) {
            Chunk chunk = (Chunk)iterator.next();
            builder.append(chunk.getContent());
        }

        return builder.toString();
    }
}
