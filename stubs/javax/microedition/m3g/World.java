// Stand-in for the JSR-184 (M3G) class World: stores its active camera and background.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;

    private Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        this.activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
