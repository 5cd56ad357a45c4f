import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A tournament against the computer, with help and the pause menu on the way.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TournamentTest
{
  private static GameCanvas canvas;

  @BeforeClass
  public static void startGame()
  {
    canvas = GameHost.toMainMenu();
  }

  /** Player 0 drops a ball with seven points: the eighth wins the game. */
  private static void win()
  {
    GameCanvas.ballTypeA = 7;
    GameHost.lineUpForLeftPocket( 1 );
    GameHost.shoot( 100L );
    assertTrue( GameCanvas.player0Won );
  }

  /** Starts through the given lists and gives the first shot to player 0. */
  private static void firstShotToPlayer( int[] lists )
  {
    GameHost.startGame( lists );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
  }

  @Test
  public void a_helpAndThePauseMenuReturnToTheGameAndAWinMovesOnALevel()
  {
    // Tournament, pyramid, the fourth game: type 6.
    firstShotToPlayer( new int[] { 0, 4, 0, 3 } );
    assertTrue( GameCanvas.tournament && GameCanvas.aiEnabled );
    assertEquals( 0, GameCanvas.tournamentLevel );
    // The left soft key opens the help page of this game; back returns to the aim.
    GameHost.press( -6 );
    GameHost.waitScreen( 19 );
    assertEquals( 6, canvas.helpTopic );
    GameHost.press( -7 );
    GameHost.waitScreen( 2 );
    assertEquals( 1, canvas.p_iGameState );
    // The pause menu resumes with the right soft key or fire.
    GameHost.press( -7 );
    GameHost.waitState( 9, 5000L );
    GameHost.press( -7 );
    GameHost.waitState( 1, 5000L );
    GameHost.press( -7 );
    GameHost.waitState( 9, 5000L );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
    win();
    GameHost.press( -6 );
    GameHost.waitState( 5, 5000L );
    assertEquals( 1, GameCanvas.tournamentLevel );
    // Quitting from the pause menu keeps the tournament for the main menu's continue.
    GameHost.press( -7 );
    GameHost.waitState( 9, 5000L );
    GameHost.press( -6 );
    GameHost.waitScreen( 1 );
    assertTrue( canvas.tournamentAvailable );
  }

  @Test
  public void b_continueResumesTheSavedLevelAndTheLastWinMakesTheChampion()
  {
    GameCanvas.tournamentLevel = -1;
    GameCanvas.gameType = 0;
    firstShotToPlayer( new int[] { 0 } );
    assertEquals( 1, GameCanvas.tournamentLevel );
    assertEquals( 6, GameCanvas.gameType );
    // The last level, 8.
    GameCanvas.tournamentLevel = 8;
    win();
    GameHost.press( -6 );
    assertTrue( GameCanvas.tournamentWon );
    assertTrue( !Util.storeExists( "3DRB_TOURNAMENT" ) );
    GameHost.press( -6 );
    GameHost.waitScreen( 1 );
    assertTrue( !canvas.tournamentAvailable );
  }
}
