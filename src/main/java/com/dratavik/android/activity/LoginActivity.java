/*
 * Validates the two fields, serializes them with Gson and posts them through postSignIn; a
 * successful reply's cookie goes to finishSignIn, which stores it and opens MainActivity in a
 * fresh task. hasText, postSignIn and finishSignIn are static so the signup and web-view sign-in
 * screens reuse the same checks, request, error toast and post-sign-in steps. Error replies are
 * shown from their JSON "detail" field, or as a generic network message.
 */
package com.dratavik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.net.GsonRequest;
import com.dratavik.android.sync.MySingleton;
import com.dratavik.android.sync.UserSync;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.google.gson.JsonParseException;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;

/**
 * Sign-in with a username (or e-mail) and a password. The static helpers are shared with
 * SignupActivity and CleverLoginActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = (EditText) findViewById(R.id.login_username);
        mPassword = (EditText) findViewById(R.id.login_password);

        Button btnSignin = (Button) findViewById(R.id.login_button);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetUtil.isOnline(LoginActivity.this)) {
                    ShowDialog.showOfflineDialog(LoginActivity.this);
                    return;
                }
                // The || short-circuits, so with an empty username only that field is marked and
                // focused; the password is checked on a later tap.
                if (!hasText(mUsername) || !hasText(mPassword)) {
                    return;
                }

                Login login = new Login();
                // The username is trimmed but the password is sent exactly as typed, spaces
                // included; hasText trims only to test for emptiness.
                login.username = mUsername.getText().toString().trim();
                login.password = mPassword.getText().toString();
                postSignIn(LoginActivity.this, "https://api.reader.example/v1/login/",
                        MyApp.gson.toJson(login));
            }
        });
    }

    /**
     * Views inflated for this screen go through ViewPump's interceptors because the base context
     * is wrapped.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Marks an empty field with an error and returns false; returns true when it holds text.
     */
    static boolean hasText(EditText field) {
        // Whitespace-only text counts as empty. The error and focus show the user which field is
        // missing.
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(field.getContext().getString(R.string.signin_field_required));
            field.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Posts a login or signup body. The reply's cookie signs the user in; an error reply shows the
     * server's detail text and the screen stays.
     */
    static void postSignIn(final Activity activity, String url, String body) {
        Log.d(TAG, url);

        // Not cancelable, so sign-in cannot be tapped again while the request is in flight; each
        // of the two listeners dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setMessage(activity.getString(R.string.signin_progress));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Response.Listener<SignInResponse> responseListener = new Response.Listener<SignInResponse>() {
            @Override
            public void onResponse(SignInResponse response) {
                // Volley calls both listeners on the main thread, where dialog and activity calls
                // must run.
                progressDialog.dismiss();
                finishSignIn(activity, response.cookie);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
                progressDialog.dismiss();
                // The generic message stays when there is no response (timeout, no connection) or
                // the body has no usable "detail". E.g. a reply {"detail":"Username taken"} shows
                // that text; an HTML error page fails to parse and keeps the fallback.
                String message = activity.getString(R.string.network_error);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    ErrorResponse errorResponse = null;
                    // Gson returns null for an empty body, so errorResponse can be null without
                    // any exception.
                    try {
                        errorResponse = MyApp.gson.fromJson(
                                new String(error.networkResponse.data, StandardCharsets.UTF_8), ErrorResponse.class);
                    } catch (JsonParseException e) {
                        Log.d(TAG, e.toString());
                    }
                    if (errorResponse != null && errorResponse.detail != null) {
                        message = errorResponse.detail;
                    }
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        };

        // The body goes out as UTF-8 JSON with MyApp's headers. The retry policy below means a 30
        // 000 ms timeout, 0 retries and a backoff multiplier of 1, so errorListener runs after one
        // attempt.
        GsonRequest<SignInResponse> request = new GsonRequest<>(Request.Method.POST, url, SignInResponse.class,
                MyApp.getHeader(), body, responseListener, errorListener);
        // No retry: a repeated signup POST would find its own new user and fail.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        MySingleton.getInstance(activity.getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Stores the session cookie and the signed-in flags, syncs the user and opens the main screen
     * in a new task.
     */
    static void finishSignIn(Activity activity, String cookie) {
        // Everything is stored against the application context because activity is finished below.
        Context appCtx = activity.getApplicationContext();
        AccountUtils.setCookie(appCtx, cookie);
        AccountUtils.setSignInState(appCtx, true);
        AccountUtils.setInitState(appCtx, true);
        // A guest's role ends here; MainActivity adds the binder tab once UserSync knows the role.
        AccountUtils.setUserRole(appCtx, AccountUtils.ROLE_UNKNOWN);
        new UserSync(appCtx).sync();

        // NEW_TASK with CLEAR_TASK removes every activity under the new MainActivity, so Back from
        // the main screen does not return to any sign-in screen; finish() also closes the caller.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Gson uses the public field names as JSON keys, giving {"username":…, "password":…}; renaming
     * a field changes what is sent.
     */
    static class Login {
        public String username;
        public String password;
    }

    /**
     * Read from the success reply's "cookie" key; the value goes to AccountUtils.setCookie as it
     * is.
     */
    static class SignInResponse {
        public String cookie;
    }

    /**
     * Read from an error body's "detail" key; Gson skips any other keys.
     */
    static class ErrorResponse {
        public String detail;
    }
}
