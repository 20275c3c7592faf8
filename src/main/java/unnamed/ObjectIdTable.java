/*
 * Holds a fixed array of twenty short ids, shared by implementing classes.
 */
package unnamed;

public interface ObjectIdTable {
  static short[] ids = new short[] {
    28,
    83,
    96,
    90,
    51,
    14,
    15,
    19,
    20,
    22,
    13,
    21,
    24,
    16,
    17,
    18,
    23,
    25,
    26,
    27,
  };
}
