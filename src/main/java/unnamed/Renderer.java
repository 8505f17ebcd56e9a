package unnamed;

/**
 * Drawing target for effects; an effect passes null to setCallback to detach itself.
 */
public abstract class Renderer extends SoftKeyScreen
{
	public abstract void redraw();
	
	public abstract void setCallback(DialogueCallback cb);
	
	public abstract void fillRect(int color, int x, int y, int vx, int vy);
	
	public abstract void setColor(int color);

	public abstract void setAlpha(int color);
}
