// Stand-in for the JSR-184 (M3G) class Node: parent link, rendering enable flag,
// alpha factor and getTransformTo along the parent chains.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;

    private boolean renderingEnabled = true;

    private float alphaFactor = 1.0F;

    Node() {
    }

    public Node getParent() {
        return this.parent;
    }

    public boolean getTransformTo(Node target, Transform transform) {
        Transform fromThis = new Transform();
        Transform fromTarget = new Transform();
        if (toRoot(fromThis) != target.toRoot(fromTarget)) {
            return false;
        }
        fromTarget.invert();
        fromTarget.postMultiply(fromThis);
        transform.set(fromTarget);
        return true;
    }

    // Writes the matrix from this node's coordinates to its root's parent space; returns the root.
    private Node toRoot(Transform result) {
        Transform local = new Transform();
        Node root = this;
        result.setIdentity();
        for (Node node = this; node != null; node = node.parent) {
            node.getComposite(local);
            local.postMultiply(result);
            result.set(local);
            root = node;
        }
        return root;
    }

    public void setRenderingEnable(boolean enable) {
        this.renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return this.renderingEnabled;
    }

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    void copyParts() {
        super.copyParts();
        this.parent = null;
    }
}
