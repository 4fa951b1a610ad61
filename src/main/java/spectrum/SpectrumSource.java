package spectrum;

/**
 * The window function of the spectrum analysis: a Hann window of a given length. Two windows are
 * equal when they give the same coefficients, so a view can tell whether its buffers still fit.
 */
public class SpectrumSource {
    public final int size;
    /** Periodic (denominator size) rather than symmetric (size - 1), as suits an FFT. */
    public final boolean periodic;

    public SpectrumSource(int size, boolean periodic) {
        this.size = size;
        this.periodic = periodic;
    }

    public static SpectrumSource ofSize(int size) {
        return new SpectrumSource(size, true);
    }

    public float coefficient(int i) {
        int denominator = periodic ? size : size - 1;
        return denominator <= 0 ? 1f : (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / denominator));
    }

    /**
     * Locates the peak around spectrum[index] (a power spectrum of this window) by fitting a
     * parabola to the logarithms of the bin and its two neighbours, which is exact for a Gaussian
     * and close for a Hann window. out[0] is the peak's position in bins, out[1] its power.
     * Returns false when index has no neighbour on one side or a value is not positive.
     */
    public boolean estimatePeak(float[] spectrum, int index, float[] out) {
        if (index < 1 || index + 1 >= spectrum.length) return false;
        float left = spectrum[index - 1], center = spectrum[index], right = spectrum[index + 1];
        if (!(left > 0 && center > 0 && right > 0)) return false;
        double a = Math.log(left), b = Math.log(center), c = Math.log(right);
        double curvature = a - 2 * b + c;
        double offset = curvature < 0 ? 0.5 * (a - c) / curvature : 0;
        out[0] = (float) (index + offset);
        out[1] = (float) Math.exp(b - 0.25 * (a - c) * offset);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpectrumSource)) return false;
        SpectrumSource other = (SpectrumSource) o;
        return size == other.size && periodic == other.periodic;
    }

    @Override
    public int hashCode() {
        return size * 2 + (periodic ? 1 : 0);
    }

    /**
     * The same window with its coefficients computed once.
     */
    public static class Buffered extends SpectrumSource {
        private final float[] coefficients;

        public Buffered(int size, boolean periodic) {
            super(size, periodic);
            coefficients = new float[size];
            for (int i = 0; i < size; i++) {
                coefficients[i] = super.coefficient(i);
            }
        }

        @Override
        public float coefficient(int i) {
            return coefficients[i];
        }
    }
}
