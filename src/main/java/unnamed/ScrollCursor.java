/*
 * Times playback through a sprite sequence and draws its current frame via SpriteRenderer. select
 * chooses a sequence and sets the running bit. advance is then fed elapsed time and steps at most
 * one frame per call. A run without looping clears the running bit at its end, and isActive
 * reports that bit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollCursor {
    private int sequence;
    public int frame;
    /**
     * Time accumulated toward the current frame's duration; any overshoot carries into the next
     * frame.
     */
    private int elapsed;
    // Bit 2: running, bit 4: looping, bit 8: playing backwards.
    int flags;

    public ScrollCursor() {
        sequence = -1;
        frame = 0;
        elapsed = 0;
        flags = 0;
    }

    /**
     * Returns true only when the frame changed. A large delta still moves one frame; the remainder
     * stays in elapsed for later calls.
     */
    public final boolean advance(int delta) {
        if ((flags & 2) == 0) {
            return false;
        }
        elapsed += delta;
        if (elapsed > SpriteRenderer.getFramePart(sequence, frame)) {
            if ((flags & 8) != 0) {
                ScrollCursor cursor = this;
                cursor.elapsed -= SpriteRenderer.getFramePart(cursor.sequence, cursor.frame);
                if (cursor.elapsed < 0) {
                    cursor.elapsed = 0;
                }
                cursor.frame--;
                if (cursor.frame < 0) {
                    // Stepping back past frame 0 wraps to the last frame when looping, otherwise
                    // stops on frame 0.
                    if ((cursor.flags & 4) != 0) {
                        cursor.frame = SpriteRenderer.getFrameCount(cursor.sequence) - 1;
                    } else {
                        cursor.frame = 0;
                        cursor.flags &= ~2;
                    }
                }
                return true;
            }
            ScrollCursor cursor = this;
            cursor.elapsed -= SpriteRenderer.getFramePart(cursor.sequence, cursor.frame);
            if (cursor.elapsed < 0) {
                cursor.elapsed = 0;
            }
            cursor.frame++;
            if (cursor.frame >= SpriteRenderer.getFrameCount(cursor.sequence)) {
                if ((cursor.flags & 4) != 0) {
                    cursor.frame = 0;
                } else {
                    cursor.frame = SpriteRenderer.getFrameCount(cursor.sequence) - 1;
                    cursor.flags &= ~2;
                }
            }
            return true;
        }
        return false;
    }

    public final void select(int newSequence, int newFlags) {
        // Bit 0x10 forces a restart; without it, reselecting the current sequence keeps the frame,
        // only pulling it back into range.
        if ((newFlags & 0x10) == 0 && this.sequence == newSequence) {
            if (frame >= SpriteRenderer.getFrameCount(this.sequence)) {
                frame = 0;
            } else if (frame < 0) {
                frame = SpriteRenderer.getFrameCount(this.sequence) - 1;
            }
        } else {
            this.sequence = newSequence;
            if ((newFlags & 8) != 0) {
                frame = SpriteRenderer.getFrameCount(this.sequence) - 1;
            } else {
                frame = 0;
            }
            elapsed = 0;
        }
        // Always sets the low two bits, running included, and keeps only the looping and backwards
        // bits of newFlags; e.g. newFlags 0x1C gives flags 0xF.
        flags = 3 | newFlags & 0xc;
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Sequence -1, as left by the constructor, draws nothing.
        if (sequence >= 0) {
            SpriteRenderer.drawSprite(graphics, sequence, frame, x, y);
        }
    }

    public final boolean isActive() {
        if ((flags & 2) != 0) {
            return true;
        }
        return false;
    }
}
