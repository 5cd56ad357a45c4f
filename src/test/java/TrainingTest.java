import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Training (type 16): aiming, the shot's simulation and playback, the replay, the camera keys and
 * the cue ball in hand.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TrainingTest
{
  private static GameCanvas canvas;

  @BeforeClass
  public static void startTraining()
  {
    canvas = GameHost.toMainMenu();
    GameHost.choose( new int[] { 0, 0 } );
    GameHost.waitScreen( 2 );
    GameHost.waitState( 5, 5000L );
    GameHost.press( -5 );
  }

  @Test
  public void a_aShotIsSimulatedAndPlayedBackToWhereTheSimulationEnds()
  {
    GameHost.waitState( 1, 5000L );
    // A tap turns the aim; a held key turns it faster after a second.
    int angle = canvas.aimAngle;
    GameHost.press( -3 );
    assertTrue( canvas.aimAngle != angle );
    canvas.aimAngle = 0;
    GameHost.keyDown( -4 );
    GameHost.sleep( 500L );
    int firstHalf = canvas.aimAngle;
    GameHost.sleep( 600L );
    int second = canvas.aimAngle;
    GameHost.sleep( 500L );
    GameHost.keyUp( -4 );
    GameHost.sleep( 200L );
    assertTrue( firstHalf + " then " + ( canvas.aimAngle - second ), canvas.aimAngle - second > 3 * firstHalf );
    // Straight up the table, at ball 1 at the rack's apex; no replay, so the table shows where
    // the playback ended.
    GameCanvas.replayEnabled = false;
    canvas.aimAngle = 0;
    GameHost.sleep( 100L );
    Ball[] before = new Ball[16];
    for ( int i = 0; i < 16; i++ ) {
      before[i] = new Ball( canvas.balls[i].x, canvas.balls[i].y, 0L, 0L, i );
    }
    GameHost.shoot( 300L );
    assertEquals( 1, GameStats.firstContact );
    // The same shot simulated again from the same layout and cue ball speed.
    before[0].vx = canvas.balls[0].keyframes[0].vx;
    before[0].vy = canvas.balls[0].keyframes[0].vy;
    assertTrue( before[0].vy < 0L );
    int dropped = 0;
    BallSimulation.simulate( before );
    for ( int i = 0; i < 16; i++ ) {
      if ( before[i].pocket != -1 ) {
        dropped++;
        assertFalse( canvas.balls[i].active );
      } else {
        assertEquals( "ball " + i, before[i].x, canvas.balls[i].x, 128.0 );
        assertEquals( "ball " + i, before[i].y, canvas.balls[i].y, 128.0 );
      }
    }
    assertTrue( before[1].y != 6144L );
    assertEquals( dropped, Placement.resultMessage );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void b_aDroppedBallIsReplayedUntilSkippedAndLeavesTheTable()
  {
    GameCanvas.replayEnabled = true;
    GameHost.waitState( 1, 5000L );
    GameHost.lineUpForLeftPocket( 2 );
    // A thin cut: ball 2 still drops, and the cue ball rolls on, so the replay lasts.
    canvas.balls[0].y += 150L;
    GameHost.press( -5 );
    GameHost.press( -5 );
    GameHost.keyDown( -5 );
    GameHost.sleep( 200L );
    GameHost.keyUp( -5 );
    GameHost.waitFor( "the replay", new GameHost.Condition() { public boolean holds() { return GameCanvas.replayMode; } }, 30000L );
    assertTrue( canvas.settleTime < 1000 );
    // The replay opens at the camera of the pocket a ball fell in (modes 2..7 for pockets 0..5).
    assertEquals( GameCanvas.lastPocket + 2, GameCanvas.cue.cameraMode );
    // The pause is refused for the first 1.5 s of the replay.
    GameHost.press( -6 );
    assertFalse( GameCanvas.replayPaused );
    GameHost.waitFor( "1.5 s of replay", new GameHost.Condition() { public boolean holds() { return canvas.settleTime > 1600; } }, 10000L );
    GameHost.press( -6 );
    assertTrue( GameCanvas.replayPaused );
    float yaw = GameCanvas.cue.replayYaw;
    GameHost.press( 54 );
    assertTrue( GameCanvas.cue.replayYaw > yaw );
    GameHost.press( -6 );
    assertFalse( GameCanvas.replayPaused );
    GameHost.press( -7 );
    GameHost.waitState( 8, 5000L );
    assertFalse( GameCanvas.replayMode );
    assertFalse( java.util.Arrays.toString( BallSimulation.pocketState ), canvas.balls[2].active );
    assertEquals( 1, Placement.resultMessage );
    assertEquals( -1, GameCanvas.lastPocket );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void c_cameraKeysTiltZoomAndToggleNumbersAndPanel()
  {
    GameHost.waitState( 1, 5000L );
    GameHost.waitFor( "the camera to settle", new GameHost.Condition() { public boolean holds() { return !GameCanvas.cue.cameraMoving; } }, 3000L );
    float tilt = GameCanvas.cue.cameraTilt;
    GameHost.press( -2 );
    assertEquals( Math.min( -15.0F, tilt + 5.0F ), GameCanvas.cue.cameraTilt, 0.01F );
    float distance = GameCanvas.cue.cameraDistance;
    GameHost.press( 42 );
    assertEquals( distance - 1.0F, GameCanvas.cue.cameraDistance, 0.01F );
    boolean numbers = GameCanvas.showBallNumbers;
    GameHost.press( 48 );
    assertEquals( !numbers, GameCanvas.showBallNumbers );
    boolean panel = canvas.hudShown;
    GameHost.press( 51 );
    assertEquals( !panel, canvas.hudShown );
  }

  @Test
  public void d_aDroppedCueBallIsPlacedAndMovedPastOtherBalls()
  {
    GameHost.waitState( 1, 5000L );
    GameHost.lineUpForLeftPocket( 0 );
    GameHost.shoot( 200L );
    assertTrue( Placement.cueBallPocketed );
    GameHost.waitState( 5, 5000L );
    assertTrue( canvas.balls[0].active );
    assertEquals( 6016L, canvas.balls[0].x );
    // Ball 1 sits just right of the cue ball: holding right jumps the cue ball past it.
    canvas.balls[1].x = 6016L + 1500L;
    canvas.balls[1].y = canvas.balls[0].y;
    GameHost.keyDown( -4 );
    GameHost.sleep( 100L );
    GameHost.keyUp( -4 );
    assertTrue( canvas.balls[0].x > canvas.balls[1].x + 1280L );
    GameHost.press( -5 );
    GameHost.waitState( 1, 5000L );
  }
}
