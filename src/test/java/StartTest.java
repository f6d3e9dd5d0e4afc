import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	private static boolean isLoadingBar(int[] rgb, int w, int h) {
		// drawBar: white screen, black outline of a bar half the canvas wide, centred
		int barWidth = w * 88 / 176;
		int left = (w - barWidth) >> 1;
		int barHeight = Math.max((h << 3) / 208, 5);
		int top = (h - barHeight) >> 1;
		return (rgb[0] & 0xFFFFFF) == 0xFFFFFF && (rgb[top * w + left + barWidth / 2] & 0xFFFFFF) == 0;
	}

	@Test
	public void loadingStepsRunAndThenTheScriptedScreensArePainted() throws Exception {
		Emulator.start();
		final int w = GameScreen.getCanvasWidth(), h = GameScreen.getCanvasHeight();
		assertTrue("renderFrame draws the loading bar first", isLoadingBar(Emulator.frame(), w, h));
		assertTrue("the loading steps end and the first screen is drawn", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					return !isLoadingBar(Emulator.frame(), w, h);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}, 20000));
	}
}
