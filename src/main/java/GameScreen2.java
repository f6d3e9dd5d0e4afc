/*
 * Runs one level of a launcher game in which shots fired from a launcher knock over, break and
 * slide stacked blocks. It is a state machine on top of GameBase. enterState step 0 loads the
 * sprites that the level's blocks use, and applyPendingState state 0 then calls loadLevel, which
 * reads those sprites' frame sizes, so the load must run first. Each call to updateFrame applies a
 * queued state or a command, then advances at least 20 ms of play per state. tick moves the
 * camera, moves the projectile through Vehicle, and runs block physics in 8 ms steps. render draws
 * the view, blocks, projectile and state panels, and most progress lives in static fields that
 * other classes read and Assets.saveGame stores.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameBase {
    /**
     * Ids of awards that were earned but not yet shown, filled in state 9; render shows the last
     * live slot in state 11, and onKey sets slots to -1 once the queue empties.
     */
    public int[] unlockedAwardIds;
    /**
     * Index into the twelve-entry tutorial string table used in state 4; loadLevel picks a
     * starting step for each level, and state 4 advances it when tutorialNext is set.
     */
    public static int tutorialStep;
    public static boolean tutorialVisible;
    /**
     * This class only ever clears this flag; while it is true during aiming, state 4 moves
     * tutorialStep on by one.
     */
    public static boolean tutorialNext;
    /**
     * Set the first time the secret confirm dialog is shown; this class never clears it again.
     */
    public static boolean secretHintShown;
    private String[] tutorialLines;
    public static String[] textLines;
    /**
     * Eight slots indexed by ammoType. Slots 0 to 6 are loaded only when the level grants that
     * ammo; slot 7 is the sprite used for the secret run.
     */
    public static Sprite[] ammoSprites;
    private Sprite gridCell;
    private Sprite boostSprite;
    private Sprite spinSprite;
    private Sprite boostHintSprite;
    private static Sprite[] awardIcons;
    public Sprite menuSprite = null;
    public Sprite backdropSprite = null;
    public Sprite[] indicatorSprites;
    private static Sprite[] itemIcons;
    public Sprite moneyIcon;
    private Sprite livesIcon;
    public static Sprite playerCar = null;
    public static Sprite trackSprite = null;
    private Sprite timerSprite = null;
    public Sprite[][] objectSprites = null;
    private Sprite flameSprite = null;
    private Sprite[][] rotatedSprites = null;
    /**
     * Components of the vector between anchor rects 1 and 0 of trackSprite, recomputed on each
     * aiming frame.
     */
    private double deltaX;
    private double deltaY;
    /**
     * Launcher angle in radians, from atan(deltaY / deltaX). It picks the launch speed band in
     * onKey, and at 81 degrees or more it ends the shot on ground contact and blocks spins.
     */
    private double heading;
    /**
     * Projectile position in the same shifted form as Vehicle.player (pixels << 15), copied from
     * Vehicle after each motion update.
     */
    private int shotX;
    private int shotY;
    /**
     * Size of the projectile's collision box in pixels; loadLevel sets both to 14.
     */
    private int cellWidth;
    private int cellHeight;
    public static int targetCount = 0;
    public static int targetsHit = 0;
    public static int hitStreak = 1;
    public static int bonusesCollected = 0;
    public static int bonusCount = 0;
    /**
     * Two 100-point trail buffers. The current shot writes to trailIndex, and the previous shot's
     * path stays in the other buffer so both can be drawn.
     */
    private int[][] trailX = new int[2][100];
    private int[][] trailY = new int[2][100];
    private int trailLength;
    private int prevTrailLength;
    private int trailIndex;
    private int prevTrailIndex;
    /**
     * runTime is accumulated each frame, and frameCounter is only masked here.
     */
    private int runTime;
    private int frameCounter;
    public static int launcherX = 0;
    public static int launcherY = 0;
    int cameraTargetX = 0;
    int cameraTargetY = 0;
    public static int score;
    public static boolean secretFound;
    /**
     * Counts shots fired in this level; loadLevel resets it to 0.
     */
    private static int shotsFired = 0;
    public static int levelFirstGoal;
    public static int levelSecondGoal;
    public static int levelThirdGoal;
    /**
     * Shots remaining, summed by loadLevel over all eight ammoCounts slots and lowered by one per
     * launch.
     */
    public static int shotsLeft;
    private static int totalShots;
    /**
     * Remaining shots per ammo type. loadLevel overwrites slots 0 to 6 from the level data and
     * leaves slot 7 as it is.
     */
    public static int[] ammoCounts = {5, 0, 0, 2, 2, 2, 2, 0};
    /**
     * Seven flags indexed by ammo type; while one is false, the tutorial for that type can open
     * its intro dialog.
     */
    public static boolean[] ammoIntroSeen = new boolean[7];
    /**
     * Animation loop for ammo 7: 0 while the player steers up or down, 1 after it touches the
     * floor.
     */
    private int gliderFrame;
    /**
     * Selected ammo: 0 to 6 are chosen by the player while aiming, and 7 is set only for the
     * secret run.
     */
    public static int ammoType = 0;
    private static boolean ammoSwitched;
    private boolean splashShown;
    /**
     * spinCharges is how many spins the current shot may still start (one for ammo 4). spinAngle
     * advances while spinning and is kept shifted left by 15.
     */
    private int spinCharges = 0;
    private int spinAngle = 0;
    /**
     * boostUsed records the key press in the boost window, boostApplied makes tick add the speed
     * only once, and spinRelease asks tick to end a spin.
     */
    private static boolean boostUsed;
    private static boolean boostApplied;
    private static boolean spinRelease;
    /**
     * While above zero, block physics pauses and icon 1 gets the freeze overlay; tick counts it
     * down.
     */
    protected static int freezeTimer;
    /**
     * Cycles from 0 to 3500 ms while physics runs; type 45 blocks are drawn only while it is above
     * 3000.
     */
    protected static int blinkTimer;
    private static int secretsFound = 0;
    private static double flightAngle;
    /**
     * Time spent after a hit while the projectile is left of every block with no spin left; after
     * 1000 ms tick switches Vehicle to mode 3.
     */
    private int idleTime = 0;
    /**
     * True after the current shot's first contact. It limits some impact effects to the first hit
     * and lets idleTime start counting.
     */
    private boolean hasHit;
    private int angleDegrees = 0;
    public static boolean levelCleared = false;
    public static int completedCount = 0;
    public static int highestLevel = 0;
    /**
     * Award grids of four rows by three cells. awardsEarned is set by checkAwards, awardsShown
     * marks cells already queued, and awardIds holds the award number that drawAward takes for
     * each cell.
     */
    public static boolean[][] awardsEarned = new boolean[4][3];
    public static boolean[][] awardsShown = new boolean[4][3];
    private static int awardMilestones = 0;
    public static int[][] awardIds = new int[4][3];
    /**
     * Zero-based count of completion milestones, raised on every tenth completed level.
     */
    public static int milestoneIndex = 0;
    public static boolean milestoneReached = false;
    public static boolean[] awardFlags = new boolean[12];
    public static boolean continueRequested;
    public static boolean retryRequested;
    /**
     * Award number previewed by the cheat key 0, moved up to 8 on level 0 only.
     */
    private static int debugAwardIndex = -1;
    /**
     * Selects the camera behaviour in updateCamera (0 to 6); applyPendingState, moveProjectile,
     * explode and onKey switch it.
     */
    public static int cameraMode;
    private int shakeTime;
    /**
     * Leftmost and rightmost block x, from loadLevel. Recomputed for state 5; flight uses them to
     * decide when a shot has gone past the blocks.
     */
    public int minBlockX;
    public int maxBlockX;
    /**
     * Twenty pixels above the highest block top; the ammo 7 projectile can't rise above it.
     */
    private int ceilingY;
    public static int blockCount;
    /**
     * Row capacity of blocks and fallSpeed, set to 100 in the static block before any instance
     * exists.
     */
    private static int maxBlocks;
    // Columns: 0 x, 1 y, 2 type, 3 variant, 4 flags, 6 width, 7 height, 8 state, 9 damage.
    public static int[][] blocks;
    /**
     * Bit layout of column 4: bit 0 marks rotated art, bits 1 to 3 hold an icon number plus one
     * (mask 14, shift 1), and bit 7 asks for a plain filled rectangle.
     */
    private static int iconShift;
    private static int rotatedFlag;
    private static int iconMask;
    private static int solidColorFlag;
    // Icons drawn over blocks whose flags carry an icon number, and the overlay shown on icon 1
    // while the freeze runs.
    private static Sprite[] blockIcons;
    private static Sprite freezeIcon;
    /**
     * Block physics phase. 0 runs every step, 2 means something broke this step (the next step
     * runs and resets it to 0), and 1 means settled, so stepBlocks then runs only during flight
     * states 3 and 9.
     */
    public static int physicsState;
    /**
     * Settled passes counted toward physicsState 1; it resets only when it triggers.
     */
    private static int settleCount;
    private int[] fallSpeed = new int[GameScreen2.maxBlocks];
    /**
     * Identity palette of 32 entries built by initPalette.
     */
    private int[] paletteIndices;
    /**
     * Up to three bolts of five points each, rebuilt by updateBolts from boltSource to the other
     * members of its chain group; a boltSource of -1 turns bolts off.
     */
    private static int[][] boltX;
    private static int[][] boltY;
    private static int boltCount;
    private static int boltTimer;
    private static int[] boltStartX;
    private static int[] boltStartY;
    private static int[] boltEndX;
    private static int[] boltEndY;
    private static int boltSource;
    // Blocks linked by bolts, one row of block indices per group.
    private static int[][] chainGroups;
    private float sinHeading;
    private float cosHeading;
    private float headingAngle;
    /**
     * Shot count last drawn beside the ammo indicator.
     */
    private int ammoShown = 0;
    /**
     * Makes the launcher effect in state 4 spawn only once per level; loadLevel clears it.
     */
    private static boolean launchEffectShown;
    /**
     * Two sprites used as one debris particle each; their state field is an age in ms, and they
     * move and draw only while it is below 800.
     */
    private static Sprite debrisA;
    private static Sprite debrisB;
    /**
     * Per-level records for 30 levels: the best bonus count, 1 if a secret was found, and the best
     * score. levelRatings is indexed by SudokuScreen.levelGroup and level % 10.
     */
    public static int[] bestBonuses;
    public static int[] secretLevels;
    public static int[] bestScores;
    public static int[][] levelRatings;
    /**
     * Rating from 1 to 5 worked out in state 9. It picks the tab image on the results panel.
     */
    private static int rating;
    /**
     * Canvas size read once, when the instance is built.
     */
    int screenWidth = GameScreen.getCanvasWidth();
    int screenHeight = GameScreen.getCanvasHeight();
    public static Sprite ratingSprite;
    private int[] tutorialKeyIds = null;
    private int[] tutorialHintIds = null;
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Keeps onKey from firing while an ammo intro for the current tutorial step is waiting.
     */
    public static boolean tutorialPending;
    /**
     * Ammo type whose intro the current tutorial step presents, set in state 2.
     */
    public static int tutorialAmmo;
    /**
     * Number of awards earned but not yet dismissed. checkAwards raises it and each dismissal in
     * state 11 lowers it.
     */
    public static int pendingAwards;
    /**
     * Copy of pendingAwards taken when the award queue is built and on each award frame.
     */
    int awardsToShow = 0;
    // Set when the campaign is entered from the main menu (Assets).
    public static boolean showAward;
    public static int coins;

    static {
        boolean[] flags = {true, true, true, true, false, false, false, false};
        maxBlocks = 100;
        iconShift = 1;
        rotatedFlag = 1;
        iconMask = 14;
        solidColorFlag = 128;
        settleCount = 0;
        debrisA = null;
        debrisB = null;
        // One entry per level, 30 levels.
        bestBonuses = new int[30];
        secretLevels = new int[30];
        bestScores = new int[30];
        // Three level groups of ten ratings.
        levelRatings = new int[3][10];
        displayWidth = GameScreen.getCanvasWidth();
        displayHeight = GameScreen.getCanvasHeight();
        pendingAwards = 0;
    }

    public GameScreen2() {
        // No state is current until applyPendingState installs the queued state 3 on the first
        // updateFrame.
        currentState = -1;
        requestState(3);
        init();
        Assets.initTables();
    }

    public final int getLevelCount() {
        // Three extra loading steps plus fifteen ViewRenderer steps follow the base class steps.
        // enterState loads sprites at step 0 and calls ViewRenderer.init for steps 1 to 15.
        return super.getLevelCount() + 3 + 15;
    }

    public void enterState(int step) {
        // Steps below the base class count are passed up; step 0 also runs this class's sprite
        // load below.
        if (step < super.getLevelCount()) {
            super.enterState(step);
        }
        if (step == 0) {
            Vehicle.initTables();
            loadSprite(65863, true);
            menuSprite = loadSprite(65799, true);
            backdropSprite = loadSprite(65896, true);
            timerSprite = loadSprite(65888, true);
            indicatorSprites = null;
            moneyIcon = null;
            // One frame list per ammo type; the row index equals ammoType, and each whole row
            // becomes one animation.
            int[][] ammoFrames = {{65747, 65598, 65598, 65748, 65746, 65746, -1, -1, -1, 65755, 65750},
                    {65695, 65601, 65601, 65609, 65607, 65607, -1, -1, -1, 65606, 65612},
                    {65721, 65720, 65720, 65745, 65745, 65630, -1, -1, -1, 65632, 65631},
                    {65722, 65599, 65599, 65610, 65610, 65610, -1, -1, -1, 65613, 65611},
                    {65768, 65769, 65769, 65771, 65764, 65771, 65833, -1, -1, 65765, 65767},
                    {65751, 65753, 65753, 65743, 65743, 65743, -1, -1, -1, 65752, 65742},
                    {65762, 65759, 65759, 65756, 65761, 65761, -1, -1, -1, 65758, 65763},
                    {65770, 65779, -1, -1, -1, -1, -1, -1, -1, -1, 65779}};
            // Icons indexed by award number, drawn by drawAward.
            int[] awardFrames = {65849, 65854, 65851, 65848, 65843, 65846, 65853, 65850, 65856, 65845, 65844,
                    65847, 65860};
            awardIcons = new Sprite[awardFrames.length];
            for (int n = 0; n < awardFrames.length; n++) {
                awardIcons[n] = GameBase.loadSprite(awardFrames[n], true);
            }
            ammoSprites = new Sprite[ammoFrames.length];
            // Only ammo the level grants gets an animation, so other slots stay null. An exception
            // skips the remaining loads, including slot 7.
            try {
                if (this.level.basicCount != 0) {
                    ammoSprites[0] = loadAnimation(ammoFrames[0], true);
                }
                if (this.level.drillCount != 0) {
                    ammoSprites[1] = loadAnimation(ammoFrames[1], true);
                }
                if (this.level.heavyCount != 0) {
                    ammoSprites[2] = loadAnimation(ammoFrames[2], true);
                }
                if (this.level.bombCount != 0) {
                    ammoSprites[3] = loadAnimation(ammoFrames[3], true);
                }
                if (this.level.spinCount != 0) {
                    ammoSprites[4] = loadAnimation(ammoFrames[4], true);
                }
                if (this.level.ghostCount != 0) {
                    ammoSprites[5] = loadAnimation(ammoFrames[5], true);
                }
                if (this.level.extraCount != 0) {
                    ammoSprites[6] = loadAnimation(ammoFrames[6], true);
                }
                ammoSprites[7] = loadAnimation(ammoFrames[7], false);
            } catch (Exception e) {}
            gridCell = loadAnimation(new int[]{65719}, true);
            boostSprite = loadAnimation(new int[]{65840, 65841}, true);
            boostHintSprite = loadAnimation(new int[]{65857}, true);
            spinSprite = loadAnimation(new int[]{65878}, true);
            flameSprite = loadAnimation(new int[]{65907}, true);
            int[] itemFrames = {65788, 65626, 65741, 65726, 65766, 65749, 65760, 65863};
            itemIcons = new Sprite[itemFrames.length];
            for (int n = 0; n < itemIcons.length; n++) {
                itemIcons[n] = loadSprite(itemFrames[n], true);
            }
            // One indicator per ammo type, each set to loop forever.
            int[] indicatorFrames = {65780, 65627, 65628, 65629, 65783, 65782, 65781, 65780};
            indicatorSprites = new Sprite[indicatorFrames.length];
            for (int n = 0; n < indicatorSprites.length; n++) {
                indicatorSprites[n] = loadSprite(indicatorFrames[n], true);
                indicatorSprites[n].setLoop(0, 1, true);
            }
            livesIcon = loadSprite(65881, false);
            moneyIcon = loadSprite(65716, false);
            loadSprite(-1, false);
            loadSprite(-1, false);
            // Rotated art for block types 0 to 7, indexed by type then variant, used when a
            // block's flags equal 64.
            int[][] rotatedFrames = {{-1}, {-1}, {-1, 65622, 65619, 65625, 65616, -1, 65696},
                    {-1, 65654, 65653, 65657, 65652, -1, 65701}, {-1, 65661, 65642, 65639, 65656, -1, 65698},
                    {-1, 65670, 65665, 65664, 65663, -1, 65700}, {-1, 65684, 65677, 65683, 65675, -1, 65697},
                    {-1, 65681, 65678, 65679, 65682, -1, 65699}};
            // Art indexed by block type then variant. Rows from type 8 onward hold a single frame,
            // so those types use variant 0 only.
            int[][] objectFrames = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
                    {65623, 65615, 65618, 65617, 65624, 65620, 65621},
                    {65641, 65644, 65643, 65646, 65649, 65658, 65647},
                    {65645, 65651, 65655, 65650, 65648, 65640, 65659},
                    {65667, 65669, 65672, 65671, 65666, 65662, 65668},
                    {65693, 65692, 65688, 65676, 65680, 65687, 65694},
                    {65674, 65691, 65686, 65673, 65690, 65689, 65685}, {65731}, {65738}, {65859}, {65862}, {65863},
                    {65736}, {65775}, {65778}, {65777}, {65773}, {65776}, {65772}, {65714}, {65715}, {65713}, {65597},
                    {-1}, {-1}, {65633}, {65635}, {-1}};
            // Both arrays match the shape of their frame tables and are filled lazily below.
            objectSprites = new Sprite[objectFrames.length][];
            rotatedSprites = new Sprite[8][];
            for (int n = 0; n < objectSprites.length; n++) {
                objectSprites[n] = new Sprite[objectFrames[n].length];
            }
            for (int n = 0; n < rotatedSprites.length; n++) {
                rotatedSprites[n] = new Sprite[rotatedFrames[n].length];
            }
            // Visits every layer and object from last to first and loads only sprites that some
            // block uses, so types missing from the level keep null sprites. levelWidth and
            // levelHeight end with layer 0's size.
            try {
                LevelLayer[] layers = this.level.layers;
                for (int n = layers.length - 1; n >= 0; n--) {
                    TileLayer layer = (TileLayer) layers[n].content;
                    LayerObject[] objects = layer.objects;
                    levelHeight = layer.height;
                    levelWidth = layer.width;
                    for (int obj = objects.length - 1; obj >= 0; obj--) {
                        switch (objects[obj].kind) {
                            case 0:
                                {
                                    BlockData block = (BlockData) objects[obj].data;
                                    byte type = block.type;
                                    byte variant = block.variant;
                                    // Flags 64 on a type 0 to 7 block selects its rotated art.
                                    if (block.flags == 64 && type <= 7) {
                                        if (rotatedSprites[type][variant] == null) {
                                            rotatedSprites[type][variant] = loadSprite(rotatedFrames[type][variant], false);
                                        }
                                        break;
                                    }
                                    if (objectSprites[type][variant] == null) {
                                        objectSprites[type][variant] = loadSprite(objectFrames[type][variant], true);
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    // A launcher object sets launcherX and launcherY; with several
                                    // launchers, the last one visited (the first in list order)
                                    // wins.
                                    LauncherData launcher = (LauncherData) objects[obj].data;
                                    playerCar = loadSprite(65596, true);
                                    launcherX = launcher.position[0];
                                    launcherY = launcher.position[1];
                                    trackSprite = loadSprite(65600, true);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {}
            // Debris loads outside the try block, because updateDebris and drawDebris read these
            // sprites on every frame without a null check.
            debrisA = loadSprite(65717, false);
            debrisB = loadSprite(65784, false);
            // Returns so that step 0 doesn't also reach ViewRenderer.init.
            onLoaded();
            return;
        }
        if (step > 0 && step <= 15) {
            ViewRenderer.init();
        }
    }

    /**
     * Drops this screen's sprite and table references, including statics such as blocks and the
     * debris sprites. enterState step 0 and loadLevel must run again before updateFrame or render.
     */
    public void releaseResources() {
        GameScreen.setLabel(1, 2, null, 0);
        super.releaseResources();
        dispose();
        objectSprites = null;
        blocks = null;
        debrisA = null;
        debrisB = null;
        paletteIndices = null;
        ammoSprites = null;
        gridCell = null;
        boostSprite = null;
        spinSprite = null;
        boostHintSprite = null;
        awardIcons = null;
        menuSprite = null;
        backdropSprite = null;
        indicatorSprites = null;
        itemIcons = null;
        moneyIcon = null;
        livesIcon = null;
        playerCar = null;
        trackSprite = null;
        timerSprite = null;
        objectSprites = null;
    }

    /**
     * Rebuilds soft keys for the current state: state 2 shows none, and state 11 shares one label
     * with state 6. It is called from applyPendingState and whenever softKeysDirty is set.
     */
    protected void updateSoftKeys() {
        GameScreen.clearSoftKeys();
        switch (currentState) {
            case 2:
                return;
            case 3:
            case 4:
                GameScreen.setLabel(1, -2, null, 0);
                GameScreen.setSoftKey(1, 0);
                GameScreen.setSoftKey(9, 3);
                return;
            case 5:
                GameScreen.setSoftKey(9, 3);
                return;
            case 6:
                GameScreen.setLabel(1, 2, null, 0);
                GameScreen.setSoftKey(1, 1);
                GameScreen.setLabel(23, 70, null, 2);
                GameScreen.setSoftKey(23, 3);
                return;
            case 8:
                GameScreen.setLabel(23, 70, null, 2);
                GameScreen.setSoftKey(23, 1);
                GameScreen.setLabel(4, 5, null, 2);
                GameScreen.setSoftKey(4, 3);
                return;
            case 11:
                GameScreen.setLabel(1, 2, null, 0);
                GameScreen.setSoftKey(1, 1);
                break;
            default:
                break;
        }
    }

    // Returns the index of the block touching the given side of the projectile, or -1.
    private int findBlockAt(int offsetX, int offsetY, int side) {
        // Positions are stored shifted left by 15. The probe is a thin strip on one side of the
        // cellWidth by cellHeight box: 0 to 2 are thirds below it, 3 is the full bottom, 4 and 5
        // are one-pixel corners below, 6 and 7 are full-height sides, 8 to 10 are thirds above,
        // and 11 is the full top. With width 14, third is 4, so side 2 probes x+10 to x+13.
        int x = (Vehicle.player.x >> 15) + offsetX;
        int y = (Vehicle.player.y >> 15) + offsetY;
        int probeWidth = 1;
        int probeHeight = 1;
        int width = cellWidth;
        int height = cellHeight;
        int third = width / 3;
        switch (side) {
            case 0:
                y += height;
                probeWidth = third;
                break;
            case 1:
                x += third;
                y += height;
                probeWidth = third;
                break;
            case 2:
                x += width - third;
                y += height;
                probeWidth = third;
                break;
            case 3:
                y += height;
                probeWidth = width;
                break;
            case 4:
                x--;
                y += height;
                break;
            case 5:
                x += width;
                y += height;
                break;
            case 6:
                x--;
                probeHeight = height;
                break;
            case 7:
                x += width;
                probeHeight = height;
                break;
            case 8:
                x += third;
                probeWidth = third;
                y--;
                break;
            case 9:
                probeWidth = third;
                y--;
                break;
            case 10:
                x += width - third;
                probeWidth = third;
                y--;
                break;
            case 11:
                probeWidth = width;
                y--;
                break;
            default:
                break;
        }
        // Scans from the highest index down and returns the first overlap, so a later-loaded block
        // wins; blocks in state 6 are gone and skipped. Edges that only touch don't count.
        for (int n = blockCount - 1; n >= 0; n--) {
            if (blocks[n][8] != 6) {
                int top = blocks[n][1];
                int blockHeight = blocks[n][7];
                if (top < y + probeHeight && top + blockHeight > y) {
                    int left = blocks[n][0];
                    int blockWidth = blocks[n][6];
                    if (left < x + probeWidth && left + blockWidth > x) {
                        return n;
                    }
                }
            }
        }
        return -1;
    }

    // Moves the projectile by a fixed-point delta, stopping at the first contact; returns 1 on collision.
    public final int moveProjectile(int dx, int dy) {
        Vehicle.moveX = dx;
        Vehicle.moveY = dy;
        // Splits the move into pixel steps along the longer axis. For example, 6 pixels across and
        // 3 down gives max 6 and probes at (1,0), (2,1) and so on to (6,3). A sub-pixel move
        // forces max to 1, so the current spot is still probed once.
        int startX = Vehicle.player.x >> 15;
        int startY = Vehicle.player.y >> 15;
        int stepsX = (Vehicle.player.x + dx >> 15) - startX;
        int stepsY = (Vehicle.player.y + dy >> 15) - startY;
        int max;
        if ((max = Math.max(Math.abs(stepsX), Math.abs(stepsY))) == 0) {
            max = 1;
        }
        int step = 1;
        int hit;
        while (true) {
            if (step > max) {
                hit = -1;
                break;
            }
            int px = stepsX * step / max;
            int py = stepsY * step / max;
            int below;
            // At each step it checks below, then right, then left, then above, and the first hit
            // wins. The move is cut back to step - 1, so a hit at step 1 gives zero movement and
            // the projectile stops just short of the block.
            if ((below = findBlockAt(px, py, 3)) != -1) {
                Vehicle.impactY = -256;
                Vehicle.moveX = stepsX * (step - 1) / max << 15;
                Vehicle.moveY = stepsY * (step - 1) / max << 15;
                hit = below;
                break;
            }
            int right;
            if ((right = findBlockAt(px, py, 7)) != -1) {
                // A side hit starts the block sliding away from the projectile, right for state 3
                // and left for state 2, unless it is type 4.
                if (blocks[right][2] != 4) {
                    blocks[right][8] = 3;
                }
                Vehicle.impactX = -256;
                Vehicle.impactY = -256;
                Vehicle.moveX = stepsX * (step - 1) / max << 15;
                Vehicle.moveY = stepsY * (step - 1) / max << 15;
                hit = right;
                break;
            }
            int left;
            if ((left = findBlockAt(px, py, 6)) != -1) {
                if (blocks[left][2] != 4) {
                    blocks[left][8] = 2;
                }
                Vehicle.impactX = 256;
                Vehicle.impactY = -256;
                Vehicle.moveX = stepsX * (step - 1) / max << 15;
                Vehicle.moveY = stepsY * (step - 1) / max << 15;
                hit = left;
                break;
            }
            int above;
            if ((above = findBlockAt(px, py, 11)) == -1) {
                step++;
                continue;
            }
            Vehicle.impactY = 256;
            Vehicle.moveX = stepsX * (step - 1) / max << 15;
            Vehicle.moveY = stepsY * (step - 1) / max << 15;
            hit = above;
            break;
        }
        // Friction is applied only after a contact and is cleared on a free move.
        Vehicle.frictionX = 0;
        Vehicle.frictionY = 0;
        if (hit != -1) {
            // The result returned to the caller; pass-through cases below reset it to 0.
            int collided = 1;
            Vehicle.frictionX = Vehicle.physicsParams[7];
            Vehicle.frictionY = Vehicle.physicsParams[8];
            if (blocks[hit][2] <= 7 && Vehicle.mode == 1) {
                spawnEffect(FixedMath.toInt(Vehicle.player.x), FixedMath.toInt(Vehicle.player.y), 10);
            }
            int centerX = blocks[hit][0] + blocks[hit][6] / 2;
            int centerY = blocks[hit][1] + blocks[hit][7] / 2;
            spawnEffect(FixedMath.toInt(Vehicle.player.x), FixedMath.toInt(Vehicle.player.y), 3);
            // Damage builds up in column 9 by the ammo's damage, plus one when boosted. Once it
            // reaches the type's strength, the block is marked breaking (state 4) and scored.
            blocks[hit][9] += GameData.ammoDamage[ammoType];
            if (boostUsed) {
                blocks[hit][9]++;
            }
            if (blocks[hit][9] >= GameData.blockStrength[blocks[hit][2]]) {
                blocks[hit][8] = 4;
                physicsState = 2;
                score += GameData.blockScores[blocks[hit][2]];
                int onTop;
                // A block resting on the broken one is set sliding right. The broken block is
                // briefly set to 6 so that probeBlock below no longer counts it as support; with
                // two supports left, the slide stops. Only a block still sliding carries those
                // above it, and state 4 is then restored so stepBlocks retires the broken block.
                if ((onTop = probeBlock(hit, 11)) != -1) {
                    blocks[onTop][8] = 3;
                    blocks[hit][8] = 6;
                    probeBlock(onTop, 3);
                    if (blocks[onTop][8] == 3) {
                        carryBlocksAbove(onTop);
                    }
                    blocks[hit][8] = 4;
                }
                // Types 14 to 23 are counted as targets. Types 20 and up throw the first debris
                // particle and the rest the second.
                if (blocks[hit][2] >= 14 && blocks[hit][2] <= 23) {
                    targetsHit++;
                    hitStreak++;
                    GameScreen.vibrate();
                    GameScreen.playEffect();
                    if (blocks[hit][2] >= 20) {
                        spawnEffect(centerX, centerY, 5);
                    } else {
                        spawnEffect(centerX, centerY, 17);
                    }
                    if (!hasHit) {
                        spawnEffect(FixedMath.toInt(Vehicle.player.x), FixedMath.toInt(Vehicle.player.y), 9);
                    }
                }
                // Types 8 to 13 are collected as bonuses, and type 12 also sets secretFound. The
                // full move is restored, so the projectile passes through.
                if (blocks[hit][2] >= 8 && blocks[hit][2] <= 13) {
                    bonusesCollected++;
                    GameScreen.vibrate();
                    spawnEffect(blocks[hit][0] + (blocks[hit][6] >> 1), blocks[hit][1] + (blocks[hit][7] >> 1), 1);
                    if (blocks[hit][2] == 12) {
                        secretFound = true;
                        secretsFound++;
                        spawnEffect(blocks[hit][0] + (blocks[hit][6] >> 1), blocks[hit][1] + (blocks[hit][7] >> 1), 15);
                    } else {
                        spawnEffect(blocks[hit][0] + (blocks[hit][6] >> 1), blocks[hit][1] + (blocks[hit][7] >> 1), 13);
                    }
                    collided = 0;
                    Vehicle.moveX = dx;
                    Vehicle.moveY = dy;
                }
                // Types 26 and 27 explode when they break, which can break more blocks.
                if (blocks[hit][2] == 26 || blocks[hit][2] == 27) {
                    explode(hit);
                    if (!hasHit) {
                        spawnEffect(FixedMath.toInt(Vehicle.player.x), FixedMath.toInt(Vehicle.player.y), 6);
                    }
                }
            }
            // Ammo 2 shakes the camera harder, ammo 3 explodes at its first contact and ends the
            // shot, and ammo 7 keeps its full move.
            if (ammoType == 2) {
                cameraMode = 6;
            }
            if (ammoType == 3) {
                explode(hit);
                GameBase.shotFinished = true;
            }
            if (ammoType == 7) {
                Vehicle.moveX = dx;
                Vehicle.moveY = dy;
            }
            // Ammo 5 passes through every block type except 7 and caps positive velocity at 3000;
            // on type 7 the shot ends.
            if (ammoType == 5) {
                if (blocks[hit][2] != 7) {
                    Vehicle.impactX = 0;
                    Vehicle.impactY = 0;
                    Vehicle.moveX = dx;
                    Vehicle.moveY = dy;
                    if (Vehicle.velocityX > 3000) {
                        Vehicle.velocityX = 3000;
                    }
                    if (Vehicle.velocityY > 3000) {
                        Vehicle.velocityY = 3000;
                    }
                    collided = 0;
                } else {
                    GameBase.shotFinished = true;
                }
            }
            // Ammo 1 passes through block types 0 to 7 with the same velocity cap.
            if (ammoType == 1 && blocks[hit][2] <= 7) {
                Vehicle.impactX = 0;
                Vehicle.impactY = 0;
                Vehicle.moveX = dx;
                Vehicle.moveY = dy;
                if (Vehicle.velocityX > 3000) {
                    Vehicle.velocityX = 3000;
                }
                if (Vehicle.velocityY > 3000) {
                    Vehicle.velocityY = 3000;
                }
                collided = 0;
            }
            hasHit = true;
            return collided;
        }
        // On the floor the move is clamped so the box ends just above levelHeight. A heading of 81
        // degrees or more stops horizontal motion and ends the shot.
        if (FixedMath.toInt(Vehicle.player.y + (cellHeight << 15) + dy) >= levelHeight) {
            Vehicle.moveY = (levelHeight << 15) - Vehicle.player.y - (cellHeight << 15) - 2;
            if (Math.toDegrees(heading) >= 81.0) {
                Vehicle.moveX = 0;
                GameBase.shotFinished = true;
            }
            // Ammo 7 lands instead of bouncing: downward speed drops to 0 and the landed loop is
            // chosen.
            if (ammoType == 7) {
                if (Vehicle.velocityY > 0) {
                    Vehicle.velocityY = 0;
                }
                gliderFrame = 1;
            } else {
                GameScreen.vibrate();
                // && binds tighter than ||. So ammo 5 or 3 ends on the floor, as does a shot with
                // no spin charge past the last block, or any shot behind the launcher.
                if (ammoType == 5 || ammoType == 3 || spinCharges < 1 && FixedMath.toInt(shotX) > maxBlockX
                        || FixedMath.toInt(shotX) < launcherX) {
                    GameBase.shotFinished = true;
                }
            }
            Vehicle.impactY = -256;
            spawnEffect(FixedMath.toInt(shotX), levelHeight, 3);
            Vehicle.frictionX = Vehicle.physicsParams[7];
            Vehicle.frictionY = Vehicle.physicsParams[8];
            return 1;
        }
        return 0;
    }

    private void drawProjectile(Graphics graphics) {
        int x = (cellWidth >> 1) + FixedMath.toInt(shotX) - cameraX + viewOriginX;
        int y = (cellHeight >> 1) + FixedMath.toInt(shotY) - cameraY + viewOriginY;
        if (Vehicle.mode == 4) {
            int frame;
            // Maps spinAngle onto 32 frames, turned a quarter of the 256-unit circle. For example,
            // an angle of 0 gives (256 - 64) / 8 = 24; 256 - 0 would give 32, so the result is
            // clamped to 31.
            if ((frame = (256 - Math.abs(((spinAngle >> 15 << 8 >> 16) + 256 + 64) % 256)) / 8) < 0) {
                frame = 0;
            }
            if (frame > 31) {
                frame = 31;
            }
            spinSprite.restart(frame);
            spinSprite.draw(graphics, x, y);
        }
        if (Vehicle.mode != 0 && Vehicle.mode != 1) {
            Vehicle.player.draw(graphics, x, y);
            // A flame is drawn on the ammo 7 projectile for the first 2000 ms of its run.
            if (ammoType == 7 && Vehicle.elapsed < 2000) {
                flameSprite.draw(graphics, x, y);
            }
        } else {
            // In modes 0 and 1 the sprite faces its velocity. Degrees become 256ths of a turn, so
            // 45 degrees is 32, and a quarter turn (64) is added before drawing.
            flightAngle = Trig.atan(FixedMath.toDouble(Vehicle.velocityY) / FixedMath.toDouble(Vehicle.velocityX));
            angleDegrees = (int) Math.toDegrees(flightAngle);
            int angle = (angleDegrees << 8) / 360;
            Vehicle.player.drawFrame(graphics, x, y, angle + 64 << 8);
            if (boostUsed) {
                boostSprite.drawFrame(graphics, x, y, angle << 8);
                return;
            }
            // The boost hint shows only during the 1000 to 1600 ms window in which onKey
            // accepts a boost, and never for type 4.
            if (ammoType != 4 && Vehicle.elapsed > 1000 && Vehicle.elapsed < 1600) {
                boostHintSprite.paintAt(x, y);
                return;
            }
        }
    }

    private void explode(int index) {
        GameScreen.vibrate();
        cameraMode = 6;
        GameScreen.playEffect();
        int left;
        int right;
        int top;
        int bottom;
        // A type 27 blast grows 42 pixels sideways and 112 vertically around the block. Other
        // types use a fixed 18-pixel block plus 42, so a block at (100, 50) covers x 58 to 160 and
        // y 8 to 110.
        if (blocks[index][2] == 27) {
            left = blocks[index][0] - 42;
            right = blocks[index][0] + blocks[index][6] + 42;
            top = blocks[index][1] - 112;
            bottom = blocks[index][1] + blocks[index][7] + 112;
        } else {
            left = blocks[index][0] - 42;
            right = blocks[index][0] + 18 + 42;
            top = blocks[index][1] - 42;
            bottom = blocks[index][1] + 18 + 42;
        }
        for (int n = blockCount - 1; n >= 0; n--) {
            // Blocks already breaking or gone are skipped, which also stops chained explosions
            // from going back to a block they already handled.
            if (blocks[n][8] != 6 && blocks[n][8] != 4) {
                int x = blocks[n][0];
                int y = blocks[n][1];
                int width = blocks[n][6];
                int height = blocks[n][7];
                boolean inside;
                // A block is caught if any of its four corners lies strictly inside the blast. A
                // block larger than the blast with no corner inside escapes.
                if (x > left && x < right && y > top && y < bottom) {
                    inside = true;
                } else if (x + width > left && x + width < right && y > top && y < bottom) {
                    inside = true;
                } else if (x > left && x < right && y + height > top && y + height < bottom) {
                    inside = true;
                } else {
                    inside = x + width > left && x + width < right && y + height > top && y + height < bottom;
                }
                if (inside) {
                    if (blocks[n][2] >= 14 && blocks[n][2] <= 23) {
                        targetsHit++;
                        hitStreak++;
                        if (blocks[n][2] >= 20) {
                            spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 5);
                        } else {
                            spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 17);
                        }
                    }
                    if (blocks[n][2] >= 8 && blocks[n][2] <= 13) {
                        bonusesCollected++;
                        if (blocks[n][2] == 12) {
                            secretFound = true;
                        }
                    }
                    // Another explosive is marked breaking before the recursive call, so the chain
                    // never comes back to it.
                    if (blocks[n][8] != 4 && (blocks[n][2] == 26 || blocks[n][2] == 27)) {
                        blocks[n][8] = 4;
                        explode(n);
                    }
                    // Caught blocks break whatever their strength and add their score.
                    blocks[n][8] = 4;
                    score += GameData.blockScores[blocks[n][2]];
                }
            }
        }
        // Forces stepBlocks to run a full pass so the stack can fall.
        physicsState = 2;
    }

    protected void applyPendingState() {
        switch (pendingState) {
            // Level start resets the tutorial text and freeze, builds the palette, loads the level
            // and resets the view. The camera starts at the level's right edge and pans back to
            // the launcher in mode 5. The first ammo type with shots is selected, or the previous
            // one stays if none has any.
            case 0:
                {
                    tutorialNext = false;
                    tutorialLines = null;
                    freezeTimer = 0;
                    initPalette();
                    loadLevel();
                    physicsState = 0;
                    resetView();
                    // Receives the cameraX of 0 that resetView just set.
                    ViewRenderer.resetView(cameraX);
                    resetBolts();
                    cameraX = levelWidth;
                    cameraY = launcherY + (GameScreen.getCanvasHeight() >> 2);
                    cameraTargetX = launcherX;
                    cameraTargetY = launcherY + (GameScreen.getCanvasHeight() >> 2);
                    cameraMode = 5;
                    for (int n = 0; n < 7; n++) {
                        if (ammoCounts[n] > 0) {
                            ammoType = n;
                            break;
                        }
                    }
                    break;
                }
            case 1:
                tick(10);
                break;
            // After a shot, the streak restarts at 1 and the camera follows its target again.
            case 2:
                hitStreak = 1;
                cameraMode = 0;
                break;
            // Aiming restarts the launcher, car and ammo animations.
            case 4:
                trackSprite.setLoop(0, -1, true);
                playerCar.setLoop(0, -2, true);
                ammoSprites[ammoType].setLoop(0, -1, true);
                cameraMode = 0;
                break;
            // Look-around pans in mode 2 toward the leftmost block, recomputed from the current
            // block positions (gone blocks included).
            case 5:
                cameraMode = 2;
                minBlockX = maxBlockX;
                for (int n = 0; n < blockCount; n++) {
                    int left = blocks[n][0];
                    if (minBlockX > left) {
                        minBlockX = left;
                    }
                }
                break;
            case 6:
            case 11:
                menuSprite.setLoop(0, -1, false);
                break;
            default:
                break;
        }
        // The new state is committed before the soft keys are rebuilt, so updateSoftKeys sees it.
        currentState = pendingState;
        pendingState = -1;
        clearCommand();
        updateSoftKeys();
    }

    public int updateFrame(int dt) {
        // While a dialog is open, only the dialog runs, advancing twice per call, and -1 is
        // returned.
        if (Assets.dialogOpen) {
            Assets.dialogTicks += dt;
            Assets.dialog.tick(dt);
            Assets.dialog.tick(dt);
            return -1;
        }
        runTime += dt;
        frameCounter &= 0xfffffff;
        // A queued state uses up the whole frame.
        if (pendingState != -1) {
            applyPendingState();
            return 0;
        }
        if (softKeysDirty) {
            updateSoftKeys();
            softKeysDirty = false;
        }
        if (command != -1) {
            int pressed = command;
            clearCommand();
            // Command 9 returns 1 to the caller.
            if (pressed == 9) {
                return 1;
            }
            // Command 1 while aiming cycles the ammo, trying the next six types in order mod 7.
            // For example, from type 5 with shots only in type 1, (5 + 3) % 7 = 1 is chosen; with
            // no other stocked type, nothing changes.
            if (pressed == 1 && currentState == 4) {
                int next = GameScreen2.ammoType;
                for (int n = 1; n < 7; n++) {
                    if (ammoCounts[(next + n) % 7] > 0) {
                        next = (next + n) % 7;
                        break;
                    }
                }
                if (GameScreen2.ammoType != next) {
                    ammoSwitched = true;
                    GameScreen2.ammoType = next;
                    trackSprite.setLoop(0, -1, true);
                    playerCar.setLoop(0, -2, true);
                    ammoSprites[GameScreen2.ammoType].setLoop(0, -1, true);
                    Frame mount = trackSprite.getFrameRect(1);
                    spawnEffect(launcherX + mount.x, launcherY + trackSprite.getFrameRect(1).y, 11);
                }
                return 0;
            }
        }
        // Frames are gathered until 20 ms have passed, then run as one step of at most 40 ms; time
        // beyond 40 ms is dropped, so a 55 ms gap runs one 40 ms step.
        frameTime += dt;
        if (frameTime < 20) {
            return 0;
        }
        int step;
        if ((step = frameTime) > 40) {
            step = 40;
        }
        frameTime = 0;
        elapsedTime += step;
        trackSprite.advance(step);
        if (timerSprite.isFinished()) {
            timerSprite.setLoop(0, 2, false);
        }
        // Animated object types share one sprite per type, which is advanced once here; the null
        // checks skip types the level doesn't use.
        if (objectSprites[20][0] != null) {
            objectSprites[20][0].advance(step);
        }
        if (objectSprites[21][0] != null) {
            objectSprites[21][0].advance(step);
        }
        if (objectSprites[22][0] != null) {
            objectSprites[22][0].advance(step);
        }
        if (objectSprites[8][0] != null) {
            objectSprites[8][0].advance(step);
        }
        if (objectSprites[9][0] != null) {
            objectSprites[9][0].advance(step);
        }
        if (objectSprites[12][0] != null) {
            objectSprites[12][0].advance(step);
        }
        if (objectSprites[10][0] != null) {
            objectSprites[10][0].advance(step);
        }
        if (objectSprites[11][0] != null) {
            objectSprites[11][0].advance(step);
        }
        if (objectSprites[13][0] != null) {
            objectSprites[13][0].advance(step);
        }
        if (objectSprites[14][0] != null) {
            objectSprites[14][0].advance(step);
        }
        if (objectSprites[15][0] != null) {
            objectSprites[15][0].advance(step);
        }
        if (objectSprites[16][0] != null) {
            objectSprites[16][0].advance(step);
        }
        if (objectSprites[18][0] != null) {
            objectSprites[18][0].advance(step);
        }
        if (objectSprites[19][0] != null) {
            objectSprites[19][0].advance(step);
        }
        if (objectSprites[17][0] != null) {
            objectSprites[17][0].advance(step);
        }
        if (objectSprites[23][0] != null) {
            objectSprites[23][0].advance(step);
        }
        switch (currentState) {
            case 0:
                requestState(1);
                break;
            case 1:
                tick(step);
                break;
            case 2:
                // The first secret found opens a confirm dialog with one soft key.
                if (!secretHintShown && secretFound) {
                    Assets.showConfirmDialog(true);
                    GameScreen.clearSoftKeys();
                    GameScreen.setLabel(1, 2, null, 0);
                    GameScreen.setSoftKey(1, 1);
                    secretHintShown = true;
                }
                // Finding the secret starts a bonus run with no shot used. The ammo 7 sprite is
                // placed 400 pixels left and 200 above the launcher, given velocityX 5120 in mode
                // 8, and sent to flight state 3.
                if (secretFound) {
                    Vehicle.resetState();
                    shotX = FixedMath.toFixed(GameScreen2.launcherX - 400);
                    shotY = FixedMath.toFixed(launcherY - 200);
                    Vehicle.player = ammoSprites[7];
                    Vehicle.player.x = shotX;
                    Vehicle.player.y = shotY;
                    Vehicle.mode = 8;
                    Vehicle.velocityX = 5120;
                    Vehicle.velocityY = 0;
                    GameScreen2.ammoType = 7;
                    Vehicle.elapsed = 0;
                    secretsFound++;
                    boostUsed = false;
                    boostApplied = false;
                    spinCharges = 0;
                    idleTime = 0;
                    hasHit = false;
                    secretFound = false;
                    requestState(3);
                    return 0;
                }
                // Tutorial steps 4 and 7 to 11 each present one ammo type; its intro dialog opens
                // only while that type's intro is unseen.
                if (!tutorialNext && (tutorialStep >= 7 || tutorialStep == 4) && tutorialVisible) {
                    switch (tutorialStep) {
                        case 4:
                            tutorialAmmo = 2;
                            break;
                        case 7:
                            tutorialAmmo = 3;
                            break;
                        case 8:
                            tutorialAmmo = 4;
                            break;
                        case 9:
                            tutorialAmmo = 5;
                            break;
                        case 10:
                            tutorialAmmo = 6;
                            break;
                        case 11:
                            tutorialAmmo = 1;
                            break;
                        default:
                            break;
                    }
                    if (!ammoIntroSeen[tutorialAmmo]) {
                        Assets.showConfirmDialog(true);
                        GameScreen.clearSoftKeys();
                        GameScreen.setLabel(1, 2, null, 0);
                        GameScreen.setSoftKey(1, 1);
                    }
                }
                // With no shots left the level goes to state 8. Otherwise an empty selection moves
                // to the first stocked type and aiming resumes.
                if (shotsLeft == 0) {
                    requestState(8);
                } else {
                    if (ammoCounts[GameScreen2.ammoType] == 0) {
                        for (int n = 0; n < 7; n++) {
                            if (ammoCounts[n] > 0) {
                                GameScreen2.ammoType = n;
                                break;
                            }
                        }
                    }
                    requestState(4);
                }
                tick(step);
                break;
            case 3:
                tick(step);
                playerCar.advance(step);
                // Clearing during flight sets stateTime to 0, so the results wait 2000 ms in state
                // 9.
                if (targetsHit >= targetCount) {
                    if (GameBase.currentLevel == 0) {
                        levelCleared = true;
                    }
                    requestState(9);
                    stateTime = 0;
                }
                break;
            case 4:
                {
                    if (tutorialStep < 7 && tutorialStep != 4) {
                        if (tutorialStep >= 0 && tutorialNext) {
                            // Moves the tutorial on. Steps 2, 5 and 7 start hidden. Ammo-intro
                            // steps raise tutorialPending, which keeps onKey from firing
                            // until the intro is cleared.
                            if (++tutorialStep != 2 && tutorialStep != 5 && tutorialStep != 7) {
                                tutorialVisible = true;
                            } else {
                                tutorialVisible = false;
                            }
                            if (!ammoIntroSeen[tutorialAmmo] && (tutorialStep == 4 || tutorialStep == 7 || tutorialStep == 8
                                    || tutorialStep == 9 || tutorialStep == 10 || tutorialStep == 11) && tutorialVisible) {
                                tutorialPending = true;
                            }
                            tutorialNext = false;
                            this.tutorialLines = null;
                            this.softKeysDirty = true;
                        }
                        if (this.tutorialKeyIds == null) {
                            this.tutorialKeyIds = new int[]{88, 90, 89, 93, 94, 92, 91, 95};
                        }
                        if (this.tutorialHintIds == null) {
                            this.tutorialHintIds = new int[]{96, 100, 97, 99, 98, 102, 101, 103};
                        }
                        // The text is wrapped once per step and cached until tutorialLines is
                        // reset; the string table has one id for each step 0 to 11.
                        if (this.tutorialLines == null && tutorialVisible) {
                            this.tutorialLines = MenuView.wrapText(
                                    GameScreen.readStringResource((new int[]{76, 77, 78, 79, 97, 80, 81, 99, 98, 102, 101, 100})[tutorialStep]),
                                    Assets.smallFont, this.screenWidth - 4);
                        }
                    }
                    // Only ammo types with shots left get their icons animated.
                    ammoSprites[GameScreen2.ammoType].advance(step);
                    for (int n = 0; n < 7; n++) {
                        if (ammoCounts[n] != 0) {
                            itemIcons[n].advance(step);
                        }
                    }
                    Frame launchPoint;
                    // The launch effect fires once per level, when the track animation is on frame
                    // 12 during a loop count that is a multiple of three.
                    if (!launchEffectShown && trackSprite.getLoopCount() % 3 == 0 && trackSprite.getCurrentIndex() == 12
                            && (launchPoint = trackSprite.getFrameRect(2)) != null) {
                        spawnEffect(GameScreen2.launcherX + launchPoint.x, launcherY + launchPoint.y, 12);
                        launchEffectShown = true;
                    }
                    // The arithmetic is double, so deltaX of 0 gives an infinite ratio instead of
                    // an exception.
                    Frame tip = trackSprite.getFrameRect(0);
                    deltaX = tip.x - trackSprite.getFrameRect(1).x;
                    deltaY = trackSprite.getFrameRect(0).y - trackSprite.getFrameRect(1).y;
                    heading = Trig.atan(deltaY / deltaX);
                    cameraTargetX = GameScreen2.launcherX;
                    cameraTargetY = launcherY;
                    tick(step);
                    // Clearing while aiming sets stateTime to 2000, so the results follow on the
                    // next step.
                    if (targetsHit >= targetCount) {
                        if (GameBase.currentLevel == 0) {
                            levelCleared = true;
                        }
                        requestState(9);
                        stateTime = 2000;
                    }
                    break;
                }
            case 5:
                tick(step);
                break;
            case 6:
            case 11:
                menuSprite.advance(step);
                // continueRequested is set outside this class; it returns 3, or 8 on level index
                // 29.
                if (continueRequested) {
                    continueRequested = false;
                    if (GameBase.currentLevel != 29) {
                        return 3;
                    }
                    return 8;
                }
                // falls through
            case 8:
                if (retryRequested) {
                    retryRequested = false;
                    return 4;
                }
                break;
            case 9:
                // Runs on each state 9 frame while highestLevel is at or below currentLevel,
                // adding one completion each time. Every tenth completion marks a milestone, so
                // the 20th gives milestoneIndex 1.
                if (highestLevel <= GameBase.currentLevel) {
                    int completed = completedCount + 1;
                    completedCount = completed;
                    highestLevel = completed;
                    if (completed % 10 == 0) {
                        milestoneReached = true;
                        milestoneIndex = ++awardMilestones - 1;
                    }
                }
                stateTime += step;
                tick(step);
                // Results are worked out once, after the cleared state has run for more than 2000
                // ms. From case 4, stateTime starts at 2000, so this happens almost at once.
                if (stateTime > 2000) {
                    rating = 1;
                    // Leftover shots score GameData.ammoBonus per shot for types 0 to 6; for
                    // example, two left of a type worth 500 add 1000.
                    int ammoBonus = 0;
                    for (int n = 0; n < 7; n++) {
                        if (ammoCounts[n] != 0) {
                            ammoBonus += GameData.ammoBonus[n] * ammoCounts[n];
                        }
                    }
                    score += ammoBonus;
                    if (bestBonuses[GameBase.currentLevel] < bonusesCollected) {
                        bestBonuses[GameBase.currentLevel] = bonusesCollected;
                    }
                    if (secretsFound > 0) {
                        secretLevels[GameBase.currentLevel] = 1;
                    }
                    // Rating bands are whole-number percentages of the level's maximum score: up to
                    // 20, 40, 60 and 85 percent give ratings 1 to 4, and above 85 gives 5. A score
                    // of 0 or less stays at 1.
                    if (score > 0 && score <= GameData.levelMaxScores[GameBase.currentLevel] * 20 / 100) {
                        rating = 1;
                    }
                    if (score > GameData.levelMaxScores[GameBase.currentLevel] * 20 / 100
                            && score <= GameData.levelMaxScores[GameBase.currentLevel] * 40 / 100) {
                        rating = 2;
                    }
                    if (score > GameData.levelMaxScores[GameBase.currentLevel] * 40 / 100
                            && score <= GameData.levelMaxScores[GameBase.currentLevel] * 60 / 100) {
                        rating = 3;
                    }
                    if (score > GameData.levelMaxScores[GameBase.currentLevel] * 60 / 100
                            && score <= GameData.levelMaxScores[GameBase.currentLevel] * 85 / 100) {
                        rating = 4;
                    }
                    if (score > GameData.levelMaxScores[GameBase.currentLevel] * 85 / 100) {
                        rating = 5;
                    }
                    // Ties or better replace the best score, and only then is the rating stored
                    // for this level's group and slot.
                    if (bestScores[GameBase.currentLevel] <= score) {
                        bestScores[GameBase.currentLevel] = score;
                        levelRatings[SudokuScreen.levelGroup][GameBase.currentLevel % 10] = rating;
                    }
                    // Each earned cell not yet shown is marked shown and queued. The slot stops at
                    // the last index, so extra entries overwrite it.
                    checkAwards();
                    if (pendingAwards > 0) {
                        unlockedAwardIds = new int[pendingAwards];
                        awardsToShow = pendingAwards;
                        int slot = 0;
                        for (int row = 0; row < 4; row++) {
                            for (int column = 0; column < 3; column++) {
                                if (awardsEarned[row][column] && !awardsShown[row][column]) {
                                    awardsShown[row][column] = true;
                                    unlockedAwardIds[slot] = awardIds[row][column];
                                    if (slot < pendingAwards - 1) {
                                        slot++;
                                    }
                                }
                            }
                        }
                    }
                    // Progress is saved before the next screen is chosen: awards first, otherwise
                    // results.
                    Assets.saveGame();
                    if (pendingAwards > 0) {
                        requestState(11);
                        break;
                    }
                    requestState(6);
                }
                break;
            default:
                break;
        }
        updateDebris(step);
        return 0;
    }

    public void render(Graphics graphics) {
        // Nothing is drawn until the first state has run.
        if (currentState == 0) {
            return;
        }
        int width = GameScreen.getCanvasWidth();
        int height = GameScreen.getCanvasHeight();
        // The view is painted in two passes before the background, and the background is painted
        // again after the blocks.
        ViewRenderer.paint(graphics, true);
        ViewRenderer.paint(graphics, false);
        if (showBackground) {
            drawBackground(graphics, true);
        }
        if (currentState == 4) {
            drawAmmoQueue(graphics);
        }
        if (currentState == 3) {
            drawAmmoQueue(graphics);
        }
        if (currentState == 4) {
            Math.toDegrees(heading);
            trackSprite.draw(graphics, launcherX + viewOriginX - cameraX, launcherY + viewOriginY - cameraY);
            if (currentState == 4 || currentState == 5) {
                ammoSprites[ammoType].draw(graphics, launcherX + viewOriginX - cameraX, launcherY + viewOriginY - cameraY);
            }
            // The switch flag set in updateFrame is consumed on the next aiming frame.
            if (ammoSwitched) {
                spawnEffect(launcherX + viewOriginX - cameraX, launcherY + viewOriginY - cameraY, 7);
                ammoSwitched = false;
            }
        } else {
            GameScreen2.playerCar.draw(graphics, launcherX + viewOriginX - cameraX, launcherY + viewOriginY - cameraY);
        }
        drawBlocks(graphics);
        // The sine and cosine of heading are cached here for onKey, so a launch uses the heading
        // from the last painted frame.
        headingAngle = (float) heading;
        this.sinHeading = (float) Math.sin(this.headingAngle);
        this.cosHeading = (float) Math.cos(this.headingAngle);
        if (showBackground) {
            drawBackground(graphics, false);
        }
        drawDebris(graphics);
        switch (currentState) {
            case 3:
                drawProjectile(graphics);
                break;
            case 4:
                {
                    indicatorSprites[ammoType].draw(graphics, this.indicatorSprites[ammoType].getWidth() >> 1,
                            GameScreen.getCanvasHeight());
                    this.ammoShown = ammoCounts[ammoType];
                    Assets.smallFont.drawString(graphics, new StringBuffer().append("   x ").append(this.ammoShown).toString(),
                            this.indicatorSprites[ammoType].getFullWidth() + this.indicatorSprites[ammoType].getWidth() >> 1,
                            GameScreen.getCanvasHeight() - Assets.smallFont.getHeight(), 20);
                    break;
                }
            case 6:
                {
                    // The results panel is laid out from the small font's height and the menu
                    // frame. Its rows are targets hit, shots used of total, bonuses of total,
                    // score and best score, with the rating image below.
                    GameMidlet.frameSkipped = true;
                    ratingSprite = Assets.tabImages[rating];
                    int top = this.screenHeight >> 3;
                    int lines = Assets.smallFont.getHeight() * 9;
                    this.backdropSprite.paintAt(this.screenWidth >> 1, this.screenHeight >> 1);
                    int labelX = MenuView.frames[1].getWidth() + 4 - 8;
                    int panelY = top - (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 2));
                    int panelHeight = lines + (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 1) - 20);
                    int lineHeight = Assets.smallFont.getHeight();
                    int valueOffset = Assets.smallFont.getHeight() * 3;
                    MenuView.drawFrame(graphics, 4, panelY, this.screenWidth - 4, panelHeight);
                    Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(56), this.screenWidth >> 1, panelY + 0 + 2, 17);
                    Assets.smallFont.drawString(graphics, GameScreen.readStringResource(63), labelX, panelY + (lineHeight << 1), 0);
                    Assets.smallFont.drawString(graphics, GameScreen.readStringResource(64), labelX, panelY + lineHeight * 3, 0);
                    Assets.smallFont.drawString(graphics, GameScreen.readStringResource(66), labelX, panelY + (lineHeight << 2), 0);
                    Assets.smallFont.drawString(graphics, GameScreen.readStringResource(65), labelX, panelY + lineHeight * 6, 0);
                    Assets.smallFont.drawString(graphics, GameScreen.readStringResource(67), labelX, panelY + lineHeight * 7, 0);
                    Assets.smallFont.drawString(graphics, new StringBuffer().append("").append(targetsHit).toString(),
                            this.screenWidth - valueOffset, panelY + (lineHeight << 1), 0);
                    // Shots used is totalShots minus shotsLeft.
                    Assets.smallFont.drawString(graphics,
                            new StringBuffer().append("").append(totalShots - shotsLeft).append("/").append(totalShots).toString(),
                            this.screenWidth - valueOffset, panelY + lineHeight * 3, 0);
                    Assets.smallFont.drawString(graphics,
                            new StringBuffer().append("").append(bonusesCollected).append("/").append(bonusCount).toString(),
                            this.screenWidth - valueOffset, panelY + (lineHeight << 2), 0);
                    Assets.smallFont.drawString(graphics, new StringBuffer().append("").append(score).toString(),
                            this.screenWidth - valueOffset, panelY + lineHeight * 6, 0);
                    Assets.smallFont.drawString(graphics,
                            new StringBuffer().append("").append(bestScores[GameBase.currentLevel]).toString(),
                            this.screenWidth - valueOffset, panelY + lineHeight * 7, 0);
                    ratingSprite.paintAt(this.screenWidth - ratingSprite.getWidth() >> 1, panelY + (lineHeight << 3));
                    menuSprite.draw(graphics, width >> 1, height >> 1);
                    break;
                }
            case 8:
                GameMidlet.frameSkipped = true;
                drawBonusInfo(graphics);
                break;
            case 9:
                drawProjectile(graphics);
                break;
            case 11:
                GameMidlet.frameSkipped = true;
                // The last queued award is shown; each dismissal in onKey lowers pendingAwards, so
                // the award before it shows next.
                awardsToShow = pendingAwards;
                if (pendingAwards > 0) {
                    int last = awardsToShow - 1;
                    drawAward(graphics, unlockedAwardIds[last]);
                }
                if (Assets.cheatUnlocked) {
                    drawAward(graphics, debugAwardIndex);
                }
                break;
            default:
                break;
        }
        // The HUD is hidden during look-around, results, the no-shots panel and awards, and while
        // a dialog is open.
        if (currentState != 5 && !Assets.dialogOpen && currentState != 6 && currentState != 8 && currentState != 11) {
            drawHud(graphics);
        }
        // Tutorial steps 0 to 3, 5 and 6 show their text as a confirm dialog once play reaches
        // state 2; clearing tutorialVisible keeps it from opening again.
        if (tutorialVisible && currentState == 2 && (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 2
                || tutorialStep == 3 || tutorialStep == 5 || tutorialStep == 6)) {
            Assets.showConfirmDialog(true);
            GameScreen.clearSoftKeys();
            GameScreen.setLabel(1, 2, null, 0);
            GameScreen.setSoftKey(1, 1);
            tutorialVisible = false;
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws the score in the centre, targets hit of total at the top right and shots left at the
     * top left, each number beside its icon.
     */
    public void drawHud(Graphics graphics) {
        graphics.setColor(0);
        Assets.smallFont.drawString(graphics, GameScreen.readStringResource(75), GameScreen.getCanvasWidth() >> 1, 2, 17);
        Assets.smallFont.drawString(graphics, new StringBuffer().append("").append(score).toString(),
                GameScreen.getCanvasWidth() >> 1, Assets.mediumFont.getHeight(), 17);
        moneyIcon.draw(graphics, GameScreen.getCanvasWidth() - moneyIcon.getFullWidth() - Assets.smallFont.getHeight() - 6,
                2 + moneyIcon.getHeight());
        Assets.smallFont.drawString(graphics,
                new StringBuffer().append("").append(targetsHit).append("/").append(targetCount).toString(),
                GameScreen.getCanvasWidth() - Assets.smallFont.getHeight() - 6, 2, 20);
        livesIcon.draw(graphics, 2, 2 + livesIcon.getHeight());
        Assets.smallFont.drawString(graphics, new StringBuffer().append("").append(shotsLeft).toString(),
                livesIcon.getWidth() + 4, 2, 20);
    }

    public void onKey(int keyCode, int eventType) {
        super.onKey(keyCode, eventType);
        // In Assets.mode 1, only the base class handles keys.
        if (Assets.mode == 1) {
            return;
        }
        int action = GameScreen.mapGameAction(keyCode);
        boolean select = eventType == 0 && action == 53 || eventType == 3 && GameScreen.getResourceInt(keyCode) == 0
                || eventType == 0 && action == 54 || eventType == 0 && keyCode == 54;
        if (eventType == 0 || select) {
            if (currentState == 4) {
                if (action == 53) {
                    // Firing needs shots left and no pending tutorial intro. It takes one shot of
                    // the selected type and starts the projectile at the launcher's anchor rect 1.
                    if (shotsLeft > 0 && !tutorialPending) {
                        shotsFired++;
                        ammoCounts[GameScreen2.ammoType]--;
                        GameScreen.vibrate();
                        Frame mount = trackSprite.getFrameRect(1);
                        this.shotX = FixedMath.toFixed(GameScreen2.launcherX + mount.x);
                        this.shotY = FixedMath.toFixed(launcherY + trackSprite.getFrameRect(1).y);
                        Vehicle.player = ammoSprites[GameScreen2.ammoType];
                        Vehicle.resetState();
                        Vehicle.player.setLoop(2, 1, false);
                        // The speed band follows the heading in degrees: each band scales
                        // sin(heading) for x and cos(heading) for y by its own pair of constants,
                        // so 45 degrees uses 15360 and 7680. Outside 10 to 81 degrees, fixed
                        // values are used.
                        if (Math.toDegrees(this.heading) <= 25.0 && Math.toDegrees(this.heading) > 10.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 30720);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 8704);
                        } else if (Math.toDegrees(this.heading) > 25.0 && Math.toDegrees(this.heading) <= 40.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 17920);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 8192);
                        } else if (Math.toDegrees(this.heading) > 40.0 && Math.toDegrees(this.heading) <= 50.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 15360);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 7680);
                        } else if (Math.toDegrees(this.heading) > 50.0 && Math.toDegrees(this.heading) <= 60.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 12800);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 7168);
                        } else if (Math.toDegrees(this.heading) > 60.0 && Math.toDegrees(this.heading) <= 70.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 11520);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 6144);
                        } else if (Math.toDegrees(this.heading) > 70.0 && Math.toDegrees(this.heading) <= 81.0) {
                            Vehicle.velocityX = FixedMath.multiply(FixedMath.fromFloat(this.sinHeading), 7680);
                            Vehicle.velocityY = -FixedMath.multiply(FixedMath.fromFloat(this.cosHeading), 6144);
                        } else {
                            Vehicle.velocityX = 3840;
                            Vehicle.velocityY = 5120;
                        }
                        Vehicle.player.x = this.shotX;
                        Vehicle.player.y = this.shotY;
                        Vehicle.mode = 0;
                        // The current trail becomes the previous one, and the new shot writes into
                        // the other buffer from zero.
                        this.prevTrailIndex = this.trailIndex;
                        this.prevTrailLength = this.trailLength;
                        this.boostSprite.setLoop(0, -1, false);
                        this.trailLength = 0;
                        this.trailIndex++;
                        if (this.trailIndex >= 2) {
                            this.trailIndex = 0;
                        }
                        boostUsed = false;
                        boostApplied = false;
                        // Spin ammo gets a single spin charge per shot.
                        if (GameScreen2.ammoType == 4) {
                            this.spinCharges = 1;
                        } else {
                            this.spinCharges = 0;
                        }
                        this.idleTime = 0;
                        this.hasHit = false;
                        this.splashShown = false;
                        Vehicle.elapsed = 0;
                        GameScreen.playEffect();
                        shotsLeft--;
                    }
                    // The flight state is requested even when the guard above stopped the launch.
                    requestState(3);
                }
                // Action 54 while aiming opens look-around (state 5).
                if (action == 54) {
                    requestState(5);
                }
            } else if (currentState == 5) {
                // In look-around, select starts camera mode 3, which returns to the launcher and
                // then requests state 2.
                if (action == 53) {
                    cameraMode = 3;
                }
            } else if (currentState == 11 && (keyCode == 1 || action == 53)) {
                levelCleared = false;
                if (pendingAwards > 0) {
                    pendingAwards--;
                }
                awardsToShow = pendingAwards;
                if (pendingAwards > 0) {
                    requestState(11);
                } else {
                    for (int n = 0; n < awardsToShow; n++) {
                        unlockedAwardIds[n] = -1;
                    }
                    pendingAwards = 0;
                    requestState(6);
                }
            }
            // During flight, select first sets spinRelease. Ammo 4 with a charge starts spinning
            // (mode 4), and the next press lets tick release the spin. Other ammo boosts once if
            // pressed between 1000 and 1600 ms of mode 0.
            if (currentState == 3 && action == 53) {
                spinRelease = true;
                if (spinCharges > 0 && Math.toDegrees(heading) < 81.0 && GameScreen2.ammoType == 4 && Vehicle.mode != 3) {
                    spinCharges--;
                    Vehicle.mode = 4;
                    spinRelease = false;
                    Vehicle.player.setLoop(6, -1, false);
                } else if (GameScreen2.ammoType != 4 && !boostUsed && Vehicle.mode == 0 && Vehicle.elapsed > 1000
                        && Vehicle.elapsed < 1600) {
                    boostUsed = true;
                }
            }
            // Cheat keys on the number pad: 1, 2 and 3 (codes 49 to 51) set rating 1, 3 or 5. Key
            // 0 previews awards, and key 7 opens the no-shots panel.
            if (Assets.cheatUnlocked) {
                boolean rated = false;
                if (keyCode == 49) {
                    levelRatings[SudokuScreen.levelGroup][GameBase.currentLevel % 10] = 1;
                    rating = 1;
                    rated = true;
                    requestState(6);
                } else if (keyCode == 50) {
                    levelRatings[SudokuScreen.levelGroup][GameBase.currentLevel % 10] = 3;
                    rating = 3;
                    rated = true;
                    if (highestLevel % 10 == 0) {
                        milestoneReached = true;
                    }
                    requestState(6);
                } else if (keyCode == 51) {
                    levelRatings[SudokuScreen.levelGroup][GameBase.currentLevel % 10] = 5;
                    rating = 5;
                    rated = true;
                    requestState(9);
                }
                if (rated && highestLevel <= GameBase.currentLevel) {
                    int completed = completedCount + 1;
                    completedCount = completed;
                    highestLevel = completed;
                    if (completed % 10 == 0) {
                        milestoneIndex = ++awardMilestones - 1;
                    }
                }
                if (keyCode == 48) {
                    if (GameBase.currentLevel == 0 && debugAwardIndex < 8) {
                        debugAwardIndex++;
                    }
                    requestState(11);
                }
                if (keyCode == 55) {
                    requestState(8);
                }
            }
        }
    }

    /**
     * Queues state 0, which loads the level on the next updateFrame.
     */
    public final void startGame() {
        softKeysDirty = true;
        requestState(0);
    }

    /**
     * Resets the frame clock so the time spent hidden isn't run as game time.
     */
    public void onHide() {
        clearCommand();
        softKeysDirty = true;
        GameMidlet.instance.resetFrameClock();
    }

    public final void updateCamera(int dt) {
        switch (cameraMode) {
            // Mode 0 snaps to the target, with the target shown a quarter screen lower.
            case 0:
                cameraX = cameraTargetX;
                cameraY = cameraTargetY + (GameScreen.getCanvasHeight() >> 2);
                break;
            // Mode 1 eases toward the target by at most 16 pixels per axis per call.
            case 1:
                {
                    int diffX;
                    if ((diffX = cameraTargetX - cameraX) > 0) {
                        if (diffX > 16) {
                            cameraX += 16;
                        } else {
                            cameraX += diffX;
                        }
                    } else if (diffX < -16) {
                        cameraX -= 16;
                    } else {
                        cameraX += diffX;
                    }
                    int diffY;
                    if ((diffY = cameraTargetY - cameraY) > 0) {
                        if (diffY > 16) {
                            cameraY += 16;
                            break;
                        }
                        cameraY += diffY;
                        break;
                    }
                    if (diffY < -16) {
                        cameraY -= 16;
                        break;
                    }
                    cameraY += diffY;
                    break;
                }
            // Mode 2 pans right 16 pixels per call until it reaches the leftmost block, then hands
            // control to manual mode 4.
            case 2:
                if (cameraX < minBlockX) {
                    cameraX += 16;
                    break;
                }
                cameraMode = 4;
                break;
            // Mode 3 moves back to the launcher and requests state 2 when it arrives.
            case 3:
                if (cameraY < launcherY + (GameScreen.getCanvasHeight() >> 2)) {
                    cameraY += 16;
                }
                if (cameraX > launcherX) {
                    cameraX -= 16;
                    break;
                }
                requestState(2);
                break;
            case 4:
                {
                    // Mode 4 pans 8 pixels per call using keyState bits: 1 left, 2 right, 4 up, 8
                    // down. Panning left of the leftmost block starts the return in mode 3.
                    if ((keyState & 1) != 0 && (cameraX -= 8) < this.minBlockX) {
                        cameraMode = 3;
                    }
                    if ((this.keyState & 2) != 0) {
                        cameraX += 8;
                    }
                    if ((this.keyState & 4) != 0) {
                        cameraY -= 8;
                    }
                    if ((this.keyState & 8) != 0) {
                        cameraY += 8;
                    }
                    if (cameraY > levelHeight) {
                        cameraY = levelHeight;
                    } else if (cameraY < 0) {
                        cameraY = 0;
                    }
                    if (cameraX < 0) {
                        cameraX = 0;
                        break;
                    }
                    if (cameraX > levelWidth) {
                        cameraX = levelWidth;
                    }
                    break;
                }
            // Mode 5 creeps 4 pixels per call to the leftmost block, then moves 16 at a time to
            // the launcher. For example, from 1000 with blocks at 600 and the launcher at 100,
            // that is 100 slow calls and 31 fast ones, then a snap to 100 and state 2.
            case 5:
                if (cameraX > minBlockX) {
                    cameraX -= 4;
                    break;
                }
                if (cameraX > launcherX) {
                    cameraX -= 16;
                    break;
                }
                cameraX = launcherX;
                requestState(2);
                break;
            // Mode 6 shakes around the target: 7 pixels for 1000 ms with ammo 2, otherwise 15
            // pixels for 2000 ms, then returns to mode 0.
            case 6:
                if (ammoType == 2) {
                    cameraX = cameraTargetX - randomInt(7);
                    cameraY = cameraTargetY - randomInt(7) + (GameScreen.getCanvasHeight() >> 2);
                    shakeTime += dt;
                    if (shakeTime > 1000) {
                        shakeTime = 0;
                        cameraMode = 0;
                    }
                    break;
                }
                cameraX = cameraTargetX - randomInt(15);
                cameraY = cameraTargetY - randomInt(15) + (GameScreen.getCanvasHeight() >> 2);
                shakeTime += dt;
                if (shakeTime > 2000) {
                    shakeTime = 0;
                    cameraMode = 0;
                }
                break;
            default:
                break;
        }
        // Every mode ends clamped to y from 0 to levelHeight and x of at least 0.
        if (cameraY > levelHeight) {
            cameraY = levelHeight;
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    private void tick(int dt) {
        updateCamera(dt);
        if (currentState == 3 || currentState == 9) {
            if (Vehicle.mode == 4) {
                // A spin turns the angle by 32 units (after the 15-bit shift) per ms.
                this.spinAngle += dt << 15 << 5;
                if (spinRelease) {
                    // On release, the speed is clamped to between 5000 and 10000 and sent along
                    // the spin direction. AngleTable values are scaled so that 256 is one unit, so
                    // a speed of 3000 leaves at 5000.
                    int directionX = 256 * AngleTable.cosine(this.spinAngle >> 15) >> 15;
                    int directionY = 256 * AngleTable.sine(this.spinAngle >> 15) >> 15;
                    int speed;
                    if ((speed = GameBase.magnitude(Vehicle.velocityX, Vehicle.velocityY)) < 5000) {
                        speed = 5000;
                    } else if (speed > 10000) {
                        speed = 10000;
                    }
                    spinRelease = false;
                    if (ammoType == 4) {
                        Vehicle.player.setLoop(2, -1, false);
                        Vehicle.velocityX = directionX * speed >> 8;
                        Vehicle.velocityY = directionY * speed >> 8;
                        Vehicle.mode = 1;
                    }
                }
            } else {
                if (Vehicle.mode == 0 || Vehicle.mode == 1) {
                    this.boostSprite.advance(dt);
                    this.boostHintSprite.advance(dt);
                }
                // The boost is applied once per shot, adding 8000 along the unit velocity
                // direction.
                if (boostUsed && !boostApplied) {
                    int length = FixedMath.sqrt(FixedMath.multiply(Vehicle.velocityX, Vehicle.velocityX)
                            + FixedMath.multiply(Vehicle.velocityY, Vehicle.velocityY));
                    int directionX = FixedMath.divide(Vehicle.velocityX, length);
                    int directionY = FixedMath.divide(Vehicle.velocityY, length);
                    Vehicle.velocityX += FixedMath.multiply(directionX, 8000);
                    Vehicle.velocityY += FixedMath.multiply(directionY, 8000);
                    this.boostSprite.setLoop(1, -1, false);
                    boostApplied = true;
                }
                // The ammo 7 projectile stays below ceilingY, and the up and down keys change its
                // vertical speed by 500 per tick.
                if (ammoType == 7) {
                    if (FixedMath.toInt(Vehicle.player.y) <= this.ceilingY) {
                        Vehicle.player.y = FixedMath.toFixed(this.ceilingY);
                    }
                    if ((this.keyState & 4) != 0) {
                        Vehicle.velocityY -= 500;
                        this.gliderFrame = 0;
                    }
                    if ((this.keyState & 8) != 0) {
                        Vehicle.velocityY += 500;
                        this.gliderFrame = 0;
                    }
                    if (Vehicle.player.isFinished()) {
                        Vehicle.player.setLoop(this.gliderFrame, 1, false);
                    }
                }
                Vehicle.updateMotion(dt);
                this.shotX = Vehicle.player.x;
                this.shotY = Vehicle.player.y;
                // Mode 0 records up to 100 trail points; any other mode hides the previous shot's
                // trail.
                if (Vehicle.mode == 0 && this.trailLength < 100) {
                    this.trailX[this.trailIndex][this.trailLength] = FixedMath.toInt(this.shotX);
                    this.trailY[this.trailIndex][this.trailLength] = FixedMath.toInt(this.shotY);
                    this.trailLength++;
                } else {
                    this.prevTrailLength = 0;
                }
                int x = FixedMath.toInt(this.shotX);
                int y = FixedMath.toInt(this.shotY);
                // A splash spawns once when a mode 3 projectile falls 40 pixels below the floor.
                if (!this.splashShown && Vehicle.mode == 3 && y > levelHeight + 30 + 10) {
                    spawnEffect(x, y, 4);
                    this.splashShown = true;
                }
                // Modes 6 and 3 end the shot after 2000 ms, except during the clear sequence.
                if ((Vehicle.mode == 6 || Vehicle.mode == 3) && currentState != 9 && Vehicle.elapsed > 2000) {
                    this.requestState(2);
                }
                // After a hit, a projectile left of every block with no spin charge switches to
                // mode 3 once it has been idle for 1000 ms.
                if (Vehicle.mode != 1 && this.spinCharges < 1 && this.hasHit && x < this.minBlockX) {
                    this.idleTime += dt;
                    if (this.idleTime > 1000 && Vehicle.mode != 3) {
                        Vehicle.mode = 3;
                        Vehicle.elapsed = 0;
                    }
                } else if (ammoType == 7) {
                    // Ammo 7 ends 300 pixels past the last block. Because - binds tighter than >>,
                    // the middle test is x below (launcherX - canvas width) / 2, which keeps the
                    // camera on the launcher and changes the vertical speed.
                    if (x > this.maxBlockX) {
                        if (currentState != 9 && x > this.maxBlockX + 300) {
                            this.requestState(2);
                        }
                    } else if (x < launcherX - GameScreen.getCanvasWidth() >> 1) {
                        this.cameraTargetX = launcherX;
                        this.cameraTargetY = launcherY;
                        Vehicle.velocityY -= Vehicle.physicsParams[4] * dt;
                    } else {
                        this.cameraTargetX = x;
                        this.cameraTargetY = y;
                    }
                } else {
                    if (Vehicle.mode != 3) {
                        this.cameraTargetX = x;
                    }
                    this.cameraTargetY = y;
                }
            }
        }
        // Physics stops while frozen. Otherwise stepBlocks(8) runs once for each 8 ms below dt, so
        // 20 ms gives two steps, 40 ms gives four and 8 ms gives none.
        if (freezeTimer > 0) {
            freezeTimer -= dt;
        } else {
            if ((blinkTimer += dt) > 3500) {
                blinkTimer %= 3500;
            }
            for (int elapsed = 8; elapsed < dt; elapsed += 8) {
                stepBlocks(8);
            }
        }
        // The final camera position is handed to the view renderer.
        ViewRenderer.setScroll(cameraX, cameraY);
    }

    public final void drawBlocks(Graphics graphics) {
        int offsetX = -cameraX + viewOriginX;
        int offsetY = -cameraY + viewOriginY;
        for (int n = 0; n < blockCount; n++) {
            int width = blocks[n][6];
            int height = blocks[n][7];
            int centerX = blocks[n][0] + offsetX + blocks[n][6] / 2;
            int centerY = blocks[n][1] + offsetY + blocks[n][7] / 2;
            // Gone blocks are skipped, and type 45 shows only in the last 500 ms of each 3500 ms
            // blink cycle.
            if (blocks[n][8] != 6 && (blocks[n][2] != 45 || blocks[n][2] == 45 && blinkTimer > 3000)) {
                // The solid flag draws a filled rectangle in the type's colour with an outline,
                // instead of art.
                if ((blocks[n][4] & solidColorFlag) != 0) {
                    graphics.setColor(blockColors[blocks[n][2]]);
                    graphics.fillRect(centerX - (width >> 1), centerY - (height >> 1), width, height);
                    graphics.setColor(52394);
                    graphics.drawRect(centerX - (width >> 1), centerY - (height >> 1), width - 1, height - 1);
                } else if (blocks[n][2] >= 8) {
                    objectSprites[blocks[n][2]][blocks[n][3]].draw(graphics, centerX, centerY);
                } else {
                    // Types 0 to 7 show damage: the frame equals the damage, capped at 2. Rotated
                    // art is drawn from its top-left corner, other art from the centre.
                    if ((blocks[n][4] & 1) != 0) {
                        if (blocks[n][9] > 2) {
                            rotatedSprites[blocks[n][2]][blocks[n][3]].restart(2);
                        } else {
                            rotatedSprites[blocks[n][2]][blocks[n][3]].restart(blocks[n][9]);
                        }
                    } else if (blocks[n][9] > 2) {
                        objectSprites[blocks[n][2]][blocks[n][3]].restart(2);
                    } else {
                        objectSprites[blocks[n][2]][blocks[n][3]].restart(blocks[n][9]);
                    }
                    if ((blocks[n][4] & 1) == 0) {
                        objectSprites[blocks[n][2]][blocks[n][3]].draw(graphics, centerX, centerY);
                    } else {
                        rotatedSprites[blocks[n][2]][blocks[n][3]].draw(graphics, centerX - (width >> 1), centerY - (height >> 1));
                    }
                }
                int icon;
                // Icon number is the flag bits minus one, so flags 4 give (4 & 14) >> 1 = 2 and
                // icon 1; no icon bits gives -1 and no icon.
                if ((icon = ((blocks[n][4] & iconMask) >> iconShift) - 1) >= 0) {
                    blockIcons[icon].draw(graphics, centerX, centerY);
                    if (icon == 1 && freezeTimer > 0) {
                        freezeIcon.draw(graphics, centerX, centerY);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        // The previous and current trails are drawn as one grid-cell mark per recorded point.
        for (int n = 0; n < prevTrailLength; n++) {
            gridCell.paintAt(trailX[prevTrailIndex][n] - cameraX + viewOriginX, trailY[prevTrailIndex][n] - cameraY + viewOriginY);
        }
        for (int n = 0; n < trailLength; n++) {
            gridCell.paintAt(trailX[trailIndex][n] - cameraX + viewOriginX, trailY[trailIndex][n] - cameraY + viewOriginY);
        }
    }

    public final void loadLevel() {
        int count = 0;
        int targets = 0;
        int minX = 10000;
        int maxX = 0;
        int minY = 10000;
        shotsFired = 0;
        bonusCount = 0;
        tutorialPending = false;
        try {
            LevelLayer[] layers = this.level.layers;
            // Ammo counts come straight from the level, and shotsLeft sums all eight slots.
            ammoCounts[0] = this.level.basicCount;
            ammoCounts[1] = this.level.drillCount;
            ammoCounts[2] = this.level.heavyCount;
            ammoCounts[3] = this.level.bombCount;
            ammoCounts[4] = this.level.spinCount;
            ammoCounts[5] = this.level.ghostCount;
            ammoCounts[6] = this.level.extraCount;
            LevelData data = this.level;
            levelFirstGoal = data.firstGoal;
            levelSecondGoal = this.level.secondGoal;
            levelThirdGoal = this.level.thirdGoal;
            shotsLeft = 0;
            for (int n = 0; n < ammoCounts.length; n++) {
                shotsLeft += ammoCounts[n];
            }
            totalShots = shotsLeft;
            tutorialVisible = false;
            // Levels 0, 1 and 2 always start their tutorial steps. Levels 10, 15, 20, 30 and 40 do
            // so only while that ammo's intro is unseen.
            if (GameBase.currentLevel == 0 || GameBase.currentLevel == 1 || GameBase.currentLevel == 2
                    || GameBase.currentLevel == 10 || GameBase.currentLevel == 15 || GameBase.currentLevel == 20
                    || GameBase.currentLevel == 30 || GameBase.currentLevel == 40) {
                tutorialNext = false;
                switch (GameBase.currentLevel) {
                    case 0:
                        tutorialVisible = true;
                        tutorialStep = 0;
                        break;
                    case 1:
                        tutorialVisible = true;
                        tutorialStep = 2;
                        break;
                    case 2:
                        tutorialVisible = true;
                        tutorialStep = 5;
                        break;
                    case 10:
                        if (!ammoIntroSeen[3]) {
                            tutorialVisible = true;
                            tutorialStep = 7;
                        }
                        break;
                    case 15:
                        if (!ammoIntroSeen[4]) {
                            tutorialVisible = true;
                            tutorialStep = 8;
                        }
                        break;
                    case 20:
                        if (!ammoIntroSeen[5]) {
                            tutorialVisible = true;
                            tutorialStep = 9;
                        }
                        break;
                    case 30:
                        if (!ammoIntroSeen[6]) {
                            tutorialVisible = true;
                            tutorialStep = 10;
                        }
                        break;
                    case 40:
                        if (!ammoIntroSeen[1]) {
                            tutorialVisible = true;
                            tutorialStep = 11;
                        }
                        break;
                    default:
                        tutorialVisible = false;
                        break;
                }
            }
            // The blocks table is allocated once; the count carries over between layers.
            blocks = new int[maxBlocks][10];
            for (int n = layers.length - 1; n >= 0; n--) {
                TileLayer layer = (TileLayer) layers[n].content;
                LayerObject[] objects = layer.objects;
                levelHeight = layer.height;
                levelWidth = layer.width;
                cellWidth = 14;
                cellHeight = 14;
                for (int obj = objects.length - 1; obj >= 0; obj--) {
                    switch (objects[obj].kind) {
                        case 0:
                            {
                                BlockData block = (BlockData) objects[obj].data;
                                blocks[count][0] = block.position[0];
                                blocks[count][1] = block.position[1];
                                blocks[count][2] = block.type;
                                if (blocks[count][2] >= 14 && blocks[count][2] <= 23) {
                                    targets++;
                                }
                                if (blocks[count][2] >= 8 && blocks[count][2] <= 13) {
                                    bonusCount++;
                                }
                                blocks[count][3] = block.variant;
                                // Block size comes from the rotated frame for rotated types 0 to
                                // 7, otherwise from the art's first frame rect. Width and height
                                // are swapped when flags equal 64.
                                if (block.flags == 64 && block.type <= 7) {
                                    blocks[count][4] |= rotatedFlag;
                                    blocks[count][6] = rotatedSprites[block.type][block.variant].getFrameWidth(0);
                                    blocks[count][7] = rotatedSprites[block.type][block.variant].getFrameHeight();
                                } else if (objectSprites[block.type][block.variant] != null) {
                                    Frame rect;
                                    if ((rect = objectSprites[block.type][block.variant].getFrameRect(0)) != null) {
                                        if (block.flags == 64) {
                                            blocks[count][4] |= rotatedFlag;
                                            blocks[count][6] = rect.height;
                                            blocks[count][7] = rect.width;
                                        } else {
                                            blocks[count][6] = rect.width;
                                            blocks[count][7] = rect.height;
                                        }
                                    } else if (block.flags == 64) {
                                        blocks[count][4] |= rotatedFlag;
                                        blocks[count][6] = objectSprites[block.type][block.variant].getFrameHeight();
                                        blocks[count][7] = objectSprites[block.type][block.variant].getFrameWidth(0);
                                    } else {
                                        blocks[count][6] = objectSprites[block.type][block.variant].getFrameWidth(0);
                                        blocks[count][7] = objectSprites[block.type][block.variant].getFrameHeight();
                                    }
                                } else {
                                    // With no art, the size is built from 14-pixel cells by
                                    // variant: 0 to 4 are one to five cells wide and one high, 5
                                    // is 2 by 2 and 6 is 4 by 2, so variant 6 gives 56 by 28.
                                    int[] widthRow = blocks[count];
                                    int columns;
                                    switch (block.variant) {
                                        case 0:
                                            columns = 1;
                                            break;
                                        case 1:
                                            columns = 2;
                                            break;
                                        case 2:
                                            columns = 3;
                                            break;
                                        case 3:
                                            columns = 4;
                                            break;
                                        case 4:
                                            columns = 5;
                                            break;
                                        case 5:
                                            columns = 2;
                                            break;
                                        case 6:
                                            columns = 4;
                                            break;
                                        default:
                                            columns = 0;
                                            break;
                                    }
                                    widthRow[6] = columns * 14;
                                    int[] heightRow = blocks[count];
                                    int rows;
                                    switch (block.variant) {
                                        case 5:
                                        case 6:
                                            rows = 2;
                                            break;
                                        default:
                                            rows = 1;
                                            break;
                                    }
                                    heightRow[7] = rows * 14;
                                }
                                // Every block starts resting, with no damage.
                                blocks[count][8] = 1;
                                blocks[count][9] = 0;
                                if (blocks[count][0] < minX) {
                                    minX = blocks[count][0];
                                }
                                if (blocks[count][0] > maxX) {
                                    maxX = blocks[count][0];
                                }
                                if (blocks[count][1] < minY) {
                                    minY = blocks[count][1];
                                }
                                count++;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {}
        score = 0;
        minBlockX = minX;
        maxBlockX = maxX;
        // Sets the ceiling for ammo 7 at 20 pixels above the highest block.
        ceilingY = minY - 20;
        blockCount = count;
        blinkTimer = 0;
        targetCount = targets;
        secretFound = false;
        targetsHit = 0;
        hitStreak = 1;
        bonusesCollected = 0;
        secretsFound = 0;
        prevTrailLength = 0;
        trailLength = 0;
        // Effects left from the previous level are cleared.
        EffectPool.clear();
        launchEffectShown = false;
    }

    /**
     * One 8 ms physics step. Column 8 states: 0 falls one pixel per step, 1 rests, 2 slides left,
     * 3 slides right, 4 and 5 become gone (6). A block is supported by any block under its full
     * width, or by the floor.
     */
    public final void stepBlocks(int dt) {
        boolean settled = true;
        if (currentState == 3 || currentState == 9 || physicsState != 1) {
            for (int n = 0; n < blockCount; n++) {
                int below = probeBlock(n, 3);
                boolean supported = below != -1 || isGrounded(n);
                switch (blocks[n][8]) {
                    case 0:
                        {
                            // Probing the middle fifth is done for its contact effects, such as
                            // explosions and crushing targets.
                            this.probeBlock(n, 1);
                            this.fallSpeed[n] += 2048;
                            if (supported) {
                                blocks[n][8] = 1;
                                // Types 40 and 47 break when they land on the floor.
                                if (blocks[n][2] != 40 && blocks[n][2] != 47 || !isGrounded(n)) {
                                    break;
                                }
                                blocks[n][8] = 4;
                                break;
                            }
                            blocks[n][1]++;
                            break;
                        }
                    case 1:
                        {
                            int middle = this.probeBlock(n, 1);
                            int leftEdge = this.probeBlock(n, 0);
                            int rightEdge = this.probeBlock(n, 2);
                            boolean onLeft = leftEdge != -1;
                            boolean onRight = rightEdge != -1;
                            boolean onMiddle = middle != -1;
                            if (!supported) {
                                blocks[n][8] = 0;
                                this.fallSpeed[n] = 0;
                                break;
                            }
                            // A block resting only on its left two fifths tips and slides right,
                            // if nothing is beside it on the right or below its right corner; the
                            // mirror case slides left. Blocks above ride along while it keeps
                            // sliding.
                            if (onLeft && !onMiddle && !onRight) {
                                if (this.probeBlock(n, 7) == -1 && this.probeBlock(n, 5) == -1) {
                                    blocks[n][8] = 3;
                                    this.probeBlock(n, 3);
                                    if (blocks[n][8] == 3) {
                                        this.carryBlocksAbove(n);
                                    }
                                    break;
                                }
                                blocks[n][8] = 1;
                                break;
                            }
                            if (onRight && !onMiddle && !onLeft) {
                                if (this.probeBlock(n, 6) == -1 && this.probeBlock(n, 4) == -1) {
                                    blocks[n][8] = 2;
                                    this.probeBlock(n, 3);
                                    if (blocks[n][8] == 2) {
                                        this.carryBlocksAbove(n);
                                    }
                                    break;
                                }
                                blocks[n][8] = 1;
                            }
                            break;
                        }
                    case 2:
                        {
                            boolean blocked = this.probeBlock(n, 6) != -1;
                            if (!supported) {
                                blocks[n][8] = 0;
                                this.fallSpeed[n] = 0;
                                break;
                            }
                            // A left slide stops at a wall or 200 pixels left of the leftmost
                            // block. Column 5 moves with x.
                            if (!blocked && blocks[n][0] > this.minBlockX - 200) {
                                blocks[n][0]--;
                                blocks[n][5]--;
                                break;
                            }
                            blocks[n][8] = 1;
                            break;
                        }
                    case 3:
                        {
                            boolean blocked = this.probeBlock(n, 7) != -1;
                            if (!supported) {
                                blocks[n][8] = 0;
                                this.fallSpeed[n] = 0;
                                break;
                            }
                            if (!blocked) {
                                blocks[n][0]++;
                                blocks[n][5]++;
                                break;
                            }
                            blocks[n][8] = 1;
                            break;
                        }
                    case 4:
                    case 5:
                        blocks[n][8] = 6;
                        physicsState = 2;
                        break;
                    default:
                        break;
                }
                // The pass counts as settled only if every block rests or is gone.
                if (!(blocks[n][8] == 1 || blocks[n][8] == 6)) {
                    settled = false;
                }
            }
            // A break resets the phase to 0 and skips the settle count.
            if (physicsState == 2) {
                physicsState = 0;
                return;
            }
            // The second settled pass (counted since the last switch) marks physics as settled.
            if (settled && ++settleCount > 1) {
                settleCount = 0;
                physicsState = 1;
            }
        }
    }

    // Returns the last block touching the given side of a block, applying contact effects on the way.
    private int probeBlock(int index, int side) {
        int x = blocks[index][0];
        int y = blocks[index][1];
        int probeWidth = 1;
        int probeHeight = 1;
        int width = blocks[index][6];
        int height = blocks[index][7];
        // Side probes use fifths of the block's width. For width 70, a fifth is 14: side 0 probes
        // x to x+27, side 1 x+28 to x+41, and side 2 x+42 to x+69.
        int fifth = width / 5;
        switch (side) {
            case 0:
                y += height;
                probeWidth = fifth << 1;
                break;
            case 1:
                x += fifth << 1;
                y += height;
                probeWidth = fifth;
                break;
            case 2:
                x += width - (fifth << 1);
                y += height;
                probeWidth = fifth << 1;
                break;
            case 3:
                y += height;
                probeWidth = width;
                break;
            case 4:
                x--;
                y += height;
                break;
            case 5:
                x += width;
                y += height;
                break;
            case 6:
                x--;
                probeHeight = height;
                break;
            case 7:
                x += width;
                probeHeight = height;
                break;
            case 8:
                x += fifth;
                probeWidth = fifth;
                y--;
                break;
            case 9:
                probeWidth = fifth;
                y--;
                break;
            case 10:
                x += width - fifth;
                probeWidth = fifth;
                y--;
                break;
            case 11:
                probeWidth = width;
                y--;
                break;
            default:
                break;
        }
        // Scans all blocks from the top index down, so the block returned is the overlapping one
        // with the lowest index. Every overlap still gets its contact effects.
        int found = -1;
        int contacts = 0;
        for (int n = blockCount - 1; n >= 0; n--) {
            if (blocks[n][8] != 6) {
                int top = blocks[n][1];
                int otherHeight = blocks[n][7];
                if (top < y + probeHeight && top + otherHeight > y) {
                    int left = blocks[n][0];
                    int otherWidth = blocks[n][6];
                    if (left < x + probeWidth && left + otherWidth > x) {
                        // A sliding block that finds a second support below stops; a falling block
                        // landing on a sliding one makes blocks above that slider ride along.
                        if (side == 3 && (blocks[index][8] == 2 || blocks[index][8] == 3)) {
                            if (++contacts > 1) {
                                blocks[index][8] = 1;
                            }
                        } else if (side == 3 && blocks[index][8] == 0 && (blocks[n][8] == 2 || blocks[n][8] == 3)) {
                            carryBlocksAbove(n);
                        }
                        int type = blocks[n][2];
                        found = n;
                        // Type 47 explodes on any contact, whether it is the probed block or the
                        // probing one.
                        if (type == 47) {
                            blocks[n][8] = 4;
                            explode(found);
                        } else if (blocks[index][2] == 47) {
                            blocks[index][8] = 4;
                            explode(index);
                        }
                        // The else branch runs only when a falling block lands from above on a
                        // resting or sliding block and one of them is type 40 or in 8 to 23; a
                        // block below in 8 to 23 is then crushed and counted. Otherwise a type 46
                        // block in state 5 spreads state 5 to reactive resting neighbours, and a
                        // neighbour of type 46 probes its own sides to spread further.
                        if (type != 40 && blocks[index][2] != 40 && (type < 8 || type > 23)
                                && (blocks[index][2] < 8 || blocks[index][2] > 23)
                                || blocks[n][8] != 1 && blocks[n][8] != 3 && blocks[n][8] != 2 || side != 3
                                || blocks[index][8] != 0) {
                            if (chainReactive[type] && blocks[n][8] == 1 && blocks[index][2] == 46 && blocks[index][8] == 5) {
                                blocks[n][8] = 5;
                                if (blocks[n][2] == 46) {
                                    this.probeBlock(n, 9);
                                    this.probeBlock(n, 8);
                                    this.probeBlock(n, 10);
                                    this.probeBlock(n, 6);
                                    this.probeBlock(n, 7);
                                    this.probeBlock(n, 3);
                                }
                            }
                        } else if (type >= 8 && type <= 23) {
                            blocks[n][8] = 4;
                            score += GameData.blockScores[blocks[n][2]];
                            if (type >= 14) {
                                targetsHit++;
                                hitStreak++;
                                if (type >= 20) {
                                    spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 5);
                                } else {
                                    spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 17);
                                }
                            } else {
                                bonusesCollected++;
                                spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 1);
                                if (blocks[n][2] == 12) {
                                    secretFound = true;
                                    spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 15);
                                } else {
                                    spawnEffect(blocks[n][0] + (blocks[n][6] >> 1), blocks[n][1] + (blocks[n][7] >> 1), 13);
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static boolean isGrounded(int index) {
        // True when the block's bottom is at or below the floor.
        if (blocks[index][1] + blocks[index][7] >= levelHeight) {
            return true;
        }
        return false;
    }

    // Makes blocks resting on a sliding block slide with it when most of their width is supported.
    private void carryBlocksAbove(int index) {
        // Candidates are blocks touching a one-pixel strip above the slider and free in the slide
        // direction. The supported width must be over 66 percent: a 42-wide block hanging 14
        // pixels over gives 28 * 100 / 42 = 66 and stays; hanging over by 10 gives 76 and rides.
        int x = blocks[index][0];
        int top = blocks[index][1] - 1;
        int width = blocks[index][6];
        for (int n = 0; n < blockCount; n++) {
            if (blocks[n][8] != 6 && n != index && overlaps(blocks[n][0], blocks[n][1], blocks[n][6], blocks[n][7], x, top, width)
                    && (blocks[index][8] == 2 && probeBlock(n, 6) == -1 || blocks[index][8] == 3 && probeBlock(n, 7) == -1)) {
                int supportedWidth = blocks[n][6];
                if (blocks[n][0] < blocks[index][0]) {
                    supportedWidth -= blocks[index][0] - blocks[n][0];
                }
                if (blocks[n][0] + blocks[n][6] > blocks[index][0] + blocks[index][6]) {
                    supportedWidth -= blocks[n][0] + blocks[n][6] - (blocks[index][0] + blocks[index][6]);
                }
                if (supportedWidth * 100 / blocks[n][6] > 66) {
                    // A rider copies the slider's state, may be stopped by a second support below,
                    // and carries its own riders while still sliding.
                    blocks[n][8] = blocks[index][8];
                    probeBlock(n, 3);
                    if (blocks[n][8] == blocks[index][8]) {
                        carryBlocksAbove(n);
                    }
                }
            }
        }
    }

    protected static void resetPhysics() {
        physicsState = 0;
    }

    public static void resetView() {
        // A world point at (cameraX, cameraY) is drawn at the horizontal centre, 30 pixels above
        // the bottom.
        viewOriginX = GameScreen.getCanvasWidth() >> 1;
        viewOriginY = GameScreen.getCanvasHeight() - 30;
        cameraX = 0;
        cameraY = 0;
    }

    public final void initPalette() {
        paletteIndices = new int[32];
        for (int n = 0; n < 32; n++) {
            paletteIndices[n] = n;
        }
    }

    public static void resetBolts() {
        // A boltSource of -1 keeps updateBolts idle until a source is set.
        boltX = new int[3][5];
        boltY = new int[3][5];
        boltStartX = new int[3];
        boltStartY = new int[3];
        boltEndX = new int[3];
        boltEndY = new int[3];
        boltSource = -1;
        boltCount = 0;
    }

    public final void updateBolts(int dt) {
        // Every time more than 100 ms have gathered, bolts are rebuilt from the source's centre to
        // each other member of the last chain group that contains it.
        if (boltSource != -1 && (boltTimer += dt) > 100) {
            boltTimer = 0;
            int group = -1;
            GameScreen2.boltCount = 0;
            for (int n = 0; n < chainGroups.length; n++) {
                for (int member = 0; member < chainGroups[n].length; member++) {
                    if (chainGroups[n][member] == boltSource) {
                        group = n;
                    }
                }
            }
            if (group >= 0) {
                for (int n = 0; n < chainGroups[group].length; n++) {
                    int target = chainGroups[group][n];
                    if (boltSource != target) {
                        int slot = GameScreen2.boltCount;
                        int startX = blocks[boltSource][0] + blocks[boltSource][6] / 2;
                        int startY = blocks[boltSource][1] + blocks[boltSource][7] / 2;
                        int endX = blocks[target][0] + blocks[target][6] / 2;
                        int endY = blocks[target][1] + blocks[target][7] / 2;
                        boltStartX[slot] = startX;
                        boltStartY[slot] = startY;
                        boltEndX[slot] = endX;
                        boltEndY[slot] = endY;
                        int spanX = endX - startX;
                        int spanY = endY - startY;
                        // Each bolt has five points spaced a fifth of the way along, without the
                        // end point. A span of 100 gives offsets 0, 20, 40, 60 and 80, with jitter
                        // added on even points and subtracted on odd ones.
                        for (int segment = 0; segment < 5; segment++) {
                            boltX[slot][segment] = startX + spanX * segment / 5;
                            boltY[slot][segment] = startY + spanY * segment / 5;
                            if (segment % 2 == 0) {
                                boltX[slot][segment] += randomInt(7);
                                boltY[slot][segment] += randomInt(7);
                            } else {
                                boltX[slot][segment] -= randomInt(7);
                                boltY[slot][segment] -= randomInt(7);
                            }
                        }
                        GameScreen2.boltCount++;
                    }
                }
            }
        }
    }

    /**
     * Positions move by velocity times dt, and gravity adds 25 per ms to vy until a particle is
     * 800 ms old.
     */
    public static final void updateDebris(int dt) {
        if (debrisA.state < 800) {
            debrisA.state += dt;
            debrisA.x += debrisA.vx * dt;
            debrisA.y += debrisA.vy * dt;
            debrisA.vy += dt * 25;
        }
        if (debrisB.state < 800) {
            debrisB.state += dt;
            debrisB.x += debrisB.vx * dt;
            debrisB.y += debrisB.vy * dt;
            debrisB.vy += dt * 25;
        }
    }

    public static final void drawDebris(Graphics graphics) {
        if (debrisA.state < 800) {
            // Positions are stored shifted left by 15 and shown relative to the camera.
            int x = (debrisA.x >> 15) - cameraX + viewOriginX;
            int y = (debrisA.y >> 15) - cameraY + viewOriginY;
            debrisA.draw(graphics, x, y);
        }
        if (debrisB.state < 800) {
            int x = (debrisB.x >> 15) - cameraX + viewOriginX;
            int y = (debrisB.y >> 15) - cameraY + viewOriginY;
            debrisB.draw(graphics, x, y);
        }
    }

    /**
     * In this class only kinds 5 and 17 do anything: each restarts one debris sprite at (x, y)
     * with a random sideways speed and an upward launch, replacing any particle still in flight.
     */
    public static final void spawnEffect(int x, int y, int kind) {
        if (kind == 5) {
            debrisA.x = x << 15;
            debrisA.y = y << 15;
            debrisA.vx = randomInt(5000) - 2500;
            debrisA.vy = -7250;
            debrisA.state = 0;
        }
        if (kind == 17) {
            debrisB.x = x << 15;
            debrisB.y = y << 15;
            debrisB.vx = randomInt(5000) - 2500;
            debrisB.vy = -7250;
            debrisB.state = 0;
        }
    }

    /**
     * Out-of-shots panel: a wrapped message under a title, centred near the middle of the screen.
     */
    private void drawBonusInfo(Graphics graphics) {
        int centerY = screenHeight >> 1;
        int lines = Assets.smallFont.getHeight() * 6;
        backdropSprite.paintAt(screenWidth >> 1, screenHeight >> 1);
        textLines = MenuView.wrapText(GameScreen.readStringResource(57), Assets.smallFont, screenWidth - 4);
        int panelY = centerY - (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 1) + 20);
        int panelHeight = lines + (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 1) - 20);
        int lineHeight = Assets.smallFont.getHeight();
        Assets.smallFont.getHeight();
        MenuView.drawFrame(graphics, 0, panelY, screenWidth, panelHeight);
        Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(68), screenWidth >> 1, panelY + 0 + 2, 17);
        for (int n = 0; n < textLines.length; n++) {
            Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                    panelY + (lineHeight << 1) + n * (Assets.smallFont.getHeight() + 2), 17);
        }
    }

    /**
     * Draws the panel for one award number, 0 to 11. Numbers 4 to 8 share one text, placed one
     * line lower; any other number draws only the frame and header.
     */
    public final void drawAward(Graphics graphics, int award) {
        int quarterHeight = screenHeight >> 2;
        int lines = Assets.smallFont.getHeight() * 9;
        int panelY = quarterHeight - (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 1) + 20);
        int panelHeight = lines + (MenuView.frames[1].getHeight() + (MenuView.frames[1].getHeight() >> 1) - 20);
        int lineHeight = Assets.smallFont.getHeight();
        int iconY = panelY + lineHeight * 3;
        int textY = panelY + awardIcons[0].getHeight() + lineHeight;
        int titleY = panelY + 4 + 15;
        MenuView.drawFrame(graphics, 0, panelY, screenWidth, panelHeight);
        Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(104), screenWidth >> 1, 5, 17);
        switch (award) {
            case 0:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(105), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(118), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[0].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 1:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(106), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(119), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[1].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 2:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(107), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(120), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[2].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 3:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(108), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(121), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[3].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 4:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(112), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(59), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + lineHeight + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[4].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 5:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(113), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(59), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + lineHeight + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[5].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 6:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(114), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(59), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + lineHeight + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[6].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 7:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(115), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(59), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + lineHeight + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[7].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 8:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(116), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(59), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + lineHeight + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[8].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 9:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(109), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(122), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[9].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 10:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(110), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(124), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[10].paintAt(displayWidth >> 1, iconY + 4);
                return;
            case 11:
                Assets.mediumFont.drawString(graphics, GameScreen.readStringResource(111), screenWidth >> 1, titleY, 17);
                textLines = MenuView.wrapText(GameScreen.readStringResource(123), Assets.smallFont, screenWidth - 4);
                for (int n = 0; n < textLines.length; n++) {
                    Assets.smallFont.drawString(graphics, textLines[n], displayWidth / 2,
                            textY + n * (Assets.smallFont.getHeight() + 2), 17);
                }
                awardIcons[11].paintAt(displayWidth >> 1, iconY + 4);
                break;
            default:
                break;
        }
    }

    private static void drawAmmoQueue(Graphics graphics) {
        // One icon per stocked ammo type is drawn, stepping left from the launcher by half of
        // (icon width + 24).
        int spacing = (itemIcons[2].getWidth() + 24) / 2;
        int shown = 0;
        for (int n = 0; n < 7; n++) {
            if (ammoCounts[n] != 0) {
                itemIcons[n].draw(graphics, launcherX + viewOriginX - cameraX - spacing * shown,
                        0 + launcherY + viewOriginY - cameraY);
                shown++;
            }
        }
    }

    /**
     * Grants each award once and adds one to pendingAwards per new grant. Totals use all 30
     * levels: 50 best bonuses give award 2, and 10 levels with secrets give award 3.
     */
    public static void checkAwards() {
        if (!awardsEarned[0][2]) {
            int total = 0;
            for (int n = 0; n < 30; n++) {
                total += bestBonuses[n];
            }
            if (total >= 50) {
                awardsEarned[0][2] = true;
                awardIds[0][2] = 2;
                awardFlags[2] = true;
                pendingAwards++;
            }
        }
        if (!awardsEarned[1][0]) {
            int total = 0;
            for (int n = 0; n < 30; n++) {
                total += secretLevels[n];
            }
            if (total >= 10) {
                awardsEarned[1][0] = true;
                awardIds[1][0] = 3;
                awardFlags[3] = true;
                pendingAwards++;
            }
        }
        // Award 9 comes from SudokuScreen.revealed[2] or from finishing level index 29.
        if (SudokuScreen.revealed[2] && !awardsEarned[3][0] || GameBase.currentLevel == 29 && !awardsEarned[3][0]) {
            awardsEarned[3][0] = true;
            awardIds[3][0] = 9;
            awardFlags[9] = true;
            pendingAwards++;
        }
        // Award 10 needs award 11 and revealed[2] first, then top ratings in all three groups and
        // at least one of 20 star entries equal to 3. The count rises only when it is granted in
        // this call.
        if (SudokuScreen.revealed[2] && !awardsEarned[3][1] && awardsEarned[3][2]) {
            boolean missingTopRating = false;
            boolean challengeDone = false;
            for (int world = 0; world < 3; world++) {
                for (int level = 0; level < 10; level++) {
                    if (levelRatings[world][level] < 5) {
                        missingTopRating = true;
                    }
                }
            }
            for (int n = 0; n < 20; n++) {
                if (GameBase.stars[n] == 3) {
                    challengeDone = true;
                }
            }
            if (!missingTopRating && challengeDone) {
                awardsEarned[3][1] = true;
                awardIds[3][1] = 10;
                awardFlags[10] = true;
            }
            if (awardsEarned[3][1]) {
                pendingAwards++;
            }
        }
        // Award 1 needs highestLevel above 9 and top ratings on all ten levels of the current
        // group.
        if (!awardsEarned[0][1] && (highestLevel > 9 || highestLevel > 19 || highestLevel > 29 || highestLevel > 39)) {
            boolean missingTopRating = false;
            for (int n = 0; n < 10; n++) {
                if (levelRatings[SudokuScreen.levelGroup][n] < 5) {
                    missingTopRating = true;
                }
            }
            if (!missingTopRating) {
                awardsEarned[0][1] = true;
                awardIds[0][1] = 1;
                awardFlags[1] = true;
                pendingAwards++;
            }
        }
        // The remaining awards are tied to finishing given levels, some only in a given
        // Assets.mode: 11 at 19 in mode 1, 0 for clearing level 0, 4 and 5 at 9 and 19 in mode 0,
        // and 6 and 7 at 29 and 39.
        if (GameBase.currentLevel == 19 && Assets.mode == 1 && !awardsEarned[3][2]) {
            awardsEarned[3][2] = true;
            awardIds[3][2] = 11;
            awardFlags[11] = true;
            pendingAwards++;
        }
        if (GameBase.currentLevel == 0 && levelCleared && !awardsEarned[0][0]) {
            awardsEarned[0][0] = true;
            awardIds[0][0] = 0;
            awardFlags[0] = true;
            pendingAwards++;
        }
        if (Assets.mode == 0 && GameBase.currentLevel == 9 && !awardsEarned[1][1]) {
            awardsEarned[1][1] = true;
            awardIds[1][1] = 4;
            awardFlags[4] = true;
            pendingAwards++;
        }
        if (Assets.mode == 0 && GameBase.currentLevel == 19 && !awardsEarned[1][2]) {
            awardsEarned[1][2] = true;
            awardIds[1][2] = 5;
            awardFlags[5] = true;
            pendingAwards++;
        }
        if (GameBase.currentLevel == 29 && !awardsEarned[2][0]) {
            awardsEarned[2][0] = true;
            awardIds[2][0] = 6;
            awardFlags[6] = true;
            pendingAwards++;
        }
        if (GameBase.currentLevel == 39 && !awardsEarned[2][1]) {
            awardsEarned[2][1] = true;
            awardIds[2][1] = 7;
            awardFlags[7] = true;
            pendingAwards++;
        }
    }
}
