/**
 * Integer square root and the arc sine as a fraction of a right angle.
 */
public final class MathUtil
{
  public static long sqrt( long value )
  {
    if ( value <= 0L ) {
      return 0L;
    }
    long root = ( long ) Math.sqrt( ( double ) value );
    // The double root can be one off for large values.
    while ( root * root > value ) {
      root--;
    }
    while ( ( root + 1 ) * ( root + 1 ) <= value ) {
      root++;
    }
    return root;
  }

  /**
   * asin(x) / (pi / 2), for x in -1..1: 1 gives 1 and 0.5 gives 1/3.
   */
  public static float arcFraction( float x )
  {
    return ( float ) ( Math.asin( x ) * 2.0 / Math.PI );
  }
}
