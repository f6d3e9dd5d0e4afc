/*
 * Opens the item guide from Help and checks its six pages in order, paging right past the last
 * page back to the first and left from the first to the last. assertPage reads the focused page's
 * sub-menu by reflection and compares its name, its joined description and its icon with the
 * game's resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The item guide (Help, Ammunition: item 20): one page per ammunition, paged with left/right. */
public class ItemGuideTest {
	static String joined(String[] lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			b.append(i == 0 ? "" : " ").append(lines[i]);
		}
		return b.toString();
	}

	/** Checks that the page shown is page k: its ammunition's name, icon and text. */
	static void assertPage(int k) {
		// Parallel tables indexed by page, holding the string resource ids of each ammunition's
		// name and text.
		int[] names = {88, 89, 93, 94, 92, 95};
		int[] texts = {96, 97, 99, 98, 102, 103};
		assertEquals("page", k, Emulator.menu().getFocusIndex());
		MenuView page = ((MenuView[]) Emulator.field(Emulator.menu(), "subMenus"))[k];
		String[][] lines = (String[][]) Emulator.field(page, "itemTextLines");
		assertEquals(GameScreen.readStringResource(names[k]), lines[0][0]);
		assertEquals(GameScreen.readStringResource(texts[k]), joined(lines[7]));
		Sprite[] icons = (Sprite[]) Emulator.staticField("Assets", "menuIcons");
		// The page must hold the very sprite from the shared icon table, at sprite slot 3.
		assertSame(icons[k], ((Sprite[]) Emulator.field(page, "itemSprites"))[3]);
	}

	@Test
	public void theItemGuidePagesThroughSixAmmunitionsBothWays() throws Exception {
		Emulator.toHelp();
		Emulator.focus(2);
		Emulator.go(Emulator.FIRE, 20);
		for (int k = 0; k < 6; k++) {
			assertPage(k);
			Emulator.press(Emulator.RIGHT);
		}
		assertPage(0);
		Emulator.press(Emulator.LEFT);
		assertPage(5);
		Emulator.press(Emulator.LEFT);
		assertPage(4);
		Emulator.go(Emulator.RIGHT_SOFT, 2);
	}
}
