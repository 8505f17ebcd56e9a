/*
 * Draws an optional centred picture, a framed panel with the message word-wrapped to fit, and up
 * to two choice labels, and turns key input into an integer result. The constructor wraps the text
 * to the screen width less 6, and setFixedSize rewraps it to a given width and fixes the panel
 * size. update moves the highlight between the two labels and stores leftResult or rightResult in
 * result on confirm, or forcedResult on back when that is not -1. Callers poll result, which stays
 * -1 until then. paint and update finish by delegating to SoftKeyScreen, which only draws and
 * polls its soft keys once configure has activated them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ConfirmDialog extends SoftKeyScreen {
    private SpriteImage icon;
    private String text;
    private String leftLabel;
    private String rightLabel;
    private int leftResult;
    private int rightResult;
    /**
     * Index of the highlighted choice: 0 is the left label, 1 the right; setSelected ignores any
     * other value.
     */
    private int selected;
    /**
     * Stays -1 until update records a choice; callers read it to learn which value was picked.
     */
    public int result;
    private int blinkTimer;
    /**
     * Value put into result when back is pressed; -1, the constructor's default, leaves back
     * ignored.
     */
    public int forcedResult;
    /**
     * Panel size used by paint only when both are positive; 0 means the panel fits the wrapped
     * text.
     */
    private int fixedWidth;
    private int fixedHeight;
    private int maxLineWidth;
    /**
     * Each element is an int[]{first, last} pair of inclusive character indices into text, one per
     * wrapped line.
     */
    private Vector lines;

    public ConfirmDialog(GameEngine host, SpriteImage icon, String msg, String left, int leftValue, String right, int rightValue) {
        super.host = host;
        this.icon = icon;
        this.text = msg;
        this.leftLabel = left;
        this.rightLabel = right;
        this.leftResult = leftValue;
        this.rightResult = rightValue;
        this.selected = 0;
        this.result = -1;
        this.blinkTimer = 0;
        this.fixedWidth = 0;
        this.fixedHeight = 0;
        this.forcedResult = -1;
        // Wraps with 3 pixels spare on each side of the screen width.
        layoutLines(super.screenWidth - 6);
    }

    public final void detach() {
        super.host = null;
        this.lines = null;
        this.icon = null;
        this.text = null;
        // update checks for a null host, so it can still run after this; result and the labels
        // stay readable.
        super.detach();
    }

    private void layoutLines(int width) {
        // Style 4 is looked up before wrapping and measuring, the same style paint applies before
        // drawing these lines.
        SpriteCache.getColor(4, super.host);
        this.lines = GameUtil.wrapLines(super.host, this.text, width);
        this.maxLineWidth = 0;
        int n = this.lines.size();
        for (int i = 0; i < n; i++) {
            int[] range = (int[]) this.lines.elementAt(i);
            int w;
            // Ranges are inclusive, so the length is last - first + 1: the range {0, 4} measures 5
            // characters. The widest line is kept so paint can centre the text block.
            if ((w = super.host.stringWidth(this.text, range[0], range[1] - range[0] + 1)) > this.maxLineWidth) {
                this.maxLineWidth = w;
            }
        }
    }

    public final void setFixedSize(int width, int height) {
        this.fixedWidth = width;
        this.fixedHeight = height;
        // paint uses the size only if both values are positive, but the text is rewrapped to width
        // either way.
        layoutLines(width);
    }

    public final void paint(Graphics g) {
        g.setColor(-16777216);
        if (this.icon != null) {
            int dy = super.screenHeight - this.icon.height;
            int dx = super.screenWidth - this.icon.width;
            // dy and dx are the spare height and width around the icon, split evenly. Example: a
            // 300-high icon on a 320-high screen leaves dy 20, so 10-pixel bars fill top and
            // bottom.
            if (dy > 0) {
                g.fillRect(0, 0, super.screenWidth, dy / 2);
                g.fillRect(0, super.screenHeight - dy / 2, super.screenWidth, dy / 2);
            }
            if (dx > 0) {
                g.fillRect(0, 0, dx / 2, super.screenHeight);
                g.fillRect(super.screenWidth - dx / 2, 0, dx / 2, super.screenHeight);
            }
            this.icon.draw(g, (super.screenWidth - this.icon.width) / 2, (super.screenHeight - this.icon.height) / 2, 0);
        }
        SpriteCache.apply(4, super.host, g);
        int lineHeight = super.host.getLineHeight();
        int panelW;
        int panelH;
        int startY;
        // Fixed mode starts the text so that three rows of lineHeight + 2 are centred. The
        // automatic panel holds the text rows plus two more, one blank and one for the labels.
        // Example: 3 lines with lineHeight 14 give panelH 16 * 5 = 80.
        if (this.fixedWidth > 0 && this.fixedHeight > 0) {
            panelW = this.fixedWidth;
            panelH = this.fixedHeight;
            startY = (super.screenHeight - (lineHeight + 2) * 3) / 2;
        } else {
            panelW = this.maxLineWidth;
            panelH = (lineHeight + 2) * (this.lines.size() + 2);
            startY = (super.screenHeight - panelH) / 2;
        }
        // The text block is centred on maxLineWidth and the panel on panelW, and in fixed mode the
        // two can differ.
        int drawX = (super.screenWidth - this.maxLineWidth) / 2;
        int panelX = (super.screenWidth - panelW) / 2;
        int panelY = (super.screenHeight - panelH) / 2;
        g.setColor(-16777216);
        // A fill, an outline one pixel outside it, and two-pixel strips along the bottom and right
        // edges.
        g.fillRect(panelX - 2, panelY - 2, panelW + 4, panelH + 4);
        g.setColor(-2237184);
        g.drawRect(panelX - 3, panelY - 3, panelW + 5, panelH + 5);
        g.setColor(-11206656);
        g.fillRect(panelX, panelY + panelH + 3, panelW + 5, 2);
        g.fillRect(panelX + panelW + 3, panelY, 2, panelH + 3);
        int x = drawX;
        int y = startY;
        int n = this.lines.size();
        SpriteCache.apply(4, super.host, g);
        for (int i = 0; i < n; i++) {
            int[] range = (int[]) this.lines.elementAt(i);
            // Anchor 17 is HCENTER|TOP, so each line is centred on the middle of the block.
            super.host.drawSubstring(g, this.text, range[0], range[1] - range[0] + 1, x + this.maxLineWidth / 2, y, 17);
            y += lineHeight + 2;
        }
        g.setColor(-256);
        // Leaves one empty row between the message and the labels.
        y += lineHeight + 2;
        // The labels sit either side of a 16-pixel gap at mid-screen. Anchor 24 (TOP|RIGHT) ends
        // the left one at centre - 8 and anchor 20 (TOP|LEFT) starts the right one at centre + 8.
        // Each highlight frame reaches 2 pixels past its text.
        int x2 = super.screenWidth / 2 - 8;
        if (this.leftLabel != null) {
            super.host.drawText(g, this.leftLabel, x2, y, 24);
            if (this.blinkTimer > 0 && this.selected == 0) {
                int w = super.host.stringWidth(this.leftLabel);
                g.drawRect(x2 - 2 - w, y - 2, w + 4, lineHeight + 4);
            }
        }
        int x3 = x2 + 16;
        if (this.rightLabel != null) {
            super.host.drawText(g, this.rightLabel, x3, y, 20);
            if (this.blinkTimer > 0 && this.selected == 1) {
                int w = super.host.stringWidth(this.rightLabel);
                g.drawRect(x3 - 2, y - 2, w + 4, lineHeight + 4);
            }
        }
        super.paint(g);
    }

    public final void update(int dt) {
        // Keys are read only while host flag 2 is set, and the flag is cleared afterwards, so one
        // set of key states is handled once. The navigation checks run before the confirm check,
        // so a move and a confirm in the same tick confirm the new selection.
        if (super.host != null && super.host.hasFlags((byte) 2)) {
            if (super.host.isKeyDown((byte) 2) || super.host.isKeyDown((byte) 20)) {
                this.selected = 0;
                // Resetting to 0 shows the frame as soon as the next dt is added.
                this.blinkTimer = 0;
            }
            if (super.host.isKeyDown((byte) 5) || super.host.isKeyDown((byte) 22)) {
                this.selected = 1;
                this.blinkTimer = 0;
            }
            if (super.host.isKeyDown((byte) 8) || super.host.isKeyDown((byte) 21)) {
                this.result = this.selected == 0 ? this.leftResult : this.rightResult;
            }
            // Back is checked last, so it overrides a confirm in the same tick.
            if (this.forcedResult != -1 && super.host.isBackPressed()) {
                this.result = this.forcedResult;
            }
            super.host.clearFlags((byte) 2);
        }
        // Selection frame blinks: visible while the timer is positive
        this.blinkTimer += dt;
        // Subtracting 1200 rather than 1000 drops the timer about 200 below zero and hides the
        // frame for that long. Example: 990 + 40 = 1030 becomes -170.
        if (this.blinkTimer >= 1000) {
            this.blinkTimer -= 1200;
        }
        super.update(dt);
    }

    public final void setSelected(int i) {
        if (i >= 0 && i <= 1) {
            this.selected = i;
        }
    }
}
