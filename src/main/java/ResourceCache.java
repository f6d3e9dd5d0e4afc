import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the current Graphics with a state that save and restore keep on a stack: colour,
 * an absolute translation, rotation (offsetX plus rotation, 65536 = a full turn, clockwise on
 * screen), scale (1024 = 1.0, negative mirrors), tint (ARGB, 0x80 per colour and alpha 0xFF are
 * neutral) and clip. The clip is set and read untranslated. Frames can be drawn into an
 * offscreen SpriteFrame first (beginLayer, drawImage, setImage), then drawn transformed with
 * drawSprite.
 */
public final class ResourceCache {
    // colour of the offscreen pixels that stay transparent
    static final int KEY = 0xFF00FF;
    /**
     * Tint that changes nothing: each colour is multiplied by 0x80 and shifted right by 7, and the
     * alpha by 0xFF / 255.
     */
    private static final int NEUTRAL = 0xFF808080;
    // ints kept per saved state
    private static final int STATE = 15;
    // flip value (bit 0 mirrors left-right, bit 1 top-bottom) to the MIDP transform
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private Graphics graphics;
    private int width;
    private int height;
    private int color = 0xFF000000;
    private int translateX;
    private int translateY;
    private int offsetX;
    private int rotation;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int tint = NEUTRAL;
    private int layerDepth;
    private int depth;
    /**
     * Room for eight saved states at first; save doubles both arrays when they fill.
     */
    private int[] states = new int[STATE * 8];
    private Graphics[] savedGraphics = new Graphics[8];
    private int mappedX;
    private int mappedY;

    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Pushes the whole drawing state and the current Graphics. Each save needs a later restore;
     * there is no depth limit, as the stack doubles when full.
     */
    public final void save() {
        if (this.depth == this.savedGraphics.length) {
            int[] states = new int[this.states.length << 1];
            Graphics[] saved = new Graphics[this.depth << 1];
            System.arraycopy(this.states, 0, states, 0, this.states.length);
            System.arraycopy(this.savedGraphics, 0, saved, 0, this.depth);
            this.states = states;
            this.savedGraphics = saved;
        }
        int[] s = this.states;
        int i = this.depth * STATE;
        this.savedGraphics[this.depth++] = this.graphics;
        s[i] = this.width;
        s[i + 1] = this.height;
        s[i + 2] = this.color;
        s[i + 3] = this.translateX;
        s[i + 4] = this.translateY;
        s[i + 5] = this.offsetX;
        s[i + 6] = this.rotation;
        s[i + 7] = this.scaleX;
        s[i + 8] = this.scaleY;
        s[i + 9] = this.tint;
        s[i + 10] = this.layerDepth;
        // Without a Graphics the clip slots keep older values; restore skips the clip then, since
        // it gets the same null back.
        if (this.graphics != null) {
            s[i + 11] = this.graphics.getClipX();
            s[i + 12] = this.graphics.getClipY();
            s[i + 13] = this.graphics.getClipWidth();
            s[i + 14] = this.graphics.getClipHeight();
        }
    }

    /**
     * Pops the state of the matching save, including which Graphics is drawn on, so drawing into a
     * layer ends here.
     */
    public final void restore() {
        int[] s = this.states;
        int i = --this.depth * STATE;
        this.graphics = this.savedGraphics[this.depth];
        this.savedGraphics[this.depth] = null;
        this.width = s[i];
        this.height = s[i + 1];
        this.color = s[i + 2];
        this.translateX = s[i + 3];
        this.translateY = s[i + 4];
        this.offsetX = s[i + 5];
        this.rotation = s[i + 6];
        this.scaleX = s[i + 7];
        this.scaleY = s[i + 8];
        this.tint = s[i + 9];
        this.layerDepth = s[i + 10];
        if (this.graphics != null) {
            // The clip and colour live in the Graphics itself, so they are put back there.
            this.graphics.setClip(s[i + 11], s[i + 12], s[i + 13], s[i + 14]);
            // Graphics takes no alpha; the full ARGB stays in color for fill.
            this.graphics.setColor(this.color & 0xFFFFFF);
        }
    }

    public final int getDepth() {
        return this.depth;
    }

    /**
     * Always opaque: the alpha is forced to 0xFF.
     */
    public final void setColor(int rgb) {
        this.setArgbColor(0xFF000000 | rgb);
    }

    /**
     * The alpha is used by fillRect; 0 draws nothing.
     */
    public final void setArgbColor(int argb) {
        this.color = argb;
        this.graphics.setColor(argb & 0xFFFFFF);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.fill(this.translateX + x, this.translateY + y, w, h);
    }

    /**
     * Fills in the current colour at screen position x, y, blending when the alpha is below 0xFF.
     */
    private void fill(int x, int y, int w, int h) {
        int alpha = this.color >>> 24;
        if (alpha == 0xFF) {
            this.graphics.fillRect(x, y, w, h);
        } else if (alpha != 0) {
            // Blended through an image with alpha, only inside the clip.
            Graphics g = this.graphics;
            // Cut to the clip so the RGB image holds only what can show: a 100 x 100 fill in a 40
            // x 30 clip at 0, 0 builds 1200 ints.
            int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
            int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
            x = Math.max(x, g.getClipX());
            y = Math.max(y, g.getClipY());
            if (x < x1 && y < y1) {
                int[] argb = new int[(x1 - x) * (y1 - y)];
                for (int i = argb.length; --i >= 0; ) {
                    argb[i] = this.color;
                }
                g.drawImage(Image.createRGBImage(argb, x1 - x, y1 - y, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * An outline in the Graphics colour: the alpha, scale and rotation do not apply.
     */
    public final void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(this.translateX + x, this.translateY + y, w, h);
    }

    /**
     * Screen coordinates; the translation is not added.
     */
    public final void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void resetClip() {
        this.graphics.setClip(0, 0, this.width, this.height);
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final int getTranslateX() {
        return this.translateX;
    }

    public final int getTranslateY() {
        return this.translateY;
    }

    /**
     * Sets the translation to x, y (absolute, not added to the current one).
     */
    public final void translate(int x, int y) {
        this.translateX = x;
        this.translateY = y;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final void setOffsetX(int angle) {
        this.offsetX = angle;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int angle) {
        this.rotation = angle;
    }

    public final int getScaleX() {
        return this.scaleX;
    }

    public final int getScaleY() {
        return this.scaleY;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * 2 when drawing is mirrored left-right (a negative x scale), else 1.
     */
    public final int getMirrorX() {
        return this.scaleX < 0 ? 2 : 1;
    }

    public final int getMirrorY() {
        return this.scaleY < 0 ? 2 : 1;
    }

    public final int getBackground() {
        return this.tint;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    /**
     * Starts drawing a layer: translation, rotation, scale and tint go back to neutral, since
     * they apply when the finished layer is drawn.
     */
    public final void beginLayer() {
        this.translateX = this.translateY = 0;
        this.offsetX = this.rotation = 0;
        this.scaleX = this.scaleY = 1024;
        this.tint = NEUTRAL;
    }

    /**
     * Records the save depth the current layer returns to (0 = drawing on the screen).
     */
    public final void setMode(int depth) {
        this.layerDepth = depth;
    }

    /**
     * Makes image ready to be drawn into: width x height of it are cleared to transparent.
     */
    public final void drawImage(SpriteFrame image, int width, int height) {
        // Marked drawn at once, so tryCache returns true from here on, even before drawing into it
        // ends.
        image.resize(KEY, width, height);
        image.drawn = true;
    }

    /**
     * Sends the drawing into image until the next restore.
     */
    public final void setImage(SpriteFrame image) {
        // Needs a mutable image, since getGraphics on an immutable one throws
        // IllegalStateException. Call save first so restore brings back the screen.
        this.graphics = image.image.getGraphics();
        this.width = image.getWidth();
        this.height = image.getHeight();
        // Drawing stays inside the used area, which is all getPixels reads.
        this.graphics.setClip(0, 0, this.width, this.height);
        // A fresh Graphics starts black, so the current colour is sent again.
        this.graphics.setColor(this.color & 0xFFFFFF);
    }

    /**
     * True when image already holds its drawing, so it can be drawn again as it is.
     */
    public final boolean tryCache(SpriteFrame image) {
        return image.drawn;
    }

    /**
     * Draws frame with its top-left corner at x, y (before the anchor), flipped by transform
     * (bit 0 left-right, bit 1 top-bottom), then scaled and rotated about the translation point
     * and tinted. A null frame (still queued) draws nothing.
     */
    public final void drawSprite(SpriteFrame frame, int x, int y, int transform, int anchor) {
        if (frame == null) {
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        // HCENTER wins over RIGHT; e.g. width 31 centred moves x left by 15.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // Wraps to one turn, so 65536 and -65536 act as 0.
        int angle = (this.offsetX + this.rotation) & 0xFFFF;
        Graphics g = this.graphics;
        // Untransformed plain images go straight through drawRegion; offscreen frames never do, as
        // their key colour must first become transparent.
        if (!frame.offscreen && this.tint == NEUTRAL && this.scaleX == 1024 && this.scaleY == 1024 && angle == 0) {
            // Flip 1 gives TRANS_MIRROR, 2 gives TRANS_MIRROR_ROT180, 3 gives TRANS_ROT180.
            g.drawRegion(frame.image, 0, 0, w, h, TRANSFORMS[transform & 3], this.translateX + x, this.translateY + y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // A tint with alpha 0 or a zero scale draws nothing; a zero scale would also divide by
        // zero below.
        if ((this.tint & 0xFF000000) == 0 || this.scaleX == 0 || this.scaleY == 0) {
            return;
        }
        // 65536 units make 2 pi, so 16384 is a quarter turn.
        double rad = angle * Math.PI / 32768;
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double sx = this.scaleX / 1024.0;
        double sy = this.scaleY / 1024.0;
        // bounding box of the four transformed corners
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int c = 0; c < 4; ++c) {
            // The corners include x, y, so the offset from the translation point is scaled and
            // rotated too.
            double px = (x + ((c & 1) != 0 ? w : 0)) * sx;
            double py = (y + ((c & 2) != 0 ? h : 0)) * sy;
            double dx = px * cos - py * sin;
            double dy = px * sin + py * cos;
            minX = Math.min(minX, dx);
            maxX = Math.max(maxX, dx);
            minY = Math.min(minY, dy);
            maxY = Math.max(maxY, dy);
        }
        int x0 = Math.max(this.translateX + (int) Math.floor(minX), g.getClipX());
        int y0 = Math.max(this.translateY + (int) Math.floor(minY), g.getClipY());
        int x1 = Math.min(this.translateX + (int) Math.ceil(maxX), g.getClipX() + g.getClipWidth());
        int y1 = Math.min(this.translateY + (int) Math.ceil(maxY), g.getClipY() + g.getClipHeight());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        int bw = x1 - x0;
        int bh = y1 - y0;
        int[] src = frame.getPixels();
        // Pixels left unset stay 0, fully transparent.
        int[] out = new int[bw * bh];
        int tint = this.tint;
        boolean tinted = tint != NEUTRAL;
        int ta = tint >>> 24;
        int tr = (tint >> 16) & 0xFF;
        int tg = (tint >> 8) & 0xFF;
        int tb = tint & 0xFF;
        // Each target pixel centre is mapped back into the frame (nearest neighbour).
        int o = 0;
        for (int j = 0; j < bh; ++j) {
            double dy = y0 + j + 0.5 - this.translateY;
            double dx = x0 + 0.5 - this.translateX;
            // The inverse: turn back by the angle, divide by the scale, then take off x, y.
            double ux = (dx * cos + dy * sin) / sx - x;
            double uy = (dy * cos - dx * sin) / sy - y;
            double stepX = cos / sx;
            double stepY = -sin / sy;
            for (int i = 0; i < bw; ++i, ++o, ux += stepX, uy += stepY) {
                int u = (int) Math.floor(ux);
                int v = (int) Math.floor(uy);
                if (u < 0 || v < 0 || u >= w || v >= h) {
                    continue;
                }
                // Flips apply in frame coordinates after the mapping, so the frame flips about its
                // own centre.
                if ((transform & 1) != 0) {
                    u = w - 1 - u;
                }
                if ((transform & 2) != 0) {
                    v = h - 1 - v;
                }
                int p = src[v * w + u];
                // Channels scale by tint / 128, capped at 255: red 200 under tint red 0xC0 gives
                // 200 * 192 >> 7 = 300, so 255. Alpha scales by tint alpha / 255. A pixel of
                // exactly 0 is left as it is.
                if (tinted && p != 0) {
                    int r = Math.min(255, ((p >> 16) & 0xFF) * tr >> 7);
                    int gr = Math.min(255, ((p >> 8) & 0xFF) * tg >> 7);
                    int b = Math.min(255, (p & 0xFF) * tb >> 7);
                    p = ((p >>> 24) * ta / 255) << 24 | r << 16 | gr << 8 | b;
                }
                out[o] = p;
            }
        }
        g.drawImage(Image.createRGBImage(out, bw, bh, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps x, y through scale, rotation and translation into mappedX, mappedY.
     */
    private void map(int x, int y) {
        // Scale first, then rotate, then translate, rounding half up. E.g. x 10, scale 2048, a
        // quarter turn: 20, 0 turns to 0, 20, so the point lands 20 below the translation.
        double px = x * (this.scaleX / 1024.0);
        double py = y * (this.scaleY / 1024.0);
        int angle = (this.offsetX + this.rotation) & 0xFFFF;
        if (angle != 0) {
            double rad = angle * Math.PI / 32768;
            double rx = px * Math.cos(rad) - py * Math.sin(rad);
            py = px * Math.sin(rad) + py * Math.cos(rad);
            px = rx;
        }
        this.mappedX = this.translateX + (int) Math.floor(px + 0.5);
        this.mappedY = this.translateY + (int) Math.floor(py + 0.5);
    }

    /**
     * Frame op 2: a filled rectangle in the current colour, scaled and rotated.
     */
    public final void drawTiled(int x, int y, int w, int h) {
        if ((this.color >>> 24) == 0) {
            return;
        }
        // No rotation: two opposite corners give the box; min and abs keep it right when a
        // negative scale swaps them.
        if (((this.offsetX + this.rotation) & 0xFFFF) == 0) {
            this.map(x, y);
            int x0 = this.mappedX;
            int y0 = this.mappedY;
            this.map(x + w, y + h);
            this.fill(Math.min(x0, this.mappedX), Math.min(y0, this.mappedY), Math.abs(this.mappedX - x0), Math.abs(this.mappedY - y0));
            return;
        }
        // Rotated: two triangles over the four mapped corners, in the Graphics colour without the
        // alpha blending of fill.
        this.map(x, y);
        int ax = this.mappedX;
        int ay = this.mappedY;
        this.map(x + w, y);
        int bx = this.mappedX;
        int by = this.mappedY;
        this.map(x + w, y + h);
        int cx = this.mappedX;
        int cy = this.mappedY;
        this.map(x, y + h);
        this.graphics.fillTriangle(ax, ay, bx, by, cx, cy);
        this.graphics.fillTriangle(ax, ay, cx, cy, this.mappedX, this.mappedY);
    }

    /**
     * Frame op 4: a line from x1, y1 to x2, y2 in the current colour.
     */
    public final void drawRegion(int x1, int y1, int x2, int y2) {
        if ((this.color >>> 24) == 0) {
            return;
        }
        this.map(x1, y1);
        int ax = this.mappedX;
        int ay = this.mappedY;
        this.map(x2, y2);
        // One pixel wide, whatever the scale.
        this.graphics.drawLine(ax, ay, this.mappedX, this.mappedY);
    }

    /**
     * Frame op 5: a filled ellipse in the box x, y, w, h, in the current colour. Only its centre
     * turns with the rotation, so it stays right for circles (Sprite draws other ellipses through
     * a layer when rotated).
     */
    public final void drawMirrored(int x, int y, int w, int h) {
        if ((this.color >>> 24) == 0) {
            return;
        }
        this.map(x + w / 2, y + h / 2);
        // Radii are half the scaled size: w 20 at scale 1024 gives 20480 >> 11 = 10; an odd w such
        // as 21 also gives 10.
        int rw = Math.abs(w * this.scaleX) >> 11;
        int rh = Math.abs(h * this.scaleY) >> 11;
        this.graphics.fillArc(this.mappedX - rw, this.mappedY - rh, rw << 1, rh << 1, 0, 360);
    }
}
