package util;

import java.util.Objects;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * Returns the index of the first element equal to value, or -1 when there is none or the
     * array is null.
     */
    public static int indexOf(Object[] array, Object value) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) return i;
        }
        return -1;
    }
}
