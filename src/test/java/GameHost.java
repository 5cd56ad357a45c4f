import org.microemu.app.Headless;

/**
 * Starts the MIDlet M once per test JVM under MicroEmulator's Headless host, as a phone would,
 * and sends keys to its canvas the way the host delivers them.
 */
public final class GameHost
{
  public static synchronized GameCanvas start()
  {
    if ( GameCanvas.instance == null ) {
      System.setProperty( "java.awt.headless", "true" );
      Headless.main( new String[] { "--appclassloader", "system", "--resizableDevice", "352", "416", "M" } );
      waitFor( "the canvas", new Condition() { public boolean holds() { return GameCanvas.instance != null; } }, 20000L );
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

  public interface Condition
  {
    boolean holds();
  }

  public static void waitFor( String what, Condition condition, long millis )
  {
    long end = System.currentTimeMillis() + millis;
    while ( !condition.holds() ) {
      if ( System.currentTimeMillis() > end ) {
        throw new AssertionError( "timed out waiting for " + what );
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
    GameCanvas.instance.keyPressed( key );
    GameCanvas.instance.keyReleased( key );
    sleep( 60L );
  }

  public static void sleep( long millis )
  {
    try {
      Thread.sleep( millis );
    } catch ( InterruptedException e ) {
    }
  }
}
