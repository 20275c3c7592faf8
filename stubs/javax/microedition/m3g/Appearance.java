// Stand-in for the JSR-184 (M3G) class Appearance: stores its parts.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private int layer;

    private CompositingMode compositingMode;

    private PolygonMode polygonMode;

    private Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public CompositingMode getCompositingMode() {
        return this.compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public PolygonMode getPolygonMode() {
        return this.polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public Texture2D getTexture(int index) {
        return this.textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        this.textures[index] = texture;
    }

    /**
     * JSR-184 throws IllegalArgumentException for a layer outside -63 to 63, but this stub accepts
     * any value.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    void copyParts() {
        super.copyParts();
        this.textures = (Texture2D[]) this.textures.clone();
    }
}
