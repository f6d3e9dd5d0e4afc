/*
 * Tests the world map (item 41), a SudokuScreen whose static levelGroup holds the world shown. The
 * first two tests drive the map with keys and call settle after each slide or focus change. The
 * third sets GameScreen2.highestLevel on the game thread, rebuilds the map with loadPart(41, 0)
 * for each world, and checks which worlds and levels are open. It also checks which list entries
 * show the lock icon and whether fire would start the focused level. Levels are numbered world ×
 * 10 + cell, ten to a world, and a level is open while its number is at most highestLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
	private static int levelGroup() {
		return SudokuScreen.levelGroup;
	}

	private static boolean waitForWorld(final int world) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return levelGroup() == world;
			}
		}, 3000);
	}

	/** Waits for the map's own step to have taken the focus and keys (its 200 ms move). */
	private static void settle() throws InterruptedException {
		// 600 ms is three times the map's 200 ms move.
		Thread.sleep(600);
	}

	@Test
	public void aLevelStartedFromTheMapAndQuitEndsOnTheLevelListAndBackClimbsToTheMainMenu() throws Exception {
		Emulator.toMainMenu(true);
		Emulator.go(Emulator.FIRE, 1);
		Emulator.go(Emulator.FIRE, 21);
		Emulator.focus(5);
		// The path runs through the play menu (1) and the world list (21) to the map, where fire
		// starts the focused first level (32).
		Emulator.go(Emulator.FIRE, 41);
		settle();
		Emulator.go(Emulator.FIRE, 32);
		assertTrue("the first hint", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Assets.dialogOpen;
			}
		}, 10000));
		// The hint is closed with the left soft key 300 ms after it opens, and then the level is
		// quit.
		Thread.sleep(300);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.quitLevel();
		// no level, pause menu or quit question comes back on the way up
		Emulator.go(Emulator.RIGHT_SOFT, 21);
		Emulator.go(Emulator.RIGHT_SOFT, 1);
		Emulator.go(Emulator.RIGHT_SOFT, 0);
	}

	@Test
	public void aNewPlayerOpensTheMapFromTheWorldListSlidesBothWaysIsRefusedALockedLevelAndPlaysTheFirst() throws Exception {
		Emulator.toMainMenu(true);
		Emulator.press(Emulator.FIRE);
		assertTrue("play menu", Emulator.waitForItem(1, 5000));
		Emulator.press(Emulator.FIRE);
		assertTrue("campaign: the world list", Emulator.waitForItem(21, 5000));
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		assertTrue("the world map", Emulator.waitForItem(41, 5000));
		// The map opens on the first world, group 0.
		assertEquals(0, levelGroup());
		settle();

		Emulator.press(Emulator.RIGHT);
		assertTrue("slid right to world 2", waitForWorld(1));
		settle();
		Emulator.press(Emulator.LEFT);
		assertTrue("slid back left to world 1", waitForWorld(0));
		settle();

		// DOWN focuses level 2. For a new player with highest level 0 it is locked, so after a
		// second fire has still not left the map.
		Emulator.press(Emulator.DOWN);
		settle();
		Emulator.press(Emulator.FIRE);
		Thread.sleep(1000);
		assertEquals("level 2 is locked: the map stays", 41, Emulator.item());

		Emulator.press(Emulator.UP);
		settle();
		Emulator.press(Emulator.FIRE);
		assertTrue("level 1 starts", Emulator.waitForItem(32, 10000));
		assertEquals(0, GameBase.currentLevel);
		assertTrue(Assets.currentScreen instanceof GameScreen2);
		// its first hint is shown over the level: OK closes it, then a shot is fired
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Assets.dialogOpen;
			}
		}, 10000));
		Thread.sleep(300);
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(Assets.dialogOpen);
		// The count of the current ammunition is taken before firing, because a fired shot lowers
		// it by exactly one.
		final int shots = GameScreen2.ammoCounts[GameScreen2.ammoType];
		Emulator.press(Emulator.FIRE);
		assertTrue("the shot is fired", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen2.ammoCounts[GameScreen2.ammoType] == shots - 1;
			}
		}, 5000));
	}

	@Test
	public void levelsAreOpenUpToTheHighestLevelReachedInEveryWorldOfTheMap() throws Exception {
		// A fresh start. Waiting until any item is shown makes sure the assets and the map object
		// exist.
		Emulator.start();
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.item() != -1;
			}
		}, 20000));
		final Assets assets = Emulator.assets();
		final SudokuScreen map = (SudokuScreen) Emulator.field(assets, "sudokuScreen");
		// The values test the world edges: 9 is the last level of world 1, 10 the first of world
		// 2, and 29 the last of world 3.
		final int[] highest = { 0, 9, 10, 12, 29 };
		try {
			for (int k = 0; k < highest.length; k++) {
				for (int w = 0; w < 3; w++) {
					final int h = highest[k], world = w;
					Emulator.onGameThread(new Runnable() {
						public void run() {
							GameScreen2.highestLevel = h;
							// Both indices are set to the world before loadPart, so the map is
							// rebuilt for that world.
							SudokuScreen.currentIndex = SudokuScreen.levelGroup = (byte) world;
							assets.loadPart(41, 0);
						}
					});
					// A world is open when its first level fits under the highest level: with h =
					// 9 world 1 (index 1) is closed because 10 > 9, and h = 10 opens it.
					assertEquals("world " + w + " with highest level " + h, w * 10 <= h ? 1 : 0, map.worldOpen[w]);
					for (int c = 0; c < 10; c++) {
						final int cell = c;
						boolean open = w * 10 + c <= h;
						String what = "level " + (w * 10 + c) + " with highest level " + h;
						// For example, with w = 1 and h = 12, cells 0 to 2 (levels 10 to 12) are
						// open and cells 3 to 9 are locked.
						assertEquals(what, !open, SudokuScreen.isLocked(w, c));
						assertEquals(what, open ? 1 : 0, map.levelOpen[w * 10 + c]);
						assertEquals(what + ": the padlock in the list", !open, ((Sprite[]) Emulator.field(map.levelMenu, "itemSprites"))[c] == map.lockIcon);
						Emulator.onGameThread(new Runnable() {
							public void run() {
								// Focusing the cell and then running update(0) lets the map
								// recompute hasValue for that cell.
								map.levelMenu.focusItem(cell);
								map.update(0);
							}
						});
						assertEquals(what + ": fire would start it", Boolean.valueOf(open), Emulator.field(SudokuScreen.class, "hasValue"));
					}
				}
			}
		} finally {
			// Resets the highest level and the world to 0 even when an assertion fails, so later
			// tests start from a new player on the first world.
			Emulator.onGameThread(new Runnable() {
				public void run() {
					GameScreen2.highestLevel = 0;
					SudokuScreen.currentIndex = SudokuScreen.levelGroup = 0;
				}
			});
		}
	}
}
