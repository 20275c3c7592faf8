package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene2 extends BaseScreen {
    private int animTime;
    private static int baseHeight;
    private static int cameraDistance;

    // Scratch buffers
    private static final int[] scratchA = new int[4], scratchB = new int[4];
    private static final int[] scratchC = new int[4], scratchD = new int[4];

    private int stage;
    private int laneCount2;
    private boolean enabled;
    private Camera camera;
    private Transform cameraTransform; 
    private Node trackNode; 
    private int mode;
    private int cameraZ = 0;
    private int cameraY2;
    private int cursorX;
    private int countdown;
    private int[] lapTimes = {0, 0, 0};

    private Vehicle car;                
    private Vehicle currentFace;         
    private boolean hasSavedMode;
    private int baseColor;
    private int modeTimer;           
    private int modeCounter;         
    private int backgroundColor = 0x460000; 
    private int savedColor;  

    private int lastSpin; 
    private int pendingSpin;

    // Track & camera
    private SplinePath track;
    private int pathStep;
    private int brakeLevel;          
    private int tiltAngle;
    private int cameraY;
    private Node backgroundNode;      

    private Vehicle activeTarget;      
    private boolean boostActive;     
    private int activeTimer;         
    private int activeDelay;         
    private int cameraDrop = 0x2666;    
    private int activeDuration;
    private int introTargetVolume = 0xC4CCC;
    
    private int flashTime;           
    private int flashLevel;          
    private boolean hasResult;
    private boolean isCommandActive;  
    private boolean frozen;
    private int actionTimer;         
    private int actionTimerSaved;
    // ── 3D components ─────────────────────
    private Node frameNode; 
    private Node leftWheel;
    private Node forwardAxis;
    private Animation actionSequence;
    /** Track position used as the camera anchor (-1 = none). */
    private int forcedSlot;
    private int targetCount;
    private int returnTimer;
    private int kickTimer;
    private int kickStrength;

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    private void updateCamera(int dt) {
        int dtScaled = dt << 6;

        // --- Return timer ---
        if (returnTimer > 0) {
            int dx = 0 - forcedSlot, dy = 0 - targetCount, dz = 0 - cameraY;
            int stepX = (dx * dt) / returnTimer;
            int stepY = (dy * dt) / returnTimer;
            int stepZ = (dz * dt) / returnTimer;
            forcedSlot += stepX;
            targetCount += stepY;
            cameraY += stepZ;
        }
        returnTimer -= dt;

        // --- Heading, aimed at a track point beside the car when it is far off-centre ---
        int angle = FixedMath.atan2(car.getHeadingX(), car.getHeadingZ());
        int[] posC = scratchC;
        int[] posD = scratchD;
        if (Math.abs(car.getSideOffset()) > 0x20000) {
            track.sample(
                car.getTrackPosition() + (brakeLevel + tiltAngle - pathStep),
                posC, posD, null);
            posD[1] = posD[2];
            FixedMath.normalize(posD);
            int sideSign = car.getSideOffset() > 0 ? 0x20000 : -0x20000;
            int px = posC[0] + FixedMath.mul(-posD[1], sideSign);
            int pz = posC[2] + FixedMath.mul(posD[0], sideSign);
            angle = FixedMath.atan2(currentFace.getX() - px, currentFace.getZ() - pz);
        }
        countdown = FixedMath.wrapAngle(angle);

        // --- Blink timer + shake ---
        if (flashTime > 0) {
            flashTime  -= dt;
            flashLevel -= dt;
            if (flashLevel < 0) flashLevel = 1000;
        }
        if (kickTimer > 0) {
            kickTimer -= dtScaled;
            kickTimer = Math.max(0, kickTimer);
            brakeLevel = FixedMath.mul(0x4019, FixedMath.div(0x8000 - kickTimer, 0x8000));
            int kickAmp = FixedMath.mul(FixedMath.inverseLerp(0, 0x8000, kickTimer), kickStrength);
            for (int i = 0; i < 3; i++) {
                lapTimes[i] = canvas.randomRange(-kickAmp, kickAmp);
            }
        } else if (brakeLevel > 0) {
            brakeLevel -= FixedMath.mul(0x1006, dtScaled);
        } else {
            brakeLevel = 0;
        }

        // --- Camera look-yaw smoothing ---
        int carX = currentFace.getX();
        int carY = currentFace.getY();
        int carZ = currentFace.getZ();

        cursorX = countdown;
        int turn = FixedMath.angleDiff(cameraY2, cursorX);
        int turnStep = FixedMath.mul(FixedMath.mul(0xB333, FixedMath.mul(Math.abs(turn), 0x517CC)), dtScaled);
        // Step the other way round when the yaw wraps past ±π, otherwise step toward the target
        if (cursorX < -0x19220 && cameraY2 > 0x19220) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 + turnStep);
        } else if (cursorX > 0x19220 && cameraY2 < -0x19220) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 - turnStep);
        } else if (turn > 0) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 + turnStep);
        } else if (turn < 0) {
            cameraY2 = FixedMath.wrapAngle(cameraY2 - turnStep);
        }
        int turnAfter = FixedMath.angleDiff(cameraY2, cursorX);
        if (FixedMath.sign(turn) != FixedMath.sign(turnAfter)) cameraY2 = cursorX;
        int yaw = cameraY2;

        // Speed-based camera pull-back, rate-limited
        int speed;
        int newPathStep = 0;
        if ((speed = car.getSpeed()) > 0x28000) {
            newPathStep = FixedMath.div(FixedMath.mul(Math.min(speed, 0x78000) - 0x28000, 0x2CCC), 0x50000);
        }
        int stepDelta = pathStep - newPathStep;
        int maxStep = FixedMath.mul(0x4CCC, dtScaled);
        if (stepDelta > 0) {
            if (maxStep < stepDelta) newPathStep = pathStep - maxStep;
        } else if (stepDelta < 0) {
            if (-maxStep > stepDelta) newPathStep = pathStep + maxStep;
        }
        pathStep = newPathStep;

        // Camera offset & look direction
        int cosYaw = FixedMath.cos(yaw);
        int sinYaw = FixedMath.sin(yaw);

        int[] offsetA = scratchA;
        offsetA[0] = -FixedMath.mul(cosYaw, Math.abs(brakeLevel + tiltAngle - pathStep));
        offsetA[1] = cameraY;
        offsetA[2] = -FixedMath.mul(sinYaw, Math.abs(brakeLevel + tiltAngle - pathStep));

        int[] offsetB = scratchB;
        offsetB[0] = FixedMath.mul(cosYaw, 0x10000); offsetB[1] = 0;
        offsetB[2] = FixedMath.mul(sinYaw, 0x10000);

        if (!isCommandActive && !frozen) {
            if (boostActive) {
                activeDelay -= dt;
                cameraDrop = 0x2666 + activeTarget.getHeightOffset();
                switch (activeTimer) {
                case 0:
                    if (activeDelay <= 0) {
                        if (hasResult) fadeToColor(introTargetVolume, 800);
                        activeTimer = 1;
                        activeDelay = 800;
                    }
                    break;
                case 1:
                    if (activeDelay <= 0) {
                        activeTimer = 2;
                        activeDelay = activeDuration;
                    }
                    break;
                case 2:
                    if (activeDelay <= 0) {
                        if (hasResult) fadeToColor(0x460000, 400);
                        activeTimer = 3;
                        activeDelay = 400;
                    }
                    break;
                case 3:
                    if (activeDelay <= 0) {
                        activeTimer = 4;
                        activeDelay = 200;
                    }
                    break;
                case 4:
                    if (activeDelay <= 0) boostActive = false;
                    break;
                }
            }

            if (boostActive) {
                // Blend the look direction toward the active target
                int[] out = offsetB;
                int dirX, dirY, dirZ;
                if (forcedSlot != -1) {
                    int[] posC2 = scratchC;
                    int[] posD2 = scratchD;
                    track.sample(forcedSlot, posC2, posD2, null);
                    posD2[1] = posD2[2];
                    FixedMath.normalize(posD2);
                    int targetCountNow = targetCount;
                    int px = posC2[0] + FixedMath.mul(-posD2[1], targetCountNow);
                    int py = posC2[1];
                    int pz = posC2[2] + FixedMath.mul(posD2[0], targetCountNow);
                    dirX = activeTarget.getX() - px;
                    dirY = activeTarget.getY() - py + cameraDrop;
                    dirZ = activeTarget.getZ()  - pz;
                } else {
                    Vehicle car = this.car;
                    dirX = activeTarget.getX() - car.getX();
                    dirY = activeTarget.getY() - car.getY() + cameraDrop;
                    dirZ = activeTarget.getZ()  - car.getZ();
                }

                int blendIn;
                int blendOut;
                if (activeTimer == 1) {
                    blendIn = FixedMath.div(800 - activeDelay, 800);
                    blendOut = 0x10000 - blendIn;
                } else if (activeTimer == 3) {
                    blendOut = FixedMath.div(400 - activeDelay, 400);
                    blendIn = 0x10000 - blendOut;
                } else if (activeTimer == 2) {
                    blendIn = 0x10000;
                    blendOut = 0;
                } else {
                    blendIn = 0;
                    blendOut = 0x10000;
                }
                out[0] = FixedMath.mul(blendOut, out[0]) + FixedMath.mul(blendIn, dirX);
                out[1] = FixedMath.mul(blendOut, out[1]) + FixedMath.mul(blendIn, dirY);
                out[2] = FixedMath.mul(blendOut, out[2]) + FixedMath.mul(blendIn, dirZ);
            }
        } else {
            int[] out = offsetB;
            int[] out1 = offsetA;
            int[] posC2 = scratchC;
            int[] posD2 = scratchD;
            GameCanvas.fillInts(posC2, 0);
            posC2[3] = 0x10000;
            GameCanvas.projectNodeToScreen(forwardAxis, frameNode, posC2);
            GameCanvas.fillInts(posD2, 0);
            posD2[3] = 0x10000;
            GameCanvas.projectNodeToScreen(leftWheel, frameNode, posD2);
            for (int i = 0; i < 3; i++) {
                posC2[i] = FixedMath.mul(posC2[i], 0x346);
                posD2[i] = FixedMath.mul(posD2[i], 0x346);
            }
            int heading = countdown;
            int g = FixedMath.cos(heading);
            int f = FixedMath.sin(heading);
            int ax = FixedMath.mul(f, posC2[0]) + FixedMath.mul(g, posC2[2]);
            int ay = posC2[1];
            int az = -FixedMath.mul(g, posC2[0]) + FixedMath.mul(f, posC2[2]);
            int bx = FixedMath.mul(f, posD2[0]) + FixedMath.mul(g, posD2[2]);
            int by = posD2[1];
            int bz = -FixedMath.mul(g, posD2[0]) + FixedMath.mul(f, posD2[2]);
            if (actionSequence.isFinished() || frozen) {
                out1[0] = ax;
                out1[1] = ay;
                out1[2] = az;
                out[0] = bx;
                out[1] = by;
                out[2] = bz;
            } else {
                int blend = FixedMath.div(actionTimer, actionTimerSaved);
                int inv = 0x10000 - blend;
                out1[0] = FixedMath.mul(ax, blend) + FixedMath.mul(out1[0], inv);
                out1[1] = FixedMath.mul(ay, blend) + FixedMath.mul(out1[1], inv);
                out1[2] = FixedMath.mul(az, blend) + FixedMath.mul(out1[2], inv);
                out[0] = FixedMath.mul(bx, blend) + FixedMath.mul(out[0], inv);
                out[1] = FixedMath.mul(by, blend) + FixedMath.mul(out[1], inv);
                out[2] = FixedMath.mul(bz, blend) + FixedMath.mul(out[2], inv);
            }
        }

        // Track anchor: add the anchor point to the camera position and the followed car to the look-at
        if (forcedSlot != -1) {
            int[] out = offsetB;
            int[] out1 = offsetA;
            int[] posC2 = scratchC;
            int[] posD2 = scratchD;
            track.sample(forcedSlot, posC2, posD2, null);
            posD2[1] = posD2[2];
            FixedMath.normalize(posD2);
            int targetCountNow = targetCount;
            int ox = posC2[0] + FixedMath.mul(-posD2[1], targetCountNow);
            int oy = posC2[1];
            int oz = posC2[2] + FixedMath.mul(posD2[0], targetCountNow);
            out1[0] += ox; out1[1] += oy; out1[2] += oz;
            out[0] += currentFace.getX(); out[1] += currentFace.getY(); out[2] += currentFace.getZ();
        }

        // Final eye and look-at points, relative to the car unless anchored to the track
        int ox = offsetA[0], oy = offsetA[1], oz = offsetA[2];
        int cx = offsetB[0], cy = offsetB[1], cz = offsetB[2];
        if (forcedSlot == -1) {
            ox += carX; oy += carY; oz += carZ;
            cx += carX; cy += carY; cz += carZ;
        }
        GameCanvas.setLookAt(cameraTransform, ox + lapTimes[0], oy + lapTimes[1], oz + lapTimes[2], cx, cy, cz);
        GameCanvas.setTranslationFixed(trackNode, ox, oy, oz);
        GameCanvas.setTranslationFixed(backgroundNode, ox, oy, oz);

        // --- Camera perspective transition ---
        if (hasSavedMode) {
            modeCounter += dt;
            int blendTime = FixedMath.inverseLerp(0, modeTimer, modeCounter);
            backgroundColor = savedColor + FixedMath.mul(baseColor - savedColor, blendTime);
            GameCanvas.setPerspectiveFixed(camera, backgroundColor, cameraDistance, 6553, 0x4B0000);
            if (modeCounter >= modeTimer) hasSavedMode = false;
        }

    }

    private void triggerKick(int strength) {
        if (kickTimer > 0) return;
        strength = Math.min(0x10000, Math.max(0, strength));
        kickTimer   = 0x8000;
        kickStrength = FixedMath.mul(0x2666, strength);
    }


}
