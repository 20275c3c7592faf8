package unnamed;

/**
 * The four-corner footprint of a car on the ground (x and z, 16.16), corners in order around it.
 */
public final class Controller {
    private final int[] xs = new int[4];
    private final int[] zs = new int[4];

    public final void setVertex(byte index, int[] vertex) {
        this.xs[index] = vertex[0];
        this.zs[index] = vertex[2];
    }

    // True when the two footprints overlap.
    public static boolean segmentsIntersect(Controller a, Controller b) {
        return !isSeparated(a, b) && !isSeparated(b, a);
    }

    // True when one edge direction of a separates the two footprints.
    private static boolean isSeparated(Controller a, Controller b) {
        int originX = a.xs[0];
        int originZ = a.zs[0];
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) & 3;
            long normalX = a.zs[i] - a.zs[next];
            long normalZ = a.xs[next] - a.xs[i];
            long minA = Long.MAX_VALUE;
            long maxA = Long.MIN_VALUE;
            long minB = Long.MAX_VALUE;
            long maxB = Long.MIN_VALUE;
            for (int j = 0; j < 4; j++) {
                long pa = normalX * (a.xs[j] - originX) + normalZ * (a.zs[j] - originZ);
                long pb = normalX * (b.xs[j] - originX) + normalZ * (b.zs[j] - originZ);
                minA = Math.min(minA, pa);
                maxA = Math.max(maxA, pa);
                minB = Math.min(minB, pb);
                maxB = Math.max(maxB, pb);
            }
            if (maxA < minB || maxB < minA) {
                return true;
            }
        }
        return false;
    }
}
