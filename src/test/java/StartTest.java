/*
 * Runs a first start from the loading bar through the language list, logo, splash and sound
 * question to the main menu. It then restarts to check that the chosen language was saved and that
 * the list is skipped. The loading bar is recognised from two pixels of the raw frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	private static boolean isLoadingBar(int[] rgb, int w, int h) {
		// drawBar: white screen, black outline of a bar half the canvas wide, centred
		int barWidth = w * 88 / 176;
		int left = (w - barWidth) >> 1;
		// The bar is never less than 5 pixels high.
		int barHeight = Math.max((h << 3) / 208, 5);
		int top = (h - barHeight) >> 1;
		// Checks the white top-left corner and a black pixel at the middle of the bar's top edge.
		// On a 176×208 canvas the bar is 88 wide at left 44 and 8 high at top 100, so the pixel
		// checked is at (88, 100).
		return (rgb[0] & 0xFFFFFF) == 0xFFFFFF && (rgb[top * w + left + barWidth / 2] & 0xFFFFFF) == 0;
	}

	@Test
	public void startRunsFromTheLoadingBarThroughLanguageLogoSplashAndSoundToTheMainMenu() throws Exception {
		Emulator.start();
		final int w = GameScreen.getCanvasWidth(), h = GameScreen.getCanvasHeight();
		assertTrue("renderFrame draws the loading bar first", isLoadingBar(Emulator.frame(), w, h));
		assertTrue("first start: the language list", Emulator.waitForItem(8, 20000));
		assertTrue("the first screen is drawn instead of the bar", !isLoadingBar(Emulator.frame(), w, h));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue("logo", Emulator.waitForItem(24, 5000));
		assertEquals("the second language is chosen", 1, GameScreen.getLanguage());
		assertTrue("splash", Emulator.waitForItem(25, 10000));
		assertTrue("sound question", Emulator.waitForItem(7, 10000));
		Emulator.press(Emulator.FIRE);
		assertTrue("main menu", Emulator.waitForItem(0, 5000));
		assertTrue("sound on", GameScreen.getSoundResource() != 0);

		Emulator.restart();
		assertTrue("a later start skips the language list", Emulator.waitForItem(24, 20000));
		assertEquals("the chosen language is kept", new Integer(1), Emulator.staticField("GameScreen", "languageIndex"));
	}
}
