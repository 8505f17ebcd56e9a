package unnamed;

/**
 * Particle system driven by an emitter; an emitter passes null to setEmitter to detach itself.
 */
public abstract class Renderer extends SoftKeyScreen
{
	public abstract void redraw();
	
	public abstract void setEmitter(DialogueCallback emitter);
	
	public abstract void spawn(int life, int x, int y, int vx, int vy);
	
	public abstract void setAccelY(int accel);

	public abstract void setAccelX(int accel);
}
