/*
 * Keeps a static cache of decoded sprite frames in parallel per-slot arrays, plus a separate table
 * of shared Sprite animators with per-slot timers. queueEntry reuses a matching slot, then a freed
 * slot, or else appends one. It then either decodes at once or adds a job to a queue kept sorted
 * by resource id, and processQueue decodes one job per call until the queue drains. createFrame
 * turns resource bytes into ARGB pixels, through a palette from loadPalettes or raw RGB/RGBA
 * bytes, then scales and flips them. adjustTimers moves usage counters and animator timers, and
 * clearUnused drops frames whose counter is zero.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	/**
	 * One element per slot, a SpriteFrame or null; ids, types, counters and scales use the same
	 * slot index, and an id of -1 marks a slot that findEntry may hand out again.
	 */
	private static Vector images = new Vector( 798, 798 );
	/**
	 * Usage counts moved by adjustTimers and clamped at zero; clearUnused frees slots whose count
	 * is zero.
	 */
	private static short[] counters = new short[798];
	private static int[] ids = new int[798];
	private static byte[] types = new byte[798];
	/**
	 * Holds the lookup key (scale - 1) << 8, not the factor itself: scale 1 is stored as 0, scale
	 * 2 as 256.
	 */
	private static short[] scales = new short[798];
	
	/**
	 * One opaque ARGB table per palette, indexed by the format byte in createFrame.
	 */
	private static int[][] palettes;
	
	/**
	 * Each slot holds a Sprite, the placeholder Object or null for free; animKeys and timers share
	 * the slot index.
	 */
	private static Vector animators;
	private static short[] timers;
	private static int[] animKeys;
	
	private static Object placeholder;

	// Pixel formats stored without a palette: 3 bytes RGB, 4 bytes RGB plus alpha.
	private static final int RGB = 254;
	private static final int RGBA = 255;

	// Layout of one queued entry.
	private static final int ENTRY_SLOT = 0;
	/**
	 * A job takes ENTRY_SIZE consecutive ints in queue, so job k starts at k * ENTRY_SIZE.
	 */
	private static final int ENTRY_RESOURCE = 1;
	private static final int ENTRY_FORMAT = 2;
	private static final int ENTRY_FLAGS = 3;
	private static final int ENTRY_SCALE = 4;
	private static final int ENTRY_SIZE = 5;

	private static int[] queue;
	/**
	 * queueCount is the number of jobs stored; queuePos is the next one processQueue decodes.
	 */
	private static int queueCount, queuePos;

	/**
	 * The index blob holds one 4-byte blob id per palette, so its size >> 2 gives the palette
	 * count; each palette blob holds 3 bytes per colour and gets full alpha. A failed read leaves
	 * that palette null and the loop goes on.
	 */
	public static void loadPalettes() {
		ByteChunk entry = GameScreen.readBlob(852035);
		palettes = new int[entry.size() >> 2][];
		
		for (int i = 0; i < palettes.length; ++i) {
			try {
				ByteChunk colors = GameScreen.readBlob(entry.readInt());
				palettes[i] = new int[colors.size() / 3];
				
				for (int j = 0; j < palettes[i].length; ++j) {
					int r = colors.readByte() & 0xFF;
					int g = colors.readByte() & 0xFF;
					int b = colors.readByte() & 0xFF;

					palettes[i][j] = (255 << 24) | (r << 16) | (g << 8) | b;
				}

				// the first palette colour is transparent
				palettes[i][0] = 0x00000000;
			} catch (IOException e) {}
		}
	}

	/**
	 * Rewinds only the read position; queueCount is kept, so processing restarts at the first job.
	 */
	public static void resetQueue() {
		queuePos = 0;
	}

	/**
	 * A non-linked load rewinds queuePos first; an IOException yields null rather than an
	 * exception.
	 */
	public static Animation loadAnimation( int resid, boolean linked ) {
		if (!linked) {
			queuePos = 0;
		}
		
		Animation a = null;

		try {
			a = new Animation( resid, linked );
		} catch ( IOException ioe ) {}

		return a;
	}
	
	public static Animation loadAnimation( int resid ) {
		return loadAnimation( resid, false );
	}
	
	/**
	 * Elements may be null where a load failed.
	 */
	public static Animation[] loadAnimations( int[] resids, boolean linked ) {
		Animation[] a = new Animation[ resids.length ];
		
		for ( int i = 0; i < resids.length; ++i )
			a[i] = loadAnimation( resids[i], linked );

		return a;
	}
	
	public static Animation[] loadAnimations( int[] loader ) {
		return loadAnimations( loader, false );
	}
	
	/**
	 * Decodes a fresh frame on each call through loadFrame; nothing is stored in the cache.
	 */
	public static Image getImage( int frameIndex ) {
		return ImageCache.loadFrame( frameIndex ).image;
	}

	/**
	 * Returns null for -1. A six-byte blob packs a scale nibble, a resource id and a format byte
	 * and is decoded directly; any other blob is loaded as an animation and its first frame is
	 * taken.
	 */
	public static SpriteFrame loadFrame( int resid )
	{
		SpriteFrame f = null;

		if ( resid != -1 )
		{
			int type, index, format;

			ByteChunk ent = GameScreen.readBlob( resid );
			
			if ( ent.size() == 6 )
			{
				try
				{
					index = ( ent.readByte() & 0xFF ) >> 4;

					type = ent.readInt();

					format = ent.readByte() & 0xFF;

					// The nibble becomes a whole-number factor in 1/1024 units: nibble 0 gives
					// 1024 (unscaled), nibble 1 gives 2048 (double size).
					f = ImageCache.createFrame( type, format, 0, ++index << 10, -1 );
				}
				catch ( IOException ioe ) {}

			}
			else
			{
				// Loaded as linked so queuePos is left alone; the animation is disposed once its
				// first frame is copied out.
				Animation a = ImageCache.loadAnimation( resid, true );

				SpriteFrame[] frames = new SpriteFrame[1];
				a.getFrameAt( 0 ).collectDimensions( frames );

				f = frames[0];
				
				a.dispose();
			}
		}

		return f;
	}
	
	/**
	 * Writes the slot into out[0] and cnt into out[1]. It looks up an exact match on resource,
	 * format and scale key first, then a freed slot, and appends a new slot only when neither is
	 * found.
	 */
	public static void queueEntry( int type, int index, int cnt, int scale, boolean noqueue, int[] out )
	{
		out[1] = 0;
		int entindex = scale - 1;

		int entryid;

		if ( ( entryid = ImageCache.findEntry( type, index, ( entindex << 8 ) ) ) == -1 )
		{
			if ( ( entryid = ImageCache.findEntry( -1, 0, 0 ) ) == -1 )
			{
				// The Vector grows by itself; only the parallel arrays need doubling here, for
				// example 798 to 1596 slots.
				if ( ( entryid = ImageCache.images.size() ) == ImageCache.ids.length )
				{
					int[] newids = new int[ entryid << 1 ];
					byte[] newtypes = new byte[ entryid << 1 ];
					short[] newcounters = new short[ entryid << 1 ];
					short[] newscales = new short[ entryid << 1 ];

					System.arraycopy( ImageCache.ids, 0, newids, 0, entryid );
					System.arraycopy( ImageCache.types, 0, newtypes, 0, entryid );
					System.arraycopy( ImageCache.counters, 0, newcounters, 0, entryid );
					System.arraycopy( ImageCache.scales, 0, newscales, 0, entryid );

					ImageCache.ids = newids;
					ImageCache.types = newtypes;
					ImageCache.counters = newcounters;
					ImageCache.scales = newscales;
				}

				// Only appended slots get their counter zeroed; a reused slot keeps its old count.
				ImageCache.counters[entryid] = 0;
			}

			ImageCache.ids[entryid] = type;
			ImageCache.types[entryid] = (byte) index;
			ImageCache.scales[entryid] = (short) ( entindex << 8 );

			// An appended slot needs an element before setElementAt can fill it, here or later in
			// processQueue.
			if ( entryid == ImageCache.images.size() )
				ImageCache.images.addElement( null );

			if ( noqueue )
			{
				// Immediate decode uses no flip flags.
				SpriteFrame img = ImageCache.createFrame( type, index, 0, scale << 10, -1 );

				ImageCache.images.setElementAt( img, entryid );
			}
			else
			{
				if ( ImageCache.queue == null )
					ImageCache.queue = new int[3990];

				int i;
				if ( ( i = ImageCache.queueCount * ImageCache.ENTRY_SIZE ) == ImageCache.queue.length )
				{
					int[] newqueue = new int[ ImageCache.queue.length << 1 ];
					System.arraycopy( ImageCache.queue, 0, newqueue, 0, i );
					ImageCache.queue = newqueue;
				}

				ImageCache.queue[ i + ImageCache.ENTRY_SLOT ] = entryid;
				ImageCache.queue[ i + ImageCache.ENTRY_RESOURCE ] = type;
				ImageCache.queue[ i + ImageCache.ENTRY_FORMAT ] = index;
				ImageCache.queue[ i + ImageCache.ENTRY_FLAGS ] = 0;
				ImageCache.queue[ i + ImageCache.ENTRY_SCALE ] = scale;

				++ImageCache.queueCount;

				// keep the queue sorted by resource id
				while ( i > 0 && ImageCache.queue[ i + ImageCache.ENTRY_RESOURCE ] < ImageCache.queue[ i + ImageCache.ENTRY_RESOURCE - ImageCache.ENTRY_SIZE ] )
				{
					for ( int j = 0; j < ImageCache.ENTRY_SIZE; ++j )
					{
						int junk = ImageCache.queue[ i + j ];
						ImageCache.queue[ i + j ] = ImageCache.queue[ i + j - ImageCache.ENTRY_SIZE ];
						ImageCache.queue[ i + j - ImageCache.ENTRY_SIZE ] = junk;
					}

					i -= ImageCache.ENTRY_SIZE;
				}
			}

			out[0] = entryid;
			out[1] = cnt;
		}
		else
		{
			out[0] = entryid;
			out[1] = cnt;
		}
	}

	public static int getQueueCount() {
		return ImageCache.queueCount;
	}

	public static void processQueue()
	{
		// Needs a non-null queue and queuePos below queueCount. A slot that is already filled is
		// not decoded again.
		int i = ImageCache.queuePos * ImageCache.ENTRY_SIZE;
		int index = ImageCache.queue[ i + ImageCache.ENTRY_SLOT ];

		if ( ImageCache.getFrame( index ) == null )
		{
			SpriteFrame img = ImageCache.createFrame( ImageCache.queue[ i + ImageCache.ENTRY_RESOURCE ], ImageCache.queue[ i + ImageCache.ENTRY_FORMAT ], ImageCache.queue[ i + ImageCache.ENTRY_FLAGS ], ImageCache.queue[ i + ImageCache.ENTRY_SCALE ] << 10, -1 );

			ImageCache.images.setElementAt( img, index );
		}

		if ( ++ImageCache.queuePos == ImageCache.queueCount )
		{
			// After the last job the queue is dropped and both counters reset, so the next
			// queueEntry allocates a fresh array.
			ImageCache.queue = null;
			ImageCache.queuePos = ImageCache.queueCount = 0;
		}
	}

	/**
	 * scale is in 1/1024 units. The first two bytes are the width, big-endian; format 253 skips
	 * pixel decoding.
	 */
	private static SpriteFrame createFrame( int index, int format, int flags, int scale, int mask )
	{
		// format 253 builds the frame straight from the resource id
		if ( format == 253 ) {
			return new SpriteFrame( index );
		}

		byte[] data = GameScreen.loadResource( index );
		int w = ( ( data[0] << 8 ) | ( data[1] & 0xFF ) );

		int stride, h, mode;
		int[] palette = null;

		if ( format != RGB && format != RGBA )
		{
			// paletted image, one byte per pixel after a 10 byte header
			stride = 10;
			// Example: width 16 and 266 bytes give (266 - 10) / 16 = 16 rows.
			h = ( data.length - stride ) / w;
			palette = ImageCache.palettes[ format ];
			mode = -1;
		}
		else
		{
			mode = format;
			stride = 2;
			// Example: RGBA width 4 with 34 bytes gives (34 - 2) / 4 = 8, and 8 >> 2 = 2 rows.
			h = ( data.length - stride ) / w;

			if ( format == RGB )
				h /= 3;
			else
				h = h >> 2;
		}

		int[] argb = new int[ w * h ];
		int pos = stride;

		if ( mode == -1 )
		{
			int i = 0;

			// The loops only count pixels; i and pos run forward, so rows keep their stored order.
			for ( int y = h; --y >= 0; )
			{
				for ( int x = w; --x >= 0; )
					argb[i++] = palette[data[pos++] & 255];
			}
		}
		else
		{
			int r, g, b, alpha;

			int i = 0;

			for ( int y = h; --y >= 0; )
			{
				for ( int x = w; --x >= 0; )
				{
					r = ( data[pos++] & 255 ) << 16;
					g = ( data[pos++] & 255 ) << 8;
					b = data[pos++] & 255;

					// RGB pixels are fully opaque; RGBA reads a fourth byte as alpha.
					alpha = 0xFF000000;
					if ( mode == RGBA )
						alpha = ( data[pos++] & 255 ) << 24;

					argb[i++] = alpha | r | g | b;
				}
			}
		}

		int scaledW = ImageCache.scaleSize( w, scale );
		int scaledH = ImageCache.scaleSize( h, scale );

		if ( scale != 1024 )
		{
			// nearest neighbour resampling
			int[] buf = new int[ scaledW * scaledH ];

			int i = 0;

			for ( int y = 0; y < scaledH; y++ )
			{
				// Picks the nearest source row: with h 16 and scaledH 32, output row 5 reads
				// source row 5 * 16 / 32 = 2.
				int row = y * h / scaledH * w;

				for ( int x = 0; x < scaledW; x++ )
					buf[i++] = argb[ row + x * w / scaledW ];
			}

			argb = buf;
			w = scaledW;
			h = scaledH;
		}

		// Bit 0 mirrors rows, bit 1 mirrors columns, and both together give a 180 degree turn by
		// reversing the whole array.
		if ( flags != 0 )
		{
			int middle;

			if ( ( flags & 3 ) == 3 )
			{
				// both flips: reverse the whole pixel array
				int half = ( w * h ) >> 1;

				int first = 0;
				int last = w * h - 1;

				// For an odd pixel count the middle pixel stays where it is.
				while ( last >= half )
				{
					int junk = argb[last];
					argb[last--] = argb[first];
					argb[first++] = junk;
				}
			}
			else if ( ( flags & 1 ) != 0 )
			{
				// mirror each row
				middle = w >> 1;

				int first = 0;

				for ( int i = h; --i >= 0; )
				{
					int last = first + w - 1;
					int end = first + middle;

					while ( first < end )
					{
						int junk = argb[first];
						argb[first++] = argb[last];
						argb[last--] = junk;
					}

					// After the swaps first sits at row start + middle, so adding w - middle
					// reaches the next row.
					first += w - middle;
				}
			}
			else
			{
				// mirror each column
				middle = ( h >> 1 ) * w;

				int last = ( h - 1 ) * w;

				for ( int i = w; --i >= 0;  )
				{
					int top = i;
					int bottom = last + i;
					int end = top + middle;

					while ( top < end )
					{
						int junk = argb[top];
						argb[top] = argb[bottom];
						argb[bottom] = junk;
						top += w;
						bottom -= w;
					}
				}
			}
		}

		// Alpha is honoured for RGBA and paletted frames, which keeps palette colour 0
		// transparent.
		return new SpriteFrame( Image.createRGBImage( argb, scaledW, scaledH, mode != RGB ) );
	}

	/**
	* Scales a size by a 10 bit fixed point factor, never below 1.
	*/

	private static int scaleSize( int size, int scale )
	{
		int scaled;

		// Example: size 3 at scale 512 gives 1; size 1 at scale 512 gives 0, which is raised to 1.
		if ( ( scaled = size * scale >> 10 ) > 0 )
			return scaled;

		return 1;
	}

	/**
	 * For each unfinished frame, op type 1 adds time to counters[data[3]], clamped at zero. Type 9
	 * moves timer data[4], and type 10 moves data[2] timers listed from data[3] on.
	 */
	public static void adjustTimers( Animation a, int time )
	{
		if ( a != null )
		{
			for ( int i = a.getFrameCount(), n, c; --i >= 0; )
			{
				if ( !a.isFinished( i ) )
				{
					FrameScript s = a.getFrameAt( i );
					int type;
					int[] data;
					int[][] sa = s.getOps();

					for ( c = sa.length; --c >= 0; )
					{
						if ( ( type = ( data = sa[c] )[0] ) == 1 )
						{
							int counter = data[3];

							if ( ( n = ( int )ImageCache.counters[counter] + time ) < 0 )
								n = 0;

							ImageCache.counters[counter] = (short) n;
						}
						else if ( type == 9 )
							ImageCache.adjustTimer( data[4], time );
						else if ( type == 10 )
						{
							n = data[2];

							for ( int e = 0; e < n; ++e )
								ImageCache.adjustTimer( data[e + 3], time );
						}
					}
				}
			}
		}
	}

	/**
	 * A timer reaching zero releases its animator and frees its slot.
	 */
	private static void adjustTimer( int n, int v )
	{
		ImageCache.timers[n] += v;

		if ( ImageCache.timers[n] <= 0 )
		{
			ImageCache.timers[n] = 0;

			Sprite a;

			if ( ( a = ImageCache.getAnimator( n ) ) != null )
			{
				a.release();
				ImageCache.animators.setElementAt( null, n );
			}
		}
	}

	/**
	 * Scans from the last slot down, so the highest matching index wins. Type -1 matches any freed
	 * slot whatever its index or scale.
	 */
	private static int findEntry( int type, int index, int scale )
	{
		for ( int i = ImageCache.images.size(); --i >= 0;  )
		{
			if ( ImageCache.ids[i] == type && ( type == -1 || ( index == ( ImageCache.types[i] & 255 ) && scale == ImageCache.scales[i] ) ) )
				return i;
		}

		return -1;
	}

	public static void clearUnused()
	{
		for ( int i = ImageCache.images.size(); --i >= 0; )
		{
			if ( ImageCache.counters[i] == 0 && ImageCache.getFrame( i ) != null )
			{
				ImageCache.images.setElementAt( null, i );
				// The counter stays zero and the id becomes -1, so queueEntry can hand this slot
				// out again.
				ImageCache.ids[i] = -1;
			}
		}
	}
	
	/**
	 * Returns the slot index. If a Sprite for the same resource exists, its animation is copied
	 * instead of loaded again. The first null slot is used, and the placeholder counts as taken.
	 */
	public static int acquireAnimator( int resid, boolean cyclic )
	{
		if ( ImageCache.animKeys == null )
		{
			ImageCache.animKeys = new int[798];
			ImageCache.timers = new short[798];
			ImageCache.animators = new Vector( 798 );
		}

		Animation a;
		int animid;
		int animid_max = ImageCache.animators.size();
		Sprite anim = null;

		for ( int i = 0; i < animid_max; ++i )
		{
			if ( resid == ImageCache.animKeys[i] && ImageCache.animators.elementAt( i ) != null && ImageCache.animators.elementAt( i ) instanceof Sprite )
			{
				anim = ImageCache.getAnimator( i );
				a = anim.getFrame().copy();
				anim = new Sprite( a );
				break;
			}
		}

		for ( animid = 0; animid < animid_max && ImageCache.animators.elementAt( animid ) != null; ++animid );

		// animKeys and timers are doubled when the slot index reaches their length; the animators
		// Vector grows by itself.
		if ( animid >= ImageCache.animKeys.length )
		{
			int[] akold = ImageCache.animKeys;
			short[] tmold = ImageCache.timers;
			int length = akold.length;

			ImageCache.timers = new short[ length << 1 ];
			ImageCache.animKeys = new int[ length << 1 ];

			System.arraycopy( tmold, 0, ImageCache.timers, 0, length );
			System.arraycopy( akold, 0, ImageCache.animKeys, 0, length );
		}

		if ( animid == animid_max ) {
			ImageCache.animators.addElement( null );
		}

		if ( ImageCache.placeholder == null ) {
			ImageCache.placeholder = new Object();
		}

		if ( anim == null )
		{
			// reserve the slot while the animation loads
			ImageCache.animators.setElementAt( ImageCache.placeholder, animid );
			a = ImageCache.loadAnimation( resid, cyclic );
			anim = new Sprite( a );
		}

		anim.setLoop( 0, -2, false );

		ImageCache.animators.setElementAt( anim, animid );
		ImageCache.animKeys[animid] = resid;

		return animid;
	}

	public static SpriteFrame getFrame( int index ) {
		// Null for a slot not yet decoded or freed by clearUnused.
		return ( SpriteFrame ) ImageCache.images.elementAt( index );
	}

	public static Sprite getAnimator( int index ) {
		// A slot still holding the placeholder Object fails this cast.
		return ( Sprite ) ImageCache.animators.elementAt( index );
	}

	/**
	* Blends two ARGB colors channel by channel.
	*/

	public static int blendColor( int first, int second, int percent, int max )
	{
		// Alpha uses >>> so the top byte stays unsigned. Green is interpolated in place and
		// masked, so a remainder below the byte cannot spill into blue.
		return ( lerp( first >>> 24, second >>> 24, percent, max ) << 24 ) |
		( lerp( ( first >> 16 ) & 0xFF, ( second >> 16 ) & 0xFF, percent, max ) << 16 ) |
		( lerp( first & 0xFF00, second & 0xFF00, percent, max ) & 0xFF00 ) |
		lerp( first & 0xFF, second & 0xFF, percent, max );
	}

	/**
	* Linear interpolation from a to b by the fraction i / n.
	*/

	public static int lerp( int a, int b, int i, int n ) {
		// Integer division truncates toward zero: lerp(10, 20, 1, 4) = 10 + 10 / 4 = 12; n of zero
		// throws ArithmeticException.
		return a + ( ( b - a ) * i / n );
	}
}
