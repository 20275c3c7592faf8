package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene2 extends BaseScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[4];
    private static final int[] scratchD = new int[4];
    private static final int[] scratchPair = new int[2];
    public static final Transform identityTransform = new Transform();

    private static int laneCount = 4;
    private int lastPhase;
    private int animTime;
    private static int boardWidth;
    private static int screenHeight2;
    private static int baseHeight;
    private int stage;
    private boolean active;

    private int laneCount2;
    private int lapCount2;

    private Transform aimTransform;

    private Group rootGroup;

    private Group[] laneGroups;
    private Node trackNode;

    private Image2D carTexture;
    private Image2D overlayImage;
    private Image2D[] frameImages;

    private int[] checkpointTimes;

    private int phase;
    private byte lapStatus;
    private byte moveEndPhase;
    private int activeTrack;
    private int mode;
    private byte gearShift;
    private byte flags;
    private int seed;
    private int firstSlot;
    private int endSlot;
    private int altLane;
    private Profile driverProfile;
    private HudState hud;
    private boolean paused;
    private int[] bossNodeIndexes;
    private int[] bossNodeTypes;
    private int[] blockerDelays;
    private int cameraZ = 0;
    private int cameraY2;

    private int cursorX;
    private int sparkX;
    private int sparkY;
    private int cameraYaw;
    private int cameraAngle;
    private Node helpNode;
    private Node trackNode2;
    private Node carNode2;
    private Node[] cloneNodes;
    private Animation[] cloneAnims;
    private int pendingValue;

    private Vehicle car;
    private Vehicle playerCar;
    private Vehicle[] cars;
    private Vehicle[] cars2;
    private Vehicle[] carsByDistance;
    private int boostAmount;
    private int airTime;

    private boolean hasSavedMode;
    private int baseColor;
    private int modeTimer;
    private int modeCounter;
    private int backgroundColor = 4587520;
    private int savedColor;
    private byte difficulty;
    private int cooldown;
    private boolean boostEnabled;
    private int auxValue;

    private SplinePath track;
    private HitRegion[] hitRegions;
    private int[] edgeXs;
    private int[] edgeYs;
    private short[] edgeAngles;
    private short[] edgeIndexes;
    private byte[] edgeTypes;
    private boolean[] edgeFlags;
    private int inputFlags;
    private int pathStep;

    private int carType;
    private Node bodyNode;
    private Node bottomNode;

    private ScrollCursor bannerB;

    private Node label;

    private static final int[] angleOffsets = { -22937, -16384, 22937, 16384 };

    private Vehicle activeTarget;
    private boolean boostActive;
    private int forcedSlot;
    private int gearLockDepth;
    private int leftAmmo;
    private int bonusCount;

    private final int screenWidth = canvas.screenWidth();
    private final int screenHeight = canvas.screenHeight();
    private int[] colorBuffer = new int[4];
    private int timeLimit = 4000;
    private int flagsB;
    private int defaultFlags;
    private boolean resetPending;

    private final TextBuffer emptyText = new TextBuffer(32);
    private int bonusTicks;
    private final TextBuffer eventQueue = new TextBuffer(32);
    private int secondaryDelay;
    private boolean isBoosting;
    private int barPosition;
    private int barMin;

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
                boolean finished = sorted[j].isFinished();
                boolean nextFinished = sorted[j + 1].isFinished();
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
        int backSlot = track.normalize(slot - behind);
        int frontSlot = track.normalize(slot + 2293760);
        int backLane = track.segmentAt(backSlot);
        int frontLane = track.segmentAt(frontSlot);

        final boolean reversed = (1 == canvas.getTrackDirection(canvas.getTrackId()));
        int begin, end;

        if (reversed) {
            begin = track.groupOf(backLane);
            end = track.groupOf(frontLane);
        } else {
            end = track.groupOf(backLane);
            begin = track.groupOf(frontLane);
        }

        // groups are enabled from "end" onwards and disabled again after "begin"
        boolean visible = begin < end;

        Group[] groups = laneGroups;
        for (int i = 0; i < gearShift; i++) {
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
                        if (edgeIndexes[idx] == lane && (renderer.getKindFlags(edgeTypes[idx]) & 0x10) == 0
                                && (edgeTypes[idx] != 4 && edgeTypes[idx] != 5 || !edgeFlags[idx])
                                && (spawned = acquireCarModel(edgeTypes[idx], -1, edgeYs[idx], edgeXs[idx])) != null) {
                            spawned.setEdgeIndex((short) idx);
                            spawned.setAngle(edgeAngles[idx] << 16);
                            edgeFlags[idx] = true;
                        }
                    }
                    if (cars2 != null && cars2[0] != null)
                        sortByPosition();

                    if (mode != 7) {
                        int markerSlot = -1;

                        if (firstSlot == lane && (flags & 2) == 0 && playerCar.isStarting()) {
                            markerSlot = seed;
                        } else if (altLane == lane && endSlot != track.getLength())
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
                        if (other.isSpawned() && (other.hasFlag(16) && edge >= 0 && edgeIndexes[edge] == lane
                                || other.hasFlag(4194304) && other.getSection() == lane)) {
                            other.despawn();
                        }
                    }
                }
            }
            if (i == begin)
                visible = false;
        }
    }

    private void beginColorFade(int myColor, int duration) {
        if (hasSavedMode)
            backgroundColor = baseColor;
        hasSavedMode = true;
        baseColor = myColor;
        savedColor = backgroundColor;
        modeTimer = duration;
        modeCounter = 0;
    }

    public final void paintScene(Graphics g) {
        int state = stateMachine.getState();
        if (state != 56 && state != 53) {
            stateMachine.paint(g, 0, 0, screenWidth, screenHeight);
            if (super.progress < 100) {
                overlay.draw(g, 67, 0, 0, screenWidth, screenHeight, 0);
            }
        }
    }

    public final void handleInput(int i, int polledInput[]) {
        stateMachine.pollInput(0, polledInput);
        if (stateMachine.isBusy())
            return;
        final int msec = polledInput[1];
        final int e = polledInput[0];

        switch (stateMachine.getState()) {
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
                        && (stateMachine.getState() == 57 || stateMachine.getState() == 65)
                        && !cplayer.isBoosting() && isInteractive()) {
                    cplayer.setBoosting(true);
                    if (mode == 8 && stage == 11) {
                        active = true;
                    }
                }

                if (hasFlag(16640, msec)) {
                    if (cplayer.getSpeed() >> 12 > 0) {
                        canvas.playTrack(7);
                    }
                    cplayer.setBraking(true);
                }

                if (checkKey(msec, e, 4128, 0) && (mode != 8 || stage >= 9 && stage < 24)) {
                    if (!isBoosting) {
                        if (playerCar.getSpeed() > 163840 && barMin > 1638400) {
                            isBoosting = true;
                            barPosition = 0;
                            beginColorFade(3276800, 1000);
                        }
                    } else {
                        reset();
                    }
                    addFlags(0);
                }

                if (canvas.hasWeapons() && playerCar.hasFlag(2097152)) {
                    if (checkKey(msec, e, 2, 0) && (mode != 8 || stage == 32)) {
                        if (leftAmmo > 0) {
                            leftAmmo--;
                            spawnBlockade(getSteerAngle(), 23, false);
                        }
                    }
                    if (checkKey(msec, e, 8, 0) && (mode != 8 || stage == 34)) {
                        if (bonusCount > 0) {
                            bonusCount--;
                            spawnBlockade(getSteerAngle(), 24, false);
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
            case 63:
                if (checkKey(msec, e, 4128, 1))
                    confirmResult();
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

        if (p.distanceTo(watch) < p.getLength() + watch.getLength() >> 2) {
            int j = p.getLateral();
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
        if (Math.abs(car.distanceTo(next)) > 72089)
            return false;
        if (Math.abs(car.sideDistanceTo(next)) > 36044)
            return false;
        return true;
    }

    private static boolean isNearbyStrict(Vehicle car, Vehicle next) {
        if (car == null || next == null)
            return false;
        if (!car.isVisible() && !next.isVisible())
            return false;
        if (Math.abs(car.distanceTo(next)) > 196608)
            return false;
        if (Math.abs(car.sideDistanceTo(next)) > 131072)
            return false;
        return true;
    }

    private static void alignHeading(Vehicle car, Vehicle next) {
        int j1 = car.getLateral(), j2 = next.getLateral();
        int speed = next.getSpeed();

        if (!Vehicle.isSameDirection(car, next))
            speed -= car.getSpeed();

        int diff = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));

        if (j1 > j2)
            car.steer(-diff);
        else if (j1 < j2)
            car.steer(diff);

        car.setEffect(0, 0);
    }

    private void resolveCollision(Vehicle car, Vehicle ipap) {
        car.setColliding(true);
        ipap.setColliding(true);

        int collision = canvas.getCollisionForce(ipap.getKind());
        int keepFactor = 65536 - collision;
        int pushFactor = collision > 0 ? 72089 : 0;

        final Vehicle watch = playerCar;
        if (car == watch) {
            triggerKick(collision);
            boostEnabled = false;
        }

        int old_s1 = car.getSpeed();

        final boolean use_viewpoint = (car == watch && ipap.hasType(Integer.MIN_VALUE));
        int s1 = use_viewpoint ? old_s1 : Math.max(0, FixedMath.mul(old_s1, keepFactor));
        int s2 = Math.max(0, FixedMath.mul(s1, pushFactor));
        car.setSpeed(s1);
        ipap.setSpeed(s2);

        if (collision > 32768) {
            car.setEffect(6, 1);
        }

        if (collision > 0) {
            ipap.crash();
        }

        int yp = (car.getLateral() + ipap.getLateral()) >> 1;
        spawnEffect(car.getSpeed(), (car.getTrackPos() + ipap.getTrackPos()) >> 1, yp);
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
            effect.setPosition(p, sp);
            effect.setSpeed(yp);

            Animation anim = anims[r];
            anim.play(13, true, false);

            Node node = cloneNodes[r];
            GameCanvas.detach(node);
            GameCanvas.setAppearanceFlags(node, 8);

            effect.setAnimation(anim);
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

        textRenderer.setLayout(4);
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
        switch (stateMachine.getState()) {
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
        if ((stateMachine.getState() == 57 || stateMachine.getState() == 55) && mode != 8) {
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
        TextRenderer renderer = textRenderer;
        TextBuffer text = renderer.obtainBuffer();
        int rank = playerCar.getRank() + 1;
        int total = gearLockDepth;
        int clamped = Math.min(Math.max(rank, 1), total);
        int[] values = IntArrayPool.getInstance().obtain(2);
        values[0] = clamped;
        values[1] = total;
        renderer.format(text, renderer.getText(253), values);
        IntArrayPool.getInstance().release();
        return text;
    }

    private TextBuffer buildLapText() {
        TextRenderer renderer = textRenderer;
        TextBuffer text = renderer.obtainBuffer();
        int lap = playerCar.getLap() + 1;
        byte total = difficulty;
        int clamped = Math.min(Math.max(lap, 1), total);
        int[] values = IntArrayPool.getInstance().obtain(2);
        values[0] = clamped;
        values[1] = total;
        renderer.format(text, renderer.getText(252), values);
        IntArrayPool.getInstance().release();
        return text;
    }

    private boolean isResultState() {
        switch (stateMachine.getState()) {
            case 61:
            case 62:
            case 63:
            case 68:
            case 69:
            case 70:
            case 71:
            case 73:
                if (!resetPending) {
                    canvas.stopSounds();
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
            eventQueue.setLength(0);
            eventQueue.append(text);
            secondaryDelay = shortTime ? 750 : 3000;
        }
    }

    public final void showMessage(int textId) {
        showText(textId, false, false);
    }

    private void showText(int textId, boolean priority, boolean shortTime) {
        TextBuffer text = textRenderer.obtainBuffer();
        textRenderer.loadText(textId);
        if (priority) {
            emptyText.setLength(0);
            emptyText.append(text);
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
                HudRenderer.drawSprite(g, 19, i + 4, x, y + i * 10);
            } else {
                HudRenderer.drawSprite(g, 19, i, x, y + i * 10);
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
            book.evaluate(book.getPointPos(i), cpoint, null, null);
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

            book.evaluate(seed, cpoint, cpoint_dir, null);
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
        hud = new HudState();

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
        m[0] = zero.getWorldX();
        m[1] = zero.getWorldY() + 29491;
        m[2] = zero.getWorldZ();
        GameCanvas.projectPoint(p, m, boardWidth, screenHeight2, aimTransform);
        int x = 0 + screenHeight2;
        int tx = p[0], ty = p[1];
        // point could not be projected: place it by its lateral offset from the player
        if (tx == Integer.MAX_VALUE) {
            int dist = zero.getLateral() - playerCar.getLateral();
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
        HudRenderer.drawSprite(g_1_, 4, 0, tx, ty);
        if (mode != 8) {
            int rank = zero.getRank() + 1;
            TextBuffer lb = textRenderer.obtainBuffer();
            canvas.appendInt(rank, false, lb);
            textRenderer.drawImage(lb, 3, tx, ty - 2, 33);
        }
    }

    private void drawLabelWithValue(Graphics g_3_, Vehicle zero) {
        int[] p = scratchA;
        projectToScreen(p, zero);
        int tx = p[0];
        int ty = p[1];

        HudRenderer.drawSprite(g_3_, 4, 0, tx, ty);

        int pdist = zero.getDistance() >> 12;
        TextBuffer lb = textRenderer.obtainBuffer();
        canvas.appendInt(pdist, false, lb);
        lb.appendString(" ");
        lb.appendString(buildText(137));

        textRenderer.drawImage(lb, 3, tx, ty - 2, 33);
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
        for (byte b = 0; b < gearShift; b++) {
            HitRegion r = hitRegions[b];
            boolean contains = (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom);
            if (contains)
                return b;
        }
        return -1;
    }
}
