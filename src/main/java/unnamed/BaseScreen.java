package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: the menus (Settings, screen 0) or the race (GameScene2, screen 1). GameCanvas
 * drives it through start, tick, paint, handleInput, pause, resume and dispose. The EventQueue and
 * the SceneLoader call back by id: texts, visibility, areas and items of a layout, conditions and
 * actions of menu entries, and the state callbacks.
 */
public abstract class BaseScreen {
    protected GameCanvas canvas;
    protected GameScene stringTable;
    protected EventQueue scene;
    protected SceneLoader overlay;
    // Load progress, 0 to 100.
    protected int progress;

    public BaseScreen(GameCanvas canvas, GameScene stringTable, EventQueue scene, SceneLoader overlay) {
        this.canvas = canvas;
        this.stringTable = stringTable;
        this.scene = scene;
        this.overlay = overlay;
    }

    public abstract void start();

    public abstract void tick(int delta);

    public abstract void paint(Graphics g);

    public abstract void handleInput(int type, int[] data);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

    public abstract TextBuffer getText(int id);

    // -1 hides the element.
    public abstract int getItemState(int id);

    public abstract void paintArea(Graphics g, int id, int x1, int y1, int x2, int y2);

    public abstract void paintItem(Graphics g, int id, int x, int y);

    public abstract boolean isItemEnabled(int id);

    public abstract void handleAction(int action, short param);

    // The state was entered.
    public void stateEntered(int state) {
    }

    // The state was left.
    public void stateLeft(int state) {
    }

    // The state is shown, after its slide has ended.
    public void stateShown(int state) {
    }

    // A slide out (EventQueue.startSlide 9 or 11) has ended.
    public void applyPendingSlot() {
    }

    // True while a message closed by dismissMessage is still on screen.
    public boolean isMessageVisible() {
        return false;
    }

    // A key closes the message on top of the state stack.
    public void dismissMessage() {
        scene.clear();
    }
}
