// Stand-in for the JSR-184 (M3G) class Sprite3D: stores its image and appearance; nothing is drawn.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private boolean scaled;

    private Image2D image;

    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }
}
