/*
 * Tests the tutorial screen reached from help (item 43) and the tutorial dialogs of the first
 * campaign levels. Test a walks one TutorialScreen through its intro and steps, skips to step 6
 * with the soft key or with fire, and checks that each visit creates a new instance. Test b
 * unlocks levels by setting GameScreen2.highestLevel on the game thread. It plays levels 1 to 4
 * and 11 through play, which records each dialog as "step/ammo text", and compares the result with
 * texts from the string resources. The tests run in name order, and b starts by going back from
 * where a ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial screen (item 43, TutorialScreen) and the tutorial dialogs of the first campaign
 * levels (GameScreen2 steps 0-6, the ammunition introductions, Assets.showConfirmDialog).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
	/**
	 * play reads states 1 to 4 as a level running and state 4 as the aim waiting for a shot.
	 */
	static int state() {
		return Assets.currentScreen.currentState;
	}

	static TutorialScreen tutorial() {
		// Reads Assets' tutorial field by reflection. Test a expects it to hold a different object
		// on each visit.
		return (TutorialScreen) Emulator.field(Emulator.assets(), "tutorial");
	}

	static boolean waitFor(Emulator.Condition c) throws InterruptedException {
		return Emulator.waitFor(c, 5000);
	}

	@Test
	public void a_theTutorialScreenRunsStepByStepSkipsAndOpensAgain() throws Exception {
		Emulator.toHelp();
		Emulator.focus(3);
		Emulator.go(Emulator.FIRE, 43);
		final TutorialScreen first = tutorial();
		// The screen shows step 0 first and then its intro, and step 1 follows once the intro is
		// gone.
		assertTrue("step 0, then the intro", waitFor(new Emulator.Condition() {
			public boolean holds() {
				return first.showingIntro;
			}
		}));
		assertTrue("then step 1", waitFor(new Emulator.Condition() {
			public boolean holds() {
				return first.step == 1 && !first.showingIntro;
			}
		}));
		// The left soft key jumps to step 6, and fire then returns to item 2 with the tutorial
		// marked finished.
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals("the skip key goes to the last step", 6, first.step);
		Emulator.go(Emulator.FIRE, 2);
		assertTrue(first.finished);

		Emulator.go(Emulator.FIRE, 43);
		final TutorialScreen second = tutorial();
		assertNotSame("a fresh tutorial on the second visit", first, second);
		assertEquals(0, second.step);
		// Fire is pressed only once the sprites are loaded and the tutorial has started, so the
		// press reaches the running tutorial.
		assertTrue(waitFor(new Emulator.Condition() {
			public boolean holds() {
				return second.sprites != null && second.started;
			}
		}));
		Emulator.press(Emulator.FIRE);
		assertEquals("fire goes to the last step", 6, second.step);
		assertFalse(second.finished);
		Emulator.go(Emulator.FIRE, 2);
	}

	/** The dialog now open: tutorial step, ammunition and text. */
	static String dialog() {
		String[][] lines = (String[][]) Emulator.field(Assets.dialog, "itemTextLines");
		// When itemTexts[2] is null, the wrapped lines of entry 2 are joined with single spaces,
		// so {"Aim", "and fire"} becomes "Aim and fire". The result is prefixed with step and
		// ammunition, for example "4/2 ".
		String text = ((String[]) Emulator.field(Assets.dialog, "itemTexts"))[2];
		if (text == null) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < lines[2].length; i++) {
				b.append(i == 0 ? "" : " ").append(lines[2][i]);
			}
			text = b.toString();
		}
		return GameScreen2.tutorialStep + "/" + GameScreen2.tutorialAmmo + " " + text;
	}

	static String text(int id) {
		return GameScreen.readStringResource(id);
	}

	/**
	 * Plays the level now loading: fires the given number of shots, records each dialog and
	 * closes it, then waits for the last shot to land. The targets are put out of reach, so the
	 * level does not end before its tutorial.
	 */
	static Vector play(int shots) throws InterruptedException {
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return state() >= 1 && state() <= 4;
			}
		}, 10000));
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// Setting the target count to 99 keeps the level from ending while its tutorial is
				// still running.
				GameScreen2.targetCount = 99;
			}
		});
		Vector seen = new Vector();
		// The loop polls every 30 ms for up to 60 seconds. It records and closes any open dialog,
		// and otherwise fires at the aim while shots remain.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (Assets.dialogOpen) {
				seen.addElement(dialog());
				// Fire is pressed only after dialogTicks passes 100, and the dialog must then be
				// closed at once.
				waitFor(new Emulator.Condition() {
					public boolean holds() {
						return Assets.dialogTicks > 100;
					}
				});
				Emulator.press(Emulator.FIRE);
				assertFalse(Assets.dialogOpen);
			} else if (state() == 4) {
				if (shots == 0) {
					// the dialog of a landing opens before the aim comes back
					Thread.sleep(300);
					if (!Assets.dialogOpen) {
						// The level returns only when no dialog has opened 300 ms after the aim
						// came back. Otherwise the loop goes round again to record that dialog.
						return seen;
					}
					continue;
				}
				Emulator.press(Emulator.FIRE);
				shots--;
				// Waiting up to two seconds to leave the aim keeps one aim from taking two shots.
				assertTrue(Emulator.waitFor(new Emulator.Condition() {
					public boolean holds() {
						return state() != 4;
					}
				}, 2000));
			}
			Thread.sleep(30);
		}
		throw new AssertionError("the level did not come back to the aim in time");
	}

	static Vector expect(String[] dialogs) {
		Vector v = new Vector();
		for (int i = 0; i < dialogs.length; i++) {
			v.addElement(dialogs[i]);
		}
		return v;
	}

	@Test
	public void b_theFirstLevelsTeachStepByStepAndIntroduceNewAmmunitionOnce() throws Exception {
		// Goes back to the main menu and opens levels 1 to 4. The path runs through main-menu
		// entry 2 to the play menu (1), the world list (21), item 16 and level 1 (32).
		Emulator.go(Emulator.RIGHT_SOFT, 0);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.highestLevel = 3;
			}
		});
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 1);
		Emulator.focus(0);
		Emulator.go(Emulator.FIRE, 21);
		Emulator.go(Emulator.FIRE, 16);
		Emulator.focus(0);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(0, GameBase.currentLevel);
		// One shot in level 1 shows steps 0 and 1, both with ammunition 0.
		assertEquals("level 1: aim and fire, then hit every target", expect(new String[] {"0/0 " + text(76), "1/0 " + text(77)}), play(1));
		Emulator.quitLevel();

		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(1, GameBase.currentLevel);
		// In level 2, two shots show steps 2 and 3, and then step 4 introduces ammunition 2 and
		// selects it.
		assertEquals("level 2: shots, bonuses, then the heavy ball", expect(new String[] {"2/0 " + text(78), "3/0 " + text(79), "4/2 " + text(97)}), play(2));
		assertEquals("the new ammunition is chosen", 2, GameScreen2.ammoType);
		assertTrue(GameScreen2.ammoIntroSeen[2]);
		Emulator.quitLevel();

		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 32);
		// play(0) fires nothing and only records dialogs, so step 6 stays visible after step 5.
		assertEquals("level 3: blocks", expect(new String[] {"5/2 " + text(80)}), play(0));
		assertTrue("changing ammunition comes next", GameScreen2.tutorialStep == 6 && GameScreen2.tutorialVisible);
		Emulator.quitLevel();

		Emulator.focus(3);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(3, GameBase.currentLevel);
		assertEquals("level 4: no tutorial", 0, play(0).size());
		assertFalse(GameScreen2.tutorialVisible);
		Emulator.quitLevel();

		// Setting highestLevel to 10 opens level index 10. The world list's entry 1 leads to it,
		// where it is the first level.
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.highestLevel = 10;
			}
		});
		Emulator.go(Emulator.RIGHT_SOFT, 21);
		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 16);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(10, GameBase.currentLevel);
		// Step 7 introduces ammunition 3 and marks it as seen.
		assertEquals("level 11 brings the bomb", expect(new String[] {"7/3 " + text(99)}), play(0));
		assertEquals(3, GameScreen2.ammoType);
		assertTrue("once seen, not again", GameScreen2.ammoIntroSeen[3]);
	}
}
