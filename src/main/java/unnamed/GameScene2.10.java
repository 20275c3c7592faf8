package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene2 extends BaseScreen {
	private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] scratchC = new int[4];
	public static final Transform identityTransform = new Transform();
	private int stage;
	private boolean active;
	private Vehicle currentTarget;
	private Vehicle carState;
	private Vehicle blockingRival;
	private int lapCount2;
	private boolean enabled;
	private Group[] laneGroups;
	private int[] checkpointTimes;
	private byte lapStatus;
	private byte moveEndPhase;
	private byte lastGear;
	private int mode;
	private int velocity;
	private Profile driverProfile;
	private Hud hud;
	private int[] bossNodeTypes;
	private int boostTimer;
	private int[] blockerIndices;
	private int[] blockerDelays;
	private int cameraZ = 0;
	private int cameraYaw;
	private Group[] carGroups = new Group[2];
	private Node[] carNodes = new Node[2];
	private Node carNode2;
	private Animation effectState;
	private Node[] cloneNodes;
	private int activeSlot;
	private CameraPath cameraPath = new CameraPath();
	private Vehicle playerCar;
	private int baseColor;
	private int lastSpin;
	private int sliceIndex;
	private short[] edgeAngles;
	private int pathStep;
	private Node bodyNode;
	private static final int[] fixedPointSteps = {-29491, -22937, 29491, 42598};
	private boolean hasResult;
	private Node leftWheel;
	private int leftAmmo;
	private int bonusCount;
	private int pitRemaining;
	private int bonusCount2;
	private final TextBuffer emptyText = new TextBuffer(32);
	private final TextBuffer eventQueue = new TextBuffer(32);
	private int currentSector;
	private boolean forcedMode;
	private static final TextBuffer DEBUG_TEXT = new TextBuffer("XXX");
	private int flashTimer;
	private boolean finished;

	public final TextBuffer buildText(int id) {
		GameScene scene;
		TextBuffer text = (scene = this.gameScene).currentItem();
		if (id == 104) {
			int carClass = this.game.getCarClass();
			int speed = this.playerCar.getSpeed() >> 12;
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
			scene.setSpeed(value);
		} else if (id == 103) {
			if (GameData.isHintOn()) {
				scene.loadText(this.gameScene.getItem(269));
			} else {
				scene.loadText(this.gameScene.getItem(270));
			}
		} else if (id == 106) {
			TextBuffer result = text;
			GameScene2 self = this;
			int[] offsets = this.game.getSplits(self.game.getTrackId());
			GameScene sceneRef = self.gameScene;
			switch (self.mode) {
				case 0: {
					TextBuffer timeText = self.gameScene.currentItem();
					(result = sceneRef.currentItem()).appendText(self.gameScene.getItem(238));
					result.appendString(" ");
					self.game.formatTime(self.getLeadDistance(), 0, timeText);
					result.appendText(timeText);
					result.appendString(" ");
					result.appendText(self.lapStatusText());
					result.appendString(" ");
					result.appendText(self.gameScene.getItem(275));
					break;
				}
				case 1:
				case 2: {
					TextBuffer timeText = self.gameScene.currentItem();
					(result = sceneRef.currentItem()).appendText(self.gameScene.getItem(238));
					result.appendString(" ");
					self.game.formatTime(self.getLeadDistance(), 0, timeText);
					result.appendText(timeText);
					result.appendString(" ");
					result.appendText(self.lapStatusText());
					result.appendString(" ");
					result.appendText(self.moveEndText());
					break;
				}
				case 3: {
					(result = sceneRef.currentItem()).appendString("");
					break;
				}
				case 4: {
					(result = sceneRef.currentItem()).appendText(self.gameScene.getItem(239));
					result.appendString(" ");
					result.appendInt(GameData.roundFixed(offsets[2]) >> 16);
					result.appendString(" ");
					result.appendText(self.gameScene.getItem(37));
					result.appendString(" ");
					TextBuffer timeText = self.gameScene.currentItem();
					int rounded = GameData.roundFixed(self.bossNodeTypesTotal());
					self.game.formatDuration(rounded, false, timeText);
					result.appendText(timeText);
					break;
				}
				case 5:
				case 6: {
					TextBuffer timeText = self.gameScene.currentItem();
					(result = sceneRef.currentItem()).appendText(self.gameScene.getItem(238));
					result.appendString(" ");
					self.game.formatTime(self.getLeadDistance(), 0, timeText);
					result.appendText(timeText);
					break;
				}
				case 7: {
					TextBuffer timeText = self.gameScene.currentItem();
					(result = sceneRef.currentItem()).appendText(self.gameScene.getItem(238));
					result.appendString(" ");
					self.game.formatTime(self.pitRemaining, 0, timeText);
					result.appendText(timeText);
					result.appendString(" ");
					result.appendText(self.gameScene.getItem(232));
					result.appendString(" ");
					result.appendInt(self.bonusCount2);
					result.appendString(" ");
					break;
				}
				case 8:
					if (self.lapCount2 > 0) {
						int[] counts;
						(counts = IntArrayPool.getInstance().alloc(2))[0] = self.lapCount2;
						counts[1] = self.stage > 23 ? 7 : 11;
						sceneRef.computeOffsets(result, sceneRef.getItem(277), counts);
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
							: FixedMath.div(this.playerCar.getRaw(), this.playerCar.getMax().getValue()));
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
				return this.gameScene.getItem(256).unitAt();
			} else if (id == 110) {
				return this.eventQueue;
			} else if (id == 178) {
				return this.emptyText;
			} else if (id == 163) {
				if (this.mode == 8) {
					(text = this.gameScene.currentItem()).appendString(" ");
					return text;
				} else {
					text = this.gameScene.currentItem();
					if (this.mode != 1 && this.mode != 2) {
						text.appendString(" ");
						return text;
					} else {
						text.appendText(this.moveEndText());
						return text;
					}
				}
			} else if (id == 164) {
				text = this.gameScene.currentItem();
				if (this.mode != 3 && this.mode != 8 && !Settings.practiceMode) {
					text.appendText(this.lapStatusText());
					return text;
				} else {
					text.appendString(" ");
					return text;
				}
			} else if (id == 165) {
				if (this.mode == 8) {
					(text = this.gameScene.currentItem()).appendString(" ");
					return text;
				} else if (this.mode == 3) {
					GameScene2 self = this;
					text = this.gameScene.currentItem();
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
					text = this.gameScene.currentItem();
					this.game.formatTime(this.getLeadDistance(), 0, text);
					return text;
				}
			} else if (id == 166) {
				if (this.mode == 3) {
					GameScene2 self = this;
					(text = this.gameScene.currentItem()).appendInt(self.boostTimer % 1000 / 10);
					return text;
				} else {
					(text = this.gameScene.currentItem()).appendString(" ");
					return text;
				}
			} else if (id == 162) {
				if ((this.mode == 8 || !this.game.isCareerMode()) && (this.mode != 8 || this.stage <= 23)) {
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
				if ((this.mode == 8 || !this.game.isCareerMode()) && (this.mode != 8 || this.stage <= 23)) {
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
				return text.appendText(this.gameScene.getItem(238));
			} else if (id == 152) {
				this.game.formatTime(this.getLeadDistance(), 0, text);
				return text;
			} else if (id == 146) {
				return text.appendText(this.gameScene.getItem(237));
			} else if (id == 153) {
				byte effect;
				if ((effect = this.effectLevel()) == 3) {
					return this.gameScene.getItem(170);
				} else if (effect == 2) {
					return this.gameScene.getItem(169);
				} else {
					return effect == 1 ? this.gameScene.getItem(168) : this.gameScene.getItem(6);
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
						text.appendText(this.gameScene.getItem(246));
						break;
					case 4:
						text.appendText(this.gameScene.getItem(247));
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
						scene.setSpeed(GameData.roundFixed(this.playerCar.getSpeedValue() >> 12));
						scene.loadString(" ");
						if (GameData.isHintOn()) {
							text.appendText(this.gameScene.getItem(269));
							break;
						}

						text.appendText(this.gameScene.getItem(270));
						break;
					case 4: {
						TextBuffer timeText = this.gameScene.currentItem();
						int rounded = GameData.roundFixed(this.bossNodeTypesTotal());
						this.game.formatDuration(rounded, false, timeText);
						text.appendText(timeText);
						text.appendString(" ");
						if (GameData.isHintOn()) {
							text.appendText(this.gameScene.getItem(269));
							break;
						}

						text.appendText(this.gameScene.getItem(270));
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
						text.appendText(this.gameScene.getItem(226));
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
						this.game.formatTime(this.lastSpin, 0, text);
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
						text.appendText(this.gameScene.getItem(244));
						break;
					case 6:
					case 7:
						text.appendText(this.gameScene.getItem(245));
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
						this.game.appendSector(0, text);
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
						text.appendText(this.gameScene.getItem(243));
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
						this.game.appendSector(this.currentSector, text);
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
							if (GameData.getCarType(this.game.getTrackId()) > this.game.maxCount) {
								return text.appendText(this.gameScene.getItem(242));
							}

							if (GameData.getBestTime(this.game.getTrackId()) < this.game.minTime) {
								return text.appendText(this.gameScene.getItem(242));
							}
							break;
						case 5:
						case 7:
							if (GameData.getCarType(this.game.getTrackId()) > this.game.maxCount) {
								return text.appendText(this.gameScene.getItem(242));
							}
							break;
						default:
							break;
					}

					return text.appendString("");
				}
			} else if (id == 168) {
				if (!Settings.challengeMode && !Settings.practiceMode) {
					if (Settings.timedMode) {
						if (this.effectLevel() == -1) {
							text.appendText(this.gameScene.getItem(314));
						} else if (this.boostTimer >= this.game.getRequiredTime(this.game.getTrackId())) {
							text.appendText(this.gameScene.getItem(313));
						} else {
							text.appendText(this.gameScene.getItem(314));
						}
					} else if (this.effectLevel() == -1) {
						text.appendText(this.gameScene.getItem(235));
					} else {
						text.appendText(this.gameScene.getItem(236));
					}
				} else if (this.effectLevel() == -1) {
					text.appendText(this.gameScene.getItem(314));
				} else if (this.getLeadDistance() < this.game.getRequiredTime(this.game.getTrackId())) {
					text.appendText(this.gameScene.getItem(313));
				} else {
					text.appendText(this.gameScene.getItem(314));
				}

				return text;
			} else {
				TextBuffer result = text;
				int code = id;
				GameScene2 self = this;
				switch (code) {
					case 67:
						return self.gameScene.nextItem(result);
					case 68:
						return GameData.padTextRight(((BaseScreen) self).label, result);
					case 88:
						int state;
						switch (state = self.playerCar.checkState()) {
							case 0:
								self.gameScene.setLevel(228);
								return result;
							case 1:
								self.gameScene.setLevel(229);
								return result;
							case 2:
								self.gameScene.setLevel(230);
								return result;
							default:
								self.gameScene.setSpeed(state + 1);
								return result;
						}
					case 90:
						return self.gameScene.getItem(238);
					case 91:
						if (self.game.hasSave()) {
							int sector = self.currentSector;
							self.game.appendSector(sector, result);
						}

						return result;
					case 94:
						self.gameScene.setSpeed(0);
						return result;
					case 95:
						self.game.appendPosition(self.lastSpin, result);
						return result;
					case 98:
					case 113:
						if (self.stage != 0) {
							self.gameScene.setLevel(self.getAnimationId());
						}

						return result;
					case 99:
					case 112:
						if (self.stage != 0) {
							self.gameScene.setLevel(119);
						}

						return result;
					case 102:
						GameData.appendValue(self.getBrakeLevel(), result);
						return result;
					case 111:
						return self.mode == 8 ? self.gameScene.getItem(263) : self.gameScene.getItem(73);
					case 115:
						if (self.screenState.getState() == 64) {
							self.gameScene.setLevel(self.getAnimationId());
							return result;
						} else {
							if (self.screenState.getState() == 71 || self.screenState.getState() == 72
									|| self.screenState.getState() == 73) {
								BaseScreen base = self;
								GameScene sceneLocal = self.gameScene;
								int itemId = -1;
								switch (base.screenState.getState()) {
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
						if (self.screenState.getState() == 64) {
							self.gameScene.setLevel(119);
							return result;
						} else {
							BaseScreen base = self;
							GameScene sceneLocal = self.gameScene;
							switch (base.screenState.getState()) {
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
						return self.game.describeProperty(code, result);
				}
			}
		} else {
			this.gameScene.setSpeed(0);
		}

		return text;
	}

	private void applyRenderFlags() {
		if (this.game.hasSave()) {
			this.game.tryUnlockAchievement(1048576, this.game.getCarClass());
		}

		if (!this.game.isLocked()) {
			this.game.tryUnlockAchievement(128, this.playerCar.getTop());
			this.game.tryUnlockAchievement(262144, this.playerCar.getUp());
		}

	}

	private void startFlash(boolean finished) {
		this.flashTimer = 600;
		this.finished = finished;
	}

	public final int checkKeyAction(int key) {
		int keyState = this.screenState.getState();
		switch (key) {
			case 27:
				return -1;
			case 42:
				if (!this.gameScene.isEnabled(-1)) {
					return -1;
				}
				break;
			case 43:
				if (!this.gameScene.isEnabled(1)) {
					return -1;
				}
				break;
			case 45:
				if (keyState != 57 && keyState != 55 && keyState != 65) {
					return -1;
				}
				break;
			case 46:
				if (this.mode != 3 && this.mode != 8 && !Settings.practiceMode) {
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
					int state = self.screenState.getState();
					if (self.screenState.getLane(state) != -1 && self.screenState.isSteering()) {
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
				if (this.mode == 8 || !this.game.hasSave()) {
					return -1;
				}
				break;
			default:
				break;
		}

		return 0;
	}

	public final void paintViewport(Graphics graphics, int part, int x0, int y0, int x1, int y1) {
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
				if ((zoom = self.playerCar.getVelocity()) < 491520) {
					half = 98304 + FixedMath.mul(FixedMath.mul(zoom, 8738), -45876);
				} else {
					half = 52428;
				}

				int a1 = self.playerCar.getPos().getX();
				int b1 = self.playerCar.getPos().getY();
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
				this.gameScene.drawQuad(x0, y0, x1, y1, 30);
				break;
			default:
				break;
		}

	}
}
