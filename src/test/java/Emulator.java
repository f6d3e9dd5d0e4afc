import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet DCCannon in MicroEmulator, headless, with the MIDlet's classes
 * on the system class loader so the tests see its statics, and drives it from the game's own
 * thread (the one Display.callSerially runs the game loop on).
 */
final class Emulator {
	/**
	 * Only static helpers; never instantiated.
	 */
	private Emulator() {
	}

	interface Condition {
		boolean holds();
	}

	// MicroEmulator's key codes for the soft keys, fire and the directions
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Starts the game as on a new phone: the record stores (kept in files under user.home, which
	 * the build points at target/) are emptied first.
	 */
	static void start() {
		// A no-op once a MIDlet runs, so tests in one VM share one run and the record stores are
		// wiped only before the first start.
		if (GameMidlet.instance == null) {
			delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
			// The system class loader lets the tests read the game's statics directly.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "DCCannon" });
		}
	}

	private static void delete(java.io.File f) {
		// listFiles gives null for a plain or missing file, so the loop is skipped and only the
		// file itself is deleted.
		java.io.File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; ++i) {
			delete(children[i]);
		}
		f.delete();
	}

	/**
	 * Ends the running MIDlet as the device would and starts it again, as a new VM would: its
	 * classes come from a fresh class loader (so the tests see it through midlet() and reflection
	 * only) and the record stores are kept.
	 */
	static void restart() throws InterruptedException {
		// Captured first: onGameThread and destroyApp act on this run.
		final GameMidlet old = GameMidlet.instance;
		onGameThread(new Runnable() {
			public void run() {
				old.destroyApp(true);
			}
		});
		// Without --usesystemclassloader the new run's classes are not the test's own, so
		// GameMidlet.instance and the test's statics still refer to the old run.
		Headless.main(new String[] { "--rms", "file", "DCCannon" });
	}

	/** The MIDlet the emulator runs now. */
	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A static field of the running MIDlet's own copy of a class. */
	static Object staticField(String className, String name) {
		try {
			// Loading through the running MIDlet's loader reads the new copy's statics after
			// restart(), not the test's.
			return field(midlet().getClass().getClassLoader().loadClass(className), name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a private field of the game, for what a test checks and the game keeps to itself. */
	static Object field(Object o, String name) {
		try {
			Class c = o instanceof Class ? (Class) o : o.getClass();
			// Walks up the superclasses. A name no class declares ends with getSuperclass null, a
			// NullPointerException, and a RuntimeException below.
			while (true) {
				try {
					java.lang.reflect.Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					// A Class argument means a static field, read with a null receiver.
					return f.get(o instanceof Class ? null : o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static NavigationEngine engine() {
		return (NavigationEngine) field(GameMidlet.instance, "mainScene");
	}

	static Assets assets() {
		return (Assets) field(engine(), "world");
	}

	/** The script item the menu engine shows now. */
	static int item() {
		// Goes through midlet(), so it still works after restart(). Gives -1 while the engine is
		// not yet built.
		Object e = field(midlet(), "mainScene");
		return e == null ? -1 : ((Integer) field(e, "currentItem")).intValue();
	}

	static boolean waitForItem(final int item, long ms) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds() {
				return item() == item;
			}
		}, ms);
	}

	static GameScreen canvas() {
		return (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** Runs r between two frames of the game loop and waits for it. */
	static void onGameThread(final Runnable r) throws InterruptedException {
		final boolean[] done = new boolean[1];
		// callSerially runs r between two frames of the loop.
		Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// Set in finally, so an exception in r still wakes the test thread.
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				// The timeout only rechecks. If the game thread never runs r, this waits for ever.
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

	/**
	 * The condition is tested at least once, even with ms 0, and then polled every 20 ms. Its last
	 * check may come up to about 20 ms after the deadline.
	 */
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
		// 60 ms between press and release so the game takes the press before the release.
		Thread.sleep(60);
		onGameThread(new Runnable() {
			public void run() {
				canvas().keyReleased(keyCode);
			}
		});
		Thread.sleep(60);
	}

	/**
	 * As start(), with application properties as a JAD gives them to the MIDlet (MicroEmulator's
	 * --propertiesjad), one "name: value" line each, e.g. "DCHOC-10: 3000".
	 */
	static void start(String[] properties) throws java.io.IOException {
		if (GameMidlet.instance == null) {
			java.io.File jad = new java.io.File(System.getProperty("user.home"), "test.jad");
			jad.getParentFile().mkdirs();
			java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(jad), "UTF-8");
			// The attributes a JAD needs for the MIDlet to start come first, then the test's
			// properties.
			out.write("MIDlet-Name: DCCannon\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: DCCannon,,DCCannon\n");
			for (int i = 0; i < properties.length; ++i) {
				out.write(properties[i] + "\n");
			}
			out.close();
			// The JAD sits beside .microemulator, not inside it, so wiping the record stores keeps
			// it.
			delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "DCCannon", "--propertiesjad", jad.getPath() });
		}
	}

	/** Presses a key, waits for the item it leads to and for the engine's transition to end. */
	static void go(int key, int item) throws InterruptedException {
		press(key);
		assertTrue("item " + item + ", not " + item(), waitForItem(item, 10000));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return ((Integer) field(engine(), "mode")).intValue() == 0;
			}
		}, 5000));
	}

	/** First start: language list, logo, splash, the sound question answered (yes or no), main menu. */
	static void toMainMenu(boolean sound) throws InterruptedException {
		start();
		// Already on the main menu from an earlier test in this VM: the first-start screens are
		// skipped.
		if (item() != 0) {
			assertTrue("language list", waitForItem(8, 20000));
			press(FIRE);
			assertTrue("sound question", waitForItem(7, 20000));
			if (!sound) {
				// DOWN moves to the "no" answer.
				press(DOWN);
			}
			go(FIRE, 0);
		}
	}

	/** First start without sound, then Help in the main menu. */
	static void toHelp() throws InterruptedException {
		toMainMenu(false);
		focus(8);
		go(FIRE, 2);
	}

	/** From the main menu with the focus on Play: the play menu, the worlds, world 1's levels, level 1. */
	static void toFirstLevel() throws InterruptedException {
		int[] path = { 1, 21, 16, 32 };
		for (int i = 0; i < path.length; i++) {
			press(FIRE);
			assertTrue("item " + path[i], waitForItem(path[i], 10000));
		}
	}

	/** Leaves the level through the pause menu, back to the level list. */
	static void quitLevel() throws InterruptedException {
		go(RIGHT_SOFT, 15);
		focus(4);
		go(FIRE, 13);
		go(FIRE, 16);
	}

	/** The menu the engine shows now. */
	static MenuView menu() {
		return (MenuView) field(engine(), "currentNode");
	}

	/** The states of the menu's entries (0 open, 1 locked). */
	static int[] itemStates() {
		return (int[]) field(menu(), "itemStates");
	}

	/** Moves the focus of the menu shown down to an entry, as the player would with the keys. */
	static void focus(int entry) throws InterruptedException {
		// At most 30 presses, so an entry that is never reached fails the assert instead of
		// looping.
		for (int i = 0; i < 30 && menu().getFocusIndex() != entry; i++) {
			press(DOWN);
		}
		assertEquals(entry, menu().getFocusIndex());
	}
}
