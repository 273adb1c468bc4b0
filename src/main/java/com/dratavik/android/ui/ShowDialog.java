/*
 * Each static helper builds an AlertDialog in the light dialog theme and shows it at once. None
 * returns the dialog, so callers cannot dismiss it themselves.
 */
package com.dratavik.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dratavik.android.R;
import com.dratavik.android.activity.OnboardingActivity;

/**
 * The app's common alert dialogs.
 */
public class ShowDialog {

    /** "No connection", with an OK button. */
    public static void showOfflineDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Light_Dialog);
        builder.setTitle(R.string.no_connection_title);
        builder.setMessage(R.string.no_connection_details);
        // The listener does nothing; AlertDialog dismisses itself when a button is pressed, so OK
        // just closes it.
        builder.setPositiveButton(R.string.no_connection_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /** title and msg, with an OK button. */
    public static void showInfoDialog(Context context, String title, String msg) {
        // Takes plain strings rather than resource ids, so the text can be built at run time.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Light_Dialog);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /** Why signing in is needed (msg), offering to sign in or sign up (onboarding) or not now. */
    public static void showSignInDialog(final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Light_Dialog);
        builder.setMessage(msg);
        // Only the positive button leads anywhere, starting OnboardingActivity from context;
        // either button closes the dialog.
        builder.setPositiveButton(R.string.sign_in_nor_sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(context, OnboardingActivity.class));
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
