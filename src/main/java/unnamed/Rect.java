/*
 * Mutable integer rectangle, given as a top-left corner plus width and height, that its methods
 * edit in place. union grows it to cover another rectangle, and clampTo and fitInside shift it
 * against another without resizing. The contains overloads all end in the static version, which
 * holds the size and edge rules.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect()
  {
    this(0, 0, 0, 0);
  }

  public Rect(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
  
  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Integer division halves the size, so width 5 centred on 10 gives x = 8, spanning 8 up to 13
   * exclusive.
   */
  public final void centerAt(int x, int y)
  {
    this.x = x - this.width / 2;
    this.y = y - this.height / 2;
  }
  
  public final boolean contains(Rect other)
  {
    return contains(other.x, other.y, other.width, other.height);
  }

  private boolean contains(int px, int py, int pwidth, int pheight)
  {
    return contains(this.x, this.y, this.width, this.height, px, py, pwidth, pheight);
  }

  /**
   * Edges may touch: p (5,5,5,5) ends at 10 and fits inside o (0,0,10,10), while p (6,5,5,5) ends
   * at 11 and does not. Any zero or negative size gives false.
   */
  public static boolean contains(int ox, int oy, int ow, int oh, int px, int py, int pw, int ph)
  {
    if ((ow <= 0) || (oh <= 0) || (pw <= 0) || (ph <= 0))
    {
      return false;
    }
    if ((px >= ox) && (py >= oy) && (px + pw <= ox + ow) && (py + ph <= oy + oh))
    {
      return true;
    }
    return false;
  }

  public final void union(Rect other)
  {
    union(other.x, other.y, other.width, other.height);
  }

  /**
   * Takes the bounding box of both without skipping empty input, so (10,10,5,5) joined with
   * (0,0,0,0) becomes (0,0,15,15).
   */
  private void union(int x, int y, int width, int height)
  {
    int minX = Math.min(this.x, x);
    int newWidth = Math.max(this.x + this.width, x + width) - minX;
    int minY = Math.min(this.y, y);
    int newHeight = Math.max(this.y + this.height, y + height) - minY;
    this.x = minX;
    this.y = minY;
    this.width = newWidth;
    this.height = newHeight;
  }

  /**
   * Moves without resizing: a rectangle starting right of other takes its left edge, otherwise one
   * ending before other's right edge is aligned to it; y follows the same rule.
   */
  public final void clampTo(Rect other)
  {
    int minX = Math.min(this.x, other.x);
    int maxX = Math.max(this.x + this.width, other.x + other.width);
    int minY = Math.min(this.y, other.y);
    int maxY = Math.max(this.y + this.height, other.y + other.height);
    // Example: x 0 width 10 against other x 5 width 50 already holds the minimum but the right
    // edges differ, so x becomes 5 + 50 - 10 = 45.
    if (this.x != minX)
      this.x = minX;
    else if (maxX != this.x + this.width)
      this.x = (other.x + other.width - this.width);
    if (this.y != minY)
      this.y = minY;
    else if (maxY != this.y + this.height)
      this.y = (other.y + other.height - this.height);
  }

  // bit 1: moved horizontally, bit 2: moved vertically
  public final short fitInside(Rect other)
  {
    // A rectangle wider or taller than other is pinned to other's origin on that axis without
    // setting that axis's bit.
    short s = 0;
    if (this.width <= other.width)
    {
      int minX = Math.min(this.x, other.x);
      int maxX = Math.max(this.x + this.width, other.x + other.width);
      // Against other (0,0,100,100): x -5 gives minX -5, so x becomes 0; x 95 width 10 gives maxX
      // 105, so x becomes 90; x 20 width 10 stays.
      if (minX != other.x)
      {
        this.x = other.x;
        s = 1;
      }
      else if (maxX != other.x + other.width)
      {
        this.x = (other.x + other.width - this.width);
        s = 1;
      }
    }
    else
    {
      this.x = other.x;
    }
    if (this.height <= other.height)
    {
      int minY = Math.min(this.y, other.y);
      int maxY = Math.max(this.y + this.height, other.y + other.height);
      if (minY != other.y)
      {
        this.y = other.y;
        s = (short)(s | 0x2);
      }
      else if (maxY != other.y + other.height)
      {
        this.y = (other.y + other.height - this.height);
        s = (short)(s | 0x2);
      }
    }
    else
    {
      this.y = other.y;
    }
    return s;
  }

  public final boolean equals(Object other)
  {
    // Any non-Rect goes to Object.equals, which compares identity and so returns false.
    if ((other instanceof Rect))
    {
      Rect rect = (Rect)other;
      return (this.x == rect.x) && (this.y == rect.y) && (this.width == rect.width) && (this.height == rect.height);
    }
    return super.equals(other);
  }
}
