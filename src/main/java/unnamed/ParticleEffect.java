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
    private DialogueCallback listener = null;
    public int accelX = 0;
    public int accelY = 0;

    public ParticleEffect(GameEngine host, int count) {
        super.host = host;
        for (int i = 0; i < count; i++) {
            this.freeParticles = new LinkedNode().insertAfter(this.freeParticles);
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

    public final void setCallback(DialogueCallback callback) {
        this.listener = callback;
    }

    /**
     * Spawns one particle. dx1 is its lifetime in dt units, dy1/dx2 its position and dy2/p4 its
     * velocity; positions are held in 8.8 fixed point. Does nothing when the pool is empty.
     */
    public final void fillRect(int dx1, int dy1, int dx2, int dy2, int p4) {
        if (this.freeParticles != null) {
            LinkedNode cur = this.freeParticles;
            this.freeParticles = this.freeParticles.unlink();
            cur.index = 1;
            cur.kind = dx1;
            cur.value = dy1 << 8;
            cur.count = dx2 << 8;
            cur.depth = dy2;
            cur.flags = p4;
            // The colour index starts at 255, the top of the ramp.
            cur.state = 255;
            this.particles = cur.insertAfter(this.particles);
        }
    }

    /**
     * Sets the vertical acceleration added to every live particle's velocity on each update.
     */
    public final void setColor(int color) {
        this.accelY = color;
    }

    /**
     * Sets the horizontal acceleration.
     */
    public final void setAlpha(int alpha) {
        this.accelX = alpha;
    }

    public final void update(int dt) {
        if (this.listener != null) {
            this.listener.onResult(this, dt);
        }
        LinkedNode cur = this.particles;
        while (cur != null) {
            // Speeds are per 40 dt units with integer division. state drops 4 per 40, so it stays
            // unchanged when dt is below 10.
            cur.value += cur.depth * dt / 40;
            cur.count += cur.flags * dt / 40;
            cur.depth += this.accelX * dt / 40;
            cur.flags += this.accelY * dt / 40;
            cur.state -= 4 * dt / 40;
            cur.kind -= dt;
            if (cur.kind <= 0 || cur.state <= 0) {
                cur.index = 0;
                // A dying head hands the list on to the next node; the last one empties it.
                if (cur == this.particles) {
                    this.particles = cur.next;
                }
                // Read next first, because unlink and insertAfter rewire this node.
                LinkedNode nextCur = cur.next;
                cur.unlink();
                this.freeParticles = cur.insertAfter(this.freeParticles);
                cur = nextCur;
                continue;
            }
            cur = next(cur);
        }
    }

    public final void paint(Graphics g) {
        LinkedNode cur = this.particles;
        while (cur != null) {
            if (cur.index == 1) {
                // Live particles keep state within 1..255, so it always indexes the palette.
                int index = cur.state;
                g.setColor(this.palette[index]);
                int x = cur.value >> 8;
                int y = cur.count >> 8;
                g.drawLine(x, y, x, y);
            }
            cur = next(cur);
        }
    }

    private static LinkedNode next(LinkedNode n) {
        return n.next;
    }
}
