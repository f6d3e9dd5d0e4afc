/*
 * Drives the emulated game with key presses and direct writes to its static fields, then checks
 * the award arrays of GameScreen2 and the pixels the award screens draw. Game data is only touched
 * inside Runnables passed to Emulator.onGameThread, while the test thread polls state() and sleeps
 * between key presses. The a-tests take the game from the main menu through a level and the menus,
 * and b starts from the screen where a3 leaves it. c calls GameBase.reset and then works on
 * checkAwards alone through earn, which reports the pending count and a bitmask of the award
 * flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The twelve awards: earned in play and shown in the popup (GameScreen2, PlayScene), the award
 * list and its pages (items 22, 23), the award cabinet (item 42, SelectionMenu), and the rules of
 * checkAwards. The tests run in name order on one game, each going on from where the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AwardsTest {
	/**
	 * The screen state number that the helpers below poll.
	 */
	static int state() {
		return Assets.currentScreen.currentState;
	}

	/**
	 * On timeout the message gives both the expected state and the one actually reached.
	 */
	static void waitForState(final int s, long ms) throws InterruptedException {
		assertTrue("state " + s + ", not " + state(), Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return state() == s;
			}
		}, ms));
	}

	/** Fires when the barrel shows the given frame of its swing. */
	static void fireAt(final int frame) throws InterruptedException {
		// A one-element array, so the anonymous Runnable can report back that it fired.
		final boolean[] fired = new boolean[1];
		long end = System.currentTimeMillis() + 5000;
		// Checks every 5 ms for up to 5 s; if the frame never comes up in that time it returns
		// without firing and without failing.
		while (!fired[0] && System.currentTimeMillis() < end) {
			Emulator.onGameThread(new Runnable() {
				public void run() {
					// Fires only while in play state 4 and only on the exact swing frame; press
					// and release are both sent.
					if (state() == 4 && GameScreen2.trackSprite.getCurrentIndex() == frame) {
						Emulator.canvas().keyPressed(Emulator.FIRE);
						Emulator.canvas().keyReleased(Emulator.FIRE);
						fired[0] = true;
					}
				}
			});
			Thread.sleep(5);
		}
	}

	/**
	 * Plays the level as a player would: closes each dialog, fires at another angle each shot,
	 * retries when out of shots.
	 */
	static void playUntilCleared() throws InterruptedException {
		int shot = 0;
		long end = System.currentTimeMillis() + 180000;
		while (state() != 9 && state() != 11) {
			// Checked on every pass, so a level that never ends fails after 180 s instead of
			// hanging.
			assertTrue("the level is cleared in time", System.currentTimeMillis() < end);
			if (Assets.dialogOpen) {
				// Waits up to 2 s for the dialog to run 100 ticks; the result is ignored, so fire
				// is pressed even after a timeout.
				Emulator.waitFor(new Emulator.Condition() {
					public boolean holds() {
						return Assets.dialogTicks > 100;
					}
				}, 2000);
				Emulator.press(Emulator.FIRE);
			} else if (state() == 4) {
				// shot * 5 % 16 gives frames 0, 5, 10, 15, 4, 9 and so on; since 5 and 16 share no
				// factor, all 16 frames come up before any repeats.
				fireAt(shot++ * 5 % 16);
			} else if (state() == 8) {
				// State 8 is where the javadoc's retry happens when the shots run out.
				Emulator.press(Emulator.FIRE);
			}
			Thread.sleep(50);
		}
	}

	static void onGameThread(Runnable r) throws InterruptedException {
		Emulator.onGameThread(r);
	}

	@Test
	public void a1_clearingTheFirstLevelShowsEachNewAwardInTurn() throws Exception {
		Emulator.toMainMenu(false);
		onGameThread(new Runnable() {
			public void run() {
				// 50 bonuses already collected on other levels: this result also earns Collector
				GameScreen2.bestBonuses[5] = 50;
			}
		});
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 1);
		Emulator.focus(0);
		Emulator.go(Emulator.FIRE, 21);
		Emulator.go(Emulator.FIRE, 16);
		Emulator.go(Emulator.FIRE, 32);
		playUntilCleared();
		waitForState(11, 5000);
		GameScreen2 game = (GameScreen2) Assets.currentScreen;
		// The level result and the seeded bonuses give two awards; slot 1 holds Collector (id 2),
		// which is the one shown first.
		assertEquals("two new awards", 2, GameScreen2.pendingAwards);
		assertEquals("First strike", 0, game.unlockedAwardIds[0]);
		assertEquals("Collector, shown first (the last slot)", 2, game.unlockedAwardIds[1]);
		assertTrue(GameScreen2.awardsEarned[0][0] && GameScreen2.awardFlags[0]);
		assertTrue(GameScreen2.awardsEarned[0][2] && GameScreen2.awardFlags[2]);

		// Fire moves on to the next award and stays in state 11; OK on the last one leaves for the
		// result, state 6.
		Emulator.press(Emulator.FIRE);
		Thread.sleep(200);
		assertEquals("fire: the next award", 1, GameScreen2.pendingAwards);
		assertEquals(11, state());
		Emulator.press(Emulator.LEFT_SOFT);
		waitForState(6, 2000);
		assertEquals("OK on the last one: the result", 0, GameScreen2.pendingAwards);
	}

	@Test
	public void a2_theListMarksTheEarnedAwardsAndOpensTheirPage() throws Exception {
		Emulator.go(Emulator.FIRE, 16);
		Emulator.go(Emulator.RIGHT_SOFT, 21);
		Emulator.go(Emulator.RIGHT_SOFT, 1);
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 22);
		// Emulator.field reads these menu fields by name, so renaming them breaks the test.
		Sprite[] icons = (Sprite[]) Emulator.field(Emulator.menu(), "itemSprites");
		String[][] names = (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
		assertEquals("First strike", names[0][0]);
		assertSame("earned ones share the earned icon", icons[0], icons[2]);
		assertNotSame("unearned ones have the other", icons[0], icons[1]);
		assertSame(icons[1], icons[3]);
		assertNull("award 7 is left out of the list", names[7]);
		assertEquals("Champion", names[9][0]);
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 23);
		assertEquals("the page of the chosen award", new Integer(2), Emulator.field(Emulator.assets(), "selectedStage"));
		Emulator.go(Emulator.RIGHT_SOFT, 22);
		Emulator.go(Emulator.RIGHT_SOFT, 1);
	}

	@Test
	public void a3_theCabinetCoversTheUnearnedAndShowsTheChosenAwardsBox() throws Exception {
		Emulator.focus(3);
		Emulator.go(Emulator.FIRE, 42);
		Thread.sleep(300);
		// cell [r][c] is drawn at its anchor (the placeholder art fills 24x24 centred 42 px below
		// it), the cover (colour 505050) over it when the award is not earned
		int w = GameScreen.getCanvasWidth(), h = GameScreen.getCanvasHeight();
		Sprite cell = ((Sprite[][]) Emulator.field(SelectionMenu.class, "cells"))[0][0];
		// Shifts bind looser than minus, so x0 = (w - 2 * cellWidth) >> 1; for example w 240 and
		// cell width 40 give 80, and h 320 gives y0 = 40 + 10 = 50.
		int x0 = w - (cell.getWidth() << 2) / 2 >> 1, y0 = (h >> 3) + 10;
		int[] rgb = Emulator.frame();
		// Samples 42 px below the anchor of cell [0][0] and of the next cell along, where the
		// placeholder art is centred.
		int earned = rgb[(y0 + 42) * w + x0] & 0xFFFFFF, unearned = rgb[(y0 + 42) * w + x0 + cell.getWidth()] & 0xFFFFFF;
		assertTrue("award 0 is earned: no cover", earned != 0x505050);
		assertEquals("award 1 is not: covered", 0x505050, unearned);

		// One step right and one down moves the selection to column 1, row 1.
		Emulator.press(Emulator.RIGHT);
		Thread.sleep(200);
		Emulator.press(Emulator.DOWN);
		Thread.sleep(200);
		assertEquals(1, SelectionMenu.column);
		assertEquals(1, SelectionMenu.row);
		Emulator.press(Emulator.FIRE);
		// keyHeld is the flag these checks read to tell whether the award box is open.
		assertTrue("fire shows the box", ((Boolean) Emulator.field(SelectionMenu.class, "keyHeld")).booleanValue());
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse("OK closes it", ((Boolean) Emulator.field(SelectionMenu.class, "keyHeld")).booleanValue());
		Emulator.go(Emulator.RIGHT_SOFT, 1);
	}

	@Test
	public void b_aChallengeShowsEachNewAwardInTurnToo() throws Exception {
		onGameThread(new Runnable() {
			public void run() {
				// Opens every level up to 19, so the challenge menu can reach level 19.
				GameBase.unlockedLevels = 19;
				// secrets found in 10 levels: the next result also earns Secret hunter
				for (int n = 0; n < 10; n++) {
					GameScreen2.secretLevels[n] = 1;
				}
			}
		});
		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 18);
		Emulator.go(Emulator.FIRE, 32);
		waitForState(5, 10000);
		assertEquals(19, GameBase.currentLevel);
		onGameThread(new Runnable() {
			public void run() {
				// the last challenge cleared
				Assets.currentScreen.requestState(9);
			}
		});
		waitForState(11, 5000);
		assertEquals(2, GameScreen2.pendingAwards);
		// Each earned entry is paired with its flag: [3][2] with 11 and [1][0] with 3.
		assertTrue(GameScreen2.awardsEarned[3][2] && GameScreen2.awardFlags[11]);
		assertTrue(GameScreen2.awardsEarned[1][0] && GameScreen2.awardFlags[3]);
		Emulator.press(Emulator.LEFT_SOFT);
		Thread.sleep(200);
		assertEquals("OK: the next award, not the result", 11, state());
		assertEquals(1, GameScreen2.pendingAwards);
		Emulator.press(Emulator.LEFT_SOFT);
		waitForState(6, 2000);
		assertEquals("none left over for the next result", 0, GameScreen2.pendingAwards);
	}

	static int[] earn(final int mode, final int level) throws InterruptedException {
		// got[0] is the number of new awards; in got[1], bit n is set when awardFlags[n] is.
		final int[] got = new int[2];
		onGameThread(new Runnable() {
			public void run() {
				Assets.mode = mode;
				GameBase.currentLevel = level;
				// Cleared first, so got[0] counts only the awards this call adds.
				GameScreen2.pendingAwards = 0;
				GameScreen2.checkAwards();
				got[0] = GameScreen2.pendingAwards;
				int flags = 0;
				for (int n = 0; n < 12; n++) {
					flags |= GameScreen2.awardFlags[n] ? 1 << n : 0;
				}
				got[1] = flags;
			}
		});
		return got;
	}

	@Test
	public void c_eachAwardIsEarnedByItsResultOnce() throws Exception {
		onGameThread(new Runnable() {
			public void run() {
				// After the reset the first earn reports bit 0 alone, so the awards from the
				// earlier tests no longer count.
				GameBase.reset();
				GameScreen2.levelCleared = true;
			}
		});
		assertEquals("level 0 cleared: First strike", 1 << 0, earn(0, 0)[1]);
		// The same result a second time adds nothing, because flag 0 is already set.
		assertEquals("only once", 0, earn(0, 0)[0]);
		assertEquals("a challenge's level 9 is not the end of world 1", 1 << 0, earn(1, 9)[1]);
		// 1 | 16 = 17: bit 0 is kept from before and bit 4 is new.
		assertEquals("level 9: world 1 complete", 1 << 0 | 1 << 4, earn(0, 9)[1]);
		assertEquals("level 19: world 2", 1 << 5, earn(0, 19)[1] & 1 << 5);
		int[] last = earn(0, 29);
		assertEquals("level 29: world 3 and Champion", 2, last[0]);
		assertEquals(1 << 6 | 1 << 9, last[1] & (1 << 6 | 1 << 9));
		assertEquals("challenge 19: Demolition expert", 1 << 11, earn(1, 19)[1] & 1 << 11);

		onGameThread(new Runnable() {
			public void run() {
				GameScreen2.bestBonuses[3] = 49;
				GameScreen2.secretLevels[3] = 1;
			}
		});
		assertEquals("49 bonuses, 1 secret: nothing", 0, earn(0, 3)[0]);
		onGameThread(new Runnable() {
			public void run() {
				GameScreen2.bestBonuses[4] = 1;
				for (int n = 0; n < 10; n++) {
					GameScreen2.secretLevels[n] = 1;
				}
			}
		});
		assertEquals("50 bonuses: Collector; 10 secrets: Secret hunter", 1 << 2 | 1 << 3, earn(0, 3)[1] & (1 << 2 | 1 << 3));

		onGameThread(new Runnable() {
			public void run() {
				GameScreen2.highestLevel = 10;
				SudokuScreen.levelGroup = 0;
				for (int n = 0; n < 10; n++) {
					GameScreen2.levelRatings[0][n] = 5;
				}
				// A single level rated 4 is enough to hold Perfectionist back.
				GameScreen2.levelRatings[0][7] = 4;
			}
		});
		assertEquals("one level of the world below the top rating: no Perfectionist", 0, earn(0, 3)[0]);
		onGameThread(new Runnable() {
			public void run() {
				GameScreen2.levelRatings[0][7] = 5;
			}
		});
		assertEquals("all at the top: Perfectionist", 1 << 1, earn(0, 3)[1] & 1 << 1);

		onGameThread(new Runnable() {
			public void run() {
				SudokuScreen.revealed[2] = true;
				for (int w = 1; w < 3; w++) {
					for (int n = 0; n < 10; n++) {
						GameScreen2.levelRatings[w][n] = 5;
					}
				}
			}
		});
		assertEquals("no challenge with three stars yet: no Master", 0, earn(1, 3)[0]);
		onGameThread(new Runnable() {
			public void run() {
				// Three stars at index 12 is what earns Master on the next challenge check.
				GameBase.stars[12] = 3;
			}
		});
		int[] master = earn(1, 3);
		assertEquals("Master", 1, master[0]);
		// 0xFFF without bits 7 and 8 is 0xE7F (3711): every award but those two is now set.
		assertEquals(0xFFF & ~(1 << 7 | 1 << 8), master[1]);
	}
}
