package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene2 extends BaseScreen {

    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[4];
    private static final int[] scratchD = new int[4];

    public static final Transform identityTransform = new Transform();

    private static int object_width = 92;

    private int hitTimer;
    private static int sharedTimer;
    private static int sharedFlags;
    private static int sharedIndex;
    private static int sharedCount;
    private int missionType;
    private Vehicle leaderCar;
    private Vehicle followerCar;
    private int frameCounter;
    private int stateTimer;

    private World world;
    private Camera camera;
    private Node trackNode;
    private Image2D overlayImage;
    private Image2D[] frameImages;
    private byte moveEndPhase;
    private int laneCount;
    private int gameMode;
    private int[] bossIndices;
    private int[] blockerIndices;
    private int[] bossNodeTypes;
    private int spawnCount;
    private int[] blockerDelays;
    private int[] edgeYs;
    private int cameraZ = 0;
    private int distanceTarget;
    private int spawnTimer;
    private int lapTarget;
    private int raceTime;
    private int bestTime;
    private Node shadowNode;
    private Node bumperNode;
    private Group carGroup;
    private Animation effectOverlay;
    private Node[] lanePosNodes = new Node[2];
    private Node[] carNodes2 = new Node[2];
    private Animation[] laneLeftBodies = new Animation[2];
    private Animation[] laneRightBodies = new Animation[2];
    private Node carNode;
    private Node frontRightWheel;
    private Animation animator;
    private Node warningNode;
    private int lapIndex;
    private Controller cameraPath = new Controller();
    private Controller rightPosition = new Controller();
    private int[] lapTimes = {0, 0, 0};
    private Vehicle playerCar;
    private Vehicle[] cars2;
    private Vehicle[] trafficCars;
    private Vehicle frontSensor;
    private Vehicle blockingRival;
    private int boostAmount;
    private boolean hasSavedMode;
    private int boostTimer;
    private int fadeTimer;
    private boolean modeLocked;
    private int baseColor;
    private int blinkTick;
    private boolean rivalAlerted;
    private int rivalScore;
    private int rivalMessage;
    private int rivalMessageTimer;
    private Vehicle hoveredUnit;
    private SplinePath track;
    private int[] checkpoints;
    private int elapsed;
    private int sizeB;
    private int steerGain;
    private int steerAccel;
    public int lapCount;
    private int brakeValue;
    public int raceMode;
    private int lastDistance;
    private int yawInput;
    private int remaining;
    private int boostTime;
    private short hitCount;
    private Vehicle[] activeObjects = new Vehicle[4];
    private int carType;
    private Node barrelNode;
    private Node headlightNode;
    private Node backgroundNode;
    private Node activeNode;
    private Node activeNode2;
    private static final int[] LANE_OFFSETS = {-22937, -16384, 22937, 16384};
    private boolean animating;
    private boolean soundOn;
    private static int sizeE = 0;
    private static int sizeDiff2 = 0;
    private boolean isSkidding;
    private boolean crashed;
    private static final int[] TURN_RATES = {0, -32768, -57671, -69468};
    private static final int[] STEER_ANGLES = {0, -16357, -32820, -65640};
    private int collisionCooldown;
    private int replayCount;
    private boolean hasStarted = false;
    private boolean isBoosting;
    private boolean bumpFlag;
    private int lastStateCode;
    private int airborneCount;
    private int groundedCount;

    private void updateVehicle(int dt, boolean lock) {
        if (lock) {
            int steerDt = dt;
            if (this.isBoosting) {
                steerDt = dt << 2;
            }

            // steering speed builds up while a steering key is held
            if (!this.isKeyHeld(1) && !this.isKeyHeld(2)) {
                sizeE = 0;
            } else {
                sizeE += FixedMath.mul(FixedMath.mul(58982, this.steerAccel), steerDt << 6);
                sizeDiff2 = (this.steerAccel >> 1) + sizeE;
                if (sizeDiff2 > this.steerAccel << 1) {
                    sizeDiff2 = this.steerAccel << 1;
                }
            }

            int scaledDt = steerDt << 6;
            int speed = this.playerCar.getSpeed();
            int steerRate = sizeDiff2;
            int returnRate = this.brakeValue;
            int yaw = this.elapsed;
            int tilt = this.raceMode;
            int speedFactor = FixedMath.mul(52428, speed);
            int steerDir = this.playerCar.getSteerDir();
            int centerYaw;
            if (steerDir == 0) {
                centerYaw = 0;
            } else {
                int angle = STEER_ANGLES[Math.abs(steerDir)];
                centerYaw = steerDir > 0 ? -angle : angle;
            }
            int maxTilt = this.lapCount;
            int steerLimit = FixedMath.mul(65536 - speedFactor, this.screen.getSteerLimit());
            int yawRange = Math.max(Math.min(FixedMath.mul(this.lapCount, steerLimit), maxTilt) << 4, 16384);
            int yawLimit = yawRange << 1;
            if (yawLimit > maxTilt << 3) {
                yawLimit = maxTilt << 3;
            }

            this.isSkidding = false;
            int travelled = this.playerCar.getDistance() - this.lastDistance;
            this.lastDistance = this.playerCar.getDistance();
            if (travelled > 0) {
                int drift = FixedMath.mul(centerYaw, FixedMath.div(travelled, 87381));
                if (this.isKeyHeld(1) || this.isKeyHeld(2)) {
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

            if (!this.playerCar.hasFlag(1024) || this.playerCar.getForward() > 0) {
                if (this.isKeyHeld(1)) {
                    yaw -= FixedMath.mul(steerRate, scaledDt);
                    if (yaw < -yawLimit + centerYaw) {
                        yaw = -yawLimit + centerYaw;
                    }
                } else if (this.isKeyHeld(2)) {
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
            if (heading >= 137625 || heading <= -137625) {
                int push = FixedMath.mul(98304, speedFactor);
                if (heading >= 137625) {
                    if (speedFactor > 16384) {
                        this.spawnEffect(this.playerCar.getForward(), this.playerCar.getDistance(), 154009);
                    }
                    this.replayCount = -push;
                } else {
                    if (speedFactor > 16384) {
                        this.spawnEffect(this.playerCar.getForward(), this.playerCar.getDistance(), -154009);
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
            this.sizeB = -(yaw >> 3);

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

            if (!this.isKeyHeld(1) && !this.isKeyHeld(2) && !this.isSkidding) {
                tilt = tilt * 3 / 4;
            }
            this.raceMode = tilt;
            this.playerCar.applySteering();

            {
                int frameDt = dt << 6;
                int carSpeed = this.playerCar.getSpeed();
                int turn = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(this.elapsed, this.lapCount), carSpeed), 131072), frameDt);
                int dir = this.playerCar.getSteerDir();

                int steerDir2 = this.playerCar.getSteerDir();
                int targetSpin;
                if (steerDir2 == 0) {
                    targetSpin = 0;
                } else {
                    int forwardFactor = FixedMath.mul(this.playerCar.getForward(), 10485);
                    int rate = FixedMath.mul(TURN_RATES[Math.abs(steerDir2)], forwardFactor);
                    targetSpin = steerDir2 > 0 ? -rate : rate;
                }

                int spin = FixedMath.mul(targetSpin, frameDt);
                if (dir < 0 && this.isKeyHeld(1) || dir > 0 && this.isKeyHeld(2)) {
                    spin = FixedMath.mul(FixedMath.mul(spin, this.steerGain), 52428);
                }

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

                this.playerCar.setAngularRate(FixedMath.div(newAngle - oldAngle, frameDt));
                this.playerCar.setAngle(newAngle);

                boolean offTrack = newAngle < -137625 || newAngle > 137625;
                boolean turningHard = dir < 0 && newAngle < -32768 || dir > 0 && newAngle > 32768;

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
                    this.playerCar.setGear(2048);
                    if (this.boostTime > 0 && !this.crashed) {
                        for (int slot = 0; slot < 4; slot++) {
                            Vehicle vehicle = this.activeObjects[slot];
                            if (vehicle != null && vehicle.getHealth() > 6553) {
                                vehicle.explode();
                                this.crashed = true;
                                break;
                            }
                        }
                    }
                } else {
                    this.playerCar.clearGear(2048);
                }

                if (this.fadeTimer > 0) {
                    this.fadeTimer -= dt;
                    if (this.fadeTimer < 0) {
                        this.fadeTimer = 0;
                    }
                }

                this.effectOverlay.update(dt);

                if (this.playerCar.isFinished() && !this.hasSavedMode && this.carType > 0) {
                    this.hasSavedMode = true;
                    this.screen.startTrack(9, true);
                    this.boostTimer = this.playerCar.getTime();
                    this.screen.tryUnlockAchievement(131072, 1);
                    this.setTimedValue(5898240, 1000);
                } else if (!this.playerCar.isFinished()) {
                    if (this.hasSavedMode) {
                        this.hasSavedMode = false;
                        for (int axis = 0; axis < 3; axis++) {
                            this.lapTimes[axis] = 0;
                        }
                        this.setTimedValue(4587520, 3000);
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
                    this.boostAmount -= FixedMath.mul(1091829, frameDt);
                    if (this.boostAmount < 0) {
                        this.boostAmount = 0;
                        this.playerCar.setBoost(false);
                    }

                    int time = this.playerCar.getTime();
                    if (this.boostTimer - time > 1) {
                        this.screen.tryUnlockAchievement(16, 1);
                    }
                }

                int currentSpeed = this.playerCar.getSpeed();
                boolean speedFire = this.playerCar.isFinished();
                boolean boosterOn = speedFire && (!this.modeLocked || this.baseColor != 4587520) && currentSpeed > 39321;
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
                    int shake = FixedMath.mul(FixedMath.lerp(0, 12582912, this.playerCar.getRpm() << 6), 1966);
                    for (int axis = 0; axis < 3; axis++) {
                        this.lapTimes[axis] = this.screen.randomRange(-shake, shake);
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

                if (!this.playerCar.isWrecked() && !this.playerCar.isSpinning()) {
                    if (carHeading >= -137625 && carHeading <= 137625) {
                        if (this.playerCar.isBraking() && !this.playerCar.isReversing() && this.playerCar.getSpeed() < 13107) {
                            sparkLeft = true;
                            sparkRight = true;
                        } else if (dir2 != 0 && this.playerCar.getForward() > 368640) {
                            if (dir2 < -1 && this.isKeyHeld(1)) {
                                sparkRight = true;
                            } else if (dir2 > 1 && this.isKeyHeld(2)) {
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
                                bodies = this.lanePosNodes[1];
                                break;
                            }
                            active = sparkLeft;
                            wheels = this.laneLeftBodies[0];
                            bodies = this.lanePosNodes[0];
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

                    int state = wheels.state;
                    boolean wheelsPlaying = wheels.isPlaying();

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

                int hold = this.yawInput;
                int newHold;
                if (this.isKeyHeld(1)) {
                    if (hold > 0) {
                        hold = 0;
                    }
                    newHold = hold - FixedMath.mul(65536, frameDt);
                } else if (this.isKeyHeld(2)) {
                    if (hold < 0) {
                        hold = 0;
                    }
                    newHold = hold + FixedMath.mul(65536, frameDt);
                } else {
                    newHold = 0;
                }
                this.yawInput = newHold;
            }

            int forward = this.playerCar.getForward();
            if (forward > this.playerCar.getMaxForward()) {
                this.playerCar.setMaxForward(forward);
                this.screen.tryUnlockAchievement(32768, forward >> 12);
            }

            if (this.input.keyCode() == 57 && forward == 0 && !this.playerCar.hasFlag(1024)) {
                this.screen.startTrack(7, true);
            }

            if (forward > 589824 && !this.soundOn && !this.hasSavedMode) {
                this.soundOn = true;
            } else if (this.soundOn && forward < 65536) {
                this.soundOn = false;
            }
        }

        this.updateVehicles(dt);
        this.sortByPosition();
        if (trafficCars != null) {
            this.updateTraffic();
        }

        Vehicle[] cars = this.cars2;
        int count = cars.length;

        for (int index = 0; index < count; index++) {
            Vehicle carRef = cars[index];
            if (!carRef.isActive()) {
                continue;
            }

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
                    if (c.isActive()) {
                        boolean linkCars = true;
                        checked++;

                        boolean collisionFlag;
                        if (carRef.isOnTrack() && c.isOnTrack()) {
                            if (carRef.getRadius() <= 196608 && c.getRadius() <= 196608) {
                                int gap = carRef.deltaHeading(c);
                                if (gap <= 58982 && gap >= 0) {
                                    if (Math.abs(carRef.crossProduct(c)) > 58982) {
                                        collisionFlag = false;
                                    } else {
                                        this.fillHitbox(carRef, this.cameraPath);
                                        this.fillHitbox(c, this.rightPosition);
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
                            if (carRef.isPlayerControlled() || c.isPlayerControlled()) {
                                this.screen.shakeScreen();
                                this.collisionCooldown = 500;
                            }

                            if (c.hasFlag(16)) {
                                int kind = c.getKind();
                                linkCars = carRef.isPlayerControlled() || this.screen.isChaseMode()
                                        || carRef.hasFlag(1) && !carRef.isPlayerControlled() && kind != 24 && kind != 23;
                                if (linkCars) {
                                    if (c.getKind() == 24) {
                                        this.screen.accelerate(11);
                                    } else {
                                        this.screen.accelerate(10);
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
                                int clW = this.track.getWidth();
                                int lateralGap = c.getX() - carRef.getX();
                                int trackGap = c.getTrackPosition() - carRef.getTrackPosition();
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
                                    if (Math.abs(lateralGap) < carWidth + otherWidth >> 1 && Math.abs(trackGap) > carLength + otherLength >> 1) {
                                        // front or rear hit
                                        int iA = carRef.getAngle();
                                        int iC = c.getAngle();
                                        int iE_2;
                                        int iG_2;
                                        int carSide;
                                        int otherSide;
                                        if (Vehicle.isAhead(carRef, c)) {
                                            iE_2 = 6;
                                            if (this.screen.getDifficulty() < 40) {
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
                                            if (carRef.hasFlag(4)) {
                                                if (c.getType() != 8 && c.getType() != 9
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
                                        if (carRef == player) {
                                            if (c.getType() != 8 && c.getType() != 9
                                                    && c.getSubKind() == 1 && this.playerCar.getForward() > 491520) {
                                                this.warningNode.setRenderingEnable(false);
                                                this.animating = false;
                                                this.handleCommand(this.screen.getDifficulty() < 50 ? 17 : 19);
                                                this.screen.setFlagBits(8192);
                                            } else {
                                                int impact;
                                                if (Vehicle.isAhead(carRef, c)) {
                                                    impact = mf + of;
                                                } else {
                                                    impact = mf - of;
                                                }
                                                this.setImpactStrength(Math.min(65536, FixedMath.mul(impact, 8738)));
                                            }
                                        }

                                        int carNewForward;
                                        int otherNewForward;
                                        if (!carRef.hasFlag(8388608) && !c.hasFlag(8388608)) {
                                            if (Vehicle.isAhead(carRef, c)) {
                                                if (c == this.playerCar) {
                                                    break travel;
                                                }
                                                carNewForward = FixedMath.mul(mf, 19660);
                                                otherNewForward = -FixedMath.mul(mf, 65536);
                                            } else {
                                                if (carRef == player) {
                                                    this.setImpactStrength(Math.min(65536, FixedMath.mul(mf - of, 8738)));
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
                                        c.setDistance(carRef.getDistance() + (carRef.getFrontOffset() + 6553));
                                        c.applyPhysics();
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
                                        if (steeredInto != null && this.screen.getDifficulty() < 40 && steeredInto.getForward() > 327680 && severity < 2) {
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
                                        int carHalf = carWidth >> 1;
                                        int otherHalf = otherWidth >> 1;
                                        if (carPos < otherPos) {
                                            if (carRef == player) {
                                                if (!strongRival) {
                                                    this.pushApart(carRef, carPos, carHalf, c, otherHalf, true);
                                                } else {
                                                    this.pushApart(c, otherPos, otherHalf, carRef, carHalf, false);
                                                }
                                            } else if (c == player) {
                                                if (!strongRival) {
                                                    this.pushApart(c, otherPos, otherHalf, carRef, carHalf, false);
                                                } else {
                                                    this.pushApart(carRef, carPos, carHalf, c, otherHalf, true);
                                                }
                                            } else {
                                                int playerPos = player.getAngle();
                                                if (Math.abs(playerPos - carPos) < Math.abs(playerPos - otherPos)) {
                                                    this.pushApart(carRef, carPos, carHalf, c, otherHalf, true);
                                                } else {
                                                    this.pushApart(c, otherPos, otherHalf, carRef, carHalf, false);
                                                }
                                            }
                                        } else if (carRef == player) {
                                            if (!strongRival) {
                                                this.pushApart(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.pushApart(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        } else if (c == player) {
                                            if (strongRival) {
                                                this.pushApart(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.pushApart(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        } else {
                                            int playerPos = player.getAngle();
                                            if (Math.abs(playerPos - carPos) < Math.abs(playerPos - otherPos)) {
                                                this.pushApart(carRef, carPos, carHalf, c, otherHalf, false);
                                            } else {
                                                this.pushApart(c, otherPos, otherHalf, carRef, carHalf, true);
                                            }
                                        }
                                        carRef.setAngularRate(0);
                                        c.setAngularRate(0);
                                    }
                                }

                                if (lP) {
                                    this.spawnEffect(carRef.getForward(), carRef.getDistance() + c.getDistance() >> 1, carAngle + otherAngle >> 1);
                                }
                                if (lP) {
                                    Vehicle opponent = carRef == player ? c : carRef;
                                    if (opponent != this.hoveredUnit) {
                                        if (this.hoveredUnit != null && this.rivalMessage < 5) {
                                            this.rivalMessage += 2;
                                        } else if (this.rivalMessage == 5) {
                                            this.rivalMessage = 1;
                                        }
                                        this.rivalMessageTimer = 5000;
                                        this.hoveredUnit = opponent;
                                    }
                                    this.rivalAlerted = false;
                                }
                                if (lP) {
                                    boolean award = false;
                                    boolean hitRival = false;
                                    if (this.screen.isChaseMode()) {
                                        if (carRef.isTarget() || c.isTarget()) {
                                            award = true;
                                            if (this.hitTimer >= 500) {
                                                this.screen.tryUnlockAchievement(512, 1);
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
                                        int bonus = this.screen.getScoreForLevel(this.screen.getLevel());
                                        if (bonus != 0) {
                                            this.addScore(bonus);
                                        } else if (this.gameMode == 7) {
                                            this.addScore(2621440);
                                        } else {
                                            this.addScore(1179648);
                                        }
                                    }
                                    if (hitRival) {
                                        this.hitTimer = 0;
                                    }
                                }
                                this.screen.accelerate(8);
                            }

                            if (linkCars) {
                                carRef.linkTo(c);
                                c.linkTo(carRef);
                            }
                        } else if (this.collisionCooldown <= 0) {
                            // near miss by the player at speed
                            boolean nearMiss;
                            if (carRef.isPlayerControlled()) {
                                if (c.hasStatus(1) || c.isCrashed()) {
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

        if (this.gameMode == 8 && (this.missionType == 32 || this.missionType == 34) && !this.bumpFlag
                && this.followerCar != null && this.leaderCar.deltaHeading(this.followerCar) < 0) {
            this.resolveCollision(this.leaderCar, this.followerCar);
            this.leaderCar.linkTo(this.followerCar);
            this.followerCar.linkTo(this.leaderCar);
        }
    }
}
