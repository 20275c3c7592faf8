package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * SoundManager's hooks on MMAPI: a sound decodes into a prefetched Player (MIDI for data that
 * starts with "MThd", WAV otherwise), which starts with the manager's loop count. Where MMAPI
 * fails, for instance without an audio device, the sound stays silent.
 */
final class PlatformSoundManager extends SoundManager {

    protected Object decode(byte[] audio) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(audio), audio[0] == 'M' ? "audio/midi" : "audio/x-wav");
            player.realize();
            player.prefetch();
            return player;
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (IllegalArgumentException e) {
            // what MicroEmulator throws when no audio line fits the sound
        }
        return null;
    }

    protected boolean isBusy() {
        Player player = (Player) getSound(currentId);
        return player != null && player.getState() == Player.STARTED;
    }

    protected void onPlay(int id) {
        Player player = (Player) getSound(id);
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            player.start();
            currentId = id;
        } catch (MediaException e) {
        }
    }

    protected void onStop(int id) {
        Player player = (Player) getSound(id);
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
        if (id == currentId) {
            currentId = -1;
        }
    }
}
