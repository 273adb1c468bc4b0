package com.dratavik.android;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDrawable;

/**
 * For the host: Robolectric runs a frame as soon as one is asked for and moves its clock on by a
 * frame, so the endless animation of an indeterminate SmoothProgressBar, once it runs, keeps the
 * main looper from ever falling idle. Here the bar shows without moving.
 */
@Implements(SmoothProgressDrawable.class)
public class ShadowSmoothProgressDrawable extends ShadowDrawable {

    @Implementation
    protected void start() {
    }
}
