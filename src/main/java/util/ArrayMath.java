package util;

public final class ArrayMath {
    private ArrayMath() {
    }

    /**
     * The geometric mean, exp(mean(ln x)), of positive values.
     */
    public static float logMean(float[] values) {
        double sum = 0;
        for (float value : values) {
            sum += Math.log(value);
        }
        return (float) Math.exp(sum / values.length);
    }
}
