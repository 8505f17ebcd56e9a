package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-page scoreboard screen with tabbed navigation.
 * Wraps a list of {@link ListScreen} pages, each with a title, and provides
 * left/right arrow navigation between pages with a slide transition effect.
 */
public final class ScoreScreen extends SoftKeyScreen {
    /** Vector of ListScreen pages. */
    private Vector pages;

    /** Vector of page title strings. */
    private Vector titles;

    /** Background panel sprite image. */
    private SpriteImage panel;

    /** Left arrow sprite for page navigation. */
    private SpriteImage leftArrow;

    /** Right arrow sprite for page navigation. */
    private SpriteImage rightArrow;

    /** Optional header text above page titles. */
    private String header;

    /** Title string sliding out during page transition (null if not transitioning). */
    private String transitionFrom;

    /** Title string sliding in during page transition (null if not transitioning). */
    private String transitionTo;

    /** Current X position of the transition slide animation. */
    private int transitionX;

    /** Transition direction: 0 = none, negative = left, positive = right. */
    private int transitionDir;

    /** Index of the currently visible page (-1 = no pages). */
    private int currentPage;

    /** Key bitmask that triggers the listener. */
    private int inputMask;

    /** Event handler for the key callback. */
    private EventHandler listener;

    /** Panel X offset (centered on screen). */
    public int offsetX;

    /** Panel Y offset (centered on screen). */
    public int offsetY;

    /** Height of a single item/title row in pixels. */
    public int itemHeight;

    /**
     * Creates a scoreboard screen with tabbed pages.
     * @param engine game engine reference
     * @param title header text rendered above page titles
     * @param panel background panel image (centered, behind all content)
     * @param leftArrow left navigation arrow sprite
     * @param rightArrow right navigation arrow sprite
     */
    public ScoreScreen(GameEngine engine, String title, SpriteImage panel, SpriteImage leftArrow,
            SpriteImage rightArrow) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.itemHeight = 0;
        super.host = engine;
        this.panel = panel;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.transitionFrom = null;
        this.transitionTo = null;
        this.pages = new Vector();
        this.titles = new Vector();
        this.header = title;
        this.inputMask = 0;
        this.currentPage = -1;
        if (panel != null) {
            // Always centred horizontally. Centred vertically only when the panel fits; a taller
            // panel is top-aligned.
            this.offsetX = (super.screenWidth - panel.width) / 2;
            if (panel.height > super.screenHeight) {
                this.offsetY = 0;
            } else {
                this.offsetY = (super.screenHeight - panel.height) / 2;
            }
        }
        SpriteCache.getColor(0, super.host);
        // Selects style 0 before measuring. Three rows of lineHeight + 2, e.g. lineHeight 14 gives
        // 48.
        this.itemHeight = (super.host.getLineHeight() + 2) * 3;
    }

    /**
     * Releases the sprite references, then detaches the base screen.
     * Pages, titles and the header are kept.
     */
    @Override
    public final void detach() {
        this.panel = null;
        this.leftArrow = null;
        this.rightArrow = null;
        super.detach();
    }

    @Override
    public final void redraw() {
        super.redraw();
    }

    /**
     * Adds a scoreboard page with the given title and items.
     * @param title page title displayed above the list
     * @param items list entries for this page
     */
    public final void addPage(String title, GameCanvas2[] items) {
        this.titles.addElement(title);
        ListScreen list = new ListScreen(super.host, null, items, this.panel, null, null, null, 0);
        // Each page list stops at panelTop and is offset by itemHeight, leaving room for the
        // header and title rows painted here.
        list.setScreenHeight(super.panelTop);
        list.setContentY(this.itemHeight);
        list.setGradientEnabled(true);
        this.pages.addElement(list);
        // Only the first added page becomes current; later pages leave the selection unchanged.
        if (this.currentPage < 0) {
            showPage(0);
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.currentPage < 0) {
            return;
        }
        // During a slide the list is not painted, only the panel and black margins behind the
        // moving titles.
        if (this.transitionDir == 0) {
            ListScreen currentList = (ListScreen) this.pages.elementAt(this.currentPage);
            currentList.paint(g);
            // Without a panel, the strip below the list is filled opaque black.
            if (this.panel == null && currentList.screenHeight < super.screenHeight) {
                g.setColor(-16777216);
                g.fillRect(0, currentList.screenHeight, super.screenWidth,
                        super.screenHeight - currentList.screenHeight);
            }
            if (currentList.getItemCount() <= 0) {
                SpriteCache.apply(0, super.host, g);
                super.host.drawText(g, "No scores available", super.screenWidth / 2,
                        super.screenHeight / 2, 33);
            }
        } else {
            g.setColor(-16777216);
            if (this.panel != null) {
                // Only the margin strips around the centred panel are cleared, half of each gap on
                // either side.
                int heightGap = super.screenHeight - this.panel.height;
                int widthGap = super.screenWidth - this.panel.width;
                if (heightGap > 0) {
                    g.fillRect(0, 0, super.screenWidth, heightGap / 2);
                    g.fillRect(0, super.screenHeight - heightGap / 2, super.screenWidth, heightGap / 2);
                }
                if (widthGap > 0) {
                    g.fillRect(0, 0, widthGap / 2, super.screenHeight);
                    g.fillRect(super.screenWidth - widthGap / 2, 0, widthGap / 2, super.screenHeight);
                }
                this.panel.draw(g, this.offsetX, this.offsetY, 0);
            } else {
                g.fillRect(0, 0, super.screenWidth, super.screenHeight);
            }
        }

        int y = 0;

        SpriteCache.apply(0, super.host, g);
        int lineHeight = super.host.getLineHeight();
        if (this.header != null) {
            super.host.drawText(g, this.header, super.screenWidth / 2, 2, 17);
            // Title row sits below the header. Example: lineHeight 14 gives y 18; with no header,
            // y is 6.
            y = 2 + (lineHeight + 2);
        } else {
            y = 6;
        }
        // Outgoing title slides first. Once it has left, the incoming title slides in at the same
        // transitionX.
        if (this.transitionFrom != null) {
            super.host.drawText(g, this.transitionFrom, this.transitionX, y, 17);
        } else if (this.transitionTo != null) {
            super.host.drawText(g, this.transitionTo, this.transitionX, y, 17);
        } else {
            String title = (String) this.titles.elementAt(this.currentPage);
            super.host.drawText(g, title, super.screenWidth / 2, y, 17);
        }
        // Arrows are hidden while sliding. Left shows only after the first page, right only before
        // the last.
        if (this.transitionDir == 0) {
            if (this.currentPage > 0 && this.leftArrow != null) {
                this.leftArrow.draw(g, 4, 4, 0);
            }
            if (this.currentPage < this.pages.size() - 1 && this.rightArrow != null) {
                this.rightArrow.draw(g, (super.screenWidth - this.rightArrow.width) - 5, 4, 0);
            }
        }
        super.paint(g);
    }

    @Override
    public final void update(int dt) {
        if (this.currentPage < 0) {
            return;
        }
        // Read before clearFlags below, so the listener test at the end still sees this frame's
        // input.
        boolean interacting = super.host.hasFlags((byte) 2);
        ((ListScreen) this.pages.elementAt(this.currentPage)).update(dt);
        // Page input is ignored while a slide runs or when there is only one page.
        if (this.pages.size() > 1 && this.transitionDir == 0) {
            int prevPage = this.currentPage;
            int dir = 0;
            if (interacting) {
                if (super.host.isKeyDown((byte) 5)
                        || super.host.isKeyDown((byte) 22)) {
                    // At the last page, showPage ignores the request and prevPage still matches,
                    // so no transition starts.
                    showPage(this.currentPage + 1);
                    dir = -1;
                }
                // If both directions are down in one frame, this call returns to prevPage and no
                // transition starts.
                if (super.host.isKeyDown((byte) 2)
                        || super.host.isKeyDown((byte) 20)) {
                    showPage(this.currentPage - 1);
                    dir = 1;
                }
            }
            if (prevPage != this.currentPage) {
                // Moving forward gives dir -1, so titles slide left; moving back slides right.
                startTransition((String) this.titles.elementAt(prevPage),
                        (String) this.titles.elementAt(this.currentPage), dir);
            }
        }
        super.host.clearFlags((byte) 2);
        if (this.transitionDir != 0) {
            // Slide speed is dt/2 px per update, at least 1 so it always finishes. Example: dt 40
            // moves 20 px.
            int distance = dt / 2;
            if (distance <= 0) {
                distance = 1;
            }
            this.transitionX += this.transitionDir * distance;
            if (this.transitionFrom != null) {
                // When the old title passes an edge, the new one restarts from the opposite edge:
                // 0 when sliding right, screenWidth when sliding left.
                if (this.transitionX < 0 || this.transitionX > super.screenWidth) {
                    this.transitionFrom = null;
                    this.transitionX = this.transitionDir > 0 ? 0 : super.screenWidth;
                }
            } else if (this.transitionDir > 0 && this.transitionX >= super.screenWidth / 2
                    || this.transitionDir < 0 && this.transitionX <= super.screenWidth / 2) {
                this.transitionTo = null;
                this.transitionDir = 0;
            }
        }
        // With inputMask 0 the listener never fires.
        if (interacting && this.listener != null
                && (super.host.getKeysDown() & this.inputMask) != 0) {
            this.listener.onEvent(ListScreen.menuEvent, 0, this);
        }
        super.update(dt);
    }

    /**
     * Switches to the specified page by index.
     * @param page page index to show (ignored if out of range)
     */
    private void showPage(int page) {
        if (page < 0) {
            return;
        }
        if (page >= this.pages.size()) {
            return;
        }
        // Re-selecting the current page is skipped so selectFirst does not reset its list.
        if (page == this.currentPage) {
            return;
        }
        this.currentPage = page;
        ((ListScreen) this.pages.elementAt(this.currentPage)).selectFirst(true);
    }

    /**
     * Starts a slide transition animation between two page titles.
     * @param fromTitle title text sliding out
     * @param toTitle title text sliding in
     * @param dir horizontal direction (-1 = left, +1 = right)
     */
    private void startTransition(String fromTitle, String toTitle, int dir) {
        // A zero direction leaves the title static with no slide.
        if (dir == 0) {
            return;
        }
        this.transitionFrom = fromTitle;
        this.transitionTo = toTitle;
        this.transitionX = super.screenWidth / 2;
        this.transitionDir = dir;
    }

    /**
     * Sets the event handler for the key callback.
     * @param mask key bitmask to monitor
     * @param handler event handler for callback
     */
    public final void setListener(int mask, EventHandler handler) {
        this.inputMask = mask;
        this.listener = handler;
    }
}
