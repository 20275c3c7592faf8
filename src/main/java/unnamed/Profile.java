/*
 * Keeps one node of a tree of line drawings, with their colours and child nodes, and draws it
 * through a Hud's 2-by-3 fixed-point matrix. setShapes stores the points and computes their bounds
 * with update. render then uses those bounds to skip shapes whose transformed box misses the clip.
 * Children are drawn after the node's own shapes, whether or not those shapes were shown. A node's
 * own Hud, if set, replaces the parent's for the node and its subtree.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the minimap: polylines in world units (x, z pairs, one colour each; a single point
 * is drawn as a dot) and child nodes, drawn through a Hud transform.
 */
public final class Profile {
    /**
     * Each array is a flat run of coordinate pairs, drawn as a polyline; colors[i] is the colour
     * of shapes[i].
     */
    private short[][] shapes;
    private int[] colors;
    private Vector children;
    private boolean visible;
    private Hud target;
    // Bounds of the shapes.
    private int minX;
    /**
     * The Y bounds hold the second value of each pair, the same value that toScreen takes as y.
     */
    private int minY;
    private int maxX;
    private int maxY;

    public final void init() {
        this.shapes = null;
        this.colors = null;
        this.children = new Vector();
        this.visible = true;
        this.target = null;
    }

    public final void setShapes(short[][] shapes, int[] colors) {
        this.shapes = shapes;
        this.colors = colors;
        update();
    }

    public final void addChild(Profile child) {
        this.children.addElement(child);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setTarget(Hud target) {
        this.target = target;
    }

    // Takes up changes made to the shapes' points since setShapes.
    public final void update() {
        // Starting from the opposite extremes lets the first point set both bounds; a node with
        // only empty shapes keeps min above max.
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        // shapes must be non-null here; init leaves it null until setShapes.
        for (int i = 0; i < this.shapes.length; i++) {
            short[] points = this.shapes[i];
            for (int j = 0; j < points.length; j += 2) {
                this.minX = Math.min(this.minX, points[j]);
                this.maxX = Math.max(this.maxX, points[j]);
                this.minY = Math.min(this.minY, points[j + 1]);
                this.maxY = Math.max(this.maxY, points[j + 1]);
            }
        }
    }

    // Draws the shapes and then the children, through this node's Hud or else the parent's.
    public final void render(Graphics g, Hud parent) {
        if (!this.visible) {
            return;
        }
        Hud hud = this.target != null ? this.target : parent;
        if (this.shapes != null && isOnScreen(g, hud)) {
            for (int i = 0; i < this.shapes.length; i++) {
                short[] points = this.shapes[i];
                g.setColor(this.colors[i]);
                int lastX = toScreenX(hud, points[0], points[1]);
                int lastY = toScreenY(hud, points[0], points[1]);
                // A lone point becomes a 3 by 3 square centred on it: a point at 10, 20 fills
                // 9..11 by 19..21.
                if (points.length == 2) {
                    g.fillRect(lastX - 1, lastY - 1, 3, 3);
                }
                for (int j = 2; j < points.length; j += 2) {
                    int x = toScreenX(hud, points[j], points[j + 1]);
                    int y = toScreenY(hud, points[j], points[j + 1]);
                    g.drawLine(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                }
            }
        }
        // Children get this node's resolved Hud, so those without their own target inherit it.
        for (int i = 0; i < this.children.size(); i++) {
            ((Profile) this.children.elementAt(i)).render(g, hud);
        }
    }

    // False when the bounds of the shapes fall wholly outside the clip.
    private boolean isOnScreen(Graphics g, Hud hud) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        // Bit 0 of corner picks the x bound and bit 1 the y bound, covering all four corners. A
        // rotating matrix can make any of them the leftmost or topmost.
        for (int corner = 0; corner < 4; corner++) {
            int x = (corner & 1) == 0 ? this.minX : this.maxX;
            int y = (corner & 2) == 0 ? this.minY : this.maxY;
            left = Math.min(left, toScreenX(hud, x, y));
            right = Math.max(right, toScreenX(hud, x, y));
            top = Math.min(top, toScreenY(hud, x, y));
            bottom = Math.max(bottom, toScreenY(hud, x, y));
        }
        // The right and bottom edges of the clip are exclusive, as lcdui clips are.
        return right >= g.getClipX() && left < g.getClipX() + g.getClipWidth()
                && bottom >= g.getClipY() && top < g.getClipY() + g.getClipHeight();
    }

    /**
     * 16.16 products summed in long and shifted back by 16. With m00 = 65536 (1.0), m01 = 0 and
     * m02 = 10 << 16, x = 5 gives 15.
     */
    private static int toScreenX(Hud hud, int x, int y) {
        return (int) ((long) hud.m00 * x + (long) hud.m01 * y + hud.m02 >> 16);
    }

    private static int toScreenY(Hud hud, int x, int y) {
        return (int) ((long) hud.m10 * x + (long) hud.m11 * y + hud.m12 >> 16);
    }
}
