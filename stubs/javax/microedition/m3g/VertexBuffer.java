// Stand-in for the JSR-184 (M3G) class VertexBuffer: the project only passes it along.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
}
