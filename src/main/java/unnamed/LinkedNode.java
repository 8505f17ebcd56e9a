package unnamed;

public final class LinkedNode
{
  public int index;
  public int kind;
  public int value;
  public int count;
  public int depth;
  public int flags;
  public int state;
  public LinkedNode next = null;
  public LinkedNode prev = null;

  public LinkedNode()
  {
    reset();
  }

  private void reset()
  {
    this.index = 0;
    this.kind = 0;
    this.value = 0;
    this.count = 0;
    this.depth = 0;
    this.flags = 0;
    this.state = 0;
  }

  /**
   * Despite the name, this node goes directly before node, between it and its prev; with null it
   * ends up unlinked. Returns this for chaining.
   */
  public final LinkedNode insertAfter(LinkedNode node)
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
