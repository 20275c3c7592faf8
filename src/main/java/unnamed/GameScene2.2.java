package unnamed;
import java.io.IOException;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene2 extends BaseScreen {

    private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] scratchC = new int[4];
	private static final int[] scratchD = new int[4];

	public static final Transform identityTransform = new Transform();

    private static int baseValue = 92;

	private int lastPhase;
	private int animTime;

    private static int screenHeight2;
	private static int viewWidth;
	private static int cameraDistance;

	private int tutorialStep;
    private boolean hasSavedMode;
	private Vehicle frontCar;
	private Vehicle carState;
	private int targetOffset;
    private int countdown2;
	private int laneCount2;

	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform aimTransform;
	private Transform cameraTransform2;

	private Node trackNode;
	private Image2D carTexture;
	private Image2D[] frameImages;
    private int[] checkpointTimes;

	private int phase;
	private byte difficulty;
	private int activeTrack;
	private int stage;
	private int lastGear;
	private int lapProgress;
	private int[] blockerIndices;
	private int[] blockerDelays;
	private int cameraZ = 0;
	private int pathStep;
	private int altLane;

	private Group[] carGroups = new Group[2];
	private Node[] lanePosNodes = new Node[2];
	private Node[] carNodes = new Node[2];
	private Animation[] laneLeftBodies = new Animation[2];
	private Animation[] laneRightBodies = new Animation[2];
	private Node carNode;
	private Node frontRightWheel;
	private Animation animator;
	private Node activeNode2;
	private Node carNode2;
	private Animation effectState;
	private Animation ghostAnim;
	private Node[] cloneNodes;
	private Animation[] cloneAnims;
	private int[] lapTimes = new int[]{0, 0, 0};

	private Vehicle playerCar;
	private Vehicle currentTarget;
	private Vehicle frontSensor;
	private Vehicle hoveredUnit;

	private int boostAmount;
	private int airTime;
	private boolean boostEnabled;
	private byte stateFlag;
    private int cooldown;
	private boolean bumpFlag;
	private int brakeLevel;
	private byte[] edgeTypes;
	private int mode;
	private int blendTime;
	private int boostTime;
	private int remaining;
    private short hitCount;
    private int distanceTravelled = 0;
	private int gaugeFlash = 0;
	private int alarmTime = 0;

	private TextBuffer cubeState;

    private int pendingAction = -1;

	private long timeStamp;

	private int countA;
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

	private ScrollCursor bannerA;
	private ScrollCursor bannerB;
	private ScrollCursor bannerC;

	private Node backgroundNode;
	private Node backNode2;
	private Node[] detailNodes;

	private static final int[] scaleSteps = new int[]{-29491, -22937, 29491, 42598};

	private boolean isCommandActive;
	private boolean brake;

	private Node frameNode;
	private Node leftWheel;
	private Node forwardAxis;
	private Animation steerAnim;

	private static final int[] steerCurveC = new int[]{0, -16357, -32820, -65640};

    private int countdown;
	private boolean resetPending;
	private boolean hasStarted = false;
    private int bonusTicks;
    private int secondaryDelay;
    private boolean active;
	private int stepTimer;
	private int recoverTimer;
    private int flashTimer;
	private boolean finished;

	private final void initScene(){
		GameCanvas canvas = this.canvas;
		AssetLoader sockets = canvas.getAssetLoader();

		int[] ids = new int[4];
		this.checkpointTimes = ids;
		Image2D[] images = new Image2D[4];
		this.frameImages = images;

		int swapRequired = canvas.randomIndex();
		short defFileId = canvas.getSegmentValue(swapRequired, canvas.isPlayerCar());
		Image2D defaultImage = sockets.createImage(defFileId);
		Image2D carImage = sockets.createImage(100);
		
		ids[0] = defFileId;
		images[0] = defaultImage;
        this.carTexture = carImage;

		// slot 0 holds the default image; the remaining slots are filled with distinct car images
		int[] carSettings = canvas.getCarSettings();
		for(int n = 0; n < carSettings.length; n++) {
            short carId = canvas.getCarValue(carSettings[n]);
			int idx;
			for(idx = 0; idx < this.checkpointTimes.length && checkpointTimes[idx] != carId; ++idx) {}

            if (idx == this.frameImages.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < this.frameImages.length && this.frameImages[slot] != null);
                if(slot < this.frameImages.length && this.frameImages[slot] == null) {
                    this.frameImages[slot] = sockets.createImage(carId);
                    checkpointTimes[slot] = carId;
                }
            }
        }

		this.barrelNode = sockets.createNode(1037);
		GameCanvas.setTexture(this.barrelNode, carImage);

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
			int segmentCount = canvas.getSegmentCount();
			this.laneNodes = new Node[segmentCount][3];

			for(int index = 0; index < segmentCount; index++){

				short carFileId = canvas.getSegmentValue(index, canvas.isPlayerCar() && index == swapRequired);
				Image2D carImg = null;
				if(carFileId != 100){
					for(int idx = 0; idx < this.checkpointTimes.length; ++idx) {
						if(this.checkpointTimes[idx] == carFileId) {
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

				Node subNodeA = sockets.createNode(this.canvas.getCarNodeId(index));
				GameCanvas.setTexture(subNodeA, texture);

				Node subNodeB = sockets.createNode(this.canvas.getCarBodyId(index));
				GameCanvas.setTexture(subNodeB, texture);

				Node subNodeC = sockets.createNode(this.canvas.getCarWheelId(index));
				GameCanvas.setTexture(subNodeC, texture);

				Node[] parts = this.laneNodes[index];
				parts[0] = subNodeA;
				parts[1] = subNodeB;
				parts[2] = subNodeC;
			}
		}
	}

	public final void onSelect() {
		if (finishing) {
			return;
		}
		canvas.stopCurrentMusic(true);

        switch (eventQueue.currentState()) {
			case 54:
			case 55:
			case 57:
			case 58:
			case 59:
			case 60:
			case 65:
				finishing = true;
				eventQueue.pushState(68);
				break;
			default:
				break;
		}
	}

	public final void onCancel() {
		switch (eventQueue.currentState()) {
			case 64:
				canvas.setCurrentMusic(pendingAction);
				break;
			default:
				break;
		}
	}

	public final void resetScene() {

        GameCanvas canvas = this.canvas;

        canvas.getSoundPlayer().reset();
        canvas.getAssetLoader().selectSlot(5);
        GameCanvas.releaseAssets(-4L, 0);
		this.canvas.stopSample(this.getPlatformType());
		this.canvas.stopSample(7);
		this.canvas.stopSample(8);
		this.canvas.stopSample(9);
		this.canvas.stopSample(10);
		this.canvas.stopSample(11);
		canvas.setUpdatePending(false);
	}

	public final void update(int delta){

		GameCanvas canvas = this.canvas;

		this.eventQueue.tick(delta);

        if (flashTimer > 0) {
			flashTimer -= delta;
			if (flashTimer <= 0 && finished) {
                eventQueue.clear();
				finished = false;
			}
		}

        if (eventQueue.currentState() == 57 || eventQueue.currentState() == 65) {
            if (canvas.isKeyHeld(4)) {
                eventQueue.setState(58);
            } else if (canvas.isKeyHeld(5)) {
                eventQueue.setState(stage == 5 ? 60 : 59);
            }
		}

        if (resetPending) {
            switch (this.eventQueue.currentState()) {
                case 54:
                case 57:
                case 58:
                case 59:
                case 60:
                case 65:
                    this.canvas.setCurrentMusic(getPlatformType());
                    this.resetPending = false;
                    this.finishing = false;
                    break;
                default:
                    break;
            }
		}

        switch (eventQueue.currentState()) {
            case 52:
                if (this.state < 100) {
                    if (!this.eventQueue.isBusy()) {
                        AssetLoader sockets = canvas.getAssetLoader();
                        AnimFactory scene = canvas.getScene();

                        pauseBriefly();
                        switch(lastMove){
                            case 0:
                                this.cubeState = glyphTable.createText();
                                this.state = 3;
                                lastMove++;
                                break;
                            case 1: {
                                this.camera = new Camera();

                                Camera c = this.camera;
                                GameCanvas.setPerspectiveFixed(c, 70 * 0x10000, cameraDistance, 6553, 4915200);

                                this.cameraTransform = new Transform();
                                this.aimTransform = new Transform();

                                this.world = new World();
                                this.world.addChild(this.camera);
                                this.world.setActiveCamera(this.camera);

                                Background background;
                                (background = new Background()).setColor(this.phase);
                                background.setColorClearEnable(true);
                                background.setDepthClearEnable(true);
                                this.world.setBackground(background);

                                Node groupNode = sockets.createGroupNode(2);

                                this.frameNode = new World();
                                ((World) this.frameNode).addChild(groupNode);

                                this.steerAnim = scene.createAnimation();
                                this.steerAnim.target = this.frameNode;
                                this.leftWheel = (Node)this.frameNode.find(10);
                                this.forwardAxis = (Node)this.frameNode.find(11);

                                this.state = 10;

                                lastMove++;
                                break;
                            }
                            case 2:

                                try {

                                    loadModel(canvas.getModelId());
                                }catch(IOException e){}

                                timeStamp = 4L;
                                this.canvas.pauseAssets();
                                this.state = 35;
                                lastMove++;
                                break;
                            case 3:
                                sockets.selectSlot(4);
                                sockets.selectSlot(3);
                                pauseBriefly();
                                this.state = 40;
                                lastMove++;
                                break;
                            case 4:
                                if(updateLoadProgress(delta) == false)
                                    break;
                                countA = Integer.MAX_VALUE;
                                lastMove++;
                                break;
                            case 5:
                                this.canvas.loadSounds(4);
                                this.state = 60;
                                lastMove++;
                            case 6:
                                carType = 1;
                                initScene();
                                this.state = 75;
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

                                Object3D cloneSource = sockets.createNode(1030);
                                this.cloneNodes = new Node[5];
                                this.cloneAnims = new Animation[5];
                                for(int k = 0; k < 5; k++){
                                    Node clone = (Node)cloneSource.duplicate();
                                    GameCanvas.setTexture(clone, this.carTexture);
                                    Animation tmp2 = scene.createAnimation();
                                    tmp2.target = clone;
                                    this.cloneAnims[k] = tmp2;
                                    this.cloneNodes[k] = clone;
                                }

                                this.carNode.setScale(0.1F, 0.1F, 0.1F);
                                this.frontRightWheel.setScale(0.1F, 0.1F, 0.1F);
                                for(int k = 0; k < this.cloneNodes.length; k++){
                                    this.cloneNodes[k].setScale(0.01F, 0.01F, 0.01F);
                                }

                                this.state = 80;
                                lastMove++;
                                break;
                            }
                            case 8: {
                                int carCount = canvas.randomIndex();
                                int offsetX = canvas.getOffsetX(carCount);
                                int offsetXNeg = -canvas.getOffsetX(carCount);
                                int offsetZ = canvas.getOffsetZ(carCount);

                                for(int index = 0; index < 2; index++){
                                    int x = index == 0 ? offsetX : offsetXNeg;

                                    Node e = sockets.createNode(1040);
                                    GameCanvas.setTexture(e, this.carTexture);
                                    Node e2 = sockets.createNode(1041);
                                    GameCanvas.setTexture(e2, this.carTexture);

                                    this.lanePosNodes[index] = e;
                                    e.setRenderingEnable(false);
                                    this.carNodes[index] = e2;
                                    e2.setRenderingEnable(false);

                                    this.laneLeftBodies[index] = scene.createAnimation();
                                    this.laneLeftBodies[index].target = e;
                                    this.laneRightBodies[index] = scene.createAnimation();
                                    this.laneRightBodies[index].target = e2;

                                    GameCanvas.setAppearanceFlags(e, 8);
                                    GameCanvas.setAppearanceFlags(e2, 8);

                                    e.setScale(0.1F, 0.1F, 0.1F);
                                    e2.setScale(0.1F, 0.1F, 0.1F);

                                    int offsetY = -canvas.getOffsetY(carCount);

                                    Group g = new Group();
                                    g.addChild(e);
                                    g.addChild(e2);

                                    GameCanvas.setTranslationFixed(g, x, offsetY, offsetZ);
                                    this.carGroups[index] = g;
                                }
                                this.state = 85;
                                lastMove++;
                                break;
                            }
                            case 9: {
                                Node testCubes1 = sockets.createNode(canvas.getModelNodeId());
                                GameCanvas.setTexture(testCubes1, sockets.createImage(canvas.getModelTextureId()));

                                GameCanvas.setUniformScale((Transformable)testCubes1, 45875);
                                testCubes1.setScale(0.2F, 0.2F, 0.2F);
                                GameCanvas.setAppearanceFlags(testCubes1, 1);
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

                                pivotNode.setRenderingEnable(false);
                                this.backgroundNode = pivotNode;

                                pivotNode.setScale(0.0035F, 0.0035F, 0.0035F);
                                pivotNode.setTransform(this.cameraTransform2);
                                this.world.addChild(pivotNode);
                                GameCanvas.setAppearanceFlags(pivotNode, 8);
                                this.state = 88;
                                lastMove++;
                                break;
                            }
                            case 10:
                                createModelPools();
                                this.bannerA = new ScrollCursor();
                                this.bannerB = new ScrollCursor();
                                this.bannerC = new ScrollCursor();
                                buildMeshes();
                                this.state = 90;
                                lastMove++;
                                break;
                            case 11:
                                this.canvas.startSample(getPlatformType());
                                this.canvas.startSample(7);
                                this.canvas.startSample(8);
                                this.canvas.startSample(9);
                                this.canvas.startSample(10);
                                this.canvas.startSample(11);
                                this.state = 93;
                                lastMove++;
                                break;
                            case 12:
                                this.state = 99;
                                lastMove++;
                                break;
                            case 13:
                                this.state = 100;
                                handleInput();
                                break;
                            default:
                                lastMove = 0;
                                this.state = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(lastMove).append(")");
                    }
                }
                progressView.update(delta);
                break;
            case 53:
                this.eventQueue.setState(54);
                break;
			case 54:
				updateUnits(delta);
				if (isCommandActive) {
					updateActionSequence(delta);
				}
				 if(this.brake)
				 	 updateVehicle(delta, false);
                updateCamera(delta);
                updateBlend();
				 break;
			case 55:
				updateFrame(delta);
				break;
            case 57:
            case 65:
                if (this.stage != 8) {
                    updateFrame(delta);
                    break;
                }

                if (tutorialStep != 0) {
					updateFrame(delta);
				}

                Vehicle player = this.playerCar;
                if (stepTimer >= 0) {
                    stepTimer -= delta;
                }
                if (this.stage == 8 && tutorialStep == 0) {
                    setTutorialStep(this.canvas.isPlayerCar() ? 24 : 1);
                }
                switch (tutorialStep) {
                    case 1:
                        if (player.getTravelled() >= 409600) {
                            setTutorialStep(3);
                        }
                        break;
                    case 2:
                        if (stepTimer <= 0) {
                            setTutorialStep(3);
                        }
                        break;
                    case 3:
                        if (player.isReady()) {
                            setTutorialStep(4);
                        }
                        break;
                    case 4:
                        if (stepTimer <= 0) {
                            setTutorialStep(5);
                        }
                        break;
                    case 5:
                        if (active && stepTimer < 0) {
                            setTutorialStep(6);
                        }
                        break;
                    case 6:
                        if (stepTimer <= 0) {
                            setTutorialStep(7);
                        }
                        break;
                    case 7:
                        if (countdown == 0) {
                            setTutorialStep(8);
                        }
                        break;
                    case 8:
                        if (stepTimer <= 0) {
                            setTutorialStep(9);
                        }
                        break;
                    case 9:
                        if (active && stepTimer < 0) {
                            setTutorialStep(10);
                        }
                        break;
                    case 10:
                        if (stepTimer <= 0) {
                            setTutorialStep(11);
                        }
                        break;
                    case 11:
                        if (active && stepTimer < 0) {
                            setTutorialStep(12);
                        }
                        break;
                    case 12:
                        if (stepTimer <= 0) {
                            setTutorialStep(14);
                        }
                        break;
                    case 13:
                        if (countdown2 > 0 && boostAmount != 6553600) {
                            break;
                        }
                        setTutorialStep(14);
                        break;
                    case 14:
                        if (frontCar.getSpeed() < 589824) {
                            setTutorialStep(15);
                        }
                        break;
                    case 15:
                        if (remaining > 0) {
                            setTutorialStep(16);
                        }
                        break;
                    case 16:
                        if (stepTimer <= 0) {
                            setTutorialStep(17);
                        }
                        break;
                    case 17:
                        if (stepTimer < 0) {
                            setTutorialStep(18);
                        }
                        break;
                    case 18:
                        if (stepTimer <= 0) {
                            setTutorialStep(19);
                        }
                        break;
                    case 19:
                        if (stepTimer < 0) {
                            setTutorialStep(20);
                        }
                        break;
                    case 20:
                        if (stepTimer <= 0) {
                            setTutorialStep(21);
                        }
                        break;
                    case 21:
                        if (Math.abs(targetOffset - this.playerCar.getLateralPosition()) <= 327680) {
                            setTutorialStep(22);
                        }
                        break;
                    case 22:
                        if (stepTimer <= 0) {
                            setTutorialStep(23);
                        }
                        break;
                    case 23:
                        if (eventQueue.currentState() != 57 && eventQueue.currentState() != 65) {
                            break;
                        }
                        endTutorial();
                        break;
                    case 24:
                        if (stepTimer < 0) {
                            setTutorialStep(25);
                        }
                        break;
                    case 25:
                        if (stepTimer <= 0) {
                            setTutorialStep(26);
                        }
                        break;
                    case 26:
                        if (Math.abs(carState.getSpeed()) < 524288) {
                            setTutorialStep(28);
                        }
                        break;
                    case 28:
                        if (Math.abs(carState.getSpeed()) < 87381) {
                            setTutorialStep(30);
                        }
                        break;
                    case 30:
                        if (distanceTravelled > 1310720) {
                            setTutorialStep(31);
                        }
                        break;
                    case 31:
                        if (carState.getSpeed() >= 131072) {
                            setTutorialStep(32);
                        }
                        break;
                    case 32:
                        if (active && stepTimer < 0) {
                            setTutorialStep(33);
                        }
                        break;
                    case 33:
                        if (stepTimer <= 0) {
                            setTutorialStep(34);
                        }
                        break;
                    case 34:
                        if (active && stepTimer < 0) {
                            setTutorialStep(35);
                        }
                        break;
                    case 35:
                        if (stepTimer <= 0) {
                            setTutorialStep(36);
                        }
                        break;
                    case 36:
                        if (active && stepTimer < 0) {
                            setTutorialStep(37);
                        }
                        break;
                    case 37:
                        if (stepTimer <= 0) {
                            setTutorialStep(38);
                        }
                        break;
                    case 38:
                        if (eventQueue.currentState() != 57 && eventQueue.currentState() != 65) {
                            break;
                        }
                        endTutorial();
                        GameCanvas.markTutorialDone();
                        break;
                    default:
                        break;
                }
				break;
			case 58:
			case 59:
			case 60:
				updateUnits(delta);
				if (isCommandActive) {
					updateActionSequence(delta);
				}

                tickPendingTimers(delta);

                updateCamera(delta);
                updateObjects();

                if (!this.canvas.isTrackActive(activeTrack)) {
					break;
				}

				if (this.canvas.isPlayerCar()) {
					this.playerCar.getAnimator().update(delta);
				}

                Vehicle active = (frontSensor != null) ? frontSensor : hoveredUnit;
				if (active != null) {
					active.updateState(delta);
				}

                break;
                case 66:
                    canvas.stopMusic();
                    eventQueue.schedule(0, 6);
                    break;
                default:
                    break;
        }

		updateState(delta);

		if(isActionKey() == false){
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
        if(gaugeFlash > 300){
            gaugeFlash -= 600;
		}else{
			gaugeFlash += delta;
		}
        if(alarmTime > 0){
            alarmTime -= delta;
		}
	}

}
