/*
 * Loads the five MIDI players in init, then play rewinds and starts one after stopping the player
 * last started, and release stops and closes them all; a slot whose player failed to load stays
 * null and play skips it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The five sounds /s0.mid .. /s4.mid: 0 menu, 1 win, 2 loss, 3 stroke, 4 menu select. A sound
 * that cannot be loaded or played is skipped.
 */
public final class SoundManager
{
  public static boolean enabled = true;
  private static final Player[] players = new Player[5];
  private static Player current;

  public static void init()
  {
    for ( int i = 0; i < players.length; i++ ) {
      try {
        players[i] = Manager.createPlayer( Util.openResource( "/s" + i + ".mid" ), "audio/midi" );
        players[i].realize();
      } catch ( Exception e ) {
        players[i] = null;
      }
    }
  }

  public static void play( int i )
  {
    // With sound off or no player, play returns before stop, so a sound already playing goes on.
    if ( !enabled || players[i] == null ) {
      return;
    }
    stop();
    try {
      // Rewinding makes a repeated sound start from its beginning.
      players[i].setMediaTime( 0L );
      players[i].start();
      current = players[i];
    } catch ( Exception e ) {
    }
  }

  public static void stop()
  {
    try {
      if ( current != null ) {
        current.stop();
      }
    } catch ( Exception e ) {
    }
    // Cleared even when stop throws.
    current = null;
  }

  public static void release()
  {
    stop();
    for ( int i = 0; i < players.length; i++ ) {
      if ( players[i] != null ) {
        players[i].close();
        // Until init runs again, play finds these slots null and does nothing.
        players[i] = null;
      }
    }
  }
}
