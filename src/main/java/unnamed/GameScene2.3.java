package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene2 extends BaseScreen {
	
	private static final int [] flSX = new int [4];
	private static final int [] flSY = new int [4];
	private static final int [] flDX = new int [4];
	private static final int [] flDY = new int [4];
	public static final Transform identityTransform = new Transform();
	private static int BAR_W = 92;
	private static int LANE_COUNT = 4;
	
	private int uiTick;
	
	private static int boardW;
	private static int boardH;
	private static int baseH;
	private static int cameraDistance;
	private int stage;
	private boolean active;
	private Vehicle currentTarget;
	private Vehicle blockingRival;
	
	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Group rootGroup;
	private Group [] laneGroups;
	private Node trackNode;
	private int mode;
	private boolean paused;
	private int boostTimer;
	private int cameraZ = 0;
	private int cameraY;
	private int cameraY2;
	private int blendTime;

	private Node activeNode;
	private Node shadowNode;
	private Animation effectOverlay;
	private Node carNode;
	
	private int activeSlot;
	private Vehicle car;
	private Vehicle playerCar;
	
	private Vehicle [] cars;
	private Vehicle frontSensor;
	private Vehicle hoveredUnit;
	
	private int airTime;
	private int cooldown;
	private int gearState;
	private int rankPhase;
	private int rankTimer;
	private Vehicle leadCar;
	private SplinePath track;
	private int sizeB;
	
	private int pathStep;
	private static int[][] projectionMatrix = new int[4][4];	// сюда записывается результат трансформации
	
	private int boostTime;
	private short hitCount;

	private int distanceTravelled = 0;

	private int alarmTime = 0;
	
    private Node bodyNode;
    private Node bumperNode;
    private Node barrelNode;
	
	private byte phaseIndex = -1;
	private ScrollCursor bannerA;
	private ScrollCursor bannerB;
	private ScrollCursor bannerC;
	private int phaseProgress;		// 0..1250

	private Node backgroundNode;
	private Node backNode2;
	private Node [] detailNodes;
	
	private static final int [] fixedPointSteps = {-0x7333, -0x599A, 0x7333, 0xA666};
	private static final int [] angleOffsets = {-0x599A, -0x4000, 0x599A, 0x4000};
	
	private Vehicle activeTarget;
	private boolean boostActive;
	private int activeTimer;
	private int activeDelay;
	private boolean isLooping;
	private int activeDuration;
	private int introTargetVolume = 806092;
	private int flashTime;
	private int flashLevel;
	private boolean hasResult;
	private boolean isCommandActive;
	private boolean frozen;
	private int actionTimer;
	private boolean brake;
	private int actionTimerSaved;
	private Animation actionSequence;
	private int forcedSlot;
	private int decayTimer;
	
	private Node [][] carNodes2;
	private boolean [] idlePoolUsed;
	private Node [][] overlayNodes;
	private boolean [] rightRowFree;
	
	private int flagBits;
	private int delayA;
	private int delayB;
	private int durationA;
	private int durationB;
	private boolean leftBlocked;
	private boolean obstacleBehind;
	private int delayC;
	private int durationC;
	private int gridTargetIndex;
	private int fadeA;
	private int fadeB;
	private int cooldownRemain;
	private int cooldownMin;
	private int cooldownMax;
	private int blockedCount;
	private int rightCount;
	private int decoyCount;
	private int brakeLockDepth;
	private int gearLockDepth;
	private int bonusCountdown;
	private int fadeTimer;

	private boolean isBoosting;
	private int barPosition;
	private int barMin;

	private void setHeading(int value) {
		distanceTravelled = Math.min(value, 6553600);
		distanceTravelled = Math.max(distanceTravelled, -6553600);
		alarmTime = 3000;
	}
	
	private void updateFrame(int delta) {
    	int rawDt = delta;

    	if (boostActive && isLooping || isBoosting)
    		delta = Math.max(delta >> 2, 1);
    	
    	if (this.bannerB.isActive())
    		this.bannerB.advance(rawDt);
	
    	if (this.bannerC.isActive()) this.bannerC.advance(rawDt);
    	
		if (this.activeSlot > 0) this.activeSlot -= delta;
		
		boolean visible = this.playerCar.isVisible();
		this.activeNode.setRenderingEnable(visible);
		this.shadowNode.setRenderingEnable(visible);

		if (this.phaseIndex != -1) {
			phase: {
				switch (this.phaseIndex) {
				case 0 :
					this.phaseProgress += rawDt;
					if (this.phaseProgress > 1250) {
						this.phaseProgress = 1250;
						this.phaseIndex = 1;
					}
					break;
				case 1 :
					if (this.bannerA.isActive()) {
						this.bannerA.advance(rawDt);
						break;
					}
					this.phaseIndex = 2;
					this.controller.setCommandCode(57);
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

				int t = FixedMath.clamp(0, 1250, this.phaseProgress);
				int height = 2808685 + FixedMath.mulFixed(t, -2059703);
				int elem = -1;
				int ox = 0;
				switch (this.phaseIndex) {
				case 0 :
					elem = -1;
					ox = -6553600 + FixedMath.mulFixed(t, 6553600);
					break;
				case 1 : elem = this.bannerA.frame; break;
				case 2 : elem = 2; break;
				default: break;
				}
				
				for (int i = 0; i < 3; ++i)
					this.detailNodes[i].setRenderingEnable(i == elem);
				GameCanvas.setTranslationFixed(this.backNode2, 0, height, 3744914);
				GameCanvas.setOrientationFixed(this.backNode2, ox, 65536, 0);
				this.backgroundNode.setRenderingEnable(true);
			}
			if (this.phaseIndex != 2) {
				updateUnits(delta);
				return;
			}
		}

		if (this.fadeTimer > 0) this.fadeTimer -= delta;
	
		int newGear = this.playerCar.getDirection();

		if (newGear == 0) {
			if (this.gearState < 0) this.gearState = 0;
			this.gearState += delta;
		}
		else {
			if (this.gearState > 0) this.gearState = 0;
			this.gearState -= delta;
		}
		
		if (this.controller.getCommandCode() != 57 && this.controller.getCommandCode() != 65)
			return;

		if (this.mode == 7 && this.gearLockDepth == 1) {
			if (this.bonusCountdown > 0)
				this.bonusCountdown -= delta;
			else {
				Vehicle player = this.playerCar;
				int trackPos = player.getTrackPos();
				this.spawnRacer(player.getPath().wrapPos(trackPos + this.screen.randomRange(655360, 2621440)));
			}
		}
		
		if (this.mode != 8) {
			// blockades, flanking pairs and decoys ahead of the player
			int blockedRows = 0;
			for (int r = 0; r < this.overlayNodes.length; ++r)
				blockedRows += this.rightRowFree[r]? 0: 1;

			if (blockedRows > 0) {
				int dt = delta << 6;
				GameCanvas screen = this.screen;
				Vehicle target = this.playerCar;
		
				int speed2 = target.getTrackPos();
				int currentSpeed = target.getSpeed();
				int newspeed2 = FixedMath.mulFixed(currentSpeed, dt);
				SplinePath path = target.getPath();
				int rightAhead = path.wrapPos(speed2 + 1245184);
				int rightBits = path.getPointFlag(path.segmentAt(rightAhead));
				boolean rightClear = !this.leftBlocked && (rightBits & 2) == 0;
				
				this.cooldownRemain -= newspeed2;
				if (rightClear && currentSpeed > 409600 && !screen.isBlocked()) {
					int decoyCount3 = this.decoyCount + this.rightCount;
					int decoyCount4 = screen.getDecoyCapacity() + screen.getRightCapacity();
					int decoyCount2 = decoyCount3 > 0? (this.decoyCount << 16) / decoyCount3: 0;
			
					boolean spawned = false;
					if (this.cooldownRemain <= 0) {
						if (decoyCount3 < decoyCount4 && (short) this.boostTime > 0) {
							if (screen.randomPercent() < 60) {
								int heading = this.distanceTravelled;
								boolean isIdle = screen.randomRange(-6553600, 6553600) < heading;
								int role = 23;
								if (this.screen.getDifficulty() >= 7 && heading > 1638400)
									role = screen.randomRange(1638400, 6553600) < heading ? 24 : 23;
								
								this.spawnBlockade(rightAhead, role, isIdle);
								spawned = true;
							}
							else if (this.rightCount < screen.getRightCapacity()) {
								this.spawnFlankingPair(rightAhead);
								spawned = true;
							}
							else if (this.decoyCount < screen.getDecoyCapacity()) {
								this.spawnDecoy(rightAhead);
								spawned = true;
							}
						}
						else if (this.decoyCount < screen.getDecoyCapacity() && decoyCount2 <= 65536 - this.blockedCount) {
							if (this.delayB < 2000 || this.durationB < 393216) {
								this.spawnDecoy(rightAhead);
								spawned = true;
							}
						}
						else if (this.rightCount < screen.getRightCapacity()) {
							this.spawnFlankingPair(rightAhead);
							spawned = true;
						}
					
						if (spawned) {
							this.delayB = this.computeScaledValue(4000, 15000);
							this.durationB = this.computeLimitedValue(786432, 5324800);
							this.cooldownRemain = this.queryTableValue(this.cooldownMin, this.cooldownMax);
							this.sortByPosition();
						}
					}
				}
			}
			
			// roadside traffic around the player
			int usedIdlePercent = 0;
			for (int s = 0; s < this.carNodes2.length; ++s)
				usedIdlePercent += this.idlePoolUsed[s]? 0: 1;
	
			if (usedIdlePercent > 0) {
				int dt = delta << 6;
				GameCanvas screen = this.screen;
				Vehicle target = this.playerCar;
	
				boolean isTutorial = (this.flagBits & 2) != 0;
				int speed2 = target.getTrackPos();
				int currentSpeed = target.getSpeed();
				int newspeed2 = FixedMath.mulFixed(currentSpeed, dt);
				SplinePath path = target.getPath();
				int rightAhead = path.wrapPos(speed2 + 1245184);
				int rightBehind = path.wrapPos(speed2 - 458752);
				int leftBehind = path.wrapPos(speed2 + 655360);
				int rightBits = path.getPointFlag(path.segmentAt(rightAhead));
				boolean rightClear = !this.leftBlocked && (rightBits & 2) == 0;
				int leftBits = path.getPointFlag(path.segmentAt(rightBehind));
				boolean leftClear = !this.obstacleBehind && (leftBits & 2) == 0;
				int leftBits2 = path.getPointFlag(path.segmentAt(leftBehind));
				boolean leftClear2 = this.brakeLockDepth <= 0 && (leftBits2 & 2) != 0;
				if (rightClear) {
					
					if (currentSpeed < 163840) this.delayA -= delta;
					else this.durationA -= newspeed2;

					if (this.delayA <= 0 || this.durationA <= 0) {
						acquireCarModel(7, -1, rightAhead, -137625 + screen.randomRange(0, 52428));

						this.delayA = this.computeScaledValue(4000, 15000);
						this.durationA = this.computeLimitedValue(786432, 5324800);
					}
					
					if (currentSpeed > 409600) {
					
						if (currentSpeed < 163840) this.delayB -= delta;
						else this.durationB -= newspeed2;

						if (this.delayB <= 0 || this.durationB <= 0) {
							acquireCarModel(6, -1, rightAhead, 137625 - screen.randomRange(0, 52428));
							
							this.delayB = this.computeScaledValue(4000, 15000);
							this.durationB = this.computeLimitedValue(786432, 5324800);
						}
					}

					this.sortByPosition();
				}
				
				if (leftClear && currentSpeed < 409600) {
				
					if (currentSpeed < 163840)
						this.delayC -= delta;
					else
						this.durationC -= newspeed2;

					if (this.delayC <= 0 || this.durationC <= 0) {
						acquireCarModel(6, -1, rightBehind, 137625 - screen.randomRange(0, 52428));
						
						this.delayC = this.computeScaledValue(4000, 15000);
						this.durationC = this.computeLimitedValue(786432, 5324800);
					}
				}
				
				if (leftClear2) {
					int i = this.track.segmentAt(leftBehind);
					this.gridTargetIndex = this.track.getPointLevel(i);
					this.fadeA -= delta;
					this.fadeB -= delta;
				}
				
				if (this.playerCar.getTargetIndex() == this.gridTargetIndex)
					this.gridTargetIndex = -1;

				if (!isTutorial && this.gridTargetIndex >= 0) {
				
					int b1 = this.track.findDistanceByLevel(this.gridTargetIndex);
					if (this.fadeA <= 0) {
						Vehicle v = acquireCarModel(10, -1, b1 + 360448, -268697);
						if (v != null)
							v.setState(3);
						
						this.fadeA = this.computeScaledValue(700, 1500);
					}
		
					if (this.fadeB <= 0) {
						Vehicle v = acquireCarModel(10, -1, b1 + 458752, 203161);
						if (v != null)
							v.setState(2);
		
						this.fadeB = this.computeScaledValue(700, 1500);
					}
				}
			}
		}

		if (this.mode == 3) this.boostTimer -= delta;
		
		updateVehicle(delta, true);

		if (this.isBoosting) {
			this.barMin -= FixedMath.mulFixed(1835, rawDt << 16);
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
			this.barMin += FixedMath.mulFixed(3276, rawDt << 16);
			if (this.barMin >= 6553600) this.barMin = 6553600;
		}
		
		if (this.isCommandActive) this.updateActionSequence(delta);
		
		this.updateCamera(rawDt);
		this.refreshBlend();
        
        if (this.rankTimer > 0) {
        	this.rankTimer -= delta;
        	if (this.rankTimer < 0) {
	            this.leadCar = null;
	            this.rankTimer = 0;
	            this.rankPhase = 1;
        	}
        }
	}
	
	 private void updateUnits(int dt) {
			for (int i = 0; i < this.cars.length; ++i) {
				Vehicle car = this.cars[i];
				int role;
				if (!car.isAlive() || !car.hasFlag(4) ||
						(role = car.getKind()) == 1 || role == 2)
					continue;
	
				car.getAnimation().advance(dt); 
			}
	 }
	
	public final int getLevelCode() {
		return this.effectOverlay.code;
	}
	
    private static int[] offsetsForKind(int kind) {
    	int [] offsets = new int [4];
    		
    	switch (kind) {
	    	case 23: case 24: offsets[0] = fixedPointSteps[0]; offsets[1] = fixedPointSteps[1]; offsets[2] = fixedPointSteps[2]; offsets[3] = fixedPointSteps[3]; break;
			
			default: offsets[0] = angleOffsets[0]; offsets[1] = angleOffsets[1]; offsets[2] = angleOffsets[2]; offsets[3] = angleOffsets[3]; break;
    	}

    	return offsets;
    }
    
	private void renderUnit(Vehicle unit, Controller writer) {
		int lethalVel = FixedMath.atan2Fixed(unit.getWidth(), unit.getHeight());
		
		int [] colliderPattern = unit.hasFlag(1)?
				this.screen.getOffsetsTable(unit.getBodyIndex())
				: 
				offsetsForKind(unit.getClassIndex());
		
    	projectionMatrix[0][0] = colliderPattern[0]; projectionMatrix[0][1] = 0; projectionMatrix[0][2] = colliderPattern[3]; projectionMatrix[0][3] = 0x00010000;
    	projectionMatrix[1][0] = colliderPattern[2]; projectionMatrix[1][1] = 0; projectionMatrix[1][2] = colliderPattern[3]; projectionMatrix[1][3] = 0x00010000;
    	projectionMatrix[2][0] = colliderPattern[2]; projectionMatrix[2][1] = 0; projectionMatrix[2][2] = colliderPattern[1]; projectionMatrix[2][3] = 0x00010000;
    	projectionMatrix[3][0] = colliderPattern[0]; projectionMatrix[3][1] = 0; projectionMatrix[3][2] = colliderPattern[1]; projectionMatrix[3][3] = 0x00010000;

    	int bumperRot = unit == playerCar? this.sizeB + unit.getSteer():
    			unit.getBaseAngle() + unit.getSteer();
    	if (unit != playerCar && unit.hasFlag(16))
    		bumperRot -=  FixedMath.abs(unit.getTilt());
    	
    	int scale = 0x00010000;
    	if (Math.abs(bumperRot) > 6553) scale = 55705;
    	
    	Transform tmpT = identityTransform;
		tmpT.setIdentity();
		GameCanvas.postScaleFixed(tmpT, scale, 0x00010000, 0x00010000);
		GameCanvas.postRotateFixed(tmpT, FixedMath.toAngle(bumperRot), 0, 0x00010000, 0);
		for (byte i = 0; i < 4; ++i)
			GameCanvas.transformVector(tmpT, projectionMatrix[i]);
    	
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

       	projectionMatrix[0][0] = minX; projectionMatrix[0][1] = 0; projectionMatrix[0][2] = maxZ; projectionMatrix[0][3] = 0x00010000;
    	projectionMatrix[1][0] = maxX; projectionMatrix[1][1] = 0; projectionMatrix[1][2] = maxZ; projectionMatrix[1][3] = 0x00010000;
    	projectionMatrix[2][0] = maxX; projectionMatrix[2][1] = 0; projectionMatrix[2][2] = minZ; projectionMatrix[2][3] = 0x00010000;
    	projectionMatrix[3][0] = minX; projectionMatrix[3][1] = 0; projectionMatrix[3][2] = minZ; projectionMatrix[3][3] = 0x00010000;
    	
        tmpT.setIdentity();
		GameCanvas.postTranslateFixed(tmpT, unit.getPosX(), 0, unit.getPosZ());
		GameCanvas.postRotateFixed(tmpT, FixedMath.toAngle(lethalVel), 0, 0x00010000, 0);
		for (byte i = 0; i < 4; ++i) {
			GameCanvas.transformVector(tmpT, projectionMatrix[i]);
			writer.setVertex(i, projectionMatrix[i]);
		}
	}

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
	
	public final void startAction(Vehicle target, int action) {
		this.introTargetVolume = 806092;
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
		if (this.hasResult && !typed && this.boostActive)
			spawnEffect(4587520, 0x190);
		this.hasResult = typed;
		this.activeTarget = target;
		this.activeTimer = 0;
		this.boostActive = true;
	}

	private void handleCommand(int action) {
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

		if (updateControlTarget) {
			for (int i = 0; i < objs.length; i++) {
				Vehicle o = objs[i];
				if (o != playerCar && o.isAlive() && o.hasFlag(1))
					objs[i].resetAction();
			}
		}
		
		switch (action) {
			case 33: {
				this.playerCar.setMode(0);
				int trackPos = this.playerCar.getTrackPos();
				int startPos = this.track.wrapPos(trackPos + 340786);
				int startPos2 = this.track.wrapPos(trackPos + 327679);
				Vehicle skin = this.acquireCarModel(4, -1, startPos, -22937);
				skin.setState(4);
				skin.setRotation(-51472);
				skin.syncLayout();
				skin.syncOffset();
				skin.setSelected(true);
				Vehicle skin2 = this.acquireCarModel(4, -1, startPos2, 22937);
				skin2.setState(4);
				skin2.setRotation(102944);
				skin2.syncLayout();
				skin2.syncOffset();
				skin2.setSelected(true);
				break;
			}
			case 36: {
				Vehicle partner = this.frontSensor != null? this.frontSensor: this.hoveredUnit;
				if (partner != null) {
					int trackPos = this.track.wrapPos(partner.getTrackPos() + 52428);
					this.playerCar.placeAt(trackPos, partner.getRotation());
					this.playerCar.syncLayout();
					partner.setAction(38, turnStep);
				}
				break;
			}
			case 39: {
				Vehicle partner = this.frontSensor != null? this.frontSensor: this.hoveredUnit;
				if (partner != null) {
					this.setControlTarget(partner);
					partner.setSelected(true);
				}
				break;
			}
			default:
				break;
		}

		if (turn != -1)
			this.car.setAction(turn, turnStep);
		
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
	
	private void updateActionSequence(int delta) {
		if (!this.playerCar.isDead()) {
			this.playerCar.update(delta);
			this.updateVehicleFrame(delta);
			this.refreshBlend();
		}
		
		Animation segment;
		if ((segment = this.actionSequence).isActive()) {
			segment.advance(delta);
			if (segment.isActive() == false) {
				switch (segment.commandId) {
					case 14: case 26: case 27: case 29: case 31: case 45: this.actionTimer = 250; break;
					case 17: this.actionTimer = 750; break;
					case 23: case 25: case 36: case 41: this.frozen = true; this.resetActionState(); break;
					case 33: this.frozen = true; this.resetActionState(); break;
					default: this.resetActionState(); break;
				}
				
				this.actionTimerSaved = this.actionTimer;
			}
			else {
				int animFlags = segment.getFlags();
				if ((animFlags & 4) != 0) {
					if (this.forcedSlot == -1)
						this.forcedSlot = this.car.getTrackPos();
					else {
						int newspeed2 = FixedMath.mulFixed(delta << 6, 163840);
						
						this.forcedSlot = this.track.wrapPos(this.forcedSlot + newspeed2);
					}
				}
				else if ((animFlags & 8) != 0) {
					if (this.forcedSlot == -1)
						this.forcedSlot = this.car.getTrackPos();
					else {
						int momentum = delta << 6;
						
						if (this.decayTimer == -1) this.decayTimer = this.car.getSpeed();
						else if (this.decayTimer > 0) {
							this.decayTimer -= FixedMath.mulFixed(momentum, 0x00010000);
							if (this.decayTimer < 0) this.decayTimer = 0;
						}
						int aa = FixedMath.mulFixed(momentum, this.decayTimer);
						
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
	
	private void resetActionState() {
		this.isCommandActive = false;
		this.brake = false;
		if (this.actionSequence.commandId != 17)
			this.handleInput();
	}
	
	private void setControlTarget(Vehicle car) {
		if (car != null) this.car = car; else this.car = this.playerCar;
	}
	
	public final int getTargetHandle() {
		int npa = forcedSlot != -1? this.forcedSlot: this.car.getTrackPos();
		return npa;
	}
	
	public final Vehicle getControlTarget() {
		return this.car;
	}
}
