package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// This piece of the class draws the scene and its overlays, and handles key input.
final class GameScene2 extends BaseScreen {

   public final void drawEvent(Graphics g, int eventId, int p3, int p4) {
      switch (eventId) {
      default:
         return;
      case 1:
         if (this.camera != null) {
            GameCanvas.computeViewProjection(this.camera, this.cameraTransform, this.aimTransform);
            g.setClip(0, 0, boardWidth, screenHeight2);
            Graphics3D g3d = this.canvas.getGraphics3D();

            try {
               g3d.bindTarget(g);
               g3d.setViewport(0, 0, boardWidth, screenHeight2);
               this.camera.setTransform(this.cameraTransform);
               Transform transform = new Transform();
               transform.setIdentity();
               // A layout value of 1 mirrors the scene horizontally.
               if (this.canvas.getLayout(this.canvas.getCurrentProfile()) == 1) {
                  transform.postScale(-1.0F, 1.0F, 1.0F);
               }
               this.rootGroup.setTransform(transform);
               this.renderCars(g3d);
               g3d.render(this.world);
            } finally {
               g3d.releaseTarget();
            }

            if (this.state.getState() == 57 || this.state.getState() == 65) {
               if (GameCanvas.isMusicOn()) {
                  if (this.frontSensor != null && Math.abs(this.frontSensor.getDistance()) < 1310720) {
                     if (!this.canvas.isExpertMode()) {
                        this.drawLabelWithIcon(g, this.frontSensor);
                     } else {
                        this.drawLabelWithValue(g, this.frontSensor);
                     }
                  }

                  if (this.hoveredUnit != null && Math.abs(this.hoveredUnit.getDistance()) < 524288) {
                     if (!this.canvas.isExpertMode()) {
                        this.drawLabelWithIcon(g, this.hoveredUnit);
                     } else {
                        this.drawLabelWithValue(g, this.hoveredUnit);
                     }
                  }

                  if (this.frontCar != null && Math.abs(this.frontCar.getDistance()) < 524288 && !this.canvas.isExpertMode()) {
                     this.drawHelp(g, this.frontCar);
                  }

                  if (this.lastFace != null && Math.abs(this.lastFace.getDistance()) < 524288 && !this.canvas.isExpertMode()) {
                     this.drawHelp(g, this.lastFace);
                  }
               }
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.secondaryDelay > 0) {
            this.overlay.drawEffect(g, 37, 0, 0, this.screenWidth, this.screenHeight, 0);
         }

         if (this.bonusTicks > 0) {
            this.overlay.drawEffect(g, 83, 0, 0, this.screenWidth, this.screenHeight, 0);
         }

         if (this.flashTime > 0) {
            int shade = FixedMath.mul(255, FixedMath.div(this.flashLevel, 1000));
            int blue = Math.min(255, shade + 80);
            int color = (-16777216 | shade << 16 | shade << 8 | blue);
            GameCanvas.fillScreen(g, color, boardWidth, screenHeight2);
         }
         break;
      case 7:
         int rank = this.playerCar.getRank();
         if (this.hasControlInput() && rank < 3) {
            if (this.activeTrack != 22 && this.activeTrack != 25 && this.activeTrack != 28 && this.activeTrack != 31 && this.activeTrack != 34) {
               HudRenderer.drawSprite(g, 1, rank, p3, p4);
            }
         }
         break;
      case 14:
         this.canvas.drawBackground(g, true);
         break;
      case 15:
         break;
      case 18:
         if (this.blinkTick <= 0 || this.blinkTick / 200 % 2 != 0) {
            if (this.carType > 0) {
               int frame = FixedMath.mul(655360, FixedMath.div(this.boostAmount, 6553600)) >> 16;
               HudRenderer.drawSprite(g, 36, frame, p3, p4);
            }
         }
         break;
      case 19:
         if (this.boostAmount > 1310720 && !this.boosting) {
            HudRenderer.drawSprite(g, 26, 1, p3, p4);
         } else {
            HudRenderer.drawSprite(g, 26, 0, p3, p4);
         }
         break;
      case 27:
         if (this.mode == 4) {
            int shown = this.blockerCount;
            if (shown < this.blockerDelays.length && this.cameraZ > 0) {
               int nearest = Integer.MAX_VALUE;
               Vehicle[] carlist = this.cars;

               for (int index = 0; index < carlist.length; ++index) {
                  Vehicle car;
                  if ((car = carlist[index]).isActive() && car.getKind() == 21) {
                     int dist = -car.getOffset();
                     if (index == 0 || Math.abs(dist) < Math.abs(nearest)) {
                        nearest = dist;
                     }
                  }
               }

               if (nearest > 131072 && nearest < 655360) {
                  ++shown;
               }
            }

            HudRenderer.drawSprite(g, 37, shown, p3, p4);
         }
         break;
      case 28:
         switch (this.mode) {
         case 2:
            this.drawRows(g, p3, p4);
         }
         break;
      case 31:
         if (this.mode != 8 && this.canvas.isExpertMode() || this.mode == 8 && this.stage > 23) {
            HudRenderer.drawSprite(g, 39, 0, p3, p4);
         }
         break;
      case 32:
         if (this.mode != 8 && this.canvas.isExpertMode() || this.mode == 8 && this.stage > 23) {
            HudRenderer.drawSprite(g, 17, 0, p3, p4);
         }
         break;
      case 35:
         switch (this.mode) {
         case 0:
            HudRenderer.drawSprite(g, 41, 0, p3, p4);
         }
         break;
      case 43:
         if (this.canvas.isExpertMode() && this.playerCar.hasFlag(2097152) || this.boostTime > 0 || this.alarmTime > 0) {
            if (this.state.getState() == 57) {
               int frames = HudRenderer.getFrameCount(29);
               int span = frames - 3 - 2;
               int ratio;
               if (this.distanceTravelled < 0) {
                  ratio = FixedMath.div(this.distanceTravelled, -6553600);
               } else {
                  ratio = FixedMath.div(this.distanceTravelled, 6553600);
               }

               ratio = Math.min(ratio, 65536);
               int needle;
               if (this.distanceTravelled < 0) {
                  needle = 3 - (ratio * 3 >> 16);
               } else {
                  needle = 4 + (ratio * span >> 16);
               }

               if (needle > 0 && needle < frames - 1 && this.gaugeFlash > 0) {
                  ++needle;
               }

               HudRenderer.drawSprite(g, 29, needle, p3, p4);
               int light = 0;
               if (this.distanceTravelled > 4915200 && this.gaugeFlash > 0) {
                  ++light;
               }

               HudRenderer.drawSprite(g, 30, light, p3, p4);
            }
         }
         break;
      case 44:
         if (this.isBoosting && this.barPosition >= 0) {
            HudRenderer.drawSprite(g, 33, 0, p3, p4);
            HudRenderer.drawSprite(g, 34, 0, p3, p4 + 6);
            HudRenderer.setColor(g, 63);
            int offset = -(barWidth >> 1);
            int fill = FixedMath.mul(FixedMath.mul(this.barMin, this.barMax), barWidth);
            g.fillRect(p3 + offset, p4 + 7, fill, laneCount);
            offset += fill;
            HudRenderer.drawSprite(g, 32, 0, offset + p3, p4 - 3);
         }
      }

   }

   public final boolean canHandle(int eventId) {
      return true;
   }

   public final void onKeyAction(int eventId, short keyCode) {
      switch (eventId) {
      case 7:
         this.cursor.move(1);
         break;
      case 8:
         this.cursor.move(-1);
         return;
      case 38:
         this.canvas.setEnabled(true);
         return;
      case 39:
         this.canvas.setEnabled(false);
         return;
      case 40:
         this.canvas.setSound(!GameCanvas.isSoundOn());
         return;
      case 41:
         this.canvas.setVibration(!GameCanvas.isMusicOn());
         return;
      case 82:
         this.state.setState(56);
         return;
      case 83:
         if (this.hasControlInput()) {
            this.checkPause();
         } else {
            this.state.pushState(72);
         }

         return;
      case 84:
         this.canvas.saveProgress();
         this.canvas.refresh();
         this.checkPause();
      }

   }

   private static final int[] scratchA = new int[4];
   private static final int[] scratchB = new int[4];
   private int stage;
   private static int barWidth = 92;
   private Vehicle carState;
   private static int laneCount = 4;
   private World world;
   private Camera camera;
   private Transform cameraTransform;
   private Transform aimTransform;
   private Group rootGroup;
   private int phase;
   private int activeTrack;
   private int mode;
   private int[] blockerDelays;
   private int blockerCount;
   private int cameraZ = 0;
   private int cameraYaw;
   private Node activeNode2;
   private int activeSlot;
   private Vehicle playerCar;
   private Vehicle[] cars;
   private Vehicle frontCar;
   private Vehicle lastFace;
   private Vehicle frontSensor;
   private Vehicle hoveredUnit;
   private int boostAmount;
   private boolean boosting;
   private int blinkTick;
   private int elapsed;
   private int pathStep;
   private int boostTime;
   private int distanceTravelled = 0;
   private int gaugeFlash = 0;
   private int alarmTime = 0;
   private int carType;
   private Node bodyNode;
   private static final int[] angleOffsets = new int[] { -22937, -16384, 22937, 16384 };
   private int flashTime;
   private int flashLevel;
   private final int screenWidth = this.canvas.getScreenWidth();
   private final int screenHeight = this.canvas.getScreenHeight();
   private int bonusTicks;
   private int secondaryDelay;
   private static int boardWidth;
   private static int screenHeight2;

   private boolean isBoosting;
   private int barPosition;
   private int barMin;
   private int barMax;
}
