/**
 * Holds a single shared static and no per-instance state.
 */
public final class GameState {
    // Moves the background layer of ViewRenderer down from the bottom of the canvas.
    public static int horizonOffset;
}
