/*
 * Plays an animated results screen as a state machine whose `state` runs 0 to 10 and then 9999,
 * when `isFinished` reports true. `update(delta)` advances timers and positions for the current
 * state. `paint` draws every element whose state has been reached from the same fields, so its
 * output always reflects the latest update. Mode 0, from the first constructor, types out rows of
 * name, label and score. Mode 1, from the second, also reveals a shape card for each row that
 * shrinks into a scrolling column. Key code 8 or 21 calls `advanceState`, which skips to the end
 * of the current phase.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountdownScreen extends SoftKeyScreen {
    /**
     * Phase of the sequence: 0 circles grow, 1 message rises, 2 top bar extends, 3 caption rows
     * open, 4 rows are typed and cards revealed, 5 the "Score" row opens, 6 the score box slides
     * in, 7 one-second pause, 8 score counts up, 9 wait for a key, 10 side wipe closes, 9999
     * finished.
     */
    private int state;
    /**
     * Milliseconds gathered toward the next particle burst; the remainder is kept so bursts stay
     * on a 550 ms rhythm.
     */
    private int tick;
    /**
     * Y of the message text; starts at half the screen height and moves up to `minBarY` in state
     * 1.
     */
    private int barY;
    private int minBarY;
    private int topY;
    /**
     * Height kept free below the list for the score panel: two line heights plus 18 in mode 0,
     * three in mode 1.
     */
    private int footerHeight;
    /**
     * Per-12-ms step used to scroll earlier cards up by one row in mode 1; negative so rows move
     * up, and -3 after a key skip.
     */
    private int scrollDelta;
    /**
     * Width of each black bar that closes in from both sides in state 10.
     */
    private int wipeWidth;
    /**
     * Milliseconds state 9 waits before the continue prompt is painted.
     */
    private int pressTimer;
    /**
     * Style ids stepped through for the flicker of a typed character and the fade-in of labels and
     * scores; the last entry is the settled style.
     */
    private int[] fontIds;
    private String[] names;
    /**
     * Length of the top bar: -1 until state 2, then grows up to `screenWidth` - 35.
     */
    private int progressWidth;
    /**
     * Vertical distance between row tops, set in `initState` per mode.
     */
    private int itemSpacing;
    private int barRowY;
    private String caption;
    private String subCaption;
    /**
     * Shown score; counts toward `targetScore` by `scoreStep` per update in state 8.
     */
    private int currentScore;
    private int targetScore;
    private int scoreStep;
    private String message;
    private String[] labels;
    /**
     * Per-row fade counter from 0 to (`fontIds.length` - 1) * 2 = 8. Steps 0-3 draw the label in
     * `fontIds`[0..3]; from step 4 the label stays in the last style and the score appears,
     * stepping through `fontIds`[0..4].
     */
    private int[] itemFrames;
    private int listY;
    private int listHeight;
    private int[] scores;
    /**
     * `posX`, `posY` and `phase0` hold the centres and growth phases of 12 background circles.
     * After the circles are done, single slots are reused as counters for later states.
     */
    private int[] posX;
    private int[] posY;
    private int[] phase0;
    /**
     * Circle colour channels start random in 0..95 and fall by one per update until zero.
     */
    private byte[] colorR;
    private byte[] colorG;
    private byte[] colorB;
    /**
     * Set once every circle phase reaches 2000; it switches on the black clear, the particles and
     * their painting.
     */
    private boolean allDone;
    private boolean colorsFaded;
    private int mode;
    private String bestLabel;
    private SpriteImage badge;
    private SpriteImage leftArrow;
    private SpriteImage rightArrow;
    private int margin;
    private int rowHeight;
    /**
     * Left end of the bottom panel bar; starts just off the right edge and slides to 35 during
     * state 4.
     */
    private int anchorX;
    /**
     * User scroll offset for mode 1 rows and cards, from 0 up to the limit computed in `update`.
     */
    private int scrollY;
    /**
     * `hitFlash` and `panelFlash` are glint positions on the top and bottom bars; `flashTimer` and
     * `panelTimer` are the random waits in ms before each next glint.
     */
    private int hitFlash;
    private int panelFlash;
    private int flashTimer;
    private int panelTimer;
    /**
     * Cached text widths, -1 until measured on the first paint after `initState`.
     */
    private int maxLabelWidth;
    private int maxNameWidth;
    private int smallCardHeight;
    /**
     * Length of the card outline drawn so far; `revealTotal` = 2 * `cardW` + `cardH` = 200,
     * covering top edge, both sides, then bottom edge.
     */
    private int revealProgress;
    private int revealTotal;
    /**
     * Top-left of the current shape when centred inside the large card.
     */
    private int slotX;
    private int slotY;
    /**
     * Grey level of the large card fill once its outline is complete; rises 3 per update to 60.
     */
    private int flashLevel;
    /**
     * Size of the outline that shrinks from the large to the small card while the card moves; the
     * shrink steps per update are stored separately.
     */
    private int curW;
    private int curH;
    private int shrinkX;
    private int shrinkY;
    /**
     * Per-cell fade timers: above 255 they count down in ms, and at or below 255 the value is the
     * green part of the cell colour and decays by 4/5 per update.
     */
    private int[] pixelTimers;
    private int cardW;
    private int cardH;
    private int smallCardWidth;
    /**
     * The host's renderer, used for particle bursts; null when the host has none.
     */
    public Renderer effects;
    /**
     * Index into `shapeData` for each row.
     */
    private int[] shapeTypes;
    private int maxScoreWidth;
    private int panelY;
    /**
     * One `Tween` per row that moves its card from the screen centre to the left column.
     */
    private Tween[] cards;
    private int cellW;
    private int cellH;
    /**
     * Pixel size of each shape at large cell size and its span at the small scale, used to centre
     * shapes in cards.
     */
    private int[] shapeW;
    private int[] shapeH;
    private int[] shapeSpanX;
    private int[] shapeSpanY;
    private int scoreBoxWidth;
    private int shapeScaleY;
    private int shapeScaleX;
    /**
     * Text y of each mode 1 row; moved together with its card whenever rows scroll.
     */
    private int[] shapeBaseY = null;
    // cell coordinates of each shape, stored as (x, y) pairs
    private static final byte[][] shapeData;

    /**
     * Builds a mode 0 list. The score counts from `baseScore` to `baseScore` + `bonus`, and
     * `initState` lays out and starts the sequence.
     */
    public CountdownScreen(GameEngine engine, String msg, String cap, String sub, String[] items, String[] labs,
            int[] nums,
            int baseScore, int bonus) {
        effects = null;
        shapeBaseY = null;
        caption = null;
        subCaption = null;
        names = null;
        labels = null;
        scores = null;
        cards = null;
        itemFrames = null;
        posX = null;
        posY = null;
        phase0 = null;
        colorR = null;
        colorG = null;
        colorB = null;
        allDone = false;
        colorsFaded = false;
        mode = 0;
        bestLabel = null;
        badge = null;
        leftArrow = null;
        rightArrow = null;
        scrollDelta = -1;
        itemSpacing = -1;
        fontIds = null;
        shapeTypes = null;
        shapeW = null;
        shapeH = null;
        shapeSpanX = null;
        shapeSpanY = null;
        pixelTimers = null;
        super.host = engine;
        caption = cap;
        subCaption = sub;
        message = msg;
        names = items;
        labels = labs;
        scores = nums;
        currentScore = baseScore;
        targetScore = baseScore + bonus;
        itemSpacing = -1;
        // A twentieth of the bonus per update, at least 1: a bonus of 500 counts in steps of 25,
        // and a bonus of 7 in steps of 1.
        scoreStep = (targetScore - currentScore) / 20;
        if (scoreStep < 1) {
            scoreStep = 1;
        }
        initState();
    }

    /**
     * Builds a mode 1 card list with empty labels and a score counting from 0 to `finalScore`. It
     * also computes each shape's bounding size before starting the sequence.
     */
    public CountdownScreen(GameEngine engine, String msg, String cap, String[] items, int[] shapes, int[] nums,
            int finalScore, String bestText, SpriteImage badgeImg, SpriteImage leftImg, SpriteImage rightImg) {
        effects = null;
        shapeBaseY = null;
        caption = null;
        subCaption = null;
        names = null;
        labels = null;
        scores = null;
        cards = null;
        itemFrames = null;
        posX = null;
        posY = null;
        phase0 = null;
        colorR = null;
        colorG = null;
        colorB = null;
        allDone = false;
        colorsFaded = false;
        mode = 0;
        bestLabel = null;
        badge = null;
        leftArrow = null;
        rightArrow = null;
        scrollDelta = -1;
        itemSpacing = -1;
        fontIds = null;
        shapeTypes = null;
        shapeW = null;
        shapeH = null;
        shapeSpanX = null;
        shapeSpanY = null;
        pixelTimers = null;
        mode = 1;
        leftArrow = leftImg;
        rightArrow = rightImg;
        cardW = 60;
        cardH = 80;
        smallCardWidth = 20;
        smallCardHeight = 27;
        cellW = 6;
        cellH = 6;
        shapeScaleX = 2;
        shapeScaleY = 2;
        super.host = engine;
        caption = cap;
        subCaption = "";
        message = msg;
        names = items;
        shapeTypes = shapes;
        bestLabel = bestText;
        badge = badgeImg;
        // Labels stay empty, so only names and scores are shown, but the per-row label drawing
        // still runs unchanged.
        labels = new String[names.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "";
        }
        scores = nums;
        currentScore = 0;
        targetScore = finalScore;
        scoreStep = (targetScore - currentScore) / 20;
        if (scoreStep < 1) {
            scoreStep = 1;
        }
        shapeBaseY = new int[names.length];
        scrollDelta = -1;
        cards = new Tween[names.length];
        shapeW = new int[shapeData.length];
        shapeH = new int[shapeData.length];
        shapeSpanX = new int[shapeData.length];
        shapeSpanY = new int[shapeData.length];
        // `pixelTimers` gets one entry per element of the longest coordinate list, which has two
        // entries per cell.
        int maxSize = 0;
        for (int s = 0; s < shapeData.length; s++) {
            byte[] coords = shapeData[s];
            if (coords.length > maxSize) {
                maxSize = coords.length;
            }
            int idx = 0;
            int maxX = 0;
            int maxY = 0;
            int count = coords.length / 2;
            // Coordinates are read as (x, y) pairs to find the largest cell x and y of the shape.
            for (int i = 0; i < count; i++) {
                int cx = coords[idx++];
                int cy = coords[idx++];
                if (cx > maxX) {
                    maxX = cx;
                }
                if (cy > maxY) {
                    maxY = cy;
                }
            }
            // Size is one past the largest cell times the cell size: a largest cell at (4, 8)
            // gives 30 by 54 px at 6 px cells and a 10 by 18 span at scale 2.
            shapeW[s] = (maxX + 1) * cellW;
            shapeH[s] = (maxY + 1) * cellH;
            shapeSpanX[s] = (maxX + 1) * shapeScaleX;
            shapeSpanY[s] = (maxY + 1) * shapeScaleY;
        }
        pixelTimers = new int[maxSize];
        initState();
    }

    /**
     * Redrawing restarts the whole animation from state 0 and recomputes the layout for the
     * current screen size.
     */
    public final void redraw() {
        super.redraw();
        initState();
    }

    /**
     * Resets all per-run animation state, reloads the styles and computes the vertical layout from
     * the line heights and screen size.
     */
    private void initState() {
        effects = super.host.renderer;
        if (effects != null) {
            effects.redraw();
            effects.setAccelY(30);
            effects.setAccelX(10);
        }
        tick = 0;
        margin = 9;
        minBarY = 5;
        posX = new int[12];
        posY = new int[12];
        phase0 = new int[12];
        colorR = new byte[12];
        colorG = new byte[12];
        colorB = new byte[12];
        progressWidth = -1;
        anchorX = super.screenWidth + 1;
        hitFlash = 0;
        panelFlash = 0;
        // Random start delays so the first glints on the two bars do not appear together.
        flashTimer = GameUtil.randomRange(0, 3000);
        panelTimer = GameUtil.randomRange(0, 3000);
        allDone = false;
        colorsFaded = false;
        // Circle phases start at -240, -220 ... -20, so circles appear one after another. A circle
        // shows once its phase passes 10; circle 0 needs 250 phase units, about 200 ms at 1.25
        // units per ms.
        int delay = -240;
        for (int i = 0; i < 12; i++) {
            posX[i] = GameUtil.randomRange(10, super.screenWidth - 10);
            posY[i] = GameUtil.randomRange(10, screenHeight - 10);
            phase0[i] = delay;
            delay += 20;
            colorR[i] = (byte) GameUtil.randomRange(0, 95);
            colorG[i] = (byte) GameUtil.randomRange(0, 95);
            colorB[i] = (byte) GameUtil.randomRange(0, 95);
        }
        // The first four circles are pinned to the screen corners so the growing circles cover the
        // edges.
        posX[0] = 0;
        posY[0] = 0;
        posX[1] = super.screenWidth;
        posY[1] = 0;
        posX[2] = super.screenWidth;
        posY[2] = screenHeight;
        posX[3] = 0;
        posY[3] = screenHeight;
        barY = screenHeight / 2;
        fontIds = new int[] { 3, 0, 3, 4, 0 };
        // Widths are set to -1 so `paint` measures them again with the current styles.
        maxLabelWidth = -1;
        maxNameWidth = -1;
        maxScoreWidth = -1;
        scoreBoxWidth = -1;
        state = 0;
        for (int i = 0; i < fontIds.length; i++) {
            SpriteCache.load(fontIds[i], super.host);
        }
        SpriteCache.getColor(0, super.host);
        int lh = super.host.getLineHeight();
        if (mode == 1) {
            // In mode 1 a row is one small card plus 4 px, so card rows and text rows share the
            // same spacing.
            itemSpacing = smallCardHeight + 4;
            // In mode 1 each row is one card height plus 4 px. In mode 0, listHeight is the list's
            // total height, for example 5 rows of 12 px with 6 px gaps gives 60 + 24 = 84.
            listHeight = names.length * itemSpacing;
        } else {
            // Mode 0 rows are one line height plus a 6 px gap apart.
            itemSpacing = lh + 6;
            listHeight = names.length * lh + (names.length - 1) * 6;
        }
        wipeWidth = 0;
        pressTimer = 2000;
        itemFrames = new int[labels.length];
        rowHeight = -1;
        SpriteCache.getColor(0, super.host);
        if (mode == 0) {
            footerHeight = super.host.getLineHeight() * 2 + 18;
        } else {
            footerHeight = super.host.getLineHeight() * 3 + 18;
        }
        SpriteCache.getColor(3, super.host);
        // Line heights are read after selecting each style with `getColor`, so each value matches
        // the style that draws that text.
        int capH = super.host.getLineHeight();
        SpriteCache.getColor(4, super.host);
        // `topY` clears the message and caption lines plus 10 px. It is moved down to a fifth of
        // the screen height only if that is lower and the list still fits above the footer: with a
        // 320 px screen, 12 px lines, a 42 px footer and an 84 px list, 64 > 34 and 214 > 84, so
        // `topY` becomes 64.
        topY = capH + super.host.getLineHeight() + 10;
        if (screenHeight / 5 > topY && screenHeight - footerHeight - screenHeight / 5 > listHeight) {
            topY = screenHeight / 5;
        }
        // Centres the list between `topY` + 6 and the footer: with the numbers above, 70 + (320 -
        // 42 - 70) / 2 - 42 = 132.
        listY = topY + 6 + (screenHeight - footerHeight - topY - 6) / 2 - listHeight / 2;
        scrollY = 0;
    }

    /**
     * Returns without clearing anything when `GameCanvas2.verifyFirstCheck()` is true; otherwise
     * drops the renderer and badge references.
     */
    public final void detach() {
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        effects = null;
        badge = null;
    }

    public final void update(int delta) {
        // Flag 2 is read and cleared together, so each signal is handled on one update only.
        boolean keyPressed = super.host.hasFlags((byte) 2);
        super.host.clearFlags((byte) 2);
        if (keyPressed) {
            if (super.host.isKeyDown((byte) 8) || super.host.isKeyDown((byte) 21)) {
                advanceState();
            }
            // From state 6 in mode 1, held key 1 raises `scrollY` by 5 up to the distance the
            // first card has moved above the list top plus 5, and held key 6 lowers it back toward
            // 0.
            if (mode == 1 && state >= 6) {
                if (super.host.isHeld((byte) 1)) {
                    int maxUp = topY + 6 - cards[0].y + 5;
                    if (maxUp > 0) {
                        scrollY += 5;
                        if (scrollY > maxUp) {
                            scrollY = maxUp;
                        }
                    }
                } else if (super.host.isHeld((byte) 6)) {
                    scrollY -= 5;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
            }
        }
        // The circle loop stops once both flags are set. Phases grow with time, while colours fade
        // by one step per update whatever the delta.
        if (!colorsFaded || !allDone) {
            boolean allWhite = true;
            boolean allDark = true;
            for (int i = 0; i < posX.length; i++) {
                // Phase grows 1.25 units per ms: a 40 ms update adds 50.
                phase0[i] += delta * 5 / 4;
                if (phase0[i] < 2000) {
                    allWhite = false;
                }
                if (colorR[i] > 0) {
                    colorR[i]--;
                    allDark = false;
                }
                if (colorG[i] > 0) {
                    colorG[i]--;
                    allDark = false;
                }
                if (colorB[i] > 0) {
                    colorB[i]--;
                    allDark = false;
                }
            }
            if (allWhite) {
                allDone = true;
            }
            if (allDark) {
                colorsFaded = true;
            }
        }
        if (effects != null) {
            effects.update(delta);
        }
        // Particle bursts fire from the moment all circles are full until state 3 ends, each at a
        // random point.
        if (allDone && state <= 3) {
            tick += delta;
            if (tick > 550) {
                tick -= 550;
                if (effects != null) {
                    effects.setEmitter(new ParticleBurst(160, 4000, 90, 0, 0, 180, -15000, 5000, GameUtil
                            .randomRange(0, 239),
                            GameUtil.randomRange(0, 319), 200));
                }
            }
        }
        if (state == 0) {
            if (allDone) {
                state = 1;
            }
        } else if (state == 1) {
            // The message rises delta / 6 px per update, at least 1: a 30 ms update moves it 5 px.
            barY -= delta < 6 ? 1 : delta / 6;
            if (barY <= minBarY) {
                barY = minBarY;
                // When the message reaches the top, the top bar starts from length 0 on row
                // `topY`.
                progressWidth = 0;
                barRowY = topY;
                state = 2;
            }
        } else if (state == 2) {
            // The bar grows delta / 4 px per update. When it is full, `posY`[10] and `posY`[11]
            // are reset for reuse as reveal heights, and both circle flags are forced so circles
            // stop drawing.
            progressWidth += delta > 4 ? delta / 4 : 1;
            if (progressWidth > super.screenWidth - 35) {
                progressWidth = super.screenWidth - 35;
                posY[11] = 0;
                posY[10] = 0;
                colorsFaded = true;
                allDone = true;
                state = 3;
            }
        } else if (state == 3) {
            // The caption opens first (`posY`[11]), then the sub-caption (`posY`[10]). Each grows
            // delta / 40 px per update, at least 1, up to `rowHeight`.
            if (posY[11] < rowHeight) {
                posY[11] += delta > 40 ? delta / 40 : 1;
                if (posY[11] > rowHeight) {
                    posY[11] = rowHeight;
                }
            } else if (posY[10] >= rowHeight) {
                // With both rows open, sets up state 4: the panel bar starts at the right edge,
                // row fades reset, and `posX`[0..3] become the typing counters.
                anchorX = super.screenWidth;
                panelY = screenHeight - footerHeight;
                for (int i = 0; i < labels.length; i++) {
                    itemFrames[i] = 0;
                }
                posX[0] = 0;
                posX[1] = 0;
                posX[2] = 0;
                posX[3] = 0;
                if (mode == 1) {
                    for (int ci = 0; ci < cards.length; ci++) {
                        // Every card starts at the large-card position centred on the screen.
                        Tween ease = new Tween((super.screenWidth - cardW) / 2,
                                (screenHeight - cardH) / 2);
                        cards[ci] = ease;
                        // This is the text y for the card's final row. The target y is panelY -
                        // smallCardHeight - 6, and the name is centred on that card: panelY - 13 -
                        // rowHeight / 2 - 6 with the default width.
                        shapeBaseY[ci] = panelY - smallCardHeight / 2 - rowHeight / 2 - 6;
                    }
                    // `phase0`[0] becomes scroll progress in px and `phase0`[1] the x of the
                    // finished name.
                    phase0[0] = 0;
                    phase0[1] = 0;
                    // Centres the first shape in the large card: with a 240 px screen and a 30 px
                    // wide shape, the card starts at 90 and the shape at 105.
                    slotX = (super.screenWidth - cardW) / 2 + (cardW - shapeW[shapeTypes[0]]) / 2;
                    slotY = (screenHeight - cardH) / 2 + (cardH - shapeH[shapeTypes[0]]) / 2;
                    revealProgress = 0;
                    revealTotal = cardW * 2 + cardH;
                    flashLevel = 0;
                    // Random 300-750 ms delays so the shape's cells pop in at different times.
                    for (int pi = 0; pi < pixelTimers.length; pi++) {
                        pixelTimers[pi] = GameUtil.randomRange(300, 750);
                    }
                }
                state = 4;
            } else {
                posY[10] += delta > 40 ? delta / 40 : 1;
                if (posY[10] > rowHeight) {
                    posY[10] = rowHeight;
                }
            }
        } else if (state == 4) {
            // posX[0] = current row, posX[1] = typed char, posX[2] = char font step, posX[3] = typing timer
            boolean allDone = true;
            // `idx` is the row being built; rows before it are complete.
            int idx = posX[0];
            if (idx < names.length) {
                allDone = false;
                boolean skipBar = true;
                // In mode 1 the row finishes only when every effect is done: outline, flash, name
                // slide, outline shrink and cell fades all clear `ready` while still running.
                if (mode == 1) {
                    Tween ease = cards[idx];
                    boolean ready = true;
                    if (revealProgress < revealTotal) {
                        // The outline grows delta / 3 units per update: at 30 ms per update, the
                        // 200 units take 20 updates.
                        revealProgress += delta < 3 ? 1 : delta / 3;
                        ready = false;
                    } else if (flashLevel < 60) {
                        flashLevel += 3;
                        ready = false;
                    }
                    // Names in mode 1 start right of the card column at 4 + 20 + 4 = 28; the
                    // finished name slides there 3 px per update.
                    int labelEnd = 4 + smallCardWidth + 4;
                    if (phase0[1] < labelEnd) {
                        ready = false;
                        phase0[1] += 3;
                        if (phase0[1] > labelEnd) {
                            phase0[1] = labelEnd;
                        }
                    }
                    // The outline shrinks by a tenth of the size difference per update: (60 - 20)
                    // / 10 = 4 px across and (80 - 27) / 10 = 5 px down.
                    if (curW > smallCardWidth) {
                        ready = false;
                        curW -= shrinkX;
                        if (curW < smallCardWidth) {
                            curW = smallCardWidth;
                        }
                    }
                    if (curH > smallCardHeight) {
                        ready = false;
                        curH -= shrinkY;
                        if (curH < smallCardHeight) {
                            curH = smallCardHeight;
                        }
                    }
                    for (int pi = 0; pi < pixelTimers.length; pi++) {
                        if (pixelTimers[pi] > 0) {
                            ready = false;
                            if (pixelTimers[pi] > 255) {
                                pixelTimers[pi] -= delta;
                                if (pixelTimers[pi] < 255) {
                                    pixelTimers[pi] = 255;
                                }
                            } else {
                                // Below 255 each timer decays to 4/5 per update (255, 204, 163
                                // ...); integer division takes 4 to 3, 2, 1 and finally 0, so the
                                // fade always ends.
                                pixelTimers[pi] *= 4;
                                pixelTimers[pi] /= 5;
                            }
                        }
                    }
                    // Once the card's tween has started, typing stops and the tween advances.
                    // After it finishes and all effects are done, every card so far scrolls up one
                    // row, except after the last row.
                    if (ease.started) {
                        skipBar = false;
                        ease.advance(delta);
                        if (ease.finished && ready) {
                            if (idx < names.length - 1 && phase0[0] < itemSpacing) {
                                // The step scales with delta in 12 ms units and is clamped so the
                                // total equals `itemSpacing`: with spacing 31 and 30 px done, a
                                // step of -3 becomes 30 - 31 = -1.
                                int step = scrollDelta;
                                if (delta > 12) {
                                    step *= delta / 12;
                                }
                                int absStep = Math.abs(step);
                                if (phase0[0] + absStep > itemSpacing) {
                                    step = phase0[0] - itemSpacing;
                                }
                                for (int ci = 0; ci <= idx; ci++) {
                                    Tween other = cards[ci];
                                    shapeBaseY[ci] += step;
                                    other.y += step;
                                }
                                phase0[0] += Math.abs(step);
                            } else {
                                // The row is complete: resets the outline, scroll and name slide,
                                // moves to the next row and, if there is one, centres its shape
                                // and restarts the cell timers.
                                revealProgress = 0;
                                phase0[0] = 0;
                                phase0[1] = 2;
                                posX[1] = 0;
                                posX[0]++;
                                scrollDelta = -1;
                                if (posX[0] < names.length) {
                                    slotX = (super.screenWidth - cardW) / 2
                                            + (cardW - shapeW[shapeTypes[posX[0]]]) / 2;
                                    slotY = (screenHeight - cardH) / 2
                                            + (cardH - shapeH[shapeTypes[posX[0]]]) / 2;
                                    for (int pi = 0; pi < pixelTimers.length; pi++) {
                                        pixelTimers[pi] = GameUtil.randomRange(300, 750);
                                    }
                                    flashLevel = 0;
                                }
                            }
                        }
                    }
                }
                if (skipBar) {
                    // Every 30 ms the current character cycles through `fontIds`[0..3], so each
                    // character takes four ticks before the next one is typed.
                    posX[3] += delta;
                    if (posX[3] > 30) {
                        posX[3] -= 30;
                        if (posX[2] < fontIds.length - 2) {
                            posX[2]++;
                        } else {
                            posX[2] = 0;
                            if (posX[1] < names[idx].length() - 1) {
                                posX[1]++;
                            } else if (mode == 1) {
                                // After the last character in mode 1, the card starts its tween to
                                // x 4 just above the panel. `posX`[1] = -1 marks the name as
                                // complete, and the shrinking outline starts from the large card
                                // size.
                                cards[idx].start(4, panelY - smallCardHeight - 6, 400);
                                posX[1] = -1;
                                phase0[1] = 4;
                                curW = cardW;
                                curH = cardH;
                                shrinkX = (cardW - smallCardWidth) / 10;
                                shrinkY = (cardH - smallCardHeight) / 10;
                                // Steps are at least 1 px so the shrink always ends.
                                if (shrinkX < 1) {
                                    shrinkX = 1;
                                }
                                if (shrinkY < 1) {
                                    shrinkY = 1;
                                }
                            } else {
                                // In mode 0 a fully typed name simply moves on to the next row.
                                posX[1] = 0;
                                posX[0]++;
                            }
                        }
                    }
                }
                // The current card's score starts fading in while the card moves.
                if (mode == 1 && cards[idx].started && itemFrames[idx] < (fontIds.length - 1) * 2) {
                    itemFrames[idx]++;
                }
            }
            // Each completed row's fade moves one step per update up to 8. State 4 ends only when
            // all rows are typed, all fades are done and the panel bar has reached 35.
            int totalRows = posX[0];
            for (int i = 0; i < totalRows; i++) {
                if (itemFrames[i] < (fontIds.length - 1) * 2) {
                    allDone = false;
                    itemFrames[i]++;
                }
            }
            if (anchorX > 35) {
                allDone = false;
                // The panel bar slides left delta / 4 px per update, stopping at 35.
                anchorX -= delta > 4 ? delta / 4 : 1;
                if (anchorX <= 35) {
                    anchorX = 35;
                }
            }
            if (allDone) {
                state = 5;
                // `posY`[9] becomes the reveal height of the "Score" row.
                posY[9] = 0;
            }
        } else if (state == 5) {
            if (posY[9] < rowHeight) {
                posY[9] += delta > 40 ? delta / 40 : 1;
                if (posY[9] > rowHeight) {
                    posY[9] = rowHeight;
                }
            } else {
                state = 6;
                // The score box starts just past the right edge.
                posX[11] = super.screenWidth + 1;
            }
        } else if (state == 6) {
            // The box slides 12 px per update until its right side is `margin` - 4 from the screen
            // edge.
            int targetX = super.screenWidth - scoreBoxWidth - margin + 4;
            if (posX[11] > targetX) {
                posX[11] -= 12;
                if (posX[11] < targetX) {
                    posX[11] = targetX;
                }
            } else {
                state = 7;
                // `posX`[10] holds a 1000 ms pause before counting.
                posX[10] = 1000;
            }
        } else if (state == 7) {
            posX[10] -= delta;
            if (posX[10] <= 0) {
                state = 8;
            }
        } else if (state == 8) {
            if (currentScore < targetScore) {
                // Large steps also add a random 10-100 per update, so big totals finish in fewer
                // than 20 updates. The result is clamped to the target.
                currentScore += scoreStep;
                if (scoreStep > 10) {
                    currentScore += GameUtil.randomRange(10, 100);
                }
                if (currentScore > targetScore) {
                    currentScore = targetScore;
                }
            } else {
                state = 9;
            }
        } else if (state == 9 && pressTimer > 0) {
            pressTimer -= delta;
        }
        // From state 5, glints run along both bars. Each starts at the far end, moves 8 px per
        // update, and is followed by a random 500-5000 ms wait.
        if (state >= 5) {
            if (hitFlash > 0) {
                hitFlash -= 8;
                if (hitFlash < 0) {
                    hitFlash = 0;
                    flashTimer = GameUtil.randomRange(500, 5000);
                }
            } else {
                flashTimer -= delta;
                if (flashTimer <= 0) {
                    hitFlash = progressWidth;
                }
            }
            if (panelFlash > 0) {
                panelFlash -= 8;
                if (panelFlash < 0) {
                    panelFlash = 0;
                    panelTimer = GameUtil.randomRange(500, 5000);
                }
            } else {
                panelTimer -= delta;
                if (panelTimer <= 0) {
                    panelFlash = super.screenWidth - 35;
                }
            }
        }
        if (state == 10) {
            // Each side bar grows delta / 3 px per update; the sequence ends once a bar passes the
            // screen width.
            wipeWidth += delta / 3;
            if (wipeWidth > super.screenWidth) {
                state = 9999;
            }
        }
    }

    /**
     * Measures cached widths on the first paint, then draws each element whose state has been
     * reached, restoring the saved clip after each clipped part.
     */
    public final void paint(Graphics g) {
        boolean clipTop = false;
        boolean clipBottom = false;
        // Widths are measured with the style that will draw them; labels use style 0 and names and
        // scores style 4.
        if (maxLabelWidth < 0) {
            SpriteCache.apply(0, super.host, g);
            for (int i = 0; i < labels.length; i++) {
                int w = super.host.stringWidth(labels[i]);
                if (w > maxLabelWidth) {
                    maxLabelWidth = w;
                }
            }
        }
        if (maxNameWidth < 0) {
            SpriteCache.apply(4, super.host, g);
            for (int i = 0; i < names.length; i++) {
                int w = super.host.stringWidth(names[i]);
                if (w > maxNameWidth) {
                    maxNameWidth = w;
                }
            }
        }
        if (maxScoreWidth < 0) {
            SpriteCache.apply(4, super.host, g);
            for (int i = 0; i < scores.length; i++) {
                int w = super.host.stringWidth(new StringBuffer().append(scores[i]).toString());
                if (w > maxScoreWidth) {
                    maxScoreWidth = w;
                }
            }
        }
        if (scoreBoxWidth < 0) {
            SpriteCache.apply(0, super.host, g);
            // The score box is sized for the final score plus 8 px, so it does not resize while
            // counting.
            scoreBoxWidth = super.host.stringWidth(new StringBuffer().append(targetScore).toString()) + 8;
        }
        // `rowHeight` is the style 4 line height; the reveal steps in states 3 and 5 open up to
        // it.
        if (rowHeight < 0) {
            SpriteCache.apply(4, super.host, g);
            rowHeight = super.host.getLineHeight();
        }
        // Once all circles are full, the screen is cleared to black each frame.
        if (allDone) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, super.screenWidth, screenHeight);
        }
        if (!allDone || !colorsFaded) {
            // Diameter is phase / 10, capped at the longer screen side: phase 1500 gives 150 px.
            // After state 1, circles whose colour has faded to black are skipped.
            int fullSize = screenHeight > super.screenWidth ? screenHeight : super.screenWidth;
            for (int i = 0; i < posX.length; i++) {
                int color = 0xFF000000 | colorR[i] << 16 | colorG[i] << 8 | colorB[i];
                if (state <= 1 || color != 0xFF000000) {
                    int dia = phase0[i] / 10;
                    if (dia >= 1) {
                        if (dia > fullSize) {
                            dia = fullSize;
                        }
                        g.setColor(color);
                        g.fillArc(posX[i] - dia / 2, posY[i] - dia / 2, dia, dia, 0, 360);
                    }
                }
            }
        }
        // The top bar is 6 px tall: dark rows at top and bottom, a right end cap and a lighter 4
        // px fill.
        if (progressWidth > 0) {
            g.setColor(0xFF880000);
            g.fillRect(0, barRowY, progressWidth, 1);
            g.fillRect(0, barRowY + 6 - 1, progressWidth, 1);
            g.fillRect(progressWidth, barRowY, 1, 6);
            g.setColor(0xFFAA2200);
            g.fillRect(0, barRowY + 1, progressWidth, 4);
            if (hitFlash > 0) {
                g.setColor(0xFFBB3300);
                // The glint is 4 px wide at `progressWidth` - `hitFlash`, so it travels toward the
                // bar's end as `hitFlash` falls. It narrows at the end: with width 205 and
                // `hitFlash` 2, it is drawn at 203 and 2 px wide.
                int hx = progressWidth - hitFlash;
                int hw = progressWidth - hx > 4 ? 4 : progressWidth - hx;
                g.fillRect(hx, barRowY, hw, 6);
            }
        }
        // The panel bar mirrors the top bar, spanning from `anchorX` to the right edge with the
        // cap on its left.
        if (anchorX < super.screenWidth) {
            g.setColor(0xFF880000);
            g.fillRect(anchorX, panelY, super.screenWidth - anchorX, 1);
            g.fillRect(anchorX, panelY + 6 - 1, super.screenWidth - anchorX, 1);
            g.fillRect(anchorX - 1, panelY, 1, 6);
            g.setColor(0xFFAA2200);
            g.fillRect(anchorX, panelY + 1, super.screenWidth - anchorX, 4);
            if (panelFlash > 0) {
                g.setColor(0xFFBB3300);
                // The panel glint starts at `screenWidth` and moves left as `panelFlash` falls.
                g.fillRect(35 + panelFlash, panelY, 4, 6);
            }
        }
        // Saves the clip so each clipped reveal can restore it.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        if (state >= 3) {
            SpriteCache.apply(4, super.host, g);
            if (posY[11] > 0 && caption != null) {
                // The caption's clip and its y both follow `posY`[11], so it slides down into view
                // above the top bar.
                g.setClip(0, topY - posY[11], super.screenWidth, posY[11]);
                super.host.drawText(g, caption, margin, topY - posY[11], 20);
            }
            if (posY[10] > 0 && subCaption != null) {
                // The sub-caption is clipped to a band below the bar that grows with `posY`[10],
                // and its y moves with that band.
                g.setClip(0, topY + 6, super.screenWidth, posY[10]);
                super.host.drawText(g, subCaption, progressWidth - 2, topY + 6 + posY[10], 72);
            }
            g.setClip(savedX, savedY, savedW, savedH);
        }
        if (state >= 4) {
            int drawn = posX[0];
            // The visible list area runs from `topY` + 6 down to the panel bar.
            int viewH = screenHeight - (topY + 6) - (screenHeight - panelY);
            if (mode == 1) {
                g.setClip(0, topY + 6, super.screenWidth, viewH);
                // Placed cards are drawn at their tween y plus the user scroll; cards wholly
                // outside the view are skipped.
                for (int i = 0; i < drawn; i++) {
                    Tween ease = cards[i];
                    int drawY = ease.y + scrollY;
                    if (drawY + smallCardHeight >= topY + 6 && drawY <= topY + 6 + viewH) {
                        g.setColor(0xFF232323);
                        g.fillRect(ease.x, drawY, smallCardWidth, smallCardHeight);
                        g.setColor(0xFF666600);
                        g.drawRect(ease.x, drawY, smallCardWidth, smallCardHeight);
                        drawShape(g, shapeTypes[i],
                                ease.x + (smallCardWidth - shapeSpanX[shapeTypes[i]]) / 2,
                                drawY + (smallCardHeight - shapeSpanY[shapeTypes[i]]) / 2,
                                0xFFDD0000, shapeScaleX, shapeScaleY);
                    }
                }
                // The card being built goes through three looks: before its tween starts, the
                // outline, flash and cells build up; while moving, the large card stays behind a
                // shrinking outline; when done, it is drawn small at its final place.
                if (drawn < names.length) {
                    int type = shapeTypes[drawn];
                    Tween ease = cards[drawn];
                    if (!ease.started) {
                        int rp = revealProgress;
                        if (rp >= revealTotal) {
                            // After the outline completes, the large card is filled with grey at
                            // level `flashLevel`.
                            int fl = flashLevel & 0xFF;
                            g.setColor(0xFF000000 | fl << 16 | fl << 8 | fl);
                            g.fillRect((super.screenWidth - cardW) / 2, (screenHeight - cardH) / 2, cardW, cardH);
                        }
                        g.setColor(0xFF666600);
                        // The top edge grows out from the centre up to `cardW`, then both sides
                        // grow down, then the bottom edge grows in from both corners. At `rp` 150
                        // the top is full, the sides are 80 px and the bottom has 5 px at each
                        // corner.
                        int tw = rp;
                        if (tw > cardW) {
                            tw = cardW;
                        }
                        if (tw > 0) {
                            int hx = ease.x + (cardW - tw) / 2;
                            g.drawLine(hx, ease.y, hx + tw, ease.y);
                        }
                        int vh = rp - cardW;
                        int edgeW = vh;
                        int edgeH = vh;
                        if (edgeH > cardH) {
                            edgeH = cardH;
                        }
                        if (edgeH > 0) {
                            g.drawLine(ease.x, ease.y, ease.x, ease.y + edgeH);
                            g.drawLine(ease.x + cardW, ease.y, ease.x + cardW, ease.y + edgeH);
                        }
                        tw = edgeW - cardH;
                        if (tw > cardW) {
                            tw = cardW;
                        }
                        if (tw > 0) {
                            g.drawLine(ease.x, ease.y + cardH, ease.x + tw / 2, ease.y + cardH);
                            g.drawLine(ease.x + cardW - tw / 2, ease.y + cardH, ease.x + cardW,
                                    ease.y + cardH);
                        }
                        byte[] coords = shapeData[type];
                        for (int i = 0; i < coords.length; i += 2) {
                            int ph = pixelTimers[i];
                            if (ph <= 255) {
                                // Cells still counting down above 255 are hidden. Visible cells
                                // add the timer as green, starting yellow and settling to red as
                                // it decays to 0.
                                g.setColor(0xFFDD0000 | (ph & 0xFF) << 8);
                                int dx = coords[i] * cellW;
                                int dy = coords[i + 1] * cellH;
                                g.fillRect(slotX + dx, slotY + dy, cellW, cellH);
                            }
                        }
                    } else if (!ease.finished) {
                        int px = (super.screenWidth - cardW) / 2;
                        int py = (screenHeight - cardH) / 2;
                        g.setColor(0xFF232323);
                        g.fillRect(px, py, cardW, cardH);
                        g.setColor(0xFF666600);
                        g.drawRect(px, py, cardW, cardH);
                        g.drawRect(ease.x, ease.y, curW, curH);
                        drawShape(g, type, slotX, slotY, 0xFFDD0000, cellW, cellH);
                    } else {
                        g.setColor(0xFF232323);
                        g.fillRect(ease.x, ease.y, smallCardWidth, smallCardHeight);
                        g.setColor(0xFF666600);
                        g.drawRect(ease.x, ease.y, smallCardWidth, smallCardHeight);
                        drawShape(g, type,
                                ease.x + (smallCardWidth - shapeSpanX[type]) / 2,
                                ease.y + (smallCardHeight - shapeSpanY[type]) / 2,
                                0xFFDD0000, shapeScaleX, shapeScaleY);
                    }
                }
            }
            // Row text uses the same view clip as the cards.
            g.setClip(0, topY + 6, super.screenWidth, viewH);
            int itemY = listY;
            int itemX = margin;
            if (mode == 1) {
                itemX = 4 + smallCardWidth + 4;
            }
            // Labels are placed after the widest name and widest label, so all rows share one
            // label column.
            int nameEnd = margin + maxNameWidth + maxLabelWidth + 5;
            for (int i = 0; i < drawn; i++) {
                SpriteCache.apply(4, super.host, g);
                int lh = super.host.getLineHeight();
                if (mode == 1) {
                    // Mode 1 rows follow their card plus the scroll. Rows partly cut at the top or
                    // bottom set the flags that show the arrows, and rows fully outside are
                    // skipped.
                    itemY = shapeBaseY[i] + scrollY;
                    if (itemY < topY + 6) {
                        clipTop = true;
                    }
                    if (itemY > topY + viewH - 6) {
                        clipBottom = true;
                    }
                    if (itemY < topY + 6 - lh || itemY > topY + 6 + viewH + 6) {
                        continue;
                    }
                }
                super.host.drawText(g, names[i], itemX, itemY, 20);
                int frame = itemFrames[i];
                // From frame 4 the score is drawn in `fontIds`[frame - 4] and the label is fixed
                // at the last style; before that the label uses `fontIds`[frame].
                if (frame >= fontIds.length - 1) {
                    SpriteCache.apply(fontIds[frame - (fontIds.length - 1)], super.host, g);
                    super.host.drawText(g, new StringBuffer().append(scores[i]).toString(),
                            super.screenWidth - margin, itemY, 24);
                    frame = fontIds.length - 1;
                }
                SpriteCache.apply(fontIds[frame], super.host, g);
                super.host.drawText(g, labels[i], nameEnd, itemY, 24);
                // Mode 0 rows stack down from `listY` by `itemSpacing`.
                if (mode == 0) {
                    itemY += itemSpacing;
                }
            }
            if (drawn < names.length) {
                String nx = names[drawn];
                int cx = margin;
                if (mode == 1) {
                    itemY = shapeBaseY[drawn];
                }
                // A negative `posX`[1] means the whole name is done and drawn at the sliding x
                // `phase0`[1]. Otherwise the typed part is drawn in style 4, then the current
                // character in its cycling style, raised 2 px.
                if (posX[1] < 0) {
                    SpriteCache.apply(4, super.host, g);
                    super.host.drawText(g, nx, phase0[1], itemY, 20);
                } else {
                    if (posX[1] > 0) {
                        String done = nx.substring(0, posX[1]);
                        SpriteCache.apply(4, super.host, g);
                        cx += super.host.stringWidth(done);
                        super.host.drawText(g, done, margin, itemY, 20);
                    }
                    SpriteCache.apply(fontIds[posX[2]], super.host, g);
                    super.host.drawText(g, nx.charAt(posX[1]), cx, itemY - 2, 20);
                }
                if (mode == 1) {
                    Tween ease = cards[drawn];
                    // The current card's score shows once its fade has reached the score steps.
                    if (ease.started && itemFrames[drawn] >= fontIds.length - 1) {
                        SpriteCache.apply(fontIds[itemFrames[drawn] - (fontIds.length - 1)], super.host, g);
                        super.host.drawText(g,
                                new StringBuffer().append(scores[drawn]).toString(),
                                super.screenWidth - margin, itemY, 24);
                    }
                }
            }
            g.setClip(savedX, savedY, savedW, savedH);
        }
        // "Score" is revealed below the panel bar through a clip that grows with `posY`[9].
        if (state >= 5 && posY[9] > 0) {
            SpriteCache.apply(4, super.host, g);
            g.setClip(0, panelY + 6, super.screenWidth, posY[9]);
            super.host.drawText(g, "Score", anchorX, panelY + 6 + posY[9], 68);
            g.setClip(savedX, savedY, savedW, savedH);
        }
        if (state >= 6) {
            SpriteCache.apply(0, super.host, g);
            g.setColor(0xFF114411);
            int bh = super.host.getLineHeight();
            int bt = panelY + 6 + 4;
            // A green box at `posX`[11] holds the current score, right-aligned with 4 px padding.
            g.fillRect(posX[11], bt - 2, scoreBoxWidth, bh + 4);
            SpriteCache.apply(0, super.host, g);
            super.host.drawText(g, new StringBuffer().append(currentScore).toString(),
                    posX[11] + scoreBoxWidth - 4, bt, 24);
            // In mode 1, once counting is done, `bestLabel` is drawn on a grey box under the
            // score, with the badge on its left if one was given.
            if (mode == 1 && currentScore >= targetScore) {
                SpriteCache.apply(0, super.host, g);
                int bw = super.host.stringWidth(bestLabel);
                int bx = super.screenWidth - margin - bw;
                int by = bt + (bh + 6);
                g.setColor(0xFF444444);
                g.fillRect(bx - 4, by - 2, bw + 8, bh + 4);
                SpriteCache.apply(0, super.host, g);
                super.host.drawText(g, bestLabel, bx, by, 20);
                if (badge != null) {
                    badge.draw(g, bx - badge.width - 4 - 2, by + (bh - badge.height) / 2 - 2, 0);
                }
            }
        }
        // Arrows beside the panel bar show that rows are cut off above or below the view.
        if (clipTop) {
            leftArrow.draw(g, 2, panelY + 1, 0);
        }
        if (clipBottom) {
            rightArrow.draw(g, leftArrow.width + 3, panelY + 1, 0);
        }
        if (message != null) {
            SpriteCache.apply(3, super.host, g);
            // The message stays at x 120 and follows `barY`, so it rises in state 1.
            super.host.drawText(g, message, 120, barY, 17);
        }
        // State 9 shows the prompt at the bottom once `pressTimer` runs out; state 10 draws the
        // two closing black bars.
        if (state == 9) {
            if (pressTimer <= 0) {
                SpriteCache.apply(0, super.host, g);
                super.host.drawText(g, "Press OK to continue", super.screenWidth / 2,
                        screenHeight, 33);
            }
        } else if (state == 10) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, wipeWidth, screenHeight);
            g.fillRect(super.screenWidth - wipeWidth, 0, wipeWidth, screenHeight);
        }
        // Particles are painted last, over everything, once the circles are full.
        if (effects != null && allDone) {
            effects.paint(g);
        }
    }

    /**
     * Fills one `cellW` by `cellH` rectangle per coordinate pair, so the same table draws 6 px
     * cells in the large card and 2 px cells in small ones.
     */
    private static void drawShape(Graphics g, int type, int baseX, int baseY,
            int color, int cellW, int cellH) {
        byte[] coords = shapeData[type];
        for (int i = 0; i < coords.length; i += 2) {
            g.setColor(color);
            g.fillRect(baseX + coords[i] * cellW, baseY + coords[i + 1] * cellH, cellW, cellH);
        }
    }

    /**
     * Finished only after the side wipe has covered the screen.
     */
    public final boolean isFinished() {
        if (state >= 9999) {
            return true;
        }
        return false;
    }

    /**
     * Jumps to the end of the current phase so the next update carries on from there; one call
     * skips at most one phase, or one card in mode 1.
     */
    private void advanceState() {
        if (state < 1) {
            // In state 0 the skip works only once circle 0's phase passes 1000: it starts at -240,
            // so about 1240 units, roughly 990 ms, must pass first.
            if (phase0[0] > 1000) {
                allDone = true;
                colorsFaded = true;
                state = 1;
            }
        } else {
            // States 1-3 jump to the end of state 3: message at the top, bar full and both caption
            // rows open, so the next update sets up state 4.
            if (state < 4) {
                barY = minBarY;
                barRowY = topY;
                progressWidth = super.screenWidth - 35;
                posY[11] = rowHeight;
                posY[10] = rowHeight;
                allDone = true;
                colorsFaded = true;
                state = 3;
                return;
            }
            if (state < 7) {
                anchorX = 35;
                posY[9] = rowHeight;
                // Mode 0 shows every row fully faded in, places the score box at its target and
                // goes to the state 7 pause.
                if (mode == 0) {
                    posX[0] = names.length;
                    int count = posX[0];
                    for (int i = 0; i < count; i++) {
                        itemFrames[i] = (fontIds.length - 1) * 2;
                    }
                    posX[11] = super.screenWidth - scoreBoxWidth - margin + 4;
                    state = 7;
                } else if (mode == 1) {
                    int drawn = posX[0];
                    // Later scrolls run three times faster after a skip.
                    scrollDelta = -3;
                    if (drawn < names.length) {
                        // Mid-scroll, all cards and their text jump the remaining distance, so the
                        // next update completes the row.
                        if (phase0[0] > 0) {
                            for (int i = 0; i <= drawn; i++) {
                                Tween ease = cards[i];
                                ease.y -= itemSpacing - phase0[0];
                                shapeBaseY[i] -= itemSpacing - phase0[0];
                            }
                            phase0[0] = itemSpacing;
                        } else {
                            // Otherwise the current card snaps to its final place with every
                            // effect marked done.
                            Tween ease = cards[drawn];
                            ease.start(4, panelY - smallCardHeight - 6, 400);
                            ease.snapToTarget();
                            phase0[1] = 4 + smallCardWidth + 4;
                            curW = smallCardWidth;
                            curH = smallCardHeight;
                            revealProgress = revealTotal;
                            posX[1] = -1;
                            itemFrames[drawn] = (fontIds.length - 1) * 2;
                            phase0[0] = 0;
                            for (int i = 0; i < pixelTimers.length; i++) {
                                pixelTimers[i] = 0;
                            }
                            flashLevel = 60;
                        }
                    } else {
                        phase0[0] = 0;
                        phase0[1] = 4 + smallCardWidth + 4;
                        posX[1] = -1;
                        for (int i = 0; i < drawn; i++) {
                            itemFrames[i] = (fontIds.length - 1) * 2;
                        }
                        posX[11] = super.screenWidth - scoreBoxWidth - margin + 4;
                        state = 7;
                    }
                }
            } else {
                // States 7-8 jump to the final score, and a key in state 9 starts the closing
                // wipe.
                if (state < 9) {
                    currentScore = targetScore;
                    state = 9;
                } else if (state == 9) {
                    state = 10;
                }
            }
        }
    }

    static {
        // Fills the ten coordinate lists read by `drawShape`, `paint` and the mode 1 constructor;
        // each list holds two entries per cell.
        byte[][] shapes = new byte[10][];
        byte[] pos = { 2, 0, 1, 1, 0, 2, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7, 0, 8, 1, 8, 2, 8, 3, 8, 4, 8 };
        shapes[0] = pos;
        byte[] slash = { 1, 0, 2, 0, 3, 0, 0, 1, 4, 1, 4, 2, 3, 3, 2, 4, 1, 5, 0, 6, 0, 7, 1, 7, 2, 7, 3, 7, 4, 7 };
        shapes[1] = slash;
        byte[] backslash = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 1, 4, 2, 3, 3, 2, 3, 4, 4, 4, 5, 4, 6, 3, 7, 2, 7, 1, 7, 0,
                7 };
        shapes[2] = backslash;
        byte[] ring = { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3,
                6 };
        shapes[3] = ring;
        byte[] xShape = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 0, 1, 0, 2, 0, 3, 1, 3, 2, 3, 3, 3, 4, 4, 4, 5, 4, 6, 0, 7, 1,
                7, 2, 7, 3, 7 };
        shapes[4] = xShape;
        byte[] arrow = { 1, 0, 2, 0, 3, 0, 4, 1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 1, 7, 2, 7, 3, 7, 4, 6, 4, 5, 4,
                4, 3, 3, 2, 3, 1, 3 };
        shapes[5] = arrow;
        byte[] zShape = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 3, 3, 3, 4, 2, 5, 2, 6, 2, 7 };
        shapes[6] = zShape;
        byte[] sShape = { 1, 0, 2, 0, 3, 0, 0, 1, 4, 1, 0, 2, 4, 2, 0, 3, 4, 3, 1, 4, 2, 4, 3, 4, 0, 5, 4, 5, 0, 6, 4,
                6, 0, 7, 4, 7, 1, 8, 2, 8, 3, 8 };
        shapes[7] = sShape;
        byte[] bigZ = { 1, 0, 2, 0, 3, 0, 0, 1, 4, 1, 0, 2, 4, 2, 0, 3, 4, 3, 1, 4, 2, 4, 3, 4, 4, 4, 4, 5, 4, 6, 3, 7,
                2, 7, 1, 7, 0, 6 };
        shapes[8] = bigZ;
        byte[] Z = { 0, 1, 1, 0, 2, 0, 3, 0, 4, 1, 4, 2, 3, 3, 2, 3, 2, 4, 2, 5, 2, 7 };
        shapes[9] = Z;
        shapeData = shapes;
    }
}
