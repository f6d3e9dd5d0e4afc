/**
 * A placed object; kind says which type data must be cast to.
 */
public final class LayerObject {
    // 0 a block (BlockData), 1 the launcher (LauncherData).
    public int kind;
    public Object data;
}
