import java.io.IOException;

/**
 * An animation resource: a header, then per frame a duration and a FrameScript, then optional
 * modifier tracks (tint, dx, dy, scaleX, scaleY, rotation over time). See the header layout in
 * the constructor.
 */
public final class Animation {
    private static final int LOOPING = 1;
    private static final int CACHEABLE = 2;
    private static final int COMPACT = 4;
    private static final int MODIFIERS = 8;
    // value of each modifier channel when its track has no keys
    private static final int[] NEUTRAL = {0xFF808080, 0, 0, 1024, 1024, 0};

    private int flags;
    // distance from the bounding box's top-left corner to the anchor
    private int originX;
    private int originY;
    private int width;
    private int height;
    private FrameScript[] frames;
    private int[] lengths;
    private int[] starts;
    private int totalTime;
    // per channel: key times and values, or null
    private int[][] keyTimes;
    private int[][] keyValues;

    private Animation() {
    }

    /**
     * Reads entry id: u8 flags (bit 0 loops forever, 1 cacheable, 2 compact scripts, 3 modifier
     * tracks), s16 originX, originY, width, height, frame count, then per frame s16 ms and a
     * FrameScript; with bit 3, six tracks of u8 count and count x (s16 ms, s32 value). Linked
     * builds the frame images now, else they are queued for ImageCache.processQueue.
     */
    public Animation(int id, boolean linked) throws IOException {
        ByteChunk chunk;
        // An id of -1 or a missing entry throws before anything is read.
        if (id == -1 || (chunk = GameScreen.readBlob(id)) == null) {
            throw new IOException();
        }
        this.flags = chunk.readU8();
        this.originX = chunk.readShort();
        this.originY = chunk.readShort();
        this.width = chunk.readShort();
        this.height = chunk.readShort();
        int count = chunk.readShort();
        this.frames = new FrameScript[count];
        this.lengths = new int[count];
        this.starts = new int[count];
        for (int i = 0; i < count; ++i) {
            this.starts[i] = this.totalTime;
            // For example, frame lengths 100, 100, 200 give starts 0, 100, 200 and totalTime 400.
            this.totalTime += this.lengths[i] = chunk.readShort();
            // Scripts are built with false: with true the layers of op 10 would be lost.
            this.frames[i] = new FrameScript(false, this);
            this.frames[i].read(chunk, (this.flags & COMPACT) != 0, linked);
        }
        if ((this.flags & MODIFIERS) != 0) {
            this.keyTimes = new int[6][];
            this.keyValues = new int[6][];
            for (int c = 0; c < 6; ++c) {
                int n = chunk.readU8();
                this.keyTimes[c] = new int[n];
                this.keyValues[c] = new int[n];
                for (int k = 0; k < n; ++k) {
                    this.keyTimes[c][k] = chunk.readShort();
                    this.keyValues[c][k] = chunk.readInt();
                }
            }
        }
    }

    /**
     * A copy with its own frame scripts (and so its own layers), sharing everything else.
     */
    public final Animation copy() {
        // lengths, starts and the key tracks are shared arrays, so a change to one shows in both
        // copies.
        Animation a = new Animation();
        a.flags = this.flags;
        a.originX = this.originX;
        a.originY = this.originY;
        a.width = this.width;
        a.height = this.height;
        a.lengths = this.lengths;
        a.starts = this.starts;
        a.totalTime = this.totalTime;
        a.keyTimes = this.keyTimes;
        a.keyValues = this.keyValues;
        a.frames = new FrameScript[this.frames.length];
        for (int i = this.frames.length; --i >= 0; ) {
            a.frames[i] = this.frames[i].copyWithHost(a);
        }
        return a;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final FrameScript getFrameAt(int index) {
        return this.frames[index];
    }

    public final int getFrameLength(int index) {
        return this.lengths[index];
    }

    public final int getStartTime(int index) {
        return this.starts[index];
    }

    public final int getTotalTime() {
        return this.totalTime;
    }

    /**
     * Draws the frame shown at time ms (counted over all loops) with the anchor at x, y.
     */
    public final void drawFrame(int x, int y, int time) {
        // totalTime must be above zero or the modulo throws. For example, with starts 0, 100, 200
        // and t 150 the search stops at frame 1; at worst it ends at frame 0.
        int t = time % this.totalTime;
        int i = this.frames.length;
        while (--i > 0 && this.starts[i] > t) {
        }
        // The frame gets the uncut time, not t.
        this.frames[i].draw(x, y, time);
    }

    /**
     * True when the animation loops forever by default.
     */
    public final boolean isReversed() {
        return (this.flags & LOOPING) != 0;
    }

    public final boolean isCacheable() {
        return (this.flags & CACHEABLE) != 0;
    }

    // Distance from the left and top edges to the anchor.

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    // Size of the bounding box in pixels.

    public final int getFullWidth() {
        return this.width;
    }

    public final int getFullHeight() {
        return this.height;
    }

    public final boolean hasModifiers() {
        return this.keyTimes != null;
    }

    /**
     * The value of a modifier channel (0 tint, 1 dx, 2 dy, 3 scaleX, 4 scaleY, 5 rotation) at
     * time ms of the current loop, interpolated between keys. A looping animation runs from its
     * last key back to the first across the loop's end; otherwise the end keys hold.
     */
    public final int getModifier(int channel, int time, boolean looping) {
        // Only valid when hasModifiers is true, since otherwise keyTimes is null.
        int[] times = this.keyTimes[channel];
        int[] values = this.keyValues[channel];
        int n = times.length;
        if (n == 0) {
            return NEUTRAL[channel];
        }
        int k = 0;
        // k counts the keys at or before time.
        while (k < n && times[k] <= time) {
            ++k;
        }
        int from;
        int to;
        int span;
        int done;
        if (k > 0 && k < n) {
            from = k - 1;
            to = k;
            span = times[to] - times[from];
            done = time - times[from];
        } else if (!looping || n == 1) {
            return values[k == 0 ? 0 : n - 1];
        } else {
            from = n - 1;
            to = 0;
            // For example, with totalTime 1000 and keys at 200 and 800: at 900 the span is 400 and
            // done is 100; at 100, k is 0 and done is 300.
            span = this.totalTime - times[from] + times[0];
            done = k == 0 ? time + this.totalTime - times[from] : time - times[from];
        }
        // Keys with equal times give an empty span, so the target value is taken without
        // interpolating.
        if (span <= 0) {
            return values[to];
        }
        // Tint is blended as a colour, while the other channels interpolate as plain numbers.
        if (channel == 0) {
            return ImageCache.blendColor(values[from], values[to], done, span);
        }
        return ImageCache.lerp(values[from], values[to], done, span);
    }

    /**
     * True for a frame whose script was dropped by dispose.
     */
    public final boolean isFinished(int index) {
        return this.frames[index] == null;
    }

    /**
     * Gives back the holds on this animation's images and animators.
     */
    public final void release() {
        ImageCache.adjustTimers(this, -1);
    }

    /**
     * Drops the frame scripts of an animation that was loaded only to take one image from it;
     * its images stay in the cache.
     */
    public final void dispose() {
        // After this, drawFrame and getFrameAt meet null for these indexes.
        for (int i = this.frames.length; --i >= 0; ) {
            this.frames[i] = null;
        }
    }
}
