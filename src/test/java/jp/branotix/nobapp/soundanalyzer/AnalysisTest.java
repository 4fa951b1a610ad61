/*
 * Robolectric tests of the audio path. A synthetic tone is recorded through an AudioRecord source,
 * and the analyzer's strongest bin and first tracked peak must follow its frequency, also after a
 * second start. A shadowed recorder checks how 8-bit samples are converted. With silence, the
 * spectrum must be drawn as one path in the lower half of the view.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * Kept in fields so that release can free them after each test, even one that fails midway.
     */
    private AudioAnalyzer analyzer;
    private ActivityController<MainActivity> controller;

    @After
    public void release() {
        if (analyzer != null) analyzer.release();
        // Takes the launched activity through pause, stop and destroy. Only the silence test sets
        // controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void strongestBinAndFirstPeakFollowTheTone() throws Exception {
        // The source is opened directly, so the application is granted the microphone permission
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.playTone(1000f);
        // Mono 16-bit at 44100 Hz, with a frame size of 1470 samples, which is 1/30 s.
        AudioSource source = AudioRecorder.create(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1470).open();
        assertTrue(source.initialize());
        AtomicReference<float[]> latest = new AtomicReference<>();
        analyzer = new AudioAnalyzer(source, 10f, 30f, new AudioAnalyzer.AnalyzerListener() {
            // Stores a copy, so the array a check is reading stays the same while later results
            // arrive.
            @Override public void onResult(float[] spectrum, float[] samples) { latest.set(spectrum.clone()); }
            @Override public void onDiscarded(float[] samples) { }
            @Override public void onFinished(AudioAnalyzer.AnalyzerException e) { }
        });
        analyzer.start();
        // Hz per bin is the sample rate over the window size; with a window of 2048 it would be
        // about 21.5 Hz.
        float binWidth = 44100f / analyzer.getWindowFunction().size;

        // Waits for the first result, then accepts it when the strongest bin lies less than one
        // bin width from 1000 Hz.
        App.waitFor("1000 Hz", () -> latest.get() != null && Math.abs(strongest(latest.get()) * binWidth - 1000) < binWidth);
        PeakTracker tracker = PeakTracker.create(analyzer.getWindowFunction(), 3, 30f);
        tracker.update(latest.get(), 2, latest.get().length - 2, 1f, true);
        PeakTracker.Peak peak = (PeakTracker.Peak) tracker.getPeaks().get(0);
        // The tracked peak must be within 1 Hz, which is finer than the bin width.
        assertEquals(1000f, peak.getFrequency() * binWidth, 1f);

        // The tone changes while the analysis runs; the spectrum must follow it without a restart.
        Microphone.frequency = 3000f;
        App.waitFor("3000 Hz", () -> Math.abs(strongest(latest.get()) * binWidth - 3000) < binWidth);

        // start is called again while already running; the new tone must still come through and
        // the analyzer must stay running.
        analyzer.start();
        Microphone.frequency = 500f;
        App.waitFor("500 Hz after a restart", () -> Math.abs(strongest(latest.get()) * binWidth - 500) < binWidth);
        assertTrue(analyzer.isRunning());
    }

    /** A microphone that records 8-bit PCM, which Robolectric's own shadow refuses: silence, top, bottom. */
    @Implements(AudioRecord.class)
    public static class EightBitMicrophone {
        /**
         * Reports a minimum buffer of 3 bytes, so a frame of three 8-bit samples is accepted.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 3;
        }

        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
            // Unsigned 8-bit PCM bytes, repeated over the requested size.
            byte[] pcm = {(byte) 128, (byte) 255, 0};
            for (int i = 0; i < sizeInBytes; i++) ((ByteBuffer) buffer).put(i, pcm[i % pcm.length]);
            return sizeInBytes;
        }
    }

    @Test
    @Config(shadows = EightBitMicrophone.class)
    public void eightBitSamplesAreUnsignedAroundTheMiddle() throws Exception {
        AudioSource source = AudioRecorder.create(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, 3).open();
        assertTrue(source.initialize());
        source.start();
        float[] samples = new float[3];
        assertEquals(3, source.read(samples, 0, 3));
        // The expected values follow (b - 128) / 128: 128 gives 0, 255 gives 127/128 and 0 gives
        // -1.
        assertArrayEquals(new float[] {0f, 127f / 128, -1f}, samples, 0f);
        source.release();
    }

    @Test
    public void silenceDrawsTheSpectrumAlongTheBottom() {
        Microphone.playTone(0f);
        // Written before the launch, so the activity starts with this setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("smoothness", "0").commit();
        controller = App.launch(true);
        SpectrumView spectrum = App.spectrum(controller.get());
        // Waits until every raw power is exactly 0.
        App.waitFor("silence", () -> {
            for (float power : spectrum.getRawData()) if (power != 0) return false;
            return true;
        });
        List<RectF> lines = new ArrayList<>();
        // A canvas that records the bounds of each drawn path instead of drawing it.
        spectrum.draw(new Canvas(Bitmap.createBitmap(spectrum.getWidth(), spectrum.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                lines.add(bounds);
            }
        });
        assertEquals(1, lines.size());
        RectF line = lines.get(0);
        // A zero power must not produce a point at the top of the view or an unbounded one.
        assertTrue("no spike to the top, no infinite point: " + line, line.top > spectrum.getHeight() / 2f && line.bottom < spectrum.getHeight());
    }

    /**
     * Index of the largest value; on ties the first one is kept, and an empty array gives 0.
     */
    private static int strongest(float[] spectrum) {
        int best = 0;
        for (int i = 1; i < spectrum.length; i++) if (spectrum[i] > spectrum[best]) best = i;
        return best;
    }
}
