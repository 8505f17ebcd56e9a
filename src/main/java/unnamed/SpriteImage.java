package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frame cut out of a source image, with a drawing origin and
 * a collision box.
 */
public final class SpriteImage {
    /** The source image. */
    private Image image;

    /** X origin offset. */
    public short originX;

    /** Y origin offset. */
    public short originY;

    /** Sprite pixel width. */
    public short width;

    /** Sprite pixel height. */
    public short height;

    /** Collision inset: left edge of the valid hit region within sprite bounds. */
    public short offsetLeft;

    /** Collision inset: top edge of the valid hit region within sprite bounds. */
    public short offsetTop;

    /** Collision inset: width of the valid hit region within sprite bounds. */
    public short innerWidth;

    /** Collision inset: height of the valid hit region within sprite bounds. */
    public short innerHeight;

    /**
     * Always 0, because loadFromArray replaces the image with just the frame's pixels.
     */
    private static short srcX = 0;
    private static short srcY = 0;

    /**
     * Creates a SpriteImage wrapping the given Image.
     * The frame data is set later via {@link #loadFromArray(short[])}.
     * @param image the source image containing the full sprite strip
     */
    public SpriteImage(Image image) {
        this.image = image;
    }

    /**
     * Reads the 10-short frame header and replaces the source image with
     * the frame's own pixels.
     * @param data origin x/y, source x/y, width, height and collision box
     */
    public final void loadFromArray(short[] data) {
        this.originX = data[0];
        this.originY = data[1];
        short sourceX = data[2];
        short sourceY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.offsetLeft = data[6];
        this.offsetTop = data[7];
        this.innerWidth = data[8];
        this.innerHeight = data[9];
        boolean hasAlpha = false;
        // Copies the frame rectangle from the source image.
        int[] pixels = new int[this.width * this.height];
        this.image.getRGB(pixels, 0, this.width, sourceX, sourceY, this.width, this.height);
        // Alpha is kept only if some pixel is not fully opaque
        for (int i = pixels.length - 1; i >= 0; i--) {
            // Any pixel whose top alpha nibble is below F counts as translucent, and the scan
            // stops at the first one.
            if ((pixels[i] & 0xf0000000) != 0xf0000000) {
                hasAlpha = true;
                break;
            }
        }
        // After this the image is the frame only, so a second call would read source coordinates
        // from the cropped frame.
        this.image = GameCanvas.createRgbImage(pixels, this.width, this.height, hasAlpha);
    }

    /**
     * Draws this sprite frame at screen position (x, y) with the given
     * Graphics.TRANS_* transform applied.
     * @param graphics graphics context
     * @param screenX screen X position
     * @param screenY screen Y position
     * @param transform Graphics.TRANS_* value for sprite transform
     */
    public final void draw(Graphics graphics, int screenX, int screenY, int transform) {
        // Bit 2 (Sprite.TRANS_MIRROR) flips horizontally and bit 1 flips vertically, mirroring the
        // frame about the origin. Example: originX -4, width 16 gives -4, or -12 when mirrored.
        int offsetX = (transform & 2) == 0 ? this.originX : -(this.originX + this.width);
        int offsetY = (transform & 1) == 0 ? this.originY : -(this.originY + this.height);
        int sx = screenX + offsetX;
        int sy = screenY + offsetY;
        // Empty frames are not drawn.
        if (this.width > 0 && this.height > 0) {
            graphics.drawRegion(this.image, srcX, srcY, this.width, this.height, transform, sx, sy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Compute the left X offset of the collision region.
     * When horizontally flipped the region is mirrored around the sprite origin.
     * @param transform Graphics.TRANS_* transform applied to this sprite
     * @return effective X offset for collision testing
     */
    private int computeX(int transform) {
        if ((transform & 2) == 0) {
            return this.originX + this.offsetLeft;
        }
        // Mirrors the collision box about the origin the same way draw mirrors the image.
        return -(this.originX + this.offsetLeft + this.innerWidth);
    }

    /**
     * Compute the top Y offset of the collision region.
     * When vertically flipped the region is mirrored around the sprite origin.
     * @param transform Graphics.TRANS_* transform applied to this sprite
     * @return effective Y offset for collision testing
     */
    private int computeY(int transform) {
        if ((transform & 1) == 0) {
            return this.originY + this.offsetTop;
        }
        return -(this.originY + this.offsetTop + this.innerHeight);
    }

    /**
     * Checks whether two axis-aligned rectangles overlap.
     * @return true if both rectangles are non-empty and overlap on both axes
     */
    private static boolean overlaps(int rectAX, int rectAY, int rectAWidth, int rectAHeight, int rectBX, int rectBY, int rectBWidth, int rectBHeight) {
        // An empty rectangle never overlaps anything.
        if (rectAWidth <= 0 || rectAHeight <= 0 || rectBWidth <= 0 || rectBHeight <= 0) {
            return false;
        }
        int edgeAX = rectAX + rectAWidth;
        int edgeAY = rectAY + rectAHeight;
        int edgeBX = rectBX + rectBWidth;
        int edgeBY = rectBY + rectBHeight;
        // Edges that only touch count as no overlap. With positive sizes, edge >= start fails only
        // when the sum wrapped around int, which skips that separation test.
        if (edgeBX >= rectBX && edgeBX <= rectAX || edgeBY >= rectBY && edgeBY <= rectAY
                || edgeAX >= rectAX && edgeAX <= rectBX || edgeAY >= rectAY && edgeAY <= rectBY) {
            return false;
        }
        return true;
    }

    /**
     * Tests collision between this sprite's collision box and another rectangle,
     * accounting for sprite flipping.
     *
     * @param x local X position
     * @param y local Y position
     * @param transform transform applied to this sprite
     * @param otherX other rectangle X
     * @param otherY other rectangle Y
     * @param otherWidth other rectangle width
     * @param otherHeight other rectangle height
     * @return true if the boxes overlap
     */
    public final boolean collidesWith(int x, int y, int transform, int otherX, int otherY, int otherWidth, int otherHeight) {
        int boxX = x + computeX(transform);
        int boxY = y + computeY(transform);

        // A collision box of zero width or height never collides.
        return overlaps(boxX, boxY, innerWidth, innerHeight, otherX, otherY, otherWidth, otherHeight);
    }
}
