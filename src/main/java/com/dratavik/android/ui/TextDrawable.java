package com.dratavik.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a piece of text, e.g. an icon-font glyph used as a menu icon. Its intrinsic
 * size is the size of the text, and the text is centred vertically in the bounds.
 */
public class TextDrawable extends Drawable {

    private Resources mResources;
    private TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Layout.Alignment mTextAlign = Layout.Alignment.ALIGN_NORMAL;
    private CharSequence mText = "";
    private StaticLayout mTextLayout;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;

    public TextDrawable(Context context) {
        mResources = context.getResources();
        // Measuring here means mTextLayout is never null, so draw works even before any text is
        // set.
        measureContent();
    }

    public void setText(CharSequence text) {
        mText = text;
        measureContent();
    }

    public void setTextAlign(Layout.Alignment align) {
        mTextAlign = align;
        measureContent();
    }

    public void setTextSize(int unit, float size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(unit, size, mResources.getDisplayMetrics()));
        measureContent();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        // Colour does not change the size, so there is no re-measure.
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        measureContent();
    }

    /** Lays the text out at its own width, which gives the intrinsic size. */
    private void measureContent() {
        // Rounded up so a layout at this width never wraps the text. For example, a desired width
        // of 41.2 px gives 42.
        mIntrinsicWidth = (int) Math.ceil(Layout.getDesiredWidth(mText, mTextPaint));
        // The alignment has no visible effect at this width, because the layout is exactly as wide
        // as the text.
        mTextLayout = new StaticLayout(mText, mTextPaint, mIntrinsicWidth, mTextAlign, 1f, 0f, false);
        mIntrinsicHeight = mTextLayout.getHeight();
        // The bounds may already be wider than the new text, so the layout is rebuilt to their
        // width again.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Wider bounds get a layout of their width, so the alignment applies across them.
        if (bounds.width() > mIntrinsicWidth) {
            // Narrower or equal bounds keep the intrinsic-width layout, so the text is never
            // wrapped to fit them.
            mTextLayout = new StaticLayout(mText, mTextPaint, bounds.width(), mTextAlign, 1f, 0f, false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // For example, bounds 48 px high and a layout 30 px high put the text 9 px below the top.
        canvas.translate(bounds.left, bounds.top + (bounds.height() - mTextLayout.getHeight()) / 2f);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The glyphs leave transparent pixels around them, so the drawable can never be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
