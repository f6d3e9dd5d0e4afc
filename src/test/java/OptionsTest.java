/*
 * Drives the options screen through the emulator with key presses and checks the game's static
 * state after each one. The four tests run in name order and share one emulator session, so each
 * leaves state that a later one relies on. Test a leaves vibration on, c erases the progress, and
 * d picks the second language and then restarts to check that the language and vibration are
 * restored while the progress stays erased. toOptions and back bracket every visit by waiting for
 * the options screen (item 4) and the main menu (item 0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options as a player uses them: sound and vibration each way, the language and back, progress
 * erased; then a restart that finds the settings kept and the progress gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	/**
	 * Opens the options from the main menu through its entry 5 and fails the test if the options
	 * screen is not shown within five seconds.
	 */
	private static void toOptions() throws InterruptedException {
		Emulator.toMainMenu(true);
		Emulator.focus(5);
		Emulator.press(Emulator.FIRE);
		assertTrue("options", Emulator.waitForItem(4, 5000));
	}

	/**
	 * The right soft key leaves the options, and waiting for item 0 makes sure the main menu is up
	 * before a caller reads its fields.
	 */
	private static void back() throws InterruptedException {
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("main menu", Emulator.waitForItem(0, 5000));
	}

	@Test
	public void a_soundAndVibrationSwitchBothWaysAndAreSaved() throws Exception {
		toOptions();
		// itemTextLines holds the wrapped text lines of each entry, so a non-null entry 4 shows
		// that the language entry is present.
		String[][] lines = (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
		assertNotNull("language entry: two languages", lines[4]);
		// Sound was switched on by the answer to the sound question at start, so the first RIGHT
		// on entry 0 turns it off and the second turns it back on, with option value 0 then 1.
		assertTrue("sound on, as answered at start", GameScreen.getSoundResource() != 0);
		Emulator.press(Emulator.RIGHT);
		assertEquals("sound off", 0, GameScreen.getSoundResource());
		assertEquals(0, Emulator.menu().getOptionValue(0));
		Emulator.press(Emulator.RIGHT);
		assertTrue("sound on", GameScreen.getSoundResource() != 0);
		assertEquals(1, Emulator.menu().getOptionValue(0));

		// Vibration starts off, so three RIGHT presses give on, off and on, which leaves it
		// enabled for the save check and for test d.
		Emulator.focus(2);
		assertFalse(GameScreen.isVibrateEnabled());
		Emulator.press(Emulator.RIGHT);
		assertTrue("vibration on", GameScreen.isVibrateEnabled());
		Emulator.press(Emulator.RIGHT);
		assertFalse("vibration off", GameScreen.isVibrateEnabled());
		Emulator.press(Emulator.RIGHT);
		assertTrue(GameScreen.isVibrateEnabled());

		back();
		// The settings are written only after the menu is left, so the test polls for up to three
		// seconds for the "settings" blob to exist before it reads it.
		assertTrue("the switches saved the settings", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.loadBlob("settings") != null;
			}
		}, 3000));
		ByteChunk saved = GameScreen.loadBlob("settings");
		// The blob is read in the order it was written: first the language as an int (0, the first
		// language), then vibration as a boolean (true after the third press).
		assertEquals("language", 0, saved.readInt());
		assertTrue("vibration", saved.readBoolean());
	}

	@Test
	public void b_theLanguageSwitchesEveryTextAndSoftKeyAndBack() throws Exception {
		// Each label array is indexed by language. The loop runs 1 then 0, so it ends back in the
		// first language.
		String[] play = { "Play", "Jouer" }, select = { "Select", "Choisir" };
		for (int language = 1; language >= 0; language--) {
			toOptions();
			Emulator.focus(4);
			Emulator.press(Emulator.FIRE);
			assertTrue("language list", Emulator.waitForItem(9, 5000));
			Emulator.focus(language);
			Emulator.press(Emulator.FIRE);
			assertTrue("back in options", Emulator.waitForItem(4, 5000));
			assertEquals(language, GameScreen.getLanguage());
			// leftLabel is a static field of GameScreen, read by reflection to confirm the soft
			// key was relabelled at once.
			assertEquals("soft key relabelled", select[language], Emulator.field(GameScreen.class, "leftLabel"));
			back();
			String[][] lines = (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
			assertEquals("main menu rebuilt in the language", play[language], lines[2][0]);
		}
	}

	@Test
	public void c_resetProgressErasesTheSavedAndTheCurrentProgress() throws Exception {
		// Seeds the progress and saves it on the game thread, so that a "gamedata" blob exists for
		// the erase to remove.
		GameScreen2.highestLevel = 12;
		GameBase.unlockedLevels = 3;
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Assets.saveGame();
			}
		});
		assertNotNull(GameScreen.loadBlob("gamedata"));
		toOptions();
		// Entry 5 of the options opens the erase question (item 12), and fire answers yes.
		Emulator.focus(5);
		Emulator.press(Emulator.FIRE);
		assertTrue("erase question", Emulator.waitForItem(12, 5000));
		Emulator.press(Emulator.FIRE);
		assertTrue("yes: back in options", Emulator.waitForItem(4, 5000));
		assertNull("saved progress erased", GameScreen.loadBlob("gamedata"));
		// The erase resets both the stored blob and the progress held in memory.
		assertEquals("campaign from its first level", 0, GameScreen2.highestLevel);
		assertEquals(0, GameBase.unlockedLevels);
		back();
	}

	@Test
	public void d_theNextStartRestoresLanguageAndVibration() throws Exception {
		toOptions();
		Emulator.focus(4);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitForItem(9, 5000));
		// DOWN from the first entry picks the second language, so the restart can show that index
		// 1 was restored.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitForItem(4, 5000));
		back();

		Emulator.restart();
		// With a saved language the start skips the language list and goes straight to the logo
		// (item 24). The statics read next carry the second language, the vibration from test a
		// and the level zero from test c.
		assertTrue("no language list: straight to the logo", Emulator.waitForItem(24, 20000));
		assertEquals("language", new Integer(1), Emulator.staticField("GameScreen", "languageIndex"));
		assertEquals("vibration", Boolean.TRUE, Emulator.staticField("GameScreen", "vibrateEnabled"));
		assertEquals("progress stays erased", new Integer(0), Emulator.staticField("GameScreen2", "highestLevel"));
	}
}
