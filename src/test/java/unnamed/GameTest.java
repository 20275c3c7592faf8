package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ea.nfs10.MonkeyApp;

public class GameTest {
    private static final int FIVE = '5';

    // A first run, as MonkeyApp starts the game (without the frame timer: the test ticks the canvas).
    private static GameCanvas startFresh() throws Exception {
        Emulator.init();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Settings.cursor = 0;
        GameCanvas.create(new MonkeyApp());
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.startLevel();
        return canvas;
    }

    // A first run, ticked to the main menu.
    private static Settings mainMenu() throws Exception {
        GameCanvas canvas = startFresh();
        runTo(canvas, 7, new int[] {0, 1});
        return (Settings) canvas.getScreen();
    }

    private static int state(GameCanvas canvas) {
        return canvas.getScreen().scene.currentState();
    }

    // Ticks a second, long enough for a slide or a message.
    private static void settle(GameCanvas canvas) {
        for (int i = 0; i < 10; i++) {
            canvas.tick(100);
        }
    }

    private static void keys(GameCanvas canvas, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            canvas.keyPressed(keys.charAt(i));
            canvas.tick(20);
            canvas.keyReleased(keys.charAt(i));
            canvas.tick(20);
        }
    }

    // Menu keys, then the time the menu takes to follow them.
    private static void choose(GameCanvas canvas, String keys) {
        keys(canvas, keys);
        settle(canvas);
    }

    // The right soft key: back to the state before.
    private static void back(GameCanvas canvas) {
        canvas.keyPressed(-7);
        canvas.tick(20);
        canvas.keyReleased(-7);
        settle(canvas);
    }

    // Ticks the canvas until the menus reach state `wanted`, choosing the focused entry in the states
    // that wait for one.
    private static void runTo(GameCanvas canvas, int wanted, int[] choose) {
        for (int i = 0; i < 400 && (canvas.getScreen() == null || state(canvas) != wanted); i++) {
            canvas.tick(100);
            for (int j = 0; j < choose.length; j++) {
                if (canvas.getScreen() != null && state(canvas) == choose[j] && !canvas.getScreen().scene.isBusy()) {
                    canvas.keyPressed(FIVE);
                    canvas.tick(20);
                    canvas.keyReleased(FIVE);
                }
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void firstRunAsksLanguageAndPromptThenReachesTheMainMenu() throws Exception {
        GameCanvas canvas = startFresh();
        runTo(canvas, 0, new int[0]);
        assertEquals(0, state(canvas));
        runTo(canvas, 1, new int[] {0});
        assertEquals(0, canvas.getLanguage());
        runTo(canvas, 7, new int[] {1});
        assertEquals(7, state(canvas));
        assertTrue(canvas.getScreen() instanceof Settings);
        // the camera has the 200 by 280 viewport's shape: its y scale over its x scale is 200 / 280
        Transform projection = new Transform();
        ((Camera) field(canvas.getScreen(), "camera")).getProjection(projection);
        float[] v = {1, 1, 0, 0};
        projection.transform(v);
        assertEquals(200f / 280f, v[1] / v[0], 0.001f);
    }

    @Test
    public void theOptionsAreKeptForTheNextStart() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        menu.handleAction(6, (short) 11);
        menu.handleAction(39, (short) 0);
        menu.handleAction(40, (short) 0);
        menu.handleAction(42, (short) 0);
        // the music on, played by a player that notes what it is told
        final StringBuffer told = new StringBuffer();
        Field sound = GameCanvas.class.getDeclaredField("soundPlayer");
        sound.setAccessible(true);
        sound.set(canvas, new SoundManager() {
            public void load(int id) {
            }

            protected void onPlay(int id) {
                told.append(" play ").append(id);
            }

            protected void onStop(int id) {
                told.append(" stop ").append(id);
            }
        });
        menu.handleAction(41, (short) 0);
        // the music mode "music" (getText 1 is the options' music label)
        assertSame(menu.stringTable.getItem(15), menu.getText(1));
        // another track stops the menu's one and takes over
        canvas.setCurrentMusic(3);
        assertEquals(" stop -1 play 1 stop 1 stop -1 play 3", told.toString());
        menu.handleAction(43, (short) 0);
        assertEquals(11, state(canvas));

        GameCanvas.create(new MonkeyApp());
        GameCanvas next = GameCanvas.getInstance();
        next.startLevel();
        runTo(next, 1, new int[0]);
        assertEquals(1, state(next));
        assertFalse(GameCanvas.isVibrationOn());
        assertFalse(GameCanvas.isSoundOn());
        assertFalse(GameCanvas.isMetric());
    }

    // Pause and resume (hideNotify/showNotify), quit from the main menu; the progress is saved on the
    // way out and comes back on the next start.
    @Test
    public void progressIsSavedOnQuitAndComesBackOnTheNextStart() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        canvas.hideNotify();
        assertTrue(canvas.isPaused());
        canvas.showNotify();
        assertFalse(canvas.isPaused());
        canvas.addCash(1234);
        canvas.completeRace(0);
        canvas.upgradeSlot(0, 2);
        GameCanvas.setGameOver();
        int score = GameCanvas.getScore();
        menu.handleAction(37, (short) 0);
        assertFalse(GameCanvas.isActive(canvas));
        // the frame timer ends the MIDlet, which saves
        Thread.sleep(500);

        GameCanvas.create(new MonkeyApp());
        GameCanvas next = GameCanvas.getInstance();
        assertEquals(0, next.getLanguage());
        assertEquals(1234, next.getCash());
        assertTrue(next.isRaceCompleted(0));
        assertFalse(next.isRaceCompleted(1));
        assertEquals(1, GameCanvas.getSlotValue(0, 2));
        assertEquals(score, GameCanvas.getScore());
        assertTrue(GameCanvas.isGameOver());
        assertTrue(next.isOwned((byte) 0));
    }

    @Test
    public void racesOpenByTheirPrerequisitesAndTheMoney() throws Exception {
        GameCanvas canvas = startFresh();
        assertTrue(canvas.isRaceUnlocked(0));
        assertFalse(canvas.isRaceUnlocked(1));
        canvas.completeRace(0);
        assertTrue(canvas.isRaceUnlocked(1));
        // race 12 needs race 11 and 5000 in cash
        for (int race = 0; race < 12; race++) {
            canvas.completeRace(race);
        }
        assertFalse(canvas.isRaceUnlocked(12));
        canvas.addCash(5000);
        assertTrue(canvas.isRaceUnlocked(12));
    }

    @Test
    public void theDealerSellsACarWonAndNotYetBoughtForMoreMoneyThanThePrice() throws Exception {
        GameCanvas canvas = startFresh();
        runTo(canvas, 7, new int[] {0, 1});
        Settings menu = (Settings) canvas.getScreen();
        // car 0 is bought from the start and car 1 not yet won: no Buy, FIRE goes back to the models
        canvas.addCash(5000);
        menu.handleAction(26, (short) 0);
        keys(canvas, "5");
        assertEquals(16, state(canvas));
        menu.handleAction(27, (short) 0);
        keys(canvas, "5");
        assertEquals(16, state(canvas));
        assertEquals(5000, canvas.getCash());
        // car 1 won: it costs 5000, which is not more than the cash
        canvas.addOwnedCar((byte) 1);
        menu.handleAction(27, (short) 0);
        keys(canvas, "5");
        assertEquals(35, state(canvas));
        menu.scene.popState();
        canvas.addCash(1);
        keys(canvas, "5");
        assertEquals(36, state(canvas));
        assertEquals(1, canvas.getCash());
        assertTrue(canvas.isCarAvailable((byte) 1));
    }

    @Test
    public void tunerLevelsCostMoreEachLevelAndStopAtTheLast() throws Exception {
        GameCanvas canvas = startFresh();
        int score = GameCanvas.getScore();
        // car 1 has a cost factor of 1.1: level 1 of slot 0 costs 1100, level 2 2200
        assertEquals(1100, canvas.slotCost(1, 0, 1));
        canvas.upgradeSlot(1, 0);
        canvas.upgradeSlot(1, 0);
        assertEquals(2, GameCanvas.getSlotValue(1, 0));
        assertEquals(score - 1100 - 2200, GameCanvas.getScore());
        canvas.upgradeSlot(1, 0);
        canvas.upgradeSlot(1, 0);
        int full = GameCanvas.getScore();
        canvas.upgradeSlot(1, 0);
        assertEquals(4, GameCanvas.getSlotValue(1, 0));
        assertEquals(full, GameCanvas.getScore());
    }

    @Test
    public void aCareerAsksBeforeOverwritingAndStartsARaceFromTheMap() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        // the intro comes once
        menu.handleAction(58, (short) 0);
        assertEquals(26, state(canvas));
        menu.handleAction(6, (short) 9);
        menu.handleAction(58, (short) 0);
        assertEquals(9, state(canvas));
        menu.handleAction(21, (short) 0);
        assertEquals(25, state(canvas));
        // a second new career asks first
        menu.handleAction(6, (short) 9);
        menu.handleAction(21, (short) 0);
        assertEquals(24, state(canvas));
        menu.handleAction(22, (short) 0);
        assertEquals(25, state(canvas));
        menu.handleAction(57, (short) 0);
        runTo(canvas, 44, new int[] {50});
        // the races of cup 1 in a ring: 0, 1 (locked), back to 0, 3
        menu.handleAction(85, (short) 0);
        assertEquals(1, canvas.getSelectedRace());
        menu.handleAction(89, (short) 0);
        assertEquals(44, state(canvas));
        menu.handleAction(86, (short) 0);
        menu.handleAction(86, (short) 0);
        assertEquals(3, canvas.getSelectedRace());
        menu.handleAction(85, (short) 0);
        menu.handleAction(89, (short) 0);
        assertEquals(45, state(canvas));
        menu.handleAction(80, (short) 0);
        canvas.tick(100);
        assertTrue(canvas.getScreen() instanceof GameScene2);
        assertEquals(0, canvas.getSelectedRace());
    }

    @Test
    public void theGarageStepsThroughItsCarsAndUsesAWonAndBoughtOne() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        canvas.addOwnedCar((byte) 1);
        menu.handleAction(6, (short) 10);
        menu.handleAction(46, (short) 0);
        settle(canvas);
        assertEquals(1, Settings.cursor);
        // won but not bought
        menu.handleAction(16, (short) 0);
        assertEquals(28, state(canvas));
        menu.scene.popState();
        menu.handleAction(48, (short) 0);
        assertEquals(29, state(canvas));
        menu.scene.popState();
        GameCanvas.unlockCar(1);
        menu.handleAction(48, (short) 0);
        assertEquals(14, state(canvas));
        assertEquals(1, GameCanvas.getCarClass());
        // back to car 0, then round to the last garage car, 4
        menu.handleAction(6, (short) 10);
        menu.handleAction(47, (short) 0);
        settle(canvas);
        menu.handleAction(47, (short) 0);
        settle(canvas);
        assertEquals(4, Settings.cursor);
    }

    @Test
    public void theTuningShopRaisesAPartAndTheKitsFillTwoSlots() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        menu.handleAction(6, (short) 10);
        menu.handleAction(50, (short) 0);
        assertEquals(43, state(canvas));
        int score = GameCanvas.getScore();
        menu.handleAction(54, (short) 1);
        // the camera blends to the category's pose
        settle(canvas);
        int[] pose = (int[]) field(menu, "poseValues");
        int[] wanted = ((int[][]) field(menu, "poseTable"))[1];
        assertEquals(wanted[4], pose[4]);
        assertEquals(wanted[5], pose[5]);
        menu.scene.pushState(51);
        menu.handleAction(55, (short) 0);
        assertEquals(43, state(canvas));
        assertEquals(1, GameCanvas.getSlotValue(0, 1));
        assertEquals(score - canvas.slotCost(0, 1, 1), GameCanvas.getScore());
        // race set-up: a kit costs cash
        menu.handleAction(6, (short) 10);
        menu.handleAction(48, (short) 0);
        menu.handleAction(19, (short) 0);
        menu.handleAction(12, (short) 0);
        assertEquals(34, state(canvas));
        canvas.addCash(100000);
        menu.handleAction(12, (short) 0);
        menu.handleAction(20, (short) 0);
        // the kit of slot 1 is marked and cannot go into slot 2
        assertEquals(0, menu.getItemState(20));
        menu.handleAction(12, (short) 0);
        menu.handleAction(13, (short) 0);
        assertEquals(14, state(canvas));
        assertEquals(0, canvas.getSelPrimary());
        assertEquals(1, canvas.getSelSecondary());
        // the race set up here starts: both kits are paid and the nitro kit is fitted
        int cash = canvas.getCash();
        menu.handleAction(80, (short) 0);
        assertEquals(cash - canvas.getUpgradeCost(), canvas.getCash());
        assertTrue(canvas.getBoostFactor() > 65536);
        // a race started from the pre-race screen has no kits and costs nothing
        menu.handleAction(6, (short) 45);
        cash = canvas.getCash();
        menu.handleAction(80, (short) 0);
        assertEquals(cash, canvas.getCash());
        assertEquals(65536, canvas.getBoostFactor());
    }

    @Test
    public void otherRacesStartTheEventsAndChallengeRacesHaveTheirRivals() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        // a challenge race on cup 2's map: race 7, a special race, once races 0-6 are done
        for (int race = 0; race < 7; race++) {
            canvas.completeRace(race);
        }
        menu.handleAction(61, (short) 0);
        menu.handleAction(79, (short) 7);
        menu.handleAction(89, (short) 0);
        assertTrue(canvas.isChallengeMode());
        menu.handleAction(80, (short) 0);
        assertNotNull(canvas.getRivalCars());
        // events A and B of the garage car's class
        menu.handleAction(6, (short) 13);
        menu.handleAction(66, (short) 0);
        assertEquals(19, state(canvas));
        assertEquals(21, canvas.getSelectedRace());
        menu.handleAction(6, (short) 13);
        menu.handleAction(67, (short) 0);
        assertEquals(18, state(canvas));
        menu.handleAction(10, (short) 0);
        canvas.tick(100);
        assertTrue(canvas.getScreen() instanceof GameScene2);
        assertEquals(22, canvas.getSelectedRace());
    }

    // Job 7: Other races, Challenge races opens the garage in challenge mode, whose free drive starts a challenge
    // race; the main menu's dealer, its Other races' events and its garage leave challenge mode.
    @Test
    public void challengeRacesAreDrivenFromTheGarageAndTheMainMenusGarageDrivesTheOthers() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        // the main menu's fourth entry, then the fourth of Other races
        choose(canvas, "8885");
        choose(canvas, "8885");
        assertEquals(10, state(canvas));
        assertTrue(canvas.isChallengeMode());
        // back to the main menu: its third entry, the dealer, shows the cars out of challenge mode
        back(canvas);
        choose(canvas, "885");
        assertEquals(16, state(canvas));
        assertFalse(canvas.isChallengeMode());
        back(canvas);
        choose(canvas, "8885");
        choose(canvas, "8885");
        assertTrue(canvas.isChallengeMode());
        // back to the main menu, then Other races, Event A: an ordinary race
        back(canvas);
        choose(canvas, "8885");
        choose(canvas, "5");
        assertEquals(19, state(canvas));
        assertFalse(canvas.isChallengeMode());
        // back to Other races, and Challenge races again
        back(canvas);
        choose(canvas, "8885");
        assertEquals(10, state(canvas));
        menu.handleAction(72, (short) 0);
        assertTrue(canvas.isChallengeMode());
        assertTrue(canvas.isSpecialRace(canvas.getSelectedRace()));
        // quit the race from its pause menu, back to the main menu
        settle(canvas);
        BaseScreen race = canvas.getScreen();
        race.handleAction(83, (short) 0);
        race.handleAction(84, (short) 0);
        runTo(canvas, 7, new int[] {50});
        // the main menu's second entry
        menu = (Settings) canvas.getScreen();
        choose(canvas, "85");
        assertEquals(10, state(canvas));
        menu.handleAction(72, (short) 0);
        assertFalse(canvas.isChallengeMode());
        assertFalse(canvas.isSpecialRace(canvas.getSelectedRace()));
    }

    @Test
    public void theRecordsStepThroughTheAwardsAndShowTheStatistics() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        canvas.addCash(1234);
        menu.handleAction(6, (short) 46);
        assertSame(canvas.getPrimaryLabel(0), menu.getText(169));
        menu.handleAction(91, (short) 0);
        assertSame(canvas.getPrimaryLabel(1), menu.getText(169));
        menu.handleAction(90, (short) 0);
        menu.handleAction(90, (short) 0);
        assertSame(canvas.getPrimaryLabel(25), menu.getText(169));
        assertEquals("1,234", menu.getText(206).toString());
    }

    @Test
    public void theHelpTurnsItsPages() throws Exception {
        Settings menu = mainMenu();
        menu.handleAction(6, (short) 12);
        Graphics g = Image.createImage(240, 320).getGraphics();
        Platform.setGraphics(g);
        menu.paint(g);
        assertEquals(-1, menu.getItemState(42));
        assertEquals(0, menu.getItemState(43));
        String first = menu.getText(66).toString();
        menu.handleAction(7, (short) 0);
        assertEquals(0, menu.getItemState(42));
        assertFalse(first.equals(menu.getText(66).toString()));
    }

    @Test
    public void theCheatSequencesGiveMoneyCarsAndRaces() throws Exception {
        Settings menu = mainMenu();
        GameCanvas canvas = menu.canvas;
        keys(canvas, "*#*#");
        assertEquals(1000000, canvas.getCash());
        keys(canvas, "***#");
        assertTrue(canvas.isOwned((byte) 7));
        keys(canvas, "**00*00##");
        assertTrue(canvas.isRaceCompleted(0));
        assertFalse(canvas.isRaceUnlocked(5));
        keys(canvas, "**##");
        assertTrue(canvas.isRaceUnlocked(5));
        // a checkpoint race's pre-race rows: its best time, then its medal
        menu.handleAction(79, (short) 5);
        assertEquals("Best time:", menu.getText(181).toString());
        assertEquals("Medal:", menu.getText(182).toString());
    }
}
