/*
 * A switch preference that, while locked, is drawn at half opacity and refuses every change by
 * returning false from callChangeListener.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public class LockableSwitchPreference extends SwitchPreference {
    private boolean locked = false;

    public LockableSwitchPreference(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setAlpha(locked ? 0.5f : 1.0f);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // Because of short-circuit evaluation, no change listener is called at all while locked.
        return (!locked && super.callChangeListener(newValue));
    }
}
