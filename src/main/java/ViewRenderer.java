/*
 * Draws a backdrop filled with the colour for the current level's tile type, with one sprite tiled
 * across it horizontally. It scrolls at a third of scrollX and sits below the canvas height offset
 * by GameState.horizonOffset. init must run first to pick the level table and load the sprite
 * once.
 */
import javax.microedition.lcdui.Graphics;

public final class ViewRenderer
{
	private static Sprite layer = null;
	private static int topOffset;
	private static int scrollX;
	private static int scrollY;
	private static int[] tileTypes;

	private static final int[] tileColors =
	{
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338
	};

	private static final int[] colorsA =
	{
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338,
		0x160338
	};

	private static final int[] colorsB =
	{
		0x23A3EB,
		0x23A3EB,
		0x23A3EB,
		0x23A3EB,
		0x23A3EB,
		0x23A3EB,
		0x23A3EB
	};

	private static final int[] colorsC =
	{
		0x8FBA03,
		0x6F9D03,
		0x578103,
		0x3B6203
	};

	public static void init()
	{
		if (Assets.mode == 0)
		{
			// Ten levels per tile type, indexed by GameBase.currentLevel.
			tileTypes = new int[]
			{
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
				3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
				4, 4, 4, 4, 4, 4, 4, 4, 4, 4
			};
		}
		else if (Assets.mode == 1)
		{
			tileTypes = new int[]
			{
				5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				6, 6, 6, 6, 6, 6, 6, 6, 6, 6
			};
		}
		if (layer == null)
		{
			layer = new Sprite(ImageCache.loadAnimation(65908, false), false);
		}
	}

	public static void resetView(int i)
	{
		scrollX = i;
		scrollY = 0;
		GameScreen.getCanvasHeight();
		GameScreen.getCanvasHeight();
		GameScreen.getCanvasWidth();
	}

	public static void setScroll(int startX, int startY)
	{
		scrollX = startX;
		scrollY = startY;
	}

	public static void paint(Graphics g, boolean flag)
	{
		if (flag)
		{
			// The fill colour comes from the level's tile type; tileTypes exists only for
			// Assets.mode 0 or 1, so init must run first with one of those values.
			g.setColor(tileColors[tileTypes[GameBase.currentLevel]]);
			g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
			topOffset = GameScreen.getCanvasHeight() + GameState.horizonOffset;
			// A third of the scroll gives parallax: scrollX 90 shifts the tiles 30 pixels left.
			int startX = -scrollX / 3;
			Sprite spr = layer;
			int startY = -scrollY + topOffset;
			int frameIndex = 0;
			int step = spr.getDelay();
			Frame current;
			if ((current = spr.getFrameRect(frameIndex)) != null)
			{
				step = current.width;
			}
			// These loops find the first tile column at or past the right edge, then draw leftward
			// until a tile would be fully off the left. With startX -10, step 40 and width 100,
			// tiles land at 110, 70, 30 and -10.
			int i = startX;
			for (; i > GameScreen.getCanvasWidth(); i -= step)
			{
			}
			for (; i < GameScreen.getCanvasWidth(); i += step)
			{
			}
			for (; i > -step; i -= step)
			{
				spr.draw(g, i, startY);
			}
		}
	}
}
