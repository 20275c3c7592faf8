package unnamed;

import javax.microedition.m3g.Node;

/**
 * One car, prop or effect on the track; the race screen keeps a pool of 30. Each owns a tracking
 * slot of the screen's SplinePath, which holds its track position (16.16, wrapping) and gives the
 * track point and tangent there; the lateral offset is 16.16 across the track, the road edge at
 * 2.1. Speeds are km/h << 12 and a frame of dt ms moves mul(speed, dt << 6) along the track.
 */
public final class Vehicle {
    // Half the road's width.
    private static final int ROAD_EDGE = 137625;
    // Cars and objects farther than this from the player are removed.
    private static final int SPAWN_RANGE = 2490368;
    // Within this distance of the player a car is drawn.
    private static final int VIEW_RANGE = 1966080;
    // A police car closer than this to the player starts a pursuit.
    private static final int PURSUIT_RANGE = 655360;
    // Speed of the scripted moves (flag 4 of the car's sequence): 40 km/h.
    private static final int SCRIPTED_SPEED = 163840;
    // The car data are factors: acceleration 1.0 with torque 1.0 gains 20 km/h a second, braking 1.0
    // loses 60 km/h a second, drag 1.0 loses 20 km/h a second at the top speed (less below it).
    private static final int ACCELERATION = 81920;
    private static final int BRAKING = 245760;

    private static final int[] scratch = new int[3];

    private final GameScene2 scene;
    private final SplinePath path;
    private final int pathSlot;
    private int index;
    private final Profile marker = new Profile();
    private final short[] markerPoint = new short[2];
    // Track sections (SplinePath point levels) passed since the last resetBoost.
    private final byte[] sections = new byte[128];
    private int headway;

    private boolean alive;
    private int kind;
    private int subKind;
    private int flags;
    // 1 when driving along the track, -1 against it.
    private int direction;
    private int slot;
    private int bodyId;
    // Wheel, spoiler and exhaust node ids and the levels of three tuner slots of the car model.
    private final int[] parts = new int[6];
    private Node[] nodes;
    private Animation animator;
    private short edgeIndex;

    // Car data: from the player's tuned car, or the base data of the model for the others.
    private int acceleration;
    private int speedLimit;
    private int braking;
    private int grip;
    private int handling;
    private int mass;
    private int drag;
    private int boostFactor;
    private int transmission;
    private int gearCount;
    private int[] torques;
    private int[] gearSpeeds;
    private int[] shiftSpeeds;
    // Steady speed of racers and traffic.
    private int cruise;
    // Speed the computer aims for.
    private int want;

    private int speed;
    private int maxForward;
    private int gear;
    // Time left of a gear change, ms: the gearbox (transmission 0..1) does not drive meanwhile.
    private int shifting;
    private int rpm;
    private boolean brakeOn;
    private boolean boosting;
    private int lateral;
    private int angularRate;
    private int sideSpeed;
    private int targetLateral;
    private int minLateral;
    private int maxLateral;
    private int moveDir;
    private int moved;
    private int rotation;
    private int spin;
    private int spinRate;
    private int roll;
    private int height;
    private int climb;
    private int airTime;
    private int wheelAngle;

    // World position, direction of travel and pitch, derived from the track slot and the lateral offset.
    private boolean needsUpdate;
    private int worldX;
    private int worldY;
    private int worldZ;
    private int headingX;
    private int headingZ;
    private int tilt;

    private int laps;
    private int lapTime;
    private int lastLap;
    private int lapsTime;
    private int rank;
    private boolean queued;
    private boolean finished;

    private int health;
    private boolean wrecked;
    private boolean collidable;
    private boolean collided;
    private boolean selected;
    private boolean visibleFlag;
    private boolean pursuing;
    private Vehicle target;
    private Vehicle targetDir;
    private Vehicle linked;

    public Vehicle(GameScene2 scene) {
        this.scene = scene;
        this.path = scene.getTrack();
        this.pathSlot = this.path.addSlot();
        this.marker.init();
        this.marker.setShapes(new short[][] {this.markerPoint}, new int[] {0xff0000});
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getGroupIndex() {
        return this.index;
    }

    // Takes this pool entry into use as an object of the given kind.
    public final boolean accepts(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
            case 3:
                // the player, a rival racer; in the challenge races the player is the pursuer from the start
                this.flags = kind == 1 && GameCanvas.getInstance().isChallengeMode() ? 1 | 8 | 0x200000 : 1 | 8;
                break;
            case 4:
            case 5:
                // police: a patrol car, a roadblock car
                this.flags = 1 | 4;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // traffic along and against the track, driving (6, 7) or parked (8, 9)
                this.flags = 1 | 2;
                break;
            case 10:
                // an object crossing the road
                this.flags = 0;
                break;
            case 16:
            case 17:
                // sparks, the start line
                this.flags = 0x400000;
                break;
            case 23:
            case 24:
                // spike strip, roadblock
                this.flags = 16 | 0x80000000;
                break;
            default:
                // a prop beside the track
                this.flags = 16;
                break;
        }
        this.alive = true;
        this.subKind = 0;
        this.direction = kind == 7 || kind == 9 ? -1 : 1;
        this.edgeIndex = -1;
        this.speed = 0;
        this.maxForward = 0;
        this.brakeOn = false;
        this.boosting = false;
        this.angularRate = 0;
        this.sideSpeed = 0;
        this.minLateral = Integer.MIN_VALUE;
        this.maxLateral = Integer.MAX_VALUE;
        this.moveDir = 0;
        this.rotation = 0;
        this.spin = 0;
        this.spinRate = 0;
        this.roll = 0;
        this.height = 0;
        this.climb = 0;
        this.airTime = 0;
        this.laps = 0;
        this.lapTime = 0;
        this.lastLap = 0;
        this.lapsTime = 0;
        this.rank = 0;
        this.queued = false;
        this.finished = false;
        resetBoost();
        this.health = 65536;
        this.wrecked = false;
        this.collidable = (this.flags & 0x400000) == 0;
        this.collided = false;
        this.selected = false;
        this.visibleFlag = false;
        this.pursuing = false;
        this.target = null;
        this.targetDir = null;
        this.linked = null;
        setSlot((this.flags & 4) != 0 ? 8 : pickSlot());
        if ((this.flags & 8) != 0) {
            this.scene.lockGear();
        }
        if (kind == 10) {
            this.scene.lockThrottle();
        }
        return true;
    }

    // Takes the object off the track and gives its model back to the screen.
    public final void halt() {
        this.alive = false;
        if (this.pursuing) {
            this.scene.removeObject(this);
            this.pursuing = false;
        }
        if ((this.flags & 8) != 0) {
            this.scene.unlockGear();
        }
        if (this.kind == 10) {
            this.scene.unlockThrottle();
        }
        this.marker.setVisible(false);
        this.scene.releaseCarModel(this);
        this.nodes = null;
        if (this.kind == 16) {
            // the sparks' animation belongs to the screen's pool
            this.animator = null;
        }
    }

    public final boolean isAlive() {
        return this.alive;
    }

    // Effects and markers: the screen neither updates nor collides them with the cars.
    public final boolean isLocked() {
        return (this.flags & 0x400000) != 0;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getSubKind() {
        return this.subKind;
    }

    public final void setState(int subKind) {
        this.subKind = subKind;
    }

    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    public final void addFlag(int mask) {
        this.flags |= mask;
    }

    public final void clearFlag(int mask) {
        this.flags &= ~mask;
    }

    // A random traffic car model: a car in the plain texture class (100, the texture every race loads) that is
    // neither a player's car nor the police car (8).
    public static int pickSlot() {
        GameCanvas canvas = GameCanvas.getInstance();
        int count = 0;
        for (int car = 0; car < canvas.getCarCount(); car++) {
            if (isTrafficModel(canvas, car)) {
                count++;
            }
        }
        int pick = canvas.randomRange(1, count);
        int car = -1;
        while (pick > 0) {
            car++;
            if (isTrafficModel(canvas, car)) {
                pick--;
            }
        }
        return car;
    }

    private static boolean isTrafficModel(GameCanvas canvas, int car) {
        return canvas.getCarClassId(car) == 100 && !canvas.isCarFlagged(car) && car != 8;
    }

    public final int getSlot() {
        return this.slot;
    }

    // Sets the car model and takes up its data; racers and traffic get their steady speed from it.
    public final void setSlot(int slot) {
        GameCanvas canvas = GameCanvas.getInstance();
        this.slot = slot;
        this.gear = 0;
        if (this.kind == 1) {
            this.acceleration = canvas.getAcceleration();
            this.speedLimit = canvas.getSpeedLimit();
            this.braking = canvas.getBraking();
            this.grip = canvas.getGrip();
            this.handling = canvas.getHandling();
            this.mass = canvas.getMass();
            this.drag = canvas.getDrag();
            this.boostFactor = canvas.getBoostFactor();
            this.transmission = canvas.getTransmission();
            this.gearCount = canvas.getGearCount();
            this.torques = canvas.getTorques();
            this.gearSpeeds = canvas.getSpeeds();
            this.shiftSpeeds = canvas.getShiftSpeeds();
            return;
        }
        this.acceleration = canvas.getBaseAcceleration(slot);
        this.braking = 65536;
        this.grip = 65536;
        this.mass = canvas.getBaseMass(slot);
        this.drag = canvas.getBaseDrag(slot);
        this.boostFactor = 65536;
        this.transmission = 65536;
        this.gearCount = canvas.getGearCountFor(slot);
        this.torques = canvas.getGearTorques(slot);
        this.gearSpeeds = canvas.getGearSpeeds(slot);
        this.shiftSpeeds = canvas.getGearShiftSpeeds(slot);
        this.speedLimit = this.gearSpeeds[this.gearCount - 1];
        if ((this.flags & 8) != 0) {
            // racers: from half their top speed at difficulty 0 to all of it at 100
            this.cruise = FixedMath.mul(this.speedLimit, 32768 + canvas.getRaceDifficulty() * 327);
        } else if (this.kind == 4 || this.kind == 6 || this.kind == 7) {
            this.cruise = this.speedLimit >> 1;
        } else {
            this.cruise = 0;
        }
        this.want = this.cruise;
    }

    public final int getBodyId() {
        return this.bodyId;
    }

    public final void setBodyId(int id) {
        this.bodyId = id;
    }

    public final void setWheelId(int id) {
        this.parts[0] = id;
    }

    public final void setSpoilerId(int id) {
        this.parts[1] = id;
    }

    public final void setExhaustId(int id) {
        this.parts[2] = id;
    }

    public final void setPrimaryPart(int id) {
        this.parts[3] = id;
    }

    public final void setSecondaryPart(int id) {
        this.parts[4] = id;
    }

    public final void setTertiaryPart(int id) {
        this.parts[5] = id;
    }

    public final Node[] getNodes() {
        return this.nodes;
    }

    public final void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public final Animation getAnimator() {
        return this.animator;
    }

    public final void setAnimator(Animation animator) {
        this.animator = animator;
    }

    public final Profile getMarker() {
        return this.marker;
    }

    public final SplinePath getPath() {
        return this.path;
    }

    public final short getEdgeIndex() {
        return this.edgeIndex;
    }

    public final void setEdgeIndex(short edgeIndex) {
        this.edgeIndex = edgeIndex;
    }

    // ---------------------------------------------------------------- position

    public final int getTrackPos() {
        return this.path.getTarget(this.pathSlot);
    }

    public final void setDistance(int trackPos) {
        this.path.setTarget(this.pathSlot, trackPos);
        this.needsUpdate = true;
    }

    // Places the object at a track position and lateral offset.
    public final void setTiming(int trackPos, int lateral) {
        this.path.setTarget(this.pathSlot, trackPos);
        this.lateral = lateral;
        this.targetLateral = lateral;
        this.needsUpdate = true;
    }

    public final int getAngle() {
        return this.lateral;
    }

    public final void setPosition(int lateral) {
        this.lateral = lateral;
        this.targetLateral = lateral;
        this.needsUpdate = true;
    }

    // Lateral speed, 16.16 per second.
    public final int getAngularRate() {
        return this.angularRate;
    }

    public final void setAngularRate(int rate) {
        this.angularRate = rate;
    }

    public final int getTargetLateral() {
        return this.targetLateral;
    }

    public final void setTargetLateral(int lateral) {
        this.targetLateral = lateral;
    }

    // A sideways push, 16.16 per second; it dies away.
    public final void setSideSpeed(int speed) {
        this.sideSpeed = speed;
    }

    // Limits on the lateral offset for the next frame, set while two cars touch side by side.
    public final void setMinLateral(int lateral) {
        this.minLateral = lateral;
    }

    public final void setMaxLateral(int lateral) {
        this.maxLateral = lateral;
    }

    public final void setMoveDir(int moveDir) {
        this.moveDir = moveDir;
        this.moved = 0;
    }

    // Distance from the centre line.
    public final int getRadius() {
        return Math.abs(this.lateral);
    }

    // Recomputes the world position and direction from the track slot and the lateral offset.
    public final void syncLayout() {
        int[] point = this.path.getSlotPoint(this.pathSlot);
        int[] tangent = this.path.getSlotTangent(this.pathSlot);
        int[] flat = scratch;
        flat[0] = tangent[0];
        flat[1] = 0;
        flat[2] = tangent[2];
        FixedMath.normalize(flat);
        this.worldX = point[0] - FixedMath.mul(flat[2], this.lateral);
        this.worldY = point[1];
        this.worldZ = point[2] + FixedMath.mul(flat[0], this.lateral);
        this.headingX = flat[0] * this.direction;
        this.headingZ = flat[2] * this.direction;
        this.tilt = FixedMath.atan2(tangent[1], FixedMath.magnitude(tangent[0], tangent[2])) * this.direction;
        this.needsUpdate = false;
    }

    // True: the world position is out of date.
    public final void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public final int getX() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.worldX;
    }

    public final int getY() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.worldY;
    }

    public final int getZ() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.worldZ;
    }

    public final int getHeadingX() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.headingX;
    }

    public final int getHeadingZ() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.headingZ;
    }

    // Pitch of the road under the car, radians.
    public final int getTilt() {
        if (this.needsUpdate) {
            syncLayout();
        }
        return this.tilt;
    }

    // Section of the track (SplinePath point level) the object is in.
    public final int getSection() {
        return this.path.getPointLevel(this.path.getResolvedPos(this.pathSlot));
    }

    // Bend of the track here, -3..3.
    public final int getSteerDir() {
        return this.path.getPointType(this.path.getResolvedPos(this.pathSlot));
    }

    // Signed distance along the track from the player, wrapped.
    public final int getVelocity() {
        Vehicle player = this.scene.getPlayer();
        return player == null ? 0 : this.path.signedDelta(player.pathSlot, this.pathSlot);
    }

    public final int getAccel() {
        return Math.abs(getVelocity());
    }

    // How far the other lies ahead along the track.
    public final int deltaHeading(Vehicle other) {
        return this.path.signedDelta(this.pathSlot, other.pathSlot);
    }

    // How far the other lies to the side.
    public final int crossProduct(Vehicle other) {
        return other.lateral - this.lateral;
    }

    // True when the two drive in opposite directions.
    public static boolean isAhead(Vehicle a, Vehicle b) {
        return a.direction != b.direction;
    }

    // 1 along the track, -1 against it, 0 standing.
    public final int getDirection() {
        return this.speed == 0 ? 0 : this.speed > 0 ? this.direction : -this.direction;
    }

    // 1 when the object drives along the track (its rear faces the player), 0 against it.
    public final int getSide() {
        return this.direction > 0 ? 1 : 0;
    }

    // Cars take their size from the model's bounds; other objects have the footprint GameScene2.offsetsForKind gives them.
    public final int getWidth() {
        if ((this.flags & 1) != 0) {
            return GameCanvas.getInstance().getCarWidth(this.slot);
        }
        return this.kind == 23 || this.kind == 24 ? 58982 : 45875;
    }

    public final int getLength() {
        if ((this.flags & 1) != 0) {
            return GameCanvas.getInstance().getCarDepth(this.slot);
        }
        return this.kind == 23 || this.kind == 24 ? 65535 : 32768;
    }

    // Turn of the object against the track direction, radians.
    public final int getBaseAngle() {
        return this.rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    // Faces the object to a world direction given in degrees (16.16), as the track segments are.
    public final void setFacing(int degrees) {
        this.rotation = FixedMath.wrapAngle(-FixedMath.mul(degrees, 1144) - FixedMath.atan2(getHeadingX(), getHeadingZ()));
    }

    // Turn of the body out of its direction of travel while it spins, radians.
    public final int getLaneOffset() {
        return this.spin;
    }

    // Lean of the body from its sideways motion.
    public final int getRollBase() {
        return -FixedMath.mul(this.angularRate, 6553);
    }

    // Roll left by the last hit.
    public final int getRollOffset() {
        return this.roll;
    }

    public final int getBobHeight() {
        return this.height;
    }

    public final boolean isAirborne() {
        return this.height > 0;
    }

    // Time spent in the air, 16.16 seconds.
    public final int getUp() {
        return this.airTime;
    }

    public final boolean isVisible() {
        return this.visibleFlag || Math.abs(getVelocity()) < VIEW_RANGE;
    }

    public final void setVisibleFlag() {
        this.visibleFlag = true;
    }

    // ---------------------------------------------------------------- driving

    public final int getForward() {
        return this.speed;
    }

    public final void setForward(int speed) {
        this.speed = speed;
    }

    // Speed as a share of the top speed, 0..1.
    public final int getSpeedRatio() {
        return Math.min(65536, FixedMath.div(Math.max(0, this.speed), topSpeed()));
    }

    public final int getMaxForward() {
        return this.maxForward;
    }

    public final void setMaxForward(int speed) {
        this.maxForward = speed;
    }

    public final int getGear() {
        return this.gear;
    }

    // Engine speed within the gear, 0..1024.
    public final int getRpm() {
        return this.rpm;
    }

    public final boolean isReversing() {
        return this.speed < 0;
    }

    // 0..1: falls while the car spins.
    public final int getTraction() {
        return 65536 - Math.min(65536, Math.abs(this.spinRate) >> 2);
    }

    public final boolean isBraking() {
        return this.brakeOn;
    }

    public final void setBraking(boolean braking) {
        this.brakeOn = braking;
    }

    // True while the nitro burns.
    public final boolean isBoosting() {
        return this.boosting;
    }

    public final void setBoosting(boolean boosting) {
        if (this.boosting && !boosting) {
            // the nitro has burnt out (the tutorial's nitro step waits for it)
            this.scene.checkFinish();
        }
        this.boosting = boosting;
    }

    public final void resetControls() {
        this.brakeOn = false;
    }

    public final void resetMotion() {
        this.brakeOn = false;
        this.boosting = false;
        this.angularRate = 0;
        this.sideSpeed = 0;
        this.spinRate = 0;
    }

    // The screen steers the player; it takes the steering range from the car's handling.
    public final void applySteering() {
        this.scene.handling = this.handling;
    }

    private int topSpeed() {
        int top = Math.min(this.speedLimit, this.gearSpeeds[this.gearCount - 1]);
        return this.boosting ? FixedMath.mul(top, this.boostFactor) : top;
    }

    // Moves the object on by dt ms: speed, track position, lateral offset, spin, height, lap time.
    public final void advance(int dt) {
        if (this.kind == 3 && !this.pursuing && !this.wrecked && GameCanvas.getInstance().isChallengeMode()) {
            // in the challenge races each racer is the player's quarry from the moment it is on the road
            startPursuit();
        }
        int step = dt << 6;
        int motion = this.animator != null && this.animator.isPlaying() ? this.animator.getFlags() : 0;
        if ((motion & 4) != 0) {
            this.speed = SCRIPTED_SPEED;
        } else if ((motion & 8) != 0) {
            this.speed = Math.max(0, this.speed - FixedMath.mul(step, 65536));
        } else if ((this.flags & 1) != 0) {
            drive(dt, step);
        } else {
            // objects slide to a stop within a second
            this.speed -= FixedMath.mul(this.speed, Math.min(step, 65536));
        }

        int distance = FixedMath.mul(this.speed, step);
        this.path.advanceTarget(this.pathSlot, distance * this.direction);
        this.wheelAngle = (this.wheelAngle + distance * 818) % 23592960;

        // Sideways: slides and lane changes (the screen steers the player), pushes and the limits of a
        // contact; the lateral speed is what this frame moved, which the screen carries on for the player.
        int before = this.lateral;
        int slide = this.kind == 10 ? this.subKind : this.moveDir;
        if (slide == 2 || slide == 3) {
            int move = FixedMath.mul(65536, step);
            this.lateral += slide == 2 ? -move : move;
            this.moved += move;
            if (this.kind != 10 && this.moved >= getWidth()) {
                this.moveDir = 0;
            }
        } else if ((this.flags & 1) != 0 && this.edgeIndex < 0 && this.speed != 0) {
            int move = FixedMath.mul(98304, step);
            int off = this.targetLateral - this.lateral;
            this.lateral += Math.max(-move, Math.min(move, off));
        }
        this.lateral += FixedMath.mul(this.sideSpeed, step);
        this.sideSpeed = towardZero(this.sideSpeed, FixedMath.mul(262144, step));
        this.lateral = Math.max(this.minLateral, Math.min(this.maxLateral, this.lateral));
        this.minLateral = Integer.MIN_VALUE;
        this.maxLateral = Integer.MAX_VALUE;
        if (step > 0) {
            this.angularRate = FixedMath.div(this.lateral - before, step);
        }

        if (this.spinRate != 0) {
            this.spin = FixedMath.wrapAngle(this.spin + FixedMath.mul(this.spinRate, step));
            this.spinRate = towardZero(this.spinRate, FixedMath.mul(FixedMath.mul(262144, this.grip), step));
            this.speed -= FixedMath.mul(this.speed, step >> 1);
        } else if (this.spin != 0) {
            this.spin = towardZero(this.spin, FixedMath.mul(131072, step));
        }
        this.roll = towardZero(this.roll, FixedMath.mul(32768, step));

        if (this.height > 0 || this.climb > 0) {
            this.height += FixedMath.mul(this.climb, step);
            this.climb -= FixedMath.mul(131072, step);
            this.airTime += step;
            if (this.height <= 0) {
                this.height = 0;
                this.climb = 0;
            }
        }

        if ((this.flags & 8) != 0 && !this.finished) {
            this.lapTime += dt;
        }
        int section = getSection();
        if (this.sections[section] == 0) {
            this.sections[section] = 1;
            this.headway++;
        }
        syncLayout();

        if (this.kind == 16) {
            // the sparks last as long as their animation
            this.animator.update(dt);
            if (!this.animator.isPlaying()) {
                halt();
            }
        }
    }

    private static int towardZero(int value, int step) {
        return Math.abs(value) <= step ? 0 : value > 0 ? value - step : value + step;
    }

    // Speeds a car up or down: the player by the controls, the others towards the speed they want.
    private void drive(int dt, int step) {
        int top = topSpeed();
        int aim = this.kind == 1 ? (this.brakeOn ? 0 : top) : Math.min(this.want, top);
        // the gear of the speed table; down again only 5 km/h below its shift speed
        int gear = this.gear;
        while (gear > 0 && this.speed < this.shiftSpeeds[gear] - 20480) {
            gear--;
        }
        while (gear + 1 < this.gearCount && this.speed >= this.shiftSpeeds[gear + 1]) {
            gear++;
        }
        if (gear > this.gear) {
            this.shifting = FixedMath.mul(65536 - this.transmission, 500);
        }
        this.shifting -= dt;
        this.gear = gear;
        this.rpm = FixedMath.inverseLerp(this.shiftSpeeds[gear], this.gearSpeeds[gear], this.speed) >> 6;
        int share = FixedMath.div(this.speed, top);
        int resist = FixedMath.mul(FixedMath.mul(this.drag, ACCELERATION), FixedMath.mul(share, Math.abs(share)));
        if (this.speed < aim) {
            int push = this.shifting > 0 ? 0 : FixedMath.div(FixedMath.mul(this.acceleration, this.torques[gear]), this.mass);
            if (this.boosting) {
                push = FixedMath.mul(push, this.boostFactor);
            }
            push = FixedMath.mul(push, ACCELERATION);
            this.speed = Math.min(aim, this.speed + FixedMath.mul(push - resist, step));
        } else if (this.speed > aim) {
            int slow = this.brakeOn || this.kind != 1 ? FixedMath.mul(this.braking, BRAKING) + resist : resist;
            this.speed = Math.max(aim, this.speed - FixedMath.mul(slow, step));
        }
    }

    // Joins the screen's pursuit: a police car chasing the player, or a racer the player chases.
    private void startPursuit() {
        int count = this.scene.getActiveCount();
        this.scene.addObject(this);
        this.pursuing = this.scene.getActiveCount() > count;
    }

    // Decisions of a computer-driven car, once a frame after the contacts: leaving, pursuit, overtaking, following.
    public final void updateFreeze() {
        int gap = getVelocity();
        if (this.edgeIndex < 0 && ((this.flags & (8 | 16 | 0x400000)) == 0 || this.wrecked && this.kind == 3)
                && (gap < -SPAWN_RANGE || gap > SPAWN_RANGE || Math.abs(this.lateral) > 327680)) {
            halt();
            return;
        }
        if ((this.flags & 1) == 0 || this.edgeIndex >= 0) {
            return;
        }
        if (this.target != null && (!this.target.alive || Math.abs(deltaHeading(this.target)) > 419430)) {
            this.target = null;
        }
        if (this.targetDir != null && (!this.targetDir.alive || Math.abs(deltaHeading(this.targetDir)) > 419430)) {
            this.targetDir = null;
        }
        Vehicle player = this.scene.getPlayer();
        if (this.kind == 4 && this.subKind == 0 && !this.pursuing && player != null && Math.abs(gap) < PURSUIT_RANGE) {
            startPursuit();
        }

        int aim = this.cruise;
        if (this.wrecked) {
            aim = 0;
        } else if (this.pursuing && this.kind == 4) {
            // close in on the player: 20 km/h faster from behind; from ahead slower, in its own lane
            aim = Math.max(0, player.speed + (gap < 0 ? 81920 : -81920));
            if (gap < 0) {
                this.targetLateral = player.lateral;
            }
        } else if ((this.flags & 8) != 0 && gap < 0) {
            // racers behind the player drive flat out
            aim = topSpeed();
        }
        // police and racers pass the car ahead or else the traffic in their way; traffic follows
        Vehicle blocker = this.target != null || (this.flags & 12) == 0 ? this.target : this.targetDir;
        if (blocker != null) {
            int ahead = deltaHeading(blocker) * this.direction;
            int room = getWidth() + blocker.getWidth() >> 1;
            if (ahead > 0 && ahead < 131072 && Math.abs(crossProduct(blocker)) < room) {
                if ((this.flags & 12) != 0) {
                    // pass on the side with more road
                    int side = blocker.lateral > 0 ? -room : room;
                    this.targetLateral = Math.max(-ROAD_EDGE, Math.min(ROAD_EDGE, blocker.lateral + side));
                } else {
                    aim = Math.min(aim, blocker.speed);
                }
            }
        }
        if (this.linked != null) {
            if (!this.linked.alive || Math.abs(deltaHeading(this.linked)) > 131072) {
                this.linked = null;
            } else if (deltaHeading(this.linked) * this.direction > 0) {
                aim = Math.min(aim, this.linked.speed);
            }
        }
        if (this.collided) {
            aim = Math.min(aim, this.speed);
            this.collided = false;
        }
        this.want = aim;
    }

    // ---------------------------------------------------------------- drawing

    // Places the model and the minimap marker; the screen places the player's body itself.
    public final void updateAll() {
        Node[] nodes = this.nodes;
        if (nodes != null) {
            if (this.kind != 1) {
                GameCanvas.setTranslation(nodes[0], getX(), getY() + this.height, getZ());
                int yaw = FixedMath.atan2(getHeadingX(), getHeadingZ()) + this.rotation + this.spin;
                GameCanvas.setOrientation(nodes[1], FixedMath.toDegrees(yaw), 0, 65536);
            }
            if ((this.flags & 1) != 0 && nodes[8] != null) {
                // a car model built with wheels
                GameCanvas.spinWheels(this.wheelAngle, nodes);
            }
        }
        this.markerPoint[0] = (short) (getX() >> 16);
        this.markerPoint[1] = (short) (getZ() >> 16);
        this.marker.update();
        this.marker.setVisible(this.alive && this.kind != 1 && (this.flags & 12) != 0);
    }

    // Brake lights of the player's car.
    public final void refreshLights() {
        Node[] nodes = this.nodes;
        if (nodes[18] != null) {
            nodes[18].setRenderingEnable(this.brakeOn);
        }
        if (nodes[19] != null) {
            nodes[19].setRenderingEnable(this.brakeOn);
        }
    }

    // Steps the car's own animation.
    public final void update(int dt) {
        if (this.animator != null) {
            this.animator.update(dt);
        }
    }

    // Plays a sequence on the car at a rate (128 = normal).
    public final void setAction(int sequence, int rate) {
        if (this.animator != null) {
            this.animator.value = rate;
            this.animator.play(sequence, true, false);
        }
    }

    // Sequences 13 and 14: a racer caught by the player in a pursuit spins out; the screen counts the catch.
    public final void setAnimation(int sequence) {
        if ((sequence == 13 || sequence == 14) && this.alive && !this.wrecked) {
            crash();
            this.scene.onRaceTick(this);
        }
        setAction(sequence, 128);
    }

    public final void resetAction() {
        if (this.animator != null) {
            this.animator.stop();
        }
    }

    // ---------------------------------------------------------------- contact

    public final boolean isOnTrack() {
        return this.collidable;
    }

    public final void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    // Set on a contact: a computer-driven car does not speed up in that frame.
    public final void setCollided(boolean collided) {
        this.collided = collided;
    }

    // The car last touched: a computer-driven car keeps behind it while they are close.
    public final void linkTo(Vehicle other) {
        this.linked = other;
    }

    public final int getHealth() {
        return this.health;
    }

    public final boolean isDestroyed() {
        return this.wrecked;
    }

    public final boolean isSpinning() {
        return this.spinRate != 0;
    }

    public final void applySpin(int rate) {
        this.spinRate += rate;
    }

    // Wrecks the object: it flies up spinning and comes to a stop.
    public final void crash() {
        // a roadblock or spike strip hit in the tutorial steps that ask for one
        if (this.kind == 23 && this.scene.isFinishing() || this.kind == 24 && this.scene.isRetiring()) {
            this.scene.finishRace();
        }
        this.wrecked = true;
        this.health = 0;
        this.climb = 196608;
        applySpin(393216);
    }

    // A hit: types 0-2 from the side (by severity), 5-7 front or rear, 11 a hard crash; side 0 left, 1 right.
    public final void setTurnState(int type, int side) {
        int sign = side == 0 ? -1 : 1;
        int level = type % 5 + 1;
        this.health = Math.max(0, this.health - level * 3276);
        this.roll = sign * level * 6553;
        if (type >= 11) {
            applySpin(sign * 393216);
        }
    }

    // ---------------------------------------------------------------- computer drivers

    public final Vehicle getTarget() {
        return this.target;
    }

    public final void setTargetVehicle(Vehicle target) {
        this.target = target;
    }

    public final Vehicle getTargetDir() {
        return this.targetDir;
    }

    public final void setTargetDir(Vehicle target) {
        this.targetDir = target;
    }

    // Ends a pursuit for good (sub-kind 1: the police car has lost the player) and forgets the cars followed.
    public final void clearTarget() {
        this.pursuing = false;
        this.subKind = 1;
        this.target = null;
        this.targetDir = null;
    }

    public final boolean isPlayerControlled() {
        return this.kind == 1;
    }

    public final boolean isRival() {
        return (this.flags & 8) != 0 && this.kind != 1;
    }

    public final boolean isTarget() {
        return this.selected || (this.flags & 32) != 0;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    // ---------------------------------------------------------------- laps and times

    // Ends the lap in progress, if time was spent on it, and starts the next.
    public final void resetTrack() {
        if (this.lapTime > 0) {
            this.laps++;
            this.lastLap = this.lapTime;
        }
        this.lapTime = 0;
    }

    public final int getLap() {
        return this.laps;
    }

    // Records the player's lap just ended as the race's best lap if it is.
    public final void updateLane() {
        if (this.kind == 1) {
            GameCanvas.getInstance().recordLapTime(this.lastLap);
        }
    }

    public final boolean isLastInLap() {
        return this.laps + 1 >= GameCanvas.getInstance().getLapCount();
    }

    // Armed: the next pass of the line counts a lap.
    public final boolean isQueued() {
        return this.queued;
    }

    public final void setSignal(boolean queued) {
        this.queued = queued;
    }

    public final int getHeadway() {
        return this.headway;
    }

    public final void resetBoost() {
        GameCanvas.fillBytes(this.sections, 0);
        this.headway = 0;
    }

    public final byte[] getStateBytes() {
        return this.sections;
    }

    public final boolean isReady() {
        return this.speed > 0 && !this.finished;
    }

    public final boolean isCrashed() {
        return this.finished;
    }

    public final void markDone() {
        this.finished = true;
    }

    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    // Time of the lap in progress, ms.
    public final int getBackOffset() {
        return this.lapTime;
    }

    // Time of the laps done, ms.
    public final int getFrontOffset() {
        return this.lapsTime;
    }

    public final void setOffset(int time) {
        this.lapsTime = time;
    }

    // Time of the last lap, ms.
    public final int getSpeedValue() {
        return this.lastLap;
    }

    // Race time so far, ms.
    public final int getPosition() {
        return this.lapsTime + this.lapTime;
    }
}
