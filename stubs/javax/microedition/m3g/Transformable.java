// Stand-in for the JSR-184 (M3G) class Transformable: stores translation, orientation
// (angle in degrees, axis), scale and a generic matrix; the composite is T R S M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float tx, ty, tz;

    private float angle, ax, ay, az;

    private float sx = 1.0F, sy = 1.0F, sz = 1.0F;

    private Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /**
     * Short arrays throw ArrayIndexOutOfBoundsException here, where JSR-184 throws
     * IllegalArgumentException.
     */
    public void getTranslation(float[] xyz) {
        xyz[0] = this.tx;
        xyz[1] = this.ty;
        xyz[2] = this.tz;
    }

    /**
     * Unlike JSR-184, a zero axis with a nonzero angle is stored without IllegalArgumentException;
     * getComposite then skips the rotation.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void getOrientation(float[] angleAxis) {
        angleAxis[0] = this.angle;
        angleAxis[1] = this.ax;
        angleAxis[2] = this.ay;
        angleAxis[3] = this.az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    public void getScale(float[] xyz) {
        xyz[0] = this.sx;
        xyz[1] = this.sy;
        xyz[2] = this.sz;
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            this.matrix.setIdentity();
        } else {
            this.matrix.set(transform);
        }
    }

    // Writes T R S M into result.
    void getComposite(Transform result) {
        result.setIdentity();
        result.postTranslate(this.tx, this.ty, this.tz);
        result.postRotate(this.angle, this.ax, this.ay, this.az);
        result.postScale(this.sx, this.sy, this.sz);
        result.postMultiply(this.matrix);
    }

    void copyParts() {
        super.copyParts();
        Transform own = new Transform();
        own.set(this.matrix);
        this.matrix = own;
    }
}
