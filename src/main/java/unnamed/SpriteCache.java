/*
 * Static table of entries held in parallel arrays, and allocate must run before any other call
 * because every method indexes them. define marks an entry with state 1 and a value, and load
 * fetches its frames from the canvas on first use. getColor and apply hand the entry's font or
 * frames to the canvas before drawing and return a color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteCache
{
	private static int[] fontIds = null;
	private static int[] states = null;
	private static int[] textColors = null;
	private static SpriteImage[][] frames = null; // cached frames
	
	public static void allocate(int count)
	{
		fontIds = new int[count];
		states = new int[count];
		frames = new SpriteImage[count][];
		textColors = new int[count];
	}
	
	public static void define(int index, int value)
	{
		fontIds[index] = value;
		states[index] = 1;
		textColors[index] = -1;
		frames[index] = null;
	}

	public static void load(int index, GameCanvas canvas)
	{
		int shared = -1; 
		if (states[index] != 1 || frames[index] != null)
		{
			return;
		}
		// reuse frames already loaded for an entry with the same value
		for (int other = 0; other < fontIds.length; other++)
		{
			// frames[index] is still null here, so the entry never matches itself; when several
			// entries share the value, the last one with frames wins.
			if (fontIds[index] == fontIds[other])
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
		frames[index] = canvas.loadFrames(fontIds[index]);
	}
	
	public static void unload(int index, GameCanvas canvas)
	{
		// Other entries sharing the same frame array keep their reference, so only this entry
		// reloads on next use.
		if (states[index] == 1)
		{
			canvas.setFrames(null);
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
		// textColors value.
		int color = 0xFFFFFFFF;
		switch (states[index])
		{
		case 0:
			canvas.setFont(fontIds[index]);
			color = textColors[index];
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
