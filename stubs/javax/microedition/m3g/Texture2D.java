// Stand-in for the JSR-184 (M3G) class Texture2D: keeps its Image2D and blending function.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;

    private Image2D image;

    private int blending = 227; // FUNC_MODULATE, the JSR-184 default

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        this.blending = func;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
