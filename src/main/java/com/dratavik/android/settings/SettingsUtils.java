package com.dratavik.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratavik.android.util.UIUtils;

/**
 * Various utility methods used by {@link com.dratavik.android.settings}.
 */
public class SettingsUtils {

    /** Used for storing last sync attempt timestamp. */
    public static final String PREF_LAST_SYNC_ATTEMPTED = "pref_last_sync_attempted";

    /** Records current timestamp as "last sync attempted." */
    public static void markSyncAttemptedNow(Context context) {
        final SharedPreferences.Editor prefsEditor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The timestamp comes from UIUtils.getCurrentTime rather than the system clock, so
        // whatever time source UIUtils uses applies here too.
        long now = UIUtils.getCurrentTime(context);
        // apply() writes asynchronously, so a read straight after this call may still see the
        // previous value.
        prefsEditor.putLong(PREF_LAST_SYNC_ATTEMPTED, now)
                .apply();
    }
}
