/*
 * A pop-up list menu drawn over a translucent backdrop; the player moves a highlight over enabled
 * items and fires the highlighted one. state drives both paint and update. In state 0 scrollOffset
 * grows up to menuWidth and then becomes 1, which is still. In state 2 it shrinks to 0 and the
 * screen is then removed from its host. In state 3 the menu glides to a new position. relayout
 * rebuilds the item height, widths and menu rectangle from the anchor and align bits after any
 * change to text, order, title or position. update reads the keys and reports the fired item's id
 * to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends SoftKeyScreen
{
    /**
     * Pixels per 100 time units: a time of 40 moves 75 * 40 / 100 = 30 pixels.
     */
    private static int slideSpeed;
    static
    { slideSpeed = 75; }

    private int             state;
    private int             scrollOffset;
    private GameCanvas2[]   items;
    private int[]           visibleOrder;
    public  int             align;
    public  int             screenWidth2;
    public  int             screenHeight2;
    public  int             itemHeight;
    public  int             menuX;
    public  int             menuY;
    public  int             menuWidth;
    public  int             menuHeight;
    public  int[]           background;
    private int             fontHeight;
    private int             titleId;
    private int             backColor;
    private int             borderColor;
    private int             selected;
    private boolean         fireHeld;
    private EventHandler    listener;
    private boolean         locked;
    public  boolean         active2;
    public  int             animX;
    public  int             animY;


    private ListMenu()
    {
        state = 1;
        scrollOffset = 0;
        items = null;
        visibleOrder = null;
        align = 3;
        screenWidth2 = 0;
        screenHeight2 = 0;
        itemHeight = 0;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        background = null;
        fontHeight = 0;
        titleId = 0;
        backColor = 0;
        borderColor = 0x555555;
        // -1 means no item is highlighted; otherwise selected is a position in visibleOrder, not
        // an index into items.
        selected = -1;
        fireHeld = false;
        listener = null;
        locked = false;
        active2 = false;
        animX = 0;
        animY = 0;
    }

    public ListMenu(GameEngine engine, int titleId, CountLabel[] items,
            int[] visibleOrder, boolean locked)
    {
        this();
        // host must be set before setOrder and setTitleId, because relayout reads the line height
        // and string widths from it.
        super.host = engine;

        this.locked = locked;
        screenWidth2 = 239;
        screenHeight2 = 319;

        // menuWidth is still 0 here; relayout gives each visible item its real width afterwards.
        GameCanvas2[] items2 = new GameCanvas2[items.length];
        for (int i = 0; i < items2.length; ++i)
            items2[i] = new GameCanvas2(engine, items[i].label, -1,
                                        0x555555, 0xaaaaaa,
                                        menuWidth, 0, 0);
        this.items = items2;
        setOrder(visibleOrder);
        setTitleId(titleId);
        relayout();
    }

    public final void detach()
    {
        super.host = null;
        // Item values are cleared as well, so the menu drops its references before the base class
        // detaches.
        visibleOrder = null;

        for (int i = 0; i < items.length; ++i)
            items[i].value = null;

        super.detach();
    }

    private void setTitleId(int titleId)
    {
        this.titleId = titleId;
        relayout();
    }

    public final void setItemText(int vislIndex, String text)
    {
        // vislIndex indexes items directly and does not go through visibleOrder.
        items[vislIndex].label = text;
        relayout();
    }

    public final void setOrder(int[] visibleOrder)
    {
        // visibleOrder lists item indices in display order; null means every item in its natural
        // order.
        if (visibleOrder == null)
        {
            this.visibleOrder = new int[items.length];
            for (int i = 0; i < items.length; ++i)
                this.visibleOrder[i] = i;
        }
        else this.visibleOrder = visibleOrder;
        relayout();
        selectFirstEnabled();
    }

    public final void setOpen(boolean open)
    {
        if (open)
        {
            // Both branches end by clearing the highlight with select(-1).
            scrollOffset = 0;
            super.host.removeScreen(this);
            selectFirstEnabled();
        }
        else state = 2;
        select(-1);
        active2 = false;
    }

    /**
     * true shows the menu fully open and still. false switches to state 0, so it grows again from
     * the current scrollOffset.
     */
    public final void setActive(boolean active)
    {
        if (active)
        {
            state = 1;
            scrollOffset = menuWidth;
        }
        else
            state = 0;
        active2 = true;
    }


    public final void paint(Graphics g)
    {
        if (visibleOrder.length <= 0) return;

        final int workX = menuX;
        final int workY = menuY;
        final int workW = menuWidth;
        final int workH = menuHeight;

        int x = workX;
        int y = workY;
        int width = workW;
        int height = workH;

        switch (state)
        {
            case 0:
            case 2:
                // While sliding, align bit 4 decides which side of the anchor the visible part
                // grows from.
                if ((align & 4) != 0)
                {
                    x = screenWidth2 - menuWidth + scrollOffset;
                    width = scrollOffset;
                }
                else
                {
                    x = screenWidth2 - scrollOffset;
                    width = menuWidth + scrollOffset;
                }
                break;
            
            case 3:
                x = animX;
                y = animY;
                break;
        }

        int cx = x;
        int cy = y;
        // Only a negative y shortens the clip height; clamping x leaves the width as it is.
        if (cx < 0)
            cx = 0;
        if (cy < 0)
        {
            height += cy;
            cy = 0;
        }
        g.setClip(cx, cy, width, height);
        
        if (background != null)
        {
            // The backdrop buffer is menuWidth pixels wide and drawn with alpha, so its 0x88 alpha
            // darkens what lies under the menu.
            GameCanvas.drawPixels(g, background, 0, workW,
                                  cx, cy, workW, workH, true);
        }
        else
        {
            g.setColor(backColor);
            g.fillRect(cx, cy, width, height);
        }
        g.setColor(borderColor);
        // The border uses the unclamped x and y and the full menu size, so the clip trims it while
        // sliding.
        g.drawRect(x, y, workW - 1, workH - 1);
        int offset = y;
        SpriteCache.apply(titleId, super.host, g);

        for (int i = 0; i < visibleOrder.length; ++i)
        {
            int item = visibleOrder[i];
            // Each row is inset 4 px horizontally and 4 px from its top, and rows are spaced
            // itemHeight apart.
            items[item].paintItem(g, x + 4, offset + 3 + 1);
            offset += itemHeight;
        }
    }

    public final void update(int time)
    {
        if (state == 0)
        {
            // With menuWidth 98 and a time of 40 per update, 30 px is added each call, so the menu
            // is open after four updates.
            scrollOffset += (slideSpeed * time) / 100;
            if (scrollOffset > menuWidth)
            {
                scrollOffset = menuWidth;
                state = 1;
                selectFirstEnabled();
            }
        }
        else if (state == 2)
        {
            scrollOffset -= (slideSpeed * time) / 100;
            if (scrollOffset < 0)
            {
                scrollOffset = 0;
                super.host.removeScreen(this);
            }
        }
        else if (state == 3)
        {
            // Moves animX and animY toward the target, with 20 as the step argument, until both
            // match; the menu then becomes still.
            animX = GameUtil.stepToward(menuX, animX, 20);
            animY = GameUtil.stepToward(menuY, animY, 20);
            if (animX == menuX && animY == menuY)
                state = 1;
        }

        // A locked menu keeps animating but ignores all input.
        if (locked) return;

        if (super.host.hasFlags((byte) 2))
        {
            // Flag 2 is cleared when handled, so the keys are read once each time it is set.
            super.host.clearFlags((byte) 2);
            
            // Movement is ignored while fire is held, so the pressed item cannot change before
            // release.
            if (!fireHeld)
            {
                if (super.host.isHeld((byte) 1))
                    moveSelection(-1);
                else if (super.host.isHeld((byte) 6))
                    moveSelection(1);
            }
            
            // Pressing fire puts the highlighted item in state 2. The listener fires only on
            // release, and only if the item is still in state 2.
            if (super.host.isKeyDown((byte) 8))
            {
                if (selected >= 0 && selected < items.length)
                {
                    GameCanvas2 gc2 = items[visibleOrder[selected]];
                    gc2.setState(2);
                }
                fireHeld = true;
            }
            else if (super.host.isKeyReleased((byte) 8))
            {
                if (selected >= 0 && selected < items.length)
                {
                    GameCanvas2 gc2 = items[visibleOrder[selected]];
                    // Items with a negative itemId never fire.
                    if (gc2.state == 2 && listener != null && gc2.itemId >= 0)
                        listener.onEvent(ListScreen.itemEvent, gc2.itemId, gc2);
                    gc2.setState(1);
                }
                fireHeld = false;
            }
        }
    }

    public final void moveTo(int x, int y, int align)
    {
        // The glide starts only when the anchor or align changes, beginning at the old menuX and
        // menuY before setPosition computes the new ones.
        if ((x != screenWidth2) || (y != screenHeight2) || (this.align != align))
        {
            state = 3;
            animX = menuX;
            animY = menuY;
            setPosition(x, y, align);
        }
    }

    public final void setPosition(int x, int y, int align)
    {
        this.align = align;
        screenWidth2 = x;
        screenHeight2 = y;
        relayout();
    }

    private void relayout()
    {
        SpriteCache.getColor(titleId, super.host);
        // Each row is the font's line height plus 6 px of padding.
        fontHeight = super.host.getLineHeight();
        itemHeight = fontHeight + 6;

        int maxWidth = 0;
        menuHeight = itemHeight * visibleOrder.length;

        for (int i = 0; i < visibleOrder.length; ++i)
        {
            int item = visibleOrder[i];

            int itemWidth = super.host.stringWidth(items[item].label);
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
        }
        for (int i = 0; i < visibleOrder.length; ++i)
            items[visibleOrder[i]].width = maxWidth;

        // Example: labels 60 and 90 wide give items 90 wide and a menu 98 wide. The width is
        // capped at 220.
        maxWidth += 8;
        menuWidth = 220;
        if (maxWidth < menuWidth)
            menuWidth = maxWidth;
        // Bit 8 puts the menu below the anchor, otherwise above it; bit 4 puts it to the right,
        // otherwise to the left.
        if ((align & 8) != 0)
            menuY = screenHeight2;
        else
            menuY = screenHeight2 - menuHeight;
        if ((align & 4) != 0)
            menuX = screenWidth2;
        else
            menuX = screenWidth2 - menuWidth;
        // The backdrop is rebuilt at every relayout with menuWidth * menuHeight pixels of
        // translucent black.
        background = fillBuffer(menuWidth, menuHeight, 0x88000000);
    }

    private static int[] fillBuffer(int w, int h, int color)
    {
        int buf[] = new int[w * h];
        for (int i = 0; i < buf.length; ++i)
            buf[i] = color;
        return buf;
    }

    private void moveSelection(int delta)
    {
        if (locked)
            return;

        if (delta == 0)
            return;

        int o = selected;
        // With nothing highlighted, the search starts from the first item when moving up or the
        // last when moving down, so the first step wraps to the other end.
        if (selected == -1)
            o = delta <= 0 ? 0 : (visibleOrder.length - 1);

        int i = o;
        int dx = (delta <= 0 ? -1 : 1);
        // step with wrap-around until an enabled item or the start is reached
        do
        {
            i += dx;
            if (i < 0)
                i = visibleOrder.length - 1;
            else if (i >= visibleOrder.length)
                i = 0;
        }
        while (!items[visibleOrder[i]].enabled && i != o);
        // Coming back to the start position means no other enabled item exists, so the highlight
        // stays.
        if (i == o)
            return;

        select(i);
    }

    private void select(int index)
    {
        if (locked)
            return;

        // The old item returns to state 0 and the new one gets state 1; index -1 only clears.
        if (selected >= 0)
            items[visibleOrder[selected]].setState(0);
        selected = index;
        if (selected >= 0)
            items[visibleOrder[selected]].setState(1);
    }

    private void selectFirstEnabled()
    {
        int menuItemCount = visibleOrder.length;
        for (int i = 0; i < menuItemCount; ++i)
        {
            // If no item is enabled, the highlight is left as it is.
            if (!items[visibleOrder[i]].enabled)
                continue;

            select(i);
            break;
        }
    }
}
