import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet DCCannon in MicroEmulator, headless, with the MIDlet's classes
 * on the system class loader so the tests see its statics, and drives it from the game's own
 * thread (the one Display.callSerially runs the game loop on).
 */
final class Emulator {
	private Emulator() {
	}

	interface Condition {
		boolean holds();
	}

	static void start() {
		if (GameMidlet.instance == null) {
			Headless.main(new String[] { "--usesystemclassloader", "DCCannon" });
		}
	}

	static GameScreen canvas() {
		return (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** Runs r between two frames of the game loop and waits for it. */
	static void onGameThread(final Runnable r) throws InterruptedException {
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				done.wait(5000);
			}
		}
	}

	/** The frame the game draws now: renderFrame, as GameScreen.paint calls it first. */
	static int[] frame() throws InterruptedException {
		final int w = GameScreen.getCanvasWidth(), h = GameScreen.getCanvasHeight();
		final Image image = Image.createImage(w, h);
		onGameThread(new Runnable() {
			public void run() {
				GameMidlet.instance.renderFrame(image.getGraphics());
			}
		});
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	static boolean waitFor(Condition c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Presses and releases a key as the device would, and lets the game take both events. */
	static void press(final int keyCode) throws InterruptedException {
		onGameThread(new Runnable() {
			public void run() {
				canvas().keyPressed(keyCode);
			}
		});
		Thread.sleep(60);
		onGameThread(new Runnable() {
			public void run() {
				canvas().keyReleased(keyCode);
			}
		});
		Thread.sleep(60);
	}
}
