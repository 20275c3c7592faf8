package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layouts of /layouts2.bin and their drawing: rectangles, images, texts from the text table or
 * the screen, the screen's areas and items, menu entries and nested layouts. Elements with a
 * visibility id show while the screen's getItemState gives something other than -1; entries are
 * chosen through the EventQueue, which also says which entry has the focus. It keeps the images
 * of the groups GameCanvas loads.
 */
final class SceneLoader {

    // Element types.
    static final int RECT = 0;
    static final int IMAGE = 1;
    static final int STRING = 2;
    static final int TEXT = 3;
    static final int AREA = 4;
    static final int ITEM = 5;
    static final int ENTRY = 6;
    static final int LAYOUT = 7;

    // Element flags: moves with the slide, entry needs setEnabled(true), entry label from the
    // screen's getText, rectangle outline only, blinks.
    static final int SLIDES = 1;
    static final int NEEDS_ENABLED = 2;
    static final int LABEL_TEXT = 4;
    static final int OUTLINE = 8;
    static final int BLINK = 16;

    // Fields of an element, STRIDE ints each.
    static final int TYPE = 0;
    static final int FLAGS = 1;
    static final int X = 2;
    static final int Y = 3;
    static final int W = 4;
    static final int H = 5;
    static final int ID = 6;
    static final int VISIBILITY = 7;
    static final int FONT = 8;
    static final int COLOR = 9;
    static final int ANCHOR = 10;
    static final int ACTION = 11;
    static final int PARAM = 12;
    static final int CONDITION = 13;
    static final int TARGET = 14;
    static final int STRIDE = 15;

    private static final int FOCUS_COLOR = 0x3070c0;

    // The elements of each layout, STRIDE ints per element.
    int[][] layouts;
    // The entry with the focus while a state is drawn, -1 for none.
    int focus = -1;
    private final GameScene text;
    private BaseScreen screen;
    private final Hashtable images = new Hashtable();
    private boolean enabled = true;
    private int time;

    SceneLoader(DataInputStream in, GameScene text) {
        this.text = text;
        try {
            int count = in.readUnsignedByte();
            layouts = new int[count][];
            for (int i = 0; i < count; i++) {
                int n = in.readUnsignedByte();
                int[] e = new int[n * STRIDE];
                for (int j = 0; j < e.length; j += STRIDE) {
                    e[j + TYPE] = in.readUnsignedByte();
                    e[j + FLAGS] = in.readUnsignedByte();
                    e[j + X] = in.readShort();
                    e[j + Y] = in.readShort();
                    e[j + W] = in.readShort();
                    e[j + H] = in.readShort();
                    e[j + ID] = in.readShort();
                    e[j + VISIBILITY] = in.readShort();
                    e[j + FONT] = in.readUnsignedByte();
                    e[j + COLOR] = in.readInt();
                    e[j + ANCHOR] = in.readUnsignedByte();
                    e[j + ACTION] = in.readShort();
                    e[j + PARAM] = in.readShort();
                    e[j + CONDITION] = in.readShort();
                    e[j + TARGET] = in.readShort();
                }
                layouts[i] = e;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public final void setScreen(BaseScreen screen) {
        this.screen = screen;
    }

    // Loads the image of PNG resource resId.
    public final void load(short resId) {
        Image image = NodeFactory.getImage(resId);
        if (image != null) {
            images.put(new Integer(resId), image);
        }
    }

    public final void unload(short resId) {
        images.remove(new Integer(resId));
    }

    // Whether the entries that need it can be chosen.
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Restarts the blinking.
    public final void reset() {
        time = 0;
    }

    public final void update(int delta) {
        time += delta;
    }

    /**
     * Draws layout at x, y; a rectangle of size 0 fills w by h. Elements that slide are moved by
     * slide pixels to the right.
     */
    public final void drawLayout(Graphics g, int layout, int x, int y, int w, int h, int slide) {
        int[] e = layouts[layout];
        int entry = 0;
        for (int i = 0; i < e.length; i += STRIDE) {
            int type = e[i + TYPE];
            boolean shown = isVisible(e, i);
            if (type == ENTRY) {
                if (shown) {
                    drawEntry(g, e, i, x + ((e[i + FLAGS] & SLIDES) != 0 ? slide : 0), y, entry == focus);
                }
                entry++;
                continue;
            }
            if (!shown || (e[i + FLAGS] & BLINK) != 0 && time / 400 % 2 != 0) {
                continue;
            }
            int ex = x + e[i + X] + ((e[i + FLAGS] & SLIDES) != 0 ? slide : 0);
            int ey = y + e[i + Y];
            int id = e[i + ID];
            switch (type) {
                case RECT: {
                    int ew = e[i + W] != 0 ? e[i + W] : w;
                    int eh = e[i + H] != 0 ? e[i + H] : h;
                    g.setColor(e[i + COLOR]);
                    if ((e[i + FLAGS] & OUTLINE) != 0) {
                        g.drawRect(ex, ey, ew - 1, eh - 1);
                    } else {
                        g.fillRect(ex, ey, ew, eh);
                    }
                    break;
                }
                case IMAGE: {
                    Image image = (Image) images.get(new Integer(id));
                    if (image != null) {
                        g.drawImage(image, ex, ey, e[i + ANCHOR]);
                    }
                    break;
                }
                case STRING:
                    text.drawText(text.getItem(id), e[i + FONT], ex, ey, e[i + ANCHOR]);
                    break;
                case TEXT: {
                    TextBuffer t = screen.getText(id);
                    if (t != null) {
                        text.drawText(t, e[i + FONT], ex, ey, e[i + ANCHOR]);
                    }
                    break;
                }
                case AREA:
                    screen.paintArea(g, id, ex, ey, ex + e[i + W], ey + e[i + H]);
                    break;
                case ITEM:
                    screen.paintItem(g, id, ex, ey);
                    break;
                case LAYOUT: {
                    int saved = focus;
                    focus = -1;
                    drawLayout(g, id, ex, ey, w, h, slide);
                    focus = saved;
                    break;
                }
                default:
                    break;
            }
        }
    }

    // An entry: a filled box with its label in the middle, in the focus colour when focused.
    private void drawEntry(Graphics g, int[] e, int i, int x, int y, boolean focused) {
        int ex = x + e[i + X];
        int ey = y + e[i + Y];
        int ew = e[i + W];
        int eh = e[i + H];
        g.setColor(focused ? FOCUS_COLOR : e[i + COLOR]);
        g.fillRect(ex, ey, ew, eh);
        TextBuffer label = (e[i + FLAGS] & LABEL_TEXT) != 0 ? screen.getText(e[i + ID]) : text.getItem(e[i + ID]);
        int font = !isSelectable(e, i) ? 4 : focused ? 2 : e[i + FONT];
        if (label != null) {
            text.drawText(label, font, ex + ew / 2, ey + eh / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Whether the element at i of e shows.
    final boolean isVisible(int[] e, int i) {
        int id = e[i + VISIBILITY];
        return id == -1 || screen != null && screen.getItemState(id) != -1;
    }

    // Whether the entry at i of e can be chosen.
    final boolean isSelectable(int[] e, int i) {
        int condition = e[i + CONDITION];
        return (condition == -1 || screen.isItemEnabled(condition))
                && (enabled || (e[i + FLAGS] & NEEDS_ENABLED) == 0);
    }
}
