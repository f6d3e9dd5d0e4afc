/*
 * Plays one Animation, or one chosen from a set, with 10-bit fixed-point timing. advance scales a
 * time step by speed, moves frameIndex through the frame lengths and counts the passes left in
 * loopsLeft. The loop mode -1 repeats forever and 1 plays once; -2 repeats only when the animation
 * is reversed. paintAt draws the current frame straight through Animation.drawFrame when nothing
 * needs compositing. Otherwise it renders into a SpriteFrame and blits that, taking non-cacheable
 * buffers from a static pool that every Sprite shares. setFrames registers each animation with
 * ImageCache.adjustTimers, and release gives them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int state;
    /**
     * Set only for multi-animation sprites; animation then points to the member chosen by setLoop.
     */
    private Animation[] animations;
    private Animation animation;
    private int frameIndex;
    /**
     * Time spent in the current frame, scaled by UNIT (1024), so elapsed >> SHIFT is whole time
     * units.
     */
    private int elapsed;
    private boolean snapFrames;
    /**
     * The mode given at setup: -2, -1 or a pass count; restart turns it into loopsLeft.
     */
    private int loopMode;
    /**
     * Passes still to play: 0 means finished, -1 means endless, and a positive value counts down
     * at each wrap.
     */
    private int loopsLeft;
    private static boolean useFrameCache = true;
    /**
     * Buffers lent out during a paintAt call; freeBuffers holds the ones ready for reuse. Both are
     * created on first offscreen use.
     */
    private static Vector usedBuffers;
    private static Vector freeBuffers;
    private static int SHIFT = 10;
    private static int UNIT = 1 << Sprite.SHIFT;
    /**
     * Playback rate in the same fixed point; UNIT is normal speed, so 512 would advance at half
     * rate.
     */
    private int speed = Sprite.UNIT;
    /**
     * Number of completed passes, so drawing can use an absolute time across loops.
     */
    private int loopIndex;

    public Sprite(int id) {
        this(ImageCache.loadAnimation(id));
    }

    public Sprite(int[] ids) {
        this(ImageCache.loadAnimations(ids));
    }

    public Sprite(Animation[] animations) {
        // A one-element array is treated like a single animation, so animations stays null and
        // getFrameIndex returns 0.
        if (animations.length != 1) {
            this.setFrames(animations, null, -2);
            return;
        }
        this.setFrames(null, animations[0], -2);
    }

    public Sprite(Animation animation) {
        this.setFrames(null, animation, -2);
    }

    /**
     * forever gives mode -1, which repeats endlessly; otherwise mode 1 plays one pass and then
     * stops on the last frame.
     */
    public Sprite(Animation[] animations, boolean forever) {
        if (animations.length != 1) {
            this.setFrames(animations, null, forever ? -1 : 1);
            return;
        }
        this.setFrames(null, animations[0], forever ? -1 : 1);
    }

    public Sprite(Animation animation, boolean forever) {
        this.setFrames(null, animation, forever ? -1 : 1);
    }

    public Sprite() {
    }

    /**
     * Builds a fresh sprite with the same animations and loop kind; it starts at frame 0 with no
     * elapsed time and normal speed.
     */
    public final Sprite copy() {
        if (this.loopMode == -2) {
            if (this.animations == null) {
                return new Sprite(this.animation);
            }
            return new Sprite(this.animations);
        }
        if (this.animations == null) {
            return new Sprite(this.animation, this.loopMode == -1);
        }
        return new Sprite(this.animations, this.loopMode == -1);
    }

    private void setFrames(Animation[] list, Animation single, int mode) {
        // Releases whatever the sprite held before taking new animations, so its hold count in
        // ImageCache stays balanced.
        if (this.animations != null) {
            this.release();
        } else if (this.animation != null) {
            this.animation.release();
        }
        this.animations = list;
        if (list != null) {
            int i = list.length;
            while (--i >= 0) {
                ImageCache.adjustTimers(list[i], 1);
            }
        } else {
            ImageCache.adjustTimers(single, 1);
            this.animation = single;
        }
        // Starts on the first member, or the single animation, with frame snapping on.
        this.setLoop(0, mode, true);
    }

    public final int getFrameDuration() {
        return this.animation.getTotalTime();
    }

    public final int getPosition() {
        // Start time of the current frame plus the whole units spent in it.
        return this.animation.getStartTime(this.frameIndex) + (this.elapsed >> Sprite.SHIFT);
    }

    public final Animation getFrame() {
        return this.animation;
    }

    public final Frame getFrameRect(int index) {
        return this.animation.getFrameAt(this.frameIndex).findCellById(index);
    }

    public final void paintAt(int x, int y) {
        final Animation anim = this.animation;
        final FrameScript frameScript;
        final int[][] commands;
        final int count;
        // A frame with no drawing ops draws nothing, and it returns before any cache state is
        // saved.
        if ((count = (commands = (frameScript = anim.getFrameAt(this.frameIndex)).getOps()).length) == 0) {
            return;
        }
        final ResourceCache cache;
        int tint = (cache = GameScreen.getCache()).getBackground();
        int offsetX = cache.getOffsetX();
        int scaleX = cache.getScaleX();
        int scaleY = cache.getScaleY();
        final int position = this.getPosition();
        final boolean modified;
        // Modifier channels: 1 and 2 shift x and y, 5 adds to the horizontal offset, 3 and 4
        // scale, and 0 supplies the tint.
        if (modified = this.animation.hasModifiers()) {
            x += this.animation.hasModifiers() ? this.animation.getModifier(1, this.getPosition(), this.isLooping()) : 0;
            y += this.animation.hasModifiers() ? this.animation.getModifier(2, this.getPosition(), this.isLooping()) : 0;
            final boolean looping = this.isLooping();
            final int offsetModifier = anim.getModifier(5, position, looping);
            // The animation's tint is used only when the cache still holds the value -8355712.
            if (tint == -8355712) {
                tint = anim.getModifier(0, position, looping);
            }
            final int scaleXModifier = anim.getModifier(3, position, looping);
            final int scaleYModifier = anim.getModifier(4, position, looping);
            offsetX += offsetModifier;
            // Scales are fixed point with 1024 as one; a modifier of 512 on a scale of 1024 gives
            // 512.
            scaleX = scaleXModifier * scaleX >> 10;
            scaleY = scaleYModifier * scaleY >> 10;
        }
        // fully transparent tint: nothing to draw
        if ((tint & 0xFF000000) == 0x0) {
            return;
        }
        if (modified) {
            cache.save();
            cache.setTint(tint);
            cache.setOffsetX(offsetX);
            cache.setScale(scaleX, scaleY);
        }
        int originX = anim.getOriginX();
        int originY = anim.getOriginY();
        boolean singleImage = false;
        int transform = 0;
        boolean offscreen = false;
        SpriteFrame image = null;
        // A frame made of one op of type 1 is drawn as that image alone, with its origin taken
        // from the op. Flag bits 0 and 1 become transform bits 1 and 2.
        if (count == 1) {
            final int[] command = commands[0];
            if (command[0] == 1) {
                offscreen = true;
                singleImage = true;
                originX = -command[1];
                originY = -command[2];
                image = ImageCache.getFrame(command[3]);
                final int flags = command[4];
                if ((flags & 0x1) != 0x0) {
                    transform = 1;
                }
                if ((flags & 0x2) != 0x0) {
                    transform |= 0x2;
                }
            }
        }
        if (!offscreen) {
            // A direct draw is possible only with the tint value -8355712, no mirroring beyond 1
            // and no rotation.
            if (tint == -8355712 && cache.getMirrorX() <= 1 && cache.getMirrorY() <= 1 && cache.getRotation() == 0) {
                // Even then, a non-unit scale or a non-zero offset forces an offscreen render when
                // the frame uses op 1, 7 or 9, or op 5 with differing fields 4 and 5 while an
                // offset is set. Setting i to count ends the scan.
                if (cache.getScaleX() != 1024 || cache.getScaleY() != 1024 || cache.getOffsetX() != 0) {
                    int i = 0;
                    while (i < count) {
                        final int[] command = commands[i];
                        switch (command[0]) {
                            case 1:
                            case 7:
                            case 9:
                                offscreen = true;
                                i = count;
                                continue;
                            case 5:
                                if (command[4] != command[5] && cache.getOffsetX() != 0) {
                                    offscreen = true;
                                    i = count;
                                    continue;
                                }
                                break;
                        }
                        ++i;
                    }
                }
            } else {
                offscreen = true;
            }
        }
        // Absolute time: with a total time of 1000 and loopIndex 2, position 300 draws at 2300.
        final int time = position + this.loopIndex * anim.getTotalTime();
        if (!offscreen) {
            anim.drawFrame(x, y, time);
            if (modified) {
                cache.restore();
            }
            return;
        }
        // Cacheable animations render into the frame's own image, which can be reused; the others
        // borrow a pooled buffer for this call only.
        final boolean cached = Sprite.useFrameCache && anim.isCacheable();
        if (!singleImage) {
            final int bufferWidth = anim.getFullWidth();
            final int bufferHeight = anim.getFullHeight();
            boolean reused = false;
            if (!cached) {
                frameScript.clearDimension();
                if (Sprite.usedBuffers == null) {
                    Sprite.usedBuffers = new Vector();
                    Sprite.freeBuffers = new Vector();
                }
                boolean found = false;
                SpriteFrame buffer = null;
                int size = Sprite.freeBuffers.size();
                // Scans the free pool from its end for the first buffer at least as large as the
                // frame.
                while (--size >= 0) {
                    (buffer = (SpriteFrame)Sprite.freeBuffers.elementAt(size)).resize(0, 0, 0);
                    if (bufferWidth <= buffer.getWidth() && bufferHeight <= buffer.getHeight()) {
                        Sprite.freeBuffers.removeElementAt(size);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // New buffers get 20 percent headroom, so a 50x30 frame allocates 60x36 and
                    // later, slightly larger frames can reuse it.
                    final int newWidth = bufferWidth * 12 / 10;
                    final int newHeight = bufferHeight * 12 / 10;
                    buffer = new SpriteFrame(newWidth, newHeight);
                }
                // The buffer is cut down to the exact frame size before drawing.
                if (bufferWidth != buffer.getWidth() || bufferHeight != buffer.getHeight()) {
                    buffer.resize(0, bufferWidth, bufferHeight);
                }
                Sprite.usedBuffers.addElement(buffer);
                image = buffer;
            } else {
                image = frameScript.getDimension();
                // A frame that uses op 9 is always redrawn; otherwise tryCache may report the
                // image as already current and skip the redraw.
                if (!frameScript.hasOpcodeNine()) {
                    reused = cache.tryCache(image);
                }
            }
            if (!reused) {
                // Redirects drawing into the buffer, then draws the frame at its origin so it fits
                // inside the image.
                cache.save();
                final int depth = cache.getDepth();
                cache.beginLayer();
                cache.setMode(depth);
                cache.drawImage(image, bufferWidth, bufferHeight);
                cache.translate(0, 0);
                cache.setImage(image);
                anim.drawFrame(originX, originY, time);
                cache.restore();
            }
        }
        // The current translation is saved and restored, so the blit at x, y leaves the caller's
        // translation unchanged.
        final int translateX = cache.getTranslateX();
        final int translateY = cache.getTranslateY();
        cache.translate(x, y);
        cache.drawSprite(image, -originX, -originY, transform, 20);
        cache.translate(translateX, translateY);
        // A pooled buffer goes back to the free list only after the blit, so a nested paintAt
        // cannot take it while it is in use.
        if (!cached && !singleImage) {
            Sprite.usedBuffers.removeElement(image);
            Sprite.freeBuffers.addElement(image);
        }
        if (modified) {
            cache.restore();
        }
    }

    /**
     * Swaps the cache's Graphics for g during the paint and puts the previous one back afterwards.
     */
    public final void draw(final Graphics g, final int x, final int y) {
        final ResourceCache cache;
        final Graphics graphics = (cache = GameScreen.getCache()).getGraphics();
        cache.setGraphics(g);
        this.paintAt(x, y);
        cache.setGraphics(graphics);
    }

    /**
     * Forces unit scale, no rotation and the given horizontal offset for this paint. The tint
     * comes from modifier 0, or is -8355712 when the animation has no modifiers. save/restore
     * undoes the changes.
     */
    public final void drawFrame(final Graphics g, final int x, final int y, final int offset) {
        final int tint;
        if (this.animation.hasModifiers()) {
            final int position = this.getPosition();
            final boolean looping = this.isLooping();
            tint = this.animation.getModifier(0, position, looping);
        } else {
            tint = -8355712;
        }
        final ResourceCache cache;
        (cache = GameScreen.getCache()).save();
        cache.setGraphics(g);
        cache.setTint(tint);
        cache.setOffsetX(offset);
        cache.setScale(1024, 1024);
        cache.setRotation(0);
        this.paintAt(x, y);
        cache.restore();
    }

    /**
     * index matters only for multi-animation sprites, and the sprite always restarts at frame 0.
     */
    public final void setLoop(int index, final int mode, final boolean snap) {
        if (this.animations != null) {
            this.animation = this.animations[index];
        }
        this.loopMode = mode;
        this.snapFrames = snap;
        this.restart(0);
    }

    public final int getFrameIndex() {
        if (this.animations == null) {
            return 0;
        }
        // position of the current animation in the set
        int i;
        // Matches by identity; it always stops, because animation is only ever assigned a member
        // of animations.
        for (i = 0; this.animation != this.animations[i]; i++) {
        }
        return i;
    }

    public final int getFrameCountTotal() {
        if (this.animations == null) {
            if (this.animation != null) {
                return 1;
            }
            return 0;
        } else {
            final int n = this.animations.length;
            return n;
        }
    }

    public final void restart(final int index) {
        this.frameIndex = index;
        this.loopIndex = 0;
        if (this.loopMode == -2) {
            // For mode -2 a reversed animation repeats endlessly (-1), and any other animation
            // plays once.
            if (this.animation.isReversed()) {
                this.loopsLeft = -1;
            } else {
                this.loopsLeft = 1;
            }
        } else {
            this.loopsLeft = this.loopMode;
        }
        this.elapsed = 0;
    }

    public final int getCurrentIndex() {
        return this.frameIndex;
    }

    public final boolean isFinished() {
        return this.loopsLeft == 0;
    }

    public final int getWidth() {
        return this.animation.getOriginX();
    }

    public final int getHeight() {
        return this.animation.getOriginY();
    }

    public final int getDelay() {
        return this.animation.getFullWidth();
    }

    public final int getRepeat() {
        return this.animation.getFullHeight();
    }

    public final int getFullWidth() {
        return this.animation.getFullWidth();
    }

    public final int getFrameHeight() {
        return this.animation.getFrameAt(0).getHeight();
    }

    public final int getCurrentWidth() {
        return this.getFrameWidth(this.frameIndex);
    }

    public final int getFrameWidth(final int index) {
        return this.animation.getFrameAt(index).getWidth();
    }

    public final void seekFrame(final int time) {
        // For example, with a total time of 1000 and time 2500, a looping sprite seeks to 500 with
        // loopIndex 2. A one-pass sprite clamps to 1000, which plays to the end and finishes on
        // the last frame.
        int target = time;
        final int totalTime = this.animation.getTotalTime();
        final boolean looping;
        if (looping = this.isLooping()) {
            target %= totalTime;
        } else if (target > totalTime) {
            target = totalTime;
        }
        this.restart(0);
        final boolean snapFrames = this.snapFrames;
        final int speed = this.speed;
        // Uses normal speed and no snapping, so the target time is covered exactly in a single
        // advance call; both settings are restored afterwards.
        this.snapFrames = false;
        this.speed = Sprite.UNIT;
        this.advance(target);
        this.speed = speed;
        this.snapFrames = snapFrames;
        if (looping) {
            this.loopIndex = time / totalTime;
        }
    }

    public final void advance(int frameTime) {
        if (this.loopsLeft == 0) {
            return;
        }
        if (frameTime > 0) {
            // Keeps a positive step at positive speed from ever becoming zero.
            if ((frameTime *= this.speed) == 0 && this.speed > 0) {
                frameTime = 1;
            }
        }
        int length = this.animation.getFrameLength(this.frameIndex);
        this.elapsed += frameTime;
        // wrap around on overflow
        if (this.elapsed < 0) {
            // Subtracting Integer.MIN_VALUE clears the sign bit; for example, -5 becomes
            // 2147483643.
            this.elapsed -= Integer.MIN_VALUE;
        }
        // Steps through as many frames as the elapsed time covers, and reads the new frame's
        // length after each step. With 100-unit frames at normal speed, a step of 250 moves two
        // frames ahead and leaves 50 units.
        for (; this.elapsed >> Sprite.SHIFT >= length; length = this.animation.getFrameLength(this.frameIndex)) {
            final int span = length << Sprite.SHIFT;
            this.elapsed -= span;
            if (this.snapFrames) {
                // With snapping on, leftover time is dropped, so a single call moves at most one
                // frame unless frames have zero length.
                this.elapsed = 0;
            }
            final int frameCount = this.animation.getFrameCount();
            if (++this.frameIndex >= frameCount) {
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                if (this.loopsLeft == 0) {
                    // When the last pass ends, the sprite parks one fixed-point tick before the
                    // end of the last frame, so getPosition reports the final moment.
                    this.frameIndex = frameCount - 1;
                    this.elapsed = span - 1;
                    return;
                }
                this.frameIndex = 0;
                ++this.loopIndex;
            }
        }
    }

    public final int getLoopCount() {
        return this.loopIndex;
    }

    public final void release() {
        if (this.animations != null) {
            int i = this.animations.length;
            while (--i >= 0) {
                this.animations[i].release();
            }
            // Called once after every animation is released, so ImageCache can drop what is no
            // longer held.
            ImageCache.clearUnused();
            this.animations = null;
        } else if (this.animation != null) {
            this.animation.release();
            ImageCache.clearUnused();
        }
        this.animation = null;
    }

    private boolean isLooping() {
        // True while another wrap is still to come, which is what lets modifiers and seekFrame
        // wrap time instead of clamping it.
        return this.loopsLeft == -1 || this.loopsLeft > 1;
    }

}
