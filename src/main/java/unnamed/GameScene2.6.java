package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene2 extends BaseScene {
    private void updatePlayerCar(int elapsed) {
        int leanStep = elapsed << 6;
        Vehicle v = this.playerCar;
        this.cameraYaw = MathUtil.normalizeAngle(MathUtil.atan2Fixed(v.getDx(), v.getDy()));

        int dLane = this.sizeB - this.lateralOffset;
        int maxStep;
        if (this.lateralOffset != 0) {
            maxStep = 80;
        } else {
            maxStep = 200;
        }
        if (dLane < 0) maxStep = -maxStep;
        int step = MathUtil.mulFixed(maxStep, elapsed << 16);
        if ((maxStep > 0 && step > dLane) || (maxStep < 0 && step < dLane)) step = dLane;
        this.lateralOffset += step;
        int yaw = this.lateralOffset + v.getLaneOffset();
        this.cameraAngle = MathUtil.normalizeAngle(this.cameraYaw + yaw);

        Node[] vn = v.getNodes();

        identityTransform.setIdentity();
        GameCanvas.setOrientationFixed(vn[1], MathUtil.sinFixed(this.cameraAngle), 0, 65536);

        this.angularVelocity += MathUtil.mulFixed(elapsed, v.getSteer()) << 9;
        int wobble = this.angularVelocity;
        int bob = MathUtil.mulFixed(MathUtil.mulFixed(MathUtil.cosFixed(wobble), MathUtil.cosFixed(wobble * 3)), MathUtil.cosFixed(wobble / 5)) >> 8;
        if (v.hasFlag(2048)) {
            bob = MathUtil.mulFixed(bob, 131072);
        } else {
            bob = MathUtil.mulFixed(bob, 65536 - this.playerCar.getTraction());
        }
        GameCanvas.setTranslationFixed(vn[0], v.getOffsetX(), 0, v.getOffsetZ());
        GameCanvas.postTranslateFixed(identityTransform, 0, v.getBobHeight() + bob, 0);
        GameCanvas.postRotateFixed(identityTransform, MathUtil.sinFixed(v.getTilt()), 65536, 0, 0);
        if (!v.isAirborne()) {
            int bank = v.getRollBase() + v.getRollOffset();
            GameCanvas.postRotateFixed(identityTransform, MathUtil.sinFixed(bank), 0, 0, 65536);
            ((Group) vn[4]).setTransform(identityTransform);
        }
        int targetLean = this.blendTime;
        int maxLean = this.playerCar.getGear() == 0 ? 1966080 : 983040;
        int lean;
        if (this.isButtonHeld(1)) {
            lean = targetLean + MathUtil.mulFixed(6553600, leanStep);
            if (lean > maxLean) lean = maxLean;
        } else if (this.isButtonHeld(2)) {
            lean = targetLean - MathUtil.mulFixed(6553600, leanStep);
            if (lean < -maxLean) lean = -maxLean;
        } else if (targetLean > 0) {
            lean = targetLean - MathUtil.mulFixed(6553600, leanStep);
            if (lean < 0) lean = 0;
        } else {
            lean = targetLean + MathUtil.mulFixed(6553600, leanStep);
            if (lean > 0) lean = 0;
        }
        GameCanvas.scaleHeadlights(lean, vn);
        this.blendTime = lean;

        int camTilt = -MathUtil.mulFixed(0, Math.min(MathUtil.divFixed(v.getTraction(), 13107), 65536));
        int camPitch = -MathUtil.sinFixed(yaw);
        Transform tr = identityTransform;
        tr.setIdentity();
        GameCanvas.postRotateFixed(tr, camPitch, 0, 65536, 0);
        GameCanvas.postRotateFixed(tr, camTilt, 65536, 0, 0);
        ((Transformable) this.carGroups[0]).setTransform(tr);
        ((Transformable) this.carGroups[1]).setTransform(tr);
    }

    public final void clearDirty() {
        this.crashed = false;
    }

    private Vehicle acquireCarModel(int targetMode, int slot, int timingStart, int timingEnd) {
        Vehicle car = null;
        int carIndex = -1;

        for (int i = 0; i < this.cars.length; i++) {
            if (!this.cars[i].isFree()) {
                carIndex = i;
                break;
            }
        }

        if (carIndex != -1 && this.cars[carIndex].accepts(targetMode)) {
            car = this.cars[carIndex];
            if (slot != -1) {
                car.setSlot(slot);
            }

            if (car.isPlayer()) {
                car.setBodyId(this.canvas.getBodyId());
                car.setWheelId(this.canvas.getWheelId());
                car.setSpoilerId(this.canvas.getSpoilerId());
                car.setExhaustId(this.canvas.getExhaustId());
                AnimFactory factory = this.canvas.getScene();
                car.setPrimaryPart(this.canvas.getPrimaryPart());
                car.setSecondaryPart(this.canvas.getSecondaryPart());
                car.setTertiaryPart(this.canvas.getTertiaryPart());
                Node[] nodes;
                if (this.billboardNodes != null) {
                    nodes = this.billboardNodes;
                    GameCanvas.setRenderingStates(0, nodes);
                } else {
                    int carSlot = car.getSlot();
                    Node laneNode0 = this.laneNodes[carSlot][0];
                    Node laneNode1 = this.laneNodes[carSlot][1];
                    short meshId = this.canvas.getLaneMesh(carSlot);
                    Node mesh;
                    GameCanvas.setTexture(mesh = this.canvas.getAssetLoader().getNode(meshId), this.carTexture);
                    nodes = this.canvas.buildCarNodes(carSlot, laneNode0, laneNode1, mesh, null, this.backNode, null, this.headlightNode, this.barrelNode,
                            this.canvas.hasBumper() ? this.bottomNode : null,
                            this.canvas.hasBumper() ? this.barNode : null, true);
                    this.billboardNodes = nodes;
                }

                if (this.canvas.hasBumper()) {
                    short textureId = this.canvas.getSegmentValue(car.getSlot(), this.canvas.hasBumper());
                    Image2D texture = this.canvas.getAssetLoader().getTexture(textureId);
                    GameCanvas.setTexture(nodes[5], texture);
                }

                if (nodes[25] != null) {
                    Animator animator;
                    if ((animator = car.getAnimator()) == null) {
                        animator = factory.createAnimator();
                        car.setAnimator(animator);
                    }

                    animator.target = nodes[25];
                    nodes[25].setRenderingEnable(false);
                    animator.start();
                    animator.reset();
                }

                this.activeNode = nodes[16];
                this.shadowNode = nodes[17];
                Group group = null;
                if (nodes[13] != null) {
                    (group = (Group) nodes[13]).setRenderingEnable(false);
                }
                this.carGroup = group;

                this.effectOverlay = factory.createAnimator();
                this.effectOverlay.configure(8, true, true);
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
                car.setBodyId(this.canvas.getBodyIdFor(carSlot));
                car.setWheelId(this.canvas.getWheelIdFor(carSlot));
                car.setSpoilerId(this.canvas.getSpoilerIdFor(carSlot));
                car.setExhaustId(this.canvas.getExhaustIdFor(carSlot));
                AnimFactory factory = this.canvas.getScene();
                car.setPrimaryPart(this.canvas.getPrimaryPartFor(carSlot));
                car.setSecondaryPart(this.canvas.getSecondaryPartFor(carSlot));
                car.setTertiaryPart(this.canvas.getTertiaryPartFor(carSlot));
                int modelSlot = car.getSlot();
                Node[] nodes;
                if (!car.isPooled()) {
                    if (car.hasFlag(4)) {
                        nodes = null;
                        for (int i = 0; i < this.overlayNodes.length; i++) {
                            if (!this.rightRowFree[i]) {
                                this.rightRowFree[i] = true;
                                GameCanvas.setRenderingStates(0, this.overlayNodes[i]);
                                nodes = this.overlayNodes[i];
                                break;
                            }
                        }
                    } else {
                        nodes = null;
                        for (int i = 0; i < this.carNodes2.length; i++) {
                            if (!this.idlePoolUsed[i]) {
                                this.idlePoolUsed[i] = true;
                                GameCanvas.setRenderingStates(0, this.carNodes2[i]);
                                nodes = this.carNodes2[i];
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
                    if (this.mode != 8) {
                        int[] settings = this.canvas.getCarSettings();
                        nodes = null;
                        for (int i = 0; i < this.activeNodeSets.length; i++) {
                            if (settings[i] == modelSlot && !this.activeNodeUsed[i]) {
                                this.activeNodeUsed[i] = true;
                                GameCanvas.setRenderingStates(0, this.activeNodeSets[i]);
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
                    Animator animator;
                    if ((animator = car.getAnimator()) == null) {
                        animator = factory.createAnimator();
                        car.setAnimator(animator);
                    }

                    animator.target = nodes[25];
                    nodes[25].setRenderingEnable(false);
                    animator.start();
                    animator.reset();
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
                this.overlayImage = this.canvas.getAssetLoader().getTexture(this.canvas.getTextureIndex(car.getKind()));
                Image2D texture = this.overlayImage;
                Node[] nodes = new Node[2];
                int geometryId = this.canvas.getCarGeometryId(car.getKind());
                Node mesh = this.canvas.getAssetLoader().getNode(geometryId);
                Group outer = new Group();
                Group inner = new Group();
                inner.addChild(mesh);
                outer.addChild(inner);
                GameCanvas.setTexture(mesh, texture);
                nodes[0] = outer;
                nodes[1] = inner;
                ((Transformable) mesh).setScale(0.1F, 0.1F, 0.1F);
                car.setNodes(nodes);
            }

            Node[] nodes;
            if ((nodes = car.getNodes()) != null && nodes[0] != null) {
                GameCanvas.setAppearanceFlags(nodes[0], 8);
                ((Group) this.world).addChild(nodes[0]);
            }

            car.setTiming(timingStart, timingEnd);
            switch (targetMode) {
                case 5:
                    car.setMode((short) 1);
                    break;
                default:
                    break;
            }

            if (car.isPooled() && timingStart >= 0) {
                car.refresh();
            }
        }

        return car;
    }

    public final void releaseCarModel(Vehicle car) {
        Node[] nodes;
        if ((nodes = car.getNodes()) != null && nodes[0] != null) {
            ((Group) this.world).removeChild(nodes[0]);
            if (car.hasFlag(1) && car != this.playerCar) {
                int index = -1;

                int i;
                for (i = 0; i < this.carNodes2.length; i++) {
                    if (nodes == this.carNodes2[i]) {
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

    private void createModelPools() {
        int[] settings = this.canvas.getCarSettings();
        if (this.mode == 8) {
            int pickedIndex = this.canvas.pickCarIndex();
            short variant = this.canvas.pickCarVariant(pickedIndex);
            int pickedSlot = this.canvas.selectCarSlot(variant, this.canvas.randomRange(0, this.canvas.getVariantCount(variant) - 2), pickedIndex);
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
            short meshId = this.canvas.getLaneMesh(slot);
            Node mesh;
            GameCanvas.setTexture(mesh = this.canvas.getAssetLoader().getNode(meshId), this.carTexture);
            activeSets[i] = this.canvas.buildCarNodes(slot, laneNode0, laneNode1, mesh, laneNode2, back, null, this.headlightNode, this.barrelNode, null, null, true);
            this.activeNodeUsed[i] = false;
        }

        int spareCount;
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
            overlaySets[i] = this.canvas.buildCarNodes(8, laneNode0, laneNode1, null, laneNode2, this.backNode, null, this.headlightNode, this.barrelNode, this.bottomNode, this.barNode, true);
            this.rightRowFree[i] = false;
        }

        Node[][] idleSets = new Node[this.canvas.getSlotCount() + GameCanvas.countByte(8, this.edgeTypes) + GameCanvas.countByte(9, this.edgeTypes)][];
        this.carNodes2 = idleSets;
        this.idlePoolUsed = new boolean[idleSets.length];

        for (int i = 0; i < idleSets.length; i++) {
            int slot = Vehicle.pickSlot();
            Node slotNode0 = this.laneNodes[slot][0];
            Node slotNode1 = this.laneNodes[slot][1];
            Node slotNode2 = this.laneNodes[slot][2];
            Node bumper = this.bumperNode;
            idleSets[i] = this.canvas.buildCarNodes(slot, slotNode0, slotNode1, null, slotNode2, this.backNode, bumper, this.headlightNode, this.barrelNode, null, null, false);
            this.idlePoolUsed[i] = false;
        }
    }

    private final int scaledRandom(int min, int max) {
        return MathUtil.mulFixed(this.canvas.randomRange(min, max), this.scaleFactor);
    }

    private final int scaledRandomRange(int min, int max) {
        return MathUtil.mulFixed(this.canvas.randomRange(min, max), this.scaleFactor);
    }

    private int randomRange(int min, int max) {
        return this.canvas.randomRange(min, max);
    }

    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];

    public static final Transform identityTransform = new Transform();
    private static int boardWidth;

    private Vehicle carState;
    private int lapCount2;
    private World world;
    private Group rootGroup;
    private Transform cameraTransform2;
    private Node trackNode;
    private Image2D carTexture;
    private Image2D overlayImage;
    private int phase;
    private byte lastGear;
    private int activeTrack;
    private int mode;
    private byte flags;
    private int altLane;

    private int[] blockerDelays;
    private int[] blockerHistory;
    private int cameraZ = 0;
    private int blendTime;
    private int cameraYaw;
    private int cameraAngle;

    private Node activeNode;
    private Node shadowNode;
    private Group carGroup;
    private Animator effectOverlay;
    private Group[] carGroups = new Group[2];

    private Node carNode;
    private Node frontRightWheel;
    private Node activeNode2;
    private Node carNode2;

    private Animator ghostAnim;

    private Node[] cloneNodes;
    private Animator[] cloneAnims;
    private int activeSlot;
    private Vehicle playerCar;

    private Vehicle[] cars;
    private Vehicle[] carsByDistance;
    private Vehicle hoveredUnit;

    private int boostAmount;

    private boolean boosting;
    private int airTime;
    private byte difficulty;
    private Vehicle leadCar;
    private byte[] edgeTypes;
    private int sizeB;
    private int lateralOffset;
    private int angularVelocity;
    private int pathStep;
    private int brakeLevel;
    private short hitCount;

    private Vehicle[] activeObjects = new Vehicle[4];

    private Node[][] laneNodes;

    private Node barNode;
    private Node bodyNode;
    private Node bottomNode;
    private Node backNode;
    private Node bumperNode;
    private Node barrelNode;
    private Node headlightNode;

    private Node backgroundNode;
    private Node[] detailNodes;
    private static final int[] fixedPointSteps = {
        -29491, -22937, 29491, 42598,
    };
    private static final int[] angleOffsets = {
        -22937, -16384, 22937, 16384,
    };
    private boolean crashed;
    private Node[] billboardNodes;
    /** Prebuilt car node sets; each flag array beside its pool marks the sets in use. */
    private Node[][] activeNodeSets;
    private boolean[] activeNodeUsed;
    private Node[][] carNodes2;
    private boolean[] idlePoolUsed;
    private Node[][] overlayNodes;
    private boolean[] rightRowFree;
    private int scaleFactor;
    private int maxSpare;
}
