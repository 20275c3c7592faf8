// Stand-in for the JSR-184 (M3G) class AnimationTrack: the project only passes it along.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    AnimationTrack() {
    }
}
