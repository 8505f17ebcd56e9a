package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Parallel static arrays indexed by entry; allocate must run before any other method and discards
 * every earlier entry.
 */
public final class SpriteCache
{
	private static int[] colors = null;
	private static int[] states = null;
	private static int[] cacheSlots = null;
	private static SpriteImage[][] frames = null; // cached frames
	
	public static void allocate(int count)
	{
		colors = new int[count];
		states = new int[count];
		frames = new SpriteImage[count][];
		cacheSlots = new int[count];
	}
	
	public static void define(int index, int value)
	{
		colors[index] = value;
		states[index] = 1;
		cacheSlots[index] = -1;
		frames[index] = null;
	}

	public static void load(int index, GameCanvas canvas)
	{
		int shared = -1; 
		// Only defined entries are loaded, and only once.
		if (states[index] != 1 || frames[index] != null)
		{
			return;
		}
		// reuse frames already loaded for an entry with the same value
		for (int other = 0; other < colors.length; other++)
		{
			// Frames already loaded for an entry with the same value are shared, so each value is
			// read once.
			if (colors[index] == colors[other])
			{
				if (frames[other] != null)
				{
					shared = other;
				}
			}
		}
		if (shared != -1)
		{
			frames[index] = frames[shared];
			return;
		}
		frames[index] = canvas.loadFrames(colors[index]);
	}
	
	public static void unload(int index, GameCanvas canvas)
	{
		if (states[index] == 1)
		{
			canvas.setFrames((SpriteImage[])null);
			frames[index] = null;
		}
	}
	
	public static void apply(int index, GameCanvas canvas, Graphics graphics)
	{
		graphics.setColor(getColor(index, canvas));
	}
	
	public static int getColor(int index, GameCanvas canvas)
	{
		// Defined entries return 0xFFFFFFFF; entries never defined keep state 0 and return their
		// cacheSlots value.
		int color = 0xFFFFFFFF;
		switch (states[index])
		{
		case 0:
			canvas.setFont(colors[index]);
			color = cacheSlots[index];
			return color;
		case 1:
			if (frames[index] == null)
			{
				load(index, canvas);
			}
			canvas.setFrames(frames[index]);
			return color;
		}
		return color;
	}
}
