/*
 * Draws text from one strip image in which glyphs sit side by side at known x offsets. loadFont
 * sets the image first, bindString then maps characters to offsets and widths, and drawText also
 * needs the graphics field set by the caller. measureWidth sums glyph widths, drawText clips to
 * each glyph cell in turn, and drawWrapped breaks text into lines, caching the break offsets in
 * the fields at the bottom until the string object, width or page height changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public Image image;
    public int[] glyphWidths;
    public int[] glyphOffsets;
    public int spacing;
    public String charset;
    public int glyphHeight;
    public Graphics graphics;

    /**
     * Lays s out in lines narrower than width, draws pageHeight / font height lines from startLine
     * and returns how many lines remain after that page. With doNotDraw it only refreshes the
     * layout, returns -1 and leaves lineCount readable. s is compared by reference, so an equal
     * string in a new object is laid out again.
     */
    public final int drawWrapped(String s, int x, int y, int width, int pageHeight, int startLine, int align, boolean doNotDraw)
    {
        if (s != this.text || width != lastWidth || pageHeight != lastHeight) {
            int line = 0;
            lineOffsets[0] = 0;
            boolean done = false,
                    newLine;

            // split the text into lines that fit the given width
            for(int begin = 0, end = -1, lastSpace = -1; !done;) {
                newLine = false;
                // Adds one character at a time while the text so far measures under width,
                // stopping at the last character or a newline and remembering the latest space.
                while(measureWidth(s.substring(begin, end + 1)) < width && !newLine && !done) {
                    end++;
                    if (end + 1 == s.length())
                        done = true;
                    else if (s.charAt(end) == '\n')
                        newLine = true;
                    else if (s.charAt(end) == ' ')
                        lastSpace = end;
                }

                line++;
                // lineOffsets[line] is written next, so the array doubles before line can pass its
                // end.
                if (line == lineOffsets.length) {
                    int[] grown = new int[line * 2];
                    System.arraycopy(lineOffsets, 0, grown, 0, line);
                    lineOffsets = grown;
                }
                // a word wider than the line breaks before the letter that does not fit
                lineOffsets[line] = (done ? end : (newLine ? end : (lastSpace >= begin ? lastSpace : Math.max(end - 1, begin)))) + 1;
                begin = lineOffsets[line];
                end = begin - 1;
            }
            lineCount = line;
            text = s;
            lastWidth = width;
            lastHeight = pageHeight;
        }

        if (doNotDraw)
            return -1;

        int fontHeight = getFontHeight();
        int curLine;

        for(curLine = startLine; curLine < startLine + pageHeight / fontHeight && curLine < lineCount; curLine++) {
            if (curLine != lineCount - 1) {
                int stop = lineOffsets[curLine + 1];
                // The space or newline at the break is not drawn; the last line has no following
                // offset and runs to the end of s.
                if (s.charAt(stop - 1) == ' ' || s.charAt(stop - 1) == '\n')
                    stop--;
                drawText(s.substring(lineOffsets[curLine], stop), x, y + fontHeight * (curLine - startLine), align);
                continue;
            }
            drawText(s.substring(lineOffsets[curLine]), x, y + fontHeight * (curLine - startLine), align);
        }

        return (lineCount - curLine);
    }

    /**
     * Returns true when the image cannot be created; glyphHeight becomes the full image height.
     */
    public final boolean loadFont(String path) {
        boolean error = false;

        try {
            image = Image.createImage(path);
            glyphHeight = image.getHeight();
        } catch(Exception exception) {
            System.out.println(" @ BitmapFontVar::loadFont: " + path);
            image = null;
            error = true;
        }
        return error;
    }

    public final void bindString(String charsString, int[] glyphTable, int char_spacing) {
        if (image == null) {
            System.out.println(" @ BitmapFontVar::bindString: call me after {set|load}Font...");
            return;
        }

        if (charsString.length() != glyphTable.length) {
            System.out.println(" @ BitmapFontVar::bindString: invalid parameters: _s.length!=_end.length");
            System.out.println(" @ BitmapFontVar::bindString: " + charsString.length() + "!=" + glyphTable.length);
            return;
        }

        charset = charsString;
        glyphOffsets = glyphTable;

        // Offsets {0, 4, 7} in a 10-pixel-wide image give widths 4, 3 and 3, the last glyph
        // running to the right edge.
        glyphWidths = new int[glyphOffsets.length];
        for(int i = 0; i < glyphWidths.length - 1; i++) {
            glyphWidths[i] = glyphOffsets[i + 1] - glyphOffsets[i];
        }
        glyphWidths[glyphWidths.length - 1] = (image.getWidth() - glyphOffsets[glyphOffsets.length - 1]);
        spacing = char_spacing;
    }

    public final int getFontHeight() {
        if (image == null)
            return -1;

        return image.getHeight();
    }

    private int measureWidth(String s) {
        int lineWidth;

        if (s == null || s.length() == 0)
            return 0;

        if (glyphWidths == null) {
            System.out.println(" @ BitmapFontVar::stringWidth: use bindString...");
            return -1;
        }

        for(int c = lineWidth = 0; c < s.length(); c++) {
            int i = charset.indexOf(s.charAt(c));
            if (i != -1)
                lineWidth += glyphWidths[i] + spacing;
        }
        // The gap after the final glyph is taken back, so "AB" measures width(A) + spacing +
        // width(B); characters missing from charset add nothing.
        lineWidth -= spacing;

        return lineWidth;
    }

    public final int drawText(String text, int x, int y, int anchor) {
        if (graphics == null) {
            System.out.println(" @ BitmapFontVar::draw: use bind...");
            return 0;
        }
        if (image == null) {
            System.out.println(" @ BitmapFontVar::draw: use loadFont...");
            return 0;
        }
        if (glyphWidths == null || glyphOffsets == null) {
            System.out.println(" @ BitmapFontVar::draw: use bindString...");
            return 0;
        }

        int lineWidth = measureWidth(text);

        // RIGHT shifts left by the whole width, HCENTER by half; an anchor without LEFT prints a
        // message but still draws from x.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= lineWidth;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= lineWidth >> 1;
        } else if ((anchor & Graphics.LEFT) == 0) {
            System.out.println(" @ BitmapFontFix::drawWithClip: invalid argument, align=" + anchor);
        }

        for(int c = 0, i; c < text.length(); c++) {
            i = charset.indexOf(text.charAt(c));
            if (i == -1)
                continue;

            graphics.setClip(x, y, glyphWidths[i], glyphHeight);
            // The clip shows only this glyph, and the strip is shifted so the glyph's offset lands
            // at x.
            graphics.drawImage(image, (x - glyphOffsets[i]), y, Graphics.TOP | Graphics.LEFT);

            x += (glyphWidths[i] + spacing);
        }

        return lineWidth;
    }

    /**
     * Break cache for drawWrapped: line n begins at index lineOffsets[n], and the sentinels force
     * layout on the first call.
     */
    public int[] lineOffsets = new int[50];
    public int lineCount = Integer.MIN_VALUE;
    public String text = null;
    public int lastWidth = Integer.MIN_VALUE;
    public int lastHeight = Integer.MIN_VALUE;

}
