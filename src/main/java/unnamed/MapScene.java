/*
 * Runs the main map scene of the game: it loads the map assets in stages, animates a camera over
 * the region map, and answers the navigator's requests for item text, visibility, item and icon
 * drawing, and command execution. The navigator owns the screen stack, and this class reacts to it
 * through update, onScreenOpened, onScreenShown and onTransitionEnd. Selection state
 * (selectedTerritory, selectedId, focusTerritory, queuedSlot) is shared by the menu commands in
 * execute and by the drawing callbacks, so a command usually sets a field that a later paint or
 * describe call reads. Taps are hit-tested while items are painted, stored as flag bits, and
 * replayed into the next type-0 input event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The core scene: shows the world map (cursor selection, camera scroll,
 * region card) plus all menu commands.
 */
public final class MapScene extends Scene {
    /**
     * Index of the territory whose card and slot sprite are held, or -1 when none. It is stored as
     * a byte, so selectTerritory narrows its int argument. Whenever it changes, the previous
     * territory's slot sprite is released first. Icons 9 to 11 index slotFrames with it, so it
     * must be 0..9 while those icons are drawn.
     */
    private byte selectedTerritory = -1;
    /**
     * Building slot chosen by command 54, reset to -1 whenever screen 43 opens. describeAction 81
     * to 84 highlight the matching slot, and 85 prices the next level of this slot.
     */
    private byte selectedSlot = -1;
    /**
     * Map region under the cursor on the map screen. It is the target of the final scroll back
     * after path playback, the region whose unlock state enables input on screen 44, and the
     * region that setCursor writes to the world.
     */
    private int selectedId = 0;
    /**
     * Static and shared by every instance. Commands 46 and 47 set it from queuedSlot on screen 10,
     * and commands 66 to 68 index five-entry target tables with it, so it must stay in 0..4 there.
     */
    public static int chosenIndex = 0;
    /**
     * Slot shown on screen 17. Commands 46 and 47 step it forward and back modulo 8: 7 + 1 wraps
     * to 0, and stepping back from 0 is computed as (0 + 7) % 8 = 7.
     */
    private static int menuSlot = 0;
    private Image mapImage;
    private Image buildingImage;
    private Image iconImageA;
    private Image iconImageB;
    private Image iconImageC;
    /**
     * Loading bookkeeping for the 10 to 60 stage. scanIndex walks the slots in World.slotFlags,
     * totalOwnable counts slots with flag bit 2 set, and ownedCount counts those whose sprite has
     * loaded. The ratio of the last two drives progress.
     */
    private int scanIndex;
    private int ownedCount;
    private int totalOwnable;
    /**
     * Flips the direction of rotateRegion on each use of commands 46 and 47 when neither screen 10
     * nor 17 is current and the region is below 12. Command 50 resets it.
     */
    private boolean toggleFlag = false;
    /**
     * Loading stage from 0 to 100. Each stage advances at most once per update, so the screen can
     * redraw between them. describeAction 68 formats this value for display.
     */
    private int progress;
    /**
     * While positive, the 10 to 60 stage only subtracts the frame delta and returns, delaying the
     * next slot scan.
     */
    private int waitTicks = 0;
    /**
     * Portrait sprite id of selectedTerritory, taken from world.portraitSprite and drawn as icon
     * 17 for owned territories. It is set to -1 when a slide to another region starts.
     */
    private int selectedUnits = -1;
    /**
     * Field initializers run after the Scene constructor, so world here is the instance passed to
     * super. The screen size is read once and reused for full-screen painting and for clip resets.
     */
    private final int screenWidth = world.getWidth();
    private final int screenHeight = world.getHeight();
    /**
     * Map point that paintItem keeps centred in the map item. Only the screen-44 tween in update
     * moves it.
     */
    private int camX;
    private int camY;
    /**
     * Linear camera tween state. update moves the camera from scrollFrom toward scrollTo as
     * scrollElapsed grows toward scrollDuration. startScroll sets a 400 ms move, and the hold at
     * each path step lasts 800 ms.
     */
    private int scrollElapsed;
    private int scrollToX;
    private int scrollToY;
    private int scrollFromX;
    private int scrollFromY;
    private int scrollDuration;
    /**
     * scrolling is true while a pending path is being played back. scrollReverse marks the hold
     * phase at a path step, during which that step's region blinks on the map.
     */
    private boolean scrolling;
    private boolean scrollReverse;
    /**
     * Region ids copied from world.pendingPath when playback starts. pathStep indexes the region
     * currently being visited and stays at path.length after playback ends.
     */
    private int[] path;
    private int pathStep = 0;
    /**
     * Stays -1 until screens 7, 8 or 44 open, then becomes 1. It is passed to world.markDirty on
     * those opens and again on every resume.
     */
    private int pendingMode = -1;
    /**
     * Index 0..25 into the collection entries browsed by commands 90 to 93 and drawn by icons 34
     * to 40. Stepping only stops on entries for which World.isBitSet reports the bit as set,
     * unless no other entry qualifies.
     */
    private int focusTerritory = 0;
    /**
     * Own copy of the text shown on screens 49 and 50. describeAction returns it for ids 100 and
     * 101, so the text stays readable after the world's message has been polled away.
     */
    private TextBuffer textBuffer = new TextBuffer(256);
    private boolean textShown;
    /**
     * Last pointer-press position, or -1 when there is none. paintItem tests it against each
     * item's rectangle as that item is drawn.
     */
    private int touchX = -1;
    private int touchY = -1;
    /**
     * Bits set by a tap hit in paintItem. handleInput ORs them into data[1] of the next type-0
     * input and then clears them, so each tap takes effect once.
     */
    private int pointerFlags = 0;
    /**
     * Countdown in milliseconds, started at 600 by startMessage. While it runs, item 50 blinks.
     * When it reaches zero with messagePending set, the navigator pops the screen.
     */
    private int messageTimer;
    private boolean messagePending;
    /**
     * Three frame indices of sprite 354 for each territory 0..9, read by icons 9, 10 and 11 in
     * that order.
     */
    private int[][] slotFrames = {
            {0, 1, 2},
            {1, 2, 0},
            {1, 3, 1},
            {2, 1, 2},
            {2, 2, 3},
            {3, 4, 2},
            {3, 3, 4},
            {4, 4, 3},
            {1, 0, 2},
            {1, 0, 3}};
    /**
     * Static toggle for the slot menu. Item 37 sets it and item 36 clears it. While it is set,
     * items 38 and 39 open territories 6 and 7 instead of 0 and 1.
     */
    private static boolean secondaryMode = false;
    private static int lastSlot;
    /**
     * Region picked by selectFrom, applied in onTransitionEnd once the slide finishes; -1 means
     * nothing is queued. queuedCount keeps the direction so that the follow-up slide matches it.
     */
    private int queuedSlot = -1;
    private int queuedCount = 0;
    /**
     * Static flags set by commands 69, 65 and 70. resetFlags clears all four when a turn is reset
     * and whenever screen 10 opens.
     */
    public static boolean warSeen = false;
    public static boolean taxSeen = false;
    public static boolean offerDeclined = false;
    public static boolean offerAccepted = false;

    static {
        int[][] curvePoints = {{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553},
                {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801},
                {-29491, 16384, 45875, 0, 6553, 0}};
    }

    /**
     * When World.isBitSet(1 << focusTerritory) is false for the starting entry, stepTerritory
     * moves the focus forward to the next available entry. The world is then reset for this scene.
     */
    public MapScene(World world, Resources resources, Navigator navigator, InputState input) {
        super(world, resources, navigator, input);
        if (!World.isBitSet(1 << focusTerritory)) {
            focusTerritory = stepTerritory(0, 1);
        }
        world.reset();
    }

    /**
     * Rewinds loading, so the next update on screens 4 or 6 starts again from stage 0.
     */
    public final void start() {
        progress = 0;
    }

    public final void pause() {
        world.clearSelection();
    }

    /**
     * Screens 4 and 6 restart their loading. The 500 ms sleep blocks the calling thread before the
     * world is marked dirty with the last pending mode.
     */
    public final void resume() {
        switch (navigator.currentScreen()) {
            case 4:
            case 6:
                progress = 0;
                break;
            default:
                break;
        }
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        world.markDirty(pendingMode);
    }

    /**
     * Releases the held slot sprite before dropping the image references, clears flag bit 2
     * through World.clearFlags, and leaves the world not busy.
     */
    public final void dispose() {
        if (this.selectedTerritory != -1) {
            SpriteDrawer.release(world.getSlotSprite(this.selectedTerritory), 0);
        }
        World.clearFlags(2L, 0);
        this.mapImage = null;
        this.iconImageA = null;
        this.iconImageB = null;
        this.iconImageC = null;
        this.world.setBusy(false);
    }

    /**
     * Called once per frame with the elapsed milliseconds. The navigator ticks first, then the
     * message countdown runs, then the work for the current screen.
     */
    public final void update(int delta) {
        this.navigator.tick(delta);
        if (this.messageTimer > 0) {
            this.messageTimer -= delta;
            // Only a pending message pops its screen. A message started with false just stops
            // blinking when the timer runs out.
            if (this.messageTimer <= 0 && this.messagePending) {
                this.navigator.pop();
                this.messagePending = false;
            }
        }
        switch (this.navigator.currentScreen()) {
            case 4:
            case 6: {
                // The short sleep and the yield give other threads time on every frame while
                // loading is under way.
                ImageLoader loader = this.world.getLoader();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                Thread.yield();
                // Loading runs in stages, one step per frame.
                if (this.progress < 10) {
                    // Stage 0 loads the fixed images and counts ownable slots. Each slot takes two
                    // longs in World.slotFlags: the sprite id at 2i and the flags at 2i + 1. Bit 2
                    // of the flags marks a slot whose sprite this scene preloads.
                    this.world.prepareLoading(2);
                    this.mapImage = ImageLoader.load(129);
                    ImageLoader.load(179);
                    this.iconImageA = ImageLoader.load(156);
                    this.iconImageB = ImageLoader.load(157);
                    this.iconImageC = ImageLoader.load(158);
                    this.ownedCount = 0;
                    this.totalOwnable = 0;
                    this.scanIndex = 0;
                    for (int index = 0; index < this.world.slotCount; index++) {
                        if ((World.slotFlags[(index << 1) + 1] & 2L) != 0L) {
                            this.totalOwnable++;
                        }
                    }
                    this.progress = 10;
                    return;
                }
                // The 10 to 60 stage scans slots until one ownable sprite has loaded or the slots
                // run out. Each update call loads at most one sprite.
                if (this.progress < 60) {
                    if (this.waitTicks > 0) {
                        this.waitTicks -= delta;
                        return;
                    }
                    int loaded = 0;
                    // Non-ownable slots are skipped within the same call. An ownable slot that
                    // canLoad refuses sets pending and ends this call, so scanIndex does not
                    // advance and the same slot is tried again on the next update.
                    while (loaded <= 0 && this.scanIndex < this.world.slotCount) {
                        int offset = this.scanIndex << 1;
                        int spriteId = (int) World.slotFlags[offset];
                        long flags = World.slotFlags[offset + 1];
                        boolean pending = false;
                        if ((flags & 2L) != 0L) {
                            if (SpriteDrawer.canLoad(loader, spriteId)) {
                                loaded++;
                                this.ownedCount++;
                            } else {
                                pending = true;
                                break;
                            }
                        }
                        if (!pending) {
                            this.scanIndex++;
                            this.waitTicks = 0;
                        }
                    }
                    // The loaded share is scaled into 10..60, multiplying before dividing. With 3
                    // of 8 loaded, progress is 10 + 150 / 8 = 10 + 18 = 28. With no ownable slots,
                    // progress jumps straight to 60 and never divides by zero.
                    if (this.totalOwnable > 0) {
                        this.progress = 10 + 50 * this.ownedCount / this.totalOwnable;
                        return;
                    }
                    this.progress = 60;
                    return;
                }
                // The 60 to 80 stage only spends one frame before moving on.
                if (this.progress < 80) {
                    this.progress = 80;
                    return;
                }
                // The 80 to 100 stage preloads four world resources in a single frame.
                if (this.progress < 100) {
                    this.world.preload(4);
                    this.world.preload(5);
                    this.world.preload(6);
                    this.world.preload(1);
                    this.progress = 100;
                    return;
                }
                // When loading is done, the fallback screen is set. A pending event or offer then
                // shows the world's next screen, or 42 if that reports -1. Otherwise the end-turn
                // screen, 7 or 8, is shown.
                if (this.progress >= 100) {
                    this.navigator.setFallback(this.navigator.nextOf(9));
                    if (this.world.hasPendingEvent() || this.world.hasPendingOffer()) {
                        int screen = this.world.nextScreen();
                        this.navigator.show(screen != -1 ? screen : 42);
                        return;
                    }
                    this.navigator.show(this.getEndTurnCode());
                }
                return;
            }
            case 10:
            case 14:
            case 17:
            case 43:
            case 51:
                // On the territory screens, input is enabled only while the selected territory is
                // owned.
                this.inputState.setEnabled(this.world.isOwned(this.selectedTerritory));
                return;
            case 40:
                this.world.update();
                return;
            case 44: {
                // Each frame, the camera is the tween start plus the distance scaled by the ratio
                // of elapsed to duration.
                this.scrollElapsed += delta;
                int ratio = MathUtil.ratio(0, this.scrollDuration, this.scrollElapsed);
                this.camX = this.scrollFromX + MathUtil.scale(ratio, this.scrollToX - this.scrollFromX);
                this.camY = this.scrollFromY + MathUtil.scale(ratio, this.scrollToY - this.scrollFromY);
                // Once elapsed passes the duration it is clamped. As an example of playback, path
                // {3, 7} moves to region 3 in 400 ms, holds there for 800 ms, moves to 7, holds,
                // and then moves back to selectedId.
                if (this.scrollElapsed > this.scrollDuration) {
                    this.scrollElapsed = this.scrollDuration;
                    if (this.scrolling) {
                        // Each path step scrolls to the region, then pauses there.
                        if (this.scrollReverse) {
                            this.scrollReverse = false;
                            ++this.pathStep;
                            if (this.pathStep == this.path.length) {
                                this.scrolling = false;
                                this.startScroll(this.selectedId);
                            } else {
                                this.startScroll(this.path[this.pathStep]);
                            }
                        } else {
                            this.scrollReverse = true;
                            // The hold reuses the tween with start equal to target, so the camera
                            // stays put while elapsed drives the blink in paintItem.
                            this.scrollFromX = this.scrollToX;
                            this.scrollFromY = this.scrollToY;
                            this.scrollDuration = 800;
                            this.scrollElapsed = 0;
                        }
                    }
                }
                // Input on the map is enabled only while the cursor region is unlocked.
                this.inputState.setEnabled(this.world.isRegionUnlocked(this.selectedId));
                return;
            }
            default:
                this.inputState.setEnabled(true);
                return;
        }
    }

    public final void paint(Graphics graphics) {
        // The navigator paints the whole screen area, from the origin to the stored width and
        // height.
        this.navigator.paint(graphics, 0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Starts a 400 ms move from the current camera position to the region's map coordinates.
     * Whether the move is part of path playback is decided by the caller.
     */
    private void startScroll(int territoryId) {
        this.scrollFromX = this.camX;
        this.scrollFromY = this.camY;
        this.scrollToX = this.world.regionX(territoryId);
        this.scrollToY = this.world.regionY(territoryId);
        this.scrollDuration = 400;
        this.scrollElapsed = 0;
    }

    public final void onScreenOpened(int screen) {
        // Resources are flushed on every screen open, before any per-screen setup.
        this.resources.flush();
        switch (screen) {
            case 4:
                this.world.openPage(8);
                return;
            case 6:
                this.world.openDefaultPage();
                return;
            case 7:
            case 8:
                // Screens 7 and 8 share the map's dirty mode 1.
                this.pendingMode = 1;
                this.world.markDirty(this.pendingMode);
                return;
            case 10:
                // Screen 10 clears the turn flags and selects a territory, preferring the world's
                // pending region, then the home region, then territory 0.
                resetFlags();
                if (this.world.pendingRegion() != -1) {
                    this.selectTerritory(this.world.pendingRegion());
                    return;
                }
                if (World.hasHomeRegion()) {
                    this.selectTerritory(World.homeRegion());
                    return;
                }
                this.selectTerritory(0);
                return;
            case 11:
                return;
            case 43:
                this.selectedSlot = -1;
                return;
            case 44: {
                this.pendingMode = 1;
                this.world.markDirty(this.pendingMode);
                // The check for region 35 matters only for its setMapCursor(3, 0) call, because
                // selectedId is then overwritten with cursorRegion. Command 71 leaves the cursor
                // at 35.
                this.selectedId = this.world.currentRegion();
                if (this.selectedId == 35) {
                    this.selectedId = 0;
                    this.world.setMapCursor(3, 0);
                }
                this.selectedId = this.world.cursorRegion;
                this.scrollToX = this.world.regionX(this.selectedId);
                this.scrollToY = this.world.regionY(this.selectedId);
                this.scrollFromX = this.scrollToX;
                this.scrollFromY = this.scrollToY;
                // Elapsed equal to the duration puts the camera at rest on the region, with no
                // animation. The first update then sets the camera to the starting point.
                this.scrollDuration = 400;
                this.scrollElapsed = 400;
                this.scrolling = false;
                this.scrollReverse = false;
                this.world.setMapMode(true);
                break;
            }
            case 51:
                this.selectTerritory(World.homeRegion());
                return;
            default:
                break;
        }
    }

    public final void onScreenClosed(int screen) {
    }

    public final void onScreenShown(int screen) {
        // Screen 39 ends the turn at once and shows the end-turn screen.
        switch (this.navigator.currentScreen()) {
            case 39:
                this.world.clearSelection();
                this.navigator.show(this.getEndTurnCode());
                this.world.setTurnEnded(true);
                break;
            default:
                break;
        }

        // currentScreen is read again here, after the first switch may have called show. Screens
        // 42, 44 and 46 first try a pending message or path, then the one-time tip for actions 3,
        // 4 and 6.
        switch (this.navigator.currentScreen()) {
            case 42:
                this.openAction(3);
                break;
            case 44:
                this.openAction(4);
                break;
            case 46:
                this.openAction(6);
                break;
            default:
                break;
        }

        // When the shown screen has a successor, a non-pending message starts. Item 50 then blinks
        // for 600 ms without popping anything.
        if (this.navigator.nextOf(screen) != -1) {
            this.startMessage(false);
        }
    }

    public final void onTransitionEnd() {
        // Completes a slide started by selectFrom. The queued region is selected, then the
        // navigator slides 10 after a forward move or 8 otherwise. Clearing the queue makes later
        // transition ends do nothing.
        if (this.queuedSlot != -1) {
            this.selectTerritory(this.queuedSlot);
            if (this.queuedCount > 0) {
                this.navigator.slide(10);
            } else {
                this.navigator.slide(8);
            }

            this.queuedSlot = -1;
        }
    }

    public final int keyAction(int key) {
        // Every key gives -2, whichever key it is.
        return -2;
    }

    public final int commandMode(int command) {
        // Returns -5 while the navigator is transitioning, -1 for commands 2, 3, 5, 71 and 72, and
        // -3 for any other command.
        if (this.navigator.isTransitioning()) {
            return -5;
        }

        switch (command) {
            case 2:
            case 3:
            case 5:
            case 71:
            case 72:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isMessageActive() {
        return this.messagePending;
    }

    public final void showMessage() {
        // Starts a 600 ms message that pops its screen when the countdown ends in update.
        this.startMessage(true);
    }

    private void selectTerritory(int territoryId) {
        // Nothing happens when the id is already selected. Otherwise input is reset, the old slot
        // sprite is released, and canLoad is polled for the new sprite up to eight times with
        // World.idle between tries. After eight failures the selection goes ahead without the
        // sprite loaded.
        if (territoryId != this.selectedTerritory) {
            this.inputState.reset();
            if (this.selectedTerritory != -1) {
                SpriteDrawer.release(this.world.getSlotSprite(this.selectedTerritory), 0);
            }

            int attempts = 0;
            while (attempts < 8 && !SpriteDrawer.canLoad(this.world.getLoader(), this.world.getSlotSprite(territoryId))) {
                ++attempts;
                World.idle();
            }

            this.selectedUnits = this.world.portraitSprite(territoryId);
            this.selectedTerritory = (byte) territoryId;
        }
    }

    private void paintSlotBar(Graphics graphics, int x, int y) {
        // Draws a level bar, for owned territories only: a black frame 25 px wide, then four
        // segments 5 px wide at 6 px steps. Segment 0 is always lit.
        if (this.world.isOwned(this.selectedTerritory)) {
            int level = this.world.fillLevel(this.selectedTerritory);
            graphics.setColor(0);
            graphics.fillRect(x - 1, y - 1, 25, 5);
            graphics.setColor(5089957);
            graphics.fillRect(x, y, 5, 3);
            // Segment n of 1..3 is lit when the level exceeds its threshold. For a level of
            // 140000, segments 1 and 2 are lit (above 98304 and 131072), and segment 3 stays dark
            // (not above 163840).
            for (int segment = 1; segment < 4; ++segment) {
                switch (segment) {
                    case 1:
                        if (level > 98304) {
                            graphics.setColor(5089957);
                            break;
                        }
                        graphics.setColor(5006701);
                        break;
                    case 2:
                        if (level > 131072) {
                            graphics.setColor(5089957);
                            break;
                        }
                        graphics.setColor(5006701);
                        break;
                    case 3:
                        if (level > 163840) {
                            graphics.setColor(5089957);
                            break;
                        }
                        graphics.setColor(5006701);
                        break;
                    case 4:
                        if (level >= 196608) {
                            graphics.setColor(5089957);
                            break;
                        }
                        graphics.setColor(5006701);
                        break;
                    default:
                        break;
                }

                graphics.fillRect(x + segment * 6, y, 5, 3);
            }
        }
    }

    private void setCursor(int region, int mode) {
        // Keeps selectedId and the world's map cursor in step. The mode is passed through to
        // world.setMapCursor unchanged.
        this.selectedId = region;
        this.world.setMapCursor(mode, this.selectedId);
    }

    private void openSelectedRegion() {
        this.world.enterRegion(this.selectedId);
    }

    /**
     * Returns true only when a world message is shown. The first message pushes screen 49, and
     * later ones replace it while textShown is set, so successive messages reuse one screen. The
     * world's path is cleared only when no message was shown, so a path waits behind any messages.
     */
    private boolean tryOpenOffer() {
        TextBuffer message = this.world.pollMessage();
        if (message != null) {
            if (this.textShown) {
                this.navigator.replace(49);
            } else {
                this.navigator.push(49);
            }

            // The message is copied into textBuffer, which describeAction 100 and 101 return.
            this.textBuffer.setLength(0);
            this.textBuffer.append(message);
            this.textShown = true;
            return true;
        }

        int[] pendingPath = this.world.pendingPath();
        // A pending path starts playback at its first element, so it must hold at least one
        // region.
        if (pendingPath != null) {
            this.scrolling = true;
            this.pathStep = 0;
            this.path = pendingPath;
            this.startScroll(pendingPath[0]);
        }

        this.world.clearPath();
        return false;
    }

    private void openAction(int actionId) {
        // Messages and paths take priority over tips. Otherwise the tip for this action id is
        // shown on screen 50 the first time only, and is marked so it never shows again.
        if (this.tryOpenOffer()) {
            return;
        }

        if (!World.isTipShown(actionId)) {
            this.world.markTipShown(actionId);
            this.navigator.push(50);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.resources.text(137));
        }
    }

    public final void handleInput(int type, int[] data) {
        // All input is ignored while the navigator is busy, so taps made during that time are lost
        // rather than queued.
        if (this.navigator.isBusy()) {
            return;
        }

        // Tap flags recorded during painting are merged into the next type-0 event before the
        // navigator sees it.
        if (this.pointerFlags != 0 && type == 0) {
            data[1] |= this.pointerFlags;
            this.pointerFlags = 0;
        }

        this.navigator.handleInput(type, data);
        switch (type) {
            case 0:
                return;
            case 1:
                // For type 1 events, data[0] of 0 records the press position for hit-testing, and
                // 2 clears it.
                if (data[0] == 0) {
                    this.touchX = data[1];
                    this.touchY = data[2];
                    return;
                }

                if (data[0] == 2) {
                    this.touchX = -1;
                    this.touchY = -1;
                }
                break;
            default:
                break;
        }
    }

    public final void clearPointer() {
        // Drops pending tap flags and the stored press, so no stale tap fires on the next paint or
        // input.
        this.pointerFlags = 0;
        this.touchX = -1;
        this.touchY = -1;
    }

    // Steps |count| available entries from startIndex, wrapping around the 26 entries.
    private static int stepTerritory(int startIndex, int count) {
        // With count 0 the loop never runs, and startIndex is returned.
        int direction = MathUtil.sign(count);
        int remaining = Math.abs(count);
        int index = startIndex;
        for (; remaining > 0; remaining--) {
            do {
                // Java's % keeps the sign, so stepping back from 0 gives -1, which is mapped to
                // 25. Stepping forward from 25 gives 26 % 26 = 0. An entry counts as available
                // when World.isBitSet(1 << index) is true.
                if ((index = (index + direction) % 26) < 0) {
                    index = 25;
                }
            } while (startIndex != index && !World.isBitSet(1 << index));

            // Coming back round to startIndex means no other entry is available, so the start is
            // returned.
            if (startIndex == index) {
                return index;
            }
        }

        return index;
    }

    /**
     * Builds the text for an item id, usually in a fresh resources buffer. Some ids return a
     * resource text or textBuffer directly, and any id not handled here goes to world.describe.
     */
    public final TextBuffer describeAction(int id) {
        TextBuffer buffer = this.resources.buffer();
        if (id == 4) {
            this.world.appendMoney(this.world.money(), buffer);
            return buffer;
        }

        // Ids 34..57 map to stats 0..23, and ids 10..33 map to regions 0..23. For example, id 45
        // shows stat 11, and id 12 names region 2, or shows text 157 while that region is locked.
        if (id >= 34 && id <= 57) {
            World.appendStat(World.statValue(id - 34), buffer);
            return buffer;
        }

        if (id >= 10 && id <= 33) {
            int region = id - 10;
            if (this.world.isRegionUnlocked(region)) {
                return this.resources.text(World.nameTextId(this.world.regionType(region)));
            }

            return this.resources.text(157);
        }

        switch (id) {
            case 4:
                this.world.appendMoney(World.baseAmount(), buffer);
                return buffer;
            case 5:
                this.world.appendMoney(this.world.price(this.selectedTerritory), buffer);
                return buffer;
            case 8:
                this.world.appendTime(World.totalPlayTime(), true, buffer);
                return buffer;
            case 58:
                this.world.appendTime(World.bestPlayTime(), true, buffer);
                return buffer;
            case 63:
            case 98:
                return this.world.screenTitle(this.navigator.currentScreen());
            case 64: {
                // Appends text 83 and the territory name, then formats pattern 84 with the price
                // into a second buffer. The pooled args array is released within the same call, so
                // obtain and release stay paired.
                TextBuffer formatted = this.resources.buffer();
                int[] args = ArrayPool.instance().obtain(1);
                args[0] = this.world.price(this.selectedTerritory);
                buffer.append(this.resources.text(83).asString());
                buffer.append(this.resources.text(this.world.territoryNameId(this.selectedTerritory)));
                TextBuffer pattern = this.resources.text(84);
                this.resources.format(formatted, pattern, args);
                buffer.append(formatted);
                ArrayPool.instance().release();
                return buffer;
            }
            case 66:
            case 67:
                return this.resources.appendStatus(buffer);
            case 68:
                return World.formatProgress(this.progress, buffer);
            case 72:
                return this.resources.text(World.nameTextId(this.world.regionType(this.world.selectedRegion)));
            case 81: {
                // Ids 81..84 describe building slots 0..3 of the selected territory, each marked
                // when it matches selectedSlot.
                byte level = World.buildingLevel(this.selectedTerritory, 0);
                this.world.appendBuilding(level, 4, this.selectedSlot == 0, buffer);
                return buffer;
            }
            case 82: {
                byte level = World.buildingLevel(this.selectedTerritory, 1);
                this.world.appendBuilding(level, 4, this.selectedSlot == 1, buffer);
                return buffer;
            }
            case 83: {
                byte level = World.buildingLevel(this.selectedTerritory, 2);
                this.world.appendBuilding(level, 4, this.selectedSlot == 2, buffer);
                return buffer;
            }
            case 84: {
                byte level = World.buildingLevel(this.selectedTerritory, 3);
                this.world.appendBuilding(level, 4, this.selectedSlot == 3, buffer);
                return buffer;
            }
            case 85: {
                // While the slot's level is below 4, shows the cost of the next level. At 4 or
                // above, text 6 is returned instead.
                byte level;
                if ((level = World.buildingLevel(this.selectedTerritory, this.selectedSlot)) < 4) {
                    this.world.appendMoney(this.world.upgradeCost(this.selectedTerritory, this.selectedSlot, level + 1), buffer);
                } else if (level >= 4) {
                    return this.resources.text(6);
                }
                return buffer;
            }
            case 97:
                this.world.appendMoney(this.world.income(this.selectedTerritory), buffer);
                return buffer;
            case 100:
            case 101:
                return this.textBuffer;
            case 117: {
                // An owned territory shows its name. Otherwise text 157 is shown, and on screen 10
                // a position is added, such as 3/5 when selectedTerritory is 2.
                if (this.world.isOwned(this.selectedTerritory)) {
                    return this.resources.text(this.world.territoryNameId(this.selectedTerritory));
                }

                buffer.append(this.resources.text(157));
                if (this.navigator.currentScreen() == 10) {
                    buffer.append(" ");
                    buffer.append(this.selectedTerritory + 1);
                    buffer.append("/");
                    buffer.append(5);
                }

                return buffer;
            }
            case 118: {
                TextBuffer pattern = null;
                int patternId = -1;
                // Formats the current region's elapsed time by gameMode: 100 gives round, minutes
                // and seconds; 101 gives whole seconds; 102 gives minutes and seconds. For 125000
                // ms, seconds is 125, giving minutes 2 and seconds 5.
                int seconds = this.world.elapsedMillis(this.world.currentRegion()) / 1000;
                byte round = this.world.roundNumber(this.world.currentRegion());
                int[] args = null;
                switch (Navigator.gameMode) {
                    case 100:
                        patternId = 79;
                        args = ArrayPool.instance().obtain(3);
                        args[0] = round;
                        args[1] = seconds / 60;
                        args[2] = seconds % 60;
                        break;
                    case 101:
                        patternId = 80;
                        args = ArrayPool.instance().obtain(1);
                        args[0] = seconds;
                        break;
                    case 102:
                        patternId = 81;
                        args = ArrayPool.instance().obtain(2);
                        args[0] = seconds / 60;
                        args[1] = seconds % 60;
                        break;
                    default:
                        break;
                }

                if (patternId != -1) {
                    pattern = this.resources.text(patternId);
                }

                if (pattern != null) {
                    this.resources.format(buffer, pattern, args);
                }

                // Other game modes obtain no pool array and leave the buffer empty, so release
                // runs only when an array was obtained.
                if (args != null) {
                    ArrayPool.instance().release();
                }

                return buffer;
            }
            // Ids 121..126 describe offers 0..5, with zero and null for the other arguments.
            case 121:
                return OfferFactory.describe(0, 0, null);
            case 122:
                return OfferFactory.describe(1, 0, null);
            case 123:
                return OfferFactory.describe(2, 0, null);
            case 124:
                return OfferFactory.describe(3, 0, null);
            case 125:
                return OfferFactory.describe(4, 0, null);
            case 126:
                return OfferFactory.describe(5, 0, null);
            case 134:
                return buffer;
            case 135:
                return this.resources.text(this.world.regionStyle(this.world.selectedRegion));
            case 169:
                return this.world.entryName(this.focusTerritory);
            case 170:
                if (World.useAltUnits()) {
                    return this.world.entryDescription(this.focusTerritory);
                }
                // Without alternate units, entries 7, 15 and 18 use their own texts. Every other
                // entry uses the world's description.
                switch (this.focusTerritory) {
                    case 7:
                        return this.resources.text(175);
                    case 15:
                        return this.resources.text(192);
                    case 18:
                        return this.resources.text(199);
                    default:
                        return this.world.entryDescription(this.focusTerritory);
                }
            // Ids 172..176 name the entries two and one before the focus, the focus itself, and
            // one and two after it. stepTerritory skips unavailable entries.
            case 172:
                return this.world.entryName(stepTerritory(this.focusTerritory, -2));
            case 173:
                return this.world.entryName(stepTerritory(this.focusTerritory, -1));
            case 174:
                return this.world.entryName(this.focusTerritory);
            case 175:
                return this.world.entryName(stepTerritory(this.focusTerritory, 1));
            case 176:
                return this.world.entryName(stepTerritory(this.focusTerritory, 2));
            case 179:
                if (this.world.isOwned(this.selectedTerritory)) {
                    return buffer.append("");
                }

                return this.resources.text(157);
            case 190:
                if (this.world.isOwned(this.selectedTerritory)) {
                    buffer.append(this.resources.text(236));
                    buffer.append(" :");
                    return buffer;
                }

                return buffer.append("");
            case 191:
                if (this.world.isOwned(this.selectedTerritory)) {
                    // The last level value is shifted right by 12, which divides by 4096 and
                    // rounds down: 40960 gives 10.
                    buffer.append(World.formatNumber(this.world.levelValue(this.selectedTerritory,
                            (byte) (this.world.levelCount(this.selectedTerritory) - 1)) >> 12));
                    buffer.append(" ");
                    if (World.useAltUnits()) {
                        this.resources.resolve(this.resources.text(259));
                    } else {
                        this.resources.resolve(this.resources.text(260));
                    }
                    return buffer;
                }

                return buffer.append("");
            case 192:
                if (this.world.isOwned(this.selectedTerritory)) {
                    buffer.append(this.resources.text(109));
                    buffer.append(" :");
                    return buffer;
                }

                return buffer.append("");
            // Ids 196..199 show scores 3 down to 0, and id 200 shows the total.
            case 196:
                this.world.appendMoney(this.world.scoreAt(3), buffer);
                return buffer;
            case 197:
                this.world.appendMoney(this.world.scoreAt(2), buffer);
                return buffer;
            case 198:
                this.world.appendMoney(this.world.scoreAt(1), buffer);
                return buffer;
            case 199:
                this.world.appendMoney(this.world.scoreAt(0), buffer);
                return buffer;
            case 200:
                this.world.appendMoney(this.world.totalScore(), buffer);
                return buffer;
            case 201: {
                // Ids 201..205 each check four regions (201 checks 0 to 3, 202 checks 4 to 7, up
                // to 205 for 16 to 19). Each region whose level is 0, 1 or 2 adds 25, so two such
                // regions show 50%, and none shows empty text.
                int count = 0;
                if (World.levelOf(World.regionState(0)) >= 0 && World.levelOf(World.regionState(0)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(1)) >= 0 && World.levelOf(World.regionState(1)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(2)) >= 0 && World.levelOf(World.regionState(2)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(3)) >= 0 && World.levelOf(World.regionState(3)) < 3) {
                    count++;
                }
                int percent;
                if ((percent = count * 25) == 0) {
                    buffer.append("");
                } else {
                    buffer.append(new StringBuffer().append("").append(percent).append("%").toString());
                }
                return buffer;
            }
            case 202: {
                int count = 0;
                if (World.levelOf(World.regionState(4)) >= 0 && World.levelOf(World.regionState(4)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(5)) >= 0 && World.levelOf(World.regionState(5)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(6)) >= 0 && World.levelOf(World.regionState(6)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(7)) >= 0 && World.levelOf(World.regionState(7)) < 3) {
                    count++;
                }
                int percent;
                if ((percent = count * 25) == 0) {
                    buffer.append("");
                } else {
                    buffer.append(new StringBuffer().append("").append(percent).append("%").toString());
                }
                return buffer;
            }
            case 203: {
                int count = 0;
                if (World.levelOf(World.regionState(8)) >= 0 && World.levelOf(World.regionState(8)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(9)) >= 0 && World.levelOf(World.regionState(9)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(10)) >= 0 && World.levelOf(World.regionState(10)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(11)) >= 0 && World.levelOf(World.regionState(11)) < 3) {
                    count++;
                }
                int percent;
                if ((percent = count * 25) == 0) {
                    buffer.append("");
                } else {
                    buffer.append(new StringBuffer().append("").append(percent).append("%").toString());
                }
                return buffer;
            }
            case 204: {
                int count = 0;
                if (World.levelOf(World.regionState(12)) >= 0 && World.levelOf(World.regionState(12)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(13)) >= 0 && World.levelOf(World.regionState(13)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(14)) >= 0 && World.levelOf(World.regionState(14)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(15)) >= 0 && World.levelOf(World.regionState(15)) < 3) {
                    count++;
                }
                int percent;
                if ((percent = count * 25) == 0) {
                    buffer.append("");
                } else {
                    buffer.append(new StringBuffer().append("").append(percent).append("%").toString());
                }
                return buffer;
            }
            case 205: {
                int count = 0;
                if (World.levelOf(World.regionState(16)) >= 0 && World.levelOf(World.regionState(16)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(17)) >= 0 && World.levelOf(World.regionState(17)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(18)) >= 0 && World.levelOf(World.regionState(18)) < 3) {
                    count++;
                }
                if (World.levelOf(World.regionState(19)) >= 0 && World.levelOf(World.regionState(19)) < 3) {
                    count++;
                }
                int percent;
                if ((percent = count * 25) == 0) {
                    buffer.append("");
                } else {
                    buffer.append(new StringBuffer().append("").append(percent).append("%").toString());
                }
                return buffer;
            }
            case 206:
                this.world.appendMoney(this.world.money(), buffer);
                return buffer;
            case 210:
                return this.resources.text(74);
            default:
                return this.world.describe(id, buffer);
        }
    }

    /**
     * Restarts the 600 ms countdown. Only a pending message pops its screen when the countdown
     * ends.
     */
    private void startMessage(boolean pending) {
        this.messageTimer = 600;
        this.messagePending = pending;
    }

    public final int itemVisibility(int item) {
        // Returns -1 for an item whose listed condition holds and 0 otherwise. Unlisted items
        // always give 0. Because checkCondition defaults to true, item 27 (condition 30) always
        // returns -1.
        switch (item) {
            case 1:
                if (this.checkCondition(2)) {
                    return -1;
                }
                break;
            case 2:
                if (this.checkCondition(12)) {
                    return -1;
                }
                break;
            case 4:
                if (this.checkCondition(3)) {
                    return -1;
                }
                break;
            case 5:
                if (this.checkCondition(4)) {
                    return -1;
                }
                break;
            case 6:
                if (this.checkCondition(5)) {
                    return -1;
                }
                break;
            case 7:
                if (this.checkCondition(6)) {
                    return -1;
                }
                break;
            case 8:
                // Items 8..12 return -1 while stage progress 0..4 is zero, and items 13..17 while
                // unlocked[4] down to unlocked[0] is false.
                if (World.stageProgress[0] == 0) {
                    return -1;
                }
                break;
            case 9:
                if (World.stageProgress[1] == 0) {
                    return -1;
                }
                break;
            case 10:
                if (World.stageProgress[2] == 0) {
                    return -1;
                }
                break;
            case 11:
                if (World.stageProgress[3] == 0) {
                    return -1;
                }
                break;
            case 12:
                if (World.stageProgress[4] == 0) {
                    return -1;
                }
                break;
            case 13:
                if (!World.unlocked[4]) {
                    return -1;
                }
                break;
            case 14:
                if (!World.unlocked[3]) {
                    return -1;
                }
                break;
            case 15:
                if (!World.unlocked[2]) {
                    return -1;
                }
                break;
            case 16:
                if (!World.unlocked[1]) {
                    return -1;
                }
                break;
            case 17:
                if (!World.unlocked[0]) {
                    return -1;
                }
                break;
            case 18:
                if (this.world.isRegionUnlocked(this.selectedId)) {
                    return -1;
                }
                break;
            case 20:
                if (this.checkCondition(7)) {
                    return -1;
                }
                break;
            case 21:
                if (this.checkCondition(8)) {
                    return -1;
                }
                break;
            case 22:
                if (this.checkCondition(9)) {
                    return -1;
                }
                break;
            case 23:
                if (this.checkCondition(10)) {
                    return -1;
                }
                break;
            case 24:
                // Items 24..26 test awards 2, 1 and 0 of the territory at chosenIndex.
                if (!World.hasAward(chosenIndex, 2)) {
                    return -1;
                }
                break;
            case 25:
                if (!World.hasAward(chosenIndex, 1)) {
                    return -1;
                }
                break;
            case 26:
                if (!World.hasAward(chosenIndex, 0)) {
                    return -1;
                }
                break;
            case 27:
                if (this.checkCondition(30)) {
                    return -1;
                }
                break;
            case 42:
                if (!this.resources.canScroll(-1)) {
                    return -1;
                }
                break;
            case 43:
                if (!this.resources.canScroll(1)) {
                    return -1;
                }
                break;
            case 50: {
                // Blinks while a message is running, hidden while a busy transition is pending.
                boolean visible;
                if (this.messageTimer > 0) {
                    // Blinks every 100 ms of the countdown. At 600, 600 / 100 = 6 is even and
                    // gives 0; at 550 the result 5 is odd and gives -1.
                    visible = this.messageTimer / 100 % 2 == 0;
                } else {
                    int screen = this.navigator.currentScreen();
                    // With no message running, the item returns -1 only while the current screen
                    // has a successor and the navigator is busy.
                    visible = !(this.navigator.nextOf(screen) != -1 && this.navigator.isBusy());
                }

                if (!visible) {
                    return -1;
                }
                break;
            }
            case 51:
            case 52:
                // Both region arrows return -1 unless the owned list has more than one entry.
                if (!this.hasMultipleRegions()) {
                    return -1;
                }
                break;
            case 54:
                // Items 54..63 return -1 when canBuy is true for territories 0..9. Items 64..72
                // return -1 when territories 0..8 are owned, and item 73 does the same for
                // territory 10.
                if (this.world.canBuy((byte) 0)) {
                    return -1;
                }
                break;
            case 55:
                if (this.world.canBuy((byte) 1)) {
                    return -1;
                }
                break;
            case 56:
                if (this.world.canBuy((byte) 2)) {
                    return -1;
                }
                break;
            case 57:
                if (this.world.canBuy((byte) 3)) {
                    return -1;
                }
                break;
            case 58:
                if (this.world.canBuy((byte) 4)) {
                    return -1;
                }
                break;
            case 59:
                if (this.world.canBuy((byte) 5)) {
                    return -1;
                }
                break;
            case 60:
                if (this.world.canBuy((byte) 6)) {
                    return -1;
                }
                break;
            case 61:
                if (this.world.canBuy((byte) 7)) {
                    return -1;
                }
                break;
            case 62:
                if (this.world.canBuy((byte) 8)) {
                    return -1;
                }
                break;
            case 63:
                if (this.world.canBuy((byte) 9)) {
                    return -1;
                }
                break;
            case 64:
                if (this.world.isOwned((byte) 0)) {
                    return -1;
                }
                break;
            case 65:
                if (this.world.isOwned((byte) 1)) {
                    return -1;
                }
                break;
            case 66:
                if (this.world.isOwned((byte) 2)) {
                    return -1;
                }
                break;
            case 67:
                if (this.world.isOwned((byte) 3)) {
                    return -1;
                }
                break;
            case 68:
                if (this.world.isOwned((byte) 4)) {
                    return -1;
                }
                break;
            case 69:
                if (this.world.isOwned((byte) 5)) {
                    return -1;
                }
                break;
            case 70:
                if (this.world.isOwned((byte) 6)) {
                    return -1;
                }
                break;
            case 71:
                if (this.world.isOwned((byte) 7)) {
                    return -1;
                }
                break;
            case 72:
                if (this.world.isOwned((byte) 8)) {
                    return -1;
                }
                break;
            case 73:
                if (this.world.isOwned((byte) 10)) {
                    return -1;
                }
                break;
            case 74:
                // Items 74 and 75 return 0 only for an owned territory that cannot be bought, the
                // same test that command 16 uses.
                if (!this.world.canBuy(this.selectedTerritory) && this.world.isOwned(this.selectedTerritory)) {
                    break;
                }
                return -1;
            case 75:
                if (!this.world.canBuy(this.selectedTerritory) && this.world.isOwned(this.selectedTerritory)) {
                    break;
                }
                return -1;
            default:
                break;
        }

        return 0;
    }

    public final void paintItem(Graphics graphics, int item, int left, int top, int right, int bottom) {
        // Draws one layout item into its rectangle, then tests the stored press against that same
        // rectangle. Taps therefore resolve against items in drawing order, and the first handled
        // hit uses up the press.
        switch (item) {
            case 1:
                this.world.paintPanel(graphics, left, top, right, bottom);
                break;
            case 3: {
                // Centres camera point (camX, camY) in the item. With left 0, right 240 and camX
                // 300, originX is 120 - 300 = -180, so map x 300 lands at screen x 120. The shift
                // binds more loosely than the subtraction, so the half width is (right - left) >>
                // 1.
                int originX = (right - left >> 1) + left - this.camX;
                int originY = (bottom - top >> 1) + top - this.camY;
                graphics.setClip(left, top, right - left, bottom - top);
                graphics.drawImage(this.mapImage, originX, originY, Graphics.LEFT | Graphics.TOP);
                // Draws an 8 by 8 marker centred on each of the first 20 regions, clipped to the
                // item's rectangle.
                for (int index = 0; index < 20; index++) {
                    int x = originX + this.world.regionX(index) - 4;
                    int y = originY + this.world.regionY(index) - 4;
                    // Regions that are locked or still ahead on the scroll path are drawn grey.
                    boolean dimmed;
                    check: {
                        if (!this.world.isRegionUnlocked(index)) {
                            dimmed = true;
                        } else if (this.scrolling) {
                            for (int step = this.pathStep + 1; step < this.path.length; step++) {
                                if (this.path[step] == index) {
                                    dimmed = true;
                                    break check;
                                }
                            }
                            if (this.path[this.pathStep] == index) {
                                dimmed = !(this.scrollReverse && this.scrollElapsed / 200 % 2 == 0);
                            } else {
                                dimmed = false;
                            }
                        } else if (this.pathStep == 0) {
                            int[] pendingPath = this.world.pendingPath();
                            for (int step = 0; pendingPath != null && step < pendingPath.length; step++) {
                                if (pendingPath[step] == index) {
                                    dimmed = true;
                                    break check;
                                }
                            }
                            dimmed = false;
                        } else {
                            dimmed = false;
                        }
                    }

                    // Colour precedence is dimmed first, then contested, then the normal colour.
                    graphics.setColor(dimmed ? 8684676 : this.world.isContested(index) ? 1128703 : 65280);
                    graphics.drawLine(x + 1, y, x + 6, y);
                    graphics.drawLine(x + 1, y + 7, x + 6, y + 7);
                    graphics.drawLine(x, y + 1, x, y + 6);
                    graphics.drawLine(x + 7, y + 1, x + 7, y + 6);
                    // A region with a marker gets a filled centre framed in black. Other regions
                    // get a plain black centre.
                    if (this.world.hasMarker(index)) {
                        graphics.fillRect(x + 2, y + 2, 4, 4);
                        graphics.setColor(0);
                        graphics.drawRect(x + 1, y + 1, 5, 5);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(x + 1, y + 1, 6, 6);
                    }
                }
                // Restores the full-screen clip so that later items are not cut to the map's
                // rectangle.
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 4:
                // Region styles 62 and 63 pick their own icon image. Any other style uses the
                // third one.
                if (this.world.regionStyle(this.world.currentRegion()) == 62) {
                    graphics.drawImage(this.iconImageA, left, top, Graphics.LEFT | Graphics.TOP);
                    break;
                }

                if (this.world.regionStyle(this.world.currentRegion()) == 63) {
                    graphics.drawImage(this.iconImageB, left, top, Graphics.LEFT | Graphics.TOP);
                    break;
                }

                graphics.drawImage(this.iconImageC, left, top, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                // Text fields 24 and 30 are painted through resources, with the first one moved
                // down 13 px.
                this.resources.paintText(left, top + 13, right, bottom, 24);
                break;
            case 6:
                this.resources.paintText(left, top, right, bottom, 30);
                break;
            case 44:
                // The building image is chosen by selectedTerritory 0..7 on each paint. Other
                // values keep whatever image was loaded last.
                switch (this.selectedTerritory) {
                    case 0:
                        this.buildingImage = ImageLoader.load(119);
                        break;
                    case 1:
                        this.buildingImage = ImageLoader.load(126);
                        break;
                    case 2:
                        this.buildingImage = ImageLoader.load(118);
                        break;
                    case 3:
                        this.buildingImage = ImageLoader.load(124);
                        break;
                    case 4:
                        this.buildingImage = ImageLoader.load(116);
                        break;
                    case 5:
                        this.buildingImage = ImageLoader.load(121);
                        break;
                    case 6:
                        this.buildingImage = ImageLoader.load(125);
                        break;
                    case 7:
                        this.buildingImage = ImageLoader.load(120);
                        break;
                    default:
                        break;
                }

                graphics.drawImage(this.buildingImage, left, top, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }

        // The press must be recorded (not -1) and lie inside the rectangle, with edges included.
        if (this.touchX >= 0 && this.touchY >= 0 && this.touchX >= left && this.touchX <= right
                && this.touchY >= top && this.touchY <= bottom) {
            boolean handled = false;
            // The flags are reset on every hit, so only the bits of the item hit last remain.
            this.pointerFlags = 0;
            switch (item) {
                // Items 7..10 turn a tap into fixed flag bits, which handleInput delivers with the
                // next type-0 input.
                case 7:
                    this.pointerFlags |= 8196;
                    handled = true;
                    break;
                case 8:
                    this.pointerFlags |= 16640;
                    handled = true;
                    break;
                case 9:
                    this.pointerFlags |= 32784;
                    handled = true;
                    break;
                case 10:
                    this.pointerFlags |= 65600;
                    handled = true;
                    break;
                case 24:
                    // Items 24..35 select menu index item - 24 on the focused entry, so item 27
                    // selects 3. Outside screen 26 they also queue flag bits 4128.
                    System.out.println("inside scenemenu menuitem  11111111    " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 0);
                    this.navigator.select(0);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  11111111 aaaaaaaaa      " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    handled = true;
                    break;
                case 25:
                    System.out.println("inside scenemenu menuitem  22222        " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 1);
                    this.navigator.select(1);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  2222222  aaaaaaaaaaaaa     " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 26:
                    System.out.println("inside scenemenu menuitem  33333       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 2);
                    this.navigator.select(2);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  3333333  aaaaaaaaaaaa     " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 27:
                    System.out.println("inside scenemenu menuitem  444444       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 3);
                    this.navigator.select(3);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  4444444   aaaaaaaaaaaaaaa    " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 28:
                    System.out.println("inside scenemenu menuitem  5555555        " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 4);
                    this.navigator.select(4);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  555555  aaaaaaaaaaaaaaa     " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 29:
                    System.out.println("inside scenemenu menuitem  666666       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    System.out.println("inside scenemenu menuitem  66666   aaaaaaaaaaaaaa    " + this.navigator.focusIndex());
                    System.out.println("inside scenemenu menuitem  666666       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    System.out.println("inside scenemenu menuitem  66666   aaaaaaaaaaaaaa    " + this.navigator.focusIndex());
                    this.navigator.setItem(this.navigator.focusIndex(), 5);
                    this.navigator.select(5);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  66666   aaaaaaaaaaaaaa    " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 30:
                    System.out.println("inside scenemenu menuitem  77777       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 6);
                    this.navigator.select(6);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  77777   aaaaaaaaaaaaa    " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 31:
                    System.out.println("inside scenemenu menuitem  8888888       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 7);
                    this.navigator.select(7);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  888888    aaaaaaaaaaaaa   " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 32:
                    System.out.println("inside scenemenu menuitem  99999       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 8);
                    this.navigator.select(8);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  999999    aaaaaaaaaaaa   " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 33:
                    System.out.println("inside scenemenu menuitem  110101010       " + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 9);
                    this.navigator.select(9);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  10101010    aaaaaaaaaaaaaa   " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 34:
                    System.out.println("inside scenemenu menuitem  11  11  11 11" + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 10);
                    this.navigator.select(10);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  11  11  11 11   aaaaaaaaaaa    " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 35:
                    System.out.println("inside scenemenu menuitem  11  11  11 11" + this.navigator.itemLabel(this.navigator.focusIndex()));
                    this.navigator.setItem(this.navigator.focusIndex(), 11);
                    this.navigator.select(11);
                    if (this.navigator.currentScreen() != 26) {
                        this.pointerFlags |= 4128;
                    }

                    System.out.println("inside scenemenu menuitem  11  11  11 11   aaaaaaaaaaa    " + this.navigator.focusIndex());
                    handled = true;
                    break;
                case 36:
                    // Item 36 leaves secondary mode and selects entry 2. While secondary mode is
                    // off, the tap passes through unhandled.
                    if (MapScene.secondaryMode) {
                        MapScene.secondaryMode = false;
                        this.navigator.setItem(this.navigator.focusIndex(), 2);
                        this.navigator.select(2);
                        handled = true;
                    }
                    break;
                case 37:
                    MapScene.secondaryMode = true;
                    this.navigator.setItem(this.navigator.focusIndex(), 6);
                    this.navigator.select(6);
                    handled = true;
                    break;
                case 38:
                    // Items 38..43 open slot menu 17 for territories 0..5 and sync both slot
                    // counters. In secondary mode, items 38 and 39 mean 6 and 7, and items 40..43
                    // do nothing but still use up the tap.
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(0);
                        MapScene.menuSlot = 0;
                        MapScene.lastSlot = 0;
                        this.navigator.show(17);
                    } else {
                        this.selectTerritory(6);
                        MapScene.menuSlot = 6;
                        MapScene.lastSlot = 6;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                case 39:
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(1);
                        MapScene.menuSlot = 1;
                        MapScene.lastSlot = 1;
                        this.navigator.show(17);
                    } else {
                        this.selectTerritory(7);
                        MapScene.menuSlot = 7;
                        MapScene.lastSlot = 7;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                case 40:
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(2);
                        MapScene.menuSlot = 2;
                        MapScene.lastSlot = 2;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                case 41:
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(3);
                        MapScene.menuSlot = 3;
                        MapScene.lastSlot = 3;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                case 42:
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(4);
                        MapScene.menuSlot = 4;
                        MapScene.lastSlot = 4;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                case 43:
                    if (!MapScene.secondaryMode) {
                        this.selectTerritory(5);
                        MapScene.menuSlot = 5;
                        MapScene.lastSlot = 5;
                        this.navigator.show(17);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }

            // Clearing the press stops the same tap matching again on the next frame.
            if (handled) {
                this.touchX = -1;
                this.touchY = -1;
            }
        }
    }

    public final void paintIcon(Graphics graphics, int icon, int x, int y) {
        // Draws one icon at (x, y) from the current selection and world state. Icons not listed
        // draw nothing.
        switch (icon) {
            case 3:
                if (this.world.isRegionUnlocked(this.world.currentRegion())) {
                    byte state;
                    // For an unlocked current region, the region's level picks the frame of sprite
                    // 302. A level of -1 draws nothing.
                    if (World.levelOf(state = World.regionState(this.world.currentRegion())) != -1) {
                        SpriteDrawer.draw(graphics, 302, World.levelOf(state), x, y);
                    }
                    return;
                }
                break;
            case 4:
                // The frame is the selected region modulo 4, so region 6 uses frame 2.
                SpriteDrawer.draw(graphics, 304, this.world.selectedRegion % 4, x, y);
                return;
            case 5:
                SpriteDrawer.draw(graphics, 303, chosenIndex, x, y);
                return;
            case 6:
                // Regions 12..19 use sprite 306. Other regions use sprite 305 with frame
                // selectedTerritory % 2.
                if (this.world.currentRegion() >= 12 && this.world.currentRegion() <= 19) {
                    SpriteDrawer.draw(graphics, 306, 0, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 305, this.selectedTerritory % 2, x, y);
                return;
            case 8:
                this.navigator.getLayout().paint(graphics, 39, 0, 0, this.screenWidth, this.screenHeight, 0);
                return;
            case 9:
                SpriteDrawer.draw(graphics, 354, this.slotFrames[this.selectedTerritory][0], x, y);
                return;
            case 10:
                SpriteDrawer.draw(graphics, 354, this.slotFrames[this.selectedTerritory][1], x, y);
                return;
            case 11:
                SpriteDrawer.draw(graphics, 354, this.slotFrames[this.selectedTerritory][2], x, y);
                return;
            case 12:
                // Badge sprites use frame badge + 1, so badge 0 draws frame 1. A badge of -1 draws
                // nothing.
                if (this.world.firstBadge() != -1) {
                    SpriteDrawer.draw(graphics, 307, this.world.firstBadge() + 1, x, y);
                    return;
                }
                break;
            case 13:
                if (this.world.secondBadge() != -1) {
                    SpriteDrawer.draw(graphics, 307, this.world.secondBadge() + 1, x, y);
                    return;
                }
                break;
            case 14:
                this.world.paintOverlay(graphics, true);
                return;
            case 17:
                // The portrait from selectTerritory is drawn only for owned territories.
                if (this.world.isOwned(this.selectedTerritory)) {
                    SpriteDrawer.draw(graphics, this.selectedUnits, 0, x, y);
                }
                return;
            case 21:
                return;
            case 22:
                return;
            case 26:
                return;
            case 30:
                // The lock sprite 301 appears only while the current region is locked.
                if (this.world.isRegionUnlocked(this.world.currentRegion())) {
                    return;
                }
                SpriteDrawer.draw(graphics, 301, 0, x, y);
                return;
            case 34:
                // Entry frames: 0 when the entry is not collected, 1 when collected, and 2 when
                // collected with its bit inside the constant mask 0x480600.
                if (this.world.isCollected(1 << this.focusTerritory)) {
                    if ((0x480600 & 1 << this.focusTerritory) == 0) {
                        SpriteDrawer.draw(graphics, 355, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 355, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 355, 0, x, y);
                return;
            case 36: {
                int entry;
                // Icons 36..40 show the entries from two before to two after the focus, wrapping
                // modulo 26 by plain offsets. For example, focus 1 with offset -2 gives -1 + 26 =
                // 25.
                if ((entry = this.focusTerritory - 2) < 0) {
                    entry += 26;
                }
                if (this.world.isCollected(1 << entry)) {
                    if ((0x480600 & 1 << entry) == 0) {
                        SpriteDrawer.draw(graphics, 356, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 356, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 356, 0, x, y);
                return;
            }
            case 37: {
                int entry;
                if ((entry = this.focusTerritory - 1) < 0) {
                    entry += 26;
                }
                if (this.world.isCollected(1 << entry)) {
                    if ((0x480600 & 1 << entry) == 0) {
                        SpriteDrawer.draw(graphics, 356, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 356, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 356, 0, x, y);
                return;
            }
            case 38:
                if (this.world.isCollected(1 << this.focusTerritory)) {
                    if ((0x480600 & 1 << this.focusTerritory) == 0) {
                        SpriteDrawer.draw(graphics, 356, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 356, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 356, 0, x, y);
                return;
            case 39: {
                int entry;
                // Forward offsets wrap past 25: with focus 25, offset +1 gives 26 - 26 = 0.
                if ((entry = this.focusTerritory + 1) >= 26) {
                    entry -= 26;
                }
                if (this.world.isCollected(1 << entry)) {
                    if ((0x480600 & 1 << entry) == 0) {
                        SpriteDrawer.draw(graphics, 356, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 356, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 356, 0, x, y);
                return;
            }
            case 40: {
                int entry;
                if ((entry = this.focusTerritory + 2) >= 26) {
                    entry -= 26;
                }
                if (this.world.isCollected(1 << entry)) {
                    if ((0x480600 & 1 << entry) == 0) {
                        SpriteDrawer.draw(graphics, 356, 1, x, y);
                        return;
                    }
                    SpriteDrawer.draw(graphics, 356, 2, x, y);
                    return;
                }
                SpriteDrawer.draw(graphics, 356, 0, x, y);
                return;
            }
            case 41:
                // Unowned territories show image 165 at the icon position. Owned ones show
                // nothing.
                System.out.println("Owned: " + this.world.isOwned(this.selectedTerritory));
                System.out.println("Buy: " + this.world.canBuy(this.selectedTerritory));
                if (this.world.isOwned(this.selectedTerritory)) {
                    return;
                }
                graphics.drawImage(ImageLoader.load(165), x, y, Graphics.LEFT | Graphics.TOP);
                return;
            case 42:
                // The level bar draws only for an owned territory.
                this.paintSlotBar(graphics, x, y);
                break;
            default:
                break;
        }
    }

    public final boolean checkCondition(int condition) {
        // Conditions 3..6 test whether regions 4, 8, 12 and 16 are unlocked. Conditions 7..10 hold
        // while quests 0..3 are not done, and 12 means the campaign is done. Condition 2 and any
        // unlisted condition always hold.
        switch (condition) {
            case 2:
                return true;
            case 3:
                return this.world.isRegionUnlocked(4);
            case 4:
                return this.world.isRegionUnlocked(8);
            case 5:
                return this.world.isRegionUnlocked(12);
            case 6:
                return this.world.isRegionUnlocked(16);
            case 7:
                if (!this.world.isQuestDone(0)) {
                    return true;
                }
                return false;
            case 8:
                if (!this.world.isQuestDone(1)) {
                    return true;
                }
                return false;
            case 9:
                if (!this.world.isQuestDone(2)) {
                    return true;
                }
                return false;
            case 10:
                if (!this.world.isQuestDone(3)) {
                    return true;
                }
                return false;
            case 12:
                return this.world.isCampaignDone();
            default:
                return true;
        }
    }

    private boolean hasMultipleRegions() {
        // Uses the length of the array that getOwnedList returns, not getOwnedSize.
        if (this.world.getOwnedList().length > 1) {
            return true;
        }

        return false;
    }

    private void rotateRegion(int direction) {
        // Cycles through the owned list, using getOwnedSize as the count, and plays sound 6.
        selectFrom(this.world.getOwnedList(), this.world.getOwnedSize(), direction);
        this.world.playSound(6);
    }

    private void selectFrom(byte[] regions, int count, int direction) {
        int index;
        // A linear search for selectedTerritory. When it is not found, index ends at count, so a
        // forward step wraps to 0 and a backward one lands on count - 1.
        for (index = 0; index < count && regions[index] != this.selectedTerritory; index++) {
        }

        int target;
        // With regions {2, 5, 7}, count 3, selection 7 and direction +1, the search gives index 2.
        // The target 3 wraps to 0, so region 2 is queued.
        if ((target = index + direction) < 0) {
            target = count - 1;
        } else if (target >= count) {
            target = 0;
        }

        // With one owned region or none, nothing is queued and no slide starts. In that case
        // onTransitionEnd finds no queued slot.
        if (this.hasMultipleRegions()) {
            if (this.selectedTerritory != -1) {
                this.selectedUnits = -1;
                SpriteDrawer.release(this.world.getSlotSprite(this.selectedTerritory), 0);
            }

            // The old sprite is released before sliding. A forward move slides 9 and a backward
            // one slides 11, and the selection itself happens in onTransitionEnd.
            this.queuedSlot = regions[target];
            this.queuedCount = direction;
            if (direction > 0) {
                this.navigator.slide(9);
                return;
            }
            this.navigator.slide(11);
        }
    }

    private short getEndTurnCode() {
        // The end-turn screen is 7 once the campaign is done and 8 otherwise.
        if (this.world.isCampaignDone()) {
            return 7;
        }

        return 8;
    }

    public static void resetFlags() {
        warSeen = false;
        taxSeen = false;
        offerDeclined = false;
        offerAccepted = false;
    }

    private void commitSelection(int direction) {
        // Copies up to the first five owned regions into a five-entry array. Entries beyond the
        // owned count stay 0, and selectFrom always cycles over all five.
        int filled = 0;
        byte[] owned = this.world.getOwnedList();
        byte[] slots = new byte[5];
        for (short index = 0; index < owned.length; index++) {
            if (index < 5) {
                slots[filled] = owned[index];
                filled++;
            }
        }

        this.selectFrom(slots, 5, direction);
    }

    /**
     * Runs a command with its value. Every case returns after one pass, except where command is
     * reassigned and continue re-enters the switch: 21 chains to 22, 50 to 48 in the tutorial, and
     * 73 to 72. A break leaves the switch and returns with nothing more done.
     */
    public final void execute(int command, short value) {
        while (true) {
            switch (command) {
                case 5:
                    // A value of 0 confirms through world.setConfirmed before screen 2 is shown.
                    if (value == 0) {
                        this.world.setConfirmed(true);
                    }
                    this.navigator.show(2);
                    return;
                case 6:
                    this.navigator.show(value);
                    return;
                case 7:
                    // Commands 7 and 8 adjust a resource setting up or down by one, with a click
                    // sound.
                    this.resources.adjust(1);
                    this.world.playSound(6);
                    return;
                case 8:
                    this.resources.adjust(-1);
                    this.world.playSound(6);
                    return;
                case 9:
                    this.navigator.show(this.getEndTurnCode());
                    return;
                case 10:
                    resetFlags();
                    this.world.resetTurn();
                    this.openSelectedRegion();
                    return;
                case 11:
                    this.world.closeMenu();
                    this.navigator.show(14);
                    return;
                case 12:
                case 13:
                case 14:
                case 15:
                    this.world.closeMenu();
                    // command % 12 maps commands 12..15 to items 0..3. When the item can't be
                    // afforded, screen 34 is pushed instead.
                    if (this.world.canAfford(command % 12)) {
                        this.world.buy(command % 12);
                        this.navigator.show(14);
                        return;
                    }
                    this.navigator.push(34);
                    return;
                case 16:
                    // Only an owned territory that cannot be bought pushes screen 28. Any other
                    // territory does nothing.
                    if (!this.world.canBuy(this.selectedTerritory) && this.world.isOwned(this.selectedTerritory)) {
                        this.navigator.push(28);
                        return;
                    }
                    break;
                case 17: {
                    int money = this.world.money();
                    int price = this.world.price(this.selectedTerritory);
                    // A purchase needs money strictly above the price, so money 500 with price 500
                    // pushes the refusal screen. On success the price is taken off, the territory
                    // is bought and the game is saved. Command 18 does the same with screens 38
                    // and 37.
                    if (money > price) {
                        this.world.addMoney(-price);
                        World.purchase(this.selectedTerritory);
                        this.world.save();
                        this.navigator.push(36);
                        return;
                    }
                    this.navigator.push(35);
                    return;
                }
                case 18: {
                    int money = this.world.money();
                    int price = this.world.price(this.selectedTerritory);
                    if (money > price) {
                        this.world.addMoney(-price);
                        World.purchase(this.selectedTerritory);
                        this.world.save();
                        this.navigator.push(38);
                        return;
                    }
                    this.navigator.push(37);
                    return;
                }
                case 19:
                    // Commands 19 and 20 set fast and slow mode as exclusive opposites before
                    // pushing screen 15.
                    World.fastMode = true;
                    World.slowMode = false;
                    this.navigator.push(15);
                    return;
                case 20:
                    World.fastMode = false;
                    World.slowMode = true;
                    this.navigator.push(15);
                    return;
                case 21:
                    // With a home region, screen 24 asks first. Without one, the command falls
                    // straight through to a new game.
                    if (World.hasHomeRegion()) {
                        this.navigator.push(24);
                        return;
                    }
                    command = 22;
                    continue;
                case 22:
                    // Starts a new game on a fresh map, places the player at the start region and
                    // saves. Coming from screen 24, screen 25 replaces it; otherwise screen 25 is
                    // pushed.
                    this.world.startNewGame();
                    this.world.resetMap();
                    this.world.setPlayerRegion(World.startRegion());
                    this.world.save();
                    if (this.navigator.currentScreen() == 24) {
                        this.navigator.replace(25);
                        return;
                    }
                    this.navigator.push(25);
                    return;
                case 23:
                    // Starts a new game with the cursor on region 0 in mode 3, saves, and opens
                    // the end-turn screen.
                    this.world.startNewGame();
                    this.setCursor(0, 3);
                    this.world.save();
                    this.navigator.show(this.getEndTurnCode());
                    return;
                case 24:
                    this.navigator.show(13);
                    return;
                case 25:
                    this.navigator.show(16);
                    return;
                case 26:
                    // Commands 26..33 open slot menu 17 for territories 0..7, keeping both slot
                    // counters in step.
                    MapScene.lastSlot = 0;
                    MapScene.menuSlot = 0;
                    this.selectTerritory(0);
                    this.navigator.show(17);
                    return;
                case 27:
                    MapScene.lastSlot = 1;
                    MapScene.menuSlot = 1;
                    this.selectTerritory(1);
                    this.navigator.show(17);
                    return;
                case 28:
                    MapScene.lastSlot = 2;
                    MapScene.menuSlot = 2;
                    this.selectTerritory(2);
                    this.navigator.show(17);
                    return;
                case 29:
                    MapScene.lastSlot = 3;
                    MapScene.menuSlot = 3;
                    this.selectTerritory(3);
                    this.navigator.show(17);
                    return;
                case 30:
                    MapScene.lastSlot = 4;
                    MapScene.menuSlot = 4;
                    this.selectTerritory(4);
                    this.navigator.show(17);
                    return;
                case 31:
                    MapScene.lastSlot = 5;
                    MapScene.menuSlot = 5;
                    this.selectTerritory(5);
                    this.navigator.show(17);
                    return;
                case 32:
                    MapScene.lastSlot = 6;
                    MapScene.menuSlot = 6;
                    this.selectTerritory(6);
                    this.navigator.show(17);
                    return;
                case 33:
                    MapScene.lastSlot = 7;
                    MapScene.menuSlot = 7;
                    this.selectTerritory(7);
                    this.navigator.show(17);
                    return;
                case 37:
                    this.world.update();
                    return;
                case 38:
                    this.world.setConfirmed(true);
                    return;
                case 39:
                    this.world.setConfirmed(false);
                    return;
                case 40:
                    // Commands 40..42 flip the sound, vibration and alternate-units settings.
                    this.world.setSound(!World.isSoundOn());
                    return;
                case 41:
                    this.world.setVibration(!World.isVibrationOn());
                    return;
                case 42:
                    this.world.setAltUnits(!World.useAltUnits());
                    return;
                case 43:
                    // Sets the language in OfferFactory and the world, then saves the settings.
                    // From screen 0 it continues to screen 1, and from anywhere else it shows
                    // screen 11.
                    OfferFactory.select(value);
                    this.world.setLanguage(value);
                    this.world.saveSettings();
                    if (this.navigator.currentScreen() == 0) {
                        this.navigator.show(1);
                        return;
                    }
                    this.navigator.show(11);
                    return;
                case 46:
                    // On screen 10, the player region follows the queued choice. queuedSlot is
                    // read right after selectFrom, before onTransitionEnd clears it.
                    if (this.navigator.currentScreen() == 10) {
                        this.commitSelection(1);
                        MapScene.chosenIndex = this.queuedSlot;
                        this.world.setPlayerRegion(MapScene.chosenIndex);
                        return;
                    }
                    // On screen 17, the slot counters step modulo 8 and the new slot is selected
                    // at once, in addition to the rotation slide.
                    if (this.navigator.currentScreen() == 17) {
                        this.rotateRegion(1);
                        MapScene.menuSlot = (MapScene.menuSlot + 1) % 8;
                        MapScene.lastSlot = (MapScene.lastSlot + 1) % 8;
                        this.selectTerritory(MapScene.menuSlot);
                        return;
                    }
                    // In the other cases, regions below 12 alternate the rotation direction on
                    // each press, so two presses step forward and then back.
                    this.selectedId = this.world.currentRegion();
                    if (this.selectedId < 12) {
                        if (this.toggleFlag) {
                            this.rotateRegion(-1);
                            this.toggleFlag = false;
                            return;
                        }
                        this.rotateRegion(1);
                        this.toggleFlag = true;
                        return;
                    }
                    break;
                case 47:
                    if (this.navigator.currentScreen() == 10) {
                        this.commitSelection(-1);
                        MapScene.chosenIndex = this.queuedSlot;
                        this.world.setPlayerRegion(MapScene.chosenIndex);
                        return;
                    }
                    if (this.navigator.currentScreen() == 17) {
                        this.rotateRegion(-1);
                        MapScene.menuSlot = (MapScene.menuSlot + 7) % 8;
                        MapScene.lastSlot = (MapScene.lastSlot + 7) % 8;
                        this.selectTerritory(MapScene.menuSlot);
                        return;
                    }
                    this.selectedId = this.world.currentRegion();
                    if (this.selectedId < 12) {
                        if (this.toggleFlag) {
                            this.rotateRegion(-1);
                            this.toggleFlag = false;
                            return;
                        }
                        this.rotateRegion(1);
                        this.toggleFlag = true;
                        return;
                    }
                    break;
                case 48:
                    // An owned territory that can be bought becomes the active one. The game is
                    // saved, the player returns home, and a turn starts on screen 14. An owned
                    // territory that can't be bought pushes screen 29 instead.
                    if (this.world.isOwned(this.selectedTerritory) && this.world.canBuy(this.selectedTerritory)) {
                        World.setActiveTerritory(this.selectedTerritory);
                        this.world.save();
                        this.world.setPlayerRegion(World.homeRegion());
                        this.setCursor(this.selectedId, 3);
                        this.world.startTurn();
                        this.navigator.show(14);
                        return;
                    }
                    if (this.world.isOwned(this.selectedTerritory)) {
                        this.navigator.push(29);
                        return;
                    }
                    break;
                case 50:
                    System.out.println("AKUKU");
                    this.toggleFlag = false;
                    System.out.println(new StringBuffer().append("Terytorium: ").append(this.world.currentTerritory()).toString());
                    // Territories 0..4 from the world select slots 0, 2, 4, 6 and 7. In the
                    // tutorial the command continues as 48; otherwise screen 43 opens.
                    switch (this.world.currentTerritory()) {
                        case 0:
                            this.selectTerritory(0);
                            break;
                        case 1:
                            this.selectTerritory(2);
                            break;
                        case 2:
                            this.selectTerritory(4);
                            break;
                        case 3:
                            this.selectTerritory(6);
                            break;
                        case 4:
                            this.selectTerritory(7);
                            break;
                        default:
                            break;
                    }
                    if (this.world.isTutorial()) {
                        command = 48;
                        continue;
                    }
                    this.navigator.show(43);
                    return;
                case 54:
                    this.selectedSlot = (byte) value;
                    return;
                case 55:
                    // Upgrades the selected slot of the selected territory, then steps the
                    // navigator back.
                    this.world.upgrade(this.selectedTerritory, this.selectedSlot);
                    this.navigator.back();
                    return;
                case 56:
                    // Closing a text screen first tries the next message. Only when none is left
                    // does the screen go back and textShown reset.
                    if (!this.tryOpenOffer()) {
                        this.navigator.back();
                        this.textShown = false;
                    }
                    return;
                case 57:
                    this.navigator.show(44);
                    return;
                case 58:
                    // Commands 58..60 start a new game on screen 26 or 25 when there is no save.
                    // Otherwise they continue to screen 9 or to the map.
                    if (!World.hasSavedGame()) {
                        this.navigator.push(26);
                        World.newGame();
                        return;
                    }
                    this.navigator.show(9);
                    return;
                case 59:
                    if (!World.hasSavedGame()) {
                        this.navigator.push(25);
                        World.newGame();
                        return;
                    }
                    this.navigator.show(44);
                    return;
                case 60:
                    this.selectTerritory(0);
                    if (!World.hasSavedGame()) {
                        this.navigator.push(25);
                        World.newGame();
                        return;
                    }
                    // Commands 60..64 open the map at region 0, 4, 8, 12 or 16, with territory 0,
                    // 2, 4, 5 or 7 selected. cursorRegion is set before screen 44 opens, because
                    // onScreenOpened reads it.
                    this.world.cursorRegion = 0;
                    this.world.selectedRegion = (byte) this.world.cursorRegion;
                    this.navigator.show(44);
                    return;
                case 61:
                    this.world.cursorRegion = 4;
                    this.selectTerritory(2);
                    this.world.selectedRegion = (byte) this.world.cursorRegion;
                    this.navigator.show(44);
                    return;
                case 62:
                    this.world.cursorRegion = 8;
                    this.selectTerritory(4);
                    this.world.selectedRegion = (byte) this.world.cursorRegion;
                    this.navigator.show(44);
                    return;
                case 63:
                    this.world.cursorRegion = 12;
                    this.selectTerritory(5);
                    this.world.selectedRegion = (byte) this.world.cursorRegion;
                    this.navigator.show(44);
                    return;
                case 64:
                    this.world.cursorRegion = 16;
                    this.selectTerritory(7);
                    this.world.selectedRegion = (byte) this.world.cursorRegion;
                    this.navigator.show(44);
                    return;
                case 65:
                    // Commands 65, 69 and 70 set their flag, prepare a battle, return to screen 10
                    // afterwards, and enter the cursor region.
                    MapScene.taxSeen = true;
                    this.world.prepareBattle();
                    this.world.setReturnScreen(10);
                    this.openSelectedRegion();
                    return;
                case 66:
                    // Each owned chosenIndex maps to a cursor region from a five-entry table:
                    // chosenIndex 2 gives 27 for command 66, 28 for 67 and 26 for 68. In 68 the
                    // second setPlayerRegion call is the one that remains.
                    if (this.world.isOwned((byte) MapScene.chosenIndex)) {
                        int[] targets = {21, 24, 27, 30, 33};
                        this.world.setPlayerRegion(MapScene.chosenIndex);
                        this.setCursor(targets[MapScene.chosenIndex], 3);
                        this.navigator.show(19);
                        return;
                    }
                    break;
                case 67:
                    if (this.world.isOwned((byte) MapScene.chosenIndex)) {
                        int[] targets = {22, 25, 28, 31, 34};
                        this.world.setPlayerRegion(MapScene.chosenIndex);
                        this.setCursor(targets[MapScene.chosenIndex], 3);
                        this.navigator.show(18);
                        return;
                    }
                    break;
                case 68:
                    if (this.world.isOwned((byte) MapScene.chosenIndex)) {
                        this.world.setPlayerRegion(World.homeRegion());
                        int[] targets = {20, 23, 26, 29, 32};
                        this.world.setPlayerRegion(MapScene.chosenIndex);
                        this.setCursor(targets[MapScene.chosenIndex], 3);
                        this.navigator.show(20);
                        return;
                    }
                    break;
                case 69:
                    MapScene.warSeen = true;
                    this.world.prepareBattle();
                    this.world.setReturnScreen(10);
                    this.openSelectedRegion();
                    return;
                case 70:
                    MapScene.offerDeclined = true;
                    this.world.prepareBattle();
                    this.world.setReturnScreen(10);
                    this.openSelectedRegion();
                    return;
                case 71:
                    // Enters region 35 with attack mode off. The return screen depends on which
                    // screens the navigator holds, checked in order: 11 returns to 11, 26 to 30,
                    // 25 to 27, and otherwise 42.
                    this.world.setPlayerRegion(0);
                    this.world.setAttackMode(false);
                    this.setCursor(35, 1);
                    if (this.navigator.hasScreen((short) 11)) {
                        this.world.setReturnScreen(11);
                    } else if (this.navigator.hasScreen((short) 26)) {
                        this.world.setReturnScreen(30);
                    } else if (this.navigator.hasScreen((short) 25)) {
                        this.world.setReturnScreen(27);
                    } else {
                        this.world.setReturnScreen(42);
                    }
                    this.openSelectedRegion();
                    return;
                case 72:
                    // Needs the tutorial or an owned territory. The tutorial always uses player
                    // region 4, and the cursor goes to the world's tutorial region in mode 2.
                    if (!this.world.isTutorial() && !this.world.isOwned(this.selectedTerritory)) {
                        break;
                    }
                    this.world.setPlayerRegion(this.world.isTutorial() ? 4 : (int) this.selectedTerritory);
                    this.setCursor(this.world.tutorialRegion(), 2);
                    this.world.setReturnScreen(this.getEndTurnCode());
                    this.openSelectedRegion();
                    return;
                case 73:
                    // Turns attack mode on and then runs command 72.
                    this.world.setAttackMode(true);
                    command = 72;
                    continue;
                case 74:
                    // Attack mode off, player back home, then the screen given by value.
                    this.world.setAttackMode(false);
                    this.world.setPlayerRegion(World.homeRegion());
                    this.navigator.show(value);
                    return;
                case 79:
                    this.setCursor(value, 3);
                    return;
                case 80:
                    this.world.setPlayerRegion(World.homeRegion());
                    this.setCursor(this.selectedId, 3);
                    this.openSelectedRegion();
                    return;
                case 81:
                    this.navigator.show(this.world.nextScreen());
                    return;
                case 85:
                    // Commands 85 and 86 move the cursor to the world's next or previous region
                    // and mirror it into cursorRegion.
                    this.selectedId = this.world.nextRegion(this.selectedId);
                    this.setCursor(this.selectedId, 3);
                    this.world.cursorRegion = this.selectedId;
                    return;
                case 86:
                    this.selectedId = this.world.previousRegion(this.selectedId);
                    this.setCursor(this.selectedId, 3);
                    this.world.cursorRegion = this.selectedId;
                    return;
                case 87:
                    return;
                case 88:
                    return;
                case 89:
                    // Accepted only while no path is playing and the region is unlocked. Attack
                    // mode follows whether the region is contested, and screen 45 returns to the
                    // current screen.
                    if (!this.scrolling && this.world.isRegionUnlocked(this.selectedId)) {
                        this.setCursor(this.selectedId, 3);
                        this.world.setAttackMode(this.world.isContested(this.selectedId));
                        this.world.setReturnScreen(this.navigator.currentScreen());
                        this.navigator.show(45);
                        return;
                    }
                    break;
                case 90:
                case 92: {
                    this.world.playSound(6);
                    // Steps the focus backward, wrapping below 0 to 25 and skipping entries whose
                    // bit is unset. It stops back at the start when no other entry is available.
                    int start = this.focusTerritory;
                    do {
                        this.focusTerritory--;
                        if (this.focusTerritory < 0) {
                            this.focusTerritory = 25;
                        }
                    } while (start != this.focusTerritory && !World.isBitSet(1 << this.focusTerritory));
                    break;
                }
                case 91:
                case 93: {
                    this.world.playSound(6);
                    // Steps the focus forward, wrapping from 26 to 0 and skipping unset entries.
                    // It returns at once on coming back round to the start.
                    int start = this.focusTerritory;
                    do {
                        this.focusTerritory++;
                        if (this.focusTerritory >= 26) {
                            this.focusTerritory = 0;
                        }
                        if (start == this.focusTerritory) {
                            return;
                        }
                    } while (!World.isBitSet(1 << this.focusTerritory));
                    return;
                }
                default:
                    break;
            }

            return;
        }
    }
}
