package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The state machine of the screens, read from /flow.bin. A state has a layout (drawn by the
 * SceneLoader), a successor with an optional timeout, soft key actions and key actions. States form
 * a stack: pushed states (messages, dialogs, the pause menu) lie over the state below. The keys move
 * the focus among the entries of the state's layout and choose one, which calls the screen's
 * handleAction; action 2 pushes the state given as parameter and action 3 pops the top state. Slides
 * (startSlide 8 to 11) move the sliding elements of the layout out and in. Screens are switched through
 * GameCanvas.setPendingScreen.
 */
final class EventQueue {

    // The race target pattern of the map's getText 118 (100, 101 or 102), from the flow header.
    static int raceType;

    // State flags: draw the state below first; entering switches to postScreen at postState.
    private static final int OVERLAY = 1;
    private static final int POST = 2;

    private static final int SLIDE_TIME = 200;

    private final SceneLoader loader;
    private short[] layouts;
    private byte[] flags;
    private short[] next;
    private int[] timeouts;
    private byte[] postScreens;
    private short[] postStates;
    // Per state: left soft key action and parameter, right soft key action and parameter.
    private short[] softActions;
    // Per state: key mask, action and parameter of each key action.
    private int[][] keys;

    private BaseScreen screen;
    private boolean menuMode;
    private final int[] stack = new int[8];
    private final int[] focus = new int[8];
    private int depth;
    private int timer;
    private int transition = -1;
    private int transitionTime;
    private int fallback = -1;
    private int lastKeys;
    private int lastSoftKeys;

    EventQueue(DataInputStream in, SceneLoader loader) {
        this.loader = loader;
        try {
            raceType = in.readShort();
            int count = in.readUnsignedByte();
            layouts = new short[count];
            flags = new byte[count];
            next = new short[count];
            timeouts = new int[count];
            postScreens = new byte[count];
            postStates = new short[count];
            softActions = new short[count * 4];
            keys = new int[count][];
            for (int s = 0; s < count; s++) {
                layouts[s] = in.readShort();
                flags[s] = in.readByte();
                next[s] = in.readShort();
                timeouts[s] = in.readUnsignedShort();
                postScreens[s] = in.readByte();
                postStates[s] = in.readShort();
                for (int i = 0; i < 4; i++) {
                    softActions[s * 4 + i] = in.readShort();
                }
                int n = in.readUnsignedByte();
                keys[s] = new int[n * 3];
                for (int i = 0; i < n * 3; i += 3) {
                    keys[s][i] = in.readInt();
                    keys[s][i + 1] = in.readShort();
                    keys[s][i + 2] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    // Attaches the screen and opens state.
    public final void setScreen(BaseScreen screen, int state) {
        this.screen = screen;
        depth = 0;
        transition = -1;
        fallback = -1;
        setMode(state);
    }

    // In the menus a focus move plays the scroll sound.
    public final void setMenuMode(boolean menuMode) {
        this.menuMode = menuMode;
    }

    public final int currentState() {
        return depth > 0 ? stack[depth - 1] : -1;
    }

    // The successor of state: where it continues when it times out or is done, -1 for none.
    public final int nextState(int state) {
        return next[state];
    }

    // The state the back key opens from a state with neither a state below nor a successor.
    public final void setFallback(int state) {
        fallback = state;
    }

    // Whether state is on the stack.
    public final boolean isOnStack(int state) {
        for (int i = 0; i < depth; i++) {
            if (stack[i] == state) {
                return true;
            }
        }
        return false;
    }

    // A slide runs: no input.
    public final boolean isLocked() {
        return transition != -1;
    }

    // A slide or a timeout runs: no input.
    public final boolean isBusy() {
        return transition != -1 || timer > 0;
    }

    // Switches to screen (0 menus, 1 race) at state.
    public final void post(int screenId, int state) {
        GameCanvas.setPendingScreen(screenId, state);
    }

    // Leaves the stack for state alone.
    public final void setMode(int state) {
        if (depth > 0) {
            screen.stateLeft(stack[depth - 1]);
        }
        depth = 0;
        enter(state);
    }

    public final void pushState(int state) {
        enter(state);
    }

    public final void replaceState(int state) {
        screen.stateLeft(stack[depth - 1]);
        depth--;
        enter(state);
    }

    public final void popState() {
        if (depth > 1) {
            screen.stateLeft(stack[depth - 1]);
            depth--;
            timer = 0;
            screen.stateShown(stack[depth - 1]);
        }
    }

    // Drops the pushed states, back to the state at the bottom.
    public final void clear() {
        if (depth > 1) {
            screen.stateLeft(stack[depth - 1]);
            depth = 1;
            timer = 0;
            screen.stateShown(stack[0]);
        }
    }

    // Opens the successor of state without entering state itself.
    public final void cancel(int state) {
        setMode(next[state]);
    }

    // Starts a slide: 9 out forward, 11 out back (then the screen's applyPendingSlot), 10 in
    // forward, 8 in back.
    public final void startSlide(int slide) {
        transition = slide;
        transitionTime = 0;
    }

    private void enter(int state) {
        stack[depth] = state;
        focus[depth] = -1;
        depth++;
        timer = timeouts[state];
        screen.stateEntered(state);
        if ((flags[state] & POST) != 0) {
            post(postScreens[state], postStates[state]);
        }
        screen.stateShown(state);
    }

    public final void update(int delta) {
        loader.update(delta);
        if (transition != -1) {
            transitionTime += delta;
            if (transitionTime >= SLIDE_TIME) {
                int slide = transition;
                transition = -1;
                if (slide == 9 || slide == 11) {
                    screen.applyPendingSlot();
                }
            }
            return;
        }
        if (timer > 0) {
            timer -= delta;
            if (timer <= 0) {
                timer = 0;
                int state = next[currentState()];
                if (state != -1) {
                    setMode(state);
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int w, int h) {
        if (depth == 0) {
            return;
        }
        int slide = 0;
        if (transition != -1) {
            int moved = Math.min(transitionTime, SLIDE_TIME) * w / SLIDE_TIME;
            switch (transition) {
                case 8:
                    slide = moved - w;
                    break;
                case 9:
                    slide = -moved;
                    break;
                case 10:
                    slide = w - moved;
                    break;
                default:
                    slide = moved;
                    break;
            }
        }
        drawLevel(g, depth - 1, x, y, w, h, slide);
    }

    private void drawLevel(Graphics g, int level, int x, int y, int w, int h, int slide) {
        int state = stack[level];
        if (level > 0 && (flags[state] & OVERLAY) != 0) {
            drawLevel(g, level - 1, x, y, w, h, 0);
        }
        if (layouts[state] != -1) {
            loader.focus = focusedEntry(level);
            loader.drawLayout(g, layouts[state], x, y, w, h, slide);
            loader.focus = -1;
        }
    }

    // Input of type 0: data[0] soft keys (1 left, 2 right), data[1] the key bits held.
    public final void handleInput(int type, int[] data) {
        int pressed = data[1] & ~lastKeys;
        int softPressed = data[0] & ~lastSoftKeys;
        lastKeys = data[1];
        lastSoftKeys = data[0];
        if (depth == 0 || isBusy()) {
            return;
        }
        int state = currentState();
        if ((softPressed & 1) != 0) {
            if (softActions[state * 4] != -1) {
                dispatch(softActions[state * 4], softActions[state * 4 + 1], -1);
            } else {
                select();
            }
            return;
        }
        if ((softPressed & 2) != 0) {
            if (softActions[state * 4 + 2] != -1) {
                dispatch(softActions[state * 4 + 2], softActions[state * 4 + 3], -1);
            } else {
                back();
            }
            return;
        }
        int[] k = keys[state];
        for (int i = 0; i < k.length; i += 3) {
            if ((pressed & k[i]) != 0) {
                dispatch(k[i + 1], k[i + 2], -1);
                return;
            }
        }
        // UP or 2, DOWN or 8, FIRE or 5.
        if ((pressed & (8192 | 4)) != 0) {
            moveFocus(-1);
        } else if ((pressed & (16384 | 256)) != 0) {
            moveFocus(1);
        } else if ((pressed & (4096 | 32)) != 0) {
            select();
        }
    }

    private void dispatch(int action, int param, int target) {
        if (action == 2) {
            pushState(param);
        } else if (action == 3) {
            popState();
        } else if (action != -1) {
            screen.handleAction(action, (short) param);
        }
        if (target != -1) {
            pushState(target);
        }
    }

    // Chooses the entry with the focus; without entries the state is done.
    private void select() {
        int entry = focusedEntry(depth - 1);
        if (entry >= 0) {
            int[] e = loader.layouts[layouts[currentState()]];
            int i = entryIndex(e, entry);
            if (loader.isSelectable(e, i)) {
                dispatch(e[i + SceneLoader.ACTION], e[i + SceneLoader.PARAM], e[i + SceneLoader.TARGET]);
            }
        } else if (depth > 1) {
            if (!screen.isMessageVisible()) {
                screen.dismissMessage();
            }
        } else if (next[currentState()] != -1) {
            setMode(next[currentState()]);
        }
    }

    private void back() {
        int state = currentState();
        if (depth > 1) {
            popState();
        } else if (next[state] != -1) {
            setMode(next[state]);
        } else if (fallback != -1 && fallback != state) {
            setMode(fallback);
        }
    }

    private void moveFocus(int step) {
        int entry = focusedEntry(depth - 1);
        if (entry < 0) {
            return;
        }
        int[] e = loader.layouts[layouts[currentState()]];
        int count = 0;
        while (entryIndex(e, count) >= 0) {
            count++;
        }
        for (int n = 1; n < count; n++) {
            int i = (entry + n * step + count * count) % count;
            if (loader.isVisible(e, entryIndex(e, i))) {
                focus[depth - 1] = i;
                if (menuMode) {
                    screen.canvas.playTrack(6);
                }
                return;
            }
        }
    }

    // The focused entry of the state at level: the one chosen last if it shows, else the first
    // that shows; -1 for none.
    private int focusedEntry(int level) {
        int layout = layouts[stack[level]];
        if (layout == -1) {
            return -1;
        }
        int[] e = loader.layouts[layout];
        int entry = focus[level];
        if (entry >= 0 && loader.isVisible(e, entryIndex(e, entry))) {
            return entry;
        }
        for (entry = 0; ; entry++) {
            int i = entryIndex(e, entry);
            if (i < 0) {
                return -1;
            }
            if (loader.isVisible(e, i)) {
                focus[level] = entry;
                return entry;
            }
        }
    }

    // The element index of entry number entry of e, -1 past the last.
    private static int entryIndex(int[] e, int entry) {
        int n = 0;
        for (int i = 0; i < e.length; i += SceneLoader.STRIDE) {
            if (e[i + SceneLoader.TYPE] == SceneLoader.ENTRY) {
                if (n == entry) {
                    return i;
                }
                n++;
            }
        }
        return -1;
    }
}
