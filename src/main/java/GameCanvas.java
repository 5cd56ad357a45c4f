/*
 * Runs the whole game on one full-screen canvas. A background thread loops until M.quit is set: on
 * screen 2 it calls updateLogic, then repaints and waits for the paint to finish. Each paint first
 * calls updateScene, which applies a screen change requested through p_iNextScreen, and then draws
 * by screenState. Key events go to a menu handler by screenState, or on screen 2 to the shot state
 * machine in p_iGameState (place, pick pocket or ball, aim, spin, charge, release, simulate, play
 * back, replay, result). A released shot is simulated once by BallSimulation into per-ball
 * keyframes and then played back against a tick clock; names, high scores, settings and tournament
 * progress go to record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Much of the game state is static and is read or written by BilliardScene, Placement, AimSolver
 * and BallSimulation as well as here. instance points at the one canvas built by the constructor,
 * and both the game thread and paint reach fields through it.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants
{
  public static GameCanvas instance;
  /**
   * The 3D scene object, created when the class loads. It receives camera, aim-angle,
   * shot-animation and texture requests from this class, and render() draws it on screen 2.
   */
  public static BilliardScene cue = new BilliardScene();
  public static String sSiteURL = M.instance.getAppProperty( "SiteURL" );
  public static boolean hasSiteUrl = sSiteURL != null;
  /**
   * Set by updateLogic once BallSimulation.simulate has filled the keyframes. It is cleared when
   * playback starts, and set again by the replay path so the same shot plays once more.
   */
  public boolean playbackReady = false;
  public static String playerName = "";
  /**
   * 0, 1 or 2, chosen from controlOpts and saved with the settings. Any non-zero value puts the
   * spin step (state 2) between aiming and charging.
   */
  public static int controlLevel = 1;
  public static int tableStyle = 0;
  /**
   * Stamped by nextShot when the AI's turn starts (state 10). updateCueAim fires the AI shot once
   * 1000 ms have passed and no cue animation runs.
   */
  public static long shotStartTime = 0L;
  /**
   * Set by updateCueAim once the released cue has slid back to cueYLimit. Together with
   * playbackReady it lets updateLogic start playback, so a shot never plays before its stroke
   * animation ends.
   */
  public static boolean strokeDone = false;
  public static boolean aiEnabled = false;
  public static boolean placeBehindLine = true;
  /**
   * Start of the 1500 ms auto-advance of the result screen (state 8). Long.MIN_VALUE means no
   * timer is running.
   */
  public static long resultStartTime = Long.MIN_VALUE;
  /**
   * Start of the 500 ms delay after which the AI leaves placement (state 5) on its own; drawGame
   * sets it to 0 once that check has fired.
   */
  public static long placementStartTime = Long.MIN_VALUE;
  public static boolean tournament = false;
  /**
   * Tournament round index, -1 when none runs. handleKeyPress moves it up after each win while it
   * is below scoreEntries.length - 1, which is 8, and it is saved with gameType in the tournament
   * record store.
   */
  public static int tournamentLevel = -1;
  public static boolean trainingMode = false;
  public static boolean showBallNumbers = false;
  public static int ballTypeA = 0;
  public static int ballTypeB = 0;
  public static boolean player0Won = false;
  public static boolean player1Won = false;
  public static boolean tournamentWon = false;
  public static boolean showBonus = false;
  /**
   * Length factor for the aim vector: shotDirX and shotDirY are built with radius 10 * aimRadius.
   * initNewGame sets it to 14 for game types 3 to 7 and to 21 for all others.
   */
  public static int aimRadius = 15;
  public static boolean callPocketMode = false;
  /**
   * Consecutive-foul counter of player 0. A foul moves it 0, 1, 2 and then back to 0; a clean shot
   * by this player resets it to 0. drawHudPanel prints it under the left panel.
   */
  public static int player0Fouls = 0;
  public static int player1Fouls = 0;
  /**
   * Ball the shooter picked or the AI aimed at; -1 until one is chosen.
   */
  public static int selectedBall = -1;
  /**
   * Pocket confirmed in state 6, or the one the AI chose, in the same 0 to 5 numbering as
   * selectedPocket.
   */
  public static int calledPocket = -1;
  public static int currentPlayer = 0;
  /**
   * Shot state machine on screen 2: 5 place cue ball, 6 choose pocket, 7 choose ball, 1 aim, 2 set
   * spin, 3 charge, 4 release, 10 AI turn, -1 AI shot running, 0 playback, 11 replay restart, 8
   * result, 9 pause. -2 means no game is running.
   */
  public int p_iGameState = -2;
  public int p_iGamePrevState = -2;
  /**
   * Ball x and y captured just before a shot. BallSimulation.simulate moves the balls, and
   * updateLogic copies these back so playback starts from the pre-shot layout. Coordinates are
   * fixed point with 7 fraction bits, so 6016 is 47 << 7.
   */
  public static long[][] savedPositions = new long[16][2];
  public boolean p_bSplashInit = true;
  public boolean p_bMenuIdle = true;
  public boolean tournamentAvailable = false;
  /**
   * Pixel position of the cue image while charging: it starts at cueYLimit, grows by 40 a frame in
   * state 3 and sets shotPower on release.
   */
  public int cuePull;
  public int lastCuePull;
  /**
   * Rest position of the cue image, ball2Image height plus 3, set when a game starts. It is the
   * lower bound of cuePull and appears in the power scale of resetShot.
   */
  public int cueYLimit;
  public int cueX;
  public boolean aimLocked = false;
  /**
   * Aim direction in degrees. Aiming keeps it in 0 to 358, wrapping to 0 going east and to 359
   * going west; replay code restores it modulo 360.
   */
  public int aimAngle = 0;
  public int savedAimAngle = 0;
  /**
   * Direction of the shot in the same units as ball velocities before scaling by power; computed
   * from aimAngle in drawGame unless aimLocked is set, or taken from AimSolver for the AI.
   */
  public long shotDirY;
  public long shotDirX;
  public long simDuration = 0L;
  /**
   * Holds two different clocks: in aiming it stamps when a turn key went down, in milliseconds; in
   * playback it counts ticks since playback started and is compared with
   * BallSimulation.elapsedTime.
   */
  public long stateTime = 0L;
  /**
   * Milliseconds spent in playback states 0 and 11, reset whenever playback ends. A replay can
   * only be paused once this reaches 1500.
   */
  public int settleTime = 0;
  public int shotPower = 0;
  public Thread gameThread;
  public boolean p_b_idle = true;
  public long[][] lastPositions = new long[16][2];
  /**
   * Screen currently shown. Only updateScene changes it from p_iNextScreen, except the direct
   * return to play at the end of handleHelpScreen.
   */
  public int screenState = 0;
  public Image logoImage;
  public Image menuBg;
  public Image menuBar;
  public Image menuFooter;
  public Image menuBoardTile;
  public Image menuBoardFrame;
  /**
   * Set when a shot is released, by the player or the AI. The next updateLogic pass runs the
   * physics exactly once and clears it.
   */
  public boolean simulationPending = false;
  public static Image gameGrTxtImage;
  public static Image zeroImage;
  public static Image symbolsSheet;
  public static Image statusBarImage;
  public static Image ball2Image;
  public Image statusBarImage2;
  public Image kiyImage;
  /**
   * Index 0 is the cue ball: placement moves balls[0] and resetShot gives it the shot velocity.
   */
  public Ball[] balls = new Ball[16];
  /**
   * Spin setting, each in -1, 0 or 1. drawHud offsets the spin dot by 2 pixels per unit.
   */
  public int spinVertical = 0;
  public int spinHorizontal = 0;
  /**
   * Set while a turn key is held in aiming (state 1) and cleared on release or hideNotify.
   * drawGame turns aimAngle each frame while the east or west flag is set.
   */
  public boolean moveNorthFlag = false;
  public boolean moveSouthFlag = false;
  public boolean moveWestFlag = false;
  public boolean moveEastFlag = false;
  /**
   * Only the length of this array is read: 9, which fixes the number of tournament rounds and the
   * round sizes shown on the result screen.
   */
  public String[] scoreEntries = new String[9];
  /**
   * Layout of the name-entry character grid, recomputed from text 124 on each draw and on each
   * key.
   */
  private static int gridCols;
  private static int gridRows;
  private static int gridCount;
  private static int gridStepX;
  private static int gridStepY;
  private static int gridLeft;
  private static int gridTop;
  /**
   * Working copy of the name on the name-entry screen. The name is stored as glyph indexes for the
   * bitmap fonts, not as characters, and it is copied to nameBytes only on commit.
   */
  private static final byte[] editBuffer = new byte[176];
  private static byte editLength;
  private static int gridCursor;
  private static int gridPrevCursor;
  /**
   * Offsets into textData where each wrapped help line starts, built by wrapHelpText.
   */
  private static short[] helpLineStarts;
  public static int p_helpLineCount;
  public static boolean p_helpScrolling;
  public static int p_helpOffset;
  public static int p_helpLastLine;
  /**
   * Off-screen image larger than the 352 by 416 screen. Name entry, the help pages and the quit
   * and sound prompts are drawn here and then copied to the screen.
   */
  public static Image backBuffer = Image.createImage( 384, 448 );
  public static Graphics backGraphics = backBuffer.getGraphics();
  private static int nameSlots = 10;
  /**
   * Equals nameSlots, which is 10, so the high-score table has ten entries and lastScoreIdx is 9.
   */
  public static final int scoreCount = Math.min( 12, nameSlots );
  public static final int lastScoreIdx = scoreCount - 1;
  public static int insertPos = -1;
  /**
   * Each name slot is 30 glyph bytes, and the whole 30 bytes are written to and read from the
   * record store whatever the name's length.
   */
  public static final byte[][] highScoreNameBytes = new byte[scoreCount][30];
  public static final byte[] highScoreNameLens = new byte[scoreCount];
  public static final int[] highScoreValues = new int[scoreCount];
  public int cueDrawY = 0;
  public static boolean replayEnabled = true;
  /**
   * Starting step, in whole table units, of the search that moves the cue ball during placement;
   * nudgeStep is set back to it after each move.
   */
  public int nudgeBase = 1;
  public int nudgeStep = nudgeBase;
  public boolean nudgeBlocked = false;
  /**
   * Loop guard of the placement search; it is true between moves.
   */
  public boolean nudgeSearching = true;
  public boolean moveWestHeld = false;
  public boolean moveEastHeld = false;
  public boolean moveNorthHeld = false;
  public boolean moveSouthHeld = false;
  public float placeOffset = 0.0F;
  public long holdStartTime = Long.MIN_VALUE;
  public Transform cameraTransform = new Transform();
  public static boolean helpFromGame = false;
  /**
   * Search state shared by placeCueBall and placeBalls. Both rely on slotFree being true when a
   * new slot test starts.
   */
  public boolean placeEnabled;
  public boolean slotFree;
  public boolean slotFound;
  public int slotOffset;
  public boolean hudShown;
  /**
   * Per-ball marks cleared every playback frame in drawGame.
   */
  public static boolean[] ballMarked = new boolean[16];
  public static boolean replayPaused = false;
  public static boolean slowMode;
  /**
   * Ball positions and active flags at the start of playback, taken by saveReplayState.
   * restoreBalls uses them to put the table back for a replay.
   */
  public int[] replayStartX;
  public int[] replayStartY;
  public boolean[] replayStartActive;
  public boolean replayPending;
  public static boolean replayMode = false;
  /**
   * -1 means the last shot gives no replay; any other value is used by updateLogic to choose the
   * first replay camera (lastPocket + 2).
   */
  public static int lastPocket = -1;
  public static int replayCount;
  /**
   * Cap on replays of one shot: once replayCount reaches it, updateLogic ends replay mode and goes
   * to the result.
   */
  public static int maxReplays = 1000;
  public int sunkCount;
  /**
   * Positions after the shot, recorded when a replay begins or ends, so the end layout can be
   * restored if the player skips the replay.
   */
  public int[] replayEndX;
  public int[] replayEndY;
  public boolean[] replayEndActive;
  /**
   * Active flags from before the shot, cleared per ball as pocketed balls leave the table.
   * Skipping a replay restores the active flags from here.
   */
  public boolean[] beforeActive;
  /**
   * Loading progress: drawIntro moves loadStep from loadStart up to 9, one step per paint, and
   * sizes the progress bar from them.
   */
  public static int loadStep;
  public static int loadStart;
  public int drawCount;
  public int loadCount;
  /**
   * Multiplier of the playback clock in currentTicks.
   */
  public static int replaySpeed = 1;
  /**
   * Set by keyPressed for a few keys before handleKeyPress runs and consumed there, so a state can
   * tell which physical key led to the action.
   */
  public static boolean hudTogglePending = false;
  public static boolean key5Pressed = false;
  public static boolean fireKeyPressed = false;
  /**
   * Recomputed every paint, before any drawing.
   */
  public boolean computerTurn;
  public long frameTicks;
  public long simStartTicks;
  public long cameraMoveStart;
  /**
   * gameTime always advances by the clamped frame time and drives blinking. elapsedTime advances
   * only while play is neither paused nor in pause state 9, and currentTime and currentTicks are
   * based on it.
   */
  public long gameTime;
  public static long elapsedTime;
  public long lastFrameTime;
  public int replayCamera;
  public int lastReplayCamera;
  public static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /**
   * Shown centred on the first startup frames of paint.
   */
  public static final String[] helpLines = { "If the application", "hangs, shut down", "internet browser and",
      "other application, then", "restart the game." };
  /**
   * Startup step of paint: values 0 to 3 run the startup frames, any other value goes straight to
   * screen drawing. The constructor sets 100.
   */
  public int introFrame;
  public boolean hasLogo;
  public long splashStart;
  public Image splashImage;
  public int introProgress;
  /**
   * Counts paints after exiting is set; the paint that finds 200 destroys the application.
   */
  public int introCount;
  public static boolean exiting = false;
  public static Exception lastException = null;
  public boolean fullRedraw;
  /**
   * Whole-screen clip rectangle as x, y, width, height.
   */
  public static final int[] screenRect = { 0, 0, 352, 416 };
  /**
   * Seven groups of three key codes, read by keyInGroup with group g at entries 3g to 3g + 2. The
   * handlers use groups 0 and 1 for west and east, 2 and 3 for north and south, 4 for confirm, 5
   * for the left soft action and replay pause, and 6 for pause and back.
   */
  public static final byte[] keyMap = { -3, 52, 0, -4, 54, 0, -1, 50, 0, -2, 56, 0, -5, 53, 0, -6, 0, 0, -7, 0, 0 };
  public static boolean scrollUp = false;
  public static boolean scrollDown = false;
  public static int mainMenuIdx = 0;
  public static int optionsMenuIdx = 0;
  public static int controlMenuIdx = 1;
  public static int musicMenuIdx = 0;
  public static int typeMenuIdx = 0;
  public static int modeMenuIdx = 0;
  public static int vsMenuIdx = 0;
  public static int levelMenuIdx = 0;
  public static int cupMenuIdx = 0;
  public static int helpMenuIdx = 0;
  public static int tableMenuIdx = 0;
  public static int replayMenuIdx = 0;
  /**
   * Selected game type, 0 to 16. It chooses the rack, the judging routine in runGameTypeAction,
   * the shot flow in nextShot and the help topic; 16 is used for training.
   */
  public static int gameType = 0;
  /**
   * Pocket cursor in state 6, 0 to 5, moved as described in handleKeyPress.
   */
  public static int selectedPocket = 0;
  /**
   * Ball cursor in state 7, moved over active balls only.
   */
  public static int activeBall = 1;
  /**
   * Player and opponent names as glyph indexes with separate lengths. drawText treats each byte as
   * a glyph index of the chosen font.
   */
  public static byte[] nameBytes = new byte[176];
  public static byte[] playerNameBytes = new byte[176];
  public static byte nameLength;
  public static byte playerNameLength;
  /**
   * Text ids of the main-menu items; the A lists add the tournament entry, and the option with
   * text id 2 is present only with a site URL. handleMainMenu maps the selected index by hand, so
   * any change here must be mirrored there.
   */
  public static short[] menuOptionsA = hasSiteUrl ? new short[] { 0, 1, 2, 3, 4, 5, 6 } : new short[] { 0, 1, 3, 4, 5, 6 };
  public static short[] menuOptionsB = hasSiteUrl ? new short[] { 1, 2, 3, 4, 5, 6 } : new short[] { 1, 3, 4, 5, 6 };
  public static short[] optionsMenuOpts = { 7, 8, 9, 116, 131 };
  public static short[] controlOpts = { 10, 11, 12 };
  public static short[] musicOpts = { 13, 14 };
  public static short[] tableOpts = { 117, 118, 119 };
  public static short[] replayOpts = { 13, 14 };
  public static short[] helpOpts = { 15, 16, 17, 18, 19 };
  /**
   * 0 while the mode, level and cup menus start games; 1 when they were opened from the help menu,
   * where they open help pages instead.
   */
  public static int helpBrowse = 0;
  public static final int lineHeight = textFont.getHeight();
  public static byte[] helpTopicTexts;
  public static byte[] aboutTexts;
  public static short[] typeOpts;
  public static short[] modeOpts;
  public static short[] vsOpts;
  public static short[] levelOpts;
  public static short[] cupOpts;
  /**
   * Opponent names are drawn from text ids 101 upward; this bounds the random pick in initNewGame.
   */
  public static final int opponentNameCount;
  public static int lastScore;
  /**
   * Screen requested for the next paint; -1 means no change is pending. updateScene applies it and
   * resets it to -1.
   */
  public int p_iNextScreen;
  public int helpTopic;
  public int helpReturnScreen;
  /**
   * True for game types 3 to 7; it sets a shorter aim vector and picks table texture 0 when none
   * was chosen.
   */
  public static boolean isShortGame;
  public static boolean tableStyleChosen;
  /**
   * State before the current nextShot call; coming from placement (5) keeps the camera as it is.
   */
  public int stateBeforeShot;
  public int leftBallLabel;
  public int rightBallLabel;
  /**
   * When set, the next paint skips updateScene once and clears it again.
   */
  public static boolean skipSceneUpdate;
  /**
   * Sprite tables from the /ch resource: per sprite an image index, origin and size as unsigned
   * bytes, and per frame a range of parts, each part a sprite and an x, y offset.
   */
  public static byte[] spriteImageIdx;
  public static byte[] spriteOriginX;
  public static byte[] spriteOriginY;
  public static byte[] spriteWidth;
  public static byte[] spriteHeight;
  public static short[] frameStart;
  public static short[] partX;
  public static short[] partY;
  public static short[] partSprite;
  public static Image[] spriteImages;
  /**
   * Per-font glyph tables read from the /fN.def resources, for four fonts: source position and
   * width per glyph, then height, space width and spacing.
   */
  private static final byte[][] fontSrcX;
  private static final byte[][] fontSrcY;
  private static final byte[][] fontWidths;
  private static final byte[] fontHeights;
  private static final byte[] fontSpaceWidth;
  private static final byte[] fontSpacing;
  public static Image[] fontImages;
  /**
   * Shift per horizontal or vertical alignment mode used by alignOffset: 31 gives 0 for left or
   * top, 1 halves the size for centre, 0 gives the full size for right or bottom.
   */
  private static final int[] alignShifts;
  /**
   * All game text: text id t spans textData from textIndex[t] to textIndex[t + 1], and the bytes
   * are glyph indexes with -1 and -2 as separators.
   */
  public static short[] textIndex;
  public static byte[] textData;

  static
  {
    helpTopicTexts = new byte[] { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 };
    aboutTexts = new byte[] { 122, 123, 38, 39, 40, 41, 42, 43 };
    typeOpts = new short[] { 44, 45, 46, 47, 48 };
    modeOpts = new short[] { 49, 51 };
    vsOpts = new short[] { 52, 53 };
    levelOpts = new short[] { 54, 55, 56, 57, 58 };
    cupOpts = new short[] { 59, 60, 61, 62, 63, 64, 65, 66 };
    // Both are 10, so initNewGame picks an opponent name through Util.random(8).
    opponentNameCount = nameSlots;
    lastScore = 0;
    tableStyleChosen = false;
    skipSceneUpdate = false;
    fontSrcX = new byte[4][];
    fontSrcY = new byte[4][];
    fontWidths = new byte[4][];
    fontHeights = new byte[4];
    fontSpaceWidth = new byte[4];
    fontSpacing = new byte[4];
    fontImages = new Image[4];
    alignShifts = new int[] { 31, 1, 0 };
  }

  /**
   * Sets instance before the game thread starts, because run and the drawing code reach fields
   * through it. A missing logo or a failing sound start-up is silently ignored, and painting
   * starts from screenState 0, the logo screen.
   */
  public GameCanvas()
  {
    placeEnabled = true;
    slotFree = true;
    slotFound = false;
    slotOffset = 0;
    hudShown = true;
    replayStartX = new int[16];
    replayStartY = new int[16];
    replayStartActive = new boolean[16];
    replayPending = true;
    sunkCount = 0;
    replayEndX = new int[16];
    replayEndY = new int[16];
    replayEndActive = new boolean[16];
    beforeActive = new boolean[16];
    drawCount = 0;
    loadCount = 0;
    introFrame = 100;
    hasLogo = false;
    splashStart = 0L;
    introProgress = 25;
    introCount = 0;
    fullRedraw = true;
    p_iNextScreen = 0;
    helpTopic = 0;
    helpReturnScreen = 1;
    stateBeforeShot = -1;
    instance = this;
    setFullScreenMode( true );
    try {
      logoImage = Image.createImage( "/logo.png" );
      SoundManager.init();
    } catch ( Exception e ) {
    }
    // The thread starts only after all fields above are set; the yield lets it begin looping at
    // once.
    gameThread = new Thread( this );
    gameThread.start();
    Thread.yield();
  }

  /**
   * Prepares a shot for BallSimulation.simulate: every ball gets keyframe 0 at its current
   * position with zero velocity and time 0, then the cue ball gets the shot velocity. The scale is
   * shotDir * 128 * shotPower / (10 * (416 - cueYLimit)), so with cueYLimit 40 the divisor is
   * 3760, and a shotPower of 376 gives 12.8 times shotDir.
   */
  private void resetShot()
  {
    for ( int i = 0; i < 16; i++ ) {
      balls[i].keyframes[0].x = balls[i].x;
      balls[i].keyframes[0].y = balls[i].y;
      balls[i].keyframes[0].vx = 0L;
      balls[i].keyframes[0].vy = 0L;
      balls[i].vx = 0L;
      balls[i].vy = 0L;
      balls[i].colliding = false;
      balls[i].keyframes[0].time = 0L;
    }
    balls[0].vx = ( int ) ( ( shotDirX << 7 ) * shotPower / ( 10 * ( 416 - cueYLimit ) ) );
    balls[0].vy = ( int ) ( ( shotDirY << 7 ) * shotPower / ( 10 * ( 416 - cueYLimit ) ) );
    balls[0].keyframes[0].x = balls[0].x;
    balls[0].keyframes[0].y = balls[0].y;
    balls[0].keyframes[0].vx = balls[0].vx;
    balls[0].keyframes[0].vy = balls[0].vy;
    // Stops drawGame from recomputing shotDir from aimAngle while the shot is simulated and played
    // back.
    aimLocked = true;
  }

  /**
   * Logic runs only on screen 2; serviceRepaints blocks until paint returns, so updateLogic and
   * paint never overlap.
   */
  public final void run()
  {
    while ( !M.quit ) {
      if ( screenState == 2 ) {
        updateLogic();
      }
      repaint();
      serviceRepaints();
      Thread.yield();
    }
  }

  public final void showNotify() {
    super.showNotify();
  }

  /**
   * Clears the aim-turn flags so the aim does not keep rotating after the canvas is hidden and
   * shown again, since the key releases may be lost.
   */
  public final void hideNotify() {
    SoundManager.stop();
    moveSouthFlag = false;
    moveNorthFlag = false;
    moveEastFlag = false;
    moveWestFlag = false;
    super.hideNotify();
  }

  /**
   * Record layout: scoreCount name lengths, then for each entry 30 name bytes and an int score. If
   * the store is missing or unreadable, the names fall back to the texts 101 upward, while the
   * scores stay as they are.
   */
  private static void loadHighScores() {
    System.out.println( "loadHighScores IN" );
    try {
      DataInputStream dis = openRecordStream( "3DRB_HIGHSCORE" );
      dis.read( highScoreNameLens );
      for ( int i = 0; i < scoreCount; i++ ) {
        dis.read( highScoreNameBytes[i] );
        highScoreValues[i] = dis.readInt();
      }
    } catch ( Exception e ) {
      for ( int i = 0; i < scoreCount; i++ ) {
        highScoreNameLens[i] = copyText( i > 9 ? 127 : 101 + i, highScoreNameBytes[i] );
      }
    }
    System.out.println( "loadHighScores OUT" );
  }

  /**
   * The new entry is always written into the last slot with lastScore and the name being edited,
   * then moved up past every strictly lower score. Example: scores 900, 500, then 100s and a new
   * 600 in slot 9 stop in slot 1, because 900 is not lower; equal scores keep the older entry
   * higher. insertPos ends at the new entry's rank.
   */
  private static void saveHighScores() {
    highScoreNameLens[lastScoreIdx] = editLength;
    System.arraycopy( nameBytes, 0, highScoreNameBytes[lastScoreIdx], 0, nameLength );
    highScoreValues[lastScoreIdx] = ( short ) lastScore;
    insertPos = lastScoreIdx;
    // bubble the new entry up to its place in the sorted table
    while ( insertPos > 0 && highScoreValues[insertPos] > highScoreValues[insertPos - 1] ) {
      byte[] nameTmp = highScoreNameBytes[insertPos];
      int valueTmp = highScoreValues[insertPos];
      byte lenTmp = highScoreNameLens[insertPos];
      highScoreNameBytes[insertPos] = highScoreNameBytes[insertPos - 1];
      highScoreValues[insertPos] = highScoreValues[insertPos - 1];
      highScoreNameLens[insertPos] = highScoreNameLens[insertPos - 1];
      insertPos--;
      highScoreNameBytes[insertPos] = nameTmp;
      highScoreValues[insertPos] = valueTmp;
      highScoreNameLens[insertPos] = lenTmp;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream( baos );
    try {
      dos.write( highScoreNameLens );
      for ( int i = 0; i < scoreCount; i++ ) {
        dos.write( highScoreNameBytes[i] );
        dos.writeInt( highScoreValues[i] );
      }
      writeRecord( "3DRB_HIGHSCORE", baos );
    } catch ( Exception e ) {
    }
  }

  /**
   * Record layout is two ints, gameType then tournamentLevel. The store is deleted first so the
   * new record is record 1, which loadTournament reads.
   */
  private static void saveTournament() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( baos );
      dos.writeInt( gameType );
      dos.writeInt( tournamentLevel );
      Util.deleteStore( "3DRB_TOURNAMENT" );
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore( "3DRB_TOURNAMENT", true );
        rs.addRecord( baos.toByteArray(), 0, baos.size() );
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
      try {
        if ( rs != null ) {
          rs.closeRecordStore();
        }
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
    } catch ( IOException e ) {
      e.printStackTrace();
    }
  }

  /**
   * Reads record 1 of the tournament store when it exists. If the read fails, gameType and
   * tournamentLevel keep their values, and the store is closed either way.
   */
  private static void loadTournament() {
    if ( Util.storeExists( "3DRB_TOURNAMENT" ) ) {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore( "3DRB_TOURNAMENT", false );
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
        gameType = dis.readInt();
        tournamentLevel = dis.readInt();
      } catch ( Exception e ) {
        e.printStackTrace();
      }
      try {
        if ( rs != null ) {
          rs.closeRecordStore();
        }
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the fields in the order saveSettings writes them, and loads the table texture when a
   * style was explicitly chosen. On a read failure, fields read so far keep their new values. With
   * no store, the default name comes from text 67 and editLength follows it.
   */
  private static void loadSettings()
  {
    if ( Util.storeExists( "3DRB_SETTINGS" ) ) {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore( "3DRB_SETTINGS", false );
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
        nameLength = dis.readByte();
        dis.read( nameBytes, 0, nameLength );
        SoundManager.enabled = dis.readBoolean();
        replayEnabled = dis.readBoolean();
        playerName = dis.readUTF();
        controlLevel = dis.readInt();
        tableStyle = dis.readInt();
        tableStyleChosen = dis.readBoolean();
        if ( tableStyleChosen ) {
          cue.loadTableTexture( tableStyle );
        }
      } catch ( Exception e ) {
        e.printStackTrace();
      }
      try {
        if ( rs != null ) {
          rs.closeRecordStore();
        }
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
      return;
    }
    nameLength = copyText( 67, nameBytes );
    editLength = nameLength;
  }

  /**
   * Layout: name length byte, name bytes, two booleans, UTF playerName, controlLevel, tableStyle,
   * tableStyleChosen.
   */
  private static void saveSettings() {
    // Builds the whole record in memory first, so a write error leaves nothing half written; the
    // old store is removed so the new record is record 1.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( baos );
      dos.writeByte( nameLength );
      dos.write( nameBytes, 0, nameLength );
      dos.writeBoolean( SoundManager.enabled );
      dos.writeBoolean( replayEnabled );
      dos.writeUTF( playerName );
      dos.writeInt( controlLevel );
      dos.writeInt( tableStyle );
      dos.writeBoolean( tableStyleChosen );
      Util.deleteStore( "3DRB_SETTINGS" );
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore( "3DRB_SETTINGS", true );
        rs.addRecord( baos.toByteArray(), 0, baos.size() );
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
      try {
        if ( rs != null ) {
          rs.closeRecordStore();
        }
      } catch ( RecordStoreException e ) {
        e.printStackTrace();
      }
    } catch ( IOException e ) {
      e.printStackTrace();
    }
  }

  /**
   * Handles camera and aim keys; keyPressed reaches it through handleKeyPress and keyRepeated
   * calls it directly. Replay mode moves replay yaw and pitch by 15 degrees per press and normal
   * play moves the tilt by 5. Pitch stays within -90 to -20 and tilt within -90 to -15; yaw has no
   * limit.
   */
  private void handleKeyHeld( int key )
  {
    // A '3' press sets hudTogglePending and it is consumed here, so hudShown flips once per press.
    if ( hudTogglePending ) {
      hudTogglePending = false;
      hudShown = !hudShown;
    }
    // Camera keys are ignored while placing, choosing, setting spin, charging or releasing, and in
    // state 0 unless a replay is playing; they work in aiming, result, pause, the AI states and
    // replays.
    if ( p_iGameState != 5 && p_iGameState != 7 && p_iGameState != 6 && ( p_iGameState != 0 || replayMode )
        && p_iGameState != 4 && p_iGameState != 3 && p_iGameState != 2 ) {
      if ( keyInGroup( key, 2 ) ) {
        if ( replayMode ) {
          cue.replayPitch -= 15.0F;
          if ( cue.replayPitch < -90.0F ) {
            cue.replayPitch = -90.0F;
          }
        } else {
          cue.cameraTilt = cue.cameraTilt - 5.0F;
          if ( cue.cameraTilt < -90.0F ) {
            cue.cameraTilt = -90.0F;
          }
        }
      }
      if ( keyInGroup( key, 3 ) ) {
        if ( replayMode ) {
          cue.replayPitch += 15.0F;
          if ( cue.replayPitch > -20.0F ) {
            cue.replayPitch = -20.0F;
          }
        } else {
          cue.cameraTilt = cue.cameraTilt + 5.0F;
          if ( cue.cameraTilt > -15.0F ) {
            cue.cameraTilt = -15.0F;
          }
        }
      }
      if ( keyInGroup( key, 0 ) && replayMode ) {
        cue.replayYaw -= 15.0F;
      }
      if ( keyInGroup( key, 1 ) && replayMode ) {
        cue.replayYaw += 15.0F;
      }
      if ( key == KEY_NUM4 ) {
        if ( replayMode ) {
          cue.replayYaw -= 15.0F;
        } else {
          aimAngle--;
        }
      }
      if ( key == KEY_NUM6 ) {
        if ( replayMode ) {
          cue.replayYaw += 15.0F;
        } else {
          aimAngle++;
        }
      }
      if ( key == KEY_POUND ) {
        cue.cameraDistance += 1.0F;
        if ( cue.cameraDistance > 20.0F ) {
          cue.cameraDistance = 20.0F;
        }
        // The transform is rebuilt from identity each time, so the camera sits exactly
        // cameraDistance away (5 to 20) instead of accumulating moves.
        cameraTransform.setIdentity();
        cameraTransform.postTranslate( 0.0F, 0.0F, cue.cameraDistance );
        cue.mainCamera.setTransform( cameraTransform );
      }
      if ( key == KEY_STAR ) {
        cue.cameraDistance -= 1.0F;
        if ( cue.cameraDistance < 5.0F ) {
          cue.cameraDistance = 5.0F;
        }
        cameraTransform.setIdentity();
        cameraTransform.postTranslate( 0.0F, 0.0F, cue.cameraDistance );
        cue.mainCamera.setTransform( cameraTransform );
      }
    }
  }

  /**
   * Acts on one key press in game screen 2, by key group and p_iGameState; several groups can act
   * on the same key. It ends by calling handleKeyHeld so camera keys work on the first press too.
   */
  private void handleKeyPress( int key )
  {
    if ( keyInGroup( key, 4 ) || keyInGroup( key, 5 ) ) {
      showBallNumbers = false;
    }
    if ( keyInGroup( key, 2 ) ) {
      if ( p_iGameState == 5 ) {
        moveNorthHeld = true;
        holdStartTime = currentTime();
      }
      if ( p_iGameState == 7 ) {
        try {
          int step = 1;
          // Steps up to the next active ball. Past 15 it restarts at the lowest index (0 for game
          // type 7, otherwise 1) with step 0, so the lowest ball is tested next. Starting from 15,
          // balls[16] is out of range, and the catch block picks the lowest active ball instead.
          while ( !balls[activeBall + step].active || activeBall + step == 16 ) {
            step++;
            if ( activeBall + step > 15 ) {
              activeBall = gameType == 7 ? 0 : 1;
              step = 0;
            }
          }
          activeBall += step;
        } catch ( Exception e ) {
          int i;
          for ( i = gameType == 7 ? 0 : 1; !balls[i].active; i++ ) {
          }
          activeBall = i;
        }
      }
      // selectedPocket 0..5 forms two columns of three. Up and down move within 0-2 or 3-5, and left
      // and right move by 3 between the columns.
      if ( p_iGameState == 6 && ( selectedPocket == 1 || selectedPocket == 2 || selectedPocket == 4 || selectedPocket == 5 ) ) {
        selectedPocket--;
      }
      if ( p_iGameState == 1 ) {
        moveNorthFlag = true;
        stateTime = currentTime();
      } else if ( p_iGameState == 2 ) {
        // Up cycles the vertical spin 0, -1, 1, 0; down cycles it the other way, 0, 1, -1, 0. Left
        // and right cycle spinHorizontal the same way.
        if ( spinVertical == 0 ) {
          spinVertical = -1;
        } else if ( spinVertical == -1 ) {
          spinVertical = 1;
        } else if ( spinVertical == 1 ) {
          spinVertical = 0;
        }
        System.out.println( new StringBuffer().append( "fb rotation: " ).append( spinVertical ).toString() );
      }
    }
    if ( keyInGroup( key, 3 ) ) {
      if ( p_iGameState == 5 ) {
        moveSouthHeld = true;
        holdStartTime = currentTime();
      }
      if ( p_iGameState == 7 ) {
        try {
          int step = 1;
          // Steps down to the previous active ball, skipping indexes below the lowest allowed one.
          // Example outside type 7 from ball 1: index 0 is rejected, index -1 is below 1, so the
          // search restarts from 15 with step 0. In type 7 from ball 0, balls[-1] throws and the
          // catch picks the highest active ball.
          while ( !balls[activeBall - step].active || activeBall - step < ( gameType == 7 ? 0 : 1 ) ) {
            step++;
            if ( activeBall - step < ( gameType == 7 ? 0 : 1 ) ) {
              activeBall = 15;
              step = 0;
            }
          }
          activeBall -= step;
        } catch ( Exception e ) {
          e.printStackTrace();
          int i;
          for ( i = 15; !balls[i].active; i-- ) {
          }
          activeBall = i;
        }
      }
      if ( p_iGameState == 6 && ( selectedPocket == 0 || selectedPocket == 1 || selectedPocket == 3 || selectedPocket == 4 ) ) {
        selectedPocket++;
      }
      if ( p_iGameState == 1 ) {
        moveSouthFlag = true;
        stateTime = currentTime();
      } else if ( p_iGameState == 2 ) {
        if ( spinVertical == 0 ) {
          spinVertical = 1;
        } else if ( spinVertical == -1 ) {
          spinVertical = 0;
        } else if ( spinVertical == 1 ) {
          spinVertical = -1;
        }
        System.out.println( new StringBuffer().append( "fb rotation: " ).append( spinVertical ).toString() );
      }
    }
    if ( keyInGroup( key, 0 ) ) {
      if ( p_iGameState == 5 ) {
        moveWestHeld = true;
        holdStartTime = currentTime();
      }
      if ( p_iGameState == 6 ) {
        if ( selectedPocket == 3 ) {
          selectedPocket = 0;
        }
        if ( selectedPocket == 4 ) {
          selectedPocket = 1;
        }
        if ( selectedPocket == 5 ) {
          selectedPocket = 2;
        }
      }
      // Turns the aim by one degree at once; drawGame keeps turning while the flag is held, and
      // the stamp lets it speed up after one second.
      if ( p_iGameState == 1 ) {
        aimAngle--;
        moveWestFlag = true;
        stateTime = currentTime();
      }
      if ( p_iGameState == 2 ) {
        if ( spinHorizontal == 0 ) {
          spinHorizontal = -1;
        } else if ( spinHorizontal == -1 ) {
          spinHorizontal = 1;
        } else if ( spinHorizontal == 1 ) {
          spinHorizontal = 0;
        }
        System.out.println( new StringBuffer().append( "lr rotation: " ).append( spinHorizontal ).toString() );
      }
    }
    if ( keyInGroup( key, 1 ) ) {
      if ( p_iGameState == 5 ) {
        moveEastHeld = true;
        holdStartTime = currentTime();
      }
      if ( p_iGameState == 6 ) {
        if ( selectedPocket == 0 ) {
          selectedPocket = 3;
        }
        if ( selectedPocket == 1 ) {
          selectedPocket = 4;
        }
        if ( selectedPocket == 2 ) {
          selectedPocket = 5;
        }
      }
      if ( p_iGameState == 1 ) {
        aimAngle++;
        moveEastFlag = true;
        stateTime = currentTime();
      }
      if ( p_iGameState == 2 ) {
        if ( spinHorizontal == 0 ) {
          spinHorizontal = 1;
        } else if ( spinHorizontal == -1 ) {
          spinHorizontal = 0;
        } else if ( spinHorizontal == 1 ) {
          spinHorizontal = -1;
        }
        System.out.println( new StringBuffer().append( "lr rotation: " ).append( spinHorizontal ).toString() );
      }
    }
    // The left soft action leaves pause (state 9) for the menu, saving tournament progress first.
    // On the result screen (state 8) it does at once what drawGame does after 1500 ms.
    if ( keyInGroup( key, 5 ) && ( p_iGameState == 8 || p_iGameState == 9 ) ) {
      System.out.println( "SOFT1" );
      System.out.println( new StringBuffer().append( "game_Old_state =" ).append( p_iGamePrevState ).toString() );
      System.out.println( new StringBuffer().append( "game_state =" ).append( p_iGameState ).toString() );
      if ( p_iGameState == 9 ) {
        if ( tournament ) {
          saveTournament();
        }
        p_iNextScreen = 1;
        p_iGameState = -2;
        loadMenuImages();
      } else {
        // In a tournament, a win by player 0 below the last round saves the next round and starts
        // its game at cue-ball placement.
        if ( player0Won ) {
          if ( tournament ) {
            if ( tournamentLevel < scoreEntries.length - 1 ) {
              tournamentLevel++;
              saveTournament();
              initNewGame();
              p_iGameState = 5;
              cue.resetCamera( computerTurn );
              placementStartTime = System.currentTimeMillis();
              return;
            }
            // After the last level, the first press sets tournamentWon and deletes the save, and
            // the second press leaves to the menu.
            if ( tournamentWon ) {
              p_iNextScreen = 1;
              p_iGameState = -2;
              loadMenuImages();
              return;
            }
            tournamentWon = true;
            Util.deleteStore( "3DRB_TOURNAMENT" );
            return;
          }
          player0Won = false;
          p_iNextScreen = 1;
          p_iGameState = -2;
          loadMenuImages();
          return;
        }
        if ( player1Won ) {
          player0Won = false;
          p_iNextScreen = 1;
          p_iGameState = -2;
          loadMenuImages();
          return;
        }
        // A foul moves the shooter's counter 0, 1, 2 and back to 0 on the third; a clean shot
        // clears it.
        if ( Placement.foul ) {
          if ( currentPlayer == 0 ) {
            if ( player0Fouls < 2 ) {
              player0Fouls++;
            } else {
              player0Fouls = 0;
            }
          } else if ( player1Fouls < 2 ) {
            player1Fouls++;
          } else {
            player1Fouls = 0;
          }
        } else if ( currentPlayer == 0 ) {
          player0Fouls = 0;
        } else {
          player1Fouls = 0;
        }
        if ( Placement.cueBallPocketed ) {
          System.out.println( "place bitok 1" );
          placeCueBall();
        }
        // On a turn change the camera and aim reset and the other player shoots. Game types 7, 10
        // and 11 keep pocketed balls off the table; all other types respot them with placeBalls.
        if ( Placement.turnOver ) {
          cue.resetCamera( false );
          cue.referenceAngle = 0.0F;
          cue.setTargetAngle( 0.0F );
          currentPlayer = currentPlayer == 0 ? 1 : 0;
          System.out.println( "update place balls" );
          if ( gameType != 7 && gameType != 10 && gameType != 11 ) {
            placeBalls();
          }
        }
        if ( Placement.cueBallPocketed ) {
          placeCueBall();
          p_iGameState = 5;
          cue.resetCamera( computerTurn );
          placementStartTime = System.currentTimeMillis();
        } else {
          nextShot();
        }
      }
    }
    if ( keyInGroup( key, 4 ) ) {
      switch ( p_iGameState ) {
      case 1:
        moveNorthFlag = false;
        moveSouthFlag = false;
        moveWestFlag = false;
        moveEastFlag = false;
        // Charging always starts from the cue's rest position.
        cuePull = cueYLimit;
        // A non-zero controlLevel puts the spin step (state 2) before charging (state 3).
        if ( controlLevel > 0 ) {
          p_iGameState = 2;
          break;
        }
        p_iGameState = 3;
        if ( !fireKeyPressed && !key5Pressed ) {
          break;
        }
        fireKeyPressed = false;
        key5Pressed = false;
        cue.startShot( -1, 1000 );
        break;
      case 2:
        p_iGameState = 3;
        if ( !fireKeyPressed && !key5Pressed ) {
          break;
        }
        key5Pressed = false;
        fireKeyPressed = false;
        cue.startShot( -1, 1000 );
        break;
      case 5:
        nextShot();
        break;
      case 6:
        // Game type 11 aims straight after the pocket call. Every other type moves to ball choice
        // (state 7) with the lowest active ball 1 to 15 under the cursor, and stays in state 6
        // when no such ball is active.
        calledPocket = selectedPocket;
        if ( gameType == 11 ) {
          p_iGameState = 1;
          cue.setCameraMode( 0 );
          cue.startCameraTween( cue.currentTilt, 20.0F );
          break;
        }
        for ( int i = 1; i <= 15; i++ ) {
          if ( balls[i].active ) {
            activeBall = i;
            p_iGameState = 7;
            return;
          }
        }
        break;
      case 7:
        // In game type 7 the chosen ball trades position and number with the cue ball, so the ball
        // at index Placement.cueBallIndex is the one then struck from the chosen spot.
        if ( gameType != 7 ) {
          selectedBall = activeBall;
          p_iGameState = 1;
        } else {
          selectedBall = activeBall;
          long tmpX = balls[Placement.cueBallIndex].x;
          long tmpY = balls[Placement.cueBallIndex].y;
          int tmpNumber = balls[Placement.cueBallIndex].number;
          balls[Placement.cueBallIndex].x = balls[selectedBall].x;
          balls[Placement.cueBallIndex].y = balls[selectedBall].y;
          balls[Placement.cueBallIndex].number = instance.balls[selectedBall].number;
          balls[selectedBall].x = tmpX;
          balls[selectedBall].y = tmpY;
          balls[selectedBall].number = tmpNumber;
          p_iGameState = 1;
        }
        aimAngle = 0;
        cue.setTargetAngle( aimAngle );
        cue.referenceAngle = 0.0F;
        cue.setCameraMode( 0 );
        cue.startCameraTween( -65.0F, 20.0F );
        break;
      case 9:
        p_iGameState = p_iGamePrevState;
        break;
      default:
        break;
      }
    }
    // Pause toggle. It does nothing while a replay is paused, or on a result screen that announces
    // a winner. Pausing stores the state to return to and clears the aim-turn flags.
    if ( keyInGroup( key, 6 ) && !replayPaused ) {
      if ( p_iGameState == 8 && ( player0Won || player1Won ) ) {
        return;
      }
      if ( p_iGameState == 9 ) {
        p_iGameState = p_iGamePrevState;
        return;
      }
      if ( p_iGameState != 0 && p_iGameState != 9 ) {
        p_iGamePrevState = p_iGameState;
        p_iGameState = 9;
        moveSouthFlag = false;
        moveNorthFlag = false;
        moveEastFlag = false;
        moveWestFlag = false;
      }
      // Skipping a replay: the post-shot layout is put back from replayEnd and beforeActive, the
      // shot is judged, and the result screen starts its 1500 ms timer.
      if ( p_iGameState == 0 && replayMode ) {
        p_iGameState = 8;
        for ( int i = 0; i < 16; i++ ) {
          balls[i].active = beforeActive[i];
          balls[i].x = replayEndX[i];
          balls[i].y = replayEndY[i];
        }
        try {
          runGameTypeAction();
          if ( player0Won ) {
            SoundManager.play( 1 );
          }
          if ( player1Won ) {
            SoundManager.play( 2 );
          }
          resultStartTime = System.currentTimeMillis();
          restoreReplayState();
        } catch ( Exception e ) {
          e.printStackTrace();
        }
        replayPending = true;
        replayMode = false;
        sunkCount = 0;
        cue.anyBallSinking = false;
        cue.pocketedFlag[0] = false;
      }
      // Pause during playback is allowed only after the cue animation ends and outside replays.
      if ( p_iGameState == 0 && !cue.shotInProgress && !replayMode ) {
        p_iGamePrevState = p_iGameState;
        p_iGameState = 9;
        moveSouthFlag = false;
        moveNorthFlag = false;
        moveEastFlag = false;
        moveWestFlag = false;
      }
    }
    // The left soft action pauses and resumes a replay while no ball is sinking, but a pause is
    // undone until 1500 ms of playback have passed.
    if ( keyInGroup( key, 5 ) && replayMode && !cue.anyBallSinking ) {
      replayPaused = !replayPaused;
      if ( replayPaused && settleTime < 1500 ) {
        replayPaused = false;
      }
    }
    // Ball numbers can be toggled in any state except playback, the AI turn and the result screen.
    if ( key == KEY_NUM0 && p_iGameState != 0 && p_iGameState != 10 && p_iGameState != 8 ) {
      showBallNumbers = !showBallNumbers;
    }
    // Training only (game type 16) while aiming: primes keyframe 0 and the cue-ball velocity at a
    // fixed strength of shotDir * 128 / 10, copies positions into savedPositions and straight
    // back, and gives active balls pocket -1. No simulationPending is set here, so nothing is
    // simulated from this key.
    if ( key == KEY_STAR && gameType == 16 && p_iGameState == 1 ) {
      for ( int i = 0; i < 16; i++ ) {
        balls[i].keyframes[0].x = balls[i].x;
        balls[i].keyframes[0].y = balls[i].y;
        balls[i].keyframes[0].vx = 0L;
        balls[i].keyframes[0].vy = 0L;
        balls[i].keyframes[0].vx = 0L;
        balls[i].vy = 0L;
        balls[i].vx = 0L;
        balls[i].keyframes[0].time = 0L;
        balls[i].colliding = false;
      }
      balls[0].vx = ( int ) ( shotDirX << 7 ) / 10;
      balls[0].vy = ( int ) ( shotDirY << 7 ) / 10;
      balls[0].keyframes[0].x = balls[0].x;
      balls[0].keyframes[0].y = balls[0].y;
      balls[0].keyframes[0].vx = balls[0].vx;
      balls[0].keyframes[0].vy = balls[0].vy;
      aimLocked = true;
      for ( int i = 0; i < 16; i++ ) {
        savedPositions[i][0] = balls[i].x;
        savedPositions[i][1] = balls[i].y;
      }
      for ( int i = 0; i < 16; i++ ) {
        balls[i].x = savedPositions[i][0];
        balls[i].y = savedPositions[i][1];
        if ( balls[i].active ) {
          balls[i].pocket = -1;
        }
      }
      aimLocked = false;
    }
    handleKeyHeld( key );
    // -6 opens help for the current game type, but only while aiming and while player0Won, player1Won,
    // tournamentWon and showBonus are all false.
    if ( key == -6 && p_iGameState == 1 && gameType != 16 && !player0Won && !player1Won && !tournamentWon && !showBonus ) {
      helpFromGame = true;
      p_iNextScreen = 17;
      helpTopic = gameType;
    }
  }

  /**
   * Puts the cue ball back at x 6016 (47 << 7) and searches y for a free spot. Each test ball
   * within 1280 (10 << 7) on both axes blocks the spot. slotOffset runs -1 to -7, giving y 134 to
   * 164, then restarts and runs 1, 2 and on, giving y 124, 119 and lower.
   */
  private void placeCueBall()
  {
    slotFound = false;
    slotOffset = 0;
    int direction = 1;
    while ( !slotFound ) {
      for ( int i = 0; i <= balls.length - 1; i++ ) {
        if ( balls[i].active && Math.abs( balls[i].x - 6016L ) < 1280L
            && Math.abs( balls[i].y - ( 129 - 5 * slotOffset << 7 ) ) < 1280L ) {
          slotFree = false;
        }
      }
      if ( slotFree ) {
        balls[Placement.cueBallIndex].active = true;
        balls[Placement.cueBallIndex].pocket = -1;
        balls[Placement.cueBallIndex].x = 6016L;
        // The subtraction happens before the shift, so slotOffset -2 gives (129 + 10) << 7 =
        // 17792.
        balls[Placement.cueBallIndex].y = 129 - 5 * slotOffset << 7;
        lastPositions[Placement.cueBallIndex][0] = 6016L;
        lastPositions[Placement.cueBallIndex][1] = 129 - 5 * slotOffset << 7;
        slotFound = true;
        continue;
      }
      if ( slotOffset == -7 ) {
        slotOffset = 0;
        direction = -1;
      }
      slotOffset -= direction;
      slotFree = true;
    }
  }

  /**
   * Respots each ball i from 1 up whose BallSimulation.pocketState entry is not -1, on x = 6016. It starts
   * at y 43 and tries 38, 33 down to 8, then 48, 53 and on. Entry 0 is never used, and nothing
   * moves while placeEnabled is false.
   */
  public final void placeBalls()
  {
    slotOffset = 0;
    for ( int i = 1; i <= BallSimulation.pocketState.length - 1; i++ ) {
      slotFree = true;
      slotOffset = 0;
      slotFound = false;
      int direction = 1;
      if ( BallSimulation.pocketState[i] != -1 && placeEnabled ) {
        while ( !slotFound ) {
          for ( int s = 0; s <= balls.length - 1; s++ ) {
            if ( balls[s].active && Math.abs( balls[s].x - 6016L ) < 1280L
                && Math.abs( balls[s].y - ( 43 - 5 * slotOffset << 7 ) ) < 1280L ) {
              slotFree = false;
            }
          }
          if ( slotFree ) {
            balls[i].active = true;
            balls[i].pocket = -1;
            balls[i].x = 6016L;
            // As in placeCueBall, the shift applies to the whole difference: slotOffset 3 gives
            // (43 - 15) << 7 = 3584.
            balls[i].y = 43 - 5 * slotOffset << 7;
            slotFound = true;
            continue;
          }
          if ( slotOffset == 7 ) {
            slotOffset = 0;
            direction = -1;
          }
          slotOffset += direction;
          slotFree = true;
        }
        slotFound = false;
      }
    }
  }

  /**
   * Clears the hold flags of the released direction, for aiming and placement alike. Releasing
   * confirm or the left soft action while charging releases the shot.
   */
  private void handleKeyRelease( int key )
  {
    if ( keyInGroup( key, 4 ) || keyInGroup( key, 5 ) ) {
      showBallNumbers = false;
    }
    if ( keyInGroup( key, 1 ) ) {
      if ( p_iGameState == 1 ) {
        moveEastFlag = false;
      }
      if ( p_iGameState == 5 ) {
        moveEastHeld = false;
      }
    }
    if ( keyInGroup( key, 0 ) ) {
      if ( p_iGameState == 1 ) {
        moveWestFlag = false;
      }
      if ( p_iGameState == 5 ) {
        moveWestHeld = false;
      }
    }
    if ( keyInGroup( key, 2 ) ) {
      if ( p_iGameState == 1 ) {
        moveNorthFlag = false;
      }
      if ( p_iGameState == 5 ) {
        moveNorthHeld = false;
      }
    }
    if ( keyInGroup( key, 3 ) ) {
      if ( p_iGameState == 1 ) {
        moveSouthFlag = false;
      }
      if ( p_iGameState == 5 ) {
        moveSouthHeld = false;
      }
    }
    if ( ( keyInGroup( key, 5 ) || keyInGroup( key, 4 ) ) && p_iGameState == 3 ) {
      cue.cameraMoving = false;
      p_iGameState = 4;
      // Example: with cueYLimit 40, a full pull to 440 gives (400 * 3) / 2 = 600. A quick tap with
      // no pull gives 0, which is raised to the minimum of 20.
      shotPower = Math.max( 20, ( cuePull - cueYLimit ) * 3 / 2 );
      System.out.println( new StringBuffer().append( "speed =  " ).append( shotPower ).toString() );
      // Positions are saved before resetShot so updateLogic can put the balls back after
      // BallSimulation.simulate.
      for ( int i = 0; i < 16; i++ ) {
        savedPositions[i][0] = balls[i].x;
        savedPositions[i][1] = balls[i].y;
      }
      resetShot();
      simulationPending = true;
      strokeDone = false;
      cue.setCameraMode( 1 );
      cue.startCameraTween( -65.0F, 20.0F );
      // Integer division keeps only whole turns, so any aimAngle from 0 to 359 gives 0 here.
      int angle = aimAngle / 360 * 360;
      System.out.println( new StringBuffer().append( "ANG = " ).append( angle ).toString() );
      cue.setTargetAngle( angle );
    }
  }

  /**
   * Routes a press by screenState. The options screen is tested before the switch; the game screen
   * ignores keys while the cue animation runs, unless the result screen is shown.
   */
  public final void keyPressed( int key )
  {
    super.keyPressed( key );
    if ( screenState == SCREEN_OPTIONS ) {
      handleOptionsMenu( key );
      return;
    }
    switch ( screenState ) {
    // Quit prompt: the right soft key returns to the main menu, the left one saves settings and
    // ends the application.
    case -3:
      if ( key == -7 ) {
        p_iNextScreen = 1;
      }
      if ( key == -6 ) {
        saveSettings();
        M.quit = true;
        M.instance.destroyApp( true );
        return;
      }
      break;
    case 1:
      handleMainMenu( key );
      return;
    case 2:
      if ( cue.shotInProgress && p_iGameState != 8 ) {
        return;
      }
      // These flags are set before handleKeyPress so its confirm step can see which key triggered
      // it.
      if ( key == KEY_NUM3 ) {
        hudTogglePending = true;
      }
      if ( key == KEY_NUM5 ) {
        key5Pressed = true;
      }
      if ( key == -5 ) {
        fireKeyPressed = true;
      }
      handleKeyPress( key );
      return;
    case 6:
      handleHelpMenu( key );
      return;
    case 7:
      handleAboutScreen( key );
      return;
    case 8:
      handleNameEntry( key );
      return;
    case 9:
      handleControlMenu( key );
      return;
    case 10:
      handleMusicMenu( key );
      return;
    case 11:
      handleGameMenu( key );
      return;
    case 13:
      handleModeMenu( key );
      return;
    case 14:
      handleVsMenu( key );
      return;
    case 15:
      handleLevelMenu( key );
      return;
    case 16:
      handleCupMenu( key );
      return;
    case 17:
    case 19:
      handleHelpScreen( key );
      return;
    case 18:
      handleTableMenu( key );
      return;
    case 20:
      // Sound prompt shown after loading: the left soft key turns sound on, the right one off, and
      // both go to the main menu.
      if ( key == -6 ) {
        SoundManager.enabled = true;
        p_iNextScreen = 1;
      }
      if ( key == -7 ) {
        SoundManager.enabled = false;
        p_iNextScreen = 1;
      }
      break;
    case 111:
      handleReplayMenu( key );
      return;
    default:
      break;
    }
  }

  /**
   * Only the game and help screens care about releases; the help screen stops scrolling.
   */
  public final void keyReleased( int key )
  {
    super.keyReleased( key );
    switch ( screenState ) {
    case 1:
      return;
    case 2:
      handleKeyRelease( key );
      return;
    case 17:
    case 19:
      handleHelpRelease( key );
      break;
    default:
      break;
    }
  }

  /**
   * Held keys repeat only the camera and aim handling, not state changes.
   */
  public final void keyRepeated( int key )
  {
    super.keyRepeated( key );
    if ( screenState == 2 ) {
      handleKeyHeld( key );
    }
  }

  /**
   * The HUD panel shows only with hudShown on, and outside playback, placement and the choice
   * states.
   */
  private boolean hudVisible()
  {
    if ( hudShown && p_iGameState != 0 && p_iGameState != 5 && p_iGameState != 7 && p_iGameState != 6 ) {
      return true;
    }
    return false;
  }

  /**
   * The bottom bars differ between a paused and a running replay; the top hint blinks on gameTime
   * so it keeps blinking while the replay is paused.
   */
  private void drawReplayHint( Graphics g )
  {
    if ( replayPaused ) {
      drawBottomBars( g, 133, -1 );
    } else {
      drawBottomBars( g, 134, 133 );
    }
    g.setClip( 0, 0, 352, 416 );
    // blink the hint twice a second
    if ( gameTime % 1000L >= 500L ) {
      if ( replayPaused ) {
        drawTopBars( g, 134, -1 );
        return;
      }
      drawTopBars( g, 132, -1 );
    }
  }

  /**
   * Draws the HUD and the state overlay after the 3D scene, and also runs per-frame state work:
   * aim turning, the AI's placement delay and the result screen's auto-advance. Exceptions are
   * printed so a drawing error does not stop the game thread.
   */
  private void drawGame( Graphics g )
  {
    try {
      if ( replayMode ) {
        drawReplayHint( g );
        return;
      }
      if ( hudVisible() ) {
        drawHudPanel( g, false );
      }
      switch ( p_iGameState ) {
      case 0:
        drawBottomBars( g, -1, 130 );
        if ( p_b_idle ) {
          p_b_idle = false;
          if ( hudVisible() ) {
            drawHudPanel( g, false );
          }
        }
        // Records the positions drawn this frame and clears the marks during playback.
        for ( int i = 0; i < 16; i++ ) {
          lastPositions[i][0] = balls[i].x;
          lastPositions[i][1] = balls[i].y;
          ballMarked[i] = false;
        }
        return;
      case 1:
        if ( gameType != 16 ) {
          drawBottomBars( g, 135, 130 );
        } else {
          drawBottomBars( g, -1, 130 );
        }
        if ( moveEastFlag ) {
          // Turning speed: 1 degree per frame for the first second the key is held, then 8. Going
          // east 358 wraps to 0 and going west 1 wraps to 359.
          if ( currentTime() - stateTime <= 1000L ) {
            aimAngle++;
          } else {
            aimAngle += 8;
          }
          if ( aimAngle >= 359 ) {
            aimAngle = 0;
          }
        }
        if ( moveWestFlag ) {
          if ( currentTime() - stateTime <= 1000L ) {
            aimAngle--;
          } else {
            aimAngle -= 8;
          }
          if ( aimAngle <= 0 ) {
            aimAngle = 359;
          }
        }
        if ( !aimLocked ) {
          // The offsets 1570796 and 3141592 are a quarter and a half turn in the
          // millionths-of-a-radian units that Util.degToRad returns; the radius is 10 * aimRadius,
          // 140 or 210.
          shotDirY = -Util.scaledSin( Util.degToRad( aimAngle ) + 1570796L, 10 * aimRadius );
          shotDirX = Util.scaledSin( Util.degToRad( aimAngle ) + 3141592L, 10 * aimRadius );
        }
        return;
      case 5:
        // During placement the AI proceeds 500 ms after placementStartTime was armed.
        if ( System.currentTimeMillis() - placementStartTime > 500L ) {
          if ( currentPlayer == 1 && aiEnabled ) {
            nextShot();
          }
          placementStartTime = 0L;
        }
        drawBottomBars( g, -1, 130 );
        lastPositions[0][0] = balls[0].x;
        lastPositions[0][1] = balls[0].y;
        return;
      case 6:
        drawBottomBars( g, -1, 130 );
        drawMultilineText( g, 70 );
        return;
      case 7:
        drawBottomBars( g, -1, 130 );
        drawMultilineText( g, 71 );
        return;
      // Result overlay. It shows a win, a tournament win, a foul or a turn change; otherwise it
      // shows the shot result number for all types but 0, 10 and 11.
      case 8: {
        if ( tournamentWon || player0Won || player1Won ) {
          drawBottomBars( g, 84, -1 );
        }
        g.setFont( textFont );
        if ( showBonus ) {
          drawMessage( g, 110, -1, false, 12, 61 );
          g.setClip( 15, 96, 90, textFont.getHeight() + 4 );
        }
        if ( tournamentWon ) {
          g.setClip( 0, 0, 352, 416 );
          drawMessage( g, 72, 73, false, 12, 74 );
          g.setClip( 15, 96, 90, textFont.getHeight() * 2 + 4 );
          return;
        }
        if ( player0Won ) {
          g.setClip( 0, 0, 352, 416 );
          // The second line sits lower in tournaments: y 87 instead of 74.
          drawMessage( g, 67, 74, false, 12, 48 + ( tournament ? 39 : 26 ) );
          g.setClip( 15, 96, 90, textFont.getHeight() * 2 + 4 );
          if ( tournament ) {
            g.setClip( 15, 96 + 2 * textFont.getHeight(), 90, textFont.getHeight() + 4 );
            g.setColor( 16777215 );
            if ( tournamentLevel == 0 ) {
              drawTextAt( g, 1, 113, 122, 119, textData, textIndex, 0 );
              return;
            }
            if ( tournamentLevel == 1 ) {
              drawTextAt( g, 1, 114, 122, 119, textData, textIndex, 0 );
              return;
            }
            // Round size is 2 to the power (9 - tournamentLevel - 1). Example: level 5 gives 2^3 =
            // 8, drawn by drawTextWithNumber. Level 8 gives 1, shown as text 111, and levels 0 and
            // 1 have fixed texts.
            int roundSize = 1;
            for ( int i = 1; i <= scoreEntries.length - tournamentLevel - 1; i++ ) {
              roundSize *= 2;
            }
            if ( roundSize == 1 ) {
              drawTextAt( g, 1, 111, 122, 119, textData, textIndex, 0 );
              return;
            }
            drawTextWithNumber( g, 128, 112, roundSize, 176, 93 );
          }
          return;
        }
        if ( player1Won ) {
          g.setClip( 0, 0, 352, 416 );
          drawMessage( g, 68, 74, false, 12, 48 + ( tournament ? 39 : 26 ) );
          g.setClip( 15, 96, 90, textFont.getHeight() * 2 + 4 );
          if ( tournament ) {
            g.setClip( 15, 96 + 2 * textFont.getHeight(), 90, textFont.getHeight() + 4 );
            if ( tournamentLevel == 0 ) {
              drawTextAt( g, 1, 113, 122, 119, textData, textIndex, 0 );
              return;
            }
            if ( tournamentLevel == 1 ) {
              drawTextAt( g, 1, 114, 122, 119, textData, textIndex, 0 );
              return;
            }
            int roundSize = 1;
            for ( int i = 1; i <= scoreEntries.length - tournamentLevel - 1; i++ ) {
              roundSize *= 2;
            }
            if ( roundSize == 1 ) {
              drawTextAt( g, 1, 111, 122, 119, textData, textIndex, 0 );
              return;
            }
            drawTextWithNumber( g, 128, 112, roundSize, 176, 93 );
          }
          return;
        }
        int messageId;
        // Picks the line under the result number: text 78 for results 1 and 21, 79 for 2 to 4, 80
        // for every other value.
        if ( Placement.resultMessage != 1 && Placement.resultMessage != 21 ) {
          if ( Placement.resultMessage > 1 && Placement.resultMessage <= 4 ) {
            messageId = 79;
          } else {
            messageId = 80;
          }
        } else {
          messageId = 78;
        }
        if ( Placement.foul ) {
          g.setClip( 0, 0, 352, 416 );
          drawMessage( g, 75, -1, false, 12, 61 );
          g.setClip( 15, 96, 90, textFont.getHeight() + 4 );
        } else if ( Placement.turnOver ) {
          g.setClip( 0, 0, 352, 416 );
          drawMessage( g, 76, 77, false, 12, 74 );
          g.setClip( 15, 96, 90, textFont.getHeight() * 2 + 4 );
        } else if ( gameType != 10 && gameType != 11 && gameType != 0 ) {
          g.setClip( 0, 0, 352, 416 );
          drawMessage( g, Placement.resultMessage, messageId, true, 12, 61 );
          g.setClip( 15, 96, 90, textFont.getHeight() + 4 );
        }
        // The result screen advances by itself 1500 ms after resultStartTime, using the same steps as
        // the select key in handleKeyPress.
        if ( System.currentTimeMillis() - resultStartTime > 1500L ) {
          if ( Placement.foul ) {
            if ( currentPlayer == 0 ) {
              if ( player0Fouls < 2 ) {
                player0Fouls++;
              } else {
                player0Fouls = 0;
              }
            } else if ( player1Fouls < 2 ) {
              player1Fouls++;
            } else {
              player1Fouls = 0;
            }
          } else if ( currentPlayer == 0 ) {
            player0Fouls = 0;
          } else {
            player1Fouls = 0;
          }
          if ( Placement.cueBallPocketed ) {
            System.out.println( "place bitok 2" );
            placeCueBall();
          }
          if ( Placement.turnOver ) {
            cue.resetCamera( false );
            cue.referenceAngle = 0.0F;
            cue.setTargetAngle( 0.0F );
            currentPlayer = currentPlayer == 0 ? 1 : 0;
            if ( gameType != 7 && gameType != 10 && gameType != 11 ) {
              placeBalls();
            }
          }
          if ( Placement.cueBallPocketed ) {
            placeCueBall();
            p_iGameState = 5;
            cue.resetCamera( computerTurn );
            placementStartTime = System.currentTimeMillis();
          } else {
            nextShot();
          }
          // Setting Long.MIN_VALUE disarms the 1500 ms check above, because now minus MIN_VALUE
          // overflows to a negative value. It stays false until resultStartTime is set again.
          resultStartTime = Long.MIN_VALUE;
        }
        return;
      }
      case 9:
        drawMenuFrame( g, 81, 82, 83 );
        g.setClip( 0, 0, 352, 416 );
        g.setColor( 0 );
        return;
      case 10:
        if ( callPocketMode ) {
          return;
        }
        return;
      default:
        return;
      }
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the spin ball and the cue under it. The spin dot is red while spin is being set (state
   * 2). The cue image moves by a fifth of each change in cuePull, so a 40-pixel charge step moves
   * it 8 pixels, and it never goes above cueYLimit.
   */
  private void drawHud( Graphics g )
  {
    int width = gameGrTxtImage.getWidth();
    g.setClip( 0, 0, 352, 416 );
    g.setColor( 16777215 );
    g.drawImage( statusBarImage2, width, 1, 0 );
    int ballX = 176 - ball2Image.getWidth() / 2;
    int cueOffsetX = ball2Image.getWidth() / 2 - kiyImage.getWidth() / 2;
    g.drawImage( ball2Image, ballX, 3, 0 );
    if ( p_iGameState == 2 ) {
      g.setColor( 16711680 );
    } else {
      g.setColor( 0 );
    }
    g.fillRoundRect( ballX + ball2Image.getWidth() / 2 + spinHorizontal * 2 - 1 - 1, ball2Image.getHeight() / 2 + 2 * spinVertical + 1, 4, 4, 2, 2 );
    g.setClip( ballX + cueOffsetX, ball2Image.getHeight(), kiyImage.getWidth(), gameGrTxtImage.getHeight() / 2 - ball2Image.getHeight() - 1 );
    int delta = cuePull - lastCuePull;
    lastCuePull = cuePull;
    cueDrawY += delta / 5;
    g.drawImage( kiyImage, ballX + cueOffsetX, Math.max( cueYLimit, cueDrawY ), 0 );
  }

  /**
   * Shows the get-ready box once, then requests screen 2 and frees the menu images; the next
   * updateScene starts the game.
   */
  private void drawGetReady( Graphics g )
  {
    drawMessage( g, 115, -1, false, 52, 158 );
    p_iNextScreen = 2;
    releaseMenuImages();
  }

  /**
   * The first call draws the logo, starts the timer and loads the second logo for the loading
   * screen. After 3000 ms the loading screen (-2) is requested.
   */
  private void drawLogo( Graphics g )
  {
    if ( p_bSplashInit ) {
      g.setClip( 0, 0, getWidth(), getHeight() );
      g.drawImage( logoImage, 0, 0, 0 );
      p_bSplashInit = false;
      stateTime = System.currentTimeMillis();
      try {
        logoImage = Image.createImage( "/logo_Game.png" );
      } catch ( Exception e ) {
      }
      System.out.println( "LOAD1" );
      return;
    }
    if ( System.currentTimeMillis() - stateTime >= 3000L ) {
      p_iNextScreen = -2;
      p_bSplashInit = true;
    }
  }

  /**
   * Snapshot taken when a shot's first playback begins: start positions and active flags for
   * replays, replay camera yaw 0 and pitch -35, and the aim angle to restore afterwards.
   */
  private void saveReplayState() {
    System.out.println( "BEFORE REPLAY" );
    sunkCount = 0;
    for ( int i = 0; i < 16; i++ ) {
      replayStartX[i] = ( int ) balls[i].x;
      replayStartY[i] = ( int ) balls[i].y;
      replayStartActive[i] = beforeActive[i] = balls[i].active;
    }
    replayPending = false;
    replayCount = 0;
    cue.replayYaw = 0.0F;
    cue.replayPitch = -35.0F;
    savedAimAngle = aimAngle;
  }

  /**
   * Records the post-shot layout and restores the pre-shot aim. Example: a saved angle of 725
   * becomes 5.
   */
  private void restoreReplayState()
  {
    System.out.println( "AFTER REPLAY" );
    for ( int i = 0; i < 16; i++ ) {
      replayEndX[i] = ( int ) balls[i].x;
      replayEndY[i] = ( int ) balls[i].y;
      replayEndActive[i] = balls[i].active;
    }
    aimAngle = savedAimAngle < 360 ? savedAimAngle : savedAimAngle % 360;
    lastPocket = -1;
    replaySpeed = 1;
    cue.setTargetAngle( aimAngle );
  }

  /**
   * Rewinds to the pre-shot layout for a replay; the cue ball is forced active in case it was
   * pocketed.
   */
  private void restoreBalls()
  {
    for ( int i = 0; i < 16; i++ ) {
      balls[i].x = replayStartX[i];
      balls[i].y = replayStartY[i];
      balls[i].active = replayStartActive[i];
    }
    balls[0].active = true;
  }

  /**
   * One loading step per paint, in order: 1 text, 2 the four fonts, 3 sprite layout, 4 sprite
   * sheets, 5 images and 3D scene, 6 default names, 9 saved settings. Other steps do nothing.
   * Fonts and names need the text from step 1, and step 9 runs after 6 so saved names win over
   * defaults; failures are swallowed.
   */
  private void runLoadStep( int step ) {
    try {
      loadCount++;
      switch ( step ) {
      case 1:
        loadText();
        break;
      case 2:
        for ( int i = 0; i < 4; i++ ) {
          loadFont( i );
        }
        break;
      case 3:
        loadSpriteData();
        break;
      case 4:
        loadSpriteImages();
        break;
      case 5:
        loadAllResources();
        break;
      case 6:
        for ( int i = 0; i < nameSlots; i++ ) {
          highScoreNameLens[i] = copyText( i > 9 ? 127 : 101 + i, highScoreNameBytes[i] );
        }
        nameLength = copyText( 67, nameBytes );
        playerNameLength = copyText( 68, playerNameBytes );
        break;
      case 9:
        loadSettings();
        break;
      default:
        break;
      }
    } catch ( Exception e ) {
    }
  }

  /**
   * Each paint advances loadStep and runs that step. Bar width is 290 * (loadStep - loadStart) /
   * (9 - loadStart), so with loadStart 0 step 3 draws 96 pixels. Past step 9 it goes to the sound
   * prompt (20) if sound is on, otherwise to the main menu, and frees the logo.
   */
  private void drawIntro( Graphics g ) {
    try {
      drawCount++;
      g.setClip( 0, 0, getWidth(), getHeight() );
      g.drawImage( logoImage, 0, 0, 0 );
      if ( ++loadStep > 9 ) {
        System.out.println( new StringBuffer().append( "Snd._bEnabled = " ).append( SoundManager.enabled ).toString() );
        if ( SoundManager.enabled ) {
          p_iNextScreen = 20;
        } else {
          p_iNextScreen = 1;
        }
        logoImage = null;
        System.gc();
      } else {
        g.setColor( 16777215 );
        g.fillRect( 31, 396, 290 * ( loadStep - loadStart ) / ( 9 - loadStart ), 26 );
        runLoadStep( loadStep );
      }
    } catch ( Exception e ) {
      lastException = e;
      g.setColor( 16711680 );
      g.drawString( new StringBuffer().append( "exc  " ).append( lastException ).toString(), 0, 0, 0 );
    }
  }

  /**
   * Game clock in milliseconds; it stops while paused, so key-hold timers stop with it.
   */
  private static long currentTime() {
    return elapsedTime;
  }

  /**
   * Playback clock: 8 ticks per game millisecond times replaySpeed, so 250 ms at speed 1 is 2000
   * ticks.
   */
  private static long currentTicks() {
    return elapsedTime * 8L * replaySpeed;
  }

  /**
   * Moves every active ball to its position at tick stateTime; past the simulated length nothing
   * moves.
   */
  private void updateBalls() {
    if ( instance.stateTime <= BallSimulation.elapsedTime ) {
      for ( int i = 0; i < 16; i++ ) {
        if ( balls[i].active ) {
          balls[i].advance( instance.stateTime, i );
        }
      }
    }
  }

  /**
   * Drops the 3D scene, images, back buffer and sound before the exit screens; the back buffer is
   * null afterwards, so screens that draw through it must not be shown again.
   */
  public final void releaseResources()
  {
    try {
      cue.release();
      releaseMenuImages();
      gameGrTxtImage = null;
      zeroImage = null;
      symbolsSheet = null;
      instance.kiyImage = null;
      ball2Image = null;
      backBuffer = null;
      backGraphics = null;
      SoundManager.release();
      System.gc();
      System.out.println( "RESOURCES ARE UNLOADED" );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Runs once per loop on screen 2. It advances the clocks, starts playback when the stroke and
   * the simulation are both done, plays shots back, ends them with pocketing, a replay or the
   * result, and runs a pending simulation.
   */
  private void updateLogic()
  {
    frameTicks = currentTicks();
    long now = System.currentTimeMillis();
    // Frame time is clamped to 0 to 250 ms, so a 2-second stall advances the clocks by only 250 ms
    // and a clock stepping back adds nothing.
    int delta = Math.min( 250, ( int ) ( now - lastFrameTime ) );
    if ( delta < 0 ) {
      delta = 0;
    }
    gameTime += delta;
    lastFrameTime = now;
    if ( !replayPaused && p_iGameState != 9 ) {
      elapsedTime += delta;
    }
    cue.checkAnyBallSinking();
    // Playback starts only once the cue animation, the camera move and replay pause are all over
    // and the simulation step has set playbackReady. The state -1 branch covers the AI shot started
    // from state 10.
    if ( !cue.shotInProgress && !replayPaused && !cue.cameraMoving && ( playbackReady && strokeDone || playbackReady && p_iGameState == -1 ) ) {
      aimLocked = false;
      playbackReady = false;
      p_b_idle = true;
      p_iGameState = 0;
      sunkCount = 0;
      // Only a shot's first playback plays the sound and takes the replay snapshot; replays start
      // with replayPending false.
      if ( replayPending ) {
        SoundManager.play( 3 );
        if ( replayEnabled ) {
          saveReplayState();
        } else {
          savedAimAngle = aimAngle;
        }
      }
      stateTime = 0L;
      // Playback ticks count from here.
      simStartTicks = currentTicks();
    }
    if ( p_iGameState == 0 || p_iGameState == 11 ) {
      settleTime += delta;
      // Once stateTime reaches BallSimulation.elapsedTime, playback is over. Pocketed balls leave the table,
      // then either the result screen (state 8) or a replay (state 11) follows.
      if ( stateTime >= BallSimulation.elapsedTime ) {
        settleTime = 0;
        for ( int i = 0; i < 16; i++ ) {
          if ( balls[i].pocket != -1 ) {
            sunkCount++;
            if ( balls[i].active ) {
              cue.startBallSink( balls[i].pocket, i );
            }
            balls[i].active = false;
            // Up to nine sunk balls mark a sink animation as running, which holds back the replay;
            // the tenth clears the mark and restarts the count.
            if ( sunkCount < 10 ) {
              cue.anyBallSinking = true;
            } else {
              cue.anyBallSinking = false;
              sunkCount = 0;
            }
            balls[i].active = false;
            beforeActive[i] = false;
          }
        }
        if ( lastPocket == -1 ) {
          replayPending = true;
        } else if ( replayEnabled && !replayPaused && !cue.anyBallSinking ) {
          replayPending = false;
          lastReplayCamera = replayCamera;
          // The random camera is moved up by 2 when below 2, and moved on by one when it repeats
          // the previous replay's camera.
          replayCamera = Util.random( 6 );
          if ( replayCamera < 2 ) {
            replayCamera += 2;
          }
          if ( replayCamera == lastReplayCamera ) {
            replayCamera++;
          }
          // The first replay of a shot uses lastPocket + 2 rather than the random camera.
          int camera = replayCount > 0 ? replayCamera : lastPocket + 2;
          cue.setCameraMode( camera );
          instance.sunkCount = 0;
        }
        if ( replayMode && replayCount >= maxReplays ) {
          replayPending = true;
          replayMode = false;
        }
        if ( replayPending ) {
          p_iGameState = 8;
          // Without a replay the pre-shot aim is restored here; with replays restoreReplayState
          // does it.
          if ( trainingMode || !replayEnabled ) {
            aimAngle = savedAimAngle < 360 ? savedAimAngle : savedAimAngle % 360;
            cue.setTargetAngle( aimAngle );
          }
          cue.anyBallSinking = false;
          for ( int i = 0; i < 16; i++ ) {
            cue.pocketedFlag[i] = false;
          }
        } else if ( replayEnabled && !cue.anyBallSinking ) {
          // Starts a replay: the end layout is recorded and the table rewound. playbackReady and
          // strokeDone are set so the start-of-playback check above runs again on the next pass,
          // in replay mode.
          p_iGameState = 11;
          playbackReady = true;
          strokeDone = true;
          for ( int i = 0; i < 16; i++ ) {
            replayEndX[i] = ( int ) balls[i].x;
            replayEndY[i] = ( int ) balls[i].y;
          }
          restoreBalls();
          replayMode = true;
          replayCount++;
          instance.aimAngle = 0;
          cue.cameraTilt = -20.0F;
        }
        if ( replayPending ) {
          try {
            runGameTypeAction();
            if ( player0Won ) {
              SoundManager.play( 1 );
            }
            if ( player1Won ) {
              SoundManager.play( 2 );
            }
          } catch ( Exception e ) {
          }
        }
        // Starts the result screen's 1500 ms auto-advance.
        resultStartTime = System.currentTimeMillis();
      } else {
        // Playback continues: ticks since playback began.
        stateTime = currentTicks() - simStartTicks;
        updateBalls();
      }
      Thread.yield();
    }
    if ( simulationPending ) {
      // BallSimulation.simulate works on balls from their keyframes. The loop below then puts x and y back
      // to savedPositions, so playback in state 0 starts from the pre-shot layout.
      simulationPending = false;
      simDuration = System.currentTimeMillis();
      aimLocked = true;
      BallSimulation.simulate( balls );
      for ( int i = 0; i < 16; i++ ) {
        balls[i].x = savedPositions[i][0];
        balls[i].y = savedPositions[i][1];
      }
      simDuration = System.currentTimeMillis() - simDuration;
      playbackReady = true;
    }
  }

  /**
   * Each paint handles, in order: the exit countdown, the startup steps while introFrame is 0 to
   * 3, then the pending screen change and the drawing for screenState. Game screen 2 renders the
   * 3D scene first and then the overlays.
   */
  public final void paint( Graphics g ) {
    if ( introCount == 200 ) {
      M.instance.destroyApp( true );
      return;
    }
    if ( exiting ) {
      // Exit frames are counted here; the 200th paint ends the application.
      introCount++;
      g.setClip( 0, 0, 352, 416 );
      g.setFont( smallFont );
      g.setColor( 16777215 );
      g.drawString( "\u041f\u041e\u0414\u041e\u0416\u0414\u0418\u0422\u0415...",
          176 - smallFont.stringWidth( "\u041f\u041e\u0414\u041e\u0416\u0414\u0418\u0422\u0415..." ) / 2, 208, 0 );
      System.gc();
      return;
    }
    if ( introFrame == 0 ) {
      System.gc();
      g.setClip( 0, 0, 352, 416 );
      g.setColor( 16777215 );
      g.fillRect( 0, 0, 352, 416 );
      g.setFont( smallFont );
      g.setColor( 0 );
      // Lines are 15 pixels apart and centred on the screen: with five lines they start at (416 -
      // 75) / 2 = 170.
      int baseY = ( 416 - 15 * helpLines.length ) / 2;
      for ( int i = 0; i < helpLines.length; i++ ) {
        g.drawString( helpLines[i], 176 - smallFont.stringWidth( helpLines[i] ) / 2, baseY + 15 * i, 0 );
      }
      introFrame++;
      return;
    }
    if ( introFrame == 1 ) {
      g.setClip( 0, 0, 352, 416 );
      g.setFont( smallFont );
      g.setColor( 0 );
      int baseY = ( 416 - 15 * helpLines.length ) / 2;
      for ( int i = 0; i < helpLines.length; i++ ) {
        g.drawString( helpLines[i], 176 - smallFont.stringWidth( helpLines[i] ) / 2, baseY + 15 * i, 0 );
      }
      introFrame++;
      return;
    }
    if ( introFrame == 2 ) {
      // Waits 3000 ms from the first such frame before probing memory.
      introProgress += 25;
      if ( splashStart == 0L ) {
        splashStart = System.currentTimeMillis();
      }
      if ( System.currentTimeMillis() - splashStart > 3000L ) {
        introFrame++;
        splashImage = null;
        // probe for enough free memory
        try {
          splashImage = Image.createImage( 850, 850 );
          return;
        } catch ( Exception e ) {
          return;
        }
      }
      return;
    }
    if ( introFrame == 3 ) {
      // If the 850 by 850 probe image could not be created, the application quits; otherwise it
      // frees it and shows the logo screen (0).
      hasLogo = splashImage != null;
      if ( !hasLogo ) {
        M.quit = true;
        M.instance.destroyApp( true );
        return;
      }
      splashImage = null;
      System.gc();
      introFrame++;
      try {
        logoImage = Image.createImage( "/logo.png" );
      } catch ( Exception e ) {
        e.printStackTrace();
      }
      screenState = 0;
      return;
    }
    try {
      // True on the AI's turn or during its shot; it is passed to cue.resetCamera when play resumes.
      computerTurn = aiEnabled && currentPlayer == 1 || p_iGameState == 10;
      cue.canvasGraphics = g;
      if ( !skipSceneUpdate ) {
        updateScene();
      } else {
        skipSceneUpdate = false;
      }
      if ( screenState == SCREEN_OPTIONS ) {
        drawMenuPanel( g, 90, 84, 85, optionsMenuOpts, optionsMenuIdx, 0 );
        return;
      }
      switch ( screenState ) {
      case -3:
      case 20:
        g.setClip( 0, 0, 352, 416 );
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage( backBuffer, 0, 0, 20 );
        break;
      case -2:
        drawIntro( g );
        break;
      case 0:
        drawLogo( g );
        break;
      case 1:
        drawMenuPanel( g, 89, 84, -1, tournamentAvailable ? menuOptionsA : menuOptionsB, mainMenuIdx, 0 );
        break;
      case 2:
        updateCueAim();
        cue.render();
        drawGame( g );
        switch ( p_iGameState ) {
        case 5:
          drawMultilineText( g, 69 );
          return;
        case 6:
          drawMultilineText( g, 70 );
          return;
        case 7:
          drawMultilineText( g, 71 );
          return;
        default:
          return;
        }
      case 6:
        drawMenuPanel( g, 93, 84, 85, helpOpts, helpMenuIdx, 0 );
        break;
      case 7:
        drawAboutScreen( g );
        break;
      case 8:
        drawNameEntry( g );
        break;
      case 9:
        drawMenuPanel( g, 91, 84, 85, controlOpts, controlMenuIdx, 0 );
        break;
      case 10:
        drawMenuPanel( g, 92, 84, 85, musicOpts, musicMenuIdx, 1 );
        break;
      case 11:
        drawMenuPanel( g, 88, 84, 85, typeOpts, typeMenuIdx, 0 );
        break;
      case 13:
        drawMenuPanel( g, 95, 84, 85, modeOpts, modeMenuIdx, 1 );
        break;
      case 14:
        drawMenuPanel( g, 94, 84, 85, vsOpts, vsMenuIdx, 1 );
        break;
      case 15:
        drawMenuPanel( g, 96, 84, 85, levelOpts, levelMenuIdx, 0 );
        break;
      case 16:
        drawMenuPanel( g, 97, 84, 85, cupOpts, cupMenuIdx, 0 );
        break;
      case 17:
        // The help text is drawn into the back buffer once; screen 19 then scrolls it.
        // p_helpLastLine is the top line of the last page, so 30 lines give 18.
        drawHelpText( backGraphics );
        p_helpOffset = 0;
        p_helpScrolling = false;
        p_helpLastLine = Math.max( 0, p_helpLineCount - 12 );
        p_iNextScreen = 19;
        break;
      case 18:
        drawMenuPanel( g, 121, 84, 85, tableOpts, tableMenuIdx, 0 );
        break;
      case 19:
        drawHelpPage( g );
        break;
      case 100:
        drawGetReady( g );
        break;
      case 111:
        drawMenuPanel( g, 132, 84, 85, replayOpts, replayMenuIdx, 1 );
        break;
      default:
        break;
      }
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Group g covers keyMap entries 3g to 3g + 2; example: group 2 tests entries 6, 7 and 8.
   */
  private static boolean keyInGroup( int code, int group ) {
    int base = group * 3;
    if ( keyMap[base] == code ) {
      return true;
    }
    if ( keyMap[base + 1] != code && keyMap[base + 2] != code ) {
      return false;
    }
    return true;
  }

  /**
   * Alignment 2 right-aligns the title at x 349.
   */
  private static void drawTopBar( Graphics g, int textId ) {
    if ( textId > 0 ) {
      drawTextAt( g, 0, textId, 349, 6, textData, textIndex, 2 );
    }
  }

  /**
   * A 9 by 9 grid of frame 11 at 55-pixel spacing covers 495 pixels both ways, more than the
   * screen; the clip limits it to the region being refreshed.
   */
  private static void drawTiledBackground( Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH )
  {
    for ( int row = 0; row < 9; row++ ) {
      for ( int col = 0; col < 9; col++ ) {
        drawSpriteClipped( g, 11, x + col * 55, y + row * 55, clipX, clipY, clipW, clipH );
      }
    }
  }

  /**
   * Common menu frame: tiled background, top and bottom bars, corner sprites. Variant 0 adds a
   * panel for option lists. Variant 1 adds two rows of board tiles at y 189 and 222 with the
   * highlight frame on the row of selected (drawn at y 187 or 221). Other variants draw only the
   * common frame.
   */
  private void drawFrame( Graphics g, int variant, int selected )
  {
    drawTiledBackground( g, 0, 0, 0, 0, 352, 416 );
    g.setClip( 0, 0, 352, 416 );
    g.setColor( 4077131 );
    g.fillRect( 0, 0, 352, 26 );
    g.fillRect( 0, 390, 352, 26 );
    g.setColor( 8023695 );
    g.drawRect( 0, 0, 351, 26 );
    g.drawRect( 0, 390, 351, 25 );
    g.drawRegion( menuBar, 0, 0, 150, 7, 0, 0, 25, 0 );
    g.drawRegion( menuFooter, 0, 0, 66, 8, 0, 0, 390 - menuFooter.getHeight() + 3, 0 );
    g.drawRegion( menuFooter, 110, 0, 66, 8, 0, 296, 390 - menuFooter.getHeight() + 3, 0 );
    drawSprite( g, 32, 0, 0, 0, 0, 352, 416 );
    drawSprite( g, 34, 0, 416, 0, 0, 352, 416 );
    drawSprite( g, 33, 352, 0, 0, 0, 352, 416 );
    drawSprite( g, 35, 352, 416, 0, 0, 352, 416 );
    g.setClip( 0, 0, 352, 416 );
    if ( variant == 0 ) {
      int menuTop = menuBg.getHeight() + 3 - 1;
      int h = 416 - menuBg.getHeight() - 26 - menuFooter.getHeight() - 9;
      g.setColor( 4077131 );
      g.fillRect( 4, menuTop, 344, h );
      g.setColor( 8023695 );
      g.drawRect( 4, menuTop, 342, h - 2 );
      g.setColor( 0 );
      g.drawRect( 3, menuTop - 1, 344, h );
      drawSprite( g, 28, 4, menuTop, 0, 0, 352, 416 );
      drawSprite( g, 30, 4, menuTop + h, 0, 0, 352, 416 );
      drawSprite( g, 27, 348, menuTop, 0, 0, 352, 416 );
      drawSprite( g, 29, 348, menuTop + h, 0, 0, 352, 416 );
    }
    if ( variant == 1 ) {
      int boardX = menuBoardFrame.getWidth() - menuBoardTile.getWidth();
      int rightX = 352 - ( menuBoardFrame.getWidth() + boardX + 10 );
      int middleX = 352 - ( menuBoardFrame.getWidth() / 2 + boardX + 10 );
      g.drawImage( menuBoardTile, middleX, 222, 0 );
      g.drawImage( menuBoardTile, rightX, 222, 0 );
      g.drawImage( menuBoardTile, boardX, 222, 0 );
      g.drawImage( menuBoardTile, 12, 222, 0 );
      g.drawImage( menuBoardTile, middleX, 189, 0 );
      g.drawImage( menuBoardTile, rightX, 189, 0 );
      g.drawImage( menuBoardTile, boardX, 189, 0 );
      g.drawImage( menuBoardTile, 12, 189, 0 );
      int frameY = selected == 0 ? 184 : 218;
      frameY += 5;
      g.drawImage( menuBoardFrame, 0, frameY - 2, 0 );
      int regionW = menuBoardFrame.getWidth() - 16;
      int regionH = menuBoardFrame.getHeight();
      g.drawRegion( menuBoardFrame, 16, 0, regionW, regionH, 0, 176, frameY - 2, 0 );
      g.drawRegion( menuBoardFrame, 16, 0, regionW, regionH, 0, 336, frameY - 2, 0 );
    }
  }

  /**
   * Non-positive ids draw nothing. Alignment 8 is left and bottom, 10 is right and bottom, both
   * with baseline y 413.
   */
  private static void drawBottomBars( Graphics g, int leftText, int rightText ) {
    if ( leftText > 0 ) {
      drawTextAt( g, 0, leftText, 3, 413, textData, textIndex, 8 );
    }
    if ( rightText > 0 ) {
      drawTextAt( g, 0, rightText, 349, 413, textData, textIndex, 10 );
    }
  }

  private static void drawTopBars( Graphics g, int leftText, int rightText ) {
    if ( leftText > 0 ) {
      drawTextAt( g, 0, leftText, 3, 14, textData, textIndex, 8 );
    }
    if ( rightText > 0 ) {
      drawTextAt( g, 0, rightText, 349, 9, textData, textIndex, 10 );
    }
  }

  /**
   * Lists other than two items show the selection centred at y 215, with up to five neighbours
   * each way every 31 pixels, wrapping. Rows is min((len + 1) / 2, 6): 5 items give 3 rows and all
   * five show; 6 items give 3 rows and only five show. Two-item lists keep fixed rows at y 200 and
   * 233.
   */
  private static void drawOptionWheel( Graphics g, short[] options, int selected )
  {
    int sel = selected;
    int len = options.length;
    int rows = Math.min( ( len + 1 ) / 2, 6 );
    if ( len != 2 ) {
      g.setColor( 11181488 );
      Util.setClip( g, screenRect );
      g.fillRect( 6, 200, 340, 31 );
      drawSprite( g, 23, 6, 200, 0, 0, 352, 416 );
      drawSprite( g, 24, 6, 231, 0, 0, 352, 416 );
      drawSprite( g, 26, 346, 200, 0, 0, 352, 416 );
      drawSprite( g, 25, 346, 231, 0, 0, 352, 416 );
      drawTextAt( g, 2, options[sel], 176, 215, textData, textIndex, 5 );
      for ( int j = 1; j < rows; j++ ) {
        drawTextAt( g, 2, options[Util.wrap( sel - j, len )], 176, 215 - 31 * j, textData, textIndex, 5 );
        drawTextAt( g, 2, options[Util.wrap( sel + j, len )], 176, 215 + 31 * j, textData, textIndex, 5 );
      }
    } else {
      if ( sel == 0 ) {
        drawTextAt( g, 2, options[sel], 176, 200, textData, textIndex, 5 );
        drawTextAt( g, 2, options[sel + 1], 176, 233, textData, textIndex, 5 );
        return;
      }
      if ( sel == 1 ) {
        drawTextAt( g, 2, options[sel], 176, 233, textData, textIndex, 5 );
        drawTextAt( g, 2, options[sel - 1], 176, 200, textData, textIndex, 5 );
      }
    }
  }

  /**
   * Applies a pending screen change: prepares what the new screen needs, such as index values,
   * images, help text or the game itself, then makes it current. A pending exit instead starts the
   * exit countdown and frees resources.
   */
  private void updateScene()
  {
    if ( p_iNextScreen == SCREEN_EXIT ) {
      exiting = true;
      releaseResources();
      return;
    }
    switch ( p_iNextScreen ) {
    case -3:
      drawFrame( backGraphics, 0, 0 );
      drawTopBar( backGraphics, 130 );
      drawMenuFrame( backGraphics, 81, 82, 83 );
      break;
    case -1:
      return;
    case 1:
      // The menu music starts only the first time the main menu is reached.
      if ( p_bMenuIdle ) {
        SoundManager.play( 0 );
        p_bMenuIdle = false;
      }
      tournamentAvailable = Util.storeExists( "3DRB_TOURNAMENT" );
      break;
    case 2:
      try {
        System.gc();
        // Cue geometry comes from the HUD images, so loading step 5 must have run. The game starts
        // with cue-ball placement (state 5).
        cueYLimit = ball2Image.getHeight() + 3;
        cueDrawY = cueYLimit;
        cueX = 235 - kiyImage.getWidth() / 2;
        cuePull = cueYLimit;
        initNewGame();
        p_iGameState = 5;
        placementStartTime = System.currentTimeMillis();
        break;
      } catch ( Exception e ) {
        e.printStackTrace();
        break;
      }
    case 8:
      // Name entry edits a copy of the stored name.
      editLength = nameLength;
      System.arraycopy( nameBytes, 0, editBuffer, 0, nameLength );
      break;
    case 9:
      controlMenuIdx = controlLevel;
      break;
    case 10:
      musicMenuIdx = SoundManager.enabled ? 0 : 1;
      // falls through
    case 111:
      replayMenuIdx = replayEnabled ? 0 : 1;
      break;
    case 17:
      if ( helpFromGame ) {
        try {
          System.gc();
          if ( logoImage == null || menuFooter == null ) {
            Image.createImage( "/strelka_menu.png" );
            Image.createImage( "/menu_arrows.png" );
            menuBg = Image.createImage( "/menu0.png" );
            Image.createImage( "/menu1.png" );
            menuBar = Image.createImage( "/menu2.png" );
            menuFooter = Image.createImage( "/menu3.png" );
            menuBoardTile = Image.createImage( "/menu_board_1.png" );
            menuBoardFrame = Image.createImage( "/menu_board_2.png" );
          }
        } catch ( IOException e ) {
          e.printStackTrace();
        }
      }
      // Help text is re-wrapped for each topic; coming from a game, the menu images that were
      // freed for play are loaded again first.
      wrapHelpText( helpTopicTexts[helpTopic] );
      System.gc();
      break;
    case 18:
      tableMenuIdx = tableStyle;
      break;
    case 19:
      System.out.println( "SCENE_HELP_UPDATE" );
      break;
    case 20:
      drawFrame( backGraphics, 0, 0 );
      drawTopBar( backGraphics, 92 );
      drawMenuFrame( backGraphics, 129, 82, 83 );
      break;
    default:
      break;
    }
    screenState = p_iNextScreen;
    p_iNextScreen = -1;
    fullRedraw = true;
  }

  /**
   * Replaces balls 1 to 15 with a fixed rack and colours their meshes. Rack rows lie at y 6144,
   * 4864, 3584, 2304 and 1024, 1280 apart, with balls in a row also 1280 apart. Preset 15 also
   * replaces the cue ball; 14 leaves balls 0 and 1; 9 takes balls 10 to 15 off the table and 6
   * takes 7 to 15 off, with pocket 0.
   */
  public final void setupBalls( int preset, boolean poolColors )
  {
    if ( preset == 15 ) {
      System.out.println( "HERE 15 !" );
      balls[0] = new Ball( 6016L, 16512L, 0L, 0L, poolColors ? 8 : 7 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[0], 0, BALL_COLORS[0][poolColors ? 0 : 1] );
      balls[1] = new Ball( 6016L, 6144, 0L, 0L, poolColors ? 3 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[1], 0, BALL_COLORS[0][poolColors ? 5 : 0] );
      balls[2] = new Ball( 3456L, 1024, 0L, 0L, poolColors ? 1 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[2], 0, BALL_COLORS[0][poolColors ? 7 : 0] );
      balls[3] = new Ball( 8576L, 1024, 0L, 0L, poolColors ? 2 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[3], 0, BALL_COLORS[0][poolColors ? 6 : 0] );
      balls[4] = new Ball( 4736L, 1024, 0L, 0L, poolColors ? 0 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[4], 0, BALL_COLORS[0][poolColors ? 8 : 0] );
      balls[5] = new Ball( 5376L, 4864, 0L, 0L, poolColors ? 4 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[5], 0, BALL_COLORS[0][poolColors ? 4 : 0] );
      balls[6] = new Ball( 6656L, 4864, 0L, 0L, poolColors ? 5 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[6], 0, BALL_COLORS[0][poolColors ? 3 : 0] );
      balls[7] = new Ball( 4736L, 3584, 0L, 0L, poolColors ? 6 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[7], 0, BALL_COLORS[0][poolColors ? 2 : 0] );
      balls[8] = new Ball( 7296L, 3584, 0L, 0L, poolColors ? 7 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[8], 0, BALL_COLORS[0][poolColors ? 1 : 0] );
      balls[9] = new Ball( 4096L, 2304, 0L, 0L, poolColors ? 1 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[9], 1, BALL_COLORS[0][poolColors ? 7 : 0] );
      balls[10] = new Ball( 7936L, 2304, 0L, 0L, poolColors ? 2 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[10], 1, BALL_COLORS[0][poolColors ? 6 : 0] );
      balls[11] = new Ball( 7296L, 1024, 0L, 0L, poolColors ? 3 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[11], 1, BALL_COLORS[0][poolColors ? 5 : 0] );
      balls[12] = new Ball( 6016L, 1024, 0L, 0L, poolColors ? 4 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[12], 1, BALL_COLORS[0][poolColors ? 4 : 0] );
      balls[13] = new Ball( 6656L, 2304, 0L, 0L, poolColors ? 5 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[13], 1, BALL_COLORS[0][poolColors ? 3 : 0] );
      balls[14] = new Ball( 5376L, 2304, 0L, 0L, poolColors ? 6 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[14], 1, BALL_COLORS[0][poolColors ? 2 : 0] );
      balls[15] = new Ball( 6016L, 3584, 0L, 0L, poolColors ? 0 : 8 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[15], 1, BALL_COLORS[0][poolColors ? 8 : 0] );
      for ( int i = 0; i < 16; i++ ) {
        lastPositions[i][0] = balls[i].x;
        lastPositions[i][1] = balls[i].y;
      }
      // Balls 9 to 15 are striped in every game type outside 3 to 7.
      if ( gameType < 3 || gameType > 7 ) {
        balls[9].striped = true;
        balls[10].striped = true;
        balls[11].striped = true;
        balls[12].striped = true;
        balls[13].striped = true;
        balls[14].striped = true;
        balls[15].striped = true;
      }
    } else if ( preset == 14 ) {
      balls[2] = new Ball( 5376L, 4864, 0L, 0L, 1 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[2], 0, BALL_COLORS[0][7] );
      balls[3] = new Ball( 6656L, 4864, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[3], 0, BALL_COLORS[0][6] );
      balls[4] = new Ball( 4736L, 3584, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[4], 0, BALL_COLORS[0][5] );
      balls[5] = new Ball( 6016L, 3584, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[5], 0, BALL_COLORS[0][4] );
      balls[6] = new Ball( 7296L, 3584, 0L, 0L, 5 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[6], 0, BALL_COLORS[0][3] );
      balls[7] = new Ball( 4096L, 2304, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[7], 0, BALL_COLORS[0][2] );
      balls[8] = new Ball( 5376L, 2304, 0L, 0L, 7 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[8], 0, BALL_COLORS[0][1] );
      balls[9] = new Ball( 6656L, 2304, 0L, 0L, 1 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[9], 1, BALL_COLORS[0][7] );
      balls[10] = new Ball( 7936L, 2304, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[10], 1, BALL_COLORS[0][6] );
      balls[11] = new Ball( 3456L, 1024, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[11], 1, BALL_COLORS[0][5] );
      balls[12] = new Ball( 4736L, 1024, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[12], 1, BALL_COLORS[0][4] );
      balls[13] = new Ball( 6016L, 1024, 0L, 0L, 5 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[13], 1, BALL_COLORS[0][3] );
      balls[14] = new Ball( 7296L, 1024, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[14], 1, BALL_COLORS[0][2] );
      balls[15] = new Ball( 8576L, 1024, 0L, 0L, 0 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[15], 1, BALL_COLORS[0][8] );
      for ( int i = 0; i < 16; i++ ) {
        lastPositions[i][0] = balls[i].x;
        lastPositions[i][1] = balls[i].y;
      }
      if ( gameType < 3 || gameType > 7 ) {
        balls[9].striped = true;
        balls[10].striped = true;
        balls[11].striped = true;
        balls[12].striped = true;
        balls[13].striped = true;
        balls[14].striped = true;
        balls[15].striped = true;
      }
    } else if ( preset == 9 ) {
      balls[1] = new Ball( 6016L, 6144, 0L, 0L, 0 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[1], 0, BALL_COLORS[0][0] );
      balls[2] = new Ball( 5376L, 4864, 0L, 0L, 1 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[2], 0, BALL_COLORS[0][1] );
      balls[3] = new Ball( 6656L, 4864, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[3], 0, BALL_COLORS[0][2] );
      balls[4] = new Ball( 4736L, 3584, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[4], 0, BALL_COLORS[0][3] );
      balls[5] = new Ball( 6656L, 2304, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[5], 0, BALL_COLORS[0][4] );
      balls[6] = new Ball( 7296L, 3584, 0L, 0L, 5 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[6], 0, BALL_COLORS[0][5] );
      balls[7] = new Ball( 6016L, 1024, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[7], 0, BALL_COLORS[0][6] );
      balls[8] = new Ball( 5376L, 2304, 0L, 0L, 7 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[8], 0, BALL_COLORS[0][7] );
      balls[9] = new Ball( 6016L, 3584, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[9], 0, BALL_COLORS[0][4] );
      balls[10] = new Ball( 7936L, 2304, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[10], 0, BALL_COLORS[0][2] );
      balls[11] = new Ball( 3456L, 1024, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[11], 0, BALL_COLORS[0][3] );
      balls[12] = new Ball( 4736L, 1024, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[12], 0, BALL_COLORS[0][4] );
      balls[13] = new Ball( 4096L, 2304, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[13], 0, BALL_COLORS[0][6] );
      balls[14] = new Ball( 7296L, 1024, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[14], 0, BALL_COLORS[0][6] );
      balls[15] = new Ball( 8576L, 1024, 0L, 0L, 0 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[15], 0, BALL_COLORS[0][0] );
      for ( int i = 0; i < 16; i++ ) {
        lastPositions[i][0] = balls[i].x;
        lastPositions[i][1] = balls[i].y;
      }
      balls[13].active = false;
      balls[13].pocket = 0;
      balls[11].active = false;
      balls[11].pocket = 0;
      balls[12].active = false;
      balls[12].pocket = 0;
      balls[14].active = false;
      balls[14].pocket = 0;
      balls[15].active = false;
      balls[15].pocket = 0;
      balls[10].active = false;
      balls[10].pocket = 0;
      balls[9].striped = true;
    } else if ( preset == 6 ) {
      balls[1] = new Ball( 6016L, 6144, 0L, 0L, 0 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[1], 0, BALL_COLORS[0][8] );
      balls[2] = new Ball( 5376L, 4864, 0L, 0L, 1 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[2], 0, BALL_COLORS[0][7] );
      balls[3] = new Ball( 6656L, 4864, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[3], 0, BALL_COLORS[0][6] );
      balls[4] = new Ball( 4736L, 3584, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[4], 0, BALL_COLORS[0][5] );
      balls[5] = new Ball( 7296L, 3584, 0L, 0L, 5 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[5], 0, BALL_COLORS[0][3] );
      balls[6] = new Ball( 6016L, 3584, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[6], 0, BALL_COLORS[0][4] );
      balls[7] = new Ball( 4096L, 2304, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[7], 0, BALL_COLORS[0][2] );
      balls[8] = new Ball( 5376L, 2304, 0L, 0L, 7 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[8], 0, BALL_COLORS[0][1] );
      balls[9] = new Ball( 6656L, 2304, 0L, 0L, 1 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[9], 0, BALL_COLORS[0][7] );
      balls[10] = new Ball( 7936L, 2304, 0L, 0L, 2 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[10], 0, BALL_COLORS[0][6] );
      balls[11] = new Ball( 3456L, 1024, 0L, 0L, 3 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[11], 0, BALL_COLORS[0][5] );
      balls[12] = new Ball( 4736L, 1024, 0L, 0L, 4 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[12], 0, BALL_COLORS[0][4] );
      balls[13] = new Ball( 6016L, 1024, 0L, 0L, 5 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[13], 0, BALL_COLORS[0][3] );
      balls[14] = new Ball( 7296L, 1024, 0L, 0L, 6 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[14], 0, BALL_COLORS[0][2] );
      balls[15] = new Ball( 8576L, 1024, 0L, 0L, 0 );
      BilliardScene.applyMaterialColors( cue.ballMeshes[15], 0, BALL_COLORS[0][8] );
      for ( int i = 0; i < 16; i++ ) {
        lastPositions[i][0] = balls[i].x;
        lastPositions[i][1] = balls[i].y;
      }
      for ( int i = 7; i < 16; i++ ) {
        balls[i].active = false;
        balls[i].pocket = 0;
      }
    }
    // Mesh 16 is coloured the same way for every preset.
    BilliardScene.applyMaterialColors( cue.ballMeshes[16], 0, BALL_COLORS[0][8] );
  }

  /**
   * Resets the shot, spin, winners, fouls and call state for a new game. It picks a random first
   * player and an opponent name, racks the balls for gameType, and loads the default table texture
   * unless the player chose one.
   */
  private void initNewGame() {
    System.out.println( "init_new_game" );
    System.out.println( new StringBuffer().append( "game_type = " ).append( gameType ).toString() );
    isShortGame = gameType >= 3 && gameType <= 7;
    if ( isShortGame ) {
      aimRadius = 14;
    } else {
      aimRadius = 21;
    }
    spinHorizontal = 0;
    spinVertical = 0;
    hudShown = true;
    aimAngle = 0;
    savedAimAngle = 0;
    cue.resetShot();
    if ( gameType == 7 ) {
      Placement.ballSelected = true;
    }
    player0Won = false;
    player1Won = false;
    tournamentWon = false;
    showBonus = false;
    ballTypeA = 0;
    ballTypeB = 0;
    player0Fouls = 0;
    player1Fouls = 0;
    currentPlayer = Util.random( 1 );
    if ( tournament ) {
      loadTournament();
      // Tournament opponents follow the round: text 101 plus the round index.
      playerNameLength = copyText( 101 + tournamentLevel, playerNameBytes );
    } else {
      playerNameLength = copyText( 101 + Util.random( opponentNameCount - 2 ), playerNameBytes );
    }
    Placement.playerGroup = -1;
    Placement.opponentGroup = -1;
    Placement.openingShot = true;
    Placement.needsCall = false;
    balls[0] = new Ball( 6016L, 16512L, 0L, 0L, 8 );
    // Game types 3 to 7 use preset 15 without pool colours, 10 uses the nine-ball preset, 0 the
    // six-ball preset, and every other type preset 15 with pool colours.
    if ( gameType >= 3 && gameType <= 7 ) {
      setupBalls( 15, false );
    } else if ( gameType == 10 ) {
      setupBalls( 9, true );
    } else if ( gameType == 0 ) {
      setupBalls( 6, true );
    } else {
      setupBalls( 15, true );
    }
    // Only game type 10 lets the cue ball be placed anywhere; every other type keeps it behind the
    // line in updateCueAim.
    placeBehindLine = gameType != 10;
    for ( int i = 0; i < 16; i++ ) {
      beforeActive[i] = true;
      cue.pocketedFlag[i] = false;
      cue.sinkFrames[i] = 0;
      replayEndActive[i] = true;
    }
    replayPending = true;
    if ( !tableStyleChosen ) {
      if ( isShortGame || gameType == 16 ) {
        cue.loadTableTexture( 0 );
        return;
      }
      cue.loadTableTexture( 1 );
    }
  }

  /**
   * Picks the next input state: 10 for the AI's turn, and 7 to pick a ball in game type 7 while
   * none is chosen. Types 2, 3, 4, 5, 8, 9 and 11 go to 6 to pick a pocket, apart from the
   * exceptions below. Everything else goes to 1 to aim. The finally block sets the camera (and
   * for state 10 the start of the AI's 1 s wait) for states 10 and 1 on every exit path.
   */
  private void nextShot()
  {
    try {
      stateBeforeShot = p_iGameState;
      // Training always goes straight to aiming; the finally block still sets the aiming camera.
      if ( trainingMode ) {
        p_iGameState = 1;
        System.out.println( "MY NEXT SHOT 0" );
        return;
      }
      if ( aiEnabled && currentPlayer == 1 ) {
        // The AI's ball, pocket and direction come from AimSolver. The code below tests the same
        // AI condition again, so the state stays 10.
        AimSolver.aim( balls );
        activeBall = AimSolver.aimBall;
        selectedBall = activeBall;
        System.out.println( new StringBuffer().append( "Ai: ball = " ).append( activeBall ).toString() );
        selectedPocket = AimSolver.aimPocket;
        calledPocket = selectedPocket;
        System.out.println( new StringBuffer().append( "Ai: lose = " ).append( selectedPocket ).toString() );
        // The AI direction is lengthened by 10%, so a AimSolver.vx of 1000 becomes 1100.
        shotDirX = AimSolver.vx * 110L / 100L;
        shotDirY = AimSolver.vy * 110L / 100L;
        p_iGameState = 10;
        cue.resetCamera( false );
        cue.setCameraMode( 1 );
        cue.startCameraTween( -65.0F, 20.0F );
      }
      if ( gameType != 2 && gameType != 3 && gameType != 4 && gameType != 5 && gameType != 8 && gameType != 9 && gameType != 11 ) {
        callPocketMode = false;
        if ( gameType == 7 ) {
          if ( !Placement.ballSelected ) {
            int lowest = -1;
            // Scans from 15 down, keeping the last active ball found, which is the lowest numbered
            // one.
            for ( int i = 15; i >= 1; i-- ) {
              if ( instance.balls[i].active ) {
                lowest = i;
              }
            }
            activeBall = lowest;
            p_iGameState = aiEnabled && currentPlayer == 1 ? 10 : 7;
          } else {
            p_iGameState = aiEnabled && currentPlayer == 1 ? 10 : 1;
          }
        } else {
          p_iGameState = aiEnabled && currentPlayer == 1 ? 10 : 1;
        }
        if ( p_iGameState == 7 ) {
          aimAngle = 0;
          cue.setCameraMode( 1 );
          // Ball choice uses a top-down camera from slightly farther away.
          cue.setDistance( 20.0F + 2.0F, false );
          cue.cameraTilt = -90.0F;
          cue.referenceAngle = 0.0F;
          cue.cameraAngle = 0.0F;
        }
      } else {
        callPocketMode = true;
        // Opening shots of game types 3 to 5 need no call.
        if ( gameType >= 3 && gameType <= 5 && Placement.openingShot ) {
          callPocketMode = false;
          if ( aiEnabled && currentPlayer == 1 ) {
            p_iGameState = 10;
            return;
          }
          selectedBall = activeBall;
          System.out.println( "MY NEXT SHOT 1" );
          p_iGameState = 1;
          return;
        }
        if ( gameType == 11 && !Placement.needsCall ) {
          Placement.needsCall = false;
          callPocketMode = false;
          p_iGameState = aiEnabled && currentPlayer == 1 ? 10 : 1;
          return;
        }
        p_iGameState = aiEnabled && currentPlayer == 1 ? 10 : 6;
        if ( p_iGameState == 6 ) {
          aimAngle = 0;
          cue.setTargetAngle( aimAngle );
          cue.referenceAngle = 0.0F;
          cue.setCameraMode( 1 );
          cue.startCameraTween( -90.0F, 20.0F + 2.0F );
        }
      }
    } finally {
      if ( p_iGameState == 10 ) {
        shotStartTime = System.currentTimeMillis();
        cue.setCameraMode( 1 );
        cue.startCameraTween( -65.0F, 20.0F );
        cue.referenceAngle = 0.0F;
      } else if ( p_iGameState == 1 ) {
        cue.setTargetAngle( aimAngle );
        cue.referenceAngle = 0.0F;
        // Coming from placement the camera stays where it is.
        if ( stateBeforeShot != 5 ) {
          cue.setCameraMode( 0 );
          cue.startCameraTween( cue.currentTilt, 20.0F );
        }
      }
    }
  }

  /**
   * Per-frame cue and placement work for the current state: charging, the return stroke, moving
   * the cue ball, and firing the AI's shot.
   */
  private void updateCueAim()
  {
    switch ( p_iGameState ) {
    case 3:
      // Adds 40 until the pull reaches 406 or more, so the last step can overshoot: with cueYLimit
      // 40 it stops at 440.
      if ( cuePull < 406 ) {
        cuePull += 40;
        return;
      }
      break;
    case 4:
      // On release the pull returns 40 px per frame and then snaps to cueYLimit. The frame after
      // that sets strokeDone, which lets updateLogic start playback. For example, from 406 with
      // cueYLimit 40 that is 9 steps, a snap, then strokeDone.
      if ( cuePull > cueYLimit ) {
        if ( cuePull - cueYLimit > 40 ) {
          cuePull -= 40;
          return;
        }
        cuePull = cueYLimit;
        return;
      }
      strokeDone = true;
      return;
    case 5:
      // move the cue ball while placing it, skipping over positions occupied by other balls
      if ( moveWestHeld ) {
        while ( nudgeSearching ) {
          // The step grows each search pass: by 1 during the first second the key is held, by 3
          // until 1.5 s, then by 5. From nudgeBase 1 the first move is therefore 2 units (256 in
          // fixed point).
          if ( currentTime() - holdStartTime <= 1000L ) {
            nudgeStep++;
          } else if ( currentTime() - holdStartTime <= 1500L ) {
            nudgeStep += 3;
          } else {
            nudgeStep += 5;
          }
          // If the target spot lies within 1280 of any ball 1 to 15 on both axes, the step grows
          // again, so the cue ball jumps over blocking balls instead of stopping.
          for ( int i = 1; i <= 15; i++ ) {
            if ( balls[0].x - ( nudgeStep << 7 ) < balls[i].x + 1280L && balls[0].x - ( nudgeStep << 7 ) > balls[i].x - 1280L
                && balls[0].y > balls[i].y - 1280L && balls[0].y < balls[i].y + 1280L ) {
              nudgeBlocked = true;
            }
          }
          if ( nudgeBlocked ) {
            nudgeBlocked = false;
            continue;
          }
          nudgeSearching = false;
          // A move that would leave x below 640 or above 11392 (5 << 7 and 89 << 7) is dropped,
          // and the ball stays put.
          if ( balls[0].x - ( nudgeStep << 7 ) >= 640L ) {
            balls[0].x = balls[0].x - ( nudgeStep << 7 );
          }
        }
        nudgeSearching = true;
        nudgeStep = nudgeBase;
      }
      if ( moveEastHeld ) {
        while ( nudgeSearching ) {
          if ( currentTime() - holdStartTime <= 1000L ) {
            nudgeStep++;
          } else if ( currentTime() - holdStartTime <= 1500L ) {
            nudgeStep += 3;
          } else {
            nudgeStep += 5;
          }
          for ( int i = 1; i <= 15; i++ ) {
            if ( balls[0].x + ( nudgeStep << 7 ) < balls[i].x + 1280L && balls[0].x + ( nudgeStep << 7 ) > balls[i].x - 1280L
                && balls[0].y > balls[i].y - 1280L && balls[0].y < balls[i].y + 1280L ) {
              nudgeBlocked = true;
            }
          }
          if ( nudgeBlocked ) {
            nudgeBlocked = false;
            continue;
          }
          nudgeSearching = false;
          if ( balls[0].x + ( nudgeStep << 7 ) <= 11392L ) {
            balls[0].x = balls[0].x + ( nudgeStep << 7 );
          }
        }
        nudgeSearching = true;
        nudgeStep = nudgeBase;
      }
      if ( moveNorthHeld ) {
        while ( nudgeSearching ) {
          if ( currentTime() - holdStartTime <= 1000L ) {
            nudgeStep++;
          } else if ( currentTime() - holdStartTime <= 1500L ) {
            nudgeStep += 3;
          } else {
            nudgeStep += 5;
          }
          for ( int i = 1; i <= 15; i++ ) {
            if ( balls[0].y - ( nudgeStep << 7 ) > balls[i].y - 1280L && balls[0].y - ( nudgeStep << 7 ) < balls[i].y + 1280L
                && balls[0].x - 1280L < balls[i].x && balls[0].x + 1280L > balls[i].x ) {
              nudgeBlocked = true;
            }
          }
          if ( nudgeBlocked ) {
            nudgeBlocked = false;
            continue;
          }
          nudgeSearching = false;
          // Moving up, the limit is 16512 (129 << 7) when placeBehindLine is set, else 640. Moving
          // down, the limit is 21504 (168 << 7).
          if ( balls[0].y - ( nudgeStep << 7 ) >= ( placeBehindLine ? 16512L : 640L ) ) {
            balls[0].y = balls[0].y - ( nudgeStep << 7 );
          }
        }
        nudgeSearching = true;
        nudgeStep = nudgeBase;
      }
      if ( moveSouthHeld ) {
        while ( nudgeSearching ) {
          if ( currentTime() - holdStartTime <= 1000L ) {
            nudgeStep++;
          } else if ( currentTime() - holdStartTime <= 1500L ) {
            nudgeStep += 3;
          } else {
            nudgeStep += 5;
          }
          for ( int i = 1; i <= 15; i++ ) {
            if ( balls[0].y + ( nudgeStep << 7 ) > balls[i].y - 1280L && balls[0].y + ( nudgeStep << 7 ) < balls[i].y + 1280L
                && balls[0].x - 1280L < balls[i].x && balls[0].x + 1280L > balls[i].x ) {
              nudgeBlocked = true;
            }
          }
          if ( nudgeBlocked ) {
            nudgeBlocked = false;
            continue;
          }
          nudgeSearching = false;
          if ( balls[0].y + ( nudgeStep << 7 ) <= 21504L ) {
            balls[0].y = balls[0].y + ( nudgeStep << 7 );
          }
        }
        nudgeSearching = true;
        nudgeStep = nudgeBase;
      }
      break;
    case 10:
      // The AI shoots at full power once a second has passed since its turn began and no cue
      // animation runs. Positions are saved and the shot primed as for a player shot, and the
      // state becomes -1 until playback starts.
      if ( !cue.shotInProgress && System.currentTimeMillis() - shotStartTime >= 1000L ) {
        System.out.println( "!!!!!!!!!!!!!!!!!!!!!!!!!" );
        int angle = aimAngle / 360 * 360;
        cue.referenceAngle = 0.0F;
        cue.setTargetAngle( angle );
        aimAngle = 0;
        shotPower = 416 - cueYLimit;
        for ( int i = 0; i < 16; i++ ) {
          savedPositions[i][0] = balls[i].x;
          savedPositions[i][1] = balls[i].y;
        }
        resetShot();
        simulationPending = true;
        p_iGameState = -1;
        cue.startShot( 1, 1000 );
        cue.restoreCueTransform();
      }
      if ( !cue.shotInProgress ) {
        cue.setCameraMode( 0 );
        cue.startCameraTween( -65.0F, 20.0F );
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Judges the finished shot with the routine for gameType; game type 1 has none, and unknown
   * types are ignored.
   */
  private static void runGameTypeAction()
  {
    switch ( gameType ) {
    case 0:
      Placement.judgeGameType0();
      return;
    case 1:
      return;
    case 2:
      Placement.judgeGameType2();
      return;
    case 3:
      Placement.judgeGameType3();
      return;
    case 4:
      Placement.judgeGameType4();
      return;
    case 5:
      Placement.judgeGameType5();
      return;
    case 6:
      Placement.judgeGameType6();
      return;
    case 7:
      Placement.judgeGameType7();
      return;
    case 8:
      Placement.judgeGameType8();
      return;
    case 9:
      Placement.judgeGameType9();
      return;
    case 10:
      Placement.judgeGameType10();
      return;
    case 11:
      Placement.judgeGameType11();
      return;
    case 12:
      Placement.judgeGameType12();
      return;
    case 13:
      Placement.judgeGameType13();
      return;
    case 14:
      Placement.judgeGameType14();
      return;
    case 15:
      Placement.judgeGameType15();
      return;
    case 16:
      Placement.judgeGameType16();
      break;
    default:
      break;
    }
  }

  /**
   * The status bar image holds two stacked halves, top for the inactive player and bottom for the
   * active one. Player 0 is drawn at x 3, player 1 at the right edge.
   */
  private static void drawPanelTop( Graphics g, int playerIdx, boolean active ) {
    g.setClip( 0, 0, 352, 416 );
    int srcH = statusBarImage.getHeight() / 2;
    int width = statusBarImage.getWidth();
    int alignX = 3 + ( playerIdx == 0 ? 0 : 352 - gameGrTxtImage.getWidth() );
    g.drawRegion( statusBarImage, 0, active ? srcH : 0, width, srcH, 0, alignX, 7, 0 );
  }

  /**
   * Draws the two player panels with names, ball labels and foul counts, then the spin and cue
   * display. In game type 11 the labels are text 125 and 126, swapped by Placement.playerGroup;
   * otherwise they are the numbers ballTypeA and ballTypeB.
   */
  private void drawHudPanel( Graphics g, boolean drawFull )
  {
    try {
      if ( !drawFull ) {
        g.setColor( 0 );
        g.fillRect( 0, 0, 352, gameGrTxtImage.getHeight() / 2 );
        int srcH = gameGrTxtImage.getHeight() >> 1;
        int width = gameGrTxtImage.getWidth();
        int destH = gameGrTxtImage.getHeight() >> 1;
        int rightAlign = 352 - gameGrTxtImage.getWidth();
        // The panel image holds both sides stacked: its top half is drawn at the left edge, its
        // bottom half at the right.
        g.drawRegion( gameGrTxtImage, 0, 0, width, destH, 0, 0, 1, 0 );
        g.drawRegion( gameGrTxtImage, 0, srcH, width, destH, 0, rightAlign, 1, 0 );
        int textY = ( gameGrTxtImage.getHeight() >> 3 ) - 4;
        drawText( g, 2, nameBytes, 0, nameLength, 5, textY - 2, 0 );
        if ( !trainingMode ) {
          if ( aiEnabled ) {
            drawText( g, 2, playerNameBytes, 0, playerNameLength, 352 - gameGrTxtImage.getWidth() + 5, textY - 2, 0 );
          } else {
            drawTextAt( g, 2, 68, 352 - gameGrTxtImage.getWidth() + 5, textY - 2, textData, textIndex, 0 );
          }
        }
        g.setFont( textFont );
        boolean specialBalls = false;
        leftBallLabel = -1;
        rightBallLabel = -1;
        if ( gameType == 11 ) {
          if ( Placement.playerGroup == 0 ) {
            leftBallLabel = 125;
            rightBallLabel = 126;
            specialBalls = true;
          } else if ( Placement.playerGroup == 1 ) {
            leftBallLabel = 126;
            rightBallLabel = 125;
            specialBalls = true;
          }
        } else {
          leftBallLabel = ballTypeA;
          rightBallLabel = ballTypeB;
        }
        byte charW = fontWidths[2][0];
        if ( leftBallLabel != -1 ) {
          if ( specialBalls ) {
            drawTextAt( g, 2, leftBallLabel, ( gameGrTxtImage.getWidth() >> 1 ) + 2 * charW, 41, textData, textIndex, 1 );
          } else {
            drawNumber( g, 2, leftBallLabel, ( gameGrTxtImage.getWidth() >> 1 ) + charW, 41, 1 );
          }
        }
        drawNumber( g, 0, player0Fouls, 3 * charW, 43 + zeroImage.getHeight(), 1 );
        if ( rightBallLabel != -1 ) {
          if ( specialBalls ) {
            drawTextAt( g, 2, rightBallLabel, 352 - ( gameGrTxtImage.getWidth() >> 1 ) - 2 * charW, 41, textData, textIndex, 1 );
          } else {
            drawNumber( g, 2, rightBallLabel, 352 - ( gameGrTxtImage.getWidth() >> 1 ) - charW, 41, 1 );
          }
        }
        drawNumber( g, 0, player1Fouls, 352 - 3 * charW, 43 + zeroImage.getHeight(), 1 );
        if ( !trainingMode ) {
          drawPanelTop( g, currentPlayer, true );
          drawPanelTop( g, 1 - currentPlayer, false );
        }
      }
      drawHud( g );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  private void drawMenuPanel( Graphics g, int title, int leftLabel, int rightLabel, short[] options, int selected, int variant )
  {
    drawFrame( g, variant, selected );
    drawTopBar( g, title );
    drawBottomBars( g, leftLabel, rightLabel );
    drawOptionWheel( g, options, selected );
  }

  /**
   * The grid layout comes from text 124 (columns, then rows), and the cells are the glyphs of text
   * 100. Example: 10 columns give steps of 33 and a first column at (352 - 9 * 33) >> 1 = 27,
   * since the shift applies to the whole difference. The first draw after a screen change redraws
   * everything; later ones redraw only the previously highlighted cell.
   */
  private void drawNameEntry( Graphics g )
  {
    short layout = textIndex[124];
    gridCols = textData[layout];
    gridRows = textData[layout + 1];
    gridCount = textLength( 100 );
    gridStepX = 336 / gridCols;
    gridStepY = 314 / ( gridRows + 1 );
    gridLeft = 352 - ( gridCols - 1 ) * gridStepX >> 1;
    gridTop = 424 - ( gridRows - 1 ) * gridStepY >> 1;
    short charsStart = textIndex[100];
    backGraphics.setClip( 0, 0, 352, 416 );
    backGraphics.setColor( 0 );
    backGraphics.fillRect( 10, 53, 332, 26 );
    drawText( backGraphics, 2, editBuffer, 0, editLength, 176, 60, 1 );
    if ( fullRedraw ) {
      drawFrame( backGraphics, 3, 0 );
      drawTopBar( backGraphics, 98 );
      drawBottomBars( backGraphics, 86, 84 );
      for ( int i = 0; i < gridCount; i++ ) {
        int row = i / gridCols;
        int col = i % gridCols;
        int cellX = gridLeft + col * gridStepX;
        int cellY = gridTop + row * gridStepY + 1;
        drawText( backGraphics, 2, textData, charsStart + i, charsStart + i + 1, cellX, cellY, 1 );
      }
      fullRedraw = false;
    } else {
      // only redraw the previously highlighted cell
      int col = gridPrevCursor % gridCols;
      int row = gridPrevCursor / gridCols;
      int charIdx = textIndex[100] + gridPrevCursor;
      int cellX = gridLeft + col * gridStepX;
      int cellY = gridTop + row * gridStepY;
      drawTiledBackground( backGraphics, 0, 0, cellX - 12 - 4 - 8, cellY - 2, gridStepX + 2, 31 );
      drawText( backGraphics, 2, textData, charIdx, charIdx + 1, cellX, cellY + 1, 1 );
    }
    int col = gridCursor % gridCols;
    int row = gridCursor / gridCols;
    int cellX = gridLeft + col * gridStepX;
    int cellY = gridTop + row * gridStepY;
    gridPrevCursor = gridCursor;
    backGraphics.setColor( 16777215 );
    backGraphics.setClip( 0, 0, 352, 416 );
    backGraphics.drawRect( cellX - ( gridStepX >> 1 ), cellY - 1 - 1, gridStepX, 21 );
    g.drawImage( backBuffer, 0, 0, 20 );
  }

  /**
   * Draws the help frame and the first twelve lines into the back buffer; the bottom label differs
   * when help was opened from a game.
   */
  private void drawHelpText( Graphics g )
  {
    drawFrame( g, 2, 0 );
    drawTopBar( g, 93 );
    drawBottomBars( g, -1, helpFromGame ? 87 : 85 );
    for ( int i = 0; i < 12; i++ ) {
      drawHelpLine( i );
    }
  }

  /**
   * Up or west moves back and down or east moves forward, wrapping at both ends: with five
   * options, back from 0 gives 4.
   */
  private static int moveSelection( int key, int current, short[] options ) {
    int index = current;
    if ( !keyInGroup( key, 2 ) && !keyInGroup( key, 0 ) ) {
      if ( keyInGroup( key, 3 ) || keyInGroup( key, 1 ) ) {
        if ( index < options.length - 1 ) {
          index++;
        } else {
          index = 0;
        }
      }
    } else if ( index > 0 ) {
      index--;
    } else {
      index = options.length - 1;
    }
    return index;
  }

  /**
   * The selected index means different items in the four menu layouts (with or without the
   * tournament entry and site URL option), so each layout has its own switch. The plain |
   * evaluates both key tests.
   */
  private void handleMainMenu( int key ) {
    if ( tournamentAvailable ) {
      mainMenuIdx = moveSelection( key, mainMenuIdx, menuOptionsA );
      trainingMode = false;
    } else {
      mainMenuIdx = moveSelection( key, mainMenuIdx, menuOptionsB );
    }
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      if ( tournamentAvailable ) {
        if ( hasSiteUrl ) {
          switch ( mainMenuIdx ) {
          case 0:
            loadTournament();
            tournament = true;
            aiEnabled = true;
            p_iNextScreen = 100;
            break;
          case 1:
            SoundManager.play( 4 );
            tournament = false;
            p_iNextScreen = 11;
            break;
          case 2:
            p_iNextScreen = SCREEN_EXIT;
            break;
          case 3:
            SoundManager.play( 4 );
            p_iNextScreen = SCREEN_OPTIONS;
            break;
          case 4:
            SoundManager.play( 4 );
            p_iNextScreen = 6;
            break;
          case 5:
            SoundManager.play( 4 );
            p_iNextScreen = 7;
            break;
          case 6:
            System.out.println( "EXIT1" );
            p_iNextScreen = -3;
            break;
          default:
            break;
          }
          return;
        }
        switch ( mainMenuIdx ) {
        case 0:
          loadTournament();
          tournament = true;
          aiEnabled = true;
          p_iNextScreen = 100;
          break;
        case 1:
          SoundManager.play( 4 );
          tournament = false;
          p_iNextScreen = 11;
          break;
        case 2:
          SoundManager.play( 4 );
          p_iNextScreen = SCREEN_OPTIONS;
          break;
        case 3:
          SoundManager.play( 4 );
          p_iNextScreen = 6;
          break;
        case 4:
          SoundManager.play( 4 );
          p_iNextScreen = 7;
          break;
        case 5:
          System.out.println( "EXIT1" );
          p_iNextScreen = -3;
          break;
        default:
          break;
        }
        return;
      }
      // Without a tournament entry the click sound is skipped for indexes 1 and 4.
      if ( mainMenuIdx != 4 && mainMenuIdx != 1 ) {
        SoundManager.play( 4 );
      }
      if ( hasSiteUrl ) {
        switch ( mainMenuIdx ) {
        case 0:
          tournament = false;
          p_iNextScreen = 11;
          break;
        case 1:
          SoundManager.stop();
          p_iNextScreen = SCREEN_EXIT;
          break;
        case 2:
          p_iNextScreen = SCREEN_OPTIONS;
          break;
        case 3:
          p_iNextScreen = 6;
          break;
        case 4:
          p_iNextScreen = 7;
          break;
        case 5:
          p_iNextScreen = -3;
          System.out.println( "EXIT2" );
          break;
        default:
          break;
        }
        return;
      }
      switch ( mainMenuIdx ) {
      case 0:
        tournament = false;
        p_iNextScreen = 11;
        return;
      case 1:
        p_iNextScreen = SCREEN_OPTIONS;
        return;
      case 2:
        p_iNextScreen = 6;
        return;
      case 3:
        p_iNextScreen = 7;
        return;
      case 4:
        p_iNextScreen = -3;
        System.out.println( "EXIT2" );
        break;
      default:
        break;
      }
    }
  }

  /**
   * Index 0 starts training (game type 16) at once. Index 1 opens the mode menu. Indexes 2 and 3
   * open the versus menu, 3 with the AI. Index 4 starts a tournament from round 0 against the AI.
   */
  private void handleGameMenu( int key ) {
    aiEnabled = false;
    typeMenuIdx = moveSelection( key, typeMenuIdx, typeOpts );
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      helpBrowse = 0;
      tournament = false;
      switch ( typeMenuIdx ) {
      case 0:
        trainingMode = true;
        gameType = 16;
        p_iNextScreen = 100;
        break;
      case 1:
        p_iNextScreen = 13;
        break;
      case 2:
        p_iNextScreen = 14;
        break;
      case 3:
        aiEnabled = true;
        p_iNextScreen = 14;
        break;
      case 4:
        aiEnabled = true;
        tournament = true;
        tournamentLevel = 0;
        tournamentWon = false;
        p_iNextScreen = 14;
        break;
      default:
        break;
      }
    }
    if ( key == -7 ) {
      p_iNextScreen = 1;
    }
  }

  private void handleVsMenu( int key ) {
    vsMenuIdx = moveSelection( key, vsMenuIdx, vsOpts );
    trainingMode = false;
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      switch ( vsMenuIdx ) {
      case 0:
        p_iNextScreen = 15;
        break;
      case 1:
        p_iNextScreen = 16;
        break;
      default:
        break;
      }
    }
    if ( key == -7 ) {
      p_iNextScreen = 1;
    }
  }

  /**
   * When started from the game menu, index 0 plays game type 0 and index 1 game type 2. When
   * opened from help, the matching help topic is shown instead.
   */
  private void handleModeMenu( int key ) {
    modeMenuIdx = moveSelection( key, modeMenuIdx, modeOpts );
    trainingMode = false;
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      if ( helpBrowse == 0 ) {
        if ( modeMenuIdx == 0 ) {
          gameType = 0;
        } else {
          gameType = 2;
        }
        p_iNextScreen = 100;
      } else {
        if ( modeMenuIdx == 0 ) {
          helpTopic = 0;
        } else {
          helpTopic = 2;
        }
        p_iNextScreen = 17;
      }
    }
    if ( key == -7 ) {
      if ( helpBrowse == 0 ) {
        p_iNextScreen = 11;
        return;
      }
      p_iNextScreen = 6;
    }
  }

  /**
   * Level index 0 to 4 maps to game types 3 to 7. A tournament saves round 0 before starting.
   */
  private void handleLevelMenu( int key ) {
    levelMenuIdx = moveSelection( key, levelMenuIdx, levelOpts );
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      if ( helpBrowse == 0 ) {
        gameType = levelMenuIdx + 3;
        if ( tournament ) {
          tournamentLevel = 0;
          saveTournament();
        }
        p_iNextScreen = 100;
      } else {
        p_iNextScreen = 17;
        helpTopic = levelMenuIdx + 3;
      }
    }
    if ( key == -7 ) {
      if ( helpBrowse == 0 ) {
        p_iNextScreen = 11;
        return;
      }
      p_iNextScreen = 6;
    }
  }

  /**
   * Cup index 0 to 7 maps to game types 8 to 15 and to help topics 8 to 15.
   */
  private void handleCupMenu( int key ) {
    cupMenuIdx = moveSelection( key, cupMenuIdx, cupOpts );
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      if ( helpBrowse == 0 ) {
        gameType = cupMenuIdx + 3 + 5;
        if ( tournament ) {
          tournamentLevel = 0;
          saveTournament();
        }
        p_iNextScreen = 100;
      } else {
        p_iNextScreen = 17;
        helpTopic = cupMenuIdx + 8;
      }
    }
    if ( key == -7 ) {
      if ( helpBrowse == 0 ) {
        p_iNextScreen = 11;
        return;
      }
      p_iNextScreen = 6;
    }
  }

  private void handleOptionsMenu( int key ) {
    optionsMenuIdx = moveSelection( key, optionsMenuIdx, optionsMenuOpts );
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      switch ( optionsMenuIdx ) {
      case 0:
        p_iNextScreen = 8;
        break;
      case 1:
        p_iNextScreen = 9;
        break;
      case 2:
        p_iNextScreen = 10;
        break;
      case 3:
        p_iNextScreen = 18;
        break;
      case 4:
        p_iNextScreen = 111;
        break;
      default:
        break;
      }
      return;
    }
    // Leaving the options saves all settings at once.
    if ( keyInGroup( key, 6 ) ) {
      p_iNextScreen = 1;
      saveSettings();
    }
  }

  private void handleTableMenu( int key ) {
    tableMenuIdx = moveSelection( key, tableMenuIdx, tableOpts );
    if ( key == -6 ) {
      tableStyle = tableMenuIdx;
      cue.loadTableTexture( tableStyle );
      tableStyleChosen = true;
      p_iNextScreen = SCREEN_OPTIONS;
    }
    if ( key == -7 ) {
      p_iNextScreen = SCREEN_OPTIONS;
    }
  }

  private void handleControlMenu( int key ) {
    controlMenuIdx = moveSelection( key, controlMenuIdx, controlOpts );
    if ( key == -6 ) {
      controlLevel = controlMenuIdx;
      p_iNextScreen = SCREEN_OPTIONS;
    }
    if ( key == -7 ) {
      p_iNextScreen = SCREEN_OPTIONS;
    }
  }

  private void handleMusicMenu( int key ) {
    musicMenuIdx = moveSelection( key, musicMenuIdx, musicOpts );
    if ( key == -6 || key == 4 ) {
      SoundManager.enabled = musicMenuIdx == 0;
      p_iNextScreen = SCREEN_OPTIONS;
    }
    if ( key == -7 ) {
      p_iNextScreen = SCREEN_OPTIONS;
    }
  }

  private void handleReplayMenu( int key ) {
    replayMenuIdx = moveSelection( key, replayMenuIdx, replayOpts );
    if ( key == -6 || key == 4 ) {
      replayEnabled = replayMenuIdx == 0;
      p_iNextScreen = SCREEN_OPTIONS;
    }
    if ( key == -7 ) {
      p_iNextScreen = SCREEN_OPTIONS;
    }
  }

  /**
   * Commit (group 6) copies the edited name to nameBytes, reloads the table and saves it with the
   * name in the last slot. The cursor moves without wrapping; the grid's last cell deletes a
   * character, any other cell appends its glyph. A glyph that makes the name wider than 95 pixels
   * is removed again.
   */
  private void handleNameEntry( int key ) {
    if ( keyInGroup( key, 6 ) ) {
      System.arraycopy( editBuffer, 0, nameBytes, 0, editLength );
      nameLength = editLength;
      loadHighScores();
      saveHighScores();
      p_iNextScreen = SCREEN_OPTIONS;
    }
    short layout = textIndex[124];
    gridCols = textData[layout];
    gridRows = textData[layout + 1];
    if ( keyInGroup( key, 0 ) ) {
      gridCursor = Math.max( gridCursor - 1, 0 );
    } else if ( keyInGroup( key, 1 ) ) {
      gridCursor = Math.min( gridCursor + 1, gridCount - 1 );
    } else if ( keyInGroup( key, 2 ) ) {
      gridCursor = Math.max( gridCursor - gridCols, 0 );
    } else if ( keyInGroup( key, 3 ) ) {
      gridCursor = Math.min( gridCursor + gridCols, gridCount - 1 );
    } else if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      // the last cell of the grid deletes a character
      if ( gridCursor == gridCount - 1 ) {
        if ( editLength > 0 ) {
          editLength--;
        }
      } else {
        editBuffer[editLength++] = textData[textIndex[100] + gridCursor];
        if ( textWidth( 2, editBuffer, 0, editLength ) > 95 ) {
          editLength--;
        }
      }
    }
    // This trims the playerName string, which is stored separately from nameBytes.
    if ( key == -8 && playerName.length() > 0 ) {
      fullRedraw = true;
      playerName = playerName.substring( 0, playerName.length() - 1 );
    }
  }

  /**
   * Entering the help menu sets helpBrowse, so the mode, level and cup menus it opens show help
   * pages instead of starting games. Indexes 0 and 1 open topics 17 and 16 directly.
   */
  private void handleHelpMenu( int key ) {
    helpMenuIdx = moveSelection( key, helpMenuIdx, helpOpts );
    if ( keyInGroup( key, 4 ) | keyInGroup( key, 5 ) ) {
      helpBrowse = 1;
      if ( helpMenuIdx == 0 ) {
        helpTopic = 17;
      } else {
        helpTopic = 16;
      }
      switch ( helpMenuIdx ) {
      case 0:
      case 1:
        p_iNextScreen = 17;
        helpReturnScreen = 6;
        break;
      case 2:
        p_iNextScreen = 13;
        helpReturnScreen = p_iNextScreen;
        break;
      case 3:
        p_iNextScreen = 15;
        helpReturnScreen = p_iNextScreen;
        break;
      case 4:
        p_iNextScreen = 16;
        helpReturnScreen = p_iNextScreen;
        break;
      default:
        break;
      }
    }
    if ( key == -7 ) {
      p_iNextScreen = 1;
    }
  }

  /**
   * Up and down only raise flags that drawHelpPage consumes. Back returns to the saved menu
   * screen, or straight to play when help was opened during a game, skipping one updateScene so
   * nothing pending replaces the game screen.
   */
  private void handleHelpScreen( int key ) {
    if ( p_iGameState == 1 ) {
      helpFromGame = true;
    }
    if ( keyInGroup( key, 2 ) ) {
      scrollUp = true;
    }
    if ( keyInGroup( key, 3 ) ) {
      scrollDown = true;
    }
    if ( !helpFromGame && key == -7 ) {
      p_iNextScreen = helpReturnScreen;
    }
    if ( key == -7 && helpFromGame ) {
      screenState = 2;
      try {
        System.gc();
        if ( ball2Image == null ) {
          kiyImage = Image.createImage( "/kiy.png" );
        }
      } catch ( IOException e ) {
        e.printStackTrace();
      }
      helpFromGame = false;
      skipSceneUpdate = true;
    }
  }

  private void handleAboutScreen( int key ) {
    if ( key == -7 ) {
      p_iNextScreen = 1;
    }
  }

  private static void handleHelpRelease( int key ) {
    if ( keyInGroup( key, 2 ) ) {
      scrollUp = false;
    }
    if ( keyInGroup( key, 3 ) ) {
      scrollDown = false;
    }
  }

  private void drawAboutScreen( Graphics g ) {
    drawFrame( g, 2, 0 );
    drawTopBar( g, 120 );
    drawBottomBars( g, -1, 85 );
    for ( int i = 0; i < 8; i++ ) {
      drawTextAt( g, 2, aboutTexts[i], 176, 27 + 45 * i + 22, textData, textIndex, 5 );
    }
  }

  /**
   * Draws the message box between x 52 and 306. With a second line, the main text sits at y 191
   * and the second at 224; otherwise the main text is centred at 208. Text ids 67 and 68 show the
   * player's and, in AI games, the opponent's stored names.
   */
  private final void drawMessage( Graphics g, int text, int subText, boolean isNumber, int x, int y )
  {
    g.setClip( 0, 0, 352, 416 );
    g.setColor( 4077131 );
    g.fillRect( 53, 159, 247, 99 );
    drawSprite( g, 1, 52, 158, 0, 0, 352, 416 );
    drawSprite( g, 2, 52, 259, 0, 0, 352, 416 );
    drawSprite( g, 4, 301, 158, 0, 0, 352, 416 );
    drawSprite( g, 3, 301, 259, 0, 0, 352, 416 );
    g.setClip( 0, 0, 352, 416 );
    g.drawRegion( spriteImages[1], 0, 5, 10, 30, 0, 52, 188, 0 );
    g.drawRegion( spriteImages[1], 0, 5, 10, 30, 0, 52, 218, 0 );
    g.drawRegion( spriteImages[1], 140, 5, 5, 30, 0, 296, 188, 0 );
    g.drawRegion( spriteImages[1], 140, 5, 5, 30, 0, 296, 218, 0 );
    g.drawRegion( spriteImages[1], 8, 0, 90, 5, 0, 122, 158, 0 );
    g.drawRegion( spriteImages[1], 8, 0, 90, 5, 0, 152, 158, 0 );
    g.drawRegion( spriteImages[1], 8, 38, 90, 5, 0, 122, 254, 0 );
    g.drawRegion( spriteImages[1], 8, 38, 90, 5, 0, 152, 254, 0 );
    int textY;
    if ( subText == -1 ) {
      textY = 208;
    } else {
      textY = 191;
      drawTextAt( g, 1, subText, 176, 224, textData, textIndex, 5 );
    }
    if ( text != -1 ) {
      if ( isNumber ) {
        drawNumber( g, 1, text, 176, textY, 5 );
        return;
      }
      switch ( text ) {
      case 67:
        drawText( g, 1, nameBytes, 0, nameLength, 176, textY, 5 );
        return;
      case 68:
        if ( aiEnabled ) {
          drawText( g, 1, playerNameBytes, 0, playerNameLength, 176, textY, 5 );
          return;
        }
        drawTextAt( g, 1, 68, 176, textY, textData, textIndex, 5 );
        return;
      default:
        drawTextAt( g, 1, text, 176, textY, textData, textIndex, 5 );
        break;
      }
    }
  }

  /**
   * Splits the text at -1 bytes and draws each piece centred, 15 pixels below the last, from y
   * 208. Later pieces start at the separator, which drawChar advances by the space width without
   * drawing. At most nine pieces fit in breaks.
   */
  private static void drawMultilineText( Graphics g, int textId ) {
    short start = textIndex[textId];
    short end = textIndex[textId + 1];
    int lines = 0;
    short[] breaks = new short[10];
    breaks[0] = start;
    for ( int i = start; i <= end; i++ ) {
      if ( textData[i] == -1 || i == end ) {
        lines++;
        breaks[lines] = ( short ) i;
        drawText( g, 2, textData, breaks[lines - 1], breaks[lines], 176, 208 + ( lines - 1 ) * 15, 5 );
      }
    }
  }

  /**
   * The text must be two glyphs long, since the buffer holds 3 or 4 bytes. The number is appended
   * as digit glyphs: 16 gives glyphs 1 and 6. The second line goes 25 pixels lower.
   */
  private static void drawTextWithNumber( Graphics g, int textId, int subText, int number, int x, int y ) {
    boolean singleDigit = number < 10;
    int length = singleDigit ? 3 : 4;
    byte[] chars = new byte[length];
    short start = textIndex[textId];
    short end = textIndex[textId + 1];
    int pos = 0;
    for ( int i = start; i < end; i++ ) {
      chars[pos] = textData[i];
      pos++;
    }
    if ( singleDigit ) {
      chars[pos] = ( byte ) number;
    } else {
      chars[pos] = ( byte ) ( number / 10 );
      chars[pos + 1] = ( byte ) ( number - number / 10 * 10 );
    }
    drawText( g, 1, chars, 0, length, x, y, 5 );
    drawTextAt( g, 1, subText, x, y + 15 + 10, textData, textIndex, 5 );
  }

  private static void loadSpriteImages() {
    spriteImages = new Image[3];
    for ( int i = 0; i < 3; i++ ) {
      try {
        spriteImages[i] = Image.createImage( new StringBuffer().append( "/m" ).append( i ).append( ".png" ).toString() );
      } catch ( IOException e ) {
      }
    }
  }

  /**
   * /ch layout: sprite count, then five byte arrays of that length; a frame-start table with its
   * own count; then a part count and three short arrays. Any read failure leaves the tables unset.
   */
  private static void loadSpriteData() {
    try {
      DataInputStream dis = Util.openResource( "/ch" );
      short spriteCount = dis.readShort();
      spriteImageIdx = Util.readBytes( dis, spriteCount );
      spriteOriginX = Util.readBytes( dis, spriteCount );
      spriteOriginY = Util.readBytes( dis, spriteCount );
      spriteWidth = Util.readBytes( dis, spriteCount );
      spriteHeight = Util.readBytes( dis, spriteCount );
      frameStart = Util.readShorts( dis, dis.readShort() );
      short partCount = dis.readShort();
      partSprite = Util.readShorts( dis, partCount );
      partX = Util.readShorts( dis, partCount );
      partY = Util.readShorts( dis, partCount );
    } catch ( Exception e ) {
    }
  }

  /**
   * Draws the parts of one frame: each part is clipped to its sprite's box, and the sheet is
   * shifted by the sprite's origin so only that region shows. Bytes are read unsigned, so sizes go
   * up to 255.
   */
  private static void drawSprite( Graphics g, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH ) {
    g.setClip( clipX, clipY, clipW, clipH );
    short end = frameStart[frame + 1];
    for ( int i = frameStart[frame]; i < end; i++ ) {
      short sprite = partSprite[i];
      int px = x + partX[i];
      int py = y + partY[i];
      if ( setClipIfVisible( g, px, py, 0xff & spriteWidth[sprite], 0xff & spriteHeight[sprite] ) ) {
        g.drawImage( spriteImages[spriteImageIdx[sprite]], px - ( 0xff & spriteOriginX[sprite] ), py - ( 0xff & spriteOriginY[sprite] ), 20 );
      }
    }
  }

  /**
   * Skips boxes lying wholly off the 352 by 416 screen; otherwise it sets the clip to the box.
   */
  private static boolean setClipIfVisible( Graphics g, int x, int y, int w, int h ) {
    if ( w + x < 0 ) {
      return false;
    }
    if ( h + y < 0 ) {
      return false;
    }
    if ( x > 352 ) {
      return false;
    }
    if ( y > 416 ) {
      return false;
    }
    g.setClip( x, y, w, h );
    return true;
  }

  /**
   * Like drawSprite, but each part's box is cut down to the given clip rectangle, so only the
   * overlap is redrawn.
   */
  private static void drawSpriteClipped( Graphics g, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH ) {
    g.setClip( 0, 0, 352, 416 );
    short end = frameStart[frame + 1];
    for ( int i = frameStart[frame]; i < end; i++ ) {
      short sprite = partSprite[i];
      int left = clipX;
      int top = clipY;
      int px = x + partX[i];
      int visibleX = Math.max( px, left );
      int py = y + partY[i];
      int visibleY = Math.max( py, top );
      if ( setClipIfVisible( g, visibleX, visibleY, Math.min( px + ( 0xff & spriteWidth[sprite] ), left + clipW ) - visibleX,
          Math.min( py + ( 0xff & spriteHeight[sprite] ), top + clipH ) - visibleY ) ) {
        g.drawImage( spriteImages[spriteImageIdx[sprite]], px - ( 0xff & spriteOriginX[sprite] ), py - ( 0xff & spriteOriginY[sprite] ), 20 );
      }
    }
  }

  /**
   * Loads a font once. /fN.def holds a glyph count, three byte arrays (source x, source y, width),
   * then height, space width and spacing; the image is /fN.png.
   */
  private static void loadFont( int font ) throws Exception {
    if ( fontImages[font] == null ) {
      DataInputStream dis = Util.openResource( new StringBuffer().append( "/f" ).append( font ).append( ".def" ).toString() );
      int glyphCount = dis.readUnsignedByte();
      fontSrcX[font] = Util.readBytes( dis, glyphCount );
      fontSrcY[font] = Util.readBytes( dis, glyphCount );
      fontWidths[font] = Util.readBytes( dis, glyphCount );
      fontHeights[font] = dis.readByte();
      fontSpaceWidth[font] = dis.readByte();
      fontSpacing[font] = dis.readByte();
      fontImages[font] = Image.createImage( new StringBuffer().append( "/f" ).append( font ).append( ".png" ).toString() );
    }
  }

  /**
   * Advance is the glyph width + 1 - spacing. Font 1 reads codes unsigned and uses the space width
   * for codes 240 and up; other fonts use it for negative codes.
   */
  private static int charWidth( int font, int ch ) {
    if ( font == 1 ) {
      int code = ch & 0xff;
      return ( code >= 240 ? fontSpaceWidth[font] : fontWidths[font][code] ) + 1 - fontSpacing[font];
    }
    return ( ch < 0 ? fontSpaceWidth[font] : fontWidths[font][ch] ) + 1 - fontSpacing[font];
  }

  private static int drawChar( Graphics g, int font, int ch, int x, int y ) {
    if ( font == 1 ) {
      return drawExtendedChar( g, font, ch, x, y );
    }
    if ( ch >= 0 ) {
      g.setClip( x, y, fontWidths[font][ch], fontHeight( font ) );
      g.drawImage( fontImages[font], x - fontSrcX[font][ch], y - fontSrcY[font][ch], 20 );
    }
    return charWidth( font, ch );
  }

  private static int drawExtendedChar( Graphics g, int font, int ch, int x, int y ) {
    int code = ch & 0xff;
    if ( code < 240 ) {
      g.setClip( x, y, fontWidths[font][code], fontHeight( font ) );
      g.drawImage( fontImages[font], x - ( 0xff & fontSrcX[font][code] ), y - ( 0xff & fontSrcY[font][code] ), 20 );
    }
    return charWidth( font, code );
  }

  /**
   * Example: centring a 90-pixel text uses mode 1, 90 >>> 1 = 45, so it starts 45 pixels left of
   * x; mode 0 shifts 90 by 31 bits, which gives 0.
   */
  private static int alignOffset( int mode, int size ) {
    return -( size >>> alignShifts[mode] );
  }

  private static void loadText() throws Exception {
    try {
      DataInputStream dis = Util.openResource( "/t0" );
      textIndex = Util.readShorts( dis, dis.readUnsignedShort() );
      textData = Util.readBytes( dis, dis.readUnsignedShort() );
    } catch ( Exception e ) {
      e.printStackTrace();
      lastException = e;
    }
  }

  private static int textLength( int textId ) {
    return textIndex[textId + 1] - textIndex[textId];
  }

  private static int textWidth( int font, byte[] text, int start, int end ) {
    int width = 0;
    for ( int i = start; i < end; i++ ) {
      width += charWidth( font, text[i] );
    }
    return width;
  }

  private static int fontHeight( int font ) {
    return fontHeights[font];
  }

  private static void drawTextAt( Graphics g, int font, int textId, int x, int y, byte[] data, short[] index, int align ) {
    drawText( g, font, data, index[textId], index[textId + 1], x, y, align );
  }

  /**
   * The low two bits of align choose the horizontal mode and the bits above choose the vertical
   * one. Alignment 5 centres both ways, 8 is left and bottom, 10 is right and bottom.
   */
  private static void drawText( Graphics g, int font, byte[] text, int start, int end, int x, int y, int align ) {
    if ( ( align & 3 ) != 0 ) {
      x += alignOffset( align & 3, textWidth( font, text, start, end ) );
    }
    if ( align > 3 ) {
      y += alignOffset( align >>> 2, fontHeight( font ) );
    }
    for ( int i = start; i < end; i++ ) {
      x += drawChar( g, font, text[i], x, y );
    }
  }

  /**
   * Builds digit glyph indexes right to left. Example for -305: the length is 4 (sign plus three
   * digits), positions 3 to 1 get 5, 0 and 3, and position 0 is then set to the minus glyph.
   */
  private static void drawNumber( Graphics g, int font, int value, int x, int y, int align ) {
    byte[] digits = new byte[10];
    boolean negative = value < 0;
    int length = 0;
    if ( negative ) {
      value = Math.abs( value );
      length++;
    }
    int rest = value;
    do {
      length++;
    } while ( ( rest /= 10 ) != 0 );
    int pos = length;
    int remaining = value;
    do {
      pos--;
      digits[pos] = ( byte ) ( remaining % 10 );
      remaining /= 10;
    } while ( pos > 0 );
    if ( negative ) {
      // glyph 10 is the minus sign
      digits[0] = 10;
    }
    drawText( g, font, digits, 0, length, x, y, align );
  }

  /**
   * Returns the length as a byte, so a text longer than 127 glyphs would give a negative length.
   */
  private static byte copyText( int textId, byte[] dest ) {
    int length = textLength( textId );
    System.arraycopy( textData, textIndex[textId], dest, 0, length );
    return ( byte ) length;
  }

  /**
   * Byte -2 forces a line break. Byte -1 is a space and a possible break point. When a line grows
   * past 331 pixels it breaks after the last space, and the width of the word being built carries
   * over to the new line. At most 100 line starts are kept.
   */
  private static void wrapHelpText( int textId ) {
    System.out.println( "Help_WrapText IN" );
    p_helpLineCount = 0;
    int[] starts = new int[100];
    starts[0] = 0;
    int lineWidth = 0;
    int widthAtSpace = 0;
    int lastSpace = -1;
    short end = textIndex[textId + 1];
    for ( int i = starts[0] = textIndex[textId]; i < end; i++ ) {
      byte ch = textData[i];
      switch ( ch ) {
      case -2:
        starts[++p_helpLineCount] = i + 1;
        lastSpace = -1;
        lineWidth = 0;
        widthAtSpace = 0;
        break;
      case -1:
        lastSpace = i;
        widthAtSpace = lineWidth += charWidth( 2, ch );
        break;
      default:
        if ( ( lineWidth += charWidth( 2, ch ) ) > 331 && lastSpace >= 0 ) {
          starts[++p_helpLineCount] = lastSpace + 1;
          lastSpace = -1;
          lineWidth -= widthAtSpace;
        }
        break;
      }
    }
    helpLineStarts = new short[p_helpLineCount + 1];
    for ( int i = 0; i <= p_helpLineCount; i++ ) {
      helpLineStarts[i] = ( short ) starts[i];
    }
  }

  /**
   * Line n is drawn into slot n modulo 12 of the back buffer at y 40 + 28 * slot, from its start
   * to one byte before the next start, which drops the break byte.
   */
  private static void drawHelpLine( int line ) {
    int y = 40 + line % 12 * 28;
    drawTiledBackground( backGraphics, 0, 0, 8, y, 331, 28 );
    if ( line < p_helpLineCount ) {
      drawText( backGraphics, 2, textData, helpLineStarts[line], helpLineStarts[line + 1] - 1, 8, y + 0, 0 );
    }
  }

  /**
   * Scrolls at most one line every two frames: one frame draws the new line and moves the offset,
   * the next only copies.
   */
  private static void drawHelpPage( Graphics g ) {
    if ( !p_helpScrolling ) {
      if ( scrollUp && p_helpOffset > 0 ) {
        p_helpOffset--;
        drawHelpLine( p_helpOffset );
        p_helpScrolling = true;
      } else if ( scrollDown && p_helpOffset < p_helpLastLine ) {
        drawHelpLine( p_helpOffset + 12 );
        p_helpOffset++;
        p_helpScrolling = true;
      }
    } else {
      p_helpScrolling = false;
    }
    g.setClip( 0, 0, 352, 416 );
    g.drawImage( backBuffer, 0, 0, 20 );
    // the back buffer is used as a ring of 12 lines; draw it in two parts when wrapped
    int shift = p_helpOffset % 12;
    if ( shift != 0 ) {
      int splitHeight = 336 - shift * 28;
      int splitY = 40 + splitHeight;
      g.setClip( 0, 40, 352, splitHeight );
      g.drawImage( backBuffer, 0, -336 + splitHeight, 20 );
      g.setClip( 0, splitY, 352, 336 - splitHeight );
      g.drawImage( backBuffer, 0, splitHeight, 20 );
    }
    scrollUp = false;
    scrollDown = false;
  }

  /**
   * Reads record 1 and closes the store before parsing, so the caller never needs to close
   * anything.
   */
  private static DataInputStream openRecordStream( String name ) throws Exception {
    RecordStore rs = RecordStore.openRecordStore( name, false );
    byte[] record = rs.getRecord( 1 );
    rs.closeRecordStore();
    return new DataInputStream( new ByteArrayInputStream( record ) );
  }

  /**
   * Deleting first makes the new data record 1 of a fresh store; errors are swallowed.
   */
  private static void writeRecord( String name, ByteArrayOutputStream data ) {
    try {
      deleteRecordStore( name );
      RecordStore rs = RecordStore.openRecordStore( name, true );
      rs.addRecord( data.toByteArray(), 0, data.size() );
      rs.closeRecordStore();
    } catch ( Exception e ) {
    }
  }

  private static void deleteRecordStore( String name ) {
    try {
      RecordStore.deleteRecordStore( name );
    } catch ( Exception e ) {
    }
  }

  /**
   * In game the text sits on a grid of black lines every 2 pixels across x 20 to 332 and y 182 to
   * 234.
   */
  private void drawMenuFrame( Graphics g, int text, int leftLabel, int rightLabel )
  {
    if ( screenState == 2 ) {
      g.setClip( 0, 0, 352, 416 );
      g.setColor( 0 );
      for ( int i = 0; i <= 52; i += 2 ) {
        g.drawLine( 20, 182 + i, 332, 182 + i );
      }
      for ( int i = 0; i <= 312; i += 2 ) {
        g.drawLine( 20 + i, 182, 20 + i, 234 );
      }
    }
    drawTextAt( g, 2, text, 176, 208, textData, textIndex, 5 );
    drawBottomBars( g, leftLabel, rightLabel );
  }

  private void releaseMenuImages() {
    menuBg = null;
    menuBar = null;
    menuFooter = null;
    menuBoardTile = null;
    menuBoardFrame = null;
    System.gc();
  }

  /**
   * Loads the menu images again after a game, which freed them.
   */
  public final void loadMenuImages() {
    try {
      Image.createImage( "/strelka_menu.png" );
      Image.createImage( "/menu_arrows.png" );
      menuBg = Image.createImage( "/menu0.png" );
      Image.createImage( "/menu1.png" );
      menuBar = Image.createImage( "/menu2.png" );
      menuFooter = Image.createImage( "/menu3.png" );
      menuBoardTile = Image.createImage( "/menu_board_1.png" );
      menuBoardFrame = Image.createImage( "/menu_board_2.png" );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Loads only what is missing: menu images when not present, and the HUD images when ball2Image
   * is absent. lastCuePull starts at the cue's rest position, so the first HUD frame moves
   * nothing. The 3D scene is loaded every time.
   */
  private final void loadAllResources()
  {
    System.out.println( "LOAD RES" );
    try {
      System.gc();
      if ( logoImage == null || menuFooter == null ) {
        Image.createImage( "/strelka_menu.png" );
        Image.createImage( "/menu_arrows.png" );
        menuBg = Image.createImage( "/menu0.png" );
        Image.createImage( "/menu1.png" );
        menuBar = Image.createImage( "/menu2.png" );
        menuFooter = Image.createImage( "/menu3.png" );
        menuBoardTile = Image.createImage( "/menu_board_1.png" );
        menuBoardFrame = Image.createImage( "/menu_board_2.png" );
      }
      if ( ball2Image == null ) {
        gameGrTxtImage = Image.createImage( "/game_gr_txt.png" );
        zeroImage = Image.createImage( "/0_3.png" );
        kiyImage = Image.createImage( "/kiy.png" );
        ball2Image = Image.createImage( "/boll2.png" );
        statusBarImage2 = Image.createImage( "/stbar_3.png" );
        statusBarImage = Image.createImage( "/stbar_1.png" );
        System.out.println( "load images = " );
        lastCuePull = ball2Image.getHeight() + 3;
      }
      cue.loadScene();
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }
}
