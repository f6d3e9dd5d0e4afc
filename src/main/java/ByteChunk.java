/*
 * Reading and writing use separate state: wrap fills data, offset and length and reads through
 * pos, while create sets only output, which every write goes to. size answers from whichever mode
 * isArrayBacked names. A created chunk keeps length 0, so any read on it throws EOFException at
 * once.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
 * A big-endian byte reader over part of an array (wrap), or a byte writer (create) whose bytes
 * GameScreen.saveBlob takes from output. Reads past the end throw EOFException.
 */
public final class ByteChunk {
    public boolean isArrayBacked;
    public byte[] data;
    public int offset;
    public int length;
    public ByteArrayOutputStream output;
    /**
     * Bytes read so far, counted from offset; only next and skip move it.
     */
    private int pos;

    private ByteChunk() {
    }

    public static ByteChunk wrap(byte[] data, int offset, int length) {
        ByteChunk chunk = new ByteChunk();
        chunk.isArrayBacked = true;
        chunk.data = data;
        chunk.offset = offset;
        chunk.length = length;
        return chunk;
    }

    public static ByteChunk create() {
        ByteChunk chunk = new ByteChunk();
        chunk.output = new ByteArrayOutputStream();
        return chunk;
    }

    public final int size() {
        return this.isArrayBacked ? this.length : this.output.size();
    }

    private int next() throws EOFException {
        // Bounds the read by length, not data.length, so reading stops at the window's end.
        if (this.pos >= this.length) {
            throw new EOFException();
        }
        // Masking gives 0..255, so a byte of -1 reads as 255.
        return this.data[this.offset + this.pos++] & 0xFF;
    }

    public final byte readByte() throws EOFException {
        return (byte) this.next();
    }

    public final int readU8() throws EOFException {
        return this.next();
    }

    public final boolean readBoolean() throws EOFException {
        return this.next() != 0;
    }

    public final short readShort() throws EOFException {
        return (short) this.readU16();
    }

    public final int readU16() throws EOFException {
        int high = this.next();
        // Bytes 0x12 then 0x34 give 0x1234, 4660.
        return high << 8 | this.next();
    }

    public final int readInt() throws EOFException {
        int high = this.readU16();
        return high << 16 | this.readU16();
    }

    /**
     * Resource ids are 32-bit: the file number in the upper half, the entry in the lower.
     */
    public final int readId() throws EOFException {
        return this.readInt();
    }

    public final void skip(int n) throws EOFException {
        // Moves pos to the end before throwing, so later reads fail too.
        if (this.pos + n > this.length) {
            this.pos = this.length;
            throw new EOFException();
        }
        this.pos += n;
    }

    public final void writeInt(int v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so no masks are needed.
        this.output.write(v >>> 24);
        this.output.write(v >>> 16);
        this.output.write(v >>> 8);
        this.output.write(v);
    }

    public final void writeBoolean(boolean v) {
        this.output.write(v ? 1 : 0);
    }
}
