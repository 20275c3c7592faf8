package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas on the first start, shows it, starts the level and the frame
 * timer; a later start resumes it after pauseApp. The canvas also pauses and resumes itself through
 * hideNotify and showNotify; destroying the MIDlet saves settings and progress.
 */
public final class MonkeyApp extends MIDlet {
    protected final void startApp() {
        if (GameCanvas.getInstance() == null) {
            GameCanvas.create(this);
            GameCanvas canvas = GameCanvas.getInstance();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLevel();
            canvas.startTimer();
        } else {
            // Back from pauseApp: the canvas resumes as when it is shown again.
            GameCanvas.getInstance().showNotify();
        }
    }

    protected final void pauseApp() {
        GameCanvas.getInstance().suspend();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.getInstance().pauseGame();
    }
}
