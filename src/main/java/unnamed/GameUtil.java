package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameUtil {

    /** Shared RNG instance for all random number generation. */
    private static Random rng = new Random();

    /** Pre-computed global sine table (360 entries, fixed-point). */
    public static int[] sinTable = new int[360];

    /** Pre-computed global cosine table (360 entries, fixed-point). */
    public static int[] cosTable = new int[360];

    /**
     * Static initializer: fills the lookup tables, one entry per degree.
     */
    static {
        // Fixed-point 2*PI. A degree i maps to tau*i/360 radians. For example, i = 90 gives tau/4,
        // which is PI/2.
        int tau = FixedMath.multiply(FixedMath.toFixed(2), FixedMath.PI);
        int full = FixedMath.toFixed(360);

        for (int i = 0; i < 360; i++) {
            // Multiplies before dividing so the small per-degree step is not lost to fixed-point
            // truncation.
            int rad = FixedMath.divide(FixedMath.multiply(tau, FixedMath.toFixed(i)), full);
            sinTable[i] = FixedMath.sin(rad);
            cosTable[i] = FixedMath.cos(rad);
        }
    }

    /**
     * Requests garbage collection.
     */
    public static void requestGc() {
        System.gc();
    }

    /**
     * Moves {@code current} toward {@code target} by {@code amount}.
     * Clamps to target if overshoot occurs.
     *
     * @param target the goal value
     * @param current the starting value
     * @param amount the step size (positive)
     * @return the adjusted value
     */
    public static int stepToward(int target, int current, int amount) {
        // Never passes target. When current already equals target, it is returned unchanged.
        // Example: target 10, current 7, amount 5 gives 10, not 12.
        int result = current;
        if (target < current) {
            result -= amount;
            if (result < target) {
                result = target;
            }
        } else if (target > current) {
            result += amount;
            if (result > target) {
                result = target;
            }
        }
        return result;
    }

    /**
     * Format a date to "month{sep}day{sep}year".
     *
     * @param date the date to format
     * @param separator the separator character
     * @return formatted date string
     */
    public static String formatDate(Date date, char separator) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        StringBuffer sb = new StringBuffer();
        // Calendar.MONTH is zero-based, so the first month prints as 1. No field is zero-padded.
        sb.append(cal.get(Calendar.MONTH) + 1);
        sb.append(separator);
        sb.append(cal.get(Calendar.DATE));
        sb.append(separator);
        sb.append(cal.get(Calendar.YEAR));
        return sb.toString();
    }

    /**
     * Format a millisecond duration into "h:mm:ss" or "m:ss".
     *
     * @param ms duration in milliseconds
     * @return formatted duration string
     */
    public static String formatDuration(int ms) {
        // Sub-second remainder is dropped. Example: 3725000 ms gives 3725 s, shown as "1:02:05".
        // 65000 ms gives "1:05".
        int totalSec = ms / 1000;
        int hours = totalSec / 3600;
        int minutes = (totalSec % 3600) / 60;
        int seconds = (totalSec % 3600) % 60;
        StringBuffer sb = new StringBuffer();
        if (hours > 0) {
            sb.append(hours);
            sb.append(':');
        }
        // Minutes are padded to two digits only when an hour field precedes them.
        if (minutes < 10 && hours > 0) {
            sb.append(0);
        }
        sb.append(minutes);
        sb.append(':');
        if (seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        return sb.toString();
    }

    /**
     * Return a random integer in the range [lo, hi].
     *
     * @param lo lower bound (inclusive)
     * @param hi upper bound (inclusive)
     * @return random int in [lo, hi]
     */
    public static int randomRange(int lo, int hi) {
        // When hi equals lo, the RNG is not consumed. The remainder of nextInt() lies in (-n, n)
        // with n = hi - lo + 1, and abs folds it into [0, n-1]. Example: lo 6, hi 9 gives n 4 and
        // results 6..9.
        if (hi - lo != 0) {
            return lo + Math.abs(rng.nextInt() % (hi - lo + 1));
        }
        return lo;
    }

    /**
     * Word-wrap text to fit under a pixel width limit, returning a list
     * of [startChar, endChar] index pairs into the string.
     *
     * @param c      canvas for font metrics
     * @param text   source text
     * @param maxPx  maximum line width in pixels
     * @return vector of [start, end] int-array pairs (inclusive char indices)
     */
    public static Vector wrapLines(GameCanvas c, String text, int maxPx) {
        Vector lines = new Vector();
        // A width below 1 or null text yields an empty vector.
        if (maxPx < 1 || text == null) {
            return lines;
        }
        boolean newLine = true;
        int[] current = null;
        int wordStart = -1;
        int accum = 0;
        int segWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (newLine) {
                // Skips leading spaces and tabs of a new line, but stops at the last character so
                // i stays a valid index.
                while (i < text.length() - 1
                        && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
                    i++;
                }
                current = new int[2];
                current[0] = i;
                accum = 0;
                segWidth = 0;
                wordStart = -1;
                newLine = false;
            }
            char ch = text.charAt(i);
            // At whitespace, the finished word's width moves into accum and wordStart marks the
            // break point. The whitespace's own width counts toward the next word.
            if (ch == ' ' || ch == '\n' || ch == '\t') {
                wordStart = i;
                accum += segWidth;
                segWidth = 0;
            }
            segWidth += c.charWidth(ch);
            // A line ends on overflow or on an explicit newline.
            if (accum + segWidth > maxPx || ch == '\n') {
                if (wordStart != -1) {
                    // Breaks at the last whitespace. The loop's i++ then resumes after it, so the
                    // whitespace or newline belongs to neither line.
                    i = wordStart;
                }
                current[1] = i - 1;
                // With no whitespace on the line, the overflowing character is pushed back so it
                // starts the next line.
                if (wordStart == -1) {
                    i--;
                }
                lines.addElement(current);
                newLine = true;
            }
        }
        // An unfinished last line runs to the end of the text.
        if (!newLine) {
            current[1] = text.length() - 1;
            lines.addElement(current);
        }
        return lines;
    }

    /**
     * Merge groups of wrapped lines together for paragraph-style rendering.
     *
     * @param source   vector of [start, end] pairs from wrapLines()
     * @param perGroup number of source lines per merged group
     * @return compacted vector
     */
    public static Vector groupLines(Vector source, int perGroup) {
        Vector merged = new Vector();
        int idx = 0;
        boolean done = false;
        // Expects at least one source line, because elementAt(0) is read unconditionally.
        if (perGroup < 1) {
            perGroup = 1;
        }
        while (!done) {
            // The last group is clamped to the final line. Example: 5 lines with perGroup 2 give
            // [0..1], [2..3], [4..4].
            int end = idx + perGroup - 1;
            if (end >= source.size()) {
                end = source.size() - 1;
                done = true;
            }
            int[] entry = new int[2];
            entry[0] = ((int[]) source.elementAt(idx))[0];
            entry[1] = ((int[]) source.elementAt(end))[1];
            merged.addElement(entry);
            idx += perGroup;
            if (idx >= source.size()) {
                done = true;
            }
        }
        return merged;
    }

    /**
     * Word-wrap text and split it into an array of individual lines.
     * Convenience wrapper around {@link #wrapLines} + substring extraction.
     *
     * @param c       canvas for font metrics
     * @param colorId sprite cache color id (font used for measuring)
     * @param text    source text
     * @param maxPx   maximum line width in pixels
     * @return array of line strings
     */
    public static String[] splitText(GameCanvas c, int colorId, String text, int maxPx) {
        // Selects the colorId font first so wrapLines measures with the same metrics used to draw.
        SpriteCache.getColor(colorId, c);
        Vector lines = wrapLines(c, text, maxPx);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            int[] ol = (int[]) lines.elementAt(i);
            // Ranges are inclusive, hence end + 1 for substring.
            result[i] = text.substring(ol[0], ol[1] + 1);
        }
        return result;
    }

    // Scanline effect

    /** Scanline effect state indices. */
    private static final int SCAN_Y = 0, SCAN_TIMER = 1, SCAN_SPACING = 2,
                             SCAN_BAND = 3, SCAN_GAP = 4, SCAN_FADE = 5;

    /**
     * Create a scanline effect state array.
     * @param bandColor  color of the middle line of each scanline band
     * @param gapColor   color of the outer lines of each band
     * @param fadeColor  color of the fill between bands, or 0 for none
     * @return state array for use with drawScanlines/updateScanlines
     */
    public static int[] createScanlines(int bandColor, int gapColor, int fadeColor) {
        int[] s = new int[6];
        s[SCAN_Y] = 0;
        s[SCAN_TIMER] = 0;
        // Band period is 320 divided by 6..9, giving spacing 53, 45, 40 or 35 px.
        s[SCAN_SPACING] = 320 / GameUtil.randomRange(6, 9);
        s[SCAN_BAND] = bandColor;
        s[SCAN_GAP] = gapColor;
        s[SCAN_FADE] = fadeColor;
        return s;
    }

    /** Draw the scanline overlay (call once per frame after rendering). */
    public static void drawScanlines(int[] state, Graphics g) {
        if (state == null) return;
        int y = state[SCAN_Y];
        int spacing = state[SCAN_SPACING];
        int bandColor = state[SCAN_BAND];
        int gapColor = state[SCAN_GAP];
        int fadeColor = state[SCAN_FADE];
        // Each band is three 1-px rows (gap, band, gap) followed by spacing rows of fill, so the
        // pattern repeats every spacing + 3 rows.
        while (y < 320) {
            g.setColor(gapColor);
            g.fillRect(0, y, 240, 1);
            g.fillRect(0, y + 2, 240, 1);
            g.setColor(bandColor);
            g.fillRect(0, y + 1, 240, 1);
            // A fadeColor of 0 means no fill, so a zero-valued color cannot be used as the fill.
            if (fadeColor != 0) {
                g.setColor(fadeColor);
                g.fillRect(0, y + 3, 240, spacing);
            }
            y += spacing + 3;
        }
    }

    /** Advance the scanline scroll (call once per frame with elapsed ms). */
    public static void updateScanlines(int[] state, int dt) {
        if (state == null) return;
        // Timer counts down elapsed ms. Each expiry scrolls one pixel up and re-arms for 100 ms.
        // At most one step is taken per call, however large dt is.
        state[SCAN_TIMER] -= dt;
        if (state[SCAN_TIMER] <= 0) {
            state[SCAN_TIMER] += 100;
            state[SCAN_Y]--;
            // After one full period the pattern looks identical, so resetting to 0 is seamless.
            if (state[SCAN_Y] <= -(state[SCAN_SPACING] + 3)) {
                state[SCAN_Y] = 0;
            }
        }
    }
}
