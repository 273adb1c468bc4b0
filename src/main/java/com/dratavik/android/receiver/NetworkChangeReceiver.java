/*
 * On each broadcast received while the device is online, this uploads data saved offline. Quiz
 * results and writing prompts are uploaded for student accounts that have the matching offline
 * flag set. Reading time is sent every time. Annotations are uploaded for signed-in users who have
 * offline annotations pending. Each upload builds its own UserSync from the receiver's context.
 */
package com.dratavik.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dratavik.android.MyApp;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (NetUtil.isOnline(context)) {

            if (AccountUtils.getUserRole(context) == AccountUtils.ROLE_STUDENT && AccountUtils.getOfflineQuiz(context)) {
                Log.d(TAG, "online: auto submit quiz");
                String uid = AccountUtils.getProfileId(context);
                if (uid != null) {
                    // Quiz upload is the only step that passes the profile id.
                    new UserSync(context).checkAndUpload(uid);
                }
            }

            if (AccountUtils.getUserRole(context) == AccountUtils.ROLE_STUDENT && AccountUtils.getOfflineWrite(context)) {
                Log.d(TAG, "online: auto submit write");
                String uid = AccountUtils.getProfileId(context);
                if (uid != null) {
                    // The profile id is only checked to exist here; the prompt upload does not
                    // receive it.
                    new UserSync(context).checkAndUploadPrompts();
                }
            }

            Log.d(TAG, "online: auto submit readingTime");
            // Reading time goes up on every online broadcast, whatever the role or sign-in state.
            MyApp.uploadReadingTime(context);

            if (AccountUtils.getSignInState(context) && AccountUtils.getOfflineAnnotation(context)) {
                Log.d(TAG, "online: auto submit annotation");
                new UserSync(context).checkAndUploadAnnotations();
            }
        }
    }
}
