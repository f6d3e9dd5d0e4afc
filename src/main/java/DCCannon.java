/*
 * Loads the game's resources in six steps, one per call to onKeyPressed, while renderFrame draws a
 * progress bar, and then passes updates, painting, pointer input and lifecycle events to the
 * current NavigationEngine scene. The bar's first half tracks the loading steps. Its second half
 * tracks the scene's reported progress until sceneProgress becomes -1. The three Font2 labels
 * built in step 1 are shared with MenuView, GameScreen and the main scene's Assets. Soft keys are
 * read from a packed table and read again when the language changes.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCCannon extends GameMidlet {


	/**
	 * Built in loading step 3 and made the next scene once every step has run; setLanguage
	 * restarts it.
	 */
	private NavigationEngine mainScene;
    /**
     * The scene that gets updates, paints and input; it is swapped for nextScene only at the top
     * of an update, so a change takes effect on the following call.
     */
    private NavigationEngine currentScene;
    private NavigationEngine nextScene;
    private boolean loaded;
    /**
     * True only between the first update and the end of step 5; while it is set, renderFrame draws
     * the bar and pointer and lifecycle events are ignored.
     */
    private boolean loading;
    private int stepCount;
    private int step;
    /**
     * Starts at 0 and follows the scene's getProgress until that returns -1; after that it stays
     * -1, and the scene is painted instead of the bar.
     */
    private int sceneProgress;
    private boolean resourcesLoaded;
    private Font2 firstLabel;
    private Font2 secondLabel;
    private Font2 thirdLabel;
    /**
     * Computed on the first drawBar call and kept for every later call.
     */
    private static int barTop;
    private static int barHeight;

    public final void onKeyPressed(int elapsed) {
        if (!this.loaded) {
            // The first call only arms loading and returns, so the bar is shown at 0 percent
            // before step 0 does any work.
            if (!this.loading) {
                // Matches the six cases 0 to 5 below, and is the divisor that turns step into the
                // first half of the bar.
                this.stepCount = 6;
                this.step = 0;
                this.loading = true;
                return;
            }
            // one loading step per update
            if (this.step < this.stepCount) {
            	switch(this.step)
            	{
            	case 0: 
                    ImageCache.loadPalettes();
					break;
            	case 1: 
                    try {
                        Font firstFont = null;
                        Font secondFont = null;
                        Font thirdFont = null;
                        // A frame that fails to load gives a null frame, and that label then falls
                        // back to a built-in MIDP font. Face 32 is monospace, style 0 is plain,
                        // style 1 is bold, size 8 is small and size 0 is medium.
                        SpriteFrame firstFrame = ImageCache.loadFrame(65551);
                        SpriteFrame secondFrame = ImageCache.loadFrame(65550);
                        SpriteFrame thirdFrame = ImageCache.loadFrame(65549);
                        if (firstFrame == null) {
                            firstFont = Font.getFont(32, 0, 8);
                        }
                        if (secondFrame == null) {
                            secondFont = Font.getFont(32, 1, 8);
                        }
                        if (thirdFrame == null) {
                            thirdFont = Font.getFont(32, 1, 0);
                        }
                        this.firstLabel = new Font2(firstFrame, firstFrame != null ? GameScreen.readBlob(65539) : null, firstFont, 0, -1);
                        this.secondLabel = new Font2(secondFrame, secondFrame != null ? GameScreen.readBlob(65538) : null, secondFont, 16777215, 0);
                        this.thirdLabel = new Font2(thirdFrame, thirdFrame != null ? GameScreen.readBlob(65537) : null, thirdFont, 0xFFFF00, 0);
                        MenuView.setFonts(this.thirdLabel, this.firstLabel, this.secondLabel);
                        GameScreen.setTextRenderer(this.secondLabel);
                        break;
                    } catch (IOException e) {
                        break;
                    }
                case 2: MenuView.initScrollSprites(new Sprite(new int[]{65557, 65559, 65558}), new Sprite(new int[]{65560, 65562, 65561}));
                        MenuView.initHorizontalArrows(new Sprite(new int[]{65563, 65564}), new Sprite(new int[]{65565, 65566}));
        		    break;
            	case 3: 
                    // Needs the three labels from step 1, so it must come after that step.
                    this.mainScene = new NavigationEngine(65536, new Assets(this, this.thirdLabel, this.firstLabel, this.secondLabel));
        		    break;
            	case 4: 
                    this.loadSoftKeys();
        		    break;
            	case 5: 
                    // The queue count is read again on each pass, so the bound can change as
                    // processQueue runs.
                    for (int a1 = 0; a1 < ImageCache.getQueueCount(); ++a1) {
                        ImageCache.processQueue();
                    }
        		    break;
            	default:
            		break;
            	}
                ++this.step;
                return;
            }
            // Reached on the call after the last step, so the main scene first updates one call
            // later.
            this.loaded = true;
            this.loading = false;
            this.nextScene = this.mainScene;
            // Resets the frame clock here, so the long loading steps are not counted as elapsed
            // time in the scene's first update.
            this.resetFrameClock();
            return;
        }
        if (this.nextScene != this.currentScene) {
            this.currentScene = this.nextScene;
        }
        if (this.currentScene != null) {
            this.currentScene.update(elapsed);
            if (this.sceneProgress != -1) {
                this.sceneProgress = this.currentScene.getProgress();
            }
        }
    }

    /**
     * Registers one soft key per record of the soft-key table. The resourcesLoaded flag makes
     * repeat calls no-ops until setLanguage clears it.
     */
    private void loadSoftKeys() {
        if (this.resourcesLoaded) {
            return;
        }
        ByteChunk byteLoad = GameScreen.readBlob(852063);
        int offset = 0;
        int end = byteLoad.size();
        try {
            // each record is 11 bytes long
            while (offset < end) {
                // Record layout: 1 byte id, 4 byte text id, 1 byte library flag, 4 byte resource
                // id and 1 byte type, which gives 1+4+1+4+1 = 11.
                int id = byteLoad.readByte();
                int textId = byteLoad.readInt();
                boolean useLibrary = byteLoad.readByte() == 1;
                int resourceId = byteLoad.readInt();
                int type = byteLoad.readByte();
                offset += 11;
                SpriteFrame lookup = null;
                // A resource id of -1 means no image, and the soft key is registered with a null
                // image.
                if (resourceId != -1) {
                    // With the flag set the frame comes through ImageCache; otherwise a
                    // SpriteFrame is built directly from the id.
                    if (useLibrary) {
                        lookup = ImageCache.loadFrame(resourceId);
                    } else {
                        lookup = new SpriteFrame(resourceId);
                    }
                }
                Image image = null;
                if (lookup != null) {
                    image = lookup.image;
                }
                GameScreen.setLabel(id, textId, image, type);
            }
        }
        catch (EOFException e) {
            // end of data
        }
        this.resourcesLoaded = true;
    }

    public final void paint(Graphics graphics) {
        if (this.currentScene != null) {
            this.currentScene.paint(graphics);
        }
    }

    public final void renderFrame(Graphics graphics) {
        GameScreen.getCache().setGraphics(graphics);
        if (this.loading) {
            // Loading covers 0 to 50 percent; for example, step 3 of 6 gives 3*50/6 = 25.
            DCCannon.drawBar(this.step * 50 / this.stepCount);
            return;
        }
        if (this.currentScene != null) {
            if (this.sceneProgress != -1) {
                // Scene progress is halved into the upper half; for example, a progress of 60
                // draws 50 + 30 = 80 percent.
                DCCannon.drawBar(50 + (this.sceneProgress >> 1));
                return;
            }
            this.currentScene.paintCurrent(graphics);
        }
    }

    public final void onKeyEvent(int x, int y) {
        if (this.loading) {
            return;
        }
        if (this.currentScene != null) {
            this.currentScene.onPointer(x, y);
        }
    }

    public final void onLifecycle(int event) {
        GameScreen.getCanvasWidth();
        GameScreen.getCanvasHeight();
        if (this.loading) {
            return;
        }
        if (this.currentScene != null) {
            // Event 1 pauses the scene and event 5 releases its view; other events are ignored.
            if (event == 1) {
                this.currentScene.pause();
            } else if (event == 5) {
                this.currentScene.releaseView();
            }
        }
    }

    /**
     * Changing language forces the soft-key table to be read again, even if it was already loaded.
     */
    public final void setLanguage(int language) {
        if (this.loaded) {
            // Only once loading has finished, because before that mainScene may still be null.
            this.mainScene.start();
        }
        GameScreen.setLanguage(language);
        // Cleared after GameScreen.setLanguage, so the table is read again after the switch.
        this.resourcesLoaded = false;
        this.loadSoftKeys();
    }

    public static void drawBar(int percent) {
        ResourceCache resourceCache = GameScreen.getCache();
        resourceCache.setSize(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        resourceCache.setColor(0xFFFFFF);
        resourceCache.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        if (DCCannon.barHeight == 0) {
            // Scales the bar height with the canvas, 8 pixels per 208 of height with a minimum of
            // 5. The shift binds after the subtraction, so a 208-pixel canvas gives height 8 and
            // top (208-8)/2 = 100.
            DCCannon.barHeight = (GameScreen.getCanvasHeight() << 3) / 208;
            if (DCCannon.barHeight < 5) {
                DCCannon.barHeight = 5;
            }
            DCCannon.barTop = GameScreen.getCanvasHeight() - DCCannon.barHeight >> 1;
        }
        // The bar is half the canvas width and is centred. On a 176-pixel canvas it is 88 wide and
        // starts at x = 44.
        int i = GameScreen.getCanvasWidth() * 88 / 176;
        int width = GameScreen.getCanvasWidth() - i >> 1;
        int height = DCCannon.barHeight;
        int y = DCCannon.barTop;
        // The inner fill is inset 2 pixels on each side; for example, 50 percent of an 88-wide bar
        // fills (88-4)*50/100 = 42 pixels.
        int progressWidth = (i - 4) * percent / 100;
        resourceCache.setColor(0);
        resourceCache.drawRect(width, y, i - 1, height - 1);
        resourceCache.fillRect(width + 2, y + 2, progressWidth, height - 4);
    }
}
