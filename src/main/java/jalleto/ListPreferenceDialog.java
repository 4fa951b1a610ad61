/*
 * Shows the labels from a string-array resource as a single-choice radio list for one string
 * preference. On OK it saves the matching entry of a parallel values array and notifies the host
 * activity through PreferenceChangeListener. The arguments carry resource ids for the title, icon,
 * key and arrays, plus a default value. The current choice lives in a SelectionHolder that row
 * clicks update and the OK handler reads. Cancel reports changed false with a null value.
 */
package jalleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;
import java.util.Set;

import jp.branotix.nobapp.soundanalyzer.R;

/**
 * ListPreferenceをDialogで選択させる
 */
public class ListPreferenceDialog extends DialogFragment {

    private int getIconId() {
        return requireArgs().getInt("icon");
    }

    private boolean isRunning() {
        return requireArgs().getBoolean("running");
    }

    private int getEntriesId() {
        return requireArgs().getInt("entries");
    }

    private String getDefaultValue() {
        return requireArgs().getString("default");
    }

    private int getValuesId() {
        return requireArgs().getInt("values");
    }

    /**
     * A string resource id for the preference key; onCreateDialog resolves it to the key text,
     * while the listener receives the id itself.
     */
    private int getPrefKey() {
        return requireArgs().getInt("prefKey");
    }

    private int getTitleId() {
        return requireArgs().getInt("title");
    }

    /**
     * Returns its argument unchanged, or throws AssertionError with a fixed message when it is
     * null.
     */
    private Object require(Object o) {
        if (o == null) throw new AssertionError("require(null)");
        return o;
    }

    private Bundle requireArgs() {
        return (Bundle) require(getArguments());
    }

    private PreferenceChangeListener getListener() {
        return (PreferenceChangeListener) require(getActivity());
    }

    private void notifyValueChanged(boolean changed, String newValue) {
        getListener()
                .onPreferenceChanged(getPrefKey(), changed, newValue, isRunning());
    }

    private static void cancelClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        dialog.cancel();
    }

    private void saveSelection(SharedPreferences pref,
                               String prefKey,
                               SelectionHolder holder,
                               DialogInterface dialog,
                               @SuppressWarnings("unused") int which) {
        dialog.dismiss();
        // Saves the last clicked value, or the stored or default value when no row was clicked.
        pref.edit().putString(prefKey, (String) holder.value).apply();
        notifyValueChanged(true, (String) holder.value);
    }

    /**
     * The resource ids, default and running flag go into fragment arguments so they survive
     * recreation.
     */
    public static void showDialog(FragmentManager fm,
                                  int title,
                                  int icon,
                                  int prefKey,
                                  int entries,
                                  int values,
                                  String defaultValue,
                                  boolean running) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("icon", icon);
        args.putInt("prefKey", prefKey);
        args.putInt("entries", entries);
        args.putInt("values", values);
        args.putString("default", defaultValue);
        args.putBoolean("running", running);

        DialogFragment dialog = new ListPreferenceDialog();
        dialog.setArguments(args);
        dialog.show(fm, "ListPreferenceEditDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = (Activity) require(getActivity());
        // entries and values are index-aligned: the label at position i saves values[i], so values
        // must be at least as long as entries.
        final String[] entries = activity.getResources().getStringArray(getEntriesId());
        final String[] values = activity.getResources().getStringArray(getValuesId());
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        String prefKey = activity.getString(getPrefKey());
        // Falls back to the default argument when the key has no stored value.
        String selectedValue = pref.getString(prefKey, getDefaultValue());
        SelectionHolder holder = new SelectionHolder(selectedValue);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                activity,
                R.layout.list_item_with_radio_button,
                entries) {
            // Collects every RadioButton this adapter has bound; being a set, it holds each button
            // once however often its row is recycled.
            private final Set<RadioButton> checkedButtons = new HashSet<>();

            private void selectValue(SelectionHolder holder, String[] values, int position, RadioButton radio, View v) {
                holder.value = values[position];
                updateCheckedState(radio);
            }

            // Unchecks each tracked button except the tapped one, which gives single choice across
            // the bound rows.
            private void updateCheckedState(RadioButton radio) {
                for (RadioButton r : checkedButtons) {
                    r.setChecked(r == radio);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(R.layout.list_item_with_radio_button, null);
                }
                RadioButton radio = convertView.findViewById(R.id.radio);
                checkedButtons.add(radio);
                // The button only shows the state; taps are handled by the row's click listener
                // set below.
                radio.setClickable(false);
                TextView textView = convertView.findViewById(R.id.text);

                // A recycled row may still show another position's state, so each bind recomputes
                // the check from holder.
                radio.setChecked(values[position].equals(holder.value));
                textView.setText(entries[position]);
                convertView.setOnClickListener(v ->
                        selectValue(holder, values, position, radio, v));

                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The adapter gets a null listener because each row carries its own click listener.
        builder
                .setCancelable(true)
                .setIcon(getIconId())
                .setTitle(getTitleId())
                .setAdapter(arrayAdapter, null)
                .setNegativeButton(android.R.string.cancel, ListPreferenceDialog::cancelClick)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        saveSelection(pref, prefKey, holder, dialog, which)
                );

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel reports changed false and no new value.
        notifyValueChanged(false, null);
    }

    /**
     * Mutable box, so the row listeners and the OK handler can share one current selection through
     * a captured final local.
     */
    private static class SelectionHolder {

        Object value;

        SelectionHolder(Object value) {
            this.value = value;
        }
    }

    public interface PreferenceChangeListener {
        void onPreferenceChanged(int prefKey, boolean changed, String newValue, boolean running);
    }
}
