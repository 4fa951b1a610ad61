/*
 * Covers the main screen's session behaviour beyond analysis itself. The user's-manual drawer item
 * either starts a VIEW intent or, when Robolectric is told to resolve activities, shows the
 * not-found alert. Saved view state survives a destroy-and-relaunch. The error alerts appear when
 * the microphone goes dead mid-run or when no configuration is accepted at all. Every test first
 * feeds the microphone a 1000 Hz tone through microphone(), launches its own controller, and
 * destroys it at the end.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;

/** The user's manual, the state kept across a restart, and the errors. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** A device whose microphone takes no configuration at all. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Robolectric runs this in place of the native query behind
            // AudioRecord.getMinBufferSize, so every sample rate, channel count and format reads
            // as unsupported.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Before
    public void microphone() {
        // Waiting for the peak label at 1000 Hz, as several tests do, depends on this tone.
        Microphone.playTone(1000f);
    }

    private static String message(AlertDialog dialog) {
        // The alert's text is read from the standard android.R.id.message view, which AlertDialog
        // uses for its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void usersManualOpensTheUrlOrSaysNoAppWasFound() {
        ActivityController<MainActivity> controller = App.launch(true);
        MainActivity activity = controller.get();
        App.drawerItem(activity, R.id.menu_item_users_manual);
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.users_manual_url)), manual.getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, which forces the same tap down the not-found path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.drawerItem(activity, R.id.menu_item_users_manual);
        assertEquals(activity.getString(R.string.alert_message_app_not_found), message((AlertDialog) ShadowDialog.getLatestDialog()));
        controller.pause().stop().destroy();
    }

    @Test
    public void savedStateComesBackAfterARestart() {
        ActivityController<MainActivity> controller = App.launch(true);
        MainActivity activity = controller.get();
        // commit writes synchronously, so the save-state flag is stored before the activity is
        // destroyed below.
        activity.getPrefs().edit().putBoolean(activity.getString(R.string.pref_key_save_state), true).commit();
        App.waitForPeakLabel(activity, 1000f);
        SpectrumView spectrum = App.spectrum(activity);
        // The double tap, the lock click, the waveform swipe, the color map click and the resizer
        // swipe each change a piece of view state that the relaunch must restore; the values are
        // read right after, as the expected results.
        App.doubleTap(spectrum, spectrum.getWidth() / 2f, spectrum.getHeight() / 2f);
        App.idleFor(1000);
        activity.views.viewLockButton.performClick();
        App.swipe(activity.views.waveformView, 50, 20);
        activity.views.colorMapButton.performClick();
        App.swipe(activity.views.resizer.getChildAt(1), 100, 6, 100, 50, 100, 90);
        RectF zoom = spectrum.getZoomingBounds();
        float waveform = activity.views.waveformView.getWindowTimeMillis();
        WaterfallView.ColorMap colorMap = activity.views.waterfallView.getColorMap();
        float waterfallWeight = activity.views.resizer.getWeight(activity.views.waterfallContainer);
        // The number of waveform workers is counted while the first activity is still alive, so
        // the wait after destroy can see it drop.
        long workers = waveformWorkers();
        controller.pause().stop().destroy();
        // The relaunch waits until at least one waveform worker thread has ended, so the first
        // activity's worker is gone before the second activity starts.
        App.waitFor("the waveform's worker to end", () -> waveformWorkers() < workers);

        controller = App.launch(true);
        activity = controller.get();
        assertEquals(zoom, App.spectrum(activity).getZoomingBounds());
        assertTrue(App.spectrum(activity).isScrollLocked());
        // A delta of 0 demands the exact stored values back, with no rounding through preferences.
        assertEquals(waveform, activity.views.waveformView.getWindowTimeMillis(), 0);
        assertEquals(colorMap, activity.views.waterfallView.getColorMap());
        assertEquals(waterfallWeight, activity.views.resizer.getWeight(activity.views.waterfallContainer), 0);
        controller.pause().stop().destroy();
    }

    /** The live worker threads of waveform views. */
    private static long waveformWorkers() {
        // Matching on the class-name prefix counts threads whose class is WaveformView or a class
        // nested in it, e.g. WaveformView$1; a plain Thread running a Runnable would not match.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith(WaveformView.class.getName())).count();
    }

    @Test
    public void analysisThatStopsSaysSo() {
        ActivityController<MainActivity> controller = App.launch(true);
        MainActivity activity = controller.get();
        App.waitForPeakLabel(activity, 1000f);
        // The dead flag is set only after the peak has shown, so the failure happens mid-analysis,
        // not at start.
        Microphone.dead = true;
        App.waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(activity.getString(R.string.err_msg_analysis_stopped), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // The start button's description shows that the session fell back to stopped after the
        // error.
        assertEquals(activity.getString(R.string.desc_start_button), activity.views.startStopButton.getContentDescription());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void noUsableMicrophoneSaysSo() {
        ActivityController<MainActivity> controller = App.launch(true);
        MainActivity activity = controller.get();
        // There is no wait here, because the alert must already be up once launch returns.
        assertEquals(activity.getString(R.string.alert_message_no_valid_audio_source), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(activity.getString(R.string.desc_start_button), activity.views.startStopButton.getContentDescription());
        controller.pause().stop().destroy();
    }
}
