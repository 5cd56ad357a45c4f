/*
 * Tests game-type rule judging without running real shots. newGame sets GameCanvas.gameType and
 * calls the private initNewGame by reflection. shoot then writes BallSimulation.pocketState,
 * GameStats and the ball flags as a finished simulation would, and calls runGameTypeAction.
 * Assertions read the verdict from static fields: Placement's foul, turnOver and resultMessage,
 * GameCanvas's scores ballTypeA and ballTypeB, and its winner flags. One canvas serves every test,
 * so each test starts its own game before shooting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game types: GameCanvas starts a game and judges shot results set up as
 * BallSimulation leaves them.
 */
public class PlacementTest
{
  /**
   * Built once from the main menu and shared by all tests; with no fixed test order, each test
   * must start its own game.
   */
  private static GameCanvas game;

  @BeforeClass
  public static void startGame()
  {
    game = GameHost.toMainMenu();
  }

  private static void call( String method ) throws Exception
  {
    // getDeclaredMethod with no parameter types finds only a no-argument method declared on
    // GameCanvas itself, private ones included; setAccessible lifts the access check.
    Method m = GameCanvas.class.getDeclaredMethod( method );
    m.setAccessible( true );
    m.invoke( game );
  }

  /** A new game of type as the menu starts it, player 0 to shoot. */
  private static void newGame( int type ) throws Exception
  {
    // gameType is written before initNewGame runs, and currentPlayer after it, so any first
    // shooter the new game picks is replaced by player 0.
    GameCanvas.gameType = type;
    call( "initNewGame" );
    GameCanvas.currentPlayer = 0;
  }

  /** Judges a shot that touched first and dropped the balls of drops, given as ball, pocket. */
  private static void shoot( int first, int... drops ) throws Exception
  {
    // -1 marks a ball that did not drop; refilling every entry keeps drops from earlier shots out
    // of this verdict.
    Arrays.fill( BallSimulation.pocketState, -1 );
    GameStats.firstContact = first;
    GameStats.ownPots = 0;
    // drops are read in pairs, so shoot(3, 3, 2, 5, 1) means first contact with ball 3, ball 3
    // into pocket 2 and ball 5 into pocket 1; an odd count overruns the array.
    for ( int i = 0; i < drops.length; i += 2 ) {
      BallSimulation.pocketState[drops[i]] = drops[i + 1];
      game.balls[drops[i]].active = false;
      // ownPots counts this shot's dropped balls flagged pottedByPlayer, since it was reset just
      // above.
      if ( game.balls[drops[i]].pottedByPlayer ) {
        GameStats.ownPots++;
      }
    }
    call( "runGameTypeAction" );
    // Clearing outside on all 16 balls after judging makes a flag set by a test, as for ball 3 in
    // the type 8 case, hold for one shot only.
    for ( int i = 0; i < 16; i++ ) {
      game.balls[i].outside = false;
    }
  }

  @Test
  public void legalDropKeepsTurnAndScoresMissPassesIt() throws Exception
  {
    newGame( 12 );
    // Type 12: ball 1 into pocket 2 scores 1 and keeps the turn; touching ball 2 but dropping
    // nothing passes the turn; touching nothing is a foul that leaves the score at 1.
    shoot( 1, 1, 2 );
    assertFalse( Placement.foul || Placement.turnOver );
    assertEquals( 1, GameCanvas.ballTypeA );
    assertEquals( 1, Placement.resultMessage );
    shoot( 2 );
    assertTrue( Placement.turnOver );
    assertFalse( Placement.foul );
    shoot( -1 );
    assertTrue( Placement.foul );
    assertEquals( 1, GameCanvas.ballTypeA );
    newGame( 16 );
    shoot( -1, 3, 0, 4, 1 );
    assertFalse( Placement.foul || Placement.turnOver );
    assertEquals( 2, Placement.resultMessage );
  }

  @Test
  public void droppedCueBallIsAFoulExceptWhereItScores() throws Exception
  {
    newGame( 12 );
    // Type 12 with the cue ball dropped: foul, turn over, and ball 1's point is not kept, so the
    // score stays 0; type 7 scores the cue ball in pocket 5.
    shoot( 1, 1, 0, 0, 2 );
    assertTrue( Placement.foul && Placement.turnOver && Placement.cueBallPocketed );
    assertEquals( 0, GameCanvas.ballTypeA );
    newGame( 7 );
    shoot( 1, 0, 5 );
    assertTrue( Placement.cueBallPocketed );
    assertFalse( Placement.foul || Placement.turnOver || Placement.ballSelected );
    assertEquals( 1, GameCanvas.ballTypeA );
    shoot( -1, 0, 5 );
    assertTrue( Placement.foul && Placement.ballSelected );
  }

  @Test
  public void wrongFirstBallIsAFoul() throws Exception
  {
    for ( int type : new int[] { 0, 10, 13 } ) {
      newGame( type );
      shoot( 2, 2, 0 );
      assertTrue( "type " + type, Placement.foul && Placement.turnOver );
    }
  }

  @Test
  public void lastBallWinsOrLosesOnAFoul() throws Exception
  {
    newGame( 10 );
    shoot( 1, 1, 0 );
    assertFalse( Placement.turnOver );
    assertEquals( 2, GameCanvas.ballTypeA );
    shoot( 2, 9, 3 );
    assertTrue( GameCanvas.player0Won );
    newGame( 0 );
    shoot( 2, 6, 3 );
    assertTrue( GameCanvas.player1Won && !GameCanvas.player0Won );
  }

  @Test
  public void calledBallMustDropInCalledPocket() throws Exception
  {
    // The call is set before newGame and stays set: ball 3 into pocket 1. Ball 3 into pocket 2
    // passes the turn without a foul and scores nothing; ball 3 into pocket 1 plus ball 5 scores
    // 2.
    GameCanvas.selectedBall = 3;
    GameCanvas.selectedPocket = 1;
    newGame( 2 );
    shoot( 3, 3, 2, 5, 1 );
    assertTrue( Placement.turnOver && !Placement.foul );
    assertEquals( 0, GameCanvas.ballTypeA );
    shoot( 3, 3, 1, 5, 2 );
    assertFalse( Placement.turnOver );
    assertEquals( 2, GameCanvas.ballTypeA );
    // The opening shot of the pyramid needs no call; the next one does.
    newGame( 3 );
    shoot( 1, 4, 0 );
    assertFalse( Placement.turnOver );
    shoot( 1, 6, 0 );
    assertTrue( Placement.turnOver );
    newGame( 8 );
    shoot( 3, 3, 1 );
    assertTrue( Placement.turnOver );
    game.balls[3].outside = true;
    shoot( 3, 3, 1 );
    assertFalse( Placement.turnOver );
  }

  @Test
  public void foulCostsAPointNeverBelowZero() throws Exception
  {
    GameCanvas.selectedBall = 2;
    GameCanvas.selectedPocket = 0;
    for ( int type : new int[] { 5, 9 } ) {
      newGame( type );
      // Types 5 and 9: a called drop gives 1, one foul takes it to 0, and a second foul keeps it
      // at 0.
      shoot( 2, 2, 0 );
      assertEquals( 1, GameCanvas.ballTypeA );
      shoot( -1 );
      assertEquals( 0, GameCanvas.ballTypeA );
      shoot( -1 );
      assertEquals( "type " + type, 0, GameCanvas.ballTypeA );
    }
  }

  @Test
  public void eightBallGroupsAndTheEight() throws Exception
  {
    newGame( 11 );
    shoot( 1, 10, 0 );
    assertFalse( Placement.turnOver );
    assertEquals( 1, Placement.playerGroup );
    assertEquals( 0, Placement.opponentGroup );
    assertTrue( game.balls[11].pottedByPlayer && !game.balls[2].pottedByPlayer );
    shoot( 2 );
    assertTrue( Placement.foul );
    assertTrue( game.balls[2].pottedByPlayer && !game.balls[11].pottedByPlayer );
    GameCanvas.currentPlayer = 1;
    shoot( 2, 2, 1 );
    assertFalse( Placement.turnOver || Placement.needsCall );
    shoot( 3, 8, 4 );
    assertTrue( GameCanvas.player0Won && !GameCanvas.player1Won );
    // Player 0 clears the stripes, then calls the 8.
    newGame( 11 );
    // Player 0 drops balls 9 to 15 in one shot, which leaves the 8 needing a call; selectedPocket
    // 5 then matches the 8's pocket and wins.
    shoot( 9, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0 );
    assertEquals( 1, Placement.playerGroup );
    assertTrue( Placement.needsCall );
    GameCanvas.selectedPocket = 5;
    shoot( 8, 8, 5 );
    assertTrue( GameCanvas.player0Won && !GameCanvas.player1Won );
  }

  @Test
  public void rotationScoresBallNumbers() throws Exception
  {
    newGame( 13 );
    // Rotation scores ball numbers: balls 1 and 5 give 6.
    shoot( 1, 1, 0, 5, 2 );
    assertEquals( 6, GameCanvas.ballTypeA );
    assertEquals( 6, Placement.resultMessage );
  }

  @Test
  public void onePocketScoresInEachPlayersPocket() throws Exception
  {
    newGame( 15 );
    shoot( 1, 1, 0 );
    assertFalse( Placement.turnOver );
    assertEquals( 1, GameCanvas.ballTypeA );
    shoot( 2, 2, 3 );
    assertTrue( Placement.turnOver );
    assertEquals( 1, GameCanvas.ballTypeB );
    // Once judged, ball 2's entry, which showed the drop into pocket 3, is back to -1.
    assertEquals( -1, BallSimulation.pocketState[2] );
    shoot( 3, 3, 1 );
    assertTrue( Placement.turnOver );
    assertEquals( 1, GameCanvas.ballTypeA );
    assertEquals( 1, GameCanvas.ballTypeB );
    GameCanvas.currentPlayer = 1;
    shoot( 4, 4, 3 );
    assertFalse( Placement.turnOver );
    assertEquals( 2, GameCanvas.ballTypeB );
  }

  @Test
  public void targetOrEmptyTableEndsTheGame() throws Exception
  {
    newGame( 14 );
    GameCanvas.ballTypeB = 19;
    GameCanvas.currentPlayer = 1;
    shoot( 1, 1, 0 );
    assertTrue( GameCanvas.player1Won && !GameCanvas.player0Won );
    // One ball left: the other fourteen are racked again.
    newGame( 14 );
    // Only balls 1 and 2 stay active. Dropping ball 1 leaves one ball, so play continues and that
    // ball object moves to index 1 while ball 15 comes back.
    for ( int i = 3; i < 16; i++ ) {
      game.balls[i].active = false;
    }
    Ball last = game.balls[2];
    shoot( 1, 1, 0 );
    assertFalse( GameCanvas.player0Won || GameCanvas.player1Won );
    assertTrue( game.balls[1] == last && game.balls[15].active );
    // No ball left: the higher score wins.
    newGame( 12 );
    // Only ball 1 is left; player 0 drops it for 1 point against player 1's 3, so player 1 wins.
    for ( int i = 2; i < 16; i++ ) {
      game.balls[i].active = false;
    }
    GameCanvas.ballTypeB = 3;
    shoot( 1, 1, 0 );
    assertTrue( GameCanvas.player1Won && !GameCanvas.player0Won );
  }
}
