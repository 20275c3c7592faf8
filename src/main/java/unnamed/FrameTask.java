package unnamed;

import java.util.TimerTask;

import com.ea.nfs10.MonkeyApp;

/**
 * The 15 ms frame timer: ticks the canvas by the time since the last run and repaints it when the
 * last frame has been painted. Once the canvas is no longer active (quit), it ends the MIDlet.
 */
final class FrameTask extends TimerTask {
    private final GameCanvas canvas;

    private long lastTime;

    FrameTask(GameCanvas canvas) {
        this.canvas = canvas;
        this.lastTime = System.currentTimeMillis();
    }

    public final void run() {
        if (!GameCanvas.isActive(this.canvas)) {
            this.cancel();
            MonkeyApp midlet = GameCanvas.getMidlet(this.canvas);
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            return;
        }
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - this.lastTime);
        this.lastTime = now;
        if (GameCanvas.isSuspended(this.canvas)) {
            return;
        }
        this.canvas.tick(elapsed);
        if (!GameCanvas.isRenderPending()) {
            GameCanvas.markRenderPending();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }
}
