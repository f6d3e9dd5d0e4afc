/*
 * Starts the emulator with properties that set a three-second play limit, label the first
 * main-menu entry and give the time-up text. It then checks that time spent in the menus is not
 * counted, that the limit runs out during play, and that the time-up screen (item 30) stays
 * whatever keys are pressed. The checks read the shared Countdown's status, running, locked and
 * visible fields and the soft-key ids held by GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTimeLimitTest {
	/**
	 * Builds the field name from the side, so "left" reads GameScreen's leftSoftKey.
	 */
	static Object softKey(String side) {
		return Emulator.field(GameScreen.class, side + "SoftKey");
	}

	static boolean waitForSoftKey(final String side, final int id, long ms) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// Comparing from a new Integer means a null field value gives false instead of
				// throwing.
				return new Integer(id).equals(softKey(side));
			}
		}, ms);
	}

	@Test
	public void aThreeSecondLimitStopsPlayWhenItRunsOutAndTheTimeUpScreenStays() throws Exception {
		Emulator.start(new String[] { "DCHOC-10: 3000", "DCHOC-13: Full version", "DCHOC-14: Your play time is up." });
		Emulator.toMainMenu(false);
		Countdown countdown = GameScreen.getSharedCountdown();
		String[][] entries = (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
		assertEquals("entry 0 is labelled with property 13", "Full version", entries[0][0]);

		Emulator.press(Emulator.FIRE);
		assertTrue("its gate screen", Emulator.waitForItem(34, 5000));
		assertTrue("closed with OK while time is left", waitForSoftKey("left", 1, 2000));
		assertEquals("Full version", ((String[]) Emulator.field(countdown.view, "titleLines"))[0]);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForItem(0, 5000));

		Emulator.press(Emulator.DOWN);
		Emulator.toFirstLevel();
		// Status 0 at the start of the level means the menu time did not use up the three seconds.
		assertEquals("a level, with the time of the menus not counted", 0, countdown.status);
		assertTrue("the level's first hint", waitForSoftKey("left", 1, 10000));
		Thread.sleep(500);
		Emulator.press(Emulator.LEFT_SOFT);

		// Closing the hint leaves the level running, and the six-second wait covers what remains
		// of the limit.
		assertTrue("the time runs out in play: the time-up screen", Emulator.waitForItem(30, 6000));
		assertEquals(1, countdown.status);
		assertFalse(countdown.running);
		// A left soft key id of -1 stands for no key. Together with locked, this means nothing
		// closes the screen.
		assertTrue("it has no key that closes it", countdown.locked && softKey("left").equals(new Integer(-1)));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT);
		Thread.sleep(1000);
		assertEquals("play does not go on", 30, Emulator.item());
		assertTrue(countdown.visible);
	}
}
