/*
 * Stand-in for fr.castorflex.android.circularprogressbar.CircularProgressBar (castorflex), which
 * is not served: a plain indeterminate ProgressBar, inflatable from XML.
 */
package fr.castorflex.android.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgressBar extends ProgressBar {
    private static final String TAG = CircularProgressBar.class.getSimpleName();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
