/*
 * Declares one constant table of six short values as an interface field.
 */
package unnamed;

public interface LevelTable {
    short[] imageIds = {53, 45, 51, 71, 80, 98};
}
