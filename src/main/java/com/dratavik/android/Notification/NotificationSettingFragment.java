/*
 * Builds the preference screen from one of two XML resources, picked by whether AccountUtils
 * reports that the user is signed in.
 */
package com.dratavik.android.Notification;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dratavik.android.Account.AccountFragment;
import com.dratavik.android.R;
import com.dratavik.android.util.AccountUtils;

public class NotificationSettingFragment extends PreferenceFragment {
    private static final String TAG = AccountFragment.class.getSimpleName();
    SharedPreferences sharedPreferences ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choice is made only once, in onCreate, so signing in or out does not change the
        // screen until the fragment is created again.
        if(AccountUtils.getSignInState(getActivity()) ){
            addPreferencesFromResource(R.xml.more_settings_preferences);
        }else {
            addPreferencesFromResource(R.xml.notification_preferences);
        }
    }
}
