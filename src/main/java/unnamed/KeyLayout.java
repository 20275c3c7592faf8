/*
 * Declares two parallel six-entry short tables, which GameScene inherits by extending this
 * interface.
 */
package unnamed;

public interface KeyLayout {
    short[] altCodes = {113, 120, 122, 124, 126, 118};

    short[] mainCodes = {112, 119, 121, 123, 125, 117};
}
