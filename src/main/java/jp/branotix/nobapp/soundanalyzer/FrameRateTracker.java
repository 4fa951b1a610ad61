package jp.branotix.nobapp.soundanalyzer;

/**
 * Measures the rate of the analysis results over the last windowFrames frames, and how far it
 * falls short of the expected rate.
 */
class FrameRateTracker {
    private final long[] times;
    private final float tolerance;
    private final float expectedRate;
    private int count = 0;
    private float rate = 0;

    /**
     * @param tolerance the share of the expected rate that may be missing before the low-rate
     *                  indicator starts to show; it is fully shown at twice that share.
     */
    FrameRateTracker(int windowFrames, float tolerance, float expectedRate) {
        this.times = new long[Math.max(2, windowFrames)];
        this.tolerance = tolerance;
        this.expectedRate = expectedRate;
    }

    /**
     * Counts a frame now and returns the frames per second over the window, 0 until two frames
     * were counted.
     */
    float getRate() {
        long now = System.nanoTime();
        times[count % times.length] = now;
        count++;
        int frames = Math.min(count, times.length);
        long oldest = times[(count - frames) % times.length];
        rate = frames > 1 && now > oldest ? (frames - 1) * 1e9f / (now - oldest) : 0;
        return rate;
    }

    /**
     * 0 while the measured rate is within the tolerance of the expected one (or not measured
     * yet), rising to 1 as the shortfall reaches twice the tolerance.
     */
    float getAlpha() {
        if (rate <= 0 || expectedRate <= 0 || tolerance <= 0) return 0;
        float shortfall = 1 - rate / expectedRate;
        return Math.max(0, Math.min(1, (shortfall - tolerance) / tolerance));
    }
}
