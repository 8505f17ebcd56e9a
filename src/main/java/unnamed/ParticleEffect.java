package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of point particles. Nodes move between the free list and the live list, so nothing is
 * allocated after construction.
 */
public final class ParticleEffect extends Renderer {
    private LinkedNode particles = null;
    private LinkedNode freeParticles = null;
    private int[] palette;
    private DialogueCallback emitter = null;
    public int accelX = 0;
    public int accelY = 0;

    public ParticleEffect(GameEngine host, int count) {
        super.host = host;
        for (int i = 0; i < count; i++) {
            this.freeParticles = new LinkedNode().insertBefore(this.freeParticles);
        }
        // Colour ramp indexed by a particle's remaining life (0..255)
        this.palette = new int[256];
        for (int i = 0; i < 32; i++) {
            this.palette[i] = i << 1;
            this.palette[i + 32] = (i << 3 << 16) + (64 - (i << 1));
            this.palette[i + 64] = 0xFF000000 | 0xFF0000 + (i << 3 << 8);
            this.palette[i + 96] = 0xFF000000 | 0xFFFF00 + (i << 2);
            this.palette[i + 128] = 0xFF000000 | 0xFFFF00 + (64 + (i << 2));
            this.palette[i + 160] = 0xFF000000 | 0xFFFF00 + (128 + (i << 2));
            this.palette[i + 192] = 0xFF000000 | 0xFFFFC0 + i;
            this.palette[i + 224] = 0xFF000000 | 0xFFFFE0 + i;
        }
    }

    public final void redraw() {
    }

    public final void setEmitter(DialogueCallback emitter) {
        this.emitter = emitter;
    }

    /**
     * Spawns one particle. life is its lifetime in dt units, x/y its position and vx/vy its
     * velocity; positions are held in 8.8 fixed point. Does nothing when the pool is empty.
     */
    public final void spawn(int life, int x, int y, int vx, int vy) {
        if (this.freeParticles != null) {
            LinkedNode cur = this.freeParticles;
            this.freeParticles = this.freeParticles.unlink();
            cur.alive = 1;
            cur.life = life;
            cur.x = x << 8;
            cur.y = y << 8;
            cur.vx = vx;
            cur.vy = vy;
            // The colour index starts at 255, the top of the ramp.
            cur.colorIndex = 255;
            this.particles = cur.insertBefore(this.particles);
        }
    }

    /**
     * Sets the vertical acceleration added to every live particle's velocity on each update.
     */
    public final void setAccelY(int accel) {
        this.accelY = accel;
    }

    /**
     * Sets the horizontal acceleration.
     */
    public final void setAccelX(int accel) {
        this.accelX = accel;
    }

    public final void update(int dt) {
        if (this.emitter != null) {
            this.emitter.emit(this, dt);
        }
        LinkedNode cur = this.particles;
        while (cur != null) {
            // Speeds are per 40 dt units with integer division. colorIndex drops 4 per 40, so it
            // stays unchanged when dt is below 10.
            cur.x += cur.vx * dt / 40;
            cur.y += cur.vy * dt / 40;
            cur.vx += this.accelX * dt / 40;
            cur.vy += this.accelY * dt / 40;
            cur.colorIndex -= 4 * dt / 40;
            cur.life -= dt;
            if (cur.life <= 0 || cur.colorIndex <= 0) {
                cur.alive = 0;
                // A dying head hands the list on to the next node; the last one empties it.
                if (cur == this.particles) {
                    this.particles = cur.next;
                }
                // Read next first, because unlink and insertBefore rewire this node.
                LinkedNode nextCur = cur.next;
                cur.unlink();
                this.freeParticles = cur.insertBefore(this.freeParticles);
                cur = nextCur;
                continue;
            }
            cur = next(cur);
        }
    }

    public final void paint(Graphics g) {
        LinkedNode cur = this.particles;
        while (cur != null) {
            if (cur.alive == 1) {
                // Live particles keep colorIndex within 1..255, so it always indexes the palette.
                g.setColor(this.palette[cur.colorIndex]);
                int x = cur.x >> 8;
                int y = cur.y >> 8;
                g.drawLine(x, y, x, y);
            }
            cur = next(cur);
        }
    }

    private static LinkedNode next(LinkedNode n) {
        return n.next;
    }
}
