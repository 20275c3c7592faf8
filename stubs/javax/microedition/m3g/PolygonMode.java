// Stand-in for the JSR-184 (M3G) class PolygonMode: stores its settings.
package javax.microedition.m3g;

/**
 * Unlike JSR-184, setWinding accepts any value.
 */
public class PolygonMode extends Object3D {
    public static final int WINDING_CCW = 168;

    public static final int WINDING_CW = 169;

    private int winding = WINDING_CCW;

    private boolean perspectiveCorrectionEnabled;

    public PolygonMode() {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        this.perspectiveCorrectionEnabled = enable;
    }

    public void setWinding(int mode) {
        this.winding = mode;
    }
}
