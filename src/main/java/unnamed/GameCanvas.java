/*
 * Runs a mobile racing game's main loop and holds its game state, as a single MIDP Canvas
 * instance. The constructor loads the opponent, route, car, track, upgrade and race tables from
 * numbered asset streams, then restores settings and career progress from two record stores. A
 * Timer task calls tick every 15 ms. Each tick turns queued key events into input bits, applies
 * any screen switch requested through setPendingScreen, and steps the current screen. paint draws
 * that screen through an off-screen image. prepareRace copies one car's base stats and scales them
 * by its upgrade levels; the career state (medals, best times, owned cars, unlock rules,
 * achievements) is written back through saveProgress. Helpers for music, number and time text, and
 * M3G car models and camera maths round it out.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Besides being the Canvas, the class takes constant tables from the interfaces it implements,
 * such as KeyCodes.soundResources, IndexMap.indices and EasingTables.fixedCurves. Its many
 * parallel per-car and per-race arrays are each indexed by the same car or race number.
 */
public final class GameCanvas extends Canvas implements GlyphTable, KeyCodes, LevelTable, IndexMap, EasingTables, ResourceIndex, KeyLayout {
   private MonkeyApp midlet;
   private boolean active;
   private BaseScreen screen;
   private boolean paused;
   private boolean loaded;
   /**
    * Five rows of three flags, read through isUnlocked. resetProgress clears them, and the
    * progress record saves them row by row, so the loops in loadProgress and saveProgress must
    * keep the same 5×3 order.
    */
   public static boolean[][] unlocked = new boolean[5][3];
   /**
    * This table and the next are parallel: entry i of each is a text id, looked up in the text
    * table by getPrimaryLabel or getSecondaryLabel. Both hold 26 entries, so valid indices run
    * from 0 to 25.
    */
   private static final int[] primaryLabelIds = new int[]{224, 171, 173, 175, 177, 179, 181, 183, 186, 188, 190, 192, 194, 196, 198, 200, 203, 205, 207, 210, 212, 214, 216, 218, 220, 222};
   private static final int[] secondaryLabelIds = new int[]{225, 172, 174, 176, 178, 180, 182, 184, 187, 189, 191, 193, 195, 197, 199, 201, 204, 206, 208, 211, 213, 215, 217, 219, 221, 223};
   private Graphics3D graphics3D = Graphics3D.getInstance();
   private NodeFactory assetLoader = null;
   private AnimFactory scene = null;
   private int musicTrack;
   private SoundManager soundPlayer;
   private Random random;
   private GameScene textSource;
   private EventQueue menuController;
   private SceneLoader spriteSheet;
   /**
    * Set by setUpdatePending(false). The end of the next tick clears it after a garbage collection
    * and yield, which defers that pause until the current frame is done.
    */
   private boolean pendingRepaint;
   private static GameCanvas instance = null;
   public int mapTarget = 0;
   /**
    * Static, so startTimer can find and cancel the previous Timer before scheduling a new one;
    * this keeps only one frame task running.
    */
   private static Timer timer = null;
   /**
    * Raised by markRenderPending and lowered at the end of paint, so other code can tell whether a
    * requested repaint has run yet.
    */
   private static boolean renderGuard = false;
   /**
    * The off-screen image every frame is drawn into before being copied to the screen. paint
    * recreates it, with its Graphics, whenever the canvas size no longer matches.
    */
   private static Image backBuffer = null;
   private static Graphics backGraphics = null;
   /**
    * Bitmask of the keys currently held, one bit per mapped key as chosen by mapKeyCode. tick sets
    * bits on press events and clears them on release events.
    */
   private int inputState;
   /**
    * Bit 1 is set when the key mapped to 131072 is pressed, and bit 2 for 262144, except while the
    * event queue is in state 52 or 6. Releasing either of those keys, or 524288, clears the whole
    * field.
    */
   private int inputFlags;
   /**
    * Key events waiting for the next tick, at most eight. A positive entry is a press and a
    * negated entry is a release of the same bit; events past eight are dropped.
    */
   private int[] keyEvents;
   /**
    * Passed to the screen's handleInput every tick: slot 0 carries inputFlags and slot 1 carries
    * inputState.
    */
   private int[] inputSnapshot = new int[2];
   private static int keyEventCount;
   private static final TextBuffer tokenPlus = new TextBuffer("+");
   private static final TextBuffer tokenStar = new TextBuffer("*");
   private static final TextBuffer tokenCaret = new TextBuffer("^");
   private static final TextBuffer tokenUnderscore = new TextBuffer("_");
   /**
    * These three star glyph buffers are what appendRating writes for empty, half and full
    * positions.
    */
   private final TextBuffer emptyStar = new TextBuffer("l");
   private final TextBuffer halfStar = new TextBuffer("l");
   private final TextBuffer fullStar = new TextBuffer("l");
   private static ViewRenderer viewRenderer;
   private ViewRenderer blurView;
   private boolean needsRefresh;
   private static int pendingScreenId;
   private static int pendingScreenArg;
   /**
    * Nine switches, one per entry of comboSequences with the same index. For example, entries 0
    * and 6 make isRaceUnlocked return true, and entries 2 and 8 make isOwned return true.
    */
   private boolean[] cheatOn;
   /**
    * Each row starts with a progress counter and then lists the key codes to press in order.
    * keyPressed writes the counter back into the row, so these static rows change at run time.
    */
   private static final int[][] comboSequences;
   private boolean musicBusy = false;
   private int musicMode = 0;
   private int tickAccum;
   private boolean musicPlaying = false;
   /**
    * Pairs of (layout image id, category mask), ending at -1. loadLayoutImages and
    * unloadLayoutImages act on the pairs whose mask shares a bit with the mask they are given.
    */
   private static short[] layoutImages;
   /**
    * The number of (id, flags) pairs in spriteImages before the -1 end marker, counted once in the
    * constructor.
    */
   public final short spriteImageCount;
   /**
    * Pairs of (sprite image id, flags), ending at -1L. waitForAssets loads the entries with flag
    * bit 1 set; releaseAssets frees the entries that match its mask.
    */
   public static final long[] spriteImages;
   private static boolean musicEnabled;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static boolean metricUnits;
   private static boolean gameOver;
   private int language;
   private static byte selectedClass;
   /**
    * Loaded from asset stream 111 and indexed [slot][level - 1]. slotCosts holds the score price
    * of each upgrade level; slotValues holds the multiplier that prepareRace applies for that
    * level.
    */
   private static int[][] slotCosts;
   private static int[][] slotValues;
   private int upgradeCost;
   private int primaryDelta;
   private int secondaryDelta;
   /**
    * Chooses which of the two upgrade selections selectUpgrade, isSelected and clearSelection work
    * on: modeA works on the primary selection, and otherwise modeB works on the secondary one.
    */
   public static boolean modeA;
   public static boolean modeB;
   private int selPrimary;
   private int selSecondary;
   private static boolean tutorialDone;
   private static byte carClass;
   /**
    * A balance kept apart from cash. upgradeSlot spends it, resetProgress seeds it, and the cash
    * cheat raises it with a cap of 99999999.
    */
   private static int score;
   /**
    * Ids of the owned cars, packed at the front, with -1 in the free slots. addOwnedCar fills the
    * first free slot; loadProgress counts the entries that are not -1 to get ownedCount.
    */
   private static byte[] ownedCars;
   private static byte ownedCount;
   /**
    * The cars not yet owned, packed at the front with -1 after them. It starts as 0, 1, 2 and so
    * on, and removeFromList takes each newly owned car out of it.
    */
   private static byte[] orderedCars;
   /**
    * Upgrade level for each car, with five slots per car. Level 0 means no upgrade, and level n
    * refers to entry n - 1 in slotCosts and slotValues.
    */
   private static byte[][] slotLevels;
   private static int[] bestLapTimes;
   private static int[] bestTimes;
   private static byte[] raceMedals;
   private static int[] topSpeeds;
   private static int[] maxScores;
   private static byte[] carUnlockFlags;
   private int lastRaceTime;
   private byte finishPlace;
   /**
    * Bit flags for each race, combined with OR by addRaceFlags. appendFlagsHigh shows them as five
    * glyphs.
    */
   private static byte[] raceFlags;
   /**
    * The last five results, newest at index 0. Each score packs two 16-bit halves, which
    * recomputeHistory compares.
    */
   private static int[] recentScores;
   private static byte[] recentResults;
   private static int careerPoints;
   private static byte flagsWord;
   /**
    * Both are rebuilt from raceMedals by recountCups: a count of medalled races for each of the
    * five cups, and whether the cup still has an unlocked race without a medal.
    */
   public static int[] cupMedalCounts;
   public static boolean[] cupReady;
   public int previousBestTime;
   public int previousMedal;
   /**
    * New cars waiting to be announced, four at most. nextMessage takes them from the top, so the
    * most recently added car is reported first.
    */
   private byte[] newCarQueue = new byte[4];
   private int newCarCount = 0;
   private byte lapCount;
   private int opponentIndex;
   private byte opponentCount;
   private short[] opponentModelIds;
   private short[] opponentSkinIds;
   private byte[] opponentTypes;
   private int[] opponentSpeeds;
   private short[] opponentNameIds;
   private byte[] opponentLevels;
   private int[] opponentExtras;
   private int transmission;
   private int raceMode;
   /**
    * The race that most per-race getters and the record methods (recordLapTime, recordMedal and
    * others) refer to. prepareRace sets it.
    */
   public byte selectedRace;
   private int acceleration;
   private int speedLimit;
   private int grip;
   private int braking;
   private int handling;
   private int mass;
   private int drag;
   /**
    * The working stats for the current race, rebuilt by prepareRace. torques and speeds are copies
    * that upgrades may scale; shiftSpeeds is the car's own table, shared rather than copied.
    */
   private int[] torques;
   private int[] speeds;
   private int[] shiftSpeeds;
   /**
    * A 16.16 fixed-point multiplier: prepareRace resets it to 65536, and the upgrade code scales
    * it.
    */
   private int boostFactor;
   private static final TextBuffer barSegment;
   private int[][] routeHeaders;
   private int[][][] routePoints;
   private byte[] carIds;
   private short[] carNameIds;
   private short[] carModelIds;
   private short[] carTextureIds;
   private short[] carWheelIds;
   private short[] carSoundIds;
   private short[] carClassIds;
   private short[] carAltClassIds;
   private int[] carPrices;
   private int[] carCostFactors;
   private int[] carFlags;
   private int[][] carBounds;
   private int[] carWidths;
   private int[] carDepths;
   private int[] carBodyHeights;
   private int[] frontWheelX;
   private int[] frontWheelY;
   private int[] frontWheelZ;
   private int[] rearWheelX;
   private int[] rearWheelY;
   private int[] rearWheelZ;
   private int[] brakeLightX;
   private int[] brakeLightY;
   private int[] brakeLightZ;
   private int[] headlightX;
   private int[] headlightY;
   private int[] headlightZ;
   private int[] exhaustX;
   private int[] exhaustY;
   private int[] exhaustZ;
   private int[] sidePartX;
   private int[] sidePartY;
   private int[] sidePartZ;
   private int[] baseAcceleration;
   private int[] baseSpeedLimit;
   private int[] baseGrip;
   private int[] baseBraking;
   private int[] baseHandling;
   private int[] baseMass;
   private int[] baseDrag;
   private short[] carUnlockRaces;
   private byte[] carSpecialFlags;
   private int specialCarCount = 0;
   private int[] carLabelX;
   private int[] carLabelY;
   private byte[] carGearCounts;
   private int[][] gearTorques;
   private int[][] gearSpeeds;
   private int[][] gearShiftSpeeds;
   private byte[] upgradeCounts;
   private int[][] upgradePrices;
   private int[][] upgradeFactors;
   private short[] trackIds;
   private short[] trackModelIds;
   private short[] trackSkyIds;
   private short[] trackLapCounts;
   private short[] trackNameIds;
   private int[] trackLengths;
   private int currentCar;
   private boolean challengeMode;
   private byte raceCount;
   private byte[] raceCups;
   private byte[] raceCupSlots;
   private byte[] raceSeries;
   private byte[] raceTypes;
   private byte[] raceOpponents;
   private short[] raceNameIds;
   private short[] raceDescIds;
   private byte[] raceTrackIds;
   private byte[] raceIcons;
   private byte[] raceLighting;
   private byte[] raceTraffic;
   private byte[] raceNightFlags;
   private byte[] raceLaps;
   private int[] raceDistances;
   private int[] raceGoldRewards;
   private int[] raceSilverRewards;
   private int[] raceBronzeRewards;
   private int[] racePrizes;
   private int[] raceFees;
   private int[] raceHeat;
   private byte[] raceRivalCounts;
   private byte[] raceRivalLevels;
   private byte[] raceCopCounts;
   private byte[] raceCopLevels;
   private byte[] raceDifficulty;
   private byte[] raceVariants;
   /**
    * Three targets for each race, indexed by medal value minus one, so index 2 is the target for
    * medal 3. appendMedalTarget reads them in this order.
    */
   private int[][] medalTargets;
   private int[] raceSpawnCounts;
   private int[] raceSpawnIntervals;
   private int[] raceTimeLimits;
   private int[] raceStartPositions;
   private int[] raceFinishPositions;
   private int[] raceMapX;
   private int[] raceMapY;
   private int[] raceMinSpeeds;
   private int[] raceMaxSpeeds;
   private int[] raceMusicIds;
   private int[][] raceRivalCars;
   /**
    * The rival list that getRivalCars returns in challenge mode. shuffleRivalCars rebuilds it for
    * the selected race, so that call must come first.
    */
   private int[] shuffledRivals;
   private int[] racePrerequisites;
   private int[] raceAltPrerequisites;
   private int[] raceRequiredCash;
   private int[] raceTimeBonuses;
   private int[][] raceWaypoints;
   private short[][][][] raceSplines;
   /**
    * Shared scratch objects for the static transform and projection helpers. Every call overwrites
    * them, so nothing should keep a reference to their contents between calls.
    */
   private static final Transform tmpTransform;
   private static final Transform tmpInverse;
   private static final float[] tmpVector;
   private static final float[] tmpMatrix;
   /**
    * The money that race unlock rules and upgrade purchases check and spend; it is separate from
    * the static score.
    */
   private int cash;
   /**
    * One bit per race index, set by completeRace. Java uses only the low five bits of a shift
    * count, so separate bits exist only for races 0 to 31.
    */
   private int completedRaces;
   private int[] achievementCounters = new int[11];
   /**
    * Unlocked achievements. Each achievement id is itself a single bit, so updateAchievement
    * stores an unlock by ORing the id into this mask.
    */
   private int achievementMask;
   /**
    * A ring of achievement ids waiting for a popup. achievementQueueIndex points at the latest
    * entry and is -1 when the ring is empty.
    */
   private int[] achievementQueue = new int[5];
   private int achievementQueueIndex;
   /**
    * Milliseconds left on the popup now showing. tick counts it down while it is zero or more; a
    * negative value means no popup is running.
    */
   private int achievementTimer;
   private boolean achievementPopups;
   /**
    * Which races were unlocked when it was last taken. completeRace compares against it to report
    * only the races that have just become unlocked.
    */
   private boolean[] unlockedSnapshot;
   private int[] newlyUnlocked = null;
   private boolean hasNewUnlocks = false;
   private boolean oneRaceLeft = false;
   private int remainingBefore = 0;
   /**
    * The one buffer nextMessage returns. Each call rewrites it, so a caller must copy the text
    * before calling again.
    */
   private final TextBuffer messageBuffer = new TextBuffer(256);
   /**
    * Counts taken from the five recent results by recomputeHistory, and read only by
    * drawHistoryChart.
    */
   private int historyLosses;
   private int historyWins;
   private int historySum;
   private int historyNegatives;
   /**
    * Total play time in milliseconds. It adds the clamped step of each tick, not the raw elapsed
    * time.
    */
   private int playTime;
   private int lastMenuPosition;

   static {
      new TextBuffer("[");
      new TextBuffer("\\");
      new TextBuffer("]");
      new TextBuffer("~");
      // One shared renderer serves both paintBackdrop and paintOverlay. Each call sets the
      // viewport, blend mode and colour before rendering, so neither depends on what the other
      // left behind.
      viewRenderer = new ViewRenderer();
      comboSequences = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35}, {0, 42, 42, 50, 50, 55, 55, 35, 35}, {0, 42, 42, 48, 48, 42, 48, 48, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}, {0, 42, 42, 35, 35}, {0, 42, 35, 42, 35}, {0, 42, 42, 42, 35}};
      // Pairs of (image id, category mask) ending at -1. For example, the pair (55, 32) matches
      // mask 41 because 41 & 32 is not zero.
      layoutImages = new short[]{55, 32, 73, 38, 74, 2, 75, 6, 76, 2, 77, 2, 78, 2, 79, 2, 10, 2, 11, 2, 93, 2, 89, 4, 51, 2, 52, 2, 5, 34, 7, 2, 59, 6, 58, 4, 47, 8, 72, 34, 46, 6, -1};
      // Every pair here has flag 1, so waitForAssets(1L) loads all six images at start-up.
      spriteImages = new long[]{53L, 1L, 51L, 1L, 98L, 1L, 71L, 1L, 45L, 1L, 80L, 1L, -1L};
      modeA = false;
      modeB = false;
      cupMedalCounts = new int[]{0, 0, 0, 0, 0};
      cupReady = new boolean[]{false, false, false, false, false};
      barSegment = new TextBuffer("l");
      new TextBuffer("l");
      tmpTransform = new Transform();
      tmpInverse = new Transform();
      tmpVector = new float[4];
      tmpMatrix = new float[16];
   }

   /**
    * cup must be 0 to 4 and medal 0 to 2. Other values throw ArrayIndexOutOfBoundsException.
    */
   public static boolean isUnlocked(int cup, int medal) {
      return unlocked[cup][medal];
   }

   /**
    * Turns a slot index (0 to 25) into a text id through primaryLabelIds, then fetches that text
    * from the text table.
    */
   public final TextBuffer getPrimaryLabel(int index) {
      return this.textSource.getItem(primaryLabelIds[index]);
   }

   public final TextBuffer getSecondaryLabel(int index) {
      return this.textSource.getItem(secondaryLabelIds[index]);
   }

   /**
    * Reads the standard MIDlet-Version attribute from the application descriptor through the
    * MIDlet.
    */
   public final String getVersion() {
      return this.midlet.getAppProperty("MIDlet-Version");
   }

   public final Graphics3D getGraphics3D() {
      return this.graphics3D;
   }

   public final NodeFactory getAssetLoader() {
      return this.assetLoader;
   }

   public final AnimFactory getScene() {
      return this.scene;
   }

   public final SoundManager getSoundPlayer() {
      return this.soundPlayer;
   }

   /**
    * Must run before getInstance, which otherwise returns null. Calling it again replaces the
    * instance without shutting down the old one.
    */
   public static void create(MonkeyApp app) {
      instance = new GameCanvas(app);
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   /**
    * The steps here depend on their order. The asset loader comes first because the table loaders
    * read its streams. The tables must be loaded before resetProgress, which sizes arrays from
    * raceCount and the car tables. Settings and progress are restored before the text and menu
    * objects are built from the loader.
    */
   private GameCanvas(MonkeyApp app) {
      Platform.init(app);
      this.midlet = app;
      this.active = false;
      this.keyEvents = new int[8];
      keyEventCount = 0;
      this.pendingRepaint = false;
      // Every openStream call below, and the sound player's data source, depends on this loader.
      this.assetLoader = new NodeFactory();
      this.textSource = new TextTable();
      SoundManager player = SoundManager.getInstance();
      this.soundPlayer = player;
      // Sound starts disabled in play mode 0; cycleMusicMode turns it on later.
      player.setEnabled(false);
      this.soundPlayer.setPlayMode(0);
      player.setDataSource(this.assetLoader);
      // In these three fields, -1 means no track playing, no language chosen and no menu position
      // remembered.
      this.musicTrack = -1;
      this.language = -1;
      this.lastMenuPosition = -1;
      this.random = new Random();
      this.loaded = false;
      // Sets the achievement mask, counters and queue to empty (queue index -1) before
      // loadProgress may overwrite them.
      this.resetAchievements();

      // Walks the pairs until the -1 end marker; with the six pairs defined above, count ends at
      // 6.
      short count;
      for(count = 0; spriteImages[count << 1] != -1L; ++count) {
      }

      this.spriteImageCount = count;
      SpriteRenderer.loadPalette(this.assetLoader);
      SpriteRenderer.loadSpriteFrames(this.assetLoader);
      SpriteRenderer.loadCommands(this.assetLoader);
      if (this.scene == null) {
         this.scene = new AnimFactory();
         this.scene.init(this.assetLoader);
      }

      // loadRaces sets raceCount and loadCars fills the car arrays. resetProgress reads both, and
      // it also calls slotCost, which needs the tables from loadUpgradeTables.
      this.loadOpponents();
      this.loadRoutes();
      this.loadCars();
      this.loadTracks();
      this.loadUpgradeTables();
      this.loadRaces();
      RecordStore store = null;
      ByteArrayInputStream stream = null;
      DataInputStream input = null;

      try {
         // Opens the settings store without creating it, so a first run ends up in the not-found
         // branch below.
         store = RecordStore.openRecordStore("nfs10set", false);
         byte[] record = store.getRecord(1);
         stream = new ByteArrayInputStream(record);
         input = new DataInputStream(stream);
         // The first int must equal the tag that saveSettings writes. Any other value resets the
         // settings and writes a fresh record.
         if (input.readInt() == 173) {
            musicEnabled = input.readBoolean();
            // music always starts switched off
            musicEnabled = false;
            soundOn = input.readBoolean();
            vibrationOn = input.readBoolean();
            metricUnits = input.readBoolean();
            selectedClass = input.readByte();
            this.language = input.readByte();
         } else {
            this.resetSettings();
            this.saveSettings();
         }
      } catch (RecordStoreNotFoundException e) {
         // With no store yet, the defaults are set in memory only; nothing is written until
         // something calls saveSettings.
         this.resetSettings();
      } catch (Exception e) {
      }

      // input and stream are null if opening failed. The NullPointerException this raises is
      // caught like any other close failure.
      try {
         input.close();
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      // resetProgress allocates the progress arrays and fills them with defaults. loadProgress
      // then reads saved values into those same arrays, so the order of these two calls matters.
      this.resetProgress();
      this.loadProgress();
      // Blocks until every sprite image with flag 1 has loaded.
      this.waitForAssets(1L);
      this.textSource.reset();
      NodeFactory loader = this.assetLoader;
      loader.setSlot(2, 99);
      loader.setSlot(1, 99);
      loader.setSlot(3, 1);
      loader.setSlot(4, 1);
      loader.setSlot(5, -1);
      // Both objects are built from asset streams: the menu controller takes the sprite sheet, and
      // loadLayoutImages uses the sprite sheet, so these three lines must stay in this order.
      this.spriteSheet = new SceneLoader(new DataInputStream(this.assetLoader.openStream(57)), this.textSource);
      this.loadLayoutImages(41);
      this.menuController = new EventQueue(new DataInputStream(this.assetLoader.openStream(49)), this.spriteSheet);
   }

   /**
    * Synchronized on the canvas, like paint. It queues the first screen rather than switching now;
    * the switch happens on the next tick that has elapsed time.
    */
   public final synchronized void startLevel() {
      this.textSource.update();
      int startArg = 1;
      // If Platform.lookup finds no entry for the stored language, for example when it is still
      // -1, screen 0 is started with argument 0 instead of 1.
      if (Platform.lookup(this.language) == -1) {
         startArg = 0;
      }

      setPendingScreen(0, startArg);
      new GameScene2(this, this.textSource, this.menuController, this.spriteSheet);
      gcAndYield();
      this.paused = false;
      this.loaded = true;
   }

   /**
    * Stops the frame work and disposes the screen, then writes both the settings and progress
    * records so nothing is lost when the app is paused.
    */
   public final void pauseGame() {
      this.active = false;
      if (this.screen != null) {
         this.screen.dispose();
      }

      this.saveSettings();
      this.saveProgress();
      this.setUpdatePending(true);
      this.soundPlayer.stopCurrent();
   }

   /**
    * Resumes the screen and restarts the Timer only if hideNotify had suspended the game before.
    */
   public final void showNotify() {
      if (this.paused) {
         this.restart();
         this.startTimer();
      }

      gcAndYield();
   }

   /**
    * suspend does nothing when the game is already paused, so repeated hide events are harmless.
    */
   public final void hideNotify() {
      this.suspend();
   }

   /**
    * Cancels any earlier Timer first, so two frame tasks never run together.
    */
   public final void startTimer() {
      this.active = true;
      if (timer != null) {
         timer.cancel();
         timer = null;
         gcAndYield();
      }

      timer = new Timer();
      // Runs a FrameTask for this canvas immediately and then every 15 ms.
      timer.schedule(new FrameTask(this), 0L, 15L);
   }

   /**
    * Releases in the queue are applied before presses. A key pressed and released within one frame
    * therefore stays set in inputState while handleInput runs, and the released mask clears it
    * again at the end of this tick.
    */
   public final void tick(int elapsed) {
      int[] events = this.keyEvents;

      // Walks the queue backwards clearing bits for releases; releasing any of the three special
      // keys also clears inputFlags.
      for(int i = keyEventCount - 1; i >= 0; --i) {
         if (events[i] < 0) {
            this.inputState &= ~(-events[i]);
            if (-events[i] == 131072 || -events[i] == 262144 || -events[i] == 524288) {
               this.inputFlags = 0;
            }
         }
      }

      // Sets bits for presses. The two soft bits also set inputFlags, unless the event queue is in
      // state 52 or 6.
      for(int i = keyEventCount - 1; i >= 0; --i) {
         if (events[i] > 0) {
            this.inputState |= events[i];
            if (events[i] == 262144) {
               if (this.menuController.currentState() != 52 && this.menuController.currentState() != 6) {
                  this.inputFlags |= 2;
               }
            } else if (events[i] == 131072 && this.menuController.currentState() != 52 && this.menuController.currentState() != 6) {
               this.inputFlags |= 1;
            }
         }
      }

      // Gathers the bits of the queued releases and empties the queue. The gathered bits are
      // cleared from inputState after the screen has ticked.
      int released = 0;

      for(int bit = 1; bit <= 18; ++bit) {
         for(int i = 0; i < keyEventCount; ++i) {
            if (events[i] < 0) {
               released |= -events[i];
            } else if (released == 1 << bit && events[i] > 0) {
               released &= ~events[i];
            }

            events[i] = 0;
         }
      }

      // keyEventCount is static, so keyPressed can start refilling the queue from slot 0 for the
      // next frame.
      keyEventCount = 0;
      // A call with zero or negative elapsed time skips screen switching, screen ticks and timers,
      // but still clears released keys.
      if (elapsed > 0) {
         int step = elapsed;
         this.tickAccum += elapsed;
         // Clamps the step to 200 ms so a long stall does not make the screen jump. For example,
         // 450 ms elapsed becomes a 200 ms step, while tickAccum still receives the full 450.
         if (elapsed > 200) {
            step = 200;
         }

         // Applies a screen switch requested by setPendingScreen, once per request, before any
         // input reaches the new screen.
         if (pendingScreenId != -1) {
            int screenId = pendingScreenId;
            int screenArg = pendingScreenArg;
            if (this.screen != null) {
               // Layout images with mask bits 2, 4 or 8 are unloaded before the old screen is
               // disposed. blurView is dropped so buildShadowTexture will rebuild it.
               this.unloadLayoutImages(14);
               this.blurView = null;
               this.screen.dispose();
               this.screen = null;
               this.spriteSheet.setScreen(null);
               this.menuController.clear();
            }

            this.setUpdatePending(true);
            // Id 0 builds the Settings screen with the menu controller in menu mode; id 1 builds
            // GameScene2 with menu mode off.
            switch(screenId) {
            case 0:
               this.screen = new Settings(this, this.textSource, this.menuController, this.spriteSheet);
               this.menuController.setMenuMode(true);
               break;
            case 1:
               this.screen = new GameScene2(this, this.textSource, this.menuController, this.spriteSheet);
               this.menuController.setMenuMode(false);
               break;
            default:
               break;
            }

            // The sprite sheet and menu controller are pointed at the new screen before start().
            // The argument queued with the request is passed to the menu controller.
            this.spriteSheet.setScreen(this.screen);
            this.menuController.setScreen(this.screen, screenArg);
            this.screen.start();
            this.inputState = 0;
            this.resetInput();
            this.repaint();
            // The request is cleared only after the new screen has started, so a switch requested
            // during start is overwritten here.
            pendingScreenId = -1;
            pendingScreenArg = -1;
         }

         // Gives the screen one input snapshot and then three equal sub-steps. For example, a 200
         // ms step gives three ticks of 66 ms; the 2 ms remainder is dropped.
         if (this.screen != null) {
            this.inputSnapshot[1] = this.inputState;
            this.inputSnapshot[0] = this.inputFlags;
            this.screen.handleInput(0, this.inputSnapshot);
            int slice = step / 3;

            for(int i = 0; i < 3; ++i) {
               this.screen.tick(slice);
            }
         }

         this.playTime += step;
         // The popup timer counts down only while it is zero or more, so once expired it stays
         // negative until it is set again.
         if (this.achievementTimer >= 0) {
            this.achievementTimer -= step;
         }

         // When popups are on and an id is queued but no popup is running, a 3000 ms display
         // window starts.
         if (this.achievementPopups && !this.isAchievementQueueEmpty() && this.achievementTimer < 0) {
            this.achievementTimer = 3000;
         }

         try {
            Thread.yield();
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      // Runs whether or not time elapsed, so releases gathered above never leave a key stuck in
      // inputState.
      this.clearEventFlags(released);
      // A garbage collection deferred by setUpdatePending(false) happens here, after the frame's
      // work.
      if (this.pendingRepaint) {
         gcAndYield();
         this.pendingRepaint = false;
      }
   }

   /**
    * Only stops sound and marks the canvas inactive. The Timer keeps running, and paint stops
    * drawing the screen.
    */
   public final void stopTimer() {
      this.soundPlayer.stopCurrent();
      this.active = false;
   }

   /**
    * Clears held input so no key seems held after resuming. The pause happens only once until
    * restart clears the paused flag.
    */
   public final void suspend() {
      if (!this.paused) {
         this.resetInput();
         this.inputState = 0;
         if (this.screen != null) {
            this.screen.pause();
         }

         this.soundPlayer.stopCurrent();
         this.paused = true;
      }
   }

   /**
    * Also resets the shared key queue count, so events that arrived while suspended are thrown
    * away.
    */
   public final void restart() {
      if (this.screen != null) {
         this.screen.resume();
      }

      this.resetInput();
      this.inputState = 0;
      keyEventCount = 0;
      this.paused = false;
   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final int screenWidth() {
      return this.getWidth();
   }

   public final int screenHeight() {
      return this.getHeight();
   }

   /**
    * Synchronized with startLevel. All drawing goes to backBuffer first and is then copied to the
    * screen in one drawImage call.
    */
   public final synchronized void paint(Graphics g) {
      // Rebuilds the back buffer when it does not exist yet or its size differs from the canvas.
      if (backBuffer == null || backBuffer.getWidth() != this.getWidth() || backBuffer.getHeight() != this.getHeight()) {
         backBuffer = Image.createImage(this.getWidth(), this.getHeight());
         backGraphics = backBuffer.getGraphics();
      }

      Graphics buffered = backGraphics;
      Platform.setGraphics(buffered);
      // Before startLevel has run, the frame is filled with palette colour 57, so a blank buffer
      // is never shown.
      if (!this.loaded) {
         SpriteRenderer.setColorFromPalette(buffered, 57);
         buffered.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      if (this.screen != null && this.active) {
         // A background requested through requestRedraw is drawn once, under the screen's own
         // drawing.
         if (this.needsRefresh) {
            this.drawBackground(buffered, true);
            this.needsRefresh = false;
         }

         this.screen.paint(buffered);
      }

      // Anchor 0 is treated by MIDP as TOP|LEFT, so the buffer covers the canvas from its corner.
      g.drawImage(backBuffer, 0, 0, 0);
      renderGuard = false;
   }

   /**
    * The MIDP key codes for '#' and '*' map to 1024 and 2048, and the digit keys map to one bit
    * each. For example, key '5' (53) gives 32, which is 1 << 5. Codes -7 and -6 map to the two
    * soft bits used by inputFlags.
    */
   private int mapKeyCode(int keyCode) {
      switch(keyCode) {
      case -7:
         return 262144;
      case -6:
         return 131072;
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         // Any other key is mapped through its MIDP game action: UP gives 8192, LEFT 32768, RIGHT
         // 65536, DOWN 16384 and FIRE 4096. A key with no mapping gives 0 and is ignored.
         switch(this.getGameAction(keyCode)) {
         case 1:
            return 8192;
         case 2:
            return 32768;
         case 5:
            return 65536;
         case 6:
            return 16384;
         case 8:
            return 4096;
         default:
            return 0;
         }
      }
   }

   /**
    * Keys are ignored while the event queue is in states 2 to 6 or reports itself busy. Those keys
    * are neither queued nor counted toward cheat sequences.
    */
   public final void keyPressed(int keyCode) {
      boolean blocked;
      switch(this.menuController.currentState()) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         blocked = true;
         break;
      default:
         blocked = false;
      }

      if (blocked) {
         return;
      }

      if (this.menuController.isBusy()) {
         return;
      }

      int event;
      // Cheat sequences move forward only inside this branch, so a key dropped because the
      // eight-slot queue is full does not count toward a combo.
      if ((event = this.mapKeyCode(keyCode)) != 0 && keyEventCount < this.keyEvents.length) {
         this.keyEvents[keyEventCount++] = event;

         // cheat codes: element 0 of each sequence holds the number of keys matched so far
         for(byte combo = 0; combo < comboSequences.length; ++combo) {
            int[] seq = comboSequences[combo];
            int last = seq.length - 1;
            int progress = seq[0];
            // Each sequence is checked against the raw MIDP key code, not the mapped bit. A wrong
            // key resets that sequence to 0, even if the key is its first entry, so a fresh
            // attempt needs another press.
            if (seq[progress + 1] == keyCode) {
               // When the next expected key is the sequence's last entry, the combo completes. For
               // example, row {0, 42, 42, 35, 35} completes on its fourth matching key, when
               // progress reaches index 4.
               if (++progress == last) {
                  boolean triggered = false;
                  seq[0] = 0;
                  switch(combo) {
                  case 0:
                  case 1:
                  case 2:
                  case 6:
                  case 7:
                  case 8:
                     if (this.screen instanceof Settings) {
                        triggered = true;
                        // Sequences 1 and 7 add 1,000,000 to both cash and score, with score
                        // capped at 99999999. Like 0, 2, 6 and 8, they count only on the Settings
                        // screen.
                        if (combo == 1 || combo == 7) {
                           this.addCash(1000000);
                           if ((score += 1000000) > 99999999) {
                              score = 99999999;
                           }
                        }
                     }
                     break;
                  case 3:
                     // Sequence 3 works on any screen. It completes the lowest-numbered incomplete
                     // race and gives it flag bits 7. triggered stays false, so cheatOn[3] is
                     // never set and no sound plays.
                     int freeRace = -1;

                     for(int i = 0; i < this.raceCount; ++i) {
                        if (!this.isRaceCompleted(i)) {
                           freeRace = i;
                           break;
                        }
                     }

                     if (freeRace != -1) {
                        this.completeRace(freeRace);
                        this.addRaceFlags(freeRace, (byte)7);
                     }
                     break;
                  case 4:
                  case 5:
                     // Sequences 4 and 5 take effect only while GameScene2 is the current screen.
                     if (this.screen instanceof GameScene2) {
                        if (combo == 4) {
                           triggered = true;
                        } else if (combo == 5) {
                           triggered = true;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  // Only a sequence that counted sets its cheat switch and plays the confirmation
                  // sound. A completed sequence that did not count is still reset to 0.
                  if (triggered) {
                     this.cheatOn[combo] = true;
                     this.playSfxIfEnabled();
                  }
               } else {
                  seq[0] = progress;
               }
            } else {
               seq[0] = 0;
            }
         }
      }
   }

   /**
    * Releases are queued as negated bits and share the eight-slot limit with presses, so a release
    * that arrives when the queue is full is lost.
    */
   public final void keyReleased(int keyCode) {
      int event;
      if ((event = this.mapKeyCode(keyCode)) != 0 && keyEventCount < this.keyEvents.length) {
         this.keyEvents[keyEventCount++] = -event;
      }
   }

   public final void clearEventFlags(int flags) {
      this.inputState &= ~flags;
   }

   /**
    * Clears both soft-key flags and the 524288 input bit, so neither soft key is still seen as
    * pressed after a screen change, suspend or resume.
    */
   public final void resetInput() {
      this.inputFlags = 0;
      this.clearEventFlags(524288);
   }

   /**
    * Writes decimal digits into buffer from position 0 and then sets its length, so earlier
    * contents are replaced. With grouping, text item 3 is inserted after the billions, millions
    * and thousands digits; for example, 1234567 becomes 1, separator, 234, separator, 567.
    */
   public final void appendInt(int value, boolean grouped, TextBuffer buffer) {
      TextBuffer separator = this.textSource.getItem(3);
      boolean negative = value < 0;
      if (negative) {
         value = -value;
      }

      int pos = 0;
      if (value == 0) {
         buffer.setChar(0, '0');
         pos = 1;
      } else {
         boolean started = false;

         // Divides from 10^9 down to 1. Leading zeros are skipped until the first non-zero digit
         // sets started, which is also where a minus sign is placed.
         for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = value / divisor) != 0 || started) {
               if (negative && !started) {
                  buffer.setChar(0, '-');
                  ++pos;
               }

               started = true;
               buffer.setChar(pos, (char)(digit + 48));
               ++pos;
               // The separator is appended as a whole buffer, so it may be longer than one
               // character; pos is taken again from the buffer length afterwards.
               if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                  buffer.setLength(pos);
                  buffer.appendBuffer(separator);
                  pos = buffer.getLength();
               }
            }

            value -= digit * divisor;
         }
      }

      buffer.setLength(pos);
   }

   /**
    * Formats milliseconds as [hh:]mm, text item 2, ss, and optionally text item 4 plus a fraction
    * of precision digits (at most 3). For example, 3723456 ms at precision 2 gives hours 1,
    * minutes 2, seconds 3, fraction 45, so "01:02" + item 2 + "03" + item 4 + "45".
    */
   public final void appendTime(int millis, int precision, TextBuffer out) {
      boolean negative = false;
      if (millis < 0) {
         millis = -millis;
         negative = true;
      }

      int allSeconds = millis / 1000;
      int allMinutes = allSeconds / 60;
      int hours = allMinutes / 60;
      int ms = millis % 1000;
      int seconds = allSeconds % 60;
      int minutes = allMinutes % 60;
      // Precision above 3 is treated as 3. scale then drops by ten for each digit, so precision 2
      // gives scale 10 and fraction = ms / 10.
      int precisionClamped = precision <= 3 ? precision : 3;
      int scale = 1000;

      for(int i = 0; i < precisionClamped; ++i) {
         scale /= 10;
      }

      int fraction = ms / scale;
      // The text table's current item serves as scratch for each number, so callers must not pass
      // that same buffer as out.
      TextBuffer temp = this.textSource.currentItem();
      out.setLength(0);
      if (negative) {
         out.setChar(0, '-');
         out.setLength(1);
      }

      // Hours appear only when non-zero and are padded to two digits with a literal ':' after
      // them. Minutes and seconds are always padded to two digits.
      if (hours > 0) {
         this.appendInt(hours, false, temp);
         if (temp.getLength() == 1) {
            out.setChar(out.getLength(), '0');
            out.setLength(out.getLength() + 1);
         }

         out.appendBuffer(temp);
         out.setChar(out.getLength(), ':');
         out.setLength(out.getLength() + 1);
      }

      this.appendInt(minutes, false, temp);
      if (temp.getLength() == 1) {
         out.setChar(out.getLength(), '0');
         out.setLength(out.getLength() + 1);
      }

      out.appendBuffer(temp);
      out.appendBuffer(this.textSource.getItem(2));
      this.appendInt(seconds, false, temp);
      if (temp.getLength() == 1) {
         out.setChar(out.getLength(), '0');
         out.setLength(out.getLength() + 1);
      }

      out.appendBuffer(temp);
      // Pads the fraction with leading zeros up to the precision. For example, 5 ms at precision 2
      // gives fraction 0, which is written as "00".
      if (precisionClamped > 0) {
         this.appendInt(fraction, false, temp);
         out.appendBuffer(this.textSource.getItem(4));
         int len;
         if ((len = temp.getLength()) < precisionClamped) {
            int padding;
            for(padding = 0; padding + len < precisionClamped; ++padding) {
               out.setChar(out.getLength() + padding, '0');
            }

            out.setLength(out.getLength() + padding);
         }

         out.appendBuffer(temp);
      }
   }

   /**
    * A time of -1 means no time. The dash text item 6 goes through textSource.appendItem instead
    * of being written into buffer; other values are formatted to tenths.
    */
   public final void appendNumberOrDash(int millis, TextBuffer buffer) {
      if (millis == -1) {
         this.textSource.appendItem(6);
         return;
      }

      this.appendTime(millis, 1, buffer);
   }

   /**
    * Keeps only the integer part of a 16.16 fixed-point seconds value. For example, 90.5 s, stored
    * as 5931008, becomes 90000 ms.
    */
   private static int fixedSecondsToMillis(int value) {
      return (value >> 16) * 1000;
   }

   /**
    * Formats with grouping, takes the minus sign off the digits, puts text item 5 in front of
    * them, and then puts any minus sign first. For example, -1500 becomes "-" + item 5 + "1,500".
    */
   public final void appendSigned(int value, TextBuffer buffer) {
      this.appendInt(value, true, buffer);
      boolean negative = value < 0;
      if (negative) {
         int len = buffer.getLength();

         // Shifts every character one place left to remove the leading '-' that appendInt wrote.
         for(int i = 0; i < len - 1; ++i) {
            buffer.setChar(i, buffer.charAt(i + 1));
         }

         buffer.setLength(len - 1);
      }

      // The combined text is built before buffer is cleared, because concatBuffer reads the digits
      // still held in buffer.
      TextBuffer combined = this.textSource.getItem(5).concatBuffer(buffer);
      buffer.setLength(0);
      if (negative) {
         buffer.setChar(0, '-');
         buffer.setLength(1);
      }

      buffer.appendBuffer(combined);
   }

   /**
    * Appends five glyphs: the three from appendFlagsLow, then "_" or "^" for bits 8 and 16. For
    * example, flags 5 gives "*+*^^".
    */
   public static void appendFlagsHigh(byte flags, TextBuffer buffer) {
      appendFlagsLow(flags, buffer);

      for(int bit = 8; bit < 32; bit <<= 1) {
         if ((bit & flags) != 0) {
            buffer.appendBuffer(tokenUnderscore);
         } else {
            buffer.appendBuffer(tokenCaret);
         }
      }
   }

   /**
    * Appends three glyphs for bits 1, 2 and 4, "*" when the bit is set and "+" when it is not.
    */
   public static void appendFlagsLow(byte flags, TextBuffer buffer) {
      for(int bit = 1; bit < 8; bit <<= 1) {
         if ((bit & flags) != 0) {
            buffer.appendBuffer(tokenStar);
         } else {
            buffer.appendBuffer(tokenPlus);
         }
      }
   }

   /**
    * Always writes four positions: full stars for stars, then one half star if allowed and there
    * is room, then empty stars. For example, stars 2 with allowHalf gives full, full, half, empty.
    */
   public final void appendRating(int stars, int half, boolean allowHalf, TextBuffer out) {
      out.setLength(0);

      for(int i = 0; i < stars; ++i) {
         out.appendBuffer(this.fullStar);
      }

      // A half star is added only when fewer than four full stars were drawn, so the output never
      // goes past four glyphs.
      if (allowHalf && stars < 4) {
         out.appendBuffer(this.halfStar);
         ++stars;
      }

      for(int i = stars; i < 4; ++i) {
         out.appendBuffer(this.emptyStar);
      }
   }

   /**
    * Fills the whole canvas with layout 40 on the Settings screen and layout 42 on any other
    * screen.
    */
   public final void drawBackground(Graphics g, boolean full) {
      int height = this.getHeight();
      if (this.screen instanceof Settings) {
         this.spriteSheet.drawLayout(g, 40, 0, 0, this.getWidth(), height, 0);
         return;
      }

      this.spriteSheet.drawLayout(g, 42, 0, 0, this.getWidth(), height, 0);
   }

   /**
    * Repeats the 0–255 level in all three RGB channels; for example, 128 gives 0x808080. MODULATE
    * blending then darkens what is already drawn by that grey.
    */
   public final void paintBackdrop(Graphics g, int level) {
      int color = level | level << 8 | level << 16;
      viewRenderer.setViewport(this.getWidth(), this.getHeight());
      viewRenderer.setBlendMode(CompositingMode.MODULATE);
      viewRenderer.setOverlayColor(color);
      viewRenderer.render(g);
   }

   /**
    * Draws the shared renderer over a width × height area in additive-alpha mode with the given
    * colour.
    */
   public static void paintOverlay(Graphics g, int color, int width, int height) {
      viewRenderer.setBlendMode(CompositingMode.ALPHA_ADD);
      viewRenderer.setViewport(width, height);
      viewRenderer.setOverlayColor(color);
      viewRenderer.render(g);
   }

   /**
    * Built at most once per screen, since tick sets blurView to null on every screen switch. A
    * garbage collection runs before and after because the pixel array is large.
    */
   public final void buildShadowTexture() {
      if (this.blurView == null) {
         gcAndYield();
         Image source = NodeFactory.getImage(5);
         int width = source.getWidth();
         int height = source.getHeight();
         int[] pixels = new int[width * height];
         source.getRGB(pixels, 0, width, 0, 0, width, height);

         // half-transparent copy of the image
         for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] & 0xffffff | 0x7f000000;
         }

         Image translucent = Image.createRGBImage(pixels, width, height, true);
         // Format 100 is M3G's Image2D.RGBA constant, which keeps the alpha forced above. The
         // renderer covers the whole canvas with additive alpha blending.
         ViewRenderer renderer = new ViewRenderer(new Image2D(100, translucent));
         renderer.setBlendMode(CompositingMode.ALPHA_ADD);
         renderer.setViewport(this.getWidth(), this.getHeight());
         this.blurView = renderer;
         gcAndYield();
      }
   }

   public final void requestRedraw() {
      this.needsRefresh = true;
   }

   /**
    * Requests a garbage collection, yields, and then sleeps 15 ms so other threads and the
    * collector can run. An interrupt only cuts the sleep short.
    */
   public static final void gcAndYield() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(15L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * true collects memory at once and cancels any deferred request; false defers it to the end of
    * the next tick.
    */
   public final void setUpdatePending(boolean now) {
      if (now) {
         gcAndYield();
         this.pendingRepaint = false;
         return;
      }

      this.pendingRepaint = true;
   }

   public final BaseScreen getScreen() {
      return this.screen;
   }

   /**
    * Static and only recorded here. tick applies the request on its next frame with elapsed time,
    * and a second call before then replaces the first.
    */
   public static void setPendingScreen(int screenId, int arg) {
      pendingScreenId = screenId;
      pendingScreenArg = arg;
   }

   /**
    * Both bounds are inclusive: randomRange(0, 99) returns one of 100 values, and min == max
    * always returns min.
    */
   public final int randomRange(int min, int max) {
      return min + this.random.nextInt(max + 1 - min);
   }

   public final int randomPercent() {
      return this.randomRange(0, 99);
   }

   /**
    * Calls the sound player's update only while sound is switched on.
    */
   public final void playSfxIfEnabled() {
      if (soundOn) {
         this.soundPlayer.update();
      }
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   /**
    * Turning sound on plays the confirmation sound straight away. Either way the settings record
    * is written.
    */
   public final void setSound(boolean on) {
      soundOn = on;
      if (on) {
         this.playSfxIfEnabled();
      }

      this.saveSettings();
   }

   public final boolean isCheatOn(int index) {
      return this.cheatOn[index];
   }

   public final void clearCheat(int index) {
      this.cheatOn[index] = false;
   }

   /**
    * Cycles through modes 0, 1 and 2 and writes settings after each change. Mode 0 turns music
    * off. Mode 1 turns it on and resumes the remembered track, or starts track 4 if none is
    * remembered. Mode 2 turns it on and keeps musicBusy raised while track 4 plays.
    */
   public final void cycleMusicMode(boolean forward) {
      int step = forward ? 1 : -1;
      this.musicMode += step;
      // Going backwards from mode 0 gives -1; adding 3 and taking modulo 3 wraps it to 2.
      if (this.musicMode < 0) {
         this.musicMode += 3;
      }

      this.musicMode %= 3;
      switch(this.musicMode) {
      case 0:
         musicEnabled = false;
         this.soundPlayer.setEnabled(musicEnabled);
         this.musicBusy = false;
         this.musicPlaying = false;
         this.musicMode = 0;
         this.saveSettings();
         return;
      case 1:
         musicEnabled = true;
         this.soundPlayer.setEnabled(musicEnabled);
         // startTrack plays only while musicBusy is true, so the flag is raised for this one call
         // and lowered again afterwards.
         if (this.musicTrack == -1) {
            this.musicBusy = true;
            this.startTrack(4, true);
            this.musicBusy = false;
         } else {
            this.musicBusy = false;
            this.musicPlaying = false;
            this.setCurrentMusic(this.musicTrack);
         }

         this.musicMode = 1;
         this.saveSettings();
         return;
      // musicBusy stays true in this mode, so setCurrentMusic only records requested tracks.
      // Switching back to mode 1 then plays the last track recorded.
      case 2:
         musicEnabled = true;
         this.soundPlayer.setEnabled(musicEnabled);
         this.musicBusy = true;
         this.musicPlaying = false;
         this.startTrack(4, true);
         this.musicMode = 2;
         this.saveSettings();
         break;
      default:
         break;
      }
   }

   public final void startSample(int sample) {
      if (KeyCodes.soundResources[sample] != -1) {
         this.soundPlayer.play(sample);
      }
   }

   public final void stopSample(int sample) {
      if (KeyCodes.soundResources[sample] != -1) {
         this.soundPlayer.stop(sample);
      }
   }

   public final void playTrack(int trackIndex) {
      this.startTrack(trackIndex, false);
   }

   /**
    * Plays only when the index is inside the sound table, its resource is not negative, and
    * musicBusy is true. It plays once, looped or not as asked, and resets tickAccum.
    */
   public final void startTrack(int trackIndex, boolean loop) {
      if (KeyCodes.soundResources.length > trackIndex && KeyCodes.soundResources[trackIndex] >= 0 && this.musicBusy) {
         gcAndYield();
         this.soundPlayer.setLoopCount(1);
         this.soundPlayer.setPlayMode(loop ? 0 : 1);
         this.soundPlayer.play(trackIndex);
         this.tickAccum = 0;
      }
   }

   /**
    * When the same track is already playing, or musicBusy is set, this only records the track.
    * Otherwise it stops the previous track and starts the new one with loop count -1.
    */
   public final void setCurrentMusic(int track) {
      if (this.musicPlaying && track == this.musicTrack || this.musicBusy) {
         this.musicTrack = track;
         return;
      }

      if (this.musicTrack != track && this.musicTrack != -1) {
         System.out.println("Stopuje muzyk\u00c4\u2122");
         this.soundPlayer.stop(this.musicTrack);
      }

      this.musicTrack = track;

      // A track of -1 means silence: the previous track has been stopped above and the loop count
      // is reset to 1.
      if (track == -1) {
         this.soundPlayer.setLoopCount(1);
         return;
      }

      if (KeyCodes.soundResources.length <= track || KeyCodes.soundResources[track] >= 0 && musicEnabled) {
         gcAndYield();
         // Plays the requested track only while music is enabled. musicPlaying is set only when a
         // track really starts.
         this.soundPlayer.setLoopCount(-1);
         this.soundPlayer.setPlayMode(0);
         this.soundPlayer.play(track);
         this.musicPlaying = true;
      }
   }

   public final void stopMusic() {
      this.stopCurrentMusic(false);
   }

   /**
    * Without force, nothing happens unless a track is known to be playing. With force, the
    * remembered track is stopped even when musicPlaying is false.
    */
   public final void stopCurrentMusic(boolean force) {
      if (!force && !this.musicPlaying) {
         return;
      }

      this.musicPlaying = false;
      if (this.musicTrack != -1) {
         this.soundPlayer.stop(this.musicTrack);
         this.musicTrack = -1;
         gcAndYield();
      }
   }

   /**
    * For each sprite image with flag 1, polls SpriteRenderer.loadImage every 16 ms, with a garbage
    * collection each time, until it reports success. The constructor therefore does not return
    * until all of them are loaded.
    */
   private void waitForAssets(long mask) {
      NodeFactory loader = this.assetLoader;

      for(int i = 0; spriteImages[i << 1] != -1L; ++i) {
         if ((spriteImages[(i << 1) + 1] & 1L) != 0L) {
            int id = (int)spriteImages[i << 1];

            // A failed load is simply tried again, so an image that never loads keeps this loop
            // running.
            for(boolean ready = SpriteRenderer.loadImage(loader, id); !ready; ready = SpriteRenderer.loadImage(loader, id)) {
               try {
                  Thread.sleep(16L);
                  System.gc();
               } catch (InterruptedException e) {
               }
            }
         }
      }
   }

   /**
    * Frees every sprite image whose flags share a bit with mask, walking the pairs up to the -1
    * end marker.
    */
   public static void releaseAssets(long mask, int unused) {
      for(int i = 0; spriteImages[i << 1] != -1L; ++i) {
         if ((spriteImages[(i << 1) + 1] & mask) != 0L) {
            SpriteRenderer.releaseImage((int)spriteImages[i << 1], 0);
         }
      }
   }

   /**
    * Loads each layout image whose mask shares a bit with the one given, with a garbage collection
    * before each load. For example, mask 41 (32 | 8 | 1) loads image 55, which has mask 32, but
    * not image 74, which has mask 2.
    */
   public final void loadLayoutImages(int mask) {
      gcAndYield();

      for(int i = 0; layoutImages[i] != -1; i += 2) {
         if ((layoutImages[i + 1] & mask) != 0) {
            gcAndYield();
            this.spriteSheet.load(layoutImages[i]);
         }
      }
   }

   /**
    * Unloads the matching layout images and then collects memory. Image 59 is never unloaded here,
    * even though its mask 6 matches the mask 14 used by tick.
    */
   public final void unloadLayoutImages(int mask) {
      for(int i = 0; layoutImages[i] != -1; i += 2) {
         if ((layoutImages[i + 1] & mask) != 0 && layoutImages[i] != 59) {
            this.spriteSheet.unload(layoutImages[i]);
         }
      }

      gcAndYield();
   }

   public static final void clearBooleans(boolean[] values, boolean unused) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = false;
      }
   }

   /**
    * Stores the low byte of value in every element; an empty array is left untouched.
    */
   public static final void fillBytes(byte[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = (byte)value;
      }
   }

   /**
    * Sets every element to -1.
    */
   public static final void fillShorts(short[] values, int unused) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = -1;
      }
   }

   public static final void fillInts(int[] values, int unused) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = 0;
      }
   }

   public static final int indexOfShort(int value, short[] values) {
      return indexOfShortFrom(value, values, 0);
   }

   public static final int indexOfByte(int value, byte[] values) {
      return indexOfByteFrom(value, values, 0);
   }

   /**
    * Linear search from start; returns the first index whose element equals value, or -1. A start
    * at or past the length returns -1 straight away.
    */
   public static final int indexOfShortFrom(int value, short[] values, int start) {
      for(; start < values.length; ++start) {
         if (values[start] == value) {
            return start;
         }
      }

      return -1;
   }

   public static final int indexOfByteFrom(int value, byte[] values, int start) {
      for(; start < values.length; ++start) {
         if (values[start] == value) {
            return start;
         }
      }

      return -1;
   }

   public static final int countByte(int value, byte[] values) {
      int count = 0;

      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns a new array of the same length with every element copied, so the caller can change it
    * without touching the source; null gives null.
    */
   private static int[] copyArray(int[] source) {
      if (source == null) {
         return null;
      }

      int[] copy = new int[source.length];
      System.arraycopy(source, 0, copy, 0, source.length);
      return copy;
   }

   public static void setGameOver() {
      gameOver = true;
   }

   public static boolean isGameOver() {
      return gameOver;
   }

   /**
    * Defaults for a new install: music off, sound, vibration and metric units on, class 0, and no
    * language (-1).
    */
   private void resetSettings() {
      musicEnabled = false;
      soundOn = true;
      vibrationOn = true;
      metricUnits = true;
      selectedClass = 0;
      this.language = -1;
   }

   /**
    * Sets a new career. It allocates each progress array only the first time and clears it on
    * every call, so it must run after the race and car tables are loaded. It also clears all nine
    * cheat switches.
    */
   public final void resetProgress() {
      int carCount = this.carNameIds.length;
      if (this.cheatOn == null) {
         this.cheatOn = new boolean[9];
      }

      for(byte i = 0; i < 9; ++i) {
         this.cheatOn[i] = false;
      }

      tutorialDone = false;
      flagsWord = 0;
      carClass = 0;
      // Starting score = price of car 0 + the first level of slot 3 for car 0 + 5000.
      score = this.carPrices[0] + this.slotCost(0, 3, 1) + 5000;
      // Each table is sized by raceCount on first use and only cleared afterwards, so a later
      // change to raceCount would not resize it.
      if (bestLapTimes == null) {
         bestLapTimes = new int[this.raceCount];
      }

      fillInts(bestLapTimes, 0);
      if (bestTimes == null) {
         bestTimes = new int[this.raceCount];
      }

      fillInts(bestTimes, 0);
      if (raceMedals == null) {
         raceMedals = new byte[this.raceCount];
      }

      fillBytes(raceMedals, 0);
      if (topSpeeds == null) {
         topSpeeds = new int[this.raceCount];
      }

      fillInts(topSpeeds, 0);
      if (maxScores == null) {
         maxScores = new int[this.raceCount];
      }

      fillInts(maxScores, 0);
      this.completedRaces = 0;
      this.cash = 0;
      if (raceFlags == null) {
         raceFlags = new byte[this.raceCount];
      }

      fillBytes(raceFlags, 0);
      if (recentScores == null) {
         recentScores = new int[5];
      }

      fillInts(recentScores, 0);
      if (recentResults == null) {
         recentResults = new byte[5];
      }

      fillBytes(recentResults, 0);
      careerPoints = 0;
      if (ownedCars == null) {
         ownedCars = new byte[carCount];
      }

      if (carUnlockFlags == null) {
         carUnlockFlags = new byte[10];
      }

      if (orderedCars == null) {
         orderedCars = new byte[carCount];
      }

      // No car is owned yet, and orderedCars lists every car in id order, so addOwnedCar below can
      // remove car 0 from it.
      for(byte i = 0; i < carCount; ++i) {
         ownedCars[i] = -1;
         orderedCars[i] = i;
      }

      // Only the first entry of carUnlockFlags starts set.
      for(byte i = 0; i < 10; ++i) {
         if (i == 0) {
            carUnlockFlags[i] = 1;
         } else {
            carUnlockFlags[i] = 0;
         }
      }

      ownedCount = 0;

      for(int i = 0; i < 5; ++i) {
         for(int j = 0; j < 3; ++j) {
            unlocked[i][j] = false;
         }
      }

      // Five upgrade slots per car, all reset to level 0.
      if (slotLevels == null) {
         slotLevels = new byte[carCount][5];
      }

      for(int i = 0; i < carCount; ++i) {
         fillBytes(slotLevels[i], 0);
      }

      gameOver = false;
      // The cleared recent results give zeroed history counts, and the unlock snapshot is taken
      // with no completed races and zero cash.
      this.recomputeHistory();
      this.snapshotUnlockedRaces();
      this.resetAchievements();
      // Car 0 is given through addOwnedCar so ownedCount, orderedCars and the two car achievements
      // stay consistent.
      this.addOwnedCar((byte)0);
      this.recountCups();
      // addOwnedCar queued car 0 as a new car; clearing the count stops nextMessage from
      // announcing the starting car.
      this.newCarCount = 0;
      this.mapTarget = 0;
   }

   /**
    * The fields must be read in exactly the order saveProgress writes them. The arrays filled here
    * come from resetProgress, which must have run first.
    */
   private void loadProgress() {
      RecordStore store = null;
      ByteArrayInputStream stream = null;
      DataInputStream input = null;

      try {
         store = RecordStore.openRecordStore("nfs10dat", false);
         byte[] record = store.getRecord(1);
         stream = new ByteArrayInputStream(record);
         input = new DataInputStream(stream);
         int version = input.readInt();
         byte savedRaceCount = input.readByte();
         // A record with a different tag, or one saved for a different number of races, is
         // replaced by a fresh reset and saved straight away.
         if (version == 173 && savedRaceCount == this.raceCount) {
            tutorialDone = input.readBoolean();
            flagsWord = input.readByte();
            gameOver = input.readBoolean();
            carClass = input.readByte();
            int carCount = this.carNameIds.length;
            // ownedCount is counted again from the entries that are not -1. Each owned car is also
            // taken out of orderedCars, which resetProgress left as the full list.
            ownedCount = 0;

            for(byte i = 0; i < carCount; ++i) {
               ownedCars[i] = input.readByte();
               if (ownedCars[i] != -1) {
                  ++ownedCount;
                  this.removeFromList(orderedCars, ownedCars[i]);
               }
            }

            for(byte i = 0; i < 10; ++i) {
               carUnlockFlags[i] = input.readByte();
            }

            for(int i = 0; i < 5; ++i) {
               for(int j = 0; j < 3; ++j) {
                  unlocked[i][j] = input.readBoolean();
               }
            }

            score = input.readInt();

            for(int i = 0; i < carCount; ++i) {
               for(int j = 0; j < 5; ++j) {
                  slotLevels[i][j] = input.readByte();
               }
            }

            this.completedRaces = input.readInt();

            for(int i = 0; i < this.raceCount; ++i) {
               raceFlags[i] = input.readByte();
            }

            for(int i = 0; i < 5; ++i) {
               recentScores[i] = input.readInt();
            }

            for(int i = 0; i < 5; ++i) {
               recentResults[i] = input.readByte();
            }

            careerPoints = input.readInt();

            for(int i = 0; i < this.raceCount; ++i) {
               bestLapTimes[i] = input.readInt();
               bestTimes[i] = input.readInt();
               raceMedals[i] = input.readByte();
               topSpeeds[i] = input.readInt();
               maxScores[i] = input.readInt();
            }

            this.cash = input.readInt();
            this.achievementMask = input.readInt();

            for(int i = 0; i < 11; ++i) {
               this.achievementCounters[i] = input.readInt();
            }

            // The derived history and the unlock snapshot are rebuilt from the loaded data rather
            // than stored.
            this.recomputeHistory();
            this.snapshotUnlockedRaces();
         } else {
            this.resetProgress();
            this.saveProgress();
         }
      } catch (RecordStoreNotFoundException e) {
         // With no progress store, the reset stays in memory only; saveProgress creates the store
         // later.
         this.resetProgress();
      } catch (Exception e) {
      }

      try {
         input.close();
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Writes the tag int and the six settings fields into one record. Record 1 is added on the
    * first save and overwritten on later ones.
    */
   public final boolean saveSettings() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         output.writeInt(173);
         output.writeBoolean(musicEnabled);
         output.writeBoolean(soundOn);
         output.writeBoolean(vibrationOn);
         output.writeBoolean(metricUnits);
         output.writeByte(selectedClass);
         output.writeByte(this.language);
         byte[] data = stream.toByteArray();
         store = RecordStore.openRecordStore("nfs10set", true);
         // A new store has no records, so the first save must use addRecord; the record it creates
         // is the one later saves overwrite through setRecord(1).
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         output.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         stream.close();
      } catch (Exception e) {
         failed = true;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      // Returns true only if writing and all three closes succeeded; any exception along the way
      // gives false.
      return !failed;
   }

   /**
    * The field order here defines the progress record and must match loadProgress exactly. Array
    * lengths are not stored and come from the race and car tables.
    */
   public final boolean saveProgress() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         int carCount = this.carNameIds.length;
         output.writeInt(173);
         // The race count is saved so loadProgress can reject a record made for a different number
         // of races.
         output.writeByte(this.raceCount);
         output.writeBoolean(tutorialDone);
         output.writeByte(flagsWord);
         output.writeBoolean(gameOver);
         output.writeByte(carClass);

         for(int i = 0; i < carCount; ++i) {
            output.writeByte(ownedCars[i]);
         }

         for(int i = 0; i < 10; ++i) {
            output.writeByte(carUnlockFlags[i]);
         }

         for(int i = 0; i < 5; ++i) {
            for(int j = 0; j < 3; ++j) {
               output.writeBoolean(unlocked[i][j]);
            }
         }

         output.writeInt(score);

         for(int i = 0; i < carCount; ++i) {
            for(int j = 0; j < 5; ++j) {
               output.writeByte(slotLevels[i][j]);
            }
         }

         output.writeInt(this.completedRaces);

         for(int i = 0; i < this.raceCount; ++i) {
            output.writeByte(raceFlags[i]);
         }

         for(int i = 0; i < 5; ++i) {
            output.writeInt(recentScores[i]);
         }

         for(int i = 0; i < 5; ++i) {
            output.writeByte(recentResults[i]);
         }

         output.writeInt(careerPoints);

         for(int i = 0; i < this.raceCount; ++i) {
            output.writeInt(bestLapTimes[i]);
            output.writeInt(bestTimes[i]);
            output.writeByte(raceMedals[i]);
            output.writeInt(topSpeeds[i]);
            output.writeInt(maxScores[i]);
         }

         output.writeInt(this.cash);
         output.writeInt(this.achievementMask);

         for(int i = 0; i < 11; ++i) {
            output.writeInt(this.achievementCounters[i]);
         }

         byte[] data = stream.toByteArray();
         store = RecordStore.openRecordStore("nfs10dat", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         output.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         stream.close();
      } catch (Exception e) {
         failed = true;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      return !failed;
   }

   public final int getLanguage() {
      return this.language;
   }

   public final void setLanguage(int language) {
      this.language = language;
      this.saveProgress();
   }

   /**
    * The stream is read twice: first only for the entry count used to size the arrays, then again
    * from the start, which is why the count byte is read a second time. Any failure leaves
    * slotCosts and slotValues null.
    */
   private void loadUpgradeTables() {
      try {
         InputStream first = this.assetLoader.openStream(111);
         DataInputStream header = new DataInputStream(first);
         byte count = header.readByte();
         header.close();
         System.gc();
         short[] ids = new short[count];
         int[][] costs = new int[count][];
         int[][] values = new int[count][];
         InputStream second = this.assetLoader.openStream(111);
         DataInputStream input = new DataInputStream(second);
         byte entries = input.readByte();

         for(int i = 0; i < entries; ++i) {
            ids[i] = input.readShort();
            byte levels = input.readByte();
            costs[i] = new int[levels];
            values[i] = new int[levels];

            for(int j = 0; j < levels; ++j) {
               costs[i][j] = input.readInt();
               values[i][j] = input.readInt();
            }
         }

         input.close();
         slotCosts = costs;
         slotValues = values;
      } catch (Exception e) {
      }
   }

   public static byte getSlotValue(int car, int slot) {
      return slotLevels[car][slot];
   }

   public final void upgradeSlot(int car, int slot) {
      byte level;
      // Levels run from 1 to the number of entries for that slot. At the top level the upgrade is
      // refused, but the progress record is still saved.
      if ((level = (byte)(slotLevels[car][slot] + 1)) <= slotCosts[slot].length) {
         // An upgrade is paid from score, not cash, at the price of the new level.
         score -= this.slotCost(car, slot, level);
         slotLevels[car][slot] = level;
      }

      this.saveProgress();
   }

   /**
    * level is 1-based: level 1 reads entry 0 of the slot's price table, scaled by the car's cost
    * factor with FixedMath.mul.
    */
   public final int slotCost(int car, int slot, int level) {
      return FixedMath.mul(slotCosts[slot][level - 1], this.carCostFactors[car]);
   }

   /**
    * Clears both upgrade selections to -1 (none) and drops the running cost, ready for a new
    * selection round.
    */
   public final void clearMode() {
      modeA = false;
      modeB = false;
      this.upgradeCost = 0;
      this.primaryDelta = -1;
      this.secondaryDelta = -1;
      this.selPrimary = -1;
      this.selSecondary = -1;
   }

   /**
    * An upgrade is affordable when cash covers its price plus the cost of the upgrades already
    * selected.
    */
   public final boolean canAffordSlot(int upgrade) {
      return this.cash >= this.getUpgradePrice(upgrade) + this.upgradeCost;
   }

   /**
    * Selects upgrade 0 for both slots and applies its factor through applyDefault once for each,
    * without touching cash.
    */
   public final void selectDefault() {
      this.selPrimary = 0;
      this.primaryDelta = 0;
      this.selSecondary = 0;
      this.secondaryDelta = 0;
      this.applyDefault(this.selPrimary);
      this.applyDefault(this.selSecondary);
   }

   /**
    * In modeA the upgrade becomes the primary selection and in modeB the secondary one. An upgrade
    * already chosen in the other slot is refused, and each accepted choice adds its price to
    * upgradeCost.
    */
   public final void selectUpgrade(int upgrade) {
      if (modeA) {
         if (this.selSecondary != upgrade) {
            this.selPrimary = upgrade;
            this.primaryDelta = upgrade;
            this.addUpgradeCost(this.selPrimary != -1 ? this.getUpgradePrice(this.selPrimary) : 0);
         }
      } else if (modeB && this.selPrimary != upgrade) {
         this.selSecondary = upgrade;
         this.secondaryDelta = upgrade;
         this.addUpgradeCost(this.selSecondary != -1 ? this.getUpgradePrice(this.selSecondary) : 0);
      }
   }

   /**
    * In modeA this answers whether the upgrade is the secondary choice, and otherwise whether it
    * is the primary one. Either way it is the choice held by the other slot.
    */
   public final boolean isSelected(int upgrade) {
      if (modeA) {
         return this.selSecondary == upgrade;
      }

      return this.selPrimary == upgrade;
   }

   public final int getSelPrimary() {
      return this.selPrimary;
   }

   public final int getSelSecondary() {
      return this.selSecondary;
   }

   public final int getUpgradeCost() {
      return this.upgradeCost;
   }

   private void addUpgradeCost(int amount) {
      this.upgradeCost += amount;
   }

   /**
    * Takes the price of the active slot's choice back out of upgradeCost and clears that choice.
    * Only the slot picked by modeA or modeB changes.
    */
   public final void clearSelection() {
      if (modeA) {
         this.addUpgradeCost(this.primaryDelta != -1 ? -this.getUpgradePrice(this.primaryDelta) : 0);
         this.primaryDelta = -1;
         this.selPrimary = -1;
         return;
      }

      if (modeB) {
         this.addUpgradeCost(this.secondaryDelta != -1 ? -this.getUpgradePrice(this.secondaryDelta) : 0);
         this.secondaryDelta = -1;
         this.selSecondary = -1;
      }
   }

   /**
    * Buys both choices through applyUpgrade, skipping -1 and any index not below the current car's
    * upgrade count.
    */
   public final void releaseSelection() {
      if (this.selPrimary != -1 && this.selPrimary < this.getUpgradeCount()) {
         this.applyUpgrade(this.selPrimary);
      }

      if (this.selSecondary != -1 && this.selSecondary < this.getUpgradeCount()) {
         this.applyUpgrade(this.selSecondary);
      }
   }

   /**
    * Charges the price and applies the factor to the stats prepareRace set up. Upgrade 0 scales
    * each gear's speed, 1 the boost factor, 2 acceleration and the speed limit, and 3 each gear's
    * torque.
    */
   private void applyUpgrade(int upgrade) {
      this.cash -= this.getUpgradePrice(upgrade);
      int factor = this.getUpgradeFactor(upgrade);
      switch(upgrade) {
      case 0:
         for(int i = 0; i < this.getGearCount(); ++i) {
            this.speeds[i] = FixedMath.mul(this.speeds[i], factor);
         }

         return;
      case 1:
         this.boostFactor = FixedMath.mul(this.boostFactor, factor);
         return;
      case 2:
         this.acceleration = FixedMath.mul(this.acceleration, factor);
         this.speedLimit = FixedMath.mul(this.speedLimit, factor);
         return;
      case 3:
         for(int i = 0; i < this.getGearCount(); ++i) {
            this.torques[i] = FixedMath.mul(this.torques[i], factor);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Applies the same factors as applyUpgrade but charges no cash.
    */
   private void applyDefault(int upgrade) {
      int factor = this.getUpgradeFactor(upgrade);
      switch(upgrade) {
      case 0:
         for(int i = 0; i < this.getGearCount(); ++i) {
            this.speeds[i] = FixedMath.mul(this.speeds[i], factor);
         }

         return;
      case 1:
         this.boostFactor = FixedMath.mul(this.boostFactor, factor);
         return;
      case 2:
         this.acceleration = FixedMath.mul(this.acceleration, factor);
         this.speedLimit = FixedMath.mul(this.speedLimit, factor);
         return;
      case 3:
         for(int i = 0; i < this.getGearCount(); ++i) {
            this.torques[i] = FixedMath.mul(this.torques[i], factor);
         }
         break;
      default:
         break;
      }
   }

   public static boolean isVibrationOn() {
      return vibrationOn;
   }

   public static boolean isMetric() {
      return metricUnits;
   }

   public final void setVibration(boolean on) {
      vibrationOn = on;
      this.saveSettings();
   }

   /**
    * Vibrates for 200 ms, and only if vibration is switched on in settings.
    */
   public final void shakeScreen() {
      if (vibrationOn) {
         Display.getDisplay(this.midlet).vibrate(200);
      }
   }

   public final void setMetric(boolean on) {
      metricUnits = on;
      this.saveSettings();
   }

   public static boolean isTutorialDone() {
      return tutorialDone;
   }

   public final void markTutorialDone() {
      tutorialDone = true;
      this.saveProgress();
   }

   /**
    * Bits 0 to 7 of the saved flag byte; setFlagBit sets one and saves progress at once.
    */
   public static boolean isFlagBitSet(int bit) {
      return (flagsWord & 1 << bit) != 0;
   }

   public final void setFlagBit(int bit) {
      flagsWord = (byte)(flagsWord | 1 << bit);
      this.saveProgress();
   }

   public static byte getCarClass() {
      return carClass;
   }

   public static void setCarClass(byte value) {
      carClass = value;
   }

   public static int getScore() {
      return score;
   }

   public static int getBestTime(int race) {
      return bestTimes[race];
   }

   /**
    * Scans every race from the highest index down; a best time of 0 means the race has no recorded
    * time.
    */
   public final boolean hasBestTimeForType(int type) {
      int race = this.raceCount;

      while(--race >= 0) {
         if (this.raceTypes[race] == type && bestTimes[race] != 0) {
            return true;
         }
      }

      return false;
   }

   public static byte getRaceMedal(int race) {
      return raceMedals[race];
   }

   /**
    * Turns a medal value into a slot: 1, 2 and 3 give 0, 1 and 2, and any other value, including
    * -1 and 0, gives 3, meaning no medal.
    */
   public static byte medalSlot(int medal) {
      switch(medal) {
      case -1:
         return 3;
      case 1:
         return 0;
      case 2:
         return 1;
      case 3:
         return 2;
      default:
         return 3;
      }
   }

   /**
    * Counts medalled races for each cup from scratch. cupReady ends up reflecting the last race in
    * each group that either has a medal or is unlocked without one.
    */
   public final void recountCups() {
      for(int i = 0; i < 5; ++i) {
         cupMedalCounts[i] = 0;
         cupReady[i] = false;
      }

      // Covers races 0 to 19, four to a cup, so race 5 falls in cup 1; raceMedals must hold at
      // least 20 entries.
      for(int race = 0; race < 20; ++race) {
         byte slot = medalSlot(raceMedals[race]);
         // For example, cup 0 with medal slots {2, 3, 1, 3}: race 3 is unmedalled, so if it is
         // unlocked cupReady[0] is true. If race 3 had a medal instead, cupReady[0] would be
         // false, even with race 1 open.
         if (race < 4) {
            if (slot != 3 && slot != -1) {
               ++cupMedalCounts[0];
               cupReady[0] = false;
            } else if (slot == 3 && this.isRaceUnlocked(race)) {
               cupReady[0] = true;
            } else if (slot == -1) {
               cupReady[0] = false;
            }
         } else if (race > 3 && race < 8) {
            if (slot != 3 && slot != -1) {
               ++cupMedalCounts[1];
               cupReady[1] = false;
            } else if (slot == 3 && this.isRaceUnlocked(race)) {
               cupReady[1] = true;
            } else if (slot == -1) {
               cupReady[1] = false;
            }
         } else if (race > 7 && race < 12) {
            if (slot != 3 && slot != -1) {
               ++cupMedalCounts[2];
               cupReady[2] = false;
            } else if (slot == 3 && this.isRaceUnlocked(race)) {
               cupReady[2] = true;
            } else if (slot == -1) {
               cupReady[2] = false;
            }
         } else if (race > 11 && race < 16) {
            if (slot != 3 && slot != -1) {
               ++cupMedalCounts[3];
               cupReady[3] = false;
            } else if (slot == 3 && this.isRaceUnlocked(race)) {
               cupReady[3] = true;
            } else if (slot == -1) {
               cupReady[3] = false;
            }
         } else if (race > 15 && race < 20) {
            if (slot != 3 && slot != -1) {
               ++cupMedalCounts[4];
               cupReady[4] = false;
            } else if (slot == 3 && this.isRaceUnlocked(race)) {
               cupReady[4] = true;
            } else if (slot == -1) {
               cupReady[4] = false;
            }
         }
      }
   }

   /**
    * The highest medal value over all races, or 0 when none is above 0; -1 entries never win.
    */
   public static int getBestMedal() {
      byte[] medals = raceMedals;
      byte best = 0;

      for(int i = raceMedals.length - 1; i >= 0; --i) {
         if (medals[i] > best) {
            best = medals[i];
         }
      }

      return best;
   }

   /**
    * Shifts both histories right by one, dropping the oldest at index 4, then stores the new
    * result at index 0 with a score of 0 and recounts the history.
    */
   public final void pushRecentResult(byte result) {
      System.arraycopy(recentScores, 0, recentScores, 1, 4);
      System.arraycopy(recentResults, 0, recentResults, 1, 4);
      recentScores[0] = 0;
      recentResults[0] = result;
      this.recomputeHistory();
   }

   public final int getRecentScore(int index) {
      return recentScores[index];
   }

   public final void addRaceFlags(int race, byte flags) {
      raceFlags[race] |= flags;
      this.saveProgress();
   }

   public static byte getRaceFlags(int race) {
      return raceFlags[race];
   }

   /**
    * A stored best of 0 or less counts as no time, so the first lap always replaces it; after that
    * only a faster lap does.
    */
   public final void recordLapTime(int time) {
      int best;
      if ((best = bestLapTimes[this.selectedRace]) <= 0 || time < best) {
         bestLapTimes[this.selectedRace] = time;
      }
   }

   /**
    * previousBestTime keeps the old best, with 0 meaning none, for callers comparing after the
    * race. An improvement on an existing time counts toward achievement 65536, except in type 2
    * races.
    */
   public final void recordRaceTime(int time) {
      int previous = bestTimes[this.selectedRace];
      this.previousBestTime = bestTimes[this.selectedRace];
      if (previous == 0 || time < previous) {
         bestTimes[this.selectedRace] = time;
         if (time < previous && previous != 0 && this.raceTypes[this.selectedRace] != 2) {
            this.updateAchievement(65536, -1);
         }
      }
   }

   public final void recordTopSpeed(int speed) {
      if (topSpeeds[this.selectedRace] < speed) {
         topSpeeds[this.selectedRace] = speed;
      }
   }

   public final void recordScore(int value) {
      if (maxScores[this.selectedRace] < value) {
         maxScores[this.selectedRace] = value;
      }
   }

   public final void setLastRaceTime(int time) {
      this.lastRaceTime = time;
   }

   public final int getLastRaceTime() {
      return this.lastRaceTime;
   }

   public final int getPlayTime() {
      return this.playTime;
   }

   /**
    * previousMedal keeps the old value. A new medal replaces an empty one (0) or a lower one.
    */
   public final void recordMedal(byte medal) {
      byte previous = raceMedals[this.selectedRace];
      this.previousMedal = raceMedals[this.selectedRace];
      // A -1 result is stored only when the slot was empty, since -1 is never greater than a real
      // medal.
      if (previous == 0 || medal > previous) {
         raceMedals[this.selectedRace] = medal;
         if (medal == 3) {
            this.updateAchievement(1, -1);
            if (this.challengeMode) {
               this.updateAchievement(4194304, -1);
               this.updateAchievement(524288, -1);
            } else {
               this.updateAchievement(4096, -1);
               this.updateAchievement(2048, -1);
            }
         }

         // Any result except -1 counts toward achievement 2. A type 2 race that already had a
         // result also counts toward 65536.
         if (medal != -1) {
            this.updateAchievement(2, -1);
            if (this.raceTypes[this.selectedRace] == 2 && previous != 0) {
               this.updateAchievement(65536, -1);
            }
         }
      }
   }

   public final void setFinishPlace(byte place) {
      this.finishPlace = place;
   }

   /**
    * Places the car in the first free slot of ownedCars, takes it out of orderedCars, queues it
    * for nextMessage and checks the two ownership achievements.
    */
   public final void addOwnedCar(byte car) {
      byte[] owned = ownedCars;

      int i;
      for(i = 0; owned[i] != -1 && i < owned.length; ++i) {
      }

      owned[i] = car;
      this.removeFromList(orderedCars, car);
      ++ownedCount;
      // The announcement queue holds four cars; nextMessage removes them as it reports them.
      this.newCarQueue[this.newCarCount] = car;
      ++this.newCarCount;
      this.updateAchievement(256, -1);
      this.updateAchievement(32, -1);
   }

   /**
    * Half of the car's price plus the cost of the level currently reached in slots 0 to 3. For
    * example, price 10000 plus one upgrade costing 3000 gives 13000 >> 1 = 6500.
    */
   public final int getResaleValue(byte car) {
      int[][] costs = slotCosts;
      int factor = this.carCostFactors[car];
      int value = this.carPrices[car];

      for(int slot = 0; slot < 4; ++slot) {
         byte level;
         if ((level = slotLevels[car][slot]) > 0) {
            value += FixedMath.mul(costs[slot][level - 1], factor);
         }
      }

      return value >> 1;
   }

   /**
    * Returns the first car whose unlock race equals race, or -1 if there is none.
    */
   public final byte findCarUnlockedBy(int race) {
      for(int i = 0; i < this.carIds.length; ++i) {
         short car = this.carIds[i];
         if (this.carUnlockRaces[car] == race) {
            return this.carIds[i];
         }
      }

      return -1;
   }

   /**
    * A car with no unlock race (-1) is always available. Any other car needs its race unlocked and
    * its carUnlockFlags entry set to 1.
    */
   public final boolean isCarAvailable(byte car) {
      short race;
      if ((race = this.carUnlockRaces[car]) == -1) {
         return true;
      }

      if (this.isRaceUnlocked(race)) {
         return carUnlockFlags[car] == 1;
      }

      return false;
   }

   /**
    * With cheat 2 or 8 on, every car counts as owned; otherwise this searches ownedCars.
    */
   public final boolean isOwned(byte car) {
      if (!this.cheatOn[2] && !this.cheatOn[8]) {
         for(int i = 0; i < ownedCars.length; ++i) {
            if (ownedCars[i] == car) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   public static byte getFirstOwned() {
      return ownedCars[0];
   }

   public final byte[] getCarIds() {
      return this.carIds;
   }

   /**
    * Removes the first match by shifting later entries left and putting -1 in the last slot. For
    * example, {2, 3, 4, -1} minus 3 gives {2, 4, -1, -1}.
    */
   private void removeFromList(byte[] list, byte car) {
      int carCount = this.carNameIds.length;
      int found = -1;

      for(int i = 0; i < carCount; ++i) {
         if (list[i] == car) {
            found = i;
            break;
         }
      }

      if (found >= 0) {
         for(int i = found; i < ownedCars.length - 1; ++i) {
            list[i] = list[i + 1];
         }

         list[carCount - 1] = -1;
      }
   }

   public final byte getLapCount() {
      return this.lapCount;
   }

   /**
    * Reads the opponent table in two passes over stream 110: first the count to size the arrays,
    * then the records after skipping the count byte again. On an IOException the fields stay null.
    */
   private void loadOpponents() {
      try {
         InputStream first = this.assetLoader.openStream(110);
         DataInputStream header = new DataInputStream(first);
         this.opponentCount = header.readByte();
         header.close();
         System.gc();
         byte count = this.opponentCount;
         byte[] types = new byte[count];
         short[] modelIds = new short[count];
         short[] skinIds = new short[count];
         int[] opponentSpeedValues = new int[count];
         short[] nameIds = new short[count];
         byte[] levels = new byte[count];
         int[] extra = new int[count];
         InputStream second = this.assetLoader.openStream(110);
         DataInputStream input = new DataInputStream(second);
         input.readByte();

         for(int i = 0; i < count; ++i) {
            types[i] = input.readByte();
            modelIds[i] = input.readShort();
            skinIds[i] = input.readShort();
            opponentSpeedValues[i] = input.readInt();
            nameIds[i] = input.readShort();
            levels[i] = input.readByte();
            extra[i] = input.readInt();
         }

         input.close();
         this.opponentModelIds = modelIds;
         this.opponentSkinIds = skinIds;
         this.opponentSpeeds = opponentSpeedValues;
         this.opponentTypes = types;
         this.opponentNameIds = nameIds;
         this.opponentLevels = levels;
         this.opponentExtras = extra;
      } catch (IOException e) {
      }
   }

   public final int getOpponentIndex() {
      return this.opponentIndex;
   }

   public final int getOpponentModelId() {
      return this.opponentModelIds[this.opponentIndex];
   }

   public final int getOpponentSkinId() {
      return this.opponentSkinIds[this.opponentIndex];
   }

   public final int getOpponentSpeed() {
      return this.opponentSpeeds[this.opponentIndex];
   }

   public final short getOpponentNameId() {
      return this.opponentNameIds[this.opponentIndex];
   }

   public final byte getOpponentLevel(int opponent) {
      return this.opponentLevels[opponent];
   }

   public final int getPhase() {
      return this.opponentExtras[this.opponentIndex];
   }

   /**
    * Appends the part of a 51-segment bar not covered by percent. For example, 60% covers 30
    * segments and appends the other 21; 100% or more appends none.
    */
   public static TextBuffer appendBarPadding(int percent, TextBuffer buffer) {
      for(int i = percent * 51 / 100; i < 51; ++i) {
         buffer.appendBuffer(barSegment);
      }

      return buffer;
   }

   /**
    * Each route has a four-int header and a list of points, each point three ints plus one byte.
    * The byte is stored as the fourth element of the point.
    */
   private void loadRoutes() {
      try {
         InputStream stream = this.assetLoader.openStream(97);
         DataInputStream input = new DataInputStream(stream);
         byte count = input.readByte();
         int[][] headers = new int[count][4];
         int[][][] points = new int[count][][];

         for(byte i = 0; i < count; ++i) {
            headers[i][0] = input.readInt();
            headers[i][1] = input.readInt();
            headers[i][2] = input.readInt();
            headers[i][3] = input.readInt();
            byte pointCount = input.readByte();
            points[i] = new int[pointCount][4];

            for(byte j = 0; j < pointCount; ++j) {
               points[i][j][0] = input.readInt();
               points[i][j][1] = input.readInt();
               points[i][j][2] = input.readInt();
               points[i][j][3] = input.readByte();
            }
         }

         input.close();
         this.routeHeaders = headers;
         this.routePoints = points;
      } catch (IOException e) {
      }
   }

   public final int[] getRouteHeader(int route) {
      return this.routeHeaders[route];
   }

   public final int[][] getRoutePoints(int route) {
      return this.routePoints[route];
   }

   /**
    * Reads car records from stream 9. Every field must stay in this order. A car's id is its
    * position in the stream, and any exception leaves the car fields unset.
    */
   private void loadCars() {
      try {
         InputStream stream = this.assetLoader.openStream(9);
         DataInputStream input = new DataInputStream(stream);
         // The count is read unsigned, so up to 255 cars can be described, though ids are stored
         // as bytes.
         int count = input.readUnsignedByte();
         System.gc();
         byte[] ids = new byte[count];
         short[] firstIds = new short[count];
         short[] nameIds = new short[count];
         short[] modelIds = new short[count];
         short[] textureIds = new short[count];
         short[] wheelIds = new short[count];
         short[] soundIds = new short[count];
         short[] classIds = new short[count];
         short[] altClassIds = new short[count];
         int[] prices = new int[count];
         int[] costFactors = new int[count];
         int[] flags = new int[count];
         int[][] bounds = new int[count][];
         int[] depths = new int[count];
         int[] widths = new int[count];
         int[] bodyHeights = new int[count];
         int[] frontX = new int[count];
         int[] frontY = new int[count];
         int[] frontZ = new int[count];
         int[] rearX = new int[count];
         int[] rearY = new int[count];
         int[] rearZ = new int[count];
         int[] brakeX = new int[count];
         int[] brakeY = new int[count];
         int[] brakeZ = new int[count];
         int[] headX = new int[count];
         int[] headY = new int[count];
         int[] headZ = new int[count];
         int[] exhX = new int[count];
         int[] exhY = new int[count];
         int[] exhZ = new int[count];
         int[] sideX = new int[count];
         int[] sideY = new int[count];
         int[] sideZ = new int[count];
         int[] accelerations = new int[count];
         int[] speedLimits = new int[count];
         int[] grips = new int[count];
         int[] brakings = new int[count];
         int[] handlings = new int[count];
         int[] masses = new int[count];
         int[] drags = new int[count];
         short[] unlockRaces = new short[count];
         byte[] specialFlags = new byte[count];
         this.carLabelX = new int[count];
         this.carLabelY = new int[count];
         byte[] gearCounts = new byte[count];
         int[][] torqueTable = new int[count][];
         int[][] shiftTable = new int[count][];
         int[][] speedTable = new int[count][];
         byte[] upgradeCountValues = new byte[count];
         int[][] prices2 = new int[count][];
         int[][] factors = new int[count][];

         for(int i = 0; i < count; ++i) {
            ids[i] = (byte)i;
            firstIds[i] = input.readShort();
            nameIds[i] = input.readShort();
            modelIds[i] = input.readShort();
            textureIds[i] = input.readShort();
            wheelIds[i] = input.readShort();
            soundIds[i] = input.readShort();
            classIds[i] = input.readShort();
            altClassIds[i] = input.readShort();
            prices[i] = input.readInt();
            costFactors[i] = input.readInt();
            flags[i] = input.readInt();
            int[] box = new int[4];

            for(int j = 0; j < 4; ++j) {
               box[j] = input.readInt();
            }

            bounds[i] = box;
            // Width and depth come from the bounding box as right minus left and far minus near
            // edge, so the box is stored as (x0, z0, x1, z1).
            depths[i] = box[3] - box[1];
            widths[i] = box[2] - box[0];
            bodyHeights[i] = input.readInt();
            frontX[i] = input.readInt();
            frontY[i] = input.readInt();
            frontZ[i] = input.readInt();
            rearX[i] = input.readInt();
            rearY[i] = input.readInt();
            rearZ[i] = input.readInt();
            brakeX[i] = input.readInt();
            brakeY[i] = input.readInt();
            brakeZ[i] = input.readInt();
            headX[i] = input.readInt();
            headY[i] = input.readInt();
            headZ[i] = input.readInt();
            exhX[i] = input.readInt();
            exhY[i] = input.readInt();
            exhZ[i] = input.readInt();
            sideX[i] = input.readInt();
            sideY[i] = input.readInt();
            sideZ[i] = input.readInt();
            accelerations[i] = input.readInt();
            speedLimits[i] = input.readInt();
            grips[i] = input.readInt();
            brakings[i] = input.readInt();
            handlings[i] = input.readInt();
            masses[i] = input.readInt();
            drags[i] = input.readInt();
            unlockRaces[i] = input.readShort();
            specialFlags[i] = input.readByte();
            // specialCarCount adds up the cars whose special flag is non-zero.
            if (specialFlags[i] != 0) {
               ++this.specialCarCount;
            }

            this.carLabelX[i] = input.readShort();
            this.carLabelY[i] = input.readShort();
            byte gears = input.readByte();
            gearCounts[i] = gears;
            torqueTable[i] = new int[gears];
            shiftTable[i] = new int[gears];
            speedTable[i] = new int[gears];

            for(int j = 0; j < gears; ++j) {
               torqueTable[i][j] = input.readInt();
               // Gear top speeds are stored shifted left by 12 bits at load time.
               speedTable[i][j] = input.readInt() << 12;
               if (j == 0) {
                  shiftTable[i][j] = 0;
               } else {
                  // Gear 0 has no shift speed. Each later gear's shift speed is the previous
                  // gear's top speed scaled by a fixed factor.
                  shiftTable[i][j] = FixedMath.mul(speedTable[i][j - 1], 54613);
               }
            }

            // A per-car list of upgrade prices and factors, used by getUpgradePrice and
            // getUpgradeFactor through currentCar.
            byte upgrades = input.readByte();
            upgradeCountValues[i] = upgrades;
            prices2[i] = new int[upgrades];
            factors[i] = new int[upgrades];

            for(int j = 0; j < upgrades; ++j) {
               prices2[i][j] = input.readInt();
               factors[i][j] = input.readInt();
            }
         }

         input.close();
         this.carIds = ids;
         this.carNameIds = nameIds;
         this.carModelIds = modelIds;
         this.carTextureIds = textureIds;
         this.carWheelIds = wheelIds;
         this.carSoundIds = soundIds;
         this.carClassIds = classIds;
         this.carAltClassIds = altClassIds;
         this.carPrices = prices;
         this.carCostFactors = costFactors;
         this.carFlags = flags;
         this.carBounds = bounds;
         this.carDepths = depths;
         this.carWidths = widths;
         this.carBodyHeights = bodyHeights;
         this.frontWheelX = frontX;
         this.frontWheelY = frontY;
         this.frontWheelZ = frontZ;
         this.rearWheelX = rearX;
         this.rearWheelY = rearY;
         this.rearWheelZ = rearZ;
         this.brakeLightX = brakeX;
         this.brakeLightY = brakeY;
         this.brakeLightZ = brakeZ;
         this.headlightX = headX;
         this.headlightY = headY;
         this.headlightZ = headZ;
         this.exhaustX = exhX;
         this.exhaustY = exhY;
         this.exhaustZ = exhZ;
         this.sidePartX = sideX;
         this.sidePartY = sideY;
         this.sidePartZ = sideZ;
         this.baseAcceleration = accelerations;
         this.baseSpeedLimit = speedLimits;
         this.baseGrip = grips;
         this.baseBraking = brakings;
         this.baseHandling = handlings;
         this.baseMass = masses;
         this.baseDrag = drags;
         this.carUnlockRaces = unlockRaces;
         this.carSpecialFlags = specialFlags;
         this.carGearCounts = gearCounts;
         this.gearTorques = torqueTable;
         this.gearShiftSpeeds = shiftTable;
         this.gearSpeeds = speedTable;
         this.upgradeCounts = upgradeCountValues;
         this.upgradePrices = prices2;
         this.upgradeFactors = factors;
      } catch (Exception e) {
      }
   }

   public final int getCarCount() {
      return this.carNameIds.length;
   }

   public final short getCarNameId(int car) {
      return this.carNameIds[car];
   }

   /**
    * Picks a step count from 0 to raceCount and walks forward from race 1, wrapping round,
    * counting only races of type other than 8 that are special in challenge mode and not special
    * otherwise. At least one race must qualify, or the walk never ends.
    */
   public final int randomRaceIndex() {
      int steps = this.randomRange(0, this.raceCount);
      int race = 0;

      while(steps >= 0) {
         ++race;
         if (race >= this.raceCount) {
            race = 0;
         }

         if (this.raceTypes[race] != 8 && (this.challengeMode && this.isSpecialRace(race) || !this.challengeMode && !this.isSpecialRace(race))) {
            --steps;
         }
      }

      return race;
   }

   public final int getCarPrice(int car) {
      return this.carPrices[car];
   }

   public final int countFlaggedCars() {
      int count = 0;

      for(int i = 0; i < this.carFlags.length; ++i) {
         if (this.isCarFlagged(i)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Bit 0 of the car's flags.
    */
   public final boolean isCarFlagged(int car) {
      return (this.carFlags[car] & 1) != 0;
   }

   public final short getCarModelId(int car) {
      return this.carModelIds[car];
   }

   public final short getCarTextureId(int car) {
      return this.carTextureIds[car];
   }

   public final short getCarWheelId(int car) {
      return this.carWheelIds[car];
   }

   public final short getCarSoundId(int car) {
      return this.carSoundIds[car];
   }

   public final short getCarClassId(int car) {
      return this.getCarClassIdFor(car, false);
   }

   public final short getCarClassIdFor(int car, boolean alternative) {
      if (alternative) {
         return this.carAltClassIds[car];
      }

      return this.carClassIds[car];
   }

   public final int countCarsInClass(int classId) {
      int count = 0;

      for(int i = 0; i < this.carClassIds.length; ++i) {
         if (this.carClassIds[i] == classId) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the index of the occurrence-th car (counting from 0) in the class, skipping index
    * excluded. For example, class cars at 2, 5 and 7 with 5 excluded and occurrence 1 gives 7.
    */
   public final int findCarInClass(int classId, int occurrence, int excluded) {
      int found = 0;

      for(int i = 0; i < this.carClassIds.length; ++i) {
         if (this.carClassIds[i] == classId && excluded != i && found++ == occurrence) {
            return i;
         }
      }

      return -1;
   }

   public final int[] getCarBounds(int car) {
      return this.carBounds[car];
   }

   public final int getCarWidth(int car) {
      return this.carWidths[car];
   }

   public final int getCarDepth(int car) {
      return this.carDepths[car];
   }

   public final int getCarBodyHeight(int car) {
      return this.carBodyHeights[car];
   }

   public final int getRearWheelX(int car) {
      return this.rearWheelX[car];
   }

   public final int getRearWheelZ(int car) {
      return this.rearWheelZ[car];
   }

   public final int getBaseAcceleration(int car) {
      return this.baseAcceleration[car];
   }

   public final int getBaseHandling(int car) {
      return this.baseHandling[car];
   }

   public final int getBaseMass(int car) {
      return this.baseMass[car];
   }

   public final int getBaseDrag(int car) {
      return this.baseDrag[car];
   }

   public final byte getCarSpecialFlag(short car) {
      return this.carSpecialFlags[car];
   }

   public final int getCarLabelY(short car) {
      return this.carLabelY[car];
   }

   public final int getCarLabelX(short car) {
      return this.carLabelX[car];
   }

   public final int getSpecialCarCount() {
      return this.specialCarCount;
   }

   private int getUpgradeCount() {
      return this.upgradeCounts[this.currentCar];
   }

   public final int getUpgradePrice(int upgrade) {
      return this.upgradePrices[this.currentCar][upgrade];
   }

   private int getUpgradeFactor(int upgrade) {
      return this.upgradeFactors[this.currentCar][upgrade];
   }

   public final byte getGearCount() {
      return this.carGearCounts[this.currentCar];
   }

   public final byte getGearCountFor(int car) {
      return this.carGearCounts[car];
   }

   public final int[] getGearTorques(int car) {
      return this.gearTorques[car];
   }

   public final int[] getGearShiftSpeeds(int car) {
      return this.gearShiftSpeeds[car];
   }

   public final int[] getGearSpeeds(int car) {
      return this.gearSpeeds[car];
   }

   public final int getGearSpeed(int car, byte gear) {
      return this.gearSpeeds[car][gear];
   }

   /**
    * Two passes over stream 87, like the other loaders; on an exception the arrays stay allocated
    * with whatever was read.
    */
   private void loadTracks() {
      try {
         InputStream first = this.assetLoader.openStream(87);
         DataInputStream header = new DataInputStream(first);
         byte count = header.readByte();
         header.close();
         System.gc();
         this.trackIds = new short[count];
         this.trackModelIds = new short[count];
         this.trackSkyIds = new short[count];
         this.trackLapCounts = new short[count];
         this.trackNameIds = new short[count];
         this.trackLengths = new int[count];
         InputStream second = this.assetLoader.openStream(87);
         DataInputStream input = new DataInputStream(second);
         byte entries = input.readByte();

         for(int i = 0; i < entries; ++i) {
            this.trackIds[i] = input.readShort();
            this.trackModelIds[i] = input.readShort();
            this.trackSkyIds[i] = input.readShort();
            // The lap count is stored in the stream as a single byte.
            this.trackLapCounts[i] = input.readByte();
            this.trackNameIds[i] = input.readShort();
            this.trackLengths[i] = input.readInt();
         }

         input.close();
      } catch (Exception e) {
      }
   }

   public final int getTrackModelId(int track) {
      return this.trackModelIds[track];
   }

   public final int getTrackSkyId(int track) {
      return this.trackSkyIds[track];
   }

   public final int getTrackLapCount(int track) {
      return this.trackLapCounts[track];
   }

   public final int getTrackLength(int track) {
      return this.trackLengths[track];
   }

   /**
    * Returns the name-id column of the track table for that index.
    */
   public final int getCollisionForce(int kind) {
      return this.trackNameIds[kind];
   }

   public final int getCurrentCar() {
      return this.currentCar;
   }

   public final void setCurrentCar(int car) {
      this.currentCar = car;
   }

   public final boolean isChallengeMode() {
      return this.challengeMode;
   }

   public final void setChallengeMode(boolean on) {
      this.challengeMode = on;
   }

   /**
    * Builds a car model from clones of the given nodes and returns the 27-slot node array that
    * other helpers index. Slot 0 is the root, 4 the body group, 7 the wheel group, 8–11 the
    * wheels, 12 the shadow, 16–19 the lights, 20–23 the wheel mounts and 26 the platform. A null
    * piece leaves its slot empty. body and shadow must not be null, because setDetailLevel uses
    * them.
    */
   public final Node[] buildCarModel(int car, Node body, Node wheel, Node bodyOverlay, Node lowDetailBody, Node headlights, Node brakeLights, Node sidePart, Node shadow, Node exhaust, Node exhaustFlame, boolean onPlatform) {
      Node[] nodes = new Node[27];
      int height = this.carBodyHeights[car];
      Group root = new Group();
      nodes[0] = root;
      Group model = new Group();
      nodes[1] = model;
      root.addChild(model);
      Group chassis = new Group();
      nodes[3] = chassis;
      Group platformTop = null;
      // On a platform, loaded node 3 is scaled and the chassis hangs from the child with user id
      // 12. The shadow goes under the child with user id 13, and the body height is lowered.
      if (onPlatform) {
         Node platform = this.assetLoader.loadNode(3);
         nodes[26] = platform;
         setUniformScale(platform, 8388);
         Group mount = (Group)platform.find(12);
         platformTop = (Group)platform.find(13);
         model.addChild(platform);
         mount.addChild(chassis);
         setUniformScale(chassis, 511999);
         height -= 42598;
      } else {
         model.addChild(chassis);
      }

      Group bodyGroup = new Group();
      chassis.addChild(bodyGroup);
      nodes[4] = bodyGroup;
      // The body group is lifted by the car's body height, less the platform offset when there is
      // one.
      setTranslation(bodyGroup, 0, height, 0);
      if (body != null) {
         Node copy = cloneNode(body);
         bodyGroup.addChild(copy);
         nodes[5] = copy;
      }

      if (bodyOverlay != null) {
         Node copy = cloneNode(bodyOverlay);
         bodyGroup.addChild(copy);
         nodes[6] = copy;
      }

      if (lowDetailBody != null) {
         Node copy = cloneNode(lowDetailBody);
         bodyGroup.addChild(copy);
         nodes[2] = copy;
      }

      if (headlights != null) {
         int x = this.headlightX[car];
         int y = this.headlightY[car];
         int z = this.headlightZ[car];
         Group parent = (Group)nodes[4];
         Node left = cloneNode(headlights);
         nodes[16] = left;
         parent.addChild(left);
         setTranslation(left, x, y, z);
         // The right copy is cloned from the left one and mirrored by negating x.
         Node right = cloneNode(left);
         nodes[17] = right;
         parent.addChild(right);
         setTranslation(right, -x, y, z);
      }

      if (brakeLights != null) {
         int x = this.brakeLightX[car];
         int y = this.brakeLightY[car];
         int z = this.brakeLightZ[car];
         Group parent = (Group)nodes[4];
         Node left = cloneNode(brakeLights);
         nodes[18] = left;
         parent.addChild(left);
         setTranslation(left, x, y, z);
         Node right = cloneNode(left);
         nodes[19] = right;
         parent.addChild(right);
         setTranslation(right, -x, y, z);
      }

      // The exhaust and its flame share one mount point; the flame clone is switched on
      // explicitly.
      if (exhaust != null || exhaustFlame != null) {
         int x = this.exhaustX[car];
         int y = this.exhaustY[car];
         int z = this.exhaustZ[car];
         Group parent = (Group)nodes[4];
         if (exhaust != null) {
            Node copy = cloneNode(exhaust);
            nodes[24] = copy;
            parent.addChild(copy);
            setTranslation(copy, x, y, z);
         }

         if (exhaustFlame != null) {
            Node copy = cloneNode(exhaustFlame);
            nodes[25] = copy;
            parent.addChild(copy);
            setTranslation(copy, x, y, z);
            // Rendering is switched on for the flame clone explicitly here.
            copy.setRenderingEnable(true);
         }
      }

      if (sidePart != null) {
         Group sideGroup = new Group();
         ((Group)nodes[4]).addChild(sideGroup);
         nodes[13] = sideGroup;
         int x = this.sidePartX[car];
         int y = this.sidePartY[car];
         int z = this.sidePartZ[car];
         Node left = cloneNode(sidePart);
         sideGroup.addChild(left);
         nodes[14] = left;
         setTranslation(left, x, y, z);
         Node right = cloneNode(left);
         sideGroup.addChild(right);
         nodes[15] = right;
         setTranslation(right, -x, y, z);
      }

      Group wheels = new Group();
      chassis.addChild(wheels);
      nodes[7] = wheels;
      setTranslation(wheels, 0, height, 0);
      int frontX = this.frontWheelX[car];
      int frontY = this.frontWheelY[car];
      int frontZ = this.frontWheelZ[car];
      int rearX = this.rearWheelX[car];
      int rearY = this.rearWheelY[car];
      int rearZ = this.rearWheelZ[car];
      // Each wheel sits in its own mount group: translation goes on the mount and spin goes on the
      // wheel. The left mounts get an extra rotation about the y axis that the right mounts do
      // not.
      if (wheel != null) {
         Node frontLeft = cloneNode(wheel);
         nodes[10] = frontLeft;
         Group frontLeftMount = new Group();
         setOrientation(frontLeftMount, 11796480, 0, 65536);
         setTranslation(frontLeftMount, frontX, frontY, frontZ);
         nodes[23] = frontLeftMount;
         frontLeftMount.addChild(frontLeft);
         wheels.addChild(frontLeftMount);
         Node frontRight = cloneNode(wheel);
         nodes[11] = frontRight;
         Group frontRightMount = new Group();
         setTranslation(frontRightMount, -frontX, frontY, frontZ);
         setOrientation(frontRightMount, 0, 0, 65536);
         nodes[22] = frontRightMount;
         frontRightMount.addChild(frontRight);
         wheels.addChild(frontRightMount);
         Node rearLeft = cloneNode(wheel);
         nodes[9] = rearLeft;
         Group rearLeftMount = new Group();
         setTranslation(rearLeftMount, rearX, rearY, rearZ);
         setOrientation(rearLeftMount, 11796480, 0, 65536);
         nodes[21] = rearLeftMount;
         rearLeftMount.addChild(rearLeft);
         wheels.addChild(rearLeftMount);
         Node rearRight = cloneNode(wheel);
         nodes[8] = rearRight;
         Group rearRightMount = new Group();
         setTranslation(rearRightMount, -rearX, rearY, rearZ);
         setOrientation(rearRightMount, 0, 0, 65536);
         nodes[20] = rearRightMount;
         rearRightMount.addChild(rearRight);
         wheels.addChild(rearRightMount);
      }

      // The shadow clone goes under the platform's top group when there is a platform, and under
      // the model group otherwise.
      Node shadowCopy = cloneNode(shadow);
      nodes[12] = shadowCopy;
      if (onPlatform) {
         platformTop.addChild(shadowCopy);
      } else {
         model.addChild(shadowCopy);
      }

      // Fixed scales are applied to the clones; the shadow scale depends on whether there is a
      // platform.
      setScaleIfPresent(nodes[1], 0.128F);
      setDefaultScale(nodes[5]);
      setDefaultScale(nodes[11]);
      setDefaultScale(nodes[10]);
      setDefaultScale(nodes[8]);
      setDefaultScale(nodes[9]);
      setDefaultScale(nodes[2]);
      setDefaultScale(nodes[16]);
      setDefaultScale(nodes[17]);
      setDefaultScale(nodes[18]);
      setDefaultScale(nodes[19]);
      setDefaultScale(nodes[14]);
      setDefaultScale(nodes[15]);
      setScaleIfPresent(nodes[12], onPlatform ? 0.7812485F : 0.1F);
      setDefaultScale(nodes[6]);
      setDefaultScale(nodes[24]);
      setDefaultScale(nodes[25]);
      // Starts at detail level 0: full body, shadow, wheels and exhaust, with the low-detail body
      // hidden.
      setDetailLevel(0, nodes);
      return nodes;
   }

   /**
    * Turns the front mounts to the steering angle. The left mount keeps the same extra angle it
    * was given at build time so it stays mirrored.
    */
   public static final void steerWheels(int angle, Node[] nodes) {
      setOrientation(nodes[22], angle, 0, 65536);
      setOrientation(nodes[23], angle + 11796480, 0, 65536);
   }

   /**
    * Spins each wheel about its x axis. Left wheels get the negated angle because their mounts are
    * turned round.
    */
   public static final void spinWheels(int angle, Node[] nodes) {
      setOrientation(nodes[11], angle, 65536, 0);
      setOrientation(nodes[10], -angle, 65536, 0);
      setOrientation(nodes[8], angle, 65536, 0);
      setOrientation(nodes[9], -angle, 65536, 0);
   }

   /**
    * Brake lights get a fixed scale of 6553. The headlights get brightness × 0.1, truncated; for
    * example, brightness 65536 gives 6553, the same as the brake lights.
    */
   public static final void updateLights(int unused, int brightness, Node[] nodes) {
      int scale = (int)(brightness * 0.1F);
      Node brakeLeft;
      if ((brakeLeft = nodes[18]) != null) {
         setUniformScale(brakeLeft, 6553);
         Node brakeRight;
         if ((brakeRight = nodes[19]) != null) {
            setUniformScale(brakeRight, 6553);
         }
      }

      Node headLeft;
      if ((headLeft = nodes[16]) != null) {
         setUniformScale(headLeft, scale);
         Node headRight;
         if ((headRight = nodes[17]) != null) {
            setUniformScale(headRight, scale);
         }
      }
   }

   /**
    * Level 0 shows everything but the low-detail body. Level 1 also hides the exhaust. Level 2
    * shows only the wheels and the low-detail body. Level 3 hides all of them. Other levels change
    * nothing except the overlay.
    */
   public static final void setDetailLevel(int level, Node[] nodes) {
      Node body = nodes[5];
      Node bodyOverlay = nodes[6];
      Node shadow = nodes[12];
      Node wheels = nodes[7];
      Node lowDetailBody = nodes[2];
      Node exhaust = nodes[24];
      switch(level) {
      case 0:
         body.setRenderingEnable(true);
         shadow.setRenderingEnable(true);
         wheels.setRenderingEnable(true);
         if (exhaust != null) {
            exhaust.setRenderingEnable(true);
         }

         if (lowDetailBody != null) {
            lowDetailBody.setRenderingEnable(false);
         }
         break;
      case 1:
         body.setRenderingEnable(true);
         shadow.setRenderingEnable(true);
         wheels.setRenderingEnable(true);
         if (exhaust != null) {
            exhaust.setRenderingEnable(false);
         }

         if (lowDetailBody != null) {
            lowDetailBody.setRenderingEnable(false);
         }
         break;
      case 2:
         body.setRenderingEnable(false);
         shadow.setRenderingEnable(false);
         wheels.setRenderingEnable(true);
         if (exhaust != null) {
            exhaust.setRenderingEnable(false);
         }

         if (lowDetailBody != null) {
            lowDetailBody.setRenderingEnable(true);
         }
         break;
      case 3:
         body.setRenderingEnable(false);
         shadow.setRenderingEnable(false);
         wheels.setRenderingEnable(false);
         if (exhaust != null) {
            exhaust.setRenderingEnable(false);
         }

         if (lowDetailBody != null) {
            lowDetailBody.setRenderingEnable(false);
         }
         break;
      default:
         break;
      }

      // The body overlay always follows the body's visibility.
      if (bodyOverlay != null) {
         bodyOverlay.setRenderingEnable(body.isRenderingEnabled());
      }
   }

   /**
    * Reads race records from stream 48 in two passes. The first pass sets raceCount, which sizes
    * the progress arrays, so loadRaces must run before resetProgress. The fields in the second
    * pass must stay in stream order.
    */
   private void loadRaces() {
      try {
         InputStream first = this.assetLoader.openStream(48);
         DataInputStream header = new DataInputStream(first);
         byte count = header.readByte();
         this.raceCount = count;
         header.close();
         System.gc();
         this.raceCups = new byte[count];
         this.raceCupSlots = new byte[count];
         this.raceSeries = new byte[count];
         this.raceTypes = new byte[count];
         this.raceOpponents = new byte[count];
         this.raceLighting = new byte[count];
         this.raceTraffic = new byte[count];
         this.raceNightFlags = new byte[count];
         this.raceNameIds = new short[count];
         this.raceDescIds = new short[count];
         this.raceTrackIds = new byte[count];
         this.raceIcons = new byte[count];
         this.raceLaps = new byte[count];
         this.raceDistances = new int[count];
         this.raceGoldRewards = new int[count];
         this.raceSilverRewards = new int[count];
         this.raceBronzeRewards = new int[count];
         this.racePrizes = new int[count];
         this.raceFees = new int[count];
         this.raceHeat = new int[count];
         this.raceRivalCounts = new byte[count];
         this.raceRivalLevels = new byte[count];
         this.raceCopCounts = new byte[count];
         this.raceCopLevels = new byte[count];
         this.raceDifficulty = new byte[count];
         this.raceVariants = new byte[count];
         this.raceRivalCars = new int[count][];
         this.raceWaypoints = new int[count][];
         this.medalTargets = new int[count][3];
         this.raceSpawnCounts = new int[count];
         this.raceSpawnIntervals = new int[count];
         this.raceTimeLimits = new int[count];
         this.raceStartPositions = new int[count];
         this.raceFinishPositions = new int[count];
         this.raceMapX = new int[count];
         this.raceMapY = new int[count];
         this.raceMinSpeeds = new int[count];
         this.raceMaxSpeeds = new int[count];
         this.raceMusicIds = new int[count];
         this.racePrerequisites = new int[count];
         this.raceAltPrerequisites = new int[count];
         this.raceRequiredCash = new int[count];
         this.raceTimeBonuses = new int[count];
         this.raceSplines = new short[count][][][];
         InputStream second = this.assetLoader.openStream(48);
         DataInputStream input = new DataInputStream(second);
         input.readByte();

         for(int i = 0; i < count; ++i) {
            this.raceCups[i] = input.readByte();
            this.raceCupSlots[i] = input.readByte();
            this.raceSeries[i] = input.readByte();
            this.raceTypes[i] = input.readByte();
            this.raceOpponents[i] = (byte)input.readShort();
            this.raceNameIds[i] = input.readShort();
            this.raceDescIds[i] = input.readShort();
            this.raceTrackIds[i] = input.readByte();
            this.raceIcons[i] = input.readByte();
            this.raceLighting[i] = input.readByte();
            this.raceTraffic[i] = input.readByte();
            this.raceNightFlags[i] = input.readByte();
            this.raceLaps[i] = input.readByte();
            this.raceDistances[i] = input.readInt();
            this.raceGoldRewards[i] = input.readInt();
            this.raceSilverRewards[i] = input.readInt();
            this.raceBronzeRewards[i] = input.readInt();
            this.racePrizes[i] = input.readInt();
            this.raceFees[i] = input.readInt();
            this.raceHeat[i] = input.readInt();
            this.raceRivalCounts[i] = input.readByte();
            this.raceRivalLevels[i] = input.readByte();
            // The stream stores the cop level before the cop count.
            this.raceCopLevels[i] = input.readByte();
            this.raceCopCounts[i] = input.readByte();
            this.raceDifficulty[i] = input.readByte();
            this.raceVariants[i] = input.readByte();

            for(int j = 0; j < 3; ++j) {
               this.medalTargets[i][j] = input.readInt();
            }

            this.raceSpawnCounts[i] = input.readInt();
            this.raceSpawnIntervals[i] = input.readInt();
            this.raceTimeLimits[i] = input.readInt();
            this.raceMinSpeeds[i] = input.readInt();
            this.raceMaxSpeeds[i] = input.readInt();
            this.raceStartPositions[i] = input.readInt();
            this.raceFinishPositions[i] = input.readInt();
            this.raceMapX[i] = input.readInt();
            this.raceMapY[i] = input.readInt();
            this.raceMusicIds[i] = input.readShort();
            this.racePrerequisites[i] = input.readShort();
            this.raceAltPrerequisites[i] = input.readShort();
            this.raceRequiredCash[i] = input.readInt();
            this.raceTimeBonuses[i] = input.readInt();
            this.raceSplines[i] = new short[5][][];
            // A byte before the rival list is read and discarded.
            input.readByte();
            byte rivals = input.readByte();
            this.raceRivalCars[i] = new int[rivals];

            for(int j = 0; j < rivals; ++j) {
               this.raceRivalCars[i][j] = input.readShort();
            }

            byte waypoints = input.readByte();
            this.raceWaypoints[i] = new int[waypoints];

            for(int j = 0; j < waypoints; ++j) {
               this.raceWaypoints[i][j] = input.readInt();
            }
         }

         input.close();
      } catch (Exception e) {
      }
   }

   public final short getRaceNameId(int race) {
      return this.raceNameIds[race];
   }

   public final short getRaceDescId(int race) {
      return this.raceDescIds[race];
   }

   public final byte getRaceIcon() {
      return this.raceIcons[this.selectedRace];
   }

   public final byte getRaceCup() {
      return this.raceCups[this.selectedRace];
   }

   public final byte getRaceTrackId(int race) {
      return this.raceTrackIds[race];
   }

   public final byte getRaceType(int race) {
      return this.raceTypes[race];
   }

   /**
    * Maps race types 0 to 7 to their text ids; any other type gets text 27.
    */
   public static short getRaceTypeNameId(int type) {
      switch(type) {
      case 0:
         return 158;
      case 1:
         return 159;
      case 2:
         return 162;
      case 3:
         return 161;
      case 4:
         return 163;
      case 5:
         return 164;
      case 6:
         return 165;
      case 7:
         return 166;
      default:
         return 27;
      }
   }

   public final byte getRaceLighting(int race) {
      return this.raceLighting[race];
   }

   public final byte getRaceTraffic(int race) {
      return this.raceTraffic[race];
   }

   public final byte getRaceLaps(int race) {
      return this.raceLaps[race];
   }

   // converts to miles unless metric units are selected
   public static int toDisplayUnits(int value) {
      if (metricUnits) {
         return value;
      }

      return FixedMath.mul(value, 105447);
   }

   private int getRaceDistance(int race) {
      return toDisplayUnits(this.raceDistances[race]);
   }

   /**
    * Places 1, 2 and 3 give the bronze, silver and gold rewards, matching the medal values; any
    * other place gives 0.
    */
   public final int getRaceReward(int race, int place) {
      switch(place) {
      case 1:
         return this.raceBronzeRewards[race];
      case 2:
         return this.raceSilverRewards[race];
      case 3:
         return this.raceGoldRewards[race];
      default:
         return 0;
      }
   }

   public final int[] getMedalTargets(int race) {
      return this.medalTargets[race];
   }

   public final int getRaceSpawnCount(int race) {
      return this.raceSpawnCounts[race];
   }

   public final int getRaceSpawnInterval(int race) {
      return this.raceSpawnIntervals[race];
   }

   public final int getRaceTimeLimit(int race) {
      return this.raceTimeLimits[race];
   }

   /**
    * The race table stores start and finish positions counting from 1, and these getters return
    * them counting from 0.
    */
   public final int getRaceStartPosition(int race) {
      return this.raceStartPositions[race] - 1;
   }

   public final int getRaceFinishPosition(int race) {
      return this.raceFinishPositions[race] - 1;
   }

   public final int getRaceMinSpeed(int race) {
      return this.raceMinSpeeds[race];
   }

   public final int getRaceMaxSpeed(int race) {
      return this.raceMaxSpeeds[race];
   }

   public final int getRaceTimeBonus(int race) {
      return this.raceTimeBonuses[race];
   }

   public final int getMapX(int race) {
      return this.raceMapX[race];
   }

   public final int getMapY(int race) {
      return this.raceMapY[race];
   }

   public final byte getSelectedRaceType() {
      return this.raceTypes[this.selectedRace];
   }

   /**
    * Types 6 and 7 are the special races. They are the only ones randomRaceIndex picks in
    * challenge mode, and several achievements count them apart.
    */
   public final boolean isSpecialRace(int race) {
      byte type;
      return (type = this.raceTypes[race]) == 6 || type == 7;
   }

   /**
    * In challenge mode the prize is scaled through FixedMath.mul with a zero factor.
    */
   public final int getRacePrize() {
      if (this.challengeMode) {
         return FixedMath.mul(this.racePrizes[this.selectedRace], 0);
      }

      return this.racePrizes[this.selectedRace];
   }

   public final int getRaceFee() {
      if (this.challengeMode) {
         return FixedMath.mul(this.raceFees[this.selectedRace], 0);
      }

      return this.raceFees[this.selectedRace];
   }

   public final int getRaceHeat() {
      return this.raceHeat[this.selectedRace];
   }

   public final int getRaceRivalCount() {
      return this.raceRivalCounts[this.selectedRace];
   }

   public final int getRaceRivalLevel() {
      return this.raceRivalLevels[this.selectedRace];
   }

   // No data file holds a score per level: a hit earns the race type's own bonus.
   public final int getScoreForLevel(int level) {
      return 0;
   }

   // No data file holds these counts: a challenge race's roadblocks are its track's police posts alone.
   public final int countBonusA() {
      return 0;
   }

   public final int countBonusB() {
      return 0;
   }

   public final int countBonusC() {
      return 0;
   }

   public final int countBonusD() {
      return 0;
   }

   /**
    * Challenge mode reports no cops and cop level 0, whatever the race table says.
    */
   public final int getRaceCopCount() {
      if (this.challengeMode) {
         return 0;
      }

      return this.raceCopCounts[this.selectedRace];
   }

   public final int getRaceCopLevel() {
      if (this.challengeMode) {
         return 0;
      }

      return this.raceCopLevels[this.selectedRace];
   }

   public final int getRaceDifficulty() {
      return this.raceDifficulty[this.selectedRace];
   }

   public final int getRaceVariant() {
      return this.raceVariants[this.selectedRace];
   }

   /**
    * Challenge mode returns the list built by shuffleRivalCars; otherwise it returns the race
    * table's own list, which callers must not change.
    */
   public final int[] getRivalCars() {
      if (this.challengeMode) {
         return this.shuffledRivals;
      }

      return this.raceRivalCars[this.selectedRace];
   }

   // in challenge mode rivals driving the player's car are replaced by random other rivals
   public final void shuffleRivalCars() {
      // Always copies the race's rivals first. Outside challenge mode the copy is left as it is.
      this.shuffledRivals = copyArray(this.raceRivalCars[this.selectedRace]);
      if (!this.challengeMode) {
         return;
      }

      int others = this.shuffledRivals.length;

      for(int i = 0; i < this.shuffledRivals.length; ++i) {
         if (this.shuffledRivals[i] == this.currentCar) {
            --others;
         }
      }

      // Collects the rivals that are not the player's car, filling the array from its end. For
      // example, rivals {4, 7, 4, 9} with car 4 give candidates {9, 7}.
      int[] candidates = new int[others];

      for(int i = 0; i < this.shuffledRivals.length; ++i) {
         if (this.shuffledRivals[i] != this.currentCar) {
            --others;
            candidates[others] = this.shuffledRivals[i];
         }
      }

      // Each entry equal to the player's car is replaced by a random candidate; two replacements
      // may pick the same one.
      for(int i = 0; i < this.shuffledRivals.length; ++i) {
         if (this.shuffledRivals[i] == this.currentCar) {
            this.shuffledRivals[i] = candidates[this.randomRange(0, candidates.length - 1)];
         }
      }
   }

   public final int[] getRaceWaypoints() {
      return this.raceWaypoints[this.selectedRace];
   }

   /**
    * Rebuilds the working stats for one race from the current car's base values. prepareRace must
    * run before the stat getters and before applyUpgrade, which scales these copies.
    */
   public final void prepareRace(int mode, int race) {
      this.raceMode = mode;
      this.selectedRace = (byte)race;
      this.acceleration = this.baseAcceleration[this.currentCar];
      this.speedLimit = this.baseSpeedLimit[this.currentCar];
      this.grip = this.baseGrip[this.currentCar];
      this.braking = this.baseBraking[this.currentCar];
      this.handling = this.baseHandling[this.currentCar];
      this.mass = this.baseMass[this.currentCar];
      this.drag = this.baseDrag[this.currentCar];
      // Torques and speeds are copied so scaling never changes the car tables. Shift speeds are
      // shared, so they must not be changed through getShiftSpeeds.
      this.torques = copyArray(this.gearTorques[this.currentCar]);
      this.shiftSpeeds = this.gearShiftSpeeds[this.currentCar];
      this.speeds = copyArray(this.gearSpeeds[this.currentCar]);
      // 65536 is the neutral multiplier; each code path below then sets its own boost value.
      this.boostFactor = 65536;
      // A career race scales the stats by the car's upgrade levels: slot 2 acceleration and speed
      // limit, slot 1 torque, slot 0 speed and slot 3 boost. A slot at level 0 gives 65536 and
      // changes nothing.
      if (this.isCareerRace()) {
         this.acceleration = FixedMath.mul(this.acceleration, this.getSlotMultiplier(2));
         this.speedLimit = FixedMath.mul(this.speedLimit, this.getSlotMultiplier(2));
         int torqueFactor = this.getSlotMultiplier(1);
         int speedFactor = this.getSlotMultiplier(0);
         this.transmission = EasingTables.fixedCurves[this.getSlotLevelRaw(3)];
         byte gears = this.getGearCount();

         for(int i = 0; i < gears; ++i) {
            this.torques[i] = FixedMath.mul(this.torques[i], torqueFactor);
            this.speeds[i] = FixedMath.mul(this.speeds[i], speedFactor);
         }

         this.boostFactor = this.getSlotMultiplier(3);
         return;
      }

      // Outside career races, boost uses slot 3's first-level value, whatever the car's own level.
      this.transmission = EasingTables.fixedCurves[this.getSlotLevelRaw(3)];
      this.boostFactor = slotValueAt(3, 1);
   }

   public final int getAcceleration() {
      return this.acceleration;
   }

   public final int getSpeedLimit() {
      return this.speedLimit;
   }

   public final int getGrip() {
      return this.grip;
   }

   public final int getBraking() {
      return this.braking;
   }

   public final int getHandling() {
      return this.handling;
   }

   public final int getMass() {
      return this.mass;
   }

   public final int getDrag() {
      return this.drag;
   }

   public final int getBoostFactor() {
      return this.boostFactor;
   }

   public final int[] getTorques() {
      return this.torques;
   }

   public final int[] getShiftSpeeds() {
      return this.shiftSpeeds;
   }

   public final int[] getSpeeds() {
      return this.speeds;
   }

   public final int getTransmission() {
      return this.transmission;
   }

   private int getSlotMultiplier(int slot) {
      return slotValueAt(slot, slotLevels[this.currentCar][slot]);
   }

   private int getSlotLevelRaw(int slot) {
      return slotLevels[this.currentCar][3];
   }

   /**
    * Level 0 gives 65536, the neutral multiplier; level n gives entry n - 1 of slotValues.
    */
   private static int slotValueAt(int slot, int level) {
      if (level > 0) {
         return slotValues[slot][level - 1];
      }

      return 65536;
   }

   /**
    * raceMode is whatever prepareRace received: 3 is a career race and 1 a quick race.
    */
   public final boolean isCareerRace() {
      return this.raceMode == 3;
   }

   public final boolean isQuickRace() {
      return this.raceMode == 1;
   }

   public final byte getSelectedRace() {
      return this.selectedRace;
   }

   /**
    * Sets the opponent and lap count for the race and stops the music. Posting event 52 moves the
    * event queue into the state where the soft keys no longer set inputFlags.
    */
   public final void startRaceIntro(int race) {
      byte laps = this.raceLaps[race];
      this.opponentIndex = this.raceOpponents[race];
      this.lapCount = laps;
      this.stopCurrentMusic(false);
      this.menuController.post(1, 52);
   }

   /**
    * These wrappers turn fixed-point ints into floats with FixedMath.toFloat before calling M3G.
    */
   public static void postRotate(Transform transform, int angle, int x, int y, int z) {
      transform.postRotate(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
   }

   public static void postTranslate(Transform transform, int x, int y, int z) {
      transform.postTranslate(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
   }

   public static void postScale(Transform transform, int x, int y, int z) {
      transform.postScale(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
   }

   /**
    * Transforms a four-component fixed-point point in place, going through the shared float
    * scratch vector.
    */
   public static void transformPoint(Transform transform, int[] point) {
      float[] vector = tmpVector;

      for(int i = 0; i < 4; ++i) {
         vector[i] = FixedMath.toFloat(point[i]);
      }

      transform.transform(vector);

      for(int i = 0; i < 4; ++i) {
         point[i] = FixedMath.fromFloat(vector[i]);
      }
   }

   public static void setUniformScale(Transformable transformable, int scale) {
      float value = FixedMath.toFloat(scale);
      transformable.setScale(value, value, value);
   }

   private static void setScaleIfPresent(Transformable transformable, float scale) {
      if (transformable != null) {
         transformable.setScale(scale, scale, scale);
      }
   }

   private static void setDefaultScale(Transformable transformable) {
      if (transformable != null) {
         transformable.setScale(0.1F, 0.1F, 0.1F);
      }
   }

   /**
    * The rotation axis is (x, y, 0); the z component is always zero.
    */
   public static void setOrientation(Transformable transformable, int angle, int x, int y) {
      transformable.setOrientation(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(0));
   }

   public static void setTranslation(Transformable transformable, int x, int y, int z) {
      transformable.setTranslation(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
   }

   public static void setPerspective(Camera camera, int fov, int aspect, int near, int far) {
      camera.setPerspective(FixedMath.toFloat(fov), FixedMath.toFloat(aspect), FixedMath.toFloat(near), FixedMath.toFloat(far));
   }

   /**
    * Moves a point from node's space into target's space through the shared scratch Transform.
    */
   public static void transformPointTo(Node node, Node target, int[] point) {
      Transform transform = tmpTransform;
      node.getTransformTo(target, transform);
      transformPoint(transform, point);
   }

   /**
    * Walks groups recursively and sets texture 0 on each mesh's first Appearance. A non-null image
    * creates any missing Appearance, or a replace-blended Texture2D; a null image removes an
    * existing texture.
    */
   public static void setTexture(Node node, Image2D image) {
      if (node instanceof Mesh) {
         Mesh mesh = (Mesh)node;
         Appearance appearance;
         // An Appearance is created only when there is an image to put on it, so clearing a mesh
         // that has no Appearance does nothing.
         if ((appearance = mesh.getAppearance(0)) == null && image != null) {
            appearance = new Appearance();
            mesh.setAppearance(0, appearance);
         }

         if (appearance != null) {
            Texture2D texture;
            if ((texture = appearance.getTexture(0)) == null) {
               if (image != null) {
                  Texture2D created = new Texture2D(image);
                  created.setBlending(Texture2D.FUNC_REPLACE);
                  appearance.setTexture(0, created);
                  return;
               }
            } else {
               // An existing texture is removed for a null image and given the new image
               // otherwise, so the texture object itself is reused.
               if (image == null) {
                  appearance.setTexture(0, null);
                  return;
               }

               texture.setImage(image);
            }
         }

         return;
      }

      if (node instanceof Group) {
         Group group = (Group)node;
         int childCount = group.getChildCount();

         for(int i = 0; i < childCount; ++i) {
            setTexture(group.getChild(i), image);
         }
      }
   }

   /**
    * Flag 1 puts the mesh on layer 1, depth-tested but not depth-written. Flag 2 turns on
    * perspective correction. Flag 4 duplicates the Appearance and PolygonMode and sets clockwise
    * winding. Flag 8 adjusts alpha handling by blend mode. Groups pass the flags to every child.
    */
   public static void applyRenderFlags(Node node, int flags) {
      Mesh mesh;
      if ((mesh = node instanceof Mesh ? (Mesh)node : null) != null) {
         Appearance appearance = mesh.getAppearance(0);
         // Flag 4 duplicates the Appearance before changing it, so meshes sharing the original
         // (cloneNode shares them) are not affected.
         if ((flags & 4) != 0 && appearance != null) {
            appearance = (Appearance)appearance.duplicate();
            mesh.setAppearance(0, appearance);
         } else if (appearance == null && (flags & 0xf) != 0) {
            appearance = new Appearance();
            mesh.setAppearance(0, appearance);
         }

         CompositingMode compositing;
         // A CompositingMode is created only for flags 1 or 8, the flags that use one.
         if ((compositing = appearance != null ? appearance.getCompositingMode() : null) == null && (flags & 9) != 0) {
            compositing = new CompositingMode();
            appearance.setCompositingMode(compositing);
         }

         PolygonMode polygon = appearance != null ? appearance.getPolygonMode() : null;
         // Flag 4 also duplicates a shared PolygonMode; flags 1, 2 or 4 create one when it is
         // missing.
         if ((flags & 4) != 0 && polygon != null) {
            polygon = (PolygonMode)polygon.duplicate();
            appearance.setPolygonMode(polygon);
         }

         if (polygon == null && (flags & 7) != 0) {
            polygon = new PolygonMode();
            appearance.setPolygonMode(polygon);
         }

         // Layer 1 with depth writes off makes the mesh test against depth without hiding what is
         // drawn after it.
         if ((flags & 1) != 0) {
            appearance.setLayer(1);
            compositing.setDepthTestEnable(true);
            compositing.setDepthWriteEnable(false);
         }

         if ((flags & 2) != 0) {
            polygon.setPerspectiveCorrectionEnable(true);
         }

         if ((flags & 4) != 0) {
            polygon.setWinding(PolygonMode.WINDING_CW);
         }

         // Flags 2 and 16 together reverse the winding that flag 4 chose: counter-clockwise with
         // flag 4, clockwise without.
         if ((flags & 2) != 0 && (flags & 0x10) != 0) {
            if ((flags & 4) != 0) {
               polygon.setWinding(PolygonMode.WINDING_CCW);
            } else {
               polygon.setWinding(PolygonMode.WINDING_CW);
            }
         }

         // With additive or modulate blending, flag 8 clears the alpha threshold, turns off depth
         // writes and moves the mesh to layer 2 before returning. With plain alpha blending it
         // sets the threshold to 1.0 instead.
         if ((flags & 8) != 0) {
            if (compositing != null && (compositing.getBlending() == CompositingMode.ALPHA_ADD || compositing.getBlending() == CompositingMode.MODULATE)) {
               compositing.setAlphaThreshold(0.0F);
               compositing.setDepthTestEnable(true);
               compositing.setDepthWriteEnable(false);
               appearance.setLayer(2);
               return;
            }

            if (compositing != null && compositing.getBlending() == CompositingMode.ALPHA) {
               compositing.setAlphaThreshold(1.0F);
            }
         }

         return;
      }

      if (node instanceof Group) {
         Group group = (Group)node;
         int childCount = group.getChildCount();

         for(int i = 0; i < childCount; ++i) {
            applyRenderFlags(group.getChild(i), flags);
         }
      }
   }

   /**
    * Removes the node from its parent and returns it; a null node or one without a parent comes
    * back unchanged. The parent is assumed to be a Group.
    */
   public static Node detach(Node node) {
      if (node != null && node.getParent() != null) {
         ((Group)node.getParent()).removeChild(node);
      }

      return node;
   }

   /**
    * Builds a camera transform that looks from the eye toward the target, with inputs in 16.16
    * fixed point (1.5258789e-05 is 1/65536). The eye must differ from the target, and the view
    * must not point straight up or down, or a length here becomes zero.
    */
   public static void lookAt(Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ) {
      if (transform == null) {
         return;
      }

      float ex = eyeX * 1.5258789e-05F;
      float ey = eyeY * 1.5258789e-05F;
      float ez = eyeZ * 1.5258789e-05F;
      float dx = (targetX - eyeX) * 1.5258789e-05F;
      float dy = (targetY - eyeY) * 1.5258789e-05F;
      float dz = (targetZ - eyeZ) * 1.5258789e-05F;
      // f is the unit vector from the eye toward the target.
      float invLength = 1.0F / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
      float fx = dx * invLength;
      float fy = dy * invLength;
      float fz = dz * invLength;
      // The right vector (-fz, 0, fx) is normalised in the horizontal plane, and the up vector is
      // right × forward. The rows are right, up and -forward.
      float sx = -fz;
      float invSide = 1.0F / (float)Math.sqrt(sx * sx + fx * fx);
      float rx = sx * invSide;
      float rz = fx * invSide;
      float ux = -(rz * fy);
      float uy = rz * fx - rx * fz;
      float uz = rx * fy;
      float[] matrix = tmpMatrix;
      matrix[0] = rx;
      matrix[1] = 0.0F;
      matrix[2] = rz;
      matrix[3] = 0.0F;
      matrix[4] = ux;
      matrix[5] = uy;
      matrix[6] = uz;
      matrix[7] = 0.0F;
      matrix[8] = -fx;
      matrix[9] = -fy;
      matrix[10] = -fz;
      matrix[11] = 0.0F;
      matrix[12] = 0.0F;
      matrix[13] = 0.0F;
      matrix[14] = 0.0F;
      matrix[15] = 1.0F;
      // The rotation times a translation by -eye is the world-to-view matrix.
      transform.set(matrix);
      transform.postTranslate(-ex, -ey, -ez);
      // Inverting gives the camera's own placement in the world, which is the form a Camera node's
      // transform takes.
      transform.invert();
   }

   /**
    * Sets result to the projection times the inverse camera transform, mapping world points to
    * clip space; it overwrites the shared tmpInverse.
    */
   public static void computeViewProjection(Camera camera, Transform cameraTransform, Transform result) {
      camera.getProjection(result);
      Transform inverse = tmpInverse;
      inverse.set(cameraTransform);
      inverse.invert();
      result.postMultiply(inverse);
   }

   /**
    * Projects a 16.16 point to pixels. w is scaled by 1.5, then x and y by 0.8, with y flipped and
    * both moved to the screen centre. For example, width 240 and clip x = 0.75·w give x = 0.5,
    * then 0.4 × 240 + 120 = 216.
    */
   public static void projectToScreen(int[] screen, int[] point, int width, int height, Transform viewProjection) {
      float[] vector = tmpVector;
      vector[0] = point[0] * 1.5258789e-05F;
      vector[1] = point[1] * 1.5258789e-05F;
      vector[2] = point[2] * 1.5258789e-05F;
      vector[3] = 1.0F;
      viewProjection.transform(vector);
      float w;
      // Only points with a positive scaled w are projected.
      if ((w = vector[3] * 1.5F) > 0.0F) {
         float invW = 1.0F / w;
         float x = vector[0] * invW;
         float y = vector[1] * invW;
         float scaledX = x * 0.8F;
         float scaledY = y * -0.8F;
         screen[0] = (int)(scaledX * width + (width >> 1));
         screen[1] = (int)(scaledY * height + (height >> 1));
         return;
      }

      // point is behind the camera
      screen[0] = Integer.MAX_VALUE;
      screen[1] = Integer.MAX_VALUE;
   }

   /**
    * Copies a Mesh or Group tree. A copied mesh shares its vertex buffer, index buffers and
    * appearances with the original, while its transform, user id and animation tracks are copied.
    * Only meshes and groups are supported.
    */
   private static Node cloneNode(Node node) {
      Node copy = null;
      if (node instanceof Mesh) {
         Mesh mesh = (Mesh)node;
         VertexBuffer vertexBuffer = mesh.getVertexBuffer();
         int submeshCount = mesh.getSubmeshCount();
         IndexBuffer[] buffers = new IndexBuffer[submeshCount];
         Appearance[] appearances = new Appearance[submeshCount];

         for(int i = 0; i < submeshCount; ++i) {
            buffers[i] = mesh.getIndexBuffer(i);
            appearances[i] = mesh.getAppearance(i);
         }

         // The buffers and appearances are passed by reference, so changing them through a clone
         // also changes the source.
         copy = new Mesh(vertexBuffer, buffers, appearances);
      } else if (node instanceof Group) {
         Group group = new Group();
         Group source = (Group)node;
         int childCount = source.getChildCount();

         for(int i = 0; i < childCount; ++i) {
            group.addChild(cloneNode(source.getChild(i)));
         }

         copy = group;
      }

      // The user id is kept so that find() still locates clones by the same ids.
      copy.setUserID(node.getUserID());
      float[] vector = tmpVector;
      node.getTranslation(vector);
      copy.setTranslation(vector[0], vector[1], vector[2]);
      node.getOrientation(vector);
      copy.setOrientation(vector[0], vector[1], vector[2], vector[3]);
      node.getScale(vector);
      copy.setScale(vector[0], vector[1], vector[2]);
      int trackCount = node.getAnimationTrackCount();

      for(int i = 0; i < trackCount; ++i) {
         copy.addAnimationTrack(node.getAnimationTrack(i));
      }

      return copy;
   }

   /**
    * Resources 100, 50, 88, 95, 3 and 2 give 16. Any other resource gives 1 if it is a car class
    * id, 2 if it matches a car model's IndexMap entry, and 5 otherwise.
    */
   public final int getResourceCategory(int resource) {
      if (resource != 100 && resource != 50 && resource != 88 && resource != 95 && resource != 3 && resource != 2) {
         if (indexOfShortFrom(resource, this.carClassIds, 0) != -1) {
            return 1;
         }

         for(int i = 0; i < this.carModelIds.length; ++i) {
            short packed = this.carModelIds[i];
            // The model id's second byte indexes IndexMap.indices; for example, packed 0x0A12 uses
            // entry 10.
            if (IndexMap.indices[packed >> 8 & 0xff] == resource) {
               return 2;
            }
         }

         return 5;
      }

      return 16;
   }

   public final int getCash() {
      return this.cash;
   }

   public static void unlockCar(int car) {
      carUnlockFlags[car] = 1;
   }

   public final void addCash(int amount) {
      this.cash += amount;
   }

   /**
    * Sets the race's completion bit, works out which races this has just unlocked, and raises the
    * flag for the one-race-left message. A negative race does nothing.
    */
   public final void completeRace(int race) {
      if (race >= 0) {
         // The remaining count is taken before the bit is set so the drop can be detected below.
         this.remainingBefore = this.countRemainingRaces();
         this.completedRaces |= 1 << race;
         this.hasNewUnlocks = false;
         int newCount = 0;

         for(int i = 0; i < this.raceCount; ++i) {
            // Compares the current unlock state with the snapshot. Each race found is also marked
            // in the snapshot, so it is reported only once.
            if (!this.unlockedSnapshot[i] && this.isRaceUnlocked(i)) {
               ++newCount;
            }
         }

         if (newCount > 0) {
            this.newlyUnlocked = new int[newCount];
            int pos = 0;

            for(int i = 0; i < this.raceCount; ++i) {
               if (!this.unlockedSnapshot[i] && this.isRaceUnlocked(i)) {
                  this.unlockedSnapshot[i] = true;
                  this.newlyUnlocked[pos++] = i;
               }
            }

            this.hasNewUnlocks = true;
         }

         this.oneRaceLeft = false;
         int remaining;
         // Raised only when this call took the remaining count from 2 to 1. Completing an
         // already-completed race leaves both counts equal and raises nothing.
         if ((remaining = this.countRemainingRaces()) == 1 && this.remainingBefore == remaining + 1) {
            this.oneRaceLeft = true;
         }
      }
   }

   /**
    * Tests the race's bit in completedRaces, so only races 0 to 31 have separate bits.
    */
   public final boolean isRaceCompleted(int race) {
      return (this.completedRaces & 1 << race) != 0;
   }

   /**
    * Passes -1 as the value, which matters only for achievements that read value.
    */
   public final boolean reportAchievement(int id) {
      return this.updateAchievement(id, -1);
   }

   /**
    * Skips achievements already unlocked. It first updates the achievement's counter if it has
    * one, then checks whether the goal is reached. A reached achievement is added to the mask and
    * queued for a popup.
    */
   public final boolean updateAchievement(int id, int value) {
      if (isAchievementEnabled(id) && !this.isAchievementUnlocked(id)) {
         if (this.hasAchievementCounter(id)) {
            int counter = this.getAchievementCounter(id);
            int updated;
            // Achievement 1048576 keeps a bit set instead of a sum. The bit index is value,
            // shifted by the number of flagged cars in challenge mode; for example, value 3 with 4
            // flagged cars in challenge mode sets bit 7.
            if (id == 1048576) {
               int flagged = this.countFlaggedCars();
               updated = counter | 1 << value + (this.challengeMode ? flagged : 0);
            } else {
               updated = counter + value;
            }

            int index;
            if ((index = achievementCounterIndex(id)) >= 0 && index < this.achievementCounters.length) {
               this.achievementCounters[index] = updated;
            }
         }

         // Each case decides by its own rule: all races or special races gold, a counter reaching
         // a threshold, a single event, or a comparison on value.
         boolean reached = false;
         if (isAchievementEnabled(id)) {
            switch(id) {
            case 1:
               reached = true;

               for(int i = 0; i < this.raceCount - 1; ++i) {
                  if (!this.isRaceCompleted(i) || raceMedals[i] != 3) {
                     reached = false;
                     break;
                  }
               }
               break;
            case 2:
               reached = true;

               for(int i = 0; i < this.raceCount - 1; ++i) {
                  if (!this.isRaceCompleted(i) || raceMedals[i] == -1) {
                     reached = false;
                     break;
                  }
               }
               break;
            case 4:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 100;
               }
               break;
            case 8:
            case 16:
            case 8192:
            case 16384:
            case 65536:
            case 524288:
               reached = true;
               break;
            case 32:
               reached = ownedCount == 2;
               break;
            case 64:
               reached = value < 250;
               break;
            case 128:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 13107200;
               }
               break;
            case 256:
               // orderedCars keeps the unowned cars at its front, so this slot is -1 once at least
               // as many cars are owned as are flagged. For example, 12 cars with 3 flagged checks
               // index 9.
               reached = orderedCars[orderedCars.length - this.countFlaggedCars()] == -1;
               break;
            case 512:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 50;
               }
               break;
            case 1024:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 30;
               }
               break;
            case 2048:
               reached = true;

               for(int i = 0; i < this.raceCount - 1; ++i) {
                  if (!this.isSpecialRace(i) && (!this.isRaceCompleted(i) || raceMedals[i] != 3)) {
                     reached = false;
                     break;
                  }
               }
               break;
            case 4096:
               int golds = 0;

               // Counts at most two gold non-special races and succeeds only at exactly one, so it
               // fires on the first such gold.
               for(int i = 0; i < this.raceCount && golds < 2; ++i) {
                  if (!this.isSpecialRace(i) && this.isRaceCompleted(i) && raceMedals[i] == 3) {
                     ++golds;
                  }
               }

               reached = golds == 1;
               break;
            case 32768:
               reached = value > 250;
               break;
            case 131072:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 100;
               }
               break;
            case 262144:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 6553600;
               }
               break;
            case 1048576:
               // Needs every one of the low 2 × flagged-car bits set; for example, 3 flagged cars
               // need bits 0 to 5.
               int bits = this.countFlaggedCars() << 1;
               int mask = this.getAchievementCounter(id);
               reached = true;

               for(int i = 0; i < bits && reached; ++i) {
                  if ((mask & 1 << i) == 0) {
                     reached = false;
                  }
               }
               break;
            case 2097152:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 10;
               }
               break;
            case 4194304:
               reached = true;

               for(int i = 0; i < this.raceCount; ++i) {
                  if (this.isSpecialRace(i) && (!this.isRaceCompleted(i) || raceMedals[i] != 3)) {
                     reached = false;
                     break;
                  }
               }
               break;
            case 8388608:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 500;
               }
               break;
            case 16777216:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 10;
               }
               break;
            case 33554432:
               if (this.hasAchievementCounter(id)) {
                  reached = this.getAchievementCounter(id) >= 10;
               }
               break;
            default:
               break;
            }
         }

         // The mask bit is set even if the popup queue is full.
         if (reached) {
            if (isAchievementEnabled(id) && !this.isAchievementUnlocked(id)) {
               this.achievementMask |= id;
            }

            // queue the popup unless the queue is full
            if (!(!this.isAchievementQueueEmpty() && (this.achievementQueueIndex + 1) % this.achievementQueue.length == 0)) {
               // The ring counts as full once the index reaches its last slot, so at most five ids
               // wait. The first entry on an empty ring also starts the popup timer if it had run
               // out.
               if (this.isAchievementQueueEmpty()) {
                  this.achievementQueue[0] = id;
                  this.achievementQueueIndex = 0;
                  if (this.achievementTimer < 0) {
                     this.achievementTimer = 0;
                  }
               } else {
                  this.achievementQueueIndex = (this.achievementQueueIndex + 1) % this.achievementQueue.length;
                  this.achievementQueue[this.achievementQueueIndex] = id;
               }
            }

            // Returns true whenever the goal was reached, whether or not a popup could be queued.
            return true;
         }
      }

      return false;
   }

   /**
    * Achievement ids are single bits, so an id is unlocked when its bit is set in the mask.
    */
   public final boolean isAchievementUnlocked(int id) {
      return isAchievementEnabled(id) && (this.achievementMask & id) != 0;
   }

   private void resetAchievements() {
      this.achievementMask = 0;

      for(int i = 0; i < this.achievementCounters.length; ++i) {
         this.achievementCounters[i] = 0;
      }

      this.achievementQueueIndex = -1;
      this.achievementTimer = 0;
      this.achievementPopups = true;
   }

   /**
    * Maps the eleven achievements that keep counters to slots 0 to 10 of achievementCounters; all
    * others give -1.
    */
   private static int achievementCounterIndex(int id) {
      switch(id) {
      case 4:
         return 0;
      case 128:
         return 2;
      case 512:
         return 3;
      case 1024:
         return 4;
      case 131072:
         return 7;
      case 262144:
         return 8;
      case 1048576:
         return 9;
      case 2097152:
         return 10;
      case 8388608:
         return 1;
      case 16777216:
         return 5;
      case 33554432:
         return 6;
      default:
         return -1;
      }
   }

   private boolean hasAchievementCounter(int id) {
      if (isAchievementEnabled(id)) {
         int index;
         return (index = achievementCounterIndex(id)) >= 0 && index < this.achievementCounters.length;
      }

      return false;
   }

   private int getAchievementCounter(int id) {
      if (isAchievementEnabled(id) && this.hasAchievementCounter(id)) {
         int index = achievementCounterIndex(id);
         return this.achievementCounters[index];
      }

      return -1;
   }

   /**
    * (0 & id) is always 0, so every id counts as enabled.
    */
   public static boolean isAchievementEnabled(int id) {
      return (0 & id) == 0;
   }

   private boolean isAchievementQueueEmpty() {
      return this.achievementQueueIndex == -1;
   }

   /**
    * Switching popups back on resets the timer to 0, so a waiting achievement can show on the next
    * tick.
    */
   public final void setAchievementPopups(boolean on) {
      if (this.achievementPopups != on) {
         if (!this.achievementPopups) {
            this.achievementTimer = 0;
         }

         this.achievementPopups = on;
      }
   }

   /**
    * With cheat 0 or 6 on, every race is open. Otherwise both prerequisite races (-1 means none)
    * must be completed, and cash must be at least the required amount.
    */
   public final boolean isRaceUnlocked(int race) {
      if (!this.cheatOn[0] && !this.cheatOn[6]) {
         int prerequisite = this.racePrerequisites[race];
         int altPrerequisite = this.raceAltPrerequisites[race];
         int requiredCash = this.raceRequiredCash[race];
         boolean firstDone = prerequisite == -1 || this.isRaceCompleted(prerequisite);
         boolean secondDone = altPrerequisite == -1 || this.isRaceCompleted(altPrerequisite);
         boolean enoughCash = requiredCash <= this.cash;
         return firstDone && secondDone && enoughCash;
      }

      return true;
   }

   /**
    * Records the current unlock state of every race so completeRace can tell which ones open up
    * later.
    */
   private void snapshotUnlockedRaces() {
      this.unlockedSnapshot = new boolean[this.raceCount];

      for(int i = 0; i < this.raceCount; ++i) {
         this.unlockedSnapshot[i] = this.isRaceUnlocked(i);
      }
   }

   private int countRemainingRaces() {
      int count = 0;

      for(int i = 0; i < this.raceCount; ++i) {
         if (!this.isRaceCompleted(i)) {
            ++count;
         }
      }

      return count;
   }

   public final int[] getNewlyUnlockedRaces() {
      return this.newlyUnlocked;
   }

   public final void clearNewlyUnlockedRaces() {
      this.newlyUnlocked = null;
   }

   /**
    * Returns one message per call, in priority order: the one-race-left notice, then each new car,
    * newest first, then the new-unlocks notice. The result is the shared messageBuffer; null means
    * nothing is pending.
    */
   public final TextBuffer nextMessage() {
      GameScene source = this.textSource;
      if (this.oneRaceLeft) {
         this.oneRaceLeft = false;
         this.messageBuffer.setLength(0);
         this.messageBuffer.appendBuffer(source.getItem(262));
         return this.messageBuffer;
      }

      // The new-car message joins text 261 with the car's name text.
      if (this.newCarCount > 0) {
         --this.newCarCount;
         byte car = this.newCarQueue[this.newCarCount];
         short nameId = this.carNameIds[car];
         TextBuffer message = source.getItem(261).concatBuffer(this.textSource.getItem(nameId));
         this.messageBuffer.setLength(0);
         this.messageBuffer.appendBuffer(message);
         return this.messageBuffer;
      }

      if (this.hasNewUnlocks) {
         this.hasNewUnlocks = false;
         this.messageBuffer.setLength(0);
         this.messageBuffer.appendBuffer(source.getItem(260));
         return this.messageBuffer;
      }

      return null;
   }

   /**
    * For each of the five recent results, a higher top half of the score counts as a win and a
    * higher bottom half as a loss. The result bytes are summed, and negative ones counted. For
    * example, 0x00030001 counts as a win.
    */
   private void recomputeHistory() {
      int losses = 0;
      int wins = 0;
      int sum = 0;
      int negatives = 0;

      for(int i = 0; i < 5; ++i) {
         int high = recentScores[i] >> 16;
         int low = recentScores[i] & 0xffff;
         byte result = recentResults[i];
         if (high > low) {
            ++wins;
         }

         if (low > high) {
            ++losses;
         }

         if (result < 0) {
            ++negatives;
         }

         sum += result;
      }

      this.historyLosses = losses;
      this.historyWins = wins;
      this.historySum = sum;
      this.historyNegatives = negatives;
   }

   /**
    * Draws two triangles sharing the horizontal axis: losses push the left point out, wins the
    * right, the positive result sum the top and negative results the bottom. For example, a 100 px
    * wide box with 2 losses puts the left point 20 px from the centre.
    */
   public final void drawHistoryChart(Graphics g, int left, int top, int right, int bottom) {
      int centerX = (left + right) / 2 + 1;
      int centerY = (top + bottom) / 2 + 1;
      int halfWidth = (right - left) / 2;
      int halfHeight = (bottom - top) / 2;
      int leftX = centerX - halfWidth * this.historyLosses / 5;
      int rightX = centerX + halfWidth * this.historyWins / 5;
      // The upward reach is the result sum spread over 15 units and never below zero.
      int topY = centerY - Math.max(0, halfHeight * this.historySum / 5 / 3);
      int bottomY = centerY + halfHeight * this.historyNegatives / 5;
      // Any side with no extent is pushed out by 5 px so the shape never collapses to a line.
      if (leftX == centerX) {
         leftX -= 5;
      }

      if (rightX == centerX) {
         rightX += 5;
      }

      if (topY == centerY) {
         topY -= 5;
      }

      if (bottomY == centerY) {
         bottomY += 5;
      }

      SpriteRenderer.setColorFromPalette(g, 60);
      g.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
      g.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
   }

   public static int getCareerPoints() {
      return careerPoints;
   }

   /**
    * Maps the ids 25 to 38 to shared text items. Any other id, including 28 and 29, gets a new
    * "XXX" buffer.
    */
   public final TextBuffer describeCar(int id) {
      GameScene source = this.textSource;
      switch(id) {
      case 25:
      case 26:
      case 31:
         return source.getItem(76);
      case 27:
      case 30:
         return source.getItem(157);
      case 28:
      case 29:
      default:
         return new TextBuffer("XXX");
      case 32:
         return source.getItem(75);
      case 33:
         return source.getItem(78);
      case 34:
         return source.getItem(79);
      case 35:
      case 37:
         return source.getItem(41);
      case 36:
      case 38:
         return source.getItem(40);
      }
   }

   /**
    * Index medal - 1 of the race's targets gives the goal for that medal. Types 0 to 3 return
    * fixed texts. Type 4 writes a number and unit, types 5 and 6 a time, and type 7 a formatted
    * template. Other types return text 27.
    */
   private TextBuffer appendMedalTarget(byte medal, TextBuffer buffer) {
      byte race = this.selectedRace;
      byte type = this.raceTypes[race];
      GameScene source = this.textSource;
      int[] targets = this.medalTargets[this.selectedRace];
      switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
         if (medal == 3) {
            return source.getItem(228);
         }

         if (medal == 2) {
            return source.getItem(229);
         }

         if (medal == 1) {
            return source.getItem(230);
         }

         return buffer;
      case 4:
         // Distance or speed targets are converted to display units, and their integer part (the
         // top 16 bits) is written before the unit text.
         int target = 0;
         if (medal == 3) {
            target = toDisplayUnits(this.medalTargets[this.selectedRace][2]);
         } else if (medal == 2) {
            target = toDisplayUnits(this.medalTargets[this.selectedRace][1]);
         } else if (medal == 1) {
            target = toDisplayUnits(this.medalTargets[this.selectedRace][0]);
         }

         this.appendInt(target >> 16, false, buffer);
         buffer.appendString(" ");
         buffer.appendBuffer(this.describeProperty(137, buffer));
         return buffer;
      case 5:
      case 6:
         if (medal == 3) {
            // Time targets are 16.16 seconds and are shown with two decimal places, for example
            // 90.5 s as minutes:seconds with fraction 50.
            this.appendTime(fixedSecondsToMillis(targets[2]), 2, buffer);
         } else if (medal == 2) {
            this.appendTime(fixedSecondsToMillis(targets[1]), 2, buffer);
         } else if (medal == 1) {
            this.appendTime(fixedSecondsToMillis(targets[0]), 2, buffer);
         }

         return buffer;
      case 7:
         int[] raceTargets = this.medalTargets[this.selectedRace];
         // A pooled one-int array carries the target's integer part into the template; it is
         // released straight after formatting so the pool stays balanced.
         int[] args = IntArrayPool.getInstance().obtain(1);
         if (medal == 3) {
            args[0] = raceTargets[2] >> 16;
         } else if (medal == 2) {
            args[0] = raceTargets[1] >> 16;
         } else if (medal == 1) {
            args[0] = raceTargets[0] >> 16;
         }

         TextBuffer template = this.textSource.getItem(231);
         this.textSource.appendFormatted(buffer, template, args);
         IntArrayPool.getInstance().release();
         return buffer;
      default:
         return source.getItem(27);
      }
   }

   /**
    * Gives the shared text for gold, silver or bronze, and the dash text for anything else.
    */
   private TextBuffer describeMedal(TextBuffer buffer) {
      if (raceMedals[this.selectedRace] == 3) {
         return this.textSource.getItem(170);
      }

      if (raceMedals[this.selectedRace] == 2) {
         return this.textSource.getItem(169);
      }

      if (raceMedals[this.selectedRace] == 1) {
         return this.textSource.getItem(168);
      }

      return this.textSource.getItem(6);
   }

   /**
    * Returns the text for one display property. Some cases return a shared item from the text
    * table, which must not be changed. Others append to buffer and return it, and ids not listed
    * get a new "XXX" buffer.
    */
   public final TextBuffer describeProperty(int property, TextBuffer buffer) {
      switch(property) {
      case 1:
         switch(this.musicMode) {
         case 0:
            return this.textSource.getItem(10);
         case 1:
            return this.textSource.getItem(15);
         case 2:
            return this.textSource.getItem(16);
         default:
            return this.textSource.getItem(10);
         }
      case 2:
         if (soundOn) {
            return this.textSource.getItem(11);
         }

         return this.textSource.getItem(10);
      case 3:
         if (vibrationOn) {
            return this.textSource.getItem(11);
         }

         return this.textSource.getItem(10);
      case 69:
         int typeText;
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
            typeText = 158;
            break;
         case 1:
            typeText = 159;
            break;
         case 2:
            typeText = 162;
            break;
         case 3:
            typeText = 161;
            break;
         case 4:
            typeText = 163;
            break;
         case 5:
            typeText = 164;
            break;
         case 6:
            typeText = 165;
            break;
         case 7:
            typeText = 166;
            break;
         default:
            typeText = 27;
            break;
         }

         return this.textSource.getItem(typeText);
      case 71:
         int opponentText;
         switch(this.opponentTypes[this.opponentIndex]) {
         case 0:
            opponentText = 258;
            break;
         case 1:
            opponentText = 257;
            break;
         case 2:
            opponentText = 259;
            break;
         case 3:
            opponentText = 259;
            break;
         default:
            opponentText = -1;
            break;
         }

         return this.textSource.getItem(opponentText);
      case 72:
         return this.textSource.getItem(getRaceTypeNameId(this.raceTypes[this.selectedRace]));
      // Flag glyphs are shown only for career races; in other modes the buffer is returned
      // unchanged.
      case 74:
         if (this.isCareerRace()) {
            appendFlagsHigh(raceFlags[this.selectedRace], buffer);
         }

         return buffer;
      case 76:
         return this.appendMedalTarget((byte)3, buffer);
      case 77:
         return this.appendMedalTarget((byte)2, buffer);
      case 78:
         return this.appendMedalTarget((byte)1, buffer);
      case 89:
         this.appendNumberOrDash(this.lastRaceTime, buffer);
         return buffer;
      case 96:
         this.appendSigned(this.getRaceReward(this.selectedRace, this.finishPlace), buffer);
         return buffer;
      case 127:
         return buffer;
      case 135:
         return this.textSource.getItem(this.raceNameIds[this.selectedRace]);
      case 136:
         if (this.raceNightFlags[this.selectedRace] == 1) {
            return this.textSource.getItem(273);
         }

         return this.textSource.getItem(272);
      case 137:
         if (metricUnits) {
            return this.textSource.getItem(269);
         }

         return this.textSource.getItem(270);
      case 138:
         if (this.isRaceUnlocked(this.selectedRace)) {
            return this.describeMedal(buffer);
         }

         return buffer.appendString("");
      case 139:
         if (this.isRaceUnlocked(this.selectedRace)) {
            this.appendNumberOrDash(bestTimes[this.selectedRace], buffer);
         } else {
            buffer.appendString("");
         }

         return buffer;
      case 140:
         return buffer.appendInt(this.raceLaps[this.selectedRace]);
      case 141:
         buffer.appendString(FixedMath.toDisplay(this.getRaceDistance(this.selectedRace)));
         buffer.appendString(" ");
         if (metricUnits) {
            buffer.appendBuffer(this.textSource.getItem(267));
         } else {
            buffer.appendBuffer(this.textSource.getItem(268));
         }

         return buffer;
      case 142:
         this.appendSigned(this.getRaceReward(this.selectedRace, 1), buffer);
         return buffer;
      case 143:
         this.appendSigned(this.getRaceReward(this.selectedRace, 2), buffer);
         return buffer;
      case 144:
         this.appendSigned(this.getRaceReward(this.selectedRace, 3), buffer);
         return buffer;
      case 161:
         if (this.isRaceUnlocked(this.selectedRace)) {
            return buffer.appendString("");
         }

         return this.textSource.getItem(167);
      case 171:
         return this.textSource.getItem(0);
      case 180:
         // Properties 180 to 188 fill the rows of a race information panel. Which item or value
         // each row shows depends on the selected race's type, and locked races show an empty
         // string in some rows.
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 5:
            return buffer.appendBuffer(this.textSource.getItem(61));
         case 4:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(67));
            }

            return buffer.appendString("");
         case 6:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(227));
            }

            return buffer.appendString("");
         case 7:
            return buffer.appendBuffer(this.textSource.getItem(66));
         default:
            break;
         }
         break;
      case 181:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 3:
         case 5:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(227));
            }

            return buffer.appendString("");
         case 1:
         case 2:
            return buffer.appendBuffer(this.textSource.getItem(62));
         case 4:
         case 6:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(237));
            }

            return buffer.appendString("");
         case 7:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(68));
            }

            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 182:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 2:
         case 3:
         case 5:
         case 7:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(237));
            }

            return buffer.appendString("");
         case 1:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(227));
            }

            return buffer.appendString("");
         case 4:
         case 6:
            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 183:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            return buffer.appendString("");
         case 1:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendBuffer(this.textSource.getItem(237));
            }

            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 185:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 5:
            buffer.appendString(FixedMath.toDisplay(this.getRaceDistance(this.selectedRace)));
            buffer.appendString(" ");
            if (metricUnits) {
               buffer.appendBuffer(this.textSource.getItem(267));
            } else {
               buffer.appendBuffer(this.textSource.getItem(268));
            }

            return buffer;
         case 4:
            if (this.isRaceUnlocked(this.selectedRace)) {
               buffer.appendInt(toDisplayUnits(topSpeeds[this.selectedRace]));
               buffer.appendString(" ");
               if (metricUnits) {
                  buffer.appendBuffer(this.textSource.getItem(269));
               } else {
                  buffer.appendBuffer(this.textSource.getItem(270));
               }

               return buffer;
            }

            return buffer.appendString("");
         case 6:
            if (this.isRaceUnlocked(this.selectedRace)) {
               this.appendNumberOrDash(bestTimes[this.selectedRace], buffer);
               return buffer;
            }

            return buffer.appendString("");
         case 7:
            int limit;
            // A stored limit of 0 is shown as 240 seconds; appendTime then gives "04" + item 2 +
            // "00" + item 4 + "0".
            if ((limit = this.raceTimeLimits[this.selectedRace]) == 0) {
               limit = 240;
            }

            this.appendNumberOrDash(limit * 1000, buffer);
            return buffer;
         default:
            break;
         }
         break;
      case 186:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 3:
         case 5:
            if (this.isRaceUnlocked(this.selectedRace)) {
               this.appendNumberOrDash(bestTimes[this.selectedRace], buffer);
               return buffer;
            }

            return buffer.appendString("");
         case 1:
         case 2:
            return buffer.appendInt(this.raceLaps[this.selectedRace]);
         case 4:
         case 6:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return this.describeMedal(buffer);
            }

            return buffer.appendString("");
         case 7:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return buffer.appendInt(maxScores[this.selectedRace]);
            }

            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 187:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 2:
         case 3:
         case 5:
         case 7:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return this.describeMedal(buffer);
            }

            return buffer.appendString("");
         case 1:
            if (this.isRaceUnlocked(this.selectedRace)) {
               this.appendNumberOrDash(bestTimes[this.selectedRace], buffer);
               return buffer;
            }

            return buffer.appendString("");
         case 4:
         case 6:
            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 188:
         switch(this.raceTypes[this.selectedRace]) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            return buffer.appendString("");
         case 1:
            if (this.isRaceUnlocked(this.selectedRace)) {
               return this.describeMedal(buffer);
            }

            return buffer.appendString("");
         default:
            break;
         }
         break;
      case 194:
         buffer.appendString("");
         return buffer;
      case 195:
         buffer.appendString("");
         return buffer;
      default:
         break;
      }

      // Reached for ids not handled above, and for the panel rows whose race type has no case.
      return new TextBuffer("XXX");
   }

   public final int getLastMenuPosition() {
      return this.lastMenuPosition;
   }

   public final void setLastMenuPosition(int position) {
      this.lastMenuPosition = position;
   }

   /**
    * These package-level static accessors let other classes in the package read the canvas state.
    */
   static boolean isActive(GameCanvas canvas) {
      return canvas.active;
   }

   static MonkeyApp getMidlet(GameCanvas canvas) {
      return canvas.midlet;
   }

   static boolean isSuspended(GameCanvas canvas) {
      return canvas.paused;
   }

   /**
    * true from markRenderPending until the next paint has copied the back buffer to the screen.
    */
   static boolean isRenderPending() {
      return renderGuard;
   }

   /**
    * Always returns true.
    */
   static boolean markRenderPending() {
      renderGuard = true;
      return true;
   }
}
