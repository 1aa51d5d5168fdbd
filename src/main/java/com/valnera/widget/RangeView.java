/*
 * Shows a two-axis pad: a crosshair through the middle and a round thumb the user drags. The thumb
 * picks an integer column from 0 to mWidthMax and a row from 0 to mHeightMax, with row 0 at the
 * bottom. onSizeChanged turns the view size into pixels per step, which both the touch path in
 * checkXY and the setters use to place the thumb. Touches are clamped to the area rather than
 * rejected, and the listener hears the start, change and stop of each drag.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnera.app.ty.cardspremote.R;

/**
 * 区域设置控件。
 * 控件的宽高可不相同，横轴、竖轴可设不同范围。
 */

public class RangeView extends View {
    /**
     * Both start at 7, the middle of the default range of 14.
     */
    private int mWidthProgress = 7;
    private int mHeightProgress = 7;
    private int mWidthMax;
    private int mHeightMax;

    public interface OnChangeListener {
        void onChanged(RangeView rangeView, boolean fromUser);

        void onStartTrackingTouch(RangeView rangeView);

        void onStopTrackingTouch(RangeView rangeView);
    }

    /**
     * No-op default, so callbacks need no checks until setOnChangeListener replaces it.
     */
    private OnChangeListener mListener = new OnChangeListener() {
        @Override
        public void onChanged(RangeView rangeView, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(RangeView rangeView) {
        }

        @Override
        public void onStopTrackingTouch(RangeView rangeView) {
        }
    };

    public RangeView(Context context) {
        this(context, null);
    }

    public RangeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomView);

        try {
            // Without attributes both ranges are 14 steps and the thumb is 50 px across.
            mWidthMax = typedArray.getInt(R.styleable.CustomView_widthMax, 14);
            mHeightMax = typedArray.getInt(R.styleable.CustomView_heightMax, 14);
            mThumbSize = typedArray.getDimensionPixelSize(R.styleable.CustomView_thumbSize, 50);
            typedArray.getResourceId(R.styleable.CustomView_thumbDrawable, R.drawable.volume);
        } finally {
            typedArray.recycle();
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStrokeWidth(5);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mThumbPointF = new PointF();
    }

    private int mWidth;
    private int mHeight;
    private float mWidthScale;
    private float mHeightScale;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes as given, whatever their mode. The layout math and checkXY read
        // these fields, not getWidth or getHeight.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pixels per step on each axis, after leaving half a thumb at each end. Width 750, thumb
        // 50 and max 14 give 700/14 = 50, so progress 7 puts the thumb centre at 25 + 350 = 375,
        // the middle. Y is flipped so that progress grows upward.
        mWidthScale = (float) (mWidth - mThumbSize) / mWidthMax;
        mHeightScale = (float) (mHeight - mThumbSize) / mHeightMax;

        mThumbPointF.x = mThumbSize / 2 + mWidthScale * mWidthProgress;
        mThumbPointF.y = mHeight - mThumbSize / 2 - mHeightScale * mHeightProgress;
    }

    private Paint mPaint;
    private final PointF mThumbPointF;
    private int mThumbSize;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(0, mHeight / 2f, mWidth, mHeight / 2f, mPaint);
        canvas.drawLine(mWidth / 2f, 0, mWidth / 2f, mHeight, mPaint);
        // mPaint keeps the default FILL style, so the thumb is a solid disc of diameter
        // mThumbSize; the stroke width and round cap shape only the lines.
        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mThumbSize / 2f, mPaint);
    }

    private boolean mDown = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view falls back to default handling. Otherwise every event is consumed, so
        // moves keep arriving after the down.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Every point is accepted and clamped, so a move always updates. A move with no
                // drag tracked starts one.
                checkXY(x, y);
                if (mDown) {
                    mListener.onChanged(this, true);
                } else {
                    mDown = true;
                    mListener.onStartTrackingTouch(this);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // A down moves the thumb and reports a start, but not a change.
                checkXY(x, y);
                mDown = true;
                mListener.onStartTrackingTouch(this);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mDown) {
                    mDown = false;
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void checkXY(float x, float y) {
        // The thumb follows the finger exactly while progress is truncated, so the thumb does not
        // snap to a step. At the clamps it sits half a thumb in from the edge.
        if (x < mThumbSize / 2f) {
            mThumbPointF.x = mThumbSize / 2f;
            mWidthProgress = 0;
        } else if (x > mWidth - mThumbSize / 2f) {
            mThumbPointF.x = mWidth - mThumbSize / 2f;
            mWidthProgress = mWidthMax;
        } else {
            mThumbPointF.x = x;
            mWidthProgress = (int) ((x - mThumbSize / 2f) / mWidthScale);
        }

        if (y < mThumbSize / 2f) {
            mThumbPointF.y = mThumbSize / 2f;
            mHeightProgress = mHeightMax;
        } else if (y > mHeight - mThumbSize / 2f) {
            mThumbPointF.y = mHeight - mThumbSize / 2f;
            mHeightProgress = 0;
        } else {
            mThumbPointF.y = y;
            // Progress is measured up from the bottom. Height 750, thumb 50 and max 14 give a
            // scale of 50, so y 400 yields (750-400-25)/50 = 6.5, truncated to 6.
            mHeightProgress = (int) ((mHeight - y - mThumbSize / 2f) / mHeightScale);
        }
    }

    /**
     * There is no clamping. Before the first onSizeChanged the scale is 0, but onSizeChanged later
     * recomputes the thumb from the stored progress.
     */
    public void setWidthProgress(int widthProgress) {
        if (mWidthProgress != widthProgress) {
            mWidthProgress = widthProgress;
            mThumbPointF.x = mThumbSize / 2 + mWidthScale * mWidthProgress;
            invalidate();
            mListener.onChanged(this, false);
        }
    }

    public int getWidthProgress() {
        return mWidthProgress;
    }

    public int getWidthMax() {
        return mWidthMax;
    }

    /**
     * Same rules as setWidthProgress, with y measured up from the bottom edge.
     */
    public void setHeightProgress(int heightProgress) {
        if (mHeightProgress != heightProgress) {
            mHeightProgress = heightProgress;
            mThumbPointF.y = mHeight - mThumbSize / 2 - mHeightScale * mHeightProgress;
            invalidate();
            mListener.onChanged(this, false);
        }
    }

    public int getHeightProgress() {
        return mHeightProgress;
    }

    public int getHeightMax() {
        return mHeightMax;
    }

    /**
     * Sets both axes with one redraw and one callback. It returns early only when both values
     * already match.
     */
    public void setProgress(int widthProgress, int heightProgress) {
        if (mWidthProgress == widthProgress
                && mHeightProgress == heightProgress) {
            return;
        }

        mWidthProgress = widthProgress;
        mThumbPointF.x = mThumbSize / 2 + mWidthScale * mWidthProgress;

        mHeightProgress = heightProgress;
        mThumbPointF.y = mHeight - mThumbSize / 2 - mHeightScale * mHeightProgress;

        invalidate();
        mListener.onChanged(this, false);
    }

    /**
     * Replaces the no-op default listener.
     */
    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

}
