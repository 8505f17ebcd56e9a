/*
 * Base for screens with a two-label soft-key bar at the bottom. configure activates the bar and
 * takes lineHeight, baseY and panelTop from the chosen style; until then active is false and
 * neither update nor paint does anything. update polls the two soft keys while host flag 1 is set.
 * When a key is released, dispatch passes its panel to callback with token. paintBody draws the
 * bar and each panel's label; the subclasses here call update and paint last in their own
 * overrides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SoftKeyScreen {
    public GameEngine host = null;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int panelTop = 320;
    /**
     * Static, so a change applies to every screen.
     */
    public static byte leftKey = 27;
    public static byte rightKey = 29;
    public static final Object token = new Object();
    private GameCanvas2 leftPanel = null;
    private GameCanvas2 rightPanel = null;
    public boolean rightHeld = false;
    public boolean leftHeld = false;
    public int lineHeight = 0;
    public int baseY = 0;
    public boolean active = false;
    public int theme = 0;
    public EventHandler callback = null;

    public void redraw() {
        this.host.repaintNow();
    }

    public void detach() {
        this.callback = null;
        GameUtil.requestGc();
    }

    public void onChange(int value) {
    }

    public void update(int dt) {
        if (this.active && this.host.hasFlags((byte) 1)) {
            pollKeys();
            this.host.clearFlags((byte) 1);
        }
    }

    public void paint(Graphics g) {
        if (this.active) {
            paintBody(g);
        }
    }

    /**
     * Arguments come right first, then left.
     */
    public final void setPanels(GameCanvas2 right, GameCanvas2 left) {
        this.leftPanel = left;
        this.rightPanel = right;
    }

    /**
     * Side 1 is the left panel and 0 the right; any other value returns null.
     */
    public final GameCanvas2 getPanel(short side) {
        GameCanvas2 panel = null;
        if (side == 1) {
            panel = this.leftPanel;
        } else if (side == 0) {
            panel = this.rightPanel;
        }
        return panel;
    }

    public void configure(boolean show, int theme) {
        this.active = show;
        this.theme = theme;
        SpriteCache.getColor(theme, this.host);
        // lineHeight is read after the theme style is looked up. baseY is the bottom edge the
        // labels are anchored to, and panelTop is the bar's top.
        this.lineHeight = this.host.getLineHeight();
        this.baseY = this.screenHeight;
        this.panelTop = this.screenHeight - this.lineHeight;
    }

    public void dispatch(GameCanvas2 panel) {
        if (this.callback != null) {
            // The panel's itemId goes with token, so the handler can tell the two keys apart.
            this.callback.onEvent(token, panel.itemId, panel);
        }
    }

    public void paintBody(Graphics g) {
        g.setColor(0);
        // The bar uses a fixed 240 by 320 layout and is 3 pixels deeper than a text line.
        g.fillRect(0, 320 - this.lineHeight, 240, this.lineHeight + 3);
        if (this.leftPanel != null) {
            paintButton(g, this.leftPanel.label, (short) 1, this.leftHeld);
        }
        if (this.rightPanel != null) {
            paintButton(g, this.rightPanel.label, (short) 0, this.rightHeld);
        }
    }

    // A soft key fires when it is released after having been pressed
    public final void pollKeys() {
        // Nothing is tracked while callback is null. If both keys are released in the same call,
        // only the right panel is dispatched, because it is checked last and overwrites selected.
        GameCanvas2 selected = null;
        if (this.host.isKeyDown(leftKey) && this.callback != null) {
            this.leftHeld = true;
        }
        if (this.host.isKeyDown(rightKey) && this.callback != null) {
            this.rightHeld = true;
        }
        if (this.leftHeld && !this.host.isHeld(leftKey) && this.callback != null) {
            selected = this.leftPanel;
            this.leftHeld = false;
        }
        if (this.rightHeld && !this.host.isHeld(rightKey) && this.callback != null) {
            selected = this.rightPanel;
            this.rightHeld = false;
        }
        if (selected != null) {
            dispatch(selected);
        }
    }

    public final void paintButton(Graphics g, String text, short side, boolean invert) {
        // Side 0 right-aligns the label 3 pixels from x 240 and side 1 puts it at x 3. Anchor 36
        // (BOTTOM|LEFT) rests its bottom on baseY. A held key adds a frame around the label, and
        // the theme is applied again afterwards so the text keeps the theme's colour.
        SpriteCache.apply(this.theme, this.host, g);
        int x = 0;
        int width = this.host.stringWidth(text);
        int height = this.host.getLineHeight();
        switch (side) {
            case 0:
                x = 240 - width - 3;
                break;
            case 1:
                x = 3;
                break;
        }
        if (invert) {
            g.setColor(8947848);
            g.drawRect(x - 1, this.baseY - height, width + 1, height - 1);
            SpriteCache.apply(this.theme, this.host, g);
        }
        this.host.drawText(g, text, x, this.baseY, 36);
    }
}
