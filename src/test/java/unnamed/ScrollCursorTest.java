/*
 * Checks how a ScrollCursor steps through command sequence 13's two frames. Selected with 4, it
 * wraps back to frame 0 and stays active. Selected with 0, it holds the last frame and becomes
 * inactive. Selected with 0x18, it starts at the last frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollCursorTest {

    @Test
    public void loopingCursorWrapsAndPlainCursorStopsAtTheLastFrame() {
        // The command sequences must load before a cursor can select one.
        assertTrue(SpriteRenderer.loadCommands(new NodeFactory()));
        ScrollCursor cursor = new ScrollCursor();
        // sequence 13 (the race's help banner): two frames of 250 ms
        cursor.select(13, 4);
        // 300 ms passes the first 250 ms frame, so the cursor is on frame 1. A further 250 ms ends
        // that frame and wraps to 0.
        cursor.advance(300);
        assertEquals(1, cursor.frame);
        cursor.advance(250);
        assertEquals(0, cursor.frame);
        assertTrue(cursor.isActive());
        cursor.select(13, 0);
        cursor.advance(300);
        cursor.advance(300);
        assertEquals(1, cursor.frame);
        assertFalse(cursor.isActive());
        // played backwards, it starts from the last frame
        cursor.select(13, 0x18);
        assertEquals(1, cursor.frame);
    }
}
