/*
 * Plays two span roles. As a leading margin it reserves room for the stripe plus the gap and
 * paints the stripe into that room. As a line background it fills each line it covers with the
 * background colour. Both drawing methods borrow the Paint passed in and put back what they
 * change.
 */
package com.dratavik.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/**
 * A quoted block: the lines on a background colour, with a stripe of stripeWidth in stripeColor
 * at the leading edge and a gap of gap between the stripe and the text.
 */
public class CustomQuoteSpan implements LeadingMarginSpan, LineBackgroundSpan {
    private final int mBackgroundColor;
    private final int mStripeColor;
    private final float mStripeWidth;
    private final float mGap;

    public CustomQuoteSpan(int backgroundColor, int stripeColor, float stripeWidth, float gap) {
        mBackgroundColor = backgroundColor;
        mStripeColor = stripeColor;
        mStripeWidth = stripeWidth;
        mGap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The sum is truncated: a 6.5 stripe and a 10 gap reserve 16 pixels. First and later lines
        // get the same margin.
        return (int) (mStripeWidth + mGap);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mStripeColor);
        // dir is 1 for left-to-right and −1 for right-to-left text, so the stripe grows from x
        // inward in either direction.
        c.drawRect(x, top, x + dir * mStripeWidth, bottom, p);
        // Style and colour are put back because the same Paint goes on to draw the text.
        p.setStyle(style);
        p.setColor(color);
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        int color = p.getColor();
        // Only the colour is swapped, and the old one is put back for whatever the Paint draws
        // next.
        p.setColor(mBackgroundColor);
        c.drawRect(left, top, right, bottom, p);
        p.setColor(color);
    }
}
