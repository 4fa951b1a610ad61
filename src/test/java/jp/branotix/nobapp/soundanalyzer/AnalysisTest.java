package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private AudioAnalyzer analyzer;

    @After
    public void release() {
        if (analyzer != null) analyzer.release();
    }

    @Test
    public void strongestBinAndFirstPeakFollowTheTone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.playTone(1000f);
        AudioSource source = AudioRecorder.create(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1470).open();
        assertTrue(source.initialize());
        AtomicReference<float[]> latest = new AtomicReference<>();
        analyzer = new AudioAnalyzer(source, 10f, 30f, new AudioAnalyzer.AnalyzerListener() {
            @Override public void onResult(float[] spectrum, float[] samples) { latest.set(spectrum.clone()); }
            @Override public void onDiscarded(float[] samples) { }
            @Override public void onFinished(AudioAnalyzer.AnalyzerException e) { }
        });
        analyzer.start();
        float binWidth = 44100f / analyzer.getOutput().size;

        App.waitFor("1000 Hz", () -> latest.get() != null && Math.abs(strongest(latest.get()) * binWidth - 1000) < binWidth);
        PeakTracker tracker = PeakTracker.create(analyzer.getOutput(), 3, 30f);
        tracker.update(latest.get(), 2, latest.get().length - 2, 1f, true);
        PeakTracker.Peak peak = (PeakTracker.Peak) tracker.getPeaks().get(0);
        assertEquals(1000f, peak.getFrequency() * binWidth, 1f);

        Microphone.frequency = 3000f;
        App.waitFor("3000 Hz", () -> Math.abs(strongest(latest.get()) * binWidth - 3000) < binWidth);
    }

    private static int strongest(float[] spectrum) {
        int best = 0;
        for (int i = 1; i < spectrum.length; i++) if (spectrum[i] > spectrum[best]) best = i;
        return best;
    }
}
