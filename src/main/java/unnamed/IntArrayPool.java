package unnamed;

/**
 * Scratch int arrays handed out in stack order: each obtain is matched by one release, the
 * innermost first, and the array stays valid until its release.
 */
public final class IntArrayPool {
    private static final IntArrayPool instance = new IntArrayPool();

    private final int[][] stack = new int[8][];
    private int depth;

    private IntArrayPool() {
    }

    public static IntArrayPool getInstance() {
        return instance;
    }

    // An array of length n; its contents are whatever the last user of this depth left.
    public final int[] obtain(int n) {
        int[] array = stack[depth];
        if (array == null || array.length != n) {
            array = new int[n];
            stack[depth] = array;
        }
        depth++;
        return array;
    }

    public final void release() {
        depth--;
    }
}
