package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        GameCanvas.create(new MonkeyApp());
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.startLevel();
        return canvas;
    }

    private static int state(GameCanvas canvas) {
        return canvas.getScreen().scene.currentState();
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

    @Test
    public void firstRunAsksLanguageAndPromptThenReachesTheMainMenu() throws Exception {
        GameCanvas canvas = startFresh();
        runTo(canvas, 0, new int[0]);
        assertEquals(0, state(canvas));
        runTo(canvas, 1, new int[] {0});
        assertEquals(0, canvas.getCarSlot());
        runTo(canvas, 7, new int[] {1});
        assertEquals(7, state(canvas));
        assertTrue(canvas.getScreen() instanceof Settings);
    }

    @Test
    public void settingsAndProgressComeBackOnTheNextStart() throws Exception {
        GameCanvas canvas = startFresh();
        canvas.setCarSlot(0);
        canvas.setSound(false);
        canvas.setHints(false);
        canvas.addCash(1234);
        canvas.completeRace(0);
        canvas.upgradeSlot(0, 2);
        GameCanvas.setGameOver();
        int score = GameCanvas.getScore();
        canvas.pauseGame();

        GameCanvas.create(new MonkeyApp());
        GameCanvas next = GameCanvas.getInstance();
        assertEquals(0, next.getCarSlot());
        assertFalse(GameCanvas.isSoundOn());
        assertFalse(GameCanvas.isHintOn());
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
    public void theDealerSellsOnlyForMoreMoneyThanThePrice() throws Exception {
        GameCanvas canvas = startFresh();
        runTo(canvas, 7, new int[] {0, 1});
        Settings menu = (Settings) canvas.getScreen();
        // car 1 costs 5000; a new career has no cash
        menu.handleAction(27, (short) 0);
        menu.handleAction(17, (short) 0);
        assertEquals(35, state(canvas));
        canvas.addCash(5000);
        menu.handleAction(17, (short) 0);
        assertEquals(35, state(canvas));
        assertEquals(5000, canvas.getCash());
        canvas.addCash(1);
        menu.handleAction(17, (short) 0);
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
}
