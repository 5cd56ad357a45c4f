import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the one game canvas; quit ends the canvas loop.
 */
public final class M extends MIDlet
{
  public static M instance;
  public static boolean quit = false;

  public M()
  {
    instance = this;
  }

  protected void startApp()
  {
    if ( GameCanvas.instance == null ) {
      Display.getDisplay( this ).setCurrent( new GameCanvas() );
    }
  }

  protected void pauseApp()
  {
  }

  public void destroyApp( boolean unconditional )
  {
    quit = true;
    notifyDestroyed();
  }
}
