/*
 * obtain hands out arrays like a stack. A nested obtain gets a different array, and after a
 * release the next obtain reuses the array just freed.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IntArrayPoolTest {

    @Test
    public void nestedObtainsGetTheirOwnArraysUntilReleased() {
        IntArrayPool pool = IntArrayPool.getInstance();
        int[] outer = pool.obtain(2);
        int[] inner = pool.obtain(2);
        assertNotSame(outer, inner);
        pool.release();
        assertSame(inner, pool.obtain(2));
        pool.release();
        // Two releases balance the two outstanding obtains.
        pool.release();
    }
}
