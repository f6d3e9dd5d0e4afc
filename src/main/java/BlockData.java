public final class BlockData {
    /**
     * A level block as GameBase.enterState reads it: three u8 fields, then two s16.
     */
    public byte type;
    public byte variant;
    // 64 marks a rotated block.
    public int flags;
    // Top-left x and y.
    public int[] position;
}
