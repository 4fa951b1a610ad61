/*
 * A list preference whose choices can each carry an icon, be disabled and show a check mark, all
 * decided by an ItemStates provider. StateArrayAdapter draws each choice from the provider. When
 * the icon widget layout is in use, the preference also shows the icon for its current value in
 * its own row. If no provider has been set, a PreferenceItemStates is created, which marks the
 * index where getEntryValues() equals getValue() as selected and gives no icons. While locked, the row is drawn at
 * half opacity and R() skips the superclass call.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import java.lang.ref.WeakReference;

import util.ArrayUtils;

public final class AdvancedListPreference extends ListPreference {
    /**
     * Indexes are positions in the adapter's item array.
     */
    interface ItemStates {
        boolean isSelected(int index);
        Drawable getIcon(int index);
        boolean isItemEnabled(int index);
    }

    /**
     * With a null provider, every item is enabled and unchecked and has no icon.
     */
    static class StateArrayAdapter extends ArrayAdapter{
        private final ItemStates stateProvider;

        StateArrayAdapter(Context context, CharSequence[] objects, ItemStates provider) {
            super(context, R.layout.advanced_list_preference_item, R.id.text1, objects);
            stateProvider = provider;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // A single disabled item is enough to make the whole list report that not all items
            // are enabled.
            if (stateProvider != null) {
                final int count = getCount();
                for (int index = 0;index < count;index++) {
                    if (!stateProvider.isItemEnabled(index)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return (stateProvider == null || stateProvider.isItemEnabled(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Views are recycled, so alpha, icon and check state are all reset on every call.
            // Disabled items get half opacity.
            v.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
            ImageView iconView = v.findViewById(R.id.iconCaution);
            final Drawable icon = (stateProvider != null)
                    ? stateProvider.getIcon(position) : null;
            iconView.setImageDrawable(icon);
            // The icon view is set to GONE rather than INVISIBLE, so items without an icon keep no
            // empty space.
            iconView.setVisibility((icon != null) ? View.VISIBLE : View.GONE);
            CheckedTextView checkedView = v.findViewById(R.id.text1);
            checkedView.setChecked((stateProvider != null) && stateProvider.isSelected(position));
            return v;
        }
    }

    public static class PreferenceItemStates implements ItemStates {
        /**
         * Held through a WeakReference, so this provider does not by itself keep the preference
         * reachable.
         */
        private final WeakReference<ListPreference> preferenceRef;

        PreferenceItemStates(ListPreference pref) {
            preferenceRef = new WeakReference<>(pref);
        }

        @Override
        public boolean isSelected(int index) {
            ListPreference pref = preferenceRef.get();
            return pref.getEntryValues()[index].equals(pref.getValue());
        }

        @Override
        public Drawable getIcon(int index) {
            return null;
        }

        @Override
        public boolean isItemEnabled(int index) { return true; }
    }

    /**
     * Stays null until it is set, or until refreshIcon installs the default provider.
     */
    private ItemStates stateProvider = null;
    private ImageView iconView = null;
    private boolean locked = false;

    public AdvancedListPreference(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Fall back to the icon widget layout when no other layout is set
        int layout = getWidgetLayoutResource();
        if (layout == 0 || layout == R.layout.advanced_list_preference_widget) {
            setWidgetLayoutResource(R.layout.advanced_list_preference_widget);
        }
    }

    private void ensureStateProvider() {
        if (stateProvider == null) {
            setStateProvider(new PreferenceItemStates(this));
        }
    }

    /**
     * refreshIcon treats a negative result as "current value not found".
     */
    private int findValueIndex() {
        return ArrayUtils.indexOf(getEntryValues(), getValue());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The icon view is cached only for the icon widget layout; otherwise it is cleared so
        // refreshIcon does nothing. The icon is hidden first and then shown only if the current
        // value has one.
        if (getWidgetLayoutResource() == R.layout.advanced_list_preference_widget) {
            iconView = (ImageView) holder.itemView.findViewById(R.id.iconWidgetView);
            iconView.setVisibility(View.GONE);
            refreshIcon();
        } else {
            iconView = null;
        }
        holder.itemView.setAlpha(locked ? 0.5f : 1.0f);
    }

    @Override
    synchronized protected void onClick() {
        if (!locked) {
            super.onClick();
        }
    }

    /**
     * The getter and setter share the instance lock with onClick().
     */
    synchronized ItemStates getStateProvider() {
        return stateProvider;
    }

    synchronized void setStateProvider(ItemStates provider) {
        // Setting a provider redraws the widget icon at once if a view is already bound.
        stateProvider = provider;
        refreshIcon();
    }

    /**
     * Nothing happens before the first bind. For example, if the current value is at index 2 and
     * the provider gives an icon for 2, the icon is shown; if the value is not in getEntryValues(), the index
     * is negative and the icon is hidden.
     */
    public void refreshIcon() {
        if (iconView != null) {
            ensureStateProvider();
            final int index = findValueIndex();
            final Drawable icon = (index >= 0) ? stateProvider.getIcon(index) : null;
            iconView.setImageDrawable(icon);
            iconView.setVisibility((icon != null) ? View.VISIBLE : View.GONE);
        }
    }
}
