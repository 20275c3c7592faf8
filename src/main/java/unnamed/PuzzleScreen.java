/*
 * Runs a puzzle screen driven by a shared command queue. While the queue is in state 4 or 6, tick
 * walks a staged loader that raises loadProgress from 0 to 100: it loads flagged sprites, builds
 * one 3D model set per slot, then sets up an M3G world with a camera and hands control to the
 * queue's other states. Later ticks animate the camera pose, the map scroll along a path and the
 * message blink timer. handleCommand and keyPressed turn command ids into state changes and
 * GameCore calls, buildText and checkAvailable answer the queue's per-element text and visibility
 * questions, and paintSlot and paintOverlay draw the elements. Pointer positions from onEvent are
 * hit-tested during paintSlot and fed back as key bits on the next type 0 event, while the static
 * currentSlot, heading and selectedLetter pick which model, banner and table rows every path uses.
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
 * The static fields (currentSlot, heading, lastHeading, the view sizes, selectedLetter and the
 * four mode flags) are shared by every instance and keep their values from one instance to the
 * next. The static block at the end gives them their first values.
 */
final class PuzzleScreen extends BaseScreen {
    /**
     * Map item the scroll view rests on. beginMove at the end of a path, checkAvailable 18 and
     * command 89 read it, while setCursor and the page commands 85 and 86 write it. keyPressed 44
     * sets it from core.selectedPage.
     */
    private int slot;
    /**
     * Public and static. checkAvailable 24 to 26 test its bits, and paintOverlay 5 draws it as a
     * sprite frame. handleCommand 66 to 68 use it as an index into five-entry arrays, so there it
     * must be 0 to 4.
     */
    public static int selectedLetter;
    /**
     * Bank number kept in 0 to 7. The bank commands 26 to 33 and pointer elements 38 to 43 set it
     * directly, and commands 46 and 47 step it modulo 8 together with lastHeading.
     */
    private static int heading;
    /**
     * Status icons loaded in loading stage 1 from image ids 92 to 94. paintSlot 4 picks one of
     * them by the current item's kind, and releaseResources sets all three back to null.
     */
    private Image statusIconA;
    private Image statusIconB;
    private Image statusIconC;
    /**
     * Banner cached by paintSlot 44 from currentSlot. For a slot outside 0 to 7 the switch sets
     * nothing, so the image drawn before is drawn again.
     */
    private Image bannerImage;
    /**
     * Stage 2 cursor over GameCore.slotFlags, which is read in pairs: entry i keeps its sprite id
     * at index 2i and its flag bits at index 2i+1.
     */
    private int scanIndex;
    /**
     * Stage 2 counts. totalCount is the number of entries carrying flag bit 0x2 and foundCount the
     * number loaded so far; their ratio sets loadProgress between 10 and 60.
     */
    private int foundCount;
    /**
     * Drives the staged loader in tick. Below 10 it runs setup, below 60 sprite loading, below 95
     * model building and below 100 unloading; at 100 it sets up the scene. buildText 68 shows this
     * value, and resetLoading sets it back to 0 so all stages run again.
     */
    private int loadProgress;
    private int totalCount;
    /**
     * Stage 3 counts. stepTotal is slotTotal plus 8: the first 8 steps build shared resources and
     * each later step builds one slot model, with stepIndex as the position.
     */
    private int stepTotal;
    private int stepIndex;
    /**
     * Time left before stage 2 tries the next sprite. tick subtracts the elapsed time and returns
     * early while the value is still positive.
     */
    private int delay;
    /**
     * Slot whose model is in the world, set last by selectSlot. It starts at -1. slotTable, the
     * banner switch and many GameCore queries use it, so slotTable lookups need selectSlot to have
     * run first with a slot from 0 to 9.
     */
    private static byte currentSlot;
    /**
     * -1 means no direction. handleCommand 54 sets it from its argument; the value also picks the
     * pose row, the step label that buildText 81 to 84 highlights, and the direction buildText 85
     * and command 55 pass on.
     */
    private byte moveDirection;
    /**
     * rendered and settling together gate both 3D passes in paintOverlay 8. The first animatePose
     * call sets settling and the second sets rendered, after which neither changes again.
     */
    private boolean rendered;
    /**
     * Camera created in stage 4. animatePose writes cameraTransform through
     * GameCore.configureTransform, and paintOverlay 8 hands it to both setCamera and the camera
     * node each frame.
     */
    private Camera camera;
    private Transform cameraTransform;
    /**
     * Node array of the selected slot as returned by buildSlot. Entry 0 is the root that is added
     * to the world; entries 1, 4, 6, 7, 12 and 24 are toggled or transformed here, and entries 6
     * and 24 may be null.
     */
    private Node[] activeNodes;
    /**
     * Built once in stage 3 step 7. flipTransform scales x and y by -1 and goes on the root node
     * for the mirrored pass, and rotateTransform turns node 24 by 180 degrees about the y axis
     * during that pass.
     */
    private Transform flipTransform;
    private Transform rotateTransform;
    /**
     * Idle orbit phase, advanced and wrapped in animatePose. Every setPose call resets it to 0, so
     * the orbit restarts after any pose change.
     */
    private int animStep;
    /**
     * Six camera pose values, each shifted left by 3 when passed to configureTransform. poseFrom
     * and poseTo hold the two ends of a blend and are copied in by setPose.
     */
    private int[] poseValues;
    private int[] poseFrom;
    private int[] poseTo;
    /**
     * True while animatePose blends from poseFrom to poseTo. While it is false, animatePose runs
     * the idle orbit around row 4 instead.
     */
    private boolean blending;
    /**
     * Last pose row given to setPose. A non-instant setPose with the same row leaves the blend
     * state alone and only stores the row again.
     */
    private int poseId;
    /**
     * Static copies of the screen size and of the angle derived from it in stage 4. paintOverlay 8
     * uses them for the viewport and to set the camera projection again on each frame.
     */
    private static int viewW;
    private static int viewH;
    private static int viewAngle;
    /**
     * Returned as it is for text id 209; it is allocated with room for 256 characters in the
     * constructor.
     */
    private TextBuffer messageBuffer;
    /**
     * Display size read once in the constructor. paint uses it for the full-screen queue draw, and
     * paintSlot 3 uses it to restore the clip after the map.
     */
    private final int screenW;
    private final int screenH;
    /**
     * Current map scroll offset. paintSlot 3 subtracts it from the centre of its box, and tick
     * state 44 moves it from the from point to the target point.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Scroll animation state. from and target are the two ends and moveElapsed counts up to
     * moveDuration, which is 400 for a move and 800 for the pause at a path node.
     */
    private int moveDuration;
    private int fromX;
    private int fromY;
    private int targetX;
    private int targetY;
    private int moveElapsed;
    /**
     * Path playback state. pathNodes lists map items visited in order, pathIndex is the current
     * one, and pathWaiting is true during the pause after arriving at a node.
     */
    private boolean pathActive;
    private boolean pathWaiting;
    private int pathIndex;
    private int[] pathNodes;
    /**
     * Half-size of the pulsing square in paintSlot 3. It counts down by one on each paint and
     * restarts at 7 once it drops below 3.
     */
    private int pulseRadius;
    /**
     * Scene passed to goScene by resumeGame and by keys 7, 8 and 44. It is -1 until one of those
     * keys sets it to 1.
     */
    private int nextScene;
    /**
     * Hint nodes built in stage 3 step 6 and passed to every buildSlot call, so step 6 must run
     * before any slot step.
     */
    private Node hintNodeA;
    private Node hintNodeB;
    /**
     * Per-slot state sized by slotTotal in stage 1: the built node arrays, a dirty flag, and the
     * isAnimated value each slot's texture was bound for. selectSlot rebinds when the dirty flag
     * is set or the stored value differs.
     */
    private Node[][] slotNodes;
    private boolean[] slotDirty;
    private boolean[] slotFlag;
    /**
     * Six rows of six pose values. Row 4 is the starting and idle pose, and setPose takes its row
     * from moveDirection or from a fixed 4 or 5.
     */
    private static final int[][] poseTable;
    /**
     * Created in stage 4 and null before that, so selectSlot and paintOverlay 8 need loading to
     * have finished.
     */
    private World world;
    private boolean settling;
    private int poseTime;
    /**
     * Two-element output buffer for MathUtil.interpolate in the idle orbit. Being static, it is
     * shared by every instance.
     */
    private static final int[] scratchVec;
    /**
     * Letter index kept in 0 to 25, used by the letter texts and overlays. Commands 90 to 93 move
     * it to the previous or the next open letter.
     */
    private int currentLetter;
    /**
     * Text of the overlay in states 49 and 50, returned for ids 100 and 101. overlayShown decides
     * whether a new dialog replaces state 49 or pushes it.
     */
    private TextBuffer overlayBuffer;
    private boolean overlayShown;
    /**
     * Last pointer position from onEvent, with -1 meaning none. paintSlot hit-tests it against the
     * box of each element it draws.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Key bits collected by a pointer hit in paintSlot. onEvent ORs them into the array of the
     * next type 0 event and then clears them.
     */
    private int pendingKeys;
    /**
     * Set by pointer element 37 and cleared by element 36. In shift mode, elements 38 and 39 pick
     * banks 6 and 7, and elements 40 to 43 only consume the tap.
     */
    private boolean shiftMode;
    /**
     * Counted down by tick; setMessageVisible restarts it at 600 for both show and hide. While it
     * runs, checkAvailable 50 blinks, and when it runs out with the message shown, tick hides it.
     */
    private int messageTimer;
    private boolean messageVisible;
    /**
     * Ten rows of three sprite frames, indexed by currentSlot in paintOverlay 9 to 11.
     */
    private int[][] slotTable;
    /**
     * Static twin of heading, always set or stepped together with it in the shown code.
     */
    private static int lastHeading;
    /**
     * Slot chosen by navigate and waiting for pauseFlags, with -1 meaning nothing pending.
     * pendingCount keeps the step direction, which decides whether command 10 or 8 is queued.
     */
    private int pendingLetter;
    private int pendingCount;
    /**
     * Public static flags set by commands 69, 65 and 70 and cleared together by resetFlags.
     * modeFlagD is only ever cleared here.
     */
    public static boolean modeFlagA;
    public static boolean modeFlagB;
    public static boolean modeFlagC;
    public static boolean modeFlagD;
    
    /**
     * Starts with letter 0, no direction, the pointer cleared and path index 0. The 3D objects and
     * the per-slot arrays stay unset until tick has run the loader. core.init runs last, after
     * every field has its first value.
     */
    public PuzzleScreen(final GameCore gameCore, final InputHandler inputHandler, final CommandQueue commandQueue, final ResourceHost resourceHost) {
        super(gameCore, inputHandler, commandQueue, resourceHost);
        this.slot = 0;
        this.delay = 0;
        this.moveDirection = -1;
        this.rendered = false;
        this.messageBuffer = new TextBuffer(256);
        this.screenW = this.core.displayWidth();
        this.screenH = this.core.displayHeight();
        this.pathIndex = 0;
        this.pulseRadius = 6;
        this.nextScene = -1;
        this.world = null;
        this.settling = false;
        this.currentLetter = 0;
        this.overlayBuffer = new TextBuffer(256);
        this.pointerX = -1;
        this.pointerY = -1;
        this.pendingKeys = 0;
        this.shiftMode = false;
        this.slotTable = new int[][] { { 0, 1, 2 }, { 1, 2, 0 }, { 1, 3, 1 }, { 2, 1, 2 }, { 2, 2, 3 }, { 3, 4, 2 }, { 3, 3, 4 }, { 4, 4, 3 }, { 1, 0, 2 }, { 1, 0, 3 } };
        this.pendingLetter = -1;
        this.pendingCount = 0;
        // If letter 0 is not open, moves to the next open letter. stepLetter returns 0 when no
        // letter is open.
        if (!GameCore.isLetterOpen(1 << this.currentLetter)) {
            this.currentLetter = stepLetter(0, 1);
        }
        this.core.init();
    }
    
    /**
     * Sends the staged loader in tick back to stage 1 the next time the queue is in state 4 or 6.
     */
    public final void resetLoading() {
        this.loadProgress = 0;
    }
    
    public final void pauseGame() {
        this.core.stop();
    }
    
    /**
     * Waits half a second, ignoring any exception, then goes to nextScene, which is -1 unless a
     * key has set it.
     */
    public final void resumeGame() {
        try {
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
        this.core.goScene(this.nextScene);
    }
    
    /**
     * Undoes the load. It re-enables image banks 2, 1 and 5, clears flag bits, drops the status
     * icons, and reloads slots 4, 5, 6 and 1 (the four slots stage 3 unloads) before marking the
     * core inactive.
     */
    public final void releaseResources() {
        final GameCore core = this.core;
        final ImageBank images = core.images();
        images.enable(2);
        images.enable(1);
        images.enable(5);
        GameCore.setFlagBits(2L, 0);
        this.statusIconB = (this.statusIconC = (this.statusIconA = null));
        core.loadSlot(4);
        core.loadSlot(5);
        core.loadSlot(6);
        core.loadSlot(1);
        core.setActive(false);
    }
    
    /**
     * Runs once per frame with the elapsed time n. The queue is advanced and the message timer
     * counted down first. The current state then decides the work: loading in 4 and 6, pose
     * animation in 10, 14, 17, 43 and 51, session reset in 40, and map scrolling in 44. Any other
     * state just enables input.
     */
    public final void tick(final int n) {
        final GameCore core = this.core;
        this.commands.advance(n);
        if (this.messageTimer > 0) {
            this.messageTimer -= n;
            // The hide call happens at most once per timer run, because messageVisible is cleared
            // with it. A timer that runs out while the message is already hidden changes nothing.
            if (this.messageTimer <= 0 && this.messageVisible) {
                this.commands.hideMessage();
                this.messageVisible = false;
            }
        }
        switch (this.commands.current()) {
            case 4:
            case 6: {
                final GameCore core2;
                final ImageBank images = (core2 = this.core).images();
                try {
                    // Each loading tick sleeps briefly and yields, giving other threads time while
                    // loading is spread over many ticks.
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex) {}
                Thread.yield();
                // Stage 1: prepare counters and per-slot tables
                if (this.loadProgress < 10) {
                    // Stage 1 counts flagged entries before any load so stage 2 can scale its
                    // progress by them. All counters restart at 0, so a pass after resetLoading
                    // starts from the beginning.
                    core2.beginLoad(2);
                    this.statusIconA = ImageBank.image(92);
                    this.statusIconB = ImageBank.image(93);
                    this.statusIconC = ImageBank.image(94);
                    this.foundCount = (this.totalCount = (this.scanIndex = 0));
                    this.stepIndex = 0;
                    // Only bit 0x2 of each entry's flag word is tested here, matching the test
                    // stage 2 uses to decide which sprites to load.
                    for (int i = 0; i < core2.slotCount; ++i) {
                        if ((GameCore.slotFlags[(i << 1) + 1] & 0x2L) != 0x0L) {
                            ++this.totalCount;
                        }
                    }
                    final int slotTotal = core2.slotTotal();
                    // All three per-slot arrays have slotTotal entries, so one slot index from
                    // stage 3 or selectSlot addresses each of them.
                    this.slotNodes = new Node[slotTotal][];
                    this.slotFlag = new boolean[slotTotal];
                    this.slotDirty = new boolean[slotTotal];
                    // Example: with 12 slots, stepTotal is 20; steps 0 to 7 build shared resources
                    // and steps 8 to 19 build slots 0 to 11.
                    this.stepTotal = slotTotal + 8;
                    this.loadProgress = 10;
                    return;
                }
                // Stage 2: load one flagged sprite per tick
                if (this.loadProgress < 60) {
                    if (this.delay > 0) {
                        this.delay -= n;
                        return;
                    }
                    int loaded = 0;
                    // Loads at most one sprite per tick. A failed load leaves scanIndex where it
                    // is and ends this tick, so the next tick tries the same slot again. Slots
                    // without flag bit 0x2 are passed over and not counted.
                    while (loaded <= 0 && this.scanIndex < core2.slotCount) {
                        final int entry = this.scanIndex << 1;
                        final int spriteId = (int)GameCore.slotFlags[entry];
                        final long flags = GameCore.slotFlags[entry + 1];
                        boolean failed = false;
                        if ((flags & 0x2L) != 0x0L) {
                            if (SpriteDrawer.loadSprite(images, spriteId)) {
                                ++loaded;
                                ++this.foundCount;
                            }
                            else {
                                failed = true;
                                break;
                            }
                        }
                        if (!failed) {
                            ++this.scanIndex;
                            this.delay = 0;
                        }
                    }
                    if (this.totalCount > 0) {
                        // Example: with 4 flagged entries and 1 loaded, progress is 10 + 50 * 1 /
                        // 4 = 22, and once all 4 are loaded it reaches 60 and stage 2 ends. Loads
                        // happen only for flagged entries, so foundCount cannot pass totalCount.
                        this.loadProgress = 10 + 50 * this.foundCount / this.totalCount;
                        return;
                    }
                    // With no flagged entries, stage 2 ends at once instead of dividing by zero.
                    this.loadProgress = 60;
                    return;
                }
                // Stage 3: build shared resources, then one slot model per step
                if (this.loadProgress < 95) {
                    // Each tick runs exactly one step, so the shared setup and each slot build
                    // land on separate frames and the progress shown can move between them.
                    switch (this.stepIndex) {
                        case 0: {
                            images.texture(101);
                            break;
                        }
                        case 1: {
                            break;
                        }
                        case 2: {
                            images.setPart(90, 2);
                            break;
                        }
                        case 3: {
                            images.setPart(96, 2);
                            break;
                        }
                        case 4: {
                            images.setPart(3, 1);
                            break;
                        }
                        case 5: {
                            images.setPart(2, 1);
                            break;
                        }
                        case 6: {
                            // Both hint nodes get texture 101 and node mode 8 here, before any
                            // slot step, because every buildSlot call takes them.
                            final Image2D texture = images.texture(101);
                            final Node hintOne = images.node(1037);
                            final Node hintTwo = images.node(1026);
                            GameCore.bindImage(hintOne, texture);
                            GameCore.setNodeMode(hintOne, 8);
                            this.hintNodeA = hintOne;
                            GameCore.bindImage(hintTwo, texture);
                            GameCore.setNodeMode(hintTwo, 8);
                            this.hintNodeB = hintTwo;
                            break;
                        }
                        // Creates the two fixed transforms used by the mirrored pass of
                        // paintOverlay 8; they are built once and reused every frame.
                        case 7: {
                            (this.flipTransform = new Transform()).postScale(-1.0f, -1.0f, 1.0f);
                            (this.rotateTransform = new Transform()).postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        }
                        default: {
                            // Steps from 8 on map one to one onto slots, so step 8 builds slot 0.
                            final int slot = this.stepIndex - 8;
                            final GameCore core3 = this.core;
                            final ImageBank images2 = core3.images();
                            // A slot that hasSlot rejects gets a null model, so slotNodes
                            // entries can be null.
                            Node[] buildSlot = null;
                            if (core3.hasSlot(slot)) {
                                // The texture chosen depends on isAnimated at build time. slotFlag
                                // records that value below, so selectSlot can rebind if isAnimated
                                // changes later.
                                final Image2D texture2 = images2.texture(core3.spriteId(slot, core3.isAnimated()));
                                final Node nodeA = images2.node(core3.nodeIdA(slot));
                                final Node nodeB = images2.node(core3.nodeIdB(slot));
                                final Node nodeC = images2.node(core3.nodeIdC(slot));
                                GameCore.bindImage(nodeA, texture2);
                                GameCore.bindImage(nodeB, texture2);
                                // nodeC is optional; when present it gets the shared texture 101
                                // instead of the slot's own texture.
                                if (nodeC != null) {
                                    GameCore.bindImage(nodeC, images2.texture(101));
                                }
                                buildSlot = core3.buildSlot(slot, nodeA, nodeB, nodeC, null, null, null, null, this.hintNodeA, this.hintNodeB, null, false);
                            }
                            this.slotNodes[slot] = buildSlot;
                            this.slotDirty[slot] = false;
                            this.slotFlag[slot] = this.core.isAnimated();
                            break;
                        }
                    }
                    ++this.stepIndex;
                    // Example: with stepTotal 20, finishing step 10 gives 60 + 35 * 10 / 20 = 77.
                    // The last step gives exactly 95, which the check below also sets.
                    this.loadProgress = 60 + 35 * this.stepIndex / this.stepTotal;
                    if (this.stepIndex == this.stepTotal) {
                        this.loadProgress = 95;
                        return;
                    }
                    return;
                }
                // Stage 3.5 unloads slots 4, 5, 6 and 1 in a single tick; releaseResources loads
                // the same four again.
                if (this.loadProgress < 100) {
                    final GameCore core4;
                    (core4 = this.core).unloadSlot(4);
                    core4.unloadSlot(5);
                    core4.unloadSlot(6);
                    core4.unloadSlot(1);
                    this.loadProgress = 100;
                    return;
                }
                // Stage 4: set up the 3D scene and enter the first state
                if (this.loadProgress >= 100) {
                    final GameCore core5 = this.core;
                    // The view angle comes from MathUtil.angleOf, given the screen width and
                    // height each shifted left by 16.
                    PuzzleScreen.viewW = this.screenW;
                    PuzzleScreen.viewH = this.screenH;
                    PuzzleScreen.viewAngle = MathUtil.angleOf(PuzzleScreen.viewW << 16, PuzzleScreen.viewH << 16);
                    this.camera = new Camera();
                    GameCore.setupCamera(this.camera, 3276800, PuzzleScreen.viewAngle, 65536, 1310720);
                    this.world = new World();
                    this.world.addChild(this.camera);
                    this.world.setActiveCamera(this.camera);
                    final Background background = new Background();
                    // The background clears only depth. Each render of the world in paintOverlay 8
                    // therefore draws over the 2D content already on screen, and the normal pass
                    // draws over the mirrored one instead of wiping it.
                    background.setColorClearEnable(false);
                    background.setDepthClearEnable(true);
                    this.world.setBackground(background);
                    this.animStep = 0;
                    this.cameraTransform = new Transform();
                    this.poseValues = new int[6];
                    this.blending = false;
                    // The pose starts at row 4 with no blend, the same row animatePose orbits
                    // around.
                    System.arraycopy(PuzzleScreen.poseTable[4], 0, this.poseValues, 0, this.poseValues.length);
                    this.poseFrom = new int[6];
                    this.poseTo = new int[6];
                    this.poseTime = 0;
                    core5.startRound();
                    // Points the queue at the index of command 9 before the first state is chosen.
                    this.commands.setOffset(this.commands.indexOf(9));
                    // core2 is the same core as core5. If the core asks for an intro or a retry,
                    // the state becomes the core's default slot, or 42 when that is -1; otherwise
                    // the game opens in state 7.
                    if (core2.needsIntro() || core2.needsRetry()) {
                        final int defaultSlot = this.core.defaultSlot();
                        this.commands.setState((defaultSlot != -1) ? defaultSlot : 42);
                        return;
                    }
                    this.commands.setState(7);
                }
                return;
            }
            case 10:
            case 14:
            case 17:
            case 43:
            case 51: {
                // Input is only accepted in these states while the selected slot is unlocked.
                this.input.setEnabled(this.core.isUnlocked(PuzzleScreen.currentSlot));
                // Pose animation needs a selected model. Before selectSlot has set activeNodes,
                // control falls through to the end of the switch.
                if (this.activeNodes != null) {
                    this.animatePose(n);
                    return;
                }
                break;
            }
            case 40: {
                core.resetSession();
                return;
            }
            case 44: {
                // The elapsed time is clamped to 0 to moveDuration before interpolating, so the
                // offset stops exactly at the target even when moveElapsed overshoots.
                this.scrollX = this.fromX + MathUtil.lerp(MathUtil.clamp(0, this.moveDuration, this.moveElapsed += n), this.targetX - this.fromX);
                this.scrollY = this.fromY + MathUtil.lerp(MathUtil.clamp(0, this.moveDuration, this.moveElapsed), this.targetY - this.fromY);
                // Arrival is detected only once moveElapsed passes moveDuration. On a path,
                // arriving starts an 800 pause in place (from is set to target), and the end of
                // that pause starts the move to the next node; after the last node the view moves
                // back to slot.
                if (this.moveElapsed > this.moveDuration) {
                    this.moveElapsed = this.moveDuration;
                    if (this.pathActive) {
                        if (this.pathWaiting) {
                            this.pathWaiting = false;
                            ++this.pathIndex;
                            // Example with three path nodes: the pauses after nodes 0 and 1 start
                            // moves to nodes 1 and 2, and the pause after node 2 sets pathIndex to
                            // 3, ends the path and returns to slot.
                            if (this.pathIndex == this.pathNodes.length) {
                                this.pathActive = false;
                                this.beginMove(this.slot);
                            }
                            else {
                                this.beginMove(this.pathNodes[this.pathIndex]);
                            }
                        }
                        else {
                            this.pathWaiting = true;
                            this.fromX = this.targetX;
                            this.fromY = this.targetY;
                            this.moveDuration = 800;
                            this.moveElapsed = 0;
                        }
                    }
                }
                // Input follows whether the slot under the cursor is done; while it is not done,
                // keys are ignored in this state.
                this.input.setEnabled(this.core.isDone(this.slot));
                return;
            }
            default: {
                this.input.setEnabled(true);
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        this.commands.paint(graphics, 0, 0, this.screenW, this.screenH);
    }
    
    /**
     * Starts a 400 move from the current scroll offset, not from the last target. A move that
     * interrupts another therefore continues from where the view is.
     */
    private void beginMove(final int n) {
        this.fromX = this.scrollX;
        this.fromY = this.scrollY;
        this.targetX = this.core.itemX(n);
        this.targetY = this.core.itemY(n);
        this.moveDuration = 400;
        this.moveElapsed = 0;
    }
    
    /**
     * Handles key ids. 4 and 6 go back; 7 and 8 stop sound and go to scene 1; 10 selects the
     * chosen letter's slot at pose 4; 14 and 43 snap to poses 5 and 4; 44 enters scene 1 and
     * places the map. Ids 11 and 51, and any id not listed, do nothing.
     */
    public final void keyPressed(final int n) {
        final GameCore core = this.core;
        switch (n) {
            case 4: {
                core.goBack(8);
                return;
            }
            case 6: {
                core.goBack();
                return;
            }
            case 7:
            case 8: {
                this.resources.stopSound();
                this.nextScene = 1;
                this.core.goScene(this.nextScene);
                return;
            }
            case 10: {
                resetFlags();
                this.selectSlot(PuzzleScreen.selectedLetter);
                this.setPose(4, true);
                return;
            }
            case 11: {
                return;
            }
            case 14: {
                this.setPose(5, true);
                return;
            }
            case 43: {
                this.setPose(4, true);
                this.moveDirection = -1;
                return;
            }
            case 44: {
                this.nextScene = 1;
                this.core.goScene(this.nextScene);
                this.slot = this.core.currentItem();
                if (this.slot == 35) {
                    this.slot = 0;
                    this.core.setMode(3, 0);
                }
                this.slot = this.core.selectedPage;
                // target and from are the same and moveElapsed already equals moveDuration, so the
                // view jumps to the page item with no scroll animation.
                this.targetX = this.core.itemX(this.slot);
                this.targetY = this.core.itemY(this.slot);
                this.fromX = this.targetX;
                this.fromY = this.targetY;
                this.moveDuration = 400;
                this.moveElapsed = 400;
                this.pathActive = false;
                this.pathWaiting = false;
                // Difficulty 0 to 4 picks slots 0, 2, 4, 6 and 7, the same slots that commands 60
                // to 64 pair with pages 0, 4, 8, 12 and 16. Any other difficulty keeps the current
                // slot.
                switch (this.core.difficulty()) {
                    case 0: {
                        this.selectSlot(0);
                        break;
                    }
                    case 1: {
                        this.selectSlot(2);
                        break;
                    }
                    case 2: {
                        this.selectSlot(4);
                        break;
                    }
                    case 3: {
                        this.selectSlot(6);
                        break;
                    }
                    case 4: {
                        this.selectSlot(7);
                        break;
                    }
                }
                this.core.setLoaded(true);
                break;
            }
            case 51: {
                return;
            }
        }
    }
    
    public final void released(final int n) {
    }
    
    /**
     * The first switch can move state 39 to state 7 before the second switch reads the state
     * again, so the second switch sees the new state. States 42, 44 and 46 then try actions 3, 4
     * and 6.
     */
    public final void handleKeyInput(final int n) {
        switch (this.commands.current()) {
            case 39: {
                this.commands.setState(7);
                break;
            }
        }
        switch (this.commands.current()) {
            case 42: {
                this.selectAction(3);
                break;
            }
            case 44: {
                this.selectAction(4);
                break;
            }
            case 46: {
                this.selectAction(6);
                break;
            }
        }
        // When n is in the queue the message is hidden; setMessageVisible also restarts the 600
        // timer.
        if (this.commands.indexOf(n) != -1) {
            this.setMessageVisible(false);
        }
    }
    
    /**
     * Applies a slot choice made by navigate. The slot is selected, then command 10 is queued for
     * a forward step and 8 otherwise, including a step of 0. pendingLetter goes back to -1 so the
     * choice is applied only once.
     */
    public final void pauseFlags() {
        if (this.pendingLetter == -1) {
            return;
        }
        if (this.pendingLetter != -1) {
            this.selectSlot(this.pendingLetter);
            if (this.pendingCount > 0) {
                this.commands.queue(10);
            }
            else {
                this.commands.queue(8);
            }
            this.pendingLetter = -1;
        }
    }
    
    public final int getKeyAction(final int n) {
        // Returns -2 for every key.
        return -2;
    }
    
    /**
     * Returns -5 while the queue is locked, -1 for ids 2, 3, 5, 71 and 72, and -3 for any other
     * id.
     */
    public final int mapGameKey(final int n) {
        if (this.commands.isLocked()) {
            return -5;
        }
        switch (n) {
            case 2:
            case 3:
            case 5:
            case 71:
            case 72: {
                return -1;
            }
            default: {
                return -3;
            }
        }
    }
    
    public final boolean isMessageVisible() {
        return this.messageVisible;
    }
    
    public final void showMessage() {
        this.setMessageVisible(true);
    }
    
    /**
     * With instant true the pose jumps at once and the idle phase resets. Otherwise it blends from
     * the current values, but only if the pose differs. poseId is stored in both cases.
     */
    private void setPose(final int poseId, final boolean instant) {
        if (instant) {
            this.blending = false;
            System.arraycopy(PuzzleScreen.poseTable[poseId], 0, this.poseValues, 0, this.poseValues.length);
            this.animStep = 0;
        }
        else if (this.poseId != poseId) {
            this.blending = true;
            this.poseTime = 0;
            // poseFrom takes the current values rather than a table row, so a blend started during
            // another blend or during the orbit starts from where the camera is.
            System.arraycopy(PuzzleScreen.poseTable[poseId], 0, this.poseTo, 0, this.poseTo.length);
            System.arraycopy(this.poseValues, 0, this.poseFrom, 0, this.poseFrom.length);
            this.animStep = 0;
        }
        this.poseId = poseId;
    }
    
    /**
     * Called each tick in the pose states. A blend lasts 400 time units: the weight clamp runs
     * from 0 to 400, and the two weights given to MathUtil.lerp always add up to 65536.
     */
    private void animatePose(final int n) {
        if (this.blending) {
            this.poseTime += n;
            final int clamp = MathUtil.clamp(0, 400, this.poseTime);
            final int n2 = 65536 - clamp;
            for (int length = this.poseValues.length, i = 0; i < length; ++i) {
                this.poseValues[i] = MathUtil.lerp(this.poseTo[i], clamp) + MathUtil.lerp(this.poseFrom[i], n2);
            }
            // The blend ends on the tick that reaches 400, and its final values stay until the
            // next setPose or the orbit rewrites them.
            if (this.poseTime >= 400) {
                this.blending = false;
            }
        }
        else {
            // Idle orbit around the base pose
            this.animStep = MathUtil.wrap(this.animStep + MathUtil.lerp(19660, n << 6));
            final int[] array = PuzzleScreen.poseTable[4];
            final int[] scratchVec = PuzzleScreen.scratchVec;
            // Only values 0 and 2 follow the orbit. Value 1 comes from row 4, and values 3 to 5
            // keep whatever the last pose or blend left.
            MathUtil.interpolate(array[0], array[2], scratchVec, this.animStep);
            this.poseValues[0] = scratchVec[0];
            this.poseValues[1] = array[1];
            this.poseValues[2] = scratchVec[1];
        }
        // The shift multiplies each pose value by 8; for example, row 4's value 16384 becomes
        // 131072.
        GameCore.configureTransform(this.cameraTransform, this.poseValues[0] << 3, this.poseValues[1] << 3, this.poseValues[2] << 3, this.poseValues[3] << 3, this.poseValues[4] << 3, this.poseValues[5] << 3);
        // Rendering starts only on the second animated frame
        if (this.settling) {
            this.rendered = true;
            this.settling = false;
        }
        else if (!this.rendered) {
            this.settling = true;
        }
    }
    
    /**
     * n is a slot index, or -1 to let GameCore.pickSlot choose. With -1 nothing happens unless
     * that slot's texture was bound for a different isAnimated value. The slot must have been
     * built in stage 3 with a non-null node array, and the world must exist.
     */
    private void selectSlot(final int n) {
        final boolean flagChanged = this.slotFlag[(n == -1) ? GameCore.pickSlot() : n] != this.core.isAnimated();
        if (n != -1 || flagChanged) {
            this.input.clear();
            final GameCore core;
            final ImageBank images = (core = this.core).images();
            int slotIndex = n;
            if (n == -1) {
                slotIndex = GameCore.pickSlot();
            }
            final Node[] array = this.slotNodes[slotIndex];
            // Rebinding touches only nodes 5, 8, 9, 10 and 11. It then records the new isAnimated
            // value and clears the dirty flag, so the next selection of the same slot skips this
            // step.
            if (this.slotDirty[slotIndex] || this.slotFlag[slotIndex] != core.isAnimated()) {
                final Image2D texture = images.texture(core.spriteId(slotIndex, core.isAnimated()));
                GameCore.bindImage(array[5], texture);
                GameCore.bindImage(array[11], texture);
                GameCore.bindImage(array[8], texture);
                GameCore.bindImage(array[10], texture);
                GameCore.bindImage(array[9], texture);
                this.slotDirty[slotIndex] = false;
                this.slotFlag[slotIndex] = core.isAnimated();
            }
            // Only one slot root is in the world at a time: the old root is removed before the new
            // one is added.
            if (this.activeNodes != null && this.activeNodes[0] != null) {
                this.world.removeChild(this.activeNodes[0]);
            }
            this.world.addChild(array[0]);
            array[1].setScale(1.0f, 1.0f, 1.0f);
            this.activeNodes = array;
            if (this.activeNodes[6] != null) {
                this.activeNodes[6].setRenderingEnable(true);
            }
            // Node 24, when present, is shown only while the core is in animated mode.
            if (null != this.activeNodes[24]) {
                this.activeNodes[24].setRenderingEnable(core.isAnimated());
            }
            // currentSlot changes last, once the world already holds the new model.
            PuzzleScreen.currentSlot = (byte)slotIndex;
        }
    }
    
    /**
     * Stores the item and passes it, with the mode given as slotIndex, to core.setMode. Most
     * commands pass mode 3.
     */
    private void setCursor(final int slot, final int slotIndex) {
        final GameCore core = this.core;
        this.slot = slot;
        core.setMode(slotIndex, this.slot);
    }
    
    /**
     * Saves the current slot through the core. Commands 10, 65, 69 to 72 and 80 call it after
     * changing their state.
     */
    private void commitSlot() {
        this.core.saveSlot(this.slot);
    }
    
    /**
     * Returns true when a dialog is pending. In that case state 49 is shown (replacing it if an
     * overlay is already up, pushing it otherwise) with the dialog text copied into overlayBuffer,
     * and the method returns before clearPending. Otherwise a pending path starts playback at its
     * first node, the pending items are cleared, and false is returned.
     */
    private boolean consumePending() {
        final TextBuffer pendingDialog;
        if ((pendingDialog = this.core.pendingDialog()) != null) {
            if (this.overlayShown) {
                this.commands.replaceState(49);
            }
            else {
                this.commands.pushState(49);
            }
            this.overlayBuffer.setLength(0);
            this.overlayBuffer.append(pendingDialog);
            this.overlayShown = true;
            return true;
        }
        final int[] pendingPath;
        if ((pendingPath = this.core.pendingPath()) != null) {
            this.pathActive = true;
            this.pathIndex = 0;
            this.pathNodes = pendingPath;
            // The pending path needs at least one node, since its first entry is read here.
            this.beginMove(pendingPath[0]);
        }
        this.core.clearPending();
        return false;
    }
    
    /**
     * Requests an action only when nothing is pending and GameCore does not block it. The request
     * pushes state 50 with text 140 as its overlay.
     */
    private void selectAction(final int n) {
        if (!this.consumePending() && !GameCore.isBlocked(n)) {
            this.core.request(n);
            this.commands.pushState(50);
            this.overlayBuffer.setLength(0);
            this.overlayBuffer.append(this.resources.text(140));
        }
    }
    
    /**
     * Does nothing while the queue is active. Key bits left by a pointer hit in paintSlot are
     * merged into the next type 0 event's array before dispatch, then cleared. For type 1 events,
     * sub-kind 0 stores the pointer from array[1] and array[2], and sub-kind 2 clears it.
     */
    public final void onEvent(final int n, final int[] array) {
        if (this.commands.isActive()) {
            return;
        }
        if (this.pendingKeys != 0 && n == 0) {
            array[1] |= this.pendingKeys;
            this.pendingKeys = 0;
        }
        this.commands.dispatch(n, array);
        switch (n) {
            case 1: {
                if (array[0] == 0) {
                    this.pointerX = array[1];
                    this.pointerY = array[2];
                    break;
                }
                if (array[0] == 2) {
                    this.pointerX = -1;
                    this.pointerY = -1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Drops stored key bits and the pointer, so an old tap is not acted on later.
     */
    public final void reset() {
        this.pendingKeys = 0;
        this.pointerX = -1;
        this.pointerY = -1;
    }
    
    // Steps count open letters away from start, wrapping over 26; stops when it comes back to start
    private static int stepLetter(final int start, final int count) {
        // Example: from 24 with count 2 and every letter open, the steps go to 25 and then wrap to
        // 0. Going back from 0, (0 - 1) % 26 is -1 in Java, which the check turns into 25.
        final int sign = MathUtil.sign(count);
        int remaining = Math.abs(count);
        int letter = start;
        for (; remaining > 0; --remaining) {
            do {
                if ((letter = (letter + sign) % 26) < 0) {
                    letter = 25;
                }
            } while (start != letter && !GameCore.isLetterOpen(1 << letter));
            if (start == letter) {
                return letter;
            }
        }
        return letter;
    }
    
    /**
     * Returns the text for element id n. Most ids fill a fresh buffer from resources.newBuffer;
     * some return a resource text, overlayBuffer or messageBuffer directly, and ids not listed go
     * to core.appendOther.
     */
    public final TextBuffer buildText(final int n) {
        final TextBuffer textBuffer = this.resources.newBuffer();
        if (n == 4) {
            this.core.appendInt(this.core.balance(), textBuffer);
            return textBuffer;
        }
        // Ids 34 to 57 give labels 0 to 23. Ids 10 to 33 give the text of items 0 to 23, or text
        // 160 for an item that is not done yet.
        if (n >= 34 && n <= 57) {
            GameCore.appendLabel(GameCore.labelId(n - 34), textBuffer);
            return textBuffer;
        }
        if (n >= 10 && n <= 33) {
            final int n2 = n - 10;
            final GameCore core;
            if ((core = this.core).isDone(n2)) {
                return this.resources.text(GameCore.textFor(core.textIndex(n2)));
            }
            return this.resources.text(160);
        }
        switch (n) {
            case 4: {
                this.core.appendInt(GameCore.cursorLabel(), textBuffer);
                return textBuffer;
            }
            case 5: {
                this.core.appendInt(this.core.costOf(PuzzleScreen.currentSlot), textBuffer);
                return textBuffer;
            }
            case 8: {
                this.core.appendBool(GameCore.gameLabel(), true, textBuffer);
                return textBuffer;
            }
            case 58: {
                this.core.appendBool(GameCore.nextLabel(), true, textBuffer);
                return textBuffer;
            }
            case 63:
            case 98: {
                return this.core.labelBuffer(this.commands.current());
            }
            // Builds text 83, then the current slot's item text, then template 84 formatted with
            // the slot's cost. The array taken from ArrayPool is released once the formatting is
            // done.
            case 64: {
                final TextBuffer textBuffer3 = this.resources.newBuffer();
                final int[] take;
                (take = ArrayPool.shared().take(1))[0] = this.core.costOf(PuzzleScreen.currentSlot);
                textBuffer.append(this.resources.text(83).toText());
                textBuffer.append(this.resources.text(this.core.itemOf(PuzzleScreen.currentSlot)));
                final TextBuffer template = this.resources.text(84);
                this.resources.format(textBuffer3, template, take);
                textBuffer.append(textBuffer3);
                ArrayPool.shared().release();
                return textBuffer;
            }
            case 66:
            case 67: {
                return this.resources.volumeText(textBuffer);
            }
            case 68: {
                return GameCore.progressText(this.loadProgress, textBuffer);
            }
            case 72: {
                return this.resources.text(GameCore.textFor(this.core.textIndex(this.core.selectedIndex)));
            }
            case 81: {
                // Ids 81 to 84 show the step of directions 0 to 3 out of 4, and mark the one equal
                // to moveDirection.
                final byte slotStep = GameCore.slotStep(PuzzleScreen.currentSlot, 0);
                this.core.appendStep(slotStep, 4, this.moveDirection == 0, textBuffer);
                return textBuffer;
            }
            case 82: {
                final byte slotStep = GameCore.slotStep(PuzzleScreen.currentSlot, 1);
                this.core.appendStep(slotStep, 4, this.moveDirection == 1, textBuffer);
                return textBuffer;
            }
            case 83: {
                final byte slotStep = GameCore.slotStep(PuzzleScreen.currentSlot, 2);
                this.core.appendStep(slotStep, 4, this.moveDirection == 2, textBuffer);
                return textBuffer;
            }
            case 84: {
                final byte slotStep = GameCore.slotStep(PuzzleScreen.currentSlot, 3);
                this.core.appendStep(slotStep, 4, this.moveDirection == 3, textBuffer);
                return textBuffer;
            }
            case 85: {
                final byte slotStep;
                // Example: at step 2 it shows the value for step 3, and at step 4 text 6 is shown
                // instead. moveDirection is passed as it is, so it is -1 when no direction is set.
                if ((slotStep = GameCore.slotStep(PuzzleScreen.currentSlot, this.moveDirection)) < 4) {
                    this.core.appendInt(this.core.nextValue(PuzzleScreen.currentSlot, this.moveDirection, slotStep + 1), textBuffer);
                }
                else if (slotStep >= 4) {
                    return this.resources.text(6);
                }
                return textBuffer;
            }
            case 97: {
                this.core.appendInt(this.core.slotCost(PuzzleScreen.currentSlot), textBuffer);
                return textBuffer;
            }
            case 100:
            case 101: {
                return this.overlayBuffer;
            }
            case 117: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    return this.resources.text(this.core.itemOf(PuzzleScreen.currentSlot));
                }
                textBuffer.append(this.resources.text(160));
                if (this.commands.current() == 17) {
                    textBuffer.append(" ");
                    textBuffer.append(PuzzleScreen.currentSlot + 1);
                    textBuffer.append("/");
                    textBuffer.append(this.core.totalLetters());
                }
                return textBuffer;
            }
            case 118: {
                TextBuffer toText = null;
                int text = -1;
                // Example: a duration of 125000 gives 125 seconds. Mode 102 formats 2 and 5; mode
                // 100 formats the letter kind, 2 and 0 (tens of seconds); mode 101 formats just
                // 125. Any other mode leaves the buffer empty and takes nothing from the pool.
                final int seconds = this.core.durationOf(this.core.currentItem()) / 1000;
                final byte letterKind = this.core.letterKind(this.core.currentItem());
                int[] take2 = null;
                switch (CommandQueue.mode) {
                    case 100: {
                        text = 79;
                        (take2 = ArrayPool.shared().take(3))[0] = letterKind;
                        take2[1] = seconds / 60;
                        take2[2] = seconds % 60 / 10;
                        break;
                    }
                    case 101: {
                        text = 80;
                        (take2 = ArrayPool.shared().take(1))[0] = seconds;
                        break;
                    }
                    case 102: {
                        text = 81;
                        (take2 = ArrayPool.shared().take(2))[0] = seconds / 60;
                        take2[1] = seconds % 60;
                        break;
                    }
                }
                if (text != -1) {
                    toText = this.resources.text(text);
                }
                if (toText != null) {
                    this.resources.format(textBuffer, toText, take2);
                }
                // The pool is released only when something was taken, so each take is paired with
                // one release.
                if (take2 != null) {
                    ArrayPool.shared().release();
                }
                return textBuffer;
            }
            case 121: {
                return ValueText.create(0, 0, null);
            }
            case 122: {
                return ValueText.create(1, 0, null);
            }
            case 123: {
                return ValueText.create(2, 0, null);
            }
            case 124: {
                return ValueText.create(3, 0, null);
            }
            case 125: {
                return ValueText.create(4, 0, null);
            }
            case 126: {
                return ValueText.create(5, 0, null);
            }
            case 134: {
                return textBuffer;
            }
            case 135: {
                return this.resources.text(this.core.itemKind(this.core.selectedIndex));
            }
            case 169: {
                return this.core.letterText(this.currentLetter);
            }
            case 170: {
                if (GameCore.isHardMode()) {
                    return this.core.letterHint(this.currentLetter);
                }
                // In normal mode, letters 7, 15 and 18 use the fixed texts 178, 195 and 202
                // instead of the core's hint.
                switch (this.currentLetter) {
                    case 7: {
                        return this.resources.text(178);
                    }
                    case 15: {
                        return this.resources.text(195);
                    }
                    case 18: {
                        return this.resources.text(202);
                    }
                    default: {
                        return this.core.letterHint(this.currentLetter);
                    }
                }
            }
            // Ids 172 to 176 show the letters two and one before the current one, the current one,
            // and one and two after it, counting only open letters through stepLetter.
            case 172: {
                return this.core.letterText(stepLetter(this.currentLetter, -2));
            }
            case 173: {
                return this.core.letterText(stepLetter(this.currentLetter, -1));
            }
            case 174: {
                return this.core.letterText(this.currentLetter);
            }
            case 175: {
                return this.core.letterText(stepLetter(this.currentLetter, 1));
            }
            case 176: {
                return this.core.letterText(stepLetter(this.currentLetter, 2));
            }
            case 179: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    return textBuffer.append("");
                }
                return this.resources.text(160);
            }
            case 190: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    textBuffer.append(this.resources.text(239));
                    textBuffer.append(" :");
                    return textBuffer;
                }
                return textBuffer.append("");
            }
            case 191: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    // The score of the slot's last entry, at index slotCount2 minus 1, is shifted
                    // right by 12 before formatting.
                    textBuffer.append(GameCore.formatTime(this.core.slotScore(PuzzleScreen.currentSlot, (byte)(this.core.slotCount2(PuzzleScreen.currentSlot) - 1)) >> 12));
                    textBuffer.append(" ");
                    if (GameCore.isHardMode()) {
                        this.resources.appendText(this.resources.text(262));
                    }
                    else {
                        this.resources.appendText(this.resources.text(263));
                    }
                    return textBuffer;
                }
                return textBuffer.append("");
            }
            case 192: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    textBuffer.append(this.resources.text(112));
                    textBuffer.append(" :");
                    return textBuffer;
                }
                return textBuffer.append("");
            }
            case 196: {
                this.core.appendInt(this.core.stat(3), textBuffer);
                return textBuffer;
            }
            case 197: {
                this.core.appendInt(this.core.stat(2), textBuffer);
                return textBuffer;
            }
            case 198: {
                this.core.appendInt(this.core.stat(1), textBuffer);
                return textBuffer;
            }
            case 199: {
                this.core.appendInt(this.core.stat(0), textBuffer);
                return textBuffer;
            }
            case 200: {
                this.core.appendInt(this.core.totalScore(), textBuffer);
                return textBuffer;
            }
            case 201: {
                // Ids 201 to 205 each look at four slot letters (0-3, 4-7, 8-11, 12-15 and 16-19)
                // and count those whose value is 0, 1 or 2. Example: three such letters give 75%,
                // while none gives empty text instead of 0%.
                int n3 = 0;
                if (GameCore.slotValue(GameCore.slotLetter(0)) >= 0 && GameCore.slotValue(GameCore.slotLetter(0)) < 3) {
                    ++n3;
                }
                if (GameCore.slotValue(GameCore.slotLetter(1)) >= 0 && GameCore.slotValue(GameCore.slotLetter(1)) < 3) {
                    ++n3;
                }
                if (GameCore.slotValue(GameCore.slotLetter(2)) >= 0 && GameCore.slotValue(GameCore.slotLetter(2)) < 3) {
                    ++n3;
                }
                if (GameCore.slotValue(GameCore.slotLetter(3)) >= 0 && GameCore.slotValue(GameCore.slotLetter(3)) < 3) {
                    ++n3;
                }
                final int n4;
                if ((n4 = n3 * 25) == 0) {
                    textBuffer.append("");
                }
                else {
                    textBuffer.append("" + n4 + "%");
                }
                return textBuffer;
            }
            case 202: {
                int n5 = 0;
                if (GameCore.slotValue(GameCore.slotLetter(4)) >= 0 && GameCore.slotValue(GameCore.slotLetter(4)) < 3) {
                    ++n5;
                }
                if (GameCore.slotValue(GameCore.slotLetter(5)) >= 0 && GameCore.slotValue(GameCore.slotLetter(5)) < 3) {
                    ++n5;
                }
                if (GameCore.slotValue(GameCore.slotLetter(6)) >= 0 && GameCore.slotValue(GameCore.slotLetter(6)) < 3) {
                    ++n5;
                }
                if (GameCore.slotValue(GameCore.slotLetter(7)) >= 0 && GameCore.slotValue(GameCore.slotLetter(7)) < 3) {
                    ++n5;
                }
                final int n6;
                if ((n6 = n5 * 25) == 0) {
                    textBuffer.append("");
                }
                else {
                    textBuffer.append("" + n6 + "%");
                }
                return textBuffer;
            }
            case 203: {
                int n7 = 0;
                if (GameCore.slotValue(GameCore.slotLetter(8)) >= 0 && GameCore.slotValue(GameCore.slotLetter(8)) < 3) {
                    ++n7;
                }
                if (GameCore.slotValue(GameCore.slotLetter(9)) >= 0 && GameCore.slotValue(GameCore.slotLetter(9)) < 3) {
                    ++n7;
                }
                if (GameCore.slotValue(GameCore.slotLetter(10)) >= 0 && GameCore.slotValue(GameCore.slotLetter(10)) < 3) {
                    ++n7;
                }
                if (GameCore.slotValue(GameCore.slotLetter(11)) >= 0 && GameCore.slotValue(GameCore.slotLetter(11)) < 3) {
                    ++n7;
                }
                final int n8;
                if ((n8 = n7 * 25) == 0) {
                    textBuffer.append("");
                }
                else {
                    textBuffer.append("" + n8 + "%");
                }
                return textBuffer;
            }
            case 204: {
                int n9 = 0;
                if (GameCore.slotValue(GameCore.slotLetter(12)) >= 0 && GameCore.slotValue(GameCore.slotLetter(12)) < 3) {
                    ++n9;
                }
                if (GameCore.slotValue(GameCore.slotLetter(13)) >= 0 && GameCore.slotValue(GameCore.slotLetter(13)) < 3) {
                    ++n9;
                }
                if (GameCore.slotValue(GameCore.slotLetter(14)) >= 0 && GameCore.slotValue(GameCore.slotLetter(14)) < 3) {
                    ++n9;
                }
                if (GameCore.slotValue(GameCore.slotLetter(15)) >= 0 && GameCore.slotValue(GameCore.slotLetter(15)) < 3) {
                    ++n9;
                }
                final int n10;
                if ((n10 = n9 * 25) == 0) {
                    textBuffer.append("");
                }
                else {
                    textBuffer.append("" + n10 + "%");
                }
                return textBuffer;
            }
            case 205: {
                int n11 = 0;
                if (GameCore.slotValue(GameCore.slotLetter(16)) >= 0 && GameCore.slotValue(GameCore.slotLetter(16)) < 3) {
                    ++n11;
                }
                if (GameCore.slotValue(GameCore.slotLetter(17)) >= 0 && GameCore.slotValue(GameCore.slotLetter(17)) < 3) {
                    ++n11;
                }
                if (GameCore.slotValue(GameCore.slotLetter(18)) >= 0 && GameCore.slotValue(GameCore.slotLetter(18)) < 3) {
                    ++n11;
                }
                if (GameCore.slotValue(GameCore.slotLetter(19)) >= 0 && GameCore.slotValue(GameCore.slotLetter(19)) < 3) {
                    ++n11;
                }
                final int n12;
                if ((n12 = n11 * 25) == 0) {
                    textBuffer.append("");
                }
                else {
                    textBuffer.append("" + n12 + "%");
                }
                return textBuffer;
            }
            case 206: {
                this.core.appendInt(this.core.balance(), textBuffer);
                return textBuffer;
            }
            case 207: {
                return this.resources.text(this.core.itemKind(this.core.currentItem()));
            }
            case 208: {
                return this.resources.text(this.core.itemText(this.core.currentItem()));
            }
            case 209: {
                return this.messageBuffer;
            }
            default: {
                return this.core.appendOther(n, textBuffer);
            }
        }
    }
    
    /**
     * Showing and hiding both restart the timer at 600, so after a hide checkAvailable 50 blinks
     * again until the timer runs out.
     */
    private void setMessageVisible(final boolean messageVisible) {
        this.messageTimer = 600;
        this.messageVisible = messageVisible;
    }
    
    /**
     * Returns -1 when element n should not be available and 0 otherwise; ids not listed always
     * return 0.
     */
    public final int checkAvailable(final int n) {
        switch (n) {
            case 1: {
                // isLocked(2) always returns true, so element 1 always returns -1.
                if (this.isLocked(2)) {
                    return -1;
                }
                break;
            }
            case 2: {
                if (this.isLocked(12)) {
                    return -1;
                }
                break;
            }
            case 4: {
                if (this.isLocked(3)) {
                    return -1;
                }
                break;
            }
            case 5: {
                if (this.isLocked(4)) {
                    return -1;
                }
                break;
            }
            case 6: {
                if (this.isLocked(5)) {
                    return -1;
                }
                break;
            }
            case 7: {
                if (this.isLocked(6)) {
                    return -1;
                }
                break;
            }
            case 8: {
                // Elements 8 to 12 need a non-zero count in GameCore.counts[0] to [4]. Elements 13
                // to 17 need unlocked[4] down to unlocked[0], in reverse order.
                if (GameCore.counts[0] == 0) {
                    return -1;
                }
                break;
            }
            case 9: {
                if (GameCore.counts[1] == 0) {
                    return -1;
                }
                break;
            }
            case 10: {
                if (GameCore.counts[2] == 0) {
                    return -1;
                }
                break;
            }
            case 11: {
                if (GameCore.counts[3] == 0) {
                    return -1;
                }
                break;
            }
            case 12: {
                if (GameCore.counts[4] == 0) {
                    return -1;
                }
                break;
            }
            case 13: {
                if (!GameCore.unlocked[4]) {
                    return -1;
                }
                break;
            }
            case 14: {
                if (!GameCore.unlocked[3]) {
                    return -1;
                }
                break;
            }
            case 15: {
                if (!GameCore.unlocked[2]) {
                    return -1;
                }
                break;
            }
            case 16: {
                if (!GameCore.unlocked[1]) {
                    return -1;
                }
                break;
            }
            case 17: {
                if (!GameCore.unlocked[0]) {
                    return -1;
                }
                break;
            }
            case 18: {
                // Element 18 is hidden once the slot under the map cursor is done.
                if (this.core.isDone(this.slot)) {
                    return -1;
                }
                break;
            }
            case 20: {
                if (this.isLocked(7)) {
                    return -1;
                }
                break;
            }
            case 21: {
                if (this.isLocked(8)) {
                    return -1;
                }
                break;
            }
            case 22: {
                if (this.isLocked(9)) {
                    return -1;
                }
                break;
            }
            case 23: {
                if (this.isLocked(10)) {
                    return -1;
                }
                break;
            }
            case 24: {
                // Elements 24, 25 and 26 test bits 2, 1 and 0 of selectedLetter through
                // GameCore.hasBit.
                if (!GameCore.hasBit(PuzzleScreen.selectedLetter, 2)) {
                    return -1;
                }
                break;
            }
            case 25: {
                if (!GameCore.hasBit(PuzzleScreen.selectedLetter, 1)) {
                    return -1;
                }
                break;
            }
            case 26: {
                if (!GameCore.hasBit(PuzzleScreen.selectedLetter, 0)) {
                    return -1;
                }
                break;
            }
            case 27: {
                if (this.isLocked(30)) {
                    return -1;
                }
                break;
            }
            case 42: {
                if (!this.resources.canMove(-1)) {
                    return -1;
                }
                break;
            }
            case 43: {
                if (!this.resources.canMove(1)) {
                    return -1;
                }
                break;
            }
            case 50: {
                final CommandQueue commands = this.commands;
                int shown = 0;
                if (this.messageTimer > 0) {
                    // Blink while the message timer runs
                    if (this.messageTimer / 100 % 2 != 0) {
                        // Example: a timer of 550 gives 5, which is odd, so the element is hidden;
                        // 480 gives 4, so it is shown. The element therefore turns on and off
                        // every 100 units.
                        shown = 0;
                    }
                    else {
                        shown = 1;
                    }
                }
                else {
                    // With the timer run out, the element is shown unless the current state is in
                    // the queue and the queue is active.
                    if (!(commands.indexOf(commands.current()) != -1 && commands.isActive())) {
                        shown = 1;
                    }
                }
                if (shown == 0) {
                    return -1;
                }
                break;
            }
            case 51:
            case 52: {
                if (!this.hasMultipleItems()) {
                    return -1;
                }
                break;
            }
            case 54: {
                // Elements 54 to 63 hide once slots 0 to 9 are correct. Elements 64 to 72 hide
                // once slots 0 to 8 are unlocked, and element 73 checks slot 10.
                if (this.core.isCorrect((byte)0)) {
                    return -1;
                }
                break;
            }
            case 55: {
                if (this.core.isCorrect((byte)1)) {
                    return -1;
                }
                break;
            }
            case 56: {
                if (this.core.isCorrect((byte)2)) {
                    return -1;
                }
                break;
            }
            case 57: {
                if (this.core.isCorrect((byte)3)) {
                    return -1;
                }
                break;
            }
            case 58: {
                if (this.core.isCorrect((byte)4)) {
                    return -1;
                }
                break;
            }
            case 59: {
                if (this.core.isCorrect((byte)5)) {
                    return -1;
                }
                break;
            }
            case 60: {
                if (this.core.isCorrect((byte)6)) {
                    return -1;
                }
                break;
            }
            case 61: {
                if (this.core.isCorrect((byte)7)) {
                    return -1;
                }
                break;
            }
            case 62: {
                if (this.core.isCorrect((byte)8)) {
                    return -1;
                }
                break;
            }
            case 63: {
                if (this.core.isCorrect((byte)9)) {
                    return -1;
                }
                break;
            }
            case 64: {
                if (this.core.isUnlocked((byte)0)) {
                    return -1;
                }
                break;
            }
            case 65: {
                if (this.core.isUnlocked((byte)1)) {
                    return -1;
                }
                break;
            }
            case 66: {
                if (this.core.isUnlocked((byte)2)) {
                    return -1;
                }
                break;
            }
            case 67: {
                if (this.core.isUnlocked((byte)3)) {
                    return -1;
                }
                break;
            }
            case 68: {
                if (this.core.isUnlocked((byte)4)) {
                    return -1;
                }
                break;
            }
            case 69: {
                if (this.core.isUnlocked((byte)5)) {
                    return -1;
                }
                break;
            }
            case 70: {
                if (this.core.isUnlocked((byte)6)) {
                    return -1;
                }
                break;
            }
            case 71: {
                if (this.core.isUnlocked((byte)7)) {
                    return -1;
                }
                break;
            }
            case 72: {
                if (this.core.isUnlocked((byte)8)) {
                    return -1;
                }
                break;
            }
            case 73: {
                if (this.core.isUnlocked((byte)10)) {
                    return -1;
                }
                break;
            }
            case 74:
            case 75: {
                // Elements 74 and 75 stay available only while the selected slot is unlocked but
                // not yet correct, the same test command 16 uses.
                if (!this.core.isCorrect(PuzzleScreen.currentSlot) && this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    break;
                }
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Draws element n in the box from (n2, n3) to (n4, n5), then hit-tests the stored pointer
     * against that same box with both ends included.
     */
    public final void paintSlot(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n) {
            case 1: {
                this.core.paint(graphics, n2, n3, n4, n5);
                break;
            }
            case 3: {
                // The map image and item markers are placed from the box centre minus the scroll
                // offset, so scrolling to an item's position puts that item at the centre.
                final int n6 = (n4 - n2 >> 1) + n2 - this.scrollX;
                final int n7 = (n5 - n3 >> 1) + n3 - this.scrollY;
                graphics.setClip(n2, n3, n4 - n2, n5 - n3);
                graphics.drawImage(null, n6, n7, 20);
                // Each of the 20 items gets an 8-pixel square outline at its map position, offset
                // by 4 so it is centred there.
                for (int i = 0; i < 20; ++i) {
                    final int n8 = n6 + this.core.itemX(i) - 4;
                    final int n9 = n7 + this.core.itemY(i) - 4;
                    final boolean b = this.core.isDone(i);
                    boolean b2 = false;
                    // Greyed out when not done yet or still ahead on the current path
                    greyCheck: {
                        if (!b) {
                            b2 = true;
                        }
                        else if (this.pathActive) {
                            // Any node later on the playing path is greyed as not yet reached.
                            for (int n10 = this.pathIndex + 1; n10 < this.pathNodes.length; ++n10) {
                                if (this.pathNodes[n10] == i) {
                                    b2 = true;
                                    break greyCheck;
                                }
                            }
                            // The node being visited flashes while the path waits there:
                            // moveElapsed / 200 even shows it normally and odd greys it (100 shows
                            // it, 250 greys it). While the view is still moving towards the node,
                            // it stays grey.
                            if (this.pathNodes[this.pathIndex] == i) {
                                b2 = !(this.pathWaiting && this.moveElapsed / 200 % 2 == 0);
                            }
                            else {
                                b2 = false;
                            }
                        }
                        else if (this.pathIndex == 0) {
                            // With no path playing and none started yet, items in the pending path
                            // are greyed ahead of time.
                            final int[] pendingPath = this.core.pendingPath();
                            for (int n11 = 0; pendingPath != null && n11 < pendingPath.length; ++n11) {
                                if (pendingPath[n11] == i) {
                                    b2 = true;
                                    break greyCheck;
                                }
                            }
                            b2 = false;
                        }
                        else {
                            b2 = false;
                        }
                    }
                    // Grey takes priority over the marked colour, and the marked colour over the
                    // plain one.
                    graphics.setColor(b2 ? 8684676 : (this.core.isMarked(i) ? 1128703 : 65280));
                    graphics.drawLine(n8 + 1, n9, n8 + 6, n9);
                    graphics.drawLine(n8 + 1, n9 + 7, n8 + 6, n9 + 7);
                    graphics.drawLine(n8, n9 + 1, n8, n9 + 6);
                    graphics.drawLine(n8 + 7, n9 + 1, n8 + 7, n9 + 6);
                    // Flagged items get a filled centre in the outline colour with a black ring;
                    // other items get a black centre.
                    if (this.core.isFlagged(i)) {
                        graphics.fillRect(n8 + 2, n9 + 2, 4, 4);
                        graphics.setColor(0);
                        graphics.drawRect(n8 + 1, n9 + 1, 5, 5);
                    }
                    else {
                        graphics.setColor(0);
                        graphics.fillRect(n8 + 1, n9 + 1, 6, 6);
                    }
                }
                graphics.setColor(16777215);
                // A square of half-size pulseRadius is drawn at (120, 128), outlined twice for a
                // 2-pixel edge. Starting at 6, the sizes go 6, 5, 4, 3, then 7 and down again.
                graphics.drawRect(120 - this.pulseRadius - 1, 128 - this.pulseRadius - 1, 2 * this.pulseRadius + 2, 2 * this.pulseRadius + 2);
                graphics.drawRect(120 - this.pulseRadius, 128 - this.pulseRadius, 2 * this.pulseRadius, 2 * this.pulseRadius);
                if (--this.pulseRadius < 3) {
                    this.pulseRadius = 7;
                }
                try {
                    Thread.sleep(90L);
                }
                catch (Exception ex) {}
                // The clip is restored to the full screen so later elements are not cut to the map
                // box.
                graphics.setClip(0, 0, this.screenW, this.screenH);
                break;
            }
            case 4: {
                if (this.core.itemKind(this.core.currentItem()) == 303) {
                    // Anchor 20 is TOP|LEFT in MIDP, so each icon hangs from (n2, n3).
                    graphics.drawImage(this.statusIconA, n2, n3, 20);
                    break;
                }
                if (this.core.itemKind(this.core.currentItem()) == 302) {
                    graphics.drawImage(this.statusIconB, n2, n3, 20);
                    break;
                }
                graphics.drawImage(this.statusIconC, n2, n3, 20);
                break;
            }
            case 5: {
                this.resources.drawFrame(n2, n3, n4, n5, 24);
                break;
            }
            case 6: {
                this.resources.drawFrame(n2, n3, n4, n5, 30);
                break;
            }
            case 44: {
                switch (PuzzleScreen.currentSlot) {
                    case 0: {
                        this.bannerImage = ImageBank.image(62);
                        break;
                    }
                    case 1: {
                        this.bannerImage = ImageBank.image(71);
                        break;
                    }
                    case 2: {
                        this.bannerImage = ImageBank.image(65);
                        break;
                    }
                    case 3: {
                        this.bannerImage = ImageBank.image(63);
                        break;
                    }
                    case 4: {
                        this.bannerImage = ImageBank.image(68);
                        break;
                    }
                    case 5: {
                        this.bannerImage = ImageBank.image(69);
                        break;
                    }
                    case 6: {
                        this.bannerImage = ImageBank.image(67);
                        break;
                    }
                    case 7: {
                        this.bannerImage = ImageBank.image(66);
                        break;
                    }
                }
                // Anchor 3 is HCENTER|VCENTER, so the banner is centred on (n2, n3).
                graphics.drawImage(this.bannerImage, n2, n3, 3);
                break;
            }
        }
        // Pointer hit inside this element
        if (this.pointerX >= 0 && this.pointerY >= 0 && this.pointerX >= n2 && this.pointerX <= n4 && this.pointerY >= n3 && this.pointerY <= n5) {
            // Key bits from an earlier hit are dropped first, so only the element under the
            // pointer contributes. onEvent sends them with the next type 0 event.
            this.pendingKeys = 0;
            boolean b3 = false;
            switch (n) {
                case 7: {
                    this.pendingKeys |= 0x2004;
                    b3 = true;
                    break;
                }
                case 8: {
                    this.pendingKeys |= 0x4100;
                    b3 = true;
                    break;
                }
                case 9: {
                    this.pendingKeys |= 0x8010;
                    b3 = true;
                    break;
                }
                case 10: {
                    this.pendingKeys |= 0x10040;
                    b3 = true;
                    break;
                }
                case 24: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 0);
                    this.commands.setSelected(0);
                    // Elements 24 to 35 select entries 0 to 11 in the current queue slot. Outside
                    // state 26 they also add key bits 0x1020.
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 25: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 1);
                    this.commands.setSelected(1);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 26: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 2);
                    this.commands.setSelected(2);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 27: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 3);
                    this.commands.setSelected(3);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 28: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 4);
                    this.commands.setSelected(4);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 29: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 5);
                    this.commands.setSelected(5);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 30: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 6);
                    this.commands.setSelected(6);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 31: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 7);
                    this.commands.setSelected(7);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 32: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 8);
                    this.commands.setSelected(8);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 33: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 9);
                    this.commands.setSelected(9);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 34: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 10);
                    this.commands.setSelected(10);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 35: {
                    this.commands.setSlotIndex(this.commands.currentIndex(), 11);
                    this.commands.setSelected(11);
                    if (this.commands.current() != 26) {
                        this.pendingKeys |= 0x1020;
                    }
                    b3 = true;
                    break;
                }
                case 36: {
                    if (this.shiftMode) {
                        this.shiftMode = false;
                        this.commands.setSlotIndex(this.commands.currentIndex(), 2);
                        this.commands.setSelected(2);
                        b3 = true;
                    }
                    break;
                }
                case 37: {
                    this.shiftMode = true;
                    this.commands.setSlotIndex(this.commands.currentIndex(), 6);
                    this.commands.setSelected(6);
                    b3 = true;
                    break;
                }
                case 38: {
                    if (!this.shiftMode) {
                        this.selectSlot(0);
                        PuzzleScreen.heading = 0;
                        PuzzleScreen.lastHeading = 0;
                        this.commands.setState(17);
                    }
                    else {
                        this.selectSlot(6);
                        PuzzleScreen.heading = 6;
                        PuzzleScreen.lastHeading = 6;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
                case 39: {
                    if (!this.shiftMode) {
                        this.selectSlot(1);
                        PuzzleScreen.heading = 1;
                        PuzzleScreen.lastHeading = 1;
                        this.commands.setState(17);
                    }
                    else {
                        this.selectSlot(7);
                        PuzzleScreen.heading = 7;
                        PuzzleScreen.lastHeading = 7;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
                case 40: {
                    if (!this.shiftMode) {
                        this.selectSlot(2);
                        PuzzleScreen.heading = 2;
                        PuzzleScreen.lastHeading = 2;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
                case 41: {
                    if (!this.shiftMode) {
                        this.selectSlot(3);
                        PuzzleScreen.heading = 3;
                        PuzzleScreen.lastHeading = 3;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
                case 42: {
                    if (!this.shiftMode) {
                        this.selectSlot(4);
                        PuzzleScreen.heading = 4;
                        PuzzleScreen.lastHeading = 4;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
                case 43: {
                    if (!this.shiftMode) {
                        this.selectSlot(5);
                        PuzzleScreen.heading = 5;
                        PuzzleScreen.lastHeading = 5;
                        this.commands.setState(17);
                    }
                    b3 = true;
                    break;
                }
            }
            // Only a handled element forgets the pointer, so a tap on a non-interactive element
            // stays stored and can still hit an element painted later.
            if (b3) {
                this.pointerX = -1;
                this.pointerY = -1;
            }
        }
    }
    
    /**
     * Draws overlay element n at (n2, n3), mostly sprites from SpriteDrawer; element 8 renders the
     * 3D world instead.
     */
    public final void paintOverlay(final Graphics graphics, final int n, final int n2, final int n3) {
        final GameCore core = this.core;
        switch (n) {
            case 3: {
                if (this.core.isDone(this.core.currentItem())) {
                    final byte slotLetter;
                    // A done item whose letter has no value (-1) draws nothing.
                    if (GameCore.slotValue(slotLetter = GameCore.slotLetter(this.core.currentItem())) != -1) {
                        SpriteDrawer.drawSprite(graphics, 7, GameCore.slotValue(slotLetter), n2, n3);
                    }
                    return;
                }
                break;
            }
            case 4: {
                // The frame is selectedIndex modulo 4; for example, selectedIndex 9 draws frame 1.
                SpriteDrawer.drawSprite(graphics, 8, this.core.selectedIndex % 4, n2, n3);
                return;
            }
            case 5: {
                SpriteDrawer.drawSprite(graphics, 6, PuzzleScreen.selectedLetter, n2, n3);
                return;
            }
            case 6: {
                // Items 12 to 19 use sprite set 10 frame 0. Other items alternate between set 9's
                // two frames by the parity of currentSlot.
                if (this.core.currentItem() >= 12 && this.core.currentItem() <= 19) {
                    SpriteDrawer.drawSprite(graphics, 10, 0, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 9, PuzzleScreen.currentSlot % 2, n2, n3);
                return;
            }
            case 8: {
                final int width = PuzzleScreen.viewW;
                final int height = PuzzleScreen.viewH;
                final Graphics3D graphics3D = this.core.graphics3D();
                try {
                    // Each bindTarget is paired with releaseTarget in the finally block, so the
                    // target is released even if a render throws.
                    graphics3D.bindTarget(graphics);
                    graphics3D.setViewport(0, 0, width, height);
                    // The camera projection is set again on every frame from the stored view
                    // angle, before the camera and its transform are handed to Graphics3D.
                    GameCore.setupCamera(this.camera, 3276800, PuzzleScreen.viewAngle, 65536, 1310720);
                    graphics3D.setCamera(this.camera, this.cameraTransform);
                    this.camera.setTransform(this.cameraTransform);
                    // Mirrored reflection pass
                    if (this.core.isUnlocked(PuzzleScreen.currentSlot) && this.rendered) {
                        // Mirrored pass: nodes 0, 7, 4 and 12 are enabled, the root takes
                        // flipTransform (x and y negated), and node 24 takes the 180-degree turn.
                        // Node 24 goes back to no transform right after the render.
                        this.activeNodes[0].setRenderingEnable(true);
                        this.activeNodes[7].setRenderingEnable(true);
                        this.activeNodes[4].setRenderingEnable(true);
                        this.activeNodes[12].setRenderingEnable(true);
                        if (this.activeNodes[24] != null) {
                            this.activeNodes[24].setTransform(this.rotateTransform);
                        }
                        this.activeNodes[0].setTransform(this.flipTransform);
                        graphics3D.render(this.world);
                        if (this.activeNodes[24] != null) {
                            this.activeNodes[24].setTransform(null);
                        }
                    }
                    this.camera.setTransform(this.cameraTransform);
                    // Normal pass
                    if (this.core.isUnlocked(PuzzleScreen.currentSlot) && this.rendered) {
                        this.activeNodes[0].setRenderingEnable(true);
                        this.activeNodes[7].setRenderingEnable(true);
                        this.activeNodes[4].setRenderingEnable(true);
                        // The second pass turns node 12 off and clears the root transform, drawing
                        // the model upright over the mirrored image.
                        this.activeNodes[12].setRenderingEnable(false);
                        this.activeNodes[0].setTransform(null);
                        graphics3D.render(this.world);
                    }
                }
                finally {
                    graphics3D.releaseTarget();
                }
                return;
            }
            case 9: {
                // Elements 9 to 11 draw set 14 frames from the three columns of the currentSlot
                // row of slotTable; for example, slot 2 shows frames 1, 3 and 1.
                SpriteDrawer.drawSprite(graphics, 14, this.slotTable[PuzzleScreen.currentSlot][0], n2, n3);
                return;
            }
            case 10: {
                SpriteDrawer.drawSprite(graphics, 14, this.slotTable[PuzzleScreen.currentSlot][1], n2, n3);
                return;
            }
            case 11: {
                SpriteDrawer.drawSprite(graphics, 14, this.slotTable[PuzzleScreen.currentSlot][2], n2, n3);
                return;
            }
            case 12: {
                if (this.core.pendingA() != -1) {
                    // Pending values are shown one frame up, so -1 (nothing pending) draws nothing
                    // and 0 draws frame 1.
                    SpriteDrawer.drawSprite(graphics, 11, this.core.pendingA() + 1, n2, n3);
                    return;
                }
                break;
            }
            case 13: {
                if (this.core.pendingB() != -1) {
                    SpriteDrawer.drawSprite(graphics, 11, this.core.pendingB() + 1, n2, n3);
                    return;
                }
                break;
            }
            case 14: {
                core.paintTile(graphics, true);
                return;
            }
            case 17:
            case 21:
            case 22:
            case 26: {
                return;
            }
            case 30: {
                if (this.core.isDone(this.core.currentItem())) {
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 5, 0, n2, n3);
                return;
            }
            case 34: {
                if (this.core.isOwned(1 << this.currentLetter)) {
                    // An owned letter draws frame 2 if its bit is in 0x480600 and frame 1
                    // otherwise; an unowned letter draws frame 0. Example: letter 9 gives 1 << 9 =
                    // 0x200, which is in the mask, so frame 2 is drawn.
                    if ((0x480600 & 1 << this.currentLetter) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 15, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 15, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 15, 0, n2, n3);
                return;
            }
            case 36: {
                int letterBeforePrevious;
                // Elements 36 to 40 show neighbours by plain offsets with wrap-around (letter 1
                // minus 2 is 25). Unlike the texts built through stepLetter, they do not skip
                // closed letters.
                if ((letterBeforePrevious = this.currentLetter - 2) < 0) {
                    letterBeforePrevious += 26;
                }
                if (this.core.isOwned(1 << letterBeforePrevious)) {
                    if ((0x480600 & 1 << letterBeforePrevious) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 16, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 16, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 16, 0, n2, n3);
                return;
            }
            case 37: {
                int previousLetter;
                if ((previousLetter = this.currentLetter - 1) < 0) {
                    previousLetter += 26;
                }
                if (this.core.isOwned(1 << previousLetter)) {
                    if ((0x480600 & 1 << previousLetter) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 16, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 16, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 16, 0, n2, n3);
                return;
            }
            case 38: {
                if (this.core.isOwned(1 << this.currentLetter)) {
                    if ((0x480600 & 1 << this.currentLetter) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 16, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 16, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 16, 0, n2, n3);
                return;
            }
            case 39: {
                int nextLetter;
                if ((nextLetter = this.currentLetter + 1) >= 26) {
                    nextLetter -= 26;
                }
                if (this.core.isOwned(1 << nextLetter)) {
                    if ((0x480600 & 1 << nextLetter) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 16, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 16, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 16, 0, n2, n3);
                return;
            }
            case 40: {
                int letterAfterNext;
                if ((letterAfterNext = this.currentLetter + 2) >= 26) {
                    letterAfterNext -= 26;
                }
                if (this.core.isOwned(1 << letterAfterNext)) {
                    if ((0x480600 & 1 << letterAfterNext) == 0x0) {
                        SpriteDrawer.drawSprite(graphics, 16, 1, n2, n3);
                        return;
                    }
                    SpriteDrawer.drawSprite(graphics, 16, 2, n2, n3);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 16, 0, n2, n3);
                return;
            }
            case 41: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    return;
                }
                SpriteDrawer.drawSprite(graphics, 5, 0, n2, n3);
                return;
            }
            case 42: {
                if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                    // Draws a black 25 by 5 backing and four 5 by 3 segments 6 pixels apart. The
                    // first segment is always lit, and the others light when progress exceeds
                    // 98304, 131072 and 163840. Example: 140000 lights the first three segments.
                    final int progressOf = this.core.progressOf(PuzzleScreen.currentSlot);
                    graphics.setColor(0);
                    graphics.fillRect(n2 - 1, n3 - 1, 25, 5);
                    graphics.setColor(5089957);
                    graphics.fillRect(n2, n3, 5, 3);
                    for (int i = 1; i < 4; ++i) {
                        switch (i) {
                            case 1: {
                                if (progressOf > 98304) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            }
                            case 2: {
                                if (progressOf > 131072) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            }
                            case 3: {
                                if (progressOf > 163840) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            }
                            case 4: {
                                if (progressOf >= 196608) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            }
                        }
                        graphics.fillRect(n2 + i * 6, n3, 5, 3);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Gives the lock state for ids used by checkAvailable. 2 is always true and 12 always false; 3
     * to 6 follow whether items 4, 8, 12 and 16 are done; 7 to 10 are true while items 0 to 3 are
     * missing; any other id is true.
     */
    public final boolean isLocked(final int n) {
        final GameCore core = this.core;
        switch (n) {
            case 2: {
                return true;
            }
            case 3: {
                return core.isDone(4);
            }
            case 4: {
                return core.isDone(8);
            }
            case 5: {
                return core.isDone(12);
            }
            case 6: {
                return core.isDone(16);
            }
            case 7: {
                if (!core.hasItem(0)) {
                    return true;
                }
                return false;
            }
            case 8: {
                if (!core.hasItem(1)) {
                    return true;
                }
                return false;
            }
            case 9: {
                if (!core.hasItem(2)) {
                    return true;
                }
                return false;
            }
            case 10: {
                if (!core.hasItem(3)) {
                    return true;
                }
                return false;
            }
            case 12: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Slot stepping is only queued when slotList has at least two entries.
     */
    private boolean hasMultipleItems() {
        if (this.core.slotList().length > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Steps through the whole slot list, bounded by totalLetters, then calls core.markDirty(6).
     */
    private void pickBank(final int direction) {
        final GameCore core;
        this.navigate((core = this.core).slotList(), core.totalLetters(), direction);
        this.core.markDirty(6);
    }
    
    /**
     * Builds a list of only the placed entries of slotList, in order, and navigates within it. The
     * array has placedCount entries, so placedCount must equal the number of entries that isPlaced
     * reports as non-zero.
     */
    private void moveSelectionSkip(final int direction) {
        int count = 0;
        final byte[] slotList;
        final int length = (slotList = this.core.slotList()).length;
        final byte[] array = new byte[this.core.placedCount()];
        for (short i = 0; i < length; ++i) {
            if (this.core.isPlaced(i) != 0) {
                array[count] = slotList[i];
                ++count;
            }
        }
        this.navigate(array, this.core.placedCount(), direction);
    }
    
    /**
     * Finds currentSlot in the first count entries of array. If it is absent, the index ends up
     * equal to count.
     */
    private void navigate(final byte[] array, final int count, final int direction) {
        int index;
        // Only states 17 and 10 step inside the list with wrap-around. Example: with 5 entries at
        // index 4, direction 1 gives 5, which wraps to 0. In other states the core's delta or
        // altDelta gives the index directly.
        for (index = 0; index < count && array[index] != PuzzleScreen.currentSlot; ++index) {}
        int target;
        if (this.commands.current() != 17 && this.commands.current() != 10) {
            if (direction == -1) {
                target = this.core.delta((short)PuzzleScreen.currentSlot);
            }
            else {
                target = this.core.altDelta((short)PuzzleScreen.currentSlot);
            }
        }
        else if ((target = index + direction) < 0) {
            target = count - 1;
        }
        else if (target >= count) {
            target = 0;
        }
        // With one entry or none, nothing is queued and pendingLetter keeps its old value.
        if (this.hasMultipleItems()) {
            this.pendingLetter = array[target];
            this.pendingCount = direction;
            if (direction > 0) {
                this.commands.queue(9);
                return;
            }
            this.commands.queue(11);
        }
    }
    
    private static void resetFlags() {
        PuzzleScreen.modeFlagA = false;
        PuzzleScreen.modeFlagB = false;
        PuzzleScreen.modeFlagC = false;
        PuzzleScreen.modeFlagD = false;
    }
    
    /**
     * Runs command n with argument n2. The loop repeats only for command 21 with no progress,
     * which then runs as command 22; every other path leaves at its own return or at the one after
     * the switch.
     */
    public final void handleCommand(int n, final short n2) {
        while (true) {
            final GameCore core = this.core;
            final CommandQueue commands = this.commands;
            switch (n) {
                case 5: {
                    // Argument 0 also turns auto on before state 2.
                    if (n2 == 0) {
                        core.setAuto(true);
                    }
                    commands.setState(2);
                    return;
                }
                case 6: {
                    this.commands.setState(n2);
                    return;
                }
                case 7: {
                    this.resources.adjustVolume(1);
                    this.core.markDirty(6);
                    return;
                }
                case 8: {
                    this.resources.adjustVolume(-1);
                    this.core.markDirty(6);
                    return;
                }
                case 9: {
                    this.commands.setState(7);
                    return;
                }
                case 10: {
                    resetFlags();
                    core.restartRound();
                    this.commitSlot();
                    return;
                }
                case 11: {
                    core.cancelMove();
                    this.commands.setState(14);
                    return;
                }
                case 12:
                case 13:
                case 14:
                case 15: {
                    core.cancelMove();
                    // Commands 12 to 15 stand for pieces 0 to 3 through n % 12; a missing piece
                    // pushes state 34 instead.
                    if (core.hasPiece(n % 12)) {
                        core.takePiece(n % 12);
                        this.commands.setState(14);
                        return;
                    }
                    commands.pushState(34);
                    return;
                }
                case 16: {
                    if (!this.core.isCorrect(PuzzleScreen.currentSlot) && this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                        this.commands.pushState(28);
                        return;
                    }
                    break;
                }
                case 17: {
                    final int balance = this.core.balance();
                    final int cost = this.core.costOf(PuzzleScreen.currentSlot);
                    // The balance must be strictly above the cost: with balance 50 and cost 50,
                    // command 17 goes to state 35 and command 18 to state 37. The two commands
                    // differ only in the states they push.
                    if (balance > cost) {
                        this.core.adjustTotal(-cost);
                        GameCore.markSolved(PuzzleScreen.currentSlot);
                        this.core.saveProgress();
                        this.commands.pushState(36);
                        return;
                    }
                    this.commands.pushState(35);
                    return;
                }
                case 18: {
                    final int balance = this.core.balance();
                    final int cost = this.core.costOf(PuzzleScreen.currentSlot);
                    if (balance > cost) {
                        this.core.adjustTotal(-cost);
                        GameCore.markSolved(PuzzleScreen.currentSlot);
                        this.core.saveProgress();
                        this.commands.pushState(38);
                        return;
                    }
                    this.commands.pushState(37);
                    return;
                }
                case 19: {
                    GameCore.autoAdvance = true;
                    GameCore.wrapMode = false;
                    this.commands.pushState(15);
                    return;
                }
                case 20: {
                    GameCore.autoAdvance = false;
                    GameCore.wrapMode = true;
                    this.commands.pushState(15);
                    return;
                }
                case 21: {
                    if (GameCore.hasProgress()) {
                        commands.pushState(24);
                        return;
                    }
                    n = 22;
                    continue;
                }
                case 22: {
                    final GameCore core2;
                    (core2 = this.core).clearSelection();
                    core2.resetScroll();
                    core2.setSlot(GameCore.pickDirection());
                    core2.saveProgress();
                    // If the confirm state 24 is on top, it is replaced by 25 so the two do not
                    // stack.
                    if (commands.current() == 24) {
                        commands.replaceState(25);
                        return;
                    }
                    commands.pushState(25);
                    return;
                }
                case 23: {
                    core.clearSelection();
                    this.setCursor(0, 3);
                    core.saveProgress();
                    this.commands.setState(7);
                    return;
                }
                case 24: {
                    this.commands.setState(13);
                    return;
                }
                case 25: {
                    this.commands.setState(16);
                    return;
                }
                case 26: {
                    // Commands 26 to 33 select banks 0 to 7 directly, set both headings to the
                    // same value, and open state 17.
                    PuzzleScreen.lastHeading = 0;
                    PuzzleScreen.heading = 0;
                    this.selectSlot(0);
                    this.commands.setState(17);
                    return;
                }
                case 27: {
                    PuzzleScreen.lastHeading = 1;
                    PuzzleScreen.heading = 1;
                    this.selectSlot(1);
                    this.commands.setState(17);
                    return;
                }
                case 28: {
                    PuzzleScreen.lastHeading = 2;
                    PuzzleScreen.heading = 2;
                    this.selectSlot(2);
                    this.commands.setState(17);
                    return;
                }
                case 29: {
                    PuzzleScreen.lastHeading = 3;
                    PuzzleScreen.heading = 3;
                    this.selectSlot(3);
                    this.commands.setState(17);
                    return;
                }
                case 30: {
                    PuzzleScreen.lastHeading = 4;
                    PuzzleScreen.heading = 4;
                    this.selectSlot(4);
                    this.commands.setState(17);
                    return;
                }
                case 31: {
                    PuzzleScreen.lastHeading = 5;
                    PuzzleScreen.heading = 5;
                    this.selectSlot(5);
                    this.commands.setState(17);
                    return;
                }
                case 32: {
                    PuzzleScreen.lastHeading = 6;
                    PuzzleScreen.heading = 6;
                    this.selectSlot(6);
                    this.commands.setState(17);
                    return;
                }
                case 33: {
                    PuzzleScreen.lastHeading = 7;
                    PuzzleScreen.heading = 7;
                    this.selectSlot(7);
                    this.commands.setState(17);
                    return;
                }
                case 37: {
                    core.resetSession();
                    return;
                }
                case 38: {
                    core.setAuto(true);
                    return;
                }
                case 39: {
                    core.setAuto(false);
                    return;
                }
                case 40: {
                    core.setSound(!GameCore.isAutoFirst());
                    return;
                }
                case 41: {
                    core.setMuted(!GameCore.isSoundOff());
                    return;
                }
                case 42: {
                    core.setHardMode(!GameCore.isHardMode());
                    return;
                }
                case 43: {
                    // The value is recorded, stored and committed; state 1 follows from state 0,
                    // and state 11 from any other state.
                    ValueText.recordValue(n2);
                    this.core.storeItem(n2);
                    this.core.commitItems();
                    if (commands.current() == 0) {
                        commands.setState(1);
                        return;
                    }
                    commands.setState(11);
                    return;
                }
                case 46: {
                    // In state 10 the step moves among placed entries, and selectedLetter takes
                    // the pending choice at once. When slotList has fewer than two entries,
                    // navigate sets nothing, so selectedLetter takes the pendingLetter already
                    // held.
                    if (this.commands.current() == 10) {
                        this.moveSelectionSkip(1);
                        PuzzleScreen.selectedLetter = this.pendingLetter;
                        core.setSlot(PuzzleScreen.selectedLetter);
                        return;
                    }
                    if (this.commands.current() == 17) {
                        this.pickBank(1);
                        // Heading wraps over 8 banks. Adding 7 modulo 8 steps back without going
                        // negative, so 0 goes to 7.
                        PuzzleScreen.heading = (PuzzleScreen.heading + 1) % 8;
                        PuzzleScreen.lastHeading = (PuzzleScreen.lastHeading + 1) % 8;
                        this.selectSlot(PuzzleScreen.heading);
                        return;
                    }
                    this.pickBank(1);
                    return;
                }
                case 47: {
                    if (this.commands.current() == 10) {
                        this.moveSelectionSkip(-1);
                        PuzzleScreen.selectedLetter = this.pendingLetter;
                        core.setSlot(PuzzleScreen.selectedLetter);
                        return;
                    }
                    if (this.commands.current() == 17) {
                        this.pickBank(-1);
                        PuzzleScreen.heading = (PuzzleScreen.heading + 7) % 8;
                        PuzzleScreen.lastHeading = (PuzzleScreen.lastHeading + 7) % 8;
                        this.selectSlot(PuzzleScreen.heading);
                        return;
                    }
                    this.pickBank(-1);
                    return;
                }
                case 48: {
                    // A solved, unlocked slot is reset: it is cleared and saved, a slot is picked,
                    // the cursor is restored in mode 3 and the move confirmed. An unlocked,
                    // unsolved slot pushes state 29, and a locked one does nothing.
                    if (this.core.isUnlocked(PuzzleScreen.currentSlot) && this.core.isCorrect(PuzzleScreen.currentSlot)) {
                        GameCore.clearSlot(PuzzleScreen.currentSlot);
                        core.saveProgress();
                        core.setSlot(GameCore.pickSlot());
                        this.setCursor(this.slot, 3);
                        core.confirmMove();
                        this.commands.setState(14);
                        return;
                    }
                    if (this.core.isUnlocked(PuzzleScreen.currentSlot)) {
                        this.commands.pushState(29);
                        return;
                    }
                    break;
                }
                case 50: {
                    this.commands.setState(43);
                    return;
                }
                case 54: {
                    this.moveDirection = (byte)n2;
                    // The pose blends to the row equal to the chosen direction, so n2 must be 0 to
                    // 5 here.
                    this.setPose(this.moveDirection, false);
                    return;
                }
                case 55: {
                    // Stores the chosen direction for the selected slot, then repeats the last
                    // command.
                    this.core.setSlotDirection(PuzzleScreen.currentSlot, this.moveDirection);
                    commands.repeatLast();
                    return;
                }
                case 56: {
                    if (!this.consumePending()) {
                        this.commands.repeatLast();
                        // overlayShown is cleared only when no new dialog came, so the next dialog
                        // pushes state 49 again instead of replacing it.
                        this.overlayShown = false;
                    }
                    return;
                }
                case 57: {
                    this.commands.setState(44);
                    return;
                }
                case 58: {
                    // Commands 58 to 60 check canRetry first; when it is false, a fail state is
                    // pushed and the failure reported. Command 60 selects slot 0 even before that
                    // check.
                    if (!GameCore.canRetry()) {
                        commands.pushState(26);
                        GameCore.reportFail();
                        return;
                    }
                    commands.setState(9);
                    return;
                }
                case 59: {
                    if (!GameCore.canRetry()) {
                        commands.pushState(25);
                        GameCore.reportFail();
                        return;
                    }
                    commands.setState(44);
                    return;
                }
                case 60: {
                    this.selectSlot(0);
                    if (!GameCore.canRetry()) {
                        commands.pushState(25);
                        GameCore.reportFail();
                        return;
                    }
                    this.core.selectedPage = 0;
                    this.core.selectedIndex = (byte)this.core.selectedPage;
                    commands.setState(44);
                    return;
                }
                case 61: {
                    // Commands 61 to 64 pair pages 4, 8, 12 and 16 with slots 2, 4, 6 and 7, copy
                    // the page into selectedIndex, and open map state 44.
                    this.core.selectedPage = 4;
                    this.selectSlot(2);
                    this.core.selectedIndex = (byte)this.core.selectedPage;
                    commands.setState(44);
                    return;
                }
                case 62: {
                    this.core.selectedPage = 8;
                    this.selectSlot(4);
                    this.core.selectedIndex = (byte)this.core.selectedPage;
                    commands.setState(44);
                    return;
                }
                case 63: {
                    this.core.selectedPage = 12;
                    this.selectSlot(6);
                    this.core.selectedIndex = (byte)this.core.selectedPage;
                    commands.setState(44);
                    return;
                }
                case 64: {
                    this.core.selectedPage = 16;
                    this.selectSlot(7);
                    this.core.selectedIndex = (byte)this.core.selectedPage;
                    commands.setState(44);
                    return;
                }
                case 65: {
                    PuzzleScreen.modeFlagB = true;
                    core.clearHint();
                    core.setResult(10);
                    this.commitSlot();
                    return;
                }
                case 66: {
                    if (this.core.isUnlocked((byte)PuzzleScreen.selectedLetter)) {
                        // Commands 66, 67 and 68 use cursor tables of five entries, one per
                        // selectedLetter from 0 to 4, and open states 19, 18 and 20. Example:
                        // selectedLetter 2 sets cursor 27, 28 or 26.
                        final int[] array = { 21, 24, 27, 30, 33 };
                        core.setSlot(PuzzleScreen.selectedLetter);
                        this.setCursor(array[PuzzleScreen.selectedLetter], 3);
                        this.commands.setState(19);
                        return;
                    }
                    break;
                }
                case 67: {
                    if (this.core.isUnlocked((byte)PuzzleScreen.selectedLetter)) {
                        final int[] array2 = { 22, 25, 28, 31, 34 };
                        core.setSlot(PuzzleScreen.selectedLetter);
                        this.setCursor(array2[PuzzleScreen.selectedLetter], 3);
                        this.commands.setState(18);
                        return;
                    }
                    break;
                }
                case 68: {
                    if (this.core.isUnlocked((byte)PuzzleScreen.selectedLetter)) {
                        core.setSlot(GameCore.pickSlot());
                        final int[] array3 = { 20, 23, 26, 29, 32 };
                        core.setSlot(PuzzleScreen.selectedLetter);
                        this.setCursor(array3[PuzzleScreen.selectedLetter], 3);
                        this.commands.setState(20);
                        return;
                    }
                    break;
                }
                case 69: {
                    PuzzleScreen.modeFlagA = true;
                    core.clearHint();
                    core.setResult(10);
                    this.commitSlot();
                    return;
                }
                case 70: {
                    PuzzleScreen.modeFlagC = true;
                    core.clearHint();
                    core.setResult(10);
                    this.commitSlot();
                    return;
                }
                case 71: {
                    core.setSlot(0);
                    core.setHidden(false);
                    this.setCursor(35, 1);
                    // The result depends on which states are in the queue, checked in order: 11
                    // gives 11, else 26 gives 30, else 25 gives 27, else 42.
                    if (this.commands.hasState((short)11)) {
                        this.core.setResult(11);
                    }
                    else if (this.commands.hasState((short)26)) {
                        this.core.setResult(30);
                    }
                    else if (this.commands.hasState((short)25)) {
                        this.core.setResult(27);
                    }
                    else {
                        this.core.setResult(42);
                    }
                    this.commitSlot();
                    return;
                }
                case 72: {
                    if (core.isUnlocked(PuzzleScreen.currentSlot)) {
                        core.setSlot(PuzzleScreen.currentSlot);
                        this.setCursor(core.defaultLetter(), 2);
                        core.setResult(7);
                        this.commitSlot();
                        return;
                    }
                    break;
                }
                case 73: {
                    this.core.setHidden(true);
                    this.commands.setState(n2);
                    return;
                }
                case 74: {
                    this.core.setHidden(false);
                    this.commands.setState(n2);
                    return;
                }
                case 79: {
                    this.setCursor(n2, 3);
                    return;
                }
                case 80: {
                    core.setSlot(GameCore.pickSlot());
                    this.setCursor(this.slot, 3);
                    this.commitSlot();
                    return;
                }
                case 81: {
                    commands.setState(core.defaultSlot());
                    return;
                }
                case 85: {
                    // The page commands move through the core's page order and keep selectedPage
                    // equal to slot, so keyPressed 44 returns to the same page.
                    this.slot = this.core.nextPage(this.slot);
                    this.setCursor(this.slot, 3);
                    this.core.selectedPage = this.slot;
                    return;
                }
                case 86: {
                    this.slot = this.core.prevPage(this.slot);
                    this.setCursor(this.slot, 3);
                    this.core.selectedPage = this.slot;
                    return;
                }
                case 87: {
                    return;
                }
                case 88: {
                    return;
                }
                case 89: {
                    // Acts only with no path playing and the slot done. The current state is
                    // handed to setResult before the move to state 45.
                    if (!this.pathActive && core.isDone(this.slot)) {
                        this.setCursor(this.slot, 3);
                        core.setHidden(core.isMarked(this.slot));
                        this.core.setResult(commands.current());
                        commands.setState(45);
                        return;
                    }
                    break;
                }
                case 90:
                case 92: {
                    this.core.markDirty(6);
                    final int startLetter = this.currentLetter;
                    // Steps back to the previous open letter, wrapping from 0 to 25. If no other
                    // letter is open, it stops back at the start letter.
                    do {
                        --this.currentLetter;
                        if (this.currentLetter < 0) {
                            this.currentLetter = 25;
                        }
                    } while (startLetter != this.currentLetter && !GameCore.isLetterOpen(1 << this.currentLetter));
                    break;
                }
                case 91:
                case 93: {
                    this.core.markDirty(6);
                    final int startLetter = this.currentLetter;
                    do {
                        ++this.currentLetter;
                        if (this.currentLetter >= 26) {
                            this.currentLetter = 0;
                        }
                        // The forward search stops on reaching the start letter, so with no other
                        // open letter currentLetter ends where it began.
                        if (startLetter == this.currentLetter) {
                            return;
                        }
                    } while (!GameCore.isLetterOpen(1 << this.currentLetter));
                    return;
                }
            }
            return;
        }
    }
    
    static {
        PuzzleScreen.selectedLetter = 0;
        PuzzleScreen.heading = 0;
        PuzzleScreen.currentSlot = -1;
        // Pose rows are indexed 0 to 5 by setPose, and each row has six entries to match
        // poseValues, poseFrom and poseTo.
        poseTable = new int[][] { { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 }, { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 }, { -29491, 16384, 65536, 0, -9830, 0 }, { -29491, 16384, 45875, 0, 6553, 0 } };
        scratchVec = new int[2];
        PuzzleScreen.modeFlagA = false;
        PuzzleScreen.modeFlagB = false;
        PuzzleScreen.modeFlagC = false;
        PuzzleScreen.modeFlagD = false;
    }
}
