package unnamed;

/**
 * Particle effect advanced once per emit call; the first constructor gives mode 0, the second
 * mode 1.
 */
public final class SparkleEmitter implements DialogueCallback
{
	private int x;
	private int y;
	private int interval;
	private int angularSpeed;
	private int angle;
	private int radius;
	private int lifetime;
	private int particleLife;
	private int mode;
	private int jitter;
	private int particleCount;
	public static final int TRAIL_SPEED_MIN = FixedMath.toFixed(50);
	public static final int TRAIL_SPEED_MAX = FixedMath.toFixed(200);
	public static final int BURST_SPEED_MIN = FixedMath.toFixed(600);
	public static final int BURST_SPEED_MAX = FixedMath.toFixed(610);
	public int elapsed = 0;
	
	public SparkleEmitter(int x, int y, int interval, int radius, int speed, int jitter, int angle, int count, int lifetime, int particleLife)
	{
		this.lifetime = lifetime;
		this.x = x;
		this.y = y;
		// Radius is kept in fixed point, so multiplying it by a table entry and calling toInt
		// gives pixels.
		this.radius = FixedMath.toFixed(radius);
		this.angularSpeed = speed;
		this.interval = interval;
		this.angle = angle;
		this.particleCount = count;
		this.particleLife = particleLife;
		this.jitter = jitter;
		this.mode = 0;
	}
	
	/**
	 * Ring-burst constructor; interval, angle and speed stay zero because mode 1 never reads them.
	 */
	public SparkleEmitter(int x, int y, int radius, int jitter, int count, int lifetime, int particleLife)
	{
		this.x = x;
		this.y = y;
		this.radius = FixedMath.toFixed(radius);
		this.jitter = jitter;
		this.particleCount = count;
		this.lifetime = lifetime;
		this.particleLife = particleLife;
		this.mode = 1;
	}

	public final void emit(Renderer renderer, int deltaTime)
	{
		switch (mode)
		{
		// rotating emitter: every interval it emits along the current angle and advances it
		case 0:
			elapsed += deltaTime;
			if (elapsed >= interval)
			{
				// Resetting to zero drops any time past the interval, so emissions never catch up
				// after a long frame.
				elapsed = 0;
				// Example: angularSpeed 10 and deltaTime 80 give a step of 20, which is over 15
				// and adds an emission at angle + 10.
				int step = angularSpeed * deltaTime / 40;
				// a large step gets an extra emission halfway so the trail has no gap
				if (step > 15)
				{
					emitAt(renderer, angle + step / 2);
				}
				angle += step;
				emitAt(renderer, angle);
			}
			break;
		// ring burst: particles start on the circle and move along its tangent
		case 1:
			// Every call emits a new ring of particleCount particles until lifetime runs out.
			for (int n = 0; n < particleCount; n++)
			{
				int dir = GameUtil.randomRange(0, 359);
				int px = x + FixedMath.toInt(FixedMath.multiply(GameUtil.cosTable[dir], radius));
				int py = y + FixedMath.toInt(FixedMath.multiply(GameUtil.sinTable[dir], radius));
				// Adding 90 degrees to dir gives the tangent, so particles spin off the circle
				// instead of flying outward.
				renderer.spawn(particleLife, px + GameUtil.randomRange(-jitter, jitter), py + GameUtil.randomRange(-jitter, jitter),
						FixedMath.toInt(FixedMath.multiply(GameUtil.cosTable[(dir + 90) % 360], GameUtil.randomRange(BURST_SPEED_MIN, BURST_SPEED_MAX))),
						FixedMath.toInt(FixedMath.multiply(GameUtil.sinTable[(dir + 90) % 360], GameUtil.randomRange(BURST_SPEED_MIN, BURST_SPEED_MAX))));
			}
		break;
		}
		// Once lifetime reaches zero the emitter detaches itself from the particle system.
		lifetime -= deltaTime;
		if (lifetime <= 0)
		{
			renderer.setEmitter(null);
		}
	}

	private void emitAt(Renderer renderer, int angle)
	{
		// In mode 0 the angle grows without bound; the modulo keeps a non-negative angle's table
		// index between 0 and 359.
		angle %= 360;
		int startX = x + FixedMath.toInt(FixedMath.multiply(GameUtil.cosTable[angle], radius));
		int startY = y + FixedMath.toInt(FixedMath.multiply(GameUtil.sinTable[angle], radius));
		for (int n = 0; n < particleCount; n++)
		{
			renderer.spawn(particleLife, startX + GameUtil.randomRange(-jitter, jitter), startY + GameUtil.randomRange(-jitter, jitter),
					FixedMath.toInt(FixedMath.multiply(GameUtil.cosTable[angle], GameUtil.randomRange(TRAIL_SPEED_MIN, TRAIL_SPEED_MAX))),
					FixedMath.toInt(FixedMath.multiply(GameUtil.sinTable[angle], GameUtil.randomRange(TRAIL_SPEED_MIN, TRAIL_SPEED_MAX))));
		}
	}
}
