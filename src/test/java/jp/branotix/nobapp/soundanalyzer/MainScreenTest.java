/*
 * Exercises the main screen's controls on top of a running analysis: the frequency-range dialog in
 * Hz and note mode, double-tap zoom, lock, drag and zoom-out on the spectrum, the scale switch,
 * note labels and concert pitch, peak hold, the waterfall and waveform panes, the pane resizer,
 * the quick guide and the zoom limit. Each test starts from an activity that already labels the
 * 1000 Hz tone's peak. Most tests wait out animations with idleFor, which advances the main
 * looper's virtual clock; waitFor spends real time while the audio keeps arriving.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.LinearLayoutCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

import jp.branotix.nobapp.soundanalyzer.view.PitchEditView;
import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created fresh by launch before every test and destroyed by close after it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // launchHearing returns only once a peak within 1 Hz of 1000 Hz is drawn, so every test
        // starts with live data.
        controller = App.launchHearing(1000f);
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private AlertDialog openRangeDialog() {
        // The idle lets the click create the dialog before it is fetched as the latest one.
        activity.views.freqRangeText.performClick();
        App.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(PitchEditView view, String text) {
        // setText alone does not commit the entry; the view handles the Done action to accept it,
        // as the C# to C♯ rewrite in the note-mode test shows.
        view.setText(text);
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void frequencyRangeDialogZoomsOnOkAndKeepsTheRangeOnCancel() {
        AlertDialog dialog = openRangeDialog();
        type(dialog.findViewById(R.id.pitchEditLeft), "100");
        type(dialog.findViewById(R.id.pitchEditRight), "5000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One virtual second lets the zoom to the new range finish before the edges are read.
        App.idleFor(1000);
        SpectrumView spectrum = App.spectrum(activity);
        assertEquals(100f, spectrum.getFreqLeft(), 0.5f);
        assertEquals(5000f, spectrum.getFreqRight(), 0.5f);
        assertEquals("100 - 5000 Hz", activity.views.freqRangeText.getText().toString());

        dialog = openRangeDialog();
        type(dialog.findViewById(R.id.pitchEditLeft), "20");
        // Cancel must discard the typed 20 Hz, so the left edge stays at 100.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idleFor(1000);
        assertEquals(100f, spectrum.getFreqLeft(), 0.5f);
        // 1000 Hz lies inside 100 to 5000 Hz, so its peak label must still appear after the zoom.
        App.waitForPeakLabel(activity, 1000f);
    }

    @Test
    public void frequencyRangeDialogTakesNoteNamesInNoteMode() {
        App.drawerItem(activity, R.id.menu_item_musical_note_mode);
        AlertDialog dialog = openRangeDialog();
        // In note mode the Hz suffix beside the fields is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.labelHz).getVisibility());
        type(dialog.findViewById(R.id.pitchEditLeft), "A3");
        type(dialog.findViewById(R.id.pitchEditRight), "C#6");
        // After commit the entry is rewritten with the sharp sign.
        assertEquals("C♯6", ((PitchEditView) dialog.findViewById(R.id.pitchEditRight)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleFor(1000);
        // These are equal-temperament values at a 440 Hz concert pitch: A3 is an octave below A4,
        // so 220 Hz, and C♯6 is four semitones above A5, so 880 × 2^(4/12) ≈ 1108.73 Hz.
        assertEquals(220f, App.spectrum(activity).getFreqLeft(), 0.5f);
        assertEquals(1108.7f, App.spectrum(activity).getFreqRight(), 0.5f);
        assertEquals("A3 - C♯6", activity.views.freqRangeText.getText().toString());
    }

    @Test
    public void doubleTapZoomsLockHoldsDragMovesAndZoomOutResets() {
        SpectrumView spectrum = App.spectrum(activity);
        // A double tap at the centre zooms in, and one virtual second lets the animation end.
        App.doubleTap(spectrum, spectrum.getWidth() / 2f, spectrum.getHeight() / 2f);
        App.idleFor(1000);
        float left = spectrum.getFreqLeft();
        // A visible span narrower than the min-to-max range shows that the view zoomed.
        assertTrue(spectrum.getFreqRight() - left < spectrum.getMaxFrequency() - spectrum.getMinFrequency());
        assertEquals(View.VISIBLE, activity.views.zoomOutButton.getVisibility());

        activity.views.viewLockButton.performClick();
        App.idle();
        assertEquals(activity.getString(R.string.message_view_locked), ShadowToast.getTextOfLatestToast());
        // The points run from x 200 through 150 to 100 at a fixed y, a 100-pixel drag to the left
        // that the locked view must ignore.
        App.swipe(spectrum, 200, 100, 150, 100, 100, 100);
        App.idleFor(1000);
        assertEquals(left, spectrum.getFreqLeft(), 0.01f);

        activity.views.viewLockButton.performClick();
        App.swipe(spectrum, 200, 100, 150, 100, 100, 100);
        App.idleFor(1000);
        // Dragging the content to the left scrolls toward higher frequencies, so the left edge
        // grows.
        assertTrue("a drag scrolls the unlocked view", spectrum.getFreqLeft() > left);

        activity.views.zoomOutButton.performClick();
        App.idleFor(1000);
        // Zoom-out restores the full minimum-to-maximum range, however far the view had scrolled.
        assertEquals(spectrum.getMinFrequency(), spectrum.getFreqLeft(), 0.01f);
        assertEquals(spectrum.getMaxFrequency(), spectrum.getFreqRight(), 0.01f);
    }

    @Test
    public void scaleSwitchTogglesLogAndLinear() {
        assertEquals(SpectrumView.FreqScale.LOG, App.spectrum(activity).getFreqScale());
        activity.views.scaleSwitch.performClick();
        App.idleFor(500);
        assertEquals(SpectrumView.FreqScale.LINEAR, App.spectrum(activity).getFreqScale());
        // The choice is stored as the enum name under the scale preference key.
        assertEquals("LINEAR", activity.getPrefs().getString(activity.getString(R.string.pref_key_freq_scale), null));
    }

    @Test
    public void musicalNoteModeLabelsNotesAndConcertPitchChangesThem() {
        App.drawerItem(activity, R.id.menu_item_musical_note_mode);
        // At A4 = 440 Hz, B5 is 440 × 2^(14/12) ≈ 987.77 Hz, and 1000 Hz lies 1200 × log2(1000 /
        // 987.77) ≈ 21.3 cents above it, which is drawn as B5 +21c.
        App.waitFor("note label", () -> App.drawnTexts(App.spectrum(activity)).contains("B5 +21c"));
        assertEquals(View.VISIBLE, activity.views.concertPitchButton.getVisibility());

        activity.views.concertPitchButton.performClick();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(470 - 442);
        // Setting the value 470 − 442 = 28 yields the 442 Hz asserted next, so the picker counts
        // down from 470 Hz.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("A4=442 Hz", activity.views.concertPitchButton.getText().toString());
        // At 442 Hz, B5 is ≈ 992.26 Hz, and 1000 Hz lies 1200 × log2(1000 / 992.26) ≈ 13.4 cents
        // above it, hence B5 +13c.
        App.waitFor("label at A4 = 442 Hz", () -> App.drawnTexts(App.spectrum(activity)).contains("B5 +13c"));
    }

    @Test
    public void peakHoldSwitchHoldsPeaks() {
        // Peak hold starts off, and the drawer item switches it on with a hold time of exactly 2.
        assertFalse(App.spectrum(activity).hasPeakHold());
        App.drawerItem(activity, R.id.menu_item_peak_hold);
        assertTrue(App.spectrum(activity).hasPeakHold());
        assertEquals(2f, App.spectrum(activity).getPeakHoldTime(), 0f);
    }

    @Test
    public void waterfallAsksItsSpeedAndItsControlsWork() {
        WaterfallView waterfall = activity.views.waterfallView;
        // The first toggle hides the waterfall; turning it back on asks for a speed first.
        App.drawerItem(activity, R.id.menu_item_waterfall_view);
        assertEquals(View.GONE, activity.views.waterfallContainer.getVisibility());

        App.drawerItem(activity, R.id.menu_item_waterfall_view);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list row 2 and confirming stores the speed "3", one more than the row index.
        dialog.getListView().getAdapter().getView(2, null, dialog.getListView()).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(View.VISIBLE, activity.views.waterfallContainer.getVisibility());
        assertEquals("3", activity.getPrefs().getString(activity.getString(R.string.pref_key_waterfall_speed), null));

        activity.views.speedButton.performClick();
        App.idle();
        // One press of the speed button takes the stored speed from 3 to 1.
        assertEquals("1", activity.getPrefs().getString(activity.getString(R.string.pref_key_waterfall_speed), null));

        WaterfallView.ColorMap map = waterfall.getColorMap();
        activity.views.colorMapButton.performClick();
        assertNotEquals(map, waterfall.getColorMap());

        // A downward drag at x = 10, from y 50 to 110, shifts the decibel range and shows its
        // indicator.
        App.swipe(waterfall, 10, 50, 10, 80, 10, 110);
        assertNotEquals(0f, waterfall.getDecibelRange().getShift(), 0f);
        assertEquals(View.VISIBLE, activity.views.decibelIndicator.getVisibility());
    }

    @Test
    public void waveformTapChangesItsTimeWindow() {
        assertEquals(View.VISIBLE, activity.views.waveformView.getVisibility());
        float window = activity.views.waveformView.getWindowTimeMillis();
        // With a single point, the swipe is a plain tap: down and up at (50, 20).
        App.swipe(activity.views.waveformView, 50, 20);
        App.idleFor(1000);
        assertNotEquals(window, activity.views.waveformView.getWindowTimeMillis(), 0f);

        WaveformView waveform = activity.views.waveformView;
        App.waitFor("a trace", () -> traceDrawn(waveform));
        // The freeze of 60000 outlasts the 300 ms of real time that follows, during which
        // Microphone keeps feeding samples at real-time pace and waitFor keeps running the looper.
        waveform.freezeFor(60000);
        long samplesGoOn = System.currentTimeMillis() + 300;
        App.waitFor("more samples", () -> System.currentTimeMillis() > samplesGoOn);
        assertTrue("a held trace stays", traceDrawn(waveform));
    }

    /** Whether the waveform draws its trace, in the trace's colour. */
    private static boolean traceDrawn(WaveformView waveform) {
        boolean[] drawn = {false};
        // This canvas only observes: drawPath is overridden without calling super, so nothing is
        // rendered and only each path's paint colour is checked.
        waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                drawn[0] |= paint.getColor() == 0xfff0f0f0;
            }
        });
        return drawn[0];
    }

    @Test
    public void resizerDragResizesThePanesAndKeepsThemPerOrientation() {
        // Child 1 of the resizer is the handle, and dragging it down from y 6 to 80 should grow
        // the analyzer pane.
        View handle = activity.views.resizer.getChildAt(1);
        int height = activity.views.analyzerContainer.getHeight();
        App.swipe(handle, handle.getWidth() / 2f, 6, handle.getWidth() / 2f, 40, handle.getWidth() / 2f, 80);
        App.idle();
        assertTrue(activity.views.analyzerContainer.getHeight() > height);

        // Pausing saves the pane size; in Robolectric's default portrait configuration only the
        // portrait key is written.
        controller.pause();
        SharedPreferences state = activity.getSharedPreferences("prefs_view_state", Context.MODE_PRIVATE);
        assertTrue(state.contains(activity.getString(R.string.pref_key_state_waterfall_view_size)));
        assertFalse(state.contains(activity.getString(R.string.pref_key_state_waterfall_view_size_landscape)));
        controller.resume();

        // The second drag runs with both panes at wrap_content and zero weight, and neither pane
        // may collapse to zero height.
        View[] panes = {activity.views.analyzerContainer, activity.views.waterfallContainer};
        for (View pane : panes) {
            LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) pane.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0;
            pane.setLayoutParams(params);
        }
        App.idle();
        App.swipe(handle, handle.getWidth() / 2f, 6, handle.getWidth() / 2f, 40, handle.getWidth() / 2f, 80);
        App.idle();
        for (View pane : panes) assertTrue("panes without weight keep a size", pane.getHeight() > 0);
    }

    @Test
    public void quickGuideShowsTipsUntilTapped() {
        ViewGroup root = activity.views.rootLayout;
        int children = root.getChildCount();
        App.drawerItem(activity, R.id.menu_item_quick_guide);
        App.idleFor(500);
        // The guide overlay is appended as the root layout's new last child.
        View overlay = root.getChildAt(children);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(App.texts(overlay).contains(activity.getString(R.string.help_tip_freq_range_indicator)));
        ViewGroup tips = (ViewGroup) overlay;
        View close = null;
        // The close button is the overlay's ImageButton; if there are several, the last one found
        // is kept.
        for (int i = 0; i < tips.getChildCount(); i++)
            if (tips.getChildAt(i) instanceof ImageButton) close = tips.getChildAt(i);
        // The close button must be small and sit in the top-right corner, inside the overlay's
        // padding.
        assertTrue(close.getWidth() < overlay.getWidth() / 2 && close.getHeight() < overlay.getHeight() / 2);
        assertEquals(overlay.getWidth() - overlay.getPaddingRight(), close.getRight());
        assertEquals(overlay.getPaddingTop(), close.getTop());

        // A tap anywhere on the overlay closes it and takes it out of the root.
        overlay.performClick();
        App.idleFor(500);
        assertEquals(children, root.getChildCount());
        App.waitForPeakLabel(activity, 1000f);
        WeakReference<View> hidden = new WeakReference<>(overlay);
        // Dropping the local references leaves only the weak one, and up to 20 rounds of gc and
        // looper time give pending callbacks a chance to release the view.
        overlay = tips = null;
        close = null;
        for (int i = 0; i < 20 && hidden.get() != null; i++) {
            System.gc();
            App.idleFor(100);
        }
        assertNull("a hidden guide is let go", hidden.get());
    }

    @Test
    public void zoomingInStopsAtTheResolutionLimitThenZoomsOut() {
        SpectrumView spectrum = App.spectrum(activity);
        float full = spectrum.getMaxFrequency() - spectrum.getMinFrequency();
        float deepest = 1;
        // Each double tap at 60% of the width zooms deeper until the resolution limit, where the
        // next tap zooms out; a drop in magnification marks that tap and ends the loop.
        for (int tap = 0; tap < 12; tap++) {
            App.doubleTap(spectrum, spectrum.getWidth() * 0.6f, spectrum.getHeight() / 2f);
            App.idleFor(1000);
            // Magnification is the full span over the visible span, for example 2 when half of the
            // range is shown.
            float magnification = full / (spectrum.getFreqRight() - spectrum.getFreqLeft());
            if (magnification < deepest) break;
            deepest = magnification;
        }
        // Twelve taps bound the search, and if none of them zooms out, the full-span check below
        // fails.
        assertTrue("zoomed in before the limit: " + deepest, deepest > 4 && Float.isFinite(deepest));
        assertEquals("the tap past the limit zooms out", full, spectrum.getFreqRight() - spectrum.getFreqLeft(), 1f);
    }
}
