/**
 * A particle layer of a frame (FrameScript op 10). frames.length copies of its sprites are sent
 * out one after another, spreadMs apart from startTime, each living duration ms (0 = for good)
 * before it starts again. A copy starts at a point of the spawn rectangle keys {x, y, w, h}
 * (plus posX, posY and staggerX per copy), moves by stepX, stepY pixels per second and falls by
 * stepZ pixels per second squared; it is mirrored about pivotX / pivotY by flipX / flipY, kept
 * inside minX..maxX, minY..maxY (when max > min; clipped copies outside are not drawn instead)
 * and, with tileW > 0, repeated every tileW pixels across drawWidth. A layer that is not
 * rotated leaves each copy where the frame was when the copy started; a rotated one keeps its
 * copies with the frame.
 */
public final class Layer {
    public Sprite[] sprites;
    public int[] keys;
    // where the frame was last drawn (see moveTo)
    public int offsetX;
    public int offsetY;
    public int drawWidth;
    public int anchorX;
    public int startTime;
    public int duration;
    public int elapsed;
    public boolean flipX;
    public boolean flipY;
    public boolean rotated;
    public boolean clipped;
    public boolean hidden;
    public int tileW;
    public int posX;
    public int posY;
    public int stepX;
    public int stepY;
    public int stepZ;
    public int spread;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int pivotX;
    public int pivotY;
    // per copy: the run it is in (-1 before its first), and where that run started
    public int[] frames;
    private int[] spawnX;
    private int[] spawnY;

    public Layer() {
    }

    public Layer(int x, int y, int w, int h) {
        this.keys = new int[] {x, y, w, h};
        this.drawWidth = w;
    }

    public final void initFrames(int count) {
        this.frames = new int[count];
        this.spawnX = new int[count];
        this.spawnY = new int[count];
        for (int i = count; --i >= 0; ) {
            // A value of -1 means no run yet, so each copy's first draw records its spawn point.
            this.frames[i] = -1;
        }
    }

    public final void moveTo(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Draws the copies alive at time ms, relative to x, y.
     */
    public final void drawAt(int time, int x, int y) {
        this.elapsed = time - this.startTime;
        // elapsed is updated even when the layer is hidden or has no sprites.
        if (this.hidden || this.sprites == null || this.sprites.length == 0) {
            return;
        }
        for (int k = 0; k < this.frames.length; ++k) {
            // Copy k starts k * spread ms late, so with spread 200, copy 3 appears at 600 ms.
            int t = this.elapsed - k * this.spread;
            if (t < 0) {
                continue;
            }
            int run = 0;
            if (this.duration > 0) {
                // With duration 500, t of 1300 is run 2, at 300 ms into it.
                run = t / this.duration;
                t %= this.duration;
            }
            // A new run records where the frame is now, and the copy stays relative to that point
            // for the whole run.
            if (run != this.frames[k]) {
                this.frames[k] = run;
                this.spawnX[k] = this.offsetX;
                this.spawnY[k] = this.offsetY;
            }
            // a spread-out start point, different for each copy and run
            int seed = (k * 7919 + run * 104729) & 0x7FFFFFFF;
            // Each copy starts anchorX pixels further than the one before.
            int px = this.posX + k * this.anchorX;
            int py = this.posY;
            if (this.keys != null) {
                // The mask on seed keeps it non-negative after overflow, so seed % w stays in
                // 0..w-1.
                px += this.keys[0] + (this.keys[2] > 0 ? seed % this.keys[2] : 0);
                // seed >> 8 makes y vary apart from x for the same seed.
                py += this.keys[1] + (this.keys[3] > 0 ? (seed >> 8) % this.keys[3] : 0);
            }
            // long keeps step * t from overflowing on long runs.
            px += (int) ((long) this.stepX * t / 1000);
            // This is v*t + a*t*t/2 with t in ms: stepY 100 and stepZ 200 at t 1000 give 100 + 100
            // = 200.
            py += (int) (((long) this.stepY * t * 2000 + (long) this.stepZ * t * t) / 2000000);
            if (this.flipX) {
                // Mirrors about the pivot, so pivot 10 turns 14 into 6.
                px = 2 * this.pivotX - px;
            }
            if (this.flipY) {
                py = 2 * this.pivotY - py;
            }
            // A range applies only when max exceeds min. Equal values turn it off.
            if (this.maxX > this.minX && (px < this.minX || px > this.maxX)) {
                if (this.clipped) {
                    continue;
                }
                px = Math.max(this.minX, Math.min(this.maxX, px));
            }
            if (this.maxY > this.minY && (py < this.minY || py > this.maxY)) {
                if (this.clipped) {
                    continue;
                }
                py = Math.max(this.minY, Math.min(this.maxY, py));
            }
            Sprite sprite = this.sprites[k % this.sprites.length];
            if (sprite == null) {
                continue;
            }
            // Each copy's animation restarts with each of its runs.
            sprite.seekFrame(t);
            int ax = x + this.spawnX[k] + px;
            int ay = y + this.spawnY[k] + py;
            int end = this.tileW > 0 ? this.drawWidth : 0;
            int dx = 0;
            // The do-while draws at least once. With tileW 0 that is one draw; with tileW 16 and
            // drawWidth 40, draws fall at 0, 16 and 32.
            do {
                sprite.paintAt(ax + dx, ay);
                dx += this.tileW;
            } while (dx < end);
        }
    }
}
