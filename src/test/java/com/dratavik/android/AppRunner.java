package com.dratavik.android;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavik.android.activity.LoginActivity;
import com.dratavik.android.util.AccountUtils;

import com.dratavik.stubserver.StubServer;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests and the start command: the replacement server, free space on the
 * data partition, running the services and opening the activities the app starts, and reading the screen.
 */
public final class AppRunner {

    private static StubServer sServer;

    private AppRunner() {
    }

    /** Starts the replacement server once per JVM and points the app's request queue at it. */
    public static synchronized StubServer server() {
        if (sServer == null) {
            try {
                sServer = StubServer.start(Paths.get("stubs/server/data.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::stop));
        }
        System.setProperty("dratavik.server", sServer.baseUrl());
        forgetProvidersMadeBetweenTests();
        return sServer;
    }

    /**
     * Robolectric keeps the providers it created in a static map, and creates one with the current
     * application as its context. A thread of the test before that asks for a provider after that
     * test's application is gone leaves one with no context there. Forget it.
     */
    @SuppressWarnings("unchecked")
    private static void forgetProvidersMadeBetweenTests() {
        try {
            java.lang.reflect.Field f = ShadowContentResolver.class.getDeclaredField("providers");
            f.setAccessible(true);
            java.util.Map<String, android.content.ContentProvider> providers = (java.util.Map<String, android.content.ContentProvider>) f.get(null);
            synchronized (providers) {
                providers.values().removeIf(p -> p.getContext() == null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device reports no free space under Robolectric unless told: give the data partition some. */
    public static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks + 1000, blocks, blocks);
    }

    /**
     * Robolectric gives each test a new application but keeps static fields within one test class:
     * MyApp would go on using the preferences it cached in the test before. Forget them.
     */
    public static void forgetCachedPreferences() {
        try {
            java.lang.reflect.Field f = MyApp.class.getDeclaredField("mSharedPreferences");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device creates the manifest's providers when the process starts, FirebaseInitProvider among them
     * (it initialises the default FirebaseApp); Robolectric creates a provider only when its authority is
     * asked for. Asks for it, in a fresh process's state.
     */
    public static void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        app().getContentResolver().acquireContentProviderClient(app().getPackageName() + ".firebaseinitprovider").close();
    }

    /**
     * The support library's LocalBroadcastManager is a static singleton too: within one test class it
     * would go on delivering to the receivers of the test before (their activities among them). Forget it.
     */
    public static void forgetLocalBroadcasts() {
        try {
            java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper for a while, so that work on other threads can finish. */
    public static void settle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Runs every service the app asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> c = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    Robolectric.buildIntentService((Class<IntentService>) c, intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens the next activity the app started, if any, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity openNextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the app starts an activity, then opens it. */
    public static Activity awaitStarted(long timeoutMs) {
        final Activity[] next = new Activity[1];
        idleUntil(() -> (next[0] = openNextStarted()) != null, timeoutMs);
        return next[0];
    }

    /**
     * Signs in through the app's own sign-in screen, as a user does, and waits until the account
     * refresh (UserSync) has stored the user's profile. Returns the main screen it opens.
     */
    public static Activity signIn(String username, String password) {
        setFreeSpace(1L << 30);
        AccountUtils.setDBVersion(app(), 61);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Activity main = awaitStarted(10000);
        idleUntil(() -> AccountUtils.getProfileId(app()) != null && !AccountUtils.getProfileId(app()).isEmpty(), 10000);
        settle(1500);
        return main;
    }

    /**
     * Starts the app from the launcher on a new install, as a user does: the start screen builds the
     * database, syncs the catalog (categories, clubs...) and opens onboarding, then goes away. Then
     * signs in as signIn does. Returns the main screen.
     */
    public static Activity startAndSignIn(String username, String password) {
        forgetCachedPreferences();
        setFreeSpace(1L << 30);
        install();
        return signIn(username, password);
    }

    /** The first start on a new install: the start screen builds the database, syncs the catalog and opens onboarding, then goes away. */
    public static void install() {
        org.robolectric.android.controller.ActivityController<com.dratavik.android.activity.LogoActivity> logo =
                Robolectric.buildActivity(com.dratavik.android.activity.LogoActivity.class).setup();
        awaitStarted(10000);
        logo.pause().stop().destroy();
        settle(1500);
    }

    /** Runs what a user's pull-down on a SwipeRefreshLayout starts: its OnRefreshListener. */
    public static void pullToRefresh(android.support.v4.widget.SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request to the replacement server as another client (device) sends it; returns "code body". */
    public static String http(String method, String path, String cookie, String body) {
        try {
            java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(server().baseUrl() + path).openConnection();
            con.setRequestMethod(method);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            java.io.InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            return con.getResponseCode() + " " + (s.hasNext() ? s.next() : "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in on the replacement server from another device; returns that session's cookie. */
    public static String serverSession(String username, String password) {
        String reply = http("POST", "/v1/login/", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        int start = reply.indexOf("sessionid=");
        return reply.substring(start, reply.indexOf('"', start));
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs GraphicsMode NATIVE on the caller). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
