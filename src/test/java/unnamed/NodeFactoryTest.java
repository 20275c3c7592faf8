/*
 * Loads resources by number through NodeFactory: data streams, M3G nodes, textures and raw file
 * bytes. The checks show that repeated loads give separate objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.Test;

public class NodeFactoryTest {
    private final NodeFactory loader = new NodeFactory();

    @Test
    public void openStreamStartsAFreshStreamOnEveryCall() throws Exception {
        // The first stream is read to its end before a second is opened. A second stream that
        // still yields the first byte shows it starts fresh.
        InputStream first = loader.openStream(1);
        while (first.read() != -1) {
        }
        // animdata.bin starts with sequence 0's part count
        assertEquals(1, loader.openStream(1).read());
    }

    @Test
    public void nodesComeFreshAndWithoutParent() {
        Node platform = loader.loadNode(3);
        assertNotSame(platform, loader.loadNode(3));
        // find searches by M3G user ID, so the loaded tree holds a Group tagged 12.
        assertTrue(platform.find(12) instanceof Group);
        // slot 1 of IndexMap (mountain.m3g), node 58
        Node part = loader.createNode(1 << 8 | 58);
        assertNull(part.getParent());
        // The user ID equals the key's low byte, 58.
        assertEquals(58, part.getUserID());
        assertNotSame(part, loader.createNode(1 << 8 | 58));
    }

    @Test
    public void trackTexturesLoadAsImages() {
        for (int i = 0; i < 3; i++) {
            // The first three entries of stepSizes serve here as texture numbers.
            assertNotNull(loader.loadTexture(EasingTables.stepSizes[i]));
        }
    }

    @Test
    public void soundDataIsTheWholeFileOfTheSoundNumber() {
        // sound 4 is accept.wav
        assertEquals("RIFF", new String(loader.readData(4), 0, 4));
    }
}
