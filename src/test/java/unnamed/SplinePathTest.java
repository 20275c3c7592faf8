package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplinePathTest {

    // A closed square of side 10 in the x/z plane, one point per corner.
    private static SplinePath square() {
        SplinePath path = new SplinePath();
        path.addPoint(0, 0, 0, 0, 0, 0);
        path.addPoint(10 << 16, 0, 0, 0, 0, 1);
        path.addPoint(10 << 16, 0, 10 << 16, 0, 0, 2);
        path.addPoint(0, 0, 10 << 16, 0, 0, 3);
        path.smooth(true, false);
        return path;
    }

    @Test
    public void closedPathPassesItsPointsAndWrapsAround() {
        SplinePath path = square();
        assertEquals(40 << 16, path.getTotalLength(), 4);
        int[] pos = new int[3];
        path.evaluate(path.getDistance(2), pos, null, null);
        assertEquals(10 << 16, pos[0], 0x100);
        assertEquals(10 << 16, pos[2], 0x100);
        // the closing segment runs from the last point back to the first, bulging outwards
        // between the corners: x = -(1/8 + 1/8) * 10 / sqrt(2)
        assertEquals(3, path.evaluate(path.wrapPos(-(5 << 16)), pos, null, null));
        assertEquals(-115852, pos[0], 0x100);
        assertEquals(5 << 16, pos[2], 0x100);
    }

    @Test
    public void findParamByPointGivesSignedLateralDistance() {
        SplinePath path = square();
        int[] out = new int[2];
        // the first side bulges to z = -1.77 at its middle; points beyond and within it
        path.findParamByPoint(out, 5 << 16, -(4 << 16), 0, false);
        assertEquals(5 << 16, out[1], 0x800);
        int outside = out[0];
        path.findParamByPoint(out, 5 << 16, 1 << 16, 0, false);
        assertEquals(5 << 16, out[1], 0x800);
        assertEquals(146000, Math.abs(outside), 0x800);
        assertEquals(-181000 * Integer.signum(outside), out[0], 0x800);
    }
}
