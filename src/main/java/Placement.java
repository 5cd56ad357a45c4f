/**
 * The rules of each game type. GameCanvas calls judgeGameTypeN (N = gameType; type 1 has none) once
 * a shot has been played back and the balls that dropped were taken off, then reads the verdict
 * from the fields below. A type's rules are a few settings of one judge.
 */
public final class Placement
{
  public static boolean foul;
  public static boolean turnOver;
  public static boolean cueBallPocketed;
  /** Type 7: false while the shooter chooses the ball to strike next. */
  public static boolean ballSelected;
  public static boolean openingShot;
  /** Type 11: the next shooter has no ball of the own group left and calls the pocket of the 8. */
  public static boolean needsCall;
  /** The points of the shot (in type 16 the balls dropped). */
  public static int resultMessage;
  /** Type 11: player 0's group (0 solids 1..7, 1 stripes 9..15, -1 open table); opponentGroup is player 1's. */
  public static int playerGroup = -1;
  public static int opponentGroup = -1;
  public static int cueBallIndex = 0;

  /** The first ball touched must be the lowest-numbered one on the table. */
  private static final int LOWEST = 1;
  /** The called ball must drop in the called pocket. */
  private static final int CALL = 2;
  /** The called ball must reach a cushion before it drops. */
  private static final int CUSHION = 4;
  /** No call on the opening shot; a shot that drops no ball and sends none to a cushion is a foul. */
  private static final int PYRAMID = 8;
  /** The cue ball dropping after it touched a ball scores a point instead of being a foul. */
  private static final int CUE_SCORES = 16;
  /** A foul costs the shooter a point. */
  private static final int PENALTY = 32;
  /** A ball scores its number. */
  private static final int NUMBERS = 64;
  /** No points: the target ball dropped wins, or loses on a foul. */
  private static final int LAST = 128;

  public static void judgeGameType0() { judge( LOWEST | LAST, 6 ); }
  public static void judgeGameType2() { judge( CALL, 8 ); }
  public static void judgeGameType3() { judge( CALL | PYRAMID, 8 ); }
  public static void judgeGameType4() { judge( CALL | PYRAMID | CUE_SCORES, 8 ); }
  public static void judgeGameType5() { judge( CALL | PYRAMID | PENALTY, 8 ); }
  public static void judgeGameType6() { judge( PYRAMID | CUE_SCORES, 8 ); }
  public static void judgeGameType7() { judge( PYRAMID | CUE_SCORES, 8 ); }
  public static void judgeGameType8() { judge( CALL | CUSHION, 8 ); }
  public static void judgeGameType9() { judge( CALL | PENALTY, 8 ); }
  public static void judgeGameType10() { judge( LOWEST | LAST, 9 ); }
  public static void judgeGameType11() { judge( 0, 0 ); }
  public static void judgeGameType12() { judge( 0, 8 ); }
  public static void judgeGameType13() { judge( LOWEST | NUMBERS, 61 ); }
  public static void judgeGameType14() { judge( 0, 20 ); }
  public static void judgeGameType15() { judge( 0, 8 ); }
  public static void judgeGameType16() { judge( 0, 0 ); }

  /**
   * Judges the current player's shot. target is the score that wins or, with LAST, the ball that
   * ends the game. Types 7, 11, 14, 15 and 16 add their own steps.
   */
  private static void judge( int rules, int target )
  {
    int type = GameCanvas.gameType;
    int shooter = GameCanvas.currentPlayer;
    int first = GameStats.firstContact;
    int called = GameCanvas.selectedBall;
    Ball[] balls = GameCanvas.instance.balls;
    int[] pockets = BallSimulation.pocketState;
    int[] scores = { GameCanvas.ballTypeA, GameCanvas.ballTypeB };
    int group = shooter == 0 ? playerGroup : opponentGroup;
    // Type 11: with no ball of the own group on the table before the shot, the shooter plays the 8.
    boolean onEight = group != -1 && left( group, true ) == 0;
    cueBallPocketed = pockets[0] != -1;
    boolean moved = cueBallPocketed || balls[0].outside;
    // lowest: the lowest-numbered ball on the table before the shot; lowestDropped: the lowest
    // that dropped, the 8 aside. own and theirs: type 15's balls in the shooter's pocket (0 for
    // player 0, 3 for player 1) and in the opponent's.
    int lowest = 0;
    int dropped = 0;
    int numbers = 0;
    int lowestDropped = 0;
    int own = 0;
    int theirs = 0;
    for ( int i = 15; i > 0; i-- ) {
      if ( balls[i].active || pockets[i] != -1 ) {
        lowest = i;
      }
      if ( pockets[i] != -1 ) {
        dropped++;
        numbers += i;
        if ( i != 8 ) {
          lowestDropped = i;
        }
        if ( pockets[i] == 3 * shooter ) {
          own++;
        } else if ( type == 15 && pockets[i] == 3 - 3 * shooter ) {
          theirs++;
        }
      }
      moved |= balls[i].outside || pockets[i] != -1;
    }
    boolean cueScores = ( rules & CUE_SCORES ) != 0 && first != -1;
    foul = type != 16 && ( first == -1 || cueBallPocketed && !cueScores || ( rules & LOWEST ) != 0 && first != lowest
        || ( rules & PYRAMID ) != 0 && !moved || type == 11 && group != -1 && ( onEight ? first != 8 : !inGroup( first, group ) ) );
    boolean missed = ( rules & CALL ) != 0 && !( openingShot && ( rules & PYRAMID ) != 0 )
        && ( pockets[called] != GameCanvas.selectedPocket || ( rules & CUSHION ) != 0 && !balls[called].outside );
    int points = type == 15 ? own : ( rules & NUMBERS ) != 0 ? numbers : dropped;
    if ( cueScores && cueBallPocketed ) {
      points++;
    }
    if ( type == 11 ) {
      // Open table: any ball but the 8 keeps the turn (lowestDropped is 0 for none). Then only own
      // balls, which ownPots counts.
      points = group == -1 ? lowestDropped : GameStats.ownPots;
    }
    if ( foul || missed ) {
      points = 0;
      theirs = 0;
    }
    turnOver = type != 16 && points == 0;
    resultMessage = points;
    // Type 7: after a legal drop the shooter chooses the next ball.
    ballSelected = turnOver;
    openingShot = false;
    // What is on the table once the balls of a turn over are put back (GameCanvas does that for
    // types other than 7, 10 and 11). A ball that scored for the opponent in type 15 stays down.
    boolean back = turnOver && type != 7 && type != 10 && type != 11;
    int left = 0;
    int lowestLeft = -1;
    for ( int i = 15; i > 0; i-- ) {
      if ( theirs > 0 && pockets[i] == 3 - 3 * shooter ) {
        pockets[i] = -1;
      }
      if ( balls[i].active || back && pockets[i] != -1 ) {
        left++;
        lowestLeft = i;
      }
    }
    int winner = -1;
    if ( ( rules & LAST ) != 0 ) {
      GameCanvas.ballTypeA = lowestLeft;
      GameCanvas.ballTypeB = lowestLeft;
      if ( pockets[target] != -1 ) {
        winner = foul ? 1 - shooter : shooter;
      }
    } else if ( type == 11 ) {
      // The 8 wins only when the shooter was on it, dropped it legally and in the called pocket.
      if ( pockets[8] != -1 ) {
        winner = !foul && onEight && pockets[8] == GameCanvas.selectedPocket ? shooter : 1 - shooter;
      }
      if ( group == -1 && !turnOver ) {
        group = balls[lowestDropped].striped ? 1 : 0;
        playerGroup = shooter == 0 ? group : 1 - group;
        opponentGroup = 1 - playerGroup;
      }
      int next = turnOver ? 1 - shooter : shooter;
      group = next == 0 ? playerGroup : opponentGroup;
      needsCall = group != -1 && left( group, false ) == 0;
      for ( int i = 1; i < 16; i++ ) {
        balls[i].pottedByPlayer = group != -1 && inGroup( i, group );
      }
    } else if ( type != 16 ) {
      scores[shooter] += points;
      scores[1 - shooter] += theirs;
      if ( foul && ( rules & PENALTY ) != 0 && scores[shooter] > 0 ) {
        scores[shooter]--;
      }
      GameCanvas.ballTypeA = scores[0];
      GameCanvas.ballTypeB = scores[1];
      if ( scores[0] >= target || scores[1] >= target || left == 0 ) {
        winner = scores[shooter] >= scores[1 - shooter] ? shooter : 1 - shooter;
      } else if ( type == 14 && left == 1 ) {
        // The last ball keeps its place as ball 1; the other fourteen are racked again.
        balls[1] = balls[lowestLeft];
        GameCanvas.instance.setupBalls( 14, true );
      }
    }
    if ( winner != -1 ) {
      GameCanvas.player0Won = winner == 0;
      GameCanvas.player1Won = winner == 1;
    }
  }

  /** Type 11: ball i belongs to group (0 solids, 1 stripes); the 8 belongs to none. */
  private static boolean inGroup( int i, int group )
  {
    return i != 8 && GameCanvas.instance.balls[i].striped == ( group == 1 );
  }

  /** The balls of group on the table, before the shot or after it. */
  private static int left( int group, boolean beforeShot )
  {
    int n = 0;
    for ( int i = 1; i < 16; i++ ) {
      if ( inGroup( i, group ) && ( GameCanvas.instance.balls[i].active || beforeShot && BallSimulation.pocketState[i] != -1 ) ) {
        n++;
      }
    }
    return n;
  }
}
