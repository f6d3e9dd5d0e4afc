/**
 * One layer of a level, wrapping its TileLayer as content.
 */
public final class LevelLayer {
    // A TileLayer.
    public Object content;
}
