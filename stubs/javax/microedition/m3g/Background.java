// Stand-in for the JSR-184 (M3G) class Background: stores its settings; nothing is cleared.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;

    private boolean colorClearEnabled = true;

    private boolean depthClearEnabled = true;

    public Background() {
    }

    public void setColor(int ARGB) {
        this.color = ARGB;
    }

    public void setColorClearEnable(boolean enable) {
        this.colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        this.depthClearEnabled = enable;
    }
}
