/*
 * Runs a menu screen that loads its assets in stages across frames, shows a slowly orbiting 3D car
 * with a mirrored reflection, slides a track map between waypoints, and supplies text, visibility
 * and icons for scene widgets by numeric id. Each tick call in the loading states advances
 * loadProgress by one stage and returns: sounds and icons, a patch scan, node building, sample
 * start, then camera and world. Commands, actions and key input change scene modes and the shared
 * fields currentSlot, target, cursorSlot, facing and the pending path. paintArea, paintItem,
 * getText and getItemState read those fields when the scene draws. Model changes all go through
 * selectModel, which swaps the car root inside the one World built at the end of loading.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Every callback works through the inherited canvas, scene, stringTable and overlay; the 3D
 * members and selectModel assume the loading sequence in tick has reached 100 and built world,
 * camera, transforms and models.
 */
final class Settings extends BaseScreen {

    /**
     * Map target index used by the map slide, race start and selection calls; stateEntered 44
     * seeds it from canvas.mapTarget, and actions 85 and 86 step it through
     * canvas.getRaceFinishPosition and getRaceStartPosition.
     */
    private int target = 0;
    /**
     * Static car cursor shared by all instances; actions 46 and 47 copy pendingSlot into it in
     * state 10, and actions 66 to 68 index five-entry target tables with it, so it must be 0 to 4
     * there.
     */
    public static int cursor = 0;
    /**
     * Model index 0 to 7 browsed in state 17; actions 46 and 47 wrap it modulo 8 before passing it
     * to selectModel.
     */
    private static int faceIndex = 0;
    private Image leftIcon;
    private Image rightIcon;
    private Image centerIcon;
    private Image itemImage;
    /**
     * Next track pair examined by the patch scan stage; it moves past a flagged entry only once
     * SpriteRenderer.loadImage accepts that entry's id.
     */
    private int scanIndex;
    /**
     * Flagged entries found ready so far; together with totalCount it places progress inside the
     * 10 to 60 band.
     */
    private int foundCount;
    /**
     * Loading stage marker: below 10 initial setup, below 60 patch scan, below 95 node building,
     * below 100 sample start, and 100 or more builds camera and world on each call. getText id 68
     * formats it and start zeroes it.
     */
    private int loadProgress;
    private int totalCount;
    /**
     * Number of node-building steps, eight fixed steps plus one per car, set in the first stage.
     */
    private int stepCount;
    /**
     * Index of the next node-building step; steps 0 to 7 are fixed and step 8 onward builds car
     * slot loadStep minus 8.
     */
    private int loadStep;
    /**
     * While positive, the scan stage only subtracts delta and returns without scanning.
     */
    private int delay = 0;
    /**
     * Static slot of the displayed model, -1 until selectModel runs; text, visibility and icon
     * callbacks pass it to canvas queries, and paintItem indexes slotTable with it.
     */
    private static byte currentSlot = -1;
    /**
     * Upgrade category chosen by action 54, -1 when none; getText ids 81 to 85 highlight and price
     * that category.
     */
    private byte facing = -1;
    /**
     * Set on the second posed update after a model becomes current; paintItem 8 renders the car
     * only once this is true.
     */
    private boolean animDone = false;
    private Camera camera;
    private Transform cameraTransform;
    /**
     * Node array of the displayed car; entry 0 is the root added to world, and entries 1, 4, 6, 7,
     * 12 and 24 are scaled, toggled or transformed on their own.
     */
    private Node[] currentModel;
    /**
     * Scale of -1 on x and y applied to the car root for the reflection pass; built in load step
     * 7.
     */
    private Transform flipTransform;
    /**
     * Half turn about the y axis applied to node 24 only during the reflection pass.
     */
    private Transform rotateTransform;
    /**
     * Orbit parameter advanced by updatePose while no blend runs and wrapped through
     * FixedMath.wrapAngle.
     */
    private int animTime;
    /**
     * Six live pose values sent to GameCanvas.lookAt on every posed update; starts as a copy of
     * pose 4 when loading completes.
     */
    private int[] poseValues;
    /**
     * Start and end poses of a blend; setPose fills both only for a non-instant change to a
     * different pose.
     */
    private int[] poseFrom;
    private int[] poseTo;
    private boolean poseBlending;
    /**
     * Last requested pose; a non-instant setPose with the same index starts no blend.
     */
    private int poseIndex;
    /**
     * Static viewport for the 3D pass, set when loading finishes from the screen size.
     */
    private static int viewportX;
    private static int viewportWidth;
    private static int viewportHeight;
    /**
     * Aspect ratio of the viewport, width over height in 16.16; passed to setPerspective at load
     * time and again on every 3D paint.
     */
    private static int aspectRatio;
    private TextBuffer textBuffer = new TextBuffer(256);
    private final int screenWidth = canvas.screenWidth();
    private final int screenHeight = canvas.screenHeight();
    /**
     * Map scroll point; paintArea 3 centres the map on it and update state 44 interpolates it.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Slide state: scroll moves from animStart to animEnd over animDuration milliseconds while
     * animElapsed counts up, and animElapsed is clamped to the duration once it passes it.
     */
    private int animDuration;
    private int animStartX;
    private int animStartY;
    private int animEndX;
    private int animEndY;
    private int animElapsed;
    /**
     * True while a pending path from canvas plays waypoint by waypoint.
     */
    private boolean pathActive;
    /**
     * Within a path, true during the 800 ms pause at a waypoint and false while sliding towards
     * it.
     */
    private boolean pathStepActive;
    /**
     * Waypoint being slid to or paused at; it reaches path.length when the path ends and is reset
     * to 0 only by showPendingMessage.
     */
    private int pathIndex = 0;
    private int[] path;
    /**
     * Half size of the blinking square on the map; each map paint lowers it and wraps it from 2
     * back to 7.
     */
    private int blinkPhase = 6;
    /**
     * Music id given to canvas.setCurrentMusic; commands 7, 8 and 44 set it to 1, and
     * resume replays whatever it holds.
     */
    private int musicTrack = -1;
    /**
     * Shared nodes built in load step 6 with texture 100; every car slot built later receives
     * both, so step 6 must come before the car steps.
     */
    private Node buttonNodeA;
    private Node buttonNodeB;
    /**
     * Node array per car slot, null for slots inactive at load time; sized from
     * canvas.getCarCount() in the first stage.
     */
    private Node[][] models;
    /**
     * Forces a texture reload for the slot in selectModel and is cleared by that reload.
     */
    private boolean[] modelDirty;
    /**
     * The isChallengeMode value the slot's textures were loaded with; selectModel reloads them
     * when the current value differs.
     */
    private boolean[] modelStale;
    // 6-element camera poses
    private static final int[][] poseTable = {{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553},
            {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801},
            {-29491, 16384, 65536, 0, -9830, 0}, {-29491, 16384, 45875, 0, 6553, 0}};
    /**
     * Null until the last loading stage, then holds the camera, a depth-clearing background and
     * the current car root.
     */
    private World world = null;
    /**
     * First-frame marker for updatePose: set on the first posed update and cleared on the next,
     * when animDone is set.
     */
    private boolean posedOnce = false;
    private int blendTime;
    /**
     * Static two-element scratch output of FixedMath.rotate shared by all instances; its
     * contents are valid only right after that call.
     */
    private static final int[] tmpVector = new int[2];
    /**
     * Selected slot on a wrapping strip of 26; actions 90 to 93 step it to the next available
     * slot.
     */
    private int cursorSlot = 0;
    /**
     * Text returned for ids 100 and 101, filled from pending canvas text or from string 147.
     */
    private TextBuffer messageBuffer = new TextBuffer(256);
    /**
     * True while a pending-text state 49 is up, so the next pending text replaces that state
     * instead of pushing another.
     */
    private boolean messageShown;
    /**
     * Milliseconds left of the 600 ms message period from showMessage; it drives the blink of item
     * 50 and the scene.clear in tick.
     */
    private int messageTimer;
    private boolean messageVisible;
    /**
     * Three icon frames per current slot, drawn by paintItem items 9 to 11; the table has ten
     * rows, so currentSlot must be 0 to 9 when those items paint.
     */
    private int[][] slotTable = {{0, 1, 2}, {1, 2, 0}, {1, 3, 1}, {2, 1, 2}, {2, 2, 3}, {3, 4, 2}, {3, 3, 4}, {4, 4, 3},
            {1, 0, 2}, {1, 0, 3}};
    /**
     * Kept equal to faceIndex by actions 26 to 33 and stepped modulo 8 by actions 46 and 47.
     */
    private static int selection;
    /**
     * Slot chosen by selectAdjacentSlot and shown by evaluatePendingSlot; -1 means nothing is
     * pending.
     */
    private int pendingSlot = -1;
    /**
     * Direction of the pending move; a positive value queues event 10 when applied, anything else
     * queues 8.
     */
    private int pendingDelta = 0;
    /**
     * Static flags set by actions 69, 65 and 70 (and the fourth by no shown code) and cleared
     * together by resetFlags.
     */
    public static boolean cheatUsed = false;
    public static boolean bonusShown = false;
    public static boolean retryUsed = false;
    public static boolean hintShownStatic = false;

    public Settings(GameCanvas canvas, GameScene stringTable, EventQueue scene, SceneLoader overlay) {
        super(canvas, stringTable, scene, overlay);
        // When the starting slot is unavailable, wrapSlot(0, 1) moves to the next available slot
        // after 0, or returns 0 when a full lap finds none.
        if (!GameCanvas.isAchievementEnabled(1 << cursorSlot)) {
            cursorSlot = wrapSlot(0, 1);
        }
        canvas.recountCups();
    }

    /**
     * Zeroing loadProgress makes the following tick calls rerun every loading stage, which
     * reallocates models and rebuilds the camera and world.
     */
    public final void start() {
        loadProgress = 0;
    }

    public final void pause() {
        canvas.stopMusic();
    }

    /**
     * Blocks the calling thread for 500 ms before switching music; any exception during the sleep
     * is swallowed and the switch still happens.
     */
    public final void resume() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        canvas.setCurrentMusic(musicTrack);
    }

    /**
     * Releases what the loading stages acquire: asset groups 2, 1 and 5, the three target icons,
     * and samples 4, 5, 6 and 1, which the 95-to-100 stage starts. The icons come back only when
     * loadProgress runs the first stage again.
     */
    public final void dispose() {
        NodeFactory assets = canvas.getAssetLoader();
        assets.free(2);
        assets.free(1);
        assets.free(5);
        GameCanvas.releaseAssets(2L, 0);
        leftIcon = null;
        rightIcon = null;
        centerIcon = null;
        canvas.stopSample(4);
        canvas.stopSample(5);
        canvas.stopSample(6);
        canvas.stopSample(1);
        canvas.setUpdatePending(false);
    }

    // Frame update

    public final void tick(int delta) {
        // The scene ticks before the state switch below reads scene.currentState().
        scene.update(delta);

        // A period started by showMessage(true) clears the scene when it runs out; one started
        // with showMessage(false) counts down without clearing anything.
        if (messageTimer > 0) {
            messageTimer -= delta;
            if (messageTimer <= 0 && messageVisible) {
                scene.clear();
                messageVisible = false;
            }
        }
        switch (scene.currentState()) {
            case 4:
            case 6:
                {
                    final NodeFactory assets = canvas.getAssetLoader();
                    // Each loading frame sleeps 10 ms and yields, giving other threads time
                    // between stages.
                    try { Thread.sleep(10L); } catch (InterruptedException ignored) { }
                    Thread.yield();
                    // Staged asset loading, one stage per update
                    if (loadProgress < 10) {
                        canvas.loadLayoutImages(2);
                        leftIcon = NodeFactory.getImage(90);
                        rightIcon = NodeFactory.getImage(91);
                        centerIcon = NodeFactory.getImage(92);
                        foundCount = 0;
                        totalCount = 0;
                        scanIndex = 0;
                        loadStep = 0;
                        // spriteImages holds two longs per image, an id at 2i and state bits at 2i +
                        // 1; totalCount counts the images with bit 2 set, which the scan stage
                        // waits for.
                        for (int i = 0; i < canvas.spriteImageCount; i++) {
                            if ((GameCanvas.spriteImages[1 + i * 2] & 2L) != 0L) {
                                totalCount++;
                            }
                        }
                        // Arrays follow the car count and stepCount adds the eight fixed steps;
                        // for example 5 cars give 13 steps, with load steps 8 to 12 building slots
                        // 0 to 4.
                        int n = canvas.getCarCount();
                        models = new Node[n][];
                        modelStale = new boolean[n];
                        modelDirty = new boolean[n];
                        stepCount = n + 8;
                        loadProgress = 10;
                        return;
                    }
                    if (loadProgress < 60) {
                        // The delay is consumed before any scanning, so a positive delay costs
                        // whole frames.
                        if (delay > 0) {
                            delay -= delta;
                            return;
                        }
                        int processed = 0;
                        // Examines entries until one ready flagged entry is counted or the table
                        // ends. Unflagged entries are passed over; a flagged entry that loadImage
                        // rejects sets waiting and ends this call, so scanIndex stays put and the
                        // next call asks for the same id again.
                        while (processed <= 0 && scanIndex < canvas.spriteImageCount) {
                            int idx = scanIndex * 2;
                            int patchId = (int) GameCanvas.spriteImages[idx];
                            long slotState = GameCanvas.spriteImages[idx + 1];
                            boolean waiting = false;
                            if ((slotState & 2L) != 0L) {
                                if (SpriteRenderer.loadImage(assets, patchId)) {
                                    processed++;
                                    foundCount++;
                                } else {
                                    waiting = true;
                                    break;
                                }
                            }
                            if (!waiting) {
                                scanIndex++;
                                delay = 0;
                            }
                        }
                        // Maps the found fraction into 10 to 60; 2 of 4 found gives 10 + 100 / 4 =
                        // 35. With no flagged entries the division is skipped and the stage ends
                        // at 60.
                        if (totalCount > 0) {
                            loadProgress = 10 + 50 * foundCount / totalCount;
                        } else {
                            loadProgress = 60;
                        }
                        return;
                    }
                    if (loadProgress < 95) {
                        // One node-building step per call: steps 0 to 5 load texture 100 and set
                        // loader parameters, step 6 builds the shared button nodes, step 7 the
                        // reflection transforms, and each later step one car slot.
                        switch (loadStep) {
                            case 0:
                                assets.loadTexture(100);
                                break;
                            case 1:
                                break;
                            case 2:
                                assets.setParam(88, 2);
                                break;
                            case 3:
                                assets.setParam(95, 2);
                                break;
                            case 4:
                                assets.setParam(3, 1);
                                break;
                            case 5:
                                assets.setParam(2, 1);
                                break;
                            case 6: {
                                final Image2D tex = assets.loadTexture(100);
                                Node node1 = assets.createNode(1037);
                                Node node2 = assets.createNode(1026);
                                GameCanvas.setTexture(node1, tex);
                                GameCanvas.applyRenderFlags(node1, 8);
                                buttonNodeA = node1;
                                GameCanvas.setTexture(node2, tex);
                                GameCanvas.applyRenderFlags(node2, 8);
                                buttonNodeB = node2;
                                break;
                            }
                            case 7:
                                flipTransform = new Transform();
                                flipTransform.postScale(-1.0f, -1.0f, 1.0f);
                                rotateTransform = new Transform();
                                rotateTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                                break;
                            default: {
                                // Build the nodes for car slot (loadStep - 8)
                                int slotIdx = loadStep - 8;
                                Node[] slotNodes = null;
                                // Inactive slots store null in models, so selectModel must only be
                                // given slots that were active here.
                                if (canvas.isCarFlagged(slotIdx)) {
                                    // The car texture depends on isChallengeMode at build time; the third
                                    // node is optional and gets texture 100 only when the loader
                                    // returns one.
                                    Image2D tex = assets.loadTexture(
                                            canvas.getCarClassIdFor(slotIdx,
                                                    canvas.isChallengeMode()));
                                    Node nA = assets.createNode(
                                            canvas.getCarModelId(slotIdx));
                                    Node nB = assets.createNode(
                                            canvas.getCarWheelId(slotIdx));
                                    Node nC = assets.createNode(
                                            canvas.getCarTextureId(slotIdx));
                                    GameCanvas.setTexture(nA, tex);
                                    GameCanvas.setTexture(nB, tex);
                                    if (nC != null) {
                                        GameCanvas.setTexture(nC, assets.loadTexture(100));
                                    }
                                    // buildCarModel receives the three car nodes and the shared
                                    // button pair; selectModel and paintItem index the array it
                                    // returns.
                                    slotNodes = canvas.buildCarModel(slotIdx, nA, nB, nC, null, null,
                                            null, null, buttonNodeA, buttonNodeB, null, false);
                                }
                                models[slotIdx] = slotNodes;
                                modelDirty[slotIdx] = false;
                                // Recording the challenge mode used lets selectModel reload textures
                                // if the mode changes before the car is shown.
                                modelStale[slotIdx] = canvas.isChallengeMode();
                                break;
                            }
                        }
                        loadStep++;
                        // The multiply runs before the division: with 13 steps, after five steps
                        // progress reads 60 + 175 / 13 = 73. The final step pins it to 95 whatever
                        // the rounding.
                        loadProgress = 60 + 35 * loadStep / stepCount;
                        if (loadStep == stepCount) {
                            loadProgress = 95;
                        }
                        return;
                    }
                    // Starts the samples that dispose stops, then marks loading complete so the
                    // next call builds the 3D scene.
                    if (loadProgress < 100) {
                        canvas.startSample(4);
                        canvas.startSample(5);
                        canvas.startSample(6);
                        canvas.startSample(1);
                        loadProgress = 100;
                        return;
                    }
                    if (loadProgress >= 100) {
                        // Camera, world and pose setup
                        viewportX = 20;
                        // The viewport starts at y 0 and leaves 20 pixels on each side and 40 at
                        // the bottom; a 240 by 320 screen gives 200 by 280 at x 20.
                        viewportWidth = screenWidth - 40;
                        viewportHeight = screenHeight - 40;
                        aspectRatio = FixedMath.div(viewportWidth << 16, viewportHeight << 16);
                        camera = new Camera();
                        GameCanvas.setPerspective(camera, 3276800, aspectRatio, 65536, 1310720);
                        world = new World();
                        world.addChild(camera);
                        world.setActiveCamera(camera);
                        Background bg = new Background();
                        // Colour clearing is off so the menu drawn beneath stays visible, while
                        // depth is cleared so each render starts with an empty depth buffer.
                        bg.setColorClearEnable(false);
                        bg.setDepthClearEnable(true);
                        world.setBackground(bg);
                        animTime = 0;
                        cameraTransform = new Transform();
                        // Pose 4 is both the starting camera pose and the centre of the idle orbit
                        // in updatePose.
                        poseValues = new int[6];
                        poseBlending = false;
                        System.arraycopy(poseTable[4], 0, poseValues, 0, poseValues.length);
                        poseFrom = new int[6];
                        poseTo = new int[6];
                        blendTime = 0;
                        // Focus goes to the scene entry for event 9; a return or cancel jumps to
                        // the canvas's stored screen index, or 42 when that is -1, and otherwise
                        // mode 7 opens.
                        canvas.requestRedraw();
                        scene.setFallback(scene.nextState(9));
                        if (canvas.isCareerRace() || canvas.isQuickRace()) {
                            int menuScreen = canvas.getLastMenuPosition();
                            scene.setMode(menuScreen != -1 ? menuScreen : 42);
                            return;
                        }
                        scene.setMode(7);
                    }
                    return;
                }
            case 10: case 14:
            case 17:
            case 43:
            case 51:
                // The entries that need it are enabled only while the displayed slot is owned, and
                // the pose advances only once a model has been selected.
                overlay.setEnabled(canvas.isOwned(currentSlot));
                if (currentModel != null) {
                    updatePose(delta);
                    return;
                }
                break;
            case 40:
                canvas.stopTimer();
                return;
            case 44:
                // Slide scene towards selected car position
                animElapsed += delta;
                // Elapsed time is clamped to the duration and passed with each span to
                // FixedMath.multiply to place the scroll between start and end; during a pause
                // start equals end, so the position holds.
                int t = FixedMath.inverseLerp(0, animDuration, animElapsed);
                scrollX = animStartX + FixedMath.mul(t, animEndX - animStartX);
                scrollY = animStartY + FixedMath.mul(t, animEndY - animStartY);
                // On completion inside a path the steps alternate: a finished slide starts an 800
                // ms pause with start set to end, and a finished pause starts the next 400 ms
                // slide, or the slide to target after the last waypoint. A two-waypoint path runs
                // slide, pause, slide, pause, then slide to target.
                if (animElapsed > animDuration) {
                    animElapsed = animDuration;
                    if (pathActive) {
                        if (pathStepActive) {
                            // Finished the pause at a waypoint; advance to the next one
                            pathStepActive = false;
                            pathIndex++;
                            if (pathIndex == path.length) {
                                pathActive = false;
                                startAnimation(target);
                            } else {
                                startAnimation(path[pathIndex]);
                            }
                        } else {
                            // Arrived at a waypoint; pause there
                            pathStepActive = true;
                            animStartX = animEndX;
                            animStartY = animEndY;
                            animDuration = 800;
                            animElapsed = 0;
                        }
                    }
                }
                // The entries that need it are enabled while the current target is ready.
                overlay.setEnabled(canvas.isRaceUnlocked(target));
                return;
            default:
                // All other states enable the entries that need it.
                overlay.setEnabled(true);
                break;
        }
    }

    // Paint

    public final void paint(Graphics g) {
        scene.draw(g, 0, 0, screenWidth, screenHeight);
    }

    // Animation helper

    private void startAnimation(int x) {
        // Starts from the current scroll, so a slide begun mid-way continues from where the map is
        // instead of jumping.
        animStartX = scrollX;
        animStartY = scrollY;
        animEndX = canvas.getMapX(x);
        animEndY = canvas.getMapY(x);
        animDuration = 400;
        animElapsed = 0;
    }

    // Input / action dispatch

    public final void stateEntered(int state) {
        // Commands are scene state ids: 10 resets the flags and shows the cursor car at pose 4 at
        // once, 14 switches instantly to pose 5, and 43 returns to pose 4 and clears facing.
        switch (state) {
            case 4:
                canvas.unloadLayoutImages(8);
                return;
            case 6:
                canvas.buildShadowTexture();
                return;
            case 7:
            case 8:
                // The string cache is cleared before the music switch for commands 7 and 8.
                stringTable.reset();
                musicTrack = 1;
                canvas.setCurrentMusic(musicTrack);
                return;
            case 10:
                resetFlags();
                selectModel(cursor);
                setPose(4, true);
                return;
            case 11:
                return;
            case 14:
                setPose(5, true);
                return;
            case 43:
                setPose(4, true);
                facing = -1;
                return;
            case 44:
                // Reset animation state and assign car index
                musicTrack = 1;
                canvas.setCurrentMusic(musicTrack);
                // A current target of 35 is written back to canvas as 0 with mode 3, but target is
                // then taken from mapTarget regardless.
                target = canvas.getSelectedRace();
                if (target == 35) {
                    target = 0;
                    canvas.prepareRace(3, target);
                }
                target = canvas.mapTarget;
                // Start equals end and elapsed equals duration, so the map snaps to the target
                // with no slide, and no path is running.
                animEndX = canvas.getMapX(target);
                animEndY = canvas.getMapY(target);
                animStartX = animEndX;
                animStartY = animEndY;
                animDuration = 400;
                animElapsed = 400;
                pathActive = false;
                pathStepActive = false;
                // Car index 0 to 4 maps to models 0, 2, 4, 6 and 7, the same pairs actions 60 to
                // 64 use.
                switch (canvas.getRaceCup()) {
                    case 0:
                        selectModel(0);
                        break;
                    case 1:
                        selectModel(2);
                        break;
                    case 2:
                        selectModel(4);
                        break;
                    case 3:
                        selectModel(6);
                        break;
                    case 4:
                        selectModel(7);
                        break;
                    default:
                        break;
                }
                canvas.setAchievementPopups(true);
                break;
            case 51:
                return;
            default:
                break;
        }
    }

    public final void stateLeft(int state) {
    }

    /**
     * State 39 first switches to mode 7, and the second switch reads the state again after that.
     * States 42, 44 and 46 show a pending message or one-time hint 3, 4 or 6. A key with a scene
     * event then starts a 600 ms period without marking the message visible.
     */
    public final void stateShown(int state) {
        switch (scene.currentState()) {
            case 39:
                scene.setMode(7);
                break;
            default:
                break;
        }

        switch (scene.currentState()) {
            case 42:
                showUnlockMessage(3);
                break;
            case 44:
                showUnlockMessage(4);
                break;
            case 46:
                showUnlockMessage(6);
                break;
            default:
                break;
        }

        if (scene.nextState(state) != -1) {
            showMessage(false);
        }
    }

    // Navigation

    public final void applyPendingSlot() {
        if (pendingSlot == -1) return;
        evaluatePendingSlot();
    }

    /**
     * Shows the slot staged by selectAdjacentSlot, queues event 10 for a forward move or 8
     * otherwise, then clears pendingSlot so a repeat call does nothing.
     */
    private void evaluatePendingSlot() {
        if (pendingSlot == -1) {
            return;
        }
        selectModel(pendingSlot);
        if (pendingDelta > 0) {
            scene.startSlide(10);
        } else {
            scene.startSlide(8);
        }
        pendingSlot = -1;
    }

    public final int addRenderState(int stateId) {
        // Returns -2 for every state id.
        return -2;
    }

    /**
     * Returns -5 while the scene is locked; keys 2, 3, 5, 71 and 72 give -1 and any other key -3.
     */
    public final int getKeyResult(int key) {
        if (scene.isLocked()) {
            return -5;
        }
        switch (key) {
            case 2:
            case 3:
            case 5:
            case 71:
            case 72:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isMessageVisible() {
        return messageVisible;
    }

    /**
     * Starts the 600 ms period with the message visible, so tick clears the scene when it
     * expires.
     */
    public final void dismissMessage() {
        showMessage(true);
    }

    /**
     * Instant requests copy the pose and stop any blend. Otherwise a blend from the current values
     * starts only when the pose differs from the last request, so repeating action 54 with the
     * same facing does not restart it; poseIndex is recorded in every case.
     */
    private void setPose(int pose, boolean instant) {
        if (instant) {
            poseBlending = false;
            System.arraycopy(poseTable[pose], 0, poseValues, 0, poseValues.length);
            animTime = 0;
        } else if (poseIndex != pose) {
            poseBlending = true;
            blendTime = 0;
            System.arraycopy(poseTable[pose], 0, poseTo, 0, poseTo.length);
            System.arraycopy(poseValues, 0, poseFrom, 0, poseFrom.length);
            animTime = 0;
        }
        poseIndex = pose;
    }

    private void updatePose(int delta) {
        if (poseBlending) {
            // Blend from the previous pose to the new one over 400 ms
            blendTime += delta;
            // t is blendTime's share of 400 ms in 16.16, 0 to 65536, and inv is 65536 minus it;
            // each element mixes poseTo weighted by t with poseFrom weighted by inv.
            int t = FixedMath.inverseLerp(0, 400, blendTime);
            final int inv = 65536 - t;
            for (int i = 0; i < poseValues.length; i++) {
                poseValues[i] = FixedMath.mul(poseTo[i], t) + FixedMath.mul(poseFrom[i], inv);
            }
            // After 400 ms the blend ends and the next call switches to the orbit.
            if (blendTime >= 400) {
                poseBlending = false;
            }
        } else {
            // Slowly orbit the camera around the idle pose
            animTime += FixedMath.mul(19660, delta << 6);
            // animTime grows by delta shifted left 6 and scaled by 19660, then wraps; rotate
            // turns pose 4's x and z with it into the scratch pair, y comes straight from pose 4,
            // and elements 3 to 5 keep their last values.
            animTime = FixedMath.wrapAngle(animTime);
            int[] pose = poseTable[4];
            FixedMath.rotate(pose[0], pose[2], tmpVector, animTime);
            poseValues[0] = tmpVector[0];
            poseValues[1] = pose[1];
            poseValues[2] = tmpVector[1];
        }

        // All six values are shifted left by 3 before GameCanvas.lookAt builds the camera transform
        // that paintItem 8 renders with.
        GameCanvas.lookAt(cameraTransform, poseValues[0] << 3, poseValues[1] << 3, poseValues[2] << 3, poseValues[3] << 3, poseValues[4] << 3, poseValues[5] << 3);

        // The model is shown from the second posed frame on
        if (posedOnce) {
            animDone = true;
            posedOnce = false;
            return;
        }

        // Arms the second-frame step only while the car has not yet been shown.
        if (!animDone) {
            posedOnce = true;
        }
    }

    // Model selection

    private void selectModel(int modelIndex) {
        boolean stale = modelStale[modelIndex == -1 ? GameCanvas.getCarClass() : modelIndex] != canvas.isChallengeMode();
        if (modelIndex == -1 && !stale) return;

        overlay.reset();
        int slot = modelIndex;

        if (modelIndex == -1) {
            slot = GameCanvas.getCarClass();
        }
        // nodes must be non-null here, so the slot must have been active during loading.
        Node[] nodes = models[slot];

        // Reload the textures when the model is dirty or the challenge mode changed
        {
            // Nodes 5, 8, 9, 10 and 11 get the texture for the current challenge mode when the
            // slot is marked dirty or was built under the other mode.
            boolean diff = modelDirty[slot]
                    || modelStale[slot] != canvas.isChallengeMode();
            if (diff) {
                Image2D tex = canvas.getAssetLoader().loadTexture(canvas.getCarClassIdFor(slot, canvas.isChallengeMode()));
                GameCanvas.setTexture(nodes[5], tex);
                GameCanvas.setTexture(nodes[11], tex);
                GameCanvas.setTexture(nodes[8], tex);
                GameCanvas.setTexture(nodes[10], tex);
                GameCanvas.setTexture(nodes[9], tex);
                modelDirty[slot] = false;
                modelStale[slot] = canvas.isChallengeMode();
            }
        }
        // Remove previous model
        if (currentModel != null) {
            if (currentModel[0] != null) {
                world.removeChild(currentModel[0]);
            }
        }
        // Add new model
        world.addChild(nodes[0]);
        nodes[1].setScale(1.0F, 1.0F, 1.0F);
        // The old root is removed before the new one is added, so exactly one car root stays in
        // world.
        currentModel = nodes;
        if (currentModel[6] != null) currentModel[6].setRenderingEnable(true);
        // Node 24 renders only in challenge mode, matching the texture choice above.
        if (currentModel[24] != null) currentModel[24].setRenderingEnable(canvas.isChallengeMode());
        // currentSlot follows the shown model's slot, and the text, visibility and icon
        // callbacks read it from here.
        currentSlot = (byte) slot;
    }

    /**
     * Records the target and hands it with the mode to canvas.prepareRace; startRace later starts
     * the race at this target.
     */
    private void setSelection(int race, int mode) {
        target = race;
        canvas.prepareRace(mode, target);
    }

    private void startRace() {
        // The rivals of a challenge race (getRivalCars) are the shuffled ones, whatever entry starts it.
        canvas.shuffleRivalCars();
        canvas.startRaceIntro(target);
    }

    /**
     * Pending text wins: state 49 is pushed, or replaced when one is already up, the text is
     * copied into messageBuffer and true is returned without calling clearNewlyUnlockedRaces. Without text, a
     * pending path starts sliding to its first waypoint, pending data is cleared and false is
     * returned so the caller may show something else.
     */
    private boolean showPendingMessage() {
        TextBuffer msg = canvas.nextMessage();
        if (msg != null) {
            if (messageShown) {
                scene.replaceState(49);
            } else {
                scene.pushState(49);
            }
            messageBuffer.setLength(0);
            messageBuffer.appendBuffer(msg);
            messageShown = true;
            return true;
        }
        int[] path = canvas.getNewlyUnlockedRaces();
        if (path != null) {
            pathActive = true;
            pathIndex = 0;
            this.path = path;
            startAnimation(path[0]);
        }
        canvas.clearNewlyUnlockedRaces();
        return false;
    }

    /**
     * Each hint id shows at most once, because setFlagBit runs before state 50 is pushed with
     * string 147.
     */
    private void showUnlockMessage(int hintId) {
        if (showPendingMessage()) {
            return;
        }
        if (!GameCanvas.isFlagBitSet(hintId)) {
            canvas.setFlagBit(hintId);
            scene.pushState(50);
            messageBuffer.setLength(0);
            messageBuffer.appendBuffer(stringTable.getItem(147));
        }
    }

    /**
     * Arguments are passed to scene slot 0 only while the scene is not busy.
     */
    public final void handleInput(int type, int[] data) {
        if (scene.isBusy()) {
            return;
        }
        scene.handleInput(0, data);
    }

    // Steps from start by |step| available slots in the direction of step, wrapping at 26
    private static int wrapSlot(int start, int step) {
        int dir = FixedMath.sign(step);
        int remaining = Math.abs(step);
        int slot = start;
        for (; remaining > 0; remaining--) {
            do {
                // Java's % keeps the dividend's sign, so stepping back from 0 gives -1, which maps
                // to 25. With every slot available, start 24 and step 3 visit 25, 0 and 1 and
                // return 1; a full lap with no other available slot returns start.
                if ((slot = (slot + dir) % 26) < 0) {
                    slot = 25;
                }
            } while (start != slot && !GameCanvas.isAchievementEnabled(1 << slot));
            if (start == slot) {
                return slot;
            }
        }
        return slot;
    }

    /**
     * Returns either a pooled buffer from stringTable.currentItem filled here or a string straight
     * from the table. Ids 10 to 33 name track 0 to 23 when ready, else string 167, and ids 34 to
     * 57 describe control 0 to 23.
     */
    public final TextBuffer getText(int id) {
        TextBuffer buf = stringTable.currentItem();
        if (id == 4) {
            canvas.appendInt(canvas.getCash(), true, buf);
            return buf;
        }
        if (id >= 34 && id <= 57) {
            GameCanvas.appendFlagsHigh(GameCanvas.getRaceFlags(id - 34), buf);
            return buf;
        }
        if (id >= 10 && id <= 33) {
            int track = id - 10;
            if (canvas.isRaceUnlocked(track)) {
                return stringTable.getItem(GameCanvas.getRaceTypeNameId(canvas.getRaceType(track)));
            }
            return stringTable.getItem(167);
        }
        switch (id) {
            case 4:
                canvas.appendInt(GameCanvas.getScore(), true, buf);
                return buf;
            case 5:
                canvas.appendInt(canvas.getCarPrice(currentSlot), true, buf);
                return buf;
            case 8:
                canvas.appendTime(canvas.getPlayTime(), 1, buf);
                return buf;
            case 58:
                canvas.appendTime(canvas.getLastRaceTime(), 1, buf);
                return buf;
            case 63:
            case 98:
                return canvas.describeCar(scene.currentState());
            case 64:
                {
                    // Joins string 84, the slot name and string 85 formatted with the slot cost;
                    // the pooled int array is released after use, so obtain and release must stay
                    // paired.
                    TextBuffer formatted = stringTable.currentItem();
                    int[] args;
                    (args = IntArrayPool.getInstance().obtain(1))[0] = canvas.getCarPrice(currentSlot);
                    buf.appendBuffer(stringTable.getItem(84).duplicate());
                    buf.appendBuffer(stringTable.getItem(canvas.getCarNameId(currentSlot)));
                    TextBuffer pattern = stringTable.getItem(85);
                    stringTable.appendFormatted(formatted, pattern, args);
                    buf.appendBuffer(formatted);
                    IntArrayPool.getInstance().release();
                    return buf;
                }
            case 66:
            case 67:
                return stringTable.appendPage(buf);
            case 68:
                return GameCanvas.appendBarPadding(loadProgress, buf);
            case 72:
                return stringTable.getItem(GameCanvas.getRaceTypeNameId(canvas.getRaceType(canvas.selectedRace)));
            case 81:
                {
                    // Ids 81 to 84 show the levels of upgrade categories 0 to 3, highlighting the
                    // category equal to facing.
                    byte level = GameCanvas.getSlotValue(currentSlot, 0);
                    canvas.appendRating(level, 4, facing == 0, buf);
                    return buf;
                }
            case 82:
                {
                    byte level = GameCanvas.getSlotValue(currentSlot, 1);
                    canvas.appendRating(level, 4, facing == 1, buf);
                    return buf;
                }
            case 83:
                {
                    byte level = GameCanvas.getSlotValue(currentSlot, 2);
                    canvas.appendRating(level, 4, facing == 2, buf);
                    return buf;
                }
            case 84:
                {
                    byte level = GameCanvas.getSlotValue(currentSlot, 3);
                    canvas.appendRating(level, 4, facing == 3, buf);
                    return buf;
                }
            case 85:
                {
                    byte level;
                    // Shows the cost of the faced category's next level while below level 4; at
                    // level 4 or above string 6 replaces the price.
                    if ((level = GameCanvas.getSlotValue(currentSlot, facing)) < 4) {
                        canvas.appendInt(canvas.slotCost(currentSlot, facing, level + 1), true, buf);
                    } else if (level >= 4) {
                        return stringTable.getItem(6);
                    }
                    return buf;
                }
            case 97:
                canvas.appendInt(canvas.getResaleValue(currentSlot), true, buf);
                return buf;
            case 100:
            case 101:
                return messageBuffer;
            case 117:
                {
                    // An unowned slot shows string 167, and in state 17 also its position, so
                    // currentSlot 2 of 8 adds " 3/8".
                    if (canvas.isOwned(currentSlot)) {
                        return stringTable.getItem(canvas.getCarNameId(currentSlot));
                    }
                    buf.appendBuffer(stringTable.getItem(167));
                    if (scene.currentState() == 17) {
                        buf.appendString(" ");
                        buf.appendInt(currentSlot + 1);
                        buf.appendString("/");
                        buf.appendInt(canvas.countFlaggedCars());
                    }
                    return buf;
                }
            case 118:
                {
                    TextBuffer pattern = null;
                    int textId = -1;
                    // seconds is the target time in milliseconds divided by 1000. Race type 100
                    // passes laps, minutes and tens of seconds, 101 whole seconds, 102 minutes and
                    // seconds; 125000 ms gives 2 and 0 for type 100 and 2 and 5 for type 102.
                    // Other types format nothing and take nothing from the pool.
                    int seconds = GameCanvas.getBestTime(canvas.getSelectedRace()) / 1000;
                    byte laps = canvas.getRaceLaps(canvas.getSelectedRace());
                    int[] args = null;
                    switch (EventQueue.raceType) {
                        case 100:
                            textId = 80;
                            (args = IntArrayPool.getInstance().obtain(3))[0] = laps;
                            args[1] = seconds / 60;
                            args[2] = seconds % 60 / 10;
                            break;
                        case 101:
                            textId = 81;
                            (args = IntArrayPool.getInstance().obtain(1))[0] = seconds;
                            break;
                        case 102:
                            textId = 82;
                            (args = IntArrayPool.getInstance().obtain(2))[0] = seconds / 60;
                            args[1] = seconds % 60;
                            break;
                        default:
                            break;
                    }
                    if (textId != -1) {
                        pattern = stringTable.getItem(textId);
                    }
                    if (pattern != null) {
                        stringTable.appendFormatted(buf, pattern, args);
                    }
                    // Release runs only when an array was obtained, keeping the pool balanced.
                    if (args != null) {
                        IntArrayPool.getInstance().release();
                    }
                    return buf;
                }
            case 121:
                return CharMapper.getLabel(0, 0, null);
            case 122:
                return CharMapper.getLabel(1, 0, null);
            case 123:
                return CharMapper.getLabel(2, 0, null);
            case 124:
                return CharMapper.getLabel(3, 0, null);
            case 125:
                return CharMapper.getLabel(4, 0, null);
            case 126:
                return CharMapper.getLabel(5, 0, null);
            case 134:
                return buf;
            case 135:
                return stringTable.getItem(canvas.getRaceNameId(canvas.selectedRace));
            case 169:
                return canvas.getPrimaryLabel(cursorSlot);
            case 170:
                // With metric units the canvas label is returned; otherwise slots 7, 15 and 18 use
                // strings 185, 202 and 209 instead.
                if (GameCanvas.isMetric()) {
                    return canvas.getSecondaryLabel(cursorSlot);
                }
                switch (cursorSlot) {
                    case 7:
                        return stringTable.getItem(185);
                    case 15:
                        return stringTable.getItem(202);
                    case 18:
                        return stringTable.getItem(209);
                    default:
                        return canvas.getSecondaryLabel(cursorSlot);
                }
            case 172:
                // Ids 172 to 176 name slots two before to two after the cursor via wrapSlot,
                // skipping unavailable slots, unlike paintItem items 36 to 40, which wrap plain
                // indices.
                return canvas.getPrimaryLabel(wrapSlot(cursorSlot, -2));
            case 173:
                return canvas.getPrimaryLabel(wrapSlot(cursorSlot, -1));
            case 174:
                return canvas.getPrimaryLabel(cursorSlot);
            case 175:
                return canvas.getPrimaryLabel(wrapSlot(cursorSlot, 1));
            case 176:
                return canvas.getPrimaryLabel(wrapSlot(cursorSlot, 2));
            case 179:
                if (canvas.isOwned(currentSlot)) {
                    return buf.appendString("");
                }
                return stringTable.getItem(167);
            case 190:
                if (canvas.isOwned(currentSlot)) {
                    buf.appendBuffer(stringTable.getItem(246));
                    buf.appendString(" :");
                    return buf;
                }
                return buf.appendString("");
            case 191:
                if (canvas.isOwned(currentSlot)) {
                    // Appends the speed formatted from the last stat value shifted right by 12 and
                    // a space, then appends string 269 or 270 by the units setting.
                    buf.appendInt(GameCanvas.toDisplayUnits(canvas.getGearSpeed(currentSlot, (byte) (canvas.getGearCountFor(currentSlot) - 1)) >> 12));
                    buf.appendString(" ");
                    if (GameCanvas.isMetric()) {
                        stringTable.appendBuffer(stringTable.getItem(269));
                    } else {
                        stringTable.appendBuffer(stringTable.getItem(270));
                    }
                    return buf;
                }
                return buf.appendString("");
            case 192:
                if (canvas.isOwned(currentSlot)) {
                    buf.appendBuffer(stringTable.getItem(113));
                    buf.appendString(" :");
                    return buf;
                }
                return buf.appendString("");
            case 196:
                canvas.appendInt(canvas.getRecentScore(3), true, buf);
                return buf;
            case 197:
                canvas.appendInt(canvas.getRecentScore(2), true, buf);
                return buf;
            case 198:
                canvas.appendInt(canvas.getRecentScore(1), true, buf);
                return buf;
            case 199:
                canvas.appendInt(canvas.getRecentScore(0), true, buf);
                return buf;
            case 200:
                canvas.appendInt(GameCanvas.getCareerPoints(), true, buf);
                return buf;
            case 201:
                {
                    // Ids 201 to 205 each cover four tracks, 0 to 3 up to 16 to 19, counting those
                    // with medal 0 to 2; each counts 25 percent, so three give "75%" and none
                    // appends an empty string.
                    int medals = 0;
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(0)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(0)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(1)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(1)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(2)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(2)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(3)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(3)) < 3) {
                        medals++;
                    }
                    int percent;
                    if ((percent = medals * 25) == 0) {
                        buf.appendString("");
                    } else {
                        buf.appendString(percent + "%");
                    }
                    return buf;
                }
            case 202:
                {
                    int medals = 0;
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(4)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(4)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(5)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(5)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(6)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(6)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(7)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(7)) < 3) {
                        medals++;
                    }
                    int percent;
                    if ((percent = medals * 25) == 0) {
                        buf.appendString("");
                    } else {
                        buf.appendString(percent + "%");
                    }
                    return buf;
                }
            case 203:
                {
                    int medals = 0;
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(8)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(8)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(9)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(9)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(10)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(10)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(11)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(11)) < 3) {
                        medals++;
                    }
                    int percent;
                    if ((percent = medals * 25) == 0) {
                        buf.appendString("");
                    } else {
                        buf.appendString(percent + "%");
                    }
                    return buf;
                }
            case 204:
                {
                    int medals = 0;
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(12)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(12)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(13)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(13)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(14)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(14)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(15)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(15)) < 3) {
                        medals++;
                    }
                    int percent;
                    if ((percent = medals * 25) == 0) {
                        buf.appendString("");
                    } else {
                        buf.appendString(percent + "%");
                    }
                    return buf;
                }
            case 205:
                {
                    int medals = 0;
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(16)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(16)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(17)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(17)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(18)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(18)) < 3) {
                        medals++;
                    }
                    if (GameCanvas.medalSlot(GameCanvas.getRaceMedal(19)) >= 0 && GameCanvas.medalSlot(GameCanvas.getRaceMedal(19)) < 3) {
                        medals++;
                    }
                    int percent;
                    if ((percent = medals * 25) == 0) {
                        buf.appendString("");
                    } else {
                        buf.appendString(percent + "%");
                    }
                    return buf;
                }
            case 206:
                canvas.appendInt(canvas.getCash(), true, buf);
                return buf;
            case 207:
                return stringTable.getItem(canvas.getRaceNameId(canvas.getSelectedRace()));
            case 208:
                return stringTable.getItem(canvas.getRaceDescId(canvas.getSelectedRace()));
            case 209:
                return textBuffer;
            default:
                return canvas.describeProperty(id, buf);
        }
    }

    /**
     * Every call restarts the full 600 ms period.
     */
    private void showMessage(boolean flag) {
        messageTimer = 600;
        messageVisible = flag;
    }

    // Returns -1 for items that are hidden, 0 otherwise
    public final int getItemState(int item) {
        switch (item) {
            // Items 1, 2, 4 to 7, 20 to 23 and 27 hide when isItemEnabled is true for their mapped
            // id; isItemEnabled(2) is always true, so item 1 is always hidden, and
            // isItemEnabled(12) is always false, so item 2 never is.
            case 1:
                if (isItemEnabled(2)) {
                    return -1;
                }
                break;
            case 2:
                if (isItemEnabled(12)) {
                    return -1;
                }
                break;
            case 4:
                if (isItemEnabled(3)) {
                    return -1;
                }
                break;
            case 5:
                if (isItemEnabled(4)) {
                    return -1;
                }
                break;
            case 6:
                if (isItemEnabled(5)) {
                    return -1;
                }
                break;
            case 7:
                if (isItemEnabled(6)) {
                    return -1;
                }
                break;
            case 8:
                // Items 8 to 12 hide while trophy entry 0 to 4 is zero.
                if (GameCanvas.cupMedalCounts[0] == 0) {
                    return -1;
                }
                break;
            case 9:
                if (GameCanvas.cupMedalCounts[1] == 0) {
                    return -1;
                }
                break;
            case 10:
                if (GameCanvas.cupMedalCounts[2] == 0) {
                    return -1;
                }
                break;
            case 11:
                if (GameCanvas.cupMedalCounts[3] == 0) {
                    return -1;
                }
                break;
            case 12:
                if (GameCanvas.cupMedalCounts[4] == 0) {
                    return -1;
                }
                break;
            case 13:
                // Items 13 to 17 map to modes 4 down to 0 and hide while that mode is not
                // unlocked.
                if (!GameCanvas.cupReady[4]) {
                    return -1;
                }
                break;
            case 14:
                if (!GameCanvas.cupReady[3]) {
                    return -1;
                }
                break;
            case 15:
                if (!GameCanvas.cupReady[2]) {
                    return -1;
                }
                break;
            case 16:
                if (!GameCanvas.cupReady[1]) {
                    return -1;
                }
                break;
            case 17:
                if (!GameCanvas.cupReady[0]) {
                    return -1;
                }
                break;
            case 18:
                // Item 18 hides once the current target is ready.
                if (canvas.isRaceUnlocked(target)) {
                    return -1;
                }
                break;
            case 20:
                if (isItemEnabled(7)) {
                    return -1;
                }
                break;
            case 21:
                if (isItemEnabled(8)) {
                    return -1;
                }
                break;
            case 22:
                if (isItemEnabled(9)) {
                    return -1;
                }
                break;
            case 23:
                if (isItemEnabled(10)) {
                    return -1;
                }
                break;
            case 24:
                // Items 24 to 26 check upgrades 2, 1 and 0 of the cursor car.
                if (!GameCanvas.isUnlocked(cursor, 2)) {
                    return -1;
                }
                break;
            case 25:
                if (!GameCanvas.isUnlocked(cursor, 1)) {
                    return -1;
                }
                break;
            case 26:
                if (!GameCanvas.isUnlocked(cursor, 0)) {
                    return -1;
                }
                break;
            case 27:
                if (isItemEnabled(30)) {
                    return -1;
                }
                break;
            case 42:
                // Items 42 and 43 hide when stringTable cannot shift by -1 or +1, the shifts
                // actions 8 and 7 perform.
                if (!stringTable.canTurnPage(-1)) {
                    return -1;
                }
                break;
            case 43:
                if (!stringTable.canTurnPage(1)) {
                    return -1;
                }
                break;
            case 50:
                {
                    // Blink while the message timer runs, else hide while an event is busy
                    boolean shown;
                    if (messageTimer > 0) {
                        // messageTimer / 100 flips every 100 ms: 550 gives 5 and hides the item,
                        // 450 gives 4 and shows it.
                        shown = messageTimer / 100 % 2 == 0;
                    } else {
                        int state = scene.currentState();
                        shown = !(scene.nextState(state) != -1 && scene.isBusy());
                    }
                    if (!shown) {
                        return -1;
                    }
                    break;
                }
            case 51:
            case 52:
                if (!hasMultipleSlots()) {
                    return -1;
                }
                break;
            case 54:
                // Items 54 to 63 hide once slots 0 to 9 are unlocked; items 64 to 73 hide once
                // slots 0 to 8 and slot 10 are owned.
                if (canvas.isCarAvailable((byte) 0)) {
                    return -1;
                }
                break;
            case 55:
                if (canvas.isCarAvailable((byte) 1)) {
                    return -1;
                }
                break;
            case 56:
                if (canvas.isCarAvailable((byte) 2)) {
                    return -1;
                }
                break;
            case 57:
                if (canvas.isCarAvailable((byte) 3)) {
                    return -1;
                }
                break;
            case 58:
                if (canvas.isCarAvailable((byte) 4)) {
                    return -1;
                }
                break;
            case 59:
                if (canvas.isCarAvailable((byte) 5)) {
                    return -1;
                }
                break;
            case 60:
                if (canvas.isCarAvailable((byte) 6)) {
                    return -1;
                }
                break;
            case 61:
                if (canvas.isCarAvailable((byte) 7)) {
                    return -1;
                }
                break;
            case 62:
                if (canvas.isCarAvailable((byte) 8)) {
                    return -1;
                }
                break;
            case 63:
                if (canvas.isCarAvailable((byte) 9)) {
                    return -1;
                }
                break;
            case 64:
                if (canvas.isOwned((byte) 0)) {
                    return -1;
                }
                break;
            case 65:
                if (canvas.isOwned((byte) 1)) {
                    return -1;
                }
                break;
            case 66:
                if (canvas.isOwned((byte) 2)) {
                    return -1;
                }
                break;
            case 67:
                if (canvas.isOwned((byte) 3)) {
                    return -1;
                }
                break;
            case 68:
                if (canvas.isOwned((byte) 4)) {
                    return -1;
                }
                break;
            case 69:
                if (canvas.isOwned((byte) 5)) {
                    return -1;
                }
                break;
            case 70:
                if (canvas.isOwned((byte) 6)) {
                    return -1;
                }
                break;
            case 71:
                if (canvas.isOwned((byte) 7)) {
                    return -1;
                }
                break;
            case 72:
                if (canvas.isOwned((byte) 8)) {
                    return -1;
                }
                break;
            case 73:
                if (canvas.isOwned((byte) 10)) {
                    return -1;
                }
                break;
            case 74:
                // Items 74 and 75 show only for a current slot that is owned but not unlocked, the
                // same test action 16 uses.
                if (!canvas.isCarAvailable(currentSlot) && canvas.isOwned(currentSlot)) {
                    break;
                }
                return -1;
            case 75:
                if (!canvas.isCarAvailable(currentSlot) && canvas.isOwned(currentSlot)) {
                    break;
                }
                return -1;
            default:
                break;
        }
        return 0;
    }

    public final void paintArea(Graphics g, int id, int x1, int y1, int x2, int y2) {
        switch (id) {
            case 1:
                canvas.drawHistoryChart(g, x1, y1, x2, y2);
                return;
            case 3:
                {
                    // Track map with a marker per track
                    int originX = (x2 - x1 >> 1) + x1 - scrollX;
                    // The origin places the scroll point at the area centre: for an area from x 0
                    // to 200 with scrollX 30, originX is 100 - 30 = 70, so a map point at x 30
                    // draws at 100.
                    int originY = (y2 - y1 >> 1) + y1 - scrollY;
                    g.setClip(x1, y1, x2 - x1, y2 - y1);
                    g.drawImage(NodeFactory.getImage(7), originX, originY, Graphics.TOP | Graphics.LEFT);
                    // Each of the 20 tracks gets an 8 by 8 outline with open corners, shifted by 4
                    // to centre it on the map point; colour is chosen by dimming first, then bonus
                    // status.
                    for (int track = 0; track < 20; track++) {
                        int px = originX + canvas.getMapX(track) - 4;
                        int py = originY + canvas.getMapY(track) - 4;
                        boolean dimmed = isMarkerDimmed(track);
                        g.setColor(dimmed ? 8684676 : canvas.isSpecialRace(track) ? 1128703 : 65280);
                        g.drawLine(px + 1, py, px + 6, py);
                        g.drawLine(px + 1, py + 7, px + 6, py + 7);
                        g.drawLine(px, py + 1, px, py + 6);
                        g.drawLine(px + 7, py + 1, px + 7, py + 6);
                        // Completed tracks get a filled 4 by 4 centre in the marker colour with a
                        // black ring; the rest get a black 6 by 6 fill.
                        if (canvas.isRaceCompleted(track)) {
                            g.fillRect(px + 2, py + 2, 4, 4);
                            g.setColor(0);
                            g.drawRect(px + 1, py + 1, 5, 5);
                        } else {
                            g.setColor(0);
                            g.fillRect(px + 1, py + 1, 6, 6);
                        }
                    }
                    g.setColor(16777215);
                    // The blink square sits at fixed 120, 128 and is drawn twice, one pixel apart;
                    // blinkPhase starts at 6, so successive paints draw sizes 6, 5, 4, 3, 7, 6 and
                    // so on.
                    g.drawRect(120 - blinkPhase - 1, 128 - blinkPhase - 1, 2 * blinkPhase + 2, 2 * blinkPhase + 2);
                    g.drawRect(120 - blinkPhase, 128 - blinkPhase, 2 * blinkPhase, 2 * blinkPhase);
                    if (--blinkPhase < 3) {
                        blinkPhase = 7;
                    }
                    // Each map paint holds the drawing thread for 90 ms, which paces the blink.
                    try {
                        Thread.sleep(90L);
                    } catch (Exception e) {
                    }
                    // Restores the full-screen clip so later drawing is not confined to the map
                    // area.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
            case 4:
                // The icon is picked by the title id of the current target, 303 for left, 302 for
                // right, else centre; all three are null until the first loading stage runs.
                if (canvas.getRaceNameId(canvas.getSelectedRace()) == 303) {
                    g.drawImage(leftIcon, x1, y1, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (canvas.getRaceNameId(canvas.getSelectedRace()) == 302) {
                    g.drawImage(rightIcon, x1, y1, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                g.drawImage(centerIcon, x1, y1, Graphics.TOP | Graphics.LEFT);
                return;
            case 5:
                // Areas 5 and 6 only hand their rectangle to stringTable with 24 or 30.
                stringTable.setTextBox(x1, y1, x2, y2, 24);
                return;
            case 6:
                stringTable.setTextBox(x1, y1, x2, y2, 30);
                break;
            case 44:
                // Slots 0 to 7 load their own image and any other slot keeps the previous
                // itemImage; it is centred on the point, while the other images here hang from
                // their top left corner.
                switch (currentSlot) {
                    case 0:
                        itemImage = NodeFactory.getImage(60);
                        break;
                    case 1:
                        itemImage = NodeFactory.getImage(69);
                        break;
                    case 2:
                        itemImage = NodeFactory.getImage(63);
                        break;
                    case 3:
                        itemImage = NodeFactory.getImage(61);
                        break;
                    case 4:
                        itemImage = NodeFactory.getImage(66);
                        break;
                    case 5:
                        itemImage = NodeFactory.getImage(67);
                        break;
                    case 6:
                        itemImage = NodeFactory.getImage(65);
                        break;
                    case 7:
                        itemImage = NodeFactory.getImage(64);
                        break;
                    default:
                        break;
                }
                g.drawImage(itemImage, x1, y1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                break;
        }
    }

    // A marker is dimmed when its track is not ready, still ahead on the path, or blinking
    private boolean isMarkerDimmed(int track) {
        if (!canvas.isRaceUnlocked(track)) {
            return true;
        }
        // During a path, waypoints still ahead are dimmed; the current one is lit only during its
        // pause while animElapsed / 200 is even, so at 150 ms it is lit and at 250 ms dimmed, and
        // it stays dimmed while being slid to.
        if (pathActive) {
            for (int i = pathIndex + 1; i < path.length; i++) {
                if (path[i] == track) {
                    return true;
                }
            }
            if (path[pathIndex] == track) {
                return !(pathStepActive && animElapsed / 200 % 2 == 0);
            }
            return false;
        }
        // Before any path has played, tracks on the pending path are dimmed; after a path ends
        // pathIndex equals its length, so this check no longer applies.
        if (pathIndex == 0) {
            int[] pending = canvas.getNewlyUnlockedRaces();
            for (int i = 0; pending != null && i < pending.length; i++) {
                if (pending[i] == track) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void paintItem(Graphics g, int id, int x, int y) {
        switch (id) {
            case 3:
                // A ready target shows its medal icon unless the medal is -1.
                if (canvas.isRaceUnlocked(canvas.getSelectedRace())) {
                    byte result;
                    if (GameCanvas.medalSlot(result = GameCanvas.getRaceMedal(canvas.getSelectedRace())) != -1) {
                        SpriteRenderer.drawSprite(g, 7, GameCanvas.medalSlot(result), x, y);
                    }
                    return;
                }
                break;
            case 4:
                // Icon frame is selectedRace modulo 4.
                SpriteRenderer.drawSprite(g, 8, canvas.selectedRace % 4, x, y);
                return;
            case 5:
                SpriteRenderer.drawSprite(g, 6, cursor, x, y);
                return;
            case 6:
                // Targets 12 to 19 get set 10 frame 0; others alternate frames of set 9 by
                // currentSlot parity.
                if (canvas.getSelectedRace() >= 12 && canvas.getSelectedRace() <= 19) {
                    SpriteRenderer.drawSprite(g, 10, 0, x, y);
                    return;
                }
                SpriteRenderer.drawSprite(g, 9, currentSlot % 2, x, y);
                return;
            case 8:
                {
                    // Car model with its mirrored reflection
                    Graphics3D g3d = canvas.getGraphics3D();
                    // The target is released in finally so an exception while rendering does not
                    // leave the graphics bound.
                    try {
                        g3d.bindTarget(g);
                        g3d.setViewport(viewportX, 0, viewportWidth, viewportHeight);
                        // Perspective is set again on every paint from the static viewport values.
                        GameCanvas.setPerspective(camera, 3276800, aspectRatio, 65536, 1310720);
                        g3d.setCamera(camera, cameraTransform);
                        camera.setTransform(cameraTransform);
                        // First pass draws the reflection: root flipped by flipTransform, node 24
                        // turned by rotateTransform and node 12 enabled; node 24's transform is
                        // cleared right after the render.
                        if (canvas.isOwned(currentSlot) && animDone) {
                            currentModel[0].setRenderingEnable(true);
                            currentModel[7].setRenderingEnable(true);
                            currentModel[4].setRenderingEnable(true);
                            currentModel[12].setRenderingEnable(true);
                            if (currentModel[24] != null) {
                                currentModel[24].setTransform(rotateTransform);
                            }
                            currentModel[0].setTransform(flipTransform);
                            g3d.render(world);
                            if (currentModel[24] != null) {
                                currentModel[24].setTransform(null);
                            }
                        }
                        camera.setTransform(cameraTransform);
                        // Second pass draws the upright car over it with node 12 off and the root
                        // transform cleared; both passes need an owned slot and animDone, so
                        // nothing is drawn until updatePose has set animDone.
                        if (canvas.isOwned(currentSlot) && animDone) {
                            currentModel[0].setRenderingEnable(true);
                            currentModel[7].setRenderingEnable(true);
                            currentModel[4].setRenderingEnable(true);
                            currentModel[12].setRenderingEnable(false);
                            currentModel[0].setTransform(null);
                            g3d.render(world);
                        }
                    } finally {
                        g3d.releaseTarget();
                    }
                    return;
                }
            case 9:
                // Items 9 to 11 draw the three frames stored in slotTable for the current slot.
                SpriteRenderer.drawSprite(g, 14, slotTable[currentSlot][0], x, y);
                return;
            case 10:
                SpriteRenderer.drawSprite(g, 14, slotTable[currentSlot][1], x, y);
                return;
            case 11:
                SpriteRenderer.drawSprite(g, 14, slotTable[currentSlot][2], x, y);
                return;
            case 12:
                // Ranks are drawn one higher than returned, and -1 draws nothing.
                if (canvas.getSelPrimary() != -1) {
                    SpriteRenderer.drawSprite(g, 11, canvas.getSelPrimary() + 1, x, y);
                    return;
                }
                break;
            case 13:
                if (canvas.getSelSecondary() != -1) {
                    SpriteRenderer.drawSprite(g, 11, canvas.getSelSecondary() + 1, x, y);
                    return;
                }
                break;
            case 14:
                canvas.drawBackground(g, true);
                return;
            case 17:
                return;
            case 21:
                return;
            case 22:
                return;
            case 26:
                return;
            case 30:
                if (canvas.isRaceUnlocked(canvas.getSelectedRace())) {
                    return;
                }
                SpriteRenderer.drawSprite(g, 5, 0, x, y);
                return;
            case 34:
                // Completion icon of the cursor slot: frame 0 when not completed, otherwise frame
                // 2 for slots whose bit is set in mask 0x480600 and frame 1 for the rest.
                if (canvas.isAchievementUnlocked(1 << cursorSlot)) {
                    if ((0x480600 & 1 << cursorSlot) == 0) {
                        SpriteRenderer.drawSprite(g, 15, 1, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 15, 2, x, y);
                    return;
                }
                SpriteRenderer.drawSprite(g, 15, 0, x, y);
                return;
            case 36:
                {
                    int slot;
                    // Items 36 to 40 show the same icon for slots two before to two after the
                    // cursor, wrapping 0 to 25 directly; cursor 1 gives slot 25 for item 36.
                    if ((slot = cursorSlot - 2) < 0) {
                        slot += 26;
                    }
                    if (canvas.isAchievementUnlocked(1 << slot)) {
                        if ((0x480600 & 1 << slot) == 0) {
                            SpriteRenderer.drawSprite(g, 16, 1, x, y);
                            return;
                        }
                        SpriteRenderer.drawSprite(g, 16, 2, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 16, 0, x, y);
                    return;
                }
            case 37:
                {
                    int slot;
                    if ((slot = cursorSlot - 1) < 0) {
                        slot += 26;
                    }
                    if (canvas.isAchievementUnlocked(1 << slot)) {
                        if ((0x480600 & 1 << slot) == 0) {
                            SpriteRenderer.drawSprite(g, 16, 1, x, y);
                            return;
                        }
                        SpriteRenderer.drawSprite(g, 16, 2, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 16, 0, x, y);
                    return;
                }
            case 38:
                if (canvas.isAchievementUnlocked(1 << cursorSlot)) {
                    if ((0x480600 & 1 << cursorSlot) == 0) {
                        SpriteRenderer.drawSprite(g, 16, 1, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 16, 2, x, y);
                    return;
                }
                SpriteRenderer.drawSprite(g, 16, 0, x, y);
                return;
            case 39:
                {
                    int slot;
                    if ((slot = cursorSlot + 1) >= 26) {
                        slot -= 26;
                    }
                    if (canvas.isAchievementUnlocked(1 << slot)) {
                        if ((0x480600 & 1 << slot) == 0) {
                            SpriteRenderer.drawSprite(g, 16, 1, x, y);
                            return;
                        }
                        SpriteRenderer.drawSprite(g, 16, 2, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 16, 0, x, y);
                    return;
                }
            case 40:
                {
                    int slot;
                    if ((slot = cursorSlot + 2) >= 26) {
                        slot -= 26;
                    }
                    if (canvas.isAchievementUnlocked(1 << slot)) {
                        if ((0x480600 & 1 << slot) == 0) {
                            SpriteRenderer.drawSprite(g, 16, 1, x, y);
                            return;
                        }
                        SpriteRenderer.drawSprite(g, 16, 2, x, y);
                        return;
                    }
                    SpriteRenderer.drawSprite(g, 16, 0, x, y);
                    return;
                }
            case 41:
                // Icon 5 frame 0 appears only for an unowned slot, as item 30 does for an unready
                // target.
                if (canvas.isOwned(currentSlot)) {
                    return;
                }
                SpriteRenderer.drawSprite(g, 5, 0, x, y);
                return;
            case 42:
                {
                    // Rating bar of the current car
                    if (canvas.isOwned(currentSlot)) {
                        // A black 25 by 5 background holds four 5 by 3 segments 6 pixels apart;
                        // the first is always lit and the next three light when rating exceeds
                        // 98304, 131072 and 163840. Rating 140000 lights the first three and
                        // leaves the last unlit.
                        int rating = canvas.getBaseHandling(currentSlot);
                        g.setColor(0);
                        g.fillRect(x - 1, y - 1, 25, 5);
                        g.setColor(5089957);
                        g.fillRect(x, y, 5, 3);
                        for (int bar = 1; bar < 4; bar++) {
                            switch (bar) {
                                case 1:
                                    if (rating > 98304) {
                                        g.setColor(5089957);
                                        break;
                                    }
                                    g.setColor(5006701);
                                    break;
                                case 2:
                                    if (rating > 131072) {
                                        g.setColor(5089957);
                                        break;
                                    }
                                    g.setColor(5006701);
                                    break;
                                case 3:
                                    if (rating > 163840) {
                                        g.setColor(5089957);
                                        break;
                                    }
                                    g.setColor(5006701);
                                    break;
                                case 4:
                                    if (rating >= 196608) {
                                        g.setColor(5089957);
                                        break;
                                    }
                                    g.setColor(5006701);
                                    break;
                                default:
                                    break;
                            }
                            g.fillRect(x + bar * 6, y, 5, 3);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Items 3 to 6 follow whether tracks 4, 8, 12 and 16 are ready, items 7 to 10 stay true until
     * modes 0 to 3 are completed, item 12 is always false and any other item true; getItemState
     * hides several items when this returns true.
     */
    public final boolean isItemEnabled(int item) {
        switch (item) {
            case 2:
                return true;
            case 3:
                return canvas.isRaceUnlocked(4);
            case 4:
                return canvas.isRaceUnlocked(8);
            case 5:
                return canvas.isRaceUnlocked(12);
            case 6:
                return canvas.isRaceUnlocked(16);
            case 7:
                if (!canvas.isSelected(0)) {
                    return true;
                }
                return false;
            case 8:
                if (!canvas.isSelected(1)) {
                    return true;
                }
                return false;
            case 9:
                if (!canvas.isSelected(2)) {
                    return true;
                }
                return false;
            case 10:
                if (!canvas.isSelected(3)) {
                    return true;
                }
                return false;
            case 12:
                return false;
            default:
                return true;
        }
    }

    private boolean hasMultipleSlots() {
        if (canvas.getCarIds().length > 1) {
            return true;
        }
        return false;
    }

    /**
     * Plays track 6 after staging the move.
     */
    private void cycleSlot(int delta) {
        selectAdjacentSlot(canvas.getCarIds(), canvas.countFlaggedCars(), delta);
        canvas.playTrack(6);
    }

    /**
     * Packs slots with a non-zero state into an array of getSpecialCarCount entries, so that count must
     * equal the number of non-zero slot states.
     */
    private void cycleOwnedSlot(int delta) {
        int count = 0;
        byte[] slots = canvas.getCarIds();
        byte[] owned = new byte[canvas.getSpecialCarCount()];
        for (short s = 0; s < slots.length; s++) {
            if (canvas.getCarSpecialFlag(s) != 0) {
                owned[count] = slots[s];
                count++;
            }
        }
        selectAdjacentSlot(owned, canvas.getSpecialCarCount(), delta);
    }

    /**
     * Finds currentSlot's position, ending at count when absent. In states 17 and 10 the position
     * moves by delta with wrap, so count 5, position 0, delta -1 gives 4; elsewhere
     * canvas.prevSlot or nextSlot supplies it. With more than one slot the result becomes
     * pendingSlot and event 9 or 11 is queued, and applyPendingSlot later shows it.
     */
    private void selectAdjacentSlot(byte[] slots, int count, int delta) {
        int index;
        for (index = 0; index < count && slots[index] != currentSlot; index++) {
        }
        int next;
        if (scene.currentState() != 17 && scene.currentState() != 10) {
            next = delta == -1 ? canvas.getCarLabelX(currentSlot) : canvas.getCarLabelY(currentSlot);
        } else if ((next = index + delta) < 0) {
            next = count - 1;
        } else if (next >= count) {
            next = 0;
        }
        if (hasMultipleSlots()) {
            pendingSlot = slots[next];
            pendingDelta = delta;
            if (delta > 0) {
                scene.startSlide(9);
                return;
            }
            scene.startSlide(11);
        }
    }

    /**
     * Called on command 10 and action 10 before a new selection starts.
     */
    private static void resetFlags() {
        cheatUsed = false;
        bonusShown = false;
        retryUsed = false;
        hintShownStatic = false;
    }

    /**
     * Handles one action per call; the loop only repeats when action 21 falls through to 22 with
     * continue, and cases that break end at the trailing return.
     */
    public final void handleAction(int action, short param) {
        while (true) {
            switch (action) {
                case 5:
                    // param 0 turns vibration on before switching to mode 2.
                    if (param == 0) {
                        canvas.setVibration(true);
                    }
                    scene.setMode(2);
                    return;

                case 6:
                    scene.setMode(param);
                    return;

                case 7:
                    stringTable.turnPage(1);
                    canvas.playTrack(6);
                    return;

                case 8:
                    stringTable.turnPage(-1);
                    canvas.playTrack(6);
                    return;

                case 9:
                    scene.setMode(7);
                    return;

                case 10:
                    resetFlags();
                    canvas.selectDefault();
                    startRace();
                    return;

                case 11:
                    canvas.clearSelection();
                    scene.setMode(14);
                    return;

                case 12: case 13: case 14: case 15:
                    canvas.clearSelection();
                    // Actions 12 to 15 pick upgrade 0 to 3 through action % 12; one that is not
                    // affordable pushes state 34 instead of entering mode 14.
                    if (canvas.canAffordSlot(action % 12)) {
                        canvas.selectUpgrade(action % 12);
                        scene.setMode(14);
                        return;
                    }
                    scene.pushState(34);
                    return;

                case 16:
                    // An owned slot that is not unlocked pushes state 28; otherwise the action
                    // does nothing.
                    if (!canvas.isCarAvailable(currentSlot) && canvas.isOwned(currentSlot)) {
                        scene.pushState(28);
                        return;
                    }
                    break;

                case 17: {
                    // Buying needs strictly more coins than the price, so 500 coins against a
                    // price of 500 pushes 35. On success addCash gets the negated price, the
                    // slot is marked unlocked and saved, and 36 is pushed; action 18 does the same
                    // with 37 and 38.
                    int coins = canvas.getCash();
                    int price = canvas.getCarPrice(currentSlot);
                    if (coins > price) {
                        canvas.addCash(-price);
                        GameCanvas.unlockCar(currentSlot);
                        canvas.saveProgress();
                        scene.pushState(36);
                        return;
                    }
                    scene.pushState(35);
                    return;
                }

                case 18: {
                    int coins = canvas.getCash();
                    int price = canvas.getCarPrice(currentSlot);
                    if (coins > price) {
                        canvas.addCash(-price);
                        GameCanvas.unlockCar(currentSlot);
                        canvas.saveProgress();
                        scene.pushState(38);
                        return;
                    }
                    scene.pushState(37);
                    return;
                }

                case 19:
                    // Actions 19 and 20 set GameCanvas.modeA and modeB opposite to each other before
                    // pushing state 15.
                    GameCanvas.modeA = true;
                    GameCanvas.modeB = false;
                    scene.pushState(15);
                    return;

                case 20:
                    GameCanvas.modeA = false;
                    GameCanvas.modeB = true;
                    scene.pushState(15);
                    return;

                case 21:
                    // With the tutorial done, state 24 is pushed; when action 22 later runs in
                    // that state it replaces 24 with 25.
                    if (GameCanvas.isTutorialDone()) {
                        scene.pushState(24);
                        return;
                    }
                    // Otherwise continue as action 22
                    action = 22;
                    continue;

                case 22: {
                    // Resets progress, marks the tutorial done, selects the best lap slot and
                    // saves before showing state 25.
                    canvas.resetProgress();
                    canvas.markTutorialDone();
                    canvas.setCurrentCar(GameCanvas.getFirstOwned());
                    canvas.saveProgress();
                    if (scene.currentState() == 24) {
                        scene.replaceState(25);
                        return;
                    }
                    scene.pushState(25);
                    return;
                }

                case 23: {
                    canvas.resetProgress();
                    setSelection(0, 3);
                    canvas.saveProgress();
                    scene.setMode(7);
                    return;
                }

                case 24:
                    scene.setMode(13);
                    return;

                case 25:
                    scene.setMode(16);
                    return;

                case 26:
                    // Actions 26 to 33 choose model 0 to 7, keep selection and faceIndex equal to
                    // it and open mode 17.
                    selection = 0;
                    faceIndex = 0;
                    selectModel(0);
                    scene.setMode(17);
                    return;

                case 27:
                    selection = 1;
                    faceIndex = 1;
                    selectModel(1);
                    scene.setMode(17);
                    return;

                case 28:
                    selection = 2;
                    faceIndex = 2;
                    selectModel(2);
                    scene.setMode(17);
                    return;

                case 29:
                    selection = 3;
                    faceIndex = 3;
                    selectModel(3);
                    scene.setMode(17);
                    return;

                case 30:
                    selection = 4;
                    faceIndex = 4;
                    selectModel(4);
                    scene.setMode(17);
                    return;

                case 31:
                    selection = 5;
                    faceIndex = 5;
                    selectModel(5);
                    scene.setMode(17);
                    return;

                case 32:
                    selection = 6;
                    faceIndex = 6;
                    selectModel(6);
                    scene.setMode(17);
                    return;

                case 33:
                    selection = 7;
                    faceIndex = 7;
                    selectModel(7);
                    scene.setMode(17);
                    return;

                case 37:
                    canvas.stopTimer();
                    return;

                case 38:
                    canvas.setVibration(true);
                    return;

                case 39:
                    canvas.setVibration(false);
                    return;

                case 40:
                    // Actions 40 to 42 toggle sound, music and the units from their current static
                    // values.
                    canvas.setSound(!GameCanvas.isSoundOn());
                    return;

                case 41:
                    canvas.cycleMusicMode(true);
                    return;

                case 42:
                    canvas.setMetric(!GameCanvas.isMetric());
                    return;

                case 43: {
                    // Selects the language's code page, stores the language and saves settings, then
                    // goes to mode 1 from state 0 or mode 11 otherwise.
                    CharMapper.selectCodePage(param);
                    canvas.setLanguage(param);
                    canvas.saveSettings();
                    if (scene.currentState() == 0) {
                        scene.setMode(1);
                        return;
                    }
                    scene.setMode(11);
                    return;
                }

                case 46:
                    // In state 10 the owned list is cycled and cursor takes pendingSlot, which is
                    // only freshly set when more than one slot exists. In state 17 faceIndex and
                    // selection also step modulo 8; action 47 adds 7 so 0 wraps to 7 without a
                    // negative remainder.
                    if (scene.currentState() == 10) {
                        cycleOwnedSlot(1);
                        cursor = pendingSlot;
                        canvas.setCurrentCar(cursor);
                        return;
                    }
                    if (scene.currentState() == 17) {
                        cycleSlot(1);
                        faceIndex = (faceIndex + 1) % 8;
                        selection = (selection + 1) % 8;
                        selectModel(faceIndex);
                        return;
                    }
                    cycleSlot(1);
                    return;

                case 47:
                    if (scene.currentState() == 10) {
                        cycleOwnedSlot(-1);
                        cursor = pendingSlot;
                        canvas.setCurrentCar(cursor);
                        return;
                    }
                    if (scene.currentState() == 17) {
                        cycleSlot(-1);
                        faceIndex = (faceIndex + 7) % 8;
                        selection = (selection + 7) % 8;
                        selectModel(faceIndex);
                        return;
                    }
                    cycleSlot(-1);
                    return;

                case 48:
                    if (canvas.isOwned(currentSlot)
                            && canvas.isCarAvailable(currentSlot)) {
                        GameCanvas.setCarClass(currentSlot);
                        canvas.saveProgress();
                        canvas.setCurrentCar(GameCanvas.getCarClass());
                        setSelection(target, 3);
                        canvas.clearMode();
                        scene.setMode(14);
                        return;
                    }
                    if (canvas.isOwned(currentSlot)) {
                        scene.pushState(29);
                        return;
                    }
                    break;

                case 50:
                    scene.setMode(43);
                    return;

                case 54:
                    // Stores the chosen category and blends the camera to the pose with that
                    // index, so param must be 0 to 5 to index poseTable.
                    facing = (byte) param;
                    setPose(facing, false);
                    return;

                case 55:
                    canvas.upgradeSlot(currentSlot, facing);
                    scene.popState();
                    return;

                case 56:
                    // Shows the next pending message if any; otherwise the message state is popped
                    // and messageShown cleared so the next text is pushed afresh.
                    if (!showPendingMessage()) {
                        scene.popState();
                        messageShown = false;
                    }
                    return;

                case 57:
                    scene.setMode(44);
                    return;

                case 58:
                    // Without the full version, actions 58 to 60 push a state and call showUpsell
                    // instead of continuing; action 60 still selects model 0 first.
                    if (!GameCanvas.isGameOver()) {
                        scene.pushState(26);
                        GameCanvas.setGameOver();
                        return;
                    }
                    scene.setMode(9);
                    return;

                case 59:
                    if (!GameCanvas.isGameOver()) {
                        scene.pushState(25);
                        GameCanvas.setGameOver();
                        return;
                    }
                    scene.setMode(44);
                    return;

                case 60:
                    selectModel(0);
                    if (!GameCanvas.isGameOver()) {
                        scene.pushState(25);
                        GameCanvas.setGameOver();
                        return;
                    }
                    canvas.mapTarget = 0;
                    canvas.selectedRace = (byte) canvas.mapTarget;
                    scene.setMode(44);
                    return;

                case 61:
                    // Actions 61 to 64 set mapTarget 4, 8, 12 and 16 with models 2, 4, 6 and
                    // 7, matching stateEntered 44.
                    canvas.mapTarget = 4;
                    selectModel(2);
                    canvas.selectedRace = (byte) canvas.mapTarget;
                    scene.setMode(44);
                    return;

                case 62:
                    canvas.mapTarget = 8;
                    selectModel(4);
                    canvas.selectedRace = (byte) canvas.mapTarget;
                    scene.setMode(44);
                    return;

                case 63:
                    canvas.mapTarget = 12;
                    selectModel(6);
                    canvas.selectedRace = (byte) canvas.mapTarget;
                    scene.setMode(44);
                    return;

                case 64:
                    canvas.mapTarget = 16;
                    selectModel(7);
                    canvas.selectedRace = (byte) canvas.mapTarget;
                    scene.setMode(44);
                    return;

                case 65:
                    bonusShown = true;
                    canvas.shuffleRivalCars();
                    canvas.setLastMenuPosition(10);
                    startRace();
                    return;

                case 66:
                    if (canvas.isOwned((byte) cursor)) {
                        // The three target tables hold five entries, one per cursor value 0 to 4;
                        // the chosen target is passed with mode 3.
                        int[] carTargets = {21, 24, 27, 30, 33};
                        canvas.setCurrentCar(cursor);
                        setSelection(carTargets[cursor], 3);
                        scene.setMode(19);
                        return;
                    }
                    break;

                case 67:
                    if (canvas.isOwned((byte) cursor)) {
                        int[] carTargets = {22, 25, 28, 31, 34};
                        canvas.setCurrentCar(cursor);
                        setSelection(carTargets[cursor], 3);
                        scene.setMode(18);
                        return;
                    }
                    break;

                case 68:
                    if (canvas.isOwned((byte) cursor)) {
                        // setCurrentCar runs twice, and the cursor value written second is the
                        // one kept.
                        canvas.setCurrentCar(GameCanvas.getCarClass());
                        int[] carTargets = {20, 23, 26, 29, 32};
                        canvas.setCurrentCar(cursor);
                        setSelection(carTargets[cursor], 3);
                        scene.setMode(20);
                        return;
                    }
                    break;

                case 69:
                    cheatUsed = true;
                    canvas.shuffleRivalCars();
                    canvas.setLastMenuPosition(10);
                    startRace();
                    return;

                case 70:
                    retryUsed = true;
                    canvas.shuffleRivalCars();
                    canvas.setLastMenuPosition(10);
                    startRace();
                    return;

                case 71:
                    // The next screen depends on which event the scene holds, tested in the order
                    // 11, 26, 25, with 42 as the fallback.
                    canvas.setCurrentCar(0);
                    canvas.setChallengeMode(false);
                    setSelection(35, 1);
                    if (scene.isOnStack(11)) {
                        canvas.setLastMenuPosition(11);
                    } else if (scene.isOnStack(26)) {
                        canvas.setLastMenuPosition(30);
                    } else if (scene.isOnStack(25)) {
                        canvas.setLastMenuPosition(27);
                    } else {
                        canvas.setLastMenuPosition(42);
                    }
                    startRace();
                    return;

                case 72:
                    if (canvas.isOwned(currentSlot)) {
                        canvas.setCurrentCar(currentSlot);
                        setSelection(canvas.randomRaceIndex(), 2);
                        canvas.setLastMenuPosition(7);
                        startRace();
                        return;
                    }
                    break;

                case 73:
                    canvas.setChallengeMode(true);
                    scene.setMode(param);
                    return;

                case 74:
                    canvas.setChallengeMode(false);
                    scene.setMode(param);
                    return;

                case 79:
                    setSelection(param, 3);
                    return;

                case 80:
                    canvas.setCurrentCar(GameCanvas.getCarClass());
                    setSelection(target, 3);
                    // The kits chosen in the race set-up are paid and fitted for this race.
                    if (scene.currentState() == 14) {
                        canvas.releaseSelection();
                    }
                    startRace();
                    return;

                case 81:
                    scene.setMode(canvas.getLastMenuPosition());
                    return;

                case 85:
                    target = canvas.getRaceFinishPosition(target);
                    setSelection(target, 3);
                    canvas.mapTarget = target;
                    // The map slides to the race, as it does along a path.
                    startAnimation(target);
                    return;

                case 86:
                    target = canvas.getRaceStartPosition(target);
                    setSelection(target, 3);
                    canvas.mapTarget = target;
                    // The map slides to the race, as it does along a path.
                    startAnimation(target);
                    return;

                case 87:
                    return;

                case 88:
                    return;

                case 89:
                    // Racing is refused while a path plays or the target is not ready; the current
                    // state goes to setLastMenuPosition before mode 45 opens.
                    if (!pathActive && canvas.isRaceUnlocked(target)) {
                        setSelection(target, 3);
                        canvas.setChallengeMode(canvas.isSpecialRace(target));
                        canvas.setLastMenuPosition(scene.currentState());
                        scene.setMode(45);
                        return;
                    }
                    break;

                case 90:
                case 92: {
                    // Step back to the previous available slot
                    canvas.playTrack(6);
                    // The walk stops at the first available slot, or after a full lap back at the
                    // start; stepping back from 0 wraps to 25.
                    int slot = cursorSlot;
                    while (true) {
                        --cursorSlot;
                        if (cursorSlot < 0) {
                            cursorSlot = 25;
                        }
                        if (slot == cursorSlot) {
                            break;
                        }
                        if (GameCanvas.isAchievementEnabled(1 << cursorSlot)) {
                            break;
                        }
                    }
                    break;
                }

                case 91:
                case 93: {
                    // Step forward to the next available slot
                    canvas.playTrack(6);
                    // Same walk forward, wrapping from 25 to 0 and returning at the first
                    // available slot or the start.
                    int prevCursor = cursorSlot;
                    while (true) {
                        ++cursorSlot;
                        if (cursorSlot >= 26) {
                            cursorSlot = 0;
                        }
                        if (prevCursor == cursorSlot) {
                            return;
                        }
                        if (GameCanvas.isAchievementEnabled(1 << cursorSlot)) {
                            return;
                        }
                    }
                }

                default:
                    break;
            }
            return;
        }
    }
}
