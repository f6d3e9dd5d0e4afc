/*
 * Routes the menu framework's callbacks into the game's screens, resources and saved data. Callers
 * pass a screen or menu id, and switch statements pick the work. resolveAction runs each frame and
 * returns a navigation code; paintScreen and paintMenu draw; handleCommand routes key input;
 * showMenu fills menu views; notifyAction applies the chosen menu command. runCommand, loadPart,
 * unloadScreen and unloadIcons create and release sprites and fonts, and each load must come
 * before the paint or update that reads it. Much of the state is static and shared with
 * GameScreen2, SudokuScreen, MenuManager and GameBase. Progress and settings are kept in the
 * "gamedata" and "settings" blobs, and an open modal dialog takes over both updates and input.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds the per-screen objects, while static fields carry state that other classes
 * read and write directly.
 */
public final class Assets {
    /**
     * Owner scene, used only to switch the language when the slot changes.
     */
    private DCCannon mainScene;
    /**
     * Six sprites made by loadMenuIcons and used as sub-menu icons by attachItem kind 20.
     * unloadIcons(20) releases them and sets the field to null, so the next loadMenuIcons(1)
     * builds them again.
     */
    private static Sprite[] menuIcons = null;
    /**
     * Built once by the first runCommand(0, 0), with one sprite per id. The null check keeps it
     * across later reloads.
     */
    public static Sprite[] tabImages = null;
    /**
     * Created on the first runCommand(0, 0) only; a null check keeps it across unload and reload.
     */
    public static Sprite titleImage = null;
    public static Sprite bgImage = null;
    // Read by MenuView and SudokuScreen: title sprite variant 0 keeps the menu's own sprite, and
    // the debug unlock keys stay off.
    public static int titleVariant = 0;
    public static boolean unlockEnabled = false;
    public static int unlockMode = 0;
    public static boolean debugMode = false;
    /**
     * Twelve string resource ids per stage: titles in A, descriptions in B. runCommand(0, 0)
     * replaces the zero-filled arrays, and paintStageIntro and showMenu type 22 index them.
     */
    private static int[] labelIdsA = new int[12];
    private static int[] labelIdsB = new int[12];
    /**
     * One sprite per stage, built in runCommand(0, 0) and indexed by selectedStage in
     * paintStageIntro. It has thirteen entries, one more than the label tables.
     */
    private static Sprite[] digitImages;
    /**
     * String resource id tables that initTables fills once. showConfirmDialog indexes A and B by
     * GameScreen2.tutorialAmmo and C by GameScreen2.tutorialStep.
     */
    private static int[] keyCodesA = null;
    private static int[] keyCodesB = null;
    private static int[] keyCodesC = null;
    /**
     * Created once in runCommand(4, 1), with the animation picked by selectedSlot. resolveAction
     * advances it each frame, but only once it exists.
     */
    private static Sprite progressBar = null;
    /**
     * Set by notifyAction: 0 with GameScreen2, 1 with PlayScene, 2 for the selection menu.
     */
    public static int mode;

    // Current gameplay scene being updated/painted each frame
    public static GameBase currentScreen;
    /**
     * Static, so a single selection screen is shared; it is created again with each new Assets.
     */
    private static SelectionMenu statsScreen;
    private SudokuScreen sudokuScreen;
    private TutorialScreen tutorial;

    // UI ресурсы
    private Sprite logoImage;
    private Sprite gauge;

    // Прочее состояние
    private int timeLeft = 5000;
    /**
     * Set by handleCommand on screens 24 and 25 when the key matches; resolveAction uses it to end
     * those screens early.
     */
    private boolean backPressed;

    /**
     * The view last given to showMenu; notifyAction reads its focus index and option values.
     */
    private MenuView menu;

    public static int lastMenuType;

    /**
     * Set by requestRefresh. The next resolveAction clears it and runs one music update, except
     * that screen 32 with no dialog returns 9 first.
     */
    private boolean needsRefresh;
    /**
     * Id of the track last started. -1 makes the next updateMusic start a track even if the id is
     * unchanged.
     */
    private int lastMusicId = -1;
    /**
     * True after the link screens close with outcome 1, meaning openUrl succeeded. While it is
     * set, updateMusic does nothing for menu 28, and showMenu skips the music update for menu 28.
     */
    private boolean suppressMenu;

    /**
     * Id of the menu last shown; updateMusic checks it for 28 while suppressMenu is set.
     */
    private int currentMenu;
    /**
     * -1 means no slot has been chosen. The constructor sets 0 when the language table has a single
     * entry, or takes the value from config or settings.
     */
    public static int selectedSlot = -1;
    /**
     * Single modal dialog built by showConfirmDialog. While dialogOpen is true, resolveAction only
     * ticks it and handleCommand only routes keys to it.
     */
    public static MenuView dialog;
    public static boolean dialogOpen = false;
    /**
     * Milliseconds the dialog has been open, added up in resolveAction. handleCommand will not
     * close the dialog until this passes 100.
     */
    public static int dialogTicks;

    /**
     * The five mapped key values that handleCommand screen 0 compares, oldest first, with the last
     * five presses.
     */
    private static final int[] secretKeySequence = {50, 54, 52, 55, 57};
    /**
     * Once true, saveGame writes nothing for the rest of the run.
     */
    public static boolean cheatUnlocked;

    /**
     * Ring buffer of the last five mapped keys. keyHistoryIndex counts every press and is taken
     * modulo the sequence length to get the next slot.
     */
    private int[] keyHistory;
    private int keyHistoryIndex;
    /**
     * Popup shown when the sequence matches. hintTimer counts it down in resolveAction, which
     * disposes of it when the timer runs out.
     */
    private MenuView hintPopup;
    private int hintTimer;

    // Логика, связанная с настройками
    private boolean hasLinks;
    /**
     * Starts as shared countdown type 4 and is later set by the help screen's result. getItemText
     * then swaps kind 3 text to resource 18.
     */
    private boolean isLargeScreen = false;

    /**
     * Shared countdown, used as the help screen for ids 29-31, 34 and 35. Its flags also answer
     * several isFeatureEnabled queries.
     */
    private Countdown helpScreen;
    /**
     * While false, resolveAction sets GameMidlet.frameSkipped every frame. showMenu type 32 sets
     * it; types 0, 4 and 10 clear it.
     */
    private boolean waitingInput;
    /**
     * Countdown flag 2, read once in the constructor. It is reported by feature 45 and decides
     * whether runCommand(3, 0) resets the help screen.
     */
    private boolean canContinue;
    /**
     * Set by setSkipNextKey; the next resolveAction returns 0 at once and does no other work.
     */
    private boolean skipNextKey;

    // Шрифты
    public static Font2 largeFont, mediumFont, smallFont;
    /**
     * Font for main menu item 1. runCommand(0, 0) sets it to smallFont, or to a font built from
     * resources when loading succeeds. unloadScreen(0) clears it.
     */
    private Font2 logoFont;

    // Загрузка
    private boolean loaded;
    /**
     * Focus index saved by notifyAction 3. -1 means there is nothing to restore.
     */
    private int pendingMenuAction = -1;

    /**
     * Set to 8 by showMenu type 22 just before the game is saved.
     */
    public static int tutorialStep = 0;

    /**
     * Builds the screens and stores the shared fonts, then reads the countdown flags. It then
     * restores progress from "gamedata" or starts a new save. Last it picks the language slot:
     * first from config or a single-language table, then from the "settings" blob, which overrides
     * both.
     */
    public Assets(DCCannon scene, Font2 mediumFont, Font2 largeFont, Font2 smallFont) {
        mainScene = scene;
        statsScreen = new SelectionMenu();
        sudokuScreen = new SudokuScreen();
        tutorial = new TutorialScreen();
        currentScreen = new GameScreen2();
        Assets.smallFont = smallFont;
        Assets.mediumFont = mediumFont;
        Assets.largeFont = largeFont;

        // Links exist only when config property 5 is present; isItemEnabled for the main menu uses
        // this.
        hasLinks = GameScreen.getProperty(5) != null;
        helpScreen = GameScreen.getSharedCountdown();
        isLargeScreen = helpScreen.getType() == 4;
        canContinue = helpScreen.hasFlag(2);

        ByteChunk lb;
        // The blob starts with an int that saveGame always writes as 0. It is skipped here before
        // GameBase.load reads the rest. A short blob ends in an EOFException, which is ignored, so
        // whatever load had already read stays in place.
        if ((lb = GameScreen.loadBlob("gamedata")) != null) {
            try {
                lb.readInt();
                GameBase.load(lb);
            }
            catch (EOFException e) {}
        }
        else {
            // With no saved game, the progress is reset and an empty "gamedata" blob is written.
            resetSaveData();
        }

        // Forces the first updateMusic to start a track.
        lastMusicId = -1;

        // Восстанавливаем выбранный слот
        // из конфигурации или сохранения.
        if (GameScreen.getProperty(7) != null) {
            selectedSlot = GameScreen.getLanguage();
        }
        else if (GameScreen.getLanguages().length == 1) {
            selectedSlot = 0;
        }

        if ((lb = GameScreen.loadBlob("settings")) != null) {
            try {
                // The field order slot, vibrate, linksVisited must match saveSettings. A stored
                // slot outside the language table falls back to 0.
                selectedSlot = lb.readInt();
                if (selectedSlot < 0 || selectedSlot >= GameScreen.getLanguages().length) {
                    selectedSlot = 0;
                }
                mainScene.setLanguage(selectedSlot);
                GameScreen.setVibrateEnabled(lb.readBoolean());
                // linksVisited is declared further down the class, which is legal for instance
                // fields used inside a constructor.
                linksVisited = lb.readBoolean();
            }
            catch (EOFException e) {}
        }
    }

    /**
     * Asks for one music update on the next frame. It clears lastMusicId so the track starts again
     * even when its id has not changed.
     */
    public final void requestRefresh() {
        needsRefresh = true;
        lastMusicId = -1;
    }

    /**
     * Stored in "settings". notifyAction 2 sets it, and it decides whether main menu item 1 or
     * item 6 shows.
     */
    private boolean linksVisited;

    /**
     * Per-frame update of screen key, with delta the ms since the last frame. It returns -1 to
     * stay, 0 when the frame was skipped, and -2 or -3 to leave. It also maps the game screens'
     * results to 9, 11-13 and 22-24. Hint countdown happens only on frames that reach the end of
     * the method. It does not happen on frames that return early from the switch or because of the
     * dialog.
     */
    public final int resolveAction(int key, int delta) {
        if (progressBar != null) {
            progressBar.advance(delta);
        }

        // Unless the screen waits for input, every frame is marked skipped; the link screens also
        // set this flag.
        if (!waitingInput) {
            GameMidlet.frameSkipped = true;
        }

        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }

        // The refresh runs once. On screen 32 with no dialog it returns 9 and skips the music
        // update. On every other screen it restarts music for this screen id.
        if (needsRefresh) {
            needsRefresh = false;
            if (key == 32 && !dialogOpen) {
                return 9;
            }
            updateMusic(key);
        }

        // An open dialog freezes the screen below it: only the dialog ticks, and the frame ends
        // with -1.
        if (dialogOpen && dialog != null) {
            dialogTicks += delta;
            dialog.tick(delta);
            return -1;
        }

        switch (key) {
            // Logo screen: the logo sprite plays to its end unless back was pressed. Once either
            // happens, backPressed is cleared and -2 leaves the screen.
            case 24:
                if (!backPressed && !logoImage.isFinished()) {
                    logoImage.advance(delta);
                    break;
                }
                backPressed = false;
                return -2;

            // Gauge screen: it leaves with -2 on back or when the 5000 ms budget runs out. With 40
            // ms frames, timeLeft reaches exactly 0 after 125 frames, which is not below zero, so
            // the 126th frame gives -40 and leaves.
            case 25:
                if (backPressed) {
                    return -2;
                }
                gauge.advance(delta);
                timeLeft -= delta;
                if (timeLeft < 0) {
                    return -2;
                }
                break;

            // Link pages: outcome 0 stays, 1 means a URL was opened and 2 means the flow closed.
            // With no link names, result is 2 at once and the menus are not touched. A non-zero
            // result leaves with -3 and sets suppressMenu only for outcome 1.
            case 26:
            case 27:
            case 28:
            case 33:
            case 36: {
                GameMidlet.frameSkipped = true;
                int outcome = 0;
                MenuManager.scrollOffset += delta;
                int result;
                if (MenuManager.menuNames.length == 0) {
                    result = 2;
                }
                else {
                    // MenuManager.urlResult: an index >= 0 picks a link page, -1 picks the
                    // failure page, -2 picks the no-link page.
                    MenuView page = null;
                    if (MenuManager.urlResult >= 0) {
                        page = MenuManager.menus[MenuManager.urlResult];
                    }
                    else if (MenuManager.urlResult == -1) {
                        page = MenuManager.firstNotice;
                    }
                    else if (MenuManager.urlResult == -2) {
                        page = MenuManager.secondNotice;
                    }
                    // The wanted page is already active, so it is ticked. A non-null event means
                    // the page produced an action.
                    if (MenuManager.currentMenu != null && MenuManager.currentMenu == page) {
                        int[] event;
                        if ((event = MenuManager.currentMenu.tick(delta)) != null) {
                            // On a notice page, activeIndex is negative. The no-link page (-2)
                            // goes back to the link page remembered in selectedIndex, and the
                            // failure page (-1) closes the flow.
                            if (MenuManager.activeIndex < 0) {
                                if (MenuManager.activeIndex == -2) {
                                    MenuManager.urlResult = MenuManager.selectedIndex;
                                }
                                else {
                                    outcome = 2;
                                }
                            }
                            else if (event[1] == MenuManager.command) {
                                // The chosen entry's name becomes MenuManager.url. "nolink"
                                // switches to the no-link page and remembers which entry led
                                // there. Otherwise openUrl decides: success closes with outcome 1,
                                // and failure shows the failure page.
                                if ((MenuManager.url = MenuManager.menuNames[MenuManager.activeIndex]).equals("nolink")) {
                                    MenuManager.selectedIndex = MenuManager.activeIndex;
                                    MenuManager.urlResult = -2;
                                }
                                else if (GameMidlet.openUrl(MenuManager.url)) {
                                    outcome = 1;
                                }
                                else {
                                    MenuManager.urlResult = -1;
                                }
                            }
                            else {
                                outcome = 2;
                            }
                        }
                    }
                    else {
                        // The wanted page differs from the current one, for example after
                        // handleCommand stepped urlResult. It becomes current and is reset, and
                        // activeIndex mirrors urlResult, so a notice index is negative here too.
                        MenuManager.activeIndex = MenuManager.urlResult;
                        MenuManager.currentMenu = page;
                        page.reset();
                    }
                    // Closing frees every MenuManager page and arrow and resets both indexes to 0,
                    // so the link pages must be built again before the next visit.
                    if (outcome != 0) {
                        MenuManager.activeIndex = 0;
                        MenuManager.urlResult = 0;
                        GameScreen.clearSoftKeys();
                        MenuManager.currentMenu = null;
                        MenuManager.menus = null;
                        MenuManager.firstNotice = null;
                        MenuManager.secondNotice = null;
                        MenuManager.arrowLeft = null;
                        MenuManager.arrowRight = null;
                    }
                    result = outcome;
                }
                if (result != 0) {
                    suppressMenu = result == 1;
                    return -3;
                }
                break;
            }

            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                // The help screen handles its own input; 0 keeps it open.
                int input = helpScreen.handleInput(delta);
                if (input != 0) {
                    // Any non-zero result closes the help screen. Result 4 also sets
                    // isLargeScreen, which getItemText reads. Screen 31 leaves with -3; the others
                    // leave with -2.
                    isLargeScreen = input == 4;
                    if (key == 31) {
                        return -3;
                    }
                    return -2;
                }
                break;

            case 32:
                // Game screen results map to navigation codes: 3 saves the game and returns 11, 4
                // gives 12, 1 gives 9, 8 gives 13 and 2 leaves with -2. Any other value stays. The
                // dirty flag is cleared every frame, whatever the result.
                int cmd2 = currentScreen.updateFrame(delta);
                SudokuScreen.dirty = false;

                if (cmd2 == 3) {
                    saveGame();
                    return 11;
                }
                if (cmd2 == 4) {
                    return 12;
                }
                if (cmd2 == 1) {
                    return 9;
                }
                if (cmd2 == 8) {
                    return 13;
                }
                if (cmd2 == 2) {
                    return -2;
                }
                break;

            case 37:
            case 38:
            case 39:
            case 41:
                // Map screen results 6 and 5 become 23 and 22; other values stay.
                int result2 = sudokuScreen.update(delta);

                if (result2 == 6) {
                    return 23;
                }
                if (result2 == 5) {
                    return 22;
                }
                break;

            case 42:
                // The stats screen leaves with 24 on result 6.
                result2 = statsScreen.update(delta);

                if (result2 == 6) {
                    return 24;
                }
                break;

            case 43: {
                // The started flag makes the soft key setup run only on the tutorial's first
                // frame. After that the intro sprite plays between steps. When a step's sprite
                // ends, the step advances and the intro plays again with elapsed reset. Step 5
                // moves to 6 with no intro, and when step 6 ends finished is set.
                TutorialScreen tut = tutorial;
                if (!tut.started) {
                    tut.started = true;
                    GameScreen.clearSoftKeys();
                    GameScreen.setLabel(14, 15, null, 0);
                    GameScreen.setSoftKey(14, 0);
                }
                tut.elapsed += delta;
                int tutorialResult;
                if (tut.showingIntro) {
                    tut.introSprite.advance(delta);
                    if (tut.introSprite.isFinished()) {
                        tut.showingIntro = false;
                    }
                    tutorialResult = 0;
                }
                else {
                    tut.sprites[tut.step].advance(delta);
                    // With finished set, the default branch still advances the step, and every
                    // non-final case returns 2 at once. This is how the finished flag set by
                    // handleCommand ends the tutorial with -2.
                    if (tut.sprites[tut.step].isFinished()) {
                        switch (tut.step) {
                            case 5:
                                tut.step++;
                                GameScreen.clearSoftKeys();
                                tutorialResult = tut.finished ? 2 : 0;
                                break;
                            case 6:
                                tut.finished = true;
                                tutorialResult = 2;
                                break;
                            default:
                                tut.step++;
                                tut.introSprite.setLoop(0, 1, false);
                                tut.showingIntro = true;
                                tut.elapsed = 0;
                                tutorialResult = tut.finished ? 2 : 0;
                                break;
                        }
                    }
                    else {
                        tutorialResult = tut.finished ? 2 : 0;
                    }
                }
                if (tutorialResult == 2) {
                    return -2;
                }
                break;
            }
        }

        // Example: with hintTimer at 2000 and 50 ms frames that reach this point, the popup is
        // disposed of on the 40th frame.
        if (hintTimer > 0) {
            hintTimer -= delta;
            if (hintTimer <= 0 && hintPopup != null) {
                hintPopup.dispose();
                hintPopup = null;
            }
        }

        return -1;
    }

    /**
     * Draws screen on the given Graphics. The cache is bound first because the fills and sprite
     * paints below draw through it. An open dialog is drawn last, over any screen.
     */
    public final void paintScreen(int screen, Graphics graphics) {
        ResourceCache la = GameScreen.getCache();
        la.setGraphics(graphics);
        switch (screen) {
            case 18:
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                paintBackground(screen, graphics);
                // The help view is drawn only while the countdown reports itself visible.
                if (helpScreen.visible && helpScreen.view != null) {
                    helpScreen.view.paintAt(graphics, 0, 0);
                }
                break;

            case 26:
            case 27:
            case 28:
            case 33:
            case 36:
                paintBackground(screen, graphics);
                // A negative activeIndex means a notice page is active. It is drawn alone at the
                // origin, with no arrows.
                if (MenuManager.activeIndex < 0) {
                    if (MenuManager.activeIndex == -1) {
                        MenuManager.firstNotice.paintAt(graphics, 0, 0);
                    }
                    if (MenuManager.activeIndex == -2) {
                        MenuManager.secondNotice.paintAt(graphics, 0, 0);
                    }
                    break;
                }
                // With more than one page, the page is shifted right by the arrow's width plus 5
                // px, which leaves room for the left arrow.
                if (MenuManager.currentMenu != null) {
                    int offsetX = 0;
                    if (MenuManager.menuCount > 1) {
                        offsetX = MenuManager.arrowRight.getWidth() + 5;
                    }
                    MenuManager.currentMenu.paintAt(graphics, offsetX, 0);
                    if (MenuManager.activeIndex > -1 && MenuManager.menuCount > 1) {
                        // The arrows bob outward by 0 to 4 px, one step per 120 ms of
                        // MenuManager.scrollOffset: 480 gives 4, and 600 wraps back to 0. Anchors 6 and
                        // 10 are Graphics.VCENTER|LEFT and VCENTER|RIGHT.
                        int shift = MenuManager.scrollOffset / 120 % 5;
                        graphics.drawImage(MenuManager.arrowLeft, 5 - shift, GameScreen.getCanvasHeight() / 2, 6);
                        graphics.drawImage(MenuManager.arrowRight, GameScreen.getCanvasWidth() - 5 + shift, GameScreen.getCanvasHeight() / 2, 10);
                    }
                }
                break;

            // These ids clear to black and draw nothing else here.
            case 37:
            case 38:
            case 39:
            case 40:
                la.setColor(0);
                la.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                break;

            case 32:
                currentScreen.render(graphics);
                break;

            // Gauge screen on white. The gauge sits at the canvas centre, and the progress bar is
            // centred across the width.
            case 25:
                la = GameScreen.getCache();
                la.setColor(0xffffff);
                la.setColor(0xffffff);
                la.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                gauge.paintAt(GameScreen.getCanvasWidth() >> 1, GameScreen.getCanvasHeight() >> 1);
                progressBar.paintAt(GameScreen.getCanvasWidth() >> 1, progressBar.getRepeat() >> 1);
                break;

            case 24:
                la.setColor(0xffffff);
                la.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                logoImage.paintAt(GameScreen.getCanvasWidth() >> 1, GameScreen.getCanvasHeight() >> 1);
                break;

            case 23: // Экран перехода между уровнями
                // selectedStage comes from notifyAction 25.
                paintStageIntro(selectedStage, graphics);
                break;

            case 42:
                statsScreen.paint(graphics);
                break;

            // The tutorial repaints its whole background every frame: a white fill, then the
            // gradient. While the intro plays it is centred alone. Step 6 draws on white, and the
            // progress bar appears once the step sprite's position passes 500.
            case 43: {
                TutorialScreen tut = tutorial;
                int width = GameScreen.getCanvasWidth();
                int height = GameScreen.getCanvasHeight();
                la = GameScreen.getCache();
                la.resetClip();
                la.setColor(0xffffff);
                la.fillRect(0, 0, width, height);
                MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 0x160338, 0x23A3EB, 2);
                if (tut.showingIntro) {
                    tut.introSprite.paintAt(width >> 1, height >> 1);
                    break;
                }
                if (tut.step == 6) {
                    la.setColor(0xffffff);
                    la.fillRect(0, 0, width, height);
                    tut.sprites[tut.step].draw(graphics, 0, height);
                    if (progressBar != null && tut.sprites[tut.step].getPosition() > 500) {
                        progressBar.paintAt(GameScreen.getCanvasWidth() >> 1, progressBar.getRepeat() >> 1);
                    }
                    break;
                }
                tut.sprites[tut.step].draw(graphics, 0, height);
                break;
            }

            case 41:
                sudokuScreen.paint(graphics);
                break;
        }
        // Отрисовываем диалог поверх остального содержимого
        if (dialogOpen && dialog != null) {
            dialog.paint(graphics);
        }
    }

    /**
     * Opens the modal dialog unless one is open. In the tutorial case the level is 0-2 and
     * tutorialStep is 0-3, 5 or 6; the text then comes from keyCodesC and there is no title. With
     * secretFound outside the tutorial case, the text is resource 103 and the title is resource
     * 95. Otherwise the dialog describes GameScreen2.tutorialAmmo, using keyCodesA for the text
     * and keyCodesB for the title; ammo 0 opens nothing.
     */
    public static void showConfirmDialog(boolean z) {
        if (dialogOpen) {
            return;
        }
        String str;
        if (!GameScreen2.secretFound && 
               (GameBase.currentLevel != 0 && GameBase.currentLevel != 1 && GameBase.currentLevel != 2 
               || GameScreen2.tutorialStep != 0 && GameScreen2.tutorialStep != 1 
               && GameScreen2.tutorialStep != 2 && GameScreen2.tutorialStep != 3 && 
               GameScreen2.tutorialStep != 5 && GameScreen2.tutorialStep != 6)) {
            if (GameScreen2.tutorialAmmo == 0) {
                return;
            }
            str = GameScreen.readStringResource(keyCodesA[GameScreen2.tutorialAmmo]);
        }
        else {
            str = (GameBase.currentLevel == 0 || GameBase.currentLevel == 1 || GameBase.currentLevel == 2) 
                  && (GameScreen2.tutorialStep == 0 || GameScreen2.tutorialStep == 1 || 
                  GameScreen2.tutorialStep == 2 || GameScreen2.tutorialStep == 3 || 
                  GameScreen2.tutorialStep == 5 || GameScreen2.tutorialStep == 6) ? 
                  GameScreen.readStringResource(keyCodesC[GameScreen2.tutorialStep]) : 
                  GameScreen.readStringResource(103);
        }
        // Only one dialog exists at a time; the old one is disposed of before it is replaced.
        if (dialog != null) {
            dialog.dispose();
        }

        dialog = new MenuView();
        dialog.init(1, 5, 1);
        dialog.setSoftKey(1, 0);
        dialog.setStyle(4);

        if (!GameScreen2.secretFound && 
             (GameBase.currentLevel != 0 && GameBase.currentLevel != 1 && GameBase.currentLevel != 2
             || GameScreen2.tutorialStep != 0 && GameScreen2.tutorialStep != 1 && 
             GameScreen2.tutorialStep != 2 && GameScreen2.tutorialStep != 3 && 
             GameScreen2.tutorialStep != 5 && GameScreen2.tutorialStep != 6)) {
            dialog.setTitle(GameScreen.readStringResource(keyCodesB[GameScreen2.tutorialAmmo]), null, 1);
            // Opening the ammo dialog also selects that ammo and restarts the track, car and ammo
            // sprites, but only when some of that ammo is left.
            if (GameScreen2.ammoCounts[GameScreen2.tutorialAmmo] > 0) {
                GameScreen2.ammoType = GameScreen2.tutorialAmmo;
                GameScreen2.trackSprite.setLoop(0, -1, true);
                GameScreen2.playerCar.setLoop(0, -2, true);
                GameScreen2.ammoSprites[GameScreen2.ammoType].setLoop(0, -1, true);
            }
        }
        else if (GameBase.currentLevel != 0 && GameBase.currentLevel != 1 && GameBase.currentLevel != 2 
                  || GameScreen2.tutorialStep != 0 && GameScreen2.tutorialStep != 1 
                  && GameScreen2.tutorialStep != 2 && GameScreen2.tutorialStep != 3
                  && GameScreen2.tutorialStep != 5 && GameScreen2.tutorialStep != 6) {
            dialog.setTitle(GameScreen.readStringResource(95), null, 1);
        }
        dialog.setItem(2, 1, str, null, -1);


        // The dialog takes 3/4 of the width. Its preferred height is capped at 3/4 of the canvas
        // height but is at least three small-font lines. On a 240x320 canvas the width is 180 and
        // x is (240 - 180) >> 1 = 30.
        int width = GameScreen.getCanvasWidth() * 3 / 4;
        int height = dialog.getPreferredHeight(width, GameScreen.getCanvasHeight() * 3 / 4);
        height = Math.max(height, smallFont.getHeight() * 3);
        
        dialog.setAnchor((GameScreen.getCanvasWidth() - width) >> 1, (GameScreen.getCanvasHeight() 
                         - height) >> 1, width, height);
        dialogOpen = true;
    }

    /**
     * Fills menuView before menu id, whose type is type, is shown. After the type-specific setup,
     * menu 4 saves settings, the menu id and view are stored, and music follows the type, except
     * for menu 28 while suppressMenu is set.
     */
    public final void showMenu(int id, int type, MenuView menuView) {
        switch (type) {
            case 16:
                Sprite lockedIcon = new Sprite(ImageCache.loadAnimations(new int[]{65590, 65590, 65809}, true), false);
                Sprite[] starIcons = new Sprite[]{new Sprite(ImageCache.loadAnimation(65815, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65836, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65838, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65837, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65839, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65835, true), false)};
                // Ten levels of the current group. A level is open when its overall index
                // group*10+i is at most highestLevel, and then it shows its rating icon. Example:
                // group 1 with highestLevel 13 opens rows 0-3, and lastUnlocked ends at 3.
                int lastUnlocked = 0;
                int offset = SudokuScreen.levelGroup * 10;
                for (int i = 0; i < 10; i++) {
                    if (i + offset <= GameScreen2.highestLevel) {
                        Sprite icon = starIcons[GameScreen2.levelRatings[SudokuScreen.levelGroup][i]];
                        menuView.setItemSprite(i, 0, new StringBuffer().append(GameScreen.readStringResource(55)).append(" ").append(i + 1).toString(), icon, 7);
                        menuView.setItemState(i, 0);
                        lastUnlocked = i;
                    }
                    else {
                        menuView.setItemSprite(i, 0, new StringBuffer().append(GameScreen.readStringResource(55)).append(" ").append(i + 1).toString(), lockedIcon, 7);
                        menuView.setItemState(i, 1);
                    }
                }
                // With award [2][2] earned and a current level below 30, focus goes to the current
                // level's row within its group. Otherwise it goes to the last open row.
                if (GameScreen2.awardsEarned[2][2] && GameBase.currentLevel < 30) {
                    menuView.focusItem(GameBase.currentLevel % 10);
                }
                else {
                    menuView.focusItem(lastUnlocked);
                }
                menuView.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                break;

            case 0:
                SudokuScreen.dirty = false;
                waitingInput = false;
                if (id == 28) {
                    menuView.focusItem(6);
                }
                else {
                    // pendingMenuAction, stored by notifyAction command 3, restores the focus once
                    // and is then cleared.
                    if (pendingMenuAction != -1) {
                        menuView.focusItem(pendingMenuAction);
                        pendingMenuAction = -1;
                    }
                }
                break;

            case 4:
            case 10:
                waitingInput = false;
                break;

            case 15:
                SudokuScreen.dirty = false;
                SudokuScreen.hintUsed = false;
                break;

            case 18:
                lockedIcon = new Sprite(ImageCache.loadAnimations(new int[]{65590, 65590, 65809}, true), false);
                Sprite[] typeIcons = new Sprite[]{new Sprite(ImageCache.loadAnimation(65815, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65836, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65837, true), false), 
                                                  new Sprite(ImageCache.loadAnimation(65835, true), false)};

                // Twenty rows, open up to GameBase.unlockedLevels, where GameBase.stars picks the
                // icon. Focus goes to the current level when award [3][2] is earned and the level
                // is below 20, and to the last open level otherwise.
                for (int j = 0; j < 20; j++) {
                    if (j <= GameBase.unlockedLevels) {
                        Sprite icon = typeIcons[GameBase.stars[j]];
                        menuView.setItemSprite(j, 0, new StringBuffer().append(GameScreen.readStringResource(55)).append(" ").append(j + 1).toString(), icon, 20);
                        menuView.setItemState(j, 0);
                    }
                    else {
                        menuView.setItemSprite(j, 0, new StringBuffer().append(GameScreen.readStringResource(55)).append(" ").append(j + 1).toString(), lockedIcon, 20);
                        menuView.setItemState(j, 1);
                    }
                }
                if (GameScreen2.awardsEarned[3][2] && GameBase.currentLevel < 20) {
                    menuView.focusItem(GameBase.currentLevel);
                }
                else {
                    menuView.focusItem(GameBase.unlockedLevels);
                }
                menuView.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                break;

            case 40:
                GameMidlet.instance.quitting = true;
                break;

            case 21:
                GameScreen2.showAward = false;
                Object animIdsObj = new Sprite(ImageCache.loadAnimations(new int[]{65590, 65590, 65809}, true), false);
                Sprite defaultIcon;

                // A world opens once highestLevel reaches its first level. Example: highestLevel
                // 13 gives maxWorld 1, so worlds 0 and 1 are open and world 2 is locked. Both
                // states use the same icon.
                int maxWorld = GameScreen2.highestLevel / 10;
                for (int k = 0; k < 3; k++) {
                    if (k <= maxWorld) {
                        defaultIcon = (Sprite) animIdsObj;
                        menuView.setItemSprite(k, 0, new StringBuffer().append(GameScreen.readStringResource(54)).append(" ").append(k + 1).toString(), defaultIcon, 8);
                        menuView.setItemState(k, 0);
                    }
                    else {
                        defaultIcon = (Sprite) animIdsObj;
                        menuView.setItemSprite(k, 0, new StringBuffer().append(GameScreen.readStringResource(54)).append(" ").append(k + 1).toString(), defaultIcon, 8);
                        menuView.setItemState(k, 1);
                    }
                }
                if (GameScreen2.awardsEarned[2][2] && SudokuScreen.levelGroup < 3) {
                    menuView.focusItem(SudokuScreen.levelGroup);
                }
                else {
                    menuView.focusItem(maxWorld);
                }
                menuView.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                break;

            // Award list: isItemEnabled(22) hides rows 7, 8, 10 and 11. An earned award flag shows
            // the second icon. Every shown row stays selectable.
            case 22:
                defaultIcon = new Sprite(ImageCache.loadAnimation(65809, true));
                Sprite disabledIcon = new Sprite(ImageCache.loadAnimation(65898, true));
                tutorialStep = 8;
                saveGame();
                for (int l = 0; l < 12; l++) {
                    if (isItemEnabled(22, l)) {
                        if (GameScreen2.awardFlags[l]) {
                            menuView.setItemSprite(l, 0, GameScreen.readStringResource(labelIdsA[l]), disabledIcon, 25);
                            menuView.setItemState(l, 0);
                        }
                        else {
                            menuView.setItemSprite(l, 0, GameScreen.readStringResource(labelIdsA[l]), defaultIcon, 25);
                            menuView.setItemState(l, 0);
                        }
                    }
                }
                menuView.focusItem(0);
                menuView.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                break;

            case 32:
                waitingInput = true;
                break;

            case 43:
                // From now on paintLoadingBar draws its own centred bar instead of DCCannon's.
                fadeActive = true;
                break;
        }

        if (id == 4) {
            saveSettings();
        }
        currentMenu = id;
        // The music update is skipped only when suppressMenu is set and the menu is 28.
        if (!suppressMenu || id != 28) {
            updateMusic(type);
        }
        menu = menuView;
        lastMenuType = type;
    }

    /**
     * Routes a key to the screen or menu kind. mapped is the key's game action. matches is true
     * for mapped action 53 under action 0, or for action 3 on a key whose resource int is 0. An
     * open dialog takes every key and the method returns after it.
     */
    public final void handleCommand(int kind, int key, int action) {
        int mapped = GameScreen.mapGameAction(key);
        boolean matches = action == 0 && mapped == 53 || action == 3 && GameScreen.getResourceInt(key) == 0;

        if (dialogOpen && dialog != null) {
            // Закрываем модальное окно с задержкой в 100 мс, чтобы предотвратить случайный ввод
            if (dialogTicks > 100 && (key == 1 || action == 0 && GameScreen.mapGameAction(key) == 53)) {
                dialogOpen = false;
                dialog.dispose();
                dialog = null;
                GameScreen.clearSoftKeys();
                GameScreen2.tutorialNext = true;
                GameScreen2.tutorialVisible = false;
                GameScreen2.tutorialPending = false;

                // Отмечаем текущую награду
                if (!GameScreen2.ammoIntroSeen[GameScreen2.tutorialAmmo]) {
                    GameScreen2.ammoIntroSeen[GameScreen2.tutorialAmmo] = true;
                }
                saveGame();
            }
            else {
                dialog.handleKey(key, action);
            }
            return;
        }

        switch (kind) {
            case 0:
                // The sequence check runs only when config property 16 is set. After the write,
                // the slots from keyHistoryIndex+1 onward, modulo 5, hold the last five keys from
                // oldest to newest, and these are compared in order. Example: the fifth press
                // writes slot 4, so slots 0 to 4 are compared.
                if (action == 0 && GameScreen.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[secretKeySequence.length];
                    }
                    keyHistory[keyHistoryIndex % secretKeySequence.length] = mapped;
                    boolean mismatch = false;
                    for (int i = 0; i < secretKeySequence.length && !mismatch; i++) {
                        if (keyHistory[(keyHistoryIndex + i + 1) % secretKeySequence.length] != secretKeySequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatUnlocked = true;
                        int dw = GameScreen.getCanvasWidth();
                        int dh = GameScreen.getCanvasHeight();
                        // The popup takes 3/4 of each side, less one text line in height. On
                        // 240x320 with a 16 px line it is 180 by 224, placed at (30, 48).
                        int w = dw - (dw >> 2);
                        int h = dh - (dh >> 2) - GameScreen.getLineHeight();
                        int x = dw - w >> 1;
                        int y = dh - h >> 1;
                        // The hint stays for 2000 ms of resolveAction deltas and is painted only on
                        // the main menu, by paintMenu.
                        hintTimer = 2000;
                        hintPopup = new MenuView();
                        hintPopup.init(1, 1, 3);
                        hintPopup.setItem(0, 1, GameScreen.readStringResource(20), null, -1);
                        hintPopup.setSoftKey(1, 0);
                        hintPopup.setStyle(4);
                        hintPopup.setAnchor(x, y, w, h);
                    }
                    keyHistoryIndex++;
                }
                break;

            case 8:
                // Mapped actions 50 and 56 set the default label to column 1 of the focused
                // language row.
                if (action == 0 && (mapped == 50 || mapped == 56)) {
                    int sel = menu.getFocusIndex();
                    GameScreen.setDefaultLabel(GameScreen.getLanguages()[sel][1]);
                }
                break;

            case 24:
            case 25:
                if (matches) {
                    backPressed = true;
                }
                break;

            case 26:
            case 27:
            case 28:
            case 33:
            case 36:
                // Page stepping happens only while menus exist and a link page, not a notice, is
                // active. The key is still always passed on to the current page.
                if (MenuManager.currentMenu != null) {
                    if (MenuManager.menus != null) {
                        int pageKey = 0;
                        if (action == 0) {
                            pageKey = GameScreen.mapGameAction(key);
                        }
                        if (MenuManager.activeIndex >= 0) {
                            if (pageKey == 52) {
                                // Mapped actions 52 and 54 step the selection with wrap-around:
                                // with 3 pages, back from 0 gives 2 and forward from 2 gives 0.
                                // Only the index changes here; resolveAction activates the new page on
                                // the next frame.
                                if (--MenuManager.urlResult < 0) {
                                    MenuManager.urlResult = MenuManager.menus.length - 1;
                                }
                            }
                            else if (pageKey == 54 && ++MenuManager.urlResult > MenuManager.menus.length - 1) {
                                MenuManager.urlResult = 0;
                            }
                        }
                    }
                    MenuManager.currentMenu.handleKey(key, action);
                }
                break;

            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                if (helpScreen.visible && !helpScreen.locked) {
                    if (helpScreen.view != null) {
                        helpScreen.view.handleKey(key, action);
                    }
                }
                break;

            case 32:
            case 37:
            case 38:
            case 39:
                // Game mode 0 has two states with their own keys. In state 6, key 1 or action 53
                // asks to continue, and when highestLevel is 29 this also reveals map entry 2. In
                // the same state, key 23 resets and restarts. In state 8, key 23 or action 53
                // restarts, and key 4 sets the retry request. Both states save after every key.
                if (mode == 0 && currentScreen.currentState == 6) {
                    if (key == 1 || action == 0 && mapped == 53) {
                        GameScreen2.continueRequested = true;
                        if (GameScreen2.highestLevel + 1 == 30 && GameScreen2.continueRequested) {
                            SudokuScreen.revealed[2] = true;
                        }

                    }
                    else if (key == 23) {
                        GameScreen2.continueRequested = false;
                        resetGame();
                        currentScreen.startGame();
                    }
                    saveGame();
                }
                else if (mode == 0 && currentScreen.currentState == 8) {
                    if (key == 23 || action == 0 && mapped == 53) {
                        GameScreen2.retryRequested = false;
                        resetGame();
                        saveGame();
                        currentScreen.startGame();
                    }
                    if (key == 4) {
                        GameScreen2.retryRequested = true;
                    }
                    saveGame();
                }
                else {
                    // Every other mode or state passes the key to the active game screen.
                    currentScreen.onKey(key, action);
                }
                break;

            case 41:
                sudokuScreen.onKey(key, action);
                break;

            case 42:
                statsScreen.onKey(key, action);
                break;

            case 43: // Экран туториала
                // The skip soft key (14 with action 3) or confirm jumps to the last step. On the
                // last step, confirm sets finished, which resolveAction turns into -2.
                if (tutorial.step != 6) {
                    if (action == 3 && key == 14) {
                        tutorial.step = 6;
                        GameScreen.clearSoftKeys();
                    }
                    else if (action == 0 && GameScreen.mapGameAction(key) == 53) {
                        tutorial.step = 6;
                        GameScreen.clearSoftKeys();
                    }
                }
                else if (action == 0 && GameScreen.mapGameAction(key) == 53) {
                    tutorial.finished = true;
                }
                break;
        }
    }

    /**
     * Answers the framework's feature queries by id. Ids not listed, and 47 and 50-52, give false.
     */
    public final boolean isFeatureEnabled(int feature) {
        boolean result = false;
        switch (feature) {
            case 44:
                // True only while no language slot has been chosen.
                if (selectedSlot == -1) {
                    result = true;
                }
                break;

            case 45:
                result = canContinue;
                break;

            case 46:
                result = true;
                break;

            case 47:
            case 50:
            case 51:
            case 52:
                result = false;
                break;

            case 48:
                result = helpScreen.hasFlag(3);
                break;

            case 49:
                result = helpScreen.hasFlag(5);
                break;

            case 53:
                result = mode == 0;
                break;

            case 54:
            case 56:
                result = true;
                break;

            case 55:
                result = GameScreen2.showAward;
                break;
        }

        return result;
    }

    /**
     * Views with style 4 or 5 are drawn on plain white; others are drawn on the full background.
     * The cheat hint appears only on the main menu, screen 0.
     */
    public final void paintMenu(int screen, Graphics graphics, MenuView view) {
        if (isTransitionState(view)) {
            ResourceCache la = GameScreen.getCache();
            la.setColor(0xffffff);
            la.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        }
        else {
            paintBackground(screen, graphics);
        }
        view.paint(graphics);
        // Дополнительные оверлеи для главного меню
        if (screen == 0) {
            if (hintPopup != null) {
                hintPopup.paint(graphics);
            }
        }
    }

    /**
     * Lays out the stage intro from the top: the title sits at 1/8 of the height less one
     * small-font line. Example: a 320 px canvas with a 14 px small font puts it at y = 40 - 14 =
     * 26. The intro reads static tables, so runCommand(0, 0) must have run.
     */
    private static void paintStageIntro(int stage, Graphics graphics) {
        int width = GameScreen.getCanvasWidth();
        int height = GameScreen.getCanvasHeight();
        int cx = width >> 1;
        int y = (height >> 3) - smallFont.getHeight();
        int mediumHeight = mediumFont.getHeight();

        MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 0x59FFE1, 0x129DCF, 4);

        mediumFont.drawString(graphics, GameScreen.readStringResource(104), cx, y, 17);

        // Rows below the title step by the digit image's getRepeat(): the image at one step, the
        // label at two. The description starts at two steps plus the medium font height, and each
        // further line is smallFont height - 2 lower.
        digitImages[stage].paintAt(cx, y + digitImages[stage].getRepeat());

        mediumFont.drawString(graphics, GameScreen.readStringResource(labelIdsA[stage]), cx, y + (digitImages[stage].getRepeat() << 1), 17);

        // The description is wrapped to width - 4, and the lines are kept in
        // GameScreen2.textLines.
        GameScreen2.textLines = MenuView.wrapText(GameScreen.readStringResource(labelIdsB[stage]), smallFont, width - 4);

        for (int i = 0; i < GameScreen2.textLines.length; i++) {
            smallFont.drawString(graphics, GameScreen2.textLines[i], width / 2, y + mediumHeight + (digitImages[stage].getRepeat() << 1) + 
                                 i * (smallFont.getHeight() - 2), 17);
        }
    }

    /**
     * Draws a white fill, then the full-screen gradient. Screen 23 also gets the stage intro's
     * gradient and text on top.
     */
    private void paintBackground(int screen, Graphics graphics) {
        ResourceCache la = GameScreen.getCache();
        la.setColor(0xffffff);
        la.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 0xD3EC2C, 0x004273, 4);
        if (screen == 23) {
            MenuView.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 0x59FFE1, 0x129DCF, 4);
            paintStageIntro(selectedStage, graphics);
        }
    }

    /**
     * Applies a menu command, mostly read from the focus or options of the view showMenu stored
     * last.
     */
    public final void notifyAction(int command) {
        switch (command) {
            case 2:
                linksVisited = true;
                break;

            case 3:
                pendingMenuAction = menu.getFocusIndex();
                break;

            case 4:
                // Each game mode change makes a new screen object, so the old screen's state is
                // not kept.
                mode = 0;
                GameScreen2.showAward = true;
                currentScreen = new GameScreen2();
                break;

            case 5:
                SudokuScreen.dirty = false;
                mode = 1;
                currentScreen = new PlayScene();
                break;

            case 6:
                mode = 2;
                SelectionMenu.column = 0;
                SelectionMenu.row = 0;
                break;

            case 7:
                // Example: group 2 with focus on row 4 starts level 24.
                GameBase.currentLevel = SudokuScreen.levelGroup * 10 + menu.getFocusIndex();
                currentScreen.startGame();
                break;

            case 8:
                // The focused row becomes both the map index and the level group, cast to byte.
                SudokuScreen.currentIndex = SudokuScreen.levelGroup = (byte) menu.getFocusIndex();
                break;

            case 14:
                currentScreen.onHide();
                break;

            case 15:
            case 26:
                // Command 26 reads option 0 and command 15 reads option 2. These must stay at the
                // music positions attachItem writes for kinds 4 and 10.
                int i2 = command == 26 ? 0 : 2;
                setSound(menu.getOptionValue(i2) != 0);
                GameScreen.play(65542, 1);
                // The sound replaced the music, so the next updateMusic starts the track again.
                lastMusicId = -1;
                saveSettings();
                break;

            case 16:
            case 17:
            case 27:
            case 28:
                // The vibrate option is index 2 for command 28 and index 4 otherwise, matching
                // attachItem.
                i2 = command == 28 ? 2 : 4;
                GameScreen.setVibrateEnabled(menu.getOptionValue(i2) != 0);
                saveSettings();
                GameScreen.vibrate();
                break;

            case 18:
            case 21:
            case 29:
                resetGame();
                currentScreen.startGame();
                break;

            case 20:
                // Mode 0 adds the group offset, mode 1 uses the focused row directly, and in any
                // other mode currentLevel stays unchanged.
                if (mode == 0) {
                    GameBase.currentLevel = SudokuScreen.levelGroup * 10 + menu.getFocusIndex();
                }

                if (mode == 1) {
                    GameBase.currentLevel = menu.getFocusIndex();
                }
                currentScreen.startGame();
                break;

            case 22:
                GameBase.currentLevel = SudokuScreen.chosenNumber;
                currentScreen.startGame();
                break;

            case 25:
                selectedStage = (byte) menu.getFocusIndex();
                break;

            case 30:
                // Command 30 reloads and saves only when the slot differs from the current
                // language. Command 35 does both every time.
                selectedSlot = menu.getFocusIndex();
                if (selectedSlot != GameScreen.getLanguage()) {
                    mainScene.setLanguage(selectedSlot);
                    saveSettings();
                }
                break;

            case 31:
                resetSaveData();
                break;

            case 33:
                setSound(true);
                break;

            case 34:
                setSound(false);
                break;

            case 35:
                selectedSlot = menu.getFocusIndex();
                mainScene.setLanguage(selectedSlot);
                saveSettings();
                break;
        }
    }

    /**
     * Gives the text for a menu item. For kind 3 with action 0 on a large screen, resource 18
     * replaces id. For kind 0 with action 0, the help title is returned. An empty resource string
     * becomes null so that the item shows no text.
     */
    public final String getItemText(int kind, int id, int action) {
        if (kind == 3) {
            if (action == 0) {
                if (isLargeScreen) {
                    id = 18;
                }
            }
        }
        else {
            if (kind == 0) {
                if (action == 0) {
                    return helpScreen.getTitle();
                }
            }
        }
        String text;
        if ((text = GameScreen.readStringResource(id)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Finishes a menu after it is built, one phase per index: 0 does nothing, 1 sets fonts for
     * kinds 7 and 8, and 2 loads option values or builds sub-menus.
     */
    public final void attachItem(int kind, MenuView view, int index) {
        if (index == 0) {
            return;
        }

        if (index == 1) {
            switch (kind) {
                case 7:
                    view.setItemFonts(null, smallFont, smallFont);
                    break;
                case 8:
                    view.setItemFonts(null, smallFont, smallFont);
                    break;
            }
            return;
        }

        if (index == 2) {
            // Music counts as on when the play state is non-zero, which matches setSound writing 3
            // or 0.
            int playing = GameScreen.getSoundResource();
            boolean musicOn = playing != 0;
            switch (kind) {
                case 4:
                    view.setOptionValue(0, musicOn ? 1 : 0);
                    view.setOptionValue(2, GameScreen.isVibrateEnabled() ? 1 : 0);
                    break;

                case 10:
                    view.setOptionValue(2, musicOn ? 1 : 0);
                    view.setOptionValue(4, GameScreen.isVibrateEnabled() ? 1 : 0);
                    break;

                case 16:
                    break;

                case 20:
                    // The sub-menus are built only after loadPart(20, 1) has loaded menuIcons.
                    // Each of the six is sized to 3/4 of the width and half the height.
                    if (menuIcons == null) {
                        return;
                    }

                    // The title and description ids are replaced on each build; row k takes entry
                    // k of both arrays.
                    labelIdsA2 = new int[]{88, 89, 93, 94, 92, 95};
                    labelIdsB2 = new int[]{96, 97, 99, 98, 102, 103};
                    MenuView[] subMenus = new MenuView[6];
                    for (int k = 0; k < 6; k++) {
                        subMenus[k] = new MenuView();
                        subMenus[k].init(1, 20, 1);
                        subMenus[k].setItemFonts(mediumFont, largeFont, smallFont);
                        subMenus[k].setItem(0, 1, GameScreen.readStringResource(labelIdsA2[k]), null, -1);
                        subMenus[k].setItem(2, 1, "", null, -1);
                        subMenus[k].setItemSprite(3, 1, null, menuIcons[k], -1);
                        subMenus[k].setItem(6, 1, "", null, -1);
                        subMenus[k].setItem(7, 1, GameScreen.readStringResource(labelIdsB2[k]), null, -1);
                        subMenus[k].setSoftKey(5, 1);
                        subMenus[k].relayout(GameScreen.getCanvasWidth() - (GameScreen.getCanvasWidth() >> 2), GameScreen.getCanvasHeight() / 2);
                        view.setSubMenu(k, subMenus[k]);
                    }

                    view.focusItem(0);
                    view.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
                    break;
            }
        }
    }

    /**
     * Id 9 is hidden when only one language exists; every other id is available.
     */
    public static boolean isAvailable(int id) {
        switch (id) {
            case 9:
                if (GameScreen.getLanguages().length == 1) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Pairs count as one group whenever either id is 1.
     */
    public static boolean isSameGroup(int a, int b) {
        if (b == 1 || a == 1) {
            return true;
        }
        return false;
    }

    /**
     * Group counts per kind. Kind 0 asks for one loading step until runCommand(0, 0) sets loaded,
     * then none. Kind 2 is the level count plus 15. Unlisted kinds give 0.
     */
    public final int getGroupCount(int kind) {
        switch (kind) {
            case 0:
                if (loaded) {
                    return 0;
                }
                return 1;
            case 2:
                return currentScreen.getLevelCount() + 15;
            case 3:
                return 3;
            case 4:
                return 20;
            case 6:
                return 3;
        }
        return 0;
    }

    /**
     * Carries out a load step for command and param. Command 0 builds the main sprites, tables and
     * logo font once. Commands 2 and 3 enter a game state or reset tables. Command 4 makes the
     * logo, gauge and progress sprites. Command 6 makes the tutorial's sprites.
     */
    public final void runCommand(int command, int param) {
        switch (command) {
            case 0:
                if (param == 0 && !loaded) {
                    if (titleImage == null) {
                        titleImage = new Sprite(ImageCache.loadAnimation(65879, true));
                    }
                    if (bgImage == null) {
                        bgImage = new Sprite(ImageCache.loadAnimation(65898, true));
                    }
                    labelIdsA = new int[]{105, 106, 107, 108, 112, 113, 114, 115, 116, 109, 110, 111};
                    labelIdsB = new int[]{118, 119, 120, 121, 125, 126, 127, 128, 129, 122, 124, 123};

                    int[] digitImageIds = new int[]{65849, 65854, 65851, 65848, 65843, 65846, 65853, 65850, 65856, 65845, 65844, 65847, 65860};
                    digitImages = new Sprite[digitImageIds.length];
                    for (int i = 0; i < digitImageIds.length; i++) {
                        digitImages[i] = GameBase.loadSprite(digitImageIds[i], true);
                    }
                    if (tabImages == null) {
                        int[] menuImageIds = new int[]{65815, 65836, 65838, 65837, 65839, 65835};
                        tabImages = new Sprite[menuImageIds.length];
                        for (int i = 0; i < menuImageIds.length; i++) {
                            tabImages[i] = new Sprite(ImageCache.loadAnimation(menuImageIds[i], false));
                        }
                    }
                    // If the logo font's frame or data cannot be read, the IOException leaves
                    // smallFont in place.
                    logoFont = Assets.smallFont;
                    try {
                        SpriteFrame lo = ImageCache.loadFrame(65552);
                        logoFont = new Font2(lo, GameScreen.readBlob(65540), null, 0xff0000, 0);
                    }
                    catch (IOException e) {}

                    loaded = true;
                }
                // Cleared whether or not loading ran, which cancels any refresh still pending.
                needsRefresh = false;
                break;

            case 2:
                currentScreen.enterState(param);
                break;

            case 3:
                if (param == 0) {
                    // initTables leaves tables that already exist alone. With canContinue set, the
                    // help countdown starts again.
                    Assets.initTables();
                    if (canContinue) {
                        helpScreen.reset();
                    }
                }

                if (param != 1 && param == 2) {
                    new Sprite(ImageCache.loadAnimation(65864, false));
                    new Sprite(ImageCache.loadAnimation(65861, false));
                }
                break;

            case 4:
                if (param == 0) {
                    // unloadScreen(4) releases this without a null check, so runCommand(4, 0) must
                    // run before it.
                    logoImage = new Sprite(65554);
                }
                else if (param == 1) {
                    gauge = new Sprite(65555);

                    if (progressBar == null) {
                        // Slots 2, 4 and 5 each have their own animation. Slots 0, 1 and 3 and
                        // every other value, including -1, share one. The bar is made only once,
                        // so a later slot change does not replace it.
                        switch (selectedSlot) {
                            case 5:
                                progressBar = new Sprite(ImageCache.loadAnimation(65901, false), true);
                                break;

                            case 2:
                                progressBar = new Sprite(ImageCache.loadAnimation(65899, false), true);
                                break;

                            case 4:
                                progressBar = new Sprite(ImageCache.loadAnimation(65902, false), true);
                                break;

                            default:
                                progressBar = new Sprite(ImageCache.loadAnimation(65900, false), true);
                                break;

                            case 0:
                            case 1:
                            case 3:
                                progressBar = new Sprite(ImageCache.loadAnimation(65900, false), true);
                                break;
                        }
                    }
                }
                break;

            case 6: // Экран туториала
                if (param == 0) {
                    TutorialScreen tn = tutorial;

                    // Array index is the tutorial step, 0 to 6, as read by resolveAction and
                    // paintScreen.
                    tn.sprites = new Sprite[7];
                    tn.introSprite = new Sprite(ImageCache.loadAnimation(65842, false), false);

                    // Загружаем кадры туториала
                    tn.sprites[0] = new Sprite(ImageCache.loadAnimation(65869, false), false);
                    tn.sprites[1] = new Sprite(ImageCache.loadAnimation(65885, false), false);
                    tn.sprites[2] = new Sprite(ImageCache.loadAnimation(65870, false), false);
                    tn.sprites[3] = new Sprite(ImageCache.loadAnimation(65871, false), false);
                    tn.sprites[4] = new Sprite(ImageCache.loadAnimation(65866, false), false);
                    tn.sprites[5] = new Sprite(ImageCache.loadAnimation(65872, false), false);
                    tn.sprites[6] = new Sprite(ImageCache.loadAnimation(65873, false), false);
                }
                break;
        }
    }

    /**
     * Frees what the matching runCommand made. Command 0 clears loaded so the next runCommand(0,
     * 0) loads again; title, background and tab sprites stay. Command 2 releases the game screen's
     * resources, and commands 4 and 6 release sprites that must exist.
     */
    public final void unloadScreen(int command) {
        switch (command) {
            case 0:
                logoFont = null;
                loaded = false;
                System.gc();
                break;

            case 2:
                currentScreen.releaseResources();
                Assets.initTables();
                System.gc();
                break;

            case 4:
                logoImage.release();
                logoImage = null;
                if (gauge != null) {
                    gauge.release();
                    gauge = null;
                }
                System.gc();
                break;

            case 6:
                TutorialScreen tut = tutorial;
                tut.sprites[0].release();
                tut.sprites[1].release();
                tut.sprites[2].release();
                tut.sprites[3].release();
                tut.sprites[4].release();
                tut.sprites[5].release();
                tut.sprites[6].release();
                tut.sprites = null;
                tut.introSprite.release();
                tut.introSprite = null;
                // A fresh tutorial state for the next visit.
                tutorial = new TutorialScreen();
                System.gc();
                break;
        }
    }

    /**
     * Extra count per id: 100 for the link, help and map ids listed, 10 for 20, 20 for 42 and 0
     * otherwise.
     */
    public static int getExtraCount(int id) {
        switch (id) {
            case 26:
            case 27:
            case 28:
            case 31:
            case 39:
            case 41:
                return 100;

            case 20:
                return 10;

            case 42:
                return 20;

            default:
                return 0;
        }
    }

    /**
     * Pausing stops all sound and clears lastMusicId, so the next updateMusic after resuming
     * starts the track again.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            GameScreen.stopGeomSound();
            GameScreen.stopAllSounds();
            lastMusicId = -1;
        }
        else {
            GameMidlet.instance.resetFrameClock();
        }
    }

    /**
     * Part loads requested by the framework. 20 loads menu icons and 26/31 reset the help screen.
     * 27/28 build the link pages or save settings. 39/41 build the world map, and 42 sets the
     * stats phase.
     */
    public final void loadPart(int command, int val) {
        switch (command) {
            case 20:
                loadMenuIcons(val);
                break;

            case 26:
            case 31:
                if (val == 1) {
                    helpScreen.hasFlag(4);
                    helpScreen.reset();
                    return;
                }
                break;

            case 27:
                if (val == 1) {
                    String[] menuLinks;
                    int urlIndex;
                    // Resource layout: a byte count, then four ints per item, stored column by
                    // column as menuData[field][item]. A short resource throws, the catch swallows
                    // it, and the entries not read stay 0.
                    byte[] rawLinks = GameScreen.loadResource(65545);
                    ByteArrayInputStream bis = new ByteArrayInputStream(rawLinks);
                    DataInputStream dos = new DataInputStream(bis);
                    try {
                        byte itemCount = dos.readByte();
                        MenuManager.menuData = new int[4][itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            for (int o = 0; o < 4; o++) {
                                MenuManager.menuData[o][i] = dos.readInt();
                            }
                        }
                        dos.close();
                        bis.close();
                    }
                    catch (IOException e) {}

                    GameScreen.setLabel(34, 143, null, 0);

                    String links;
                    // Entries in property 5 are split on "!.!". Example: "a!.!b!.!c" gives 3
                    // entries. A trailing separator adds no entry: "a!.!" gives 1, because the
                    // loop stops once the index reaches the end.
                    if ((links = GameScreen.getProperty(5)) != null) {
                        int linkCount = 0;
                        urlIndex = 0;
                        while (urlIndex < links.length()) {
                            linkCount++;
                            int sepIndex = links.indexOf("!.!", urlIndex);
                            if (sepIndex == -1) {
                                break;
                            }
                            urlIndex = sepIndex + "!.!".length();
                        }
                        menuLinks = new String[linkCount];
                        urlIndex = 0;
                        String tempResource = GameScreen.readStringResource(144);
                        for (int l = 0; l < linkCount; l++) {
                            String url;
                            int nextSep = links.indexOf("!.!", urlIndex);
                            if (nextSep == -1) {
                                nextSep = links.length();
                            }
                            // "none" becomes null, "nolink" is kept, and an empty entry becomes
                            // "nolink". Other URLs get any of the aid, clk, car and lng parameters
                            // they lack, each added with "&".
                            if (urlIndex < nextSep) {
                                url = links.substring(urlIndex, nextSep);
                                if ("none".equals(url)) {
                                    menuLinks[l] = null;
                                }
                                else if ("nolink".equals(url)) {
                                    menuLinks[l] = "nolink";
                                }
                                else {
                                    if (url.indexOf("aid=") == -1) {
                                        url = new StringBuffer().append(url).append("&aid=4").toString();
                                    }
                                    if (url.indexOf("clk=") == -1) {
                                        url = new StringBuffer().append(url).append("&clk=0").toString();
                                    }
                                    if (url.indexOf("car=") == -1) {
                                        url = new StringBuffer().append(url).append("&car=").append(GameScreen.getProperty(2)).toString();
                                    }
                                    if (url.indexOf("lng") == -1) {
                                        url = new StringBuffer().append(url).append("&lng=").append(tempResource).toString();
                                    }
                                    menuLinks[l] = url;
                                }
                            }
                            else {
                                menuLinks[l] = "nolink";
                            }

                            // A non-empty app property for entry l replaces the entry, trimmed.
                            // "none", or a value equal to property 25, gives null.
                            String property = GameScreen.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(l).toString());
                            if (property != null && !property.equals("")) {
                                url = property.trim();
                                if (url.equals("none") || url.equals(GameScreen.getProperty(25))) {
                                    url = null;
                                }
                                menuLinks[l] = url;
                            }
                            urlIndex = nextSep + "!.!".length();
                        }
                    }
                    else {
                        // With no link property there is one entry, the string "none", which here
                        // is not turned into null.
                        menuLinks = new String[]{"none"};
                    }

                    String[] links_ = menuLinks;
                    // Columns 1, 3, 0 and 2 of menuData are passed, in that order, with the link
                    // names.
                    MenuManager.buildMenus(MenuManager.menuData[1], MenuManager.menuData[3], MenuManager.menuData[0], MenuManager.menuData[2], links_, 34, 5);
                }
                else if (val == 2) {
                    saveSettings();
                }
                break;

            case 28:
                // Same steps as command 27: read the table, split property 5, normalise each URL,
                // apply the app property overrides, then build the link pages.
                if (val == 1) {
                    String[] trackArray;
                    int urlIndex;
                    byte[] rawLinks = GameScreen.loadResource(65545);
                    ByteArrayInputStream bis = new ByteArrayInputStream(rawLinks);
                    DataInputStream dis = new DataInputStream(bis);
                    try {
                        byte trackCount = dis.readByte();
                        MenuManager.menuData = new int[4][trackCount];
                        for (int i = 0; i < trackCount; i++) {
                            for (int j = 0; j < 4; j++) {
                                MenuManager.menuData[j][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bis.close();
                    }
                    catch (IOException e) {}
                    GameScreen.setLabel(34, 143, null, 0);

                    String trackStr;
                    if ((trackStr = GameScreen.getProperty(5)) != null) {
                        int trackSepCount = 0;
                        urlIndex = 0;
                        while (urlIndex < trackStr.length()) {
                            trackSepCount++;
                            int sepIndex = trackStr.indexOf("!.!", urlIndex);
                            if (sepIndex == -1) {
                                break;
                            }
                            urlIndex = sepIndex + "!.!".length();
                        }
                        trackArray = new String[trackSepCount];
                        urlIndex = 0;
                        String tempResource = GameScreen.readStringResource(144);
                        for (int l = 0; l < trackSepCount; l++) {
                            int nextSep = trackStr.indexOf("!.!", urlIndex);
                            if (nextSep == -1) {
                                nextSep = trackStr.length();
                            }
                            if (urlIndex < nextSep) {
                                String url = trackStr.substring(urlIndex, nextSep);
                                if ("none".equals(url)) {
                                    trackArray[l] = null;
                                }
                                else if ("nolink".equals(url)) {
                                    trackArray[l] = "nolink";
                                }
                                else {
                                    if (url.indexOf("aid=") == -1) {
                                        url = new StringBuffer().append(url).append("&aid=4").toString();
                                    }
                                    if (url.indexOf("clk=") == -1) {
                                        url = new StringBuffer().append(url).append("&clk=0").toString();
                                    }
                                    if (url.indexOf("car=") == -1) {
                                        url = new StringBuffer().append(url).append("&car=").append(GameScreen.getProperty(2)).toString();
                                    }
                                    if (url.indexOf("lng") == -1) {
                                        url = new StringBuffer().append(url).append("&lng=").append(tempResource).toString();
                                    }
                                    trackArray[l] = url;
                                }
                            }
                            else {
                                trackArray[l] = "nolink";
                            }

                            String trackStr2;
                            trackStr2 = GameScreen.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(l).toString());
                            if (trackStr2 != null && !trackStr2.equals("")) {
                                String tr = trackStr2.trim();
                                if (tr.equals("none")) {
                                    tr = null;
                                }
                                else if (tr.equals(GameScreen.getProperty(25))) {
                                    tr = null;
                                }
                                trackArray[l] = tr;
                            }
                            urlIndex = nextSep + "!.!".length();
                        }
                    }
                    else {
                        trackArray = new String[]{"none"};
                    }
                    MenuManager.buildMenus(MenuManager.menuData[1], MenuManager.menuData[3], MenuManager.menuData[0], MenuManager.menuData[2], trackArray, 34, 5);
                }
                else if (val == 2) {
                    saveSettings();
                }
                break;

            case 39:
            case 41:
                if (val == 0) {
                    // The world map, made again on each visit: the three worlds (cells 0-9 their
                    // levels, 10 the bonus), the marks and the slide's fade. A level is open up to
                    // highestLevel, a world with its first level.
                    SudokuScreen map = sudokuScreen;
                    for (int i = 0; i < 30; i++) {
                        // Cell i belongs to world i / 10 at position i % 10. For example, i = 13
                        // is world 1, cell 3.
                        map.levelOpen[i] = (byte) (SudokuScreen.isLocked(i / 10, i % 10) ? 0 : 1);
                    }
                    for (int i = 0; i < 3; i++) {
                        map.worldOpen[i] = map.levelOpen[i * 10];
                        map.spriteSets[i] = new Sprite(65821 + i);
                    }
                    map.background = new Sprite(65824);
                    map.cursor = new Sprite(65825);
                    map.openMark = new Sprite(65826);
                    map.lockMark = new Sprite(65827);
                    map.padlock = new Sprite(65828);
                    map.bonusMark = new Sprite(65829);
                    map.fadeFront = new Sprite(65830);
                    map.fadeBack = new Sprite(65831);
                    map.lockIcon = new Sprite(ImageCache.loadAnimations(new int[]{65590, 65590, 65809}, true), false);
                    // Where each world lies on the map (x, y); the slide scrolls between them.
                    map.worldPos = new int[]{120, 0, 360, 0, 600, 0};
                    map.levelMenu = new MenuView();
                    // The level menu is built for SudokuScreen.currentIndex, the world
                    // notifyAction 8 chose last.
                    map.buildMenu(SudokuScreen.currentIndex);
                }
                return;

            case 42:
                statsScreen.setPhase(val);
                break;
        }
    }

    /**
     * Kind 20 releases each menu icon and clears the array so that loadMenuIcons builds it again;
     * kind 41 and other kinds do nothing.
     */
    public final void unloadIcons(int kind) {
        switch (kind) {
            case 41:
                break;
            case 20:
                if (menuIcons != null) {
                    for (int i = 0; i < menuIcons.length; i++) {
                        if (menuIcons[i] != null) {
                            menuIcons[i].release();
                        }
                    }
                }
                menuIcons = null;
                break;
        }
    }

    private static void setSound(boolean on) {
        // Sets the GameScreen play state: 3 for true, 0 for false. attachItem reads any
        // non-zero play state as music on.
        int state = on ? 3 : 0;
        GameScreen.clearPlayerCache(state);
        GameScreen.setCurrentResId(state);
    }

    // Вспомогательные функции
    private void updateMusic(int key) {
        // While suppressMenu is set, menu 28 neither starts nor stops music.
        if (suppressMenu) {
            if (key == 28 || currentMenu == 28) {
                return;
            }
        }

        // Every listed screen id selects the same track, and any other id stops music. A track
        // whose id matches the last one is not restarted, so music keeps playing across screens.
        int musicId = -1;
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 20:
                musicId = 65541;
                break;

            case 16:
            case 18:
            case 21:
            case 22:
            case 23:
            case 41:
            case 42:
                musicId = 65541;
                break;

            case 0:
            case 15:
            case 25:
            case 43:
                musicId = 65541;
                break;

            case 32:
                musicId = 65541;
                break;
        }

        if (musicId == -1) {
            GameScreen.stopGeomSound();
        }
        else if (musicId != lastMusicId) {
            GameScreen.play(musicId, -1);
        }
        lastMusicId = musicId;
    }

    /**
     * Writes the slot, vibrate and linksVisited in the order the constructor reads them back.
     */
    private void saveSettings() {
        ByteChunk lb = ByteChunk.create();
        lb.writeInt(selectedSlot);
        lb.writeBoolean(GameScreen.isVibrateEnabled());
        lb.writeBoolean(linksVisited);
        GameScreen.saveBlob("settings", lb, 1);
    }

    /**
     * Clears the run's counters, closes any dialog and resets its ticks, and makes sure the text
     * tables exist before showConfirmDialog indexes them.
     */
    private static void resetGame() {
        GameScreen2.coins = 0;
        GameScreen2.targetsHit = 0;
        GameScreen2.bonusCount = 0;
        GameScreen2.shotsLeft = 0;
        dialogTicks = 0;
        dialogOpen = false;
        GameScreen2.tutorialVisible = false;
        GameScreen2.tutorialNext = false;
        Assets.initTables();
    }

    /**
     * Resets GameBase progress and writes a null "gamedata" blob.
     */
    private static void resetSaveData() {
        GameBase.reset();
        GameScreen.saveBlob("gamedata", null, 1);
    }

    /**
     * Skipped on countdown type 4 or after the cheat unlock. Otherwise it writes the leading 0
     * that the constructor skips, then GameBase's data.
     */
    public static void saveGame() {
        if (GameScreen.getSharedCountdown().getType() == 4) {
            return;
        }
        if (cheatUnlocked) {
            return;
        }
        ByteChunk lb = ByteChunk.create();
        lb.writeInt(0);
        GameBase.save(lb);
        GameScreen.saveBlob("gamedata", lb, 0);
    }

    public final void setSkipNextKey() {
        skipNextKey = true;
    }

    // Вспомогательные функции
    private static boolean isTransitionState(MenuView ld) {
        if (ld.getStyle() != 4 && ld.getStyle() != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether item appears on menu screen. Unlisted screens and items give true; each case
     * lists the hidden items. addItem, addOptionItem and showMenu type 22 skip hidden items.
     */
    private boolean isItemEnabled(int screen, int item) {
        switch (screen) {
            case 4:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return true;
                }
                if (item == 4) {
                    // The slot item appears only when the language table has more than one entry,
                    // matching isAvailable(9).
                    if (GameScreen.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;

            case 0:
                if (item == 7) {
                    return false;
                }
                if (item == 1) {
                    // With links, items 1 and 6 are alternatives chosen by linksVisited: 6 when
                    // it is set, 1 otherwise. With no links, neither shows.
                    if (!hasLinks || linksVisited) {
                        return false;
                    }
                    return true;
                }
                if (item == 6) {
                    if (hasLinks && linksVisited) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 0) {
                    // The help item shows only when the countdown has a title.
                    if (helpScreen.getTitle() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 10) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;

            case 10:
                if (item == 2) {
                    return true;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 4) {
                    return true;
                }
                if (item == 5) {
                    return false;
                }
                if (item == 1) {
                    return false;
                }
                break;

            case 21:
                if (item == 3 || item == 4) {
                    return false;
                }
                break;

            case 22:
                if (item == 7 || item == 8) {
                    return false;
                }
                if (item == 11 || item == 10) {
                    return false;
                }
                break;

            case 15:
                if (item == 1) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Sets up a view's grid. Kind 20 always gets 3 by 12. Kinds 8 and 9 get one row per language,
     * filled from column 0 of each row with 35 or 30 as setItem's last argument. Every other kind
     * uses the index and slot given.
     */
    public final void setItemLayout(int kind, MenuView view, int index, int slot, int style) {
        if (kind != 8 && kind != 9) {
            if (kind == 20) {
                view.init(3, 12, style);
            }
            else {
                view.init(index, slot, style);
            }
        }
        else {
            String[][] languages = GameScreen.getLanguages();
            view.init(index, languages.length, style);
            // Kinds 8 and 9 list one row per language, using column 0. handleCommand kind
            // 8 uses column 1 of the focused row as the label.
            int fontIndex = kind == 8 ? 35 : 30;
            for (int i = 0; i < languages.length; i++) {
                view.setItem(i, 0, languages[i][0], null, fontIndex);
            }
        }
    }

    public static void setTitleSprite(MenuView view, String text, Sprite icon, int style) {
        // An icon wins over text; the text is passed only when there is no icon.
        view.setTitleSprite(icon == null ? text : null, icon, style);
    }

    public static void setTitle(MenuView view, String text, Image image, int layout) {
        view.setTitle(image == null ? text : null, image, layout);
    }

    public static void setSoftKey(MenuView view, int key, int slot) {
        view.setSoftKey(key, slot);
    }

    /**
     * Adds an item only when isItemEnabled allows it, using the sprite form when an icon is given.
     * On the main menu, item 1 also gets six frame durations adding up to 2500 ms and the logo
     * font.
     */
    public final void addItem(int kind, MenuView view, int index, int slot, String text, Sprite icon, Image[] images, int style) {
        if (isItemEnabled(kind, index)) {
            if (icon != null) {
                view.setItemSprite(index, slot, text, icon, style);
            }
            else {
                view.setItem(index, slot, text, images, style);
            }
            if (kind == 0) {
                boolean isEligible = false;
                if (index == 1) {
                    isEligible = true;
                }

                if (isEligible) {
                    view.setFrameDurations(index, new int[]{300, 300, 300, 300, 1000, 300});
                    view.setItemFont(index, logoFont);
                }
            }
        }
    }

    /**
     * The sprite form is used when either sprite is given; the image form only when both are null.
     */
    public final void addOptionItem(int kind, MenuView view, int index, String optionText, Sprite sprite1, Image[] imgs1, String[] optionValues, Sprite sprite2, Image[] imgs2, int layout) {
        if (isItemEnabled(kind, index)) {
            if (sprite1 == null && sprite2 == null) {
                view.setOptionItem(index, optionText, imgs1, optionValues, imgs2, layout);
            }
            else {
                view.setSpriteOptionItem(index, optionText, sprite1, optionValues, sprite2, layout);
            }
        }
    }

    public static void setStyle(MenuView view, int value) {
        view.setStyle(value);
    }

    /**
     * Anchors the view. Style 4 and 5 views are centred at their preferred size in the canvas,
     * less one text line; others fill the canvas. Example: a 240 px canvas and a 200 px view give
     * x = 20. Kind 0 is moved 8 px down.
     */
    public final void layoutMenu(int kind, MenuView view) {
        int dw = GameScreen.getCanvasWidth();
        int dh = GameScreen.getCanvasHeight();
        int x = 0;
        int y = 0;
        int w = dw;
        int h = dh;
        if (isTransitionState(view)) {
            dw = GameScreen.getCanvasWidth();
            dh = GameScreen.getCanvasHeight() - GameScreen.getLineHeight();
            w = view.getPreferredWidth(dw);
            h = view.getPreferredHeight(w, dh);
            x = dw - w >> 1;
            y = dh - h >> 1;
        }

        if (kind == 0) {
            view.setAnchor(x, y + 8, w, h);
        }
        else {
            view.setAnchor(x, y, w, h);
        }
    }

    /**
     * Ids 7, 8, 24 and 25 report no refresh; every other id does.
     */
    public static boolean hasRefresh(int key) {
        switch (key) {
            case 7:
            case 8:
            case 24:
            case 25:
                return false;
        }
        return true;
    }

    /**
     * Draws the load progress, with percent from 0 to 100. Once fadeActive is set the bar is drawn
     * here, otherwise DCCannon draws it. Example on 240x320: the frame is 120 by 5 at (60, 157),
     * and 50% fills (120 - 4) * 50 / 100 = 58 px inside a 2 px margin.
     */
    public final void paintLoadingBar(Graphics graphics, int percent) {
        if (!fadeActive) {
            DCCannon.drawBar(percent);
        }
        else {
            int width = GameScreen.getCanvasWidth();
            int height = GameScreen.getCanvasHeight();
            ResourceCache la = GameScreen.getCache();
            la.setGraphics(graphics);
            la.setSize(width, height);
            la.setColor(0x0391DF);
            la.fillRect(0, 0, width, height);
            int barW = width >> 1;
            int barH = Math.max(height >> 6, 5);
            int barX = width - barW >> 1;
            int barY = height - barH >> 1;
            int fillW = (barW - 4) * percent / 100;

            la.setColor(0);
            la.drawRect(barX, barY, barW - 1, barH - 1);
            la.setColor(0xCC6600);
            la.fillRect(barX + 2, barY + 2, fillW, barH - 4);
        }
    }

    // Прочие функции
    private static void paintCheckerFade(int color, int alpha, int maxAlpha, Graphics graphics) {
        int dw = GameScreen.getCanvasWidth();
        int dh = GameScreen.getCanvasHeight();
        ResourceCache la = GameScreen.getCache();
        la.setGraphics(graphics);
        la.setSize(dw, dh);
        la.setArgbColor((alpha * 255 / 400) << 24 | color & 0xffffff);
        int cellW = (dw >> 2) + dw % (dw >> 2);
        int cellH = (dh >> 2) + dh % (dh >> 2);
        for (int y = 0; y < dh; y += cellH) {
            for (int x = 0; x < dw; x += cellW) {
                la.fillRect(x, y, cellW, cellH);
            }
        }
        // Sets the colour back to opaque so later fills are not translucent.
        la.setArgbColor(0xff000000 | color & 0xffffff);
    }

    // Статические таблицы
    private static int[] labelIdsB2 = null;
    private static int[] labelIdsA2 = null;
    /**
     * Stage index set by notifyAction 25 and read when the stage intro is painted.
     */
    private int selectedStage = 0;
    private boolean fadeActive = false;

    /**
     * Picks the fade colour, then fades over percent on a 0-400 scale. Bit 2 selects blue unless
     * fadeOut is -1, which keeps white, and fadeType 40 forces black. Bit 1 reverses the
     * direction, so alpha falls as percent rises.
     */
    public final void paintFade(int styleFlags, int fadeOut, int fadeType, int percent, Graphics graphics) {
        boolean isBlack = false;
        int color = 0x00ffFFFF;
        boolean fadeIn = (styleFlags & 1) != 0;
        isBlack = (styleFlags & 2) != 0;
        if (isBlack) {
            if (fadeOut == -1) {
                color = 0x00ffFFFF;
            }
            else {
                color = 0x0391DF;
            }
        }

        if (fadeType == 40) {
            color = 0;
        }

        if (fadeIn) {
            paintCheckerFade(color, 400 - percent, 400, graphics);
        }
        else {
            paintCheckerFade(color, percent, 400, graphics);
        }
    }

    /**
     * Bit 1 fades blue out as percent rises. Otherwise it fades in, white when fadeOut is -1 and
     * blue for any other value.
     */
    public final void paintSlide(int styleFlags, int fadeOut, int percent, Graphics graphics) {
        boolean fadeIn = (styleFlags & 1) != 0;
        if (fadeIn) {
            paintCheckerFade(0x0391DF, 400 - percent, 400, graphics);
        }
        else if (fadeOut == -1) {
            paintCheckerFade(0xffffFF, percent, 400, graphics);
        }
        else {
            paintCheckerFade(0x0391DF, percent, 400, graphics);
        }
    }

    private static void loadMenuIcons(int i) {
        // Loads only for val 1 and only while no icons exist; an earlier set stays until
        // unloadIcons(20) clears it.
        if(i != 1){ return; }
        if(menuIcons != null){ return; }

        final int[] imgIds = new int[]{65788, 65741, 65726, 65766, 65749, 65863};
        menuIcons = new Sprite[imgIds.length];
        
        for(int i1 = 0; i1 < menuIcons.length; ++i1){
          menuIcons[i1] = new Sprite(ImageCache.loadAnimation(imgIds[i1]), false);
        }
    }

    /**
     * Fills each table only while it is null, so repeated calls keep the arrays made the first
     * time.
     */
    public static void initTables() {
        // Инициализация таблиц и индексов,
        // используемых для локализации и UI
        if (keyCodesC == null) {
            keyCodesC = new int[]{76, 77, 78, 79, 97, 80, 81, 99, 98, 102, 101, 100};
        }

        if (keyCodesA == null) {
            keyCodesA = new int[]{96, 100, 97, 99, 98, 102, 101, 103};
        }

        if (keyCodesB == null) {
            keyCodesB = new int[]{88, 90, 89, 93, 94, 92, 91, 95};
        }

        if (imageIds == null) {
            imageIds = new int[]{65788, 65626, 65741, 65726, 65766, 65749, 65760, 65863};
        }
    }

    private static int[] imageIds = null;
}
