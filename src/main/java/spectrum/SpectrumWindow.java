package spectrum;

import org.jtransforms.fft.FloatFFT_1D;
import org.visnow.jlargearrays.ConcurrencyUtils;

/**
 * Holds the latest frames samples, and turns them into a power spectrum of frames / 2 + 1 bins:
 * windowed, transformed by a real FFT and scaled so that a full-scale sine (amplitude 1) gives a
 * power of about 1 at its bin.
 */
public class SpectrumWindow {
    static {
        // The analysis has a thread of its own, which is interrupted to stop it: the transform
        // stays on that thread.
        ConcurrencyUtils.setNumberOfThreads(1);
    }

    public final SpectrumSource spectrum;
    public final int frames;

    private final float[] samples;
    private float[] work;
    private FloatFFT_1D fft;
    private final float scale;

    public SpectrumWindow(SpectrumSource spectrum) {
        this.spectrum = spectrum;
        this.frames = spectrum.size;
        samples = new float[frames];
        work = new float[frames];
        fft = new FloatFFT_1D(frames);
        float sum = 0;
        for (int i = 0; i < frames; i++) {
            sum += spectrum.coefficient(i);
        }
        // A sine of amplitude A gives |X| = A * sum / 2 at its bin.
        scale = sum > 0 ? 2 / sum : 1;
    }

    /**
     * Takes the window's samples; only the first frames values are used.
     */
    public synchronized void push(float[] newSamples) {
        System.arraycopy(newSamples, 0, samples, 0, Math.min(frames, newSamples.length));
    }

    public synchronized float[] compute() {
        for (int i = 0; i < frames; i++) {
            work[i] = samples[i] * spectrum.coefficient(i);
        }
        fft.realForward(work);
        float[] power = new float[frames / 2 + 1];
        power[0] = square(work[0] * scale / 2);
        if (frames > 1) power[frames / 2] = square(work[1] * scale / 2);
        for (int k = 1; k < frames / 2; k++) {
            float re = work[2 * k] * scale, im = work[2 * k + 1] * scale;
            power[k] = re * re + im * im;
        }
        return power;
    }

    private static float square(float x) {
        return x * x;
    }

    public synchronized void release() {
        work = null;
        fft = null;
    }
}
