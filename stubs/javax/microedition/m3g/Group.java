// Stand-in for the JSR-184 (M3G) class Group: a real child list. Adding a node that
// already has a parent moves it here.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Unlike JSR-184, addChild throws no IllegalArgumentException for a parented child, the group
 * itself, an ancestor or a World.
 */
public class Group extends Node {
    private Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        if (child.parent != null) {
            ((Group) child.parent).removeChild(child);
        }
        this.children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (this.children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) this.children.elementAt(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < this.children.size(); ++i) {
            found = ((Node) this.children.elementAt(i)).find(userID);
        }
        return found;
    }

    void copyParts() {
        super.copyParts();
        Vector source = this.children;
        this.children = new Vector();
        for (int i = 0; i < source.size(); ++i) {
            addChild((Node) ((Node) source.elementAt(i)).duplicate());
        }
    }
}
