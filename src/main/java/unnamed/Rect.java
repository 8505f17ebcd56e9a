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

  public Rect(int tx, int ty, int twidth, int theight)
  {
    this.x = tx;
    this.y = ty;
    this.width = twidth;
    this.height = theight;
  }
  
  public final void setPosition(int tx, int ty)
  {
    this.x = tx;
    this.y = ty;
  }

  public final void centerAt(int tx, int ty)
  {
    this.x = tx - this.width / 2;
    this.y = ty - this.height / 2;
  }
  
  public final boolean contains(Rect tpane)
  {
    return contains(tpane.x, tpane.y, tpane.width, tpane.height);
  }

  private boolean contains(int px, int py, int pwidth, int pheight)
  {
    return contains(this.x, this.y, this.width, this.height, px, py, pwidth, pheight);
  }

  /**
   * True only when p lies wholly inside o, edges included; a rectangle with zero or negative width
   * or height never matches.
   */
  public static boolean contains(int ox, int oy, int ow, int oh, int px, int py, int pw, int ph)
  {
    int ocx = ox;
    int ocy = oy;
    int ocw = ow;
    int och = oh;
    if ((ocw <= 0) || (och <= 0) || (pw <= 0) || (ph <= 0))
    {
      return false;
    }
    int pcx = px;
    int pcy = py;
    if ((pcx >= ocx) && (pcy >= ocy) && (pcx + pw <= ocx + ocw) && (pcy + ph <= ocy + och))
    {
      return true;
    }
    return false;
  }

  public final void union(Rect tpane)
  {
    union(tpane.x, tpane.y, tpane.width, tpane.height);
  }

  private void union(int tx, int ty, int twidth, int theight)
  {
    // Bounding box of both: (0,0,10,10) joined with (5,5,10,10) becomes (0,0,15,15).
    int um = Math.min(this.x, tx);
    int nw = Math.max(this.x + this.width, tx + twidth) - um;
    int un = Math.min(this.y, ty);
    int nh = Math.max(this.y + this.height, ty + theight) - un;
    this.x = um;
    this.y = un;
    this.width = nw;
    this.height = nh;
  }

  /**
   * Moves without resizing: a rectangle starting right of tpane takes its left edge, otherwise one
   * ending before tpane's right edge is aligned to it; y follows the same rule.
   */
  public final void clampTo(Rect tpane)
  {
    int um = Math.min(this.x, tpane.x);
    int MAXx = Math.max(this.x + this.width, tpane.x + tpane.width);
    int un = Math.min(this.y, tpane.y);
    int MAXy = Math.max(this.y + this.height, tpane.y + tpane.height);
    if (this.x != um)
      this.x = um;
    else if (MAXx != this.x + this.width)
      this.x = (tpane.x + tpane.width - this.width);
    if (this.y != un)
      this.y = un;
    else if (MAXy != this.y + this.height)
      this.y = (tpane.y + tpane.height - this.height);
  }

  // bit 1: moved horizontally, bit 2: moved vertically
  public final short fitInside(Rect tpane)
  {
    // A rectangle wider or taller than tpane is pinned to tpane's origin on that axis without
    // setting that axis's bit.
    short s = 0;
    if (this.width <= tpane.width)
    {
      int um = Math.min(this.x, tpane.x);
      int MAXx = Math.max(this.x + this.width, tpane.x + tpane.width);
      // Example: (-5,0,10,10) inside (0,0,100,100) moves to x = 0 and returns 1.
      if (um != tpane.x)
      {
        this.x = tpane.x;
        s = 1;
      }
      else if (MAXx != tpane.x + tpane.width)
      {
        this.x = (tpane.x + tpane.width - this.width);
        s = 1;
      }
    }
    else
    {
      this.x = tpane.x;
    }
    if (this.height <= tpane.height)
    {
      int un = Math.min(this.y, tpane.y);
      int MAXy = Math.max(this.y + this.height, tpane.y + tpane.height);
      if (un != tpane.y)
      {
        this.y = tpane.y;
        s = (short)(s | 0x2);
      }
      else if (MAXy != tpane.y + tpane.height)
      {
        this.y = (tpane.y + tpane.height - this.height);
        s = (short)(s | 0x2);
      }
    }
    else
    {
      this.y = tpane.y;
    }
    return s;
  }

  public final boolean equals(Object tpane)
  {
    if ((tpane instanceof Rect))
    {
      Rect ophane = (Rect)tpane;
      return (this.x == ophane.x) && (this.y == ophane.y) && (this.width == ophane.width) && (this.height == ophane.height);
    }
    // Anything that is not a Rect falls back to identity comparison.
    return super.equals(tpane);
  }
}
