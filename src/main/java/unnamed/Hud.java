package unnamed;

/**
 * 2D affine transform of the minimap, in 16.16: a point (x, y) goes to
 * (m00 x + m01 y + m02, m10 x + m11 y + m12). Each operation is applied after the ones before it.
 */
public final class Hud {
    int m00;
    int m01;
    int m02;
    int m10;
    int m11;
    int m12;

    public final void reset() {
        this.m00 = 65536;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = 65536;
        this.m12 = 0;
    }

    public final void translate(int x, int y) {
        this.m02 += FixedMath.mul(this.m00, x) + FixedMath.mul(this.m01, y);
        this.m12 += FixedMath.mul(this.m10, x) + FixedMath.mul(this.m11, y);
    }

    public final void setYaw(int angle) {
        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        int m00 = this.m00;
        int m10 = this.m10;
        this.m00 = FixedMath.mul(m00, cos) + FixedMath.mul(this.m01, sin);
        this.m01 = FixedMath.mul(this.m01, cos) - FixedMath.mul(m00, sin);
        this.m10 = FixedMath.mul(m10, cos) + FixedMath.mul(this.m11, sin);
        this.m11 = FixedMath.mul(this.m11, cos) - FixedMath.mul(m10, sin);
    }

    public final void scale(int x, int y) {
        this.m00 = FixedMath.mul(this.m00, x);
        this.m10 = FixedMath.mul(this.m10, x);
        this.m01 = FixedMath.mul(this.m01, y);
        this.m11 = FixedMath.mul(this.m11, y);
    }
}
