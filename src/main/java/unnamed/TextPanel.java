package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable multi-line text display with optional header labels,
 * frame rendering, center icon, and soft-key action buttons.
 * Supports both bounded (scrollable) and unbounded text.
 */
public final class TextPanel extends SoftKeyScreen {

    /** Frame screen X coordinate. */
    private int frameX;
    /** Frame screen Y coordinate. */
    private int frameY;
    /** Frame pixel width. */
    private int frameWidth;
    /** Frame pixel height. */
    private int frameHeight;
    /** Primary action button. */
    public GameCanvas2 primaryAction;
    /** Secondary soft-key action button, checked before the primary one. */
    public GameCanvas2 secondaryAction;
    /** Text content X offset for drawing. */
    private int contentX;
    /** Text content Y offset for drawing. */
    private int contentY;
    /** Text content pixel width. */
    private int contentWidth;
    /** Text content pixel height. */
    private int contentHeight;
    /** Height of each text line in pixels. */
    private int lineHeight2;
    /** Height of the header label area above the text. */
    private int textTop;
    /** Header label strings; the first is drawn centered. */
    private String[] labels;
    /** Font style IDs for each label in {@link #labels}. */
    private int[] labelStyles;
    /** Total pixel height of all text lines. */
    private int textHeight;
    /** Number of text lines visible at once. */
    private int visibleLines;
    /** Current first-visible-line index. */
    private int scrollLine;
    /** Y pixel coordinate of the "down" scroll indicator. */
    private int downArrowY;
    /** Y pixel coordinate of the "up" scroll indicator. */
    private int upArrowY;
    /** Flag indicating whether the text panel has a visible frame border. */
    private boolean framed;

    /** Flag indicating whether the last scroll was downward. */
    private boolean scrollingDown;
    /** Pixel shift applied to the text while scrolled down. */
    private int scrollOffset;
    /** Whether the text needs re-layout before next paint. */
    private boolean needsLayout = true;
    /** Scanline effect state array. Created by createScanlines(). */
    private int[] scanlines;
    /** Timestamp when the next line scroll may occur. */
    public long nextScrollTime;

    /** Whether scanlines have been disabled. */
    private boolean scanlinesOff;
    /** List of [startChar, endChar] character index pairs for each wrapped line. */
    private Vector lineRanges;
    /** Backing text data. */
    private String text;
    /** Whether blank trailing lines were appended so the last line can scroll into view. */
    private boolean trailingNewline;
    /** Horizontal text anchor: Graphics.LEFT, Graphics.HCENTER or Graphics.RIGHT. */
    public int textAlign;
    /** Text style id, applied through SpriteCache. */
    public int bgId;
    /** Center icon sprite. */
    public SpriteImage centerIcon;
    /** "Up" scroll indicator sprite. */
    public SpriteImage upArrow;
    /** "Down" scroll indicator sprite. */
    public SpriteImage downArrow;
    /** Horizontal position of the "down" scroll indicator. */
    private int downArrowX;
    /** Horizontal position of the "up" scroll indicator. */
    private int upArrowX;
    /** Maximum number of scrollable lines: lineRanges.size() - visibleLines. */
    private int maxScroll;
    /** Pixel width of the widest line. */
    private int maxTextWidth;

    /**
     * Creates a new TextPanel with the given text, text style, and arrow sprites.
     * Measures line height, wraps text to screen width, and creates scanlines.
     * @param engine game engine reference
     * @param text  the text content to display
     * @param bgId  text style id
     * @param upArrow  sprite for scroll-up indicator
     * @param downArrow  sprite for scroll-down indicator
     */
    public TextPanel(GameEngine engine, String text, int bgId, SpriteImage upArrow, SpriteImage downArrow) {
        this.scanlinesOff = false;
        // 4 is Graphics.LEFT.
        this.textAlign = 4;
        this.bgId = -1;
        this.centerIcon = null;
        this.upArrow = null;
        this.downArrow = null;
        this.primaryAction = null;
        this.secondaryAction = null;

        super.host = engine;
        this.bgId = bgId;
        // bgId must be set first because measuring selects the bgId font.
        measureLine();
        this.upArrow = upArrow;
        this.downArrow = downArrow;
        this.contentX = 1;
        this.contentY = 1;
        // contentWidth must be set before setText, since layout wraps to it.
        this.contentWidth = super.screenWidth - 5;
        setText(text);
        // One pixel taller than the wrapped lines, using the height measured with the bgId font.
        this.contentHeight = this.lineHeight2 * (this.lineRanges != null ? this.lineRanges.size() : 0) + 1;
        this.scanlines = GameUtil.createScanlines(-14540254, -15790321, -16448251);
    }

    /** Disables the scanline effect. */
    public final void disableScanlines() {
        this.scanlinesOff = true;
    }

    /**
     * Enable frame display using text size for bounds.
     */
    public final void showFrame() {
        this.framed = true;
        // Framed mode caps screenWidth at 235.
        if (super.screenWidth > 235) {
            super.screenWidth = 235;
        }
        // Lays out first so maxTextWidth and textHeight reflect the current text.
        layoutText();
        this.frameWidth = this.maxTextWidth;
        this.frameHeight = this.textHeight;
        // Frame height is capped 10 px below the screen height.
        if (this.frameHeight > super.screenHeight - 10) {
            this.frameHeight = super.screenHeight - 10;
        }
        // Centred on a 240x320 area. Example: maxTextWidth 200 gives frameX 20.
        this.frameX = (240 - this.frameWidth) / 2;
        this.frameY = (320 - this.frameHeight) / 2;

        this.contentX = this.frameX + 1;
        this.contentY = this.frameY + 1;
        this.contentWidth = this.frameWidth;
        this.contentHeight = this.frameHeight;
    }

    /**
     * Set Y position.
     *
     * @param y value
     * @param top true for top, false for bottom
     */
    public final void setY(int y, boolean top) {
        if (top) {
            this.contentY = y;
        } else {
            // Bottom mode places the content's bottom edge at y, using the current contentHeight.
            this.contentY = y - this.contentHeight;
        }
        this.frameY = this.contentY;
    }

    /**
     * Sets the header labels drawn above the text; the first is centered,
     * the rest are left-aligned.
     *
     * @param labels label strings
     * @param styles label styles
     */
    public final void setLabels(String[] labels, int[] styles) {
        if (labels == null || styles == null) {
            return;
        }
        this.labels = labels;
        this.labelStyles = styles;

        // Mirrors the label loop in paint: start at 6 and add lineHeight + 2 per label in that
        // label's style. Example: two labels at lineHeight 14 give 38, then textTop 44.
        int y = 6;
        int i = 0;
        while (i < this.labels.length) {
            SpriteCache.getColor(this.labelStyles[i], super.host);
            y += super.host.getLineHeight() + 2;
            i++;
        }
        this.textTop = y + 6;
        // Relayout because the text area shrinks by textTop.
        layoutText();
    }

    @Override
    public final void paint(Graphics g) {
        if (!this.scanlinesOff) {
            // Scanlines are drawn first so everything else covers them.
            GameUtil.drawScanlines(this.scanlines, g);
        }
        if (this.centerIcon != null) {
            this.centerIcon.draw(g, (super.screenWidth - this.centerIcon.width) / 2, (super.screenHeight - this.centerIcon.height) / 2,  0);
        }
        if (this.needsLayout) {
            layoutText();
        }
        if (this.labels != null) {
            int y = 6;
            for (int i = 0; i < this.labels.length; i++) {
                SpriteCache.apply(this.labelStyles[i], super.host, g);
                if (i == 0) {
                    super.host.drawText(g, this.labels[i], super.screenWidth / 2, y, 17);
                } else {
                    super.host.drawText(g, this.labels[i], this.contentX, y, 20);
                }
                y += super.host.getLineHeight() + 2;
            }
        }
        if (this.framed) {
            g.setColor(-16777216);
            // Black fill 2 px around the frame, outline 3 px out, then shadow strips along the
            // bottom and right edges.
            g.fillRect(this.frameX - 2, this.frameY - 2, this.frameWidth + 4, this.frameHeight + 4);
            g.setColor(-2237184);
            // Keep the border's left edge on screen
            int xPos = this.frameX - 3;
            int xSize = this.frameWidth + 5;
            if (xPos < 0) {
                // Shrinks the width by the same amount so the right edge stays put. Example:
                // frameX 1 gives xPos -2, which becomes 0 with the width reduced by 2.
                xSize += xPos;
                xPos = 0;
            }
            g.drawRect(xPos, this.frameY - 3, xSize, this.frameHeight + 5);
            g.setColor(-11206656);
            g.fillRect(this.frameX, this.frameY + this.frameHeight + 3, this.frameWidth + 5, 2);
            g.fillRect(this.frameX + this.frameWidth + 3, this.frameY, 2, this.frameHeight + 3);
        }
        if (this.text != null) {
            // scrollLine applies only when the text has more lines than fit above the bar; otherwise
            // drawing starts at line 0.
            if (this.maxScroll > 0) {
                drawText(g, this.text, this.contentX, this.contentY + this.textTop, this.contentWidth, this.contentHeight, this.lineRanges, this.scrollLine);
            } else {
                drawText(g, this.text, this.contentX, this.contentY + this.textTop, this.contentWidth, this.contentHeight, this.lineRanges, 0);
            }
            if (!this.framed) {
                g.setColor(-5636096);
                // Unframed text gets an outline from just above the text down to panelTop.
                g.drawRect(0, this.contentY + this.textTop - 1, super.screenWidth - 1, super.panelTop - (this.contentY + this.textTop));
            }
        }

        super.paint(g);
        // Drawn after super.paint so the arrows sit over the soft-key bar. Shown only when
        // scrolling is possible.
        if (this.maxScroll > 0 && super.lineHeight > 0) {
            if (this.scrollLine < this.maxScroll && this.downArrow != null) {
                this.downArrow.draw(g, this.downArrowX, this.downArrowY, 0);
            }
            if (this.scrollLine > 0 && this.upArrow != null) {
                this.upArrow.draw(g, this.upArrowX, this.upArrowY, 0);
            }
        }
    }

    @Override
    public final void update(int dt) {
        if (GameCanvas2.verifySecondCheck()) {
            return;
        }
        if (super.host.hasFlags((byte) 2)) {
            // Held keys scroll one line at a rate limit; a fresh key press pages. Only the first
            // matching branch runs per frame.
            if (super.host.isHeld((byte) 6)) {
                scrollDown();
            } else if (super.host.isHeld((byte) 1)) {
                scrollUp();
            } else if (super.host.isKeyDown((byte) 5)
                    || super.host.isKeyDown((byte) 24)) {
                pageDown();
            } else if (super.host.isKeyDown((byte) 2)
                    || super.host.isKeyDown((byte) 18)) {
                pageUp();
            }
            // The secondary action wins; at most one action is dispatched per frame.
            if (this.secondaryAction != null && super.host.isBackPressed()) {
                dispatch(this.secondaryAction);
            } else if (this.primaryAction != null && super.host.isEnabled(true)) {
                dispatch(this.primaryAction);
            }
            super.host.clearFlags((byte) 2);
        }
        if (!this.scanlinesOff) {
            GameUtil.updateScanlines(this.scanlines, dt);
        }
        super.update(dt);
    }

    /**
     * Draws the text content with clipping, alignment, and scroll offset.
     * Text that fits is centered vertically; while scrolled down the text is
     * shifted up by {@code scrollOffset} pixels.
     * @param g graphics context
     * @param text source text
     * @param contentX clipping left edge
     * @param contentY clipping top edge
     * @param contentWidth clipping width
     * @param contentHeight clipping height
     * @param lineRanges vector of [start, end] char index pairs from word wrapper
     * @param scrollLine index of the first visible line
     */
    private void drawText(Graphics g, String text, int contentX, int contentY, int contentWidth, int contentHeight, Vector lineRanges, int scrollLine) {
        if (text == null) {
            return;
        }
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        int textY = contentY;
        int textX = 0;
        int lastLine = 0;
        // Clips to the content box; the caller's clip is restored at the end.
        g.setClip(contentX, contentY, contentWidth, contentHeight);
        int lineHeight = this.lineHeight2;
        drawLayer(0, g);

        // Half of the unused height. Positive means the text fits and is centred: contentHeight
        // 101 with 5 lines of 14 gives 15. Otherwise, while scrolled down, the text is raised by
        // scrollOffset.
        int offset = (contentHeight - (lineHeight * lineRanges.size())) / 2;

        if (offset > 0) {
            textY += offset;
        } else if (this.scrollingDown) {
            textY -= this.scrollOffset;
        }
        if (this.textAlign == Graphics.RIGHT) {
            textX = contentX + contentWidth;
        } else if (this.textAlign == Graphics.HCENTER) {
            textX = contentX + contentWidth / 2;
        } else {
            textX = contentX;
        }
        // One extra, partly visible line is drawn, clamped to the last index.
        lastLine = scrollLine + this.visibleLines;
        if (lastLine >= this.lineRanges.size()) {
            lastLine = this.lineRanges.size() - 1;
        }
        for (int i = scrollLine; i <= lastLine; i++) {
            int[] lineRange = (int[]) lineRanges.elementAt(i);
            super.host.drawSubstring(g, text, lineRange[0], lineRange[1] - lineRange[0] + 1, textX, textY, 16 | this.textAlign);
            textY += lineHeight;
            // Stops once the next line would start below the clip.
            if (textY >= g.getClipY() + g.getClipHeight()) {
                break;
            }
        }
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /** Recompute line ranges and scroll bounds after text or font changes. */
    private void layoutText() {
        if (this.text != null) {
            setupLayer(0);
            // wrapLines returns no lines for a width under 1.
            this.lineRanges = GameUtil.wrapLines((GameCanvas) super.host, this.text, Math.max(0, this.contentWidth));
            int lineCount = this.lineRanges.size();
            this.textHeight = super.host.getLineHeight() * lineCount;
            boolean wasTrailing = this.trailingNewline;
            // Adds blank trailing lines when the text overflows the area between contentY +
            // textTop and panelTop. Rewraps only if the flag flipped, since only then did the text
            // change.
            setTrailingNewline(this.textHeight > super.panelTop - this.contentY - this.textTop);
            if (this.trailingNewline != wasTrailing) {
                this.lineRanges = GameUtil.wrapLines((GameCanvas) super.host, this.text, Math.max(0, this.contentWidth));
                lineCount = this.lineRanges.size();
                this.textHeight = super.host.getLineHeight() * lineCount;
            }
            // Whole lines only. Example: panelTop 300, contentY 1, textTop 0, lineHeight 14 gives
            // 21.
            this.visibleLines = (super.panelTop - this.contentY - this.textTop) / super.host.getLineHeight();
            // Negative or zero when everything fits; the scroll code treats that as not
            // scrollable.
            this.maxScroll = lineCount - this.visibleLines;
            // Example: lineHeight 14 and panelTop 300 give 300 % 14 = 6, so the offset is 8.
            this.scrollOffset = this.lineHeight2 - super.panelTop % this.lineHeight2;

            int i = 0;
            this.maxTextWidth = 0;
            while (i < lineCount) {
                int[] range = (int[]) this.lineRanges.elementAt(i);
                // Width of each wrapped line measured with the current font; the widest sets
                // maxTextWidth.
                String temp = this.text.substring(range[0], range[1] + 1);
                int width = super.host.stringWidth(temp);
                if (width > this.maxTextWidth) {
                    this.maxTextWidth = width;
                }
                i++;
            }
        }
        this.needsLayout = false;
    }

    public final void refresh() {
        this.needsLayout = true;
        layoutText();
    }

    /**
     * Appends or strips two blank lines at the end of the text so the last
     * line can be scrolled fully into view.
     */
    private void setTrailingNewline(boolean flag) {
        if (this.text == null) {
            this.trailingNewline = false;
            return;
        }
        if (flag) {
            if (!this.trailingNewline) {
                // The appended suffix is 4 characters, matching the 4 removed below.
                this.text += "\n \n ";
            }
        } else if (this.trailingNewline) {
            this.text = this.text.substring(0, this.text.length() - 4);
        }
        this.trailingNewline = flag;
    }

    /** Scrolls down one line, rate-limited to 50ms intervals. */
    private boolean scrollDown() {
        boolean moved = false;
        long curTime = 0;
        // The 50 ms rate limit is re-armed even when there is nothing to scroll.
        if (( curTime = GameCanvas2.currentTimeOrZero()) >= this.nextScrollTime) {
            if (this.maxScroll > 0) {
                this.scrollLine++;
                if (this.scrollLine > this.maxScroll) {
                    this.scrollLine = this.maxScroll;
                } else {
                    moved = true;
                }
                // Set even when clamped, so drawText keeps applying scrollOffset at the bottom.
                this.scrollingDown = true;
            }
            this.nextScrollTime = curTime + 50;
        }
        return moved;
    }

    /** Scrolls up one line, rate-limited to 50ms intervals. */
    private boolean scrollUp() {
        if (GameCanvas2.verifySecondCheck()) {
            return false;
        }
        boolean moved = false;
        long curTime = 0;
        if (( curTime = GameCanvas2.currentTimeOrZero()) >= this.nextScrollTime) {
            this.scrollLine--;
            if (this.scrollLine < 0) {
                this.scrollLine = 0;
            } else {
                moved = true;
            }
            // Clearing this stops drawText shifting by scrollOffset.
            this.scrollingDown = false;
            this.nextScrollTime = curTime + 50;
        }
        return moved;
    }

    /** Jumps down by (visibleLines - 2) lines for page-forward navigation. */
    private boolean pageDown() {
        boolean moved = false;
        if (this.maxScroll <= 0) {
            return false;
        }
        // Steps visibleLines - 2 so two lines stay in view. Example: 21 visible lines step by 19.
        this.scrollLine += this.visibleLines - 2;
        if (this.scrollLine > this.maxScroll) {
            this.scrollLine = this.maxScroll;
        } else {
            moved = true;
        }
        this.scrollingDown = true;
        return moved;
    }

    /** Jumps up by (visibleLines - 2) lines for page-back navigation. */
    private boolean pageUp() {
        boolean moved = false;
        this.scrollLine -= this.visibleLines - 2;
        if (this.scrollLine < 0) {
            this.scrollLine = 0;
        } else {
            moved = true;
        }
        this.scrollingDown = false;
        return moved;
    }

    /**
     * Assigns the text string and triggers a layout recalculation.
     * No-op if text is null.
     * @param text the text content to display
     */
    private void setText(String text) {
        // Null is ignored and the previous text is kept.
        if (text != null) {
            this.text = text;
            layoutText();
        }
    }

    /** Measures the pixel height of one text line using the active font. */
    private void measureLine() {
        setupLayer(0);
        // Measured once with the bgId font; drawText always steps by this height.
        this.lineHeight2 = super.host.getLineHeight();
    }

    /**
     * Applies the text style of the specified layer to the graphics context.
     * @param layer layer index (0 = text)
     * @param graphics graphics context
     */
    private void drawLayer(int layer, Graphics graphics) {
        switch (layer) {
            case 0:
                SpriteCache.apply(this.bgId, super.host, graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Applies the font for the specified layer.
     * @param layer layer index (0 = text)
     */
    private void setupLayer(int layer) {
        switch (layer) {
            case 0:
                SpriteCache.getColor(this.bgId, super.host);
                return;
            default:
                return;
        }
    }

    /**
     * Configures the soft keys and positions the up/down scroll arrows
     * side by side, centered horizontally in the soft-key bar.
     * @param enabled passed to the base screen
     * @param value passed to the base screen
     */
    public final void configure(boolean enabled, int value) {
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        super.configure(enabled, value);
        if (this.upArrow != null && this.downArrow != null) {
            // Down arrow on the left, up on the right, 2 px apart, centred on width 240. Example:
            // two 10-px arrows give totalWidth 22, downArrowX 109, upArrowX 121.
            int totalWidth = this.downArrow.width + this.upArrow.width + 2;
            this.downArrowX = (240 - totalWidth) / 2;
            // Centred vertically in the soft-key bar at the bottom of 320. Example: bar 30 and
            // arrow 10 give y 300.
            this.downArrowY = (320 - super.lineHeight) + (super.lineHeight - this.downArrow.height) / 2;
            this.upArrowX = (this.downArrowX + totalWidth) - this.upArrow.width;
            this.upArrowY = (320 - super.lineHeight) + (super.lineHeight - this.upArrow.height) / 2;
        }
    }
}
