/*
 * Reads a compact or wide binary description of a frame from a ByteChunk and later replays it onto
 * the GameScreen resource cache. read fills the size, a table of id-tagged cell rectangles, and a
 * list of int-array ops, and builds a Layer object for each opcode 10 op. draw walks the ops in
 * stored order inside a temporary translation. copyWithHost shares cells and ops with the source
 * but gives the copy freshly built layers. A static two-slot buffer carries results out of
 * ImageCache.queueEntry during read, and a size SpriteFrame is built lazily from the host.
 */
import java.io.EOFException;

public final class FrameScript
{
    private int width;
    private int height;
    /**
     * Rectangles tagged with an id, looked up by findCellById.
     */
    private Frame[] cells;
    // Each op holds its opcode at [0]; the remaining slots depend on the opcode.
    private int[][] ops;
    /**
     * Built lazily by getDimension; copies share the same reference until either side clears it.
     */
    private SpriteFrame dimension;
    private Animation host;
    private static final Frame[] EMPTY_CELLS;
    private static final Layer[] EMPTY_LAYERS;
    private static final int[][] EMPTY_OPS;
    /**
     * Output buffer for ImageCache.queueEntry; read copies both slots into the op right after each
     * call, so nothing has to survive past one op.
     */
    private static int[] scratch;
    /**
     * Slots indexed by op[1] of opcode 10 ops; filled from the front, so any unused slots are
     * trailing nulls.
     */
    private Layer[] layers;
    /**
     * Leaves every field unset; copyWithHost fills them.
     */
    private FrameScript() {
        super();
    }
    
    /**
     * Cells, ops, size and dimension are shared by reference, while each layer is rebuilt with its
     * own sprite copies and a zeroed elapsed value, so both scripts can run without sharing layer
     * progress.
     */
    public final FrameScript copyWithHost(final Animation newHost) {
        FrameScript script = new FrameScript();
        script.host = newHost;
        script.dimension = this.dimension;
        script.ops = this.ops;
        script.cells = this.cells;
        script.width = this.width;
        script.height = this.height;
        // Counts the non-null slots and then clones that many from the front, which relies on the
        // filled slots coming first, as read arranges. For example, 5 slots with 2 filled give a
        // 2-slot array.
        if (this.layers != null) {
            int length = 0;
            if (this.layers != null) {
                for (int i = 0; i < this.layers.length; ++i) {
                    if (this.layers[i] != null) {
                        ++length;
                    }
                }
            }
            script.layers = new Layer[length];
            for (int i = 0; i < length; ++i) {
                final Layer clone = new Layer();
                // Frame storage is only sized to match the source, not copied.
                clone.initFrames(this.layers[i].frames.length);
                clone.sprites = new Sprite[this.layers[i].sprites.length];
                for (int j = 0; j < this.layers[i].sprites.length; ++j) {
                    // Sprites are copied one by one, while keys below stay the same shared
                    // reference.
                    clone.sprites[j] = this.layers[i].sprites[j].copy();
                }
                clone.keys = this.layers[i].keys;
                clone.offsetX = this.layers[i].offsetX;
                clone.offsetY = this.layers[i].offsetY;
                clone.drawWidth = this.layers[i].drawWidth;
                clone.anchorX = this.layers[i].anchorX;
                clone.startTime = this.layers[i].startTime;
                clone.duration = this.layers[i].duration;
                // The clone starts from zero elapsed time rather than from the source's progress.
                clone.elapsed = 0;
                clone.flipY = this.layers[i].flipY;
                clone.flipX = this.layers[i].flipX;
                clone.rotated = this.layers[i].rotated;
                clone.clipped = this.layers[i].clipped;
                clone.hidden = this.layers[i].hidden;
                clone.tileW = this.layers[i].tileW;
                clone.posX = this.layers[i].posX;
                clone.posY = this.layers[i].posY;
                clone.stepX = this.layers[i].stepX;
                clone.stepY = this.layers[i].stepY;
                clone.stepZ = this.layers[i].stepZ;
                clone.spread = this.layers[i].spread;
                clone.minX = this.layers[i].minX;
                clone.maxX = this.layers[i].maxX;
                clone.minY = this.layers[i].minY;
                clone.maxY = this.layers[i].maxY;
                clone.pivotX = this.layers[i].pivotX;
                clone.pivotY = this.layers[i].pivotY;
                script.layers[i] = clone;
            }
        }
        return script;
    }
    
    /**
     * With isCompact1 true the fields point at the shared empty arrays, so draw, findCellById and
     * the op queries work before any read; with false they stay null until read runs.
     */
    public FrameScript(final boolean isCompact1, final Animation host) {
        super();
        if (isCompact1) {
            this.cells = FrameScript.EMPTY_CELLS;
            this.layers = FrameScript.EMPTY_LAYERS;
            this.ops = FrameScript.EMPTY_OPS;
        }
        this.host = host;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    /**
     * The compact format stores width and height as ints and cell x and y as bytes, while the wide
     * format uses shorts for each of these values.
     */
    public final void read(final ByteChunk chunk, final boolean isCompact, final boolean preload) throws EOFException {
        if (isCompact) {
            this.width = chunk.readInt();
            this.height = chunk.readInt();
        }
        else {
            this.width = chunk.readShort();
            this.height = chunk.readShort();
        }
        final int cellCount = chunk.readInt();
        // Zero cells reuses the shared empty array instead of allocating.
        if (cellCount == 0) {
            this.cells = FrameScript.EMPTY_CELLS;
        }
        else {
            this.cells = new Frame[cellCount];
            for (int i = 0; i < cellCount; ++i) {
                final int id = chunk.readInt();
                int x;
                int y;
                int w;
                int h;
                if (isCompact) {
                    x = chunk.readByte();
                    y = chunk.readByte();
                    w = chunk.readInt();
                    h = chunk.readInt();
                }
                else {
                    x = chunk.readShort();
                    y = chunk.readShort();
                    w = chunk.readShort();
                    h = chunk.readShort();
                }
                this.cells[i] = new Frame(x, y, w, h, id);
            }
        }
        // The op count is a short, and a count of zero skips the loop entirely, leaving the shared
        // empty op array.
        final int opCount = chunk.readShort();
        if (opCount == 0) {
            this.ops = FrameScript.EMPTY_OPS;
        }
        else {
            this.ops = new int[opCount][];
        }
        for (int i = 0; i < opCount; ++i) {
            int[] data = null;
            final int opcode = chunk.readInt();
            if (opcode == 1) {
                data = new int[5];
                if (isCompact) {
                    data[1] = chunk.readByte();
                    data[2] = chunk.readByte();
                }
                else {
                    data[1] = chunk.readShort();
                    data[2] = chunk.readShort();
                }
                // The low 4 bits go to queueEntry as one argument and the remaining bits, plus
                // one, as another. For example, packed 0x35 gives 5 and c = 3 + 1 = 4.
                final int packed = chunk.readInt();
                final int c = (packed >> 4) + 1;
                final int blend = chunk.readId();
                final int index = chunk.readInt();
                // queueEntry writes two results into scratch; slot 3 becomes the index draw hands
                // to getFrame and slot 4 holds the flag bits draw tests for flipping.
                ImageCache.queueEntry(blend, index, 0xF & packed, c, preload, FrameScript.scratch);
                data[3] = FrameScript.scratch[0];
                data[4] = FrameScript.scratch[1];
            }
            else {
                readOp: {
                    if (opcode == 9) {
                        data = new int[5];
                        if (isCompact) {
                            data[1] = chunk.readByte();
                            data[2] = chunk.readByte();
                        }
                        else {
                            data[1] = chunk.readShort();
                            data[2] = chunk.readShort();
                        }
                        // This int is read only to keep the stream aligned; slot 3 stays 0 for
                        // opcode 9.
                        chunk.readInt();
                        // Slot 4 holds the animator index that draw looks up with getAnimator.
                        data[4] = ImageCache.acquireAnimator(chunk.readId(), preload);
                    }
                    else {
                        // Opcodes other than 1, 9 and 10 share one layout. The first id becomes
                        // slot 1, which draw passes to setArgbColor, and slots 2 to 5 take the
                        // four values.
                        if (opcode != 10) {
                            final int animIdx = chunk.readId();
                            data = new int[6];
                            if (isCompact) {
                                data[2] = chunk.readByte();
                                data[3] = chunk.readByte();
                                // Only opcode 4 stores its last two values as bytes in the compact
                                // format; the other opcodes of this layout use ints.
                                if (opcode == 4) {
                                    data[4] = chunk.readByte();
                                    data[5] = chunk.readByte();
                                }
                                else {
                                    data[4] = chunk.readInt();
                                    data[5] = chunk.readInt();
                                }
                            }
                            else {
                                for (int j = 0; j < 4; ++j) {
                                    data[j + 2] = chunk.readShort();
                                }
                            }
                            data[1] = animIdx;
                            break readOp;
                        }
                        // Opcode 10 layout: slot 1 is the layer slot, slot 2 the sprite count, and
                        // slots 3 onward one animator index per sprite.
                        final int spriteCount = chunk.readShort();
                        data = new int[3 + spriteCount];
                        data[2] = spriteCount;
                        final Sprite[] spr = new Sprite[spriteCount];
                        for (int j = 0; j < spriteCount; ++j) {
                            final int animId = chunk.readId();
                            final int animIdx2 = ImageCache.acquireAnimator(animId, preload);
                            data[j + 3] = animIdx2;
                            spr[j] = ImageCache.getAnimator(animIdx2);
                        }
                        Layer layer;
                        if (isCompact) {
                            // Java evaluates constructor arguments left to right, so the four
                            // values are consumed in stream order.
                            layer = new Layer(chunk.readByte(), chunk.readByte(), chunk.readInt(), chunk.readInt());
                        }
                        else {
                            layer = new Layer(chunk.readShort(), chunk.readShort(), chunk.readShort(), chunk.readShort());
                        }
                        layer.sprites = spr;
                        // Each flag is one byte and counts as true only when it equals 1.
                        layer.flipX = (chunk.readByte() == 1);
                        layer.flipY = (chunk.readByte() == 1);
                        layer.hidden = (chunk.readByte() == 1);
                        layer.rotated = (chunk.readByte() == 1);
                        layer.clipped = (chunk.readByte() == 1);
                        layer.anchorX = chunk.readShort();
                        final int frameCount = chunk.readShort();
                        layer.initFrames(frameCount);
                        layer.pivotX = chunk.readShort();
                        layer.pivotY = chunk.readShort();
                        layer.minX = chunk.readShort();
                        layer.maxX = chunk.readShort();
                        layer.minY = chunk.readShort();
                        layer.maxY = chunk.readShort();
                        layer.tileW = chunk.readShort();
                        layer.stepX = chunk.readShort();
                        layer.stepY = chunk.readShort();
                        layer.stepZ = chunk.readShort();
                        layer.spread = chunk.readShort();
                        layer.posX = chunk.readId();
                        layer.posY = chunk.readId();
                        layer.startTime = chunk.readId();
                        layer.duration = chunk.readId();
                        // This array is allocated on the first layer op when none exists yet (or
                        // only the shared empty one). It gets one slot per op still unread, enough
                        // even if every remaining op is a layer. For example, 8 ops with the first
                        // layer at index 3 give 5 slots.
                        if (this.layers == null || this.layers == FrameScript.EMPTY_LAYERS) {
                            this.layers = new Layer[opCount - i];
                        }
                        // The op stores the slot index of its layer.
                        for (int j = 0; j < this.layers.length; ++j) {
                            if (this.layers[j] == null) {
                                this.layers[j] = layer;
                                data[1] = j;
                                break;
                            }
                        }
                    }
                }
            }
            // The opcode goes into slot 0 after the branch has built the array, whichever layout
            // was chosen.
            data[0] = opcode;
            this.ops[i] = data;
        }
    }
    
    /**
     * ox and oy shift the whole script and col is handed to animators and layers as their frame
     * position.
     */
    public final void draw(final int ox, final int oy, final int col) {
        final ResourceCache cache = GameScreen.getCache();
        final int cx = cache.getTranslateX();
        final int cy = cache.getTranslateY();
        // The previous translation is saved first and restored after the loop, so the caller's
        // offset is unchanged on return.
        cache.translate(ox, oy);
        for (int n = this.ops.length, i = 0; i < n; ++i) {
            final int[] op = this.ops[i];
            final int code = op[0];
            if (code == 1) {
                final int posX = op[1];
                final int posY = op[2];
                final int spriteIndex = op[3];
                final SpriteFrame spriteFrame = ImageCache.getFrame(spriteIndex);
                final int flags = op[4];
                // Flag bit 1 maps to flip value 1 and bit 2 to value 2, so flags 3 give 3.
                int flipFlags = 0;
                if ((flags & 0x1) != 0x0) {
                    flipFlags = 1;
                }
                if ((flags & 0x2) != 0x0) {
                    flipFlags |= 0x2;
                }
                cache.drawSprite(spriteFrame, posX, posY, flipFlags, 20);
            }
            else if (code == 9) {
                // The offset is added here by hand as well, because the animator is painted at
                // explicit coordinates.
                final int animX = op[1] + ox;
                final int animY = op[2] + oy;
                final int animatorIndex = op[4];
                final Sprite ptr = ImageCache.getAnimator(animatorIndex);
                final Animation anim = ptr.getFrame();
                // Painting happens only when the animation's box, placed by its origin and full
                // size, overlaps the clip rectangle. For example, animX 100, origin 10 and width
                // 30 span 90 to 120, which a clip from 0 to 95 still touches.
                if (animX - anim.getOriginX() + anim.getFullWidth() > cache.getClipX() && animY - anim.getOriginY() + anim.getFullHeight() > cache.getClipY() && animX - anim.getOriginX() < cache.getClipX() + cache.getClipWidth() && animY - anim.getOriginY() < cache.getClipY() + cache.getClipHeight()) {
                    ptr.seekFrame(col);
                    ptr.paintAt(animX, animY);
                }
            }
            else if (code == 10) {
                final int layerIdx = op[1];
                final Layer slot = this.layers[layerIdx];
                // Rotated layers draw at the offset and are moved back to 0, 0; other layers draw
                // at 0, 0 and are then moved to the offset.
                if (!slot.rotated) {
                    slot.drawAt(col, 0, 0);
                    slot.moveTo(ox, oy);
                }
                else {
                    slot.drawAt(col, ox, oy);
                    slot.moveTo(0, 0);
                }
            }
            else {
                // Every remaining opcode sets the colour, but only 4, 2 and 5 draw anything.
                cache.setArgbColor(op[1]);
                if (code == 4) {
                    cache.drawRegion(op[2], op[3], op[4], op[5]);
                }
                else if (code == 2) {
                    cache.drawTiled(op[2], op[3], op[4], op[5]);
                }
                else if (code == 5) {
                    cache.drawMirrored(op[2], op[3], op[4], op[5]);
                }
            }
        }
        cache.translate(cx, cy);
    }
    
    /**
     * Searching from the end means the last cell with a repeated id wins; a missing id returns
     * null.
     */
    public final Frame findCellById(final int id) {
        for (int i = this.cells.length; --i >= 0; ) {
            if (this.cells[i].id == id) {
                return this.cells[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the live array, so changes by the caller show up in later draws.
     */
    public final int[][] getOps() {
        return this.ops;
    }
    
    /**
     * Needs a non-null host, since the size comes from the host's full width and height.
     */
    public final SpriteFrame getDimension() {
        if (this.dimension == null) {
            final int w = this.host.getFullWidth();
            final int h = this.host.getFullHeight();
            this.dimension = new SpriteFrame(w, h);
        }
        return this.dimension;
    }
    
    /**
     * Checks only slot 0 of each op, so an empty op list gives false.
     */
    public final boolean hasOpcodeNine() {
        for (int i = this.ops.length; --i >= 0; ) {
            if (this.ops[i][0] == 9) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The next getDimension call rebuilds the frame from the host's current size.
     */
    public final void clearDimension() {
        if (this.dimension != null) {
            this.dimension = null;
        }
    }
    
    /**
     * Fills at most out.length entries but counts every opcode 1 op. For example, a 2-slot array
     * with 3 such ops fills 2 and returns 3, so the caller can tell the array was too small.
     */
    public final int collectDimensions(final SpriteFrame[] out) {
        int count = 0;
        final int cap = out.length;
        for (int n = this.ops.length, i = 0; i < n; ++i) {
            final int[] op = this.ops[i];
            if (op[0] == 1) {
                if (count < cap) {
                    out[count] = ImageCache.getFrame(op[3]);
                }
                ++count;
            }
        }
        return count;
    }
    
    static {
        // The shared empty arrays let empty reads and compact construction avoid allocating.
        EMPTY_CELLS = new Frame[0];
        EMPTY_LAYERS = new Layer[0];
        EMPTY_OPS = new int[0][];
        FrameScript.scratch = new int[2];
    }
}
