package numeric;

public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The remainder of a divided by a positive b, never negative: mod(-1, 12) is 11.
     */
    public static int mod(int a, int b) {
        return ((a % b) + b) % b;
    }
}
