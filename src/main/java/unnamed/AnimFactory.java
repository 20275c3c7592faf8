package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the 3D animation table (/anim3d.bin: a byte count, then per sequence id the int start
 * and end time in ms and a byte of flags) and makes the animations that play it.
 */
public final class AnimFactory {
    private int[] starts;
    private int[] ends;
    private byte[] flags;

    public final void init(NodeFactory loader) {
        try {
            DataInputStream input = new DataInputStream(loader.openStream(0));
            int count = input.readUnsignedByte();
            this.starts = new int[count];
            this.ends = new int[count];
            this.flags = new byte[count];
            for (int i = 0; i < count; i++) {
                this.starts[i] = input.readInt();
                this.ends[i] = input.readInt();
                this.flags[i] = input.readByte();
            }
            input.close();
        } catch (IOException e) {
        }
    }

    public final Animation createAnimation() {
        return new Animation(this.starts, this.ends, this.flags);
    }
}
