/*
 * Stand-in for com.bowyer.app.fabtoolbar.FabToolbar (Bowyer's FabToolbar), which is not served.
 * A FrameLayout holding a toolbar of actions (its XML children) that takes the place of a
 * FloatingActionButton: expandFab() hides the FAB and shows the toolbar, slideInFab() hides the
 * toolbar and shows the FAB again. Without the library's animations.
 */
package com.bowyer.app.fabtoolbar;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FabToolbar extends FrameLayout {
    private static final String TAG = FabToolbar.class.getSimpleName();

    private FloatingActionButton mFab;

    public FabToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the toolbar starts hidden behind the FAB
        setVisibility(INVISIBLE);
    }

    public void setFab(FloatingActionButton fab) {
        mFab = fab;
    }

    public void expandFab() {
        mFab.setVisibility(INVISIBLE);
        setVisibility(VISIBLE);
    }

    public void slideInFab() {
        setVisibility(INVISIBLE);
        mFab.setVisibility(VISIBLE);
    }
}
