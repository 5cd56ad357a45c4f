/**
 * Counts of the last shot, written by BallSimulation and read by Placement.
 */
public final class GameStats
{
  public static int score;
  /** Balls dropped that have pottedByPlayer set, the cue ball included. */
  public static int ownPots;
  /** Object balls dropped without pottedByPlayer. */
  public static int otherPots;
  /** The first ball the cue ball touched, -1 for none. */
  public static int firstContact = -1;
}
