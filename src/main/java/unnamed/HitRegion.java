package unnamed;

/**
 * Axis-aligned bounds of one track segment in world x and z.
 */
public final class HitRegion {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
}
