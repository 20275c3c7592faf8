// Stand-in for the JSR-184 (M3G) class Mesh: keeps its vertex buffer, submeshes and appearances.
package javax.microedition.m3g;

/**
 * Unlike JSR-184, the constructor accepts a null vertex buffer, null submeshes and an empty
 * submesh array without throwing.
 */
public class Mesh extends Node {
    private VertexBuffer vertices;

    private IndexBuffer[] submeshes;

    private Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        System.arraycopy(submeshes, 0, this.submeshes, 0, submeshes.length);
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public Appearance getAppearance(int index) {
        return this.appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        this.appearances[index] = appearance;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return this.submeshes[index];
    }

    public int getSubmeshCount() {
        return this.submeshes.length;
    }

    public VertexBuffer getVertexBuffer() {
        return this.vertices;
    }

    void copyParts() {
        super.copyParts();
        this.submeshes = (IndexBuffer[]) this.submeshes.clone();
        this.appearances = (Appearance[]) this.appearances.clone();
    }
}
