package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene2 extends BaseScreen {

    private int lastPhase;
    private int animTime;
    private static int screenHeight2;
    private static int baseHeight;
    private static int cameraDistance;
    private int stage;

    private boolean active;

    private Vehicle carState;
    private Vehicle blockingRival;
    private int laneCount2;
    private int lapCount2;
    private Transform cameraTransform;
    private Transform aimTransform;

    private Group rootGroup;
    private Group[] laneGroups;

    private Transform cameraTransform2;
    private Node trackNode;
    private int[] checkpointTimes;
    private int phase;

    private byte moveEndPhase;
    private byte lastGear;
    private int mode;
    private byte gearShift;
    private byte flags;
    private int firstSlot;
    private int endSlot;

    private Profile driverProfile;
    private boolean paused;
    private int[] bossIndices;

    private int[] bossNodeIndexes;
    private boolean[] bossFlags;
    private int boostTimer;
    private int[] blockerIndices;
    private int[] blockerDelays;
    private int[] blockerHistory;
    private int blockerCount;

    private int cameraZ;
    private int cameraY2;
    private int cursorX;
    private int cameraYaw;
    private Node activeNode;
    private Node carNode2;

    private Animation effectState;
    private int activeSlot;
    private Vehicle playerCar;
    private Vehicle[] cars;
    private Vehicle[] cars2;
    private Vehicle[] carsByDistance;

    private Vehicle frontCar;
    private Vehicle lastFace;
    private Vehicle frontSensor;
    private Vehicle hoveredUnit;
    private int boostAmount;
    private int lastSpin;
    private byte difficulty;
    private int cooldown;
    private int spinOffset;
    private int[] edgeYs;
    private int pathStep;
    private int boostTime;

    private int distanceTravelled;
    private int alarmTime;

    private Node bodyNode;
    private Node headlightNode;
    private static final int[] fixedPointSteps = new int[] { -29491, -22937, 29491, 42598 };
    private static final int[] angleOffsets = new int[] { -22937, -16384, 22937, 16384 };
    private Node leftWheel;

    private int baseFlags;
    private int flagBits;

    private boolean leftBlocked;
    private boolean obstacleBehind;
    private int rightCount;
    private int decoyCount;
    private int countdown2;
    private int brakeLockDepth;
    private int gearLockDepth;
    private Vehicle currentState;
    private int shiftA;
    private int lastSpawnIndex = -1;
    private int countdownMs = -1;
    private int bonusCountdown;
    private int pitRemaining;
    private int bonusTicks;


// Advances every live vehicle, runs the per-mode race logic and records the nearest vehicles ahead and behind.
private final void updateVehicles(int dt) {
    Vehicle firstAhead = null; Vehicle firstBehind = null; Vehicle nearAhead = null; Vehicle nearBehind = null;
    int aheadMin = Integer.MAX_VALUE; int behindMax = Integer.MIN_VALUE; int nearAheadMin = Integer.MAX_VALUE; int nearBehindMax = Integer.MIN_VALUE;
    leftBlocked = false;
    obstacleBehind = false;
    for (int idx = 0; idx < cars.length; idx++) {
        Vehicle car;
        if (!(car = cars[idx]).isAlive()) continue;
        int oldPos = car.trackPosition();
        car.advance(dt);
        if (!car.isAlive()) continue;
        int newPos = car.routePos();
        if (eventQueue.peek() == 57) {
            int curPos = newPos; int prevPos = oldPos; Vehicle v = car; GameScene2 self = this;
            if (difficulty > 0 && v.isBraking() && !v.isCrashed() && ((self.flags & 1) != 0 && v.isQueued() && prevPos > curPos
                    || (self.flags & 2) != 0 && curPos >= self.endSlot)) {
                Vehicle vehicle = v; GameScene2 scene = self;
                vehicle.resetTrack();
                vehicle.setSignal(false);
                int modeNow = scene.mode;
                int laneIndex = vehicle.getLaneIndex();
                int isPlayer = vehicle == scene.playerCar ? 1 : 0;
                if (modeNow == 2 && laneIndex > 0) {
                    int slotIdx = scene.carsByDistance.length - laneIndex;
                    if (vehicle.getSlot() == slotIdx - 1) {
                        Vehicle prev;
                        if ((prev = scene.carsByDistance[laneIndex - 1]).isBlocked()) {
                            scene.updateDriving();
                        } else {
                            prev.halt();
                            if (scene.gearLockDepth > 1) {
                                TextBuffer text = scene.gameScene.currentItem();
                                int[] offsets;
                                (offsets = SoundHub.getInstance().allocate(1))[0] = scene.gearLockDepth;
                                TextBuffer text2 = scene.gameScene.getItem(295);
                                scene.gameScene.computeOffsets(text, text2, offsets);
                                SoundHub.getInstance().flush();
                                scene.queueMessage(text, false);
                            }
                        }
                    }
                }
                int speed = vehicle.getSpeedValue();
                if (laneIndex > 0) {
                    vehicle.setOffset(vehicle.getOffset() + speed);
                    vehicle.updateLane();
                }
                if (scene.mode != 7 && laneIndex >= scene.difficulty) vehicle.markDone();
                if (isPlayer != 0 && laneIndex != 0 && modeNow != 6) {
                    if (scene.lastSpin <= 0 || speed < scene.lastSpin) scene.lastSpin = speed;
                    if (vehicle.isCrashed()) {
                        scene.resetScene2();
                        scene.updateDriving();
                    }
                    if (modeNow == 1) {
                        TextBuffer text = scene.gameScene.currentItem();
                        if (laneIndex == scene.difficulty - 1) scene.gameScene.setLevel(234); else text = scene.buildColumnMenu();
                        if (!vehicle.isCrashed()) scene.queueMessage(text, false);
                    } else if (modeNow == 4) {
                        if (scene.getSpeedTier() == -1) scene.eventQueue.push(59); else scene.eventQueue.push(58);
                    } else if (modeNow == 3) {
                        if (scene.getSpeedTier() == -1) scene.eventQueue.push(59); else scene.eventQueue.push(58);
                    } else if (modeNow == 5) {
                        if (scene.getSpeedTier() == -1) scene.pushMessage(288, true, false); else scene.pushMessage(291, true, false);
                    }
                }
                if (isPlayer == 0 && modeNow == 6) {
                    scene.setHeading(-6553600);
                    scene.eventQueue.push(59);
                }
            }
            if (prevPos > curPos << 1 || (self.flags & 2) != 0) v.resetBoost();
            if (!v.isQueued() && v.isReady() && v.getHeadway() > 2) v.setSignal(true);
        }
        if (car.isBlocked()) {
            switch (this.mode) {
            case 0:
                if (Settings.autoStart && getProgress() > canvas.limitFor(canvas.currentLevel())) {
                    Settings.restartPending = true;
                    updateDriving();
                }
                break;
            case 1:
                if (Settings.autoRestart && getProgress() > canvas.limitFor(canvas.currentLevel())) {
                    Settings.restartPending = true;
                    updateDriving();
                }
                break;
            default:
                break;
            }
            if (blockerIndices != null || bossIndices != null) {
                cameraZ += dt; cameraZ = cameraZ > 200 ? -200 : cameraZ;
                switch (this.mode) {
                case 3: {
                    boolean[] done = this.bossFlags;
                    for (int k = 0; k < this.bossFlags.length; k++) {
                        if (!done[k]) {
                            if (boostTimer / 1000 <= 0) updateDriving();
                            int thresholdA = edgeYs[bossIndices[k]] - 1310720;
                            if (oldPos < thresholdA && newPos >= thresholdA) { pushMessage(307, true, false); }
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
                            if (oldPos < thresholdA && newPos >= thresholdA) { pushMessage(306, true, false); }
                            int thresholdB = edgeYs[blockerIndices[k]] - 131072;
                            if (oldPos < thresholdB && newPos >= thresholdB) {
                                int delay = car.getWeight();
                                delay = (delay >> 12) > 0 ? delay >> 12 : 1;
                                this.blockerDelays[k] = delay;
                                blockerHistory[blockerCount] = delay;
                                resetDelayRange();
                                blockerCount++;
                                TextBuffer text = gameScene.currentItem();
                                gameScene.setSpeed(GameCanvas.speedUnit(delay));
                                gameScene.setItem(new TextBuffer(" "));
                                if (GameCanvas.isHintOn()) gameScene.setItem(gameScene.getItem(269));
                                else gameScene.setItem(gameScene.getItem(270));
                                bonusTicks = 0;
                                queueMessage(text, false);
                                if (!canvas.hasFlag(8) && k < blockerIndices.length - 1 && getSpeedTier() == 3) canvas.setFlag(8);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            updateVehicleFrame(dt);
            car.refreshLights();
        } else {
            int velocity = car.getVelocity();
            int absAccel = Math.abs(car.getAccel());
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
            if (car.isBraking()) {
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
                    if (Math.abs(velocity - 1245184) < 131072) leftBlocked = true;
                } else if (Math.abs(velocity + 458752) < 131072) obstacleBehind = true;
            }
            if ((car.hasFlag(Integer.MIN_VALUE) || car.getKind() == 4 && car.getLane() == 1) && velocity < -2490368) {
                if (blockingRival == car) blockingRival = null;
                car.halt();
            }
            if (!playerCar.isDestroyed() && !canvas.isGameLocked()) {
                if (car.hasFlag(Integer.MIN_VALUE) && velocity < 0 && car.testFlag(536870912)) {
                    if (animTime > 250) {
                        if (car.getKind() == 24) canvas.tryUnlockAchievement(33554432, 1);
                        else if (car.getKind() == 23) canvas.tryUnlockAchievement(16777216, 1);
                    }
                    car.setFlag(536870912);
                }
            }
        }
        car.setNeedsUpdate(false);
    }
    if (!canvas.isGameLocked()) {
        int aMin = aheadMin; int bMax = behindMax; Vehicle ahead = firstAhead; Vehicle behind = firstBehind; int step = dt; GameScene2 self = this;
        if (boostTime <= 0) {
            if (self.paused) self.paused = false;
        } else {
            int rateRaw;
            int rate = (rateRaw = self.canvas.rateFor(self.canvas.currentLevel())) != 0 ? rateRaw : 393216;
            Vehicle target;
            if (behind != null && ahead != null) target = Math.abs(behind.getVelocity()) < Math.abs(ahead.getVelocity()) ? behind : ahead;
            else if (behind != null) target = behind;
            else target = ahead;
            if (target != null) {
                l3: {
                    if (target != null) {
                        Vehicle player = self.playerCar; Vehicle other = target;
                        int nearby;
                        if (player.isBlocked() || other.isBlocked()) {
                            Vehicle lead = player.isBlocked() ? player : other;
                            nearby = Math.abs(player.gapTo(other)) > 98304 ? 0 : (lead.hasFlag(2048) || !(Math.abs(player.distanceTo(other)) > 65536)) ? 1 : 0;
                        } else nearby = 0;
                        if (nearby != 0) {
                            self.accelerate(dt * rate / 1000);
                            break l3;
                        }
                    }
                    if (self.mode != 5) {
                        int max;
                        if ((max = Math.max(ahead != null ? aMin : 0, behind != null ? -bMax : 0)) < 524288) self.accelerate(-Math.min(0, self.distanceTravelled));
                        else self.accelerate(-(step * (0 + FixedMath.fixedMul(Math.min(65536, FixedMath.fixedDiv(max -= 524288, 262144)), 1048576)) / 1000));
                        if (self.distanceTravelled < -5898240 && max < 1179648) self.accelerate(-5898240 - self.distanceTravelled);
                    }
                }
                self.setPaused(isNearbyStrict(self.playerCar, target));
                if (self.mode == 8) {
                    self.setHeading(Math.min(self.distanceTravelled, 5898240));
                    self.setHeading(Math.max(self.distanceTravelled, -5898240));
                }
                if (self.playerCar.getWeight() < 163840 && Math.abs(target.getVelocity()) < 524288) self.accelerate(step * rate / 500);
                if (self.distanceTravelled >= 6553600) self.eventQueue.push(60);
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
        if (playerCar.testFlag(2097152) && nearAhead != null && frontSensor == null) {
            enterState(nearAhead);
        }
        int nearMin = nearAheadMin; int nearMax = nearBehindMax; Vehicle ahead = nearAhead; Vehicle behind = nearBehind; GameScene2 self = this;
        int rateRaw;
        int rate = (rateRaw = canvas.rateFor(canvas.currentLevel())) != 0 ? rateRaw : 1310720;
        if (behind != null && isNearby(self.playerCar, behind)) self.accelerate(dt * rate / 1000);
        else if (ahead != null && isNearby(self.playerCar, ahead)) self.accelerate(dt * rate / 1000);
        else {
            int max;
            if ((max = Math.max(ahead != null ? nearMin : 0, behind != null ? -nearMax : 0)) < 262144) self.accelerate(-(dt * 6553 / 1000));
            else self.accelerate(-(dt * (6553 + FixedMath.fixedMul(Math.min(65536, FixedMath.fixedDiv(max - 262144, 393216)), 255591)) / 1000));
        }
        self.setPaused(isNearbyStrict(self.playerCar, behind != null ? behind : ahead));
        if (self.distanceTravelled >= 6553600) self.onRaceTick(ahead != null ? ahead : behind);
        else if (self.distanceTravelled <= -6553600) { self.pushMessage(292, true, false); self.eventQueue.push(59); }
    } else if (this.mode == 7 || this.mode == 8) {
        if (playerCar.testFlag(2097152)) {
            if (nearAhead != null && nearAhead.testFlag(32) && Math.abs(nearAhead.getVelocity()) < 262144) enterState(nearAhead);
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
            int rate = (rateRaw = self.canvas.rateFor(self.canvas.currentLevel())) != 0 ? rateRaw : 2293760;
            if (behind != null && isNearby(self.playerCar, behind)) { self.accelerate(dt * rate / 1000); engaged = true; }
            else if (ahead != null && isNearby(self.playerCar, ahead)) { self.accelerate(dt * rate / 1000); engaged = true; }
            else {
                int max;
                if ((max = Math.max(ahead != null ? nearMin : 0, behind != null ? -nearMax : 0)) < 655360) self.accelerate(0);
                else self.accelerate(-(step * (0 + FixedMath.fixedMul(Math.min(65536, FixedMath.fixedDiv(max - 655360, 655360)), 983040)) / 1000));
            }
            if (self.mode == 8) {
                if (self.stage < 36) self.setHeading(Math.min(self.distanceTravelled, 5898240));
                self.setHeading(Math.max(self.distanceTravelled, -5898240));
            }
            if (self.distanceTravelled >= 6553600) {
                Vehicle target;
                if ((target = ahead != null ? ahead : behind) != null && !target.isDestroyed()) target.setTier(canvas.randomPercent() < 50 ? 13 : 14);
            } else if (self.distanceTravelled <= -6553600) {
                self.countdownMs = 1;
                Vehicle target;
                if ((target = ahead != null ? ahead : behind) != null) {
                    target.addFlag(32);
                    self.pushMessage(291, true, false);
                    target.halt();
                    self.bonusCountdown = self.canvas.randomRange(1000, 5000);
                }
            }
        }
        self.setPaused(engaged);
        if (self.eventQueue.peek() == 57 && self.mode != 8) {
            self.pitRemaining -= step;
            if (self.pitRemaining <= 0) {
                self.pitRemaining = 0;
                self.playerCar.addFlag(2097152);
                self.playerCar.resetMotion();
                self.eventQueue.push(58);
            }
        }
    }
    frontCar = firstAhead;
    lastFace = firstBehind;
    frontSensor = nearAhead;
    hoveredUnit = nearBehind;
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


private int getSteerAngle() {
    int routePos = currentState.routePos();
    SplinePath path;
    int angle = (path = currentState.getPath()).wrapPos(routePos + 1245184);
    if (blockingRival != null && blockingRival.isAlive()) {
        int totalLength = path.getTotalLength();
        int rivalPos = blockingRival.routePos();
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
    if ((count = (options = canvas.getCarSettings()).length) <= 0) return null;
    int kind = options[0];
    if (count > 1) {
        while ((kind = options[canvas.randomRange(0, count - 1)]) == lastSpawnIndex && lastSpawnIndex != -1) { }
    }
    Vehicle racer;
    if ((racer = acquireCarModel(3, kind, lane, canvas.randomRange(0, 52428))) != null) {
        int minLane = canvas.minLane();
        int maxLane = canvas.maxLane();
        racer.setStartOffset(canvas.randomRange(minLane, maxLane));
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
    (car = acquireCarModel(5, -1, lane, offset)).setPriority((short) 1);
    int[] bounds;
    int half = ((bounds = canvas.boundsOf(car.getBodyId()))[3] - bounds[1]) >> 1;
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
    if (decoyCount + rightCount + 2 > canvas.leftSlots() + canvas.rightSlots()) withPair = false;
    Vehicle car;
    (car = acquireCarModel(5, -1, lane, offset)).setPriority((short) 1);
    int[] bounds = canvas.boundsOf(car.getBodyId());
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
    car.commit();
    if (withPair) {
        int pos = nextPos + (right ? -halfW : halfW);
        Vehicle pair;
        (pair = acquireCarModel(5, -1, lane, pos)).setPriority((short) 1);
        pair.setMoveDir(right ? 3 : 2);
        pair.setVisibleFlag();
        pair.commit();
        rightCount++;
        nextPos = pos + (right ? halfW : -halfW);
    }
    rightCount++;
    if (kind == 24) pushMessage(300, true, true);
    else if (kind == 23) pushMessage(299, true, true);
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
            int pos = sorted[i].routePos();
            if (sorted[i + 1].routePos() < pos) {
                Vehicle tmp = sorted[i];
                sorted[i] = sorted[i + 1];
                sorted[i + 1] = tmp;
                swapped = 0;
            }
        }
        length--;
    }
}

private static final int[] scratchA = new int[4];
private static final int[] scratchB = new int[4];
private static final int[] scratchC = new int[4];
private static final int[] scratchD = new int[4];

private static int laneCount = 4;
}
