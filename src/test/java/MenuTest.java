import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, from the MIDlet's start to its exit, each leaving the main menu as it found it.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
  private static GameCanvas canvas;

  @BeforeClass
  public static void startGame()
  {
    canvas = GameHost.toMainMenu();
  }

  @Test
  public void a_startLoadsEverythingThenShowsTheMainMenu()
  {
    // toMainMenu passed the sound prompt (screen 20) with the right soft key: sound off.
    assertEquals( 1, canvas.screenState );
    assertTrue( GameCanvas.loadStep > 9 );
    assertFalse( SoundManager.enabled );
    assertTrue( GameCanvas.cue.initialized );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void b_mainMenuOpensEachScreenAndTheRightSoftKeyComesBack()
  {
    // New game, options, help, about and the exit prompt, in menu order.
    int[] screens = { 11, GameConstants.SCREEN_OPTIONS, 6, 7, -3 };
    for ( int i = 0; i < screens.length; i++ ) {
      GameHost.press( -5 );
      GameHost.waitScreen( screens[i] );
      GameHost.press( -7 );
      GameHost.waitScreen( 1 );
      GameHost.press( -2 );
    }
    assertEquals( 0, GameCanvas.mainMenuIdx );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void c_helpPagesScrollAndGoBackWhereTheyCameFrom()
  {
    GameHost.choose( new int[] { 2, 0 } );
    GameHost.waitScreen( 19 );
    assertTrue( GameCanvas.p_helpLineCount > 12 );
    for ( int i = 0; i < 3; i++ ) {
      GameHost.press( -2 );
      GameHost.sleep( 100L );
    }
    assertTrue( GameCanvas.p_helpOffset > 0 );
    int offset = GameCanvas.p_helpOffset;
    GameHost.press( -1 );
    GameHost.sleep( 100L );
    assertEquals( offset - 1, GameCanvas.p_helpOffset );
    GameHost.press( -7 );
    GameHost.waitScreen( 6 );
    // The games list of the help menu opens the page of the game chosen, and back returns to it.
    GameHost.choose( new int[] { 2, 1 } );
    GameHost.waitScreen( 19 );
    assertEquals( 2, canvas.helpTopic );
    GameHost.press( -7 );
    GameHost.waitScreen( 13 );
    GameHost.press( -7 );
    GameHost.waitScreen( 6 );
    GameHost.press( -7 );
    GameHost.waitScreen( 1 );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void d_aboutAndMenuListsDrawTheirTexts()
  {
    GameHost.choose( new int[] { 3 } );
    GameHost.waitScreen( 7 );
    GameHost.sleep( 200L );
    GameHost.press( -7 );
    GameHost.waitScreen( 1 );
    GameHost.choose( new int[] { 0 } );
    GameHost.waitScreen( 11 );
    GameHost.sleep( 200L );
    GameHost.press( -7 );
    GameHost.waitScreen( 1 );
    assertEquals( "", GameHost.takeExceptions() );
  }

  @Test
  public void e_optionsAreKeptInTheRecordStore() throws Exception
  {
    GameHost.choose( new int[] { 1 } );
    GameHost.waitScreen( GameConstants.SCREEN_OPTIONS );
    // Name: the first grid cell is added to the name, then confirmed with the right soft key.
    GameHost.choose( new int[] { 0 } );
    GameHost.waitScreen( 8 );
    GameHost.press( -5 );
    GameHost.press( -7 );
    GameHost.waitScreen( GameConstants.SCREEN_OPTIONS );
    byte[] name = new byte[GameCanvas.nameLength];
    System.arraycopy( GameCanvas.nameBytes, 0, name, 0, name.length );
    assertEquals( GameCanvas.textData[GameCanvas.textIndex[100]], name[name.length - 1] );
    // Control: the lowest level (no spin step); sound on; table style 2; replay off.
    setOption( 1, 9, -1 );
    setOption( 2, 10, -1 );
    setOption( 3, 18, 2 );
    setOption( 4, 111, 1 );
    assertEquals( 0, GameCanvas.controlLevel );
    assertTrue( SoundManager.enabled );
    assertEquals( 2, GameCanvas.tableStyle );
    assertFalse( GameCanvas.replayEnabled );
    GameHost.press( -7 );
    GameHost.waitScreen( 1 );
    // What the next start reads back.
    GameCanvas.controlLevel = 1;
    GameCanvas.replayEnabled = true;
    GameCanvas.tableStyle = 0;
    GameCanvas.nameLength = 0;
    java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod( "loadSettings" );
    load.setAccessible( true );
    load.invoke( null );
    assertEquals( 0, GameCanvas.controlLevel );
    assertFalse( GameCanvas.replayEnabled );
    assertEquals( 2, GameCanvas.tableStyle );
    assertEquals( name.length, GameCanvas.nameLength );
    assertTrue( GameCanvas.tableStyleChosen );
    assertEquals( "", GameHost.takeExceptions() );
  }

  /** Opens option entry, moves by steps (up when negative) and confirms with the left soft key. */
  private static void setOption( int entry, int screen, int steps )
  {
    for ( int i = 0; i < entry; i++ ) {
      GameHost.press( -2 );
    }
    GameHost.press( -5 );
    GameHost.waitScreen( screen );
    for ( int i = 0; i < Math.abs( steps ); i++ ) {
      GameHost.press( steps < 0 ? -1 : -2 );
    }
    GameHost.press( -6 );
    GameHost.waitScreen( GameConstants.SCREEN_OPTIONS );
    for ( int i = 0; i < entry; i++ ) {
      GameHost.press( -1 );
    }
  }

  @Test
  public void z_exitPromptSavesTheSettingsAndEndsTheMidlet()
  {
    GameHost.choose( new int[] { 4 } );
    GameHost.waitScreen( -3 );
    GameHost.press( -6 );
    GameHost.waitFor( "the loop to end", new GameHost.Condition() { public boolean holds() { return !canvas.gameThread.isAlive(); } }, 5000L );
    assertTrue( M.quit );
    assertTrue( Util.storeExists( "3DRB_SETTINGS" ) );
  }
}
