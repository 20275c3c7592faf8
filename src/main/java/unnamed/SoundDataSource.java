package unnamed;

/**
 * Where SoundManager reads the bytes of a sound.
 */
public interface SoundDataSource {
    // The whole file of sound number `sound` (a position in KeyCodes.soundResources).
    byte[] readData(int sound);
}
