/*
 * Runs a MIDlet game loop on the display's serial queue: run does one frame, then queues itself
 * again with callSerially until paused or quitting. The first pass allocates an 8-slot frame-time
 * ring, loads level data and calls onLifecycle(2). Later passes time the frame, pass the averaged
 * time to onKeyPressed, and advance the shared Countdown by the latest frame time. The lifecycle
 * callbacks only set flags (resumePending, quitting, forced); run acts on them in its next pass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    protected boolean quitting;
    static GameMidlet instance;
    /**
     * When set, the next frame does not advance the shared Countdown; run clears it after that
     * check.
     */
    static boolean frameSkipped;
    static boolean flush;
    private boolean started;
    private boolean initialized;
    private boolean forced;
    private boolean paused;
    private boolean resumePending;

    private long lastFrameTime; 
    /**
     * Ring of the last 8 raw frame times; frameTimeSum holds the sum of their values capped at
     * 500.
     */
    private int[] frameTimes;    
    private int sampleIndex;    
    private int frameTimeSum;   

    protected GameMidlet() {
        GameMidlet.instance = this;
        GameScreen.setMainMidlet(this);
    }

    @Override
    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetFrameClock();
                GameScreen.initLevelData();
                onLifecycle(2);
                initialized = true;
            }
            if (resumePending) {
                onLifecycle(1);
                GameScreen.flushHeldKeys(1);
                paused = false;
                resumePending = false;
                GameScreen.repaintNow();
            }
            if (!paused && !quitting) {
                GameMidlet gameMidlet = this;
                final long currentTimeMillis = System.currentTimeMillis();
                final int n = (int)(currentTimeMillis - gameMidlet.lastFrameTime);
                gameMidlet.lastFrameTime = currentTimeMillis;
                // rolling sum over the last 8 frame times, each capped at 500 ms
                gameMidlet.frameTimeSum -= Math.min(gameMidlet.frameTimes[gameMidlet.sampleIndex], 500);
                gameMidlet.frameTimeSum += Math.min(n, 500);
                gameMidlet.frameTimes[gameMidlet.sampleIndex] = n;
                // Wraps the index 7 back to 0, as the ring has 8 slots.
                gameMidlet.sampleIndex = (gameMidlet.sampleIndex + 1 & 0x7);
                // Divides by 8 for the average; eight 20 ms frames give 160 >> 3 = 20, while one
                // 2000 ms stall adds only 500.
                int n2 = gameMidlet.frameTimeSum >> 3;
                if (!GameMidlet.frameSkipped) {
                    final Countdown settings = GameScreen.getSharedCountdown();
                    final GameMidlet gameMidlet2 = this;
                    final Countdown settings2 = settings;
                    // sampleIndex has already moved past the slot just written, so step back one,
                    // wrapping -1 to 7.
                    int sampleIndex = gameMidlet2.sampleIndex - 1;
                    if (sampleIndex < 0) {
                        sampleIndex = 7;
                    }
                    final int n3 = gameMidlet2.frameTimes[sampleIndex];
                    final Countdown countdown = settings2;
                    // A limit of 0 means the countdown never expires.
                    if (countdown.running && countdown.limit != 0) {
                        countdown.elapsed += n3;
                        if (countdown.elapsed > countdown.limit) {
                            countdown.status = 1;
                            countdown.running = false;
                            GameMidlet.instance.onLifecycle(5);
                        }
                    }
                }

                GameMidlet.frameSkipped = false;
                GameScreen.dispatchQueuedInput();
                onKeyPressed(n2);
                GameScreen.flushHeldKeys(2);
                GameScreen.repaintNow();
            }
            // Sleeps 20 ms before yielding, which paces the loop.
            Thread.sleep(20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Not queueing again stops the loop; startApp restarts it after a pause.
            if (!quitting && !paused) {
            	Display.getDisplay(this).callSerially(this);
            }
        }
        // A non-forced destroyApp leaves shutdown to this pass; a forced one has already called
        // onLifecycle(3).
        if (quitting && !forced) {
            GameScreen.stopAllSounds();
            GameScreen.stopGeomSound();
            onLifecycle(3);
            notifyDestroyed();
        }
    }

    @Override
    protected void destroyApp(final boolean forced) {
        GameScreen.stopAllSounds();
        GameScreen.stopGeomSound();
        this.forced = forced;
        quitting = true;
        if (forced) {
            onLifecycle(3);
        }
    }

    @Override
    protected void pauseApp() {
        if (!paused) {
            GameScreen.stopMusic();
            GameScreen.stopAllSounds();
            onLifecycle(0);
            GameScreen.flushHeldKeys(0);
            paused = true;
        }
    }

    @Override
    protected void startApp() {
        if (started && paused) {
            // Resets the clock so the time spent paused is not measured as a frame.
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            if (paused) {
            	Display.getDisplay(this).callSerially(this);
            }
        }
        else if (!started) {
            GameScreen.resume(true);
            Display.getDisplay(this).callSerially(this);
            started = true;
        }
    }

    public abstract void renderFrame(final Graphics p0);

    public abstract void onKeyPressed(final int p0);

    public abstract void onKeyEvent(final int p0, final int p1);

    public abstract void onLifecycle(final int p0);

    /**
     * Needs frameTimes allocated, which run does just before calling this.
     */
    public final void resetFrameClock() {
        lastFrameTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; ++i) {
            frameTimes[i] = 0;
        }
        frameTimeSum = 0;
    }

    public void paint(final Graphics graphics) {
    }

    public static boolean openUrl(final String s) {
        boolean b = true;
        try {
        	GameMidlet.instance.platformRequest(s);
            // On success, destroyApp(false) sets quitting so the next run pass shuts down; any
            // exception makes this return false.
            GameMidlet.instance.destroyApp(false);
        }
        catch (Exception ex) {
            b = false;
        }
        return b;
    }
}
