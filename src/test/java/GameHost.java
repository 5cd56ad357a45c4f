import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the MIDlet M once per test JVM under MicroEmulator's Headless host, as a phone would,
 * and sends keys to its canvas the way the host delivers them.
 */
public final class GameHost
{
  /** What the game printed to System.err: GameCanvas prints the exceptions it catches there. */
  private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
  /** The host's event thread, which paints and delivers keys in turn. */
  private static EventDispatcher events;

  public static synchronized GameCanvas start()
  {
    if ( M.instance == null ) {
      System.setProperty( "java.awt.headless", "true" );
      System.setErr( new PrintStream( errors, true ) );
      // A phone's frame rate: the headless host would otherwise paint as fast as it can.
      EventDispatcher.maxFps = 30;
      Headless.main( new String[] { "--appclassloader", "system", "--resizableDevice", "352", "416", "M" } );
      waitFor( "the canvas", new Condition() { public boolean holds() { return GameCanvas.instance != null; } }, 20000L );
      try {
        java.lang.reflect.Field field = Display.class.getDeclaredField( "eventDispatcher" );
        field.setAccessible( true );
        events = ( EventDispatcher ) field.get( Display.getDisplay( M.instance ) );
      } catch ( Exception e ) {
        throw new AssertionError( e );
      }
    }
    return GameCanvas.instance;
  }

  /** Starts the game and waits until the main menu (screen 1) shows. */
  public static GameCanvas toMainMenu()
  {
    final GameCanvas canvas = start();
    waitFor( "the sound prompt or the main menu", new Condition() {
      public boolean holds() { return canvas.screenState == 20 || canvas.screenState == 1; }
    }, 30000L );
    if ( canvas.screenState == 20 ) {
      press( -7 );
    }
    waitScreen( 1 );
    return canvas;
  }

  /** The exception lines printed since the last call; this machine has no sound device, so
   * the emulator's MIDI complaints are left out. */
  public static synchronized String takeExceptions()
  {
    StringBuffer found = new StringBuffer();
    String[] lines = errors.toString().split( "\n" );
    errors.reset();
    for ( int i = 0; i < lines.length; i++ ) {
      String line = lines[i];
      if ( line.indexOf( "Exception" ) >= 0 && line.toLowerCase().indexOf( "midi" ) < 0 && line.indexOf( "SourceDataLine" ) < 0 ) {
        found.append( line ).append( '\n' );
      }
    }
    return found.toString();
  }

  /** Picks the given entry of each list in turn, counted from the first, as after a start. */
  public static void choose( int[] indices )
  {
    GameCanvas.mainMenuIdx = GameCanvas.typeMenuIdx = GameCanvas.modeMenuIdx = GameCanvas.vsMenuIdx = 0;
    GameCanvas.levelMenuIdx = GameCanvas.cupMenuIdx = GameCanvas.helpMenuIdx = GameCanvas.optionsMenuIdx = 0;
    for ( int i = 0; i < indices.length; i++ ) {
      for ( int j = 0; j < indices[i]; j++ ) {
        press( -2 );
      }
      int screen = GameCanvas.instance.screenState;
      press( -5 );
      final int from = screen;
      waitFor( "leaving screen " + from, new Condition() { public boolean holds() { return GameCanvas.instance.screenState != from; } }, 10000L );
    }
  }

  /** From the main menu through the given lists to cue ball placement, player 0 to shoot. */
  public static void startGame( int[] lists )
  {
    choose( lists );
    waitScreen( 2 );
    waitState( 5, 5000L );
    GameCanvas.currentPlayer = 0;
  }

  /**
   * Strikes from aiming (state 1) the way a player does: fire, fire again past the spin step when
   * it shows, fire held for holdMillis and released. Returns once the shot is judged (state 8),
   * skipping a replay with the right soft key.
   */
  public static void shoot( long holdMillis )
  {
    GameCanvas canvas = GameCanvas.instance;
    waitState( 1, 5000L );
    press( -5 );
    if ( canvas.p_iGameState == 2 ) {
      press( -5 );
    }
    keyDown( -5 );
    sleep( holdMillis );
    keyUp( -5 );
    awaitResult();
  }

  /** Waits for the shot's result (state 8), skipping a replay. */
  public static void awaitResult()
  {
    GameCanvas canvas = GameCanvas.instance;
    // A replay is skipped with the right soft key once it plays.
    long end = System.currentTimeMillis() + 30000L;
    while ( canvas.p_iGameState != 8 && System.currentTimeMillis() < end ) {
      if ( GameCanvas.replayMode && canvas.p_iGameState == 0 && canvas.settleTime > 30 ) {
        press( -7 );
      }
      sleep( 10L );
    }
    // The shot is judged just after the state changes.
    sleep( 200L );
    waitState( 8, 5000L );
  }

  /**
   * Lines up the cue ball and ball i on the row of the left middle pocket, aimed left, so a shot
   * drops ball i there (or the cue ball, when i is 0). The other balls on the table wait in two
   * rows at the top end.
   */
  public static void lineUpForLeftPocket( int i )
  {
    GameCanvas canvas = GameCanvas.instance;
    for ( int j = 1, k = 0; j < 16; j++ ) {
      if ( canvas.balls[j].active && j != i ) {
        canvas.balls[j].x = 1000L + 1300L * ( k % 8 );
        canvas.balls[j].y = 2000L + 1500L * ( k++ / 8 );
      }
    }
    canvas.balls[0].x = 6016L;
    canvas.balls[0].y = 11072L;
    if ( i != 0 ) {
      canvas.balls[i].active = true;
      canvas.balls[i].pocket = -1;
      canvas.balls[i].x = 3000L;
      canvas.balls[i].y = 11072L;
    }
    canvas.aimAngle = 90;
    // The aim takes effect when the next frame is drawn.
    sleep( 100L );
  }

  public interface Condition
  {
    boolean holds();
  }

  public static void waitFor( String what, Condition condition, long millis )
  {
    long end = System.currentTimeMillis() + millis;
    while ( !condition.holds() ) {
      if ( System.currentTimeMillis() > end ) {
        throw new AssertionError( "timed out waiting for " + what + "\n" + takeExceptions() );
      }
      sleep( 10L );
    }
  }

  public static void waitScreen( final int screen )
  {
    waitFor( "screen " + screen, new Condition() { public boolean holds() { return GameCanvas.instance.screenState == screen; } }, 10000L );
  }

  public static void waitState( final int state, long millis )
  {
    waitFor( "game state " + state, new Condition() { public boolean holds() { return GameCanvas.instance.p_iGameState == state; } }, millis );
  }

  /** A key press and its release, as one tap of a phone key. */
  public static void press( int key )
  {
    keyDown( key );
    sleep( 80L );
    keyUp( key );
    sleep( 80L );
  }

  /** Delivers a key press on the host's event thread, between two paints. */
  public static void keyDown( final int key )
  {
    events.put( new Runnable() { public void run() { GameCanvas.instance.keyPressed( key ); } } );
  }

  public static void keyUp( final int key )
  {
    events.put( new Runnable() { public void run() { GameCanvas.instance.keyReleased( key ); } } );
  }

  public static void sleep( long millis )
  {
    try {
      Thread.sleep( millis );
    } catch ( InterruptedException e ) {
    }
  }
}
