/**
 * A named rectangle of an animation frame (a hot spot such as a launch point), relative to the
 * animation's anchor. FrameScript reads them as cells and finds them by id.
 */
public final class Frame {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    /**
     * Arguments are stored as given. Nothing checks their sign or size, or that id is unique.
     */
    public Frame(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
