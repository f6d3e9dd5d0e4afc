import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a campaign level rests on, run in GameScreen2 on a level of the shipped data while
 * the game stands paused: hits damage and break blocks by ammunition, blocks fall, tip and land,
 * the rating bands of the result, and what clearing a level opens. The tests run in name order on
 * one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignRulesTest {
	private static GameScreen2 game() {
		return (GameScreen2) Assets.currentScreen;
	}

	private static void set(Class c, String name, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setOn(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int[] itemStates() {
		return (int[]) Emulator.field(Emulator.field(Emulator.engine(), "currentNode"), "itemStates");
	}

	private static void go(int key, int item) throws InterruptedException {
		Emulator.press(key);
		assertTrue("item " + item + ", not " + Emulator.item(), Emulator.waitForItem(item, 10000));
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Emulator.field(Emulator.engine(), "mode")).intValue() == 0;
			}
		}, 5000));
	}

	/** Lays out blocks: x, y, type, width, height each, resting (state 1) and undamaged. */
	private static void blocks(int[][] rows) {
		GameScreen2.blocks = new int[100][10];
		for (int n = 0; n < rows.length; n++) {
			int[] b = GameScreen2.blocks[n];
			b[0] = rows[n][0];
			b[1] = rows[n][1];
			b[2] = rows[n][2];
			b[6] = rows[n][3];
			b[7] = rows[n][4];
			b[8] = 1;
		}
		GameScreen2.blockCount = rows.length;
		GameScreen2.targetsHit = 0;
		GameScreen2.bonusesCollected = 0;
		GameScreen2.score = 0;
		GameBase.shotFinished = false;
	}

	/** A shot of the given ammunition with its top-left corner at x, y, then moved by dx px. */
	private static int hit(int ammo, int x, int y, int dx) {
		GameScreen2.ammoType = ammo;
		Vehicle.player = GameScreen2.ammoSprites[0];
		Vehicle.player.x = x << 15;
		Vehicle.player.y = y << 15;
		return game().hasSelection(dx << 15, 0);
	}

	/** Runs the block physics for the given number of 8 ms substeps. */
	private static void settle(int steps) {
		game().currentState = 3;
		for (int i = 0; i < steps; i++) {
			game().stepBlocks(8);
		}
	}

	@Test
	public void a0_aLevelStandsPaused() throws Exception {
		Emulator.start();
		assertTrue(Emulator.waitForItem(8, 20000));
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitForItem(7, 20000));
		Emulator.press(Emulator.DOWN);
		go(Emulator.FIRE, 0);
		focus(2);
		go(Emulator.FIRE, 1);
		go(Emulator.FIRE, 21);
		go(Emulator.FIRE, 16);
		go(Emulator.FIRE, 32);
		untilAiming();
		go(Emulator.RIGHT_SOFT, 15);
	}

	@Test
	public void a1_hitsDamageBlocksByAmmunitionAndBreakThemAtTheirStrength() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// type 3 holds two points of damage; a basic shot does one
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				assertEquals("a hit on its left side", 1, hit(0, 285, 286, 2));
				assertEquals(1, GameScreen2.blocks[0][9]);
				assertEquals("pushed away, not broken", 3, GameScreen2.blocks[0][8]);
				assertEquals("the shot stops short of it", 0, Vehicle.boostX);
				hit(0, 285, 286, 2);
				assertEquals("the second hit breaks it", 4, GameScreen2.blocks[0][8]);
				assertEquals("its score", GameData.blockScores[3], GameScreen2.score);

				// the heavy shot does two points at once, and shakes the camera
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				GameScreen2.cameraMode = 0;
				hit(2, 285, 286, 2);
				assertEquals(4, GameScreen2.blocks[0][8]);
				assertEquals(6, GameScreen2.cameraMode);

				// a boosted shot does one point more
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				set(GameScreen2.class, "boostUsed", Boolean.TRUE);
				hit(0, 285, 286, 2);
				set(GameScreen2.class, "boostUsed", Boolean.FALSE);
				assertEquals(4, GameScreen2.blocks[0][8]);

				// a target breaks at one hit and counts; a bonus counts and does not stop the shot
				blocks(new int[][] {{300, 286, 14, 14, 14}, {400, 286, 8, 14, 14}});
				assertEquals(1, hit(0, 285, 286, 2));
				assertEquals(1, GameScreen2.targetsHit);
				assertEquals(0, hit(0, 385, 286, 2));
				assertEquals(1, GameScreen2.bonusesCollected);
				assertEquals("the full move", 2 << 15, Vehicle.boostX);
				assertEquals(GameData.blockScores[14] + GameData.blockScores[8], GameScreen2.score);

				// the drill passes through building blocks, damaging them
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				assertEquals(0, hit(1, 285, 286, 2));
				assertEquals(1, GameScreen2.blocks[0][9]);

				// the ghost passes through all but type 7, which ends it
				blocks(new int[][] {{300, 286, 6, 14, 14}});
				assertEquals(0, hit(5, 285, 286, 2));
				blocks(new int[][] {{300, 286, 7, 14, 14}});
				hit(5, 285, 286, 2);
				assertTrue(GameBase.shotFinished);

				// the bomb ends the shot in a blast that breaks the blocks around, targets counted
				blocks(new int[][] {{300, 286, 4, 14, 14}, {320, 286, 14, 14, 14}, {340, 272, 5, 14, 14},
						{500, 286, 15, 14, 14}});
				hit(3, 285, 286, 2);
				assertTrue(GameBase.shotFinished);
				assertEquals("in the blast", 4, GameScreen2.blocks[1][8]);
				assertEquals(4, GameScreen2.blocks[2][8]);
				assertEquals("out of it", 1, GameScreen2.blocks[3][8]);
				assertEquals(1, GameScreen2.targetsHit);
			}
		});
	}

	@Test
	public void a2_theBoostPushesOnlyInItsWindowAndTheSpinHangsThenLeavesAtAClampedSpeed() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2 game = game();
				blocks(new int[0][]);
				game.currentState = 3;
				GameScreen2.ammoType = 0;
				Vehicle.player = GameScreen2.ammoSprites[0];
				Vehicle.player.x = 200 << 15;
				Vehicle.player.y = 100 << 15;
				Vehicle.mode = 0;
				Vehicle.speedX = 6000;
				Vehicle.speedY = 0;
				set(GameScreen2.class, "boostUsed", Boolean.FALSE);
				set(GameScreen2.class, "boostApplied", Boolean.FALSE);
				Vehicle.elapsed = 900;
				game.onKey('5', 0);
				assertEquals("too early", Boolean.FALSE, Emulator.field(GameScreen2.class, "boostUsed"));
				Vehicle.elapsed = 1200;
				game.onKey('5', 0);
				assertEquals(Boolean.TRUE, Emulator.field(GameScreen2.class, "boostUsed"));
				game.updateFrame(40);
				assertEquals("8000 more along the flight", 14000, Vehicle.speedX, 100);
				game.updateFrame(40);
				assertEquals("once", 14000, Vehicle.speedX, 100);

				// the spin shot (GameScreen2's row of spin animations): fire hangs it spinning,
				// fire again sends it off at 5000 to 10000 whatever its speed
				GameScreen2.ammoType = 4;
				Vehicle.player = GameBase.loadAnimation(new int[] {65768, 65769, 65769, 65771, 65764, 65771, 65833, -1,
						-1, 65765, 65767}, true);
				Vehicle.player.x = 200 << 15;
				Vehicle.player.y = 100 << 15;
				Vehicle.mode = 0;
				Vehicle.speedX = 20000;
				Vehicle.speedY = 0;
				Vehicle.elapsed = 300;
				setOn(game, "spinCharges", new Integer(1));
				setOn(game, "heading", new Double(Math.toRadians(45)));
				game.onKey('5', 0);
				assertEquals("spinning", 4, Vehicle.mode);
				game.updateFrame(40);
				assertEquals("in place", 200, Vehicle.player.x >> 15);
				game.onKey('5', 0);
				game.updateFrame(40);
				assertEquals("off again", 1, Vehicle.mode);
				assertEquals(10000, GameBase.magnitude(Vehicle.speedX, Vehicle.speedY), 200);
				game.onKey('5', 0);
				assertEquals("one spin a shot", 1, Vehicle.mode);
			}
		});
	}

	@Test
	public void a3_blocksFallTipAndLand() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// a block in the air falls a pixel a step and rests on the ground
				blocks(new int[][] {{300, 250, 2, 14, 14}});
				settle(2);
				assertEquals("falling", 0, GameScreen2.blocks[0][8]);
				settle(60);
				assertEquals("on the ground", 286, GameScreen2.blocks[0][1]);
				assertEquals(1, GameScreen2.blocks[0][8]);

				// the block under another breaks: the upper one lands on what lies below
				blocks(new int[][] {{300, 286, 2, 14, 14}, {300, 272, 2, 14, 14}, {300, 258, 2, 14, 14}});
				GameScreen2.blocks[1][8] = 6;
				settle(40);
				assertEquals("on the lowest block", 272, GameScreen2.blocks[2][1]);
				assertEquals(1, GameScreen2.blocks[2][8]);

				// a long block held only under its left end tips off to the right and lands
				blocks(new int[][] {{300, 286, 2, 14, 14}, {300, 272, 3, 56, 14}});
				settle(1);
				assertEquals("sliding right", 3, GameScreen2.blocks[1][8]);
				settle(200);
				assertEquals("on the ground", 286, GameScreen2.blocks[1][1]);
				assertTrue("right of its support", GameScreen2.blocks[1][0] >= 314);
				assertEquals(1, GameScreen2.blocks[1][8]);

				// a block landing on a target crushes it
				blocks(new int[][] {{300, 286, 14, 14, 14}, {300, 250, 2, 14, 14}});
				settle(60);
				assertEquals("crushed", 6, GameScreen2.blocks[0][8]);
				assertEquals(1, GameScreen2.targetsHit);
				assertEquals("on the ground in its place", 286, GameScreen2.blocks[1][1]);
			}
		});
	}

	@Test
	public void a4_theRatingBandsAre20_40_60And85PercentOfTheLevelsBest() throws Exception {
		// level 1's best is 500: 100, 200, 300 and 425 points are the tops of the bands
		final int[][] bands = {{1, 1}, {100, 1}, {101, 2}, {200, 2}, {201, 3}, {300, 3}, {301, 4}, {425, 4},
				{426, 5}, {500, 5}};
		assertEquals(500, GameData.levelMaxScores[0]);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				blocks(new int[0][]);
				for (int n = 0; n < 7; n++) {
					GameScreen2.ammoCounts[n] = 0;
				}
				Vehicle.player = GameScreen2.ammoSprites[0];
				Vehicle.mode = 6;
				for (int i = 0; i < bands.length; i++) {
					GameScreen2.bestScores[0] = 0;
					GameScreen2.score = bands[i][0];
					GameScreen2.pendingAwards = 0;
					game().currentState = 4;
					game().requestState(9);
					game().resultTimer = 2000;
					game().updateFrame(40);
					game().updateFrame(40);
					assertEquals(bands[i][0] + " points", new Integer(bands[i][1]),
							Emulator.field(GameScreen2.class, "rating"));
					assertEquals(bands[i][1], GameScreen2.levelRatings[0][0]);
				}
				// a lower score later keeps the best and its rating
				GameScreen2.score = 150;
				game().currentState = 4;
				game().requestState(9);
				game().updateFrame(40);
				game().updateFrame(40);
				assertEquals(500, GameScreen2.bestScores[0]);
				assertEquals(5, GameScreen2.levelRatings[0][0]);
			}
		});
	}

	@Test
	public void a5_clearingALevelFirstOpensTheNextReplayingOneOpensNothing() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.highestLevel = 3;
				GameScreen2.completedCount = 3;
				GameBase.currentLevel = 3;
				game().resultTimer = 0;
				game().currentState = 4;
				game().requestState(9);
				game().updateFrame(40);
				game().updateFrame(40);
				assertEquals("level 4 cleared: level 5 open", 4, GameScreen2.highestLevel);
				GameBase.currentLevel = 1;
				game().currentState = 4;
				game().requestState(9);
				game().updateFrame(40);
				game().updateFrame(40);
				assertEquals("an earlier level again: nothing more", 4, GameScreen2.highestLevel);
				assertEquals(4, GameScreen2.completedCount);
				GameBase.currentLevel = 0;
			}
		});
	}

	@Test
	public void a6_outOfShotsTheLevelFailsAndRetryStartsItAgainOrBackLeavesIt() throws Exception {
		focus(2);
		go(Emulator.FIRE, 32);
		untilAiming();
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// the last shot has ended
				GameScreen2.shotsLeft = 0;
				game().requestState(2);
			}
		});
		assertTrue("failed", inState(8));
		Emulator.press(Emulator.LEFT_SOFT);
		untilAiming();
		assertEquals("retry: the level again with all its shots", 3, GameScreen2.shotsLeft);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.shotsLeft = 0;
				game().requestState(2);
			}
		});
		assertTrue("failed", inState(8));
		go(Emulator.RIGHT_SOFT, 16);
	}

	@Test
	public void a7_tenLevelsClearedOpenTheNextWorld() throws Exception {
		GameScreen2.highestLevel = 13;
		go(Emulator.RIGHT_SOFT, 21);
		assertEquals("world 1 open", 0, itemStates()[0]);
		assertEquals("world 2 open", 0, itemStates()[1]);
		assertEquals("world 3 locked", 1, itemStates()[2]);
		focus(1);
		go(Emulator.FIRE, 16);
		assertEquals("world 2: levels 11 to 14 open", 0, itemStates()[3]);
		assertEquals("15 and on locked", 1, itemStates()[4]);
		assertEquals(1, itemStates()[9]);
	}

	/** Closes the dialogs the level opens until it comes to a state. */
	private static boolean inState(int s) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (game().currentState != s || Assets.dialogOpen) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (Assets.dialogOpen && Assets.dialogTicks > 100) {
				Emulator.press(Emulator.LEFT_SOFT);
			}
			Thread.sleep(20);
		}
		return true;
	}

	private static void untilAiming() throws InterruptedException {
		assertTrue("the cannon aims", inState(4));
	}

	private static void focus(int entry) throws InterruptedException {
		for (int i = 0; i < 30 && ((MenuView) Emulator.field(Emulator.engine(), "currentNode")).getFocusIndex() != entry; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(entry, ((MenuView) Emulator.field(Emulator.engine(), "currentNode")).getFocusIndex());
	}
}
