// Stand-in for the JSR-184 (M3G) class Transform: a 4x4 float matrix for column vectors,
// stored row-major; post-multiplication as in JSR-184. invert() leaves a singular matrix as it is.
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; ++i) {
            this.m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, this.m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, this.m, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // JSR-184 throws IllegalArgumentException for a zero axis with a nonzero angle; this
        // returns with the matrix unchanged.
        if (angle == 0.0F || length == 0.0F) {
            return;
        }
        float x = ax / length, y = ay / length, z = az / length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1.0F - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    // Gauss-Jordan elimination with partial pivoting; NaN entries give NaN, never an exception.
    public void invert() {
        float[] a = new float[16];
        float[] inverse = new float[16];
        System.arraycopy(this.m, 0, a, 0, 16);
        for (int i = 0; i < 16; i += 5) {
            inverse[i] = 1.0F;
        }
        for (int col = 0; col < 4; ++col) {
            int pivot = col;
            for (int row = col + 1; row < 4; ++row) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            float d = a[pivot * 4 + col];
            // JSR-184 throws ArithmeticException for a singular matrix; here the matrix stays as
            // it was.
            if (d == 0.0F) {
                return;
            }
            for (int j = 0; j < 4; ++j) {
                float swap = a[pivot * 4 + j];
                a[pivot * 4 + j] = a[col * 4 + j];
                a[col * 4 + j] = swap / d;
                swap = inverse[pivot * 4 + j];
                inverse[pivot * 4 + j] = inverse[col * 4 + j];
                inverse[col * 4 + j] = swap / d;
            }
            for (int row = 0; row < 4; ++row) {
                float f = a[row * 4 + col];
                if (row != col && f != 0.0F) {
                    for (int j = 0; j < 4; ++j) {
                        a[row * 4 + j] -= f * a[col * 4 + j];
                        inverse[row * 4 + j] -= f * inverse[col * 4 + j];
                    }
                }
            }
        }
        System.arraycopy(inverse, 0, this.m, 0, 16);
    }

    // Replaces each 4-vector v in vectors by M v.
    public void transform(float[] vectors) {
        // JSR-184 throws IllegalArgumentException when the length is not a multiple of 4; here
        // trailing elements are skipped.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int row = 0; row < 4; ++row) {
                vectors[i + row] = this.m[row * 4] * x + this.m[row * 4 + 1] * y + this.m[row * 4 + 2] * z + this.m[row * 4 + 3] * w;
            }
        }
    }

    // this = this * b
    private void multiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                float sum = 0.0F;
                for (int k = 0; k < 4; ++k) {
                    sum += this.m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, this.m, 0, 16);
    }
}
