/*
 * Runs the first-launch tour: a ViewPager pages through three slides, each built by
 * PlaceholderFragment from static resource arrays indexed by its page number, while a
 * CircleIndicator follows the current page. The buttons under the pager open sign-up or sign-in,
 * and both require a network connection. The skip button goes straight into the app as a guest,
 * recording that choice in AccountUtils and reporting it through TrackingManager. enableButtons
 * reveals the buttons only when AccountUtils reports one of two conditions. Page changes are sent
 * as tracking events, and TrackingManager is flushed when the activity is destroyed.
 */
package com.dratavik.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.util.AccountUtils;
import com.dratavik.android.util.NetUtil;
import com.dratavik.android.util.TrackingManager;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

public class OnboardingActivity extends AppCompatActivity {
    private static final String TAG = OnboardingActivity.class.getSimpleName();
    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    Button btn_signup;
    Button btn_signin;
    Button btn_skip;
    private SmoothProgressBar mProgress;

    Snackbar mSnackbar;

    private static int[] background = new int[] {R.color.primary, R.color.science, R.color.war};
    /**
     * The slide tables are parallel: entry i of tour_title and tour_stitle belongs to page i, and
     * tour.length fixes the page count. Adding a slide means extending these arrays and adding a
     * case to PlaceholderFragment's image switch and to getPageTitle. They are static so the
     * static nested fragment and adapter can read them without an activity instance.
     */
    private static int[] tour = new int[] {R.drawable.tour_a, R.drawable.tour_b, R.drawable.tour_c};
    private static int[] tour_title = new int[] {R.string.tour_a_title, R.string.tour_b_title, R.string.tour_c_title};
    private static int[] tour_stitle = new int[] {R.string.tour_a_stitle, R.string.tour_b_stitle, R.string.tour_c_stitle};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_pager);

        // set user role index for cold launch
        AccountUtils.setUserRole(this, AccountUtils.ROLE_UNKNOWN);

        // Hides the status bar so the slides fill the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of tour.length (3) keeps up to three pages on each side of the current one
        // alive, so with three slides no fragment view is torn down and rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(tour.length);

        CircleIndicator onboardIndicator = (CircleIndicator) findViewById(R.id.onboardIndicator);
        // The indicator draws one dot per adapter page and moves with the pager's selection.
        onboardIndicator.setViewPager(mViewPager);

        btn_signup = (Button) findViewById(R.id.intro_btn_signup);
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-up needs the network: when offline, a long snackbar anchored to
                // main_content says so, and nothing is tracked or launched. Otherwise the sign-up
                // screen is started on top of this one, so back returns to the tour.
                if (!NetUtil.isOnline(OnboardingActivity.this)) {
                    mSnackbar = Snackbar.make(findViewById(R.id.main_content),
                            R.string.review_offline, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                    return;
                }
                TrackingManager.trackEvent("signup_from_onboarding");
                Intent signupIntent = new Intent(OnboardingActivity.this, SignupActivity.class);
                startActivity(signupIntent);
            }
        });

        btn_signin = (Button) findViewById(R.id.intro_btn_signin);
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same offline guard as sign-up; only online taps are tracked and open the login
                // screen.
                if (!NetUtil.isOnline(OnboardingActivity.this)) {
                    mSnackbar = Snackbar.make(findViewById(R.id.main_content),
                            R.string.review_offline, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                    return;
                }
                TrackingManager.trackEvent("signin_from_onboarding");
                Intent loginIntent = new Intent(OnboardingActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        btn_skip = (Button) findViewById(R.id.intro_btn_skip);
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notify tracking manager
                TrackingManager.trackEvent("skip_from_onboarding");

                // set user type
                HashMap<String, String> map = new HashMap<>();
                map.put("user_type", "guest");
                TrackingManager.setUserParams(map);

                //Mark flag for init state
                AccountUtils.setInitState(OnboardingActivity.this, true);

                // set user role index for anon users 4, world
                AccountUtils.setUserRole(OnboardingActivity.this, AccountUtils.ROLE_GUEST);

                // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task with the
                // old activities removed, so back from the main screen leaves the app rather than
                // returning here; finish() ends this instance as well.
                Intent skipIntent = new Intent(OnboardingActivity.this, MainActivity.class);
                skipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(skipIntent);
                finish();
            }
        });

        mProgress = (SmoothProgressBar) findViewById(R.id.onboarding_waiting);
        // Page selections are reported by zero-based index; for example, swiping to the second
        // slide sends onboarding_slide with action slide_1. The two scroll callbacks are required
        // by the interface but do nothing.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "slide_" + i);
                TrackingManager.trackEvent("onboarding_slide", map);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Disable some buttons unless this specific conditions is met
        enableButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flushes TrackingManager on teardown so that events recorded on this screen, such as
        // slide views and button taps, are pushed out.
        TrackingManager.flush();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this activity pass
        // through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * When either getDBIndex or getIsLowSpecs is true, shows and enables all three buttons with
     * white text and hides the waiting progress bar. When both are false it changes nothing, so
     * the buttons and progress bar stay as the layout set them. It reads btn_signin, btn_signup,
     * btn_skip and mProgress, so it can only run after onCreate has bound those views.
     */
    public void enableButtons() {
        if (AccountUtils.getDBIndex(this) || AccountUtils.getIsLowSpecs(this)) {
            // Show them
            btn_signin.setVisibility(View.VISIBLE);
            btn_signin.setEnabled(true);
            btn_signin.setTextColor(Color.WHITE);

            btn_signup.setVisibility(View.VISIBLE);
            btn_signup.setEnabled(true);
            btn_signup.setTextColor(Color.WHITE);

            btn_skip.setVisibility(View.VISIBLE);
            btn_skip.setEnabled(true);
            btn_skip.setTextColor(Color.WHITE);

            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The empty public constructor lets the fragment manager recreate this fragment on
         * restore; the page index then comes back from the arguments bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Passing the index through arguments rather than a field keeps it when the fragment
            // manager recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The section number is the adapter position, 0 to 2, and indexes the title and
            // subtitle arrays directly; a value outside the arrays would throw before reaching the
            // image switch.
            int i = getArguments().getInt(ARG_SECTION_NUMBER);
            Log.d(TAG, "i " + i);
            View rootView = inflater.inflate(R.layout.onboarding_fragment, container, false);
            TextView tvTitle  = (TextView) rootView.findViewById(R.id.tour_title);
            tvTitle.setText(tour_title[i]);
            TextView tvSubtitle  = (TextView) rootView.findViewById(R.id.tour_subtitle);
            tvSubtitle.setText(tour_stitle[i]);
            ImageView imgA = (ImageView) rootView.findViewById(R.id.onboard_image_a);
            ImageView imgB = (ImageView) rootView.findViewById(R.id.onboard_image_b);
            ImageView imgC = (ImageView) rootView.findViewById(R.id.onboard_image_c);
            // The layout holds all three images, and each page shows exactly one. INVISIBLE rather
            // than GONE keeps the hidden images taking up layout space.
            switch (i) {
                case 0:
                    imgA.setVisibility(View.VISIBLE);
                    imgB.setVisibility(View.INVISIBLE);
                    imgC.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    imgA.setVisibility(View.INVISIBLE);
                    imgB.setVisibility(View.VISIBLE);
                    imgC.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    imgA.setVisibility(View.INVISIBLE);
                    imgB.setVisibility(View.INVISIBLE);
                    imgC.setVisibility(View.VISIBLE);
                    break;
            }

            return rootView;
        }
    }

    /**
     * A {@link PagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position yet; it
         * then keeps and reattaches that fragment, so this is not called on every swipe.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return tour.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for positions 0 to 2; any other position yields null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }
}
