/*
 * Starts the app from its launcher screen, then follows each screen it opens in turn, with the
 * replacement server running and the data partition given 1 GiB free. Each screen gets 1.5 s to
 * settle, then a numbered PNG and a printout of its visible texts. The loop ends when no new
 * activity starts within five seconds, and the last screen opened must be onboarding.
 */
package com.dratavik.android;

import android.app.Activity;
import android.content.Intent;

import com.dratavik.android.activity.LogoActivity;
import com.dratavik.android.activity.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The start command (README): starts the app as a phone's home screen does, follows the screens it
 * opens, and writes a PNG of each to target/screens/ while printing its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startsOnAFreshInstallAndShowsOnboarding() throws Exception {
        AppRunner.server();
        AppRunner.setFreeSpace(1L << 30);
        // The intent carries the launcher's action and category, so the screen gets the same start
        // a home-screen tap gives it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppRunner.app(), LogoActivity.class.getName());
        Activity screen = Robolectric.buildActivity(LogoActivity.class, launcher).setup().get();
        Activity last = screen;
        // n numbers the files in the order the screens open, so the first file is
        // 1-LogoActivity.png; awaitStarted returns null when nothing new starts, and that ends the
        // loop.
        for (int n = 1; screen != null; n++) {
            AppRunner.settle(1500);
            File png = AppRunner.screenshot(screen, new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png"));
            System.out.println("screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + png);
            System.out.println("  texts: " + AppRunner.visibleTexts(screen.getWindow().getDecorView()));
            // last keeps the final screen opened, because screen itself is null once the loop
            // stops.
            last = screen;
            screen = AppRunner.awaitStarted(5000);
        }
        assertNotNull(last);
        assertEquals(OnboardingActivity.class, last.getClass());
    }
}
