import javax.microedition.lcdui.Image;

/**
 * The play-time limit and trial gate. Its values are game properties (file p, each overridable
 * by the application property DCHOC-<id>): 10 the limit in ms of play (absent or 0: no limit),
 * 11 the type (4: progress is not saved), 12 the flags (bit n answers hasFlag(n)), 13 the title
 * (label of main-menu entry 0 and heading of the gate screen; absent hides the entry) and 14 the
 * text of the gate screen. GameMidlet adds the play time to elapsed and, past the limit, sets
 * status 1, stops and raises lifecycle 5.
 */
public final class Countdown {
    public boolean running;
    public int limit;
    public int elapsed;
    public int status;
    public boolean visible;
    // Set while the time is up and flag 2 gives no new budget: the gate screen then takes no keys.
    public boolean locked;
    public MenuView view;
    private int type;
    private int flags;
    private String title;
    private String text;

    public Countdown() {
        limit = readInt(10);
        type = readInt(11);
        flags = readInt(12);
        title = GameScreen.getProperty(13);
        text = GameScreen.getProperty(14);
        // A limit of 0, or no property at all, means the clock never runs.
        running = limit != 0;
    }

    private static int readInt(int id) {
        String value = GameScreen.getProperty(id);
        if (value == null) {
            return 0;
        }
        // A value that is not a number throws NumberFormatException out of the constructor.
        return Integer.parseInt(value.trim());
    }

    public final int getType() {
        return type;
    }

    public final boolean hasFlag(int flag) {
        // Bit n is tested, so flags 5 gives hasFlag(0) and hasFlag(2) true.
        return (flags >> flag & 1) != 0;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Gives a new budget and closes the gate screen, so the next handleInput opens it afresh.
     */
    public final void reset() {
        elapsed = 0;
        status = 0;
        running = limit != 0;
        close();
    }

    /**
     * Runs the gate screen: the first call opens the view. Returns 0 until the player closes it,
     * then the type (1 when the type is 0).
     */
    public final int handleInput(int delta) {
        if (view == null) {
            // This is decided once per opening, and reset clears it so the next opening decides
            // again with the new status.
            locked = status == 1 && !hasFlag(2);
            view = new MenuView();
            view.init(1, 1, 1);
            view.setTitle(title, (Image) null, 1);
            view.setItem(0, 1, text, (Image[]) null, 0);
            if (!locked) {
                view.setSoftKey(1, 0);
            }
            view.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
            view.reset();
            visible = true;
        }
        if (view.tick(delta) == null) {
            return 0;
        }
        close();
        // A result of 0 reads as still open, which is why type 0 reports 1.
        return type != 0 ? type : 1;
    }

    private void close() {
        if (view != null) {
            view.dispose();
            view = null;
        }
        visible = false;
        // reset calls close even when no view is open, so only the view step checks for null.
        locked = false;
    }
}
