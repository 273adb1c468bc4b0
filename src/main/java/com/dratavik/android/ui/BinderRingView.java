/*
 * Draws a circular progress ring. A light grey full circle sits behind a colored arc that starts
 * at the top and runs clockwise through the sweep angle, shaded by a sweep gradient. A cap circle
 * at the arc's end is filled with a color chosen by angle band. onSizeChanged computes the square
 * bounds and the gradient that onDraw depends on; setSweepAngle stores the angle and asks for a
 * redraw and relayout. A tablet resource flag shrinks the padding, ring width and cap size.
 */
package com.dratavik.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dratavik.android.R;

public class BinderRingView extends View {
    private RectF mBounds = new RectF();
    private Paint mPaint;
    private Paint mBackgroundPaint;
    private Paint mBarPaint;
    private Paint mBarShadowPaint;
    private Paint mBarBorderPaint;
    private Matrix mMatrix = new Matrix();
    private SweepGradient mGradient;
    private Float mSweepAngle = 0f;
    private Float mPadding = 48f;
    private Float mRingWidth = 20f;
    private Float mCircleDiameter = 20f;

    public BinderRingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The is_tablet integer resource equal to 1 selects the smaller sizes; any other value
        // keeps 48, 20 and 20.
        Integer isTablet = Integer.valueOf(context.getResources().getInteger(R.integer.is_tablet));
        if(isTablet == 1) {
            mPadding = 18f;
            mRingWidth = 10f;
            mCircleDiameter = 10f;
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLUE);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStrokeWidth(mRingWidth);
        mBackgroundPaint.setStrokeCap(Paint.Cap.SQUARE);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.LTGRAY);

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStrokeWidth(5);
        mBarPaint.setStrokeCap(Paint.Cap.SQUARE);
        mBarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBarPaint.setColor(Color.BLUE);

        mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBorderPaint.setStrokeWidth(4);
        mBarBorderPaint.setStrokeCap(Paint.Cap.SQUARE);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
        mBarBorderPaint.setColor(Color.WHITE);

        mBarShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarShadowPaint.setStrokeWidth(2);
        mBarShadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        mBarShadowPaint.setStyle(Paint.Style.STROKE);
        mBarShadowPaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec too makes the view measure as tall as it is
        // wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Uses the smaller inner side so the ring fits both ways, e.g. 300x400 with no padding
        // gives 300, and insetting by 48 on each side leaves a 204px square from 48 to 252.
        float diameter = Math.min(w - (getPaddingLeft() + getPaddingRight()),
                h - (getPaddingTop() + getPaddingBottom()));
        mBounds = new RectF(0, 0, diameter, diameter);
        mBounds.offsetTo(getPaddingLeft(), getPaddingTop());
        mBounds.inset(mPadding, mPadding);

        int[] colors = getRainbowColors();
        // With null positions, the three colors are spread evenly around the circle.
        mGradient = new SweepGradient(mBounds.centerX(), mBounds.centerY(),
                colors, null);

        // Rotate the gradient so it starts at the top of the ring.
        mMatrix.preRotate(-90, mBounds.centerX(), mBounds.centerY());
        mGradient.setLocalMatrix(mMatrix);
        mPaint.setShader(mGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear background.
        canvas.drawColor(Color.TRANSPARENT);

        // Background ring.
        canvas.drawArc(mBounds, 0, 360, false, mBackgroundPaint);

        // Colored section of ring.
        canvas.drawArc(mBounds, -90, mSweepAngle, false, mPaint);

        // Bands for the cap color: exactly 0 is grey, up to 135 is health, 135 to 180 is war, 180
        // to 270 is arts, and 270 or more is science; e.g. 200 degrees gives arts.
        if (mSweepAngle == 0f) {
            mBarPaint.setColor(Color.LTGRAY);
        }
        else if(mSweepAngle <= 135f){
            mBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.health));
        }
        else if(mSweepAngle > 135f && mSweepAngle < 180f){
            mBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.war));
        }
        else if(mSweepAngle >= 180f && mSweepAngle < 270f){
            mBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.arts));
        }
        else{
            mBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.science));
        }

        // Cap circle at the progress point.
        PointF p = pointFromAngle(getSweepAngle() - 90);
        canvas.drawCircle(p.x, p.y, mCircleDiameter, mBarPaint);
        canvas.drawCircle(p.x, p.y, mCircleDiameter, mBarBorderPaint);
        canvas.drawCircle(p.x, p.y, mCircleDiameter + 4, mBarShadowPaint);

    }

    /**
     * Reported in degrees, with 0 at the top of the ring and increasing clockwise.
     */
    public float getSweepAngle() { return mSweepAngle; }

    public void setSweepAngle(float angle) {
        this.mSweepAngle = angle;
        update();
    }

    /**
     * invalidate schedules onDraw, and requestLayout asks for measuring and layout to run again.
     */
    public void update() {
        invalidate();
        requestLayout();
    }

    /**
     * Colors for the sweep gradient, in order around the ring.
     */
    private int[] getRainbowColors() {
        return new int[]{ContextCompat.getColor(getContext(), R.color.health),
                ContextCompat.getColor(getContext(), R.color.war),
                ContextCompat.getColor(getContext(), R.color.science)
        };
    }

    /**
     * Angles are measured from the positive x axis, so callers subtract 90 to start at the top.
     * The radius is centerX minus mPadding; with no view padding and bounds 48..252, that is 150
     * minus 48, or 102, the ring's radius. Angle 0 then gives the point (252, 150).
     */
    private PointF pointFromAngle(final float angle) {
        PointF center = new PointF(mBounds.centerX(), mBounds.centerY());
        PointF p = new PointF();
        double r = mBounds.centerX() - mPadding;
        p.y = (float) (r * Math.sin(Math.toRadians(angle)) + center.y);
        p.x = (float) (r * Math.cos(Math.toRadians(angle)) + center.x);
        return p;
    }


}
