/*
 * Builds static MenuView pages, one for each non-null entry of a names array. Each page has a
 * title, made of a label and an icon, and a body that holds an optional image item and a text item
 * ending in soft-key label 2. It also builds two single-item notices that share string resource 46
 * as their title. All results live in static fields that other code reads. run() lets openUrl be
 * called on a separate thread and records -1 in urlResult when it fails.
 */
import javax.microedition.lcdui.Image;

public final class MenuManager implements Runnable {
    /**
     * menus and menuNames are compacted: index k is the k-th non-null name, not that name's
     * position in the names array.
     */
    static MenuView currentMenu;
    static MenuView[] menus;
    static String url;
    static int selectedIndex;
    static int urlResult;
    static int scrollOffset;
    public static int activeIndex;
    static String[] menuNames;
    static MenuView secondNotice;
    static MenuView firstNotice;
    static Image arrowLeft;
    static Image arrowRight;
    static int command;
    static int[][] menuData;
    static int menuCount;

    public final void run() {
        // urlResult is only written on failure, so a caller must reset it before starting the
        // thread to tell outcomes apart.
        if (!GameMidlet.openUrl(url)) {
            urlResult = -1;
        }
    }

    public static void buildMenus(int[] labelIds, int[] iconIds, int[] subLabelIds, int[] subIconIds,
                                   String[] names, int reserved1, int reserved2) {
        // Every resource array is read up to labelIds.length, so each of the four id arrays needs
        // at least that many entries.
        int length = labelIds.length;
        String[] labels = new String[length];
        Image[] icons = new Image[length];
        String[] subLabels = new String[length];
        Image[] subIcons = new Image[length];
        for (int i2 = 0; i2 < length; ++i2) {
            labels[i2] = GameScreen.readStringResource(labelIds[i2]);
            icons[i2] = GameScreen.loadImage(iconIds[i2]);
            subLabels[i2] = GameScreen.readStringResource(subLabelIds[i2]);
            subIcons[i2] = GameScreen.loadImage(subIconIds[i2]);
        }
        // Overwritten below by the compacted array, once menuCount is known.
        MenuManager.menuNames = names;
        menuCount = 0;
        // Counts the non-null names; for example, {"A", null, "B"} gives menuCount 2.
        for (int i = 0; i < names.length; ++i) {
            if (names[i] == null) continue;
            ++MenuManager.menuCount;
        }
        MenuManager.command = 34;
        int arrowsWidth = 0;
        // more than one menu: leave room for the paging arrows
        if (MenuManager.menuCount > 1) {
            arrowLeft = GameScreen.loadImage(65543);
            arrowRight = GameScreen.loadImage(65544);
            arrowsWidth = MenuManager.arrowLeft.getWidth() + MenuManager.arrowRight.getWidth() + 10;
        }
        MenuManager.menuNames = new String[MenuManager.menuCount];
        MenuManager.menus = new MenuView[MenuManager.menuCount];
        int index = 0;
        // Non-null names are matched to the resource arrays by their original index i, so a name's
        // index must be below labelIds.length. In the example above, menus[1] uses the resources
        // at index 2.
        for (int i = 0; i < names.length; ++i) {
            if (names[i] == null) continue;
            MenuManager.menuNames[index] = names[i];
            int hasSubIcon = 0;
            Image icon = null;
            if (icons[i] != null) {
                icon = icons[i];
            }
            String label = null;
            if (labels[i] != null) {
                label = labels[i];
            }
            Image subIcon = null;
            if (subIcons[i] != null) {
                subIcon = subIcons[i];
                hasSubIcon = 1;
            }
            String subLabel = null;
            if (subLabels[i] != null) {
                String text = subLabels[i];
                // Soft-key label 2 is appended straight after the sub label text.
                subLabel = new StringBuffer().append(text).append(GameScreen.getSoftKeyLabel(2)).toString();
            }
            MenuView menu = new MenuView();
            menu.init(1, 2, hasSubIcon);
            menu.setTitle(label, icon, 1);
            // With an image the page has two items, the image first and the text second; without
            // one the text is the only item.
            if (subIcon != null) {
                menu.setItem(0, 1, null, new Image[]{subIcon}, 0);
                menu.setItem(1, 1, subLabel, (Image[]) null, 0);
            } else {
                menu.setItem(0, 1, subLabel, (Image[]) null, 0);
            }
            menu.setSoftKey(34, 0);
            menu.setSoftKey(5, 1);
            // Laid out at the full canvas height, minus only the arrow space in width.
            menu.relayout(GameScreen.getCanvasWidth() - arrowsWidth, GameScreen.getCanvasHeight());
            MenuManager.menus[index] = menu;
            ++index;
        }
        String title = GameScreen.readStringResource(46);
        MenuManager.firstNotice = new MenuView();
        MenuManager.firstNotice.init(1, 1, 0);
        MenuManager.firstNotice.setTitle(title, (Image) null, 1);
        MenuManager.firstNotice.setItem(0, 1, GameScreen.readStringResource(145), (Image[]) null, 0);
        MenuManager.firstNotice.setSoftKey(1, 0);
        MenuManager.firstNotice.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        MenuManager.secondNotice = new MenuView();
        MenuManager.secondNotice.init(1, 1, 0);
        MenuManager.secondNotice.setTitle(title, (Image) null, 1);
        MenuManager.secondNotice.setItem(0, 1, GameScreen.readStringResource(146), (Image[]) null, 0);
        MenuManager.secondNotice.setSoftKey(1, 0);
        MenuManager.secondNotice.relayout(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
    }
}
