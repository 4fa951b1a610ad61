/*
 * Runs the app's settings screen: the activity hosts a preference fragment, handles the up button,
 * and offers a confirmed reset that clears stored preferences, writes the XML defaults back and
 * restarts itself. An intent extra holding a key's string-resource id makes the screen open that
 * preference as if tapped. The fragment fills the maximum-frequency list from the device's
 * supported sample rates, keeps list summaries in step with stored values, and marks any max/min
 * frequency pair whose computed FFT size exceeds 65536. When such a pair is saved, it shows a
 * dialog naming the nearest valid values. The activity's `resetDialog` field is read and written
 * only under the activity's monitor.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import java.util.Locale;


import util.Utils;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Dismisses any dialog still open before building a new one, so at most one confirmation is
     * tracked in `resetDialog`. OK runs `resetAllSettings`; cancel only closes the dialog.
     */
    private synchronized void showResetConfirmDialog()
    {
        if (resetDialog != null) resetDialog.dismiss();

        Drawable icon = AppCompatResources.getDrawable(this, android.R.drawable.ic_dialog_alert);
        if (icon != null) icon.setColorFilter(new PorterDuffColorFilter(0xFFFFBB00, PorterDuff.Mode.SRC_IN));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(R.string.menu_label_reset_to_default)
                .setMessage(R.string.message_confirm_to_initialize_settings)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> resetAllSettings())
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    synchronized (this)
                    {
                        // The identity check matters because the dismissal triggered at the top of
                        // this method can arrive after `resetDialog` already points to the new
                        // dialog; clearing it then would lose track of the visible dialog.
                        if (resetDialog == dialog) resetDialog = null;
                    }
                });
        (resetDialog = builder.create()).show();
    }

    private static void showToast(Context context, int message, int duration)
    {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Finishes this instance and launches a fresh one, so the fragment is rebuilt from the newly
     * reset stored values.
     */
    private void restartActivity()
    {
        finish();
        startSettingsActivity(this);
    }

    private void resetAllSettings()
    {
        // 　一度だけ表示されるダイアログの「今後表示しない」も初期化とする
        SharedPreferences oneTimeHint = getSharedPreferences("prefs_hint", MODE_PRIVATE);
        // The one-time-hint store is cleared asynchronously because its result is not checked; the
        // default store below uses `commit()` because its boolean decides which toast is shown.
        oneTimeHint.edit().clear().apply();

        if (PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit())
        {
            // Defaults are written only after a successful clear; passing `true` makes the library
            // apply the XML defaults again even though they were applied before.
            PreferenceManager.setDefaultValues(this, R.xml.settings_fragment, true); // デフォルトを再設定
            Toast.makeText(this, R.string.message_all_settings_initialized, Toast.LENGTH_SHORT).show();
            restartActivity();
        }
        else
            Toast.makeText(this, R.string.message_failed_to_initialize_settings, Toast.LENGTH_SHORT).show();
    }

    private static void showToastOnMainThread(Context context, int message, int duration)
    {
        // Posting to the main looper lets callers on any thread show the toast, because toasts
        // must be created on a looper thread.
        new Handler(Looper.getMainLooper()).post(() -> showToast(context, message, duration));
    }

    static void startSettingsActivity(Activity srcActivity)
    {
        startActivitySafely(srcActivity, new Intent(srcActivity, SettingsActivity.class));
    }

    /**
     * A missing target activity produces a long toast instead of an uncaught exception.
     */
    private static void startActivitySafely(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            showToastOnMainThread(context, R.string.alert_message_app_not_found, Toast.LENGTH_LONG);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation; after recreation the fragment manager restores the
        // fragment, and the pending "edit this preference" click is not repeated.
        if (savedInstanceState == null)
        {
            final SettingsFragment fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

            // インテントで指定されたプリファレンスを編集状態で起動する。
            int preferenceToEdit = getIntent().getIntExtra("PREF_TO_EDIT", 0);
            // The extra is a string-resource id of a preference key, and 0 means no preference was
            // requested.
            if (preferenceToEdit != 0)
            {
                // The click is posted rather than run directly because `commit()` is asynchronous;
                // the runnable is queued behind the transaction, so the fragment has inflated its
                // preferences before the lookup.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override public void run()
                    {
                        Preference pref = fragment.findPreferenceByResId(preferenceToEdit);
                        pref.performClick();
                    }
                });
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    /**
     * Holds the reset confirmation that is showing, or null; every access is synchronized on the
     * activity.
     */
    private Dialog resetDialog = null;

    @Override protected void onDestroy()
    {
        synchronized (this)
        {
            // Closes a confirmation still on screen before the activity goes away, so the dialog
            // does not outlive its window.
            if (resetDialog != null) resetDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_item_restore_default_settings)
        {
            showResetConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Intentionally empty: the preferences are inflated in `onCreate` through
         * `addPreferencesFromResource`.
         */
        @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {} // dummy

        /**
         * Keys that `keyResourceId` can map back to their resource ids; a changed key missing from
         * this array resolves to 0 and skips the frequency range check.
         */
        private static final int[] settingKeys = new int[] {
            R.string.pref_key_autostart,
            R.string.pref_key_pitch_of_A4,
            R.string.pref_key_custom_decibel_offset,
            R.string.pref_key_decibel_value_base,
            R.string.pref_key_keep_active,
            R.string.pref_key_label_size,
            R.string.pref_key_max_freq,
            R.string.pref_key_min_freq,
            R.string.pref_key_orientation_mode,
            R.string.pref_key_refresh_rate,
            R.string.pref_key_save_state,
            R.string.pref_key_smoothness,
            R.string.pref_key_state_freq_left,
            R.string.pref_key_state_freq_right,
            R.string.pref_key_state_zoom_bottom,
            R.string.pref_key_state_zoom_top,
            R.string.pref_key_freq_scale,
            R.string.pref_key_state_view_count,
            R.string.pref_key_max_peak_number,
            R.string.pref_key_peak_hold_time,
            R.string.pref_key_audio_source,
            R.string.pref_key_waterfall_speed,
        };

        private static final int[] runtimeKeys = new int[] {
                R.string.pref_key_peak_hold_time,
                R.string.pref_key_audio_source,
                R.string.pref_key_waterfall_speed,
        };

        /**
         * Compares each resolved key string with `key` in a linear scan. An unknown or null key
         * returns 0, which matches no resource id tested by the caller.
         */
        private int keyResourceId(String key)
        {
            for (int keyId : settingKeys)
                if (getString(keyId).equals(key)) return keyId;
            return 0;
        }

        private Preference findPreferenceByResId(int keyResId)
        {
            return findPreference(getString(keyResId));
        }

        /**
         * Every range check in this class compares this result with 65536. A larger max or a
         * smaller min raises the ratio and so raises the FFT size.
         */
        private int calcFftSize(float maxFreq, float minFreq)
        {
            final float magnification = 2.0f;
            // Worked example: the default 22050 Hz maximum and 10 Hz minimum give 22050 * 2 / 10 =
            // 4410, which Utils.ceilPowerOfTwo turns into the FFT size compared against 65536 elsewhere.
            float f = maxFreq * magnification / minFreq;
            return Utils.ceilPowerOfTwo(f);
        }

        /**
         * The list load runs before the icon providers are installed, and the providers read the
         * list's entry values. The first load attempt runs synchronously, so on success the
         * entries exist before this method returns.
         */
        private void setupFrequencyPreferences()
        {
            new FrequencyListLoader().load(
                    getActivity(), (ListPreference) findPreferenceByResId(R.string.pref_key_max_freq),
                    new FrequencyListLoader.LoadCallback()
                    {
                        @Override public void onResult(boolean succeeded)
                        {
                            if (!succeeded)
                            {
                                // A retried load can finish after the fragment has detached, when
                                // `getActivity()` returns null, so the toast is skipped in that
                                // case.
                                Context context = getActivity();
                                if (context == null) return;
                                Toast.makeText(context, R.string.alert_message_no_valid_audio_source, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            final AdvancedListPreference maxFreqPref = (AdvancedListPreference) findPreferenceByResId(R.string.pref_key_max_freq);
            final AdvancedListPreference minFreqPref = (AdvancedListPreference) findPreferenceByResId(R.string.pref_key_min_freq);

            Drawable iconWarn = AppCompatResources.getDrawable(requireActivity(), android.R.drawable.ic_dialog_alert);
            if (iconWarn != null) iconWarn.setColorFilter(new PorterDuffColorFilter(0xFFFFBB00, PorterDuff.Mode.SRC_IN));

            final Drawable warningIcon = iconWarn;

            // Each candidate maximum is paired with the currently stored minimum. The warning icon
            // appears only for candidates whose combined FFT size would exceed 65536, and every
            // item stays selectable.
            maxFreqPref.setStateProvider(new AdvancedListPreference.ItemStates()
            {
                @Override public boolean isItemEnabled(int index)
                {
                    return true;
                }

                @Override public Drawable getIcon(int index)
                {
                    float minFreq = Float.parseFloat(minFreqPref.getValue());
                    float maxFreq = Float.parseFloat(maxFreqPref.getEntryValues()[index].toString());
                    return (calcFftSize(maxFreq, minFreq) > 65536) ? warningIcon : null;
                }

                @Override public boolean isSelected(int index)
                {
                    return maxFreqPref.getValue().equals(maxFreqPref.getEntryValues()[index].toString());
                }
            });

            // Mirrors the maximum's provider: each candidate minimum is checked against the
            // currently stored maximum.
            minFreqPref.setStateProvider(new AdvancedListPreference.ItemStates()
            {
                @Override public boolean isItemEnabled(int index)
                {
                    return true;
                }

                @Override public Drawable getIcon(int index)
                {
                    float maxFreq = Float.parseFloat(maxFreqPref.getValue());
                    float minFreq = Float.parseFloat(minFreqPref.getEntryValues()[index].toString());
                    return (calcFftSize(maxFreq, minFreq) > 65536) ? warningIcon : null;
                }

                @Override public boolean isSelected(int index)
                {
                    return minFreqPref.getValue().equals(minFreqPref.getEntryValues()[index].toString());
                }
            });
        }

        /**
         * Builds the maximum-frequency list from supported sample rates. When no audio parameters
         * are available yet, it retries on the looper of the thread that created it.
         */
        private static class FrequencyListLoader
        {
            private final Handler handler;

            FrequencyListLoader()
            {
                // Binding to the creating thread's looper means that retries and the final
                // callback run on that thread, which is the UI thread when the fragment creates
                // the loader.
                handler = new Handler(Looper.myLooper());
            }

            interface LoadCallback
            {
                void onResult(boolean succeeded);
            }

            void load(Context context, ListPreference preference, LoadCallback callback)
            {
                // Five retries allow up to six attempts spaced 100 ms apart, so failure is
                // reported after about half a second.
                loadWithRetries(context, preference, callback, 5);
            }

            void loadWithRetries(Context context, ListPreference preference, LoadCallback callback, int retriesLeft)
            {
                // A null result is treated as "audio not ready yet" and triggers a retry rather
                // than an immediate failure.
                AudioUtils.AudioParams params = AudioUtils.findAudioParams(context, 0);
                if (params == null)
                {
                    if (retriesLeft <= 0)
                    {
                        callback.onResult(false);
                        return;
                    }
                    handler.postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            loadWithRetries(context, preference, callback, retriesLeft - 1);
                        }
                    }, 100);
                    return;
                }

                int[] rates = AudioUtils.getSupportedRates(context, params);
                String[] entries = new String[rates.length];
                String[] values = new String[rates.length];
                for (int i = 0; i < rates.length; i++)
                {
                    // Each offered maximum is half the sample rate. For example, a rate of 44100
                    // gives the value "22050" and the entry "22,050 Hz". Rates of 1000 or more use
                    // the comma-grouped format.
                    int freq = rates[i] / 2;
                    if (rates[i] >= 1000)
                        entries[i] = String.format(Locale.US, "%,3d Hz", freq);
                    else
                        entries[i] = String.format(Locale.US, "%d Hz", freq);
                    // Values are stored as plain digits, so `Float.parseFloat` elsewhere can read
                    // them back.
                    values[i] = String.valueOf(freq);
                }
                // 標準の周波数「22050」にラベルを追加
                for (int i = 0; i < rates.length; i++)
                    if (values[i].equals("22050"))
                        entries[i] += " " + context.getString(R.string.label_default);
                preference.setEntries(entries);
                preference.setEntryValues(values);

                // Uses "22050" only when nothing is stored yet; an existing stored value is kept
                // whether or not it appears in the new list.
                if (preference.getValue() == null) preference.setValue("22050");

                callback.onResult(true);
            }
        }

        /**
         * Shows the "range too wide" warning dialogs created in `onSharedPreferenceChanged`.
         */
        private final DialogManager dialogShower = new DialogManager();

        /**
         * Only changes to the max or min frequency trigger the FFT-size check. Its dialog suggests
         * values but does not change them. Every change, including other keys, then refreshes the
         * warning icons.
         */
        @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            int resId = keyResourceId(key);
            if (resId == R.string.pref_key_max_freq || resId == R.string.pref_key_min_freq)
            {
                // Reads the stored strings and falls back to 22050 and 10 when a key is absent;
                // these are the same defaults as the worked example in `calcFftSize`.
                final float maxFreq = Float.parseFloat(sharedPreferences.getString(getString(R.string.pref_key_max_freq), String.valueOf(22050f)));
                final float minFreq = Float.parseFloat(sharedPreferences.getString(getString(R.string.pref_key_min_freq), String.valueOf(10f)));

                if (calcFftSize(maxFreq, minFreq) > 65536)
                {
                    ListPreference maxFreqPref = (ListPreference) findPreferenceByResId(R.string.pref_key_max_freq);
                    ListPreference minFreqPref = (ListPreference) findPreferenceByResId(R.string.pref_key_min_freq);

                    // Valid maxima score as themselves and invalid ones score 0, so the highest
                    // maximum that fits the current minimum wins.
                    int maxIndex = findBestValueIndex(maxFreqPref, new ValueMapper()
                    {
                        @Override public float scale(float freq)
                        {
                            return (calcFftSize(freq, minFreq) > 65536) ? 0.0f : freq;
                        }
                    });

                    // Valid minima score 1/freq and invalid ones score 0, so the lowest valid
                    // minimum wins. For example, a valid 1 Hz scores 1.0, which beats 10 Hz at
                    // 0.1.
                    int minIndex = findBestValueIndex(minFreqPref, new ValueMapper()
                    {
                        @Override public float scale(float freq)
                        {
                            return (calcFftSize(maxFreq, freq) <= 65536) ? 1f / freq : 0f;
                        }
                    });

                    if (maxIndex >= 0 && minIndex >= 0)
                    {
                        float bestMaxFreq = Float.parseFloat(maxFreqPref.getEntryValues()[maxIndex].toString());
                        float bestMinFreq = Float.parseFloat(minFreqPref.getEntryValues()[minIndex].toString());

                        Locale locale = Locale.US;
                        String format = getString(R.string.alert_format_wide_range_of_freq);
                        String maxFreqLabel = String.format(locale, "%,3d Hz", (int) bestMaxFreq);
                        // Minima below 5 Hz keep one decimal, so 2.5 shows as "2.5 Hz" and 10
                        // shows as "10 Hz". This format call uses the default locale, unlike the
                        // maximum label.
                        String minFreqLabel = String.format((bestMinFreq >= 5.0f) ? "%.0f Hz" : "%.1f Hz", bestMinFreq);
                        String message = String.format(locale, format, maxFreqLabel, minFreqLabel);

                        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialogShower.showDialog(dialog);
                    }
                }
            }
            refreshAdvancedPreferences(getPreferenceScreen());
        }

        /**
         * Returns the index with the highest score. Because the comparison is strict, ties keep
         * the earliest index. If every entry scores 0, index 0 wins, since 0 beats negative
         * infinity on the first entry and later ties never replace it.
         */
        private int findBestValueIndex(ListPreference pref, ValueMapper scaler)
        {
            int bestIndex = 0;
            float bestScore = Float.NEGATIVE_INFINITY;

            for (int i = 0, count = pref.getEntryValues().length; i < count; i++)
            {
                float freq = Float.parseFloat(pref.getEntryValues()[i].toString());
                float score = scaler.scale(freq);

                if (bestScore < score)
                {
                    bestScore = score;
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        private interface ValueMapper
        {
            float scale(float freq);
        }

        /**
         * Shows the raw new value as the summary and always accepts the change; it is shared by
         * every non-list preference.
         */
        private static final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
        {
            @Override public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString());
                return true;
            }
        };

        /**
         * Captures the summary present when it is created, which is the XML text at bind time, and
         * later shows that text, a newline, then the label of the selected entry.
         */
        private static class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener
        {
            private final String prefix;

            ListSummaryChangeListener(CharSequence prefix)
            {
                // An empty summary counts as no prefix, so the summary shows only the selected
                // entry label.
                this.prefix = (prefix == null || prefix.length() == 0) ? null : prefix.toString();
            }

            @Override public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String name = newValue.toString();
                ListPreference pref = (ListPreference) preference;
                int index = pref.findIndexOfValue(name);
                if (prefix == null)
                {
                    // A value missing from the entry values, with index -1, clears the summary.
                    preference.setSummary(index >= 0 ? pref.getEntries()[index] : null);
                }
                else
                {
                    CharSequence currentEntry = index >= 0 ? pref.getEntries()[index] : null;
                    preference.setSummary(prefix + "\n" + currentEntry);
                }
                return true;
            }
        };

        private void bindSummary(int keyResId)
        {
            bindSummaryWithListener(keyResId, null);
        }

        /**
         * The `&&` short-circuits: if the additional listener rejects the change, the summary
         * updater is not called and the preference rejects the new value.
         */
        private static boolean combineListeners(
                Preference.OnPreferenceChangeListener listener1, Preference.OnPreferenceChangeListener listener2,
                Preference pref, Object newValue)
        {
            return listener1.onPreferenceChange(pref, newValue) && listener2.onPreferenceChange(pref, newValue);
        }

        /**
         * Runs the updater once with the stored string, or "" when nothing is stored, to set the
         * initial summary. A list preference's prefix is read from its current summary, so binding
         * the same key twice would fold the first computed summary into the prefix.
         */
        private void bindSummaryWithListener(int keyResId, Preference.OnPreferenceChangeListener additionalListener)
        {
            Preference pref = findPreferenceByResId(keyResId);
            Preference.OnPreferenceChangeListener updater = (pref instanceof ListPreference)
                                     ? new ListSummaryChangeListener(pref.getSummary())
                                     : summaryUpdater;
            updater.onPreferenceChange(pref, pref.getSharedPreferences().getString(pref.getKey(), ""));
            if (additionalListener != null)
                pref.setOnPreferenceChangeListener((preference, newValue) -> combineListeners(additionalListener, updater, preference, newValue));
            else
                pref.setOnPreferenceChangeListener(updater);
        }

        /**
         * Walks nested groups depth-first and refreshes only `AdvancedListPreference` items, whose
         * warning icons depend on other stored values.
         */
        private void refreshAdvancedPreferences(PreferenceGroup group)
        {
            for (int i = 0, count = group.getPreferenceCount(); i < count; i++)
            {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceGroup)
                    refreshAdvancedPreferences((PreferenceGroup) preference);
                else if (preference instanceof AdvancedListPreference)
                    ((AdvancedListPreference) preference).refreshIcon();
            }
        }

        @Override public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_fragment);
        }

        @Override public void onStart()
        {
            super.onStart();
            // Registration in `onStart` pairs with unregistration in `onStop`, so change callbacks
            // and the dialogs they may open occur only while the fragment is started.
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override public void onStop()
        {
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).unregisterOnSharedPreferenceChangeListener(this);
            super.onStop();
        }

        /**
         * Routes `AdvancedListPreference` to the custom dialog and all other types to the library
         * dialog.
         */
        @Override public void onDisplayPreferenceDialog(Preference preference)
        {
            final String FRAGMENT_TAG = "AnalyzerSettingFragment";

            androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
            // If a dialog with this tag is already attached, the request is ignored, which stops a
            // second tap from stacking a duplicate dialog.
            if (manager.findFragmentByTag(FRAGMENT_TAG) != null) return;

            if (preference instanceof AdvancedListPreference)
            {
                AnalyzerSettingDialog dialog = AnalyzerSettingDialog.newInstance(preference.getKey());
                // The preference dialog fragment finds its preference through the target fragment,
                // so this link is required for `getPreference()` to work in the dialog.
                dialog.setTargetFragment(this, 0);
                dialog.show(manager, FRAGMENT_TAG);
            }
            else
            {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            // The frequency list is set up before the bindings below, so the max-frequency summary
            // can find its entry label when the first load attempt succeeds immediately.
            setupFrequencyPreferences();

            bindSummary(R.string.pref_key_max_freq);
            bindSummary(R.string.pref_key_min_freq);
            bindSummary(R.string.pref_key_refresh_rate);
            bindSummary(R.string.pref_key_orientation_mode);
            bindSummary(R.string.pref_key_peak_hold_time);
            bindSummary(R.string.pref_key_audio_source);
            bindSummary(R.string.pref_key_max_peak_number);
            bindSummary(R.string.pref_key_smoothness);
            bindSummary(R.string.pref_key_label_size);
            bindSummary(R.string.pref_key_decibel_value_base);
            bindSummary(R.string.pref_key_waterfall_speed);

            final Preference decibelBase = findPreferenceByResId(R.string.pref_key_decibel_value_base);
            final Preference customDecibelOffset = findPreferenceByResId(R.string.pref_key_custom_decibel_offset);

            // Replaces the listener set by `bindSummary` above. The replacement is built with a
            // null prefix, so this summary shows only the entry label, and it also enables the
            // offset preference only for the CUSTOM base.
            decibelBase.setOnPreferenceChangeListener(new ListSummaryChangeListener(null)
            {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    super.onPreferenceChange(preference, newValue);
                    String name = newValue.toString();
                    boolean isCustom = name.equals(SpectrumView.DecibelBase.CUSTOM.name());
                    customDecibelOffset.setEnabled(isCustom);
                    return true;
                }
            });
            // Runs the new listener once with the stored value so the offset preference starts
            // with the correct enabled state.
            decibelBase.getOnPreferenceChangeListener().onPreferenceChange(decibelBase, decibelBase.getSharedPreferences().getString(decibelBase.getKey(), ""));

            customDecibelOffset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Expects a Float; the initial call below passes one from `getFloat`.
                    float offset = (float) newValue;
                    preference.setSummary(String.format(Locale.US, "%+.0f dB", offset));
                    return true;
                }
            });
            customDecibelOffset.getOnPreferenceChangeListener().onPreferenceChange(
                    customDecibelOffset, customDecibelOffset.getSharedPreferences().getFloat(customDecibelOffset.getKey(), 0.0f));
            // Tapping opens the custom number picker; returning true marks the click as handled.
            customDecibelOffset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override public boolean onPreferenceClick(Preference preference)
                {
                    showDecibelOffsetPicker(preference, getString(R.string.pref_title_custom_decibel_offset));
                    return true;
                }
            });

            final AdvancedListPreference audioSourcePref = (AdvancedListPreference) findPreferenceByResId(R.string.pref_key_audio_source);
            // Two audio sources depend on the platform level: UNPROCESSED requires API 24 and
            // VOICE_PERFORMANCE requires API 29. Every other source, and these two on newer
            // systems, defers to the base provider.
            audioSourcePref.setStateProvider(new AdvancedListPreference.PreferenceItemStates(audioSourcePref)
            {
                @Override public boolean isItemEnabled(int index)
                {
                    final String audioSourceName = audioSourcePref.getEntryValues()[index].toString();
                    if (audioSourceName.equals("UNPROCESSED"))
                    {
                        if (Build.VERSION.SDK_INT < 24) return false;
                    }
                    else if (audioSourceName.equals("VOICE_PERFORMANCE"))
                    {
                        if (Build.VERSION.SDK_INT < 29) return false;
                    }
                    return super.isItemEnabled(index);
                }
            });
        }

        /**
         * Picker index i stands for an offset of 100 - i dB, covering +100 dB at index 0 down to
         * -50 dB at index 150. For example, a stored -20 selects index 120.
         */
        private void showDecibelOffsetPicker(Preference pref, String title)
        {
            View contentView = View.inflate(getActivity(), R.layout.number_picker_view, null);
            final NumberPicker picker = contentView.findViewById(R.id.numberPicker);

            final float currentOffset = pref.getSharedPreferences().getFloat(pref.getKey(), 0.0f);

            picker.setWrapSelectorWheel(false);
            picker.setMinValue(0);
            picker.setMaxValue(150);

            String[] values = new String[151];
            for (int i = 0; i < 151; i++)
            {
                values[i] = String.format(Locale.US, "%+d dB", 100 - i);
            }
            picker.setDisplayedValues(values);

            picker.setValue(100 - Math.round(currentOffset));

            androidx.appcompat.app.AlertDialog.Builder dialogSetting = new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setTitle(title)
                    .setView(contentView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            int offset = 100 - picker.getValue();
                            // Writing directly to the store bypasses the preference's change
                            // listener, so the summary is updated by hand on the next line. The
                            // registered change listener still sees this key, but it only
                            // refreshes the icons.
                            pref.getSharedPreferences().edit().putFloat(getString(R.string.pref_key_custom_decibel_offset), offset).apply();
                            pref.setSummary(String.format(Locale.US, "%+.0f dB", (float) offset));
                        }
                    });
            dialogSetting.show();
        }

        /**
         * A list-preference dialog whose rows come from the preference's state provider, so rows
         * can be disabled, marked selected or given a warning icon.
         */
        public static final class AnalyzerSettingDialog extends androidx.preference.ListPreferenceDialogFragmentCompat
        {
            private AdvancedListPreference getAdvancedPreference() { return (AdvancedListPreference) getPreference(); }

            public static AnalyzerSettingDialog newInstance(String preferenceKey)
            {
                AnalyzerSettingDialog instance = new AnalyzerSettingDialog();

                Bundle args = new Bundle(1);
                // "key" is the argument name the library's preference dialog fragments read to
                // locate their preference.
                args.putString("key", preferenceKey);
                instance.setArguments(args);

                return instance;
            }

            @Override protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder)
            {
                AdvancedListPreference pref = getAdvancedPreference();
                CharSequence[] items = pref.getEntries();
                AdvancedListPreference.ItemStates states = pref.getStateProvider();

                // The dialog fragment itself is passed as the click listener, so a tapped row goes
                // through the base class's normal selection handling.
                builder.setAdapter(new AdvancedListPreference.StateArrayAdapter(requireContext(), items, states), this);

                super.onPrepareDialogBuilder(builder);
            }
        }
    }
}
