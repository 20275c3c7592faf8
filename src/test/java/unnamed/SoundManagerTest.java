package unnamed;

import org.junit.Test;

public class SoundManagerTest {

    // Placeholder sounds, and on a machine without an audio device MMAPI cannot play them: the
    // game must go on silently.
    @Test(timeout = 20000)
    public void playingAndStoppingNeverThrows() {
        SoundManager sound = SoundManager.getInstance();
        sound.setDataSource(new NodeFactory());
        sound.setLoopCount(-1);
        sound.play(0);
        sound.setLoopCount(1);
        sound.play(4);
        sound.stop(4);
        sound.stopCurrent();
    }
}
