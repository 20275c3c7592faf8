/*
 * Draws one M3G sprite over a 2D Graphics target to tint it with a colour. The constructor builds
 * a World that holds a parallel camera, a background that does not clear, and a sprite; the
 * sprite's image and compositing mode are kept in fields. setOverlayColor and setBlendMode change
 * those fields, and setViewport sets the size that render uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class ViewRenderer {
    private int originX;

    private int originY;

    private int viewWidth;

    private int viewHeight;

    private World scene;

    private Image2D overlayImage;

    private CompositingMode compositingMode;

    private final byte[] pixelBytes;

    public ViewRenderer() {
        // Image2D format 100 is RGBA, which matches the four bytes that setOverlayColor writes.
        this(new Image2D(100, 1, 1));
    }

    public ViewRenderer(Image2D image2D) {
        this(image2D, 1.0F);
    }

    private ViewRenderer(Image2D image2D, float f) {
        // Starts at 1x1 so that render has a positive viewport size before setViewport is called.
        this.viewWidth = this.viewHeight = 1;
        this.pixelBytes = new byte[4];
        Appearance appearance = new Appearance();
        this.compositingMode = new CompositingMode();
        // With no depth test and no depth write, the sprite draws over whatever the target already
        // holds.
        this.compositingMode.setDepthTestEnable(false);
        this.compositingMode.setDepthWriteEnable(false);
        appearance.setCompositingMode(this.compositingMode);
        this.overlayImage = image2D;
        Node node = new Sprite3D(true, this.overlayImage, appearance);
        // Scale 100 makes the sprite larger than the camera's 90-unit-high view, so it covers the
        // viewport.
        node.setScale(100.0F, 100.0F, 1.0F);
        node.setAlphaFactor(1.0F);
        this.scene = new World();
        Camera camera = new Camera();
        this.scene.addChild(camera);
        this.scene.setActiveCamera(camera);
        Background background = new Background();
        // With no colour or depth clear, the existing 2D picture stays beneath the sprite.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(false);
        this.scene.setBackground(background);
        this.scene.addChild(node);
        // A near plane of -1 and a far plane of 1 keep the sprite, at z=0, inside the clip range.
        camera.setParallel(90.0F, 1.0F, -1.0F, 1.0F);
    }

    /**
     * Reorders ARGB into the RGBA bytes of the image, so 0x80FF0000 gives FF,00,00,80. The image
     * must be mutable.
     */
    public final void setOverlayColor(int color) {
        this.pixelBytes[0] = (byte) (color >> 16);
        this.pixelBytes[1] = (byte) (color >> 8);
        this.pixelBytes[2] = (byte) color;
        this.pixelBytes[3] = (byte) (color >> 24);
        this.overlayImage.set(0, 0, 1, 1, this.pixelBytes);
    }

    public final void setBlendMode(int blending) {
        this.compositingMode.setBlending(blending);
    }

    public final void setViewport(int width, int height) {
        this.originX = 0;
        this.originY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void render(Graphics graphics) {
        Graphics3D graphics3D = Graphics3D.getInstance();
        // Binding, rendering and releasing must happen in this order on the shared Graphics3D.
        graphics3D.bindTarget(graphics);
        graphics3D.setViewport(0, 0, this.viewWidth, this.viewHeight);
        graphics3D.render(this.scene);
        graphics3D.releaseTarget();
    }
}
