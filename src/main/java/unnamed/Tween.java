/*
 * Moves an integer point toward a target in whole pixels per axis. start sets the target and a
 * per-axis interval from the duration. advance adds elapsed time, steps x and y, and sets finished
 * once both reach the target, and snapToTarget jumps there directly. started and finished are
 * public flags set by these methods.
 */
package unnamed;

public final class Tween
{
  public int x;
  public int y;
  private int targetX;
  private int targetY;
  private int accX;
  private int accY;
  private int stepX;
  private int stepY;
  private int deltaX;
  private int deltaY;
  private int dirX;
  private int dirY;
  public boolean started;
  public boolean finished;

  public Tween(int tx, int ty)
  {
    this.x = tx;
    this.y = ty;
    this.started = false;
    this.finished = false;
  }

  /**
   * duration is the time budget for the move: each axis advances one pixel per duration / distance
   * time units, at least 1, so 1000 over 50 pixels gives 20. Non-positive values leave the tween
   * untouched.
   */
  public final void start(int tx, int ty, int duration)
  {
    if (duration <= 0) {
      return;
    }
    this.started = true;
    this.finished = false;
    this.targetX = tx;
    this.targetY = ty;
    this.deltaX = (this.targetX - this.x);
    if (this.deltaX == 0) {
      this.dirX = 0;
      this.stepX = 1;
    }
    else {
      this.stepX = (duration / Math.abs(this.deltaX));
      if (this.stepX == 0) this.stepX = 1;
      this.dirX = (this.deltaX > 0 ? 1 : -1);
    }
    this.deltaY = (this.targetY - this.y);
    if (this.deltaY == 0) {
      this.dirY = 0;
      this.stepY = 1;
    }
    else {
      this.stepY = (duration / Math.abs(this.deltaY));
      if (this.stepY == 0) this.stepY = 1;
      this.dirY = (this.deltaY > 0 ? 1 : -1);
    }
    // Accumulators begin at half an interval, so with stepX 20 the first pixel comes after 10 time
    // units rather than 20.
    this.accX = (this.stepX / 2);
    this.accY = (this.stepY / 2);
  }

  public final void advance(int dt)
  {
    if (this.finished) return;
    if (this.x != this.targetX) {
      this.accX += dt;
      // A long dt can move several pixels at once: accX 50 with stepX 20 moves 2, and the modulo
      // keeps the remaining 10; overshoot is clamped to the target.
      this.x += this.dirX * (this.accX / this.stepX);
      if (this.dirX > 0) {
        if (this.x > this.targetX) {
          this.x = this.targetX;
        }
      }
      else if ((this.dirX < 0) && (this.x < this.targetX)) {
        this.x = this.targetX;
      }

      this.accX %= this.stepX;
    }
    if (this.y != this.targetY) {
      this.accY += dt;
      this.y += this.dirY * (this.accY / this.stepY);
      if (this.dirY > 0) {
        if (this.y > this.targetY) {
          this.y = this.targetY;
        }
      }
      else if ((this.dirY < 0) && (this.y < this.targetY)) {
        this.y = this.targetY;
      }

      this.accY %= this.stepY;
    }
    if ((this.x == this.targetX) && (this.y == this.targetY))
      this.finished = true;
  }

  /**
   * Clears both flags but keeps x, y and the target, so a later advance still moves toward the old
   * target.
   */
  public final void reset()
  {
    this.started = (this.finished = false);
  }

  public final void snapToTarget()
  {
    // Does nothing unless started is set, which reset also clears.
    if (!this.started) return;
    this.x = this.targetX;
    this.y = this.targetY;
    this.finished = true;
  }
}
