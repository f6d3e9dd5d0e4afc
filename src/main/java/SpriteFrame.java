import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image: a PNG resource, a ready Image, or a mutable offscreen buffer that frames are drawn
 * into. An offscreen buffer is cleared to ResourceCache.KEY, the colour that stands for a
 * transparent pixel, since mutable images have no alpha; only its used width and height count.
 */
public final class SpriteFrame {
    public Image image;
    private int width;
    private int height;
    boolean offscreen;
    // set once a buffer has been drawn into; ResourceCache.tryCache reuses it then
    boolean drawn;
    // the ARGB pixels of the used area with the key colour made transparent, built on demand
    private int[] pixels;

    /**
     * Loads a PNG resource (frame format 253).
     */
    public SpriteFrame(int resId) {
        byte[] data = GameScreen.loadResource(resId);
        this.setImage(Image.createImage(data, 0, data.length));
    }

    public SpriteFrame(Image image) {
        this.setImage(image);
    }

    public SpriteFrame(int width, int height) {
        // Image.createImage rejects sizes below 1, so each side is at least 1.
        this.setImage(Image.createImage(width > 0 ? width : 1, height > 0 ? height : 1));
        this.offscreen = true;
    }

    private void setImage(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Sets the used area of the buffer to width x height (0 = the whole image) and clears it to
     * color. The previous drawing is lost.
     */
    public final void resize(int color, int width, int height) {
        // Either side 0 or below means the whole image.
        if (width <= 0 || height <= 0) {
            width = this.image.getWidth();
            height = this.image.getHeight();
        }
        this.width = width;
        this.height = height;
        this.drawn = false;
        // Drops the cached pixels so getPixels reads the new drawing.
        this.pixels = null;
        // Only a mutable buffer is cleared; a loaded image keeps its pixels and only its used area
        // changes.
        if (this.offscreen) {
            Graphics g = this.image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * The ARGB pixels of the used area, row by row. Offscreen pixels of the key colour come back
     * transparent. The array is kept until the buffer is cleared again.
     */
    public final int[] getPixels() {
        if (this.pixels == null) {
            int[] argb = new int[this.width * this.height];
            // The scan length is the used width, which can be less than the image's.
            this.image.getRGB(argb, 0, this.width, 0, 0, this.width, this.height);
            if (this.offscreen) {
                for (int i = argb.length; --i >= 0; ) {
                    // Compares RGB only, since a mutable image's pixels come back with alpha 0xFF.
                    if ((argb[i] & 0xFFFFFF) == ResourceCache.KEY) {
                        argb[i] = 0;
                    }
                }
            }
            this.pixels = argb;
        }
        return this.pixels;
    }
}
