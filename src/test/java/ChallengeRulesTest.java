/*
 * Checks the challenge rules by driving PlayScene on the game thread instead of playing them
 * through. It covers placing and taking back charges, the caps on charges, the stars and best
 * times a win gives, the goals every challenge carries, and when hints run. play reaches the scene
 * through the menus only once, with every challenge unlocked, and after that restarts any level in
 * place. Private fields are read through Emulator.field and written through set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeRulesTest {
	private static PlayScene scene() {
		return (PlayScene) Assets.currentScreen;
	}

	private static int intField(String name) {
		return ((Integer) Emulator.field(scene(), name)).intValue();
	}

	private static void set(Object o, String name, Object value) {
		try {
			// A Class argument stands for a static field: the search starts at that class, and the
			// value is set with no instance.
			Class c = o instanceof Class ? (Class) o : o.getClass();
			java.lang.reflect.Field f;
			// Climbs the superclasses until one declares the name. Past Object the class is null,
			// and the NullPointerException that follows ends as the RuntimeException below.
			while (true) {
				try {
					f = c.getDeclaredField(name);
					break;
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
			f.setAccessible(true);
			f.set(o instanceof Class ? null : o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens challenge level (0-19) as the list does, all challenges unlocked, placing under way. */
	private static void play(final int level) throws InterruptedException {
		if (!(Assets.currentScreen instanceof PlayScene)) {
			Emulator.toMainMenu(true);
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.waitForItem(1, 5000));
			// Set before the list is entered, so every challenge from 0 to 19 can be opened.
			GameBase.unlockedLevels = 19;
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.waitForItem(18, 5000));
			// Opens the first challenge only to reach the scene; the requested level is started
			// below.
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.waitForItem(32, 5000));
			placing();
		}
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameBase.currentLevel = level;
				// Entering state 0 and then calling startGame restarts the scene on the new
				// currentLevel, even when it was already running. Each call therefore starts from
				// the level's own layout and charges.
				scene().enterState(0);
				scene().startGame();
			}
		});
		placing();
	}

	private static void placing() throws InterruptedException {
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// Both checks are needed, because a requested state that has not yet been taken
				// shows in pendingState while currentState may still read 5.
				return scene().pendingState == -1 && scene().currentState == 5;
			}
		}, 5000));
	}

	/** The player moves the cursor onto block n and presses fire. */
	private static void fireAtBlock(final int n) throws InterruptedException {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// Block rows keep x and y at 0 and 1, and width and height at 6 and 7. The cursor
				// goes to the centre, so a 14 by 14 block at 300, 286 is aimed at 307, 293.
				int[] b = GameScreen2.blocks[n];
				set(scene(), "cursorX", new Integer(b[0] + b[6] / 2));
				set(scene(), "cursorY", new Integer(b[1] + b[7] / 2));
			}
		});
		Emulator.press(Emulator.FIRE);
	}

	private static int[] blocksOfType(boolean chargeable) {
		// Sized for every block and then trimmed to the matches; a level with no matching blocks
		// gives an empty array.
		int[] found = new int[GameScreen2.blockCount];
		int count = 0;
		for (int n = 0; n < GameScreen2.blockCount; n++) {
			// The objectCollidable flag of a block's type decides whether it takes a charge; in
			// these tests the targets fall on the false side.
			if (GameBase.objectCollidable[GameScreen2.blocks[n][2]] == chargeable) {
				found[count++] = n;
			}
		}
		int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	@Test
	public void fireOnABlockPlacesACharge_onACharge_takesItBack_onATarget_doesNothing() throws Exception {
		play(19);
		int[] blocks = blocksOfType(true);
		assertEquals("the level's charges", 7, GameScreen2.shotsLeft);
		fireAtBlock(blocks[0]);
		fireAtBlock(blocks[1]);
		assertEquals(2, intField("placedCount"));
		assertEquals(5, GameScreen2.shotsLeft);
		fireAtBlock(blocks[0]);
		assertEquals("the charge under the cursor is taken back", 1, intField("placedCount"));
		assertEquals(6, GameScreen2.shotsLeft);
		// Taking a charge back moves the others forward, so the remaining charge is now the first
		// entry of placed, with its block index at 0.
		assertEquals("the other one stays", blocks[1], ((int[][]) Emulator.field(scene(), "placed"))[0][0]);
		fireAtBlock(blocksOfType(false)[0]);
		assertEquals("a target takes no charge", 1, intField("placedCount"));
		assertEquals(6, GameScreen2.shotsLeft);
	}

	@Test
	public void chargesStopAtTheLevelsTotalAndAtFifteen() throws Exception {
		play(19);
		int[] blocks = blocksOfType(true);
		// Level 19 has sixteen blocks that take charges, one more than the cap of fifteen, so the
		// second round can reach that cap.
		assertEquals(16, blocks.length);
		for (int i = 0; i < 8; i++) {
			fireAtBlock(blocks[i]);
		}
		assertEquals("no more than the level's 7", 7, intField("placedCount"));
		assertEquals(0, GameScreen2.shotsLeft);

		play(19);
		// Twenty charges lift the level's own limit, which leaves the cap of fifteen as the rule
		// that stops placing: 20 - 15 = 5 charges left.
		GameScreen2.shotsLeft = 20;
		for (int i = 0; i < 16; i++) {
			fireAtBlock(blocks[i]);
		}
		assertEquals("no more than 15", 15, intField("placedCount"));
		assertEquals(5, GameScreen2.shotsLeft);
	}

	/** All targets crushed with the given charges left and time taken: the result's stars. */
	private static int win(int level, final int chargesLeft, final int time) throws InterruptedException {
		play(level);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.shotsLeft = chargesLeft;
				set(PlayScene.class, "score", new Integer(time));
				// State 9 is the win, and the wait below accepts either of the two screens a win
				// leads to.
				scene().requestState(9);
				scene().stateTime = 0;
			}
		});
		assertTrue("the result", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return scene().currentState == 6 || scene().currentState == 11;
			}
		}, 10000));
		return GameBase.stars[level];
	}

	@Test
	public void starsComeFromTheChargesLeftAgainstTheGoals_theBestTimeIsTheLowest_theNextOpens() throws Exception {
		play(5);
		// With challenge 5 the highest open, clearing it opens 6; later clears find 6 already open
		// and unlock nothing more.
		GameBase.unlockedLevels = 5;
		assertEquals("none left: one star", 1, win(5, 0, 30000));
		assertEquals(30000, GameBase.bestScores[5]);
		assertEquals("the next challenge opens", 6, GameBase.unlockedLevels);
		assertEquals("one left (goal 1): two stars", 2, win(5, 1, 40000));
		assertEquals("a slower time is not kept", 30000, GameBase.bestScores[5]);
		assertEquals("only the highest open one unlocks", 6, GameBase.unlockedLevels);
		assertEquals("two left (goal 2): three stars", 3, win(5, 2, 20000));
		assertEquals(20000, GameBase.bestScores[5]);
		assertEquals("stars are never lowered", 3, win(5, 0, 25000));
		assertEquals(20000, GameBase.bestScores[5]);
		// Challenge 7's goals are 2 and 3, so two charges left reach only the first goal.
		assertEquals("goals 2 and 3: two left give two stars", 2, win(7, 2, 10000));
		GameBase.unlockedLevels = 19;
		win(19, 0, 10000);
		assertEquals("nothing past the last", 19, GameBase.unlockedLevels);
	}

	@Test
	public void everyChallengeHasTargetsBlocksThatTakeChargesAndGoalsWithinItsCharges() throws Exception {
		for (int level = 0; level < 20; level++) {
			play(level);
			String name = "challenge " + level;
			assertTrue(name, GameScreen2.targetCount > 0 && blocksOfType(true).length > 0);
			// The goals must rise and stay under the level's charges, which in turn are at most
			// the fifteen that can be placed.
			assertTrue(name, 0 < GameScreen2.levelSecondGoal && GameScreen2.levelSecondGoal < GameScreen2.levelThirdGoal
					&& GameScreen2.levelThirdGoal < GameScreen2.shotsLeft && GameScreen2.shotsLeft <= 15);
		}
	}

	@Test
	public void hintsOnlyOnTheFirstTwoChallenges() throws Exception {
		play(0);
		assertEquals(Boolean.TRUE, Emulator.field(scene(), "tutorialActive"));
		play(1);
		// Challenge 1 starts its hints at step 4 rather than at the beginning.
		assertEquals("the second starts at the last hint", 4, intField("tutorialStep"));
		play(0);
		play(2);
		assertEquals("left during the hints, the next challenge has none", Boolean.FALSE,
				Emulator.field(scene(), "tutorialActive"));
	}
}
