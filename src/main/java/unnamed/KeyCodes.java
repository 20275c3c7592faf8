/*
 * Declares one constant table of twelve int values as an interface field.
 */
package unnamed;

public interface KeyCodes {
    int[] soundResources = {133, 134, 138, 137, 127, 130, 135, 136, 131, 132, 128, 129};
}
