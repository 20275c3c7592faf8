/*
 * Declares two constant tables and a flag that is set by calling buildTables.
 */
package unnamed;

public interface EasingTables {
    short[] stepSizes = {107, 108, 109, 107, 107};

    int[] fixedCurves = {19660, 29491, 39321, 52428, 65536};

    /**
     * Interface fields are static and final, so buildTables runs once, while EasingTables is
     * initialized.
     */
    boolean tablesReady = buildTables();

    /**
     * Fills seven local five-entry tables and returns true.
     */
    static boolean buildTables() {
        int[] curveA = {39321, 52428, 78643, 117964, 170393};

        int[] curveB = {65536, 73728, 119603, 160563, 190054};

        int[] curveC = {327680, 276889, 239206, 219545, 193331};

        int[] curveD = {52428, 78643, 104857, 131072, 170393};

        int[] curveE = {1310720, 1212416, 1048576, 983040, 917504};

        int[] curveF = {65536, 77234, 88941, 100644, 112253};

        int[] curveG = {65536, 72089, 78643, 91750, 111411};

        return true;
    }
}
