/*
 * A RelativeLayout that wraps a BinderRingView and two text labels, all found by id among its
 * children. Each setter stores its value and pushes it into the matching child, so the children
 * must already be inflated when a setter runs. onSizeChanged keeps mBounds as a square whose side
 * is the smaller padded dimension.
 */
package com.dratavik.android.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavik.android.R;

public class BinderView extends RelativeLayout {
    private RectF mBounds = new RectF();



    private String numberLabelText;
    private String ringLabelText;
    boolean hasRing =false ;

    public BinderView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public boolean getHasRing (){return  hasRing;}

    public void setHasRing(boolean hasRing) {
        this.hasRing = hasRing;
        // INVISIBLE keeps the ring's space in the layout, so hiding it does not move the labels.
        BinderRingView ringview = (BinderRingView) findViewById(R.id.ringview);
        if(hasRing) {
            ringview.setVisibility(VISIBLE);
        }else{

            ringview.setVisibility(INVISIBLE);
        }


    }


    public String getNumberLabelText() {
        return numberLabelText;
    }

    public void setNumberLabelText(String numberLabelText) {
        this.numberLabelText = numberLabelText;

        // Unlike setRingLabelText, this setter also calls update, which forces a redraw and
        // relayout after the text changes.
        TextView ringLabel = (TextView) findViewById(R.id.bindergraphic_view_number_label);
        ringLabel.setText(numberLabelText);
        update();

    }

    public String getRingLabelText() {
        return ringLabelText;
    }

    public void setRingLabelText(String ringLabelText) {
        this.ringLabelText = ringLabelText;

        TextView ringLabel = (TextView) findViewById(R.id.bindergraphic_view_ring_label);
        ringLabel.setText(ringLabelText);

    }



    public void update() {
        invalidate();
        requestLayout();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For example, 200x150 with no padding gives a 150px square placed at the top-left padding
        // corner.
        float diameter = Math.min(w - (getPaddingLeft() + getPaddingRight()),
                h - (getPaddingTop() + getPaddingBottom()));
        mBounds = new RectF(0, 0, diameter, diameter);
        mBounds.offsetTo(getPaddingLeft(), getPaddingTop());
      }


}
