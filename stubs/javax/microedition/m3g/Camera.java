// Stand-in for the JSR-184 (M3G) class Camera: stores its projection and returns the
// JSR-184 projection matrix; nothing is rendered.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;

    public static final int PARALLEL = 49;

    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;

    private float fovy, aspectRatio, near, far;

    public Camera() {
    }

    /**
     * JSR-184 throws IllegalArgumentException for a non-positive argument or a fovy of 180 or
     * more, but this stub stores any values.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        this.projectionType = type;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            float n = this.near, f = this.far, depth = f - n;
            if (this.projectionType == PERSPECTIVE) {
                float h = (float) Math.tan(Math.toRadians(this.fovy) / 2.0);
                float w = this.aspectRatio * h;
                transform.set(new float[] {
                    1.0F / w, 0, 0, 0,
                    0, 1.0F / h, 0, 0,
                    0, 0, -(n + f) / depth, -2.0F * n * f / depth,
                    0, 0, -1.0F, 0});
            } else if (this.projectionType == PARALLEL) {
                float h = this.fovy;
                float w = this.aspectRatio * h;
                transform.set(new float[] {
                    2.0F / w, 0, 0, 0,
                    0, 2.0F / h, 0, 0,
                    0, 0, -2.0F / depth, -(n + f) / depth,
                    0, 0, 0, 1.0F});
            } else {
                transform.setIdentity();
            }
        }
        return this.projectionType;
    }
}
