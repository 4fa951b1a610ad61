/*
 * Exercises the settings screen the way a user does, by tapping list preferences and picking
 * entries through the same dialog rows a finger would hit. It then checks the stored values, the
 * summaries, the warning and caution icon for a large range, the custom-offset picker, and the
 * reset menu. open builds SettingsActivity with record permission granted and finds its fragment
 * in the content container. The last test sets a value for each preference and then launches
 * MainActivity to check that each one reached the spectrum, the microphone or the window.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    private SettingsActivity.SettingsFragment fragment;

    @Before
    public void open() {
        // Permission is granted before setup because the last test launches MainActivity from this
        // same application and expects it to start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        App.idle();
        // The fragment is looked up at android.R.id.content, so the lookup works only if
        // SettingsActivity places its fragment in the content container.
        fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * T is inferred from the assignment, so each caller gets the preference type it declares, such
     * as ListPreference.
     */
    private <T extends Preference> T preference(int keyId) {
        return fragment.findPreference(settings.getString(keyId));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(settings);
    }

    /** Taps the list preference and the entry with the value, as a user does. */
    private AlertDialog choose(int keyId, String value) {
        ListPreference preference = preference(keyId);
        preference.performClick();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The row is found by its stored value, not by its visible label; a value missing from the
        // entry values gives -1 here.
        int index = Arrays.asList(preference.getEntryValues()).indexOf(value);
        // The row view comes from the list's own adapter and is passed to performItemClick, with
        // the index used as both position and id, as a real tap would report it.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        App.idle();
        return dialog;
    }

    @Test
    public void maximumFrequencyListsTheSupportedRatesAndWarnsOfAnFftTooLarge() {
        ListPreference max = preference(R.string.pref_key_max_freq);
        assertTrue(Arrays.asList(max.getEntryValues()).containsAll(Arrays.asList("96000", "22050", "8000")));
        // The label is checked with comma grouping and the default marker, e.g. 22050 shown as
        // "22,050 Hz (default)".
        assertTrue(Arrays.asList(max.getEntries()).contains("22,050 Hz (default)"));

        choose(R.string.pref_key_min_freq, "1");
        assertEquals("1", prefs().getString(settings.getString(R.string.pref_key_min_freq), null));
        choose(R.string.pref_key_max_freq, "96000");
        // Choosing 96000 with a 1 Hz minimum triggers the warning, and its text must name both
        // 24,000 Hz and 5 Hz.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        String advice = ((TextView) warning.findViewById(android.R.id.message)).getText().toString();
        assertTrue(advice, advice.contains("24,000 Hz") && advice.contains("5 Hz"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        max.performClick();
        App.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = Arrays.asList(max.getEntryValues()).indexOf("96000");
        // Reopening the list shows the caution icon on the 96000 row.
        assertEquals(View.VISIBLE, list.getAdapter().getView(index, null, list).findViewById(R.id.iconCaution).getVisibility());
    }

    @Test
    public void customOffsetPickerStoresTheOffsetAndCancelKeepsIt() {
        choose(R.string.pref_key_decibel_value_base, "CUSTOM");
        Preference offset = preference(R.string.pref_key_custom_decibel_offset);
        assertTrue(offset.isEnabled());

        offset.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(100 - 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(12f, prefs().getFloat(settings.getString(R.string.pref_key_custom_decibel_offset), 0), 0);
        assertEquals("+12 dB", offset.getSummary().toString());

        offset.performClick();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(100 + 30);
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(12f, prefs().getFloat(settings.getString(R.string.pref_key_custom_decibel_offset), 0), 0);
    }

    @Test
    public void resetToDefaultAsksThenRestoresTheDefaults() {
        choose(R.string.pref_key_refresh_rate, "60");
        assertTrue(shadowOf(settings).clickMenuItem(R.id.menu_item_restore_default_settings));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // The refresh rate, set to 60 above, must come back as the default "30".
        assertEquals("30", prefs().getString(settings.getString(R.string.pref_key_refresh_rate), null));
        assertEquals(settings.getString(R.string.message_all_settings_initialized), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // After the reset the screen finishes and starts a new SettingsActivity, so the restored
        // values show up in a fresh screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySettingTakesEffectOnTheMainScreen() {
        choose(R.string.pref_key_max_freq, "8000");
        choose(R.string.pref_key_min_freq, "20");
        choose(R.string.pref_key_refresh_rate, "10");
        choose(R.string.pref_key_smoothness, "0");
        choose(R.string.pref_key_max_peak_number, "1");
        choose(R.string.pref_key_peak_hold_time, "5");
        choose(R.string.pref_key_label_size, "Large");
        choose(R.string.pref_key_decibel_value_base, "FLOOR");
        choose(R.string.pref_key_audio_source, "VOICE_RECOGNITION");
        choose(R.string.pref_key_orientation_mode, "Landscape");
        choose(R.string.pref_key_waterfall_speed, "1");
        // A single tap toggles keep-active; the main screen is later expected to have
        // FLAG_KEEP_SCREEN_ON cleared.
        preference(R.string.pref_key_keep_active).performClick();
        assertEquals("Large", preference(R.string.pref_key_label_size).getSummary().toString());

        Microphone.playTone(1000f);
        ActivityController<MainActivity> main = App.launch(true);
        MainActivity activity = main.get();
        App.waitForPeakLabel(activity, 1000f);
        SpectrumView spectrum = App.spectrum(activity);
        assertEquals(8000f, spectrum.getMaxFrequency(), 0);
        // The chosen 20 Hz does not come back as-is: the spectrum reports 16000 / 1024 = 15.625
        // Hz, where 16000 is twice the 8000 Hz maximum.
        assertEquals(16000f / 1024, spectrum.getMinFrequency(), 0);
        assertEquals(10f, spectrum.getExpectedFrameRate(), 0);
        assertEquals(0, spectrum.getSmoothness());
        assertEquals(1, spectrum.getPeakInfoCount());
        assertEquals(SpectrumView.LabelSize.Large, spectrum.getLabelSize());
        // The FLOOR base gives an offset of 10 * log10(32767), about 45.15 dB, checked to within
        // 0.01.
        assertEquals(10 * (float) Math.log10(Short.MAX_VALUE), spectrum.getDecibelOffset(), 0.01f);
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, Microphone.lastSource);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_waterfall_speed1, shadowOf(activity.views.speedButton.getDrawable()).getCreatedFromResId());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Peak hold is switched on from the drawer before its time of 5, set above, is read back.
        App.drawerItem(activity, R.id.menu_item_peak_hold);
        assertEquals(5f, spectrum.getPeakHoldTime(), 0);
        main.pause().stop().destroy();
    }
}
