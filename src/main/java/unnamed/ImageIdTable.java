/*
 * Lists, by cache slot, the resource ids of SpriteRenderer's six images.
 */
package unnamed;

public interface ImageIdTable {
  static short[] imageIds = new short[] {
    54, // "/hud.png"
    46, // "/cups.png"
    52, // "/glow.png"
    73, // "/mapscreen.png"
    82, // "/mod.png"
    99, // "/statbar.png"
  };
}
