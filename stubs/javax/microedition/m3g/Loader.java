// Stand-in for the JSR-184 (M3G) class Loader. It parses nothing: the project ships blank
// placeholder .m3g files, and every file is read as one.
//
// Rule: load(name) opens the resource `name` (IOException if it is missing, as in JSR-184), then
//  - a name starting with "/texture" (the texture files) gives { a 1x1 RGBA Image2D };
//  - any other name gives { a placeholder root Group }. Its find(userID) yields the node with that
//    user ID, creating on demand an empty Group under the root, translated to (0, userID, -userID)
//    so that nodes with distinct user IDs sit at distinct places.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
        if (name.startsWith("/texture")) {
            return new Object3D[] {new Image2D(Image2D.RGBA, 1, 1)};
        }
        return new Object3D[] {new PlaceholderRoot()};
    }

    private static final class PlaceholderRoot extends Group {
        public Object3D find(int userID) {
            Object3D found = super.find(userID);
            if (found == null) {
                Group node = new Group();
                node.setUserID(userID);
                node.setTranslation(0.0F, userID, -userID);
                addChild(node);
                found = node;
            }
            return found;
        }
    }
}
