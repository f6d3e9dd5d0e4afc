/*
 * Plays challenge mode from start to end through real key presses. It opens the list of twenty
 * challenges, wins the first with one charge on its post and loses the second, then restarts the
 * game and checks that the stars, the unlock and the best time were saved. Menus are recognised by
 * the item number Emulator reports. The scene's state numbers mark placing (5), the results (6)
 * and a failure (8). Every cursor move goes through holdUntil, which holds a key on the game
 * thread and lets go once a scene field has reached its goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengePlayTest {
	private static PlayScene scene() {
		return (PlayScene) Assets.currentScreen;
	}

	private static int intField(Object o, String name) {
		return ((Integer) Emulator.field(o, name)).intValue();
	}

	private static boolean inState(final int state, long ms) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return scene().currentState == state;
			}
		}, ms);
	}

	/** Holds a direction key until the cursor is where the player wants it, then lets go. */
	private static void holdUntil(final int key, final String field, final int from, final int to)
			throws InterruptedException {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyPressed(key);
			}
		});
		long end = System.currentTimeMillis() + 5000;
		// The from value only picks the direction. When from is below to, the key stays held while
		// the field is under to; otherwise it stays held while the field is above to. With 286 and
		// 276 for cursorY, UP is held until cursorY reads 276 or less, so a fast cursor can stop
		// past the goal.
		while (from < to ? intField(scene(), field) < to : intField(scene(), field) > to) {
			assertTrue("the cursor reaches " + to, System.currentTimeMillis() < end);
			// Each read waits for a turn on the game thread, so the field is checked between its
			// updates.
			Emulator.onGameThread(new Runnable() {
				public void run() {
				}
			});
		}
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyReleased(key);
			}
		});
		// A short pause lets the release take effect before the next key goes in.
		Thread.sleep(60);
	}

	@Test
	public void aNewPlayerWinsTheFirstChallengeLosesTheSecondAndFindsStarsAndTheUnlockAfterARestart()
			throws Exception {
		Emulator.toMainMenu(true);
		Emulator.press(Emulator.FIRE);
		assertTrue("play menu", Emulator.waitForItem(1, 5000));
		Emulator.press(Emulator.DOWN);
		Emulator.go(Emulator.FIRE, 18);
		assertEquals("20 challenges", 20, Emulator.itemStates().length);
		assertEquals("the first is open", 0, Emulator.itemStates()[0]);
		assertEquals("the second is locked", 1, Emulator.itemStates()[1]);

		// Challenge 1: a slab on a post over a target. The post takes the charge.
		Emulator.press(Emulator.FIRE);
		// Item 32 is the screen the challenge runs on; state 5 means charges are being placed.
		assertTrue("the challenge starts", Emulator.waitForItem(32, 5000) && inState(5, 5000));
		assertEquals("its charges", 3, GameScreen2.shotsLeft);
		holdUntil(Emulator.RIGHT, "cursorX", 409, 415);
		holdUntil(Emulator.UP, "cursorY", 286, 276);
		Emulator.press(Emulator.FIRE);
		assertEquals("a charge on the post", 1, intField(scene(), "placedCount"));
		assertEquals("one charge used", 2, GameScreen2.shotsLeft);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("detonated: the slab crushes the target", inState(6, 15000));
		assertEquals(1, GameScreen2.targetsHit);
		// Three charges less the one placed leave two, which earns three stars.
		assertEquals("two charges left: three stars", 3, GameBase.stars[0]);
		assertTrue("the time is the best time", GameBase.bestScores[0] > 0 && GameBase.bestScores[0] < 99999);
		Emulator.go(Emulator.LEFT_SOFT, 18);
		assertEquals("the second is open now", 0, Emulator.itemStates()[1]);
		assertEquals("the third is still locked", 1, Emulator.itemStates()[2]);

		// Challenge 2: a hut over a target. A charge on the top slab alone leaves the target standing.
		Emulator.press(Emulator.FIRE);
		assertTrue("the second challenge starts", Emulator.waitForItem(32, 5000) && inState(5, 5000));
		holdUntil(Emulator.UP, "cursorY", 286, 236);
		Emulator.press(Emulator.FIRE);
		assertEquals("a charge on the slab", 1, intField(scene(), "placedCount"));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("failed", inState(8, 15000));
		assertEquals(0, GameScreen2.targetsHit);
		assertEquals("no stars", 0, GameBase.stars[1]);
		// A failure opens nothing, so unlockedLevels stays at the 1 that the first win set.
		assertEquals("nothing more unlocked", 1, GameBase.unlockedLevels);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("back to the list", Emulator.waitForItem(18, 5000));

		Emulator.restart();
		// Item 24 shows that the game is back at its start after the restart.
		assertTrue("started again", Emulator.waitForItem(24, 20000));
		assertEquals("the stars are kept", new Integer(3), new Integer(((int[]) Emulator.staticField("GameBase", "stars"))[0]));
		assertEquals("the unlock is kept", new Integer(1), Emulator.staticField("GameBase", "unlockedLevels"));
		assertEquals("the best time is kept", new Integer(GameBase.bestScores[0]),
				new Integer(((int[]) Emulator.staticField("GameBase", "bestScores"))[0]));
	}
}
