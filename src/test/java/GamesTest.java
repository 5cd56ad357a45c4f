import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Games of two players and against the computer, with their calls, from the new game menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GamesTest
{
  private static GameCanvas canvas;

  @BeforeClass
  public static void startGame()
  {
    canvas = GameHost.toMainMenu();
  }

  @Test
  public void a_twoPlayersTakeTurnsWithFoulsPointsAndAWinner()
  {
    // Two players, pyramid, the fourth game: type 6, any ball in any pocket, 8 to win.
    GameHost.startGame( new int[] { 0, 2, 0, 3 } );
    GameHost.press( -5 );
    assertEquals( 6, GameCanvas.gameType );
    // A shot that touches no ball: a foul, and the turn passes.
    GameHost.waitState( 1, 5000L );
    GameHost.lineUpForLeftPocket( 1 );
    canvas.balls[0].y = 14000L;
    canvas.aimAngle = 270;
    GameHost.shoot( 100L );
    assertTrue( Placement.foul && Placement.turnOver );
    GameHost.waitState( 1, 5000L );
    assertEquals( 1, GameCanvas.currentPlayer );
    assertEquals( 1, GameCanvas.player0Fouls );
    // A ball dropped: a point, and the turn stays.
    GameHost.lineUpForLeftPocket( 1 );
    GameHost.shoot( 100L );
    assertEquals( 1, GameCanvas.ballTypeB );
    GameHost.waitState( 1, 5000L );
    assertEquals( 1, GameCanvas.currentPlayer );
    // The eighth point wins; the left soft key leaves the result for the main menu.
    GameCanvas.ballTypeB = 7;
    GameHost.lineUpForLeftPocket( 2 );
    GameHost.shoot( 100L );
    assertTrue( GameCanvas.player1Won );
    assertFalse( GameCanvas.player0Won );
    GameHost.sleep( 1600L );
    assertEquals( 8, canvas.p_iGameState );
    GameHost.press( -6 );
    GameHost.waitScreen( 1 );
    // Leaving for the menu ends the game: the turn steps do not run and set an in-game state.
    assertEquals( -2, canvas.p_iGameState );
  }

  @Test
  public void b_theComputerPicksItsShotAndStrikesByItself()
  {
    // Against the computer, pyramid, the first game: type 3.
    GameHost.startGame( new int[] { 0, 3, 0, 0 } );
    GameCanvas.currentPlayer = 1;
    GameHost.waitState( 10, 5000L );
    assertTrue( AimSolver.aimBall >= 1 );
    GameHost.waitFor( "the computer's stroke", new GameHost.Condition() { public boolean holds() { return canvas.p_iGameState != 10; } }, 5000L );
    // The computer strikes at full power along its direction, lengthened by a tenth.
    assertEquals( ( AimSolver.vx * 110L / 100L << 7 ) / 10L, canvas.balls[0].keyframes[0].vx );
    assertEquals( ( AimSolver.vy * 110L / 100L << 7 ) / 10L, canvas.balls[0].keyframes[0].vy );
    GameHost.awaitResult();
    assertTrue( GameStats.firstContact != -1 || Placement.foul );
    quitToMenu();
  }

  @Test
  public void c_callGamesAskForThePocketAndTheBall()
  {
    // Games, the second: type 2, call the ball and the pocket; no ball called yet this session.
    GameCanvas.selectedBall = -1;
    GameHost.startGame( new int[] { 0, 1, 1 } );
    GameHost.press( -5 );
    assertEquals( 2, GameCanvas.gameType );
    GameHost.waitState( 6, 5000L );
    GameCanvas.selectedPocket = 0;
    GameHost.press( -4 );
    assertEquals( 3, GameCanvas.selectedPocket );
    GameHost.press( -2 );
    assertEquals( 4, GameCanvas.selectedPocket );
    GameHost.press( -5 );
    GameHost.waitState( 7, 5000L );
    assertEquals( 1, GameCanvas.activeBall );
    GameHost.press( -1 );
    assertEquals( 2, GameCanvas.activeBall );
    assertEquals( "", GameHost.takeExceptions() );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
    assertEquals( 2, GameCanvas.selectedBall );
    // The called ball in the called pocket: the left middle pocket, 1.
    GameCanvas.selectedPocket = 1;
    GameHost.lineUpForLeftPocket( 2 );
    GameHost.shoot( 100L );
    assertFalse( Placement.turnOver );
    assertEquals( 1, GameCanvas.ballTypeA );
    GameHost.waitState( 6, 5000L );
    quitToMenu();
  }

  @Test
  public void d_afterADropTypeSevenChoosesTheBallToStrike()
  {
    // Two players, pyramid, the fifth game: type 7.
    GameHost.startGame( new int[] { 0, 2, 0, 4 } );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
    GameHost.lineUpForLeftPocket( 1 );
    GameHost.shoot( 100L );
    assertFalse( Placement.ballSelected );
    GameHost.waitState( 7, 5000L );
    int chosen = GameCanvas.activeBall;
    long x = canvas.balls[chosen].x;
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
    // The chosen ball and the cue ball change places, so the chosen one is struck.
    assertEquals( x, canvas.balls[0].x );
    quitToMenu();
  }

  @Test
  public void e_eightBallAsksForThePocketOfTheEight()
  {
    // Two players, pool, the fourth game: type 11.
    GameHost.startGame( new int[] { 0, 2, 1, 3 } );
    Placement.needsCall = true;
    GameHost.press( -5 );
    GameHost.waitState( 6, 5000L );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
    quitToMenu();
  }

  @Test
  public void f_sixBallSitsInThePauseMenuWithBallFifteenOffTheTable()
  {
    // Two players, games, the first: type 0, which racks ball 15 as dropped.
    GameHost.startGame( new int[] { 0, 1, 0 } );
    GameHost.press( -5 );
    assertEquals( 0, GameCanvas.gameType );
    GameHost.waitState( 1, 5000L );
    GameHost.takeExceptions();
    GameHost.press( -7 );
    GameHost.waitState( 9, 5000L );
    GameHost.sleep( 300L );
    assertEquals( "", GameHost.takeExceptions() );
    GameHost.press( -6 );
    GameHost.waitScreen( 1 );
  }

  /** The pause menu's left soft key leaves the game. */
  private static void quitToMenu()
  {
    GameHost.press( -7 );
    GameHost.waitState( 9, 5000L );
    GameHost.press( -6 );
    GameHost.waitScreen( 1 );
  }
}
