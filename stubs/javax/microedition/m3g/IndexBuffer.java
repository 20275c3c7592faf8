// Stand-in for the JSR-184 (M3G) class IndexBuffer: the project only passes it along.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
