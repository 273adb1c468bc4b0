/*
 * Overrides drawing only: for alignment 4 the drawable is centred between the line's top and
 * bottom, while size and line height still come from ImageSpan.
 */
package com.dratavik.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan that adds ALIGN_CENTER (4): the image is drawn centred vertically in its line.
 * Other alignments are drawn by ImageSpan itself.
 */
public class AlignImageSpan extends ImageSpan {

    public static final int ALIGN_CENTER = 4;

    public AlignImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // ImageSpan draws its own alignments, such as ALIGN_BOTTOM (0) and ALIGN_BASELINE (1).
        if (getVerticalAlignment() != ALIGN_CENTER) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }
        Drawable drawable = getDrawable();
        // save/restore keeps the translation from shifting whatever is drawn next on the canvas.
        canvas.save();
        // Half the space left after the drawable's height. E.g. top 0, bottom 60, drawable bottom
        // 40: 0 + (60 − 40) / 2 = 10.
        int transY = top + (bottom - top - drawable.getBounds().bottom) / 2;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
