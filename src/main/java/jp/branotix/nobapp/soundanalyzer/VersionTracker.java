/*
 * Derives launch statistics from a private preferences file: the stored and current version codes,
 * plus launch counts and first-seen times for the app and for the current version. The constructor
 * classifies the launch as first, repeated or after an update. saveState() writes the values back
 * for the next launch to read.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

final class VersionTracker {

    private final WeakReference<Context> contextRef;
    
    private SharedPreferences getPreferences() {
        return contextRef.get().getSharedPreferences("VersionManager", Context.MODE_PRIVATE);
    }
    
    final int currentVersion;
    final int storedVersion;
    
    final long verSince;
    final long appSince;
    final int verCount;
    final int appCount;
    
    VersionTracker(Context context, int storedVersionCode, int currentVersionCode) {
        this.contextRef = new WeakReference<>(context);
        
        // Initialize currentVersion, falling back to a fixed version code
        this.currentVersion = currentVersionCode != 0? currentVersionCode:1140001;
        final SharedPreferences preferences = getPreferences();
        
        // Initialize storedVersion
        this.storedVersion = storedVersionCode > 0? storedVersionCode:preferences.getInt("VersionManager.version", 0);
        
        // Initialize launch counters and pointers to earliest per-version and per-app usages
        final long now = System.currentTimeMillis();
        // A positive caller code with empty preferences still gives appCount 1, so isFirstLaunch()
        // reports true.
        if (storedVersion == 0) {
            // First launch
            appSince = now;
            verSince = now;
            verCount = 1;
            appCount = 1;
        } else if (currentVersion == storedVersion) {
            // Same version as the last launch
            appSince = preferences.getLong("VersionManager.app_since", 0l);
            verSince = preferences.getLong("VersionManger.ver_since", 0l);
            appCount = preferences.getInt("VersionManager.app_count", 0) + 1;
            verCount = preferences.getInt("VersionManager.ver_count", 0) + 1;
        } else {
            // New version
            appSince = preferences.getLong("VersionManager.app_since", 0l);
            verSince = now;
            appCount = preferences.getInt("VersionManager.app_count", 0) + 1;
            verCount = 1;
        }
    }
    
    boolean isFirstLaunch() { return appCount == 1; }
    
    /**
     * The keys must match the constructor's reads character for character, or the next launch
     * falls back to defaults.
     */
    void saveState() {
        getPreferences().edit()
                .putInt("VersionManager.version", currentVersion)
                .putLong("VersionManager.app_since", appSince)
                .putInt("VersionManager.app_count", appCount)
                .putLong("VersionManger.ver_since", verSince)
                .putInt("VersionManager.ver_count", verCount)
                .apply();
    }
}
