/*
 * Checks the more-games pages built from two JAD links. Paging must wrap both ways, and a link the
 * device refuses must show the failure notice and return to the main menu with the entry moved. A
 * link the device takes must end the game. refuseSomeUrls puts a proxy in MIDletBridge's static
 * emulator field. The proxy records each platformRequest URL and throws
 * ConnectionNotFoundException for the refused host. It forwards every other call to the real
 * device. The assertions read the last recorded URL to see which link was requested, with which
 * override and parameters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {
	/**
	 * Static and only ever appended to, so the checks read only its last element.
	 */
	static final Vector requested = new Vector();

	/**
	 * Makes the emulated device refuse URLs of refused.example, as a phone refuses a URL it cannot
	 * handle (MicroEmulator itself takes every URL), and records every URL the game requests.
	 */
	static void refuseSomeUrls() throws Exception {
		Field f = MIDletBridge.class.getDeclaredField("emulator");
		f.setAccessible(true);
		// The original device is kept so the proxy can forward every call to it.
		final Object device = f.get(null);
		f.set(null, Proxy.newProxyInstance(MoreGamesTest.class.getClassLoader(), new Class[] { MicroEmulator.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							requested.addElement(args[0]);
							if (((String) args[0]).indexOf("refused.example") != -1) {
								throw new ConnectionNotFoundException((String) args[0]);
							}
						}
						// Unwrapping the reflection wrapper rethrows the device's own exception,
						// so the game sees the same exception types as without the proxy.
						try {
							return m.invoke(device, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
	}

	static String[][] mainMenuTexts() {
		return (String[][]) Emulator.field(Emulator.menu(), "itemTextLines");
	}

	static boolean waitForPage(final Object page) throws InterruptedException {
		return Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The non-null check keeps a null page from matching a null current menu.
				return MenuManager.currentMenu == page && page != null;
			}
		}, 3000);
	}

	@Test
	public void twoLinksArePagedThroughARefusedOneShowsTheFailureNoticeAndAnOpenedOneEndsTheGame() throws Exception {
		// DCHOC-GMG-1 points the second link at the refused host, so only that link fails.
		Emulator.start(new String[] { "DCHOC-5: http://example.com/a!.!http://example.com/b",
				"DCHOC-GMG-1: http://refused.example/c" });
		refuseSomeUrls();
		Emulator.toMainMenu(false);
		assertNotNull("more games is shown before a visit (entry 1)", mainMenuTexts()[1]);
		assertNull(mainMenuTexts()[6]);

		Emulator.press(Emulator.FIRE);
		assertTrue("link pages", Emulator.waitForItem(28, 5000));
		assertEquals("one page a link", 2, MenuManager.menus.length);
		assertTrue(waitForPage(MenuManager.menus[0]));
		Emulator.press(Emulator.RIGHT);
		assertTrue("right: the next page", waitForPage(MenuManager.menus[1]));
		Emulator.press(Emulator.RIGHT);
		assertTrue("right on the last page wraps to the first", waitForPage(MenuManager.menus[0]));
		Emulator.press(Emulator.LEFT);
		assertTrue("left on the first page wraps to the last", waitForPage(MenuManager.menus[1]));

		// After the last Left the second page is shown, so Left soft requests its link, the
		// refused one.
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("a refused link shows the failure notice", waitForPage(MenuManager.firstNotice));
		assertEquals("the second link, as its DCHOC-GMG-1 override gives it", "http://refused.example/c", requested.lastElement());
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("the notice closes the pages", Emulator.waitForItem(0, 5000));
		assertNull("after a visit the entry moves from 1 to 6", mainMenuTexts()[1]);
		assertNotNull(mainMenuTexts()[6]);

		// After the visit the focus sits on entry 6, and Fire opens the pages at the first link.
		Emulator.press(Emulator.FIRE);
		assertTrue("the focus is on the moved entry", Emulator.waitForItem(28, 5000));
		assertTrue(waitForPage(MenuManager.menus[0]));
		// only pressed: the game is gone before the key is let go
		Emulator.onGameThread(new Runnable() {
			public void run() {
				Emulator.canvas().keyPressed(Emulator.LEFT_SOFT);
			}
		});
		assertTrue("the game ends once the device has the link", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != GameMidlet.instance;
			}
		}, 5000));
		// The first link is requested with the game's parameters appended after an ampersand.
		assertEquals("the first link, with the game's parameters", "http://example.com/a&aid=4&clk=0&car=0&lng=en", requested.lastElement());
	}
}
