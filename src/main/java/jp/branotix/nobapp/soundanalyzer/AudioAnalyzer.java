/*
 * Runs audio analysis on a background thread. Each loop reads one block of interleaved samples
 * from an AudioSource, averages the channels into a mono block, slides it into a fixed-size window
 * and pushes that window into a SpectrumWindow. It then queues the computed spectrum together with
 * the mono block. Queued results reach the listener one at a time on the constructing thread's
 * Handler, where older ones are dropped in favour of the newest. Only one analyzer may exist until
 * release(), and start()/stopAnalysis() coordinate with the thread through the state lock.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

import spectrum.SpectrumSource;
import spectrum.SpectrumWindow;
import util.Utils;

class AudioAnalyzer {
    // Only one analyzer may exist at a time; it has to be released
    // before the next one is created.

    private static final Object instanceLock = new Object();
    private static AudioAnalyzer instance;
    /**
     * Registers the new analyzer as the single live one. A second construction before release()
     * throws here, before that constructor stores its source.
     */
    private static void claimInstance(AudioAnalyzer analyzer) {
        synchronized (instanceLock) {
            if (instance != null) throw new RuntimeException(instance.toString()+" has not been released");
            instance = analyzer;
        }
    }
    private static void releaseInstance(AudioAnalyzer analyzer) {
        synchronized (instanceLock) {
            if (analyzer != instance) throw new RuntimeException(analyzer.toString()+" has already been released");
            instance = null;
        }
    }

    /**
     * One shared Runnable, so enqueueResult can remove an earlier posting before posting again,
     * and at most one drain waits in the handler's queue.
     */
    private final Runnable drainRunnable = new Runnable() { public void run() { drainOne(); } };

    abstract static class AnalyzerException extends Exception { 
        AnalyzerException(String msg) { super("AnalyzerException"+msg); }
        
        static class SourceReadException extends AnalyzerException {
            final AudioSource.SourceException cause;
            SourceReadException(AudioSource.SourceException cause) {
                super(": "+cause.getMessage());
                this.cause = cause;
            }
        }
        static class NotInitializedException extends AnalyzerException {
            NotInitializedException() { super(".NotInitialized"); }
        }
        static class InterruptedAnalysisException extends AnalyzerException {
            InterruptedAnalysisException() { super(".Interrupted"); }
        }
        static class OutOfMemoryException extends AnalyzerException {
            final OutOfMemoryError cause;
            OutOfMemoryException(OutOfMemoryError cause) {
                super(".OutOfMemory");
                this.cause = cause;
            }
        }
        static class StartErrorException extends AnalyzerException {
            final Throwable cause;
            StartErrorException(Throwable cause) { 
                super("StartError: " + cause.getMessage());
                this.cause = cause;
            }
        }
        static abstract class AnalysisFailureException extends AnalyzerException {
            protected AnalysisFailureException() { super(null); }
        }
    }

    /**
     * All three run on the handler's thread. onDiscarded only reports results trimmed by drainOne,
     * and onFinished is skipped if a newer thread has already started. The arrays go back to the
     * pool as soon as the call returns, so a listener must copy whatever it keeps.
     */
    interface AnalyzerListener {
        public void onResult(float[] spectrum, float[] samples);
        public void onDiscarded(float[] samples);
        public void onFinished(AnalyzerException exitCode);
    }

    /**
     * Bound to the Looper of the constructing thread, so construction needs a Looper there and
     * every listener call lands on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final AnalyzerListener listener;
    private final AudioSource source;
    private final AnalysisState state = new AnalysisState();
    private final FloatArrayPool floatPool = new FloatArrayPool(10000);
    private final LinkedList<PendingResult> pendingResults = new LinkedList<>();

    private final int blockSize;
    private final SpectrumWindow output;
    /**
     * drainOne keeps queueLimit + 1 results before taking one; at 0 only the newest survives.
     */
    private int queueLimit = 0;

    private static class AnalysisState {
        boolean running = false;
        Thread thread = null;
    }
    private static class PendingResult {
        final float[] spectrum, samples;
        PendingResult(float[] spectrum, float[] samples) {
            this.spectrum = spectrum;
            this.samples = samples;
        }
    }

    private long countedKept = 0, countedDropped = 0;
    private float discardRatio = Float.NaN;

    /**
     * Counts delivered and dropped results in windows of about 100. When the total reaches the
     * next hundred, that window's dropped fraction is folded into an average with weight 0.1 (the
     * first window sets it directly), and both counters restart at 0. Example: 5 dropped of 100
     * gives 0.05, and a previous average of 0.02 becomes 0.02 + 0.03*0.1 = 0.023.
     */
    private synchronized void updateDiscardRatio(int success, int dropped) {
        long passed = countedKept + countedDropped;
        countedKept += success;
        countedDropped += dropped;
        long updated = countedKept + countedDropped;
        int lastFraction = (int)(passed / 100f);
        int nextFraction = (int)(updated / 100f);
        if (lastFraction < nextFraction) {
            float ratio = countedDropped / (float)updated;
            if (Float.isNaN(discardRatio)) {
                discardRatio = ratio;
            } else {
                discardRatio = discardRatio + (ratio - discardRatio)*0.1f;
            }

            if (discardRatio > 0.01f) {
                Log.d(">>>", String.format("%.1f%% of analysis results discarded", discardRatio * 100));
            }

            countedKept = 0;
            countedDropped = 0;
        }
    }

    /**
     * Posted to the handler's thread so stopAnalysis() and the listener run there, not on the
     * analysis thread. Once start() has replaced the finished thread with a new one, the task
     * does nothing, so it neither stops nor reports the new analysis.
     */
    private void notifyFinished(final AnalyzerException result) {
        final Thread finishedThread = Thread.currentThread();
        handler.post(new Runnable() {
            @Override public void run() {
                synchronized (state) {
                    if (state.thread != null && state.thread != finishedThread) return;
                }
                stopAnalysis();
                listener.onFinished(result);
            } });
    }

    /**
     * Runs on the analysis thread. Both arrays are copied into pooled storage because rtBuf is
     * overwritten by the next block.
     */
    private void enqueueResult(float[] spectrum, float[] samples) {
        spectrum = floatPool.copyOf(spectrum); 
        samples = floatPool.copyOf(samples);
        synchronized (pendingResults) {
            PendingResult pending = new PendingResult(spectrum, samples);
            pendingResults.addLast(pending);
            handler.removeCallbacks(drainRunnable);
            handler.post(drainRunnable);
        }
    }

    /**
     * Reuses float arrays by exact length. recycle() stamps an array with the time and appends it;
     * obtain() takes the most recently recycled match or allocates a new one. Arrays unused longer
     * than maxAgeMillis are dropped on the next recycle. The counters cover every array allocated
     * and not yet evicted, pooled or handed out.
     */
    private static class FloatArrayPool {
        private static class PooledArray {
            final long timestamp; 
            final float[] array;
            PooledArray(long timestamp, float[] array) {
                this.timestamp = timestamp;
                this.array = array;
            }
        }
        private final int maxAgeMillis;
        private final LinkedList<PooledArray> pool = new LinkedList<>();
        private int arrayCount = 0;
        private int totalLength = 0;

        FloatArrayPool(int maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }
        /**
         * Entries are appended in time order, so the scan stops at the first young enough one.
         * With 10000 ms, an array recycled at t=0 survives until now passes 10000.
         */
        private void evictExpired() {
            long now = System.currentTimeMillis();
            while (!pool.isEmpty()) {
                PooledArray leastRecent = pool.getFirst();
                if (leastRecent.timestamp + maxAgeMillis >= now) break;
                pool.removeFirst();
                arrayCount--;
                totalLength -= leastRecent.array.length;
                logPoolState(String.format(Locale.US, "- float[%4d]", leastRecent.array.length));
            }
        }
        private void logPoolState(String message) {
            Log.d("FloatArrayPool", String.format("%s >>> %2d arrays (total length=%5d %3.0fKB) on memory", 
                    message, arrayCount, totalLength, totalLength*4/1024f));
        }

        synchronized float[] obtain(int length) {
            // Searches from the end so the most recently recycled array is reused; its old
            // contents remain until the caller overwrites them, as copyOf does in full.
            for (int i = pool.size()-1; i >= 0; i--) {
                PooledArray pooled = pool.get(i);
                if (pooled.array.length == length) {
                    pool.remove(i);
                    return pooled.array;
                }
            }
            try {
                float[] newArray = new float[length];
                arrayCount++;
                totalLength += length;
                logPoolState(String.format(Locale.US, "+ float[%4d]", length));
                return newArray;
            } catch (OutOfMemoryError oom) {
                // Pooled arrays are let go before the error propagates to analyze(), which then
                // ends the run.
                pool.clear();
                throw oom;
            }
        }

        synchronized float[] copyOf(float[] input) {
            float[] clone = obtain(input.length);
            System.arraycopy(input, 0, clone, 0, input.length);
            return clone;
        }

        synchronized void recycle(float[] recycledArray) {
            evictExpired();
            pool.add(new PooledArray(System.currentTimeMillis(), recycledArray));
        }
    }

    // Averages each group of 'factor' interleaved samples into one output sample
    private void downsample(
            float[] src, int srcPos, int factor,
            float[] dst, int dstPos, int length) {
        // factor is the channel count and length counts output samples, so src must hold length *
        // factor values from srcPos; for stereo, the pair 0.2, 0.4 becomes 0.3.
        if (factor < 1) throw new AssertionError();
        if (factor == 1) {
            System.arraycopy(src, srcPos, dst, dstPos, length);
            return;
        }

        for (int end = length + dstPos; dstPos < end; dstPos++) {
            float sum = 0;
            for (int i = 0; i < factor; i++) {
                sum += src[srcPos + i];
            }
            dst[dstPos] = sum / factor;
            srcPos += factor;
        }
    }

    static SpectrumSource createWindow(int size) {
        return new SpectrumSource.Buffered(size, true); 
    }

    AudioAnalyzer(
            AudioSource source,
            float minFreq, 
            float frameRate,
            AnalyzerListener listener) {
        this.listener = listener;
        claimInstance(this);

        this.source = source;
        float sampleRate = source.getSampleRate();

        // Derive block size and spectrum window size from the sample rate
        blockSize = (int)(sampleRate / frameRate);
        // At 44100 Hz and frameRate 30, blockSize is 1470 frames; with minFreq 20, stepRatio is
        // 2205 samples, one period of the lowest frequency, which sizes the window through
        // Utils.ceilPowerOfTwo.
        float stepRatio = sampleRate / minFreq;
        int windowSize = Utils.ceilPowerOfTwo(stepRatio);
        SpectrumSource window = createWindow(windowSize);
        output = new SpectrumWindow(window);
    }

    // Stops analysis and frees the audio source and the output
    final void release() {
        // The thread is stopped before the source and output are released, so it cannot read them
        // afterwards. A second release() throws in releaseInstance before reaching
        // releaseResources.
        stopAnalysis();
        releaseInstance(this);
        releaseResources();
    }
    private synchronized void releaseResources() {
        source.release();
        output.release();
    }

    /**
     * A running analysis is stopped and joined first. The wait in stopThread releases the state
     * monitor even though it is held here, so the old thread can finish.
     */
    final void start() throws AnalyzerException.NotInitializedException {
        synchronized (state) {
            if (state.running) stopAnalysis();
            if (source.isInitialized()) {
                state.running = true;
                startThread();
            } else {
                throw new AnalyzerException.NotInitializedException();
            }
        }
    }

    /**
     * Clearing running ends the loop after its current block; stopThread then blocks until the
     * thread has cleaned up.
     */
    final void stopAnalysis() {
        synchronized (state) {
            if (state.running) {
                state.running = false;
                stopThread();
            }
        }
    }

    /**
     * Uses the truncated blockSize, so it can differ from the requested rate: 29 at 44100 Hz gives
     * blockSize 1520 and about 29.01 here.
     */
    float getFrameRate() {
        return source.getSampleRate() / (float)blockSize;
    }

    int getSampleRate() {
        return source.getSampleRate();
    }

    SpectrumSource getWindowFunction() {
        return output.spectrum;
    }

    private class AnalysisThread extends Thread {
        @Override public void run() {
            AnalyzerException result = null;

            boolean started = true;
            try {
                source.start();
            } catch (IllegalStateException e) {
                result = new AnalyzerException.StartErrorException(e);
                started = false;
            }

            if (started) {
                result = analyze();
            }

            // Clean up
            handler.removeCallbacks(drainRunnable);
            // Discards every queued result without onDiscarded, recycling the arrays and counting
            // them as dropped.
            trimPending(0, false);
            notifyFinished(result);

            synchronized (state) {
                // An interrupted run was ended by stopThread, which stops recording itself; other
                // endings stop it here. Clearing thread and notifying wakes stopThread's wait.
                if (started && !(result instanceof AnalyzerException.InterruptedAnalysisException)) {
                    source.stopRecording();
                }
                state.thread = null;
                state.notifyAll();
            }
            Log.i("AudioAnalyzer", "Analysis thread finished"); 
        }
    }

    /**
     * Returns why analysis ended instead of throwing: a read error, an allocation failure, or
     * InterruptedAnalysisException once running is cleared. buf holds one interleaved block, rtBuf
     * that block in mono, and spectrumBuf the newest output.frames mono samples.
     */
    private AnalyzerException analyze() {
        int channelCount = source.getChannelCount(),
            totalKept = blockSize * channelCount,
            previousFrames = blockSize;
        float[] buf = new float[totalKept],
                rtBuf = new float[previousFrames],
                spectrumBuf = new float[this.output.frames];

        while (isRunning()) {
            int totalRead = 0;
            // read may return fewer samples than asked, so this loops until the block is full;
            // framesRead then equals blockSize.
            while (totalRead < totalKept) {
                try {
                    totalRead += source.read(buf, totalRead, totalKept - totalRead);
                } catch (AudioSource.SourceException e) {
                    return new AnalyzerException.SourceReadException(e);
                }
            }

            int framesRead = totalRead / channelCount;
            shiftBuffer(buf, channelCount, rtBuf, framesRead);
            
            // With a 4096-frame window and 1470-frame blocks, the newest 2626 samples move to the
            // front and the new 1470 fill positions 2626 to 4095. A longer block fills the window
            // with its last samples.
            int window = this.output.frames,
                lastFrames = Math.min(framesRead, window),
                startPos = window - lastFrames;
            if (lastFrames < window) {
                System.arraycopy(spectrumBuf, lastFrames, spectrumBuf, 0, startPos);
            }
            System.arraycopy(rtBuf, previousFrames - lastFrames, spectrumBuf, startPos, lastFrames);
            this.output.push(spectrumBuf);

            try {
                enqueueResult(output.compute(), rtBuf);
            } catch (OutOfMemoryError e) {
                return new AnalyzerException.OutOfMemoryException(e);
            }
        }
        return new AnalyzerException.InterruptedAnalysisException();
    }

    /**
     * Keeps rtBuf as the latest rtBuf.length mono frames. For a shorter read, old frames shift
     * left and the new ones are downmixed onto the end; 1000 frames into 1470 keeps 470 old ones.
     * Otherwise the buffer is refilled, from offset 0 when the sizes match as in analyze().
     */
    private void shiftBuffer(float[] buf, int channelCount, float[] rtBuf, int framesRead) {
        int newStartPos = rtBuf.length - framesRead;
        if (newStartPos > 0) {
            System.arraycopy(rtBuf, framesRead, rtBuf, 0, newStartPos);
            downsample(buf, 0, channelCount, rtBuf, newStartPos, framesRead);
        } else {
            int lastPos = framesRead - rtBuf.length;
            downsample(buf, lastPos, channelCount, rtBuf, 0, rtBuf.length);
        }
    }

    final boolean isRunning() {
        synchronized (state) {
            return state.running;
        }
    }

    private void startThread() {
        synchronized (state) {
            state.thread = new AnalysisThread();
            state.thread.start();
        }
    }

    /**
     * Waits for the thread's notifyAll after it clears state.thread. Recording is stopped whether
     * or not a thread was running.
     */
    private void stopThread() {
        synchronized (state) {
            if (state.thread != null) {
                Log.i("AudioAnalyzer", "Stopping analysis...");
                state.thread.interrupt();
                try { state.wait(); } catch (InterruptedException e) { 
                    Log.i("AudioAnalyzer", "Interrupted");
                }
                state.thread = null;
            }
            source.stopRecording();
            Log.i("AudioAnalyzer", "Analysis stopped");
        }
    }

    /**
     * Results arriving after stopAnalysis are ignored. Older entries are trimmed and reported as
     * discarded before one is taken, and the delivered arrays return to the pool even if onResult
     * throws.
     */
    private void drainOne() {
        if (isRunning()) {
            PendingResult result;
            synchronized (pendingResults) {
                trimPending(queueLimit+1, true);
                result = pendingResults.pollFirst();
                if (result == null) return;
            }
            try {
                listener.onResult(result.spectrum, result.samples);
                updateDiscardRatio(1, 0);
            } finally {
                floatPool.recycle(result.spectrum);
                floatPool.recycle(result.samples);
            }
        }
    }

    /**
     * Removes from the front, so the newest limit entries remain; each removal recycles both
     * arrays and counts as dropped.
     */
    private void trimPending(int limit, boolean reportDiscards) {
        synchronized (pendingResults) {
            while (pendingResults.size() > limit) {
                PendingResult discardedResult = pendingResults.removeFirst();
                if (reportDiscards) listener.onDiscarded(discardedResult.samples);
                floatPool.recycle(discardedResult.spectrum);
                floatPool.recycle(discardedResult.samples);
                updateDiscardRatio(0, 1);
            }
        }
    }
}
