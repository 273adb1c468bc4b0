/*
 * Collects name, e-mail, username, password and role, plus a grade for students, and posts them as
 * JSON through LoginActivity.postSignIn. A created account is then signed in, and the main screen
 * opened, exactly as after a login. The role radio group only toggles the grade spinner's
 * visibility. A sign-up tap checks connectivity, then the five text fields, before building the
 * body.
 */
package com.dratavik.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dratavik.android.MyApp;
import com.dratavik.android.R;
import com.dratavik.android.ui.ShowDialog;
import com.dratavik.android.util.NetUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Creates a student or teacher account, then signs in as LoginActivity does.
 */
public class SignupActivity extends AppCompatActivity {
    private static final String TAG = SignupActivity.class.getSimpleName();

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mUsername;
    private EditText mPassword;
    private RadioGroup mRole;
    private Spinner mGrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mFirstName = (EditText) findViewById(R.id.signup_first_name);
        mLastName = (EditText) findViewById(R.id.signup_last_name);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mUsername = (EditText) findViewById(R.id.signup_username);
        mPassword = (EditText) findViewById(R.id.signup_password);
        mGrade = (Spinner) findViewById(R.id.signup_grade);

        // The grade is asked of students only.
        mRole = (RadioGroup) findViewById(R.id.signup_role);
        // Only visibility changes here; the role read when sign-up is tapped decides whether a
        // grade is sent.
        mRole.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mGrade.setVisibility(checkedId == R.id.signup_role_student ? View.VISIBLE : View.GONE);
            }
        });

        Button btnSignup = (Button) findViewById(R.id.signup_button);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetUtil.isOnline(SignupActivity.this)) {
                    ShowDialog.showOfflineDialog(SignupActivity.this);
                    return;
                }
                // Fields are checked in screen order and the first empty one stops the chain, so
                // only that field gets the error and focus.
                if (!LoginActivity.hasText(mFirstName) || !LoginActivity.hasText(mLastName)
                        || !LoginActivity.hasText(mEmail) || !LoginActivity.hasText(mUsername)
                        || !LoginActivity.hasText(mPassword)) {
                    return;
                }

                Signup signup = new Signup();
                signup.username = mUsername.getText().toString().trim();
                signup.password = mPassword.getText().toString();
                signup.email = mEmail.getText().toString().trim();
                signup.first_name = mFirstName.getText().toString().trim();
                signup.last_name = mLastName.getText().toString().trim();
                // Any state other than the student button being checked, including nothing
                // checked, counts as teacher.
                if (mRole.getCheckedRadioButtonId() == R.id.signup_role_student) {
                    signup.role = "student";
                    // The spinner's items must be digit strings: "7" gives 7, anything else throws
                    // NumberFormatException.
                    signup.grade = Integer.valueOf((String) mGrade.getSelectedItem());
                } else {
                    signup.role = "teacher";
                }
                LoginActivity.postSignIn(SignupActivity.this, "https://api.reader.example/v1/signup/",
                        MyApp.gson.toJson(signup));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Gson leaves out a null grade, so teachers send none.
     */
    static class Signup {
        public String username;
        public String password;
        public String email;
        /**
         * Gson uses field names as keys as they stand, so these go out as "first_name" and
         * "last_name".
         */
        public String first_name;
        public String last_name;
        public String role;
        /**
         * Boxed rather than int so it can stay null when the role is teacher.
         */
        public Integer grade;
    }
}
