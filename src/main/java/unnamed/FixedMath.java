package unnamed;

/**
 * 16.16 fixed-point helpers: 0x10000 is 1.0. Angles are radians in 16.16 and wrap to -pi..pi
 * (pi/2 is 0x19220); the angle of a direction (x, z) has its cosine along x and its sine along z.
 */
public final class FixedMath {

    private static final int PI = 205887;
    private static final int TWO_PI = 411775;

    // 180 / pi in 16.16
    private static final int DEGREES_PER_RADIAN = 3754936;

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt(value * 65536.0);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // -1, 0 or 1
    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    // Where value lies between lo and hi, as 0 to 0x10000; values outside are clamped to the ends.
    public static int inverseLerp(int lo, int hi, int value) {
        if (value <= lo) {
            return 0;
        }
        if (value >= hi) {
            return 0x10000;
        }
        return div(value - lo, hi - lo);
    }

    public static int lerp(int a, int b, int t) {
        return a + mul(b - a, t);
    }

    // Turns the vector (x, z) by angle and stores the result in out[0], out[1].
    public static void rotate(int x, int z, int[] out, int angle) {
        int cos = cos(angle);
        int sin = sin(angle);
        out[0] = mul(x, cos) - mul(z, sin);
        out[1] = mul(x, sin) + mul(z, cos);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    // Yaw of the heading (x, z): the angle from +z towards +x, -pi..pi.
    public static int atan2(int x, int z) {
        double ax = Math.abs((double) x);
        double az = Math.abs((double) z);
        if (ax == 0.0 && az == 0.0) {
            return 0;
        }
        double t = az >= ax ? ax / az : az / ax;
        double t2 = t * t;
        // atan(t) for 0 <= t <= 1 (Abramowitz and Stegun 4.4.49)
        double a = t * (0.9998660 + t2 * (-0.3302995 + t2 * (0.1801410 + t2 * (-0.0851330 + t2 * 0.0208351))));
        if (ax > az) {
            a = Math.PI / 2 - a;
        }
        if (z < 0) {
            a = Math.PI - a;
        }
        if (x < 0) {
            a = -a;
        }
        return (int) (a * 65536.0);
    }

    public static int wrapAngle(int angle) {
        angle %= TWO_PI;
        if (angle > PI) {
            angle -= TWO_PI;
        } else if (angle < -PI) {
            angle += TWO_PI;
        }
        return angle;
    }

    // How far b lies ahead of a, wrapped to -pi..pi.
    public static int angleDiff(int a, int b) {
        return wrapAngle(b - a);
    }

    // Radians to degrees, both 16.16.
    public static int toDegrees(int radians) {
        return mul(radians, DEGREES_PER_RADIAN);
    }

    // Scales v[0..2] in place to length 0x10000; a zero vector stays zero.
    public static void normalize(int[] v) {
        double length = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1] + (double) v[2] * v[2]);
        v[0] = (int) (v[0] * 65536.0 / length);
        v[1] = (int) (v[1] * 65536.0 / length);
        v[2] = (int) (v[2] * 65536.0 / length);
    }

    public static int squaredLength(int[] v) {
        return (int) ((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2] >> 16);
    }

    public static int magnitude(int dx, int dz) {
        return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    public static float toFloat(int value) {
        return value / 65536.0F;
    }

    public static int fromFloat(float value) {
        return (int) (value * 65536.0F);
    }

    // Decimal text with one digit after the point, e.g. 0x18000 gives "1.5".
    public static String toDisplay(int value) {
        int tenths = (int) ((long) abs(value) * 10 >> 16);
        return (value < 0 ? "-" : "") + tenths / 10 + "." + tenths % 10;
    }
}
