package unnamed;

/**
 * Draws a burst of randomly placed rectangles each time it gets a result, then removes itself from
 * the renderer once its tick budget is spent.
 */
public final class ParticleBurst implements DialogueCallback
{
    private int remainingTicks;
    public int layer;
    public int baseAngle;
    public int jitterX;
    public int jitterY;
    public int angleJitter;
    public int baseRadius;
    public int radiusJitter;
    public int baseX;
    public int baseY;
    public int stepCount;

    
    public ParticleBurst(int ticks, int layer, int baseAngle, int jitterX,
        int jitterY, int angleJitter, int baseRadius, int radiusJitter,
        int baseX, int baseY, int stepCount)
    {
        this.remainingTicks = 0;
        this.remainingTicks = ticks;
        this.layer = layer;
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

    public final void onResult(Renderer rend, int state)
    {
        // The rectangle count scales with the elapsed amount: stepCount 20 and state 10 give 20 *
        // 10 / 40 = 5. Integer division means a small state can give zero.
        int iterations = stepCount * state / 40;
        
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
            int rx = 0;
            rx = FixedMath.toInt(FixedMath.multiply(cos, radius));
            int ry = 0;
            ry = FixedMath.toInt(FixedMath.multiply(sin, radius));
    
            rend.fillRect(layer, x, y, rx , ry );
        }
        
        // The callback is cleared once the ticks reach zero or below, so a large final state can
        // overshoot without harm.
        remainingTicks -= state;
        
        if (remainingTicks <= 0)
            rend.setCallback((DialogueCallback)null);
    }

}
