package unnamed;

public final class LinkedNode
{
  public int alive;
  public int life;
  public int x;
  public int y;
  public int vx;
  public int vy;
  public int colorIndex;
  public LinkedNode next = null;
  public LinkedNode prev = null;

  public LinkedNode()
  {
    reset();
  }

  private void reset()
  {
    this.alive = 0;
    this.life = 0;
    this.x = 0;
    this.y = 0;
    this.vx = 0;
    this.vy = 0;
    this.colorIndex = 0;
  }

  /**
   * This node goes directly before node, between it and its prev; with null it
   * ends up unlinked. Returns this for chaining.
   */
  public final LinkedNode insertBefore(LinkedNode node)
  {
    next = node;
    if (node != null) {
      prev = node.prev;
      if (prev != null) {
        prev.next = this;
      }
      node.prev = this;
    }
    else {
      prev = null;
    }
    return this;
  }

  public final LinkedNode unlink()
  {
    if (prev != null) {
      prev.next = next;
    }
    if (next != null) {
      next.prev = prev;
    }
    // The former next is returned so a loop walking the list can go on after removing this node.
    LinkedNode n = next;
    next = null;
    prev = null;
    return n;
  }
}
