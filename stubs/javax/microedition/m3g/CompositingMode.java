// Stand-in for the JSR-184 (M3G) class CompositingMode: stores its settings.
package javax.microedition.m3g;

/**
 * Unlike JSR-184, no setter rejects a bad blending mode or a threshold outside [0, 1].
 */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public static final int ALPHA_ADD = 65;

    public static final int MODULATE = 66;

    public static final int REPLACE = 68;

    private int blending = REPLACE;

    private float alphaThreshold;

    private boolean depthTestEnabled = true;

    private boolean depthWriteEnabled = true;

    public CompositingMode() {
    }

    public int getBlending() {
        return this.blending;
    }

    public void setBlending(int mode) {
        this.blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        this.alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) {
        this.depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        this.depthWriteEnabled = enable;
    }
}
