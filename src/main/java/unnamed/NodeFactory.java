package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * Opens the game's resources by their ResourceIndex id: data streams, PNG images and M3G files.
 * Every call opens or loads the file afresh, so each caller gets its own stream or objects.
 */
public final class NodeFactory implements ResourceIndex, SoundDataSource {

    public final InputStream openStream(int id) {
        return getClass().getResourceAsStream(resourcePaths[id]);
    }

    // A PNG resource as an image; null when it cannot be decoded.
    public static Image getImage(int id) {
        try {
            return Image.createImage(NodeFactory.class.getResourceAsStream(resourcePaths[id]));
        } catch (IOException e) {
            return null;
        }
    }

    // The root of an .m3g file.
    public final Node loadNode(int id) {
        return (Node) load(id)[0];
    }

    // A copy, without parent, of node n (user ID) of the .m3g file in IndexMap slot `packed >> 8`.
    public final Node createNode(int packed) {
        return (Node) load(IndexMap.indices[packed >> 8 & 0xff])[0].find(packed & 0xff).duplicate();
    }

    // The image of a texture .m3g file.
    public final Image2D loadTexture(int id) {
        return (Image2D) load(id)[0];
    }

    // The cache of loaded files has slots: setSlot(slot, n) sizes slot `slot` for n files (-1: no
    // limit), setParam(id, slot) loads file id into slot `slot`, selectSlot(slot) makes `slot` the
    // slot for the files loaded next and free(slot) empties it. Every load here is fresh, so the
    // cache keeps nothing.
    public final void setSlot(int slot, int files) {
    }

    public final void setParam(int id, int slot) {
    }

    public final void selectSlot(int slot) {
    }

    public final void free(int slot) {
    }

    public final byte[] readData(int sound) {
        InputStream in = openStream(KeyCodes.soundResources[sound]);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return data.toByteArray();
    }

    private static Object3D[] load(int id) {
        try {
            return Loader.load(resourcePaths[id]);
        } catch (IOException e) {
            // Every .m3g file the game names ships with it.
            throw new RuntimeException(resourcePaths[id]);
        }
    }
}
