/**
 * GameScreen2 keeps its two debris effects itself, so there is nothing pooled to clear.
 */
public final class EffectPool {
    /**
     * This method intentionally does nothing, since there is nothing pooled to clear.
     */
    public static void clear() {
    }
}
