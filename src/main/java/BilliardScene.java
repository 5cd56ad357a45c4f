/*
 * Builds and draws an M3G billiard scene on a 352×416 canvas. loadScene loads the table world once
 * and builds every ball mesh, highlight mesh, sprite and the cue. After that, render is called
 * each frame: it clears the screen, advances a one-second linear camera tween, and, outside game
 * state 8, runs updateScene. updateScene reads ball positions and game state from
 * GameCanvas.instance, maps them into scene coordinates, places the meshes and sprites, sinks
 * pocketed balls and aims the camera. The cue's transform piles up per-frame deltas until
 * restoreCueTransform puts back the matrix captured at load. Other classes drive the scene through
 * setTargetAngle, startCameraTween, setCameraMode, startShot, startBallSink and resetShot, which
 * mostly set fields that the next render reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * 3D scene renderer for the billiard table.
 * Manages table/ball/cue meshes, camera, lighting, sprites,
 * ball rolling and sinking animation, and rendering.
 */
public final class BilliardScene implements Renderable {

    // ── Camera slot mode ──
    public int   cameraMode;
    /**
     * replayYaw and replayPitch are extra degrees of yaw and pitch. They are applied only after
     * the slot camera is placed for cameraMode values 2 to 7. cameraMode itself is 0 for the orbit
     * view, 1 for the view that tweens toward (-3, 0, 0), and 2 to 7 for the six fixed slot views
     * built in updateScene.
     */
    public float replayYaw;
    public float replayPitch;

    // ── Config ──
    public GameState constants = new GameState();

    // ── M3G objects ──
    public Graphics3D   renderer3D;
    /**
     * world is the graph taken from the table model and is the only graph render draws, so a node
     * must sit below it to be seen.
     */
    public World        world;
    public Camera       mainCamera;
    /**
     * secondCamera gets the same perspective and starting transform as mainCamera, but only
     * mainCamera is made the active camera in this class.
     */
    public Camera       secondCamera;

    // ── Meshes ──
    public Mesh[] ballMeshes           = new Mesh[17];
    /**
     * ballHighlightMeshes has 16 slots, but loadScene fills only 0 to 14. Ball 15 uses
     * ball15HighlightMeshes[0], so each access tests idx == 15 before indexing this array.
     */
    public Mesh[] ballHighlightMeshes  = new Mesh[16];
    public Mesh[] ball15HighlightMeshes = new Mesh[1];
    public Mesh   tableMesh;
    public Mesh   cueMesh;
    /**
     * cueGroup holds cueMesh in the loaded model. loadScene moves cueMesh out of it into
     * ballGroup, so the cue shares that group's 1.5× scale.
     */
    public Group  cueGroup;
    public Group  hiddenGroup;

    public Light        mainLight;
    public Light        fillLight;
    public Light        secondaryLight;
    /**
     * ballGroup comes from the loaded world. Every ball mesh, highlight, sprite, the indicator
     * group and the cue are added to it, and loadScene multiplies its scale by 1.5.
     */
    public Group        ballGroup;
    /**
     * indicatorGroup holds the eight indicator sprites. In state 1 it is moved to the cue ball and
     * turned with the camera; in other states it is hidden.
     */
    public Group        indicatorGroup;
    /**
     * Colour clearing is turned off on this background, so the black rectangle that render paints
     * stays behind the 3D image.
     */
    public Background   background;
    /**
     * canvasGraphics must be set from outside before render runs. render clips and clears it and
     * binds Graphics3D to it on each frame.
     */
    public Graphics     canvasGraphics;

    // ── Camera ──
    public float cameraTilt         = -15.0f;
    /**
     * Tween pairs: startCameraTilt and startDistance hold the values when a tween starts,
     * targetCameraTilt and targetDistance hold its end values, and render interpolates cameraTilt
     * and cameraDistance between them over 1000 ms. While angleChanged is set, referenceAngle and
     * targetCameraAngle do the same for cameraAngle.
     */
    public float targetCameraTilt   = 0.0f;
    public float startCameraTilt    = 0.0f;
    public float previousTilt       = 0.0f;
    public float referenceAngle     = 0.0f;
    public float cameraAngle        = 0.0f;
    public float targetCameraAngle  = 0.0f;
    public float startDistance;
    public float cameraDistance     = 20.0f;
    public float targetDistance;

    // ── Ball positions (table coordinates) ──
    public float[] ballX = new float[17];
    /**
     * Mapped table coordinates: ballX lies in [0, 6.1], taken from game x, and ballZ in [0,
     * 13.115], taken from game y. Index 16 is the placement ball. A sinking ball is set 0.3
     * outside this range at its pocket.
     */
    public float[] ballZ = new float[17];

    /**
     * pocketXPos, pocketZPos and pocketAngle are written by setSlotPosition and read by the
     * slot-camera branch of updateScene.
     */
    public float pocketXPos;
    public float pocketZPos;

    /**
     * cameraMoving stays true while a tween runs. render clears it once 1000 ms have passed since
     * GameCanvas.instance.cameraMoveStart.
     */
    public boolean cameraMoving;
    /**
     * shotInProgress is set by startShot and read by positionCue. A forward shot moves the cue
     * once and clears the flag; a backward shot leaves it set while the cue is pulled back.
     */
    public boolean shotInProgress;
    public boolean angleChanged;

    // ── FPS ──
    public long  lastFrameTime = System.currentTimeMillis();
    /**
     * fps and frameCount form a one-second window counter that updateFps advances on each render.
     */
    public int   fps           = 30;
    public int   frameCount    = 0;

    // ── Resources ──
    private Image     symbolsImage;
    /**
     * The loaded sheets are kept in fields so release can drop them. A null ballSpriteFile also
     * tells createBallSprite that the ball sprite sheet still has to be loaded.
     */
    private Image     ballSpriteFile;
    private Image     ballSpriteImage;
    private Image2D   symbolsImage2D;
    private Image2D   ballImage2D;
    private Image2D   tableImage2D;
    private Texture2D symbolsTexture;
    private Texture2D ballTexture;
    private Texture2D tableTexture;

    // ── Animation ──
    private boolean     firstFrame = true;
    public static long  hiddenTimer;

    // ── Shot launch ──
    public static int shotDirection;
    /**
     * shotDirection is 1 for a forward stroke and -1 for a pull-back, as positionCue reads it.
     * Both fields are static, so every instance shares one shot.
     */
    public static int shotPower;

    /**
     * currentTilt and currentZoom hold the latest interpolated tween values. render also copies
     * them into cameraTilt and cameraDistance.
     */
    public float currentTilt = 0.0f;
    public float currentZoom = 0.0f;

    // ── Sprites ──
    public Sprite3D[] numberSprites    = new Sprite3D[16];
    public Sprite3D[] ball15NumberSprites = new Sprite3D[1];
    /**
     * indicatorSprites are eight 8×8 crops of the table texture's image, laid in a row inside
     * indicatorGroup.
     */
    public Sprite3D[] indicatorSprites = new Sprite3D[8];

    public Appearance ballAppearance;
    /**
     * symbolsAppearance is one Appearance shared by all number sprites. Each createSymbolsSprite
     * call resets its compositing mode and texture, and that change reaches every number sprite
     * made earlier.
     */
    public Appearance symbolsAppearance = new Appearance();
    public Appearance indicatorAppearance;

    /**
     * BALL_SCALE multiplies the sprite scales: shadow sprites use 0.7 of it, and number sprites
     * use it in x and y with zero in z.
     */
    public float BALL_SCALE = 1.0f;

    // ── Main state ──
    public boolean initialized = false;

    /**
     * Holds the cue's generic matrix, captured at the end of loadScene. restoreCueTransform writes
     * it back, which drops every offset and rotation that positionCue has piled up.
     */
    public Transform cueHoldMatrix = new Transform();

    // ── Cue shadow sprites ──
    public Sprite3D[] shadowSprites    = new Sprite3D[14];
    /**
     * shadowSprites has 14 slots for balls 1 to 14, at index idx - 1. Ball 15 uses
     * ball15ShadowSprites[0], and the cue ball has no shadow sprite.
     */
    public Sprite3D[] ball15ShadowSprites = new Sprite3D[1];

    // ── Roll tracking ──
    public float[] prevBallX = new float[16];
    /**
     * Last frame's mapped positions, so rotateBall can turn each ball by the distance it moved
     * since then.
     */
    public float[] prevBallZ = new float[16];

    public float pocketAngle;
    /**
     * sinkFrames counts frames since a ball started sinking. Once it passes 5, updateScene hides
     * the ball and sets it back to 0.
     */
    public int[] sinkFrames = new int[16];
    /**
     * anyBallSinking is set true in the cue-ball sinking path and recomputed by
     * checkAnyBallSinking.
     */
    public boolean anyBallSinking;
    /**
     * tableType is 7 for a short game and 11 otherwise. quadrantOf recomputes it on each call, so
     * it follows changes to GameCanvas.isShortGame. quadrantOf uses it plus 2 as its bound, and
     * computeAimAngle divides by it.
     */
    public int tableType = GameCanvas.isShortGame ? 7 : 11;

    // ── Cue / shot state ──
    public float lastInput         = 0.0f;
    /**
     * lastInput and lastAimAngle hold the angle the cue was last turned to. positionCue rotates
     * only by the difference from them, because the cue transform keeps earlier rotations.
     */
    public float lastAimAngle      = 0.0f;
    /**
     * launchSpeedCap is the pull-back strength, at least 20. launchSpeed keeps it for the forward
     * stroke, which moves the cue by -launchSpeed / 500.
     */
    public float launchSpeedCap;
    public float launchSpeed;
    /**
     * cueOffset is the cue's current slide along its local y, and previousCueOffset is the value
     * before it. Only their difference is applied, because the cue transform keeps earlier moves.
     */
    public float cueOffset         = 0.0f;
    public float previousCueOffset = 0.0f;
    /**
     * recoilOffset grows by 0.05 per frame while state 10 recoils, and is reset to 0 in states
     * other than -1 and 10.
     */
    public float recoilOffset;
    /**
     * hitFlag makes the first 11 frames of state 10 restore the cue instead of recoiling it.
     * returnFrames counts those frames.
     */
    public boolean hitFlag;
    public int  returnFrames       = 0;

    public Image tableImage;
    /**
     * showNumbers is set by updateNumberCrop and lets updateScene show number sprites only in the
     * states that function accepts.
     */
    public boolean showNumbers;
    /**
     * pocketedFlag and targetSlot are set by startBallSink and drive the sinking animation.
     * ballBlocked is recomputed each frame by isBallInPath.
     */
    public boolean[] pocketedFlag = new boolean[16];
    public int[]     targetSlot   = new int[16];
    public boolean[] ballBlocked  = new boolean[16];

    /**
     * spriteCompositing is taken from the model on each loadHighlightMesh call. Sprites built
     * after a call use the object from that call.
     */
    public CompositingMode spriteCompositing;
    public Texture2D cueTexture;

    /**
     * The constructor does nothing, so loadScene must run, and canvasGraphics must be set, before
     * render or any camera method is used.
     */
    public BilliardScene() {
    }

    // ── Cleanup ──
    public final void release() {
        // Drops the world and the image references so their memory can be reclaimed. initialized
        // stays true, so loadScene will not build the scene again after this.
        world           = null;
        symbolsImage    = null;
        ballSpriteFile  = null;
        ballSpriteImage = null;
        tableImage      = null;
        tableImage2D    = null;
        System.gc();
    }

    // ── Camera control ──

    private void setTargetTilt(float tilt) {
        // Clamps the tilt from below. For example, -100 becomes -85, while -32.5 passes through.
        // Only the tween's start and target are stored; the tilt moves only while render runs a
        // tween.
        tilt = Math.max(-85.0f, tilt);
        previousTilt = startCameraTilt = cameraTilt;
        if (!cameraMoving) {
            previousTilt = startCameraTilt;
        }
        targetCameraTilt = tilt;
    }

    /**
     * Starts an angle tween from the current cameraAngle. The two checks below pick the short way
     * across 0/360. For example, going from 270 to 0 becomes 270 to 360, and going from 0 to 270
     * becomes 360 to 270.
     */
    public final void setTargetAngle(float angle) {
        referenceAngle = cameraAngle;
        targetCameraAngle = angle;

        if (targetCameraAngle == 0.0f && referenceAngle > 180.0f) {
            targetCameraAngle = 360.0f;
        }
        if (targetCameraAngle > 180.0f && referenceAngle == 0.0f) {
            referenceAngle = 360.0f;
        }

        // angleChanged makes render interpolate cameraAngle during the tween. render clears it
        // when the tween ends.
        angleChanged = true;

        System.out.println(new StringBuffer().append("DEG OLD= ").append(referenceAngle).toString());
        System.out.println(new StringBuffer().append("DEG = ").append(angle).toString());
    }

    /**
     * With animate true, this stores start and target distance for render to interpolate. The
     * caller must also set GameCanvas.instance.cameraMoveStart, as startCameraTween does, or the
     * tween runs against a stale start time.
     */
    public final void setDistance(float zoom, boolean animate) {
        // A call with animate false also clears cameraMoving, so it stops any tween that is running.
        cameraMoving = animate;
        if (animate) {
            startDistance = cameraDistance;
            targetDistance = zoom;
        } else {
            cameraDistance = zoom;
        }
    }

    /**
     * Records the stroke for positionCue to play out on later frames. Direction 1 pushes the cue
     * forward, and -1 pulls it back by an amount taken from GameCanvas.instance.cuePull.
     */
    public final void startShot(int direction, int power) {
        System.out.println(new StringBuffer().append("PREPARE KIY 3D : ").append(direction == 1 ? "FORWARD" : "BACKWARD").toString());
        shotPower = power;
        shotDirection = direction;
        shotInProgress = true;
        hiddenTimer = System.currentTimeMillis();
    }

    private void syncAngleFromState() {
        // In states other than 0, 4 and 9, the camera angle follows GameCanvas.instance.aimAngle
        // each frame. This runs before the tween code, so a running angle tween overwrites it.
        if (GameCanvas.instance.p_iGameState != 0 && GameCanvas.instance.p_iGameState != 4 && GameCanvas.instance.p_iGameState != 9) {
            cameraAngle = GameCanvas.instance.aimAngle;
        }
    }

    /**
     * Frame order: count fps, clear the screen, follow the aim angle, advance the tween, update
     * the scene unless the state is 8, then draw the world. Any exception is printed and the rest
     * of that frame is dropped.
     */
    public final void render() {
        try {
            updateFps();
            // The clip and clear cover the whole 352×416 area that the camera aspect assumes.
            // Because the background does not clear colour, this black fill is what shows behind
            // the table.
            canvasGraphics.setClip(0, 0, 352, 416);

            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 352, 416);

            int fillIdx = 0;

            syncAngleFromState();

            // The tween is linear over exactly 1000 ms. While a replay is paused the tween is
            // frozen, but time keeps counting, so a long pause ends the tween at its targets on
            // the next unpaused frame.
            if (cameraMoving && !GameCanvas.replayPaused) {
                if (System.currentTimeMillis() <= GameCanvas.instance.cameraMoveStart + 1000L) {
                    long elapsed = System.currentTimeMillis() - GameCanvas.instance.cameraMoveStart;
                    // Example: a start tilt of -32.5 and a target of -65 give -48.75 at 500 ms.
                    // The distance is interpolated in the same way.
                    currentTilt = startCameraTilt + (targetCameraTilt - startCameraTilt) * elapsed / 1000.0f;
                    currentZoom = startDistance   + (targetDistance - startDistance) * elapsed / 1000.0f;
                    cameraTilt     = currentTilt;
                    cameraDistance = currentZoom;
                    if (angleChanged) {
                        if (targetCameraAngle > 180.0f && referenceAngle == 0.0f) {
                            referenceAngle = 360.0f;
                        }
                        // Example: referenceAngle 270 and target 360 give 292.5 at 250 ms. After
                        // the tween the value is left at 360, not wrapped to 0.
                        cameraAngle = referenceAngle + (targetCameraAngle - referenceAngle) * elapsed / 1000.0f;
                    }

                    // The indicator dots are hidden while the camera moves and shown again when
                    // the tween ends.
                    for (fillIdx = 0; fillIdx < 8; fillIdx++) {
                        indicatorSprites[fillIdx].setRenderingEnable(false);
                    }
                } else {
                    // Once the second has passed, every tweened value snaps to its target and the
                    // tween stops. This covers frames that skipped past the exact end time.
                    angleChanged    = false;
                    cameraTilt      = targetCameraTilt;
                    cameraAngle     = targetCameraAngle;
                    cameraDistance  = targetDistance;
                    cameraMoving    = false;
                    // If the aim is locked, the end of the tween starts a forward stroke with
                    // power 100, except in states 10 and -1.
                    if (GameCanvas.instance.aimLocked && GameCanvas.instance.p_iGameState != 10 && GameCanvas.instance.p_iGameState != -1) {
                        startShot(1, 100);
                    }
                    for (fillIdx = 0; fillIdx < 8; fillIdx++) {
                        indicatorSprites[fillIdx].setRenderingEnable(true);
                    }
                }
            }

            // State 8 keeps the last frame's scene, which is drawn again without updates.
            if (GameCanvas.instance.p_iGameState != 8) {
                updateScene();
            }

            // bindTarget, render and releaseTarget must run in this order on each frame.
            // Graphics3D may draw only between bind and release.
            tableMesh.setRenderingEnable(true);
            renderer3D.bindTarget(canvasGraphics);
            renderer3D.render(world);
            renderer3D.releaseTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the symbols sheet only when GameCanvas.symbolsSheet is null; that call fills
     * symbolsImage, symbolsImage2D and symbolsTexture. The new sprite is a child of ballGroup and
     * starts hidden until updateScene shows it.
     */
    private Sprite3D createSymbolsSprite() {
        try {
            if (GameCanvas.symbolsSheet == null) {
                GameCanvas.symbolsSheet = Image.createImage("/symbols.png");
                symbolsImage = Image.createImage(GameCanvas.symbolsSheet);
                // 100 is Image2D.RGBA, so the sheet keeps its alpha.
                symbolsImage2D = new Image2D(100, symbolsImage);
                symbolsTexture = new Texture2D(symbolsImage2D);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        symbolsAppearance.setCompositingMode(spriteCompositing);
        symbolsAppearance.setTexture(0, symbolsTexture);
        Sprite3D sprite = new Sprite3D(true, symbolsImage2D, symbolsAppearance);
        ballGroup.addChild(sprite);
        sprite.setRenderingEnable(false);
        System.gc();
        return sprite;
    }

    /**
     * Builds one hidden shadow sprite from the ball sprite sheet, which is loaded on the first
     * call only. spriteCompositing must already hold an object, so loadHighlightMesh has to run
     * before this.
     */
    private Sprite3D createBallSprite() {
        try {
            if (ballSpriteFile == null) {
                ballSpriteFile = Image.createImage("/ball_sprite.png");
                ballSpriteImage = Image.createImage(ballSpriteFile);
                ballImage2D = new Image2D(100, ballSpriteImage);
                ballTexture = new Texture2D(ballImage2D);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // spriteCompositing is the single CompositingMode held by the scene. Setting its blending
        // here changes it for every Appearance that refers to it. 64 is CompositingMode.ALPHA, and
        // the 0.1 threshold drops almost fully transparent texels.
        spriteCompositing.setBlending(64);
        spriteCompositing.setAlphaThreshold(0.1F);
        // Each ball sprite gets its own Appearance, but all of them point to whichever compositing
        // object spriteCompositing held when they were built.
        ballAppearance = new Appearance();
        ballAppearance.setCompositingMode(spriteCompositing);
        ballAppearance.setTexture(0, ballTexture);
        Sprite3D sprite = new Sprite3D(true, ballImage2D, ballAppearance);
        ballGroup.addChild(sprite);
        sprite.setRenderingEnable(false);
        System.gc();
        return sprite;
    }

    /**
     * Builds one indicator sprite from the table texture's image. It is not attached here;
     * loadScene adds it to indicatorGroup.
     */
    private Sprite3D createIndicatorSprite() {
        // 65 is CompositingMode.ALPHA_ADD. It is set on the same shared spriteCompositing object
        // used by the ball and number sprites.
        spriteCompositing.setBlending(65);
        indicatorAppearance = new Appearance();
        indicatorAppearance.setCompositingMode(spriteCompositing);
        indicatorAppearance.setTexture(0, tableTexture);
        Sprite3D sprite = new Sprite3D(true, tableTexture.getImage(), indicatorAppearance);
        // 0.1 is only the start size. updateScene rescales all eight sprites from cameraDistance
        // on each frame.
        sprite.setScale(0.1F, 0.1F, 0.1F);
        return sprite;
    }

    /**
     * Picks which half of the symbols sheet a ball's number comes from, and whether numbers may be
     * shown. Only states 1, 5, 6 and 7 allow numbers; every other state hides them and returns at
     * once.
     */
    private void updateNumberCrop(int ballIdx) {
        if (GameCanvas.instance.p_iGameState != 1 && GameCanvas.instance.p_iGameState != 7 && GameCanvas.instance.p_iGameState != 6 && GameCanvas.instance.p_iGameState != 5) {
            showNumbers = false;
            return;
        }

        int imgH = symbolsImage.getHeight();
        int cropY = 0;
        showNumbers = true;

        // A label of 125 sends balls below 8 to the lower half, and 126 sends balls above 8 there.
        // Ball 8 never matches either test. Example: player 0 with label 125 gets the lower half
        // for ball 3 and the upper half for ball 10. Any player value other than 0 or 1 uses the
        // lower half.
        switch (GameCanvas.currentPlayer) {
            case 0:
                if (GameCanvas.instance.leftBallLabel == 125) {
                    if (ballIdx < 8) {
                        cropY = imgH / 2;
                    }
                } else if (GameCanvas.instance.leftBallLabel == 126) {
                    if (ballIdx > 8) {
                        cropY = imgH / 2;
                    }
                } else {
                    cropY = 0;
                }
                break;
            case 1:
                if (GameCanvas.instance.rightBallLabel == 125) {
                    if (ballIdx < 8) {
                        cropY = imgH / 2;
                    }
                } else if (GameCanvas.instance.rightBallLabel == 126) {
                    if (ballIdx > 8) {
                        cropY = imgH / 2;
                    }
                } else {
                    cropY = 0;
                }
                break;
            default:
                cropY = imgH / 2;
                break;
        }

        // Determine remaining ball status
        int remaining = 0;
        int count = 0;
        int prevIdx = 0;
        try {
            while (prevIdx < 16 && GameCanvas.instance.balls[prevIdx].active) {
                remaining = prevIdx++;
            }
        } catch (NullPointerException e) {
            count = prevIdx;
        }
        if (count == 0) count = 16;

        if (remaining == count - 1) {
            cropY = imgH / 2;
        }

        // Either of these two overrides forces the lower half and enables numbers. So the player
        // and label checks above decide the crop only when gameType is 11 and the game is not
        // short.
        if (GameCanvas.gameType != 11) {
            cropY = imgH / 2;
            showNumbers = true;
        }

        if (GameCanvas.isShortGame) {
            cropY = imgH / 2;
            showNumbers = true;
        }

        // Each number cell is 16 pixels wide, starting from ball 1. Ball 1 crops from x 0 and ball
        // 15 from x 224, using half the sheet's height. Callers never pass 0, which would give x
        // -16.
        if (ballIdx == 15) {
            ball15NumberSprites[0].setCrop(16 * (ballIdx - 1), cropY, 16, imgH / 2);
        } else {
            numberSprites[ballIdx].setCrop(16 * (ballIdx - 1), cropY, 16, imgH / 2);
        }
    }

    /**
     * Puts the camera back to its default distance and orbit mode, and sets the target tilt to -65
     * or -32.5 without starting a tween. In state 5 it also sets the tilt to -65 at once and
     * starts an angle change toward the aim angle rounded to a multiple of 180.
     */
    public final void resetCamera(boolean zoomedOut) {
        // Integer division rounds toward zero to a multiple of 180. For example, 270 gives 180, 90
        // gives 0 and -200 gives -180.
        int resetAngle = GameCanvas.instance.aimAngle / 180 * 180;
        GameCanvas.instance.aimAngle = 0;
        cameraDistance = 20.0F;
        setCameraMode(0);
        setTargetTilt(zoomedOut ? -65.0F : -32.5F);
        Transform t = new Transform();
        t.postTranslate(0.0F, 0.0F, cameraDistance);
        mainCamera.setTransform(t);
        if (GameCanvas.instance.p_iGameState == 5) {
            setCameraMode(0);
            cameraTilt = -65.0F;
            cameraDistance = 20.0F;
            referenceAngle = resetAngle;
            GameCanvas.instance.aimAngle = resetAngle;
            setTargetAngle((float) resetAngle);
        }
    }

    /**
     * Mode 0 only records the mode. Mode 1 moves the camera back by cameraDistance and zeroes its
     * translation. Any other mode passes the raw mode to setSlotPosition, while updateScene later
     * recomputes the slot as mode - 2 on each frame.
     */
    public final void setCameraMode(int mode) {
        Transform cameraPan = new Transform();
        cameraMode = mode;
        switch (mode) {
            case 0:
                return;
            case 1:
                cameraPan.postTranslate(0.0F, 0.0F, cameraDistance);
                mainCamera.setTransform(cameraPan);
                mainCamera.setTranslation(0.0F, 0.0F, 0.0F);
                return;
            default:
                setSlotPosition(mode);
        }
    }

    /**
     * Example: 45 frames over 1500 ms give fps 30. A window with no counted frames still reports
     * 1.
     */
    private void updateFps() {
        long now = System.currentTimeMillis();
        long dt = now - lastFrameTime;
        if (dt > 1000L) {
            // The count is divided by the elapsed seconds and never drops below 1. The
            // counter restarts at 1 because the current frame is the first of the new window.
            fps = (int)(frameCount * 1000L / dt);
            fps = fps == 0 ? 1 : fps;
            frameCount = 1;
            lastFrameTime = now;
        } else {
            frameCount++;
        }
    }

    // ── Main scene loading ──

    public final void loadScene() {
        // Runs once. initialized is set only after every step below succeeds, so an exception
        // leaves it false and a later call tries the whole load again.
        if (initialized) return;
        cameraMoving = false;

        renderer3D = Graphics3D.getInstance();
        try {
            // Uses the first World among the loaded roots. Without one, world stays null and the
            // find below throws into the catch.
            Object3D[] scene = Loader.load("/Billiard_table_01.m3g");
            for (int i = 0; i < scene.length; i++) {
                if (scene[i] instanceof World) {
                    world = (World)scene[i];
                    break;
                }
            }

            // The world.find calls look up nodes by their user IDs in the model. Each cast throws
            // if the model gives a node of another type.
            tableTexture = (Texture2D)world.find(8);

            mainCamera = new Camera();
            // Aspect 352 / 416 matches the screen that render clears and draws into.
            mainCamera.setPerspective(60.0F, 352.0F / 416.0F, 1.0F, 10000.0F);
            world.addChild(mainCamera);
            world.setActiveCamera(mainCamera);

            secondCamera = new Camera();
            secondCamera.setPerspective(60.0F, 352.0F / 416.0F, 1.0F, 10000.0F);
            world.addChild(secondCamera);

            Transform cameraPan = new Transform();
            cameraPan.postTranslate(0.0F, 0.0F, cameraDistance);
            mainCamera.setTransform(cameraPan);
            // Both cameras start 20 units back along z from the origin. Their orientation is set
            // later, in updateScene.
            secondCamera.setTransform(cameraPan);

            background = new Background();
            background.setColorClearEnable(false);
            world.setBackground(background);

            indicatorGroup = new Group();
            ballGroup = (Group)world.find(34);

            tableMesh = (Mesh)world.find(35);
            // 160 is PolygonMode.CULL_BACK.
            tableMesh.getAppearance(0).getPolygonMode().setCulling(160);
            tableMesh.setScale(2.5F, 2.5F, 2.5F);
            tableMesh.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
            tableMesh.setTranslation(0.0F, 0.0F, 0.2F);  // slight Z offset
            // setTranslation replaces the translation rather than adding to it, so the table ends
            // at (-1.7, 0, 0), scaled 2.5 and turned -90 degrees about y.
            tableMesh.setTranslation(-1.7F, 0.0F, 0.0F); // slight X offset

            mainLight = (Light)world.find(30);
            mainLight.setIntensity(2.5F);
            // 129 is Light.DIRECTIONAL for both model lights. The added fillLight below uses 128,
            // Light.AMBIENT.
            mainLight.setMode(129);

            secondaryLight = (Light)world.find(31);
            secondaryLight.setIntensity(0.6F);
            secondaryLight.setMode(129);

            fillLight = new Light();
            fillLight.setIntensity(2.5F);
            fillLight.setMode(128);
            world.addChild(fillLight);

            // Loading this highlight first also sets spriteCompositing, which createBallSprite and
            // createSymbolsSprite rely on. Moving it after those calls would give them no
            // compositing object.
            Mesh[] highlightTemp = new Mesh[18];
            highlightTemp[17] = loadHighlightMesh();
            highlightTemp[17].setScale(
                    2.5F * 1.2F,
                    2.5F * 1.2F,
                    2.5F * 1.2F);
            // Only the duplicate is added to ballGroup. Ball meshes and highlights below follow
            // the same pattern.
            ball15HighlightMeshes[0] = (Mesh)highlightTemp[17].duplicate();
            ballGroup.addChild(ball15HighlightMeshes[0]);

            ball15ShadowSprites[0] = createBallSprite();
            ball15ShadowSprites[0].setScale(BALL_SCALE * 0.7F, BALL_SCALE * 0.7F, BALL_SCALE * 0.7F);

            ball15NumberSprites[0] = createSymbolsSprite();
            ball15NumberSprites[0].setScale(BALL_SCALE, BALL_SCALE, 0.0F);

            Mesh[] ballTemp = new Mesh[17];

            // Index layout: meshes 0–15 are balls, and 16 is the placement ball. Ball 15 uses
            // ball15HighlightMeshes, ball15ShadowSprites and ball15NumberSprites. Balls 1–14 use
            // shadowSprites[idx-1], and balls 0–14 use numberSprites and ballHighlightMeshes.
            for (int idx = 0; idx < 17; idx++) {
                // Each ball loads /ball.m3g again, and each highlight too, so this loop reads that
                // file up to 33 times.
                ballTemp[idx] = loadBallMesh();
                ballTemp[idx].setScale(
                        2.5F * 1.2F,
                        2.5F * 1.2F,
                        2.5F * 1.2F);
                ballMeshes[idx] = (Mesh)ballTemp[idx].duplicate();
                ballGroup.addChild(ballMeshes[idx]);
                // Mode 1 gives every ball a red first material and a grey second one. The cue ball
                // is then repainted grey on both materials after the loop.
                applyMaterialColors(ballMeshes[idx], 1, 0xFF0000);

                // Index 16, the placement ball, gets only a mesh: no highlight, shadow or number
                // sprite.
                if (idx < 16) {
                    if (idx != 0 && idx != 15) {
                        shadowSprites[idx - 1] = createBallSprite();
                        shadowSprites[idx - 1].setScale(BALL_SCALE * 0.7F, BALL_SCALE * 0.7F, BALL_SCALE * 0.7F);
                    }

                    highlightTemp[idx] = loadHighlightMesh();
                    highlightTemp[idx].setScale(
                            2.5F * 1.2F,
                            2.5F * 1.2F,
                            2.5F * 1.2F);

                    if (idx < 15) {
                        ballHighlightMeshes[idx] = (Mesh)highlightTemp[idx].duplicate();
                        ballGroup.addChild(ballHighlightMeshes[idx]);

                        numberSprites[idx] = createSymbolsSprite();
                        numberSprites[idx].setScale(BALL_SCALE, BALL_SCALE, 0.0F);
                    }

                    if (idx != 0) {
                        // Sets the first number crop now. updateScene calls updateNumberCrop again
                        // on each frame.
                        updateNumberCrop(idx);
                    }
                }
            }

            applyMaterialColors(ballMeshes[0], 0, 0x929292);

            // The dots sit 0.6 apart on the group's local x axis, from -1.2 for index 0 to -5.4
            // for index 7.
            for (int idx = 0; idx < 8; idx++) {
                float xPos = -0.6F * (idx + 2);
                indicatorSprites[idx] = createIndicatorSprite();
                // Each dot is the 8×8 region at (135, 94) of the table texture's image.
                indicatorSprites[idx].setCrop(135, 94, 8, 8);
                indicatorSprites[idx].setRenderingEnable(true);
                indicatorSprites[idx].setTranslation(xPos, 0.0F, 0.0F);
                indicatorGroup.addChild(indicatorSprites[idx]);
            }

            ballGroup.addChild(indicatorGroup);

            cueGroup = (Group)world.find(32);
            cueMesh = (Mesh)cueGroup.find(33);
            hiddenGroup = (Group)world.find(28);
            hiddenGroup.setRenderingEnable(false);

            // The cue is moved from its model group into ballGroup so it is placed in the same
            // space as the balls.
            cueGroup.removeChild(cueMesh);
            ballGroup.addChild(cueMesh);

            // Scales ballGroup by 1.5 on top of whatever scale the model gave it. Because
            // loadScene runs once, this is applied only once.
            float[] scaleVec = new float[3];
            ballGroup.getScale(scaleVec);
            ballGroup.setScale(scaleVec[0] * 1.5F, scaleVec[1] * 1.5F, scaleVec[2] * 1.5F);

            float TABLE_TILT_ANGLE = -32.5F;
            cameraTilt = TABLE_TILT_ANGLE;

            initialized = true;
            // Captured last, after the cue has been moved, so restoreCueTransform returns it to
            // its loaded matrix.
            cueMesh.getTransform(cueHoldMatrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Material colors ──
    // mode 0 sets the same color on both materials, mode 1 colors the first and greys the second
    public static void applyMaterialColors(Mesh mesh, int mode, int color) {
        // 1024, 2048, 4096 and 8192 are Material.AMBIENT, DIFFUSE, EMISSIVE and SPECULAR, and
        // 16777215 is white. Both modes clear ambient and emissive and set a white specular. The
        // mesh must have at least two submeshes, each with a Material. Any mode other than 0 or 1
        // changes nothing.
        Appearance[] apps = new Appearance[2];
        apps[0] = mesh.getAppearance(0);
        apps[1] = mesh.getAppearance(1);
        Material mat1 = apps[0].getMaterial();
        Material mat2 = apps[1].getMaterial();

        switch (mode) {
            case 0:
                mat1.setColor(4096, 0);
                mat2.setColor(4096, 0);
                mat1.setColor(1024, 0);
                mat2.setColor(1024, 0);
                mat1.setColor(8192, 16777215);
                mat2.setColor(8192, 16777215);
                mat1.setColor(2048, color);
                mat2.setColor(2048, color);
                break;
            case 1:
                mat1.setColor(1024, 0);
                mat2.setColor(1024, 0);
                mat1.setColor(4096, 0);
                mat2.setColor(4096, 0);
                mat1.setColor(8192, 16777215);
                mat2.setColor(8192, 16777215);
                mat2.setColor(2048, 0x929292);
                mat1.setColor(2048, color);
                break;
        }
    }

    // ── Scene helpers ──

    // Maps a game coordinate in [srcMin, srcMax] onto [0, dstRange]
    private static float mapRange(float val, float srcMin, float srcMax, float dstRange) {
        // Example: game x 640 maps to 0, 11392 to 6.1, and the midpoint 6016 to 3.05. Game y 11072
        // maps to 6.5575, half of 13.115. Values outside the source range map outside [0,
        // dstRange].
        return dstRange * (val - srcMin) / (srcMax - srcMin);
    }

    public final void startCameraTween(float tilt, float distance) {
        // Starts a one-second tween of distance and tilt from now. It does not change the angle;
        // setTargetAngle has to be called separately for the camera to turn as well.
        GameCanvas.instance.cameraMoveStart = System.currentTimeMillis();
        setDistance(distance, true);
        setTargetTilt(tilt);
        cameraMoving = true;
    }

    /**
     * Slots 0 to 2 lie along x = 0 at z = 0, 6.5575 (half of 13.115) and 13.115. Slots 3 to 5 lie
     * along x = 6.1 at the same z values. Slot 8 is the middle of the x = 0 side moved 4.8 further
     * in z. Any other slot leaves the last values in place.
     */
    private void setSlotPosition(int slot) {
        switch (slot) {
            case 0:
                pocketXPos = 0.0F; pocketZPos = 0.0F; pocketAngle = 135.0F; return;
            case 1:
                pocketXPos = 0.0F; pocketZPos = 6.5575004F; pocketAngle = 90.0F;  return;
            case 2:
                pocketXPos = 0.0F; pocketZPos = 13.115001F; pocketAngle = 45.0F;  return;
            case 3:
                pocketXPos = 6.1F; pocketZPos = 0.0F; pocketAngle = 225.0F; return;
            case 4:
                pocketXPos = 6.1F; pocketZPos = 6.5575004F; pocketAngle = 270.0F; return;
            case 5:
                pocketXPos = 6.1F; pocketZPos = 13.115001F; pocketAngle = 315.0F; return;
            case 8:
                pocketXPos = 0.0F;
                pocketZPos = 6.5575004F + 4.8F;
                pocketAngle = 90.0F;
                break;
            default:
                break;
        }
    }

    /**
     * Clears recoil, the camera angles and every sinking state, puts the cue back at the origin of
     * ballGroup and stops any stroke. resetCamera runs first, and its angle changes are then
     * overwritten here with 0.
     */
    public final void resetShot() {
        recoilOffset = 0.0F;
        hitFlag = false;
        resetCamera(false);
        cameraAngle = 0.0F;
        referenceAngle = 0.0F;
        targetCameraAngle = 0.0F;
        ballGroup.removeChild(cueMesh);
        ballGroup.addChild(cueMesh);
        cueMesh.setTranslation(0.0F, 0.0F, 0.0F);
        cueOffset = 0.0F;
        shotInProgress = false;
        for (int i = 0; i < 16; i++) {
            pocketedFlag[i] = false;
            sinkFrames[i] = 0;
        }
    }

    /**
     * Resets the cue's matrix and zeroes the remembered angle. The next positionCue call then
     * rotates by the full current aim angle, which rebuilds the right orientation from the loaded
     * matrix.
     */
    public final void restoreCueTransform() {
        cueMesh.setTransform(cueHoldMatrix);
        lastInput = 0.0F;
        lastAimAngle = 0.0F;
    }

    /**
     * The cue shows in states 1, 2, 3, 4, 10 and -1, or whenever the aim is locked, but never
     * while a replay is paused.
     */
    private static boolean isCueVisible() {
        int state = GameCanvas.instance.p_iGameState;
        if ((state == 1 || state == 4 || state == 3 || state == 2 || state == 10 || state == -1 || GameCanvas.instance.aimLocked) && !GameCanvas.replayPaused) {
            return true;
        }
        return false;
    }

    // ── Quadrant from aim vector ──
    private int quadrantOf(int x, int y) {
        // Later tests override earlier ones within a bound of tableType + 2, which is 13 for
        // tableType 11. Example: (-5, -3) gives 1, (5, -3) gives 2, (5, 3) gives 3, and (0, 0)
        // gives 4 because the last test wins. A point outside every bound stays 1.
        tableType = GameCanvas.isShortGame ? 7 : 11;

        int q = 1;
        if (x >= -(tableType + 2) && x < 0 && y <= 0) {
            q = 1;
        }
        if (x >= 0 && x < tableType + 2 && y <= 0) {
            q = 2;
        }
        if (x <= tableType + 2 && x > 0 && y >= 0) {
            q = 3;
        }
        if (x <= 0 && x > -(tableType + 2) && y >= 0) {
            q = 4;
        }

        return q;
    }

    // ── Aim angle ──
    private float computeAimAngle() {
        // Scales the shot vector down by 20 and picks a quadrant from its whole-number parts. The
        // quadrant sets the base angle of 90, 180 or 270 and whether the MathUtil.arcFraction term
        // is added or taken away.
        float angle = 0.0F;
        float aimX = GameCanvas.instance.shotDirX / 20.0F;
        switch (quadrantOf((int)aimX, (int)(GameCanvas.instance.shotDirY / 20.0F))) {
            case 1:
                angle = 90.0F - MathUtil.arcFraction((aimX / (float)tableType)) * 90.0F;
                break;
            case 2:
                angle = 90.0F + MathUtil.arcFraction((aimX / (float)tableType)) * 90.0F;
                break;
            case 3:
                angle = 180.0F + (90.0F - MathUtil.arcFraction((aimX / (float)tableType)) * 90.0F);
                break;
            case 4:
                angle = 270.0F + MathUtil.arcFraction((aimX / (float)tableType)) * 90.0F;
                break;
            default:
                break;
        }
        return angle;
    }

    /**
     * Places the cue at (x, y, z) and adds this frame's slide and turn to its generic matrix.
     * Translation and orientation are set outright on each call, but the matrix keeps everything
     * added since the last restoreCueTransform, so only deltas may be applied here.
     */
    private void positionCue(float x, float y, float z) {
        cueMesh.setRenderingEnable(true);

        cueMesh.setScale(3.0F, 3.0F, 3.0F);

        Transform cueTransform = new Transform();
        Transform offsetTransform = new Transform();

        cueTransform.setIdentity();
        offsetTransform.setIdentity();

        // In state 5 the cue is hidden and reset, but the code below still runs and sets its pose.
        if (GameCanvas.instance.p_iGameState == 5) {
            restoreCueTransform();
            cueMesh.setRenderingEnable(false);
        }
        if (!GameCanvas.replayPaused) {
            if (GameCanvas.instance.p_iGameState == -1) {
                restoreCueTransform();
                shotInProgress = false;
            } else if (GameCanvas.instance.p_iGameState == 10) {
                // After another state sets hitFlag, the first 11 frames of state 10 hold the cue
                // at its loaded matrix. Only then does recoil start.
                if (hitFlag) {
                    returnFrames++;
                    restoreCueTransform();
                    if (returnFrames > 10) {
                        hitFlag = false;
                        returnFrames = 0;
                    }
                } else {
                    shotInProgress = false;
                    previousCueOffset = cueOffset;
                    // The stroke branch below is skipped and sets cueOffset back to 0. So each
                    // frame in this branch adds a fresh 0.05 along the cue's local y, and
                    // recoilOffset grows by the same amount.
                    cueOffset = 0.05F;
                    recoilOffset += cueOffset;
                    offsetTransform.postTranslate(0.0F, cueOffset - previousCueOffset, 0.0F);
                }
            } else {
                recoilOffset = 0.0F;
                hitFlag = true;
            }
        }

        // Outside states -1 and 10, the turn follows GameCanvas.instance.aimAngle; in those two
        // states it follows computeAimAngle. Example: last 25 and now 30 rotate the cue 5 degrees
        // this frame.
        float dt;
        if (GameCanvas.instance.p_iGameState != -1 && GameCanvas.instance.p_iGameState != 10) {
            dt = GameCanvas.instance.aimAngle - lastInput;
            lastInput = GameCanvas.instance.aimAngle;
            lastAimAngle = lastInput;
        } else {
            float aimAngle = computeAimAngle();
            dt = aimAngle - lastAimAngle;
            lastAimAngle = aimAngle;
            lastInput = lastAimAngle;
        }

        if (shotInProgress && !GameCanvas.replayPaused) {
            previousCueOffset = cueOffset;
            if (shotDirection == 1) {
                // The forward stroke runs once. Example: after a pull-back to launchSpeed 60
                // (offset 0.12), cueOffset becomes -0.12, so this frame moves the cue -0.24.
                cueOffset = -launchSpeed / 500.0F;
                shotInProgress = false;
            }
            if (shotDirection == -1) {
                // Integer arithmetic: a pull of 40 beyond cueYLimit gives 60, and 41 gives 61. The
                // result never drops below 20, so the smallest pull-back offset is 0.04.
                launchSpeedCap = Math.max(20, (GameCanvas.instance.cuePull - GameCanvas.instance.cueYLimit) * 3 / 2);
                cueOffset      = launchSpeedCap / 500.0F;
                launchSpeed    = launchSpeedCap;
            }
            offsetTransform.postTranslate(0.0F, cueOffset - previousCueOffset, 0.0F);
        } else {
            cueOffset = 0.0F;
            shotInProgress = false;
        }

        if (GameCanvas.instance.p_iGameState == -1) {
            restoreCueTransform();
        }
        if (firstFrame) {
            firstFrame = false;
        }

        // The rotation is added after the slide inside offsetTransform, about the cue's local x
        // axis.
        offsetTransform.postRotate(dt, 1.0F, 0.0F, 0.0F);
        cueMesh.setOrientation(90.0F, 0.0F, 0.0F, 1.0F);
        cueMesh.setTranslation(x, y, z);
        // getTransform reads only the generic matrix, and setTransform writes it back with this
        // frame's delta multiplied in. This is where the deltas pile up.
        cueMesh.getTransform(cueTransform);
        cueTransform.postMultiply(offsetTransform);
        cueMesh.setTransform(cueTransform);
    }

    // ── Load table texture ──
    public final void loadTableTexture(int id) {
        // Example: id 3 loads /table3.png. The image replaces the contents of the texture found in
        // the world as node 8. On a failed load the exception is printed, and tableImage may be
        // left null with the texture unchanged.
        try {
            tableImage = null;
            System.gc();
            tableImage = Image.createImage(new StringBuffer().append("/table").append(id).append(".png").toString());
            tableImage2D = null;
            System.gc();
            tableImage2D = new Image2D(100, tableImage);
            tableTexture.setImage(tableImage2D);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Main scene update ──
    private void updateScene() {
        // Moves every node to match GameCanvas.instance for the current state, then sets
        // visibility for all balls. States outside the listed cases only get the placement-ball
        // and visibility passes below the switch.
        try {
            Transform transform2 = new Transform();
            int gameState = GameCanvas.instance.p_iGameState;
            switch (gameState) {
                case -1: {
                    // State -1 does not re-read positions. The cue goes at the cue ball's mapped
                    // position from the last frame that mapped it.
                    float cueZ = ballX[0] + -3.05F;
                    float cueX = -ballZ[0] + 4.8F;
                    if (isCueVisible()) {
                        positionCue(cueX, 2.1F, cueZ);
                        break;
                    }
                    restoreCueTransform();
                    shotInProgress = false;
                    cueMesh.setRenderingEnable(false);
                    break;
                }
                case 3:
                case 4: {
                    // Cases 3 and 4 fall through into the shared block, which sets the camera
                    // again further down.
                    transform2.setIdentity();
                    transform2.postTranslate(0.0F, 0.0F, cameraDistance);
                    mainCamera.setTransform(transform2);
                    mainCamera.setOrientation(cameraAngle - 90.0F, 0.0F, 1.0F, 0.0F);
                    mainCamera.postRotate(cameraTilt, 1.0F, 0.0F, 0.0F);
                }
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                    // State 5 keeps the camera and the aim at angle 0.
                    if (gameState == 5) {
                        cameraAngle = 0.0F;
                        GameCanvas.instance.aimAngle = 0;
                    }

                    // The old position is saved before the new one is mapped, so rotateBall sees
                    // this frame's movement.
                    prevBallX[0] = ballX[0];
                    prevBallZ[0] = ballZ[0];

                    ballX[0] = mapRange((float)GameCanvas.instance.balls[0].x, 640.0F, 11392.0F, 6.1F);
                    ballZ[0] = mapRange((float)GameCanvas.instance.balls[0].y, 640.0F, 21504.0F, 13.115001F);

                    // Scene x is 4.8 - ballZ and scene z is ballX - 3.05, at height 2.1. Example:
                    // the table centre (3.05, 6.5575) lands at scene (-1.7575, 2.1, 0).
                    float cueX = ballX[0];
                    float cueZ = cueX + -3.05F;
                    cueX = -ballZ[0];
                    cueX += 4.8F;
                    ballMeshes[0].setRenderingEnable(true);
                    ballMeshes[0].setTranslation(cueX, 2.1F, cueZ);

                    if (isCueVisible()) {
                        positionCue(cueX, 2.1F, cueZ);
                    } else {
                        restoreCueTransform();
                        shotInProgress = false;
                        cueMesh.setRenderingEnable(false);
                    }

                    rotateBall(0);
                    ballHighlightMeshes[0].setRenderingEnable(true);
                    ballHighlightMeshes[0].setTranslation(cueX, 1.8F, cueZ);
                    numberSprites[0].setTranslation(cueX, 3.1F, cueZ);
                    numberSprites[0].postRotate(45.0F, 1.0F, 0.0F, 0.0F);

                    // A sinking ball drops 0.7 per frame. After 6 frames (sinkFrames > 5) it is
                    // hidden and its sink state is cleared. For example, frame 3 puts it at y = 0.
                    if (pocketedFlag[0]) {
                        sinkFrames[0]++;
                        anyBallSinking = true;
                        float sinkOffset = 0.3F;

                        // A sinking ball jumps to its pocket, 0.3 beyond the rail: x -0.3 for
                        // slots 0 to 2 and 6.4 for slots 3 to 5. Any other slot keeps the position
                        // from this frame.
                        switch (targetSlot[0]) {
                            case 0:
                                ballX[0] = 0.0F - sinkOffset;
                                ballZ[0] = 0.0F;
                                break;
                            case 1:
                                ballX[0] = 0.0F - sinkOffset;
                                ballZ[0] = 6.5575004F;
                                break;
                            case 2:
                                ballX[0] = 0.0F - sinkOffset;
                                ballZ[0] = 13.115001F;
                                break;
                            case 3:
                                ballX[0] = 6.1F + sinkOffset;
                                ballZ[0] = 0.0F;
                                break;
                            case 4:
                                ballX[0] = 6.1F + sinkOffset;
                                ballZ[0] = 6.5575004F;
                                break;
                            case 5:
                                ballX[0] = 6.1F + sinkOffset;
                                ballZ[0] = 13.115001F;
                                break;
                            default:
                                break;
                        }

                        float sinkZ = ballX[0];
                        sinkZ = sinkZ + -3.05F;
                        float sinkX = -ballZ[0];
                        sinkX += 4.8F;
                        ballMeshes[0].setTranslation(sinkX, 2.1F + sinkFrames[0] * -0.7F, sinkZ);
                    }

                    if (sinkFrames[0] > 5) {
                        ballMeshes[0].setRenderingEnable(false);
                        ballHighlightMeshes[0].setRenderingEnable(false);
                        pocketedFlag[0] = false;
                        sinkFrames[0] = 0;
                    }

                    if (gameState == 1 || gameState == 5 || gameState == 4 || gameState == 10 || gameState == -1) {
                        if (cameraMoving && System.currentTimeMillis() <= GameCanvas.instance.cameraMoveStart + 1000L) {
                            long dt = System.currentTimeMillis() - GameCanvas.instance.cameraMoveStart;
                            // During a tween in mode 1, the look-at point slides from the cue ball
                            // to (-3, 0, 0). In other modes it slides from the origin to the cue
                            // ball. Example: at 500 ms in mode 1 with cueX 1.0 and cueZ 2.0, it
                            // sits at (-1.0, 1.05, 1.0).
                            if (cameraMode == 1) {
                                mainCamera.setTranslation(cueX - (cueX + 3.0F) * dt / 1000.0F, 2.1F - 2.1F * dt / 1000.0F, cueZ - cueZ * dt / 1000.0F);
                            } else {
                                mainCamera.setTranslation(cueX * dt / 1000.0F, 2.1F * dt / 1000.0F, cueZ * dt / 1000.0F);
                            }
                        } else if (cameraMode == 1) {
                            mainCamera.setTranslation(-3.0F, 0.0F, 0.0F);
                        } else {
                            mainCamera.setTranslation(cueX, 2.1F, cueZ);
                        }
                        // The orientation must be set before the tilt is added, because
                        // setOrientation replaces the rotation. The matrix only moves the camera
                        // back by cameraDistance along its own z, so the camera circles the
                        // translated point and faces it.
                        mainCamera.setOrientation(cameraAngle - 90.0F, 0.0F, 1.0F, 0.0F);
                        transform2.setIdentity();
                        transform2.postTranslate(0.0F, 0.0F, cameraDistance);
                        mainCamera.setTransform(transform2);
                        mainCamera.postRotate(cameraTilt, 1.0F, 0.0F, 0.0F);
                    }

                    if (gameState == 1) {
                        // The dot row is placed at the cue ball and turned opposite to the camera
                        // angle, so its local negative-x line points away from the ball.
                        indicatorGroup.setOrientation(cameraAngle + 180.0F, 0.0F, 1.0F, 0.0F);
                        float indX = -ballZ[0];
                        indX += 4.8F;
                        float indZ = ballX[0];
                        indZ = indZ + -3.05F;
                        indicatorGroup.setTranslation(indX, 2.1F, indZ);
                        indicatorGroup.setRenderingEnable(true);
                    } else {
                        indicatorGroup.setRenderingEnable(false);
                    }

                    // Process all other balls for normal frames
                    for (int ballIdx = 1; ballIdx < 16; ballIdx++) {
                        if (GameCanvas.instance.balls[ballIdx].active) {
                            prevBallX[ballIdx] = ballX[ballIdx];
                            prevBallZ[ballIdx] = ballZ[ballIdx];
                            ballX[ballIdx] = mapRange((float)GameCanvas.instance.balls[ballIdx].x, 640.0F, 11392.0F, 6.1F);
                            ballZ[ballIdx] = mapRange((float)GameCanvas.instance.balls[ballIdx].y, 640.0F, 21504.0F, 13.115001F);

                            float bx = ballX[ballIdx];
                            float bz = bx + -3.05F;
                            bx = -ballZ[ballIdx];
                            bx += 4.8F;
                            ballMeshes[ballIdx].setRenderingEnable(true);
                            ballMeshes[ballIdx].setTranslation(bx, 2.1F, bz);
                            rotateBall(ballIdx);

                            if (ballIdx == 15) {
                                ball15HighlightMeshes[0].setRenderingEnable(true);
                                ball15HighlightMeshes[0].setTranslation(bx, 1.8F, bz);
                                ball15ShadowSprites[0].setTranslation(bx, 2.1F, bz);
                                ball15NumberSprites[0].setTranslation(bx, 3.1F, bz);
                            } else {
                                ballHighlightMeshes[ballIdx].setTranslation(bx, 1.8F, bz);
                                ballHighlightMeshes[ballIdx].setRenderingEnable(true);
                                if (ballIdx != 0) {
                                    shadowSprites[ballIdx - 1].setTranslation(bx, 2.1F, bz);
                                    numberSprites[ballIdx].setTranslation(bx, 3.1F, bz);
                                }
                            }
                        } else {
                            if (pocketedFlag[ballIdx]) {
                                sinkFrames[ballIdx]++;
                                float sinkOffset = 0.3F;
                                switch (targetSlot[ballIdx]) {
                                    case 0:
                                        ballX[ballIdx] = 0.0F - sinkOffset;
                                        ballZ[ballIdx] = 0.0F;
                                        break;
                                    case 1:
                                        ballX[ballIdx] = 0.0F - sinkOffset;
                                        ballZ[ballIdx] = 6.5575004F;
                                        break;
                                    case 2:
                                        ballX[ballIdx] = 0.0F - sinkOffset;
                                        ballZ[ballIdx] = 13.115001F;
                                        break;
                                    case 3:
                                        ballX[ballIdx] = 6.1F + sinkOffset;
                                        ballZ[ballIdx] = 0.0F;
                                        break;
                                    case 4:
                                        ballX[ballIdx] = 6.1F + sinkOffset;
                                        ballZ[ballIdx] = 6.5575004F;
                                        break;
                                    case 5:
                                        ballX[ballIdx] = 6.1F + sinkOffset;
                                        ballZ[ballIdx] = 13.115001F;
                                        break;
                                    default:
                                        break;
                                }
                                int depthOffset;
                                // In states 5 and 1 a sinking ball starts 3 units lower. Example:
                                // at frame 1 it sits at 2.1 - 0.7 - 3 = -1.6, instead of 1.4 in
                                // other states.
                                if (gameState == 5 || gameState == 1) {
                                    depthOffset = 3;
                                } else {
                                    depthOffset = 0;
                                }
                                float netZ = ballX[ballIdx];
                                netZ = netZ + -3.05F;
                                float netX = -ballZ[ballIdx];
                                netX += 4.8F;
                                ballMeshes[ballIdx].setTranslation(netX, 2.1F + sinkFrames[ballIdx] * -0.7F - depthOffset, netZ);
                            }
                            // At frame 6 the ball and its highlight are hidden and its sinking
                            // state is cleared. An inactive ball that is not sinking also falls
                            // through here with sinkFrames 0 and is left alone.
                            if (sinkFrames[ballIdx] > 5) {
                                ballMeshes[ballIdx].setRenderingEnable(false);
                                if (ballIdx == 15) {
                                    ball15HighlightMeshes[0].setRenderingEnable(false);
                                } else {
                                    ballHighlightMeshes[ballIdx].setRenderingEnable(false);
                                }
                                pocketedFlag[ballIdx] = false;
                                sinkFrames[ballIdx] = 0;
                            }
                        }
                    }

                    // Handle camera slot modes
                    if (cameraMode > 1 && cameraMode < 8) {
                        int slot = cameraMode - 2;
                        float slotOffset = 0.0F;
                        if (cameraMode == 8) {
                            setSlotPosition(cameraMode);
                            slotOffset = -1.0F;
                        } else {
                            setSlotPosition(slot);
                        }
                        // The slot yaw is added after the cameraAngle yaw, so the view turns
                        // further by -pocketAngle. Example: slot 1 gives -90.
                        float slotYaw = -pocketAngle;
                        switch (slot) {
                            case 0:
                            case 3:
                                slotOffset = -5.5F;
                                break;
                            case 1:
                            case 4:
                                slotOffset = -1.0F;
                                break;
                            case 2:
                            case 5:
                                slotOffset = 3.0F;
                                break;
                            default:
                                break;
                        }
                        mainCamera.setOrientation(cameraAngle - 90.0F, 0.0F, 1.0F, 0.0F);
                        transform2.setIdentity();
                        transform2.postTranslate(0.0F, 0.0F, 22.5F);
                        mainCamera.setTransform(transform2);
                        mainCamera.postRotate(slotYaw, 0.0F, 1.0F, 0.0F);
                        float slotX = -pocketZPos;
                        float slotZ = -pocketXPos;
                        // Example: slot 1 (pocket 0, 6.5575) gives a translation of (-2.7575,
                        // -2.1, 3.05).
                        mainCamera.setTranslation(slotX + 4.8F + slotOffset, -2.1F, slotZ - -3.05F);
                        // The replay yaw and pitch are applied last, so they turn the slot view
                        // around its own axes.
                        mainCamera.postRotate(replayYaw, 0.0F, 1.0F, 0.0F);
                        mainCamera.postRotate(replayPitch, 1.0F, 0.0F, 0.0F);
                    } else {
                        // Orbit view for modes 0 and 1. It writes the matrix after the orientation
                        // and adds the tilt last, for the same reason as above.
                        mainCamera.setOrientation(cameraAngle - 90.0F, 0.0F, 1.0F, 0.0F);
                        transform2.setIdentity();
                        transform2.postTranslate(0.0F, 0.0F, cameraDistance);
                        mainCamera.setTransform(transform2);
                        mainCamera.setOrientation(cameraAngle - 90.0F, 0.0F, 1.0F, 0.0F);
                        mainCamera.postRotate(cameraTilt, 1.0F, 0.0F, 0.0F);
                    }
                    break;
                default:
                    break;
            }

            // Handle ball 16 visibility
            if (gameState == 7 || GameCanvas.callPocketMode && gameState == -1) {
                ballX[16] = mapRange((float)GameCanvas.instance.balls[GameCanvas.activeBall].x, 640.0F, 11392.0F, 6.1F);
                ballZ[16] = mapRange((float)GameCanvas.instance.balls[GameCanvas.activeBall].y, 640.0F, 21504.0F, 13.115001F);

                float placeZ = ballX[16];
                placeZ = placeZ + -3.05F + GameCanvas.instance.placeOffset;
                float placeX = -ballZ[16];
                placeX += 4.8F;
                ballMeshes[16].setTranslation(placeX, 2.1F, placeZ);

                float[] scale15 = new float[3];
                ballMeshes[15].getScale(scale15);
                // The scale is derived from ball 15 rather than from ball 16 itself, so repeating
                // this each frame gives the same size and does not grow.
                ballMeshes[16].setScale(scale15[0] * 1.2F, scale15[1] * 1.2F, scale15[2] * 1.2F);
                ballMeshes[16].setRenderingEnable(true);

                // The camera is lowered 2.5 by multiplying into the matrix set earlier this frame,
                // so the drop applies once per frame and does not pile up. This is skipped in
                // call-pocket mode during state -1.
                if (!GameCanvas.callPocketMode || gameState != -1) {
                    Transform lowerTransform = new Transform();
                    Transform cameraTransform = new Transform();
                    lowerTransform.setIdentity();
                    lowerTransform.postTranslate(0.0F, -2.5F, 0.0F);
                    mainCamera.getTransform(cameraTransform);
                    cameraTransform.postMultiply(lowerTransform);
                    mainCamera.setTransform(cameraTransform);
                }
            } else if (gameState == 6 || GameCanvas.callPocketMode && gameState == 10) {
                float sinkOffset = 0.3F;
                switch (GameCanvas.selectedPocket) {
                    case 0:
                        ballX[16] = 0.0F - sinkOffset;
                        ballZ[16] = 0.0F;
                        break;
                    case 1:
                        ballX[16] = 0.0F - sinkOffset;
                        ballZ[16] = 6.5575004F;
                        break;
                    case 2:
                        ballX[16] = 0.0F - sinkOffset;
                        ballZ[16] = 13.115001F;
                        break;
                    case 3:
                        ballX[16] = 6.1F + sinkOffset;
                        ballZ[16] = 0.0F;
                        break;
                    case 4:
                        ballX[16] = 6.1F + sinkOffset;
                        ballZ[16] = 6.5575004F;
                        break;
                    case 5:
                        ballX[16] = 6.1F + sinkOffset;
                        ballZ[16] = 13.115001F;
                        break;
                    default:
                        break;
                }
                float sinkZ = ballX[16];
                sinkZ = sinkZ + -3.05F + GameCanvas.instance.placeOffset;
                float sinkX = -ballZ[16];
                sinkX += 4.8F;
                ballMeshes[16].setRenderingEnable(true);
                ballMeshes[16].setTranslation(sinkX, 2.1F, sinkZ);

                if (!GameCanvas.callPocketMode || gameState != 10) {
                    Transform lowerTransform = new Transform();
                    Transform cameraTransform = new Transform();
                    lowerTransform.setIdentity();
                    lowerTransform.postTranslate(0.0F, -2.5F, 0.0F);
                    mainCamera.getTransform(cameraTransform);
                    cameraTransform.postMultiply(lowerTransform);
                    mainCamera.setTransform(cameraTransform);
                }
            } else {
                ballMeshes[16].setRenderingEnable(false);
            }

            // Update all ball visibility and number crops
            for (int ballIdx = 0; ballIdx < 16; ballIdx++) {
                if (ballIdx != 0) {
                    updateNumberCrop(ballIdx);
                }

                ballBlocked[ballIdx] = isBallInPath(ballIdx);

                // A ball on the aim path is hidden while the cue shows; its shadow sprite takes
                // its place below.
                ballMeshes[ballIdx].setRenderingEnable(GameCanvas.instance.balls[ballIdx].active && !(isCueVisible() && ballBlocked[ballIdx]));

                if (ballIdx == 15) {
                    ball15HighlightMeshes[0].setRenderingEnable(GameCanvas.instance.balls[ballIdx].active);
                } else {
                    ballHighlightMeshes[ballIdx].setRenderingEnable(GameCanvas.instance.balls[ballIdx].active);
                }

                if (ballIdx != 0) {
                    // When the shadow shows, the highlight mesh is hidden, so only one marker is
                    // drawn for that ball.
                    boolean shouldShowShadow = GameCanvas.instance.balls[ballIdx].active && isBallInPath(ballIdx) && isCueVisible();
                    if (shouldShowShadow) {
                        if (ballIdx == 15) {
                            ball15ShadowSprites[0].setRenderingEnable(true);
                            ball15HighlightMeshes[0].setRenderingEnable(false);
                        } else {
                            shadowSprites[ballIdx - 1].setRenderingEnable(true);
                            ballHighlightMeshes[ballIdx].setRenderingEnable(false);
                        }
                    } else if (ballIdx == 15) {
                        ball15ShadowSprites[0].setRenderingEnable(false);
                    } else {
                        shadowSprites[ballIdx - 1].setRenderingEnable(false);
                    }
                }

                if (!GameCanvas.instance.balls[ballIdx].active) {
                    // An inactive ball stays drawn only while its pocketedFlag is set, which lets
                    // the sinking animation be seen.
                    ballMeshes[ballIdx].setRenderingEnable(pocketedFlag[ballIdx]);
                }

                // Numbers need the global switch, a non-cue ball and showNumbers from
                // updateNumberCrop, which was just run for this ball. They are drawn only on
                // active balls.
                if (GameCanvas.showBallNumbers && ballIdx != 0 && showNumbers) {
                    if (ballIdx == 15) {
                        ball15NumberSprites[0].setRenderingEnable(GameCanvas.instance.balls[ballIdx].active);
                    } else {
                        numberSprites[ballIdx].setRenderingEnable(GameCanvas.instance.balls[ballIdx].active);
                    }
                } else {
                    if (ballIdx == 15) {
                        ball15NumberSprites[0].setRenderingEnable(false);
                    } else {
                        numberSprites[ballIdx].setRenderingEnable(false);
                    }
                }

                if (GameCanvas.instance.p_iGameState > 5 && GameCanvas.instance.p_iGameState < 10 && GameCanvas.instance.balls[ballIdx].pocket != -1) {
                    ballMeshes[ballIdx].setRenderingEnable(false);
                    (ballIdx == 15 ? ball15HighlightMeshes[0] : ballHighlightMeshes[ballIdx]).setRenderingEnable(false);
                }

                if (gameState == 5) {
                    ballHighlightMeshes[0].setRenderingEnable(true);
                }
                // Runs last, so an active ball off the aim path is shown even if the state 6 to 9
                // rule above hid it.
                if (GameCanvas.instance.balls[ballIdx].active && !ballBlocked[ballIdx]) {
                    ballMeshes[ballIdx].setRenderingEnable(true);
                }
            }

            // The dot size grows with distance: 5 gives 0.1, 20 gives 0.2 and 35 gives 0.3.
            float indScale = (cameraDistance - 5.0f) * 0.1f / 15.0f + 0.1f;
            for (int idx = 0; idx < 8; idx++) {
                indicatorSprites[idx].setScale(indScale, indScale, indScale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first sinking ball, leaving anyBallSinking true. It ends false only when no
     * pocketedFlag is set.
     */
    public final void checkAnyBallSinking() {
        for (int i = 0; i < 16; i++) {
            anyBallSinking = pocketedFlag[i];
            if (anyBallSinking) return;
        }
    }

    // Checks whether the ball lies near the cue ball's aiming line
    private boolean isBallInPath(int ballIdx) {
        // Samples 39 points going back from the cue ball along the aim vector, scaled so that one
        // step is 21 × 3 game units when the vector's length equals aimRadius. A zero aimRadius
        // throws ArithmeticException, which ends updateScene's frame in its catch.
        long stepY = GameCanvas.instance.shotDirY * 21L / GameCanvas.aimRadius;
        long stepX = GameCanvas.instance.shotDirX * 21L / GameCanvas.aimRadius;

        for (int step = 1; step < 40; step++) {
            // The x step is taken from shotDirY and the y step from shotDirX. Example: shotDirX 0
            // and shotDirY equal to aimRadius give steps of 63 game units in x, about 0.036 table
            // units, reaching about 1.39 at step 39.
            int pathX = (int)GameCanvas.instance.balls[0].x - (int) (step * 1 * 3 * stepY);
            int pathY = (int)GameCanvas.instance.balls[0].y - (int) (step * 1 * 3 * stepX);
            float mappedX = mapRange((float)pathX, 640.0F, 11392.0F, 6.1F);
            float mappedZ = mapRange((float)pathY, 640.0F, 21504.0F, 13.115001F);
            // A ball counts as being in the path if it lies within a 1.2-wide square around any
            // sample. The cue ball itself never counts.
            if (ballX[ballIdx] >= mappedX - 0.6F && ballX[ballIdx] <= mappedX + 0.6F && ballZ[ballIdx] >= mappedZ - 0.6F && ballZ[ballIdx] <= mappedZ + 0.6F && ballIdx != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next updateScene moves the ball to slot 0 to 5 and starts lowering it, once it is
     * inactive in the game state or at once for the cue ball. An out-of-range slot still sinks the
     * ball at its last position.
     */
    public final void startBallSink(int slot, int ballIdx) {
        this.targetSlot[ballIdx] = slot;
        this.pocketedFlag[ballIdx] = true;
    }

    /**
     * The ball turns 360 degrees about z for each 1.8849 units moved in z, and the same about x
     * for movement in x. Example: 0.18849 units gives 36 degrees. preRotate builds the turn into
     * the existing orientation, so rolling keeps adding up across frames.
     */
    private void rotateBall(int idx) {
        float dx = ballX[idx] - prevBallX[idx];
        float dz = ballZ[idx] - prevBallZ[idx];
        float rollZ = dz * 360.0f / 1.8849001f;
        float rollX = dx * 360.0f / 1.8849001f;
        this.ballMeshes[idx].preRotate(rollZ, 0.0f, 0.0f, 1.0f);
        this.ballMeshes[idx].preRotate(rollX, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Returns the first Mesh child of the first World in /ball.m3g, grey and back-face culled on
     * both submeshes. If there is no World or no Mesh, the calls after the loop throw on the null
     * mesh and the catch returns null.
     */
    private Mesh loadBallMesh() {
        Mesh mesh = null;

        System.out.println(" ");

        try {
            Object3D[] loaded = Loader.load("/ball.m3g");

            for (int i = 0; i < loaded.length; ++i) {
                if (loaded[i] instanceof World) {
                    World ballWorld = (World)loaded[i];
                    for (int child = 0; child < ballWorld.getChildCount(); ++child) {
                        if (ballWorld.getChild(child) instanceof Mesh) {
                            mesh = (Mesh)ballWorld.getChild(child);
                            applyMaterialColors(mesh, 0, 0x929292);
                            mesh.getAppearance(0).getPolygonMode().setCulling(160);
                            mesh.getAppearance(1).getPolygonMode().setCulling(160);
                            return mesh;
                        }
                    }
                    break;
                }
            }
            applyMaterialColors(mesh, 0, 0x929292);
            mesh.getAppearance(0).getPolygonMode().setCulling(160);
            mesh.getAppearance(1).getPolygonMode().setCulling(160);
            return mesh;
        } catch (Exception e) {
            e.printStackTrace();
            return mesh;
        }
    }

    private Mesh loadHighlightMesh() {
        // Returns node 31 of the ball model's World as the highlight mesh, and as a side effect
        // replaces spriteCompositing with a node found inside it. Without a World the find throws,
        // and the catch returns null.
        Mesh mesh = null;

        Object3D scene = null;

        try {
            Object3D[] loaded = Loader.load("/ball.m3g");

            for (int i = 0; i < loaded.length; ++i) {
                if (loaded[i] instanceof World) {
                    scene = loaded[i];
                    break;
                }
            }

            mesh = (Mesh)scene.find(31);
            // spriteCompositing is replaced on every call, so the last loaded mesh decides it.
            // cueTexture is taken from the first call only.
            spriteCompositing = (CompositingMode)mesh.find(15).find(5);
            if (cueTexture == null) {
                cueTexture = (Texture2D)mesh.find(11);
            }
            return mesh;
        } catch (Exception e) {
            e.printStackTrace();
            return mesh;
        }
    }

}
