/*
 * Checks the shared countdown through the running game. A gate closed while it is still fading in
 * must leave no view and no visibility behind. The elapsed count must grow only on played frames,
 * and only while the countdown runs. The test starts with JAD properties, enters the first level,
 * and then uses set to park elapsed at the limit while the game is stopped or paused. Resuming
 * play must then end the time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownTest {
	static Countdown countdown() {
		return GameScreen.getSharedCountdown();
	}

	/**
	 * Both writes go in one game-thread task, so no frame runs between them, and the call returns
	 * only after the task has run.
	 */
	static void set(final boolean running, final int elapsed) throws InterruptedException {
		Emulator.onGameThread(new Runnable() {
			public void run() {
				countdown().running = running;
				countdown().elapsed = elapsed;
			}
		});
	}

	@Test
	public void aGateClosedWhileFadingInLeavesNoViewAndTheLimitCountsOnlyPlayedFramesWhileRunning() throws Exception {
		// flag 3: the gate is shown at start, as a trial notice
		Emulator.start(new String[] { "DCHOC-10: 600000", "DCHOC-12: 8", "DCHOC-13: Full version", "DCHOC-14: Play time" });
		assertTrue("language list", Emulator.waitForItem(8, 20000));
		Emulator.press(Emulator.FIRE);
		// the gate is closed on the game's own thread while it is still fading in (mode 5)
		final boolean[] pressed = new boolean[1];
		// Presses Left soft at most once, and only while item 29 is shown and the engine's mode is
		// 5, so the gate closes mid fade-in rather than after it settles.
		final Runnable pressWhileFading = new Runnable() {
			public void run() {
				if (!pressed[0] && Emulator.item() == 29 && new Integer(5).equals(Emulator.field(Emulator.engine(), "mode"))) {
					Emulator.canvas().keyPressed(Emulator.LEFT_SOFT);
					pressed[0] = true;
				}
			}
		};
		// Each poll runs the check on the game thread, so the item read, the mode read and the key
		// press happen between two frames; an interrupted wait is ignored and the flag decides.
		assertTrue("trial notice, closed while still fading in", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					Emulator.onGameThread(pressWhileFading);
				} catch (InterruptedException e) {
				}
				return pressed[0];
			}
		}, 20000));
		Thread.sleep(60);
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyReleased(Emulator.LEFT_SOFT);
			}
		});
		assertTrue("sound question", Emulator.waitForItem(7, 5000));
		assertNull("the closed gate leaves no view for the next gate to reuse", countdown().view);
		assertFalse(countdown().visible);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue("main menu", Emulator.waitForItem(0, 5000));
		assertTrue(countdown().running);
		// Taken at the main menu, so it already holds the frames counted during start-up loading.
		final int start = countdown().elapsed; // the start-up loading counts

		Emulator.press(Emulator.DOWN);
		Emulator.toFirstLevel();
		assertEquals("menu frames do not count", start, countdown().elapsed);
		assertTrue("after the level's intro pan, its first hint", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return new Integer(1).equals(Emulator.field(GameScreen.class, "leftSoftKey"));
			}
		}, 10000));
		Thread.sleep(500);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("play, with the Menu key", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return new Integer(9).equals(Emulator.field(GameScreen.class, "rightSoftKey"));
			}
		}, 5000));
		assertTrue("played frames count", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return countdown().elapsed > start;
			}
		}, 3000));

		// With elapsed forced to the limit and running false, half a second must change neither
		// elapsed nor status.
		final int limit = countdown().limit;
		set(false, limit);
		Thread.sleep(500);
		assertEquals("stopped: nothing counts", limit, countdown().elapsed);
		assertEquals(0, countdown().status);

		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("pause menu", Emulator.waitForItem(15, 5000));
		// Running goes back on only after the pause menu has settled, so any count here would come
		// from pause-menu frames.
		Thread.sleep(300);
		set(true, limit);
		Thread.sleep(500);
		assertEquals("pause-menu frames do not count", limit, countdown().elapsed);
		assertEquals(0, countdown().status);
		assertEquals(15, Emulator.item());

		Emulator.press(Emulator.FIRE); // resume
		// Elapsed already equals the limit, so the first counted frame after resuming sets status
		// to 1, stops the countdown and leads to item 30.
		assertTrue("the first played frame ends the time", Emulator.waitForItem(30, 5000));
		assertEquals(1, countdown().status);
		assertFalse(countdown().running);
	}
}
