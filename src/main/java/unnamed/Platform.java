package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Graphics;

/**
 * What the game asks of the phone: whether a language can be used, and the Graphics of the frame
 * being drawn (the canvas's back buffer), on which the text table draws.
 */
final class Platform {
    private static Graphics graphics;

    private Platform() {
    }

    // Called first when the canvas is made; this host needs nothing set up.
    static void init(MonkeyApp app) {
    }

    // The language itself when it ships, -1 when not: only language 0, CharMapper's one, ships.
    static int lookup(int language) {
        return language == 0 ? language : -1;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static Graphics getGraphics() {
        return graphics;
    }
}
