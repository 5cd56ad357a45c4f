import javax.microedition.lcdui.Font;

/**
 * Screen numbers, ball colours and fonts shared by GameCanvas.
 */
public interface GameConstants
{
  /** The options menu; paint draws it with title 90. */
  int SCREEN_OPTIONS = 12;
  /** Leaves the game through the exit message. No other screen uses this number. */
  int SCREEN_EXIT = -4;
  /**
   * RGB ball colours: white (the cue ball of pool), black, maroon, green, orange, yellow, red,
   * blue and purple.
   */
  int[][] BALL_COLORS = { { 0xFFFFFF, 0x101010, 0x800000, 0x008000, 0xFF8000, 0xFFD700, 0xE00000, 0x0030C0, 0x600080 } };
  Font textFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
  Font titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
}
