package com.dratavik.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.android.R;

/**
 * Horizontal bar split into segments, filled up to the answered count; the fill can grow in 8px
 * steps every 15ms.
 */
public class ProgressBarView extends View{
    private int numberOfSegments = 8;
    private Paint mPaint;
    private Paint mSegmentPaint;
    private int factor = 1;
    private int answered = 4;
    private Boolean animated = false;

    public ProgressBarView(Context context) { this(context, null); }

    public ProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors come here, so every view creates the paints.
     */
    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(54);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.pw_progress_bar));

        mSegmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSegmentPaint.setStrokeWidth(3);
        mSegmentPaint.setStrokeCap(Paint.Cap.SQUARE);
        mSegmentPaint.setStyle(Paint.Style.STROKE);
        mSegmentPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams= this.getLayoutParams();
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Height is forced to 54px to match the stroke width, and width to the full screen,
        // whatever the parent measured; a new layout is asked for only while they differ.
        if (layoutParams.height != 54 || layoutParams.width != screenWidth) {
            layoutParams.height = 54;
            layoutParams.width = screenWidth;
            this.setLayoutParams(layoutParams);

            Log.i("onMeasure", String.valueOf(screenWidth));

            invalidate();
            requestLayout();
        }
    }

    public void updateProgressBar(int segments, int answered, Boolean animated){
        this.numberOfSegments = segments;
        this.answered = answered;
        this.animated = animated;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Segment width is the screen width divided by the segment count, e.g. 1080px over 8 gives
        // 135px; zero segments divides by zero.
        int segmentWidth = (Resources.getSystem().getDisplayMetrics().widthPixels)/numberOfSegments;

        if(!animated || factor > answered * segmentWidth - 30){
            // When not animated, or when the fill is past a lower end, it jumps straight to its
            // end: answered times segment width minus 30, e.g. 4 × 135 − 30 = 510.
            this.factor = answered * segmentWidth - 30;
            postInvalidateDelayed(15L);
            animated = true;
        }

        //Top Progress.
        canvas.drawLine(0,30, factor,30, mPaint);

        // Grows the fill by 8px per frame until it reaches the target, redrawing every 15ms.
        if(factor < answered * segmentWidth - 30){
            factor += 8;
            postInvalidateDelayed(15L);
        }

        //Segments
        int x = 0;
        for(int i  = 0; i < numberOfSegments; i++){
            canvas.drawLine(x,10, x,50, mSegmentPaint);
            x = x + segmentWidth;
        }
    }
}
