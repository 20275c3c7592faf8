package unnamed;

import javax.microedition.m3g.Object3D;

/**
 * Plays the sequences of the 3D animation table on one target: a sequence is a span of the
 * target's animation time, and each update moves the time on and animates the target to it.
 */
public final class Animation {
    public Object3D target;
    // Animation time of the target, ms.
    public int frame;
    // The sequence last played.
    public int commandId;
    // Playback rate, 128 is normal speed.
    public int value;
    private boolean playing;
    private boolean looping;
    private final int[] starts;
    private final int[] ends;
    private final byte[] flags;

    Animation(int[] starts, int[] ends, byte[] flags) {
        this.starts = starts;
        this.ends = ends;
        this.flags = flags;
        this.value = 128;
    }

    public final void play(int sequence, boolean restart, boolean loop) {
        this.commandId = sequence;
        this.looping = loop;
        if (restart) {
            this.frame = this.starts[sequence];
        }
        this.playing = true;
    }

    // Plays the current sequence on from where it is, looping.
    public final void start() {
        play(this.commandId, false, true);
    }

    public final void stop() {
        this.playing = false;
    }

    public final void rewind() {
        this.frame = this.starts[this.commandId];
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    // Bit 4: the camera follows the track at a fixed speed; bit 8: it slows down along the track.
    public final int getFlags() {
        return this.flags[this.commandId];
    }

    public final void update(int delta) {
        if (!this.playing) {
            return;
        }
        int start = this.starts[this.commandId];
        int end = this.ends[this.commandId];
        this.frame += delta * this.value >> 7;
        if (this.frame >= end) {
            if (this.looping && end > start) {
                this.frame = start + (this.frame - start) % (end - start);
            } else {
                this.frame = end;
                this.playing = false;
            }
        }
        if (this.target != null) {
            this.target.animate(this.frame);
        }
    }
}
