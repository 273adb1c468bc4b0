package com.dratavik.android.article;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that draws and measures its text with a given Typeface (e.g. one loaded from
 * assets) instead of a font family name.
 */
public class CustomTypefaceScan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceScan(String family, Typeface typeface) {
        // TypefaceSpan keeps family, but drawing and measuring use only mTypeface.
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
