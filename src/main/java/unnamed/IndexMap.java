/*
 * Declares one constant table of twenty short values as an interface field.
 */
package unnamed;

public interface IndexMap {
    short[] indices = {27, 81, 95, 88, 50, 13, 14, 18, 19, 21, 12, 20, 23, 15, 16, 17, 22, 24, 25, 26};
}
