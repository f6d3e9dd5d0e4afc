/*
 * Builds, lays out, paints and drives a menu or text panel in one of three layouts chosen at init:
 * a focusable list of single-line rows with icons and option values (layout 0), a word-wrapped
 * text view scrolled line by line (layout 1), or a container that shows one sub-menu at a time
 * between side arrows (layout 3). Callers first set fonts and arrow sprites through the static
 * setters, then call init, add items and a title, and run relayout or setAnchor before painting.
 * Each frame the game passes input to handleKey and calls tick, which advances animation and hands
 * back a waiting event array or null. The scroll arrow sprites, arrow sizes, fonts and edge
 * sprites are static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {
   /**
    * Templates for the up and down scroll arrows; init copies them into upSprite and downSprite,
    * and initScrollSprites records their tallest frames.
    */
   private static Sprite scrollSpriteA;
   private static Sprite scrollSpriteB;
   /**
    * Working copies shared by every instance; each init call replaces them, so all menus show the
    * same arrow state.
    */
   private static Sprite upSprite;
   private static Sprite downSprite;
   /**
    * Set by a layout-3 menu while it ticks its focused sub-menu, so the shared static sprites
    * advance once per frame rather than once per nesting level.
    */
   private static boolean nestedUpdate;
   /**
    * Space reserved above (A) and below (B) the view for the scroll arrows when arrows are shown.
    */
   private static int maxHeightA;
   private static int maxHeightB;
   /**
    * 0 is idle, 2 scrolls up by lowering scrollOffset, 1 scrolls down; set by key presses in
    * layout 1.
    */
   private int scrollDirection;
   private int scrollOffset;
   /**
    * Milliseconds not yet turned into whole pixels of scroll, carried from one tick to the next.
    */
   private int scrollTime;
   /**
    * Height from the top of the first item to the bottom of the last.
    */
   private int contentHeight;
   private int arrowX;
   private int arrowUpY;
   private int arrowDownY;
   /**
    * Handshake between key release and tick: 0 right after a press, 1 once tick has scrolled, 2
    * when the key was released before any scroll, so the next tick still scrolls one step and then
    * stops.
    */
   private int scrollPhase;
   private static Sprite leftArrow;
   private static Sprite rightArrow;
   private static int leftArrowWidth;
   private static int rightArrowWidth;
   /**
    * Scratch state for updateBounce; tick copies the title's or the focused item's saved values in
    * and out around each call.
    */
   private int bouncePos;
   private int bounceDir;
   private int bounceTick;
   private static Font2 fontNormal;
   private static Font2 fontFocus;
   private static Font2 fontDisabled;
   private Font2 font;
   private int fontHeight;
   private Font2 itemFont;
   private int itemFontHeight;
   private Font2 defaultFont;
   private int defaultFontHeight;
   /**
    * Font read by wrapLines; callers set it just before the call, and wrapLines clears it
    * afterwards.
    */
   private static Font2 currentFont;
   private Font2[] itemFonts;
   private int style;
   /**
    * These flags and colors are set together by setStyle.
    */
   private boolean hasBackground;
   private boolean hasFrame;
   private boolean compact;
   private boolean hasTitleGradient;
   private int bgColor1;
   private int bgColor2;
   private int titleColor1;
   private int titleColor2;
   private int textColor;
   private boolean autoScroll;
   /**
    * padding is the horizontal inset of the content and margin the vertical gap above and below
    * it; both are 1 with a frame and 4 without.
    */
   private int padding;
   private int margin;
   /**
    * Region the menu may draw in; clipIfVisible tests against it, and layout keeps the view above
    * its bottom less reservedHeight.
    */
   private int areaX;
   private int areaY;
   private int areaWidth;
   private int areaHeight;
   private int reservedHeight;
   /**
    * Branches all layout, paint and key code; only layout 3 allocates subMenus.
    */
   private int layoutType;
   /**
    * Position paint draws at, stored by setAnchor after its layout.
    */
   private int anchorX;
   private int anchorY;
   /**
    * Size given to the last layout, after the frame's 8 pixels were taken off.
    */
   private int boundsWidth;
   private int boundsHeight;
   private int itemCount;
   private int titleAlign;
   /**
    * Title bounce state: position in pixels, direction (1 forward) and milliseconds left before
    * the next step.
    */
   private int titlePos;
   private int titleDir;
   private int titleTick;
   private int titleOffset;
   private int titleHeight;
   private int titleTextWidth;
   private int titleIconWidth;
   /**
    * Content box in menu coordinates; viewHeight is its visible part, which may be less than
    * contentHeight.
    */
   private int contentX;
   private int contentY;
   private int contentWidth;
   private int viewHeight;
   /**
    * Bit flags: 1 centers horizontally, 4 right-aligns, 2 centers vertically, 8 aligns to the
    * bottom.
    */
   private int align;
   /**
    * -1 when nothing has focus.
    */
   private int focusIndex;
   /**
    * Whole rows that fit into viewHeight in layout 0.
    */
   private int pageRows;
   private int rowHeight;
   /**
    * Bounce position and direction of the focused item's text when it is wider than its box;
    * focusBounce holds its timer.
    */
   private int focusScroll;
   private int focusScrollSaved;
   private int focusBounce;
   /**
    * Running clock for blinking items, masked so it stays non-negative.
    */
   private int animTick;
   private static int screenWidth = GameScreen.getCanvasWidth();
   private static int screenHeight = GameScreen.getCanvasHeight();
   /**
    * Sprite ids from which frames is built the first time a full layout runs.
    */
   private static int[] separatorFrames = new int[]{65735, 65733, 65740, 65739, 65734, 65732, 65730, 65737};
   /**
    * Built lazily by layoutItems and shared; drawFrame reads it.
    */
   public static Sprite[] frames;
   /**
    * An event waits here until tick returns it, and handleKey makes no new event while one waits.
    * Slot 0 holds the kind (1 item chosen, 0 key), slot 1 the item value or key code.
    */
   private boolean hasPendingEvent;
   private final int[] pendingEvent = new int[2];
   /**
    * Actions bound to the two soft keys, -1 when unset.
    */
   private final int[] softKeys = new int[2];
   private boolean hasTitle;
   private String title;
   /**
    * Title text as lines; a full layout moves title into this array and nulls title.
    */
   private String[] titleLines;
   private Image titleIcon;
   private Sprite titleSprite;
   /**
    * -1 marks an empty slot, 0 a plain selectable item, 5 an option item, 7 a sub-menu; other
    * values are drawn but never take focus.
    */
   private int[] itemTypes;
   // per item: x, y, width, height
   private int[] itemLayout;
   /**
    * Layout 1: how many text lines each item's icon spans.
    */
   private int[] itemLines;
   /**
    * Text box width per item, 8 pixels wider than its text.
    */
   private int[] itemWidths;
   private int[] itemIconWidths;
   private Image[][] itemImages;
   private Sprite[] itemSprites;
   private String[] itemTexts;
   /**
    * Wrapped text; once a full layout fills it, itemTexts is nulled and later layouts reuse these
    * lines rather than wrapping again.
    */
   private String[][] itemTextLines;
   /**
    * State 1 blocks choosing the item; any non-zero state draws image state 2.
    */
   private int[] itemStates;
   /**
    * Sent in pendingEvent when the item is chosen.
    */
   private int[] itemValues;
   private int[] valueWidths;
   private int[] checkWidths;
   /**
    * Index into an option item's texts, images or sprite frames; these arrays are allocated with
    * the first option item.
    */
   private int[] selectedOption;
   private int[] optionCounts;
   private String[][] optionTexts;
   private Image[][] optionImages;
   private Sprite[] optionSprites;
   private MenuView[] subMenus;
   private boolean hasSubMenus;
   /**
    * Per-item blink pattern in milliseconds, read by paintItem.
    */
   private int[][] frameDurations;
   /**
    * Layout 0 only: drawn behind the focused row in three pieces.
    */
   private Sprite focusSprite;
   private boolean keyDownOk;

   /**
    * init passes these to setItemFonts, so they must be set before any init.
    */
   public static void setFonts(Font2 normal, Font2 focus, Font2 disabled) {
      fontNormal = normal;
      fontFocus = focus;
      fontDisabled = disabled;
   }

   /**
    * Must run before any init, which copies these sprites. setLoop is called with each frame index
    * and the largest getRepeat plus 2 is kept as the reserved height; frames reporting 7 and 9
    * give 11.
    */
   public static void initScrollSprites(Sprite spriteA, Sprite spriteB) {
      scrollSpriteA = spriteA;
      scrollSpriteB = spriteB;
      maxHeightA = 0;

      int height;
      for(int i = 0; i < spriteA.getFrameCountTotal(); ++i) {
         spriteA.setLoop(i, -1, true);
         height = spriteA.getRepeat() + 2;
         maxHeightA = Math.max(maxHeightA, height);
      }

      maxHeightB = 0;

      for(int i = 0; i < spriteB.getFrameCountTotal(); ++i) {
         spriteB.setLoop(i, -1, true);
         height = spriteB.getRepeat() + 2;
         maxHeightB = Math.max(maxHeightB, height);
      }

   }

   /**
    * Same measuring as initScrollSprites but with getDelay, giving the widths reserved beside a
    * layout-3 content box. Until this runs leftArrow is null, and tick and reset skip the side
    * arrows.
    */
   public static void initHorizontalArrows(Sprite left, Sprite right) {
      leftArrowWidth = 0;
      rightArrowWidth = 0;

      int width;
      for(int i = 0; i < left.getFrameCountTotal(); ++i) {
         left.setLoop(i, -1, true);
         width = left.getDelay() + 2;
         leftArrowWidth = Math.max(leftArrowWidth, width);
      }

      for(int i = 0; i < right.getFrameCountTotal(); ++i) {
         right.setLoop(i, -1, true);
         width = right.getDelay() + 2;
         rightArrowWidth = Math.max(rightArrowWidth, width);
      }

      leftArrow = left;
      rightArrow = right;
   }

   /**
    * Resets the menu to itemCount empty slots with the given layout and alignment. It replaces the
    * shared up and down sprites for every instance, applies style 2, sizes the area to the whole
    * canvas and reserves GameScreen.getLineHeight() at its bottom. Items, title and style come
    * afterwards, then a layout is needed before painting.
    */
   public final void init(int layoutType, int itemCount, int align) {
      this.layoutType = layoutType;
      this.focusIndex = -1;
      this.scrollOffset = 0;
      this.scrollDirection = 0;
      this.align = align;
      this.scrollTime = 0;
      this.titleAlign = align;
      this.itemTypes = new int[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemTypes[i] = -1;
      }

      this.itemTexts = new String[itemCount];
      this.itemTextLines = new String[itemCount][];
      this.itemValues = new int[itemCount];
      this.itemStates = new int[itemCount];
      this.itemImages = new Image[itemCount][];
      this.itemSprites = new Sprite[itemCount];
      upSprite = scrollSpriteA.copy();
      downSprite = scrollSpriteB.copy();
      this.itemCount = itemCount;
      this.titleDir = 1;
      this.hasTitle = false;
      // Direction 1 makes focused text start bouncing forward.
      this.focusScrollSaved = 1;
      // Only layout 3 gets sub-menu slots, which setSubMenu and layout 3 code index.
      if (layoutType == 3) {
         this.subMenus = new MenuView[itemCount];
      }

      this.softKeys[0] = this.softKeys[1] = -1;
      this.setItemFonts(fontNormal, fontFocus, fontDisabled);
      this.setStyle(2);
      this.areaWidth = GameScreen.getCanvasWidth();
      this.areaHeight = GameScreen.getCanvasHeight();
      this.reservedHeight = GameScreen.getLineHeight();
      // Layout 0 draws its focus bar with this sprite; without it paintItem fills a plain
      // rectangle.
      if (layoutType == 0) {
         this.focusSprite = new Sprite(65723);
      }

   }

   /**
    * softKey is 0 or 1. Slot 0 chooses the focused item in layout 0 and stands in for action 53
    * elsewhere; slot 1 raises a key event in layout 0.
    */
   public final void setSoftKey(int action, int softKey) {
      this.softKeys[softKey] = action;
   }

   /**
    * An unknown style leaves every flag as it was but still recomputes padding and margin. Style 2
    * sets no colors or gradient flag, so earlier values remain.
    */
   public final void setStyle(int style) {
      switch (style) {
         case 1:
            this.hasBackground = true;
            this.bgColor1 = this.bgColor2 = 16777215;
            this.compact = false;
            this.hasTitleGradient = false;
            this.textColor = 9486550;
            this.hasFrame = false;
            this.autoScroll = true;
            break;
         case 2:
            this.hasBackground = false;
            this.compact = true;
            this.textColor = 65535;
            this.hasFrame = false;
            this.autoScroll = true;
            break;
         case 3:
            this.hasBackground = true;
            this.bgColor1 = 7787263;
            this.bgColor2 = 102621;
            this.compact = false;
            this.hasTitleGradient = true;
            this.titleColor1 = 13421823;
            this.titleColor2 = 10066431;
            this.textColor = 65535;
            this.hasFrame = false;
            this.autoScroll = true;
            break;
         case 4:
            this.hasBackground = true;
            this.bgColor1 = 7787263;
            this.bgColor2 = 102621;
            this.compact = true;
            this.hasTitleGradient = true;
            this.titleColor1 = 13421823;
            this.titleColor2 = 10066431;
            this.textColor = 65535;
            this.hasFrame = true;
            this.autoScroll = false;
            break;
         case 5:
            this.hasBackground = true;
            this.bgColor1 = 7787263;
            this.bgColor2 = 102621;
            this.compact = false;
            this.hasTitleGradient = true;
            this.textColor = 65535;
            this.hasFrame = true;
            this.autoScroll = false;
            break;
         case 6:
            this.hasBackground = false;
            this.compact = false;
            this.hasTitleGradient = true;
            this.titleColor1 = 13421823;
            this.titleColor2 = 10066431;
            this.textColor = 65535;
            this.hasFrame = false;
            this.autoScroll = false;
            break;
         case 7:
            this.hasBackground = false;
            this.compact = false;
            this.hasTitleGradient = true;
            this.titleColor1 = 13421823;
            this.titleColor2 = 10066431;
            this.textColor = 65535;
            this.hasFrame = true;
            this.autoScroll = false;
      }

      // The frame takes 4 pixels per side itself (the 8 removed in layout), so the inner spacing
      // shrinks to 1.
      if (this.hasFrame) {
         this.padding = this.margin = 1;
      } else {
         this.padding = this.margin = 4;
      }

      this.style = style;
   }

   public final int getStyle() {
      return this.style;
   }

   /**
    * A title exists when text or icon is given; the text is measured and moved into titleLines by
    * the next layout.
    */
   public final void setTitle(String title, Image titleIcon, int align) {
      this.hasTitle = title != null || titleIcon != null;
      this.title = title;
      this.titleIcon = titleIcon;
      this.titleAlign = align;
   }

   /**
    * Assets.titleVariant 1 to 5 replace the given sprite with a fixed one; 0 and any other value
    * keep the given sprite.
    */
   public final void setTitleSprite(String title, Sprite titleSprite, int align) {
      this.setTitle(title, (Image)null, align);
      this.hasTitle = this.hasTitle || titleSprite != null;
      switch (Assets.titleVariant) {
         case 0:
            this.titleSprite = titleSprite;
            break;
         case 1:
            this.titleSprite = new Sprite(65900);
            break;
         case 2:
            this.titleSprite = new Sprite(65899);
            break;
         case 3:
            this.titleSprite = new Sprite(65903);
            break;
         case 4:
            this.titleSprite = new Sprite(65902);
            break;
         case 5:
            this.titleSprite = new Sprite(65901);
            break;
         default:
            this.titleSprite = titleSprite;
      }

   }

   /**
    * Reusing a slot first runs clearItem, which releases its sprites, disposes a sub-menu and
    * moves focus away. Text is wrapped at the next layout.
    */
   public final void setItem(int index, int type, String text, Image[] images, int value) {
      if (this.itemTypes[index] != -1) {
         this.clearItem(index);
      }

      this.itemTypes[index] = type;
      this.itemValues[index] = value;
      this.itemImages[index] = images;
      this.itemTexts[index] = text;
   }

   /**
    * setItem leaves the images null, so this item draws its sprite alone.
    */
   public final void setItemSprite(int index, int type, String text, Sprite sprite, int value) {
      this.setItem(index, type, text, (Image[])null, value);
      this.itemSprites[index] = sprite;
   }

   /**
    * Makes a type-5 item that cycles through options, creating the option arrays on first use. The
    * option count is the longer of the text and image arrays, and the selection restarts at 0.
    */
   public final void setOptionItem(int index, String text, Image[] images, String[] optionTexts, Image[] optionImages, int value) {
      this.setItem(index, 5, text, images, value);
      if (this.selectedOption == null) {
         this.selectedOption = new int[this.itemCount];
         this.optionCounts = new int[this.itemCount];
      }

      this.selectedOption[index] = 0;
      this.optionCounts[index] = optionTexts != null ? optionTexts.length : 0;
      if (this.optionTexts == null) {
         this.optionTexts = new String[this.itemCount][];
      }

      this.optionTexts[index] = optionTexts;
      this.optionCounts[index] = Math.max(this.optionCounts[index], optionImages != null ? optionImages.length : 0);
      if (this.optionImages == null) {
         this.optionImages = new Image[this.itemCount][];
      }

      this.optionImages[index] = optionImages;
      if (this.optionSprites == null) {
         this.optionSprites = new Sprite[this.itemCount];
      }

   }

   /**
    * The option sprite's frames also count: a sprite with 4 frames and 2 texts gives 4 options.
    */
   public final void setSpriteOptionItem(int index, String text, Sprite sprite, String[] optionTexts, Sprite optionSprite, int value) {
      this.setOptionItem(index, text, (Image[])null, optionTexts, (Image[])null, value);
      this.optionCounts[index] = Math.max(this.optionCounts[index], optionSprite != null ? optionSprite.getFrameCountTotal() : 0);
      this.itemSprites[index] = sprite;
      this.optionSprites[index] = optionSprite;
   }

   /**
    * A null sub-menu leaves the slot empty.
    */
   public final void setSubMenu(int index, MenuView subMenu) {
      if (this.itemTypes[index] != -1) {
         this.clearItem(index);
      }

      if (subMenu != null) {
         this.itemTypes[index] = 7;
      } else {
         this.itemTypes[index] = -1;
      }

      this.subMenus[index] = subMenu;
   }

   /**
    * When the item held focus, focus moves to the next selectable item; if that search wraps round
    * to an earlier index, the previous selectable item is taken instead, so focus stays near the
    * removed row.
    */
   private void clearItem(int index) {
      if (this.itemTypes[index] != -1 && this.focusIndex == index) {
         this.focusIndex = this.nextSelectable(index);
         if (this.focusIndex < index) {
            this.focusIndex = this.prevSelectable(index);
         }
      }

      if (this.itemImages != null) {
         this.itemImages[index] = null;
      }

      if (this.optionImages != null) {
         this.optionImages[index] = null;
      }

      if (this.itemSprites != null && this.itemSprites[index] != null) {
         this.itemSprites[index].release();
         this.itemSprites[index] = null;
      }

      if (this.optionSprites != null && this.optionSprites[index] != null) {
         this.optionSprites[index].release();
         this.optionSprites[index] = null;
      }

      this.itemTexts[index] = null;
      this.itemTextLines[index] = null;
      this.itemTypes[index] = -1;
      if (this.optionTexts != null) {
         this.optionTexts[index] = null;
      }

      // Disposal recurses, so the sub-menu's own items and sprites are released too.
      if (this.subMenus != null && this.subMenus[index] != null) {
         this.subMenus[index].dispose();
         this.subMenus[index] = null;
      }

   }

   /**
    * A null argument keeps the current font for that role.
    */
   public final void setItemFonts(Font2 normal, Font2 focus, Font2 disabled) {
      if (normal != null) {
         this.font = normal;
         this.fontHeight = normal.getHeight();
      }

      if (focus != null) {
         this.itemFont = focus;
         this.itemFontHeight = focus.getHeight();
      }

      if (disabled != null) {
         this.defaultFont = disabled;
         this.defaultFontHeight = disabled.getHeight();
      }

   }

   /**
    * Runs a measuring layout at maxWidth with unbounded height, so texts are not consumed. A
    * list's width is twice the padding plus its widest item, and at least the title width when not
    * compact: padding 4 and a widest item of 100 give 108, and a frame adds 8. Layout 3 takes the
    * widest sub-menu plus the padding and, with two or more sub-menus, both side arrows.
    */
   public final int getPreferredWidth(int maxWidth) {
      this.layoutItems(maxWidth, Integer.MAX_VALUE, true);
      int base = 0;
      if (!this.compact) {
         base = Math.max(0, this.titleTextWidth + this.titleIconWidth);
      }

      int preferred;
      if (this.layoutType == 3) {
         if (this.hasFrame) {
            maxWidth -= 8;
         }

         int inset = (this.hasSubMenus ? leftArrowWidth + rightArrowWidth : 0) + (this.padding << 1);
         int subWidth = 0;

         for(int j = 0; j < this.itemCount; ++j) {
            MenuView sm = this.subMenus[j];
            if (sm != null) {
               subWidth = Math.max(subWidth, sm.getPreferredWidth(maxWidth - inset));
            }
         }

         preferred = Math.max(base, subWidth + inset);
      } else {
         int contentWidth = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            contentWidth = Math.max(contentWidth, this.itemLayout[(i << 2) + 2]);
         }

         preferred = Math.max(base, this.boundsWidth - (this.contentWidth - contentWidth));
      }

      if (this.hasFrame) {
         preferred += 8;
      }

      return preferred;
   }

   /**
    * Height after a measuring layout, capped at the visible height and adjusted to whole lines or
    * rows.
    */
   public final int getPreferredHeight(int maxWidth, int maxHeight) {
      this.layoutItems(maxWidth, maxHeight, true);
      int preferred;
      if (this.layoutType == 3) {
         if (this.hasFrame) {
            maxWidth -= 8;
            maxHeight -= 8;
         }

         int inset = (this.hasSubMenus ? leftArrowWidth + rightArrowWidth : 0) + (this.padding << 1);
         int titleHeight = this.titleHeight;
         int h = 0;

         for(int j = 0; j < this.itemCount; ++j) {
            MenuView sm = this.subMenus[j];
            if (sm != null) {
               h = Math.max(h, sm.getPreferredHeight(maxWidth - inset, maxHeight - titleHeight));
            }
         }

         preferred = h + titleHeight;
      } else {
         int h = Math.min(this.viewHeight, this.contentHeight);
         if (this.layoutType == 1) {
            boolean hasTextLines = false;
            int i = this.itemCount;
            while(--i >= 0) {
               hasTextLines = hasTextLines || this.itemTextLines[i] != null;
            }

            // Layout 1 rounds up to whole text lines: with itemFontHeight 11 the step is 12, and
            // 50 becomes 60.
            if (hasTextLines) {
               int lineHeight = this.itemFontHeight + 1;
               int rounded = h / lineHeight * lineHeight;
               if (rounded < h) {
                  rounded += lineHeight;
               }

               h = rounded;
            }
         } else if (this.layoutType == 0) {
            // Layout 0 rounds down to whole rows: 50 with rowHeight 20 becomes 40.
            int rowHeight = this.rowHeight;
            h = h / rowHeight * rowHeight;
         }

         // boundsHeight less viewHeight is the title and margins around the view, added back here.
         preferred = this.boundsHeight - (this.viewHeight - h);
      }

      if (this.hasFrame) {
         preferred += 8;
      }

      return preferred;
   }

   /**
    * Full layout: wraps and consumes item texts, fixes focus and scroll, and builds the shared
    * edge sprites. This or setAnchor must run before paint, tick or key handling.
    */
   public final void relayout(int maxWidth, int maxHeight) {
      this.layoutItems(maxWidth, maxHeight, false);
   }

   /**
    * Computes title metrics, each item's size and position into itemLayout, the content box,
    * viewHeight and contentHeight. measureOnly leaves title and item texts in place and skips
    * focus and sub-menu placement, so the preferred-size methods can run first. The sizes passed
    * in include the frame, so its 8 pixels come off first.
    */
   private void layoutItems(int maxWidth, int maxHeight, boolean measureOnly) {
      if (this.hasFrame) {
         maxWidth -= 8;
         maxHeight -= 8;
      }

      this.boundsWidth = maxWidth;
      this.boundsHeight = maxHeight;
      // Side arrows appear only when at least two sub-menus are set.
      if (this.layoutType == 3) {
         int subMenuCount = 0;

         for(int i = 0; i < this.subMenus.length; ++i) {
            subMenuCount += this.subMenus[i] != null ? 1 : 0;
         }

         this.hasSubMenus = subMenuCount > 1;
      }

      this.contentX = this.padding;
      this.contentWidth = maxWidth - (this.padding << 1);
      if (this.layoutType == 3 && this.hasSubMenus) {
         this.contentWidth -= leftArrowWidth + rightArrowWidth;
         this.contentX += leftArrowWidth;
      }

      if (this.hasTitle) {
         int iconWidth = 0;
         int iconHeight = 0;
         if (this.titleIcon != null) {
            iconWidth = this.titleIcon.getWidth() + 8;
            iconHeight = this.titleIcon.getHeight();
         }

         if (this.titleSprite != null) {
            iconWidth = this.titleSprite.getDelay() + 8;
            iconHeight = this.titleSprite.getRepeat();
         }

         this.titleIconWidth = iconWidth;
         // Font height 16 with no icon gives a title height of 12.
         this.titleHeight = Math.max(this.fontHeight, iconHeight) - 4;
         int usedWidth = iconWidth;
         // A compact title spans the whole area width instead of the menu width.
         int titleAreaWidth = this.compact ? this.areaWidth : this.boundsWidth;
         if (this.title != null) {
            this.titleLines = new String[]{this.title};
         }

         int textWidth = 0;
         boolean hasLines = false;
         if (this.titleLines != null) {
            for(int k = 0; k < this.titleLines.length; ++k) {
               textWidth = Math.max(textWidth, this.font.stringWidth(this.titleLines[k]));
            }

            hasLines = true;
            // A full layout consumes title, so later layouts keep these lines until setTitle runs
            // again.
            if (!measureOnly) {
               this.title = null;
            }
         }

         if (hasLines) {
            this.titleTextWidth = Math.min(textWidth, titleAreaWidth - usedWidth - 8) + 8;
            usedWidth += this.titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         // The text box is capped to the remaining width and padded by 8: 60-pixel text in a
         // 176-pixel area with no icon gives 68, and centering then offsets it by (176 - 68) >> 1
         // = 54.
         this.titleOffset = 0;
         if ((this.titleAlign & 1) != 0) {
            this.titleOffset = titleAreaWidth - usedWidth >> 1;
         } else if ((this.titleAlign & 4) != 0) {
            this.titleOffset = titleAreaWidth - usedWidth;
         }
      } else {
         this.titleHeight = 0;
      }

      int top;
      if (this.hasTitle) {
         top = this.titleHeight;
         if (this.compact) {
            top += this.margin;
         }
      } else {
         top = this.margin;
      }

      this.contentY = top;
      int areaBottom = this.areaY + this.areaHeight - this.reservedHeight;
      // Visible height without arrows, bounded by the menu's own bottom margin and by the area
      // bottom less reservedHeight.
      int plainViewHeight = Math.min(this.boundsHeight - this.contentY - this.margin, areaBottom - this.contentY);
      // Same bound with maxHeightA reserved above the view and maxHeightB below it.
      int arrowViewHeight = Math.min(this.boundsHeight - this.margin - maxHeightB, areaBottom) - this.contentY - maxHeightA;
      int maxIconWidth = 0;
      int maxIconHeight = 0;
      boolean hasOptions = false;
      // Layout 0 gives every row the same icon column and height: the widest and tallest of all
      // item images, sprite frames and option pictures, so texts line up.
      if (this.layoutType == 0) {
         for(int k = 0; k < this.itemCount; ++k) {
            Image[] images;
            if ((images = this.itemImages[k]) != null) {
               for(int l = 0; l < images.length; ++l) {
                  if (images[l] != null) {
                     maxIconWidth = Math.max(maxIconWidth, images[l].getWidth() + 8);
                     maxIconHeight = Math.max(maxIconHeight, images[l].getHeight() - 4);
                  }
               }
            }

            Sprite sprite;
            if ((sprite = this.itemSprites[k]) != null) {
               for(int l = 0; l < sprite.getFrameCountTotal(); ++l) {
                  sprite.setLoop(l, -2, true);
                  maxIconWidth = Math.max(maxIconWidth, sprite.getDelay() + 8);
                  maxIconHeight = Math.max(maxIconHeight, sprite.getRepeat() - 4);
               }
            }

            hasOptions = hasOptions || this.itemTypes[k] == 5;
            if (this.itemTypes[k] == 5) {
               Image[] oiImages;
               if ((oiImages = this.optionImages[k]) != null) {
                  for(int l = 0; l < oiImages.length; ++l) {
                     if (oiImages[l] != null) {
                        maxIconHeight = Math.max(maxIconHeight, oiImages[l].getHeight() - 4);
                     }
                  }
               }

               Sprite oiSprite;
               if ((oiSprite = this.optionSprites[k]) != null) {
                  for(int l = 0; l < oiSprite.getFrameCountTotal(); ++l) {
                     oiSprite.setLoop(l, -2, true);
                     maxIconHeight = Math.max(maxIconHeight, oiSprite.getRepeat() - 4);
                  }
               }
            }
         }
      }

      // These arrays are rebuilt on every layout; x offsets stay 0 (left) unless the alignment
      // pass sets them.
      this.itemLayout = new int[this.itemCount << 2];
      this.itemIconWidths = new int[this.itemCount];
      this.itemWidths = new int[this.itemCount];
      if (this.layoutType == 1) {
         this.itemLines = new int[this.itemCount];
      }

      if (hasOptions) {
         this.checkWidths = new int[this.itemCount];
         this.valueWidths = new int[this.itemCount];
      }

      // Layout 3 places every sub-menu in the same box under the title and lays each out at the
      // inner width; paint shows the focused one.
      if (this.layoutType == 3) {
         if (!measureOnly) {
            this.contentY = this.titleHeight;
            this.viewHeight = this.boundsHeight - this.titleHeight;
            int subX = 0;
            int subY = this.contentY;
            int subW = this.boundsWidth;
            int subH = this.viewHeight;
            if (this.hasFrame) {
               subX += 4;
               subY += 4;
            }

            for(int k = 0; k < this.itemCount; ++k) {
               MenuView sub = this.subMenus[k];
               if (sub != null) {
                  sub.areaX = subX;
                  sub.areaY = subY;
                  sub.areaWidth = subW;
                  sub.areaHeight = subH;
                  sub.reservedHeight = this.reservedHeight;
                  sub.layoutItems(this.contentWidth, subH, false);
               }
            }
         }
      } else {
         if (this.layoutType == 0) {
            // Row height is the largest of the icon height, each font height less 4 and the focus
            // sprite's getRepeat.
            this.rowHeight = Math.max(maxIconHeight, this.defaultFontHeight - 4);
            if (this.itemFonts != null) {
               for(int k = 0; k < this.itemCount; ++k) {
                  if (this.itemFonts[k] != null) {
                     this.rowHeight = Math.max(this.rowHeight, this.itemFonts[k].getHeight() - 4);
                  }
               }
            }

            if (this.layoutType == 0 && this.focusSprite != null) {
               this.rowHeight = Math.max(this.rowHeight, this.focusSprite.getRepeat());
            }
         }

         // Per item: icon width, option column (check picture plus widest option text), text
         // lines, then height; itemWidth accumulates the parts.
         for(int i = 0; i < this.itemCount; ++i) {
            Font2 rowFont = this.getItemFont(i);
            int rowFontHeight = rowFont.getHeight();
            int iconWidth = 0;
            int itemHeight = 0;
            if (this.layoutType == 0) {
               iconWidth = maxIconWidth;
               itemHeight = maxIconHeight;
            } else if (this.itemImages[i] != null) {
               iconWidth = this.itemImages[i][0].getWidth() + 8;
               itemHeight = this.itemImages[i][0].getHeight();
            } else if (this.itemSprites[i] != null) {
               iconWidth = this.itemSprites[i].getDelay() + 8;
               itemHeight = this.itemSprites[i].getRepeat();
            }

            this.itemIconWidths[i] = iconWidth;
            int itemWidth = 0;
            if (this.itemTypes[i] == 5) {
               int checkWidth = 0;
               Image[] images;
               if ((images = this.optionImages[i]) != null) {
                  for(int k = 0; k < images.length; ++k) {
                     if (images[k] != null) {
                        checkWidth = Math.max(checkWidth, images[k].getWidth() + 8);
                     }
                  }
               }

               Sprite oiSprite;
               if ((oiSprite = this.optionSprites[i]) != null) {
                  for(int k = 0; k < oiSprite.getFrameCountTotal(); ++k) {
                     oiSprite.setLoop(k, -2, true);
                     checkWidth = Math.max(checkWidth, oiSprite.getDelay() + 8);
                  }
               }

               this.checkWidths[i] = checkWidth;
               int valueWidth = 0;
               if (this.optionTexts[i] != null) {
                  for(int l = 0; l < this.optionTexts[i].length; ++l) {
                     String text;
                     if ((text = this.optionTexts[i][l]) != null) {
                        valueWidth = Math.max(valueWidth, rowFont.stringWidth(text));
                     }
                  }

                  // The 8-pixel gap is added only when the option has texts.
                  valueWidth += 8;
               }

               this.valueWidths[i] = valueWidth;
               itemWidth = checkWidth + valueWidth;
            }

            int wrapIconWidth = 0;
            int wrapIconLines = 0;
            if (this.layoutType == 1) {
               if (this.itemImages[i] != null) {
                  wrapIconWidth = this.itemImages[i][0].getWidth() + 8;
                  int height = this.itemImages[i][0].getHeight();
                  // Lines the icon covers, rounded up: a 30-pixel image with 12-pixel lines covers
                  // (29 / 12) + 1 = 3 lines, and wrapLines narrows those lines by wrapIconWidth.
                  wrapIconLines = (height - 1) / (this.itemFontHeight + 1) + 1;
               } else if (this.itemSprites[i] != null) {
                  wrapIconWidth = this.itemSprites[i].getDelay() + 8;
                  int height = this.itemSprites[i].getRepeat();
                  wrapIconLines = (height - 1) / (this.itemFontHeight + 1) + 1;
               }

               this.itemLines[i] = wrapIconLines;
            } else if (this.layoutType == 0) {
               itemWidth += iconWidth;
            }

            String[] lines = this.itemTextLines[i];
            String text;
            if ((text = this.itemTexts[i]) != null) {
               // Layout 0 never wraps; the whole text is one line, clipped and bounced at paint
               // time.
               if (this.layoutType == 0) {
                  lines = new String[]{text};
               } else {
                  // In this branch currentFont is always itemFont. The width left for text
                  // excludes the 8-pixel pad and any option column.
                  currentFont = this.layoutType == 0 ? rowFont : this.itemFont;
                  lines = wrapLines(text, this.contentWidth - 8 - itemWidth, wrapIconWidth, wrapIconLines);
               }
            }

            if (lines != null) {
               Font2 lineFont = this.itemFont;
               if (this.layoutType == 0) {
                  lineFont = rowFont;
               }

               int maxLineW = 0;

               for(int k = 0; k < lines.length; ++k) {
                  int lineW = lineFont.stringWidth(lines[k]);
                  if (k < wrapIconLines) {
                     lineW += wrapIconWidth;
                  }

                  maxLineW = Math.max(maxLineW, lineW);
               }

               // The text box clamps to what is left of the content width.
               int w = Math.min(maxLineW, this.contentWidth - itemWidth - 8);
               this.itemWidths[i] = w + 8;
               itemWidth += this.itemWidths[i];
               int textHeight;
               if (this.layoutType == 0) {
                  textHeight = rowFontHeight - 4;
               } else {
                  // Each wrapped line takes itemFontHeight plus 1 pixel of spacing.
                  textHeight = this.itemFontHeight * lines.length + 1 * lines.length;
               }

               itemHeight = Math.max(itemHeight, textHeight);
               if (!measureOnly) {
                  this.itemTexts[i] = null;
               }

               this.itemTextLines[i] = lines;
            } else if (this.itemImages[i] == null && this.itemSprites[i] == null) {
               itemHeight = 0;
            }

            if (this.layoutType == 1 && lines == null) {
               itemWidth += iconWidth;
            }

            // In a full layout option items stretch across the content width, so paintItem can pin
            // the option at the right edge.
            if (!measureOnly && this.itemTypes[i] == 5) {
               itemWidth = this.contentWidth;
            }

            // Every non-empty layout-0 row gets the shared rowHeight.
            if (this.layoutType == 0 && itemHeight > 0) {
               itemHeight = this.rowHeight;
            }

            this.itemLayout[(i << 2) + 2] = itemWidth;
            this.itemLayout[(i << 2) + 3] = itemHeight;
         }

         for(int i = 0; i < this.itemCount; ++i) {
            // A 60-wide item in a 100-wide content box gets x 20 when centered or 40 when
            // right-aligned.
            if ((this.align & 1) != 0) {
               this.itemLayout[i << 2] = this.contentWidth - this.itemLayout[(i << 2) + 2] >> 1;
            } else if ((this.align & 4) != 0) {
               this.itemLayout[i << 2] = this.contentWidth - this.itemLayout[(i << 2) + 2];
            }
         }

         // a second pass reserves room for the scroll arrows
         boolean withArrows = false;

         // At most two passes: the first without arrows, and a second when content overflows or,
         // with autoScroll, when the arrow view still holds three rows or lines. The second pass
         // always ends the loop.
         do {
            if (withArrows) {
               this.contentY = top + maxHeightA;
               this.viewHeight = arrowViewHeight;
               // Each arrow is centered horizontally and in the middle of its reserved strip.
               this.arrowX = this.boundsWidth >> 1;
               this.arrowUpY = this.contentY - maxHeightA + (maxHeightA >> 1);
               this.arrowDownY = this.contentY + this.viewHeight + (maxHeightB >> 1);
            } else {
               this.viewHeight = plainViewHeight;
            }

            if (this.layoutType == 1) {
               // Layout 1 widens the view by 2 pixels each side; a full layout then trims it to
               // whole lines and splits the leftover, so viewHeight 100 with 12-pixel lines keeps
               // 96 and moves contentY down 2.
               this.contentY -= 2;
               this.viewHeight -= -4;
               if (!measureOnly) {
                  boolean hasTextItem = false;
                  int k = this.itemCount;
                  while(--k >= 0) {
                     hasTextItem = hasTextItem || this.itemTextLines[k] != null;
                  }

                  if (hasTextItem) {
                     int lineHeight = this.itemFontHeight + 1;
                     this.contentY += this.viewHeight % lineHeight >> 1;
                     this.viewHeight = this.viewHeight / lineHeight * lineHeight;
                  }
               }
            }

            int rowY = 0;

            for(int k = 0; k < this.itemCount; ++k) {
               this.itemLayout[(k << 2) + 1] = rowY;
               rowY += this.itemLayout[(k << 2) + 3];
               // In layout 1 each item starts on a line boundary: 30 rounds up to 36 with 12-pixel
               // lines.
               if (this.layoutType == 1 && rowY != 0) {
                  rowY = ((rowY - 1) / (this.itemFontHeight + 1) + 1) * (this.itemFontHeight + 1);
               }
            }

            // With no items contentHeight keeps its previous value.
            if (this.itemCount > 0) {
               this.contentHeight = this.itemLayout[(this.itemCount - 1 << 2) + 1] + this.itemLayout[(this.itemCount - 1 << 2) + 3];
            }

            if (withArrows) {
               withArrows = false;
            } else if (this.contentHeight > this.viewHeight) {
               withArrows = true;
            } else if (this.autoScroll) {
               if (this.layoutType == 0 && arrowViewHeight / this.rowHeight >= 3) {
                  withArrows = true;
               } else if (this.layoutType == 1 && arrowViewHeight / (this.itemFontHeight + 1) >= 3) {
                  withArrows = true;
               }
            }
         } while(withArrows);
      }

      if (!measureOnly) {
         if (this.layoutType == 0) {
            // When scrolling, leftover pixels are split above and below the whole rows: viewHeight
            // 110 and rowHeight 20 give 5 rows and move contentY down 5.
            this.pageRows = this.viewHeight / this.rowHeight;
            if (this.viewHeight < this.contentHeight) {
               this.contentY += this.viewHeight - this.pageRows * this.rowHeight >> 1;
            }
         }

         if (this.focusIndex == -1) {
            this.focusIndex = 0;
         }

         // The focus is moved back to a selectable item and then forward again. This lands on the
         // nearest selectable item at or after focusIndex. If none exists it is -1.
         this.focusIndex = this.prevSelectable(this.focusIndex);
         if (this.focusIndex != -1) {
            this.focusIndex = this.nextSelectable(this.focusIndex);
         }

         // Scroll restarts at the top, then focusItem brings the focused row into view.
         this.scrollOffset = 0;
         if (this.focusIndex != -1) {
            this.focusItem(this.focusIndex);
         }

         // The edge sprites are built once and shared by every instance.
         if (frames == null) {
            frames = new Sprite[separatorFrames.length];

            for(int i = 0; i < frames.length; ++i) {
               frames[i] = new Sprite(separatorFrames[i]);
            }
         }

      }
   }

   /**
    * Runs a full layout at the given size, then stores the screen position paint uses.
    */
   public final void setAnchor(int anchorX, int anchorY, int width, int height) {
      this.anchorX = this.anchorY = 0;
      this.layoutItems(width, height, false);
      this.anchorX = anchorX;
      this.anchorY = anchorY;
   }

   /**
    * Call when the menu is shown: restores soft keys for the focused item, stops scrolling,
    * rewinds the arrow sprites and holds the title still for 2000 ms before it bounces.
    */
   public final void reset() {
      this.resetFocus();
      this.scrollDirection = 0;
      this.titleTick = 2000;
      this.titlePos = 0;
      this.animTick = 0;
      upSprite.setLoop(0, -1, true);
      downSprite.setLoop(0, -1, true);
      if (leftArrow != null) {
         rightArrow.setLoop(0, -1, true);
         leftArrow.setLoop(0, -1, true);
      }

   }

   /**
    * Advances scroll, text bounce, sprite animations and arrow frames by deltaTime milliseconds,
    * then returns the waiting event once and clears it, or null. Layout 3 returns its focused
    * sub-menu's result instead.
    */
   public final int[] tick(int deltaTime) {
      this.animTick += deltaTime;
      this.animTick &= 268435455;
      if (this.scrollDirection != 0 && this.contentHeight > this.viewHeight) {
         this.scrollTime += deltaTime;
         // Scrolls one text line per 300 ms: with 12-pixel lines, 50 ms give 50 * 12 / 300 = 2
         // pixels and use up the 50 ms; any remainder carries over.
         int step = this.scrollTime * (this.itemFontHeight + 1) / 300;
         this.scrollTime -= step * 300 / (this.itemFontHeight + 1);
         if (this.scrollDirection == 2) {
            this.scrollOffset -= step;
         } else if (this.scrollDirection == 1) {
            this.scrollOffset += step;
         }

         // A release that came before any scroll (phase 2) still gets this one step, then
         // scrolling stops.
         if (this.scrollPhase == 2) {
            this.scrollDirection = 0;
         } else {
            this.scrollPhase = 1;
         }

         // Kept within 0 to contentHeight - viewHeight.
         this.scrollOffset = Math.max(this.scrollOffset, 0);
         this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
      }

      if (this.hasTitle) {
         if (this.titleSprite != null) {
            this.titleSprite.advance(deltaTime);
         }

         String[] lines = null;
         if (this.titleLines != null) {
            lines = this.titleLines;
         }

         // The title's bounce state is swapped through the shared bounce fields because
         // updateBounce works on those.
         if (lines != null) {
            this.bounceTick = this.titleTick;
            this.bouncePos = this.titlePos;
            this.bounceDir = this.titleDir;
            this.updateBounce(deltaTime, this.font.stringWidth(lines[0]), this.titleTextWidth - 8);
            this.titlePos = this.bouncePos;
            this.titleDir = this.bounceDir;
            this.titleTick = this.bounceTick;
         }
      }

      for(int i = 0; i < this.itemCount; ++i) {
         if (this.itemSprites[i] != null) {
            this.itemSprites[i].advance(deltaTime);
         }

         if (this.optionSprites != null && this.optionSprites[i] != null) {
            this.optionSprites[i].advance(deltaTime);
         }

         // Only the focused item's first text line bounces; other items stay at their start.
         if (i == this.focusIndex && this.itemTextLines[i] != null) {
            this.bounceTick = this.focusBounce;
            String[] lines;
            if ((lines = this.itemTextLines[i]) != null) {
               this.bouncePos = this.focusScroll;
               this.bounceDir = this.focusScrollSaved;
               this.updateBounce(deltaTime, this.getItemFont(i).stringWidth(lines[0]), this.itemWidths[i] - 8);
               this.focusScroll = this.bouncePos;
               this.focusScrollSaved = this.bounceDir;
            }

            this.focusBounce = this.bounceTick;
         }
      }

      // The shared arrow sprites advance only in the outermost menu.
      if (!nestedUpdate) {
         upSprite.advance(deltaTime);
         downSprite.advance(deltaTime);
      }

      // Layout 1 shows frame 2 on the arrow in the active direction and frame 0 otherwise; layout
      // 0 rewinds an arrow to frame 0 once its triggered animation finishes.
      if (this.layoutType == 1) {
         int frame;
         if ((frame = this.scrollDirection == 2 ? 2 : 0) != upSprite.getFrameIndex()) {
            upSprite.setLoop(frame, -1, true);
         }

         if ((frame = this.scrollDirection == 1 ? 2 : 0) != downSprite.getFrameIndex()) {
            downSprite.setLoop(frame, -1, true);
         }
      } else {
         if (upSprite.isFinished()) {
            upSprite.setLoop(0, -1, true);
         }

         if (downSprite.isFinished()) {
            downSprite.setLoop(0, -1, true);
         }
      }

      if (this.layoutType == 3 && this.hasSubMenus && leftArrow != null) {
         if (!nestedUpdate) {
            leftArrow.advance(deltaTime);
            rightArrow.advance(deltaTime);
         }

         if (leftArrow.isFinished()) {
            leftArrow.setLoop(0, -1, true);
         }

         if (rightArrow.isFinished()) {
            rightArrow.setLoop(0, -1, true);
         }
      }

      // The focused sub-menu ticks with nestedUpdate set, and its result becomes this menu's
      // result.
      if (this.layoutType == 3 && this.focusIndex != -1) {
         MenuView subMenu = this.subMenus[this.focusIndex];
         nestedUpdate = true;
         int[] subMenuResult = subMenu.tick(deltaTime);
         nestedUpdate = false;
         return subMenuResult;
      } else if (this.hasPendingEvent) {
         this.hasPendingEvent = false;
         return this.pendingEvent;
      } else {
         return null;
      }
   }

   /**
    * True when content overflows and more lies above, or while upSprite reports frame index 1, the
    * frame handleKey starts when focus moves up.
    */
   private boolean canScrollUp() {
      boolean b = false;
      if (this.contentHeight > this.viewHeight) {
         b = this.scrollOffset > 0 || upSprite.getFrameIndex() == 1;
      }

      return b;
   }

   /**
    * True when content overflows and more lies below, or while downSprite reports frame index 1.
    */
   private boolean canScrollDown() {
      boolean b = false;
      if (this.contentHeight > this.viewHeight) {
         b = this.scrollOffset + this.viewHeight < this.contentHeight || downSprite.getFrameIndex() == 1;
      }

      return b;
   }

   /**
    * Paints at (offX, offY): title gradient, background, optional frame, title, the items for the
    * layout, then scroll arrows. Items are clipped to the content box; the caller's clip is
    * restored at the end.
    */
   public final void paintAt(Graphics g, int offX, int offY) {
      GameMidlet.frameSkipped = true;
      if (this.hasFrame) {
         offX += 4;
         offY += 4;
      }

      int prevClipX = g.getClipX();
      int prevClipY = g.getClipY();
      int prevClipW = g.getClipWidth();
      int prevClipH = g.getClipHeight();
      int titleGradientX = 0;
      int titleGradientY = 0;
      int titleGradientW = 0;
      int titleGradientH = 0;
      int bgX = offX;
      int bgY = offY;
      int bgW = this.boundsWidth;
      int bgH = this.boundsHeight;
      if (this.hasTitle) {
         if (this.compact) {
            titleGradientX = this.areaX;
            titleGradientY = this.areaY;
            titleGradientW = this.areaWidth;
         } else {
            titleGradientX = offX;
            titleGradientY = offY;
            titleGradientW = this.boundsWidth;
         }

         titleGradientH = this.titleHeight;
      }

      if (this.hasTitle && this.hasTitleGradient) {
         if (this.clipIfVisible(titleGradientX, titleGradientY, titleGradientW, titleGradientH, g)) {
            fillGradient(g, titleGradientX, titleGradientY, titleGradientW, titleGradientH, this.titleColor1, this.titleColor2, 2);
         }

         // The background starts below a gradient title.
         bgY += titleGradientH;
         bgH -= titleGradientH;
      }

      if (this.hasBackground && this.clipIfVisible(bgX, bgY, bgW, bgH, g)) {
         fillGradient(g, bgX, bgY, bgW, bgH, this.bgColor1, this.bgColor2, 1);
      }

      // The frame sits 4 pixels outside the background, around the title as well unless compact,
      // as four nested one-pixel rectangles.
      if (this.hasFrame) {
         if (!this.compact && this.hasTitleGradient) {
            bgY -= titleGradientH;
            bgH += titleGradientH;
         }

         bgX -= 4;
         bgY -= 4;
         bgW += 8;
         bgH += 8;
         int frameClipX = g.getClipX();
         int frameClipY = g.getClipY();
         int frameClipW = g.getClipWidth();
         int frameClipH = g.getClipHeight();
         g.setClip(bgX, bgY, bgW, bgH);
         g.setColor(255);
         g.drawRect(bgX, bgY, bgW - 1, bgH - 1);
         g.drawRect(bgX + 1, bgY + 1, bgW - 3, bgH - 3);
         g.drawRect(bgX + 3, bgY + 3, bgW - 7, bgH - 7);
         g.setColor(this.bgColor1);
         g.drawRect(bgX + 2, bgY + 2, bgW - 5, bgH - 5);
         g.setClip(frameClipX, frameClipY, frameClipW, frameClipH);
      }

      int clipTop = offY;
      if (this.hasTitle) {
         int titleX = titleGradientX + this.titleOffset;
         if (this.clipIfVisible(titleX, titleGradientY, titleGradientW, this.titleHeight, g)) {
            this.paintItemImage(g, -2, titleX, titleGradientY, this.titleIconWidth, titleGradientH);
            // For any Assets.lastMenuType other than 0 a header band is painted across the top of
            // the screen, sized from the medium font: with font height h the band fills rows 0 to
            // h-1, with one-pixel lines on rows 0, 1, h-1 and h. Assets.titleImage is drawn over
            // it before the title text.
            if (Assets.lastMenuType != 0) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.setColor(2536446);
               fillGradient(g, 0, 0, screenWidth, 1 * (Assets.mediumFont.getHeight() + 2) + 4 - 6, 7787263, 102621, 3);
               g.setColor(153735);
               g.fillRect(0, 0, screenWidth, 1);
               g.fillRect(0, 2 + 1 * (Assets.mediumFont.getHeight() + 2) + 2 - 6, screenWidth, 1);
               g.setColor(2547198);
               g.fillRect(0, 1, screenWidth, 1);
               g.fillRect(0, 2 + 1 * (Assets.mediumFont.getHeight() + 2) + 2 - 1 - 6, screenWidth, 1);
               if (Assets.titleImage != null) {
                  Assets.titleImage.draw(g, -8, 0);
               }
            }

            this.paintItemText(g, -2, titleX + this.titleIconWidth, titleGradientY, this.titleTextWidth, titleGradientH);
         }

         clipTop += this.titleHeight;
      }

      // Clips to the area under the title.
      g.setClip(offX, clipTop, this.boundsWidth, this.boundsHeight - this.titleHeight);
      // A list shorter than its view moves down by half the gap with align bit 2, or the whole gap
      // with bit 8.
      if (this.contentHeight < this.viewHeight && this.layoutType != 3) {
         if ((this.align & 2) != 0) {
            offY += this.viewHeight - this.contentHeight >> 1;
         } else if ((this.align & 8) != 0) {
            offY += this.viewHeight - this.contentHeight;
         }
      }

      if (this.layoutType == 0) {
         for(int i = 0; i < this.itemCount; ++i) {
            int rowX = offX + this.contentX + this.itemLayout[i << 2];
            int rowTop = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
            int itemWidth = this.itemLayout[(i << 2) + 2];
            int rowHeight = this.itemLayout[(i << 2) + 3];
            // Layout 0 draws only rows that fit entirely inside the view.
            if (rowTop >= 0 && rowTop + rowHeight <= this.viewHeight) {
               int rowY = rowTop + (offY + this.contentY);
               if (this.clipIfVisible(offX + this.contentX, offY + this.contentY, this.contentWidth, this.viewHeight, g)) {
                  this.paintItem(g, i, rowX, rowY, itemWidth, rowHeight, offX);
               }
            }
         }
      } else if (this.layoutType == 1) {
         for(int i = 0; i < this.itemCount; ++i) {
            int rowX = this.contentX + this.itemLayout[i << 2];
            int rowTop = this.contentY + this.itemLayout[(i << 2) + 1] - this.scrollOffset;
            int itemWidth = this.itemLayout[(i << 2) + 2];
            int rowHeight = this.itemLayout[(i << 2) + 3];
            // Layout 1 draws each item that overlaps the view; paintItemText then skips lines
            // outside the clip.
            if (rowTop + rowHeight >= this.contentY && rowTop < this.contentY + this.viewHeight && this.clipIfVisible(offX + this.contentX, offY + this.contentY, this.contentWidth, this.viewHeight, g)) {
               this.paintItem(g, i, offX + rowX, offY + rowTop, itemWidth, rowHeight, offX);
            }
         }
      } else if (this.layoutType == 3) {
         if (this.focusIndex != -1) {
            MenuView subMenu = this.subMenus[this.focusIndex];
            g.setClip(offX + this.contentX, offY + this.contentY, this.contentWidth, this.viewHeight);
            subMenu.paintAt(g, offX + this.contentX, offY + this.contentY);
         }

         if (this.hasSubMenus) {
            // The side arrows sit in the strips beside the content, centered vertically.
            g.setClip(offX + this.contentX - leftArrowWidth, offY + this.contentY, this.contentWidth + leftArrowWidth + rightArrowWidth, this.viewHeight);
            int leftCenterX = offX + this.contentX - leftArrowWidth + (leftArrowWidth >> 1);
            int rightCenterX = offX + this.contentX + this.contentWidth + rightArrowWidth - leftArrowWidth + (leftArrowWidth >> 1);
            int arrowY = offY + this.contentY + (this.viewHeight >> 1);
            int leftArrowX = leftCenterX - (leftArrow.getDelay() >> 1);
            int leftArrowY = arrowY - (leftArrow.getRepeat() >> 1);
            leftArrow.draw(g, leftArrowX + leftArrow.getWidth(), leftArrowY + leftArrow.getHeight());
            int rightArrowX = rightCenterX - (rightArrow.getDelay() >> 1);
            int rightArrowY = arrowY - (rightArrow.getRepeat() >> 1);
            rightArrow.draw(g, rightArrowX + rightArrow.getWidth(), rightArrowY + rightArrow.getHeight());
         }
      }

      // Arrows use the caller's clip, so they may be drawn outside the content box.
      if (this.canScrollUp()) {
         int centerX = offX + this.arrowX;
         int centerY = offY + this.arrowUpY;
         int spriteX = centerX - (upSprite.getDelay() >> 1);
         int spriteY = centerY - (upSprite.getRepeat() >> 1);
         g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
         upSprite.draw(g, spriteX + upSprite.getWidth(), spriteY + upSprite.getHeight());
      }

      if (this.canScrollDown()) {
         int centerX = offX + this.arrowX;
         int centerY = offY + this.arrowDownY;
         int spriteX = centerX - (downSprite.getDelay() >> 1);
         int spriteY = centerY - (downSprite.getRepeat() >> 1);
         g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
         downSprite.draw(g, spriteX + downSprite.getWidth(), spriteY + downSprite.getHeight());
      }

      g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
   }

   public final void paint(Graphics g) {
      this.paintAt(g, this.anchorX, this.anchorY);
   }

   /**
    * eventType 0 is a press, 1 a release, and 3 compares keyCode with the soft-key bindings.
    * Layout 3 handles actions 52 and 54 by switching sub-menus, then passes the event to the
    * focused sub-menu. Other layouts turn input into at most one pending event and make none while
    * one is waiting.
    */
   public final void handleKey(int keyCode, int eventType) {
      if (this.layoutType == 3) {
         if (this.hasSubMenus && eventType == 0) {
            int action;
            if ((action = GameScreen.mapGameAction(keyCode)) == 52) {
               int prev;
               if ((prev = this.prevSelectable(this.focusIndex)) != -1) {
                  this.focusItem(prev);
                  this.resetFocus();
               }

               leftArrow.setLoop(1, 1, true);
            } else if (action == 54) {
               int next;
               if ((next = this.nextSelectable(this.focusIndex)) != -1) {
                  this.focusItem(next);
                  this.resetFocus();
               }

               rightArrow.setLoop(1, 1, true);
            }
         }

         if (this.focusIndex != -1) {
            MenuView subMenu = this.subMenus[this.focusIndex];
            subMenu.handleKey(keyCode, eventType);
            return;
         }
      }

      int event = -1;
      if (!this.hasPendingEvent) {
         switch (eventType) {
            case 0:
               int key = GameScreen.mapGameAction(keyCode);
               // keyCode 48 with Assets.unlockEnabled and unlockMode 1 sets keyDownOk, which
               // paintItemImage reads.
               if (Assets.unlockEnabled && Assets.unlockMode == 1 && keyCode == 48) {
                  this.keyDownOk = true;
               }

               // On a focused option item not in state 1, actions 52 and 54 step the selection and
               // wrap: with 3 options, 0 - 1 becomes (-1 + 3) % 3 = 2. An event is raised only
               // when the value changed.
               if (this.layoutType == 0 && this.focusIndex != -1 && this.itemTypes[this.focusIndex] == 5 && this.itemStates[this.focusIndex] != 1) {
                  int previous = this.selectedOption[this.focusIndex];
                  if (key == 52) {
                     this.selectedOption[this.focusIndex]--;
                  } else if (key == 54) {
                     this.selectedOption[this.focusIndex]++;
                  }

                  this.selectedOption[this.focusIndex] = (this.selectedOption[this.focusIndex] + this.optionCounts[this.focusIndex]) % this.optionCounts[this.focusIndex];
                  if (this.selectedOption[this.focusIndex] != previous) {
                     event = 1;
                  }
               }

               // Action 53 chooses the focused item in layout 0, advancing an option item by one;
               // in other layouts it acts as soft key 0 by sending that key's action as keyCode.
               if (key == 53) {
                  if (this.layoutType == 0) {
                     if (this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1) {
                        if (this.itemTypes[this.focusIndex] == 0) {
                           event = 1;
                        } else if (this.itemTypes[this.focusIndex] == 5) {
                           this.selectedOption[this.focusIndex] = (this.selectedOption[this.focusIndex] + 1) % this.optionCounts[this.focusIndex];
                           event = 1;
                        }
                     }
                  } else if (this.softKeys[0] != -1) {
                     event = 0;
                     keyCode = this.softKeys[0];
                  }
               } else if (key == 50) {
                  // Focus moves with wraparound; the arrow animation starts only if the list can
                  // scroll that way.
                  if (this.layoutType == 0) {
                     int prev;
                     if ((prev = this.prevSelectable(this.focusIndex)) != -1) {
                        this.focusItem(prev);
                        if (this.canScrollUp()) {
                           upSprite.setLoop(1, 1, true);
                        }

                        this.resetFocus();
                     }
                  } else if (this.layoutType == 1) {
                     // Layout 1 starts continuous scrolling that tick carries out.
                     this.scrollDirection = 2;
                     this.scrollPhase = 0;
                  }
               } else if (key == 56) {
                  if (this.layoutType == 0) {
                     int next;
                     if ((next = this.nextSelectable(this.focusIndex)) != -1) {
                        this.focusItem(next);
                        if (this.canScrollDown()) {
                           downSprite.setLoop(1, 1, true);
                        }

                        this.resetFocus();
                     }
                  } else if (this.layoutType == 1) {
                     this.scrollDirection = 1;
                     this.scrollPhase = 0;
                  }
               }
               break;
            case 1:
               // Release stops scrolling if tick has already scrolled; otherwise phase 2 lets the
               // next tick take one step first.
               if (this.scrollPhase == 1) {
                  this.scrollDirection = 0;
               } else {
                  this.scrollPhase = 2;
               }
               break;
            case 3:
               // Soft key 1 raises a key event and soft key 0 chooses the focused item; when both
               // match, the item event wins.
               if (this.layoutType == 0) {
                  if (keyCode == this.softKeys[1]) {
                     event = 0;
                  }

                  if (this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1 && keyCode == this.softKeys[0]) {
                     if (this.itemTypes[this.focusIndex] == 5) {
                        this.selectedOption[this.focusIndex] = (this.selectedOption[this.focusIndex] + 1) % this.optionCounts[this.focusIndex];
                     }

                     event = 1;
                  }
               } else {
                  // Any eventType 3 in other layouts becomes a key event.
                  event = 0;
               }
         }
      }

      // Event 1 carries the focused item's value, event 0 the key code.
      if (event != -1) {
         this.hasPendingEvent = true;
         this.pendingEvent[0] = event;
         if (event == 1) {
            this.pendingEvent[1] = this.itemValues[this.focusIndex];
         } else {
            this.pendingEvent[1] = keyCode;
         }
      }

   }

   /**
    * Focuses the first selectable item at or after index, wrapping, and scrolls by whole rows to
    * keep it near the middle of the page within the content. With rowHeight 20, pageRows 5, 10
    * rows of content, scrollOffset 0 and the item at y 140 (row 7): max(0, 7 - 2) = 5, min(5, 7 -
    * 2) = 5, then limited to 10 - 5 = 5, so scrollOffset becomes 100 and rows 5 to 9 show. With an
    * even page the old row is kept when it is one of the two nearest centered positions.
    */
   public final void focusItem(int index) {
      this.focusIndex = this.nextSelectable(index - 1);
      if (this.focusIndex != -1) {
         this.focusBounce = this.focusScroll = this.focusScrollSaved = 0;
         if (this.contentHeight > this.viewHeight) {
            int oldRow = this.scrollOffset / this.rowHeight;
            int contentRows = this.contentHeight / this.rowHeight;
            int focusRow = this.itemLayout[(index << 2) + 1] / this.rowHeight;
            int newRow = Math.max(oldRow, focusRow - (this.pageRows >> 1));
            newRow = Math.min(newRow, focusRow - (this.pageRows - 1 >> 1));
            newRow = Math.max(newRow, 0);
            newRow = Math.min(newRow, contentRows - this.pageRows);
            this.scrollOffset = newRow * this.rowHeight;
         } else {
            this.scrollOffset = 0;
         }

         this.focusScrollSaved = this.focusScroll = 0;
      }
   }

   public final int getFocusIndex() {
      return this.focusIndex;
   }

   /**
    * State 1 blocks choosing the item; any non-zero state draws image state 2.
    */
   public final void setItemState(int index, int state) {
      this.itemStates[index] = state;
   }

   /**
    * The value must be below the item's option count, since paint indexes the option arrays with
    * it.
    */
   public final void setOptionValue(int index, int value) {
      this.selectedOption[index] = value;
   }

   public final int getOptionValue(int index) {
      return this.selectedOption[index];
   }

   /**
    * Fills bands of step pixels, each color interpolated per channel from fromColor on the top row
    * to toColor on the last; the final band is shortened to fit. Red from 0 to 100 over height 11
    * with step 2 gives the band at offset 10 the value 10 * 100 / 10 = 100, 1 pixel tall. Equal
    * colors give one solid fill.
    */
   public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
      if (fromColor != toColor) {
         int red = fromColor >> 16 & 0xff;
         int green = fromColor >> 8 & 0xff;
         int blue = fromColor & 0xff;
         int redDelta = (toColor >> 16 & 0xff) - red;
         int greenDelta = (toColor >> 8 & 0xff) - green;
         int blueDelta = (toColor & 0xff) - blue;

         for(int offset = 0; offset < height; offset += step) {
            if (offset + step > height) {
               step = height - offset;
            }

            g.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
            g.fillRect(x, y + offset, width, step);
         }
      } else {
         g.setColor(fromColor);
         g.fillRect(x, y, width, height);
      }
   }

   /**
    * Draws a filled box edged with the shared frames sprites: frames[0] and frames[4] tiled along
    * the top and bottom, frames[6] and frames[2] down the left and right, frames[7], [1], [3] and
    * [5] at the corners, then Assets.titleImage at the top-left corner. The box is first inset by
    * the edge sprites' sizes, frames must already exist (a full layout builds them), and the clip
    * ends as the whole screen.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      int screenWidth = GameScreen.getCanvasWidth();
      int screenHeight = GameScreen.getCanvasHeight();
      x += frames[2].getDelay();
      y += frames[0].getRepeat();
      width -= frames[2].getDelay() << 1;
      height -= frames[0].getRepeat() << 1;
      g.setColor(2536446);
      g.fillRect(x, y, width, height);
      g.setClip(x, 0, width, screenHeight);

      for(int i = x; i < x + width; i += frames[0].getDelay()) {
         frames[0].draw(g, i, y);
         frames[4].draw(g, i, y + height);
      }

      g.setClip(0, y, screenWidth, height);

      for(int i = y; i < y + height; i += frames[2].getRepeat()) {
         frames[2].draw(g, x + width, i);
         frames[6].draw(g, x, i);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      frames[1].draw(g, x + width, y);
      frames[3].draw(g, x + width, y + height);
      frames[5].draw(g, x, y + height);
      frames[7].draw(g, x, y);
      Assets.titleImage.draw(g, x - frames[7].getDelay(), y - frames[7].getRepeat());
   }

   /**
    * Draws a highlight behind the focused layout-0 row, then, unless blinking hides the item, its
    * icon, its text and, for option items, the selected option picture and text at the right edge,
    * or the left edge with align bit 4.
    */
   private void paintItem(Graphics g, int index, int x, int y, int width, int height, int offX) {
      int textWidth = this.itemWidths[index];
      int iconWidth = this.itemIconWidths[index];
      if (this.layoutType == 1 && textWidth > 0) {
         iconWidth = 0;
      } else if (this.layoutType == 0 && index == this.focusIndex) {
         if (this.focusSprite == null) {
            g.setColor(this.textColor);
            g.fillRect(offX + this.contentX, y, this.contentWidth, height);
         } else {
            // restart is called with 1, 0 and 2 before drawing the tiled middle inside a narrowed
            // clip, the left end and the right end.
            this.focusSprite.restart(1);
            Frame sf = this.focusSprite.getFrameRect(0);
            int step = sf.width;
            int minX = this.contentX + this.focusSprite.getFrameWidth(0);
            int maxX = this.contentX + this.focusSprite.getFrameWidth(0) + this.contentWidth - (this.focusSprite.getFrameWidth(0) << 1);
            g.setClip(offX + this.contentX + this.focusSprite.getFrameWidth(0), 0, this.contentWidth - (this.focusSprite.getFrameWidth(0) << 1), GameScreen.getCanvasHeight());

            for(int i = minX; i < maxX; i += step) {
               this.focusSprite.draw(g, offX + i, y + (this.focusSprite.getRepeat() >> 1));
            }

            g.setClip(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
            this.focusSprite.restart(0);
            this.focusSprite.draw(g, offX + this.contentX, y + (this.focusSprite.getRepeat() >> 1));
            this.focusSprite.restart(2);
            this.focusSprite.draw(g, offX + this.contentX + this.contentWidth, y + (this.focusSprite.getRepeat() >> 1));
         }
      }

      // items with frame durations blink: odd phases are hidden
      boolean hidden = false;
      int[] frameDurations;
      if (this.frameDurations != null && (frameDurations = this.frameDurations[index]) != null) {
         int totalDuration = 0;

         for(int i = 0; i < frameDurations.length; ++i) {
            totalDuration += frameDurations[i];
         }

         // Durations {500, 250} give a 750 ms cycle; animTick % 750 below 500 falls in phase 0 and
         // draws, the rest hides.
         int elapsed = this.animTick % totalDuration;
         int acc = 0;

         for(int i = 0; i < frameDurations.length; ++i) {
            acc += frameDurations[i];
            if (elapsed < acc) {
               hidden = (i & 1) == 1;
               break;
            }
         }
      }

      if (!hidden) {
         int imageX = x;
         int textX = x + iconWidth;
         // Align bit 4 mirrors the row: layout 0 puts the text then the icon against the right
         // edge, layout 1 puts the icon at the right and the text at x.
         if ((this.align & 4) != 0) {
            if (this.layoutType == 0) {
               textX = x + width - textWidth - iconWidth;
               imageX = textX + textWidth;
            } else {
               textX = x;
               imageX = x + width - this.itemIconWidths[index];
            }
         }

         this.paintItemImage(g, index, imageX, y, this.itemIconWidths[index], height);
         this.paintItemText(g, index, textX, y, textWidth, height);
         if (this.itemTypes[index] == 5) {
            int valueWidth = this.valueWidths[index];
            int checkWidth = this.checkWidths[index];
            int optionX = x + width - valueWidth - checkWidth;
            if ((this.align & 4) != 0) {
               optionX = x;
            }

            int selected = this.selectedOption[index];
            if (this.optionImages[index] != null) {
               Image optionImage;
               if ((optionImage = this.optionImages[index][selected]) != null) {
                  // Anchor 3 is HCENTER | VCENTER, so the picture is centered in the check column.
                  g.drawImage(optionImage, optionX + (checkWidth >> 1), y + (height >> 1), 3);
               }
            } else if (this.optionSprites[index] != null) {
               Sprite optionSprite = this.optionSprites[index];
               if (selected != optionSprite.getFrameIndex()) {
                  optionSprite.setLoop(selected, -2, true);
               }

               optionSprite.draw(g, optionX + optionSprite.getWidth() + (checkWidth - optionSprite.getDelay() >> 1), y + optionSprite.getHeight() + (height - optionSprite.getRepeat() >> 1));
            }

            if (this.optionTexts[index] != null) {
               Font2 opFont;
               int optHeight = (opFont = this.getItemFont(index)).getHeight();
               String text;
               if ((text = this.optionTexts[index][selected]) != null) {
                  opFont.drawString(g, text, optionX + checkWidth + 4, y + (height - optHeight >> 1), 20);
               }
            }
         }

      }
   }

   /**
    * Index -2 is the title, drawn with the clip opened to the whole canvas and restored
    * afterwards. Item images are picked by state: 0 normal, 1 focused, 2 non-zero state, 3 an
    * option item showing option 0; image arrays need an entry for each state used, and sprites get
    * setLoop with that state.
    */
   private void paintItemImage(Graphics g, int index, int x, int y, int width, int height) {
      boolean isTitle = index == -2;
      int prevClipX = 0;
      int prevClipY = 0;
      int prevClipW = 0;
      int prevClipH = 0;
      if (isTitle) {
         prevClipX = g.getClipX();
         prevClipY = g.getClipY();
         prevClipW = g.getClipWidth();
         prevClipH = g.getClipHeight();
         g.setClip(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
      }

      int imageState;
      if (!isTitle && this.layoutType != 1) {
         if (this.itemStates[index] == 0) {
            imageState = this.focusIndex == index ? 1 : 0;
         } else if (Assets.unlockEnabled && Assets.unlockMode == 1 && this.keyDownOk) {
            imageState = 0;
            this.itemStates[index] = 0;
         } else {
            imageState = 2;
         }

         if (this.itemTypes[index] == 5 && this.selectedOption[index] == 0) {
            imageState = 3;
         }
      } else {
         imageState = 0;
      }

      Image image = null;
      if (isTitle) {
         image = this.titleIcon;
      } else if (this.itemImages[index] != null) {
         image = this.itemImages[index][imageState];
      }

      if (image != null) {
         int imageX = x + (width - image.getWidth() >> 1);
         int imageY = y;
         // For layout-1 items the icon is centered in the lines it spans only when the text runs
         // past them: 2 lines of 12 pixels give 23, so a 20-pixel image moves down 1. Titles and
         // layout 0 center it in the row height.
         if (!isTitle && this.layoutType != 0) {
            if (this.itemTextLines[index] != null && this.itemTextLines[index].length > this.itemLines[index]) {
               int iconArea = this.itemLines[index] * (this.itemFontHeight + 1) - 1;
               if (image.getHeight() > iconArea) {
                  ++iconArea;
               }

               imageY += iconArea - image.getHeight() >> 1;
            }
         } else {
            imageY += height - image.getHeight() >> 1;
         }

         // Anchor 20 is TOP | LEFT.
         g.drawImage(image, imageX, imageY, 20);
      }

      Sprite sprite;
      if (isTitle) {
         sprite = this.titleSprite;
      } else {
         sprite = this.itemSprites[index];
      }

      if (sprite != null) {
         if (imageState != sprite.getFrameIndex()) {
            sprite.setLoop(imageState, -2, true);
         }

         int spriteX = x + (width - sprite.getDelay() >> 1);
         int spriteY = y;
         if (!isTitle && this.layoutType != 0) {
            if (this.itemTextLines[index] != null && this.itemTextLines[index].length > this.itemLines[index]) {
               int iconArea = this.itemLines[index] * (this.itemFontHeight + 1) - 1;
               if (sprite.getRepeat() > iconArea) {
                  ++iconArea;
               }

               spriteY += iconArea - sprite.getRepeat() >> 1;
            }
         } else {
            spriteY += height - sprite.getRepeat() >> 1;
            if (isTitle && Assets.lastMenuType == 0) {
               spriteY += 5;
            }
         }

         // When SudokuScreen.dirty is set, Assets.bgImage is drawn 15 pixels right of the icon and
         // the sprite moves to 10 pixels from the right canvas edge, unless the slot is locked and
         // not excused by Assets.unlockEnabled with SudokuScreen.hintUsed. Menu type 16 does the
         // same for items not in state 2.
         if (SudokuScreen.dirty) {
            if (Assets.unlockEnabled && SudokuScreen.hintUsed) {
               Assets.bgImage.draw(g, spriteX + Assets.bgImage.getWidth() + 15, spriteY + Assets.bgImage.getHeight());
               sprite.draw(g, GameScreen.getCanvasWidth() - sprite.getDelay() - 10, spriteY + sprite.getHeight());
            } else if (!SudokuScreen.isLocked(SudokuScreen.currentIndex, index)) {
               Assets.bgImage.draw(g, spriteX + Assets.bgImage.getWidth() + 15, spriteY + Assets.bgImage.getHeight());
               sprite.draw(g, GameScreen.getCanvasWidth() - sprite.getDelay() - 10, spriteY + sprite.getHeight());
            } else {
               sprite.draw(g, spriteX + sprite.getWidth(), spriteY + sprite.getHeight());
            }
         } else if (Assets.lastMenuType == 16 && imageState != 2) {
            Assets.bgImage.draw(g, spriteX + Assets.bgImage.getWidth() + 15, spriteY + Assets.bgImage.getHeight());
            sprite.draw(g, GameScreen.getCanvasWidth() - sprite.getDelay() - 10, spriteY + sprite.getHeight());
         } else {
            sprite.draw(g, spriteX + sprite.getWidth(), spriteY + sprite.getHeight());
         }
      }

      if (isTitle) {
         g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
      }

   }

   /**
    * Index -2 is the title, drawn with font; layout-0 rows use the item's own font and others use
    * itemFont. Layout 1 draws wrapped lines, skipping those outside the clip; other cases draw one
    * line centered vertically, clipped and shifted by its bounce position when too wide.
    */
   private void paintItemText(Graphics g, int index, int x, int y, int width, int height) {
      String[] textLines = index == -2 ? this.titleLines : this.itemTextLines[index];
      if (textLines != null) {
         x += 4;
         int lineHeight = this.itemFontHeight;
         Font2 textFont = this.itemFont;
         if (index == -2) {
            lineHeight = this.fontHeight;
            textFont = this.font;
         } else if (this.layoutType == 0) {
            lineHeight = (textFont = this.getItemFont(index)).getHeight();
         }

         if (index != -2 && this.layoutType == 1) {
            int lineStep = lineHeight + 1;
            int top = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            // With top 0, a clip from 30 to 80 and 12-pixel steps, startIndex is 2 and remaining
            // 56, so (56 - 1) / 12 + 1 = 5 lines, 2 to 6, are drawn.
            int startIndex = 0;
            if (top < clipY) {
               startIndex = (clipY - top) / lineStep;
            }

            int remaining = clipY + clipHeight - (top + startIndex * lineStep);
            int endIndex = Math.min(startIndex + (remaining == 0 ? 0 : (remaining - 1) / lineStep + 1), this.itemTextLines[index].length);
            int iconWidth = 0;
            int iconLines = 0;
            if (this.layoutType == 1) {
               iconWidth = this.itemIconWidths[index];
               iconLines = this.itemLines[index];
            }

            int alignFlags = this.align;

            for(int i = startIndex; i < endIndex; ++i) {
               String line = this.itemTextLines[index][i];
               int rowX = x;
               int rowY = top + lineStep * i;
               // Lines beside the icon start past it, or with bit 4 end before it.
               if (i < iconLines) {
                  if ((alignFlags & 4) != 0) {
                     rowX += width - textFont.stringWidth(line) - 4 - iconWidth;
                  } else {
                     rowX += iconWidth;
                  }
               } else if ((alignFlags & 1) != 0) {
                  rowX += (width - textFont.stringWidth(line) >> 1) - 4;
               } else if ((alignFlags & 4) != 0) {
                  rowX += width - textFont.stringWidth(line) - 4;
               }

               textFont.drawString(g, line, rowX, rowY, 20);
            }
         } else {
            int ty = y + (height - lineHeight >> 1);
            int textWidth = textFont.stringWidth(textLines[0]);
            // The text fits when it is within the box less its 8-pixel pad.
            boolean fits = textWidth <= width - 8;
            int prevClipX = g.getClipX();
            int prevClipY = g.getClipY();
            int prevClipW = g.getClipWidth();
            int prevClipH = g.getClipHeight();
            if (!fits) {
               int clipRight = prevClipX + prevClipW;
               int clipBottom = prevClipY + prevClipH;
               int clipX = Math.max(prevClipX, x);
               int clipY = Math.max(prevClipY, y);
               g.setClip(clipX, clipY, Math.max(clipX, Math.min(clipRight, x + (width - 8))) - clipX, Math.max(clipY, Math.min(clipBottom, y + height)) - clipY);
               // Negative bounce positions leave the text at its start, and the shift stops where
               // the text's end meets the box edge, which gives the pauses at both ends of the
               // bounce.
               if (index == -2) {
                  if (this.titlePos >= 0) {
                     x -= Math.min(textWidth - (this.titleTextWidth - 8), this.titlePos);
                  }
               } else if (index == this.focusIndex && this.focusScroll >= 0) {
                  x -= Math.min(textWidth - (this.itemWidths[index] - 8), this.focusScroll);
               }
            }

            textFont.drawString(g, textLines[0], x, ty, 20);
            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
         }

      }
   }

   /**
    * Sets the clip to the rectangle and returns true when it overlaps the menu's area; the clip is
    * not intersected with the previous one.
    */
   private boolean clipIfVisible(int x, int y, int width, int height, Graphics g) {
      if (x < this.areaX + this.areaWidth && x + width > this.areaX && y < this.areaY + this.areaHeight && y + height > this.areaY) {
         g.setClip(x, y, width, height);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The per-item font if set, else the third font given to setItemFonts.
    */
   private Font2 getItemFont(int index) {
      return this.itemFonts != null && this.itemFonts[index] != null ? this.itemFonts[index] : this.defaultFont;
   }

   public final void setItemFont(int index, Font2 font) {
      if (this.itemFonts == null) {
         this.itemFonts = new Font2[this.itemCount];
      }

      this.itemFonts[index] = font;
   }

   /**
    * Once bounceTick drops below zero, moves bouncePos one pixel per 40 ms, reversing at -25 and
    * at the overflow plus 25. A 100-pixel text in an 80-pixel box travels between -25 and 45;
    * paint limits the shift to 0 to 20, so each end holds for 25 steps, 1000 ms. Text that fits
    * resets the position to 0.
    */
   private void updateBounce(int elapsedTime, int stringWidth, int targetWidth) {
      int delta;
      if ((delta = stringWidth - targetWidth) <= 0) {
         this.bouncePos = 0;
      } else {
         delta += 25;

         for(this.bounceTick -= elapsedTime; this.bounceTick < 0; this.bounceTick += 40) {
            if (this.bounceDir == 1) {
               ++this.bouncePos;
            } else {
               --this.bouncePos;
            }

            if (this.bouncePos > delta) {
               this.bouncePos = delta;
               this.bounceDir = 0;
            } else if (this.bouncePos < -25) {
               this.bouncePos = -25;
               this.bounceDir = 1;
            }
         }

      }
   }

   /**
    * Wraps for any font with no icon beside the text.
    */
   public static String[] wrapText(String text, Font2 font, int maxWidth) {
      currentFont = font;
      return wrapLines(text, maxWidth, 0, 0);
   }

   /**
    * Breaks text into lines no wider than maxWidth, less iconWidth for the first iconLines lines.
    * Within each segment between break markers a line ends at its last space, which is dropped,
    * else just after the last '.' or '/', else before the first character that overflows. Empty
    * text yields one empty line. Needs currentFont set and clears it.
    */
   private static String[] wrapLines(String text, int maxWidth, int iconWidth, int iconLines) {
      char[] breakChars = new char[]{'.', '/'};
      Font2 font = currentFont;
      // Outlined system fonts need 2 extra pixels.
      int availableWidth = maxWidth - (font.bitmap == null && font.outlined ? 2 : 0);
      int lineStart = 0;
      int segmentEnd = 0;
      int textLen = text.length();
      Vector vector = new Vector();
      int lineNum = 0;
      if (text.length() == 0) {
         vector.addElement(text);
      }

      while(segmentEnd < textLen) {
         // the two characters "\n" in the text mark an explicit line break
         if ((segmentEnd = text.indexOf("\\n", lineStart)) == -1) {
            segmentEnd = textLen;
         }

         boolean segmentDone = false;

         while(!segmentDone) {
            int index = lineStart;
            int currentWidth = 0;
            int lastSpaceIndex = -1;
            int maxLineWidth = availableWidth;
            if (lineNum < iconLines) {
               maxLineWidth -= iconWidth;
            }

            // The loop stops after adding the first overflowing character, so index then points
            // just past it.
            while(currentWidth <= maxLineWidth && index < segmentEnd) {
               char ch = text.charAt(index);
               int charWidth;
               if (font.bitmap != null) {
                  int glyph = font.glyphIndex(ch);
                  charWidth = font.glyphWidths[glyph] + font.spacing;
               } else {
                  charWidth = font.systemFont.charWidth(ch);
               }

               currentWidth += charWidth;
               ++index;
               if (ch == ' ') {
                  lastSpaceIndex = index;
               }
            }

            // For "ab cd" where "ab c" overflows, the space sets lastSpaceIndex 3, the line
            // becomes "ab" and the next starts at "cd".
            if (index == segmentEnd && currentWidth <= maxLineWidth) {
               segmentDone = true;
            } else if (lastSpaceIndex != -1) {
               index = lastSpaceIndex - 1;
            } else {
               --index;
               boolean foundBreak = false;

               // Searches back from the overflowing character to just after lineStart.
               for(int k = index; k > lineStart && !foundBreak; --k) {
                  char ch = text.charAt(k);
                  int b = breakChars.length;

                  while(--b >= 0 && !foundBreak) {
                     if (ch == breakChars[b]) {
                        index = k + 1;
                        foundBreak = true;
                     }
                  }
               }
            }

            vector.addElement(text.substring(lineStart, index));
            ++lineNum;
            // After a segment that ends at a marker, its two characters are skipped; after a space
            // break, the space is skipped.
            if (segmentDone && index < textLen) {
               index += 2;
            } else if (lastSpaceIndex != -1) {
               ++index;
            }

            lineStart = index;
         }
      }

      String[] result = new String[vector.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)vector.elementAt(i);
      }

      currentFont = null;
      return result;
   }

   /**
    * Rebinds GameScreen soft keys for the focused item, soft key 0 only when the item is not in
    * state 1, and layout 1 also scrolls back to the top. Layout 3 resets the focused sub-menu
    * instead and rewinds the side arrows.
    */
   private void resetFocus() {
      GameScreen.clearSoftKeys();
      if (this.layoutType == 3) {
         if (this.focusIndex != -1) {
            MenuView focusedMenu = this.subMenus[this.focusIndex];
            focusedMenu.reset();
         }
      } else {
         int focusState = 0;
         if (this.itemStates != null && this.focusIndex < this.itemStates.length && this.focusIndex != -1) {
            focusState = this.itemStates[this.focusIndex];
         }

         if (this.softKeys[0] != -1 && focusState != 1) {
            GameScreen.setSoftKey(this.softKeys[0], 0);
         }

         if (this.softKeys[1] != -1) {
            GameScreen.setSoftKey(this.softKeys[1], 0);
         }

         if (this.layoutType == 1) {
            this.scrollOffset = 0;
         }

         this.focusBounce = 0;
      }

      if (this.layoutType == 3 && this.hasSubMenus) {
         leftArrow.setLoop(0, -1, true);
         rightArrow.setLoop(0, -1, true);
      }

   }

   /**
    * Clears every item, which releases sprites and disposes sub-menus recursively, then releases
    * the title and focus sprites.
    */
   public final void dispose() {
      if (this.itemTypes != null) {
         for(int i = 0; i < this.itemCount; ++i) {
            this.clearItem(i);
         }
      }

      if (this.titleSprite != null) {
         this.titleSprite.release();
      }

      if (this.focusSprite != null) {
         this.focusSprite.release();
         this.focusSprite = null;
      }

   }

   /**
    * Durations alternate shown and hidden phases in milliseconds, starting with shown; their total
    * must be positive.
    */
   public final void setFrameDurations(int itemIndex, int[] durations) {
      if (this.frameDurations == null) {
         this.frameDurations = new int[this.itemCount][];
      }

      this.frameDurations[itemIndex] = durations;
   }

   public final void stopScroll() {
      this.scrollDirection = 0;
   }

   /**
    * Types 0, 5 and 7 can take focus; empty slots and other types are skipped.
    */
   private boolean isSelectable(int index) {
      return this.itemTypes[index] == 0 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
   }

   /**
    * Looks at the itemCount indices after startIndex, wrapping and ending at startIndex itself,
    * and returns -1 when none is selectable or the list is empty. A startIndex of -1 begins the
    * search at 0.
    */
   private int nextSelectable(int startIndex) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         int remaining = this.itemCount;

         do {
            startIndex = (startIndex + 1) % this.itemCount;
            if (remaining-- <= 0) {
               return -1;
            }
         } while(!this.isSelectable(startIndex));

         return startIndex;
      }
   }

   /**
    * Mirror of nextSelectable going backwards; -1 counts as 0, so the search begins at the last
    * item and ends at 0.
    */
   private int prevSelectable(int startIndex) {
      if (this.itemCount == 0) {
         return -1;
      } else {
         if (startIndex == -1) {
            startIndex = 0;
         }

         int remaining = this.itemCount;

         do {
            startIndex = (startIndex + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
               return -1;
            }
         } while(!this.isSelectable(startIndex));

         return startIndex;
      }
   }
}
