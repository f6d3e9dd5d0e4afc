/*
 * Runs a new player's main menu in a fixed order over one shared MIDlet. start() launches it only
 * once, so each test begins where the previous one left off, and d_ ends it. The tests check that
 * each shown entry opens its screen and returns with the focus kept. They check that the secret
 * digit code works only with property 16 and turns saving off. Hiding the canvas must pause,
 * release held keys and stop music, and showing it again must restart music or open the pause menu
 * in a level. The last test calls isItemEnabled directly to see which entries each case shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu of a new player: its entries, each opened and left, the secret code, pause on
 * hide, and (last, as it ends the MIDlet) Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/** Moves the focus down to entry, opens it, checks the item reached, and goes back. */
	private static void openAndLeave(int entry, int item) throws InterruptedException {
		// focus only presses Down, so each call must name an entry below the current focus; hence
		// the calls below run in order 2, 5, 8, 9, 11.
		Emulator.focus(entry);
		Emulator.press(Emulator.FIRE);
		assertTrue("entry " + entry + " opens item " + item, Emulator.waitForItem(item, 5000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("back to the main menu from item " + item, Emulator.waitForItem(0, 5000));
		assertEquals("the focus is kept", entry, Emulator.menu().getFocusIndex());
	}

	@Test
	public void a_eachEntryOpensItsScreenAndBackReturnsWithTheFocusKept() throws Exception {
		Emulator.toMainMenu(true);
		// Hidden entries have null text lines.
		String[][] lines = (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
		// no property 13 (Countdown title) and no property 5 (more-games links): entries 0, 1, 6 hidden
		assertNull(lines[0]);
		assertNull(lines[1]);
		assertNull(lines[6]);
		assertEquals("Play", lines[2][0]);
		assertEquals("Exit", lines[11][0]);
		openAndLeave(2, 1); // play menu: campaign, challenge, awards list, award cabinet
		openAndLeave(5, 4); // options
		openAndLeave(8, 2); // help: how to play, controls, item guide, tutorial
		openAndLeave(9, 3); // about
		openAndLeave(11, 11); // exit question, left with back
		// Up skips hidden entries: from 11 the focus goes to 9, 8, 5 and then 2, Play.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		assertEquals(2, Emulator.menu().getFocusIndex());
		// Back on the main menu itself opens the quit question; Down then Fire answers no.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("back on the main menu asks to quit", Emulator.waitForItem(11, 5000));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue("no: the main menu again", Emulator.waitForItem(0, 5000));
	}

	@Test
	public void b_theSecretCodeShowsText20AndStopsSavingOnlyWithProperty16() throws Exception {
		Emulator.toMainMenu(true);
		// Digit keys report their character codes as key codes, as Canvas defines them.
		int[] code = { '2', '6', '4', '7', '9' };
		for (int i = 0; i < code.length; i++) {
			Emulator.press(code[i]);
		}
		assertFalse("without property 16 nothing happens", Assets.cheatUnlocked);
		assertNull(Emulator.field(Emulator.assets(), "hintPopup"));

		((String[]) Emulator.field(GameScreen.class, "properties"))[15] = "1";
		// properties[15] is property 16; a stray 1 first shows that only the whole sequence
		// counts, so cheatUnlocked must stay false until its last key.
		Emulator.press('1');
		for (int i = 0; i < code.length; i++) {
			assertFalse("only the whole sequence", Assets.cheatUnlocked);
			Emulator.press(code[i]);
		}
		assertTrue(Assets.cheatUnlocked);
		MenuView hint = (MenuView) Emulator.field(Emulator.assets(), "hintPopup");
		assertNotNull("text 20 shown", hint);
		// The hint's text is wrapped over several lines and is joined with spaces before
		// comparing.
		String[] lines = ((String[][]) Emulator.field(hint, "itemTextLines"))[0];
		String shown = lines[0];
		for (int i = 1; i < lines.length; i++) {
			shown += " " + lines[i];
		}
		assertEquals(GameScreen.readStringResource(20), shown);
		assertTrue("the hint goes after two seconds", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.field(Emulator.assets(), "hintPopup") == null;
			}
		}, 5000));
		// Both calls run on the game thread; the record is first given null data, and loadBlob
		// must still find nothing after saveGame.
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen.saveBlob("gamedata", null, 1);
				Assets.saveGame();
			}
		});
		assertNull("saving is off", GameScreen.loadBlob("gamedata"));
	}

	/** Hides the canvas behind another screen, as a call or another application would, and shows it again. */
	private static void hideAndShow(Runnable whileHidden) throws InterruptedException {
		// An empty Form takes the screen; waiting for paused makes sure the game has handled the
		// hide before whileHidden checks it, and the same canvas object is shown again.
		final Display display = Display.getDisplay(GameMidlet.instance);
		final Object canvas = display.getCurrent();
		display.setCurrent(new Form(""));
		assertTrue("hidden: paused", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return ((Boolean) Emulator.field(GameMidlet.instance, "paused")).booleanValue();
			}
		}, 5000));
		whileHidden.run();
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
	}

	private static Player music() {
		return (Player) Emulator.field(GameScreen.class, "geomPlayer");
	}

	@Test
	public void c_hidingTheCanvasPausesAndShowingItResumes() throws Exception {
		Emulator.toMainMenu(true);
		final Player music = music();
		assertEquals("music plays on the main menu", Player.STARTED, music.getState());
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyPressed(Emulator.DOWN);
			}
		});
		hideAndShow(new Runnable() {
			public void run() {
				// Down was pressed but never released before the hide, so numHeld at -1 shows the
				// hide let go of it.
				assertEquals("held keys released", new Integer(-1), Emulator.field(GameScreen.class, "numHeld"));
				assertTrue("music stopped", music.getState() != Player.STARTED);
			}
		});
		// The music must come back as a new Player that is started, not as the old one.
		assertTrue("music back", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				Player now = music();
				return now != null && now != music && now.getState() == Player.STARTED;
			}
		}, 5000));
		assertEquals(0, Emulator.item());

		// in a level, showing the canvas again opens the pause menu
		while (Emulator.menu().getFocusIndex() != 2) {
			Emulator.press(Emulator.UP);
		}
		Emulator.toFirstLevel();
		// Waits at least ten and at most fifty rounds of 100 ms, closing any open dialog, so the
		// level is in play before the hide.
		for (int i = 0; i < 50 && (i < 10 || Assets.dialogOpen); i++) {
			if (Assets.dialogOpen) {
				Emulator.press(Emulator.LEFT_SOFT); // closes the level's first hint
			}
			Thread.sleep(100);
		}
		hideAndShow(new Runnable() {
			public void run() {
			}
		});
		assertTrue("pause menu", Emulator.waitForItem(15, 5000));

		// quit the level and go back to the main menu
		Emulator.focus(4);
		Emulator.press(Emulator.FIRE);
		assertTrue("quit-level question", Emulator.waitForItem(13, 5000));
		Emulator.press(Emulator.FIRE);
		// Quitting lands on the level list; Right soft then steps back through 21 and 1 to 0, with
		// no press on the main menu, where it would ask to quit.
		int[] back = { 16, 21, 1, 0 };
		for (int i = 0; i < back.length; i++) {
			assertTrue("back to item " + back[i], Emulator.waitForItem(back[i], 10000));
			if (back[i] != 0) {
				Emulator.press(Emulator.RIGHT_SOFT);
			}
		}
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception {
		Emulator.toMainMenu(true);
		Emulator.focus(11);
		Emulator.press(Emulator.FIRE);
		assertTrue("quit question", Emulator.waitForItem(11, 5000));
		Emulator.press(Emulator.FIRE);
		assertTrue("yes: the MIDlet ends", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.midlet() != GameMidlet.instance;
			}
		}, 5000));
		// The ended MIDlet's engine is left on item 40.
		assertEquals(40, ((Integer) Emulator.field(Emulator.engine(), "currentItem")).intValue());
	}

	/**
	 * Only finds fields declared on the exact class, unlike Emulator.field, which searches
	 * superclasses.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(o instanceof Class ? null : o, value);
	}

	@Test
	public void e_entriesShowAsTheLinksTheCountdownTitleAndTheLanguagesSay() throws Exception {
		Assets assets = Emulator.assets();
		java.lang.reflect.Method shown = Assets.class.getDeclaredMethod("isItemEnabled", int.class, int.class);
		shown.setAccessible(true);
		// The arrays differ in length, so never is read modulo its length: 2 with 3, 5 with 4, 8
		// with 7, 9 with 10, and 11 with 3 again.
		int[] always = { 2, 5, 8, 9, 11 }, never = { 3, 4, 7, 10 };
		for (int i = 0; i < always.length; i++) {
			assertEquals(Boolean.TRUE, shown.invoke(assets, 0, always[i]));
			assertEquals(Boolean.FALSE, shown.invoke(assets, 0, never[i % never.length]));
		}
		// "more games": none without links (property 5); entry 1 until they are visited, then 6
		boolean[][] links = { { false, false }, { false, true }, { true, false }, { true, true } };
		// Without links neither entry is shown; with links, entry 1 is shown before a visit and
		// entry 6 after.
		boolean[][] expected = { { false, false }, { false, false }, { true, false }, { false, true } };
		for (int i = 0; i < links.length; i++) {
			set(assets, "hasLinks", Boolean.valueOf(links[i][0]));
			set(assets, "linksVisited", Boolean.valueOf(links[i][1]));
			assertEquals("entry 1, case " + i, Boolean.valueOf(expected[i][0]), shown.invoke(assets, 0, 1));
			assertEquals("entry 6, case " + i, Boolean.valueOf(expected[i][1]), shown.invoke(assets, 0, 6));
		}
		// entry 0 carries the Countdown title (property 13), and is gone without one
		Countdown countdown = (Countdown) Emulator.field(assets, "helpScreen");
		assertEquals(Boolean.FALSE, shown.invoke(assets, 0, 0));
		set(countdown, "title", "Full version");
		assertEquals(Boolean.TRUE, shown.invoke(assets, 0, 0));
		// the language entry of the options only with more than one language
		assertEquals(Boolean.TRUE, shown.invoke(assets, 4, 4));
		set(GameScreen.class, "languages", new String[][] { GameScreen.getLanguages()[0] });
		assertEquals(Boolean.FALSE, shown.invoke(assets, 4, 4));
	}
}
