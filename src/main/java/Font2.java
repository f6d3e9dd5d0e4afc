import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn from a bitmap font (one row of glyphs in a frame, with a glyph table), or, with no
 * bitmap, from a system font in a colour and an optional one-pixel outline.
 */
public final class Font2 {
    public SpriteFrame bitmap;
    public int[] glyphWidths;
    public int spacing;
    public Font systemFont;
    public boolean outlined;
    private int[] glyphX;
    private int firstChar;
    private int color;
    private int outlineColor;

    /**
     * The glyph table is u8 first character, u8 count, u8 spacing, then count x (s16 x, u8 width)
     * of each glyph in the bitmap. Without a system font the default font is used.
     */
    public Font2(SpriteFrame bitmap, ByteChunk glyphs, Font sys, int color, int outline) throws IOException {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Only a bitmap font reads the glyph table, so with no bitmap the glyphs argument is
            // never read.
            this.firstChar = glyphs.readU8();
            int count = glyphs.readU8();
            this.spacing = glyphs.readU8();
            this.glyphX = new int[count];
            this.glyphWidths = new int[count];
            for (int i = 0; i < count; ++i) {
                this.glyphX[i] = glyphs.readShort();
                this.glyphWidths[i] = glyphs.readU8();
            }
        }
        this.systemFont = sys != null ? sys : Font.getDefaultFont();
        this.color = color;
        this.outlineColor = outline;
        // An outline colour of -1 means no outline.
        this.outlined = outline != -1;
    }

    /**
     * The glyph of ch; characters the font lacks get glyph 0.
     */
    public final int glyphIndex(char ch) {
        int i = ch - this.firstChar;
        if (i < 0 || i >= this.glyphWidths.length) {
            return 0;
        }
        return i;
    }

    public final int stringWidth(String s) {
        if (this.bitmap == null) {
            return this.systemFont.stringWidth(s);
        }
        int w = 0;
        // Every glyph adds the spacing, the last one too, so the width includes one trailing gap.
        for (int i = s.length(); --i >= 0; ) {
            w += this.glyphWidths[this.glyphIndex(s.charAt(i))] + this.spacing;
        }
        return w;
    }

    public final int getHeight() {
        return this.bitmap != null ? this.bitmap.getHeight() : this.systemFont.getHeight();
    }

    /**
     * Draws s at x, y placed by anchor as in Graphics (0 = top left; baseline counts as bottom).
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width uses >> 1, so a 15-pixel string starts 7 pixels left of x.
            x -= this.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.getHeight() >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // Baseline is treated as the bottom edge, so a system font's descent is not allowed
            // for.
            y -= this.getHeight();
        }
        if (this.bitmap == null) {
            g.setFont(this.systemFont);
            if (this.outlined) {
                g.setColor(this.outlineColor);
                // Four copies shifted one pixel left, right, up and down are drawn first, so the
                // main colour lands on top.
                g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(this.color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int h = this.bitmap.getHeight();
        for (int i = 0, n = s.length(); i < n; ++i) {
            int glyph = this.glyphIndex(s.charAt(i));
            int w = this.glyphWidths[glyph];
            // A zero-width glyph draws nothing but still advances by spacing.
            if (w > 0) {
                // Transform 0 copies the glyph's strip of the bitmap unrotated and unmirrored.
                g.drawRegion(this.bitmap.image, this.glyphX[glyph], 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += w + this.spacing;
        }
    }
}
