package unnamed;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene2 extends BaseScreen
{
    private static final int[] rectBuffer = new int[4];
    private static final int[] clipBuffer = new int[4];
    private static final int[] sourceBuffer = new int[4];
    private static final int[] targetBuffer = new int[4];
    private static int sharedCounter;

    private int mode;
    private int stage;

    private int activeSlot;
    private int firstSlot = 0;

    private Vehicle playerCar;
    private SplinePath track;
    private boolean enabled;
    private boolean active;
    private boolean paused;
    private boolean bumpFlag;
    private int barPosition;
    private int penaltyTimer;
    private int phase;
    private int blinkTick;

    private int laneCount2;
    private int lapCount2;
    private int lapProgress;
    private int pathStep;
    private int backgroundColor = 0x460000;
    private int countdownMs = -1;
    private int[] lapTimes = {0, 0, 0};
    private Hud hud;

    private int pitRemaining;
    private boolean isBoosting;
    private int bonusCount2;
    private int bonusCountdown;
    private Animation effectState;

    private Vehicle carState;
    private Vehicle currentTarget;
    private Vehicle blockingRival;
    private Vehicle activeTarget;

    private Group sceneRoot;
    private Group[] carGroups;
    private Transform tmpTransform;
    private Node backdropNode;
    private int[] laneOffsets;
    private boolean[] goalsReached;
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
    private int fadeTimer;
    private Vehicle[] cars;
    private Vehicle rivalCar;
    private int holdTimer;
    private int comboCount;
    private int distanceTravelled = 0;
    private static final int[] viewBounds = {-22937, -16384, 22937, 16384};

    private void reset() {
        this.isBoosting = false;
        this.barPosition = 0;
        this.fadeBackground(4587520, 500);
        if (this.mode == 8 && this.stage == 9)
            this.finishRace();
    }

    public final Vehicle getPlayer() {
        return this.playerCar;
    }

    public final SplinePath getHudState() {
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
        this.events.post(58);
    }

    private short hitCount;

    private void checkPause() {
        if (this.events.hasPending()) {
            this.canvas.stopMusic();
            this.events.schedule(0, 6);
        }
    }

    private void updateDriving() {
        GameCanvas canvas = this.canvas;
        if (this.hasControlInput()) {
            if (!Settings.skipUnlock) {
                if (Settings.unlockAll)
                    GameCanvas.unlocked[Settings.selectedClass][canvas.currentCar() % 3] = true;
                else if (Settings.freeCars)
                    GameCanvas.unlocked[Settings.selectedClass][canvas.currentCar() % 3] = true;
                else if (Settings.allowPurchase && this.raceScore >= this.canvas.getUnlockCost(this.canvas.currentCar()))
                    GameCanvas.unlocked[Settings.selectedClass][canvas.currentCar() % 3] = true;
            }
            this.events.post(58);
        } else {
            this.events.post(59);
        }
        if (this.mode != 8) {
            if (this.boostEnabled)
                this.canvas.applyForce(16384);
            int boost;
            if (this.lastFace != null && !this.canvas.isFlagSet(64) &&
                    this.getSpeedTier() == 3 &&
                    (boost = FixedMath.distance(Math.abs(this.lastFace.getX()), this.lastFace.getZ()) >> 6) > 0)
                this.canvas.tryUnlockAchievement(64, boost);
        }
    }

    private boolean boostEnabled;
    private Vehicle lastFace;

    private final void handleInput() {
        switch (this.events.pollType()) {
            case 52:
                this.events.cancel(56);
                this.enabled = false;
                return;
            case 54:
                if (this.mode == 8 || this.mode == 6 || this.mode == 5 || this.mode == 7) {
                    if (this.mode == 7) {
                        this.pitRemaining = this.canvas.getCarLevel(this.canvas.currentCar()) * 1000;
                        if (this.pitRemaining == 0)
                            this.pitRemaining = 240000;
                    }
                    this.events.post(57);
                    return;
                } else {
                    this.events.post(55);
                    return;
                }
            case 55:
                this.events.post(57);
                return;
            case 58:
            case 59:
            case 60:
                if (this.mode == 8)
                    this.checkPause();
                else if (this.canvas.isResultReady())
                    this.events.post(63);
                else
                    this.events.post(62);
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
        return this.blockingRival != null ? this.blockingRival.getPosition() : Integer.MIN_VALUE;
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

    private int boostAmount;
    private int holdLimit;
    private final void setStage(int newStage) {
        EventQueue events = this.events;
        switch (newStage) {
            case 1:
                this.lapCount2 = 1;
                events.push(64);
                this.boostAmount = 6553600;
                break;
            case 2:
                this.penaltyTimer = 2000;
                break;
            case 3:
                events.push(64);
                this.lapCount2++;
                break;
            case 4:
                this.penaltyTimer = 2000;
                break;
            case 5:
                events.push(64);
                this.lapCount2++;
                this.bumpFlag = false;
                break;
            case 6:
                this.penaltyTimer = 2000;
                break;
            case 7:
            {
                events.push(64);
                this.lapCount2++;
                this.bumpFlag = false;
                Vehicle player = this.playerCar;
                int pos = player.getTrackOffset();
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
                events.push(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 10:
                this.penaltyTimer = 2000;
                break;
            case 11:
                events.push(64);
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
                events.push(64);
                ++this.lapCount2;
                this.lapProgress = 786432;
                break;
            case 14:
            {
                this.penaltyTimer = 2000;
                Vehicle player = this.playerCar;
                int pos = player.getTrackOffset();
                this.currentTarget = this.spawnFlankingPair(player.getPath().wrapPos(pos + 1245184));
                break;
            }
            case 15:
                events.push(64);
                ++this.lapCount2;
                break;
            case 16:
                this.penaltyTimer = 4000;
                break;
            case 17:
                events.push(64);
                ++this.lapCount2;
                this.penaltyTimer = 5000;
                break;
            case 18:
                this.penaltyTimer = 2000;
                break;
            case 19:
                events.push(64);
                ++this.lapCount2;
                this.penaltyTimer = 5000;
                break;
            case 20:
                this.penaltyTimer = 2000;
                break;
            case 21:
            {
                events.push(64);
                ++this.lapCount2;
                Vehicle player = this.playerCar;
                int pos = player.getTrackOffset();
                SplinePath path;
                int offset = (path = player.getPath()).wrapPos(pos + 1245184);
                this.placeObject(offset, 23, false);
                this.laneCount2 = path.wrapPos(offset + 655360);
                break;
            }
            case 22:
                this.penaltyTimer = 2000;
                break;
            case 23:
                events.push(64);
                break;
            case 24:
            {
                events.push(64);
                this.lapCount2 = 1;
                this.penaltyTimer = 5000;
                this.boostAmount = 0;
                Vehicle player = this.playerCar;
                int pos = player.getTrackOffset();
                this.carState = this.spawnRacer(player.getPath().wrapPos(pos + 2621440));
                this.blockingRival = null;
                break;
            }
            case 25:
                this.penaltyTimer = 2000;
                break;
            case 26:
                events.push(64);
                ++this.lapCount2;
                break;
            case 27:
                this.penaltyTimer = 2000;
                break;
            case 28:
                events.push(64);
                ++this.lapCount2;
                break;
            case 29:
                this.penaltyTimer = 2000;
                break;
            case 30:
                events.push(64);
                ++this.lapCount2;
                break;
            case 31:
                this.penaltyTimer = 2000;
                break;
            case 32:
                events.push(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 33:
                this.penaltyTimer = 2000;
                this.blockingRival = null;
                break;
            case 34:
                events.push(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 35:
                this.penaltyTimer = 2000;
                this.blockingRival = null;
                break;
            case 36:
                events.push(64);
                ++this.lapCount2;
                this.bumpFlag = false;
                break;
            case 37:
                this.penaltyTimer = 2000;
                break;
            case 38:
                events.push(64);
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
        if (this.canvas.isKeyHeld(5))
            return false;
        if (this.canvas.isKeyHeld(4))
            return true;
        if (this.getSpeedTier() != -1)
            return true;
        return false;
    }

    private byte getSpeedTier() {
        int mode = this.mode;
        int lane = this.playerCar.getLaneIndex();
        byte carIndex = this.canvas.currentCar();
        boolean carReady = this.canvas.isCarUnlocked(carIndex);
        int result = -1;
        if (carReady && (this.distanceTravelled > -6553600 || mode == 7) || !carReady && this.distanceTravelled < 6553600)
            switch (mode) {
                case 0:
                case 1:
                case 2:
                    if (!Settings.skipUnlock)
                        return (byte) (lane == 0 ? 3 : lane == 1 ? 2 : lane == 2 ? 1 : -1);
                    break;
                case 3:
                    if (this.goalsReached[this.goalsReached.length - 1])
                        return (byte) 3;
                    break;
                case 4:
                {
                    int offset = this.totalPositiveOffsets();
                    int[] thresholds = this.canvas.getLevelThresholds(this.canvas.currentCar());
                    result = offset >= thresholds[2] >> 16 ? 3 :
                            offset >= thresholds[1] >> 16 ? 2 :
                                    offset >= thresholds[0] >> 16 ? 1 : -1;
                    break;
                }
                case 5:
                case 6:
                {
                    int time = this.getProgress() / 1000 * 1000;
                    int[] thresholds = this.canvas.getLevelThresholds(this.canvas.currentCar());
                    result = time <= (thresholds[2] >> 16) * 1000 ? 3 :
                            time <= (thresholds[1] >> 16) * 1000 ? 2 :
                                    time <= (thresholds[0] >> 16) * 1000 ? 1 : -1;
                    break;
                }
                case 7:
                {
                    int[] thresholds = this.canvas.getLevelThresholds(this.canvas.currentCar());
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
                if (player.getSegment() == 0)
                    progress = player.getBackOffset();
                else if (player.isBlockedAhead())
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
            if ((car = cars[i]).isVisible() && car.isActive())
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
                                if ((speed = lead.getSpeed()) > 0) {
                                    int scale = 65536 +
                                            FixedMath.multiply(
                                                    FixedMath.multiply(speed, 2184),
                                                    327680);
                                    int gap;
                                    if ((gap = 4587520 - scene.backgroundColor) > 0)
                                        scale = FixedMath.multiply(65536 - FixedMath.multiply(gap, 655), scale);
                                    GameCanvas.scaleNodes(65536, scale, nodes);
                                } else {
                                    GameCanvas.scaleNodes(65536, 65536, nodes);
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
                                GameCanvas.setRenderingStates(state, nodes);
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
        if (this.mode != 8 && !this.canvas.isCarAvailable(this.mode) && !this.enabled) {
            this.enabled = true;
            this.events.push(64);
        }
    }
}
