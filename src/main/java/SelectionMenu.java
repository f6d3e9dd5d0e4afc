/*
 * Runs a 4-by-3 grid menu of sprites. setPhase loads the cell, marker and highlight sprites and
 * the string ids. onKey turns key events into bit flags and a toggle. update walks a small state
 * machine that moves the selected row and column, and paint draws the grid, the highlight and
 * either a label or a framed description for the selected cell. The selection, the state and the
 * toggle are static, so every instance shares them. setPhase(1) must run before update or paint,
 * since both use board and cells without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectionMenu {
    /**
     * Bits set by onKey from the mapped action: 1, 2, 4 and 8 pick the move that update queues,
     * and 16 comes from action 53; update tests only 1, 2, 4 and 8.
     */
    private int keyFlags;
    /**
     * Bit n is held for key type 48 + n, for types 48 to 57; for example, type 50 sets bit 2.
     */
    private int digitFlags;
    /**
     * Type of the latest code 3 event; update treats 5 as the exit signal and resets this to -1.
     */
    private int lastKey = -1;
    /**
     * Set to 50 by startCooldown; the next state-5 pass with no direction bit only zeroes it,
     * which puts off that move by one update.
     */
    private int delay;
    /**
     * While true, paint shows the framed description and update offers a different soft key; a
     * completed move clears it.
     */
    private static boolean keyHeld = false;
    /**
     * Cell sprites indexed [row][column], rebuilt by setPhase(1).
     */
    private static Sprite[][] cells = new Sprite[4][3];
    /**
     * Drawn over each cell whose GameScreen2.awardsEarned entry is false.
     */
    private static Sprite cursor = null;
    /**
     * Highlight drawn at the selected cell; its size also bounds the scroll offsets in
     * tickAndClamp.
     */
    private static Sprite board = null;
    /**
     * String resource ids per cell, filled by setPhase(4) in the same [row][column] shape as
     * cells.
     */
    private static int[][] labelIds = new int[4][3];
    /**
     * Ids of the longer text that paint wraps into the description box.
     */
    private static int[][] hintIds = new int[4][3];
    private Sprite headerSprite;
    private Sprite footerSprite;
    /**
     * Direction bit chosen in state 0 (1, 2, 4 or 8) and applied in state 5; -1 after setPhase(0).
     */
    private int pendingAction;
    /**
     * tickAndClamp keeps this within 0 and board width minus canvas width, and scrollY the same
     * way with heights.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Shared by countSteps and tickAndClamp; counts elapsed time up to 5.
     */
    private int holdTimer;
    /**
     * update copies nextState into this at the start of each call. Values used: 3 after loading, 0
     * waiting for a key, 5 applying a move.
     */
    private static int state;
    private int nextState;
    public static int row;
    public static int column = 0;
    /**
     * Cell positions recorded by paint; the x value is 2 pixels right of where the cell is drawn.
     */
    private int[][] cellX = new int[4][3];
    private int[][] cellY = new int[4][3];

    /**
     * Phase 1 loads sprites and starts in state 3, 5 loads header and footer, 0 resets the state
     * and pending move, and 4 fills the string ids; 2, 3 and other values do nothing.
     */
    public final void setPhase(int type) {
        switch (type) {
            case 1: {
                // One resource id per cell in rows of three; row r of cells is rebuilt to the
                // length of row r.
                int[][] resIDs = new int[][]{{65849, 65854, 65851}, {65848, 65843, 65846}, {65853, 65850, 65856}, {65845, 65844, 65847}};
                for (int r = 0; r < cells.length; ++r) {
                    SelectionMenu.cells[r] = new Sprite[resIDs[r].length];
                    for (int c = 0; c < SelectionMenu.cells[r].length; ++c) {
                        SelectionMenu.cells[r][c] = GameBase.loadSprite(resIDs[r][c], true);
                    }
                }
                SelectionMenu.cursor = new Sprite(ImageCache.loadAnimation(65860, true));
                SelectionMenu.board = new Sprite(ImageCache.loadAnimation(65852, true));
                GameScreen.getCanvasWidth();
                GameScreen.getCanvasHeight();
                // board is loaded above, and tickAndClamp needs its size. From any holdTimer of 0
                // or more, adding 5 reaches the cap, so this call leaves holdTimer at 0 and clamps
                // the offsets.
                this.nextState = 3;
                this.tickAndClamp(5);
                return;
            }
            case 5: {
                this.headerSprite = new Sprite(ImageCache.loadAnimation(65563));
                this.footerSprite = new Sprite(ImageCache.loadAnimation(65565));
                return;
            }
            case 3:
            case 2: {
                return;
            }
            case 0: {
                // This lasts only until the next update, which copies nextState over it.
                SelectionMenu.state = -1;
                this.pendingAction = -1;
                this.delay = 0;
                new MenuView();
                return;
            }
            case 4: {
                labelIds = new int[][]{{105, 106, 107}, {108, 112, 113}, {114, 115, 116}, {109, 110, 111}};
                hintIds = new int[][]{{118, 119, 120}, {121, 125, 126}, {127, 128, 129}, {122, 124, 123}};
            }
        }
    }

    /**
     * Code 0 sets the mapped direction bit and the digit bit unless keyHeld is true; code 1, and
     * code 0 while keyHeld is true, clear them. Code 3 records the key and passes it to
     * GameScreen.dispatchKey.
     */
    public final void onKey(int type, int code) {
        if (code == 0 || code == 1) {
            int mask = 0;
            switch (GameScreen.mapGameAction(type)) {
                case 52: {
                    mask = 1;
                    break;
                }
                case 54: {
                    mask = 2;
                    break;
                }
                case 56: {
                    mask = 8;
                    break;
                }
                case 50: {
                    mask = 4;
                    break;
                }
                case 53: {
                    mask = 16;
                    break;
                }
                default:
                    break;
            }
            // The bit is set before the toggle below, so the action 53 press that opens the box
            // still sets bit 16.
            if (code == 0 && !SelectionMenu.keyHeld) {
                this.keyFlags |= mask;
                if (type >= 48 && type <= 57) {
                    this.digitFlags |= 1 << type - 48;
                }
            } else {
                this.keyFlags &= ~mask;
                if (type >= 48 && type <= 57) {
                    this.digitFlags &= ~(1 << type - 48);
                }
            }
        } else if (code == 3) {
            this.lastKey = type;
        }
        int sk = GameScreen.mapGameAction(type);
        // Since code 3 is never 0, this test reduces to code == 3.
        if ((code != 0 || sk != 53) && code == 3) {
            GameScreen.dispatchKey(type);
        }
        // Action 53 with code 0 flips keyHeld; key type 1 only clears it and key type 0 only sets
        // it, whatever the code.
        if (type == 1 && SelectionMenu.keyHeld || code == 0 && sk == 53 && SelectionMenu.keyHeld) {
            SelectionMenu.keyHeld = false;
        } else if (type == 0 && !SelectionMenu.keyHeld || code == 0 && sk == 53 && !SelectionMenu.keyHeld) {
            SelectionMenu.keyHeld = true;
            return;
        }
    }

    /**
     * Returns 6 once a code 3 event of type 5 is seen, otherwise 0. The state-5 moves run only on
     * calls where no direction bit is set, because any set bit takes one of the first four
     * branches; so a move is queued while its key is down and applied after release.
     */
    public final int update(int elapsed) {
        SelectionMenu.board.advance(elapsed);
        // A change made later in this call takes effect on the next call.
        if (this.nextState != SelectionMenu.state) {
            SelectionMenu.state = this.nextState;
        }
        if (SelectionMenu.state == -1) {
            return 0;
        }
        // The exit check runs before the direction tests and clears keyFlags, so no move is queued
        // with it.
        if (this.lastKey == 5) {
            this.lastKey = -1;
            this.keyFlags = 0;
            GameScreen.clearSoftKeys();
            return 6;
        }
        // Example: in state 0 with column 2, bit 2 sets pendingAction 2 and nextState 5; after
        // release the state-5 calls feed tickAndClamp until it returns true, then column wraps
        // from 2 to 0 and startCooldown returns to state 0.
        if ((this.keyFlags & 2) != 0) {
            if (SelectionMenu.state == 0) {
                this.pendingAction = 2;
                this.nextState = 5;
            }
        } else if ((this.keyFlags & 1) != 0) {
            if (SelectionMenu.state == 0) {
                this.pendingAction = 1;
                this.nextState = 5;
            }
        } else if ((this.keyFlags & 4) != 0) {
            if (SelectionMenu.state == 0) {
                this.pendingAction = 4;
                this.nextState = 5;
            }
        } else if ((this.keyFlags & 8) != 0) {
            if (SelectionMenu.state == 0) {
                this.pendingAction = 8;
                this.nextState = 5;
            }
        } else if (SelectionMenu.state == 3) {
            this.nextState = 0;
        } else if (SelectionMenu.state == 5) {
            if (this.delay > 0) {
                this.delay = 0;
            } else if (this.pendingAction == 2) {
                if (this.tickAndClamp(elapsed)) {
                    // Columns wrap within 0 to 2, rows below within 0 to 3.
                    if (++SelectionMenu.column >= 3) {
                        SelectionMenu.column = 0;
                    }
                    this.startCooldown();
                    SelectionMenu.keyHeld = false;
                }
            } else if (this.pendingAction == 1) {
                if (this.tickAndClamp(elapsed)) {
                    if (--SelectionMenu.column < 0) {
                        SelectionMenu.column = 2;
                    }
                    this.startCooldown();
                    SelectionMenu.keyHeld = false;
                }
            } else if (this.pendingAction == 8) {
                if (this.countSteps(elapsed)) {
                    if (++SelectionMenu.row >= 4) {
                        SelectionMenu.row = 0;
                    }
                    this.startCooldown();
                    SelectionMenu.keyHeld = false;
                }
            } else if (this.pendingAction == 4 && this.countSteps(elapsed)) {
                if (--SelectionMenu.row < 0) {
                    SelectionMenu.row = 3;
                }
                this.startCooldown();
                SelectionMenu.keyHeld = false;
            }
        }
        if (this.headerSprite != null) {
            this.headerSprite.advance(elapsed);
        }
        if (this.footerSprite != null) {
            this.footerSprite.advance(elapsed);
        }
        // Soft keys are rebuilt on each call: two while the box is closed, one with a label while
        // keyHeld is true.
        GameScreen.clearSoftKeys();
        if (!SelectionMenu.keyHeld) {
            GameScreen.setSoftKey(0, 0);
            GameScreen.setSoftKey(5, 0);
        } else {
            GameScreen.setLabel(1, 2, null, 0);
            GameScreen.setSoftKey(1, 1);
        }
        return 0;
    }

    /**
     * Adds elapsed to holdTimer, caps it at 5, and returns true once it reaches 5, resetting it to
     * 0. With elapsed 3 the first call gives false (3) and the second true (6 capped to 5); an
     * elapsed of 5 or more returns true at once.
     */
    private boolean countSteps(int elapsed) {
        this.holdTimer += elapsed;
        if (this.holdTimer >= 5) {
            this.holdTimer = 5;
        }
        if (this.holdTimer == 5) {
            this.holdTimer = 0;
            return true;
        }
        return false;
    }

    /**
     * Arms delay and sends the menu back to state 0 on the next update.
     */
    private void startCooldown() {
        this.delay = 50;
        this.nextState = 0;
    }

    /**
     * Same timer rule as countSteps, and also pulls the offsets inside the board. Example: board
     * width 300, canvas 240 and scrollX 80 give 60; a board narrower than the canvas gives a
     * negative offset.
     */
    private boolean tickAndClamp(int elapsed) {
        this.holdTimer += elapsed;
        if (this.holdTimer >= 5) {
            this.holdTimer = 5;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX + GameScreen.getCanvasWidth() > board.getWidth()) {
            this.scrollX = board.getWidth() - GameScreen.getCanvasWidth();
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY + GameScreen.getCanvasHeight() > board.getHeight()) {
            this.scrollY = board.getHeight() - GameScreen.getCanvasHeight();
        }
        if (this.holdTimer == 5) {
            this.holdTimer = 0;
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        int w = GameScreen.getCanvasWidth();
        int h = GameScreen.getCanvasHeight();
        int progress = 0;
        int size = 0;
        MenuView.fillGradient(g, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 5898209, 1220047, 4);
        // Shift binds after subtraction, so this is (w - 2 * cell width) >> 1; w 240 and cells 40
        // wide give 80.
        int baseX = w - (SelectionMenu.cells[0][0].getWidth() << 2) / 2 >> 1;
        int baseY = h >> 3;
        int extra = 0;
        String title = GameScreen.readStringResource(104);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so text is centered on the given x with
        // its top at the given y.
        Assets.mediumFont.drawString(g, title, w >> 1, (h >> 3) - Assets.smallFont.getHeight(), 17);
        for (int r = 0; r < 4; ++r) {
            for (int c = 0; c < 3; ++c) {
                // Cell (r, c) sits at baseX + c * width and baseY + r * height + 10.
                SelectionMenu.cells[r][c].paintAt(baseX + c * SelectionMenu.cells[r][c].getWidth(), baseY + (r * SelectionMenu.cells[r][c].getHeight() + 10));
                this.cellX[r][c] = baseX + (c * SelectionMenu.cells[r][c].getWidth() + 2);
                this.cellY[r][c] = baseY + (r * SelectionMenu.cells[r][c].getHeight() + 10);
                if (!GameScreen2.awardsEarned[r][c]) {
                    SelectionMenu.cursor.paintAt(baseX + c * SelectionMenu.cells[r][c].getWidth(), baseY + (r * SelectionMenu.cells[r][c].getHeight() + 10));
                }
                // Drawn on every pass after the cell just painted, so after the last pass it lies
                // over the selected cell.
                SelectionMenu.board.paintAt(baseX + SelectionMenu.column * SelectionMenu.cells[r][c].getWidth(), baseY + (SelectionMenu.row * SelectionMenu.cells[r][c].getHeight() + 10));
                if (SelectionMenu.keyHeld) {
                    // Example: h 320, frame height 20 and font height 12 give boxTop 160 - (20 +
                    // 10 + 20) = 110 and totalH 84 + 30 - 20 = 94.
                    int midY = h >> 1;
                    int totalH = Assets.smallFont.getHeight() * 7;
                    Assets.smallFont.getHeight();
                    int boxTop = midY - (MenuView.frames[0].getHeight() + (MenuView.frames[0].getHeight() >> 1) + 20);
                    totalH += MenuView.frames[0].getHeight() + (MenuView.frames[0].getHeight() >> 1) - 20;
                    int hintGap = Assets.smallFont.getHeight();
                    Assets.smallFont.getHeight();
                    MenuView.drawFrame(g, 0, boxTop, w, totalH);
                    Assets.mediumFont.drawString(g, GameScreen.readStringResource(labelIds[SelectionMenu.row][SelectionMenu.column]), w >> 1, boxTop + 0 + 4, 17);
                    // The wrapped lines replace whatever the shared GameScreen2.textLines held.
                    GameScreen2.textLines = MenuView.wrapText(GameScreen.readStringResource(hintIds[SelectionMenu.row][SelectionMenu.column]), Assets.smallFont, w - 4);
                    // For (row, column) (1,1), (1,2), (2,0), (2,1) and (2,2) the text starts two
                    // font heights below boxTop, otherwise one; lines are spaced by font height
                    // minus 2.
                    if (SelectionMenu.column == 1 && SelectionMenu.row == 1 || SelectionMenu.column == 2 && SelectionMenu.row == 1 || SelectionMenu.column == 0 && SelectionMenu.row == 2 || SelectionMenu.column == 1 && SelectionMenu.row == 2 || SelectionMenu.column == 2 && SelectionMenu.row == 2) {
                        for (int i = 0; i < GameScreen2.textLines.length; ++i) {
                            Assets.smallFont.drawString(g, GameScreen2.textLines[i], w / 2, boxTop + (hintGap << 1) + i * (Assets.smallFont.getHeight() - 2), 17);
                        }
                    } else {
                        for (int i = 0; i < GameScreen2.textLines.length; ++i) {
                            Assets.smallFont.drawString(g, GameScreen2.textLines[i], w / 2, boxTop + hintGap + i * (Assets.smallFont.getHeight() - 2), 17);
                        }
                    }
                    // Skips the bottom label while the box is shown; the box is redrawn on each
                    // pass, so the last one ends on top.
                    continue;
                }
                // Without the box, the selected label sits one cell height above the bottom edge.
                Assets.mediumFont.drawString(g, GameScreen.readStringResource(labelIds[SelectionMenu.row][SelectionMenu.column]), w >> 1, h - SelectionMenu.cells[0][0].getHeight(), 17);
            }
        }
    }
}
