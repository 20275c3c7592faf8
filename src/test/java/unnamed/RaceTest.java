package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.m3g.Group;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ea.nfs10.MonkeyApp;

// The race (screen 1) as the menus start it and the keys drive it.
public class RaceTest {
    private static final int LEFT = '4', RIGHT = '6', NITRO = '2', BRAKE = '8', FIRE = '5', SOFT_LEFT = -6;

    private GameCanvas canvas;
    private int steering;

    // A first run up to the main menu, with the cheat that opens every race (* * # #) if asked.
    private void start(boolean allRaces) throws Exception {
        Emulator.init();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // the event flags as a new start has them
        Settings.cheatUsed = Settings.bonusShown = Settings.retryUsed = Settings.hintShownStatic = false;
        GameCanvas.create(new MonkeyApp());
        canvas = GameCanvas.getInstance();
        // one fixed sequence of random numbers, so that each run drives the same race
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(canvas, new java.util.Random(3));
        canvas.startLevel();
        for (int i = 0; i < 400 && (canvas.getScreen() == null || state() != 7); i++) {
            canvas.tick(100);
            if (canvas.getScreen() != null && (state() == 0 || state() == 1) && !canvas.getScreen().scene.isBusy()) {
                press(FIRE);
            }
        }
        if (allRaces) {
            press('*');
            press('*');
            press('#');
            press('#');
        }
    }

    // The race chosen on the career map and started from the pre-race screen, with the car chosen in the garage.
    private GameScene2 race(int race, int car) {
        GameCanvas.setCarClass((byte) car);
        Settings menu = (Settings) canvas.getScreen();
        menu.handleAction(79, (short) race);
        menu.handleAction(89, (short) 0);
        assertEquals(45, state());
        menu.handleAction(80, (short) 0);
        return (GameScene2) runTo(57, 200);
    }

    private int state() {
        return canvas.getScreen().scene.currentState();
    }

    private void press(int key) {
        canvas.keyPressed(key);
        canvas.tick(50);
        canvas.keyReleased(key);
        canvas.tick(50);
    }

    private void hold(int key, int ms) {
        canvas.keyPressed(key);
        for (int t = 0; t < ms; t += 50) {
            canvas.tick(50);
        }
        canvas.keyReleased(key);
    }

    // Ticks 100 ms at a time until the race screen (or the menus) reach state `wanted`; closes the race type's
    // hint with FIRE and, in the race, keeps the car near the middle of the road with the steering keys.
    private BaseScreen runTo(int wanted, int seconds) {
        for (int i = 0; i < seconds * 10 && (canvas.getScreen() == null || state() != wanted); i++) {
            canvas.tick(100);
            if (canvas.getScreen() instanceof GameScene2 && state() == 64) {
                press(FIRE);
            } else if (canvas.getScreen() instanceof GameScene2 && state() == 57) {
                steer(((GameScene2) canvas.getScreen()).getPlayer().getAngle());
            }
        }
        assertEquals(wanted, state());
        return canvas.getScreen();
    }

    // Drives on for ms, keeping to the middle of the road.
    private void drive(GameScene2 scene, int ms) {
        for (int t = 0; t < ms; t += 100) {
            canvas.tick(100);
            steer(scene.getPlayer().getAngle());
        }
    }

    private void steer(int lateral) {
        int want = lateral > 30000 ? LEFT : lateral < -30000 ? RIGHT : 0;
        if (want != steering) {
            if (steering != 0) {
                canvas.keyReleased(steering);
            }
            if (want != 0) {
                canvas.keyPressed(want);
            }
            steering = want;
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Vehicle firstRival(Vehicle[] cars) {
        Vehicle rival = null;
        for (int i = 0; rival == null; i++) {
            rival = cars[i].isRival() ? cars[i] : null;
        }
        return rival;
    }

    private static int count(GameScene2 scene, int flag, int kind) throws Exception {
        int n = 0;
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].isAlive() && cars[i] != scene.getPlayer() && (cars[i].hasFlag(flag) || cars[i].getKind() == kind)) {
                n++;
            }
        }
        return n;
    }

    // Job 12: the race loads, puts the rivals on the grid ahead of the player and counts down.
    @Test
    public void aRaceFromTheMapLoadsTheGridAndCountsDown() throws Exception {
        start(false);
        GameCanvas.setCarClass((byte) 0);
        Settings menu = (Settings) canvas.getScreen();
        menu.handleAction(79, (short) 0);
        menu.handleAction(89, (short) 0);
        menu.handleAction(80, (short) 0);
        GameScene2 scene = (GameScene2) runTo(55, 20);
        assertEquals(100, scene.progress);
        Vehicle player = scene.getPlayer();
        assertTrue(player.isPlayerControlled());
        assertEquals(3, canvas.getRivalCars().length);
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        int rivals = 0;
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].isAlive() && cars[i].isRival()) {
                rivals++;
                assertTrue(player.deltaHeading(cars[i]) >= 0);
            }
        }
        assertEquals(3, rivals);
        int before = player.getTrackPos();
        // the countdown drops in, then counts three seconds with the car held on the grid
        for (int t = 0; t < 4000; t += 100) {
            canvas.tick(100);
        }
        assertEquals(55, state());
        assertEquals(before, player.getTrackPos());
        runTo(57, 1);
    }

    // Job 13: the car speeds up by itself, steers, brakes, burns nitro and slows time with FIRE; the HUD shows the
    // speed in the chosen units.
    @Test
    public void theCarSpeedsUpSteersBrakesAndUsesTheFireAndNitroKeys() throws Exception {
        start(true);
        GameScene2 scene = race(2, 0);
        Vehicle player = scene.getPlayer();
        drive(scene, 6000);
        int speed = player.getForward();
        assertTrue(speed >> 12 > 100);
        assertEquals(String.valueOf((int) ((speed >> 12) * 1.021)), scene.getText(104).toString());
        canvas.setMetric(false);
        assertEquals(String.valueOf(GameCanvas.toDisplayUnits((int) ((speed >> 12) * 1.021))), scene.getText(104).toString());
        assertEquals(scene.stringTable.getItem(270).toString(), scene.getText(103).toString());

        int lateral = player.getAngle();
        hold(RIGHT, 400);
        hold(0, 1000);
        assertTrue(player.getAngle() > lateral + 6553);
        lateral = player.getAngle();
        hold(LEFT, 400);
        hold(0, 1000);
        assertTrue(player.getAngle() < lateral - 6553);

        speed = player.getForward();
        hold(BRAKE, 1000);
        assertTrue(player.getForward() < speed - (40 << 12));

        int time = player.getPosition();
        press(FIRE);
        hold(0, 1000);
        assertTrue(player.getPosition() - time < 600);
        press(FIRE);

        Field amount = GameScene2.class.getDeclaredField("boostAmount");
        amount.setAccessible(true);
        amount.setInt(scene, 6553600);
        press(NITRO);
        assertTrue(player.isBoosting());
        hold(0, 1000);
        assertTrue(amount.getInt(scene) < 6553600);
    }

    // Job 14: rivals, traffic and police drive by themselves; the player's car crashes into a police roadblock.
    @Test
    public void rivalsTrafficAndPoliceDriveAndTheCarCrashesIntoARoadblock() throws Exception {
        start(true);
        GameScene2 scene = race(10, 0);
        Vehicle player = scene.getPlayer();
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        Vehicle rival = firstRival(cars);
        int from = rival.getTrackPos();
        Vehicle roadblock = null;
        boolean traffic = false;
        for (int i = 0; i < 600 && (roadblock == null || !traffic); i++) {
            drive(scene, 100);
            traffic |= count(scene, 0, 6) + count(scene, 0, 7) > 0;
            for (int k = 0; k < cars.length; k++) {
                if (cars[k].isAlive() && cars[k].getKind() == 5 && cars[k].getVelocity() > 327680) {
                    roadblock = cars[k];
                }
            }
        }
        assertTrue(rival.getTrackPos() != from);
        assertTrue(count(scene, 4, -1) > 0);
        assertTrue(traffic);
        // driven straight at it, above 120 km/h the car crashes: its crash sequence plays and it nearly stops
        boolean crashed = false;
        player.setTiming(player.getPath().wrapPos(roadblock.getTrackPos() - 196608), roadblock.getAngle());
        for (int i = 0; i < 100 && !crashed; i++) {
            player.setPosition(roadblock.getAngle());
            player.setForward(Math.max(player.getForward(), 150 << 12));
            canvas.tick(50);
            crashed = ((Boolean) field(scene, "isCommandActive")).booleanValue();
        }
        assertTrue(crashed);
        hold(0, 1000);
        assertTrue(player.getForward() >> 12 < 60);
    }

    // Job 15: the sprint, checkpoint and speed-trap races end at the finish line with a medal.
    @Test
    public void sprintCheckpointAndSpeedTrapRacesEndAtTheFinish() throws Exception {
        int[] races = {2, 5, 6};
        for (int r = 0; r < races.length; r++) {
            start(true);
            GameScene2 scene = race(races[r], 0);
            runTo(58, 60);
            assertEquals(1, scene.getPlayer().getLap());
            assertTrue(scene.getText(153).toString(), !"-".equals(scene.getText(153).toString()));
        }
    }

    // Job 15: the time attack (a challenge race) is won by keeping close to its rival, who can be stopped with a
    // spike strip (key 1) or the track's one roadblock (key 3); the win keeps its time.
    @Test
    public void theTimeAttackIsWonCloseToItsRivalAndKeepsItsTime() throws Exception {
        start(true);
        GameScene2 scene = race(7, 0);
        Vehicle player = scene.getPlayer();
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        boolean dropped = false;
        boolean placed = false;
        assertEquals("x1", scene.getText(162).toString());
        for (int i = 0; i < 1200 && state() == 57; i++) {
            if (!dropped && scene.getText(167).toString().startsWith("x")) {
                press('1');
                dropped = count(scene, 0, 23) > 0;
            } else if (dropped && !placed && scene.getText(162).toString().startsWith("x")) {
                press('3');
                placed = count(scene, 0, 24) > 0;
            }
            for (int k = 0; k < cars.length; k++) {
                if (cars[k].isAlive() && cars[k].isRival() && !cars[k].isDestroyed()) {
                    player.setTiming(player.getPath().wrapPos(cars[k].getTrackPos() - 45875), cars[k].getAngle());
                    player.setForward(cars[k].getForward());
                    break;
                }
            }
            canvas.tick(100);
        }
        assertTrue(dropped && placed);
        assertEquals("", scene.getText(162).toString());
        assertEquals(58, state());
        press(FIRE);
        assertTrue(GameCanvas.getBestTime(7) > 0);
    }

    // Job 15: the knockout race drops the last car after the first lap.
    @Test
    public void theKnockoutDropsTheLastCarAfterEachLap() throws Exception {
        start(true);
        GameScene2 scene = race(3, 0);
        assertEquals(3, count(scene, 8, -1));
        for (int i = 0; i < 900 && count(scene, 8, -1) == 3 && state() == 57; i++) {
            drive(scene, 100);
        }
        // a rival drops out, or the player when last
        assertTrue(count(scene, 8, -1) == 2 || state() == 59);
        assertTrue(scene.getPlayer().getLap() <= 1);
    }

    // Job 15: in the hunt the player catches a racer by staying close to it.
    @Test
    public void theHuntCountsTheRacersCaught() throws Exception {
        start(true);
        GameScene2 scene = race(11, 0);
        Vehicle player = scene.getPlayer();
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        for (int i = 0; i < 900 && scene.getText(106).toString().indexOf("Caught 0") >= 0; i++) {
            for (int k = 0; k < cars.length; k++) {
                if (cars[k].isAlive() && cars[k].isRival()) {
                    player.setTiming(player.getPath().wrapPos(cars[k].getTrackPos() - 45875), cars[k].getAngle());
                    player.setForward(cars[k].getForward());
                }
            }
            canvas.tick(50);
        }
        assertTrue(scene.getText(106).toString(), scene.getText(106).toString().indexOf("Caught 1") >= 0);
    }

    // Job 15: in the hunt no racer is pursued yet, so key 3 places no roadblock, and the race goes on.
    @Test
    public void theHuntPlacesNoRoadblockBeforeARacerIsPursued() throws Exception {
        start(true);
        GameScene2 scene = race(11, 0);
        drive(scene, 2000);
        press('3');
        drive(scene, 500);
        assertEquals(57, state());
        assertEquals(0, count(scene, 0, 24));
        assertEquals("x1", scene.getText(162).toString());
    }

    // Job 15: the tutorial moves on as its steps are done: the controls, the speed breaker and the nitro.
    @Test
    public void theTutorialStepsFollowTheKeys() throws Exception {
        start(false);
        ((Settings) canvas.getScreen()).handleAction(71, (short) 0);
        GameScene2 scene = (GameScene2) runTo(57, 20);
        // each step's hint, the key that completes the step, the step that follows
        String[] texts = {"speeds up", "Stay on", "Press LEFT", "Brake", "speed breaker", "nitro"};
        int[] keys = {0, 0, LEFT, 0, FIRE, NITRO};
        int[] next = {3, 5, 7, 9, 11, 12};
        for (int step = 0; step < texts.length; step++) {
            for (int i = 0; i < 600 && state() != 64; i++) {
                canvas.tick(100);
            }
            assertTrue(scene.getText(115).toString(), scene.getText(115).toString().indexOf(texts[step]) >= 0);
            press(FIRE);
            runTo(57, 5);
            for (int i = 0; i < 600 && ((Integer) field(scene, "stage")).intValue() < next[step]; i++) {
                drive(scene, 100);
                if (i % 15 == 5 && keys[step] != 0) {
                    press(keys[step]);
                }
            }
            assertEquals(next[step], ((Integer) field(scene, "stage")).intValue());
        }
        // then the police, the corners, the rivals and the spike strip, each on its own time, to the result
        for (int i = 0; i < 3000 && (state() < 58 || state() > 60); i++) {
            if (state() == 64) {
                press(FIRE);
            } else {
                drive(scene, 100);
                if (i % 10 == 5) {
                    press(i % 20 == 5 ? LEFT : RIGHT);
                }
            }
        }
        assertEquals(23, ((Integer) field(scene, "stage")).intValue());
        assertTrue(state() == 58 || state() == 59);
    }

    // Job 14: the track's police post is parked beside the road when the car comes to it, and the race's own
    // police still find cars for all of theirs.
    @Test
    public void theTracksPolicePostIsParkedWhenTheCarComesToIt() throws Exception {
        start(true);
        GameScene2 scene = race(10, 0);
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        int post = ((int[]) field(scene, "edgeYs"))[0];
        scene.getPlayer().setTiming(post - (60 << 16), 0);
        int most = 0;
        for (int i = 0; i < 300 && most < 4; i++) {
            drive(scene, 100);
            for (int k = 0; k < cars.length; k++) {
                if (cars[k].isAlive() && cars[k].getKind() == 5 && cars[k].getEdgeIndex() == 0) {
                    assertEquals(post, cars[k].getTrackPos());
                    most = Math.max(most, count(scene, 4, -1));
                }
            }
        }
        assertEquals(4, most);
    }

    // Job 14: the police that the road sends after the car can take more models than the race's police budget
    // (patrols still come when blockades have taken it); the track's post coming into view then still finds one.
    @Test
    public void theTracksPostFindsAPoliceModelWhenTheRoadsPoliceAreOut() throws Exception {
        start(true);
        GameScene2 scene = race(19, 6);
        Vehicle player = scene.getPlayer();
        SplinePath track = player.getPath();
        int budget = canvas.getRaceCopCount() + canvas.getRaceCopLevel();
        int out = 0;
        // at speed, kept short of the track's post (at 261) until the road's police outnumber the budget
        for (int i = 0; i < 1200 && out <= budget; i++) {
            if (player.getTrackPos() > 150 << 16 && player.getTrackPos() < 300 << 16) {
                player.setTiming(0, 0);
            }
            player.setForward(200 << 12);
            drive(scene, 100);
            out = ((Integer) field(scene, "decoyCount")).intValue() + ((Integer) field(scene, "rightCount")).intValue();
        }
        assertTrue(out > budget);
        // the post is moved just ahead of the car, into a stretch in view, which then comes into view again
        Group[] stretches = (Group[]) field(scene, "laneGroups");
        short lane = 0;
        while (!stretches[lane].isRenderingEnabled()) {
            lane++;
        }
        ((int[]) field(scene, "edgeYs"))[0] = track.wrapPos(player.getTrackPos() + (20 << 16));
        ((short[]) field(scene, "edgeIndexes"))[0] = lane;
        stretches[lane].setRenderingEnable(false);
        drive(scene, 100);
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        int posts = 0;
        for (int k = 0; k < cars.length; k++) {
            posts += cars[k].isAlive() && cars[k].getEdgeIndex() == 0 ? 1 : 0;
        }
        assertEquals(1, posts);
        drive(scene, 2000);
        assertEquals(57, state());
    }

    // Job 14: a patrol car pursuing from ahead keeps its lane and its way, so the car can pass it; from behind it is
    // slower than the car at full speed, which gets away.
    @Test
    public void thePoliceCanBePassedAndOutrun() throws Exception {
        start(true);
        GameScene2 scene = race(10, 0);
        Vehicle player = scene.getPlayer();
        Vehicle[] pursuers = (Vehicle[]) field(scene, "activeObjects");
        for (int i = 0; i < 600 && pursuers[0] == null; i++) {
            drive(scene, 100);
        }
        Vehicle cop = pursuers[0];
        cop.setTiming(player.getPath().wrapPos(player.getTrackPos() + (4 << 16)), 80000);
        player.setPosition(-80000);
        for (int t = 0; t < 1000; t += 100) {
            canvas.tick(100);
            assertTrue(cop.getForward() >= 0);
        }
        assertTrue(cop.getAngle() > 60000);
        cop.setTiming(player.getPath().wrapPos(player.getTrackPos() - (3 << 16)), 0);
        cop.setForward(200 << 12);
        for (int t = 0; t < 5000; t += 100) {
            player.setForward(200 << 12);
            drive(scene, 100);
            assertTrue(cop.getForward() < 200 << 12);
        }
        assertEquals(57, state());
    }

    // Job 14: a patrol car that keeps close to the stopped car fills the pursuit meter: busted.
    @Test
    public void aPatrolCarThatKeepsCloseBustsTheCar() throws Exception {
        start(true);
        GameScene2 scene = race(10, 0);
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        for (int i = 0; i < 2000 && state() != 60; i++) {
            for (int k = 0; k < cars.length; k++) {
                if (cars[k].isAlive() && cars[k].getKind() == 4) {
                    scene.getPlayer().setForward(0);
                }
            }
            drive(scene, 100);
        }
        assertEquals(60, state());
    }

    // The cheat that wins a race (* * 9 4 6) ends only the race it was typed in.
    @Test
    public void theRaceEndingCheatEndsOnlyItsRace() throws Exception {
        start(true);
        race(0, 0);
        int[] keys = {'*', '*', '9', '4', '6'};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        assertEquals(58, state());
        press(FIRE);
        press(FIRE);
        runTo(7, 10);
        GameScene2 next = race(1, 0);
        drive(next, 2000);
        assertEquals(57, state());
    }

    // Job 16: two laps, the finish, the results with the medal and the prize, saved; back to the menus.
    @Test
    public void theLapsEndInResultsThatAreSaved() throws Exception {
        start(false);
        GameScene2 scene = race(0, 0);
        runTo(58, 120);
        Vehicle player = scene.getPlayer();
        assertEquals(2, player.getLap());
        assertEquals(0, player.getRank());
        press(FIRE);
        assertEquals(63, state());
        assertEquals(canvas.getRaceReward(0, 3), canvas.getCash());
        assertEquals(player.getPosition(), GameCanvas.getBestTime(0));
        // the first gold counts at once
        assertTrue(canvas.isAchievementUnlocked(4096));
        press(FIRE);
        runTo(6, 5);
        assertTrue(canvas.getScreen() instanceof Settings);
        // the map's header gives the laps and the best time, in tens of seconds
        int seconds = GameCanvas.getBestTime(0) / 1000;
        assertEquals("Laps 2, best " + seconds / 60 + ":" + seconds % 60 / 10 + "0", ((Settings) canvas.getScreen()).getText(118).toString());
        GameCanvas.create(new MonkeyApp());
        GameCanvas next = GameCanvas.getInstance();
        assertTrue(next.isRaceCompleted(0));
        assertTrue(next.isRaceUnlocked(1));
        assertEquals(3, GameCanvas.getRaceMedal(0));
    }

    // Job 7: an event of the garage car's class starts from its screen; its win marks the event, and the game comes
    // back to the garage.
    @Test
    public void anEventRaceWonMarksTheEventAndComesBackToTheGarage() throws Exception {
        start(false);
        Settings menu = (Settings) canvas.getScreen();
        menu.handleAction(6, (short) 13);
        menu.handleAction(67, (short) 0);
        press(FIRE);
        runTo(58, 80);
        press(FIRE);
        press(FIRE);
        runTo(10, 10);
        assertTrue(GameCanvas.isUnlocked(0, 1));
        assertFalse(GameCanvas.isUnlocked(0, 0));
    }

    // Job 7: event A is raced against its clock: a car that stands still loses when the event's time runs out.
    @Test
    public void eventAIsLostWhenItsTimeRunsOut() throws Exception {
        start(false);
        Settings menu = (Settings) canvas.getScreen();
        menu.handleAction(6, (short) 13);
        menu.handleAction(66, (short) 0);
        press(FIRE);
        GameScene2 scene = (GameScene2) runTo(57, 20);
        for (int i = 0; i < 1300 && state() == 57; i++) {
            scene.getPlayer().setForward(0);
            canvas.tick(100);
        }
        assertEquals(59, state());
        assertTrue(scene.getPlayer().getPosition() >= canvas.getRaceTimeBonus(21));
    }

    // Job 17: the pause menu stops the race, sets the options, restarts and quits to the menus.
    @Test
    public void thePauseMenuResumesSetsOptionsRestartsAndQuits() throws Exception {
        start(false);
        GameScene2 scene = race(0, 0);
        press(SOFT_LEFT);
        assertEquals(68, state());
        int pos = scene.getPlayer().getTrackPos();
        hold(0, 1000);
        assertEquals(pos, scene.getPlayer().getTrackPos());
        press(FIRE);
        assertEquals(57, state());

        press(SOFT_LEFT);
        scene.handleAction(39, (short) 0);
        assertFalse(GameCanvas.isVibrationOn());
        scene.handleAction(38, (short) 0);
        assertTrue(GameCanvas.isVibrationOn());
        scene.handleAction(82, (short) 0);
        GameScene2 again = (GameScene2) runTo(57, 20);
        assertNotSame(scene, again);

        press(SOFT_LEFT);
        again.handleAction(83, (short) 0);
        assertEquals(72, state());
        again.handleAction(84, (short) 0);
        runTo(6, 5);
        assertTrue(canvas.getScreen() instanceof Settings);
    }

    // A race set up in the garage before any map race comes back to "Race over" (42), not to the language picker.
    @Test
    public void aRaceFromTheGarageComesBackToTheRaceOverMenu() throws Exception {
        start(false);
        Settings menu = (Settings) canvas.getScreen();
        menu.handleAction(6, (short) 10);
        menu.handleAction(48, (short) 0);
        assertEquals(14, state());
        menu.handleAction(80, (short) 0);
        GameScene2 scene = (GameScene2) runTo(57, 200);
        press(SOFT_LEFT);
        scene.handleAction(83, (short) 0);
        scene.handleAction(84, (short) 0);
        // its one-time hint lies over it
        runTo(50, 10);
        press(FIRE);
        assertEquals(42, state());
    }

    // Job 14: in the time attack a ram on the rival counts towards the rams' achievement, and the car rammed last is let
    // go when the five seconds after the ram run out, here in 50 ms frames that use them up exactly.
    @Test
    public void ramsOnTheTimeAttacksRivalCountAndWearOff() throws Exception {
        start(true);
        GameScene2 scene = race(7, 0);
        Vehicle player = scene.getPlayer();
        Vehicle[] cars = (Vehicle[]) field(scene, "cars");
        Vehicle rival = firstRival(cars);
        int[] counters = (int[]) field(canvas, "achievementCounters");
        for (int i = 0; i < 200 && field(scene, "leadCar") != rival; i++) {
            if (i % 20 == 0) {
                player.setTiming(player.getPath().wrapPos(rival.getTrackPos() - 196608), rival.getAngle());
                player.setForward(rival.getForward() + (40 << 12));
            }
            canvas.tick(150);
        }
        assertTrue(counters[3] > 0);
        for (int i = 0; i < 400 && ((Integer) field(scene, "rankTimer")).intValue() > 0; i++) {
            canvas.tick(150);
        }
        assertEquals(null, field(scene, "leadCar"));
    }

    // Two footprints overlap when they share any area, also turned by 45 degrees; apart they do not.
    @Test
    public void footprintsOverlapOnlyWhenTheyShareArea() {
        assertTrue(Controller.segmentsIntersect(box(0, 0, 0), box(32768, 32768, 0)));
        assertTrue(Controller.segmentsIntersect(box(0, 0, 0), small(0, 0)));
        assertFalse(Controller.segmentsIntersect(box(0, 0, 0), box(140000, 0, 0)));
        // turned 45 degrees its corners reach 0.707 out: a square at (1, 1) is inside its bounds but misses it
        assertFalse(Controller.segmentsIntersect(box(0, 0, 1), box(65536, 65536, 0)));
        assertTrue(Controller.segmentsIntersect(box(0, 0, 1), box(0, 60000, 0)));
    }

    // A square of side 1 centred at (x, z), upright or turned 45 degrees.
    private static Controller box(int x, int z, int turned) {
        Controller c = new Controller();
        int h = turned == 0 ? 32768 : 46341;
        int[][] corners = turned == 0
                ? new int[][] {{x - h, 0, z - h}, {x + h, 0, z - h}, {x + h, 0, z + h}, {x - h, 0, z + h}}
                : new int[][] {{x, 0, z - h}, {x + h, 0, z}, {x, 0, z + h}, {x - h, 0, z}};
        for (byte i = 0; i < 4; i++) {
            c.setVertex(i, corners[i]);
        }
        return c;
    }

    private static Controller small(int x, int z) {
        Controller c = new Controller();
        int[][] corners = {{x - 100, 0, z - 100}, {x + 100, 0, z - 100}, {x + 100, 0, z + 100}, {x - 100, 0, z + 100}};
        for (byte i = 0; i < 4; i++) {
            c.setVertex(i, corners[i]);
        }
        return c;
    }
}
