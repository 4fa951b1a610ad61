package util;

/**
 * Small helpers shared by the analysis and the screens.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Returns the smallest power of two that is not below x, for example 2048 for 2000 and 1 for
     * any x up to 1; 2^30 at the most, the largest that an int holds.
     */
    public static int ceilPowerOfTwo(float x) {
        int result = 1;
        while (result < x && result < (1 << 30)) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Tells whether the array holds an element equal to value.
     */
    public static boolean contains(Object[] array, Object value) {
        return ArrayUtils.indexOf(array, value) >= 0;
    }
}
