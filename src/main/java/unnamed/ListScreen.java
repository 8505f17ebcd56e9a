/*
 * A scrolling vertical menu of GameCanvas2 items drawn over an optional background image, overlay,
 * gradient, title and panel, with scroll arrows in the soft-key bar. layout derives contentY,
 * contentTop, the arrow positions and visibleHeight from these settings, then calls computeScroll,
 * which moves scrollPos so the selected item lies in the window; each setter that changes geometry
 * reruns it. update reads keys only while host flag 2 is set. It moves the selection or tracks a
 * press-and-release on the selected item and reports to callback2 with itemEvent or menuEvent.
 * paint clips to the window, translates by scrollPos and draws only the items that overlap it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListScreen extends SoftKeyScreen {
    /**
     * Identity tokens passed as the first onEvent argument: itemEvent when a selected item is
     * released, menuEvent when a key in actionMask is down. Handlers compare them by reference.
     */
    public static final Object itemEvent = new Object();
    public static final Object menuEvent = new Object();
    /**
     * May be null, and paint then shows "No Items". Array order is top-to-bottom order; each item
     * takes iconHeight plus itemGap of vertical space.
     */
    public GameCanvas2[] items = null;
    /**
     * -1 when no item was enabled at the last selectFirst; update and moveSelection check for this
     * before indexing items.
     */
    public int selectedIndex = 0;
    public EventHandler callback2 = null;
    public boolean noBackground = false;
    private boolean useGradient = false;
    private int[] gradient = null;
    public SpriteImage background = null;
    public SpriteImage overlay = null;
    public SpriteImage scrollUpIcon = null;
    public SpriteImage scrollDownIcon = null;
    private String title = null;
    private int titleY = 0;
    private int titleStyle = 0;
    private int textStyle = 0;
    /**
     * 1 centres items on the first item's width, 2 starts them at the right screen edge, and any
     * other value at x 0.
     */
    private int layoutMode = 1;
    public int backgroundX = 0;
    public int backgroundY = 0;
    public int overlayX = 0;
    public int contentY = 0;
    public int topPadding = 0;
    public int itemX = 0;
    private int downArrowX = 0;
    private int downArrowY = 0;
    private int upArrowX = 0;
    private int upArrowY = 0;
    private int contentTop = 0;
    /**
     * Pixels of content scrolled above contentTop.
     */
    private int scrollPos = 0;
    private int visibleHeight = 0;
    /**
     * Bitmask tested against host.getKeysDown() on every update; any overlap sends menuEvent.
     */
    public int actionMask = 32784;
    /**
     * True between the press and the release of the confirm key on the selected item; navigation
     * is ignored meanwhile.
     */
    public boolean editing = false;
    /**
     * Set by layoutItems while items slide in; update collapses it once no item is scrolling.
     */
    public boolean expanded = false;
    public int itemGap = 2;
    /**
     * Built only for translucent panel colours; when null, paint fills the panel with fillColor.
     */
    public int[] overlayPixels = null;
    public int fillColor = 0;
    public int insetX = 0;
    public int insetY = 0;
    public int panelX = 0;
    public int panelY = 0;
    public boolean hasPanel = false;

    public ListScreen() {
    }

    /**
     * Centres the background horizontally, and vertically too unless it is taller than the screen,
     * when it is top-aligned. Items start 20 pixels below the overlay's bottom, or at y 40 without
     * one. Example with layoutMode 1, a 240-wide screen and a 100-wide first item: itemX is 120 -
     * 50 = 70. Ends with layout and selectFirst, so the first enabled item is highlighted at once.
     */
    public ListScreen(GameEngine host, EventHandler callback, GameCanvas2[] items, SpriteImage bg, SpriteImage overlay, SpriteImage upArrow, SpriteImage downArrow, int layoutMode) {
        super.host = host;
        this.callback2 = callback;
        this.items = items;
        this.background = bg;
        this.overlay = overlay;
        this.scrollUpIcon = upArrow;
        this.scrollDownIcon = downArrow;
        this.layoutMode = layoutMode;
        if (this.background != null) {
            this.backgroundX = (super.screenWidth - this.background.width) / 2;
            if (this.background.height > super.screenHeight) {
                this.backgroundY = 0;
            } else {
                this.backgroundY = (super.screenHeight - this.background.height) / 2;
            }
        }
        if (this.overlay != null) {
            this.overlayX = (super.screenWidth - this.overlay.width) / 2;
            this.contentY = this.backgroundY + this.overlay.height + 20;
        } else {
            this.contentY = 40;
        }
        if (this.items != null && this.items.length > 0) {
            if (this.layoutMode == 2) {
                this.itemX = super.screenWidth;
            } else if (this.layoutMode == 1) {
                this.itemX = super.screenWidth / 2 - this.items[0].width / 2;
            } else {
                this.itemX = 0;
            }
        }
        layout();
        selectFirst(true);
    }

    public final void detach() {
        // Nulls each item's value and its slot before the base detach, leaving items as an array
        // of nulls.
        for (int i = 0; this.items != null && i < this.items.length; i++) {
            if (this.items[i] != null) {
                this.items[i].value = null;
                this.items[i] = null;
            }
        }
        this.callback2 = null;
        this.scrollUpIcon = null;
        this.scrollDownIcon = null;
        this.background = null;
        this.overlay = null;
        this.gradient = null;
        super.detach();
    }

    /**
     * The arrows and the visible window depend on the bar height that configure sets.
     */
    public final void configure(boolean show, int theme) {
        super.configure(show, theme);
        layout();
    }

    public final void setContentY(int y) {
        this.contentY = y;
        layout();
    }

    public final void setTopPadding(int padding) {
        this.topPadding = padding;
        layout();
    }

    /**
     * visibleHeight depends on screenHeight, so layout reruns.
     */
    public final void setScreenHeight(int height) {
        super.screenHeight = height;
        layout();
    }

    public final void setTitle(String t, int style) {
        this.title = t;
        this.titleStyle = style;
        this.titleY = 6;
        layout();
    }

    public final void setTitleWithY(String s, int style, int y) {
        // Does nothing while GameCanvas2.verifyFirstCheck() is true. Otherwise y replaces the 6
        // that setTitle gives titleY, after setTitle's layout has already run.
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        setTitle(s, style);
        this.titleY = y;
    }

    // Keeps the selected item inside the visible window
    private void computeScroll() {
        // offset ends as the top of the selected item and selOffset as its bottom. selOffset is
        // only set when selectedIndex is at least 1; otherwise both stay 0 and scrollPos can only
        // move back to 0. Example: items 20 high, itemGap 2, selectedIndex 3 give offset 66 and
        // selOffset 86; with visibleHeight 60 and scrollPos 0, the window end 60 falls short of
        // 86, so scrollPos becomes 26.
        int offset = 0;
        int selOffset = 0;
        for (int i = 0; i < this.selectedIndex; i++) {
            offset += this.items[i].iconHeight + this.itemGap;
            if (i == this.selectedIndex - 1) {
                selOffset = offset + this.items[this.selectedIndex].iconHeight;
            }
        }
        if (this.scrollPos > offset) {
            this.scrollPos = offset;
        } else if (this.scrollPos + this.visibleHeight < selOffset) {
            this.scrollPos = selOffset - this.visibleHeight;
        }
        // visibleHeight is recomputed only after the check above, with the same formula as layout,
        // so that check uses the value from the previous call.
        int clipTop = this.contentY + this.topPadding;
        this.visibleHeight = (super.screenHeight - super.lineHeight) - clipTop;
        if (this.hasPanel) {
            this.visibleHeight -= this.panelY * 2;
        }
    }

    public final void setPanel(int color, int insetX, int insetY) {
        this.hasPanel = true;
        this.insetX = insetX;
        this.insetY = insetY;
        // layout has to run first because it sets panelX and panelY, which size the buffer.
        // Example: insetX 10 with backgroundX 0 gives panelX 10 and a buffer 220 pixels wide on a
        // 240-wide screen.
        layout();
        // Translucent colours need a pixel buffer, opaque ones a plain fill
        if ((color & 0xFF000000) != -16777216) {
            this.overlayPixels = createPixels(super.screenWidth - this.panelX * 2, super.screenHeight - this.panelY * 2, color);
            return;
        }
        this.fillColor = color & 0xFFFFFF;
        this.overlayPixels = null;
    }

    private void layout() {
        // Computes geometry in dependency order: panel position, contentY, arrow positions,
        // contentTop, visibleHeight, then computeScroll.
        if (this.hasPanel) {
            this.panelX = this.insetX + this.backgroundX;
            // With both arrows, panelY is at least the up arrow's height + 8, plus one title line
            // when a title is set: insetY 4 and a 12-high arrow give 20. Otherwise panelY is
            // insetY below the background's top.
            if (this.scrollUpIcon == null || this.scrollDownIcon == null) {
                this.panelY = this.insetY + this.backgroundY;
            } else {
                int minY;
                if ((minY = this.insetY) < this.scrollUpIcon.height + 8) {
                    minY = this.scrollUpIcon.height + 8;
                }
                this.panelY = minY;
                if (this.title != null) {
                    SpriteCache.getColor(this.titleStyle, super.host);
                    this.panelY += super.host.getLineHeight();
                }
            }
            // Items start 5 pixels inside the panel, replacing any contentY from setContentY or
            // the constructor.
            this.contentY = this.panelY + 5;
        } else if (this.title != null) {
            SpriteCache.getColor(this.titleStyle, super.host);
            int fh = super.host.getLineHeight();
            this.contentY = this.titleY + fh + this.titleY;
        }
        // The arrows sit side by side, 2 pixels apart, centred in the bottom bar of a 240 by 320
        // area, with down on the left and up on the right. Example: two 10-wide arrows give totalW
        // 22, downArrowX 109 and upArrowX 121. lineHeight stays 0 until configure runs.
        if (this.scrollUpIcon != null && this.scrollDownIcon != null) {
            int totalW = this.scrollDownIcon.width + this.scrollUpIcon.width + 2;
            this.downArrowX = (240 - totalW) / 2;
            this.downArrowY = 320 - super.lineHeight + (super.lineHeight - this.scrollDownIcon.height) / 2;
            this.upArrowX = this.downArrowX + totalW - this.scrollUpIcon.width;
            this.upArrowY = 320 - super.lineHeight + (super.lineHeight - this.scrollUpIcon.height) / 2;
        }
        this.contentTop = this.contentY + this.topPadding;
        // The window runs from contentTop to the top of the soft-key bar; a panel takes panelY off
        // it once more.
        this.visibleHeight = (super.screenHeight - super.lineHeight) - this.contentTop;
        if (this.hasPanel) {
            this.visibleHeight -= this.panelY * 2;
        }
        computeScroll();
    }

    private static int[] createPixels(int width, int height, int color) {
        int[] arr = new int[width * height];
        // Every pixel gets the full colour, alpha byte included.
        for (int i = 0; i < arr.length; i++) {
            arr[i] = color;
        }
        return arr;
    }

    public final void paint(Graphics g) {
        g.setColor(-16777216);
        if (this.background != null) {
            // Fills the spare margins around a smaller background, split evenly on both sides. If
            // either dimension is smaller than the screen, the whole screen is filled too, before
            // the image is drawn over it.
            int hDiff = super.screenWidth - this.background.width;
            int vDiff;
            if ((vDiff = super.screenHeight - this.background.height) > 0) {
                int half = vDiff / 2;
                g.fillRect(0, 0, super.screenWidth, half);
                g.fillRect(0, super.screenHeight - half, super.screenWidth, half);
            }
            if (hDiff > 0) {
                int half = hDiff / 2;
                g.fillRect(0, 0, half, super.screenHeight);
                g.fillRect(super.screenWidth - half, 0, half, super.screenHeight);
            }
            if (this.background.height < super.screenHeight || this.background.width < super.screenWidth) {
                g.fillRect(0, 0, super.screenWidth, super.screenHeight);
            }
            this.background.draw(g, this.backgroundX, this.backgroundY, 0);
        } else if (this.useGradient) {
            GameUtil.drawScanlines(this.gradient, g);
        } else if (!this.noBackground) {
            g.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }
        if (this.overlay != null) {
            this.overlay.draw(g, this.overlayX, this.backgroundY, 0);
        }
        if (this.hasPanel) {
            // The panel covers the screen less panelX at each side and panelY at top and bottom,
            // the same size as the buffer made by setPanel.
            if (this.overlayPixels != null) {
                GameCanvas.drawPixels(g, this.overlayPixels, 0, super.screenWidth - this.panelX * 2, this.panelX, this.panelY, super.screenWidth - this.panelX * 2, super.screenHeight - this.panelY * 2, true);
            } else {
                g.setColor(this.fillColor);
                g.fillRect(this.panelX, this.panelY, super.screenWidth - this.panelX * 2, super.screenHeight - this.panelY * 2);
            }
        }
        if (this.title != null) {
            SpriteCache.apply(this.titleStyle, super.host, g);
            // Anchor 17 (HCENTER|TOP) centres the title on the screen's middle.
            super.host.drawText(g, this.title, super.screenWidth / 2, this.titleY, 17);
        }
        boolean needsScroll = false;
        int textColor = SpriteCache.getColor(this.textStyle, super.host);
        if (this.items != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Clipping to the window and shifting by scrollPos lets items be drawn at their
            // unscrolled positions. Both are undone after the loop, the translation first, so the
            // soft keys and arrows are drawn unshifted and unclipped.
            g.setClip(clipX, this.contentTop, super.screenWidth, this.visibleHeight);
            g.translate(0, -this.scrollPos);
            // offset is the top of item i and accum is its bottom plus itemGap. Example: scrollPos
            // 26, visibleHeight 60, items 20 high with gap 2: item 0 is skipped because 22 < 26
            // and items 1 to 3 are drawn. At item 4 the bottom 108 > 86 sets needsScroll, then its
            // top 88 > 86 stops the loop.
            int offset = 0;
            int accum = 0;
            for (int i = 0; i < this.items.length; i++) {
                GameCanvas2 item = this.items[i];
                accum += item.iconHeight + this.itemGap;
                if (accum - this.itemGap > this.scrollPos + this.visibleHeight) {
                    needsScroll = true;
                }
                if (offset > this.scrollPos + this.visibleHeight) {
                    break;
                }
                if (accum >= this.scrollPos && offset < this.scrollPos + this.visibleHeight) {
                    item.paintItem(g, this.itemX, this.contentTop + offset);
                }
                offset += item.iconHeight + this.itemGap;
            }
            g.translate(0, this.scrollPos);
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setColor(textColor);
            // Anchor 20 is TOP|LEFT.
            super.host.drawText(g, "No Items", this.itemX, this.contentY + 10, 20);
        }
        // The soft-key bar is drawn before the arrows so they appear on top of it, and arrows need
        // a bar, meaning lineHeight above 0.
        super.paint(g);
        if (super.lineHeight > 0 && this.scrollUpIcon != null && this.scrollDownIcon != null) {
            if (needsScroll) {
                this.scrollDownIcon.draw(g, this.downArrowX, this.downArrowY, 0);
            }
            if (this.scrollPos > 0) {
                this.scrollUpIcon.draw(g, this.upArrowX, this.upArrowY, 0);
            }
        }
    }

    public final void update(int dt) {
        // Flag 2 is sampled once here and cleared at the end of every update, so keys are handled
        // at most once per setting of the flag.
        boolean anim = super.host.hasFlags((byte) 2);
        // While inactive with a callback, flag 1 is cleared here; SoftKeyScreen.update polls the
        // soft keys only when active and flag 1 is set.
        if (!super.active && this.callback2 != null) {
            super.host.clearFlags((byte) 1);
        }
        int n = this.items != null ? this.items.length : 0;
        if (this.items != null && n > 0) {
            boolean allDone = true;
            // Every item is updated each tick, whether or not the list is expanded. allDone stays
            // true only if no item reports isScrolling.
            for (int i = 0; i < n; i++) {
                this.items[i].update(dt);
                if (this.items[i].isScrolling()) {
                    allDone = false;
                }
            }
            if (this.expanded) {
                // The slide-in ends by itself once all items stop, or early on codes 1, 6 or 8.
                // The early end also reselects the first enabled item with its animation reset.
                if (allDone) {
                    collapse();
                } else if (anim && (super.host.isKeyDown((byte) 1) || super.host.isKeyDown((byte) 6) || super.host.isKeyDown((byte) 8))) {
                    collapse();
                    selectFirst(true);
                }
            } else if (anim) {
                if (!this.editing) {
                    if (super.host.isKeyDown((byte) 1) || super.host.isKeyDown((byte) 18)) {
                        moveSelection(-1);
                    } else if (super.host.isKeyDown((byte) 6) || super.host.isKeyDown((byte) 24)) {
                        moveSelection(1);
                    }
                }
                if (this.callback2 != null) {
                    if (!this.editing) {
                        // A press on code 8 or 21 starts editing even on a disabled item; only an
                        // enabled item moves to state 2.
                        if (this.selectedIndex >= 0 && (super.host.isKeyDown((byte) 8) || super.host.isKeyDown((byte) 21))) {
                            this.editing = true;
                            GameCanvas2 item = this.items[this.selectedIndex];
                            if (item.enabled) {
                                item.setState(2);
                            }
                        }
                    } else if (!super.host.isHeld((byte) 8) && !super.host.isKeyDown((byte) 21)) {
                        this.editing = false;
                        GameCanvas2 item = this.items[this.selectedIndex];
                        if (item.enabled) {
                            item.setState(1);
                            // Choice items cycle through their options on release
                            if (item.valueMode == 1) {
                                // Example: with 3 options and selectedIndex 2, the increment gives
                                // 3, which wraps to 0.
                                item.selectedIndex++;
                                if (item.selectedIndex >= ((String[]) item.value).length) {
                                    item.selectedIndex = 0;
                                }
                            }
                            int id = item.itemId;
                            // Items with a negative itemId never reach callback2.
                            if (id >= 0) {
                                this.callback2.onEvent(itemEvent, id, item);
                            }
                        }
                    }
                }
            }
        }
        // Checked on every update, not only while flag 2 is set, and independent of the item
        // handling above.
        if ((super.host.getKeysDown() & this.actionMask) != 0 && this.callback2 != null) {
            this.callback2.onEvent(menuEvent, 0, this);
        }
        if (this.useGradient) {
            GameUtil.updateScanlines(this.gradient, dt);
        }
        super.host.clearFlags((byte) 2);
        super.update(dt);
    }

    private void moveSelection(int direction) {
        // Does nothing while GameCanvas2.verifyFirstCheck() is true or direction is 0. An
        // out-of-range selection such as -1 is reset with selectFirst instead of moved.
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        if (direction != 0) {
            if (this.selectedIndex < 0 || this.selectedIndex >= this.items.length) {
                selectFirst(true);
                return;
            }
            int dir = direction > 0 ? 1 : -1;
            int startIdx = this.selectedIndex;
            // Wraps around, skipping items that cannot be selected
            do {
                this.selectedIndex += dir;
                if (dir < 0) {
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.items.length - 1;
                    }
                } else if (this.selectedIndex >= this.items.length) {
                    this.selectedIndex = 0;
                }
            } while (!this.items[this.selectedIndex].visible && this.selectedIndex != startIdx);
            // The loop stops on a visible item or back at the start. Example: with 4 items,
            // selectedIndex 3, moving down with item 0 hidden lands on 1. If no other item is
            // visible, nothing changes and no state is set.
            if (this.selectedIndex != startIdx) {
                this.items[startIdx].setState(0);
                this.items[this.selectedIndex].setState(1);
                computeScroll();
            }
        }
    }

    public final void selectItem(int idx, boolean skipAnim) {
        // Accepts only an index below the item count whose item is visible. The current
        // selectedIndex has to be valid, because its item is set back to state 0.
        if (idx < this.items.length && this.items[idx].visible) {
            this.items[this.selectedIndex].setState(0);
            this.selectedIndex = idx;
            this.items[this.selectedIndex].setState(1);
            computeScroll();
            if (skipAnim) {
                this.items[this.selectedIndex].reset();
            }
        }
    }

    /**
     * Resets every item and selects the first enabled one. With none enabled, selectedIndex
     * becomes -1 and getSelectedHint returns null.
     */
    public final void selectFirst(boolean skipAnim) {
        if (this.items != null && this.items.length > 0) {
            int newIdx = -1;
            for (int i = 0; i < this.items.length; i++) {
                GameCanvas2 item = this.items[i];
                item.setState(0);
                item.reset();
                // Picks by enabled, whereas moveSelection and selectItem test visible.
                if (newIdx < 0 && item.enabled) {
                    newIdx = i;
                }
            }
            if (newIdx >= 0) {
                this.items[newIdx].setState(1);
                if (skipAnim) {
                    this.items[newIdx].reset();
                }
            }
            this.selectedIndex = newIdx;
            computeScroll();
        }
    }

    /**
     * Starts the slide-in. Each item's scrollX is the widest item's width plus 15 per position, so
     * with a widest item of 100 the values are 100, 115, 130 and so on. update then runs the items
     * until none is scrolling and calls collapse.
     */
    public final void layoutItems() {
        if (this.items != null && this.items.length > 0) {
            int maxW = 0;
            for (int i = 0; i < this.items.length; i++) {
                GameCanvas2 item = this.items[i];
                if (item.width > maxW) {
                    maxW = item.width;
                }
            }
            for (int i = 0; i < this.items.length; i++) {
                GameCanvas2 item = this.items[i];
                item.setState(0);
                item.reset();
                item.scrollX = maxW;
                maxW += 15;
            }
            this.expanded = true;
        }
    }

    private void collapse() {
        // Resets every item and reselects the first enabled one without resetting its animation
        // afterwards.
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; i++) {
                this.items[i].reset();
            }
            this.expanded = false;
            selectFirst(false);
        }
    }

    public final String getSelectedHint() {
        if (this.items == null) {
            return null;
        }
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.length) {
            return null;
        }
        return this.items[this.selectedIndex].hint;
    }

    public final int getSelectedOffset() {
        // Screen y of the selected item's top, scroll included; 0 when no valid item is selected.
        // Example: offset 66, scrollPos 26 and contentTop 40 give 80.
        int result = 0;
        if (this.items != null && this.selectedIndex >= 0 && this.selectedIndex < this.items.length) {
            int offset = 0;
            for (int i = 0; i < this.selectedIndex; i++) {
                offset += this.items[i].iconHeight + this.itemGap;
            }
            result = offset - this.scrollPos + this.contentTop;
        }
        return result;
    }

    public final boolean hasTileIcons() {
        if (this.items == null) {
            return false;
        }
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].hasTileIcon()) {
                return true;
            }
        }
        return false;
    }

    public final void setItemText(int idx, String text) {
        this.items[idx].label = text;
    }

    public final void setItemEnabled(int idx, boolean enabled) {
        // enabled decides whether a press activates the item and which item selectFirst picks.
        this.items[idx].enabled = enabled;
    }

    public final void setItemSelectable(int idx, boolean visible) {
        // visible decides whether moveSelection and selectItem may land on the item.
        this.items[idx].visible = visible;
    }

    public final int getItemCount() {
        if (this.items != null) {
            return this.items.length;
        }
        return 0;
    }

    public final void setGradientEnabled(boolean enabled) {
        // Used only when no background image is set: update advances the scanlines and paint draws
        // them.
        this.useGradient = enabled;
        this.gradient = enabled ? GameUtil.createScanlines(-13619152, -14671840, -15329770) : null;
    }
}
