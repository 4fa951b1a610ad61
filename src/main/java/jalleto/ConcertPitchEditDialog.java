/*
 * Shows a picker of A4 reference frequencies from 470 down to 410 Hz, writes the chosen value to
 * the default shared preferences on OK and reports it to the hosting activity, which must
 * implement PitchChangeListener. showDialog stores the current pitch and a running flag as
 * fragment arguments. Those arguments set the picker's starting position and are read back for
 * both the OK and the cancel reports. Cancelling reports changed as false with the pitch the
 * dialog was opened with.
 */
package jalleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.branotix.nobapp.soundanalyzer.R;

/**
 * 基準周波数を編集するダイアログ。
 * Activityとは{@link PitchChangeListener}で連携する。
 */
public class ConcertPitchEditDialog extends DialogFragment {

    /**
     * Implemented by the host activity; running echoes the flag passed to showDialog, and on
     * cancel pitch is the starting value with changed false.
     */
    public interface PitchChangeListener {
        void onPitchChanged(boolean changed, int pitch, boolean running);
    }

    /**
     * Returns its argument unchanged, or throws AssertionError when it is null, as when the
     * fragment has no activity or no arguments.
     */
    private static Object require(Object o) {
        if (o == null) throw new AssertionError();
        return o;
    }

    private boolean isRunning() {
        return requireArgs().getBoolean("running");
    }

    private int getPitch() {
        return requireArgs().getInt("pitch");
    }

    private SharedPreferences getSharedPrefs() {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences((Context) require(getActivity()));
    }

    private static void cancelClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        dialog.cancel();
    }

    private void savePitch(NumberPicker picker, DialogInterface dialog, int which) {
        // Picker index i stands for 470 - i Hz, so index 30 saves 440 and index 60 saves 410.
        int pitch = 470 - picker.getValue();
        getSharedPrefs()
                .edit().putInt(getString(R.string.pref_key_pitch_of_A4), pitch).apply();
        notifyPitchChanged(true, pitch);
    }

    private Bundle requireArgs() {
        return (Bundle) require(getArguments());
    }

    /**
     * The host activity must implement PitchChangeListener, or the cast throws ClassCastException.
     */
    private void notifyPitchChanged(boolean changed, int pitch) {
        ((PitchChangeListener) require(getActivity()))
                .onPitchChanged(changed, pitch, isRunning());
    }

    /**
     * The values go into fragment arguments rather than fields, so they are still present when the
     * fragment is recreated.
     */
    public static void showDialog(FragmentManager fm, int pitchOfA4, boolean running) {
        Bundle args = new Bundle();
        args.putBoolean("running", running);
        args.putInt("pitch", pitchOfA4);
        ConcertPitchEditDialog dialog = new ConcertPitchEditDialog();
        dialog.setArguments(args);
        dialog.show(fm, "ConcertPitchEditDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity context = (Activity) require(getActivity());

        View v = context.getLayoutInflater()
                .inflate(R.layout.number_picker_view, null);
        NumberPicker picker = v.findViewById(R.id.numberPicker);

        picker.setWrapSelectorWheel(false); // 循環しない
        picker.setMinValue(0);
        // Indices 0..60 give 61 entries, covering 470 down to 410 Hz in 1 Hz steps.
        picker.setMaxValue(60);

        String[] data = new String[61];
        for (int i = 0; i < data.length; ++i) {
            int freq = 470 - i;
            data[i] = getString(R.string.pref_format_pitch_of_A4, freq);

            // Only the 440 Hz entry gets the default label appended.
            if (freq == 440) {
                data[i] += ' ' + getString(R.string.label_default);
            }
        }

        picker.setDisplayedValues(data);
        // Inverse of the mapping in savePitch: 440 gives index 30. The stored pitch must lie in
        // 410..470 for the index to fall within 0..60.
        picker.setValue(470 - getPitch());

        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_music_note)
                .setTitle(R.string.pref_title_pitch_of_A4)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, ConcertPitchEditDialog::cancelClick)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        savePitch(picker, dialog, which))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for the Cancel button, which calls cancel(), and for back or outside-touch
        // dismissal; either way the unchanged starting pitch is reported.
        notifyPitchChanged(false, getPitch());
    }
}
