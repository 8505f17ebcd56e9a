package unnamed;

/**
 * Spawns a burst of randomly placed particles on each emit, then removes itself from the
 * particle system once its tick budget is spent.
 */
public final class ParticleBurst implements DialogueCallback
{
    private int remainingTicks;
    public int particleLife;
    public int baseAngle;
    public int jitterX;
    public int jitterY;
    public int angleJitter;
    public int baseRadius;
    public int radiusJitter;
    public int baseX;
    public int baseY;
    public int stepCount;

    
    public ParticleBurst(int ticks, int particleLife, int baseAngle, int jitterX,
        int jitterY, int angleJitter, int baseRadius, int radiusJitter,
        int baseX, int baseY, int stepCount)
    {
        this.remainingTicks = ticks;
        this.particleLife = particleLife;
        this.baseAngle = baseAngle;
        this.jitterX = jitterX;
        this.jitterY = jitterY;
        this.angleJitter = angleJitter;
        this.baseRadius = baseRadius;
        this.radiusJitter = radiusJitter;
        this.baseX = baseX;
        this.baseY = baseY;
        this.stepCount = stepCount;
    }

    public final void emit(Renderer effect, int dt)
    {
        // The particle count scales with the elapsed time: stepCount 20 and dt 10 give 20 *
        // 10 / 40 = 5. Integer division means a small dt can give zero.
        int iterations = stepCount * dt / 40;
        
        for (int i = 0; i < iterations; ++i)
        {
            int x = baseX;
            int y = baseY;
            if (jitterX != 0)
                x += GameUtil.randomRange(-jitterX, jitterX);
            if (jitterY != 0)
                y += GameUtil.randomRange(-jitterY, jitterY);
            // Adding 180 turns the burst to face the opposite way. The result is wrapped with %
            // 360 before it indexes the sine and cosine tables.
            int angle = baseAngle + 180 + GameUtil.randomRange(-angleJitter, angleJitter);
            angle %= 360;
            
            // radius in 8-bit fixed point
            int radius = baseRadius + GameUtil.randomRange(-radiusJitter, radiusJitter) << 8;
            int cos = GameUtil.cosTable[angle];
            int sin = GameUtil.sinTable[angle];
            int rx = FixedMath.toInt(FixedMath.multiply(cos, radius));
            int ry = FixedMath.toInt(FixedMath.multiply(sin, radius));
    
            effect.spawn(particleLife, x, y, rx , ry );
        }
        
        // The emitter is cleared once the ticks reach zero or below, so a large final dt can
        // overshoot without harm.
        remainingTicks -= dt;
        
        if (remainingTicks <= 0)
            effect.setEmitter(null);
    }

}
