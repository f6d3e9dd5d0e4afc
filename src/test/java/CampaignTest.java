import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign as a new player meets it (a): the world and level lists, the first level played
 * from the shipped data to a win and again to a loss, the ammunition soft key and the pause menu;
 * the rules under it (b), run in GameScreen2 on a level of the shipped data standing paused: hits
 * damage and break blocks by ammunition, the boost and the spin, blocks falling, tipping and
 * landing, the rating bands, what a clear opens, retry and back after a failure, the worlds a
 * clear opens; then (c) the secret's dialog and glider, and the progress read back after a
 * restart. The tests run in name order on one game, each going on from where the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	// The barrel's frames at 10, 22 and 42 degrees: the lowest shot of its swing, one that lands
	// just past the first level's blocks, and the highest.
	private static final int LOW = 0, LONG = 3, HIGH = 8;

	/**
	 * The current screen's state number. The tests read 2 as a shot ended, 3 as a shot in flight,
	 * 4 as the cannon aiming, 8 as failed and 9 as cleared.
	 */
	private static int state() {
		return Assets.currentScreen.currentState;
	}

	/**
	 * Waits up to ms for the state to become s. It returns false rather than failing, so each
	 * caller gives its own message.
	 */
	private static boolean inState(final int s, long ms) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return state() == s;
			}
		}, ms);
	}

	/** Closes the dialogs the level opens until the cannon aims. */
	private static void untilAiming() throws InterruptedException {
		// Fails after 20 s. A level that opens dialog after dialog still has to reach aiming
		// within that time.
		long end = System.currentTimeMillis() + 20000;
		while (state() != 4 || Assets.dialogOpen) {
			assertTrue("the cannon aims, state " + state(), System.currentTimeMillis() < end);
			// A press is sent only once the dialog has been open more than 100 ticks. It repeats
			// every 20 ms until the dialog closes.
			if (Assets.dialogOpen && Assets.dialogTicks > 100) {
				Emulator.press(Emulator.LEFT_SOFT);
			}
			Thread.sleep(20);
		}
	}

	/** Closes the dialogs the level opens until it comes to a state. */
	private static boolean untilState(int s) throws InterruptedException {
		// Same loop as untilAiming, but it returns false on timeout so the caller can assert with
		// its own message.
		long end = System.currentTimeMillis() + 20000;
		while (state() != s || Assets.dialogOpen) {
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

	/** Presses fire while the barrel shows the given frame of its swing. */
	private static void fireAt(final int frame) throws InterruptedException {
		untilAiming();
		// the aim is taken from the barrel on each frame the cannon aims, from the next one on
		Thread.sleep(100);
		final boolean[] fired = new boolean[1];
		long end = System.currentTimeMillis() + 5000;
		// The frame check and the press happen in one run on the game thread, so the barrel cannot
		// move to another frame between the two.
		while (!fired[0]) {
			assertTrue("the barrel comes to frame " + frame, System.currentTimeMillis() < end);
			Emulator.onGameThread(new Runnable() {
				public void run() {
					if (state() == 4 && GameScreen2.trackSprite.getCurrentIndex() == frame) {
						Emulator.canvas().keyPressed(Emulator.FIRE);
						fired[0] = true;
					}
				}
			});
		}
		// Fire is released after the press, and state 3 confirms the shot has left.
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyReleased(Emulator.FIRE);
			}
		});
		assertTrue("the shot flies", inState(3, 2000));
	}

	/** Waits for the shot to end: the cannon aims again, or the level is over. */
	private static void shotEnds() throws InterruptedException {
		assertTrue("the shot ends", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// Any state the game can come to when a shot ends: a shot ended, aiming again,
				// failed, or cleared.
				return state() == 2 || state() == 4 || state() == 8 || state() == 9;
			}
		}, 15000));
	}

	private static double heading() {
		// The heading is stored in radians and measured from the vertical. A barrel 42 degrees up
		// reads as 48, one 10 degrees up as 80.
		return Math.toDegrees(((Double) Emulator.field(Assets.currentScreen, "heading")).doubleValue());
	}

	private static GameScreen2 game() {
		return (GameScreen2) Assets.currentScreen;
	}

	/**
	 * Sets a static field declared on c itself; inherited fields are not searched. A missing field
	 * comes back as a RuntimeException.
	 */
	private static void set(Class c, String name, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets an instance field declared on the object's own runtime class, not on its superclasses.
	 */
	private static void setOn(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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
		// Counters and the shot flag are reset so each layout scores and finishes from zero.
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
		// Returns 1 when the move is stopped by a block or target, 0 when the shot passes on.
		return game().moveProjectile(dx << 15, 0);
	}

	/** Runs the block physics for the given number of 8 ms substeps. */
	private static void settle(int steps) {
		// State 3 is the state a shot is in while flying.
		game().currentState = 3;
		for (int i = 0; i < steps; i++) {
			game().stepBlocks(8);
		}
	}

	@Test
	public void a1_theWorldListOpensTheFirstWorldAndTheLevelListItsFirstLevel() throws Exception {
		Emulator.toMainMenu(false);
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 1);
		Emulator.go(Emulator.FIRE, 21);
		// Item states: 0 is open, 1 is locked.
		assertEquals("world 1 open", 0, Emulator.itemStates()[0]);
		assertEquals("world 2 locked", 1, Emulator.itemStates()[1]);
		assertEquals("world 3 locked", 1, Emulator.itemStates()[2]);
		Emulator.focus(1);
		Emulator.press(Emulator.FIRE);
		Thread.sleep(500);
		// Still the world list, item 21, after fire on a locked world.
		assertEquals("a locked world does not open", 21, Emulator.item());
		Emulator.focus(0);
		Emulator.go(Emulator.FIRE, 16);
		assertEquals("ten levels", 10, Emulator.itemStates().length);
		assertEquals("level 1 open", 0, Emulator.itemStates()[0]);
		for (int i = 1; i < 10; i++) {
			assertEquals("level " + (i + 1) + " locked", 1, Emulator.itemStates()[i]);
		}
		Sprite[] icons = (Sprite[]) Emulator.field(Emulator.menu(), "itemSprites");
		assertEquals("level 1 shows its rating (none yet)", 30, icons[0].getDelay());
		assertEquals("the others a padlock", 12, icons[1].getDelay());
		assertEquals("the focus on the open level", 0, Emulator.menu().getFocusIndex());
	}

	@Test
	public void a2_theFirstLevelIsReadFromTheDataAndAShotAtTheAngleShownHitsItsTarget() throws Exception {
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(0, GameBase.currentLevel);
		assertTrue("the intro pans from the blocks to the cannon", inState(1, 5000));
		// Asserted from the shipped first level, whose target sits at x 500.
		assertEquals("from the right edge of the blocks", 594, Assets.currentScreen.levelWidth);
		assertTrue("over the blocks", GameBase.cameraX > 400);
		untilAiming();
		assertEquals("the camera at the cannon", GameScreen2.launcherX, GameBase.cameraX);
		assertEquals("a target and a bonus", 2, GameScreen2.blockCount);
		assertEquals(1, GameScreen2.targetCount);
		assertEquals(1, GameScreen2.bonusCount);
		assertEquals("the target on the ground", 500, GameScreen2.blocks[1][0]);
		assertEquals(286, GameScreen2.blocks[1][1]);
		assertEquals(14, GameScreen2.blocks[1][2]);
		assertEquals("the cannon", 100, GameScreen2.launcherX);
		assertEquals(300, GameScreen2.launcherY);
		assertEquals("three basic shots", 3, GameScreen2.shotsLeft);
		assertEquals(3, GameScreen2.ammoCounts[0]);

		// free look: right pans over the blocks, fire brings the view back
		Emulator.press(Emulator.RIGHT);
		assertTrue("free look", inState(5, 2000));
		assertTrue("the view reaches the blocks", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameBase.cameraX >= GameScreen2.blocks[1][0];
			}
		}, 5000));
		Emulator.press(Emulator.FIRE);

		// the top of the swing: the shot flies over everything
		fireAt(HIGH);
		// HIGH is frame 8 of the swing, at 42 degrees.
		assertEquals("the barrel 42 degrees up, 48 from the vertical", 48, heading(), 1);
		assertTrue("the shot climbs to the right", Vehicle.velocityX > 0 && Vehicle.velocityY < 0);
		assertEquals(2, GameScreen2.shotsLeft);
		assertTrue("the camera follows", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameBase.cameraX > 400;
			}
		}, 3000));
		shotEnds();
		assertEquals("over the target", 0, GameScreen2.targetsHit);

		// the bottom of the swing: the shot lands before the target and rolls into it
		fireAt(LOW);
		assertEquals("the barrel 10 degrees up", 80, heading(), 1);
		assertEquals(1, GameScreen2.shotsLeft);
		shotEnds();
		assertEquals("the target is hit", 1, GameScreen2.targetsHit);
		assertTrue("its score", GameScreen2.score >= 200);
		assertEquals("the level is cleared", 9, state());
	}

	@Test
	public void a3_theResultsAddTheShotsLeftRateTheScoreAndOpenTheNextLevel() throws Exception {
		assertTrue("the award for the first level", inState(11, 5000));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("the results", inState(6, 2000));
		assertEquals("the target, the bonuses hit and one basic shot left",
				GameData.blockScores[14] + GameScreen2.bonusesCollected * GameData.blockScores[8] + GameData.ammoBonus[0],
				GameScreen2.score);
		int score = GameScreen2.score, best = GameData.levelMaxScores[0];
		// Bands need a score strictly above the share, with integer division. For a best of 500
		// the cut-offs are 425, 300, 200 and 100, so 425 rates 4.
		int rating = score > best * 85 / 100 ? 5 : score > best * 60 / 100 ? 4 : score > best * 40 / 100 ? 3
				: score > best * 20 / 100 ? 2 : 1;
		assertEquals("rated by its share of the level's best", rating, GameScreen2.levelRatings[0][0]);
		assertEquals("the best score", GameScreen2.score, GameScreen2.bestScores[0]);
		// highestLevel is the index of the highest level reached, so 1 opens level 2.
		assertEquals("the next level is reached", 1, GameScreen2.highestLevel);

		Emulator.go(Emulator.LEFT_SOFT, 16);
		assertEquals("level 2 open", 0, Emulator.itemStates()[1]);
		assertEquals("level 3 locked", 1, Emulator.itemStates()[2]);
		assertEquals("the focus on the new level", 1, Emulator.menu().getFocusIndex());
	}

	@Test
	public void a4_withNoShotsLeftTheLevelFailsAndBackLeavesIt() throws Exception {
		// the first level again, every shot just past its blocks
		Emulator.focus(0);
		Emulator.go(Emulator.FIRE, 32);
		// Three shots, so shotsLeft reads 2, 1, 0 after each one.
		for (int shot = 3; shot > 0; shot--) {
			fireAt(LONG);
			assertEquals(shot - 1, GameScreen2.shotsLeft);
			shotEnds();
		}
		assertTrue("failed", inState(8, 5000));
		assertEquals(0, GameScreen2.targetsHit);
		Emulator.go(Emulator.RIGHT_SOFT, 16);
		// The score from a3 stays the best after a failed replay.
		assertTrue("the best is kept", GameScreen2.bestScores[0] > 0);
		assertEquals("nothing more reached", 1, GameScreen2.highestLevel);
		assertEquals("level 3 still locked", 1, Emulator.itemStates()[2]);
	}

	@Test
	public void a5_theSoftKeySwitchesTheShotAndThePauseMenuResumesChangesOptionsRestartsAndQuits()
			throws Exception {
		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(1, GameBase.currentLevel);
		untilAiming();
		assertEquals("two basic and two heavy shots, basic first", 0, GameScreen2.ammoType);
		// The soft key goes from basic (0) straight to heavy (2), since this level carries only
		// those two.
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals("the soft key loads the heavy shot", 2, GameScreen2.ammoType);
		Emulator.go(Emulator.RIGHT_SOFT, 15);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals("resumed as it was", 2, GameScreen2.ammoType);
		untilAiming();
		Emulator.go(Emulator.RIGHT_SOFT, 15);
		Emulator.focus(3);
		Emulator.go(Emulator.FIRE, 10);
		boolean vibration = GameScreen.isVibrateEnabled();
		Emulator.focus(4);
		Emulator.press(Emulator.FIRE);
		assertEquals("vibration switched", !vibration, GameScreen.isVibrateEnabled());
		Emulator.go(Emulator.RIGHT_SOFT, 15);
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 32);
		untilAiming();
		// A restart reloads the level, so the ammunition goes back to basic.
		assertEquals("restarted: basic first again", 0, GameScreen2.ammoType);
		Emulator.quitLevel();
	}

	@Test
	public void b0_theRulesBelowRunOnTheSecondLevelStandingPaused() throws Exception {
		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 32);
		untilAiming();
		// The pause menu stays open through all the b tests, which drive the game's methods
		// directly on the game thread.
		Emulator.go(Emulator.RIGHT_SOFT, 15);
	}

	@Test
	public void b1_hitsDamageBlocksByAmmunitionAndBreakThemAtTheirStrength() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// type 3 holds two points of damage; a basic shot does one
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				assertEquals("a hit on its left side", 1, hit(0, 285, 286, 2));
				// Column 9 counts damage. Type 3 holds two points, so one point leaves it whole.
				assertEquals(1, GameScreen2.blocks[0][9]);
				// State 3: pushed away by the hit.
				assertEquals("pushed away, not broken", 3, GameScreen2.blocks[0][8]);
				assertEquals("the shot stops short of it", 0, Vehicle.moveX);
				hit(0, 285, 286, 2);
				assertEquals("the second hit breaks it", 4, GameScreen2.blocks[0][8]);
				assertEquals("its score", GameData.blockScores[3], GameScreen2.score);

				// the heavy shot does two points at once, and shakes the camera
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				// cameraMode is cleared first, so the 6 can only come from this hit.
				GameScreen2.cameraMode = 0;
				hit(2, 285, 286, 2);
				assertEquals(4, GameScreen2.blocks[0][8]);
				assertEquals(6, GameScreen2.cameraMode);

				// a boosted shot does one point more
				blocks(new int[][] {{300, 286, 3, 14, 14}});
				set(GameScreen2.class, "boostUsed", Boolean.TRUE);
				// boostUsed is set only for this hit and cleared before the next layout.
				hit(0, 285, 286, 2);
				set(GameScreen2.class, "boostUsed", Boolean.FALSE);
				assertEquals(4, GameScreen2.blocks[0][8]);

				// a target breaks at one hit and counts; a bonus counts and does not stop the shot
				blocks(new int[][] {{300, 286, 14, 14, 14}, {400, 286, 8, 14, 14}});
				assertEquals(1, hit(0, 285, 286, 2));
				assertEquals(1, GameScreen2.targetsHit);
				assertEquals(0, hit(0, 385, 286, 2));
				assertEquals(1, GameScreen2.bonusesCollected);
				// A bonus does not shorten the move, so all 2 px are taken.
				assertEquals("the full move", 2 << 15, Vehicle.moveX);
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
	public void b2_theBoostPushesOnlyInItsWindowAndTheSpinHangsThenLeavesAtAClampedSpeed() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2 game = game();
				// No blocks, so nothing in the flight can stop or score.
				blocks(new int[0][]);
				game.currentState = 3;
				GameScreen2.ammoType = 0;
				Vehicle.player = GameScreen2.ammoSprites[0];
				Vehicle.player.x = 200 << 15;
				Vehicle.player.y = 100 << 15;
				Vehicle.mode = 0;
				Vehicle.velocityX = 6000;
				Vehicle.velocityY = 0;
				set(GameScreen2.class, "boostUsed", Boolean.FALSE);
				set(GameScreen2.class, "boostApplied", Boolean.FALSE);
				// Elapsed time since the shot left: 900 falls before the boost window, 1200 inside
				// it.
				Vehicle.elapsed = 900;
				game.onKey('5', 0);
				assertEquals("too early", Boolean.FALSE, Emulator.field(GameScreen2.class, "boostUsed"));
				Vehicle.elapsed = 1200;
				game.onKey('5', 0);
				assertEquals(Boolean.TRUE, Emulator.field(GameScreen2.class, "boostUsed"));
				game.updateFrame(40);
				// With no vertical speed the whole boost goes to x: 6000 + 8000 = 14000.
				assertEquals("8000 more along the flight", 14000, Vehicle.velocityX, 100);
				game.updateFrame(40);
				// A second frame adds nothing; the boost is applied once per shot.
				assertEquals("once", 14000, Vehicle.velocityX, 100);

				// the spin shot (GameScreen2's row of spin animations): fire hangs it spinning,
				// fire again sends it off at 5000 to 10000 whatever its speed
				GameScreen2.ammoType = 4;
				Vehicle.player = GameBase.loadAnimation(new int[] {65768, 65769, 65769, 65771, 65764, 65771, 65833, -1,
						-1, 65765, 65767}, true);
				Vehicle.player.x = 200 << 15;
				Vehicle.player.y = 100 << 15;
				Vehicle.mode = 0;
				// 20000 is above the spin's 10000 ceiling, so the launch speed must be clamped
				// down to it.
				Vehicle.velocityX = 20000;
				Vehicle.velocityY = 0;
				Vehicle.elapsed = 300;
				// One charge allows one spin, so the third press in this test must leave the shot
				// flying.
				setOn(game, "spinCharges", new Integer(1));
				setOn(game, "heading", new Double(Math.toRadians(45)));
				game.onKey('5', 0);
				assertEquals("spinning", 4, Vehicle.mode);
				game.updateFrame(40);
				assertEquals("in place", 200, Vehicle.player.x >> 15);
				game.onKey('5', 0);
				game.updateFrame(40);
				assertEquals("off again", 1, Vehicle.mode);
				assertEquals(10000, GameBase.magnitude(Vehicle.velocityX, Vehicle.velocityY), 200);
				game.onKey('5', 0);
				assertEquals("one spin a shot", 1, Vehicle.mode);
			}
		});
	}

	@Test
	public void b3_blocksFallTipAndLand() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// a block in the air falls a pixel a step and rests on the ground
				blocks(new int[][] {{300, 250, 2, 14, 14}});
				// After two steps the block has fallen 2 of its 36 px and is still in state 0.
				settle(2);
				assertEquals("falling", 0, GameScreen2.blocks[0][8]);
				settle(60);
				assertEquals("on the ground", 286, GameScreen2.blocks[0][1]);
				assertEquals(1, GameScreen2.blocks[0][8]);

				// the block under another breaks: the upper one lands on what lies below
				blocks(new int[][] {{300, 286, 2, 14, 14}, {300, 272, 2, 14, 14}, {300, 258, 2, 14, 14}});
				// State 6 marks the middle block broken, leaving a 14 px gap under the top one.
				GameScreen2.blocks[1][8] = 6;
				settle(40);
				// The top block drops from 258 to 272, onto the block still at 286.
				assertEquals("on the lowest block", 272, GameScreen2.blocks[2][1]);
				assertEquals(1, GameScreen2.blocks[2][8]);

				// a long block held only under its left end tips off to the right and lands
				blocks(new int[][] {{300, 286, 2, 14, 14}, {300, 272, 3, 56, 14}});
				settle(1);
				assertEquals("sliding right", 3, GameScreen2.blocks[1][8]);
				settle(200);
				assertEquals("on the ground", 286, GameScreen2.blocks[1][1]);
				// 314 is the right edge of the support.
				assertTrue("right of its support", GameScreen2.blocks[1][0] >= 314);
				assertEquals(1, GameScreen2.blocks[1][8]);

				// a block landing on a target crushes it
				blocks(new int[][] {{300, 286, 14, 14, 14}, {300, 250, 2, 14, 14}});
				settle(60);
				// Crushed targets take state 6 and count as hit.
				assertEquals("crushed", 6, GameScreen2.blocks[0][8]);
				assertEquals(1, GameScreen2.targetsHit);
				assertEquals("on the ground in its place", 286, GameScreen2.blocks[1][1]);
			}
		});
	}

	@Test
	public void b4_theRatingBandsAre20_40_60And85PercentOfTheLevelsBest() throws Exception {
		// level 1's best is 500: 100, 200, 300 and 425 points are the tops of the bands
		final int[][] bands = {{1, 1}, {100, 1}, {101, 2}, {200, 2}, {201, 3}, {300, 3}, {301, 4}, {425, 4},
				{426, 5}, {500, 5}};
		assertEquals(500, GameData.levelMaxScores[0]);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				blocks(new int[0][]);
				// No ammunition left, so no shots-left bonus is added to the score being rated.
				for (int n = 0; n < 7; n++) {
					GameScreen2.ammoCounts[n] = 0;
				}
				Vehicle.player = GameScreen2.ammoSprites[0];
				Vehicle.mode = 6;
				GameBase.currentLevel = 0;
				for (int i = 0; i < bands.length; i++) {
					// Best cleared each round so every score is the new best and sets the rating.
					GameScreen2.bestScores[0] = 0;
					GameScreen2.score = bands[i][0];
					// No awards pending, so state 9 is not held for an award screen before the
					// clear is scored.
					GameScreen2.pendingAwards = 0;
					game().currentState = 4;
					// The requested state is taken on the first frame; the second frame runs the
					// clear with its rating.
					game().requestState(9);
					game().stateTime = 2000;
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
				// 500 is the last band score above, kept over the lower 150.
				assertEquals(500, GameScreen2.bestScores[0]);
				assertEquals(5, GameScreen2.levelRatings[0][0]);
				// Back to level 2, the level standing paused.
				GameBase.currentLevel = 1;
			}
		});
	}

	@Test
	public void b5_clearingALevelFirstOpensTheNextReplayingOneOpensNothing() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// Index 3 is the fourth level; clearing it for the first time raises both counts
				// by one.
				GameScreen2.highestLevel = 3;
				GameScreen2.completedCount = 3;
				GameBase.currentLevel = 3;
				game().stateTime = 0;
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
				// Only the first clear of level 4 counted; the replay of level 2 added nothing.
				assertEquals(4, GameScreen2.completedCount);
				GameBase.currentLevel = 1;
			}
		});
	}

	@Test
	public void b6_outOfShotsTheLevelFailsAndRetryStartsItAgainOrBackLeavesIt() throws Exception {
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 32);
		untilAiming();
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// the last shot has ended
				GameScreen2.shotsLeft = 0;
				// A shot ending with no shots left sends the level to failed.
				game().requestState(2);
			}
		});
		assertTrue("failed", untilState(8));
		Emulator.press(Emulator.LEFT_SOFT);
		untilAiming();
		// Level 3 carries four shots.
		assertEquals("retry: the level again with all its shots", 4, GameScreen2.shotsLeft);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				GameScreen2.shotsLeft = 0;
				game().requestState(2);
			}
		});
		assertTrue("failed", untilState(8));
		// Back leaves the level for the level list, item 16.
		Emulator.go(Emulator.RIGHT_SOFT, 16);
	}

	@Test
	public void b7_tenLevelsClearedOpenTheNextWorld() throws Exception {
		// Index 13 is level 14. Reaching it past the tenth level opens world 2, whose list shows
		// levels 11 to 14 as items 0 to 3.
		GameScreen2.highestLevel = 13;
		Emulator.go(Emulator.RIGHT_SOFT, 21);
		assertEquals("world 1 open", 0, Emulator.itemStates()[0]);
		assertEquals("world 2 open", 0, Emulator.itemStates()[1]);
		assertEquals("world 3 locked", 1, Emulator.itemStates()[2]);
		Emulator.focus(1);
		Emulator.go(Emulator.FIRE, 16);
		assertEquals("world 2: levels 11 to 14 open", 0, Emulator.itemStates()[3]);
		assertEquals("15 and on locked", 1, Emulator.itemStates()[4]);
		assertEquals(1, Emulator.itemStates()[9]);
	}

	@Test
	public void c1_hittingTheSecretOpensItsDialogAndLaunchesTheGlider() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// as if the first four levels were cleared: level 5 hides the secret on its tower
				GameScreen2.highestLevel = 4;
				GameScreen2.completedCount = 4;
			}
		});
		Emulator.go(Emulator.RIGHT_SOFT, 21);
		Emulator.go(Emulator.FIRE, 16);
		Emulator.focus(4);
		Emulator.go(Emulator.FIRE, 32);
		assertEquals(4, GameBase.currentLevel);
		// the first shot brings the top of the tower down, the second finds the secret in the fall
		fireAt(HIGH);
		shotEnds();
		assertFalse(GameScreen2.secretFound);
		// Frame 7, one below the top of the swing.
		fireAt(HIGH - 1);
		assertTrue("the secret's dialog", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Assets.dialogOpen && GameScreen2.ammoType == 7;
			}
		}, 15000));
		assertEquals("the secret counts as a bonus", 1, GameScreen2.bonusesCollected);
		assertEquals("the glider", 8, Vehicle.mode);
		// launcherX is 100, so the glider starts at x -300.
		assertEquals("from behind the cannon", GameScreen2.launcherX - 400, Vehicle.player.x >> 15);
		int shots = GameScreen2.shotsLeft;
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("it flies", inState(3, 2000));
		assertTrue("over the level", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return (Vehicle.player.x >> 15) > GameScreen2.launcherX;
			}
		}, 10000));
		assertEquals("without using a shot", shots, GameScreen2.shotsLeft);
		assertTrue("the level goes on or is cleared", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return state() == 4 || state() == 6 || state() == 11;
			}
		}, 15000));
	}

	@Test
	public void c2_theProgressIsReadBackAfterARestart() throws Exception {
		// Taken before the restart, to compare with the values read back by name after it.
		int best = GameScreen2.bestScores[0];
		int rating = GameScreen2.levelRatings[0][0];
		int highest = GameScreen2.highestLevel;
		Emulator.restart();
		assertTrue("started again", Emulator.waitForItem(24, 20000));
		assertEquals(new Integer(highest), Emulator.staticField("GameScreen2", "highestLevel"));
		assertEquals(best, ((int[]) Emulator.staticField("GameScreen2", "bestScores"))[0]);
		assertEquals(rating, ((int[][]) Emulator.staticField("GameScreen2", "levelRatings"))[0][0]);
	}
}
