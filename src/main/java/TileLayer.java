public final class TileLayer {
    // Camera x where the intro pan starts.
    public int width;
    // y of the ground line.
    public int height;
    /**
     * The layer's objects; kind in each says what its data is.
     */
    public LayerObject[] objects;
}
