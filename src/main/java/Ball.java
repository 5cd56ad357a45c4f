/**
 * One ball: position and speed in fixed point (128 units per table unit), its state in the
 * current shot, and the keyframes of its path that BallSimulation records and playback follows.
 */
public final class Ball
{
  /**
   * The ball's state from time on. Speeds are in units per 1000 time units.
   */
  public static final class Keyframe
  {
    public long x;
    public long y;
    public long vx;
    public long vy;
    public long time;
  }

  public long x;
  public long y;
  public long vx;
  public long vy;
  public boolean active = true;
  /** -1 on the table, else the pocket 0..5 it dropped in. */
  public int pocket = -1;
  public boolean striped;
  public int number;
  public boolean colliding;
  public boolean moving;
  public boolean sunk;
  public int hits;
  public int hitBall = -1;
  /** The ball reached a cushion this shot. */
  public boolean outside;
  public boolean pocketRequest;
  public boolean pottedByPlayer;
  public Keyframe[] keyframes = new Keyframe[32];
  /** The next keyframe to record; 0 is the shot's start and is written by GameCanvas. */
  private int recorded = 1;
  /** The keyframes of the last recorded shot. */
  private int frames = 1;

  public Ball( long x, long y, long vx, long vy, int number )
  {
    this.x = x;
    this.y = y;
    this.vx = vx;
    this.vy = vy;
    this.number = number;
    for ( int i = 0; i < keyframes.length; i++ ) {
      keyframes[i] = new Keyframe();
    }
    keyframes[0].x = x;
    keyframes[0].y = y;
    keyframes[0].vx = vx;
    keyframes[0].vy = vy;
  }

  /**
   * Records the ball's state from time on. The last record of a shot closes it, and the next shot
   * records from index 1 again.
   */
  public void advance( long time, boolean last )
  {
    if ( recorded == keyframes.length ) {
      Keyframe[] grown = new Keyframe[recorded * 2];
      System.arraycopy( keyframes, 0, grown, 0, recorded );
      for ( int i = recorded; i < grown.length; i++ ) {
        grown[i] = new Keyframe();
      }
      keyframes = grown;
    }
    Keyframe k = keyframes[recorded++];
    k.x = x;
    k.y = y;
    k.vx = vx;
    k.vy = vy;
    k.time = time;
    if ( last ) {
      frames = recorded;
      recorded = 1;
    }
  }

  /**
   * Playback: puts the ball where the recorded path has it at time, moving on from the last
   * keyframe at or before time at that keyframe's speed. index is the ball's place in the rack.
   */
  public void advance( long time, int index )
  {
    int i = frames - 1;
    while ( i > 0 && keyframes[i].time > time ) {
      i--;
    }
    Keyframe k = keyframes[i];
    x = k.x + k.vx * ( time - k.time ) / 1000L;
    y = k.y + k.vy * ( time - k.time ) / 1000L;
  }
}
