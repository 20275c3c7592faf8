/*
 * Checks the 16.16 fixed-point helpers, where 0x10000 is 1.0, against hand-worked values. The trig
 * and angle asserts allow an error of one or two units in the last place.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    @Test
    public void mulAndDivKeepSignAndScale() {
        // -1.5 times 2.0 gives -3.0, and 1.0 over -2.0 gives -0.5, so the sign survives the
        // scaling.
        assertEquals(-0x30000, FixedMath.mul(-0x18000, 0x20000));
        assertEquals(-0x8000, FixedMath.div(0x10000, -0x20000));
        // 20000.0 * 1.5 overflows 32 bits before the shift unless the product is 64-bit
        assertEquals(30000 << 16, FixedMath.mul(20000 << 16, 0x18000));
    }

    @Test
    public void inverseLerpClampsToZeroAndOne() {
        // 100 within 0..400 is a quarter, 0x4000; -5 and 900 lie outside and clamp to 0 and 1.0.
        assertEquals(0, FixedMath.inverseLerp(0, 400, -5));
        assertEquals(0x4000, FixedMath.inverseLerp(0, 400, 100));
        assertEquals(0x10000, FixedMath.inverseLerp(0, 400, 900));
    }

    @Test
    public void wrapAngleAndAngleDiffTakeTheShortWayRound() {
        // pi in 16.16, about 3.14159 times 65536.
        int pi = 205887;
        // One unit past +pi wraps round to one unit past -pi.
        assertEquals(-pi + 0x10000, FixedMath.wrapAngle(pi + 0x10000), 1);
        // from just below +pi to just above -pi is a small step forward
        assertEquals(0x2000, FixedMath.angleDiff(pi - 0x1000, -pi + 0x1000), 1);
    }

    @Test
    public void atan2GivesTheYawOfAHeading() {
        // 102944 is pi/2, a quarter turn.
        assertEquals(102944, FixedMath.atan2(0x10000, 0), 2);
        int angle = FixedMath.atan2(-0x10000, -0x10000);
        assertEquals(-3 * 205887 / 4, angle, 2);
        // At -3pi/4 both cosine and sine are about -0.7071, which is -46341.
        assertEquals(-46341, FixedMath.cos(angle), 2);
        assertEquals(-46341, FixedMath.sin(angle), 2);
        assertEquals(-180 << 16, FixedMath.toDegrees(-205887), 0x100);
    }

    @Test
    public void rotateTurnsTheVectorByTheAngle() {
        int[] out = new int[2];
        // 0x19220 is 102944, pi/2, so the unit x vector turns onto the y axis.
        FixedMath.rotate(0x10000, 0, out, 0x19220);
        assertEquals(0, out[0], 2);
        assertEquals(0x10000, out[1], 2);
    }

    @Test
    public void normalizeScalesToUnitLength() {
        // The length is 5, so the expected values are 0.6 and -0.8 with the fraction dropped:
        // 39321.6 becomes 39321 and -52428.8 becomes -52428.
        int[] v = {0x30000, 0, -0x40000};
        FixedMath.normalize(v);
        assertArrayEquals(new int[] {39321, 0, -52428}, v);
    }

    @Test
    public void toDisplayShowsOneDecimal() {
        // 25 << 15 is 12.5 in 16.16.
        assertEquals("-12.5", FixedMath.toDisplay(-(25 << 15)));
    }
}
