import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the game screens (GameScreen2 and PlayScene): the state request cycle, key bits, the
 * level loader, the saved progress and small shared helpers.
 */
public abstract class GameBase {
    public int currentState;
    /**
     * A value of -1 means no state change is waiting.
     */
    public int pendingState = -1;
    // The last soft-key command id, or -1 when none is waiting.
    public int command = -1;
    // Held direction and fire bits: 1 left, 2 right, 4 up, 8 down, 16 fire.
    public int keyState;
    public boolean softKeysDirty;
    public int frameTime;
    public int elapsedTime;
    public int stateTime;
    public boolean showBackground;
    public LevelData level;
    public int levelWidth;
    public static int cameraX;
    public static int cameraY;
    public static int viewOriginX;
    public static int viewOriginY;
    public static int levelHeight;
    // The level being played: 0..29 in mode 0 (world = level / 10), 0..19 in mode 1.
    public static int currentLevel;
    public static boolean shotFinished;
    // Mode 1 results: stars per challenge, the highest unlocked challenge and the best times (ms).
    public static int[] stars = new int[20];
    public static int unlockedLevels;
    public static int[] bestScores = new int[20];
    // Per block type: the fill colour of solid blocks, chain reaction and whether a charge can be
    // placed on it (mode 1).
    public static int[] blockColors = {0x808080, 0x808080, 0xC08040, 0x8B5A2B, 0x909090, 0xA0C0E0, 0x606060,
            0x404050, 0xFFD700, 0xFFD700, 0xFFD700, 0xFFD700, 0xFF00FF, 0xFFD700, 0xFF2020, 0xFF2020, 0xFF2020,
            0xFF2020, 0xFF2020, 0xFF2020, 0xFF2020, 0xFF2020, 0xFF2020, 0xFF2020, 0x808080, 0x808080, 0xFF8000,
            0xFF8000, 0x808080};
    public static boolean[] chainReactive = new boolean[29];
    /**
     * Every per-type table holds 29 entries, for block types 0..28. Only types 2..7 collide.
     */
    public static boolean[] objectCollidable = {false, false, true, true, true, true, true, true, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false};
    private static Random random = new Random();

    /**
     * Clears input and timers but leaves currentState and pendingState as they are.
     */
    public void init() {
        command = -1;
        keyState = 0;
        frameTime = 0;
        elapsedTime = 0;
        stateTime = 0;
    }

    public int getLevelCount() {
        // One base step: step 0 reads the level.
        return 1;
    }

    public void enterState(int step) {
        if (step == 0) {
            // Levels live in resource file 2: entry n is campaign level n (0..29) and entry 30 + n
            // is challenge n (0..19).
            ByteChunk in = GameScreen.readBlob(131072 + (Assets.mode == 1 ? 30 : 0) + currentLevel);
            LevelData data = new LevelData();
            try {
                // The layout is seven u8 ammo counts, three s16 goals, s16 width and height, two
                // s16 launcher coordinates, a u8 block count, then 7 bytes per block.
                data.basicCount = in.readU8();
                data.drillCount = in.readU8();
                data.heavyCount = in.readU8();
                data.bombCount = in.readU8();
                data.spinCount = in.readU8();
                data.ghostCount = in.readU8();
                data.extraCount = in.readU8();
                data.firstGoal = in.readShort();
                data.secondGoal = in.readShort();
                data.thirdGoal = in.readShort();
                TileLayer layer = new TileLayer();
                layer.width = in.readShort();
                layer.height = in.readShort();
                LauncherData launcher = new LauncherData();
                launcher.position = new int[]{in.readShort(), in.readShort()};
                int count = in.readU8();
                // Object 0 is always the launcher (kind 1). Blocks fill 1..count and keep kind 0.
                layer.objects = new LayerObject[count + 1];
                layer.objects[0] = new LayerObject();
                layer.objects[0].kind = 1;
                layer.objects[0].data = launcher;
                for (int n = 1; n <= count; n++) {
                    BlockData block = new BlockData();
                    block.type = (byte) in.readU8();
                    block.variant = (byte) in.readU8();
                    block.flags = in.readU8();
                    block.position = new int[]{in.readShort(), in.readShort()};
                    layer.objects[n] = new LayerObject();
                    layer.objects[n].data = block;
                }
                data.layers = new LevelLayer[]{new LevelLayer()};
                data.layers[0].content = layer;
            } catch (Exception e) {}
            level = data;
        }
    }

    public void requestState(int state) {
        // Asking for the state already shown changes nothing.
        if (state != currentState) {
            pendingState = state;
        }
    }

    public void clearCommand() {
        command = -1;
    }

    /**
     * Drops only the level. The static progress stays.
     */
    public void releaseResources() {
        level = null;
    }

    public void dispose() {
    }

    public void onLoaded() {
    }

    /**
     * Event types 0 (press) and 1 (release) set and clear the held bits of the mapped keys; type 3
     * (soft key) leaves its id in command.
     */
    public void onKey(int key, int type) {
        // Soft keys never touch keyState.
        if (type == 3) {
            command = key;
            return;
        }
        int bit;
        // 52, 54, 50, 56 and 53 are Canvas.KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8 and KEY_NUM5.
        switch (GameScreen.mapGameAction(key)) {
            case 52:
                bit = 1;
                break;
            case 54:
                bit = 2;
                break;
            case 50:
                bit = 4;
                break;
            case 56:
                bit = 8;
                break;
            case 53:
                bit = 16;
                break;
            default:
                return;
        }
        // Any other event type leaves keyState as it is.
        if (type == 0) {
            keyState |= bit;
        } else if (type == 1) {
            keyState &= ~bit;
        }
    }

    // Draws the ground under levelHeight: its fill behind the blocks, its edge line in front.
    public void drawBackground(Graphics graphics, boolean behind) {
        // Screen row of the ground: the level y minus the camera, moved by the view origin.
        int top = levelHeight - cameraY + viewOriginY;
        if (behind) {
            graphics.setColor(0x3B6203);
            // When top is below the canvas the height is negative, and fillRect draws nothing.
            graphics.fillRect(0, top, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight() - top);
        } else {
            graphics.setColor(0x8FBA03);
            graphics.drawLine(0, top, GameScreen.getCanvasWidth(), top);
        }
    }

    // True when the box (x, y, w, h) meets the one-pixel row (px, py) of width pw.
    public boolean overlaps(int x, int y, int width, int height, int px, int py, int pw) {
        // Edges that only touch do not count, so a box ending exactly at px misses the row.
        return x < px + pw && x + width > px && y < py + 1 && y + height > py;
    }

    /**
     * An id of -1 means no sprite, so nothing is loaded.
     */
    public static Sprite loadSprite(int id, boolean linked) {
        if (id == -1) {
            return null;
        }
        return new Sprite(ImageCache.loadAnimation(id, linked));
    }

    // One sprite holding an animation per id; ids of -1 give null animations.
    public static Sprite loadAnimation(int[] ids, boolean linked) {
        return new Sprite(ImageCache.loadAnimations(ids, linked));
    }

    public static int randomInt(int n) {
        // Returns 0..n-1. n must be positive, or Random throws IllegalArgumentException.
        return random.nextInt(n);
    }

    public static int magnitude(int x, int y) {
        // Works in double so x * x cannot overflow an int. The root is truncated: (3, 4) gives 5
        // and (1, 1) gives 1.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /**
     * Draws a time in ms as "00:000" (seconds, then milliseconds) from its top-left corner. With
     * fixed set, every digit takes the width of "0", so a running time does not jitter.
     */
    public static void drawNumber(Graphics graphics, Font2 font, int value, int x, int y, boolean fixed) {
        // Capped so seconds keep two digits: 123456 ms shows as 99:456.
        int seconds = value / 1000;
        if (seconds > 99) {
            seconds = 99;
        }
        int millis = value % 1000;
        String text = new StringBuffer().append(seconds / 10).append(seconds % 10).append(':').append(millis / 100)
                .append(millis / 10 % 10).append(millis % 10).toString();
        if (!fixed) {
            // 20 is Graphics.TOP | Graphics.LEFT.
            font.drawString(graphics, text, x, y, 20);
            return;
        }
        int digit = font.stringWidth("0");
        for (int n = 0; n < text.length(); n++) {
            String part = text.substring(n, n + 1);
            font.drawString(graphics, part, x, y, 20);
            // The colon at index 2 keeps its own width. Every other character takes the width of
            // "0".
            x += n == 2 ? font.stringWidth(part) : digit;
        }
    }

    // Reads the progress in save's order.
    public static void load(ByteChunk in) throws EOFException {
        // A record shorter than 746 bytes throws EOFException partway, after the earlier fields
        // are already overwritten.
        GameScreen2.highestLevel = in.readInt();
        GameScreen2.completedCount = in.readInt();
        for (int n = 0; n < 30; n++) {
            GameScreen2.bestBonuses[n] = in.readInt();
            GameScreen2.secretLevels[n] = in.readInt();
            GameScreen2.bestScores[n] = in.readInt();
        }
        for (int world = 0; world < 3; world++) {
            for (int n = 0; n < 10; n++) {
                GameScreen2.levelRatings[world][n] = in.readInt();
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                GameScreen2.awardsEarned[row][column] = in.readBoolean();
                GameScreen2.awardsShown[row][column] = in.readBoolean();
                GameScreen2.awardIds[row][column] = in.readInt();
            }
        }
        for (int n = 0; n < 12; n++) {
            GameScreen2.awardFlags[n] = in.readBoolean();
        }
        for (int n = 0; n < 7; n++) {
            GameScreen2.ammoIntroSeen[n] = in.readBoolean();
        }
        for (int n = 0; n < 20; n++) {
            stars[n] = in.readInt();
            bestScores[n] = in.readInt();
        }
        unlockedLevels = in.readInt();
        for (int n = 0; n < 3; n++) {
            SudokuScreen.revealed[n] = in.readBoolean();
        }
    }

    /**
     * Writes 4 bytes per int and 1 per boolean, 746 bytes in all. Any change here must be matched
     * in load, or every later field shifts.
     */
    public static void save(ByteChunk out) {
        out.writeInt(GameScreen2.highestLevel);
        out.writeInt(GameScreen2.completedCount);
        for (int n = 0; n < 30; n++) {
            out.writeInt(GameScreen2.bestBonuses[n]);
            out.writeInt(GameScreen2.secretLevels[n]);
            out.writeInt(GameScreen2.bestScores[n]);
        }
        for (int world = 0; world < 3; world++) {
            for (int n = 0; n < 10; n++) {
                out.writeInt(GameScreen2.levelRatings[world][n]);
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                out.writeBoolean(GameScreen2.awardsEarned[row][column]);
                out.writeBoolean(GameScreen2.awardsShown[row][column]);
                out.writeInt(GameScreen2.awardIds[row][column]);
            }
        }
        for (int n = 0; n < 12; n++) {
            out.writeBoolean(GameScreen2.awardFlags[n]);
        }
        for (int n = 0; n < 7; n++) {
            out.writeBoolean(GameScreen2.ammoIntroSeen[n]);
        }
        for (int n = 0; n < 20; n++) {
            out.writeInt(stars[n]);
            out.writeInt(bestScores[n]);
        }
        out.writeInt(unlockedLevels);
        for (int n = 0; n < 3; n++) {
            out.writeBoolean(SudokuScreen.revealed[n]);
        }
    }

    // Clears all progress. Mode 1 best times start at the largest shown value, as lower is better.
    public static void reset() {
        GameScreen2.highestLevel = 0;
        GameScreen2.completedCount = 0;
        for (int n = 0; n < 30; n++) {
            GameScreen2.bestBonuses[n] = 0;
            GameScreen2.secretLevels[n] = 0;
            GameScreen2.bestScores[n] = 0;
        }
        for (int world = 0; world < 3; world++) {
            for (int n = 0; n < 10; n++) {
                GameScreen2.levelRatings[world][n] = 0;
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                GameScreen2.awardsEarned[row][column] = false;
                GameScreen2.awardsShown[row][column] = false;
                GameScreen2.awardIds[row][column] = 0;
            }
        }
        for (int n = 0; n < 12; n++) {
            GameScreen2.awardFlags[n] = false;
        }
        for (int n = 0; n < 7; n++) {
            GameScreen2.ammoIntroSeen[n] = false;
        }
        for (int n = 0; n < 20; n++) {
            stars[n] = 0;
            bestScores[n] = 99999;
        }
        unlockedLevels = 0;
        for (int n = 0; n < 3; n++) {
            SudokuScreen.revealed[n] = false;
        }
    }

    public abstract int updateFrame(int dt);

    public abstract void render(Graphics graphics);

    public abstract void startGame();

    public abstract void onHide();

    public abstract int moveProjectile(int dx, int dy);
}
