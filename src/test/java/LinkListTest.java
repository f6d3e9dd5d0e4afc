/*
 * Checks how the JAD's more-games links are filtered. An off override hides its link, an empty
 * link keeps a page with no link, and a none link with an override takes the override. With no
 * link left the main-menu entry is hidden. The test opens the entry and walks the no-link notice.
 * It then edits the property table and restarts without the JAD.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkListTest {
	/** The entries of the main menu, built with the other menus of its group. */
	static String[][] mainMenuTexts() {
		// The engine's itemData holds the group's menus, with the main menu at index 0; hidden
		// entries have null text lines.
		Object[] menus = (Object[]) Emulator.field(Emulator.field(Emulator.midlet(), "mainScene"), "itemData");
		return (String[][]) Emulator.field(menus[0], "itemTextLines");
	}

	@Test
	public void linksTakeTheirOverridesNoneDropsOneEmptyIsNoLinkAndWithoutLinksTheEntryIsHidden() throws Exception {
		// property 25 "off": an override equal to it hides its link
		Emulator.start(new String[] { "DCHOC-5: !.!http://example.com/b!.!none", "DCHOC-25: off", "DCHOC-GMG-1: off",
				"DCHOC-GMG-2: http://example.com/x?aid=9&clk=1&car=2&lng=de" });
		Emulator.toMainMenu(false);
		assertNotNull("links set: more games is shown", mainMenuTexts()[1]);
		Emulator.press(Emulator.FIRE);
		assertTrue("link pages", Emulator.waitForItem(28, 5000));
		// Of the three links, the empty one becomes the nolink page, the second is hidden by its
		// off override, and the third is replaced by its override unchanged.
		assertArrayEquals("the empty link has a page with no link, the hidden one none, the override is kept as it is",
				new String[] { "nolink", "http://example.com/x?aid=9&clk=1&car=2&lng=de" }, MenuManager.menuNames);
		assertEquals(2, MenuManager.menus.length);

		assertTrue(MoreGamesTest.waitForPage(MenuManager.menus[0]));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("no link: the other notice", MoreGamesTest.waitForPage(MenuManager.secondNotice));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("its OK goes back to the page", MoreGamesTest.waitForPage(MenuManager.menus[0]));

		String[] properties = (String[]) Emulator.field(GameScreen.class, "properties");
		// properties[4] holds property 5; with one link none and the other still hidden by its
		// override, getProperty(5) must give null.
		properties[4] = "none!.!http://example.com/b";
		assertNull("every link none or hidden: no links", GameScreen.getProperty(5));

		// The restart keeps the record stores, and reaching item 7 means the main menu is already
		// built.
		Emulator.restart(); // without the JAD: the shipped properties set no links
		assertTrue("sound question, the main menu built", Emulator.waitForItem(7, 20000));
		assertNull("no more games entry", mainMenuTexts()[1]);
		assertNull(mainMenuTexts()[6]);
		assertNotNull("play", mainMenuTexts()[2]);
	}
}
