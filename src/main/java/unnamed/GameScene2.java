package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene2 extends BaseScreen {

    /** Pre-allocated scratch for 4-element fixed-point vectors. */
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[4];
    private static final int[] scratchD = new int[4];
    private static final int[] scratchPair = new int[2];
    /** Shared work transform to avoid per-call allocation. */
    public static final Transform identityTransform = new Transform();
    private static int barWidth = 92;
    private static int laneCount = 4;
    private int lastPhase;
    private int animTime;
    private static int boardWidth;
    private static int screenHeight2;
    private static int baseHeight;
    private static int cameraDistance;
    private int stage;
    private boolean active;
    private Vehicle currentTarget;
    private Vehicle carState;
    private Vehicle blockingRival;
    private int laneCount2;
    private int lapProgress;
    private int lapCount2;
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
    private int[] checkpointTimes;
    private int phase;
    private byte lapStatus;
    private byte moveEndPhase;
    private byte lastGear;
    private int activeTrack;
    private int mode;
    private byte gearShift;
    private byte flags;
    private int firstSlot;
    private int seed;
    private int endSlot;
    private int altLane;
    private Profile driverProfile;
    private RaceLogic raceLogic;
    private boolean inBossSpline;
    private int[] bossIndices;
    private int[] bossNodeIndexes;
    private int[] bossNodeTypes;
    private boolean[] bossFlags;
    private int boostTimer;
    private int[] blockerIndices;
    private int[] blockerDelays;
    private int[] blockerHistory;
    private int blockerCount;
    private int cameraZ = 0;
    private int cameraY2;
    private int cursorX;
    private int blendTime;
    private int cameraYaw;
    private int cameraAngle;
    private int countdown;
    private Node activeNode;
    private Node shadowNode;
    private Group carGroup;
    private Animation carAnimation;
    private Group[] laneCarGroups = new Group[2];
    private Node[] carNodes = new Node[2];
    private Node[] carNodes2 = new Node[2];
    private Animation[] laneLeftBodies = new Animation[2];
    private Animation[] laneRightBodies = new Animation[2];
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
    private MotionState motionA = new MotionState();
    private MotionState motionB = new MotionState();
    private int[] lapTimes = {0, 0, 0};
    private Vehicle focusVehicle;
    private Vehicle rivalVehicle;
    private Vehicle playerCar;
    private Vehicle[] cars;
    private Vehicle[] carSlots;
    private Vehicle[] rankedCars;
    private Vehicle frontCar;
    private Vehicle backCar;
    private Vehicle leftCar;
    private Vehicle rightCar;
    private int boostAmount;
    private boolean boostReady;
    private int airTime;
    private int blinkTick;
    private boolean blinkOn;
    private int baseColor;
    private int modeTimer;
    private int modeCounter;
    private int backgroundColor = 4587520;
    private int savedColor;
    private int lastSpin;
    private byte gearState;
    private int cooldown;
    private boolean jumping;
    private int gearStateUnused;
    private int rankPending;
    private int rankTimer;
    private Vehicle car;
    private SplinePath track;
    private HitRegion[] hitRegions;
    private int[] edgeXs;
    private int[] edgeYs;
    private short[] edgeAngles;
    private short[] edgeIndexes;
    private byte[] edgeTypes;
    private boolean[] edgeFlags;
    private int sizeB;
    private int sizeC;
    private int sizeD;
    private int sizeE;
    private int sizeF;
    private int lateralOffset;
    public int lapCount;
    private int brakeValue;
    public int raceMode;
    private int lastDistance;
    private int yawValue;
    private int angularVelocity;
    private int[] offsets;
    private int remaining;
    private int inputFlags;
    private int pathStep;
    private int brakeLevel;
    private int tiltAngle;
    private int cameraY;
    private static int[][] projectionMatrix = new int[4][4];
    private int activeCount;
    private short hitCount;
    private int distanceTravelled = 0;
    private int gaugeFlash = 0;
    private int alarmTime = 0;
    private TextBuffer cubeState;
    private Vehicle[] activeObjects = new Vehicle[4];
    private int pendingAction = -1;
    private long timeStamp;
    private int countA;
    private int countB;
    private int lastMove;
    private int carType;
    private Node[][] laneNodes;
    private Node barNode;
    private Node bodyNode;
    private Node bottomNode;
    private Node backNode;
    private Node bumperNode;
    private Node barrelNode;
    private Node headlightNode;
    private boolean finishing;
    private byte phaseIndex = -1;
    private ScrollCursor bannerA;
    private ScrollCursor bannerB;
    private ScrollCursor bannerC;
    private int phaseProgress;
    private Node backgroundNode;
    private Node backNode2;
    private Node[] detailNodes;
    private static final int[] fixedPointSteps = {-29491, -22937, 29491, 42598};
    private static final int[] angleOffsets = {-22937, -16384, 22937, 16384};
    private Vehicle activeTarget;
    private boolean bAddSpeedKey;
    private int activeTimerUnused;
    private int activeDelayUnused;
    private boolean leftButton;
    private int cameraDrop = 9830;
    private int activeDuration;
    private int introTargetVolume = 806092;
    private int hitTimer;
    private int flashLevel;
    private boolean hasResult;
    private boolean isCommandActive;
    private boolean rebirthProtection;
    private int actionTimer;
    private boolean actionActive;
    private int actionTimerSaved;
    private Node minPointWheel;
    private Node leftWheel;
    private Node forwardAxis;
    private Animation actionSequence;
    private int forcedSlot;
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
    private static final int[] angleDeltas = {0, -32768, -57671, -69468};
    private static final int[] steerCurveC = {0, -16357, -32820, -65640};
    private Node[] billboardNodes;
    private Node[][] leftMarkers;
    private boolean[] leftMarkerVisible;
    private Node[][] rightMarkers;
    private boolean[] rightMarkerVisible;
    private Node[][] centerMarkers;
    private boolean[] centerMarkerVisible;
    private int levelCount;
    private int scaleFactor;
    private int baseFlags;
    private int flagBits;
    private int delayA;
    private int durationA;
    private int repeatDelay;
    private int repeatDuration;
    private boolean leftBlocked;
    private boolean frontBlocked;
    private int gridTargetIndex;
    private int fadeA;
    private int cooldownMin;
    private int maxSpare;
    private int rightCount;
    private int brakeLockDepth;
    private int gearLockDepth;
    private int shiftA;
    private int bonusCount;
    private int bonusCountdown;
    private int comboCount;
    private int comboTimer;
    private int repeatCountdown;
    private int replayCount;
    private int replayTimer;
    private Vehicle currentState;
    private int stateTimer;
    private int stateStep;
    private int stateLimit;
    private int selectedIndex = -1;
    private int previousIndex = -1;
    private int barMin;
    private int penaltyTimer;
    private int counterB;
    private final int screenWidth = ctx.getScreenWidth();
    private final int screenHeight = ctx.getScreenHeight();
    private int airborneCount;
    private int era;
    private int[] treeY = new int[4];
    private int timeLimit = 4000;
    private int flagsB;
    private int defaultFlags;
    private boolean isBoosting;
    private boolean finishShown = false;
    private final TextBuffer scoreText = new TextBuffer(32);
    private int bonusTicks;
    private final TextBuffer timeText = new TextBuffer(32);
    private int flashTimer;
    private boolean hasStarted;
    private int barPosition;
    private int barLimit;
    private int barScale;
    private boolean beFloatGreen;
    private int flyTime;
    private int rivalCarNum;
    private int saveSlot;
    private int gaugeTimer;
    private int gaugeLevel;
    private int gaugeTarget;
    private boolean isHitByRedTurtle;
    private static final TextBuffer placeholderText = new TextBuffer("XXX");
    private int lastTick;
    private boolean pausedDrawing;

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
        int i = 1;
        if (keyNum == 1) {
            i = 2;
        }
        if ((inputFlags & keyNum) != 0 && (inputFlags & i) == 0) {
            return true;
        }
        return false;
    }

    private void accelerate(final int speed) {
        distanceTravelled += speed;
        setHeading(distanceTravelled);
    }

    public final int getDistanceTravelled() {
        return distanceTravelled;
    }

    private void enterState(final Vehicle vehicle) {
        startAction(vehicle, 4);
        playerCar.resetState();
        playerCar.setFlags(0x200000);
        vehicle.setFlags(32);
        this.currentState = vehicle;
        setHeading(0);
        gaugeFlash = 0;
    }

    public final void addObject(final Vehicle newObject) {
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
        if (activeCount == 1) {
            if (Math.abs(newObject.vel()) < 65536) {
                startAction(newObject, 3);
            } else {
                startAction(newObject, 0);
            }
            pushMessage(290, true, false);
        }
        if (distanceTravelled < 0 || activeCount == 1) {
            setHeading(0);
            gaugeFlash = 0;
        }
    }

    public final void removeObject(final Vehicle toRemove) {
        for (int i = 0; i < 4; i++) {
            if (activeObjects[i] == toRemove) {
                activeObjects[i] = null;
                activeCount--;
                return;
            }
        }
    }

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
        pushMessage(291, true, false);
    }

    public final int getActiveCount() {
        return activeCount;
    }

    public GameScene2(final PlayContext context, final ScreenInput input, final ScreenGraphics graphics, final ScreenAudio audio) {
        super(context, input, graphics, audio);
        new TextBuffer(32);
        barPosition = -1;
        barLimit = 6553600;
        mode = context.getMode();
        activeTrack = ctx.getCarId();
        gearState = context.getGearState();
        phase = context.getPhase();
        flags = context.getLevelFlags(context.getLevelIndex());
        barScale = FixedMath.div(65536, 6553600);
        track = new SplinePath();
        if (cars == null) {
            final Vehicle[] vehicles = new Vehicle[30];
            for (int i = 0; i < 30; i++) {
                vehicles[i] = new Vehicle(this);
                vehicles[i].setIndex(i);
            }
            cars = vehicles;
            carSlots = new Vehicle[30];
        }
        setHeading(0);
        boardWidth = screenWidth;
        screenHeight2 = screenHeight;
        cameraDistance = FixedMath.div(boardWidth, screenHeight2);
        baseHeight = boardWidth >> 1;
        initLayout();
    }

    public final void update() {
        engine.postEvent(52);
    }

    private final int getPlatformType() {
        if (pendingAction != -1) {
            return pendingAction;
        }
        switch (ctx.randomRange(0, 2)) {
            case 0:
                pendingAction = 0;
                break;
            case 1:
                pendingAction = 3;
                break;
            case 2:
                pendingAction = 2;
                break;
            default:
                pendingAction = 0;
                break;
        }
        return pendingAction;
    }

    private static void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (final InterruptedException ignored) {
        }
    }

    private final void updateObjects() {
        for (int i = 0; i < cars.length; i++) {
            final Vehicle carObject = cars[i];
            if (carObject.isLoaded() && !carObject.isLocked()) {
                carObject.updateVehicle();
                carObject.renderVehicle();
            }
        }
    }

    /**
     * Loads at most one pending asset every 64 ticks; true once progress reaches 50.
     */
    private boolean updateLoadProgress(final int elapsedTicks) {
        final NodeFactory assets = ctx.getAssetLoader();
        if (countA <= 0) {
            int loadedThisFrame = 0;
            while (loadedThisFrame <= 0 && countB < ctx.trackCount) {
                final int index = countB << 1;
                final int assetId = (int) PlayContext.stateTable[index];
                final long mask = PlayContext.stateTable[index + 1];
                boolean shouldSkip = false;
                if ((mask & timeStamp) != 0L) {
                    if (HudRenderer.isVisible(assets, assetId)) {
                        loadedThisFrame++;
                    } else {
                        shouldSkip = true;
                    }
                }
                if (!shouldSkip) {
                    countB++;
                }
                loadProgress = 40 + 10 * countB / ctx.trackCount;
            }
            countA = 64;
        } else {
            countA -= elapsedTicks;
        }
        if (loadProgress == 50) {
            return true;
        }
        return false;
    }

    private void resetScene2() {
        hasStarted = false;
        barPosition = -1;
        PlayContext.fillInts(lapTimes, 0);
        hitCounter = 0;
        sizeC = 0;
        sizeD = 0;
        cameraAngle = cameraYaw;
        blendTime = 0;
        inputFlags = 0;
        updateVehicleFrame(0);
        playerCar.resetMotion();
        PlayContext.indexOfByte(0, playerCar.getStateBytes());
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

    private void loadModel(final short modelId) {
        try {
            final NodeFactory assets = ctx.getAssetLoader();
            track.clear();
            final InputStream modelStream = assets.openStream(modelId);
            final DataInputStream in = new DataInputStream(modelStream);
            final byte imageCount = in.readByte();
            Image2D texture = null;
            for (byte n = 0; n < imageCount; n++) {
                in.readShort();
                texture = assets.loadImage(EasingTables.stepSizes[ctx.mapTrackIndex(ctx.getCarId())]);
            }
            pauseBriefly();
            final int[] point = scratchA;
            final int[][] corners = projectionMatrix;
            gearShift = in.readByte();
            rootGroup = new Group();
            laneGroups = new Group[gearShift];
            world.addChild(rootGroup);
            pauseBriefly();
            final boolean reversed = ctx.getCarFlag(ctx.getCarId()) == 1;
            final int mirrored = ctx.getCarSetting(ctx.getCarId()) == 1 ? 1 : 0;
            hitRegions = new HitRegion[gearShift];
            final Transform transform = identityTransform;
            for (int segment = 0; segment < gearShift; segment++) {
                final int posX = in.readInt();
                final int posZ = in.readInt();
                final short angle = in.readShort();
                final byte segmentFlags = in.readByte();
                final int flipped = (segmentFlags & 1) != 0 ? 1 : 0;
                final short segmentId = GlyphTable.lookupTable[in.readShort()];
                transform.setIdentity();
                PlayContext.postTranslateFixed(transform, posX, 0, posZ);
                if (flipped != 0) {
                    PlayContext.postScaleFixed(transform, -65536, 65536, 65536);
                }
                PlayContext.postRotateFixed(transform, -(angle << 16), 0, 65536, 0);
                final Group group = new Group();
                group.setTransform(transform);
                group.setRenderingEnable(false);
                byte nodeCount = in.readByte();
                while (nodeCount-- > 0) {
                    final Node node = assets.createNode(GlyphTable.lookupTable[in.readShort()]);
                    node.setScale(0.1F, 0.1F, 0.1F);
                    int appearanceFlags = 2;
                    if (flipped != 0) {
                        appearanceFlags = 6;
                    }
                    if (mirrored != 0) {
                        appearanceFlags |= 0x10;
                    }
                    PlayContext.setAppearanceFlags(node, appearanceFlags);
                    PlayContext.setTexture(node, texture);
                    group.addChild(node);
                }
                rootGroup.addChild(group);
                laneGroups[segment] = group;

                // lane points of this segment, moved into world space
                final int[][] lanes = ctx.getSegmentLanes(segmentId);
                for (int lane = 0; lane < lanes.length; lane++) {
                    System.arraycopy(lanes[lane], 0, point, 0, 3);
                    point[3] = 65536;
                    PlayContext.transformVector(transform, point);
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
                    track.addPoint(point[0], point[1], point[2], heading, segmentFlags, segment);
                }

                // the four corners of the segment bounds, moved into world space
                final int[] bounds = ctx.getSegmentBounds(segmentId);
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
                PlayContext.transformVector(transform, corners[0]);
                PlayContext.transformVector(transform, corners[1]);
                PlayContext.transformVector(transform, corners[2]);
                PlayContext.transformVector(transform, corners[3]);
                if (mirrored != 0) {
                    corners[0][0] = -corners[0][0];
                    corners[1][0] = -corners[1][0];
                    corners[2][0] = -corners[2][0];
                    corners[3][0] = -corners[3][0];
                }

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
            track.smooth((flags & 2) == 0, reversed);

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
                    track.findParamByPoint(edgePoint, posX, posZ, regionIndex, reversed);
                    if (mirrored != 0 && (types[edge] == 11 || types[edge] == 12)) {
                        edgePoint[0] = -edgePoint[0];
                    }
                    xs[edge] = edgePoint[0];
                    ys[edge] = edgePoint[1];
                    marks[edge] = false;
                }
            }
            edgeXs = xs;
            edgeYs = ys;
            edgeAngles = angles;
            edgeIndexes = indexes;
            edgeTypes = types;
            edgeFlags = marks;

            int startSlot = 0;
            int finishSlot = track.getTotalLength();
            if ((flags & 2) != 0) {
                final int startEdge = PlayContext.indexOfByte(18, edgeTypes);
                startSlot = edgeYs[startEdge];
                final int finishEdge = PlayContext.indexOfByte(19, edgeTypes);
                finishSlot = edgeYs[finishEdge];
                gearState = 1;
            }
            firstSlot = startSlot;
            endSlot = finishSlot;

            if (mode == 4) {
                final int count = PlayContext.countByte(21, edgeTypes);
                if (count > 0) {
                    blockerIndices = new int[count];
                    int index = -1;
                    for (int k = 0; k < count; k++) {
                        index = PlayContext.indexOfByteFrom(21, edgeTypes, index + 1);
                        blockerIndices[k] = index;
                    }
                    blockerDelays = new int[count];
                    blockerHistory = new int[count];
                }
            } else if (mode == 3) {
                final int count = PlayContext.countByte(35, edgeTypes);
                if (count > 0) {
                    bossIndices = new int[count];
                    int index = -1;
                    for (int k = 0; k < count; k++) {
                        final int found = PlayContext.indexOfByteFrom(35, edgeTypes, index + 1);
                        System.out.println(new StringBuffer().append("bossCamera>>>").append(found).toString());
                        index = found;
                        bossIndices[k] = index;
                    }
                    bossNodeTypes = ctx.getBossIndices();
                    bossNodeIndexes = new int[bossNodeTypes.length];
                    for (int k = 0; k < bossNodeTypes.length; k++) {
                        bossNodeIndexes[k] = bossNodeTypes[k];
                    }
                    bossFlags = new boolean[count];
                }
            }

            PlayContext.setAppearanceFlags(rootGroup, 8);
            bonusCount = 0;
            for (int k = 0; k < edgeTypes.length; k++) {
                if (edgeTypes[k] == 4 || edgeTypes[k] == 5) {
                    bonusCount++;
                }
            }
            bonusCount += ctx.countBonusA();
            bonusCount += ctx.countBonusB();
            bonusCount += ctx.countBonusC();
            bonusCount += ctx.countBonusD();

            // face the camera along the first stretch of the track
            final int[] start = {0, 0, 0};
            final int[] next = {0, 0, 0};
            track.getPoint(0, start);
            track.getPoint(1, next);
            final int dx = next[0] - start[0];
            final int dz = next[2] - start[2];
            int yaw = 0;
            if (Math.abs(dx) > Math.abs(dz)) {
                if (dx < 0) {
                    yaw = -90;
                } else {
                    yaw = 90;
                }
            } else if (dz < 0) {
                yaw = 180;
            }
            cameraTransform2 = new Transform();
            cameraTransform2.postRotate(yaw, 0.0F, 1.0F, 0.0F);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
