/**
 * State of the tutorial screen (43). Assets loads the intro sprite and the seven step sprites
 * when group 6 loads, steps through them in resolveAction and draws them in paintScreen.
 */
public final class TutorialScreen {
    public boolean started;
    public boolean showingIntro;
    public boolean finished;
    public int elapsed;
    /**
     * Index into sprites of the current step.
     */
    public int step;
    public Sprite introSprite;
    public Sprite[] sprites;
}
