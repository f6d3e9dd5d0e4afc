/*
 * Runs one level of a placement puzzle. In state 5 the player moves a cursor over the level's
 * blocks and puts up to 15 markers on them, each costing one unit of shotsLeft. Confirming sorts
 * the markers by y and enters state 3, where the camera pans to a gauge, the gauge fills, and then
 * the marked blocks are triggered one per intervalMs while the camera follows each one.
 * updateFrame applies queued states through handleStateChange, handles commands, advances sprites
 * at a capped step and runs the logic for the current state; render draws the world and the
 * overlay for that state; onKey places and removes markers and drives the tutorial and result
 * screens. The placed table is shared by tryPlace, tryRemove, isPlaced, the firing sequence and
 * render. State 9 rates the result, saves, and moves on to awards (11) or results (6), while state
 * 8 is the failure screen.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameScreen2 {
    /**
     * Marker image drawn at each placed point. tryRemove halves its getDelay() and getRepeat()
     * values to get the hit box of a marker.
     */
    private Sprite cellSprite;
    /**
     * Gauge drawn at (targetX2, targetY2) during state 3. It counts as full once gaugeValue passes
     * its frame duration.
     */
    private Sprite progressGauge;
    private Sprite hudIcon;
    private Sprite footerSprite;
    private Sprite[] levelIcons;
    /**
     * Milliseconds the gauge has filled. It only grows while the camera rests exactly on the
     * gauge.
     */
    private int gaugeValue;
    /**
     * World position of the gauge, set on confirm to 100 px left of minBlockX and to levelHeight.
     */
    private int targetX2;
    private int targetY2;
    /**
     * Once true, stateTime in state 3 starts counting and the markers begin to fire.
     */
    private boolean gaugeFilled;
    /**
     * Static, and counts milliseconds of unclamped frame time spent in state 5. The HUD and the
     * results screen show it, and a lower value replaces the stored best.
     */
    private static int score;
    /**
     * shotsLeft as it was when the level was set up, so the results screen can show used/total.
     */
    private int startCount;
    /**
     * Index into the tutorial string table. Level 0 runs steps 0 to 3 and level 1 only step 4.
     */
    private int tutorialStep;
    private boolean tutorialActive;
    private String[] tutorialLines;
    /**
     * Sum of every elapsed value, including frames skipped by the 20 ms throttle. It drives the
     * tutorial text blink.
     */
    private int elapsedTicks;
    /**
     * Counts rendered frames in the visible half of the blink during step 2. onKey needs more than
     * 10 before a key press moves on.
     */
    private int tutorialTimer = 0;
    /**
     * Delay between successive markers firing. It also sets the time allowed before the level
     * counts as failed.
     */
    private int intervalMs = 1000;
    /**
     * Next row of placed to fire in state 3. It is reset to 0 when state 0 ends.
     */
    private int nextPlaceIndex = 0;
    /**
     * Up to 15 markers, one row each: block index (-1 when unused or already fired), then x and y.
     * Rows at placedCount and above are ignored.
     */
    private int[][] placed = new int[15][3];
    private int placedCount;
    private int cursorX;
    private int cursorY;
    /**
     * 1 while the cursor is over a block that can still take a marker, else 0. It also selects the
     * cursor animation.
     */
    private int cursorOnTarget;
    private Sprite cursorSprite;
    
    /**
     * Starts with no current state and requests state 0. All level setup happens when that state
     * is applied.
     */
    public PlayScene() {
        currentState = -1;
        requestState(0);
    }
    
    /**
     * Entering state 0 loads this scene's sprites. Levels below 10 get one marker image and
     * ammoType 3, later levels get another and ammoType 1. levelIcons is later indexed by star
     * count 1 to 3.
     */
    public final void enterState(int state) {
        super.enterState(state);
        if (state == 0) {
            if (GameBase.currentLevel < 10) {
                cellSprite = loadSprite(65817, false);
                ammoType = 3;
            } else {
                cellSprite = loadSprite(65819, false);
                ammoType = 1;
            }
            progressGauge = loadSprite(65818, false);
            cursorSprite = loadAnimation(new int[]{65820, 65897}, true);
            hudIcon = loadSprite(65883, false);
            footerSprite = loadSprite(65895, false);
            int[] ids = {
                65815, 65836, 65837, 65835
            };
            levelIcons = new Sprite[ids.length];
            for (int i = 0; i < ids.length; i++) {
                levelIcons[i] = loadSprite(ids[i], false);
            }
        }
    }
    
    public final void releaseResources() {
        super.releaseResources();
        cellSprite = null;
        progressGauge = null;
        hudIcon = null;
        footerSprite = null;
        levelIcons = null;
    }
    
    /**
     * Applies pendingState. The matching case runs first, then the state becomes current,
     * pendingState is cleared so the state is not applied again, the command is dropped and the
     * soft keys are set for the new state.
     */
    protected final void handleStateChange() {
        switch (pendingState) {
        case 0:
            // Only levels 0 and 1 run the tutorial: level 0 starts at step 0 and level 1 at step
            // 4.
            tutorialActive = false;
            if (GameBase.currentLevel == 0 || GameBase.currentLevel == 1) {
                tutorialActive = true;
                tutorialNext = false;
                switch (GameBase.currentLevel) {
                case 0:
                    tutorialStep = 0;
                    break;
                case 1:
                    tutorialStep = 4;
                    break;
                default:
                    tutorialActive = false;
                    break;
                }
            }
            tutorialLines = null;
            freezeTimer = 0;
            // The level is loaded and physics and view are reset before the blocks table is read
            // below for the cursor's start.
            initPalette();
            loadLevel();
            resetPhysics();
            resetView();
            ViewRenderer.resetView(cameraX);
            resetBolts();
            // Marks every marker row unused, so no block index from an earlier attempt remains.
            // placedCount itself is reset when state 0 ends in updateFrame.
            for (int r = 0; r < this.placed.length; r++) {
                this.placed[r][0] = -1;
            }
            int left = this.minBlockX;
            int right = this.maxBlockX;
            int bottom = 0;
            // The cursor starts at the horizontal middle of minBlockX..maxBlockX, at the greatest
            // object y. For example, left 0 and right 200 give cursorX 100.
            for (int r = 0; r < blockCount; r++) {
                int h = blocks[r][1];
                if (bottom < h) {
                    bottom = h;
                }
            }
            this.cursorX = (left + right) / 2;
            this.cursorY = bottom;
            this.cursorOnTarget = 0;
            cameraY = this.cursorY;
            cameraX = this.cursorX;
            // score restarts for the new attempt, and startCount takes the budget the level starts
            // with.
            score = 0;
            startCount = shotsLeft;
            // Runs one update with a 10 ms step. freezeTimer was just set to 0, so this advances
            // blinkTimer and bolts, calls stepBlocks(8) once and syncs the scroll.
            explodeObject(10);
            break;
        case 1:
            // The camera starts at the far right edge and is sent toward the launcher, a quarter
            // screen below its y.
            cameraX = levelWidth;
            cameraY = launcherY + (GameScreen.getCanvasHeight() >> 2);
            cameraTargetX = launcherX;
            cameraTargetY = launcherY + (GameScreen.getCanvasHeight() >> 2);
            cameraMode = 5;
            // Picks the first ammo type, scanning 0 to 6, that has a count above 0. If none has,
            // ammoType keeps its value.
            for (int i = 0; i < 7; i++) {
                if (ammoCounts[i] > 0) {
                    ammoType = i;
                    break;
                }
            }
            break;
        case 2:
            hitStreak = 1;
            cameraMode = 0;
            break;
        case 4:
        case 10:
            cameraMode = 0;
            break;
        case 5:
            cameraMode = 2;
            break;
        case 6:
        case 11:
            // Restarts menuSprite's loop each time the results or award screen opens.
            menuSprite.setLoop(0, -1, false);
            break;
        }
        currentState = pendingState;
        pendingState = -1;
        clearCommand();
        playStateSound();
    }
    
    /**
     * Returns 1 on command 9, 3 or 8 when continue is taken on the results screen (8 for level 19,
     * the highest level unlocking reaches), and 4 when retry is taken. Otherwise it returns 0.
     */
    public final int updateFrame(int elapsed) {
        elapsedTicks += elapsed;
        if (pendingState != -1) {
            handleStateChange();
        }
        if (softKeysDirty) {
            playStateSound();
            softKeysDirty = false;
        }
        if (command != -1) {
            int event = command;
            // The command is cleared before it is handled, so each command acts only once.
            clearCommand();
            if (event == 9) {
                return 1;
            }
            // Confirming in state 5 with at least one placement starts the firing sequence. The
            // camera first moves to the gauge, which sits 100 px left of minBlockX.
            if (event == 1 && currentState == 5 && placedCount > 0) {
                targetX2 = this.minBlockX - 100;
                targetY2 = levelHeight;
                gaugeFilled = false;
                gaugeValue = 0;
                stateTime = 0;
                cameraMode = 1;
                cameraTargetX = targetX2;
                cameraTargetY = targetY2;
                int total = placedCount;
                // Exchange sort on y (column 2) in ascending order, swapping all three columns so
                // each row stays whole. For example, y values 50, 20, 35 become 20, 35, 50, so the
                // highest marker on screen fires first.
                for (int a = 0; a < total; a++) {
                    for (int b = a + 1; b < total; b++) {
                        if (placed[a][2] > placed[b][2]) {
                            int t2 = placed[a][2];
                            placed[a][2] = placed[b][2];
                            placed[b][2] = t2;
                            int t1 = placed[a][1];
                            placed[a][1] = placed[b][1];
                            placed[b][1] = t1;
                            int t0 = placed[a][0];
                            placed[a][0] = placed[b][0];
                            placed[b][0] = t0;
                        }
                    }
                }
                requestState(3);
            }
            // Command 23 on the results or failure screen clears coins, hits and shots and starts
            // the game again.
            if (event == 23 && (currentState == 6 || currentState == 8)) {
                GameScreen2.continueRequested = false;
                coins = 0;
                targetsHit = 0;
                shotsLeft = 0;
                startGame();
            }
            if (currentState == 12 && event == 1) {
                requestState(11);
            }
            if (currentState == 6 && event == 1) {
                GameScreen2.continueRequested = true;
            }
            if (currentState == 8 && event == 5) {
                GameScreen2.retryRequested = true;
            }
            // Each confirm on the award screen uses up one award. It goes to results when none are
            // left, and returns at once without running the frame.
            if (currentState == 11 && event == 1) {
                requestState(--pendingAwards > 0 ? 11 : 6);
                return 0;
            }
        }
        // Logic runs only after at least 20 ms have built up. step is capped at 40 ms, while raw
        // keeps the full time for score: 55 ms gives step 40 and raw 55.
        frameTime += elapsed;
        if (frameTime < 20) {
            return 0;
        }
        int step = frameTime;
        int raw = frameTime;
        if (step > 40) {
            step = 40;
        }
        frameTime = 0;
        // Each of these animated object sprites is advanced only if that slot has a sprite loaded.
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
            // State 0 lasts a single update. It queues placement mode and clears the gauge frame
            // and the marker counters.
            requestState(5);
            progressGauge.seekFrame(0);
            placedCount = 0;
            nextPlaceIndex = 0;
            break;
        case 1:
            explodeObject(step);
            break;
        case 2:
            explodeObject(step);
            break;
        // Three phases: wait for the camera to reach the gauge exactly, fill the gauge, then fire.
        // stateTime only counts from the moment the gauge is full.
        case 3: {
            int dt = step;
            int idle;
            if (gaugeFilled) {
                idle = 1;
            } else if (this.cameraTargetX == cameraX && this.cameraTargetY == cameraY) {
                this.gaugeValue += dt;
                this.progressGauge.advance(dt);
                if (this.gaugeValue > this.progressGauge.getFrameDuration()) {
                    this.gaugeFilled = true;
                }
                idle = 0;
            } else {
                idle = 0;
            }
            if (idle != 0) {
                stateTime += step;
                // Entry n fires once stateTime passes n * intervalMs. With intervalMs 1000 and 3
                // markers they fire after 0, 1000 and 2000 ms, and if targets remain the level
                // fails after 5000 ms.
                if (nextPlaceIndex != this.placedCount
                        && this.stateTime > this.nextPlaceIndex * this.intervalMs) {
                    int obj = this.placed[this.nextPlaceIndex][0];
                    // Sets the block's field 8 to 4 and sends the camera to the marker, a quarter
                    // screen below it. Clearing the row's index stops render from drawing that
                    // marker.
                    blocks[obj][8] = 4;
                    this.cameraTargetX = this.placed[this.nextPlaceIndex][1];
                    this.cameraTargetY = this.placed[this.nextPlaceIndex][2]
                        + (GameScreen.getCanvasHeight() >> 2);
                    this.placed[this.nextPlaceIndex][0] = -1;
                    this.nextPlaceIndex++;
                    physicsState = 2;
                }
                if (targetsHit >= targetCount) {
                    requestState(9);
                    stateTime = 0;
                } else if (stateTime > placedCount * intervalMs + 2000) {
                    requestState(8);
                }
            }
            updateDebris(step);
            explodeObject(step);
            // Checked again after the world update, so hits made in this frame end the level even
            // before the gauge is full.
            if (targetsHit >= targetCount) {
                requestState(9);
                stateTime = 0;
            }
            break;
        }
        case 4:
            explodeObject(step);
            break;
        case 5: {
            // Placement mode. The cursor moves 2 px per update for each held bit: 1 left, 2 right,
            // 4 up and 8 down.
            score += raw;
            int dt = step;
            cursorSprite.advance(dt);
            int left = this.minBlockX;
            // The cursor may go 40 px past maxBlockX, but the camera below stays clamped to
            // maxBlockX.
            int right = this.maxBlockX + 40;
            int bottom = levelHeight;
            if ((this.keyState & 1) != 0) {
                this.cursorX -= 2;
            }
            if ((this.keyState & 2) != 0) {
                this.cursorX += 2;
            }
            if ((this.keyState & 4) != 0) {
                this.cursorY -= 2;
            }
            if ((this.keyState & 8) != 0) {
                this.cursorY += 2;
            }
            if (this.cursorX < left) {
                this.cursorX = left;
            }
            if (this.cursorX > right) {
                this.cursorX = right;
            }
            if (this.cursorY < 0) {
                this.cursorY = 0;
            }
            if (this.cursorY > bottom) {
                this.cursorY = bottom;
            }
            // The camera sits a quarter screen below the cursor, clamped to 0..levelHeight and
            // minBlockX..maxBlockX.
            cameraY = this.cursorY + (GameScreen.getCanvasHeight() >> 2);
            cameraX = this.cursorX;
            if (cameraY > levelHeight) {
                cameraY = levelHeight;
            } else if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraX < this.minBlockX) {
                cameraX = this.minBlockX;
            } else if (cameraX > this.maxBlockX) {
                cameraX = this.maxBlockX;
            }
            this.cursorOnTarget = 0;
            // The same test tryPlace uses: the cursor, with a 2 px margin, must lie inside the
            // block's box (x, y, width in column 6, height in column 7). For a block at x 100 with
            // width 30, cursorX 102 to 127 qualifies.
            for (int i = 0; i < blockCount; i++) {
                if (blocks[i][8] != 6
                        && this.cursorX - 2 >= blocks[i][0]
                        && this.cursorX + 2 < blocks[i][0] + blocks[i][6]
                        && this.cursorY - 2 >= blocks[i][1]
                        && this.cursorY + 2 < blocks[i][1] + blocks[i][7]
                        && objectCollidable[blocks[i][2]] && !this.isPlaced(i)) {
                    this.cursorOnTarget = 1;
                    break;
                }
            }
            explodeObject(step);
            // tutorialNext is set by onKey and used up here. The step moves on and the text is
            // cleared so the next block loads the new step's lines.
            if (tutorialStep >= 0 && tutorialNext) {
                this.tutorialStep++;
                tutorialNext = false;
                this.tutorialLines = null;
            }
            // Text is wrapped lazily and only while the tutorial is active. The steps that end the
            // tutorial also clear tutorialActive, so a step past the table is never looked up.
            if (this.tutorialLines == null && this.tutorialActive) {
                this.tutorialLines = MenuView.wrapText(
                    GameScreen.readStringResource(
                        new int[]{
                            84, 85, 83, 87, 86
                        }[this.tutorialStep]),
                    Assets.smallFont, screenWidth - 4);
            }
            break;
        }
        // There is no break here. When back has not been pressed, state 6 also checks
        // retryRequested like state 8.
        case 6:
            // Continue returns to the caller, with level 19 taking the other return code.
            menuSprite.advance(step);
            if (GameScreen2.continueRequested) {
                GameScreen2.continueRequested = false;
                if (GameBase.currentLevel != 19) {
                    return 3;
                }
                return 8;
            }
        case 8:
            if (GameScreen2.retryRequested) {
                GameScreen2.retryRequested = false;
                return 4;
            }
            break;
        case 9:
            // Debris and objects keep updating for 2000 ms before the result is rated.
            stateTime += step;
            updateDebris(step);
            explodeObject(step);
            if (stateTime > 2000) {
                // One star by default. The player gets 3 stars if at least levelThirdGoal
                // placements are left, or 2 stars if at least levelSecondGoal are left. A stored
                // star count is only ever raised.
                int stars = 1;
                if (levelThirdGoal <= shotsLeft) {
                    stars = 3;
                } else if (levelSecondGoal <= shotsLeft) {
                    stars = 2;
                }
                ratingSprite = this.levelIcons[stars];
                if (stars > GameBase.stars[GameBase.currentLevel]) {
                    GameBase.stars[GameBase.currentLevel] = stars;
                }
                // A lower score replaces the stored best.
                if (score < GameBase.bestScores[GameBase.currentLevel]) {
                    GameBase.bestScores[GameBase.currentLevel] = score;
                }
                // Only clearing the highest unlocked level unlocks the next one, up to level 19.
                if (GameBase.currentLevel == GameBase.unlockedLevels
                        && GameBase.currentLevel < 19) {
                    GameBase.unlockedLevels++;
                }
                checkAwards();
                if (pendingAwards > 0) {
                    unlockedAwardIds = new int[pendingAwards];
                    awardsToShow = pendingAwards;
                    int k = 0;
                    // Copies every achieved but unclaimed award into unlockedAwardIds. Each one is
                    // marked claimed so it is not reported again. k stops at pendingAwards - 1, so
                    // extra awards overwrite the last slot instead of going past the array.
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 3; j++) {
                            if (awardsEarned[i][j] && !awardsShown[i][j]) {
                                awardsShown[i][j] = true;
                                unlockedAwardIds[k] = awardIds[i][j];
                                if (k < pendingAwards - 1) {
                                    k++;
                                }
                            }
                        }
                    }
                }
                // The award screen comes first when any award was collected, then the results.
                // Progress is saved either way.
                if (pendingAwards > 0) {
                    requestState(11);
                } else {
                    requestState(6);
                }
                Assets.saveGame();
            }
            break;
        default:
            break;
        }
        updateCamera(step);
        return 0;
    }
    
    public final void render(Graphics graphics) {
        // Nothing is drawn in state 0. That state lasts only until the next update requests state
        // 5.
        if (currentState == 0) {
            return;
        }
        int screenW = GameScreen.getCanvasWidth();
        int screenH = GameScreen.getCanvasHeight();
        graphics.setClip(0, 0, screenW, screenH);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        // Drawing order is background layers, blocks, debris, markers, cursor, the overlay for the
        // state, then the HUD. World points map to the screen as world - camera + viewOrigin.
        ViewRenderer.paint(graphics, true);
        ViewRenderer.paint(graphics, false);
        drawBlocks(graphics);
        drawDebris(graphics);
        for (int i = 0; i < placedCount; i++) {
            if (placed[i][0] != -1) {
                int px = placed[i][1] - cameraX + viewOriginX;
                int py = placed[i][2] - cameraY + viewOriginY;
                cellSprite.paintAt(px, py);
            }
        }
        int zero = 0;
        // The loop is switched only when the on-target flag differs from the shown frame, so the
        // animation is not restarted every frame.
        if (this.cursorOnTarget != this.cursorSprite.getFrameIndex()) {
            this.cursorSprite.setLoop(this.cursorOnTarget, -1, true);
        }
        int cx = this.cursorX - cameraX + viewOriginX;
        int cy = this.cursorY - cameraY + viewOriginY;
        this.cursorSprite.draw(graphics, cx, cy);
        switch (currentState) {
        case 3:
            progressGauge.draw(graphics, targetX2 - cameraX + viewOriginX, targetY2 - cameraY + viewOriginY);
            break;
        case 5:
            if (placedCount > 0) {
                // The footer appears once at least one marker exists. The shift applies to 4 +
                // getDelay(), so a delay of 40 gives x 22.
                footerSprite.draw(graphics, 4 + footerSprite.getDelay() >> 1,
                    GameScreen.getCanvasHeight() - (footerSprite.getRepeat() >> 1));
            }
            if (tutorialActive) {
                Graphics g2 = graphics;
                int show = 0;
                if (this.tutorialLines != null) {
                    // Text is visible while elapsedTicks % 300 is above 150. For example, 1000
                    // gives 100, so the text is hidden.
                    int blink = this.elapsedTicks % 300 > 150 ? 1 : 0;
                    if (this.tutorialStep == 2 && blink != 0) {
                        this.tutorialTimer++;
                    }
                    if (this.tutorialActive) {
                        show = 1;
                    }
                    if (currentState == 6 || currentState == 9 || currentState == 8) {
                        show = 0;
                    }
                    if (show != 0) {
                        // The banner starts a fifth of the way down the display and is lines *
                        // (font height + 2) + 4 px tall, with two-tone lines along its edges.
                        int top = displayHeight / 5;
                        g2.setColor(2536446);
                        MenuView.fillGradient(g2, 0, top - 2, displayWidth,
                            this.tutorialLines.length * (Assets.smallFont.getHeight() + 2) + 4, 7787263, 102621, 3);
                        g2.setColor(153735);
                        g2.fillRect(0, top - 2, displayWidth, 1);
                        g2.fillRect(0, top + this.tutorialLines.length * (Assets.smallFont.getHeight() + 2) + 2,
                            displayWidth, 1);
                        g2.setColor(2547198);
                        g2.fillRect(0, top - 2 + 1, displayWidth, 1);
                        g2.fillRect(0, top + this.tutorialLines.length * (Assets.smallFont.getHeight() + 2) + 2 - 1,
                            displayWidth, 1);
                        Assets.titleImage.draw(g2, -8, top - 2);
                        if (blink != 0) {
                            for (int i = 0; i < this.tutorialLines.length; i++) {
                                Assets.smallFont.drawString(g2, this.tutorialLines[i], displayWidth / 2, top + i *
                                    (Assets.smallFont.getHeight() + 2), 17);
                            }
                        }
                    }
                }
            }
            break;
        case 6: {
            Graphics g2 = graphics;
            // The results box holds six text lines plus 8 px and the rating image, centred on the
            // screen. Values sit in a right column wide enough for "00:000" plus 8 px.
            int boxH = Assets.smallFont.getHeight() * 6 + 8 + ratingSprite.getRepeat();
            int top;
            int boxY = (top = (this.screenHeight >> 1) - (boxH >> 1)) + 4;
            this.backdropSprite.paintAt(this.screenWidth >> 1, this.screenHeight >> 1);
            int lh = Assets.smallFont.getHeight();
            int infoW = 8 + Assets.smallFont.stringWidth("00:000");
            MenuView.drawFrame(g2, 4, top, this.screenWidth - 8, boxH);
            Assets.smallFont.drawString(g2, GameScreen.readStringResource(56), this.screenWidth >> 1, boxY, 17);
            Assets.smallFont.drawString(g2, GameScreen.readStringResource(63), 8, boxY + 2 * lh, 20);
            Assets.smallFont.drawString(g2, GameScreen.readStringResource(72), 8, boxY + 3 * lh, 20);
            Assets.smallFont.drawString(g2, GameScreen.readStringResource(73), 8, boxY + 4 * lh, 20);
            Assets.smallFont.drawString(g2, GameScreen.readStringResource(74), 8, boxY + 5 * lh, 20);
            // The rows show targets hit, markers used out of startCount, this score and the stored
            // best.
            Assets.smallFont.drawString(g2, "" + targetsHit, this.screenWidth - infoW, boxY + (lh << 1), 20);
            Assets.smallFont.drawString(g2, 
                new StringBuffer().append("").append(this.startCount - shotsLeft).append("/").append(this.startCount).toString(),
                this.screenWidth - infoW, boxY + lh * 3, 20);
            GameBase.drawNumber(g2, Assets.smallFont, score, this.screenWidth - infoW, boxY + (lh << 2), false);
            GameBase.drawNumber(g2, Assets.smallFont, GameBase.bestScores[GameBase.currentLevel], this.screenWidth
                - infoW, boxY + lh * 5, false);
            ratingSprite.paintAt(this.screenWidth - ratingSprite.getDelay() >> 1, boxY + lh * 6);
            menuSprite.draw(graphics, screenW >> 1, screenH >> 1);
            break;
        }
        case 8:
            drawMenuText(graphics);
            break;
        case 11:
            // Award ids are shown from the last slot backwards, as onKey decreases pendingAwards.
            awardsToShow = pendingAwards;
            if (pendingAwards > 0) {
                int idx = awardsToShow - 1;
                drawAward(graphics, unlockedAwardIds[idx]);
            }
            break;
        case 12: {
            int boxH = Assets.smallFont.getHeight() * 5;
            int top = (screenH >> 1) - (boxH >> 1);
            // The text is wrapped again on every frame and centred vertically on the screen.
            textLines = MenuView.wrapText(GameScreen.readStringResource(60),
                Assets.smallFont, screenW - 8);
            int lh = Assets.smallFont.getHeight();
            int startY = (screenH >> 1) - (textLines.length * lh >> 1);
            MenuView.drawFrame(graphics, 4, top, screenW - 8, boxH);
            for (int i = 0; i < textLines.length; i++) {
                Assets.smallFont.drawString(graphics, textLines[i], screenW >> 1, startY
                    + i * Assets.smallFont.getHeight(), 17);
            }
            break;
        }
        default:
            break;
        }
        // The HUD is hidden on the results, failure and award screens.
        if (currentState != 6 && currentState != 8 && currentState != 11) {
            drawHud(graphics);
        }
        graphics.setClip(0, 0, screenW, screenH);
    }
    
    /**
     * Failure screen: a centred title line, with the wrapped message starting two lines below it.
     */
    private void drawMenuText(Graphics graphics) {
        int boxH = Assets.smallFont.getHeight() * 5;
        int top;
        int boxY = (top = (screenHeight >> 1) - (boxH >> 1)) + 4;
        backdropSprite.paintAt(screenWidth >> 1, screenHeight >> 1);
        textLines = MenuView.wrapText(GameScreen.readStringResource(57),
            Assets.smallFont, screenWidth - 8);
        int lh = Assets.smallFont.getHeight();
        MenuView.drawFrame(graphics, 4, top, screenWidth - 8, boxH);
        Assets.smallFont.drawString(graphics, GameScreen.readStringResource(68), screenWidth >> 1,
            boxY, 17);
        for (int i = 0; i < textLines.length; i++) {
            Assets.smallFont.drawString(graphics, textLines[i], screenWidth >> 1, boxY + (lh << 1)
                + i * Assets.smallFont.getHeight(), 17);
        }
    }
    
    public final void drawHud(Graphics graphics) {
        // score is centred around half the width of "00/00" plus a colon. A 40 px "00/00" and a 4
        // px colon put it 22 px left of the centre.
        int half = Assets.smallFont.stringWidth("00/00") / 4;
        int colon = Assets.smallFont.stringWidth(":");
        int rightW = Assets.smallFont.stringWidth("0/0") + 4;
        
        GameBase.drawNumber(graphics, Assets.smallFont, score,
            (GameScreen.getCanvasWidth() >> 1)
            - ((half << 2) + colon >> 1), 4, true);
        
        moneyIcon.draw(graphics, GameScreen.getCanvasWidth()
            - moneyIcon.getWidth() - rightW, 4 + moneyIcon.getRepeat());
        
        // Targets hit out of targetCount, right-aligned after the money icon.
        Assets.smallFont.drawString(graphics,
            new StringBuffer().append("").append(targetsHit).append("/").append(targetCount).toString(),
            GameScreen.getCanvasWidth() - rightW, 4, 20);
        
        hudIcon.draw(graphics, 4, 2 + hudIcon.getRepeat());
        
        // Markers left, drawn to the right of the current ammo indicator's width.
        Assets.smallFont.drawString(graphics,
            new StringBuffer().append("").append(shotsLeft).toString(),
            4 + indicatorSprites[ammoType].getWidth() + 2, 4, 20);
    }
    
    /**
     * Places a marker on the first eligible object under (x, y), using up one unit of
     * shotsLeft. Returns false when the budget is 0, the list is full, or no free object is
     * hit.
     */
    private boolean tryPlace(int x, int y) {
        boolean placedOk = false;
        if (shotsLeft <= 0) {
            return false;
        }
        // Stops at the first block that qualifies. The marker stores the press point, not the
        // block's origin.
        for (int i = 0; i < blockCount && !placedOk; i++) {
            if (blocks[i][8] != 6 && objectCollidable[blocks[i][2]]
                && x - 2 >= blocks[i][0]
                && x + 2 < blocks[i][0] + blocks[i][6]
                && y - 2 >= blocks[i][1]
                && y + 2 < blocks[i][1] + blocks[i][7] && !isPlaced(i)
                && placedCount < placed.length) {
                placed[placedCount][0] = i;
                placed[placedCount][1] = x;
                placed[placedCount][2] = y;
                placedCount++;
                shotsLeft--;
                placedOk = true;
            }
        }
        return placedOk;
    }
    
    private boolean isPlaced(int index) {
        // Scans only the active rows, so a fired row holding -1 never matches a block.
        for (int i = 0; i < placedCount; i++) {
            if (placed[i][0] == index) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes the first marker whose box, centred on it, strictly contains (x, y), and gives back
     * one shot. With half-width 8 and a marker at x 50, x 43 to 57 hits it.
     */
    private boolean tryRemove(int x, int y) {
        boolean removed = false;
        int halfW = cellSprite.getDelay() >> 1;
        int halfH = cellSprite.getRepeat() >> 1;
        for (int i = 0; i < placedCount && !removed; i++) {
            int px = placed[i][1];
            int py = placed[i][2];
            if (x > px - halfW && x < px + halfW && y > py - halfH
                && y < py + halfH) {
                // The last row is copied into the gap, so marker order is not kept here. The sort
                // on confirm puts it back in order.
                placed[i][0] = placed[placedCount - 1][0];
                placed[i][1] = placed[placedCount - 1][1];
                placed[i][2] = placed[placedCount - 1][2];
                placedCount--;
                shotsLeft++;
                removed = true;
            }
        }
        return removed;
    }
    
    /**
     * Only action 0 is handled here. While the tutorial runs, each step waits for its own input
     * before setting tutorialNext.
     */
    public final void onKey(int key, int action) {
        super.onKey(key, action);
        int keyAction = GameScreen.mapGameAction(key);
        if (action == 0) {
            if (tutorialActive) {
                if (tutorialStep == 0) {
                    if (keyAction == 54 || keyAction == 52 || keyAction == 50 || keyAction == 56) {
                        tutorialNext = true;
                    }
                } else if (tutorialStep == 1) {
                    // Action 53 in step 1 must add a marker to move on. Pressing on an existing
                    // marker removes it instead, and then tryPlace is not called.
                    if (keyAction == 53 && !tryRemove(cursorX, cursorY) && tryPlace(cursorX, cursorY)) {
                        tutorialNext = true;
                    }
                } else if (tutorialStep == 2) {
                    if (tutorialTimer > 10) {
                        tutorialNext = true;
                    }
                } else if (tutorialStep == 3 && shotsLeft > 0) {
                    if (keyAction == 53) {
                        tutorialNext = true;
                        tutorialActive = false;
                    }
                } else if (tutorialStep == 4 && keyAction == 53) {
                    tutorialNext = true;
                    tutorialActive = false;
                }
            }
            // Key 1 or action 53 dismisses one award, and the results screen opens once none are
            // left.
            if (currentState == 11 && (key == 1 || keyAction == 53)) {
                levelCleared = false;
                if (pendingAwards > 0) {
                    pendingAwards--;
                }
                awardsToShow = pendingAwards;
                if (pendingAwards > 0) {
                    requestState(11);
                } else {
                    for (int i = 0; i < awardsToShow; i++) {
                        unlockedAwardIds[i] = -1;
                        pendingAwards = 0;
                    }
                    requestState(6);
                }
            }
            if (keyAction == 53) {
                // Free placement is off while the tutorial is active, since its steps call
                // tryPlace themselves. Pressing on a marker removes it, anywhere else places one.
                if (currentState == 5 && keyAction == 53 && !tutorialActive) {
                    if (!tryRemove(cursorX, cursorY)) {
                        tryPlace(cursorX, cursorY);
                    }
                } else if (currentState == 6) {
                    GameScreen2.continueRequested = true;
                } else if (currentState == 8) {
                    GameScreen2.continueRequested = false;
                    coins = 0;
                    targetsHit = 0;
                    shotsLeft = 0;
                    startGame();
                } else if (currentState == 12) {
                    requestState(11);
                }
            }
            // With Assets.cheatUnlocked in state 5, key 49 ends the level with 1 star and key 51
            // with 3, setting the stored stars directly, and key 55 opens the failure screen.
            if (Assets.cheatUnlocked && currentState == 5) {
                if (key == 49) {
                    ratingSprite = levelIcons[1];
                    GameBase.stars[GameBase.currentLevel] = 1;
                    requestState(6);
                    if (GameBase.currentLevel == GameBase.unlockedLevels
                        && GameBase.currentLevel < 19) {
                        GameBase.unlockedLevels++;
                    }
                } else if (key == 51) {
                    ratingSprite = levelIcons[3];
                    GameBase.stars[GameBase.currentLevel] = 3;
                    requestState(6);
                    if (GameBase.currentLevel == GameBase.unlockedLevels
                        && GameBase.currentLevel < 19) {
                        GameBase.unlockedLevels++;
                    }
                }
                if (key == 55) {
                    requestState(8);
                }
            }
        }
    }
    
    /**
     * softKeysDirty makes the next updateFrame set the soft keys again through playStateSound.
     */
    public final void onHide() {
        clearCommand();
        softKeysDirty = true;
        GameMidlet.instance.resetFrameClock();
    }
    
    /**
     * Sets up the soft-key labels and commands for the current state. States not listed get none.
     */
    protected final void playStateSound() {
        GameScreen.clearSoftKeys();
        switch (currentState) {
        case 5:
            GameScreen.setLabel(1, -2, null, 0);
            GameScreen.setSoftKey(1, 0);
            GameScreen.setSoftKey(9, 3);
            break;
        case 6:
            GameScreen.setLabel(1, 2, null, 0);
            GameScreen.setSoftKey(1, 1);
            GameScreen.setLabel(23, 70, null, 2);
            GameScreen.setSoftKey(23, 3);
            break;
        case 8:
            GameScreen.setLabel(23, 70, null, 2);
            GameScreen.setSoftKey(23, 1);
            GameScreen.setLabel(5, 5, null, 2);
            GameScreen.setSoftKey(5, 3);
            break;
        case 11:
            GameScreen.setLabel(1, 2, null, 0);
            GameScreen.setSoftKey(1, 1);
        case 12:
            GameScreen.setLabel(1, 2, null, 0);
            GameScreen.setSoftKey(1, 1);
            break;
        default:
            break;
        }
    }
    
    /**
     * While freezeTimer runs, time goes only into it and objects are not updated. Otherwise
     * blinkTimer wraps at 3500 ms.
     */
    private void explodeObject(int step) {
        // stepBlocks is called with 8, 16, ... while below step: step 20 gives calls with 8 and
        // 16, step 40 gives four calls, and step 8 or less gives none. The scroll is synced even
        // while frozen.
        if (freezeTimer > 0) {
            freezeTimer -= step;
        } else {
            blinkTimer += step;
            updateBolts(step);
            if (blinkTimer > 3500) {
                blinkTimer %= 3500;
            }
            for (int i = 8; i < step; i += 8) {
                stepBlocks(i);
            }
        }
        ViewRenderer.setScroll(cameraX, cameraY);
    }
}
