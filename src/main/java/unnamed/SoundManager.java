/*
 * Plays sounds through one shared manager whose instance is a PlatformSoundManager. This base
 * class keeps the bookkeeping and leaves decoding, busy checks, starting and stopping to the hooks
 * decode, isBusy, onPlay and onStop, which do nothing here. Decoded sounds are cached as {Integer
 * id, decoded object} pairs in a Vector of at most seven. setDataSource must be called before the
 * first load or play, because load reads bytes through it.
 */
package unnamed;

import java.util.Vector;

public class SoundManager {

    /**
     * Declared before instance so it already holds 0x3C when the instance's fields are
     * initialised; otherwise currentLevel would start at 0.
     */
    private static int maxLevel = 0x3C;

    private static final SoundManager instance = new PlatformSoundManager();

    private int currentLevel = maxLevel;

    protected boolean paused = false;

    protected int currentId = -1;

    protected int loopCount = 1;

    private int playMode = 0;

    private boolean enabled = true;

    private Vector loadedSounds = new Vector();

    private SoundDataSource dataSource = null;

    public static final SoundManager getInstance() {
        return instance;
    }

    public final void setPlayMode(final int playMode) {
        this.playMode = playMode;
    }

    public final void setLoopCount(final int loopCount) {
        this.loopCount = loopCount;
    }

    public final int getLoadPercent() {
        // With currentLevel and maxLevel both at 0x3C this gives 60 * 100 / 60 = 100.
        return currentLevel * 100 / maxLevel;
    }

    public void load(final int id) {

        if (indexOf(id) != -1) {
            return;
        }

        // The sound currently marked as playing is not reloaded either.
        if (currentId == id) {
            return;
        }

        final byte[] data = dataSource.readData(id);

        final Object[] element = new Object[] { new Integer(id),
        decode(data) };

        // Keep at most seven sounds; drop the oldest one
        if (loadedSounds.size() == 7) {
            // Eviction is by insertion order, not by use: the eighth distinct id removes whichever
            // id was loaded first.
            loadedSounds.removeElementAt(0);
        }

        loadedSounds.addElement(element);
    }

    public final void unload(final int id) {
        // Make sure that sound is stopped before we remove the reference to
        // it.
        onStop(id);

        final int index;
        if ((index = indexOf(id)) != -1) {
            loadedSounds.removeElementAt(index);
        }
    }

    public final void play(final int id) {
        if (!enabled) {
            return;
        }

        // Play mode 1 does not interrupt a busy player.
        if (isBusy() && playMode == 1) {
            return;
        }

        // The current sound is stopped before the new one is loaded and started; a currentId of -1
        // is passed to onStop as well.
        onStop(currentId);
        load(id);
        onPlay(id);
    }

    public final void stop(final int id) {
        onStop(id);
    }

    public final void stopCurrent() {
        if (currentId == -1) {
            return;
        }

        onStop(currentId);
    }

    public void update() {
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;

        if (!enabled) {
            stopCurrent();
        }
    }

    public final void setDataSource(final SoundDataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected SoundManager() {
    }

    protected Object decode(final byte[] audio) {

        return null;
    }

    private int indexOf(final int index) {
        final int length = loadedSounds.size();

        for (int i = 0; i < length; i++) {
            if (((Integer) ((Object[]) loadedSounds.elementAt(i))[0])
                    .intValue() == index) {
                return i;
            }
        }

        return -1;
    }

    protected boolean isBusy() {
        return false;
    }

    protected void onPlay(final int id) {
    }

    /**
     * Returns the decoded object for a loaded id, or null if it was never loaded or has been
     * evicted.
     */
    protected final Object getSound(final int id) {

        final int index;
        if ((index = indexOf(id)) != -1) {
            return ((Object[]) loadedSounds.elementAt(index))[1];
        }

        // The sound is not loaded; the message is built but not shown.
        new StringBuffer()
        .append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ")
        .append(id)
        .append(". The request will be ignored. Please load the sound before attempting to start/stop it.");

        return null;
    }

    protected void onStop(final int id) {
    }
}
