// Stand-in for the JSR-184 (M3G) class Object3D: only the members this project calls.
// Written from the callers and the public JSR-184 API; nothing is rendered.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    private int userID;

    private Vector animationTracks = new Vector();

    Object3D() {
    }

    public int animate(int time) {
        return 0;
    }

    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
        copy.animationTracks = new Vector();
        for (int i = 0; i < this.animationTracks.size(); ++i) {
            copy.animationTracks.addElement(this.animationTracks.elementAt(i));
        }
        copy.copyParts();
        return copy;
    }

    // Called on a fresh shallow copy: replaces the parts a duplicate must not share.
    void copyParts() {
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public int getUserID() {
        return this.userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void addAnimationTrack(AnimationTrack animationTrack) {
        this.animationTracks.addElement(animationTrack);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) this.animationTracks.elementAt(index);
    }

    public int getAnimationTrackCount() {
        return this.animationTracks.size();
    }
}
