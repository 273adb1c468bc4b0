/*
 * A text span that paints characters with a two-tone mirrored linear gradient, turned to run
 * horizontally and shifted by a fraction of its width. Changing the fraction with
 * setTranslateXPercentage and redrawing slides the gradient along the text.
 */
package com.dratavik.android.ui;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import com.dratavik.android.R;

public class AnimatedColorSpan extends CharacterStyle implements UpdateAppearance {

    private final int[] colors;
    private Shader shader = null;
    private Matrix matrix = new Matrix();
    private float translateXPercentage = 0;

    public AnimatedColorSpan(Context context) {
        colors = context.getResources().getIntArray(R.array.category_colors2);
    }

    public void setTranslateXPercentage(float p) {
        translateXPercentage = p;
    }

    public float getTranslateXPercentage() {
        return translateXPercentage;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setStyle(Paint.Style.FILL);
        // Only the number of loaded colors is used here: the gradient spans text size times that
        // count, so 40px text with 5 colors gives 200px.
        final float width = tp.getTextSize() * colors.length;
        // Built once, with the width seen on the first draw; later text-size changes only alter
        // the translation, not the gradient length.
        if (shader == null) {
            shader = new LinearGradient(0, 0, 0, width, 0xFF49B471, 0x8849B471, Shader.TileMode.MIRROR);
        }
        matrix.reset();
        // Rotating by 90 degrees turns the vertical gradient horizontal; the translation then
        // shifts it by width times the fraction, e.g. 0.5 of 200px is 100px.
        matrix.setRotate(90);
        matrix.postTranslate(width * translateXPercentage, 0);
        shader.setLocalMatrix(matrix);
        tp.setShader(shader);
    }

}
