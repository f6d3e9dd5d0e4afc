import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign as a new player meets it: the world and level lists, a level played from the
 * shipped data to a win and another to a loss, the pause menu, the secret, and the progress read
 * back after a restart. The tests run in name order on one game, each going on from where the
 * last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignPlayTest {
	// The barrel's frames at 10, 22 and 42 degrees: the lowest shot of its swing, one that lands
	// just past the first level's blocks, and the highest.
	private static final int LOW = 0, LONG = 3, HIGH = 8;

	private static int state() {
		return Assets.currentScreen.currentState;
	}

	private static boolean inState(final int s, long ms) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return state() == s;
			}
		}, ms);
	}

	private static int[] itemStates() {
		return (int[]) Emulator.field(Emulator.field(Emulator.engine(), "currentNode"), "itemStates");
	}

	private static int focus() {
		return ((MenuView) Emulator.field(Emulator.engine(), "currentNode")).getFocusIndex();
	}

	/** Moves the focus of the menu shown to an entry, as the player would with the keys. */
	private static void focus(int entry) throws InterruptedException {
		for (int i = 0; i < 30 && focus() != entry; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(entry, focus());
	}

	private static void go(int key, int item) throws InterruptedException {
		Emulator.press(key);
		assertTrue("item " + item + ", not " + Emulator.item(), Emulator.waitForItem(item, 10000));
		// the menu takes keys once the engine's transition has ended
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Emulator.field(Emulator.engine(), "mode")).intValue() == 0;
			}
		}, 5000));
	}

	/** Closes the dialogs the level opens until the cannon aims. */
	private static void untilAiming() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (state() != 4 || Assets.dialogOpen) {
			assertTrue("the cannon aims, state " + state(), System.currentTimeMillis() < end);
			if (Assets.dialogOpen && Assets.dialogTicks > 100) {
				Emulator.press(Emulator.LEFT_SOFT);
			}
			Thread.sleep(20);
		}
	}

	/** Presses fire while the barrel shows the given frame of its swing. */
	private static void fireAt(final int frame) throws InterruptedException {
		untilAiming();
		// the aim is taken from the barrel on each frame the cannon aims, from the next one on
		Thread.sleep(100);
		final boolean[] fired = new boolean[1];
		long end = System.currentTimeMillis() + 5000;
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
				return state() == 2 || state() == 4 || state() == 8 || state() == 9;
			}
		}, 15000));
	}

	private static double heading() {
		return Math.toDegrees(((Double) Emulator.field(Assets.currentScreen, "heading")).doubleValue());
	}

	@Test
	public void a1_theWorldListOpensTheFirstWorldAndTheLevelListItsFirstLevel() throws Exception {
		Emulator.start();
		assertTrue("language list", Emulator.waitForItem(8, 20000));
		Emulator.press(Emulator.FIRE);
		assertTrue("sound question", Emulator.waitForItem(7, 20000));
		Emulator.press(Emulator.DOWN);
		go(Emulator.FIRE, 0);
		focus(2);
		go(Emulator.FIRE, 1);
		go(Emulator.FIRE, 21);
		assertEquals("world 1 open", 0, itemStates()[0]);
		assertEquals("world 2 locked", 1, itemStates()[1]);
		assertEquals("world 3 locked", 1, itemStates()[2]);
		focus(1);
		Emulator.press(Emulator.FIRE);
		Thread.sleep(500);
		assertEquals("a locked world does not open", 21, Emulator.item());
		focus(0);
		go(Emulator.FIRE, 16);
		assertEquals("ten levels", 10, itemStates().length);
		assertEquals("level 1 open", 0, itemStates()[0]);
		for (int i = 1; i < 10; i++) {
			assertEquals("level " + (i + 1) + " locked", 1, itemStates()[i]);
		}
		Sprite[] icons = (Sprite[]) Emulator.field(Emulator.field(Emulator.engine(), "currentNode"), "itemSprites");
		assertEquals("level 1 shows its rating (none yet)", 30, icons[0].getDelay());
		assertEquals("the others a padlock", 12, icons[1].getDelay());
		assertEquals("the focus on the open level", 0, focus());
	}

	@Test
	public void a2_theFirstLevelIsReadFromTheDataAndAShotAtTheAngleShownHitsItsTarget() throws Exception {
		go(Emulator.FIRE, 32);
		assertEquals(0, GameBase.currentLevel);
		assertTrue("the intro pans from the blocks to the cannon", inState(1, 5000));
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
		assertEquals("the barrel 42 degrees up, 48 from the vertical", 48, heading(), 1);
		assertTrue("the shot climbs to the right", Vehicle.speedX > 0 && Vehicle.speedY < 0);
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
		int rating = score > best * 85 / 100 ? 5 : score > best * 60 / 100 ? 4 : score > best * 40 / 100 ? 3
				: score > best * 20 / 100 ? 2 : 1;
		assertEquals("rated by its share of the level's best", rating, GameScreen2.levelRatings[0][0]);
		assertEquals("the best score", GameScreen2.score, GameScreen2.bestScores[0]);
		assertEquals("the next level is reached", 1, GameScreen2.highestLevel);

		go(Emulator.LEFT_SOFT, 16);
		assertEquals("level 2 open", 0, itemStates()[1]);
		assertEquals("level 3 locked", 1, itemStates()[2]);
		assertEquals("the focus on the new level", 1, focus());
	}

	@Test
	public void a4_withNoShotsLeftTheLevelFailsAndBackLeavesIt() throws Exception {
		// the first level again, every shot just past its blocks
		focus(0);
		go(Emulator.FIRE, 32);
		for (int shot = 3; shot > 0; shot--) {
			fireAt(LONG);
			assertEquals(shot - 1, GameScreen2.shotsLeft);
			shotEnds();
		}
		assertTrue("failed", inState(8, 5000));
		assertEquals(0, GameScreen2.targetsHit);
		go(Emulator.RIGHT_SOFT, 16);
		assertTrue("the best is kept", GameScreen2.bestScores[0] > 0);
		assertEquals("nothing more reached", 1, GameScreen2.highestLevel);
		assertEquals("level 3 still locked", 1, itemStates()[2]);
	}

	@Test
	public void a5_theSoftKeySwitchesTheShotAndThePauseMenuResumesChangesOptionsRestartsAndQuits()
			throws Exception {
		focus(1);
		go(Emulator.FIRE, 32);
		assertEquals(1, GameBase.currentLevel);
		untilAiming();
		assertEquals("two basic and two heavy shots, basic first", 0, GameScreen2.ammoType);
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals("the soft key loads the heavy shot", 2, GameScreen2.ammoType);
		go(Emulator.RIGHT_SOFT, 15);
		go(Emulator.FIRE, 32);
		assertEquals("resumed as it was", 2, GameScreen2.ammoType);
		untilAiming();
		go(Emulator.RIGHT_SOFT, 15);
		focus(3);
		go(Emulator.FIRE, 10);
		boolean vibration = GameScreen.isSoundEnabled();
		focus(4);
		Emulator.press(Emulator.FIRE);
		assertEquals("vibration switched", !vibration, GameScreen.isSoundEnabled());
		go(Emulator.RIGHT_SOFT, 15);
		focus(2);
		go(Emulator.FIRE, 32);
		untilAiming();
		assertEquals("restarted: basic first again", 0, GameScreen2.ammoType);
		go(Emulator.RIGHT_SOFT, 15);
		focus(4);
		go(Emulator.FIRE, 13);
		go(Emulator.FIRE, 16);
	}

	@Test
	public void a6_hittingTheSecretOpensItsDialogAndLaunchesTheGlider() throws Exception {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				// as if the first four levels were cleared: level 5 hides the secret on its tower
				GameScreen2.highestLevel = 4;
				GameScreen2.completedCount = 4;
			}
		});
		go(Emulator.RIGHT_SOFT, 21);
		go(Emulator.FIRE, 16);
		focus(4);
		go(Emulator.FIRE, 32);
		assertEquals(4, GameBase.currentLevel);
		// the first shot brings the top of the tower down, the second finds the secret in the fall
		fireAt(HIGH);
		shotEnds();
		assertFalse(GameScreen2.secretFound);
		fireAt(HIGH - 1);
		assertTrue("the secret's dialog", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Assets.dialogOpen && GameScreen2.ammoType == 7;
			}
		}, 15000));
		assertEquals("the secret counts as a bonus", 1, GameScreen2.bonusesCollected);
		assertEquals("the glider", 8, Vehicle.mode);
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
	public void a7_theProgressIsReadBackAfterARestart() throws Exception {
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
