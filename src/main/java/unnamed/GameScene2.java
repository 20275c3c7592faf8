/*
 * Runs one race screen. While the scene is in state 52, tick builds an M3G world over several
 * frames; after that it drives the race state machine, moves every vehicle, resolves contacts,
 * spawns traffic and police near the player, steers the player's car and follows it with a
 * smoothed camera. On the end states it records the outcome. Vehicles come from a pool of 30 made
 * in the constructor; cars2 holds the same objects sorted by track position, and carsByDistance
 * holds the racers in ranking order. Static scratch vectors and workTransform are shared, so no
 * method may keep them across a call to another. paintItem and getText serve the overlay layout by
 * event id and text id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * The base screen supplies canvas, scene (the state queue), stringTable, overlay and the progress
 * value that the loading steps raise and paint reads.
 */
final class GameScene2 extends BaseScreen {

    /** Pre-allocated scratch for 4-element fixed-point vectors. */
    private static final int[] scratchA = new int[4];
    /**
     * scratchB to scratchD follow the same sharing rule. projectToScreen fills scratchB while its
     * callers hold their result in scratchA. updateCamera uses scratchC and scratchD for track
     * samples while scratchA and scratchB carry the eye offset and the look direction. The four
     * must stay distinct arrays.
     */
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[4];
    private static final int[] scratchD = new int[4];
    /**
     * Only two slots are needed here, because projectToScreen reads and writes just the two screen
     * coordinates; drawHelp passes it.
     */
    private static final int[] scratchPair = new int[2];
    /** Shared work transform to avoid per-call allocation. */
    public static final Transform workTransform = new Transform();
    /**
     * Pixel width of the quarter-time bar drawn by paintItem case 44. The fill covers the share of
     * this width given by barMin times barScale.
     */
    private static int barWidth = 92;
    /**
     * Drawn as the pixel height of that bar's fill rectangle.
     */
    private static int laneCount = 4;
    /**
     * Both add up the ms of every tick outside the result states. When animTime is above 250,
     * updateVehicles may award the achievements for a chase vehicle dropping behind.
     */
    private int lastPhase;
    private int animTime;
    /**
     * Viewport size copied from the screen in the constructor. These are static, so every instance
     * sees the values of the most recently built scene.
     */
    private static int boardWidth;
    private static int screenHeight2;
    /**
     * Half the viewport width. projectToScreen uses it as the screen x of a vehicle level with the
     * player when that vehicle cannot be projected.
     */
    private static int baseHeight;
    /**
     * Width divided by height in fixed point, passed to setPerspective as the aspect ratio; for
     * example 240 by 320 gives 49152 (0.75).
     */
    private static int cameraDistance;
    /**
     * Tutorial step when mode is 8. The tick checks the current step's condition and setStage
     * enters the next one; 0 means the tutorial has not started.
     */
    private int stage;
    private boolean active;
    /**
     * Vehicle placed on the road at tutorial step 14. That step ends once the vehicle's forward
     * speed drops under 589824.
     */
    private Vehicle currentTarget;
    /**
     * Racer spawned at tutorial step 24. Steps 26 to 31 wait on its forward speed.
     */
    private Vehicle carState;
    /**
     * Last vehicle that spawnBlockade placed. getBlockadePos keeps the next blockade at least
     * 458752 past it; it is forgotten when it falls far behind or at some tutorial steps.
     */
    private Vehicle blockingRival;
    /**
     * Track position 655360 past the blockade of tutorial step 21. That step ends when the player
     * comes within 327680 of it.
     */
    private int laneCount2;
    private int lapProgress;
    /**
     * Tutorial counter, shown as the first number of text 277: out of 11 up to step 23 and out of
     * 7 after it.
     */
    private int lapCount2;
    /**
     * Set once the race type's hint has been pushed in state 54, so the hint shows a single time;
     * cleared when loading ends.
     */
    private boolean enabled;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Transform aimTransform;
    private Group rootGroup;
    private Group[] laneGroups;
    private Transform cameraTransform2;
    private Node trackNode;
    private Image2D carTexture;
    private Image2D overlayImage;
    private Image2D[] frameImages;
    private int[] carTextureIds;
    private int phase;
    private byte lapStatus;
    private byte moveEndPhase;
    private byte lastGear;
    /**
     * Index of the selected race. It sets the spawn counts for a pursuit and excludes five race
     * ids from the place sprite.
     */
    private int activeTrack;
    /**
     * Race type from canvas.getSelectedRaceType. Value 8 runs the staged tutorial; 7 has a pit
     * time limit and counts catches; 6 ends on the meter; 4 records speeds at type-21 markers; 3
     * counts down between type-35 markers.
     */
    private int mode;
    /**
     * Number of track segments read from the model. It sizes laneGroups and hitRegions and bounds
     * every segment index; it is a byte, so it must stay at 127 or below.
     */
    private byte segmentCount;
    /**
     * Bit 2 marks an open track whose start and finish come from markers 18 and 19, raced over a
     * single lap. Bit 1 makes ranking compare laps and counts a lap when a car's track position
     * wraps.
     */
    private byte flags;
    /**
     * Track position of the start line. On closed tracks it is 0 and endSlot is the track's total
     * length.
     */
    private int firstSlot;
    private int seed;
    private int endSlot;
    /**
     * Segment whose becoming visible places the finish marker at endSlot, when endSlot is not the
     * end of the track.
     */
    private int altLane;
    private Profile driverProfile;
    private boolean inBossSpline;
    /**
     * Mode 3 data: the edge indices of the type-35 markers in track order, the time budget for
     * each marker from getRaceWaypoints, and which markers have been reached.
     */
    private int[] bossIndices;
    private int[] bossNodeIndexes;
    private int[] bossNodeTypes;
    private boolean[] bossFlags;
    /**
     * Mode 3 countdown in ms, lowered by updateFrame on slowed time. Reaching a marker adds the
     * next marker's budget to what is left: 3200 left and a budget of 20000 gives 23200. Under one
     * whole second left ends the race through updateDriving.
     */
    private int boostTimer;
    /**
     * Mode 4 data: the edge indices of the type-21 markers, the speed recorded at each one (0
     * until passed), the recorded speeds in passing order, and how many have been passed.
     */
    private int[] blockerIndices;
    private int[] blockerDelays;
    private int[] blockerHistory;
    private int blockerCount;
    /**
     * Blink clock for the mode-4 marker icon. updateVehicles adds dt and wraps it from above 200
     * to −200, so it is positive about half of each 400 ms cycle.
     */
    private int cameraZ = 0;
    /**
     * Smoothed camera yaw, which updateCamera turns toward cursorX each frame.
     */
    private int cameraY2;
    private int cursorX;
    /**
     * Current wheel steer of the player's model. updatePlayerCar moves it toward ±maxLean while a
     * steering key is held and back to 0 otherwise.
     */
    private int blendTime;
    /**
     * Player car's heading worked out from its heading vector. It also turns the minimap in
     * paintArea.
     */
    private int cameraYaw;
    private int cameraAngle;
    /**
     * Target camera yaw worked out each frame by updateCamera; tutorial step 7 waits for it to be
     * 0.
     */
    private int cameraHeading;
    /**
     * Nodes 16 and 17 of the player's model. They are shown only while the player car is visible,
     * and resetScene2 hides them.
     */
    private Node activeNode;
    private Node shadowNode;
    /**
     * Node 13 of the player's model, shown while the car's boost is on.
     */
    private Group carGroup;
    private Animation carAnimation;
    /**
     * Effect nodes on each side of the player's car, index 0 left and 1 right. carNodes with
     * laneLeftBodies are the sparks (effects 2 and 3 in updateVehicle); carNodes2 with
     * laneRightBodies are the wall scrapes (effects 0 and 1).
     */
    private Node[] carNodes = new Node[2];
    private Node[] carNodes2 = new Node[2];
    private Animation[] laneLeftBodies = new Animation[2];
    private Animation[] laneRightBodies = new Animation[2];
    /**
     * Nodes 1036 and 1031, moved under the player's model. The first shows while boosting above
     * speed ratio 39321, the second above 58982; animator's frame animates both.
     */
    private Node carNode;
    private Node frontRightWheel;
    private Animation wheelAnimation;
    private Node activeNode2;
    private Node carNode2;
    private Animation effectAnimation;
    private Animation effectAnimation2;
    private Node[] effectNodes;
    private Animation[] effectAnimations;
    private int activeSlot;
    /**
     * Random eye offsets added to the camera position. Kick shakes and boost shakes fill them, and
     * the end of a boost clears them.
     */
    private int[] shakeOffsets = {0, 0, 0};
    private Vehicle focusVehicle;
    private Vehicle rivalVehicle;
    /**
     * The car the player drives, placed on the grid in loading step 12.
     */
    private Vehicle playerCar;
    /**
     * Pool of 30 vehicles made once in the constructor. A vehicle counts as in use while isAlive
     * is true; acquireCarModel takes the first one that is not.
     */
    private Vehicle[] cars;
    /**
     * The same 30 vehicles, reordered by sortByPosition so that neighbours on the track are
     * adjacent for contact checks.
     */
    private Vehicle[] cars2;
    /**
     * Nearest flag-4 vehicles ahead of and behind the player, as found by updateVehicles;
     * paintItem draws help banners over them.
     */
    private Vehicle frontCar;
    private Vehicle backCar;
    private Vehicle leftCar;
    private Vehicle rightCar;
    /**
     * Nitro charge from 0 to 6553600 (100.0). Firing needs more than 1310720. While in use it
     * drains 1091829 per 1024 ms of dt, emptying from full in about 6 s; otherwise it refills
     * 36044 per 1024 ms.
     */
    private int boostAmount;
    /**
     * Latch set when the player's boost starts, so the start effects run once; cleared when the
     * boost ends.
     */
    private boolean boostReady;
    private int airTime;
    private int blinkTick;
    private boolean blinkOn;
    /**
     * Field-of-view animation. beginFovChange records startFov and targetFov, modeTimer is the
     * change's length in ms and modeCounter the time spent; fieldOfView is the value last applied.
     * 4587520 is 70 degrees, the starting value.
     */
    private int targetFov;
    private int modeTimer;
    private int modeCounter;
    private int fieldOfView = 4587520;
    private int startFov;
    /**
     * Lowest lap value from getSpeedValue seen at the player's lap crossings. Texts 95 and 155
     * show it as a time.
     */
    private int lastSpin;
    private int cooldown;
    private boolean jumping;
    /**
     * Signed ms count: it grows while the player's direction is 0 and falls otherwise, restarting
     * from zero whenever the sign flips.
     */
    private int gearStateUnused;
    /**
     * Player's rank when the boost began. Gaining two or more places before the boost ends reports
     * achievement 16.
     */
    private int rankPending;
    /**
     * Set to 5000 ms by a contact with the player. When it runs out, leadCar is cleared and
     * rankPhase returns to 1.
     */
    private int rankTimer;
    /**
     * Vehicle the camera and the track visibility follow: the player's car unless a scripted
     * command hands control to a partner.
     */
    private Vehicle car;
    private SplinePath track;
    /**
     * World-space XZ bounds of each segment. findRegionAt returns the first segment containing a
     * point, which ties each edge marker to a segment.
     */
    private HitRegion[] hitRegions;
    /**
     * Edge markers read from the model: lateral offset, track position, facing in degrees, segment
     * index, kind, and whether the marker's vehicle has been placed.
     */
    private int[] edgeXs;
    private int[] edgeYs;
    private short[] edgeAngles;
    private short[] edgeIndexes;
    private byte[] edgeTypes;
    private boolean[] edgeFlags;
    /**
     * sizeB is the model's yaw lean, −elapsed / 8, that updatePlayerCar eases lateralOffset
     * toward; sizeE is the steering build-up while a key is held.
     */
    private int sizeB;
    private int sizeC;
    private int sizeD;
    private int sizeE;
    private int sizeF;
    /**
     * Eased copy of sizeB. It moves at most 80 units per ms of dt toward sizeB, or 200 while it is
     * still 0, and it rotates the player's model.
     */
    private int lateralOffset;
    /**
     * Steering scale. It multiplies the allowed yaw range, caps the tilt limits, and divides
     * elapsed when the turn rate is worked out.
     */
    public int handling;
    /**
     * Rate at which the steering yaw returns to the centre when no key is held; set to 131072 on
     * the grid.
     */
    private int brakeValue;
    /**
     * Tilt state of the steering model. Inside the grip range it is eased toward elapsed; outside
     * it, toward half the range.
     */
    public int raceMode;
    /**
     * Player's track position at the last steering update, used to get the distance moved since.
     */
    private int lastDistance;
    private int yawValue;
    /**
     * Phase that advances with speed and drives the body bob in updatePlayerCar.
     */
    private int angularVelocity;
    private int[] offsets;
    /**
     * Smoothed extra spin added to the player's angle each frame, chased toward the spin the curve
     * asks for. Tutorial step 15 waits for it to turn positive.
     */
    private int remaining;
    /**
     * Bits 1 and 2 are the held steering keys, rebuilt on every input poll in states 57 and 65.
     */
    private int inputFlags;
    /**
     * Camera pull-back that grows with speed above 163840; updateCamera rate-limits its changes.
     */
    private int pathStep;
    /**
     * Camera push added while a kick plays, then decayed back to 0.
     */
    private int brakeLevel;
    private int tiltAngle;
    /**
     * Vertical eye offset above the followed car.
     */
    private int cameraY;
    /**
     * Four homogeneous corner points. loadModel reuses them for segment bounds and renderUnit for
     * vehicle footprints.
     */
    private static int[][] projectionMatrix = new int[4][4];
    /**
     * Number of filled slots in activeObjects, the up to four vehicles engaged with the player.
     */
    private int activeCount;
    private short hitCount;
    /**
     * Signed meter clamped to ±6553600 by setHeading. updateVehicles raises it while an engaged
     * vehicle is close and lowers it with distance; reaching either end starts an outcome.
     */
    private int distanceTravelled = 0;
    /**
     * Blink phase. tick adds dt until it passes 300 and then drops it by 600, so it swings around
     * zero and is positive about half the time.
     */
    private int gaugeFlash = 0;
    /**
     * Set to 3000 ms by every setHeading; the meter gauge is drawn while it runs.
     */
    private int alarmTime = 0;
    private TextBuffer cubeState;
    private Vehicle[] activeObjects = new Vehicle[4];
    /**
     * Music chosen once at random from tracks 0, 3 and 2; −1 until then.
     */
    private int raceMusic = -1;
    /**
     * Bit mask compared with each sprite image's mask to decide which images load; set to 4 before
     * they load.
     */
    private long timeStamp;
    /**
     * countA is the wait in ticks before the next sprite load attempt; countB is the index of the
     * next sprite image.
     */
    private int countA;
    private int countB;
    /**
     * Index of the next loading step run in state 52.
     */
    private int lastMove;
    /**
     * Car type. It picks the headlight node that initScene builds, and a value above 0 enables the
     * boost.
     */
    private int carType;
    /**
     * For each car index, the body, wheel and third part nodes made by initScene. A row stays null
     * when that car's texture was not loaded.
     */
    private Node[][] laneNodes;
    private Node barNode;
    private Node bodyNode;
    private Node bottomNode;
    private Node backNode;
    private Node bumperNode;
    private Node barrelNode;
    private Node headlightNode;
    /**
     * Set when pause pushes state 68, so a second pause does nothing until a race state clears it.
     */
    private boolean finishing;
    /**
     * Start countdown phase: −1 idle, 0 the model slides in over 1250 ms, 1 bannerA plays its
     * numbers, 2 the model slides out.
     */
    private byte phaseIndex = -1;
    private ScrollCursor bannerA;
    private ScrollCursor bannerB;
    private ScrollCursor bannerC;
    /**
     * Time into the countdown slide, from 0 to 1250 ms.
     */
    private int phaseProgress;
    /**
     * Group holding the countdown models. detailNodes are its three children, and only the one
     * matching the banner frame is shown.
     */
    private Node backgroundNode;
    private Node backNode2;
    private Node[] detailNodes;
    /**
     * Footprints as {x0, z0, x1, z1}: the first table for kinds 23 and 24, the second for other
     * vehicles without body bounds.
     */
    private static final int[] fixedPointSteps = {-29491, -22937, 29491, 42598};
    private static final int[] angleOffsets = {-22937, -16384, 22937, 16384};
    /**
     * Vehicle the camera looks toward during an action started by startAction.
     */
    private Vehicle activeTarget;
    private boolean bAddSpeedKey;
    private int activeTimerUnused;
    private int activeDelayUnused;
    private boolean leftButton;
    /**
     * Height added to the look target during an action: 0x2666 plus the target's bob.
     */
    private int cameraDrop = 9830;
    private int activeDuration;
    /**
     * Field of view the camera zooms to in phase 1 of a zooming action; 806092 is about 12.3
     * degrees.
     */
    private int zoomFov = 806092;
    /**
     * ms since the player last rammed a rival. Awards need at least 500 ms between rams.
     */
    private int hitTimer;
    /**
     * flashTime counts down the blue-white flash, while flashLevel cycles down from 1000 and sets
     * its brightness.
     */
    private int flashLevel;
    /**
     * True for action type 0, whose look sequence also zooms the field of view.
     */
    private boolean hasResult;
    /**
     * True while a scripted sequence from runCommand or its hold time runs; the camera then
     * follows the sequence model's nodes.
     */
    private boolean isCommandActive;
    private boolean rebirthProtection;
    /**
     * Hold after a sequence ends, in ms. actionTimerSaved keeps the start value, so the camera can
     * blend back by actionTimer / actionTimerSaved.
     */
    private int actionTimer;
    private boolean actionActive;
    private int actionTimerSaved;
    /**
     * Nodes 10 and 11 of the sequence model, read during scripted sequences as the look point and
     * the eye point.
     */
    private Node leftWheel;
    private Node forwardAxis;
    private Animation actionSequence;
    /** Track position used as the camera anchor (-1 = none). */
    private int forcedSlot = -1;
    private int returnTimer;
    private int absorbTimer;
    private int absorbDelay;
    private int hitCounter;
    private int hitDelay;
    private boolean isAbsorbed;
    private static int sceneCounter = 0;
    private static int sceneSubCounter = 0;
    private boolean driftFlag;
    private boolean driftBlocked;
    private Node[] billboardNodes;
    private Node[][] leftMarkers;
    private boolean[] leftMarkerVisible;
    private Node[][] rightMarkers;
    private boolean[] rightMarkerVisible;
    private Node[][] centerMarkers;
    private boolean[] centerMarkerVisible;
    private int levelCount;
    private int scaleFactor;
    /**
     * flagBits goes back to baseFlags when the shift locks unwind or the engaged vehicles clear;
     * lockShift sets its bit 1.
     */
    private int baseFlags;
    private int flagBits;
    /**
     * Traffic spawn clocks. Each delay counts ms while the player is slow, each duration counts
     * distance while the player is fast, and a spawn happens when either reaches 0.
     */
    private int delayA;
    private int durationA;
    private int repeatDelay;
    private int repeatDuration;
    /**
     * A lap-flagged vehicle is near the spawn point ahead, which stops spawns there this frame.
     */
    private boolean leftBlocked;
    private boolean frontBlocked;
    /**
     * Section whose roadside pair spawns are due; −1 when there is none.
     */
    private int gridTargetIndex;
    /**
     * ms until the next roadside vehicle on each side.
     */
    private int fadeA;
    private int cooldownMin;
    /**
     * Number of police model sets to build, worked out in loadModel.
     */
    private int maxSpare;
    /**
     * Police counts on the road: flanking cars of kind 5 and decoys of kind 4. releaseCarModel
     * lowers them.
     */
    private int rightCount;
    /**
     * Nesting counters kept by the lock and unlock pairs.
     */
    private int brakeLockDepth;
    private int gearLockDepth;
    private int shiftA;
    /**
     * Count of bonus markers plus the canvas bonus counts. In a challenge race it is the stock
     * that key 8 spends on kind-24 blockades.
     */
    private int bonusCount;
    /**
     * ms before mode 7 puts a new racer ahead, once gearLockDepth is 1.
     */
    private int bonusCountdown;
    private int comboCount;
    private int comboTimer;
    private int repeatCountdown;
    private int replayCount;
    private int replayTimer;
    /**
     * Vehicle the player has chased since startPursuit; blockades are placed ahead of it.
     */
    private Vehicle pursuedCar;
    private int stateTimer;
    private int stateStep;
    private int stateLimit;
    private int selectedIndex = -1;
    private int previousIndex = -1;
    /**
     * Quarter-time bar from 0 to 6553600. It drains while isBoosting is set and refills otherwise.
     */
    private int barMin;
    /**
     * Tutorial timer in ms, lowered on each tutorial tick; steps wait for it to reach 0 or to go
     * below 0.
     */
    private int penaltyTimer;
    private int counterB;
    private final int screenWidth = canvas.screenWidth();
    private final int screenHeight = canvas.screenHeight();
    private int airborneCount;
    private int era;
    private int[] treeY = new int[4];
    private int timeLimit = 4000;
    private int flagsB;
    private int defaultFlags;
    /**
     * While set, updateFrame runs the race at a quarter of the elapsed time and barMin drains.
     */
    private boolean isBoosting;
    private boolean finishShown = false;
    private final TextBuffer scoreText = new TextBuffer(32);
    /**
     * ms the priority message in emptyText stays up; while it is positive, ordinary messages are
     * not queued.
     */
    private int bonusTicks;
    private final TextBuffer timeText = new TextBuffer(32);
    /**
     * Flash after dismissMessage; when it ends with finished set, the scene queue is cleared.
     */
    private int flashTimer;
    private boolean hasStarted;
    /**
     * ms since quarter-time ended, counting to 1000 before the bar refills; −1 when idle.
     */
    private int barPosition;
    private int barLimit;
    /**
     * The inverse of barLimit, so barMin times barScale is the bar's fill fraction.
     */
    private int barScale;
    private boolean beFloatGreen;
    private int flyTime;
    private int rivalCarNum;
    private int saveSlot;
    private int gaugeTimer;
    private int gaugeLevel;
    private int gaugeTarget;
    private boolean isHitByRedTurtle;
    private int lastTick;
    private boolean pausedDrawing;
    private static int viewWidth;
    private boolean fovChanging;
    /**
     * Steering lock depth. Tutorial step 13 waits while it is positive and the nitro is not full.
     */
    private int countdown2;
    /**
     * Laps to run, from canvas.getLapCount, forced to 1 on open tracks. Each car's lap count is
     * compared against it.
     */
    private byte difficulty;
    /**
     * Two groups at the rear wheel offsets holding the side effect nodes; updatePlayerCar turns
     * them with the car's lean.
     */
    private Group[] carGroups = new Group[2];
    private Animation animator;
    private Animation effectState;
    private Animation ghostAnim;
    /**
     * Five copies of node 1030 with their animations, which spawnEffect hands to effect vehicles.
     */
    private Node[] cloneNodes;
    private Animation[] cloneAnims;
    /**
     * Nearest flag-8 vehicles ahead of and behind the player, from the last updateVehicles.
     */
    private Vehicle nearFrontCar;
    private Vehicle nearRearCar;
    private boolean boostEnabled;
    private byte stateFlag;
    /**
     * Set by finishRace to signal a tutorial action; the next step that shows a message clears it.
     */
    private boolean bumpFlag;
    private int boostTime;
    /**
     * Set by a braking command, so updateVehicle also moves the player in state 54.
     */
    private boolean brake;
    /**
     * World holding the scripted sequence model that actionSequence animates. It is kept outside
     * the rendered world.
     */
    private Node frameNode;
    /**
     * Set when a result state stops the music, so the music restarts once a race state returns.
     */
    private boolean resetPending;
    /**
     * ms the ordinary message in messageText stays on screen.
     */
    private int secondaryDelay;
    private int recoverTimer;
    private boolean finished;
    private int uiTick;
    private boolean paused;
    /**
     * Player's looping animation (command 8); its frame also drives nodes 14 and 15 of the
     * player's model.
     */
    private Animation effectOverlay;
    /**
     * Steps through 1, 3 and 5 with contacts against different vehicles; leadCar is the last
     * vehicle touched.
     */
    private int rankPhase;
    private Vehicle leadCar;
    /**
     * Camera look action. boostActive is set while it runs, activeTimer is its phase 0 to 4,
     * activeDelay the ms left in the phase, and activeDuration the phase-2 hold. isLooping slows
     * the race to quarter time.
     */
    private boolean boostActive;
    private int activeTimer;
    private int activeDelay;
    private boolean isLooping;
    private int flashTime;
    /**
     * Keeps the camera on the sequence nodes after certain sequences end.
     */
    private boolean frozen;
    /**
     * Speed carried by the camera anchor during a decaying sequence; −1 before it starts.
     */
    private int decayTimer;
    private int delayB;
    private int durationB;
    /**
     * A lap-flagged vehicle is near the spawn point behind.
     */
    private boolean obstacleBehind;
    private int delayC;
    private int durationC;
    private int fadeB;
    /**
     * Distance left before the next police spawn, reduced by the player's travel.
     */
    private int cooldownRemain;
    private int cooldownMax;
    private int blockedCount;
    private int decoyCount;
    private int fadeTimer;
    /**
     * Vehicle whose position places the camera: the player's car.
     */
    private Vehicle currentFace;
    private int pendingSpin;
    private int targetCount;
    /**
     * Kick shake. kickTimer counts down from 0x8000 in fixed-point seconds, about 512 ms, and
     * kickStrength is its peak eye offset.
     */
    private int kickTimer;
    private int kickStrength;
    private static int sharedTimer;
    private static int sharedFlags;
    private static int sharedIndex;
    private static int sharedCount;
    private Vehicle leaderCar;
    private Vehicle followerCar;
    private int frameCounter;
    private int spawnCount;
    private int distanceTarget;
    private int spawnTimer;
    private int lapTarget;
    private int raceTime;
    private int bestTime;
    private int lapIndex;
    /**
     * Footprint quads reused for every contact test between two vehicles.
     */
    private Controller cameraPath = new Controller();
    private Controller rightPosition = new Controller();
    /**
     * Racers sorted so the last entry leads; each gets rank = length − index − 1.
     */
    private Vehicle[] carsByDistance;
    private boolean modeLocked;
    private boolean rivalAlerted;
    private int rivalScore;
    private int[] checkpoints;
    /**
     * Steering yaw of the player's model, kept within ±yawLimit around the curve's centre yaw.
     */
    private int elapsed;
    /**
     * steerGain scales the spin when steering into the curve; steerAccel sets the steering
     * build-up.
     */
    private int steerGain;
    private int steerAccel;
    /**
     * Signed time the current steering key has been held, restarted when the key changes.
     */
    private int yawInput;
    private boolean animating;
    private boolean soundOn;
    private static int sizeDiff2 = 0;
    private boolean isSkidding;
    /**
     * Latch so that leaving the track crashes at most one engaged vehicle until clearDirty.
     */
    private boolean crashed;
    /**
     * Indexed by |steerDir| 0 to 3: the curve's spin rate and centre yaw, both negated for a
     * positive steerDir.
     */
    private static final int[] TURN_RATES = {0, -32768, -57671, -69468};
    private static final int[] STEER_ANGLES = {0, -16357, -32820, -65640};
    /**
     * ms before another contact or near miss may shake the screen.
     */
    private int collisionCooldown;
    /**
     * Last steer direction, and how many updates in it the car spent turning hard or not.
     */
    private int lastStateCode;
    private int groundedCount;
    private boolean boosting;
    /** Prebuilt car node sets; each flag array beside its pool marks the sets in use. */
    private Node[][] activeNodeSets;
    private boolean[] activeNodeUsed;
    private Node[][] idleNodeSets;
    private boolean[] idlePoolUsed;
    private Node[][] overlayNodes;
    private boolean[] rightRowFree;
    private Vehicle rearCar;
    private int spinOffset;
    /**
     * Rival kind last spawned by spawnRacer, avoided on the next pick when there is a choice.
     */
    private int lastSpawnIndex = -1;
    /**
     * ms before the player's chase flag is set again after an outcome; −1 when idle.
     */
    private int countdownMs = -1;
    /**
     * Mode 7 time left in ms; at 0 the race ends in state 58.
     */
    private int pitRemaining;
    /**
     * Segment whose appearing places the start marker.
     */
    private int startLane;
    private Hud hud;
    private int sparkX;
    private int sparkY;
    private Node helpNode;
    private Node trackNode2;
    /**
     * spawnEffect does nothing while this is positive, and it sets it to 200 after each effect.
     */
    private int pendingValue;
    private int auxValue;
    /**
     * Stock for key 2, taken from the race's spawn count when a pursuit starts.
     */
    private int leftAmmo;
    private int[] colorBuffer = new int[4];
    /**
     * emptyText holds the priority message (text 178) and messageText the ordinary one (text 110).
     */
    private final TextBuffer emptyText = new TextBuffer(32);
    private final TextBuffer messageText = new TextBuffer(32);
    private static int sharedCounter;
    private int bonusCount2;
    private Group sceneRoot;
    private Transform tmpTransform;
    private Node backdropNode;
    private int[] laneOffsets;
    private int raceScore;
    private int[] slotOrder;
    private int[] splitTimes;
    private int spawnIndex;
    private int eventTimer;
    private Node markerNode;
    private Group overlayGroup;
    private Group[] arrowGroups = new Group[2];
    private Node[] arrowNodes = new Node[2];
    private Node goalNode;
    private Vehicle rivalCar;
    private int holdTimer;
    private int holdLimit;
    private int velocity;
    private int sliceIndex;
    private int currentSector;
    private boolean forcedMode;
    /**
     * Returned by text 116 for states other than 64, 71, 72 and 73.
     */
    private static final TextBuffer DEBUG_TEXT = new TextBuffer("XXX");

    static {
        new TextBuffer(" ");
        new TextBuffer("/");
    }

    public final int getMode() {
        return mode;
    }

    public final byte getFlags() {
        return flags;
    }

    public final int getSizeC() {
        return sizeC;
    }

    /**
     * True when the given key is held and the opposite one is not.
     */
    public final boolean isKeyPressed(final int keyNum) {
        // Key 1 pairs with key 2 and any other key with key 1, so holding both steering keys reads
        // as neither: with inputFlags 3, keys 1 and 2 both give false.
        int i = 1;
        if (keyNum == 1) {
            i = 2;
        }
        if ((inputFlags & keyNum) != 0 && (inputFlags & i) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds to the meter and lets setHeading clamp it to ±6553600 and restart the 3000 ms alarm;
     * 6000000 plus 1179648 stays at 6553600.
     */
    private void accelerate(final int speed) {
        distanceTravelled += speed;
        setHeading(distanceTravelled);
    }

    public final int getDistanceTravelled() {
        return distanceTravelled;
    }

    /**
     * Starts a type-4 look action (no delay, no hold) at the vehicle, marks the player with flag
     * 0x200000 and the vehicle with flag 32, and makes it the pursued car.
     */
    private void startPursuit(final Vehicle vehicle) {
        startAction(vehicle, 4);
        playerCar.resetMotion();
        playerCar.addFlag(0x200000);
        vehicle.addFlag(32);
        this.pursuedCar = vehicle;
        // the roadblocks the player can drop in front of the car pursued (key 1)
        this.leftAmmo = this.canvas.getRaceSpawnCount(this.activeTrack);
        // The chase meter starts from 0 and its gauge blink restarts.
        setHeading(0);
        gaugeFlash = 0;
    }

    public final void addObject(final Vehicle newObject) {
        // Takes the first empty slot of four. A fifth vehicle is ignored and nothing below runs
        // for it.
        boolean added = false;
        if (activeCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (activeObjects[i] == null) {
                    activeObjects[i] = newObject;
                    activeCount++;
                    added = true;
                    break;
                }
            }
        }
        if (!added) {
            return;
        }
        // The first engagement turns the camera on the vehicle: action 3 (500 ms delay) when its
        // getVelocity magnitude is below 65536, else action 0, and text 290 shows.
        if (activeCount == 1) {
            if (Math.abs(newObject.getVelocity()) < 65536) {
                startAction(newObject, 3);
            } else {
                startAction(newObject, 0);
            }
            showText(290, true, false);
        }
        // A negative meter restarts from 0 on any new engagement; a positive one restarts only on
        // the first.
        if (distanceTravelled < 0 || activeCount == 1) {
            setHeading(0);
            gaugeFlash = 0;
        }
    }

    public final void removeObject(final Vehicle toRemove) {
        // Frees the vehicle's slot. A vehicle not in the list leaves the count unchanged.
        for (int i = 0; i < 4; i++) {
            if (activeObjects[i] == toRemove) {
                activeObjects[i] = null;
                activeCount--;
                return;
            }
        }
    }

    /**
     * Drops every engaged vehicle, clears their targets, resets the combo and the shift flags, and
     * shows text 291; updateVehicles calls it when the meter reaches −6553600.
     */
    private void clearObjects() {
        int i = 0;
        while (i < 4) {
            if (activeObjects[i] != null) {
                activeObjects[i].clearTarget();
                activeObjects[i] = null;
            }
            i++;
        }
        activeCount = 0;
        comboCount = 0;
        comboTimer = 0;
        flagBits = baseFlags;
        showText(291, true, false);
    }

    public final int getActiveCount() {
        return activeCount;
    }

    /**
     * Reads the race settings from the canvas, makes the vehicle pool and the spline, and sets the
     * static viewport values. Models load later, in state 52.
     */
    public GameScene2(final GameCanvas canvas, final GameScene stringTable, final EventQueue scene, final SceneLoader overlay) {
        super(canvas, stringTable, scene, overlay);
        new TextBuffer(32);
        barPosition = -1;
        barLimit = 6553600;
        mode = canvas.getSelectedRaceType();
        activeTrack = canvas.getSelectedRace();
        difficulty = canvas.getLapCount();
        phase = canvas.getPhase();
        flags = canvas.getOpponentLevel(canvas.getOpponentIndex());
        boostTime = canvas.getRaceCopLevel();
        scaleFactor = 65536;
        // barScale is 1/100 in fixed point (655), so barMin times barScale is the fill fraction:
        // 3276800 gives about 0.5.
        barScale = FixedMath.div(65536, 6553600);
        track = new SplinePath();
        // The pool is built once, with 30 vehicles indexed 0 to 29; cars2 starts as a copy that
        // sortByPosition reorders.
        if (cars == null) {
            final Vehicle[] vehicles = new Vehicle[30];
            for (int i = 0; i < 30; i++) {
                vehicles[i] = new Vehicle(this);
                vehicles[i].setIndex(i);
            }
            cars = vehicles;
            cars2 = new Vehicle[30];
            System.arraycopy(vehicles, 0, cars2, 0, 30);
        }
        setHeading(0);
        boardWidth = screenWidth;
        screenHeight2 = screenHeight;
        // Aspect ratio for setPerspective; baseHeight is the screen's centre x.
        cameraDistance = FixedMath.div(boardWidth, screenHeight2);
        baseHeight = boardWidth >> 1;
        resetViewport();
    }

    /**
     * Enters state 52, whose ticks run the loading steps.
     */
    public final void start() {
        scene.setMode(52);
    }

    private final int getRaceMusic() {
        if (raceMusic != -1) {
            return raceMusic;
        }
        // The choice is cached in raceMusic, so the same music plays on every restart;
        // randomRange(0, 2) maps to 0, 3 or 2.
        switch (canvas.randomRange(0, 2)) {
            case 0:
                raceMusic = 0;
                break;
            case 1:
                raceMusic = 3;
                break;
            case 2:
                raceMusic = 2;
                break;
            default:
                raceMusic = 0;
                break;
        }
        return raceMusic;
    }

    /**
     * Lets the collector run and waits 100 ms between heavy load steps; an interrupt just ends the
     * wait.
     */
    private static void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (final InterruptedException ignored) {
        }
    }

    /**
     * Refreshes freeze state and all derived data of every live, unlocked vehicle in pool order;
     * used in end states 58 to 60.
     */
    private final void updateObjects() {
        for (int i = 0; i < cars.length; i++) {
            final Vehicle carObject = cars[i];
            if (carObject.isAlive() && !carObject.isLocked()) {
                carObject.updateFreeze();
                carObject.updateAll();
            }
        }
    }

    /**
     * Loads at most one pending asset every 64 ticks; true once progress reaches 50.
     */
    private boolean updateLoadProgress(final int elapsedTicks) {
        final NodeFactory assets = canvas.getAssetLoader();
        if (countA <= 0) {
            int loadedThisFrame = 0;
            // Stops after one image has loaded, so each attempt costs at most one load. Images
            // whose mask misses timeStamp are passed over without loading.
            while (loadedThisFrame <= 0 && countB < canvas.spriteImageCount) {
                final int index = countB << 1;
                final int assetId = (int) GameCanvas.spriteImages[index];
                final long mask = GameCanvas.spriteImages[index + 1];
                boolean shouldSkip = false;
                if ((mask & timeStamp) != 0L) {
                    if (SpriteRenderer.loadImage(assets, assetId)) {
                        loadedThisFrame++;
                    } else {
                        // tried again on the next load step, after the wait
                        shouldSkip = true;
                        break;
                    }
                }
                if (!shouldSkip) {
                    countB++;
                }
                // Progress runs from 40 to 50 across the sprite list: progress = 40 + 10 × countB
                // / spriteImageCount, so 12 of 24 images gives 45.
                progress = 40 + 10 * countB / canvas.spriteImageCount;
            }
            // Next attempt after 64 ticks of elapsed time.
            countA = 64;
        } else {
            countA -= elapsedTicks;
        }
        // True once every image has been passed, since the integer 10 × countB / count reaches 10
        // only when countB equals count.
        if (progress == 50) {
            return true;
        }
        return false;
    }

    /**
     * Puts the player's car and its effects back into a standing, hidden state. updateVehicles
     * calls it when the player crosses the line with isCrashed set.
     */
    private void resetScene2() {
        hasStarted = false;
        barPosition = -1;
        GameCanvas.fillInts(shakeOffsets, 0);
        hitCounter = 0;
        sizeC = 0;
        sizeD = 0;
        cameraAngle = cameraYaw;
        blendTime = 0;
        inputFlags = 0;
        // updatePlayerCar(0) re-poses the model where it is without easing, after cameraAngle took
        // cameraYaw.
        updatePlayerCar(0);
        playerCar.resetMotion();
        GameCanvas.indexOfByte(0, playerCar.getStateBytes());
        activeNode.setRenderingEnable(false);
        shadowNode.setRenderingEnable(false);
        if (carGroup != null) {
            carGroup.setRenderingEnable(false);
        }
        laneLeftBodies[1].rewind();
        laneLeftBodies[0].rewind();
        carNodes[1].setRenderingEnable(false);
        carNodes[0].setRenderingEnable(false);
        laneRightBodies[1].rewind();
        laneRightBodies[0].rewind();
        carNodes2[1].setRenderingEnable(false);
        carNodes2[0].setRenderingEnable(false);
        carNode.setRenderingEnable(false);
        frontRightWheel.setRenderingEnable(false);
        activeNode2.setRenderingEnable(false);
        carNode2.setRenderingEnable(false);
    }

    /**
     * Reads the track model stream: textures, then segments with their placement and node lists,
     * then edge markers. It builds rootGroup, the spline in track, hitRegions and the edge arrays,
     * and sets the start, finish and mode data. world must exist first.
     */
    private void loadModel(final short modelId) throws IOException {
        final NodeFactory assets = canvas.getAssetLoader();
        track.clear();
        final InputStream modelStream = assets.openStream(modelId);
        final DataInputStream in = new DataInputStream(modelStream);
        final byte imageCount = in.readByte();
        Image2D texture = null;
        // Each texture entry's id is read and skipped. Every entry loads the texture chosen by the
        // race's track id, and the one loaded last is used.
        for (byte n = 0; n < imageCount; n++) {
            in.readShort();
            texture = assets.loadTexture(EasingTables.stepSizes[canvas.getRaceTrackId(canvas.getSelectedRace())]);
        }
        pauseBriefly();
        final int[] point = scratchA;
        final int[][] corners = projectionMatrix;
        // The segment count is a signed byte, so every later segment index also fits a byte.
        segmentCount = in.readByte();
        rootGroup = new Group();
        laneGroups = new Group[segmentCount];
        world.addChild(rootGroup);
        pauseBriefly();
        // Lighting value 1 makes the race run backward: headings are negated and the smoothing
        // runs reversed. Traffic value 1 mirrors the track in X.
        final boolean reversed = canvas.getRaceLighting(canvas.getSelectedRace()) == 1;
        final int mirrored = canvas.getRaceTraffic(canvas.getSelectedRace()) == 1 ? 1 : 0;
        hitRegions = new HitRegion[segmentCount];
        final Transform transform = workTransform;
        for (int segment = 0; segment < segmentCount; segment++) {
            // Per segment: position X and Z, yaw in whole degrees, flags (bit 1 flips the
            // segment), a glyph-mapped id for its route data, then the node list.
            final int posX = in.readInt();
            final int posZ = in.readInt();
            final short angle = in.readShort();
            final byte segmentFlags = in.readByte();
            final int flipped = (segmentFlags & 1) != 0 ? 1 : 0;
            final short segmentId = GlyphTable.lookupTable[in.readShort()];
            // Segment transform: translate, an optional X flip, then a rotation by −angle degrees
            // about Y; angle << 16 turns degrees into fixed point.
            transform.setIdentity();
            GameCanvas.postTranslate(transform, posX, 0, posZ);
            if (flipped != 0) {
                GameCanvas.postScale(transform, -65536, 65536, 65536);
            }
            GameCanvas.postRotate(transform, -(angle << 16), 0, 65536, 0);
            final Group group = new Group();
            group.setTransform(transform);
            // Segments start hidden; updateLaneVisibility shows the ones near the camera.
            group.setRenderingEnable(false);
            byte nodeCount = in.readByte();
            while (nodeCount-- > 0) {
                final Node node = assets.createNode(GlyphTable.lookupTable[in.readShort()]);
                node.setScale(0.1F, 0.1F, 0.1F);
                // Render flag 2 for every node, 6 when the segment is flipped, plus 0x10 when the
                // race is mirrored.
                int appearanceFlags = 2;
                if (flipped != 0) {
                    appearanceFlags = 6;
                }
                if (mirrored != 0) {
                    appearanceFlags |= 0x10;
                }
                GameCanvas.applyRenderFlags(node, appearanceFlags);
                GameCanvas.setTexture(node, texture);
                group.addChild(node);
            }
            rootGroup.addChild(group);
            laneGroups[segment] = group;

            // lane points of this segment, moved into world space
            final int[][] lanes = canvas.getRoutePoints(segmentId);
            for (int lane = 0; lane < lanes.length; lane++) {
                System.arraycopy(lanes[lane], 0, point, 0, 3);
                point[3] = 65536;
                GameCanvas.transformPoint(transform, point);
                // A lane point's heading is negated once for each of flip, mirror and reverse, so
                // any two of them cancel: a flipped segment in a mirrored race keeps the stored
                // sign.
                int heading = lanes[lane][3];
                if (flipped != 0) {
                    heading = -heading;
                }
                if (mirrored != 0) {
                    point[0] = -point[0];
                    heading = -heading;
                }
                if (reversed) {
                    heading = -heading;
                }
                // Points are appended in file order, tagged with the segment's flags and index for
                // later segment lookups.
                track.addPoint(point[0], point[1], point[2], heading, segmentFlags, segment);
            }

            // the four corners of the segment bounds, moved into world space
            final int[] bounds = canvas.getRouteHeader(segmentId);
            // Bounds come as {x0, z0, x1, z1}; the four corners are written as homogeneous points
            // with w = 65536.
            corners[0][0] = bounds[0];
            corners[0][1] = 0;
            corners[0][2] = bounds[1];
            corners[0][3] = 65536;
            corners[1][0] = bounds[0];
            corners[1][1] = 0;
            corners[1][2] = bounds[3];
            corners[1][3] = 65536;
            corners[2][0] = bounds[2];
            corners[2][1] = 0;
            corners[2][2] = bounds[1];
            corners[2][3] = 65536;
            corners[3][0] = bounds[2];
            corners[3][1] = 0;
            corners[3][2] = bounds[3];
            corners[3][3] = 65536;
            GameCanvas.transformPoint(transform, corners[0]);
            GameCanvas.transformPoint(transform, corners[1]);
            GameCanvas.transformPoint(transform, corners[2]);
            GameCanvas.transformPoint(transform, corners[3]);
            if (mirrored != 0) {
                corners[0][0] = -corners[0][0];
                corners[1][0] = -corners[1][0];
                corners[2][0] = -corners[2][0];
                corners[3][0] = -corners[3][0];
            }

            // Rotation can swap and negate the coordinates, so the region takes the min and max
            // over all four corners.
            hitRegions[segment] = new HitRegion();
            final int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
            final int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
            final int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
            final int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
            final HitRegion region = hitRegions[segment];
            region.minX = minX;
            region.minY = minZ;
            region.maxX = maxX;
            region.maxY = maxZ;
        }
        pauseBriefly();
        // Smoothing closes the loop unless flag 2 marks an open track, and runs backward on
        // reversed races.
        track.smooth((flags & 2) == 0, reversed);

        // Edge markers: X, Z, angle in degrees and a glyph-mapped type.
        final short edgeCount = in.readShort();
        final int[] edgePoint = scratchA;
        final int[] xs = new int[edgeCount];
        final int[] ys = new int[edgeCount];
        final byte[] types = new byte[edgeCount];
        final short[] angles = new short[edgeCount];
        final short[] indexes = new short[edgeCount];
        final boolean[] marks = new boolean[edgeCount];
        for (int edge = 0; edge < edgeCount; edge++) {
            int posX = in.readInt();
            final int posZ = in.readInt();
            angles[edge] = in.readShort();
            types[edge] = (byte) GlyphTable.lookupTable[in.readShort()];
            // Mirroring swaps the paired types 11/12 and 13/14. Reversing turns types 11 and 12
            // around by 180 degrees and swaps 13/14 again, so in a mirrored, reversed race 13 and
            // 14 end up unchanged.
            if (mirrored != 0) {
                posX = -posX;
                if (types[edge] == 11) {
                    types[edge] = 12;
                } else if (types[edge] == 12) {
                    types[edge] = 11;
                }
                if (types[edge] == 13) {
                    types[edge] = 14;
                } else if (types[edge] == 14) {
                    types[edge] = 13;
                }
            }
            if (reversed) {
                if (types[edge] == 11 || types[edge] == 12) {
                    angles[edge] = (short) ((angles[edge] + 180) % 360);
                }
                if (types[edge] == 13) {
                    types[edge] = 14;
                } else if (types[edge] == 14) {
                    types[edge] = 13;
                }
            }
            final byte regionIndex;
            if ((regionIndex = findRegionAt(posX, posZ, -1)) != -1) {
                indexes[edge] = (short) regionIndex;
                // findParamByPoint turns the world point into a lateral offset (edgePoint[0]) and
                // a track position (edgePoint[1]) along the found segment.
                track.findParamByPoint(edgePoint, posX, posZ, regionIndex, reversed);
                // Types 11 and 12 get their lateral offset negated again after mirroring.
                if (mirrored != 0 && (types[edge] == 11 || types[edge] == 12)) {
                    edgePoint[0] = -edgePoint[0];
                }
                xs[edge] = edgePoint[0];
                ys[edge] = edgePoint[1];
                marks[edge] = false;
            }
        }
        in.close();
        edgeXs = xs;
        edgeYs = ys;
        edgeAngles = angles;
        edgeIndexes = indexes;
        edgeTypes = types;
        edgeFlags = marks;

        // Closed tracks run from 0 to the full length. Open tracks (flag 2) take the start and
        // finish from the first markers of types 18 and 19 and race a single lap.
        int startSlot = 0;
        int finishSlot = track.getTotalLength();
        if ((flags & 2) != 0) {
            final int startEdge = GameCanvas.indexOfByte(18, edgeTypes);
            startSlot = edgeYs[startEdge];
            final int finishEdge = GameCanvas.indexOfByte(19, edgeTypes);
            finishSlot = edgeYs[finishEdge];
            difficulty = 1;
        }
        firstSlot = startSlot;
        endSlot = finishSlot;

        // Mode 4 collects the indices of every type-21 marker in order; mode 3 collects those of
        // type 35 and the time budget for each.
        if (mode == 4) {
            final int count = GameCanvas.countByte(21, edgeTypes);
            if (count > 0) {
                blockerIndices = new int[count];
                int index = -1;
                for (int k = 0; k < count; k++) {
                    // Each search starts one past the previous hit, so the indices come out
                    // increasing.
                    index = GameCanvas.indexOfByteFrom(21, edgeTypes, index + 1);
                    blockerIndices[k] = index;
                }
                blockerDelays = new int[count];
                blockerHistory = new int[count];
            }
        } else if (mode == 3) {
            final int count = GameCanvas.countByte(35, edgeTypes);
            if (count > 0) {
                bossIndices = new int[count];
                int index = -1;
                for (int k = 0; k < count; k++) {
                    final int found = GameCanvas.indexOfByteFrom(35, edgeTypes, index + 1);
                    System.out.println(new StringBuffer().append("bossCamera>>>").append(found).toString());
                    index = found;
                    bossIndices[k] = index;
                }
                bossNodeTypes = canvas.getRaceWaypoints();
                bossNodeIndexes = new int[bossNodeTypes.length];
                for (int k = 0; k < bossNodeTypes.length; k++) {
                    bossNodeIndexes[k] = bossNodeTypes[k];
                }
                // The countdown starts with the first marker's budget.
                boostTimer = bossNodeIndexes[0];
                bossFlags = new boolean[count];
            }
        }

        GameCanvas.applyRenderFlags(rootGroup, 8);
        bonusCount = 0;
        // bonusCount first counts the markers of types 4 and 5. This count enters the police pool
        // size below, before the canvas bonus counts are added.
        for (int k = 0; k < edgeTypes.length; k++) {
            if (edgeTypes[k] == 4 || edgeTypes[k] == 5) {
                bonusCount++;
            }
        }
        // police models: the road's police (blockades can take the race's whole police budget, and patrols still come
        // up to the police count after them), the track's posts, and in a challenge race the player's spike strips and roadblocks
        maxSpare = 2 * canvas.getRaceCopCount() + canvas.getRaceCopLevel() + bonusCount;
        bonusCount += canvas.countBonusA();
        bonusCount += canvas.countBonusB();
        bonusCount += canvas.countBonusC();
        bonusCount += canvas.countBonusD();
        // A challenge race also needs models for the player's spawn count and for the full bonus
        // stock.
        if (canvas.isChallengeMode()) {
            maxSpare += canvas.getRaceSpawnCount(activeTrack) + bonusCount;
        }

        // face the camera along the first stretch of the track
        final int[] start = {0, 0, 0};
        final int[] next = {0, 0, 0};
        track.getPoint(0, start);
        track.getPoint(1, next);
        final int dx = next[0] - start[0];
        final int dz = next[2] - start[2];
        int yaw = 0;
        // Picks the axis the first stretch mostly runs along: dx = −5 with dz = 2 gives −90
        // degrees, and dz < 0 with |dz| ≥ |dx| gives 180.
        if (Math.abs(dx) > Math.abs(dz)) {
            if (dx < 0) {
                yaw = -90;
            } else {
                yaw = 90;
            }
        } else if (dz < 0) {
            yaw = 180;
        }
        // Used as the transform of the countdown background group in loading step 9.
        cameraTransform2 = new Transform();
        cameraTransform2.postRotate(yaw, 0.0F, 1.0F, 0.0F);
    }

	/**
	 * Loads the car textures (the player's class texture in slot 0, then up to three distinct
	 * rival textures) and the shared part nodes. For each car index whose texture was loaded, it
	 * also builds the three part nodes.
	 */
	private final void initScene(){
		GameCanvas canvas = this.canvas;
		NodeFactory sockets = canvas.getAssetLoader();

		int[] ids = new int[4];
		this.carTextureIds = ids;
		Image2D[] images = new Image2D[4];
		this.frameImages = images;

		int currentCar = canvas.getCurrentCar();
		short defFileId = canvas.getCarClassIdFor(currentCar, canvas.isChallengeMode());
		Image2D defaultImage = sockets.loadTexture(defFileId);
		Image2D carImage = sockets.loadTexture(100);
		
		ids[0] = defFileId;
		images[0] = defaultImage;
        this.carTexture = carImage;

		// slot 0 holds the default image; the remaining slots are filled with distinct car images
		int[] carSettings = canvas.getRivalCars();
		for(int n = 0; n < carSettings.length; n++) {
            short carId = canvas.getCarClassId(carSettings[n]);
			int idx;
			// idx ends at the first slot already holding this car id, or at 4 when none does.
			for(idx = 0; idx < this.carTextureIds.length && carTextureIds[idx] != carId; ++idx) {}

            // Only an id not yet loaded takes the first empty slot after 0. With more than three
            // distinct rival ids, the extra ones get no texture.
            if (idx == this.frameImages.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < this.frameImages.length && this.frameImages[slot] != null);
                if(slot < this.frameImages.length && this.frameImages[slot] == null) {
                    this.frameImages[slot] = sockets.loadTexture(carId);
                    carTextureIds[slot] = carId;
                }
            }
        }

		this.barrelNode = sockets.createNode(1037);
		GameCanvas.setTexture(this.barrelNode, carImage);

		// carType picks the headlight part. Loading sets carType to 1 before calling this, which
		// gives node 1032.
		switch(this.carType){
			case 2:
				this.headlightNode = sockets.createNode(1033);
				break;
			case 3:
				this.headlightNode = sockets.createNode(1034);
				break;
			case 4:
				this.headlightNode = sockets.createNode(1035);
				break;
			default:
				this.headlightNode = sockets.createNode(1032);
				break;
		}
		GameCanvas.setTexture(this.headlightNode, carImage);

		this.barNode = sockets.createNode(1027);
		GameCanvas.setTexture(this.barNode, carImage);

		bodyNode = sockets.createNode(1028);
		GameCanvas.setTexture(this.bodyNode, carImage);

		bottomNode = sockets.createNode(1026);
		GameCanvas.setTexture(this.bottomNode, carImage);

		backNode = sockets.createNode(1024);
		GameCanvas.setTexture(this.backNode, carImage);

		bumperNode = sockets.createNode(1029);
		GameCanvas.setTexture(this.bumperNode, carImage);

		{
			int carCount = canvas.getCarCount();
			this.laneNodes = new Node[carCount][3];

			// Car id 100 uses the shared texture and any other id the matching loaded slot. A car
			// without a texture is skipped and its laneNodes row stays null.
			for(int index = 0; index < carCount; index++){

				short carFileId = canvas.getCarClassIdFor(index, canvas.isChallengeMode() && index == currentCar);
				Image2D carImg = null;
				if(carFileId != 100){
					for(int idx = 0; idx < this.carTextureIds.length; ++idx) {
						if(this.carTextureIds[idx] == carFileId) {
							carImg = this.frameImages[idx];
							break;
						}
					}
				}else{
					carImg = carImage;
				}

				if (carImg == null) {
					continue;
				}

				sockets = this.canvas.getAssetLoader();
				Image2D texture = carImg;

				Node subNodeA = sockets.createNode(this.canvas.getCarModelId(index));
				GameCanvas.setTexture(subNodeA, texture);

				Node subNodeB = sockets.createNode(this.canvas.getCarWheelId(index));
				GameCanvas.setTexture(subNodeB, texture);

				Node subNodeC = sockets.createNode(this.canvas.getCarSoundId(index));
				GameCanvas.setTexture(subNodeC, texture);

				Node[] parts = this.laneNodes[index];
				parts[0] = subNodeA;
				parts[1] = subNodeB;
				parts[2] = subNodeC;
			}
		}
	}

	/**
	 * Stops the music and, in the race and end states listed, pushes state 68 once. finishing
	 * blocks repeats until tick sees a race state again with resetPending set.
	 */
	public final void pause() {
		if (finishing) {
			return;
		}
		canvas.stopCurrentMusic(true);

        switch (scene.currentState()) {
			case 54:
			case 55:
			case 57:
			case 58:
			case 59:
			case 60:
			case 65:
				finishing = true;
				scene.pushState(68);
				break;
			default:
				break;
		}
	}

	/**
	 * In state 64 the race music resumes.
	 */
	public final void resume() {
		switch (scene.currentState()) {
			case 64:
				canvas.setCurrentMusic(raceMusic);
				break;
			default:
				break;
		}
	}

	/**
	 * Releases this race's audio, asset slot and sound samples; clearing cheats 4 and 5 keeps them
	 * from carrying into the next race.
	 */
	public final void dispose() {

        GameCanvas canvas = this.canvas;

        canvas.getSoundPlayer().stopCurrent();
        canvas.getAssetLoader().selectSlot(5);
        GameCanvas.releaseAssets(-4L, 0);
		this.canvas.stopSample(this.getRaceMusic());
		this.canvas.stopSample(7);
		this.canvas.stopSample(8);
		this.canvas.stopSample(9);
		this.canvas.stopSample(10);
		this.canvas.stopSample(11);
		canvas.setUpdatePending(false);
		// the race-ending cheats end only the race they were typed in
		canvas.clearCheat(4);
		canvas.clearCheat(5);
	}

	/**
	 * Per-frame entry. It advances the scene queue, applies the finish cheats, restarts music
	 * after a result state, and runs the current state's work. It then updates the HUD flags and,
	 * outside result states, the UI timers.
	 */
	public final void tick(int delta){

		GameCanvas canvas = this.canvas;

		this.scene.update(delta);

        // When the dismiss flash ends with finished set, the scene queue is cleared.
        if (flashTimer > 0) {
			flashTimer -= delta;
			if (flashTimer <= 0 && finished) {
                scene.clear();
				finished = false;
			}
		}

        // While racing, cheat 4 forces state 58 and cheat 5 state 59, or 60 in mode 5.
        if (scene.currentState() == 57 || scene.currentState() == 65) {
            if (canvas.isCheatOn(4)) {
                scene.setMode(58);
            } else if (canvas.isCheatOn(5)) {
                scene.setMode(mode == 5 ? 60 : 59);
            }
		}

        // After a result state stopped the music, the first return to a race or end state restarts
        // it and allows pause again.
        if (resetPending) {
            switch (this.scene.currentState()) {
                case 54:
                case 57:
                case 58:
                case 59:
                case 60:
                case 65:
                    this.canvas.setCurrentMusic(getRaceMusic());
                    this.resetPending = false;
                    this.finishing = false;
                    break;
                default:
                    break;
            }
		}

        switch (scene.currentState()) {
            case 52:
                // Loading: each tick with the queue idle runs one step of lastMove, after a brief
                // pause, and raises progress toward 100.
                if (this.progress < 100) {
                    if (!this.scene.isBusy()) {
                        NodeFactory sockets = canvas.getAssetLoader();
                        AnimFactory scene = canvas.getScene();

                        pauseBriefly();
                        switch(lastMove){
                            case 0:
                                this.cubeState = stringTable.currentItem();
                                this.progress = 3;
                                lastMove++;
                                break;
                            case 1: {
                                this.camera = new Camera();

                                Camera c = this.camera;
                                // 70 degree field of view, with near 6553 (0.1) and far 4915200
                                // (75.0).
                                GameCanvas.setPerspective(c, 70 * 0x10000, cameraDistance, 6553, 4915200);

                                this.cameraTransform = new Transform();
                                this.aimTransform = new Transform();

                                this.world = new World();
                                this.world.addChild(this.camera);
                                this.world.setActiveCamera(this.camera);

                                // The background colour comes from the race's phase value, and
                                // both colour and depth are cleared every frame.
                                Background background;
                                (background = new Background()).setColor(this.phase);
                                background.setColorClearEnable(true);
                                background.setDepthClearEnable(true);
                                this.world.setBackground(background);

                                Node groupNode = sockets.loadNode(2);

                                // A separate World holds the scripted sequence model, whose nodes
                                // 10 and 11 give the camera path during sequences.
                                this.frameNode = new World();
                                ((World) this.frameNode).addChild(groupNode);

                                this.actionSequence = scene.createAnimation();
                                this.actionSequence.target = this.frameNode;
                                this.leftWheel = (Node)this.frameNode.find(10);
                                this.forwardAxis = (Node)this.frameNode.find(11);

                                this.progress = 10;

                                lastMove++;
                                break;
                            }
                            case 2:

                                try {

                                    // loadModel builds the track from the opponent model id; an
                                    // IOException is caught, so loading goes on to the next step.
                                    loadModel((short) canvas.getOpponentModelId());
                                }catch(IOException e){}

                                // Sprite images whose mask includes bit 4 load in step 4.
                                timeStamp = 4L;
                                this.canvas.gcAndYield();
                                this.progress = 35;
                                lastMove++;
                                break;
                            case 3:
                                sockets.selectSlot(4);
                                sockets.selectSlot(3);
                                pauseBriefly();
                                this.progress = 40;
                                lastMove++;
                                break;
                            case 4:
                                if(updateLoadProgress(delta) == false)
                                    break;
                                countA = Integer.MAX_VALUE;
                                lastMove++;
                                break;
                            // Step 5 has no break, so steps 5 and 6 run in the same tick.
                            case 5:
                                this.canvas.loadLayoutImages(4);
                                this.progress = 60;
                                lastMove++;
                            case 6:
                                carType = 1;
                                initScene();
                                this.progress = 75;
                                lastMove++;
                                break;
                            case 7: {
                                Node carNode = sockets.createNode(1036);
                                GameCanvas.setTexture(carNode, this.carTexture);
                                this.animator = scene.createAnimation();
                                carNode.setRenderingEnable(false);
                                this.carNode = carNode;

                                Node headNode = sockets.createNode(1031);
                                GameCanvas.setTexture(headNode, this.carTexture);
                                headNode.setRenderingEnable(false);
                                this.frontRightWheel = headNode;

                                carNode.setScale(0.1F, 0.1F, 0.1F);
                                headNode.setScale(0.1F, 0.1F, 0.1F);

                                Node effectNode = sockets.createNode(1038);
                                GameCanvas.setTexture(effectNode, this.carTexture);
                                effectState = scene.createAnimation();
                                effectState.target = effectNode;
                                effectNode.setRenderingEnable(false);
                                this.activeNode2 = effectNode;

                                Node node = sockets.createNode(1039);
                                GameCanvas.setTexture(node, this.carTexture);
                                ghostAnim = scene.createAnimation();
                                ghostAnim.target = node;
                                node.setRenderingEnable(false);
                                this.carNode2 = node;

                                effectNode.setScale(0.1F, 0.1F, 0.1F);
                                node.setScale(0.1F, 0.1F, 0.1F);

                                // Five copies of node 1030, each with its own animation, form the
                                // pool that spawnEffect draws from.
                                Object3D cloneSource = sockets.createNode(1030);
                                this.cloneNodes = new Node[5];
                                this.cloneAnims = new Animation[5];
                                for(int k = 0; k < 5; k++){
                                    Node clone = (Node)cloneSource.duplicate();
                                    GameCanvas.setTexture(clone, this.carTexture);
                                    Animation anim = scene.createAnimation();
                                    anim.target = clone;
                                    this.cloneAnims[k] = anim;
                                    this.cloneNodes[k] = clone;
                                }

                                this.carNode.setScale(0.1F, 0.1F, 0.1F);
                                this.frontRightWheel.setScale(0.1F, 0.1F, 0.1F);
                                // The effect copies are scaled to 0.01, a tenth of the other
                                // models.
                                for(int k = 0; k < this.cloneNodes.length; k++){
                                    this.cloneNodes[k].setScale(0.01F, 0.01F, 0.01F);
                                }

                                this.progress = 80;
                                lastMove++;
                                break;
                            }
                            case 8: {
                                // carCount holds the current car's index. The two effect groups
                                // sit at ±rear wheel X, at the wheel Z, and at minus the body
                                // height.
                                int carCount = canvas.getCurrentCar();
                                int offsetX = canvas.getRearWheelX(carCount);
                                int offsetXNeg = -canvas.getRearWheelX(carCount);
                                int offsetZ = canvas.getRearWheelZ(carCount);

                                for(int index = 0; index < 2; index++){
                                    int x = index == 0 ? offsetX : offsetXNeg;

                                    Node e = sockets.createNode(1040);
                                    GameCanvas.setTexture(e, this.carTexture);
                                    Node e2 = sockets.createNode(1041);
                                    GameCanvas.setTexture(e2, this.carTexture);

                                    this.carNodes[index] = e;
                                    e.setRenderingEnable(false);
                                    this.carNodes2[index] = e2;
                                    e2.setRenderingEnable(false);

                                    this.laneLeftBodies[index] = scene.createAnimation();
                                    this.laneLeftBodies[index].target = e;
                                    this.laneRightBodies[index] = scene.createAnimation();
                                    this.laneRightBodies[index].target = e2;

                                    GameCanvas.applyRenderFlags(e, 8);
                                    GameCanvas.applyRenderFlags(e2, 8);

                                    e.setScale(0.1F, 0.1F, 0.1F);
                                    e2.setScale(0.1F, 0.1F, 0.1F);

                                    int offsetY = -canvas.getCarBodyHeight(carCount);

                                    Group g = new Group();
                                    g.addChild(e);
                                    g.addChild(e2);

                                    GameCanvas.setTranslation(g, x, offsetY, offsetZ);
                                    this.carGroups[index] = g;
                                }
                                this.progress = 85;
                                lastMove++;
                                break;
                            }
                            case 9: {
                                // Sky model, textured from the opponent speed id with render flag
                                // 1; updateCamera moves it with the eye.
                                Node testCubes1 = sockets.createNode(canvas.getOpponentSkinId());
                                GameCanvas.setTexture(testCubes1, sockets.loadTexture(canvas.getOpponentSpeed()));

                                GameCanvas.setUniformScale(testCubes1, 45875);
                                testCubes1.setScale(0.2F, 0.2F, 0.2F);
                                GameCanvas.applyRenderFlags(testCubes1, 1);
                                this.world.addChild(testCubes1);
                                this.trackNode = testCubes1;

                                Group pivotNode = new Group();
                                Group groupA = new Group();

                                Node sky001 = sockets.createNode(1043);
                                GameCanvas.setTexture(sky001, this.carTexture);
                                groupA.addChild(sky001);

                                Node[] pivotChildren = new Node[3];
                                pivotChildren[0] = sockets.createNode(1046);
                                pivotChildren[1] = sockets.createNode(1044);
                                pivotChildren[2] = sockets.createNode(1045);
                                for (int k = 0; k < 3; k++) {
                                    Node pivotChild = pivotChildren[k];
                                    GameCanvas.setTexture(pivotChild, this.carTexture);
                                    groupA.addChild(pivotChild);
                                }

                                pivotNode.addChild(groupA);

                                backNode2 = groupA;
                                detailNodes = pivotChildren;

                                // The countdown models start hidden; updateFrame shows them while
                                // phaseIndex runs.
                                pivotNode.setRenderingEnable(false);
                                this.backgroundNode = pivotNode;

                                pivotNode.setScale(0.0035F, 0.0035F, 0.0035F);
                                pivotNode.setTransform(this.cameraTransform2);
                                this.world.addChild(pivotNode);
                                GameCanvas.applyRenderFlags(pivotNode, 8);
                                this.progress = 88;
                                lastMove++;
                                break;
                            }
                            case 10:
                                // The model pools need maxSpare from loadModel and laneNodes from
                                // initScene, so this step must come after both.
                                createModelPools();
                                this.bannerA = new ScrollCursor();
                                this.bannerB = new ScrollCursor();
                                this.bannerC = new ScrollCursor();
                                buildMeshes();
                                this.progress = 90;
                                lastMove++;
                                break;
                            case 11:
                                this.canvas.startSample(getRaceMusic());
                                this.canvas.startSample(7);
                                this.canvas.startSample(8);
                                this.canvas.startSample(9);
                                this.canvas.startSample(10);
                                this.canvas.startSample(11);
                                this.progress = 93;
                                lastMove++;
                                break;
                            case 12: {
                                // the player and the rivals on the grid, in pairs behind the start line, the player last
                                int[] rivals = this.mode == 7 || this.mode == 8 ? new int[0] : canvas.getRivalCars();
                                Vehicle[] racers = new Vehicle[rivals.length + 1];
                                for (int g = 0, r = 0; g < racers.length; g++) {
                                    // Grid slots come in pairs 131072 apart behind firstSlot,
                                    // starting 65536 back, even entries on the negative side and
                                    // odd on the positive. With 3 rivals the player is entry 3:
                                    // 196608 behind the line, at +45875.
                                    int pos = this.track.wrapPos(this.firstSlot - 65536 - (g >> 1) * 131072);
                                    int lateral = (g & 1) == 0 ? -45875 : 45875;
                                    if (g == rivals.length) {
                                        this.playerCar = acquireCarModel(1, canvas.getCurrentCar(), pos, lateral);
                                        racers[g] = this.playerCar;
                                    } else {
                                        racers[g] = acquireCarModel(3, rivals[r++], pos, lateral);
                                    }
                                }
                                this.carsByDistance = racers;
                                // The camera follows the player until a command hands control to a
                                // partner.
                                this.setControlTarget(null);
                                this.currentFace = this.playerCar;
                                // Steering tuning: build-up 131072, spin gain 65536 and return
                                // rate 131072.
                                this.steerAccel = 131072;
                                this.steerGain = 65536;
                                this.brakeValue = 131072;
                                this.progress = 99;
                                lastMove++;
                                break;
                            }
                            case 13:
                                this.progress = 100;
                                // At progress 100, advanceRaceState calls scene.cancel(56) and
                                // clears enabled.
                                advanceRaceState();
                                break;
                            default:
                                lastMove = 0;
                                this.progress = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(lastMove).append(")");
                    }
                }
                // The loading overlay advances every tick, also while the queue is busy.
                overlay.update(delta);
                break;
            case 53:
                // State 53 passes straight on to 54.
                this.scene.setMode(54);
                break;
			// State 54 runs scripted actions and the camera before the race. Once no action is
			// active it moves on and shows the race type's hint the first time.
			case 54:
				updateUnits(delta);
				if (isCommandActive) {
					updateActionSequence(delta);
				}
				 // brake is set only by the braking commands, so the player's car moves during
				 // those.
				 if(this.brake)
				 	 updateVehicle(delta, false);
                updateCamera(delta);
                updateLaneVisibility();
                // no intro sequence runs: the countdown or the race follows, with the race type's hint the first time
                if (!isCommandActive) {
                    advanceRaceState();
                    updateWarning();
                }
				 break;
			case 55:
				updateFrame(delta);
				break;
            case 57:
            case 65:
                // Outside the tutorial the race runs in updateFrame. In mode 8, updateFrame runs
                // once the first step has started.
                if (this.mode != 8) {
                    updateFrame(delta);
                    break;
                }

                if (stage != 0) {
					updateFrame(delta);
				}

                Vehicle player = this.playerCar;
                if (penaltyTimer >= 0) {
                    penaltyTimer -= delta;
                }
                // The tutorial starts at step 24 in a challenge race, else at step 1.
                if (this.mode == 8 && stage == 0) {
                    setStage(this.canvas.isChallengeMode() ? 24 : 1);
                }
                // Each step waits for one condition before setStage enters the next. Steps
                // checking bumpFlag need finishRace to have been called and penaltyTimer to have
                // gone below 0. At steps 5 and 11 that takes the 2000 ms finishRace sets.
                switch (stage) {
                    case 1:
                        if (player.getForward() >= 409600) {
                            setStage(3);
                        }
                        break;
                    case 2:
                        if (penaltyTimer <= 0) {
                            setStage(3);
                        }
                        break;
                    case 3:
                        if (player.isReady()) {
                            setStage(4);
                        }
                        break;
                    case 4:
                        if (penaltyTimer <= 0) {
                            setStage(5);
                        }
                        break;
                    case 5:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(6);
                        }
                        break;
                    case 6:
                        if (penaltyTimer <= 0) {
                            setStage(7);
                        }
                        break;
                    case 7:
                        if (cameraHeading == 0) {
                            setStage(8);
                        }
                        break;
                    case 8:
                        if (penaltyTimer <= 0) {
                            setStage(9);
                        }
                        break;
                    case 9:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(10);
                        }
                        break;
                    case 10:
                        if (penaltyTimer <= 0) {
                            setStage(11);
                        }
                        break;
                    case 11:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(12);
                        }
                        break;
                    case 12:
                        if (penaltyTimer <= 0) {
                            setStage(14);
                        }
                        break;
                    case 13:
                        // Step 13 is left once steering is unlocked or the nitro is full.
                        if (countdown2 > 0 && boostAmount != 6553600) {
                            break;
                        }
                        setStage(14);
                        break;
                    case 14:
                        if (currentTarget.getForward() < 589824) {
                            setStage(15);
                        }
                        break;
                    case 15:
                        if (remaining > 0) {
                            setStage(16);
                        }
                        break;
                    case 16:
                        if (penaltyTimer <= 0) {
                            setStage(17);
                        }
                        break;
                    case 17:
                        if (penaltyTimer < 0) {
                            setStage(18);
                        }
                        break;
                    case 18:
                        if (penaltyTimer <= 0) {
                            setStage(19);
                        }
                        break;
                    case 19:
                        if (penaltyTimer < 0) {
                            setStage(20);
                        }
                        break;
                    case 20:
                        if (penaltyTimer <= 0) {
                            setStage(21);
                        }
                        break;
                    case 21:
                        // The player must come within 327680 of the point that step 21 stored in
                        // laneCount2.
                        if (Math.abs(laneCount2 - this.playerCar.getTrackPos()) <= 327680) {
                            setStage(22);
                        }
                        break;
                    case 22:
                        if (penaltyTimer <= 0) {
                            setStage(23);
                        }
                        break;
                    case 23:
                        // Step 23 ends the first tutorial part through updateDriving while still
                        // racing; step 38 does the same and marks the tutorial done.
                        if (scene.currentState() != 57 && scene.currentState() != 65) {
                            break;
                        }
                        updateDriving();
                        break;
                    case 24:
                        if (penaltyTimer < 0) {
                            setStage(25);
                        }
                        break;
                    case 25:
                        if (penaltyTimer <= 0) {
                            setStage(26);
                        }
                        break;
                    case 26:
                        if (Math.abs(carState.getForward()) < 524288) {
                            setStage(28);
                        }
                        break;
                    case 28:
                        if (Math.abs(carState.getForward()) < 87381) {
                            setStage(30);
                        }
                        break;
                    case 30:
                        if (distanceTravelled > 1310720) {
                            setStage(31);
                        }
                        break;
                    case 31:
                        if (carState.getForward() >= 131072) {
                            setStage(32);
                        }
                        break;
                    case 32:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(33);
                        }
                        break;
                    case 33:
                        if (penaltyTimer <= 0) {
                            setStage(34);
                        }
                        break;
                    case 34:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(35);
                        }
                        break;
                    case 35:
                        if (penaltyTimer <= 0) {
                            setStage(36);
                        }
                        break;
                    case 36:
                        if (bumpFlag && penaltyTimer < 0) {
                            setStage(37);
                        }
                        break;
                    case 37:
                        if (penaltyTimer <= 0) {
                            setStage(38);
                        }
                        break;
                    case 38:
                        if (scene.currentState() != 57 && scene.currentState() != 65) {
                            break;
                        }
                        updateDriving();
                        this.canvas.markTutorialDone();
                        break;
                    default:
                        break;
                }
				break;
			case 58:
			case 59:
			case 60:
				// End states keep the world moving: units animate, flag-0x400000 vehicles advance
				// and the camera runs, but the player does not steer.
				updateUnits(delta);
				if (isCommandActive) {
					updateActionSequence(delta);
				}

                tickPendingTimers(delta);

                updateCamera(delta);
                updateObjects();

                // Only special races go on to animate the player and the nearest flag-8 vehicle.
                if (!this.canvas.isSpecialRace(activeTrack)) {
					break;
				}

				if (this.canvas.isChallengeMode()) {
					this.playerCar.getAnimator().update(delta);
				}

                Vehicle active = (nearFrontCar != null) ? nearFrontCar : nearRearCar;
				if (active != null) {
					active.update(delta);
				}

                break;
                // State 66 stops the music and posts event 6 to leave the race.
                case 66:
                    canvas.stopMusic();
                    scene.post(0, 6);
                    break;
                default:
                    break;
        }

		updateHudFlags(delta);

		// Result states return here, so the timers below freeze while results show.
		if(isResultState() == false){
			if(hasStarted){
				hasStarted = false;
			}
		}else{
			if(hasStarted == false){
				hasStarted = true;
			}
			return;
		}
		this.lastPhase += delta;
        this.animTime += delta;
        if (recoverTimer >= 0) {
            recoverTimer -= delta;
        }
		if(this.secondaryDelay > 0) {
            secondaryDelay -= delta;
            if (secondaryDelay < 0) {
                secondaryDelay = 0;
            }
        }
        if(bonusTicks > 0) {
            bonusTicks -= delta;
            if(bonusTicks < 0){
				bonusTicks = 0;
			}
        }
        if(cooldown > 0) {
			cooldown -= delta;
		}
        // gaugeFlash rises by dt and drops by 600 once past 300, which gives roughly a 600 ms
        // cycle around zero.
        if(gaugeFlash > 300){
            gaugeFlash -= 600;
		}else{
			gaugeFlash += delta;
		}
        if(alarmTime > 0){
            alarmTime -= delta;
		}
	}

	/**
	 * Stores the meter clamped to ±6553600 and restarts the 3000 ms alarm that shows the gauge.
	 */
	private void setHeading(int value) {
		distanceTravelled = Math.min(value, 6553600);
		distanceTravelled = Math.max(distanceTravelled, -6553600);
		alarmTime = 3000;
	}

	/**
	 * Race-time update for states 55, 57 and 65. It runs the countdown intro; spawns police,
	 * traffic and roadside vehicles around the player; steers and moves every vehicle; and updates
	 * the quarter-time bar and the camera.
	 */
	private void updateFrame(int delta) {
    	// rawDt keeps real time for banners, the bar and the camera, while delta may be slowed.
    	int rawDt = delta;

    	// Quarter time during a looping look action or quarter-time mode, never below 1 ms: a
    	// delta of 17 becomes 4.
    	if (boostActive && isLooping || isBoosting)
    		delta = Math.max(delta >> 2, 1);
    	
    	if (this.bannerB.isActive())
    		this.bannerB.advance(rawDt);
	
    	if (this.bannerC.isActive()) this.bannerC.advance(rawDt);
    	
		if (this.activeSlot > 0) this.activeSlot -= delta;
		
		boolean visible = this.playerCar.isVisible();
		this.activeNode.setRenderingEnable(visible);
		this.shadowNode.setRenderingEnable(visible);

		// Countdown intro: the model slides in over 1250 ms, bannerA plays its numbers, then the
		// model slides out. The race itself runs only from phase 2.
		if (this.phaseIndex != -1) {
			phase: {
				switch (this.phaseIndex) {
				case 0 :
					this.phaseProgress += rawDt;
					if (this.phaseProgress > 1250) {
						this.phaseProgress = 1250;
						this.phaseIndex = 1;
						// the countdown's numbers, a frame each
						this.bannerA.select(2, 0);
					}
					break;
				case 1 :
					if (this.bannerA.isActive()) {
						this.bannerA.advance(rawDt);
						break;
					}
					this.phaseIndex = 2;
					// The race state begins as soon as the numbers finish, while the model is
					// still leaving.
					this.scene.setMode(57);
					break;
				case 2 :
					this.phaseProgress -= rawDt;
					if (this.phaseProgress < 0) {
						this.phaseProgress = 0;
						this.backgroundNode.setRenderingEnable(false);
						this.phaseIndex = -1;
						break phase;
					}
					break;
				default:
					break;
				}

				// t goes from 0 to 65536 across the slide. The height eases from 2808685 toward
				// 748982, and in phase 0 the orientation value ox goes from −6553600 to 0.
				int t = FixedMath.inverseLerp(0, 1250, this.phaseProgress);
				int height = 2808685 + FixedMath.mul(t, -2059703);
				int elem = -1;
				int ox = 0;
				switch (this.phaseIndex) {
				case 0 :
					elem = -1;
					ox = -6553600 + FixedMath.mul(t, 6553600);
					break;
				case 1 : elem = this.bannerA.frame; break;
				case 2 : elem = 2; break;
				default: break;
				}
				
				// Only the child matching the banner frame is shown: none in phase 0 and child 2
				// in phase 2.
				for (int i = 0; i < 3; ++i)
					this.detailNodes[i].setRenderingEnable(i == elem);
				GameCanvas.setTranslation(this.backNode2, 0, height, 3744914);
				GameCanvas.setOrientation(this.backNode2, ox, 65536, 0);
				this.backgroundNode.setRenderingEnable(true);
			}
			// Until phase 2 the racers stand still and only the unit animations run.
			if (this.phaseIndex != 2) {
				updateUnits(delta);
				return;
			}
		}

		if (this.fadeTimer > 0) this.fadeTimer -= delta;
	
		int newGear = this.playerCar.getDirection();

		if (newGear == 0) {
			if (this.gearStateUnused < 0) this.gearStateUnused = 0;
			this.gearStateUnused += delta;
		}
		else {
			if (this.gearStateUnused > 0) this.gearStateUnused = 0;
			this.gearStateUnused -= delta;
		}
		
		// Everything below runs only in states 57 and 65.
		if (this.scene.currentState() != 57 && this.scene.currentState() != 65)
			return;

		// Mode 7 with gearLockDepth 1 keeps racers coming: once bonusCountdown runs out, a racer
		// appears 655360 to 2621440 ahead.
		if (this.mode == 7 && this.gearLockDepth == 1) {
			if (this.bonusCountdown > 0)
				this.bonusCountdown -= delta;
			else {
				Vehicle player = this.playerCar;
				int trackPos = player.getTrackPos();
				this.spawnRacer(player.getPath().wrapPos(trackPos + this.canvas.randomRange(655360, 2621440)));
			}
		}
		
		if (this.mode != 8) {
			// blockades, flanking pairs and decoys ahead of the player
			int blockedRows = 0;
			// Counts the free police model sets (a true flag marks a set as taken); with none
			// free, no police spawn is tried.
			for (int r = 0; r < this.overlayNodes.length; ++r)
				blockedRows += this.rightRowFree[r]? 0: 1;

			if (blockedRows > 0) {
				// dt << 6 turns ms into fixed-point seconds with 1024 ms as one, so moved is the
				// distance covered this frame at the current forward speed.
				int dt = delta << 6;
				GameCanvas screen = this.canvas;
				Vehicle target = this.playerCar;
		
				int trackPos = target.getTrackPos();
				int currentSpeed = target.getForward();
				int moved = FixedMath.mul(currentSpeed, dt);
				SplinePath path = target.getPath();
				// Spawn point 1245184 (19.0) ahead of the player; bit 2 of its segment's flag
				// blocks spawns there.
				int rightAhead = path.wrapPos(trackPos + 1245184);
				int rightBits = path.getPointFlag(path.segmentAt(rightAhead));
				boolean rightClear = !this.leftBlocked && (rightBits & 2) == 0;
				
				this.cooldownRemain -= moved;
				// Police appear only above forward speed 409600, with the spot clear and not in a
				// quick race, and only after cooldownRemain has run out.
				if (rightClear && currentSpeed > 409600 && !screen.isQuickRace()) {
					int policeCount = this.decoyCount + this.rightCount;
					int policeLimit = screen.getRaceCopCount() + screen.getRaceCopLevel();
					// decoyShare is decoys over all police as a fraction of 65536: 1 of 4 gives
					// 16384.
					int decoyShare = policeCount > 0? (this.decoyCount << 16) / policeCount: 0;
			
					boolean spawned = false;
					if (this.cooldownRemain <= 0) {
						// With police budget left and a police level, 60% of tries place a
						// blockade, else a flanking pair while under the level, else a decoy.
						// Otherwise decoys come first while their share allows, then flanking
						// pairs.
						if (policeCount < policeLimit && (short) this.boostTime > 0) {
							if (screen.randomPercent() < 60) {
								// The higher the meter, the likelier the blockade gets its pair:
								// randomRange(−100, 100) below a meter of 50 happens about 75% of
								// the time. At difficulty 7 and above with the meter over 1638400
								// the kind may be 24, more often as the meter rises.
								int heading = this.distanceTravelled;
								boolean isIdle = screen.randomRange(-6553600, 6553600) < heading;
								int role = 23;
								if (this.canvas.getRaceDifficulty() >= 7 && heading > 1638400)
									role = screen.randomRange(1638400, 6553600) < heading ? 24 : 23;
								
								this.spawnBlockade(rightAhead, role, isIdle);
								spawned = true;
							}
							else if (this.rightCount < screen.getRaceCopLevel()) {
								this.spawnFlankingPair(rightAhead);
								spawned = true;
							}
							else if (this.decoyCount < screen.getRaceCopCount()) {
								this.spawnDecoy(rightAhead);
								spawned = true;
							}
						}
						else if (this.decoyCount < screen.getRaceCopCount() && decoyShare <= 65536 - this.blockedCount) {
							if (this.delayB < 2000 || this.durationB < 393216) {
								this.spawnDecoy(rightAhead);
								spawned = true;
							}
						}
						else if (this.rightCount < screen.getRaceCopLevel()) {
							this.spawnFlankingPair(rightAhead);
							spawned = true;
						}
					
						// A spawn resets the traffic clocks and the police cooldown, then re-sorts
						// cars2 so the contact checks see the new vehicle in order.
						if (spawned) {
							this.delayB = this.scaledRandom(4000, 15000);
							this.durationB = this.scaledRandomRange(786432, 5324800);
							this.cooldownRemain = this.randomRange(this.cooldownMin, this.cooldownMax);
							this.sortByPosition();
						}
					}
				}
			}
			
			// roadside traffic around the player
			int usedIdlePercent = 0;
			// Counts the free roadside model sets; with none free there is no traffic or roadside
			// spawn.
			for (int s = 0; s < this.idleNodeSets.length; ++s)
				usedIdlePercent += this.idlePoolUsed[s]? 0: 1;
	
			if (usedIdlePercent > 0) {
				int dt = delta << 6;
				GameCanvas screen = this.canvas;
				Vehicle target = this.playerCar;
	
				boolean isTutorial = (this.flagBits & 2) != 0;
				int trackPos = target.getTrackPos();
				int currentSpeed = target.getForward();
				int moved = FixedMath.mul(currentSpeed, dt);
				SplinePath path = target.getPath();
				// Spawn points: 1245184 ahead and 458752 behind for traffic, and 655360 ahead for
				// roadside pairs.
				int rightAhead = path.wrapPos(trackPos + 1245184);
				int rightBehind = path.wrapPos(trackPos - 458752);
				int leftBehind = path.wrapPos(trackPos + 655360);
				int rightBits = path.getPointFlag(path.segmentAt(rightAhead));
				boolean rightClear = !this.leftBlocked && (rightBits & 2) == 0;
				int leftBits = path.getPointFlag(path.segmentAt(rightBehind));
				boolean leftClear = !this.obstacleBehind && (leftBits & 2) == 0;
				int leftBits2 = path.getPointFlag(path.segmentAt(leftBehind));
				// Roadside pairs need the throttle unlocked and bit 2 set at that point, the
				// opposite of the test at the other spots.
				boolean leftClear2 = this.brakeLockDepth <= 0 && (leftBits2 & 2) != 0;
				if (rightClear) {
					
					// Below forward speed 163840 the clocks run on time; above it they run on
					// distance.
					if (currentSpeed < 163840) this.delayA -= delta;
					else this.durationA -= moved;

					if (this.delayA <= 0 || this.durationA <= 0) {
						// Kind 7 goes ahead on the negative side, about −137625 plus up to 52428;
						// kind 6 goes ahead on the positive side only above forward speed 409600.
						acquireCarModel(7, -1, rightAhead, -137625 + screen.randomRange(0, 52428));

						this.delayA = this.scaledRandom(4000, 15000);
						this.durationA = this.scaledRandomRange(786432, 5324800);
					}
					
					if (currentSpeed > 409600) {
					
						if (currentSpeed < 163840) this.delayB -= delta;
						else this.durationB -= moved;

						if (this.delayB <= 0 || this.durationB <= 0) {
							acquireCarModel(6, -1, rightAhead, 137625 - screen.randomRange(0, 52428));
							
							this.delayB = this.scaledRandom(4000, 15000);
							this.durationB = this.scaledRandomRange(786432, 5324800);
						}
					}

					this.sortByPosition();
				}
				
				// Kind 6 also comes from behind, but only while the player is slower than 409600.
				if (leftClear && currentSpeed < 409600) {
				
					if (currentSpeed < 163840)
						this.delayC -= delta;
					else
						this.durationC -= moved;

					if (this.delayC <= 0 || this.durationC <= 0) {
						acquireCarModel(6, -1, rightBehind, 137625 - screen.randomRange(0, 52428));
						
						this.delayC = this.scaledRandom(4000, 15000);
						this.durationC = this.scaledRandomRange(786432, 5324800);
					}
				}
				
				// The section level of the roadside spot becomes the target, and the pair clocks
				// run only while that spot qualifies.
				if (leftClear2) {
					int i = this.track.segmentAt(leftBehind);
					this.gridTargetIndex = this.track.getPointLevel(i);
					this.fadeA -= delta;
					this.fadeB -= delta;
				}
				
				// Once the player is in that section, spawning there stops.
				if (this.playerCar.getSection() == this.gridTargetIndex)
					this.gridTargetIndex = -1;

				if (!isTutorial && this.gridTargetIndex >= 0) {
				
					// Roadside vehicles appear 360448 and 458752 past the section start on
					// opposite sides, each side on its own 700 to 1500 ms clock scaled by
					// scaleFactor.
					int b1 = this.track.findDistanceByLevel(this.gridTargetIndex);
					if (this.fadeA <= 0) {
						Vehicle v = acquireCarModel(10, -1, b1 + 360448, -268697);
						if (v != null)
							v.setState(3);
						
						this.fadeA = this.scaledRandom(700, 1500);
					}
		
					if (this.fadeB <= 0) {
						Vehicle v = acquireCarModel(10, -1, b1 + 458752, 203161);
						if (v != null)
							v.setState(2);
		
						this.fadeB = this.scaledRandom(700, 1500);
					}
				}
			}
		}

		// The mode 3 countdown runs on slowed time.
		if (this.mode == 3) this.boostTimer -= delta;
		
		updateVehicle(delta, true);

		// Quarter time drains the bar by 1835 per ms of real time, about 3.6 s from full; at 0,
		// reset leaves the mode. Afterwards the bar waits 1000 ms, then refills at 3276 per ms,
		// about 2 s from empty.
		if (this.isBoosting) {
			this.barMin -= FixedMath.mul(1835, rawDt << 16);
			if (this.barMin <= 0) {
				this.barMin = 0;
				this.reset();
			}
		}
		else if (this.barPosition >= 0) {
			this.barPosition += rawDt;
			if (this.barPosition >= 1000) this.barPosition = -1;
		}
		else {
			this.barMin += FixedMath.mul(3276, rawDt << 16);
			if (this.barMin >= 6553600) this.barMin = 6553600;
		}
		
		if (this.isCommandActive) this.updateActionSequence(delta);
		
		this.updateCamera(rawDt);
		this.updateLaneVisibility();
        
        if (this.rankTimer > 0) {
        	this.rankTimer -= delta;
        	if (this.rankTimer <= 0) {
	            this.leadCar = null;
	            this.rankTimer = 0;
	            this.rankPhase = 1;
        	}
        }
	}

	 /**
	  * Advances the animator of every live flag-4 vehicle except kinds 1 and 2.
	  */
	 private void updateUnits(int dt) {
			for (int i = 0; i < this.cars.length; ++i) {
				Vehicle car = this.cars[i];
				int role;
				if (!car.isAlive() || !car.hasFlag(4) ||
						(role = car.getKind()) == 1 || role == 2)
					continue;
	
				car.getAnimator().update(dt); 
			}
	 }

	public final int getLevelCode() {
		return this.effectOverlay.commandId;
	}

    /**
     * Returns a new {x0, z0, x1, z1} footprint: the first table for kinds 23 and 24, the second
     * for the rest.
     */
    private static int[] offsetsForKind(int kind) {
    	int [] offsets = new int [4];
    		
    	switch (kind) {
	    	case 23: case 24: offsets[0] = fixedPointSteps[0]; offsets[1] = fixedPointSteps[1]; offsets[2] = fixedPointSteps[2]; offsets[3] = fixedPointSteps[3]; break;
			
			default: offsets[0] = angleOffsets[0]; offsets[1] = angleOffsets[1]; offsets[2] = angleOffsets[2]; offsets[3] = angleOffsets[3]; break;
    	}

    	return offsets;
    }

	/**
	 * Writes the vehicle's footprint as a world-space quad into writer. It uses body bounds for
	 * flag-1 vehicles and the kind table for the rest. The box is turned by the lane angle, boxed
	 * again, then placed at the vehicle's position and heading.
	 */
	private void renderUnit(Vehicle unit, Controller writer) {
		int heading = FixedMath.atan2(unit.getHeadingX(), unit.getHeadingZ());
		
		int [] colliderPattern = unit.hasFlag(1)?
				this.canvas.getCarBounds(unit.getBodyId())
				: 
				offsetsForKind(unit.getKind());
		
    	projectionMatrix[0][0] = colliderPattern[0]; projectionMatrix[0][1] = 0; projectionMatrix[0][2] = colliderPattern[3]; projectionMatrix[0][3] = 0x00010000;
    	projectionMatrix[1][0] = colliderPattern[2]; projectionMatrix[1][1] = 0; projectionMatrix[1][2] = colliderPattern[3]; projectionMatrix[1][3] = 0x00010000;
    	projectionMatrix[2][0] = colliderPattern[2]; projectionMatrix[2][1] = 0; projectionMatrix[2][2] = colliderPattern[1]; projectionMatrix[2][3] = 0x00010000;
    	projectionMatrix[3][0] = colliderPattern[0]; projectionMatrix[3][1] = 0; projectionMatrix[3][2] = colliderPattern[1]; projectionMatrix[3][3] = 0x00010000;

    	// Lane angle: the player uses sizeB and others their base angle; flag-16 vehicles subtract
    	// the size of their tilt.
    	int bumperRot = unit == playerCar? this.sizeB + unit.getLaneOffset():
    			unit.getBaseAngle() + unit.getLaneOffset();
    	if (unit != playerCar && unit.hasFlag(16))
    		bumperRot -=  FixedMath.abs(unit.getTilt());
    	
    	int scale = 0x00010000;
    	// Beyond 6553 (0.1) the box is narrowed in X to 55705 (0.85).
    	if (Math.abs(bumperRot) > 6553) scale = 55705;
    	
    	Transform tmpT = workTransform;
		tmpT.setIdentity();
		GameCanvas.postScale(tmpT, scale, 0x00010000, 0x00010000);
		GameCanvas.postRotate(tmpT, FixedMath.toDegrees(bumperRot), 0, 0x00010000, 0);
		for (byte i = 0; i < 4; ++i)
			GameCanvas.transformPoint(tmpT, projectionMatrix[i]);
    	
    	// axis-aligned bounds of the rotated footprint
    	int minX = Integer.MAX_VALUE;
    	int maxX = Integer.MIN_VALUE;
    	int minZ = Integer.MAX_VALUE;
    	int maxZ = Integer.MIN_VALUE;
    	
    	for (int i = 0; i < 4; ++i) {
    		if (projectionMatrix[i][0] < minX) minX = projectionMatrix[i][0];
    		if (projectionMatrix[i][0] > maxX) maxX = projectionMatrix[i][0];
    		if (projectionMatrix[i][2] < minZ) minZ = projectionMatrix[i][2];
    		if (projectionMatrix[i][2] > maxZ) maxZ = projectionMatrix[i][2];
    	}

       	// The bounding box of the turned corners replaces them, so the quad stays axis-aligned
       	// until the final heading rotation.
       	projectionMatrix[0][0] = minX; projectionMatrix[0][1] = 0; projectionMatrix[0][2] = maxZ; projectionMatrix[0][3] = 0x00010000;
    	projectionMatrix[1][0] = maxX; projectionMatrix[1][1] = 0; projectionMatrix[1][2] = maxZ; projectionMatrix[1][3] = 0x00010000;
    	projectionMatrix[2][0] = maxX; projectionMatrix[2][1] = 0; projectionMatrix[2][2] = minZ; projectionMatrix[2][3] = 0x00010000;
    	projectionMatrix[3][0] = minX; projectionMatrix[3][1] = 0; projectionMatrix[3][2] = minZ; projectionMatrix[3][3] = 0x00010000;
    	
        tmpT.setIdentity();
		GameCanvas.postTranslate(tmpT, unit.getX(), 0, unit.getZ());
		GameCanvas.postRotate(tmpT, FixedMath.toDegrees(heading), 0, 0x00010000, 0);
		for (byte i = 0; i < 4; ++i) {
			GameCanvas.transformPoint(tmpT, projectionMatrix[i]);
			writer.setVertex(i, projectionMatrix[i]);
		}
	}

	/**
	 * Starts a 250 ms flash at full brightness; updateVehicles calls it when a checkpoint or
	 * marker is passed.
	 */
	private final void resetDelayRange() {
		this.flashTime = 250;
		this.flashLevel = 1000;
	}

	public final boolean isActive() {
		return this.boostActive;
	}

	public final boolean isTarget(Vehicle target) {
		return this.activeTarget == target;
	}

	/**
	 * Starts a camera look at target. Phase 0 waits activeDelay, phase 1 blends in over 800 ms,
	 * phase 2 holds activeDuration, phase 3 blends back over 400 ms, and phase 4 waits 200 ms.
	 * Action 0 waits 1000 ms, holds 1200 ms and zooms; action 5 holds 500 ms without slowing time.
	 */
	public final void startAction(Vehicle target, int action) {
		this.zoomFov = 806092;
		this.isLooping = true;
		boolean typed = false;
		switch (action) {
		case 0: this.activeDelay = 0x03e8; this.activeDuration = 0x04b0; typed = true; break;
		case 1: this.activeDelay = 0x0000; this.activeDuration = 0x0bb8; break;
		case 2: this.activeDelay = 0x0000; this.activeDuration = 0x03e8; break;
		case 3: this.activeDelay = 0x01f4; this.activeDuration = 0x03e8; break;
		case 4: this.activeDelay = 0x0000; this.activeDuration = 0x0000; break;
		case 5: this.isLooping = false; this.activeDelay = 0x0000; this.activeDuration = 0x01f4; break;
		}
		// Replacing a running zooming action with a non-zooming one brings the view back to 70
		// degrees over 400 ms.
		if (this.hasResult && !typed && this.boostActive)
			beginFovChange(4587520, 0x190);
		this.hasResult = typed;
		this.activeTarget = target;
		this.activeTimer = 0;
		this.boostActive = true;
	}

	/**
	 * Starts a scripted sequence. It picks the partner animation (turn), its playback step and
	 * whether the player brakes, prepares the vehicles the command needs, then plays the sequence
	 * the camera follows.
	 */
	private void runCommand(int action) {
		int turn = -1;
		boolean updateControlTarget = false;
		boolean brake = false;
		int turnStep = 0x80;
		
		switch (action) {
		case 14:
			turn = 15;
			break;
		case 17:
			playerCar.setAnimation(11);
			break;
		case 19:
			playerCar.setAnimation(12);
			break;
		case 23:
			turn = 22;
			updateControlTarget = true;
			break;
		case 25:
			turn = 24;
			updateControlTarget = true;
			break;
		case 27:
			turnStep = 0x50;
			brake = true;
			break;
		case 29:
			turn = 30;
			turnStep = 0x50;
			brake = true;
			break;
		case 33:
			turn = 32;
			updateControlTarget = true;
			turnStep = 0x4d;
			break;
		case 35:
			turn = 34;
			updateControlTarget = true;
			turnStep = 0x4d;
			break;
		case 36:
			turn = 37;
			updateControlTarget = false;
			brake = false;
			turnStep = 0x4d;
			break;
		case 39:
			turn = 40;
			updateControlTarget = false;
			brake = false;
			turnStep = 0x4d;
			break;
		case 41:
			turn = 42;
			updateControlTarget = true;
			brake = false;
			turnStep = 0x4d;
			break;
		case 43:
			turn = 44;
			brake = true;
			break;
		}

		Vehicle [] objs = this.cars;

		// Commands that take control reset the actions of every other live flag-1 vehicle.
		if (updateControlTarget) {
			for (int i = 0; i < objs.length; i++) {
				Vehicle o = objs[i];
				if (o != playerCar && o.isAlive() && o.hasFlag(1))
					objs[i].resetAction();
			}
		}
		
		switch (action) {
			// Command 33 places two kind-4 vehicles just ahead on either side, turned and selected
			// for the sequence.
			case 33: {
				this.playerCar.setState(0);
				int trackPos = this.playerCar.getTrackPos();
				int startPos = this.track.wrapPos(trackPos + 340786);
				int startPos2 = this.track.wrapPos(trackPos + 327679);
				Vehicle skin = this.acquireCarModel(4, -1, startPos, -22937);
				skin.setState(4);
				skin.setRotation(-51472);
				skin.syncLayout();
				skin.updateAll();
				skin.setSelected(true);
				Vehicle skin2 = this.acquireCarModel(4, -1, startPos2, 22937);
				skin2.setState(4);
				skin2.setRotation(102944);
				skin2.syncLayout();
				skin2.updateAll();
				skin2.setSelected(true);
				break;
			}
			// Command 36 moves the player 52428 ahead of the nearest flag-8 vehicle, at its
			// lateral position, and plays animation 38 on that vehicle.
			case 36: {
				Vehicle partner = this.nearFrontCar != null? this.nearFrontCar: this.nearRearCar;
				if (partner != null) {
					int trackPos = this.track.wrapPos(partner.getTrackPos() + 52428);
					this.playerCar.setTiming(trackPos, partner.getAngle());
					this.playerCar.syncLayout();
					partner.setAction(38, turnStep);
				}
				break;
			}
			case 39: {
				Vehicle partner = this.nearFrontCar != null? this.nearFrontCar: this.nearRearCar;
				if (partner != null) {
					this.setControlTarget(partner);
					partner.setSelected(true);
				}
				break;
			}
			default:
				break;
		}

		// The controlled car, the player or a partner, plays the partner animation.
		if (turn != -1)
			this.car.setAction(turn, turnStep);
		
		// A command starts the sequence, clears the camera anchor and decay, and applies its brake
		// setting.
		if (action != -1) {
			this.isCommandActive = true;
			this.frozen = false;
			this.brake = brake;
			this.actionSequence.value = turnStep;
			this.actionSequence.play(action, true, false);
			this.forcedSlot = -1;
			this.decayTimer = -1;
		}
	}

	/**
	 * While a sequence plays, the player keeps moving and the camera anchor may travel along the
	 * track. When it ends, the command picks a hold time or an immediate end. With no sequence
	 * playing, the hold counts down.
	 */
	private void updateActionSequence(int delta) {
		if (!this.playerCar.isDestroyed()) {
			this.playerCar.update(delta);
			this.updatePlayerCar(delta);
			this.updateLaneVisibility();
		}
		
		Animation segment;
		if ((segment = this.actionSequence).isPlaying()) {
			segment.update(delta);
			if (segment.isPlaying() == false) {
				switch (segment.commandId) {
					// Commands 14, 26, 27, 29, 31 and 45 hold 250 ms and 17 holds 750 ms before
					// the race goes on; the others end at once, some keeping the camera frozen.
					case 14: case 26: case 27: case 29: case 31: case 45: this.actionTimer = 250; break;
					case 17: this.actionTimer = 750; break;
					case 23: case 25: case 36: case 41: this.frozen = true; this.resetActionState(); break;
					case 33: this.frozen = true; this.resetActionState(); break;
					default: this.resetActionState(); break;
				}
				
				// actionTimerSaved keeps the hold length for the camera blend; commands that end
				// at once keep the previous value.
				this.actionTimerSaved = this.actionTimer;
			}
			else {
				int animFlags = segment.getFlags();
				// Flag 4 moves the anchor forward at 163840 per 1024 ms. Flag 8 moves it with the
				// car's speed at the start, decaying by 65536 per 1024 ms to a stop.
				if ((animFlags & 4) != 0) {
					if (this.forcedSlot == -1)
						this.forcedSlot = this.car.getTrackPos();
					else {
						int moved = FixedMath.mul(delta << 6, 163840);
						
						this.forcedSlot = this.track.wrapPos(this.forcedSlot + moved);
					}
				}
				else if ((animFlags & 8) != 0) {
					if (this.forcedSlot == -1)
						this.forcedSlot = this.car.getTrackPos();
					else {
						int momentum = delta << 6;
						
						if (this.decayTimer == -1) this.decayTimer = this.car.getForward();
						else if (this.decayTimer > 0) {
							this.decayTimer -= FixedMath.mul(momentum, 0x00010000);
							if (this.decayTimer < 0) this.decayTimer = 0;
						}
						int aa = FixedMath.mul(momentum, this.decayTimer);
						
						this.forcedSlot = this.track.wrapPos(this.forcedSlot + aa);
					}
				}
				else this.forcedSlot = -1;
			}
		}
		else {
			this.actionTimer -= delta;
			if (this.actionTimer <= 0) {
				this.actionTimer = -1;
				this.resetActionState();
			}
		}
	}

	/**
	 * Ends the sequence and, except after command 17, advances the race state.
	 */
	private void resetActionState() {
		this.isCommandActive = false;
		this.brake = false;
		if (this.actionSequence.commandId != 17)
			this.advanceRaceState();
	}

	private void setControlTarget(Vehicle car) {
		// null hands control back to the player's car.
		if (car != null) this.car = car; else this.car = this.playerCar;
	}

	/**
	 * Track position the world is shown around: the anchor while it is set, else the followed
	 * car's position.
	 */
	public final int getTargetHandle() {
		return forcedSlot != -1? this.forcedSlot: this.car.getTrackPos();
	}

	public final Vehicle getControlTarget() {
		return this.car;
	}

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    private void updateCamera(int dt) {
        // dtScaled turns ms into fixed-point seconds with 1024 ms as one.
        int dtScaled = dt << 6;

        // --- Return timer ---
        if (returnTimer > 0) {
            // Moves the anchor, lateral offset and height toward 0 by dt / returnTimer of the
            // distance left, so they arrive when the timer ends.
            int dx = 0 - forcedSlot, dy = 0 - targetCount, dz = 0 - cameraY;
            int stepX = (dx * dt) / returnTimer;
            int stepY = (dy * dt) / returnTimer;
            int stepZ = (dz * dt) / returnTimer;
            forcedSlot += stepX;
            targetCount += stepY;
            cameraY += stepZ;
        }
        returnTimer -= dt;

        // --- Heading, aimed at a track point beside the car when it is far off-centre ---
        int angle = FixedMath.atan2(car.getHeadingX(), car.getHeadingZ());
        int[] posC = scratchC;
        int[] posD = scratchD;
        // Beyond lateral 0x20000 (2.0), the heading aims from a track point 2.0 to the car's side,
        // ahead by the camera distance, toward the followed car.
        if (Math.abs(car.getAngle()) > 0x20000) {
            track.evaluate(
                car.getTrackPos() + (brakeLevel + tiltAngle - pathStep),
                posC, posD, null);
            // Copies the tangent's Z into index 1, so indices 0 and 1 hold its XZ direction and
            // (−d1, d0) is the side normal.
            posD[1] = posD[2];
            FixedMath.normalize(posD);
            int sideSign = car.getAngle() > 0 ? 0x20000 : -0x20000;
            int px = posC[0] + FixedMath.mul(-posD[1], sideSign);
            int pz = posC[2] + FixedMath.mul(posD[0], sideSign);
            angle = FixedMath.atan2(currentFace.getX() - px, currentFace.getZ() - pz);
        }
        cameraHeading = FixedMath.wrapAngle(angle);

        // --- Blink timer + shake ---
        if (flashTime > 0) {
            flashTime  -= dt;
            flashLevel -= dt;
            // flashLevel wraps back to 1000 at 0, giving the flash a 1000 ms pulse.
            if (flashLevel < 0) flashLevel = 1000;
        }
        // During a kick the camera push grows toward 0x4019 as the timer runs out, while the eye
        // shake shrinks with it; after the kick the push decays at 0x1006 per 1024 ms.
        if (kickTimer > 0) {
            kickTimer -= dtScaled;
            kickTimer = Math.max(0, kickTimer);
            brakeLevel = FixedMath.mul(0x4019, FixedMath.div(0x8000 - kickTimer, 0x8000));
            int kickAmp = FixedMath.mul(FixedMath.inverseLerp(0, 0x8000, kickTimer), kickStrength);
            for (int i = 0; i < 3; i++) {
                shakeOffsets[i] = canvas.randomRange(-kickAmp, kickAmp);
            }
        } else if (brakeLevel > 0) {
            brakeLevel -= FixedMath.mul(0x1006, dtScaled);
        } else {
            brakeLevel = 0;
        }

        // --- Camera look-yaw smoothing ---
        int carX = currentFace.getX();
        int carY = currentFace.getY();
        int carZ = currentFace.getZ();

        cursorX = cameraHeading;
        int turn = FixedMath.angleDiff(cameraY2, cursorX);
        // The step is proportional to the remaining angle, 0xB333 (0.7) × 0x517CC (5.09) × |turn|
        // per fixed-point second, so the camera closes about 3.6 times the gap per second. 0x19220
        // is π/2.
        int turnStep = FixedMath.mul(FixedMath.mul(0xB333, FixedMath.mul(Math.abs(turn), 0x517CC)), dtScaled);
        // Step the other way round when the yaw wraps past ±π, otherwise step toward the target
        if (cursorX < -0x19220 && cameraY2 > 0x19220) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 + turnStep);
        } else if (cursorX > 0x19220 && cameraY2 < -0x19220) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 - turnStep);
        } else if (turn > 0) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 + turnStep);
        } else if (turn < 0) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 - turnStep);
        }
        int turnAfter = FixedMath.angleDiff(cameraY2, cursorX);
        // An overshoot, seen as a sign change of the remaining turn, snaps the yaw to the target.
        if (FixedMath.sign(turn) != FixedMath.sign(turnAfter)) cameraY2 = cursorX;
        int yaw = cameraY2;

        // Speed-based camera pull-back, rate-limited
        int speed;
        int newPathStep = 0;
        // Above forward speed 0x28000 (2.5), the pull-back grows linearly to 0x2CCC (0.175) at
        // 0x78000 (7.5) and changes by at most 0x4CCC per fixed-point second. Forward 5.0 gives
        // 0.0875.
        if ((speed = car.getForward()) > 0x28000) {
            newPathStep = FixedMath.div(FixedMath.mul(Math.min(speed, 0x78000) - 0x28000, 0x2CCC), 0x50000);
        }
        int stepDelta = pathStep - newPathStep;
        int maxStep = FixedMath.mul(0x4CCC, dtScaled);
        if (stepDelta > 0) {
            if (maxStep < stepDelta) newPathStep = pathStep - maxStep;
        } else if (stepDelta < 0) {
            if (-maxStep > stepDelta) newPathStep = pathStep + maxStep;
        }
        pathStep = newPathStep;

        // Camera offset & look direction
        int cosYaw = FixedMath.cos(yaw);
        int sinYaw = FixedMath.sin(yaw);

        int[] offsetA = scratchA;
        // The eye sits opposite the look point along the smoothed yaw, at |push + tilt −
        // pull-back| away and cameraY high; the look point starts one unit ahead.
        offsetA[0] = -FixedMath.mul(cosYaw, Math.abs(brakeLevel + tiltAngle - pathStep));
        offsetA[1] = cameraY;
        offsetA[2] = -FixedMath.mul(sinYaw, Math.abs(brakeLevel + tiltAngle - pathStep));

        int[] offsetB = scratchB;
        offsetB[0] = FixedMath.mul(cosYaw, 0x10000); offsetB[1] = 0;
        offsetB[2] = FixedMath.mul(sinYaw, 0x10000);

        // Outside sequences a look action steps through its phases by activeDelay; the
        // field-of-view changes in phases 0 and 2 happen only for zooming actions.
        if (!isCommandActive && !frozen) {
            if (boostActive) {
                activeDelay -= dt;
                cameraDrop = 0x2666 + activeTarget.getBobHeight();
                switch (activeTimer) {
                case 0:
                    if (activeDelay <= 0) {
                        if (hasResult) beginFovChange(zoomFov, 800);
                        activeTimer = 1;
                        activeDelay = 800;
                    }
                    break;
                case 1:
                    if (activeDelay <= 0) {
                        activeTimer = 2;
                        activeDelay = activeDuration;
                    }
                    break;
                case 2:
                    if (activeDelay <= 0) {
                        if (hasResult) beginFovChange(0x460000, 400);
                        activeTimer = 3;
                        activeDelay = 400;
                    }
                    break;
                case 3:
                    if (activeDelay <= 0) {
                        activeTimer = 4;
                        activeDelay = 200;
                    }
                    break;
                case 4:
                    if (activeDelay <= 0) boostActive = false;
                    break;
                }
            }

            if (boostActive) {
                // Blend the look direction toward the active target
                int[] out = offsetB;
                int dirX, dirY, dirZ;
                if (forcedSlot != -1) {
                    int[] posC2 = scratchC;
                    int[] posD2 = scratchD;
                    track.evaluate(forcedSlot, posC2, posD2, null);
                    posD2[1] = posD2[2];
                    FixedMath.normalize(posD2);
                    int targetCountNow = targetCount;
                    int px = posC2[0] + FixedMath.mul(-posD2[1], targetCountNow);
                    int py = posC2[1];
                    int pz = posC2[2] + FixedMath.mul(posD2[0], targetCountNow);
                    dirX = activeTarget.getX() - px;
                    dirY = activeTarget.getY() - py + cameraDrop;
                    dirZ = activeTarget.getZ()  - pz;
                } else {
                    Vehicle car = this.car;
                    dirX = activeTarget.getX() - car.getX();
                    dirY = activeTarget.getY() - car.getY() + cameraDrop;
                    dirZ = activeTarget.getZ()  - car.getZ();
                }

                // Blend from the normal look direction to the one toward the target: in over 800
                // ms in phase 1, held in phase 2, out over 400 ms in phase 3. 200 ms into phase 1
                // activeDelay is 600, so blendIn is 16384 (0.25).
                int blendIn;
                int blendOut;
                if (activeTimer == 1) {
                    blendIn = FixedMath.div(800 - activeDelay, 800);
                    blendOut = 0x10000 - blendIn;
                } else if (activeTimer == 3) {
                    blendOut = FixedMath.div(400 - activeDelay, 400);
                    blendIn = 0x10000 - blendOut;
                } else if (activeTimer == 2) {
                    blendIn = 0x10000;
                    blendOut = 0;
                } else {
                    blendIn = 0;
                    blendOut = 0x10000;
                }
                out[0] = FixedMath.mul(blendOut, out[0]) + FixedMath.mul(blendIn, dirX);
                out[1] = FixedMath.mul(blendOut, out[1]) + FixedMath.mul(blendIn, dirY);
                out[2] = FixedMath.mul(blendOut, out[2]) + FixedMath.mul(blendIn, dirZ);
            }
        } else {
            // During sequences the eye and look points come from nodes 11 and 10 of the sequence
            // model, scaled by 0x346 (about 0.0128) and turned by the camera heading. After a
            // sequence they blend back by actionTimer / actionTimerSaved.
            int[] out = offsetB;
            int[] out1 = offsetA;
            int[] posC2 = scratchC;
            int[] posD2 = scratchD;
            GameCanvas.fillInts(posC2, 0);
            posC2[3] = 0x10000;
            GameCanvas.transformPointTo(forwardAxis, frameNode, posC2);
            GameCanvas.fillInts(posD2, 0);
            posD2[3] = 0x10000;
            GameCanvas.transformPointTo(leftWheel, frameNode, posD2);
            for (int i = 0; i < 3; i++) {
                posC2[i] = FixedMath.mul(posC2[i], 0x346);
                posD2[i] = FixedMath.mul(posD2[i], 0x346);
            }
            int heading = cameraHeading;
            int g = FixedMath.cos(heading);
            int f = FixedMath.sin(heading);
            int ax = FixedMath.mul(f, posC2[0]) + FixedMath.mul(g, posC2[2]);
            int ay = posC2[1];
            int az = -FixedMath.mul(g, posC2[0]) + FixedMath.mul(f, posC2[2]);
            int bx = FixedMath.mul(f, posD2[0]) + FixedMath.mul(g, posD2[2]);
            int by = posD2[1];
            int bz = -FixedMath.mul(g, posD2[0]) + FixedMath.mul(f, posD2[2]);
            if (actionSequence.isPlaying() || frozen) {
                out1[0] = ax;
                out1[1] = ay;
                out1[2] = az;
                out[0] = bx;
                out[1] = by;
                out[2] = bz;
            } else {
                int blend = FixedMath.div(actionTimer, actionTimerSaved);
                int inv = 0x10000 - blend;
                out1[0] = FixedMath.mul(ax, blend) + FixedMath.mul(out1[0], inv);
                out1[1] = FixedMath.mul(ay, blend) + FixedMath.mul(out1[1], inv);
                out1[2] = FixedMath.mul(az, blend) + FixedMath.mul(out1[2], inv);
                out[0] = FixedMath.mul(bx, blend) + FixedMath.mul(out[0], inv);
                out[1] = FixedMath.mul(by, blend) + FixedMath.mul(out[1], inv);
                out[2] = FixedMath.mul(bz, blend) + FixedMath.mul(out[2], inv);
            }
        }

        // Track anchor: add the anchor point to the camera position and the followed car to the look-at
        if (forcedSlot != -1) {
            int[] out = offsetB;
            int[] out1 = offsetA;
            int[] posC2 = scratchC;
            int[] posD2 = scratchD;
            track.evaluate(forcedSlot, posC2, posD2, null);
            posD2[1] = posD2[2];
            FixedMath.normalize(posD2);
            int targetCountNow = targetCount;
            int ox = posC2[0] + FixedMath.mul(-posD2[1], targetCountNow);
            int oy = posC2[1];
            int oz = posC2[2] + FixedMath.mul(posD2[0], targetCountNow);
            out1[0] += ox; out1[1] += oy; out1[2] += oz;
            out[0] += currentFace.getX(); out[1] += currentFace.getY(); out[2] += currentFace.getZ();
        }

        // Final eye and look-at points, relative to the car unless anchored to the track
        int ox = offsetA[0], oy = offsetA[1], oz = offsetA[2];
        int cx = offsetB[0], cy = offsetB[1], cz = offsetB[2];
        // Without an anchor both points are relative to the followed car.
        if (forcedSlot == -1) {
            ox += carX; oy += carY; oz += carZ;
            cx += carX; cy += carY; cz += carZ;
        }
        // The shake moves only the eye; the sky and countdown groups follow the unshaken eye.
        GameCanvas.lookAt(cameraTransform, ox + shakeOffsets[0], oy + shakeOffsets[1], oz + shakeOffsets[2], cx, cy, cz);
        GameCanvas.setTranslation(trackNode, ox, oy, oz);
        GameCanvas.setTranslation(backgroundNode, ox, oy, oz);

        // --- Camera perspective transition ---
        if (fovChanging) {
            modeCounter += dt;
            // The field of view moves linearly from startFov to targetFov over modeTimer ms.
            int blendTime = FixedMath.inverseLerp(0, modeTimer, modeCounter);
            fieldOfView = startFov + FixedMath.mul(targetFov - startFov, blendTime);
            GameCanvas.setPerspective(camera, fieldOfView, cameraDistance, 6553, 0x4B0000);
            if (modeCounter >= modeTimer) fovChanging = false;
        }

    }

    /**
     * Starts a kick of 0x8000 unless one is running. The strength is clamped to 0..65536 and
     * scaled by 0x2666 (0.15), so 32768 gives a peak offset of 4915.
     */
    private void triggerKick(int strength) {
        if (kickTimer > 0) return;
        strength = Math.min(0x10000, Math.max(0, strength));
        kickTimer   = 0x8000;
        kickStrength = FixedMath.mul(0x2666, strength);
    }

    /**
     * When lock is set, steers the player's car. It then moves every vehicle, re-sorts them, tests
     * each against its next three neighbours in cars2 for contacts and near misses, and picks
     * follow targets for flag-1 vehicles.
     */
    private void updateVehicle(int dt, boolean lock) {
        if (lock) {
            int steerDt = dt;
            // Quarter time slows dt, so steering runs four times as fast to feel the same.
            if (this.isBoosting) {
                steerDt = dt << 2;
            }

            // steering speed builds up while a steering key is held
            if (!this.isKeyPressed(1) && !this.isKeyPressed(2)) {
                sizeE = 0;
            } else {
                // Holding a steering key builds sizeE; the steering rate starts at half steerAccel
                // and is capped at twice it.
                sizeE += FixedMath.mul(FixedMath.mul(58982, this.steerAccel), steerDt << 6);
                sizeDiff2 = (this.steerAccel >> 1) + sizeE;
                if (sizeDiff2 > this.steerAccel << 1) {
                    sizeDiff2 = this.steerAccel << 1;
                }
            }

            int scaledDt = steerDt << 6;
            int speed = this.playerCar.getSpeedRatio();
            int steerRate = sizeDiff2;
            int returnRate = this.brakeValue;
            int yaw = this.elapsed;
            int tilt = this.raceMode;
            // speedFactor is 0.8 × the speed ratio; it shrinks the grip range at speed.
            int speedFactor = FixedMath.mul(52428, speed);
            int steerDir = this.playerCar.getSteerDir();
            int centerYaw;
            // The curve under the car sets a centre yaw from STEER_ANGLES, negated for a positive
            // steerDir, that the steering settles on.
            if (steerDir == 0) {
                centerYaw = 0;
            } else {
                int angle = STEER_ANGLES[Math.abs(steerDir)];
                centerYaw = steerDir > 0 ? -angle : angle;
            }
            int maxTilt = this.handling;
            // steerLimit falls from the car's handling at rest to 0.2 of it at a full speed ratio.
            // yawRange is handling × steerLimit, capped at handling, times 16, and at least 16384;
            // yawLimit is twice that, capped at 8 × handling.
            int steerLimit = FixedMath.mul(65536 - speedFactor, this.canvas.getHandling());
            int yawRange = Math.max(Math.min(FixedMath.mul(this.handling, steerLimit), maxTilt) << 4, 16384);
            int yawLimit = yawRange << 1;
            if (yawLimit > maxTilt << 3) {
                yawLimit = maxTilt << 3;
            }

            this.isSkidding = false;
            int travelled = this.playerCar.getTrackPos() - this.lastDistance;
            this.lastDistance = this.playerCar.getTrackPos();
            // Moving through a curve drifts yaw and tilt toward its centre in proportion to the
            // distance, an eighth as much while steering, then clamps them to the limits.
            if (travelled > 0) {
                int drift = FixedMath.mul(centerYaw, FixedMath.div(travelled, 87381));
                if (this.isKeyPressed(1) || this.isKeyPressed(2)) {
                    drift >>= 3;
                }
                yaw += drift;
                tilt += drift;
                if (yaw < -yawLimit + centerYaw) {
                    yaw = -yawLimit + centerYaw;
                }
                if (yaw > yawLimit + centerYaw) {
                    yaw = yawLimit + centerYaw;
                }
            }

            // Steering works unless flag 1024 is set with no forward speed; with no key held, the
            // yaw returns to the centre at returnRate.
            if (!this.playerCar.hasFlag(1024) || this.playerCar.getForward() > 0) {
                if (this.isKeyPressed(1)) {
                    yaw -= FixedMath.mul(steerRate, scaledDt);
                    if (yaw < -yawLimit + centerYaw) {
                        yaw = -yawLimit + centerYaw;
                    }
                } else if (this.isKeyPressed(2)) {
                    yaw += FixedMath.mul(steerRate, scaledDt);
                    if (yaw > yawLimit + centerYaw) {
                        yaw = yawLimit + centerYaw;
                    }
                } else if (yaw != centerYaw) {
                    if (yaw > centerYaw) {
                        yaw -= FixedMath.mul(returnRate, scaledDt);
                        if (yaw < centerYaw) {
                            yaw = centerYaw;
                        }
                    } else {
                        yaw += FixedMath.mul(returnRate, scaledDt);
                        if (yaw > centerYaw) {
                            yaw = centerYaw;
                        }
                    }
                }
            }

            int slip = Math.abs(FixedMath.mul(this.elapsed, steerLimit));
            // With flag 1024 and a slip above 13107 (0.2), the yaw is pushed toward the tilt.
            if (this.playerCar.hasFlag(1024) && slip > 13107) {
                if (this.raceMode > this.elapsed) {
                    yaw -= FixedMath.mul(steerRate, scaledDt);
                    if (yaw < -yawLimit + centerYaw) {
                        yaw = -yawLimit + centerYaw;
                    }
                } else if (this.raceMode < this.elapsed) {
                    yaw += FixedMath.mul(steerRate, scaledDt);
                    if (yaw > yawLimit + centerYaw) {
                        yaw = yawLimit + centerYaw;
                    }
                }
            }

            // hitting the track edge
            int heading = this.playerCar.getAngle();
            // Past lateral ±137625 (2.1) the car is pushed back, sparks fly when it is fast, the
            // yaw recovers by steerLimit of itself, and forward speed drops to 0.98 of itself
            // while it stays above 122880.
            if (heading >= 137625 || heading <= -137625) {
                int push = FixedMath.mul(98304, speedFactor);
                if (heading >= 137625) {
                    if (speedFactor > 16384) {
                        this.spawnEffect(this.playerCar.getForward(), this.playerCar.getTrackPos(), 154009);
                    }
                    this.replayCount = -push;
                } else {
                    if (speedFactor > 16384) {
                        this.spawnEffect(this.playerCar.getForward(), this.playerCar.getTrackPos(), -154009);
                    }
                    this.replayCount = push;
                }
                yaw += FixedMath.mul(-yaw, steerLimit);
                int slowed = FixedMath.mul(this.playerCar.getForward(), 64225);
                if (122880 < slowed) {
                    this.playerCar.setForward(slowed);
                }
            }

            this.elapsed = yaw;
            // sizeB, an eighth of the yaw with the sign flipped, leans the model.
            this.sizeB = -(yaw >> 3);

            // Inside the grip range the tilt follows the yaw. Outside it the car skids, and the
            // tilt is pulled toward half the range at eight times the rate, scaled by speed.
            if (yaw >= -yawRange + centerYaw && yaw <= yawRange + centerYaw) {
                int tiltStep = FixedMath.mul(FixedMath.mul(steerRate, scaledDt), 65536 - speedFactor) << 1;
                if (this.raceMode > this.elapsed) {
                    tilt -= tiltStep;
                    if (tilt < -yawRange + centerYaw) {
                        tilt = -yawRange + centerYaw;
                    }
                } else if (this.raceMode < this.elapsed) {
                    tilt += tiltStep;
                    if (tilt > yawRange + centerYaw) {
                        tilt = yawRange + centerYaw;
                    }
                }
            } else {
                int tiltStep = FixedMath.mul(FixedMath.mul(steerRate, scaledDt), speedFactor) << 3;
                this.isSkidding = true;
                if (this.raceMode < (-yawRange >> 1) + centerYaw) {
                    tilt += tiltStep;
                    if (tilt > (-yawRange >> 1) + centerYaw) {
                        tilt = (-yawRange >> 1) + centerYaw;
                    }
                } else if (this.raceMode > (yawRange >> 1) + centerYaw) {
                    tilt -= tiltStep;
                    if (tilt < (yawRange >> 1) + centerYaw) {
                        tilt = (yawRange >> 1) + centerYaw;
                    }
                } else {
                    int settle = FixedMath.mul(FixedMath.mul(steerRate, scaledDt), 65536 - speedFactor);
                    if (this.raceMode > this.elapsed) {
                        tilt -= settle;
                        if (tilt < (-yawRange >> 1) + centerYaw) {
                            tilt = (-yawRange >> 1) + centerYaw;
                        }
                    } else if (this.raceMode < this.elapsed) {
                        tilt += settle;
                        if (tilt > (yawRange >> 1) + centerYaw) {
                            tilt = (yawRange >> 1) + centerYaw;
                        }
                    }
                }
            }

            if (!this.isKeyPressed(1) && !this.isKeyPressed(2) && !this.isSkidding) {
                // With no steering and no skid the tilt loses a quarter each update: 4000 becomes
                // 3000.
                tilt = tilt * 3 / 4;
            }
            this.raceMode = tilt;
            this.playerCar.applySteering();

            {
                int frameDt = dt << 6;
                int carSpeed = this.playerCar.getSpeedRatio();
                // turn = elapsed / handling × speed ratio × 2 over this frame's fixed-point time;
                // airborne cars turn half as much.
                int turn = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(this.elapsed, this.handling), carSpeed), 131072), frameDt);
                int dir = this.playerCar.getSteerDir();

                int steerDir2 = this.playerCar.getSteerDir();
                // The curve itself adds a spin of TURN_RATES × 0.16 × forward, opposite in sign to
                // steerDir; steering into the curve scales it by steerGain × 0.8.
                int targetSpin;
                if (steerDir2 == 0) {
                    targetSpin = 0;
                } else {
                    int forwardFactor = FixedMath.mul(this.playerCar.getForward(), 10485);
                    int rate = FixedMath.mul(TURN_RATES[Math.abs(steerDir2)], forwardFactor);
                    targetSpin = steerDir2 > 0 ? -rate : rate;
                }

                int spin = FixedMath.mul(targetSpin, frameDt);
                if (dir < 0 && this.isKeyPressed(1) || dir > 0 && this.isKeyPressed(2)) {
                    spin = FixedMath.mul(FixedMath.mul(spin, this.steerGain), 52428);
                }

                // remaining chases the target spin at 49152 per fixed-point second in curves and
                // 14745 on straights; a target of the opposite sign first drops it to 0.
                int spinAccel;
                if (dir == 0) {
                    spinAccel = 14745;
                } else {
                    spinAccel = 49152;
                }

                if (spin < 0 && this.remaining > 0 || spin > 0 && this.remaining < 0) {
                    this.remaining = 0;
                }

                if (this.remaining < spin) {
                    this.remaining += FixedMath.mul(spinAccel, frameDt);
                    if (this.remaining > spin) {
                        this.remaining = spin;
                    }
                } else if (this.remaining > spin) {
                    this.remaining -= FixedMath.mul(spinAccel, frameDt);
                    if (this.remaining < spin) {
                        this.remaining = spin;
                    }
                }

                int oldAngle = this.playerCar.getAngle();
                int newAngle;
                if (this.playerCar.isAirborne()) {
                    newAngle = oldAngle + (turn >> 1);
                } else {
                    newAngle = oldAngle + turn;
                }
                newAngle += this.remaining + FixedMath.mul(this.playerCar.getAngularRate(), frameDt);

                // A wall or rival push in replayCount adds to the angle and decays toward 0 by
                // 19660 (0.3) per fixed-point second.
                if (this.replayCount != 0) {
                    newAngle += FixedMath.mul(this.replayCount, frameDt);
                    if (this.replayCount > 0) {
                        this.replayCount -= FixedMath.mul(19660, frameDt);
                        if (this.replayCount < 0) {
                            this.replayCount = 0;
                        }
                    } else {
                        this.replayCount += FixedMath.mul(19660, frameDt);
                        if (this.replayCount > 0) {
                            this.replayCount = 0;
                        }
                    }
                }

                // The angular rate is the change over this frame, so other code sees the combined
                // turning.
                this.playerCar.setAngularRate(FixedMath.div(newAngle - oldAngle, frameDt));
                this.playerCar.setPosition(newAngle);

                // Beyond ±137625 the car is off track and gets flag 2048. In a race with police
                // (boostTime > 0), the first engaged vehicle with health above 6553 crashes, once
                // until clearDirty.
                boolean offTrack = newAngle < -137625 || newAngle > 137625;
                boolean turningHard = dir < 0 && newAngle < -32768 || dir > 0 && newAngle > 32768;

                // Counts how many updates in the current steer direction were spent turning hard
                // (past ±32768 into the curve) or not.
                if (dir != this.lastStateCode) {
                    this.lastStateCode = dir;
                    this.airborneCount = 0;
                    this.groundedCount = 0;
                }

                if (dir != 0) {
                    if (turningHard) {
                        this.airborneCount++;
                    } else {
                        this.groundedCount++;
                    }
                }

                if (offTrack) {
                    this.playerCar.addFlag(2048);
                    if (this.boostTime > 0 && !this.crashed) {
                        for (int slot = 0; slot < 4; slot++) {
                            Vehicle vehicle = this.activeObjects[slot];
                            if (vehicle != null && vehicle.getHealth() > 6553) {
                                vehicle.crash();
                                this.crashed = true;
                                break;
                            }
                        }
                    }
                } else {
                    this.playerCar.clearFlag(2048);
                }

                if (this.fadeTimer > 0) {
                    this.fadeTimer -= dt;
                    if (this.fadeTimer < 0) {
                        this.fadeTimer = 0;
                    }
                }

                this.effectOverlay.update(dt);

                // The boost start plays track 9, records the rank, reports achievement 131072 and
                // widens the view to 90 degrees over 1 s.
                if (this.playerCar.isBoosting() && !this.boostReady && this.carType > 0) {
                    this.boostReady = true;
                    this.canvas.startTrack(9, true);
                    this.rankPending = this.playerCar.getRank();
                    this.canvas.updateAchievement(131072, 1);
                    this.beginFovChange(5898240, 1000);
                } else if (!this.playerCar.isBoosting()) {
                    // The boost end clears the shake and returns the view to 70 degrees over 3 s.
                    // Without boost, the charge refills only when isInteractive allows it.
                    if (this.boostReady) {
                        this.boostReady = false;
                        for (int axis = 0; axis < 3; axis++) {
                            this.shakeOffsets[axis] = 0;
                        }
                        this.beginFovChange(4587520, 3000);
                    }

                    int boost;
                    if (this.isInteractive() && (boost = this.boostAmount) < 6553600) {
                        int refilled = boost + FixedMath.mul(36044, frameDt);
                        if (refilled > 6553600) {
                            refilled = 6553600;
                        }
                        this.boostAmount = refilled;
                    }
                } else {
                    // The boost drains each frame and stops when the charge is empty.
                    this.boostAmount -= FixedMath.mul(1091829, frameDt);
                    if (this.boostAmount < 0) {
                        this.boostAmount = 0;
                        this.playerCar.setBoosting(false);
                    }

                    int time = this.playerCar.getRank();
                    if (this.rankPending - time > 1) {
                        this.canvas.updateAchievement(16, 1);
                    }
                }

                int currentSpeed = this.playerCar.getSpeedRatio();
                boolean speedFire = this.playerCar.isBoosting();
                // boosterOn needs a speed ratio above 39321 (0.6) and the particles above 58982
                // (0.9); with modeLocked set, they also need a target view other than 70 degrees.
                boolean boosterOn = speedFire && (!this.modeLocked || this.targetFov != 4587520) && currentSpeed > 39321;
                boolean particlesOn = boosterOn && currentSpeed > 58982;

                if (speedFire && !this.carGroup.isRenderingEnabled()) {
                    this.carGroup.setRenderingEnable(true);
                } else if (!speedFire && this.carGroup.isRenderingEnabled()) {
                    this.carGroup.setRenderingEnable(false);
                }

                if (boosterOn && !this.carNode.isRenderingEnabled()) {
                    this.carNode.setRenderingEnable(true);
                    this.animator.play(9, true, true);
                } else if (!boosterOn && this.carNode.isRenderingEnabled()) {
                    this.carNode.setRenderingEnable(false);
                    this.animator.stop();
                } else if (boosterOn) {
                    this.animator.update(dt);
                }

                this.frontRightWheel.setRenderingEnable(particlesOn);

                if (speedFire) {
                    // While boosting, the eye shakes by an amount that rises with rpm.
                    int shake = FixedMath.mul(FixedMath.lerp(0, 12582912, this.playerCar.getRpm() << 6), 1966);
                    for (int axis = 0; axis < 3; axis++) {
                        this.shakeOffsets[axis] = this.canvas.randomRange(-shake, shake);
                    }
                }

                if (this.effectOverlay.isPlaying()) {
                    int frame = this.effectOverlay.frame;
                    Node[] nodes = this.playerCar.getNodes();
                    nodes[14].animate(frame);
                    nodes[15].animate(frame);
                }

                if (this.animator.isPlaying()) {
                    int frame = this.animator.frame;
                    this.carNode.animate(frame);
                    this.frontRightWheel.animate(frame);
                }

                // wall scrape and tyre spark effects
                int dir2 = this.playerCar.getSteerDir();
                int carHeading = this.playerCar.getAngle();
                boolean scrapeLeft = false;
                boolean scrapeRight = false;
                boolean sparkLeft = false;
                boolean sparkRight = false;

                if (!this.playerCar.isDestroyed() && !this.playerCar.isSpinning()) {
                    // On track there are sparks on both sides when braking almost at a stop, and
                    // on one side when steering hard with the curve above forward speed 368640.
                    // Off track above 122880, the side that went over scrapes, and both sides do
                    // when it is more than 19660 past the edge.
                    if (carHeading >= -137625 && carHeading <= 137625) {
                        if (this.playerCar.isBraking() && !this.playerCar.isReversing() && this.playerCar.getSpeedRatio() < 13107) {
                            sparkLeft = true;
                            sparkRight = true;
                        } else if (dir2 != 0 && this.playerCar.getForward() > 368640) {
                            if (dir2 < -1 && this.isKeyPressed(1)) {
                                sparkRight = true;
                            } else if (dir2 > 1 && this.isKeyPressed(2)) {
                                sparkLeft = true;
                            }
                        } else {
                            sparkLeft = false;
                            sparkRight = false;
                        }
                    } else if (this.playerCar.getForward() > 122880) {
                        if (carHeading < -137625) {
                            int over = -137625 - carHeading;
                            scrapeLeft = true;
                            if (over > 19660) {
                                scrapeRight = true;
                            }
                        } else {
                            int over = carHeading - 137625;
                            scrapeRight = true;
                            if (over > 19660) {
                                scrapeLeft = true;
                            }
                        }
                    }
                } else if (this.playerCar.isSpinning()) {
                    sparkLeft = true;
                    sparkRight = true;
                }

                // Effects 0 and 1 are the left and right scrapes and 2 and 3 the left and right
                // sparks. The order matters: 0 and 1 clear the spark on their side before 2 and 3
                // read it.
                for (int effect = 0; effect < 4; effect++) {
                    int startState;
                    int stopState;
                    int loopState;
                    boolean active;
                    Animation wheels;
                    Node bodies;
                    switch (effect) {
                        case 2:
                        case 3:
                            startState = 2;
                            stopState = 3;
                            loopState = 1;
                            if (effect == 3) {
                                active = sparkRight;
                                wheels = this.laneLeftBodies[1];
                                bodies = this.carNodes[1];
                                break;
                            }
                            active = sparkLeft;
                            wheels = this.laneLeftBodies[0];
                            bodies = this.carNodes[0];
                            break;
                        default:
                            startState = 5;
                            stopState = 6;
                            loopState = 4;
                            if (effect == 1) {
                                active = scrapeRight;
                                wheels = this.laneRightBodies[1];
                                bodies = this.carNodes2[1];
                                sparkRight = sparkRight && !scrapeRight;
                                break;
                            }
                            active = scrapeLeft;
                            wheels = this.laneRightBodies[0];
                            bodies = this.carNodes2[0];
                            sparkLeft = sparkLeft && !scrapeLeft;
                            break;
                    }

                    int state = wheels.commandId;
                    boolean wheelsPlaying = wheels.isPlaying();

                    // An effect plays its start clip and loops once that finishes. When it turns
                    // off, the stop clip plays once; the node shows only while a clip plays.
                    if (active) {
                        if (!wheelsPlaying) {
                            if (state == startState) {
                                wheels.play(loopState, true, true);
                            } else {
                                wheels.play(startState, true, false);
                            }
                        }
                    } else if (wheelsPlaying && state != stopState) {
                        wheels.play(stopState, true, false);
                    }
                    bodies.setRenderingEnable(wheels.isPlaying());
                    wheels.update(dt);
                }

                // yawInput counts the held time in the key's direction, restarting when the key
                // changes.
                int hold = this.yawInput;
                int newHold;
                if (this.isKeyPressed(1)) {
                    if (hold > 0) {
                        hold = 0;
                    }
                    newHold = hold - FixedMath.mul(65536, frameDt);
                } else if (this.isKeyPressed(2)) {
                    if (hold < 0) {
                        hold = 0;
                    }
                    newHold = hold + FixedMath.mul(65536, frameDt);
                } else {
                    newHold = 0;
                }
                this.yawInput = newHold;
            }

            // A new top speed is stored and reported in units of forward >> 12.
            int forward = this.playerCar.getForward();
            if (forward > this.playerCar.getMaxForward()) {
                this.playerCar.setMaxForward(forward);
                this.canvas.updateAchievement(32768, forward >> 12);
            }

            // Stopping in state 57 without flag 1024 plays track 7.
            if (this.scene.currentState() == 57 && forward == 0 && !this.playerCar.hasFlag(1024)) {
                this.canvas.startTrack(7, true);
            }

            if (forward > 589824 && !this.soundOn && !this.boostReady) {
                this.soundOn = true;
            } else if (this.soundOn && forward < 65536) {
                this.soundOn = false;
            }
        }

        this.updateVehicles(dt);
        this.sortByPosition();
        if (carsByDistance != null) {
            this.sortCarsByDistance();
        }

        // the time since the last ram of a rival, and what is left of the wait after a contact or near miss
        this.hitTimer += dt;
        this.collisionCooldown -= dt;
        // cars2 is sorted by track position, so the next three live entries are the nearest
        // vehicles ahead; the index wraps to the start for looped tracks.
        Vehicle[] cars = this.cars2;
        int count = cars.length;

        for (int index = 0; index < count; index++) {
            Vehicle carRef = cars[index];
            if (!carRef.isAlive()) {
                continue;
            }

            // A flag-16 vehicle does not start checks of its own; it is tested only as the other
            // vehicle.
            if (!carRef.hasFlag(16)) {
                // check the next few cars for contact
                int offset = 0;
                int checked = 0;
                while (checked < 3) {
                    int otherIndex = index + offset + 1;
                    if (otherIndex >= count) {
                        otherIndex -= count;
                    }
                    if (otherIndex == index) {
                        break;
                    }

                    Vehicle c = cars[otherIndex];
                    if (c.isAlive()) {
                        boolean linkCars = true;
                        checked++;

                        boolean collisionFlag;
                        if (carRef.isOnTrack() && c.isOnTrack()) {
                            // A contact needs both vehicles on track, radii within 196608, a gap
                            // ahead of 0 to 58982 and a side gap of at most 58982. Only then are
                            // the footprint quads built and intersected.
                            if (carRef.getRadius() <= 196608 && c.getRadius() <= 196608) {
                                int gap = carRef.deltaHeading(c);
                                if (gap <= 58982 && gap >= 0) {
                                    if (Math.abs(carRef.crossProduct(c)) > 58982) {
                                        collisionFlag = false;
                                    } else {
                                        this.renderUnit(carRef, this.cameraPath);
                                        this.renderUnit(c, this.rightPosition);
                                        collisionFlag = Controller.segmentsIntersect(this.cameraPath, this.rightPosition);
                                    }
                                } else {
                                    collisionFlag = false;
                                }
                            } else {
                                collisionFlag = false;
                            }
                        } else {
                            collisionFlag = false;
                        }

                        if (collisionFlag) {
                            // Any contact with the player shakes the screen and holds off
                            // near-miss checks for 500 ms.
                            if (carRef.isPlayerControlled() || c.isPlayerControlled()) {
                                this.canvas.shakeScreen();
                                this.collisionCooldown = 500;
                            }

                            // Against a flag-16 obstacle the hit counts when the other vehicle is
                            // the player, in a challenge race, or when it is a flag-1 computer car
                            // and the obstacle is not kind 23 or 24. Kind 24 plays track 11,
                            // others track 10.
                            if (c.hasFlag(16)) {
                                int kind = c.getKind();
                                linkCars = carRef.isPlayerControlled() || this.canvas.isChallengeMode()
                                        || carRef.hasFlag(1) && !carRef.isPlayerControlled() && kind != 24 && kind != 23;
                                if (linkCars) {
                                    if (c.getKind() == 24) {
                                        this.canvas.playTrack(11);
                                    } else {
                                        this.canvas.playTrack(10);
                                    }
                                    this.resolveCollision(carRef, c);
                                }
                            } else {
                                Vehicle player = this.playerCar;
                                int carWidth = carRef.getWidth();
                                int carLength = carRef.getLength();
                                int carAngle = carRef.getAngle();
                                int otherWidth = c.getWidth();
                                int otherLength = c.getLength();
                                int otherAngle = c.getAngle();
                                int clW = this.track.getTotalLength();
                                int lateralGap = c.getAngle() - carRef.getAngle();
                                int trackGap = c.getTrackPos() - carRef.getTrackPos();
                                // wrap the gap around the track loop
                                if (Math.abs(trackGap) > clW >> 1) {
                                    if (trackGap > 0) {
                                        trackGap -= clW;
                                    } else {
                                        trackGap += clW;
                                    }
                                }
                                boolean lP = carRef == player || c == player;
                                carRef.setCollided(true);
                                c.setCollided(true);
                                int hitType;

                                travel:
                                {
                                    // A side gap under half the summed widths, with a track gap
                                    // over a quarter of the summed lengths, counts as a front or
                                    // rear hit; anything else is a side contact.
                                    if (Math.abs(lateralGap) < carWidth + otherWidth >> 1 && Math.abs(trackGap) > carLength + otherLength >> 2) {
                                        // front or rear hit
                                        int iA = carRef.getAngle();
                                        int iC = c.getAngle();
                                        int iE_2;
                                        int iG_2;
                                        int carSide;
                                        int otherSide;
                                        // When isAhead(carRef, c) holds, carRef gets turn state 6
                                        // and c gets 5 (difficulty below 40) or 6; otherwise
                                        // carRef gets 6 and c gets 7.
                                        if (Vehicle.isAhead(carRef, c)) {
                                            iE_2 = 6;
                                            if (this.canvas.getRaceDifficulty() < 40) {
                                                iG_2 = 5;
                                            } else {
                                                iG_2 = 6;
                                            }
                                            carSide = iC > iA ? 1 : 0;
                                            if (c.getKind() == 10) {
                                                if (c.getSubKind() == 2) {
                                                    otherSide = 0;
                                                } else {
                                                    otherSide = 1;
                                                }
                                            } else {
                                                otherSide = carSide;
                                            }
                                            // A flag-4 car hitting a subkind-1 vehicle that is not
                                            // kind 8 or 9, above forward speed 491520, gets state
                                            // 11.
                                            if (carRef.hasFlag(4)) {
                                                if (c.getKind() != 8 && c.getKind() != 9
                                                        && c.getSubKind() == 1 && carRef.getForward() > 491520) {
                                                    iE_2 = 11;
                                                }
                                            }
                                        } else {
                                            iE_2 = 6;
                                            iG_2 = 7;
                                            carSide = iC < iA ? 1 : 0;
                                            otherSide = carSide == 0 ? 1 : 0;
                                        }

                                        // Flag 8388608 vehicles take no turn state; they slide
                                        // aside with alignHeading instead.
                                        if (carRef.hasFlag(8388608) || c.hasFlag(8388608)) {
                                            if (carRef.hasFlag(8388608)) {
                                                this.alignHeading(carRef, c);
                                                iE_2 = -1;
                                            }
                                            if (c.hasFlag(8388608)) {
                                                this.alignHeading(c, carRef);
                                                iG_2 = -1;
                                            }
                                        }
                                        if (iE_2 != -1) {
                                            carRef.setTurnState(iE_2, carSide);
                                        }
                                        if (iG_2 != -1) {
                                            c.setTurnState(iG_2, otherSide);
                                        }
                                        hitType = carRef == this.playerCar ? iE_2 : iG_2;

                                        int mf = carRef.getForward();
                                        int of = c.getForward();
                                        // For the player, such a fast hit runs command 17 or 19 by
                                        // difficulty. Any other hit kicks the camera by the
                                        // closing speed times 8738 (about 0.133), capped at 65536.
                                        if (carRef == player) {
                                            if (c.getKind() != 8 && c.getKind() != 9
                                                    && c.getSubKind() == 1 && this.playerCar.getForward() > 491520) {
                                                this.activeNode2.setRenderingEnable(false);
                                                this.animating = false;
                                                this.runCommand(this.canvas.getRaceDifficulty() < 50 ? 17 : 19);
                                                this.canvas.reportAchievement(8192);
                                            } else {
                                                int impact;
                                                if (Vehicle.isAhead(carRef, c)) {
                                                    impact = mf + of;
                                                } else {
                                                    impact = mf - of;
                                                }
                                                this.triggerKick(Math.min(65536, FixedMath.mul(impact, 8738)));
                                            }
                                        }

                                        int carNewForward;
                                        int otherNewForward;
                                        // Speed exchange. If carRef is ahead it keeps 0.3 of its
                                        // speed and c is sent back at −1.0 of it, skipped when c
                                        // is the player; mf 600000 gives 180000 and −600000.
                                        // Otherwise carRef takes 0.9 of c's speed, c gains 0.05 of
                                        // carRef's, and a computer c spins by their lateral gap.
                                        if (!carRef.hasFlag(8388608) && !c.hasFlag(8388608)) {
                                            if (Vehicle.isAhead(carRef, c)) {
                                                if (c == this.playerCar) {
                                                    break travel;
                                                }
                                                carNewForward = FixedMath.mul(mf, 19660);
                                                otherNewForward = -FixedMath.mul(mf, 65536);
                                            } else {
                                                if (carRef == player) {
                                                    this.triggerKick(Math.min(65536, FixedMath.mul(mf - of, 8738)));
                                                }
                                                carNewForward = Math.max(0, FixedMath.mul(of, 58982));
                                                otherNewForward = of + Math.max(0, FixedMath.mul(mf, 3276));
                                                if (c != player) {
                                                    int fa = carRef.getAngle();
                                                    int fC = c.getAngle();
                                                    int spinAmount = Math.min(FixedMath.div(Math.abs(fa - fC), 19660), 65536);
                                                    if (fa > fC) {
                                                        c.applySpin(-FixedMath.mul(216268, spinAmount));
                                                    } else {
                                                        c.applySpin(FixedMath.mul(216268, spinAmount));
                                                    }
                                                }
                                            }
                                        } else {
                                            // With a heavy (flag 8388608) vehicle the light one's
                                            // speed sets both. The heavy one takes −0.8 of it when
                                            // ahead, else 0.8 of it plus 0.3 × its 0.55 share; the
                                            // light one keeps 0.55, and the heavy one spins.
                                            Vehicle heavy;
                                            Vehicle light;
                                            int lightForward;
                                            if (carRef.hasFlag(8388608)) {
                                                heavy = carRef;
                                                light = c;
                                                lightForward = of;
                                            } else {
                                                heavy = c;
                                                light = carRef;
                                                lightForward = mf;
                                            }
                                            int bounce = FixedMath.mul(lightForward, 52428);
                                            int carry = FixedMath.mul(lightForward, 36044);
                                            int response;
                                            if (Vehicle.isAhead(heavy, light)) {
                                                response = -bounce;
                                            } else {
                                                response = bounce + FixedMath.mul(carry, 19660);
                                            }
                                            int heavyHeading = heavy.getAngle();
                                            int lightHeading = light.getAngle();
                                            int spinAmount = FixedMath.mul(144179, FixedMath.mul(lightForward, 10485));
                                            if (heavyHeading > lightHeading) {
                                                heavy.applySpin(spinAmount);
                                            } else {
                                                heavy.applySpin(-spinAmount);
                                            }
                                            if (carRef == heavy) {
                                                carNewForward = response;
                                                otherNewForward = carry;
                                            } else {
                                                carNewForward = carry;
                                                otherNewForward = response;
                                            }
                                        }
                                        carRef.setForward(carNewForward);
                                        c.setForward(otherNewForward);
                                        // c is placed ahead of carRef by carRef's length plus 6553
                                        // (0.1), so the two no longer overlap.
                                        c.setDistance(carRef.getTrackPos() + (carRef.getLength() + 6553));
                                        c.syncLayout();
                                    } else {
                                        // side-by-side contact
                                        int steerCar = carRef.getSteerDir();
                                        int fa = carRef.getAngle();
                                        int fC = c.getAngle();
                                        int carLane = carRef.getLaneOffset();
                                        int otherLane = c.getLaneOffset();
                                        int carLaneAbs = Math.abs(carLane);
                                        int otherLaneAbs = Math.abs(otherLane);
                                        int laneGap = Math.abs(carLane - otherLane);
                                        Vehicle leftCar;
                                        Vehicle rightCar;
                                        if (fa > fC) {
                                            leftCar = c;
                                            rightCar = carRef;
                                        } else {
                                            leftCar = carRef;
                                            rightCar = c;
                                        }
                                        Vehicle steeredInto = null;
                                        if (steerCar > 0) {
                                            steeredInto = leftCar;
                                        } else if (steerCar < 0) {
                                            steeredInto = rightCar;
                                        }
                                        int severity;
                                        // Severity from the lane gap: under 65536 gives 0, under
                                        // 131072 gives 1, else 2. The car farther from the lane
                                        // centre gets one less, and below difficulty 40 a fast car
                                        // that the other steered into gets 2.
                                        if (laneGap < 65536) {
                                            severity = 0;
                                        } else if (laneGap < 131072) {
                                            severity = 1;
                                        } else {
                                            severity = 2;
                                        }
                                        int carSeverity = severity;
                                        int otherSeverity = severity;
                                        if (carLaneAbs > otherLaneAbs) {
                                            carSeverity--;
                                        } else if (otherLaneAbs > carLaneAbs) {
                                            otherSeverity--;
                                        }
                                        if (steeredInto != null && this.canvas.getRaceDifficulty() < 40 && steeredInto.getForward() > 327680 && severity < 2) {
                                            if (carRef == steeredInto) {
                                                carSeverity = 2;
                                            } else {
                                                otherSeverity = 2;
                                            }
                                        }
                                        if (carRef.hasFlag(8388608)) {
                                            this.alignHeading(carRef, c);
                                        } else if (c.hasFlag(8388608)) {
                                            this.alignHeading(c, carRef);
                                        } else {
                                            int carSide;
                                            int otherSide;
                                            if (carRef == leftCar) {
                                                carSide = 1;
                                                otherSide = 0;
                                            } else {
                                                carSide = 0;
                                                otherSide = 1;
                                            }
                                            if (carSeverity != -1) {
                                                carRef.setTurnState(carSeverity, carSide);
                                            }
                                            if (otherSeverity != -1) {
                                                c.setTurnState(otherSeverity, otherSide);
                                            }
                                        }
                                        hitType = severity;

                                        int carPos = carRef.getAngle();
                                        int otherPos = c.getAngle();
                                        Vehicle opponent = carRef == this.playerCar ? c : carRef;
                                        boolean withPlayer = carRef == this.playerCar || c == this.playerCar;
                                        boolean rivalInvolved = carRef.isRival() || c.isRival();
                                        boolean strongRival = opponent.isRival() && opponent.hasFlag(16777216);
                                        // A contact between the player and a rival pushes the
                                        // player's angle by 45875, or by 58982 for a flagged
                                        // rival, away from the rival when the player is moving.
                                        if (withPlayer && rivalInvolved) {
                                            int playerForward = player.getForward();
                                            int push = 45875;
                                            if (strongRival) {
                                                push = 58982;
                                            }
                                            int playerPos = carRef == player ? carPos : otherPos;
                                            int opponentPos = carRef == player ? otherPos : carPos;
                                            if (playerForward > 122880) {
                                                if (playerPos > opponentPos) {
                                                    this.replayCount = push;
                                                } else {
                                                    this.replayCount = -push;
                                                }
                                            }
                                        }
                                        // separateBodies keeps its second vehicle on its own side
                                        // of the first. The player's car is the fixed one unless
                                        // the rival is flagged; between computer cars, the one
                                        // laterally nearer the player stays put.
                                        int carHalf = carWidth >> 1;
                                        int otherHalf = otherWidth >> 1;
                                        if (carPos < otherPos) {
                                            if (carRef == player) {
                                                if (!strongRival) {
                                                    this.separateBodies(carRef, carPos, carHalf, c, otherHalf, true);
                                                } else {
                                                    this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, false);
                                                }
                                            } else if (c == player) {
                                                if (!strongRival) {
                                                    this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, false);
                                                } else {
                                                    this.separateBodies(carRef, carPos, carHalf, c, otherHalf, true);
                                                }
                                            } else {
                                                int playerPos = player.getAngle();
                                                if (Math.abs(playerPos - carPos) < Math.abs(playerPos - otherPos)) {
                                                    this.separateBodies(carRef, carPos, carHalf, c, otherHalf, true);
                                                } else {
                                                    this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, false);
                                                }
                                            }
                                        } else if (carRef == player) {
                                            if (!strongRival) {
                                                this.separateBodies(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        } else if (c == player) {
                                            if (strongRival) {
                                                this.separateBodies(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        } else {
                                            int playerPos = player.getAngle();
                                            if (Math.abs(playerPos - carPos) < Math.abs(playerPos - otherPos)) {
                                                this.separateBodies(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.separateBodies(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        }
                                        // Side contacts cancel both vehicles' angular rates.
                                        carRef.setAngularRate(0);
                                        c.setAngularRate(0);
                                    }
                                }

                                // Contacts with the player spawn a spark effect at the midpoint of
                                // the two track positions.
                                if (lP) {
                                    this.spawnEffect(carRef.getForward(), carRef.getTrackPos() + c.getTrackPos() >> 1, carAngle + otherAngle >> 1);
                                }
                                if (lP) {
                                    Vehicle opponent = carRef == player ? c : carRef;
                                    // Touching a new vehicle moves rankPhase on by 2 up to 5,
                                    // wraps 5 back to 1, and restarts the 5000 ms timer.
                                    if (opponent != this.leadCar) {
                                        if (this.leadCar != null && this.rankPhase < 5) {
                                            this.rankPhase += 2;
                                        } else if (this.rankPhase == 5) {
                                            this.rankPhase = 1;
                                        }
                                        this.rankTimer = 5000;
                                        this.leadCar = opponent;
                                    }
                                    this.rivalAlerted = false;
                                }
                                if (lP) {
                                    // In a challenge race a hit on a target awards, reporting
                                    // achievement 512 once 500 ms have passed; otherwise a hit on
                                    // a flagged rival awards. An award raises the meter by the
                                    // level's score, or by 2621440 in mode 7 or 1179648 otherwise,
                                    // unless the hit type is 7.
                                    boolean award = false;
                                    boolean hitRival = false;
                                    if (this.canvas.isChallengeMode()) {
                                        if (carRef.isTarget() || c.isTarget()) {
                                            award = true;
                                            if (this.hitTimer >= 500) {
                                                this.canvas.updateAchievement(512, 1);
                                            }
                                        }
                                    } else {
                                        Vehicle rival = carRef.isRival() ? carRef : c.isRival() ? c : null;
                                        if (rival != null) {
                                            hitRival = true;
                                            award = rival.hasFlag(16777216);
                                        }
                                    }
                                    if (award && this.hitTimer >= 500 && hitType != 7) {
                                        int bonus = this.canvas.getScoreForLevel(this.canvas.getRaceRivalLevel());
                                        if (bonus != 0) {
                                            this.accelerate(bonus);
                                        } else if (this.mode == 7) {
                                            this.accelerate(2621440);
                                        } else {
                                            this.accelerate(1179648);
                                        }
                                    }
                                    if (hitRival) {
                                        this.hitTimer = 0;
                                    }
                                }
                                this.canvas.playTrack(8);
                            }

                            if (linkCars) {
                                carRef.linkTo(c);
                                c.linkTo(carRef);
                            }
                        } else if (this.collisionCooldown <= 0) {
                            // near miss by the player at speed
                            boolean nearMiss;
                            if (carRef.isPlayerControlled()) {
                                if (c.hasFlag(1) || c.isCrashed()) {
                                    nearMiss = false;
                                } else if (carRef.getForward() >= 393216) {
                                    if (carRef.isOnTrack() && c.isOnTrack()
                                            && Math.abs(carRef.deltaHeading(c)) <= 19660
                                            && Math.abs(carRef.crossProduct(c)) <= 45875) {
                                        int closing;
                                        if (Vehicle.isAhead(carRef, c)) {
                                            closing = carRef.getForward() + c.getForward();
                                        } else {
                                            closing = Math.abs(carRef.getForward() - c.getForward());
                                        }
                                        // Closing speed is the sum when isAhead holds and the
                                        // difference otherwise; above 393216 it counts as a near
                                        // miss and holds off further checks for 500 ms.
                                        nearMiss = closing > 393216;
                                    } else {
                                        nearMiss = false;
                                    }
                                } else {
                                    nearMiss = false;
                                }
                            } else {
                                nearMiss = false;
                            }
                            if (nearMiss) {
                                this.collisionCooldown = 500;
                            }
                        }
                    }
                    offset++;
                }

                // pick a car to follow
                int bestLead = 0;
                int bestSide = 0;
                // A flag-1 vehicle with hasFlag(14) and a free target slot looks for a car to
                // follow. Subkind 0 scans forward through cars2, others look back at up to three
                // flag-1 cars, taking one within 419430 ahead and 52428 sideways.
                if (carRef.hasFlag(1) && carRef.getRadius() < 196608 && (carRef.getTarget() == null || carRef.getTargetDir() == null) && carRef.hasFlag(14)) {
                    if (carRef.getSubKind() == 0) {
                        int j = 0;
                        while (true) {
                            if (carRef.hasFlag(2) && carRef.getTarget() != null) {
                                break;
                            }
                            int k = index + j + 1;
                            if (k >= count) {
                                k -= count;
                            }
                            if (k == index) {
                                break;
                            }
                            Vehicle currentVehicle = cars[k];
                            if (currentVehicle.hasFlag(1)) {
                                int heightDiff = carRef.deltaHeading(currentVehicle);
                                int widthDiff = Math.abs(currentVehicle.crossProduct(carRef));
                                if (heightDiff > -58982 && heightDiff < 419430 && widthDiff < 52428) {
                                    // A flag-12 car takes the sideways-nearest non-flag-12
                                    // computer car with flag 2 as targetDir, and the nearest
                                    // flag-12 or player car as target.
                                    if (carRef.hasFlag(12)) {
                                        if (!currentVehicle.hasFlag(12) && !currentVehicle.isPlayerControlled()) {
                                            if (currentVehicle.hasFlag(2)) {
                                                int side = Math.abs(carRef.crossProduct(currentVehicle));
                                                if (carRef.getTargetDir() == null) {
                                                    carRef.setTargetDir(currentVehicle);
                                                    bestSide = side;
                                                } else if (side < bestSide) {
                                                    carRef.setTargetDir(currentVehicle);
                                                    bestSide = side;
                                                }
                                            }
                                        } else if (carRef.getTarget() == null) {
                                            carRef.setTargetVehicle(currentVehicle);
                                            bestLead = widthDiff;
                                        } else if (widthDiff < bestLead) {
                                            carRef.setTargetVehicle(currentVehicle);
                                            bestLead = widthDiff;
                                        }
                                    } else if (carRef.hasFlag(2)) {
                                        carRef.setTargetVehicle(currentVehicle);
                                    }
                                }
                            }
                            j++;
                        }
                    } else {
                        int found = 0;
                        int j = 0;
                        while (found < 3) {
                            int currentIndex = index - (j + 1);
                            if (currentIndex < 0) {
                                currentIndex += count;
                            }
                            if (currentIndex == index) {
                                break;
                            }
                            Vehicle currentVehicle = cars[currentIndex];
                            if (currentVehicle.hasFlag(1)) {
                                found++;
                                int direction = currentVehicle.deltaHeading(carRef);
                                int distance = Math.abs(currentVehicle.crossProduct(carRef));
                                if (direction > 0 && direction < 419430 && distance < 52428) {
                                    carRef.setTargetVehicle(currentVehicle);
                                    break;
                                }
                            }
                            j++;
                        }
                    }
                }

                if (!carRef.isPlayerControlled()) {
                    carRef.updateFreeze();
                }
            } else {
                carRef.updateFreeze();
            }

            carRef.updateAll();
        }

        // Tutorial steps 32 and 34 force a collision when the follower passes the leader before
        // the action is done.
        if (this.mode == 8 && (this.stage == 32 || this.stage == 34) && !this.bumpFlag
                && this.followerCar != null && this.leaderCar.deltaHeading(this.followerCar) < 0) {
            this.resolveCollision(this.leaderCar, this.followerCar);
            this.leaderCar.linkTo(this.followerCar);
            this.followerCar.linkTo(this.leaderCar);
        }
    }

    /**
     * Poses the player's model from the car's state: heading and eased lean on node 1, position on
     * node 0, bob, pitch and bank on node 4, wheel steer, and the rear effect groups.
     */
    private void updatePlayerCar(int elapsed) {
        int leanStep = elapsed << 6;
        Vehicle v = this.playerCar;
        this.cameraYaw = FixedMath.wrapAngle(FixedMath.atan2(v.getHeadingX(), v.getHeadingZ()));

        // lateralOffset eases to sizeB at 80 per ms, or 200 while it is 0, and never passes it: a
        // gap of 500 with dt 4 moves 320.
        int dLane = this.sizeB - this.lateralOffset;
        int maxStep;
        if (this.lateralOffset != 0) {
            maxStep = 80;
        } else {
            maxStep = 200;
        }
        if (dLane < 0) maxStep = -maxStep;
        int step = FixedMath.mul(maxStep, elapsed << 16);
        if ((maxStep > 0 && step > dLane) || (maxStep < 0 && step < dLane)) step = dLane;
        this.lateralOffset += step;
        int yaw = this.lateralOffset + v.getLaneOffset();
        this.cameraAngle = FixedMath.wrapAngle(this.cameraYaw + yaw);

        Node[] vn = v.getNodes();

        workTransform.setIdentity();
        GameCanvas.setOrientation(vn[1], FixedMath.toDegrees(this.cameraAngle), 0, 65536);

        // The bob phase advances with the speed ratio. The bob is a product of three cosines,
        // doubled off track and reduced by traction on it.
        this.angularVelocity += FixedMath.mul(elapsed, v.getSpeedRatio()) << 9;
        int wobble = this.angularVelocity;
        int bob = FixedMath.mul(FixedMath.mul(FixedMath.cos(wobble), FixedMath.cos(wobble * 3)), FixedMath.cos(wobble / 5)) >> 8;
        if (v.hasFlag(2048)) {
            bob = FixedMath.mul(bob, 131072);
        } else {
            bob = FixedMath.mul(bob, 65536 - this.playerCar.getTraction());
        }
        GameCanvas.setTranslation(vn[0], v.getX(), 0, v.getZ());
        GameCanvas.postTranslate(workTransform, 0, v.getBobHeight() + bob, 0);
        GameCanvas.postRotate(workTransform, FixedMath.toDegrees(v.getTilt()), 65536, 0, 0);
        // Bank is applied only on the ground; in the air node 4 keeps its last transform.
        if (!v.isAirborne()) {
            int bank = v.getRollBase() + v.getRollOffset();
            GameCanvas.postRotate(workTransform, FixedMath.toDegrees(bank), 0, 0, 65536);
            ((Group) vn[4]).setTransform(workTransform);
        }
        int targetLean = this.blendTime;
        // The wheels steer up to 1966080 in gear 0 and 983040 otherwise, at 6553600 per 1024 ms,
        // and return to 0 with no key held.
        int maxLean = this.playerCar.getGear() == 0 ? 1966080 : 983040;
        int lean;
        if (this.isKeyPressed(1)) {
            lean = targetLean + FixedMath.mul(6553600, leanStep);
            if (lean > maxLean) lean = maxLean;
        } else if (this.isKeyPressed(2)) {
            lean = targetLean - FixedMath.mul(6553600, leanStep);
            if (lean < -maxLean) lean = -maxLean;
        } else if (targetLean > 0) {
            lean = targetLean - FixedMath.mul(6553600, leanStep);
            if (lean < 0) lean = 0;
        } else {
            lean = targetLean + FixedMath.mul(6553600, leanStep);
            if (lean > 0) lean = 0;
        }
        GameCanvas.steerWheels(lean, vn);
        this.blendTime = lean;

        int camTilt = -FixedMath.mul(0, Math.min(FixedMath.div(v.getTraction(), 13107), 65536));
        int camPitch = -FixedMath.toDegrees(yaw);
        Transform tr = workTransform;
        tr.setIdentity();
        GameCanvas.postRotate(tr, camPitch, 0, 65536, 0);
        GameCanvas.postRotate(tr, camTilt, 65536, 0, 0);
        this.carGroups[0].setTransform(tr);
        this.carGroups[1].setTransform(tr);
    }

    public final void clearDirty() {
        this.crashed = false;
    }

    /**
     * Takes the first dead pool vehicle and, if it accepts targetMode, gives it a model from the
     * matching pool or builds one. The model goes into the world, placed at track position
     * timingStart and lateral timingEnd. Returns null when no vehicle is free or the first free
     * one refuses.
     */
    private Vehicle acquireCarModel(int targetMode, int slot, int timingStart, int timingEnd) {
        Vehicle car = null;
        int carIndex = -1;

        for (int i = 0; i < this.cars.length; i++) {
            if (!this.cars[i].isAlive()) {
                carIndex = i;
                break;
            }
        }

        // Only the first dead vehicle is tried; if it refuses the mode, nothing is spawned.
        if (carIndex != -1 && this.cars[carIndex].accepts(targetMode)) {
            car = this.cars[carIndex];
            if (slot != -1) {
                car.setSlot(slot);
            }

            if (car.isPlayerControlled()) {
                car.setBodyId(this.canvas.getCurrentCar());
                car.setWheelId(this.canvas.getCarWheelId(this.canvas.getCurrentCar()));
                car.setSpoilerId(this.canvas.getCarTextureId(this.canvas.getCurrentCar()));
                car.setExhaustId(this.canvas.getCarSoundId(this.canvas.getCurrentCar()));
                AnimFactory factory = this.canvas.getScene();
                car.setPrimaryPart(GameCanvas.getSlotValue(this.canvas.getCurrentCar(), 0));
                car.setSecondaryPart(GameCanvas.getSlotValue(this.canvas.getCurrentCar(), 1));
                car.setTertiaryPart(GameCanvas.getSlotValue(this.canvas.getCurrentCar(), 2));
                Node[] nodes;
                // The player's model is built once and reused on later calls.
                if (this.billboardNodes != null) {
                    nodes = this.billboardNodes;
                    GameCanvas.setDetailLevel(0, nodes);
                } else {
                    int carSlot = car.getSlot();
                    Node laneNode0 = this.laneNodes[carSlot][0];
                    Node laneNode1 = this.laneNodes[carSlot][1];
                    short meshId = this.canvas.getCarTextureId(carSlot);
                    Node mesh;
                    GameCanvas.setTexture(mesh = this.canvas.getAssetLoader().createNode(meshId), this.carTexture);
                    nodes = this.canvas.buildCarModel(carSlot, laneNode0, laneNode1, mesh, null, this.backNode, null, this.headlightNode, this.barrelNode,
                            this.canvas.isChallengeMode() ? this.bottomNode : null,
                            this.canvas.isChallengeMode() ? this.barNode : null, true);
                    this.billboardNodes = nodes;
                }

                if (this.canvas.isChallengeMode()) {
                    short textureId = this.canvas.getCarClassIdFor(car.getSlot(), this.canvas.isChallengeMode());
                    Image2D texture = this.canvas.getAssetLoader().loadTexture(textureId);
                    GameCanvas.setTexture(nodes[5], texture);
                }

                // Node 25, when present, is animated by the vehicle's own animator, created on
                // first use and restarted from the beginning.
                if (nodes[25] != null) {
                    Animation animator;
                    if ((animator = car.getAnimator()) == null) {
                        animator = factory.createAnimation();
                        car.setAnimator(animator);
                    }

                    animator.target = nodes[25];
                    nodes[25].setRenderingEnable(false);
                    animator.start();
                    animator.rewind();
                }

                this.activeNode = nodes[16];
                this.shadowNode = nodes[17];
                Group group = null;
                if (nodes[13] != null) {
                    (group = (Group) nodes[13]).setRenderingEnable(false);
                }
                this.carGroup = group;

                this.effectOverlay = factory.createAnimation();
                this.effectOverlay.play(8, true, true);
                // The booster, effect and side effect nodes move under the player's model,
                // detached from any earlier parent.
                Group carRoot = (Group) nodes[4];
                carRoot.addChild(GameCanvas.detach(this.carNode));
                carRoot.addChild(GameCanvas.detach(this.frontRightWheel));
                carRoot.addChild(GameCanvas.detach(this.carNode2));
                carRoot.addChild(GameCanvas.detach(this.activeNode2));
                Group groupsRoot = (Group) nodes[7];
                groupsRoot.addChild(GameCanvas.detach(this.carGroups[0]));
                groupsRoot.addChild(GameCanvas.detach(this.carGroups[1]));
                car.setNodes(nodes);
            } else if (car.hasFlag(1)) {
                int carSlot = car.getSlot();
                car.setBodyId(this.canvas.getCarIds()[carSlot]);
                car.setWheelId(this.canvas.getCarWheelId(carSlot));
                car.setSpoilerId(this.canvas.getCarTextureId(carSlot));
                car.setExhaustId(this.canvas.getCarSoundId(carSlot));
                AnimFactory factory = this.canvas.getScene();
                car.setPrimaryPart(GameCanvas.getSlotValue(carSlot, 0));
                car.setSecondaryPart(GameCanvas.getSlotValue(carSlot, 1));
                car.setTertiaryPart(GameCanvas.getSlotValue(carSlot, 2));
                int modelSlot = car.getSlot();
                Node[] nodes;
                // Non-rival flag-1 vehicles take a police set if they carry flag 4, else a
                // roadside set whose side parts show by getSide. Rivals take the set built for
                // their slot.
                if (!car.isRival()) {
                    if (car.hasFlag(4)) {
                        nodes = null;
                        for (int i = 0; i < this.overlayNodes.length; i++) {
                            if (!this.rightRowFree[i]) {
                                this.rightRowFree[i] = true;
                                GameCanvas.setDetailLevel(0, this.overlayNodes[i]);
                                nodes = this.overlayNodes[i];
                                break;
                            }
                        }
                    } else {
                        nodes = null;
                        for (int i = 0; i < this.idleNodeSets.length; i++) {
                            if (!this.idlePoolUsed[i]) {
                                this.idlePoolUsed[i] = true;
                                GameCanvas.setDetailLevel(0, this.idleNodeSets[i]);
                                nodes = this.idleNodeSets[i];
                                break;
                            }
                        }
                        boolean sideNotZero = car.getSide() != 0;
                        nodes[18].setRenderingEnable(sideNotZero);
                        nodes[19].setRenderingEnable(sideNotZero);
                        boolean sideNotOne = car.getSide() != 1;
                        nodes[16].setRenderingEnable(sideNotOne);
                        nodes[17].setRenderingEnable(sideNotOne);
                    }
                } else {
                    // In the tutorial, the single set 0 is used.
                    if (this.mode != 8) {
                        int[] settings = this.canvas.getRivalCars();
                        nodes = null;
                        for (int i = 0; i < this.activeNodeSets.length; i++) {
                            if (settings[i] == modelSlot && !this.activeNodeUsed[i]) {
                                this.activeNodeUsed[i] = true;
                                GameCanvas.setDetailLevel(0, this.activeNodeSets[i]);
                                nodes = this.activeNodeSets[i];
                                break;
                            }
                        }
                    } else {
                        this.activeNodeUsed[0] = true;
                        nodes = this.activeNodeSets[0];
                    }
                }

                if (nodes[13] != null) {
                    nodes[13].setRenderingEnable(false);
                }

                if (nodes[25] != null) {
                    Animation animator;
                    if ((animator = car.getAnimator()) == null) {
                        animator = factory.createAnimation();
                        car.setAnimator(animator);
                    }

                    animator.target = nodes[25];
                    nodes[25].setRenderingEnable(false);
                    animator.start();
                    animator.rewind();
                }

                car.setNodes(nodes);
            } else if (car.hasFlag(4194304)) {
                Node[] nodes = new Node[2];
                Group outer = new Group();
                Group inner = new Group();
                outer.addChild(inner);
                nodes[0] = outer;
                nodes[1] = inner;
                car.setNodes(nodes);
            } else {
                this.overlayImage = this.canvas.getAssetLoader().loadTexture(this.canvas.getTrackSkyId(car.getKind()));
                Image2D texture = this.overlayImage;
                Node[] nodes = new Node[2];
                int geometryId = this.canvas.getTrackModelId(car.getKind());
                Node mesh = this.canvas.getAssetLoader().createNode(geometryId);
                Group outer = new Group();
                Group inner = new Group();
                inner.addChild(mesh);
                outer.addChild(inner);
                GameCanvas.setTexture(mesh, texture);
                nodes[0] = outer;
                nodes[1] = inner;
                mesh.setScale(0.1F, 0.1F, 0.1F);
                car.setNodes(nodes);
            }

            Node[] nodes;
            if ((nodes = car.getNodes()) != null && nodes[0] != null) {
                GameCanvas.applyRenderFlags(nodes[0], 8);
                this.world.addChild(nodes[0]);
            }

            car.setTiming(timingStart, timingEnd);
            switch (targetMode) {
                case 5:
                    car.setState((short) 1);
                    break;
                default:
                    break;
            }

            // Rivals placed on the track refresh their layout at once.
            if (car.isRival() && timingStart >= 0) {
                car.syncLayout();
            }
        }

        return car;
    }

    /**
     * Lowers the police counts and removes the model from the world. The set of a computer flag-1
     * vehicle is found by identity in the pool it came from and marked free again.
     */
    public final void releaseCarModel(Vehicle car) {
        // police cars on the road count against the race's police budget
        if (car.getKind() == 4) {
            this.decoyCount--;
        } else if (car.getKind() == 5) {
            this.rightCount--;
        }
        Node[] nodes;
        if ((nodes = car.getNodes()) != null && nodes[0] != null) {
            this.world.removeChild(nodes[0]);
            if (car.hasFlag(1) && car != this.playerCar) {
                int index = -1;

                int i;
                for (i = 0; i < this.idleNodeSets.length; i++) {
                    if (nodes == this.idleNodeSets[i]) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    this.idlePoolUsed[index] = false;
                } else {
                    for (i = 0; i < this.activeNodeSets.length; i++) {
                        if (nodes == this.activeNodeSets[i]) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        this.activeNodeUsed[index] = false;
                    } else {
                        for (i = 0; i < this.overlayNodes.length; i++) {
                            if (nodes == this.overlayNodes[i]) {
                                index = i;
                                break;
                            }
                        }

                        if (index != -1) {
                            this.rightRowFree[index] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds every prebuilt model set once: one per rival slot (or one random car of the player's
     * class in the tutorial), the police sets, and the roadside sets.
     */
    private void createModelPools() {
        int[] settings = this.canvas.getRivalCars();
        if (this.mode == 8) {
            int pickedIndex = this.canvas.getCurrentCar();
            short variant = this.canvas.getCarClassId(pickedIndex);
            // The tutorial rival is a random other car in the player's class.
            int pickedSlot = this.canvas.findCarInClass(variant, this.canvas.randomRange(0, this.canvas.countCarsInClass(variant) - 2), pickedIndex);
            settings = new int[]{pickedSlot};
        }

        Node[][] activeSets = new Node[settings.length][];
        this.activeNodeSets = activeSets;
        this.activeNodeUsed = new boolean[this.activeNodeSets.length];

        for (int i = 0; i < settings.length; i++) {
            int slot = settings[i];
            Node laneNode0 = this.laneNodes[slot][0];
            Node laneNode1 = this.laneNodes[slot][1];
            Node laneNode2 = this.laneNodes[slot][2];
            Node back = this.backNode;
            short meshId = this.canvas.getCarTextureId(slot);
            Node mesh;
            GameCanvas.setTexture(mesh = this.canvas.getAssetLoader().createNode(meshId), this.carTexture);
            activeSets[i] = this.canvas.buildCarModel(slot, laneNode0, laneNode1, mesh, laneNode2, back, null, this.headlightNode, this.barrelNode, null, null, true);
            this.activeNodeUsed[i] = false;
        }

        int spareCount;
        // The police pool holds maxSpare sets, at least 2 when any are needed; all use car index
        // 8.
        if ((spareCount = this.maxSpare) > 0) {
            spareCount = Math.max(2, spareCount);
        }

        Node[][] overlaySets = new Node[spareCount][];
        this.overlayNodes = overlaySets;
        this.rightRowFree = new boolean[overlaySets.length];
        Node laneNode0 = this.laneNodes[8][0];
        Node laneNode1 = this.laneNodes[8][1];
        Node laneNode2 = this.laneNodes[8][2];

        for (int i = 0; i < overlaySets.length; i++) {
            overlaySets[i] = this.canvas.buildCarModel(8, laneNode0, laneNode1, null, laneNode2, this.backNode, null, this.headlightNode, this.barrelNode, this.bottomNode, this.barNode, true);
            this.rightRowFree[i] = false;
        }

        // The roadside pool has one set per flagged car plus one per type-8 and type-9 marker,
        // each with a slot picked by Vehicle.pickSlot.
        Node[][] idleSets = new Node[this.canvas.countFlaggedCars() + GameCanvas.countByte(8, this.edgeTypes) + GameCanvas.countByte(9, this.edgeTypes)][];
        this.idleNodeSets = idleSets;
        this.idlePoolUsed = new boolean[idleSets.length];

        for (int i = 0; i < idleSets.length; i++) {
            int slot = Vehicle.pickSlot();
            Node slotNode0 = this.laneNodes[slot][0];
            Node slotNode1 = this.laneNodes[slot][1];
            Node slotNode2 = this.laneNodes[slot][2];
            Node bumper = this.bumperNode;
            idleSets[i] = this.canvas.buildCarModel(slot, slotNode0, slotNode1, null, slotNode2, this.backNode, bumper, this.headlightNode, this.barrelNode, null, null, false);
            this.idlePoolUsed[i] = false;
        }
    }

    /**
     * A random value scaled by scaleFactor; 65536 leaves it unchanged.
     */
    private final int scaledRandom(int min, int max) {
        return FixedMath.mul(this.canvas.randomRange(min, max), this.scaleFactor);
    }

    private final int scaledRandomRange(int min, int max) {
        return FixedMath.mul(this.canvas.randomRange(min, max), this.scaleFactor);
    }

    private int randomRange(int min, int max) {
        return this.canvas.randomRange(min, max);
    }

// Advances every live vehicle, runs the per-mode race logic and records the nearest vehicles ahead and behind.
private final void updateVehicles(int dt) {
    // Nearest vehicles by getVelocity: firstAhead and firstBehind among flag-4 vehicles, nearAhead
    // and nearBehind among flag-8 ones; ahead means the smallest value of zero or above, behind
    // the largest negative one.
    Vehicle firstAhead = null; Vehicle firstBehind = null; Vehicle nearAhead = null; Vehicle nearBehind = null;
    int aheadMin = Integer.MAX_VALUE; int behindMax = Integer.MIN_VALUE; int nearAheadMin = Integer.MAX_VALUE; int nearBehindMax = Integer.MIN_VALUE;
    leftBlocked = false;
    obstacleBehind = false;
    for (int idx = 0; idx < cars.length; idx++) {
        Vehicle car;
        if (!(car = cars[idx]).isAlive()) continue;
        int oldPos = car.getTrackPos();
        car.advance(dt);
        if (!car.isAlive()) continue;
        int newPos = car.getTrackPos();
        // In state 57, a flag-8 vehicle completes a lap when its position wraps on lap tracks or
        // passes endSlot on open ones.
        if (scene.currentState() == 57) {
            int curPos = newPos; int prevPos = oldPos; Vehicle v = car; GameScene2 self = this;
            if (difficulty > 0 && v.hasFlag(8) && !v.isCrashed() && ((self.flags & 1) != 0 && v.isQueued() && prevPos > curPos
                    || (self.flags & 2) != 0 && curPos >= self.endSlot)) {
                Vehicle vehicle = v; GameScene2 scene = self;
                vehicle.resetTrack();
                vehicle.setSignal(false);
                int modeNow = scene.mode;
                int laneIndex = vehicle.getLap();
                int isPlayer = vehicle == scene.playerCar ? 1 : 0;
                // Mode 2: when the finisher's rank equals carsByDistance.length − lap − 1, the
                // racer at index lap − 1 is halted, or the race ends if that racer is the player,
                // and the count left is shown.
                if (modeNow == 2 && laneIndex > 0) {
                    int slotIdx = scene.carsByDistance.length - laneIndex;
                    if (vehicle.getRank() == slotIdx - 1) {
                        Vehicle prev;
                        if ((prev = scene.carsByDistance[laneIndex - 1]).isPlayerControlled()) {
                            scene.updateDriving();
                        } else {
                            prev.halt();
                            if (scene.gearLockDepth > 1) {
                                TextBuffer text = scene.stringTable.currentItem();
                                int[] offsets;
                                (offsets = IntArrayPool.getInstance().obtain(1))[0] = scene.gearLockDepth;
                                TextBuffer text2 = scene.stringTable.getItem(295);
                                scene.stringTable.appendFormatted(text, text2, offsets);
                                IntArrayPool.getInstance().release();
                                scene.queueMessage(text, false);
                            }
                        }
                    }
                }
                // The lap time is added to the offsets; reaching difficulty laps marks the car
                // done, except in mode 7.
                int speed = vehicle.getSpeedValue();
                if (laneIndex > 0) {
                    vehicle.setOffset(vehicle.getFrontOffset() + speed);
                    vehicle.updateLane();
                }
                if (scene.mode != 7 && laneIndex >= scene.difficulty) vehicle.markDone();
                // For the player: the best lap, the finish when isCrashed is set, and per mode a
                // lap text, an end state by medal, or a medal message.
                if (isPlayer != 0 && laneIndex != 0 && modeNow != 6) {
                    if (scene.lastSpin <= 0 || speed < scene.lastSpin) scene.lastSpin = speed;
                    if (vehicle.isCrashed()) {
                        scene.resetScene2();
                        scene.updateDriving();
                    }
                    if (modeNow == 1) {
                        TextBuffer text = scene.stringTable.currentItem();
                        if (laneIndex == scene.difficulty - 1) scene.stringTable.appendItem(234); else text = scene.buildLapText();
                        if (!vehicle.isCrashed()) scene.queueMessage(text, false);
                    } else if (modeNow == 4) {
                        if (scene.getSpeedTier() == -1) scene.scene.pushState(59); else scene.scene.pushState(58);
                    } else if (modeNow == 3) {
                        if (scene.getSpeedTier() == -1) scene.scene.pushState(59); else scene.scene.pushState(58);
                    } else if (modeNow == 5) {
                        if (scene.getSpeedTier() == -1) scene.showText(288, true, false); else scene.showText(291, true, false);
                    }
                }
                // In mode 6, a computer car finishing first drops the meter to −6553600 and ends
                // the race in state 59.
                if (isPlayer == 0 && modeNow == 6) {
                    scene.setHeading(-6553600);
                    scene.scene.pushState(59);
                }
            }
            // The boost resets when a car wraps well past the line (old position over twice the
            // new) and on every update on open tracks.
            if (prevPos > curPos << 1 || (self.flags & 2) != 0) v.resetBoost();
            if (!v.isQueued() && v.isReady() && v.getHeadway() > 2) v.setSignal(true);
        }
        if (car.isPlayerControlled()) {
            switch (this.mode) {
            case 0:
                // Modes 0 and 1 end early once progress passes the race's time bonus while those
                // settings are on.
                if (Settings.cheatUsed && getProgress() > canvas.getRaceTimeBonus(canvas.getSelectedRace())) {
                    Settings.hintShownStatic = true;
                    updateDriving();
                }
                break;
            case 1:
                if (Settings.bonusShown && getProgress() > canvas.getRaceTimeBonus(canvas.getSelectedRace())) {
                    Settings.hintShownStatic = true;
                    updateDriving();
                }
                break;
            default:
                break;
            }
            if (blockerIndices != null || bossIndices != null) {
                // cameraZ blinks between −200 and 200 ms for the marker icon.
                cameraZ += dt; cameraZ = cameraZ > 200 ? -200 : cameraZ;
                switch (this.mode) {
                case 3: {
                    boolean[] done = this.bossFlags;
                    for (int k = 0; k < this.bossFlags.length; k++) {
                        if (!done[k]) {
                            // An expired countdown ends the race. Text 307 shows 1310720 before a
                            // marker, and passing 131072 before it adds the next budget.
                            if (boostTimer / 1000 <= 0) updateDriving();
                            int thresholdA = edgeYs[bossIndices[k]] - 1310720;
                            if (oldPos < thresholdA && newPos >= thresholdA) { showText(307, true, false); }
                            int thresholdB = edgeYs[bossIndices[k]] - 131072;
                            if (oldPos < thresholdB && newPos >= thresholdB) {
                                if (k + 1 < bossNodeIndexes.length) {
                                    bossNodeIndexes[k+1] = bossNodeIndexes[k+1] + boostTimer;
                                    boostTimer = bossNodeIndexes[k+1];
                                }
                                bossFlags[k] = true;
                                resetDelayRange();
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    int[] delays = this.blockerDelays;
                    for (int k = 0; k < blockerIndices.length; k++) {
                        if (delays[k] <= 0) {
                            int thresholdA = edgeYs[blockerIndices[k]] - 1310720;
                            if (oldPos < thresholdA && newPos >= thresholdA) { showText(306, true, false); }
                            int thresholdB = edgeYs[blockerIndices[k]] - 131072;
                            if (oldPos < thresholdB && newPos >= thresholdB) {
                                // Passing a mode-4 marker records forward >> 12, at least 1, as
                                // its value and shows it with units; a gold tier before the last
                                // marker reports achievement 8.
                                int delay = car.getForward();
                                delay = (delay >> 12) > 0 ? delay >> 12 : 1;
                                this.blockerDelays[k] = delay;
                                blockerHistory[blockerCount] = delay;
                                resetDelayRange();
                                blockerCount++;
                                TextBuffer text = stringTable.currentItem();
                                stringTable.appendNumber(GameCanvas.toDisplayUnits(delay));
                                stringTable.appendBuffer(new TextBuffer(" "));
                                if (GameCanvas.isMetric()) stringTable.appendBuffer(stringTable.getItem(269));
                                else stringTable.appendBuffer(stringTable.getItem(270));
                                bonusTicks = 0;
                                queueMessage(text, false);
                                if (!canvas.isAchievementUnlocked(8) && k < blockerIndices.length - 1 && getSpeedTier() == 3) canvas.reportAchievement(8);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            updatePlayerCar(dt);
            car.refreshLights();
        } else {
            int velocity = car.getVelocity();
            int absAccel = Math.abs(car.getAccel());
            // Computer cars collide only while their |accel| is under 1966080.
            if (!car.isLocked()) car.setCollidable(absAccel < 1966080);
            if (car.hasFlag(4)) {
                if (velocity >= 0 && (velocity < aheadMin || firstAhead == null)) {
                    firstAhead = car;
                    aheadMin = velocity;
                } else if (velocity < 0 && (velocity > behindMax || firstBehind == null)) {
                    firstBehind = car;
                    behindMax = velocity;
                }
            }
            if (car.hasFlag(8)) {
                if (velocity >= 0 && (velocity < nearAheadMin || nearAhead == null)) {
                    nearAhead = car;
                    nearAheadMin = velocity;
                } else if (velocity < 0 && (velocity > nearBehindMax || nearBehind == null)) {
                    nearBehind = car;
                    nearBehindMax = velocity;
                }
            }
            if (car.hasFlag(1)) {
                if (velocity > 0) {
                    // Lap-flagged cars near the spawn points mark them blocked: within 131072 of
                    // 1245184 ahead or of −458752 behind.
                    if (Math.abs(velocity - 1245184) < 131072) leftBlocked = true;
                } else if (Math.abs(velocity + 458752) < 131072) obstacleBehind = true;
            }
            if ((car.hasFlag(Integer.MIN_VALUE) || car.getKind() == 4 && car.getSubKind() == 1) && velocity < -2490368) {
                if (blockingRival == car) blockingRival = null;
                car.halt();
            }
            if (!playerCar.isDestroyed() && !canvas.isChallengeMode()) {
                if (car.hasFlag(Integer.MIN_VALUE) && velocity < 0 && !car.hasFlag(536870912)) {
                    if (animTime > 250) {
                        if (car.getKind() == 24) canvas.updateAchievement(33554432, 1);
                        else if (car.getKind() == 23) canvas.updateAchievement(16777216, 1);
                    }
                    car.addFlag(536870912);
                }
            }
        }
        car.setNeedsUpdate(false);
    }
    if (!canvas.isChallengeMode()) {
        int aMin = aheadMin; int bMax = behindMax; Vehicle ahead = firstAhead; Vehicle behind = firstBehind; int step = dt; GameScene2 self = this;
        if (boostTime <= 0) {
            if (self.paused) self.paused = false;
        } else {
            int rateRaw;
            int rate = (rateRaw = self.canvas.getRaceHeat()) != 0 ? rateRaw : 393216;
            Vehicle target;
            if (behind != null && ahead != null) target = Math.abs(behind.getVelocity()) < Math.abs(ahead.getVelocity()) ? behind : ahead;
            else if (behind != null) target = behind;
            else target = ahead;
            if (target != null) {
                l3: {
                    if (target != null) {
                        Vehicle player = self.playerCar; Vehicle other = target;
                        int nearby;
                        if (player.isPlayerControlled() || other.isPlayerControlled()) {
                            Vehicle lead = player.isPlayerControlled() ? player : other;
                            nearby = Math.abs(player.deltaHeading(other)) > 98304 ? 0 : (lead.hasFlag(2048) || !(Math.abs(player.crossProduct(other)) > 65536)) ? 1 : 0;
                        } else nearby = 0;
                        if (nearby != 0) {
                            self.accelerate(dt * rate / 1000);
                            break l3;
                        }
                    }
                    if (self.mode != 5) {
                        int max;
                        if ((max = Math.max(ahead != null ? aMin : 0, behind != null ? -bMax : 0)) < 524288) self.accelerate(-Math.min(0, self.distanceTravelled));
                        else self.accelerate(-(step * (0 + FixedMath.mul(Math.min(65536, FixedMath.div(max -= 524288, 262144)), 1048576)) / 1000));
                        if (self.distanceTravelled < -5898240 && max < 1179648) self.accelerate(-5898240 - self.distanceTravelled);
                    }
                }
                self.setPaused(isNearbyStrict(self.playerCar, target));
                if (self.mode == 8) {
                    self.setHeading(Math.min(self.distanceTravelled, 5898240));
                    self.setHeading(Math.max(self.distanceTravelled, -5898240));
                }
                if (self.playerCar.getForward() < 163840 && Math.abs(target.getVelocity()) < 524288) self.accelerate(step * rate / 500);
                if (self.distanceTravelled >= 6553600) self.scene.pushState(60);
                else if (self.distanceTravelled <= -6553600) self.clearObjects();
                if (self.boostTime >= 2) {
                    for (int slot = 0; slot < self.cars.length; slot++) {
                        Vehicle candidate;
                        if ((candidate = self.cars[slot]).isAlive() && candidate.hasFlag(4)) {
                            if (candidate.getVelocity() < -1179648 && (candidate != behind || ahead != null) && self.mode != 5) {
                                self.removeObject(candidate);
                                candidate.halt();
                            }
                        }
                    }
                }
            }
        }
    } else if (this.mode == 6) {
        if (playerCar.hasFlag(2097152) && nearAhead != null && nearFrontCar == null) {
            startPursuit(nearAhead);
        }
        int nearMin = nearAheadMin; int nearMax = nearBehindMax; Vehicle ahead = nearAhead; Vehicle behind = nearBehind; GameScene2 self = this;
        int rateRaw;
        int rate = (rateRaw = canvas.getRaceHeat()) != 0 ? rateRaw : 1310720;
        if (behind != null && isNearby(self.playerCar, behind)) self.accelerate(dt * rate / 1000);
        else if (ahead != null && isNearby(self.playerCar, ahead)) self.accelerate(dt * rate / 1000);
        else {
            int max;
            if ((max = Math.max(ahead != null ? nearMin : 0, behind != null ? -nearMax : 0)) < 262144) self.accelerate(-(dt * 6553 / 1000));
            else self.accelerate(-(dt * (6553 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 262144, 393216)), 255591)) / 1000));
        }
        self.setPaused(isNearbyStrict(self.playerCar, behind != null ? behind : ahead));
        if (self.distanceTravelled >= 6553600) self.onRaceTick(ahead != null ? ahead : behind);
        else if (self.distanceTravelled <= -6553600) { self.showText(292, true, false); self.scene.pushState(59); }
    } else if (this.mode == 7 || this.mode == 8) {
        if (playerCar.hasFlag(2097152)) {
            if (nearAhead != null && nearAhead.hasFlag(32) && Math.abs(nearAhead.getVelocity()) < 262144) startPursuit(nearAhead);
        } else {
            if (countdownMs >= 0 && (countdownMs -= dt) < 0) {
                countdownMs = -1;
                playerCar.addFlag(2097152);
                playerCar.resetMotion();
                if (bonusTicks > 0) alarmTime = bonusTicks;
            }
        }
        int nearMin = nearAheadMin; int nearMax = nearBehindMax; Vehicle ahead = nearAhead; Vehicle behind = nearBehind; int step = dt; GameScene2 self = this;
        boolean engaged = false;
        if (self.playerCar.hasFlag(2097152)) {
            int rateRaw;
            int rate = (rateRaw = self.canvas.getRaceHeat()) != 0 ? rateRaw : 2293760;
            if (behind != null && isNearby(self.playerCar, behind)) { self.accelerate(dt * rate / 1000); engaged = true; }
            else if (ahead != null && isNearby(self.playerCar, ahead)) { self.accelerate(dt * rate / 1000); engaged = true; }
            else {
                int max;
                if ((max = Math.max(ahead != null ? nearMin : 0, behind != null ? -nearMax : 0)) < 655360) self.accelerate(0);
                else self.accelerate(-(step * (0 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 655360, 655360)), 983040)) / 1000));
            }
            if (self.mode == 8) {
                if (self.stage < 36) self.setHeading(Math.min(self.distanceTravelled, 5898240));
                self.setHeading(Math.max(self.distanceTravelled, -5898240));
            }
            if (self.distanceTravelled >= 6553600) {
                Vehicle target;
                if ((target = ahead != null ? ahead : behind) != null && !target.isDestroyed()) target.setAnimation(canvas.randomPercent() < 50 ? 13 : 14);
            } else if (self.distanceTravelled <= -6553600) {
                self.countdownMs = 1;
                Vehicle target;
                if ((target = ahead != null ? ahead : behind) != null) {
                    target.addFlag(32);
                    self.showText(291, true, false);
                    target.halt();
                    self.bonusCountdown = self.canvas.randomRange(1000, 5000);
                }
            }
        }
        self.setPaused(engaged);
        if (self.scene.currentState() == 57 && self.mode != 8) {
            self.pitRemaining -= step;
            if (self.pitRemaining <= 0) {
                self.pitRemaining = 0;
                self.playerCar.addFlag(2097152);
                self.playerCar.resetMotion();
                self.scene.pushState(58);
            }
        }
    }
    frontCar = firstAhead;
    rearCar = firstBehind;
    nearFrontCar = nearAhead;
    nearRearCar = nearBehind;
}

/** Advances the live vehicles that carry flag 0x400000. */
private void tickPendingTimers(int dt) {
    for (int i = 0; i < cars.length; i++) {
        Vehicle car;
        if ((car = cars[i]).isAlive()) {
            if (car.hasFlag(4194304)) car.advance(dt);
        }
    }
}

private int getBlockadePos() {
    int routePos = pursuedCar.getTrackPos();
    SplinePath path;
    int angle = (path = pursuedCar.getPath()).wrapPos(routePos + 1245184);
    if (blockingRival != null && blockingRival.isAlive()) {
        int totalLength = path.getTotalLength();
        int rivalPos = blockingRival.getTrackPos();
        int diff;
        if ((diff = angle - rivalPos) > totalLength / 2) diff -= totalLength;
        else if (diff < -totalLength / 2) diff += totalLength;
        if (diff < 458752) angle = path.wrapPos(rivalPos + 458752);
    }
    return angle;
}

public final void lockSteering() { countdown2++; }

public final void unlockSteering() { countdown2--; }

public final void lockThrottle() { brakeLockDepth++; }

public final void unlockThrottle() { brakeLockDepth--; }

public final void lockGear() { gearLockDepth++; }

public final void unlockGear() { gearLockDepth--; }

public final void lockShift() {
    shiftA++;
    flagBits |= 1;
}

public final void unlockShift() { shiftA--; if (shiftA <= 0) flagBits = baseFlags; }

private Vehicle spawnRacer(int lane) {
    int[] options;
    int count;
    if ((count = (options = canvas.getRivalCars()).length) <= 0) return null;
    int kind = options[0];
    if (count > 1) {
        while ((kind = options[canvas.randomRange(0, count - 1)]) == lastSpawnIndex && lastSpawnIndex != -1) { }
    }
    Vehicle racer;
    if ((racer = acquireCarModel(3, kind, lane, canvas.randomRange(0, 52428))) != null) {
        int minLane = canvas.getRaceMinSpeed(canvas.getSelectedRace());
        int maxLane = canvas.getRaceMaxSpeed(canvas.getSelectedRace());
        racer.setTargetLateral(canvas.randomRange(minLane, maxLane));
        racer.resetTrack();
        lastSpawnIndex = kind;
    }
    return racer;
}

private Vehicle spawnDecoy(int lane) {
    int offset = canvas.randomRange(0, 52428);
    decoyCount++;
    return acquireCarModel(4, -1, lane, offset);
}

private Vehicle spawnFlankingPair(int lane) {
    boolean right; int offset;
    if ((right = canvas.randomRange(0, 1) == 1)) offset = 137625;
    else offset = -137625;
    Vehicle car;
    (car = acquireCarModel(5, -1, lane, offset)).setState((short) 1);
    int[] bounds;
    int half = ((bounds = canvas.getCarBounds(car.getBodyId()))[3] - bounds[1]) >> 1;
    if (right) {
        car.setMoveDir(2);
        car.setPosition(offset + half);
    } else {
        car.setMoveDir(3);
        car.setPosition(offset - half);
    }
    rightCount++;
    return car;
}

private void spawnBlockade(int lane, int kind, boolean withPair) {
    GameCanvas canvas = this.canvas;
    boolean right = canvas.randomRange(0, 1) == 1;
    int offset;
    if (kind == 23) offset = right ? canvas.randomRange(32768, 52428) : -canvas.randomRange(32768, 52428);
    else offset = right ? canvas.randomRange(16384, 32768) : -canvas.randomRange(16384, 32768);
    if (decoyCount + rightCount + 2 > canvas.getRaceCopCount() + canvas.getRaceCopLevel()) withPair = false;
    Vehicle car;
    (car = acquireCarModel(5, -1, lane, offset)).setState((short) 1);
    int[] bounds = canvas.getCarBounds(car.getBodyId());
    int[] extent = offsetsForKind(kind);
    int width = bounds[3] - bounds[1];
    int halfW = width + ((extent[2] - extent[0]) >> 1);
    int nextPos;
    if (right) {
        car.setMoveDir(2);
        int pos = offset + (width >> 1);
        car.setPosition(pos);
        nextPos = pos - halfW;
    } else {
        car.setMoveDir(3);
        int pos = offset - (width >> 1);
        car.setPosition(pos);
        nextPos = pos + halfW;
    }
    car.setVisibleFlag();
    car.syncLayout();
    if (withPair) {
        int pos = nextPos + (right ? -halfW : halfW);
        Vehicle pair;
        (pair = acquireCarModel(5, -1, lane, pos)).setState((short) 1);
        pair.setMoveDir(right ? 3 : 2);
        pair.setVisibleFlag();
        pair.syncLayout();
        rightCount++;
        nextPos = pos + (right ? halfW : -halfW);
    }
    rightCount++;
    if (kind == 24) showText(300, true, true);
    else if (kind == 23) showText(299, true, true);
    blockingRival = acquireCarModel(kind, -1, lane, nextPos);
    // re-sort by position
    sortByPosition();
}

private void sortByPosition() {
    // bubble sort by route position
    Vehicle[] sorted;
    int length = (sorted = cars2).length;
    int swapped = 0;
    length--;
    while (swapped == 0) {
        swapped = 1;
        for (int i = 0; i < length; i++) {
            int pos = sorted[i].getTrackPos();
            if (sorted[i + 1].getTrackPos() < pos) {
                Vehicle tmp = sorted[i];
                sorted[i] = sorted[i + 1];
                sorted[i + 1] = tmp;
                swapped = 0;
            }
        }
        length--;
    }
}

    private void sortCarsByDistance() {
        Vehicle[] sorted = carsByDistance;
        int length = sorted.length;
        boolean done = false;
        int last = length - 1;
        // bubble sort; the array ends with the leading car
        while (!done) {
            done = true;
            for (int j = 0; j < last; j++) {
                int pos = sorted[j].getTrackPos();
                int nextPos = sorted[j + 1].getTrackPos();
                int lap = sorted[j].getLap();
                int nextLap = sorted[j + 1].getLap();
                boolean finished = sorted[j].isCrashed();
                boolean nextFinished = sorted[j + 1].isCrashed();
                boolean swap = false;
                if (finished && !nextFinished) {
                    swap = true;
                } else if (!finished && nextFinished) {
                    swap = false;
                } else if ((flags & 1) != 0) {
                    if (nextLap < lap)
                        swap = true;
                    else if (lap == nextLap && nextPos < pos)
                        swap = true;
                } else if (nextPos < pos)
                    swap = true;
                if (swap) {
                    Vehicle tmp = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = tmp;
                    done = false;
                }
            }
            last--;
        }

        int oldRank = playerCar.getRank();
        for (int i = 0; i < length; i++) {
            sorted[i].setRank(length - i - 1);
        }
        if (oldRank != playerCar.getRank())
            addFlags(defaultFlags);
    }

    private void updateLaneVisibility() {
        SplinePath track = this.track;

        int slot = car.getTrackPos();
        if (forcedSlot != -1)
            slot = forcedSlot;

        int behind = 262144;
        if (boostActive && activeTarget.getDirection() < 0)
            behind = 786432;
        int backSlot = track.wrapPos(slot - behind);
        int frontSlot = track.wrapPos(slot + 2293760);
        int backLane = track.segmentAt(backSlot);
        int frontLane = track.segmentAt(frontSlot);

        final boolean reversed = (1 == canvas.getRaceLighting(canvas.getSelectedRace()));
        int begin, end;

        if (reversed) {
            begin = track.getPointLevel(backLane);
            end = track.getPointLevel(frontLane);
        } else {
            end = track.getPointLevel(backLane);
            begin = track.getPointLevel(frontLane);
        }

        // groups are enabled from "end" onwards and disabled again after "begin"
        boolean visible = begin < end;

        Group[] groups = laneGroups;
        for (int i = 0; i < segmentCount; i++) {
            if (i == end)
                visible = true;
            if (visible != groups[i].isRenderingEnabled()) {
                groups[i].setRenderingEnable(visible);
                int lane = i;
                if (visible) {
                    GameCanvas renderer = canvas;
                    int len = edgeXs.length;
                    for (int idx = 0; idx < len; idx++) {
                        Vehicle spawned;
                        if (edgeIndexes[idx] == lane && (renderer.getTrackLength(edgeTypes[idx]) & 0x10) == 0
                                && (edgeTypes[idx] != 4 && edgeTypes[idx] != 5 || !edgeFlags[idx])
                                && (spawned = acquireCarModel(edgeTypes[idx], -1, edgeYs[idx], edgeXs[idx])) != null) {
                            spawned.setEdgeIndex((short) idx);
                            spawned.setFacing(edgeAngles[idx] << 16);
                            edgeFlags[idx] = true;
                        }
                    }
                    if (cars2 != null && cars2[0] != null)
                        sortByPosition();

                    if (mode != 7) {
                        int markerSlot = -1;

                        if (startLane == lane && (flags & 2) == 0 && !playerCar.isCrashed()) {
                            markerSlot = firstSlot;
                        } else if (altLane == lane && endSlot != track.getTotalLength())
                            markerSlot = endSlot;

                        if (markerSlot != -1) {
                            acquireCarModel(17, -1, markerSlot, 0);
                        }
                    }
                } else {
                    Vehicle[] all = cars;
                    for (int k = 0; k < all.length; k++) {
                        Vehicle other = all[k];
                        short edge = other.getEdgeIndex();
                        if (other.isAlive() && (other.hasFlag(16) && edge >= 0 && edgeIndexes[edge] == lane
                                || other.hasFlag(4194304) && other.getSection() == lane)) {
                            other.halt();
                        }
                    }
                }
            }
            if (i == begin)
                visible = false;
        }
    }

    private void beginFovChange(int fov, int duration) {
        if (fovChanging)
            fieldOfView = targetFov;
        fovChanging = true;
        targetFov = fov;
        startFov = fieldOfView;
        modeTimer = duration;
        modeCounter = 0;
    }

    public final void paint(Graphics g) {
        int state = scene.currentState();
        if (state != 56 && state != 53) {
            scene.draw(g, 0, 0, screenWidth, screenHeight);
            if (super.progress < 100) {
                overlay.drawLayout(g, 67, 0, 0, screenWidth, screenHeight, 0);
            }
        }
    }

    public final void handleInput(int i, int polledInput[]) {
        scene.handleInput(0, polledInput);
        if (scene.isBusy())
            return;
        final int msec = polledInput[1];
        final int e = polledInput[0];

        switch (scene.currentState()) {
            case 52:
            case 53:
                return;
            case 57:
            case 65: {
                Vehicle cplayer = playerCar;
                cplayer.resetControls();
                cplayer.setBraking(false);
                inputFlags = 0;
                if (hasFlag(32784, msec))
                    inputFlags |= 1;
                if (hasFlag(65600, msec))
                    inputFlags |= 2;

                if (checkKey(msec, e, 8196, 0) && boostAmount > 1310720 && carType > 0
                        && (scene.currentState() == 57 || scene.currentState() == 65)
                        && !cplayer.isBoosting() && isInteractive()) {
                    cplayer.setBoosting(true);
                    if (mode == 8 && stage == 11) {
                        active = true;
                    }
                }

                if (hasFlag(16640, msec)) {
                    if (cplayer.getForward() >> 12 > 0) {
                        canvas.playTrack(7);
                    }
                    cplayer.setBraking(true);
                }

                if (checkKey(msec, e, 4128, 0) && (mode != 8 || stage >= 9 && stage < 24)) {
                    if (!isBoosting) {
                        if (playerCar.getForward() > 163840 && barMin > 1638400) {
                            isBoosting = true;
                            barPosition = 0;
                            beginFovChange(3276800, 1000);
                        }
                    } else {
                        reset();
                    }
                    addFlags(0);
                }

                // a spike strip or a roadblock is placed ahead of the car pursued, once there is one
                if (canvas.isChallengeMode() && playerCar.hasFlag(2097152) && pursuedCar != null) {
                    if (checkKey(msec, e, 2, 0) && (mode != 8 || stage == 32)) {
                        if (leftAmmo > 0) {
                            leftAmmo--;
                            spawnBlockade(getBlockadePos(), 23, false);
                        }
                    }
                    if (checkKey(msec, e, 8, 0) && (mode != 8 || stage == 34)) {
                        if (bonusCount > 0) {
                            bonusCount--;
                            spawnBlockade(getBlockadePos(), 24, false);
                        }
                    }
                }

                if (mode == 8) {
                    switch (stage) {
                        case 5:
                            if (hasFlag(98640, msec))
                                finishRace();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 58:
            case 59:
            case 60:
                if (checkKey(msec, e, 4128, 1))
                    advanceRaceState();
                break;
            case 63:
                if (checkKey(msec, e, 4128, 1))
                    checkPause();
                break;
            default:
                break;
        }
    }

    private static boolean hasFlag(int flag, int msec) {
        if ((flag & msec) != 0) {
            return true;
        }
        return false;
    }

    // true once per press of a key in mask: the press is consumed, so a held key does not repeat
    private boolean checkKey(int held, int flags, int mask, int slot) {
        if ((held & mask) == 0)
            return false;
        canvas.clearEventFlags(mask);
        return true;
    }

    private boolean isInteractive() {
        if (mode == 8 && (stage < 11 || stage >= 24))
            return false;
        return true;
    }

    // keeps the second vehicle beside the first one, on the given side
    private static void separateBodies(Vehicle p, int edge, int size, Vehicle watch, int otherSize, boolean pushRight) {
        int check = pushRight ? (edge + size + otherSize) : (edge - size - otherSize);
        int v = FixedMath.mul(655360, Math.min(65536, FixedMath.mul(Math.abs(p.getVelocity() - watch.getVelocity()), 13429)));

        if (pushRight) {
            p.setMaxLateral(edge);
            watch.setMinLateral(check);
            watch.setSideSpeed(v);
        } else {
            p.setMinLateral(edge);
            watch.setMaxLateral(check);
            watch.setSideSpeed(-v);
        }

        if (p.deltaHeading(watch) < p.getLength() + watch.getLength() >> 2) {
            int j = p.getAngle();
            int h = watch.getTargetLateral();

            int ppapSize = FixedMath.mul(size, 98304);
            int ipapSize = FixedMath.mul(otherSize, 98304);

            if (pushRight && j + ppapSize > h - ipapSize) {
                watch.setTargetLateral(j + ppapSize + ipapSize);
                return;
            }
            if (!pushRight && j - ppapSize < h + ipapSize) {
                watch.setTargetLateral(j - ppapSize - ipapSize);
            }
        }
    }

    private static boolean isNearby(Vehicle car, Vehicle next) {
        if (!car.isVisible() && !next.isVisible())
            return false;
        if (Math.abs(car.deltaHeading(next)) > 72089)
            return false;
        if (Math.abs(car.crossProduct(next)) > 36044)
            return false;
        return true;
    }

    private static boolean isNearbyStrict(Vehicle car, Vehicle next) {
        if (car == null || next == null)
            return false;
        if (!car.isVisible() && !next.isVisible())
            return false;
        if (Math.abs(car.deltaHeading(next)) > 196608)
            return false;
        if (Math.abs(car.crossProduct(next)) > 131072)
            return false;
        return true;
    }

    private static void alignHeading(Vehicle car, Vehicle next) {
        int j1 = car.getAngle(), j2 = next.getAngle();
        int speed = next.getForward();

        if (Vehicle.isAhead(car, next))
            speed -= car.getForward();

        int diff = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));

        if (j1 > j2)
            car.setSideSpeed(-diff);
        else if (j1 < j2)
            car.setSideSpeed(diff);

        car.setTurnState(0, 0);
    }

    private void resolveCollision(Vehicle car, Vehicle ipap) {
        car.setCollided(true);
        ipap.setCollided(true);

        int collision = canvas.getCollisionForce(ipap.getKind());
        int keepFactor = 65536 - collision;
        int pushFactor = collision > 0 ? 72089 : 0;

        final Vehicle watch = playerCar;
        if (car == watch) {
            triggerKick(collision);
            boostEnabled = false;
        }

        int old_s1 = car.getForward();

        final boolean use_viewpoint = (car == watch && ipap.hasFlag(Integer.MIN_VALUE));
        int s1 = use_viewpoint ? old_s1 : Math.max(0, FixedMath.mul(old_s1, keepFactor));
        int s2 = Math.max(0, FixedMath.mul(s1, pushFactor));
        car.setForward(s1);
        ipap.setForward(s2);

        if (collision > 32768) {
            car.setTurnState(6, 1);
        }

        if (collision > 0) {
            ipap.crash();
        }

        int yp = (car.getAngle() + ipap.getAngle()) >> 1;
        spawnEffect(car.getForward(), (car.getTrackPos() + ipap.getTrackPos()) >> 1, yp);
    }

    private void spawnEffect(int yp, int p, int sp) {
        if (pendingValue > 0)
            return;
        int r;
        Animation[] anims = cloneAnims;
        // first animation slot that is not playing
        for (r = 0; r < 5 && anims[r].isPlaying(); r++) {
        }
        Vehicle effect;
        if (r < 5 && (effect = acquireCarModel(16, -1, 0, 0)) != null) {
            effect.setTiming(p, sp);
            effect.setForward(yp);

            Animation anim = anims[r];
            anim.play(13, true, false);

            Node node = cloneNodes[r];
            GameCanvas.detach(node);
            GameCanvas.applyRenderFlags(node, 8);

            effect.setAnimator(anim);
            ((Group) effect.getNodes()[1]).addChild(node);

            pendingValue = 200;
        }
    }

    private final void resetViewport() {
        int bp = screenWidth;
        int bq = screenHeight;

        colorBuffer[2] = screenWidth;
        colorBuffer[3] = 0;
        colorBuffer[0] = bp;
        colorBuffer[1] = bq - colorBuffer[3];
    }

    private final void addFlags(int mask) {
        if (mask == -1)
            mask &= 0xfffffdff | defaultFlags;

        flagsB |= mask;
    }

    private final void clearFlags(int mask) {
        flagsB &= ~mask;
    }

    private final void updateHudFlags(int delta) {
        switch (scene.currentState()) {
            case 52:
            case 63:
                flagsB = 0;
                addFlags(262144);
                return;
            case 54:
                flagsB = 0;
                addFlags(393216);
                return;
            case 55:
                addFlags(131072);
                break;
            case 58:
                flagsB = 0;
                addFlags(131072);
                return;
            case 66:
                flagsB = 0;
                return;
            default:
                break;
        }
        addFlags(16);
        if ((scene.currentState() == 57 || scene.currentState() == 55) && mode != 8) {
            addFlags(1);
        }
        if (!isResultState()) {
            timeLimit -= delta;
            if (timeLimit < 0) {
                timeLimit += 4000;
            }
        }
        switch (mode) {
            case 8:
                defaultFlags = 0;
                if (stage > 0) {
                    addFlags(524288);
                } else {
                    clearFlags(524288);
                }
                if (mode == 8) {
                    clearFlags(1048576);
                }
                break;
            default:
                defaultFlags = 512;
                addFlags(defaultFlags);
                break;
        }
        clearFlags(2);
        if (playerCar != null) {
            addFlags(4);
        }
    }

    private TextBuffer buildRankText() {
        GameScene renderer = stringTable;
        TextBuffer text = renderer.currentItem();
        int rank = playerCar.getRank() + 1;
        int total = gearLockDepth;
        int clamped = Math.min(Math.max(rank, 1), total);
        int[] values = IntArrayPool.getInstance().obtain(2);
        values[0] = clamped;
        values[1] = total;
        renderer.appendFormatted(text, renderer.getItem(253), values);
        IntArrayPool.getInstance().release();
        return text;
    }

    private TextBuffer buildLapText() {
        GameScene renderer = stringTable;
        TextBuffer text = renderer.currentItem();
        int lap = playerCar.getLap() + 1;
        byte total = difficulty;
        int clamped = Math.min(Math.max(lap, 1), total);
        int[] values = IntArrayPool.getInstance().obtain(2);
        values[0] = clamped;
        values[1] = total;
        renderer.appendFormatted(text, renderer.getItem(252), values);
        IntArrayPool.getInstance().release();
        return text;
    }

    private boolean isResultState() {
        switch (scene.currentState()) {
            case 61:
            case 62:
            case 63:
            case 68:
            case 69:
            case 70:
            case 71:
            case 73:
                if (!resetPending) {
                    canvas.stopMusic();
                    resetPending = true;
                }
                return true;
            case 64:
                return true;
            default:
                return false;
        }
    }

    private void queueMessage(TextBuffer text, boolean shortTime) {
        if (bonusTicks <= 0) {
            messageText.setLength(0);
            messageText.appendBuffer(text);
            secondaryDelay = shortTime ? 750 : 3000;
        }
    }

    public final void showMessage(int textId) {
        showText(textId, false, false);
    }

    private void showText(int textId, boolean priority, boolean shortTime) {
        TextBuffer text = stringTable.currentItem();
        stringTable.appendItem(textId);
        if (priority) {
            emptyText.setLength(0);
            emptyText.appendBuffer(text);
            bonusTicks = shortTime ? 750 : 3000;
            secondaryDelay = 0;
            return;
        }
        queueMessage(text, shortTime);
    }

    private final int totalPositiveOffsets() {
        int total = 0;
        for (int i = 0; i < blockerDelays.length; i++) {
            total += (blockerDelays[i] > 0) ? blockerDelays[i] : 0;
        }
        return total;
    }

    private final void drawRows(final Graphics g, final int x, final int y) {
        for (int i = 0; i < gearLockDepth; i++) {
            if (i == playerCar.getRank()) {
                SpriteRenderer.drawSprite(g, 19, i + 4, x, y + i * 10);
            } else {
                SpriteRenderer.drawSprite(g, 19, i, x, y + i * 10);
            }
        }
    }

    private void buildMeshes() {
        int spawnPoint = ((flags & 2) != 0) ? 1 : 0;
        SplinePath book = track;
        int shapeCount = spawnPoint != 0 ? 3 : 2;
        if (mode == 7)
            shapeCount--;

        short[][] tregions = new short[shapeCount][];
        int[] colors = new int[shapeCount];
        int[] cpoint = scratchA;
        int[] cpoint_dir = scratchB;

        int shape = 0;
        int np = book.getPointCount();
        // outline of the track, closed unless flag 2 is set
        tregions[0] = new short[np + (spawnPoint != 0 ? 0 : 1) << 1];
        colors[0] = 13421772;

        int pos = 0;
        for (int i = 0; i < np; i++) {
            book.evaluate(book.getDistance(i), cpoint, null, null);
            tregions[0][pos] = (short) (cpoint[0] >> 16);
            tregions[0][pos + 1] = (short) (cpoint[2] >> 16);
            pos += 2;
        }

        if (spawnPoint == 0) {
            tregions[0][pos] = tregions[0][0];
            tregions[0][pos + 1] = tregions[0][1];
        }

        shape++;
        if (mode != 7) {
            tregions[1] = new short[4];
            colors[1] = 16777215;

            book.evaluate(firstSlot, cpoint, cpoint_dir, null);
            FixedMath.normalize(cpoint_dir);

            tregions[1][0] = (short) (cpoint[0] + FixedMath.mul(cpoint_dir[2], -229376) >> 16);
            tregions[1][1] = (short) (cpoint[2] - FixedMath.mul(cpoint_dir[0], -229376) >> 16);
            tregions[1][2] = (short) (cpoint[0] + FixedMath.mul(cpoint_dir[2], 229376) >> 16);
            tregions[1][3] = (short) (cpoint[2] - FixedMath.mul(cpoint_dir[0], 229376) >> 16);

            shape++;
        }
        if (spawnPoint != 0) {
            tregions[shape] = new short[4];
            colors[shape] = 16777215;

            book.evaluate(endSlot, cpoint, cpoint_dir, null);
            FixedMath.normalize(cpoint_dir);

            tregions[shape][0] = (short) (cpoint[0] + FixedMath.mul(cpoint_dir[2], -229376) >> 16);
            tregions[shape][1] = (short) (cpoint[2] - FixedMath.mul(cpoint_dir[0], -229376) >> 16);
            tregions[shape][2] = (short) (cpoint[0] + FixedMath.mul(cpoint_dir[2], 229376) >> 16);
            tregions[shape][3] = (short) (cpoint[2] - FixedMath.mul(cpoint_dir[0], 229376) >> 16);
        }

        driverProfile = new Profile();
        driverProfile.init();
        driverProfile.setShapes(tregions, colors);
        hud = new Hud();

        Vehicle[] all = cars;
        for (int i = 0; i < all.length; i++) {
            Profile marker = all[i].getMarker();
            driverProfile.addChild(marker);
            marker.update();
            marker.setVisible(false);
        }
    }

    private void setPaused(boolean b) {
        if (paused != b)
            paused = b;
    }

    private final void projectToScreen(int p[], Vehicle zero) {
        int[] m = scratchB;
        m[0] = zero.getX();
        m[1] = zero.getY() + 29491;
        m[2] = zero.getZ();
        GameCanvas.projectToScreen(p, m, boardWidth, screenHeight2, aimTransform);
        int x = 0 + screenHeight2;
        int tx = p[0], ty = p[1];
        // point could not be projected: place it by its lateral offset from the player
        if (tx == Integer.MAX_VALUE) {
            int dist = zero.getAngle() - playerCar.getAngle();
            tx = baseHeight + (FixedMath.mul(boardWidth << 15, dist) + 32768 >> 16);
            ty = x;
        }

        tx = Math.min(0 + boardWidth, Math.max(0, tx));
        ty = Math.min(screenHeight, Math.max(0, ty));
        p[0] = tx;
        p[1] = ty;
    }

    private final void drawLabelWithIcon(Graphics g_1_, Vehicle zero) {
        int[] p = scratchA;
        projectToScreen(p, zero);
        int tx = p[0], ty = p[1];
        SpriteRenderer.drawSprite(g_1_, 4, 0, tx, ty);
        if (mode != 8) {
            int rank = zero.getRank() + 1;
            TextBuffer lb = stringTable.currentItem();
            canvas.appendInt(rank, false, lb);
            stringTable.drawText(lb, 3, tx, ty - 2, 33);
        }
    }

    private void drawLabelWithValue(Graphics g_3_, Vehicle zero) {
        int[] p = scratchA;
        projectToScreen(p, zero);
        int tx = p[0];
        int ty = p[1];

        SpriteRenderer.drawSprite(g_3_, 4, 0, tx, ty);

        int pdist = zero.getVelocity() >> 12;
        TextBuffer lb = stringTable.currentItem();
        canvas.appendInt(pdist, false, lb);
        lb.appendString(" ");
        lb.appendBuffer(getText(137));

        stringTable.drawText(lb, 3, tx, ty - 2, 33);
    }

    private void drawHelp(Graphics g_5_, Vehicle zero) {
        int[] p = scratchPair;
        projectToScreen(p, zero);
        int tx = p[0], ty = p[1];

        if (bannerB.isActive()) {
            bannerB.paint(g_5_, tx, ty);
            return;
        }
        bannerB.select(13, 4);
    }

    private byte findRegionAt(int x, int y, int j) {
        for (byte b = 0; b < segmentCount; b++) {
            HitRegion r = hitRegions[b];
            boolean contains = (x >= r.minX && x <= r.maxX && y >= r.minY && y <= r.maxY);
            if (contains)
                return b;
        }
        return -1;
    }

    private void reset() {
        this.isBoosting = false;
        this.barPosition = 0;
        this.beginFovChange(4587520, 500);
        if (this.mode == 8 && this.stage == 9)
            this.finishRace();
    }

    public final Vehicle getPlayer() {
        return this.playerCar;
    }

    public final SplinePath getTrack() {
        return this.track;
    }

    public final void registerHit(Vehicle car) {
        ++this.hitCount;
        this.startAction(car, 1);
    }

    public final void onRaceTick(Vehicle car) {
        if (this.mode == 7)
            this.startAction(car, 5);
        else if (this.mode != 6)
            this.startAction(car, 1);
        if (this.mode == 7) {
            this.countdownMs = 1500;
            this.bonusCountdown = this.canvas.randomRange(1000, 5000);
            ++this.bonusCount2;
            return;
        }
        if (this.mode == 8) {
            this.finishRace();
            return;
        }
        this.scene.setMode(58);
    }

    private void checkPause() {
        if (!this.scene.isBusy()) {
            this.canvas.stopMusic();
            this.scene.post(0, 6);
        }
    }

    private void updateDriving() {
        GameCanvas canvas = this.canvas;
        if (this.hasControlInput()) {
            if (!Settings.hintShownStatic) {
                if (Settings.cheatUsed)
                    GameCanvas.unlocked[Settings.cursor][canvas.getSelectedRace() % 3] = true;
                else if (Settings.bonusShown)
                    GameCanvas.unlocked[Settings.cursor][canvas.getSelectedRace() % 3] = true;
                else if (Settings.retryUsed && this.raceScore >= this.canvas.getRaceTimeBonus(this.canvas.getSelectedRace()))
                    GameCanvas.unlocked[Settings.cursor][canvas.getSelectedRace() % 3] = true;
            }
            this.scene.setMode(58);
        } else {
            this.scene.setMode(59);
        }
        if (this.mode != 8) {
            if (this.boostEnabled)
                this.canvas.reportAchievement(16384);
            int boost;
            if (this.rearCar != null && !this.canvas.isAchievementUnlocked(64) &&
                    this.getSpeedTier() == 3 &&
                    (boost = FixedMath.div(Math.abs(this.rearCar.getX()), this.rearCar.getZ()) >> 6) > 0)
                this.canvas.updateAchievement(64, boost);
        }
    }

    private final void advanceRaceState() {
        switch (this.scene.currentState()) {
            case 52:
                this.scene.cancel(56);
                this.enabled = false;
                return;
            case 54:
                if (this.mode == 8 || this.mode == 6 || this.mode == 5 || this.mode == 7) {
                    if (this.mode == 7) {
                        this.pitRemaining = this.canvas.getRaceTimeLimit(this.canvas.getSelectedRace()) * 1000;
                        if (this.pitRemaining == 0)
                            this.pitRemaining = 240000;
                    }
                    this.scene.setMode(57);
                    return;
                } else {
                    this.phaseIndex = 0;
                    this.scene.setMode(55);
                    return;
                }
            case 55:
                this.scene.setMode(57);
                return;
            case 58:
            case 59:
            case 60:
                if (this.mode != 8)
                    this.recordResult();
                if (this.mode == 8)
                    this.checkPause();
                else if (this.canvas.isCareerRace())
                    this.scene.setMode(63);
                else
                    this.scene.setMode(62);
                return;
            default:
                return;
        }
    }

    public final void checkFinish() {
        if (this.mode == 8 && this.stage == 11 && this.active)
            this.finishRace();
    }

    public final boolean isInSequence() {
        return this.mode == 8 && this.stage >= 31 && this.stage < 35;
    }

    public final int getLeadDistance() {
        return this.playerCar != null ? this.playerCar.getPosition() : Integer.MIN_VALUE;
    }

    public final boolean isFinishing() {
        return this.mode == 8 && this.stage == 32;
    }

    public final boolean isRetiring() {
        return this.mode == 8 && this.stage == 34;
    }

    public final void finishRace() {
        if (this.bumpFlag)
            return;
        switch (this.stage) {
            case 5:
                this.penaltyTimer = 2000;
                break;
            case 11:
                this.penaltyTimer = 2000;
                break;
        }
        this.bumpFlag = true;
    }

    private final void setStage(int newStage) {
        EventQueue events = this.scene;
        switch (newStage) {
            case 1:
                this.lapCount2 = 1;
                events.pushState(64);
                this.boostAmount = 6553600;
                break;
            case 2:
                this.penaltyTimer = 2000;
                break;
            case 3:
                events.pushState(64);
                this.lapCount2++;
                break;
            case 4:
                this.penaltyTimer = 2000;
                break;
            case 5:
                events.pushState(64);
                this.lapCount2++;
                this.bumpFlag = false;
                break;
            case 6:
                this.penaltyTimer = 2000;
                break;
            case 7:
            {
                events.pushState(64);
                this.lapCount2++;
                this.bumpFlag = false;
                Vehicle player = this.playerCar;
                int pos = player.getTrackPos();
                int offset = player.getPath().wrapPos(pos + 1245184);
                int step = -52428;
                int count = 3;
                while (--count >= 0) {
                    this.acquireCarModel(7, -1, offset, step);
                    offset -= 131072;
                }
                this.sortByPosition();
                break;
            }
            case 8:
                this.penaltyTimer = 2000;
                break;
            case 9:
                events.pushState(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 10:
                this.penaltyTimer = 2000;
                break;
            case 11:
                events.pushState(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                this.active = false;
                this.boostAmount = 6553600;
                this.blinkTick = 1000;
                break;
            case 12:
                this.penaltyTimer = 2000;
                break;
            case 13:
                events.pushState(64);
                ++this.lapCount2;
                this.lapProgress = 786432;
                break;
            case 14:
            {
                this.penaltyTimer = 2000;
                Vehicle player = this.playerCar;
                int pos = player.getTrackPos();
                this.currentTarget = this.spawnFlankingPair(player.getPath().wrapPos(pos + 1245184));
                break;
            }
            case 15:
                events.pushState(64);
                ++this.lapCount2;
                break;
            case 16:
                this.penaltyTimer = 4000;
                break;
            case 17:
                events.pushState(64);
                ++this.lapCount2;
                this.penaltyTimer = 5000;
                break;
            case 18:
                this.penaltyTimer = 2000;
                break;
            case 19:
                events.pushState(64);
                ++this.lapCount2;
                this.penaltyTimer = 5000;
                break;
            case 20:
                this.penaltyTimer = 2000;
                break;
            case 21:
            {
                events.pushState(64);
                ++this.lapCount2;
                Vehicle player = this.playerCar;
                int pos = player.getTrackPos();
                SplinePath path;
                int offset = (path = player.getPath()).wrapPos(pos + 1245184);
                this.spawnBlockade(offset, 23, false);
                this.laneCount2 = path.wrapPos(offset + 655360);
                break;
            }
            case 22:
                this.penaltyTimer = 2000;
                break;
            case 23:
                events.pushState(64);
                break;
            case 24:
            {
                events.pushState(64);
                this.lapCount2 = 1;
                this.penaltyTimer = 5000;
                this.boostAmount = 0;
                Vehicle player = this.playerCar;
                int pos = player.getTrackPos();
                this.carState = this.spawnRacer(player.getPath().wrapPos(pos + 2621440));
                this.blockingRival = null;
                break;
            }
            case 25:
                this.penaltyTimer = 2000;
                break;
            case 26:
                events.pushState(64);
                ++this.lapCount2;
                break;
            case 27:
                this.penaltyTimer = 2000;
                break;
            case 28:
                events.pushState(64);
                ++this.lapCount2;
                break;
            case 29:
                this.penaltyTimer = 2000;
                break;
            case 30:
                events.pushState(64);
                ++this.lapCount2;
                break;
            case 31:
                this.penaltyTimer = 2000;
                break;
            case 32:
                events.pushState(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 33:
                this.penaltyTimer = 2000;
                this.blockingRival = null;
                break;
            case 34:
                events.pushState(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 35:
                this.penaltyTimer = 2000;
                this.blockingRival = null;
                break;
            case 36:
                events.pushState(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 37:
                this.penaltyTimer = 2000;
                break;
            case 38:
                events.pushState(64);
                this.penaltyTimer = 5000;
                break;
        }
        this.stage = newStage;
    }

    private final int getAnimationId() {
        if (this.mode == 8)
            switch (this.stage) {
                case 1:
                case 2:
                    return 121;
                case 3:
                case 4:
                    return 122;
                case 5:
                case 6:
                    return 124;
                case 7:
                case 8:
                    return 126;
                case 9:
                case 10:
                    return 127;
                case 11:
                case 12:
                    return 129;
                case 13:
                case 14:
                    return 131;
                case 15:
                case 16:
                    return 132;
                case 17:
                case 18:
                    return 133;
                case 19:
                case 20:
                    return 134;
                case 21:
                case 22:
                    return 135;
                case 23:
                    return 136;
                case 24:
                case 25:
                    return 137;
                case 26:
                case 27:
                    return 138;
                case 28:
                case 29:
                    return 139;
                case 30:
                case 31:
                    return 140;
                case 32:
                case 33:
                    return 141;
                case 34:
                case 35:
                    return 143;
                case 36:
                case 37:
                    return 145;
                case 38:
                    return 146;
                default:
                    return -1;
            }
        else
            switch (this.mode) {
                case 0:
                    return 149;
                case 1:
                    return 150;
                case 2:
                    return 154;
                case 3:
                    return 156;
                case 4:
                    return 155;
                case 5:
                    return 152;
                case 6:
                    return 151;
                case 7:
                    return 153;
            }
        return -1;
    }

    private byte getBrakeLevel() {
        int level = 0;
        switch (this.getSpeedTier()) {
            case 1:
                level = 1;
                break;
            case 2:
                level = 3;
                break;
            case 3:
                level = 7;
                break;
        }
        return (byte) level;
    }

    private boolean hasControlInput() {
        if (this.canvas.isCheatOn(5))
            return false;
        if (this.canvas.isCheatOn(4))
            return true;
        if (this.getSpeedTier() != -1)
            return true;
        return false;
    }

    private byte getSpeedTier() {
        int mode = this.mode;
        int lane = this.playerCar.getRank();
        byte carIndex = this.canvas.getSelectedRace();
        boolean carReady = this.canvas.isSpecialRace(carIndex);
        int result = -1;
        if (carReady && (this.distanceTravelled > -6553600 || mode == 7) || !carReady && this.distanceTravelled < 6553600)
            switch (mode) {
                case 0:
                case 1:
                case 2:
                    if (!Settings.hintShownStatic)
                        return (byte) (lane == 0 ? 3 : lane == 1 ? 2 : lane == 2 ? 1 : -1);
                    break;
                case 3:
                    if (this.bossFlags[this.bossFlags.length - 1])
                        return (byte) 3;
                    break;
                case 4:
                {
                    int offset = this.totalPositiveOffsets();
                    int[] thresholds = this.canvas.getMedalTargets(this.canvas.getSelectedRace());
                    result = offset >= thresholds[2] >> 16 ? 3 :
                            offset >= thresholds[1] >> 16 ? 2 :
                                    offset >= thresholds[0] >> 16 ? 1 : -1;
                    break;
                }
                case 5:
                case 6:
                {
                    int time = this.getProgress() / 1000 * 1000;
                    int[] thresholds = this.canvas.getMedalTargets(this.canvas.getSelectedRace());
                    result = time <= (thresholds[2] >> 16) * 1000 ? 3 :
                            time <= (thresholds[1] >> 16) * 1000 ? 2 :
                                    time <= (thresholds[0] >> 16) * 1000 ? 1 : -1;
                    break;
                }
                case 7:
                {
                    int[] thresholds = this.canvas.getMedalTargets(this.canvas.getSelectedRace());
                    int i = this.bonusCount2;
                    result = i >= thresholds[2] >> 16 ? 3 :
                            i >= thresholds[1] >> 16 ? 2 :
                                    i >= thresholds[0] >> 16 ? 1 : -1;
                    break;
                }
            }
        return (byte) result;
    }

    private final int getProgress() {
        int mode = this.mode;
        Vehicle player = this.playerCar;
        int progress;
        switch (mode) {
            case 2:
                if (player.getLap() == 0)
                    progress = player.getBackOffset();
                else if (player.isCrashed())
                    progress = player.getFrontOffset();
                else
                    progress = player.getFrontOffset() + player.getBackOffset();
                break;
            default:
                progress = player.getFrontOffset() + player.getBackOffset();
                break;
        }
        return progress;
    }

    private void renderCars(Graphics3D graphics3D) {
        Vehicle[] cars = this.cars;
        for (int i = 0; i < cars.length; i++) {
            Vehicle car;
            if ((car = cars[i]).isVisible() && car.isAlive())
            {
                // The player's own car skips the first enable; grouped cars get speed-based scaling and states
                drawCar:
                {
                    if (!car.hasFlag(1 << 22)) {
                        if (car == this.playerCar)
                            break drawCar;
                        if (car.hasFlag(1)) {
                            int index = car.getGroupIndex();
                            GameScene2 scene = this;
                            Vehicle lead;
                            Node[] nodes;
                            if ((nodes = (lead = this.cars[index]).getNodes()) != null) {
                                int speed;
                                if ((speed = lead.getAccel()) > 0) {
                                    int scale = 65536 +
                                            FixedMath.mul(
                                                    FixedMath.mul(speed, 2184),
                                                    327680);
                                    int gap;
                                    if ((gap = 4587520 - scene.fieldOfView) > 0)
                                        scale = FixedMath.mul(65536 - FixedMath.mul(gap, 655), scale);
                                    GameCanvas.updateLights(65536, scale, nodes);
                                } else {
                                    GameCanvas.updateLights(65536, 65536, nodes);
                                }
                                int state;
                                if (speed < 98304 || scene.activeTarget == lead)
                                    state = 0;
                                else if (speed < 196608)
                                    state = 1;
                                else if (speed < 1966080 || lead.isLastInLap())
                                    state = 2;
                                else
                                    state = 3;
                                GameCanvas.setDetailLevel(state, nodes);
                                nodes[0].setRenderingEnable(true);
                            }
                            break drawCar;
                        }
                    }
                    Node[] nodes;
                    if ((nodes = car.getNodes()) != null)
                        nodes[0].setRenderingEnable(true);
                }
                Node[] nodes;
                if ((nodes = car.getNodes()) != null && nodes[0] != null)
                    nodes[0].setRenderingEnable(true);
            }
            else
            {
                Node[] nodes;
                if ((nodes = car.getNodes()) != null && nodes[0] != null)
                    nodes[0].setRenderingEnable(false);
            }
        }
    }

    private void updateWarning() {
        if (this.mode != 8 && !this.canvas.hasBestTimeForType(this.mode) && !this.enabled) {
            this.enabled = true;
            this.scene.pushState(64);
        }
    }

	public final TextBuffer getText(int id) {
		GameScene scene;
		TextBuffer text = (scene = this.stringTable).currentItem();
		if (id == 104) {
			int carClass = this.canvas.getCarClass();
			int speed = this.playerCar.getForward() >> 12;
			int index = carClass;
			int value = speed;
			// Scale the displayed speed by a per-class factor
			switch (index) {
				case 0:
					value = (int) (speed * 1.021);
					break;
				case 1:
					value = (int) (speed * 1.189);
					break;
				case 2:
					value = (int) (speed * 1.214);
					break;
				case 3:
					value = (int) (speed * 1.194);
					break;
				case 4:
					value = (int) (speed * 1.189);
					break;
				case 5:
					value = (int) (speed * 1.193);
					break;
				case 6:
					value = (int) (speed * 1.241);
					break;
				case 7:
					value = (int) (speed * 1.464);
					break;
				default:
					break;
			}
			scene.appendNumber(GameCanvas.toDisplayUnits(value));
		} else if (id == 103) {
			if (GameCanvas.isMetric()) {
				scene.appendBuffer(this.stringTable.getItem(269));
			} else {
				scene.appendBuffer(this.stringTable.getItem(270));
			}
		} else if (id == 106) {
			TextBuffer result = text;
			GameScene2 self = this;
			int[] offsets = this.canvas.getMedalTargets(self.canvas.getSelectedRace());
			GameScene sceneRef = self.stringTable;
			switch (self.mode) {
				case 0: {
					TextBuffer timeText = self.stringTable.currentItem();
					(result = sceneRef.currentItem()).appendBuffer(self.stringTable.getItem(238));
					result.appendString(" ");
					self.canvas.appendTime(self.getLeadDistance(), 0, timeText);
					result.appendBuffer(timeText);
					result.appendString(" ");
					result.appendBuffer(self.buildLapText());
					result.appendString(" ");
					result.appendBuffer(self.stringTable.getItem(275));
					break;
				}
				case 1:
				case 2: {
					TextBuffer timeText = self.stringTable.currentItem();
					(result = sceneRef.currentItem()).appendBuffer(self.stringTable.getItem(238));
					result.appendString(" ");
					self.canvas.appendTime(self.getLeadDistance(), 0, timeText);
					result.appendBuffer(timeText);
					result.appendString(" ");
					result.appendBuffer(self.buildLapText());
					result.appendString(" ");
					result.appendBuffer(self.buildRankText());
					break;
				}
				case 3: {
					(result = sceneRef.currentItem()).appendString("");
					break;
				}
				case 4: {
					(result = sceneRef.currentItem()).appendBuffer(self.stringTable.getItem(239));
					result.appendString(" ");
					result.appendInt(GameCanvas.toDisplayUnits(offsets[2]) >> 16);
					result.appendString(" ");
					result.appendBuffer(self.stringTable.getItem(37));
					result.appendString(" ");
					TextBuffer timeText = self.stringTable.currentItem();
					int rounded = GameCanvas.toDisplayUnits(self.totalPositiveOffsets());
					self.canvas.appendInt(rounded, false, timeText);
					result.appendBuffer(timeText);
					break;
				}
				case 5:
				case 6: {
					TextBuffer timeText = self.stringTable.currentItem();
					(result = sceneRef.currentItem()).appendBuffer(self.stringTable.getItem(238));
					result.appendString(" ");
					self.canvas.appendTime(self.getLeadDistance(), 0, timeText);
					result.appendBuffer(timeText);
					break;
				}
				case 7: {
					TextBuffer timeText = self.stringTable.currentItem();
					(result = sceneRef.currentItem()).appendBuffer(self.stringTable.getItem(238));
					result.appendString(" ");
					self.canvas.appendTime(self.pitRemaining, 0, timeText);
					result.appendBuffer(timeText);
					result.appendString(" ");
					result.appendBuffer(self.stringTable.getItem(232));
					result.appendString(" ");
					result.appendInt(self.bonusCount2);
					result.appendString(" ");
					break;
				}
				case 8:
					if (self.lapCount2 > 0) {
						int[] counts;
						(counts = IntArrayPool.getInstance().obtain(2))[0] = self.lapCount2;
						counts[1] = self.stage > 23 ? 7 : 11;
						sceneRef.appendFormatted(result, sceneRef.getItem(277), counts);
						IntArrayPool.getInstance().release();
					} else {
						result.appendString("");
					}
					return result;
				default:
					break;
			}

			return result;
		} else if (id == 177) {
			switch (this.mode) {
				case 0:
					TextBuffer result = text;
					int fraction = this.playerCar == null ? 0 : (this.playerCar.isBoosting() ? 65536
							: this.playerCar.getSpeedRatio());
					result.appendInt(FixedMath.mul(fraction, 6553600) >> 16);
					result.appendString("%");
					return result;
				default:
					return text.appendString("");
			}
		} else if (id == 158) {
			return text.appendString("");
		} else if (id != 107) {
			if (id == 109) {
				return text;
			} else if (id == 108) {
				return this.stringTable.getItem(256).trim();
			} else if (id == 110) {
				return this.messageText;
			} else if (id == 178) {
				return this.emptyText;
			} else if (id == 163) {
				if (this.mode == 8) {
					(text = this.stringTable.currentItem()).appendString(" ");
					return text;
				} else {
					text = this.stringTable.currentItem();
					if (this.mode != 1 && this.mode != 2) {
						text.appendString(" ");
						return text;
					} else {
						text.appendBuffer(this.buildRankText());
						return text;
					}
				}
			} else if (id == 164) {
				text = this.stringTable.currentItem();
				if (this.mode != 3 && this.mode != 8 && !Settings.bonusShown) {
					text.appendBuffer(this.buildLapText());
					return text;
				} else {
					text.appendString(" ");
					return text;
				}
			} else if (id == 165) {
				if (this.mode == 8) {
					(text = this.stringTable.currentItem()).appendString(" ");
					return text;
				} else if (this.mode == 3) {
					GameScene2 self = this;
					text = this.stringTable.currentItem();
					int seconds = self.boostTimer / 1000;
					int hundredths = self.boostTimer % 1000 / 10;
					text.appendString("0:");
					if (seconds < 10) {
						text.appendString("0");
					}

					text.appendInt(seconds);
					text.appendString(":");
					if (hundredths < 10) {
						text.appendString("0");
					}

					text.appendInt(hundredths);
					return text;
				} else {
					text = this.stringTable.currentItem();
					this.canvas.appendTime(this.getLeadDistance(), 0, text);
					return text;
				}
			} else if (id == 166) {
				if (this.mode == 3) {
					GameScene2 self = this;
					(text = this.stringTable.currentItem()).appendInt(self.boostTimer % 1000 / 10);
					return text;
				} else {
					(text = this.stringTable.currentItem()).appendString(" ");
					return text;
				}
			} else if (id == 162) {
				if ((this.mode == 8 || !this.canvas.isChallengeMode()) && (this.mode != 8 || this.stage <= 23)) {
					text.appendString("");
					return text;
				} else {
					if (this.bonusCount > 0) {
						text.appendString("x");
						text.appendInt(this.bonusCount);
					} else {
						text.appendString("");
					}

					return text;
				}
			} else if (id == 167) {
				if ((this.mode == 8 || !this.canvas.isChallengeMode()) && (this.mode != 8 || this.stage <= 23)) {
					text.appendString("");
					return text;
				} else {
					if (this.leftAmmo > 0) {
						text.appendString("x");
						text.appendInt(this.leftAmmo);
					} else {
						text.appendString("");
					}

					return text;
				}
			} else if (id == 145) {
				return text.appendBuffer(this.stringTable.getItem(238));
			} else if (id == 152) {
				this.canvas.appendTime(this.getLeadDistance(), 0, text);
				return text;
			} else if (id == 146) {
				return text.appendBuffer(this.stringTable.getItem(237));
			} else if (id == 153) {
				byte effect;
				if ((effect = this.getSpeedTier()) == 3) {
					return this.stringTable.getItem(170);
				} else if (effect == 2) {
					return this.stringTable.getItem(169);
				} else {
					return effect == 1 ? this.stringTable.getItem(168) : this.stringTable.getItem(6);
				}
			} else if (id == 147) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
						text.appendBuffer(this.stringTable.getItem(246));
						break;
					case 4:
						text.appendBuffer(this.stringTable.getItem(247));
						break;
					default:
						break;
				}

				return text;
			} else if (id == 154) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
						scene.appendNumber(GameCanvas.toDisplayUnits(this.playerCar.getMaxForward() >> 12));
						scene.appendString(" ");
						if (GameCanvas.isMetric()) {
							text.appendBuffer(this.stringTable.getItem(269));
							break;
						}

						text.appendBuffer(this.stringTable.getItem(270));
						break;
					case 4: {
						TextBuffer timeText = this.stringTable.currentItem();
						int rounded = GameCanvas.toDisplayUnits(this.totalPositiveOffsets());
						this.canvas.appendInt(rounded, false, timeText);
						text.appendBuffer(timeText);
						text.appendString(" ");
						if (GameCanvas.isMetric()) {
							text.appendBuffer(this.stringTable.getItem(269));
							break;
						}

						text.appendBuffer(this.stringTable.getItem(270));
						break;
					}
					default:
						break;
				}

				return text;
			} else if (id == 148) {
				switch (this.mode) {
					case 1:
					case 2:
						text.appendBuffer(this.stringTable.getItem(226));
						break;
					default:
						text.appendString("");
						break;
				}

				return text;
			} else if (id == 155) {
				switch (this.mode) {
					case 1:
					case 2:
						this.canvas.appendTime(this.lastSpin, 0, text);
						break;
					default:
						text.appendString("");
						break;
				}

				return text;
			} else if (id == 149) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						text.appendBuffer(this.stringTable.getItem(244));
						break;
					case 6:
					case 7:
						text.appendBuffer(this.stringTable.getItem(245));
					default:
						break;
				}

				return text;
			} else if (id == 156) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						this.canvas.appendSigned(0, text);
					default:
						break;
				}

				return text;
			} else if (id == 150) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						text.appendBuffer(this.stringTable.getItem(243));
					default:
						break;
				}

				return text;
			} else if (id == 157) {
				switch (this.mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						this.canvas.appendSigned(this.currentSector, text);
					default:
						break;
				}

				return text;
			} else if (id == 151) {
				if (this.forcedMode) {
					return text.appendString("");
				} else {
					switch (this.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
							if (GameCanvas.getRaceMedal(this.canvas.getSelectedRace()) > this.canvas.previousMedal) {
								return text.appendBuffer(this.stringTable.getItem(242));
							}

							if (GameCanvas.getBestTime(this.canvas.getSelectedRace()) < this.canvas.previousBestTime) {
								return text.appendBuffer(this.stringTable.getItem(242));
							}
							break;
						case 5:
						case 7:
							if (GameCanvas.getRaceMedal(this.canvas.getSelectedRace()) > this.canvas.previousMedal) {
								return text.appendBuffer(this.stringTable.getItem(242));
							}
							break;
						default:
							break;
					}

					return text.appendString("");
				}
			} else if (id == 168) {
				if (!Settings.cheatUsed && !Settings.bonusShown) {
					if (Settings.retryUsed) {
						if (this.getSpeedTier() == -1) {
							text.appendBuffer(this.stringTable.getItem(314));
						} else if (this.boostTimer >= this.canvas.getRaceTimeBonus(this.canvas.getSelectedRace())) {
							text.appendBuffer(this.stringTable.getItem(313));
						} else {
							text.appendBuffer(this.stringTable.getItem(314));
						}
					} else if (this.getSpeedTier() == -1) {
						text.appendBuffer(this.stringTable.getItem(235));
					} else {
						text.appendBuffer(this.stringTable.getItem(236));
					}
				} else if (this.getSpeedTier() == -1) {
					text.appendBuffer(this.stringTable.getItem(314));
				} else if (this.getLeadDistance() < this.canvas.getRaceTimeBonus(this.canvas.getSelectedRace())) {
					text.appendBuffer(this.stringTable.getItem(313));
				} else {
					text.appendBuffer(this.stringTable.getItem(314));
				}

				return text;
			} else {
				TextBuffer result = text;
				int code = id;
				GameScene2 self = this;
				switch (code) {
					case 67:
						return self.stringTable.appendPage(result);
					case 68:
						return GameCanvas.appendBarPadding(((BaseScreen) self).progress, result);
					case 88:
						int state;
						switch (state = self.playerCar.getRank()) {
							case 0:
								self.stringTable.appendItem(228);
								return result;
							case 1:
								self.stringTable.appendItem(229);
								return result;
							case 2:
								self.stringTable.appendItem(230);
								return result;
							default:
								self.stringTable.appendNumber(state + 1);
								return result;
						}
					case 90:
						return self.stringTable.getItem(238);
					case 91:
						if (self.canvas.isCareerRace()) {
							int sector = self.currentSector;
							self.canvas.appendSigned(sector, result);
						}

						return result;
					case 94:
						self.stringTable.appendNumber(0);
						return result;
					case 95:
						self.canvas.appendNumberOrDash(self.lastSpin, result);
						return result;
					case 98:
					case 113:
						if (self.stage != 0) {
							self.stringTable.appendItem(self.getAnimationId());
						}

						return result;
					case 99:
					case 112:
						if (self.stage != 0) {
							self.stringTable.appendItem(119);
						}

						return result;
					case 102:
						GameCanvas.appendFlagsLow(self.getBrakeLevel(), result);
						return result;
					case 111:
						return self.mode == 8 ? self.stringTable.getItem(263) : self.stringTable.getItem(73);
					case 115:
						if (self.scene.currentState() == 64) {
							self.stringTable.appendItem(self.getAnimationId());
							return result;
						} else {
							if (self.scene.currentState() == 71 || self.scene.currentState() == 72
									|| self.scene.currentState() == 73) {
								BaseScreen base = self;
								GameScene sceneLocal = self.stringTable;
								int itemId = -1;
								switch (base.scene.currentState()) {
									case 71:
										itemId = 72;
										break;
									case 72:
										itemId = 241;
										break;
									case 73:
										itemId = 77;
										break;
									default:
										break;
								}

								return sceneLocal.getItem(itemId);
							}

							return result;
						}
					case 116:
						if (self.scene.currentState() == 64) {
							self.stringTable.appendItem(119);
							return result;
						} else {
							BaseScreen base = self;
							GameScene sceneLocal = self.stringTable;
							switch (base.scene.currentState()) {
								case 71:
								case 72:
									return sceneLocal.getItem(254);
								case 73:
									return sceneLocal.getItem(73);
								default:
									return DEBUG_TEXT;
							}
						}
					default:
						return self.canvas.describeProperty(code, result);
				}
			}
		} else {
			this.stringTable.appendNumber(0);
		}

		return text;
	}

	private void applyRenderFlags() {
		if (this.canvas.isCareerRace()) {
			this.canvas.updateAchievement(1048576, this.canvas.getCarClass());
		}

		if (!this.canvas.isQuickRace()) {
			this.canvas.updateAchievement(128, this.playerCar.getMaxForward());
			this.canvas.updateAchievement(262144, this.playerCar.getUp());
		}

	}

	private void startFlash(boolean finished) {
		this.flashTimer = 600;
		this.finished = finished;
	}

	// Records the race's outcome before its results show: medal and prize, times and records,
	// the races and the car it unlocks; then saves.
	private void recordResult() {
		GameCanvas canvas = this.canvas;
		int race = canvas.getSelectedRace();
		byte medal = this.getSpeedTier();
		int time = this.getProgress();
		canvas.setFinishPlace(medal);
		// a time attack is won before the line, on its time
		if (this.playerCar.isCrashed() || this.mode == 6 && medal != -1) {
			canvas.recordRaceTime(time);
		}
		canvas.setLastRaceTime(time);
		canvas.recordTopSpeed(this.playerCar.getMaxForward() >> 12);
		if (this.mode == 7) {
			canvas.recordScore(this.bonusCount2);
		}
		canvas.pushRecentResult(medal);
		if (medal != -1) {
			canvas.addCash(canvas.getRaceReward(race, medal));
			canvas.completeRace(race);
			byte car = canvas.findCarUnlockedBy(race);
			if (car != -1 && !canvas.isOwned(car)) {
				canvas.addOwnedCar(car);
			}
		}
		// after completeRace, so that the medal's achievements count this race
		canvas.recordMedal(medal);
		canvas.recountCups();
		this.applyRenderFlags();
		canvas.saveProgress();
	}

	// The outcome of the race stays until a key; other states on top close after a short flash.
	public final boolean isMessageVisible() {
		int state = this.scene.currentState();
		return this.flashTimer > 0 || state == 58 || state == 59 || state == 60;
	}

	public final void dismissMessage() {
		this.startFlash(true);
	}

	public final int getItemState(int key) {
		int keyState = this.scene.currentState();
		switch (key) {
			case 27:
				return -1;
			case 42:
				if (!this.stringTable.canTurnPage(-1)) {
					return -1;
				}
				break;
			case 43:
				if (!this.stringTable.canTurnPage(1)) {
					return -1;
				}
				break;
			case 45:
				if (keyState != 57 && keyState != 55 && keyState != 65) {
					return -1;
				}
				break;
			case 46:
				if (this.mode != 3 && this.mode != 8 && !Settings.bonusShown) {
					break;
				}

				return -1;
			case 47:
				if (this.mode != 3 && this.mode != 0 && this.mode != 8) {
					break;
				}
				return -1;
			case 48:
				if (this.mode != 3 && this.mode != 8) {
					break;
				}

				return -1;
			case 49:
				if (this.mode == 3 && this.mode != 8) {
					break;
				}
				return -1;
			case 50:
				GameScene2 self = this;
				int blocked;
				// While flashing, the action toggles with the blink phase
				if (self.flashTimer > 0) {
					if (self.flashTimer / 100 % 2 != 0) {
						blocked = 0;
					} else {
						blocked = 1;
					}
				} else {
					int state = self.scene.currentState();
					if (self.scene.nextState(state) != -1 && self.scene.isBusy()) {
						blocked = 0;
					} else {
						blocked = 1;
					}
				}

				if (blocked == 0) {
					return -1;
				}
				break;
			case 53:
				if (this.mode == 8) {
					return -1;
				}
				break;
			case 76:
				if (this.mode == 8 || !this.canvas.isCareerRace()) {
					return -1;
				}
				break;
			default:
				break;
		}

		return 0;
	}

	public final void paintArea(Graphics graphics, int part, int x0, int y0, int x1, int y1) {
		switch (part) {
			case 2:
				int h1 = y1 - y0;
				int w1 = x1 - x0;
				int top = y0;
				int left = x0;
				Graphics g = graphics;
				GameScene2 self = this;
				int zoom;
				int half;
				// Map scale shrinks as the car speeds up, down to a fixed minimum
				if ((zoom = self.playerCar.getForward()) < 491520) {
					half = 98304 + FixedMath.mul(FixedMath.mul(zoom, 8738), -45876);
				} else {
					half = 52428;
				}

				int a1 = self.playerCar.getX();
				int b1 = self.playerCar.getZ();
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				self.hud.reset();
				self.hud.translate((left << 16) + (w1 >> 1 << 16),
						(top << 16) + (h1 >> 1 << 16));
				self.hud.setYaw(self.cameraYaw);
				self.hud.translate(FixedMath.mul(a1, half),
						FixedMath.mul(b1, half));
				self.hud.scale(-half, -half);
				self.driverProfile.setTarget(self.hud);
				g.setClip(left, top, w1, h1);
				self.driverProfile.render(g, null);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.setColor(559360);
				g.fillRect(left + (w1 >> 1) - 1, top + (h1 >> 1) - 1, 3, 3);
				return;
			case 6:
				this.stringTable.setTextBox(x0, y0, x1, y1, 30);
				break;
			default:
				break;
		}

	}

   public final void paintItem(Graphics g, int eventId, int p3, int p4) {
      switch (eventId) {
      default:
         return;
      case 1:
         if (this.camera != null) {
            GameCanvas.computeViewProjection(this.camera, this.cameraTransform, this.aimTransform);
            g.setClip(0, 0, boardWidth, screenHeight2);
            Graphics3D g3d = this.canvas.getGraphics3D();

            try {
               g3d.bindTarget(g);
               g3d.setViewport(0, 0, boardWidth, screenHeight2);
               this.camera.setTransform(this.cameraTransform);
               Transform transform = new Transform();
               transform.setIdentity();
               // A layout value of 1 mirrors the scene horizontally.
               if (this.canvas.getRaceTraffic(this.canvas.getSelectedRace()) == 1) {
                  transform.postScale(-1.0F, 1.0F, 1.0F);
               }
               this.rootGroup.setTransform(transform);
               this.renderCars(g3d);
               g3d.render(this.world);
            } finally {
               g3d.releaseTarget();
            }

            if (this.scene.currentState() == 57 || this.scene.currentState() == 65) {
               if (GameCanvas.isVibrationOn()) {
                  if (this.nearFrontCar != null && Math.abs(this.nearFrontCar.getVelocity()) < 1310720) {
                     if (!this.canvas.isChallengeMode()) {
                        this.drawLabelWithIcon(g, this.nearFrontCar);
                     } else {
                        this.drawLabelWithValue(g, this.nearFrontCar);
                     }
                  }

                  if (this.nearRearCar != null && Math.abs(this.nearRearCar.getVelocity()) < 524288) {
                     if (!this.canvas.isChallengeMode()) {
                        this.drawLabelWithIcon(g, this.nearRearCar);
                     } else {
                        this.drawLabelWithValue(g, this.nearRearCar);
                     }
                  }

                  if (this.frontCar != null && Math.abs(this.frontCar.getVelocity()) < 524288 && !this.canvas.isChallengeMode()) {
                     this.drawHelp(g, this.frontCar);
                  }

                  if (this.rearCar != null && Math.abs(this.rearCar.getVelocity()) < 524288 && !this.canvas.isChallengeMode()) {
                     this.drawHelp(g, this.rearCar);
                  }
               }
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.secondaryDelay > 0) {
            this.overlay.drawLayout(g, 37, 0, 0, this.screenWidth, this.screenHeight, 0);
         }

         if (this.bonusTicks > 0) {
            this.overlay.drawLayout(g, 83, 0, 0, this.screenWidth, this.screenHeight, 0);
         }

         if (this.flashTime > 0) {
            int shade = FixedMath.mul(255, FixedMath.div(this.flashLevel, 1000));
            int blue = Math.min(255, shade + 80);
            int color = (-16777216 | shade << 16 | shade << 8 | blue);
            GameCanvas.paintOverlay(g, color, boardWidth, screenHeight2);
         }
         break;
      case 7:
         int rank = this.playerCar.getRank();
         if (this.hasControlInput() && rank < 3) {
            if (this.activeTrack != 22 && this.activeTrack != 25 && this.activeTrack != 28 && this.activeTrack != 31 && this.activeTrack != 34) {
               SpriteRenderer.drawSprite(g, 1, rank, p3, p4);
            }
         }
         break;
      case 14:
         this.canvas.drawBackground(g, true);
         break;
      case 15:
         break;
      case 18:
         if (this.blinkTick <= 0 || this.blinkTick / 200 % 2 != 0) {
            if (this.carType > 0) {
               int frame = FixedMath.mul(655360, FixedMath.div(this.boostAmount, 6553600)) >> 16;
               SpriteRenderer.drawSprite(g, 36, frame, p3, p4);
            }
         }
         break;
      case 19:
         if (this.boostAmount > 1310720 && !this.boosting) {
            SpriteRenderer.drawSprite(g, 26, 1, p3, p4);
         } else {
            SpriteRenderer.drawSprite(g, 26, 0, p3, p4);
         }
         break;
      case 27:
         if (this.mode == 4) {
            int shown = this.blockerCount;
            if (shown < this.blockerDelays.length && this.cameraZ > 0) {
               int nearest = Integer.MAX_VALUE;
               Vehicle[] carlist = this.cars;

               for (int index = 0; index < carlist.length; ++index) {
                  Vehicle car;
                  if ((car = carlist[index]).isAlive() && car.getKind() == 21) {
                     int dist = -car.getVelocity();
                     if (index == 0 || Math.abs(dist) < Math.abs(nearest)) {
                        nearest = dist;
                     }
                  }
               }

               if (nearest > 131072 && nearest < 655360) {
                  ++shown;
               }
            }

            SpriteRenderer.drawSprite(g, 37, shown, p3, p4);
         }
         break;
      case 28:
         switch (this.mode) {
         case 2:
            this.drawRows(g, p3, p4);
         }
         break;
      case 31:
         if (this.mode != 8 && this.canvas.isChallengeMode() || this.mode == 8 && this.stage > 23) {
            SpriteRenderer.drawSprite(g, 39, 0, p3, p4);
         }
         break;
      case 32:
         if (this.mode != 8 && this.canvas.isChallengeMode() || this.mode == 8 && this.stage > 23) {
            SpriteRenderer.drawSprite(g, 17, 0, p3, p4);
         }
         break;
      case 35:
         switch (this.mode) {
         case 0:
            SpriteRenderer.drawSprite(g, 41, 0, p3, p4);
         }
         break;
      case 43:
         if (this.canvas.isChallengeMode() && this.playerCar.hasFlag(2097152) || this.boostTime > 0 || this.alarmTime > 0) {
            if (this.scene.currentState() == 57) {
               int frames = SpriteRenderer.getFrameCount(29);
               int span = frames - 3 - 2;
               int ratio;
               if (this.distanceTravelled < 0) {
                  ratio = FixedMath.div(this.distanceTravelled, -6553600);
               } else {
                  ratio = FixedMath.div(this.distanceTravelled, 6553600);
               }

               ratio = Math.min(ratio, 65536);
               int needle;
               if (this.distanceTravelled < 0) {
                  needle = 3 - (ratio * 3 >> 16);
               } else {
                  needle = 4 + (ratio * span >> 16);
               }

               if (needle > 0 && needle < frames - 1 && this.gaugeFlash > 0) {
                  ++needle;
               }

               SpriteRenderer.drawSprite(g, 29, needle, p3, p4);
               int light = 0;
               if (this.distanceTravelled > 4915200 && this.gaugeFlash > 0) {
                  ++light;
               }

               SpriteRenderer.drawSprite(g, 30, light, p3, p4);
            }
         }
         break;
      case 44:
         if (this.isBoosting && this.barPosition >= 0) {
            SpriteRenderer.drawSprite(g, 33, 0, p3, p4);
            SpriteRenderer.drawSprite(g, 34, 0, p3, p4 + 6);
            SpriteRenderer.setColorFromPalette(g, 63);
            int offset = -(barWidth >> 1);
            int fill = FixedMath.mul(FixedMath.mul(this.barMin, this.barScale), barWidth);
            g.fillRect(p3 + offset, p4 + 7, fill, laneCount);
            offset += fill;
            SpriteRenderer.drawSprite(g, 32, 0, offset + p3, p4 - 3);
         }
      }

   }

   public final boolean isItemEnabled(int eventId) {
      return true;
   }

   public final void handleAction(int eventId, short keyCode) {
      switch (eventId) {
      case 7:
         this.stringTable.turnPage(1);
         break;
      case 8:
         this.stringTable.turnPage(-1);
         return;
      case 38:
         this.canvas.setVibration(true);
         return;
      case 39:
         this.canvas.setVibration(false);
         return;
      case 40:
         this.canvas.setSound(!GameCanvas.isSoundOn());
         return;
      case 41:
         this.canvas.cycleMusicMode(true);
         return;
      case 82:
         this.scene.setMode(56);
         return;
      case 83:
         if (this.hasControlInput()) {
            this.checkPause();
         } else {
            this.scene.pushState(72);
         }

         return;
      case 84:
         this.canvas.saveProgress();
         this.canvas.requestRedraw();
         this.checkPause();
      }

   }
}
