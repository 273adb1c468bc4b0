/*
 * Builds the account settings screen: it loads the preference layout, shows the stored user name
 * and email as summaries, and adds one row per class returned by the app's content provider. The
 * class rows are read from a cursor into the "Classes" category, and the cursor is closed on every
 * path.
 */
package com.dratavik.android.Account;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import com.dratavik.android.R;
import com.dratavik.android.util.AccountUtils;

public class AccountFragment extends PreferenceFragmentCompat {

    private static final String TAG = AccountFragment.class.getSimpleName();

    SharedPreferences sharedPreferences;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // The layout must be inflated first, or findPreference would find nothing to cast.
        addPreferencesFromResource(R.xml.account_preferences);

        EditTextPreference ep_name = (EditTextPreference) findPreference("name");
        ep_name.setSummary(AccountUtils.getUserName(getActivity()));

        EditTextPreference ep_email = (EditTextPreference) findPreference("username");
        ep_email.setSummary(AccountUtils.getUserEmail(getActivity()));

        // Null projection, selection and sort order ask the provider for every column of every
        // row.
        Uri uri = Uri.parse("content://com.dratavik.android.dbprovider/getClasses");
        Cursor c = getContext().getContentResolver().query(uri, null, null, null, null);

        // At least one row is required because the do-while reads the first row before checking
        // moveToNext.
        if (c != null && c.getCount() >= 1) {
            PreferenceCategory targetCategory = (PreferenceCategory) findPreference("Classes");
            try {
                c.moveToFirst();
                do {
                    Preference preference = new Preference(getActivity());

                    String name = c.getString(c.getColumnIndex("name"));
                    preference.setTitle(name);

                    String summary = "Grade: " + c.getString(c.getColumnIndex("grade"))
                            + " Code: " + c.getString(c.getColumnIndex("accessCode"));
                    preference.setSummary(summary);

                    // The class name doubles as the key, so two classes with the same name share
                    // one key.
                    preference.setKey(name);
                    targetCategory.addPreference(preference);

                } while (c.moveToNext());
            }
            finally {
                // Runs even if reading a column throws, so the cursor is always released.
                c.close();
            }
        }
        else {
            if (c != null)
                c.close();
            // Reached when the query returned no cursor or an empty one.
            Log.e(TAG, "===== no class!!!");
        }

    }

}
