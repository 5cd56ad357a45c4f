import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Resource and record store access, random numbers and fixed-point trigonometry.
 */
public final class Util
{
  private static final Random rng = new Random();

  /**
   * Throws IOException when the jar holds no resource of that name.
   */
  public static DataInputStream openResource( String name ) throws IOException
  {
    InputStream in = Util.class.getResourceAsStream( name );
    if ( in == null ) {
      throw new IOException( name );
    }
    return new DataInputStream( in );
  }

  public static byte[] readBytes( DataInputStream dis, int count ) throws IOException
  {
    byte[] data = new byte[count];
    dis.readFully( data );
    return data;
  }

  public static short[] readShorts( DataInputStream dis, int count ) throws IOException
  {
    short[] data = new short[count];
    for ( int i = 0; i < count; i++ ) {
      data[i] = dis.readShort();
    }
    return data;
  }

  public static boolean storeExists( String name )
  {
    String[] names = RecordStore.listRecordStores();
    for ( int i = 0; names != null && i < names.length; i++ ) {
      if ( names[i].equals( name ) ) {
        return true;
      }
    }
    return false;
  }

  public static void deleteStore( String name )
  {
    try {
      RecordStore.deleteRecordStore( name );
    } catch ( Exception e ) {
    }
  }

  /**
   * A number from 0 to n, both included.
   */
  public static int random( int n )
  {
    return rng.nextInt( n + 1 );
  }

  /**
   * The index i brought into 0..len - 1, so -1 gives len - 1 and len gives 0.
   */
  public static int wrap( int i, int len )
  {
    return ( i % len + len ) % len;
  }

  /**
   * rect is x, y, width, height.
   */
  public static void setClip( Graphics g, int[] rect )
  {
    g.setClip( rect[0], rect[1], rect[2], rect[3] );
  }

  /**
   * Degrees to micro-radians: 90 gives 1570796.
   */
  public static long degToRad( int deg )
  {
    return deg * 3141592L / 180L;
  }

  /**
   * scale * sin of an angle in micro-radians.
   */
  public static long scaledSin( long microRadians, int scale )
  {
    return ( long ) ( scale * Math.sin( microRadians / 1000000.0 ) );
  }
}
