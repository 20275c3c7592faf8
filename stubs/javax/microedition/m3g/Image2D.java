// Stand-in for the JSR-184 (M3G) class Image2D: keeps format and size; pixels are not kept.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private int format;

    private int width;

    private int height;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    // image: an lcdui Image
    public Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
