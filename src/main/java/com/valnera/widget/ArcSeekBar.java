/*
 * Draws a square dial with a 270-degree track that opens at the bottom. The user drags a round
 * thumb along the track to pick an integer progress from 0 up to a maximum. onMeasure fixes the
 * side, and onSizeChanged derives the bar width, the track radius and the thumb position from it.
 * onDraw paints rings, arcs, ticks and the thumb from those fields. Touches go to checkXY, which
 * uses calculateAngle to turn a point into a progress and a thumb position; the listener hears the
 * start, change and stop of each drag, and setProgress and setMax repeat the thumb placement for
 * values set from code.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnera.app.ty.cardspremote.R;

public class ArcSeekBar extends View {
    /**
     * Current value. Touch input keeps it within 0 to mMax, but setProgress does not clamp it.
     */
    private int mProgress;
    /**
     * The arc maps 0..mMax onto 270 degrees, so each step covers 270/mMax degrees, for example 2.7
     * with the default of 100.
     */
    private int mMax;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever their mode and keeps the smaller, so a 600 by 800 spec
        // gives a 600 by 600 view; every geometry value below is derived from mSide.
        int sideW = MeasureSpec.getSize(widthMeasureSpec);
        int sideH = MeasureSpec.getSize(heightMeasureSpec);
        mSide = Math.min(sideW, sideH);
        setMeasuredDimension(mSide, mSide);
    }

    public interface OnChangeListener {
        void onChanged(ArcSeekBar arcSeekBar, boolean fromUser);
        void onStartTrackingTouch(ArcSeekBar arcSeekBar);
        void onStopTrackingTouch(ArcSeekBar arcSeekBar);
    }

    /**
     * No-op default, so the touch and setter code can call the listener without checks until
     * setOnChangeListener replaces it.
     */
    private OnChangeListener mListener = new OnChangeListener() {
        @Override
        public void onChanged(ArcSeekBar arcSeekBar, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(ArcSeekBar arcSeekBar) {
        }

        @Override
        public void onStopTrackingTouch(ArcSeekBar arcSeekBar) {
        }
    };

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int progressColor;
        // Without attributes the view uses max 100, progress 54, a centre radius of 100 px and a
        // default progress colour.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomView);
        try {
            mMax = typedArray.getInt(R.styleable.CustomView_maxProgress, 100);
            mProgress = typedArray.getInt(R.styleable.CustomView_currentProgress, 54);
            mCenterRadius = typedArray.getDimensionPixelSize(R.styleable.CustomView_centerRadius, 100);
            progressColor = typedArray.getColor(R.styleable.CustomView_progressColor, 0xFF9CB9D9);
        } finally {
            typedArray.recycle();
        }

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setColor(0xFFFFFFFF);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(progressColor);

        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(0xFF888888);

        // Colour and style are set on each onDraw, because this one paint both fills and outlines
        // the thumb.
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStrokeWidth(5);

        mThumbPointF = new PointF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The space between the centre circle and the edge is split into four bar widths. Side 600
        // with centre radius 100 gives (300-100)/4 = 50, so mRadius is 250, the middle of a
        // two-bar-wide track band that reaches the edge.
        mBarWidth = (mSide / 2 - mCenterRadius) / 4;
        mRadius = mSide / 2 - mBarWidth;
        // The angle runs clockwise from the bottom: 45 degrees at progress 0 (bottom left) and 315
        // at mMax (bottom right). With sin subtracted from x and cos added to y, 54 of 100 gives
        // 190.8 degrees, just right of the top.
        double radian = Math.toRadians(270F * mProgress / mMax + 45);
        mThumbPointF.x = (float) (mSide / 2 - mRadius * Math.sin(radian));
        mThumbPointF.y = (float) (mSide / 2 + mRadius * Math.cos(radian));
    }

    private final Paint mBarPaint;
    private final Paint mProgressPaint;
    private final Paint mScalePaint;
    private final Paint mThumbPaint;
    private float mCenterRadius;
    private final PointF mThumbPointF;
    private float mBarWidth;
    private int mSide;
    private float mRadius;

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke of mBarWidth centred on mCenterRadius + mBarWidth/2 paints a ring from
        // mCenterRadius out to mCenterRadius + mBarWidth.
        mBarPaint.setStrokeWidth(mBarWidth);
        canvas.drawCircle(mSide / 2, mSide / 2, mCenterRadius + mBarWidth / 2, mBarPaint);

        float sweepAngle = 270F * mProgress / mMax;
        // Inset by 3.5 bar widths, this oval has radius mCenterRadius + mBarWidth/2, the same as
        // the centre ring, so the progress arc and outer ticks drawn on it lie over that ring.
        RectF outerRectF = new RectF(mBarWidth * 3 + mBarWidth / 2, mBarWidth * 3 + mBarWidth / 2,
                mSide - mBarWidth * 3 - mBarWidth / 2, mSide - mBarWidth * 3 - mBarWidth / 2);
        mProgressPaint.setStrokeWidth(mBarWidth);
        // Canvas angles run clockwise from 3 o'clock, so this arc starts at the bottom (90),
        // covers the extra 45 degrees up to where the track begins (135), and then follows the
        // progress.
        canvas.drawArc(outerRectF, 90f, 45f + sweepAngle, false, mProgressPaint);

        mBarPaint.setStrokeWidth(mBarWidth * 2);
        // A stroke of 2*mBarWidth on radius mRadius fills the band from mSide/2 - 2*mBarWidth out
        // to the view edge. The white track spans 135 to 405 degrees, and the progress arc is
        // painted over it.
        RectF innerRectF = new RectF(mBarWidth, mBarWidth, mSide - mBarWidth, mSide - mBarWidth);
        canvas.drawArc(innerRectF, 135F, 270F, false, mBarPaint);
        mProgressPaint.setStrokeWidth(mBarWidth * 2);
        canvas.drawArc(innerRectF, 135F, sweepAngle, false, mProgressPaint);

        // Draws 24 ticks 15 degrees apart, starting at the bottom. Each gets a 1-degree mark on
        // the centre ring, and only i 3..21 (135 to 405 degrees) fall on the track, where a
        // 0.5-degree mark is centred on the same angle.
        for (int i = 0; i < 24; i++) {
            float startAngle = 15 * i + 90f - 0.5f;
            mScalePaint.setStrokeWidth(mBarWidth);
            canvas.drawArc(outerRectF, startAngle, 1f, false, mScalePaint);
            if (i >= 3 && i <= 21) {
                mScalePaint.setStrokeWidth(mBarWidth * 2);
                canvas.drawArc(innerRectF, startAngle + 0.25f, 0.5f, false, mScalePaint);
            }
        }

        // The same paint first fills the thumb disc and then outlines it with a 5 px stroke, so
        // its colour and style are reset in this order on every draw.
        mThumbPaint.setColor(0xFFFFFFFF);
        mThumbPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mBarWidth, mThumbPaint);
        mThumbPaint.setColor(0xFF888888);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setStrokeWidth(5);
        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mBarWidth, mThumbPaint);
    }

    /**
     * True while a drag is being tracked, so that start and stop are each reported once per drag.
     */
    private boolean mDown = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view falls back to default handling. Otherwise every event is consumed, so
        // moves keep arriving even when the down landed off the track.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A move that enters the track with no drag tracked starts one there. Leaving the
                // track ends the drag, and moving back in starts a new one.
                if (checkXY(x, y)) {
                    if (mDown) {
                        mListener.onChanged(this, true);
                    } else {
                        mDown = true;
                        mListener.onStartTrackingTouch(this);
                    }
                    invalidate();
                } else if (mDown) {
                    mDown = false;
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A down starts tracking only on the track band. It reports a start but no change,
                // even though checkXY has already moved the thumb and progress.
                if (checkXY(x, y)) {
                    mDown = true;
                    mListener.onStartTrackingTouch(this);
                    invalidate();
                }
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

    /**
     * Returns false and leaves state untouched for points inside the inner edge of the track band.
     * Otherwise it moves the thumb and sets progress as a side effect.
     */
    private boolean checkXY(float x, float y) {
        float xx = x - mSide / 2;
        float yy = y - mSide / 2;

        if (xx * xx + yy * yy < (mSide / 2 - mBarWidth * 2) * (mSide / 2 - mBarWidth * 2)) {
            return false;
        }
        float angle = calculateAngle(x, y);
        final double radian45 = Math.toRadians(45);
        // Below 45 or above 315 degrees the point lies in the bottom gap, so the thumb snaps to
        // the nearer end of the track.
        if (angle < 45) {
            mThumbPointF.x = (float) (mSide / 2 - mRadius * Math.sin(radian45));
            mThumbPointF.y = (float) (mSide / 2 + (mSide / 2 - mBarWidth) * Math.cos(radian45));
            mProgress = 0;
        } else if (angle > 315) {
            mThumbPointF.x = (float) (mSide / 2 + mRadius * Math.sin(radian45));
            mThumbPointF.y = (float) (mSide / 2 + (mSide / 2 - mBarWidth) * Math.cos(radian45));
            mProgress = mMax;
        } else {
            // Projects the touch onto the track circle. With mMax 100, a touch straight above the
            // centre has angle 180, giving (180-45)/270*100 = 50; the cast truncates toward zero.
            mThumbPointF.x = (float) (mRadius * xx / Math.sqrt(xx * xx + yy * yy) + mSide / 2);
            mThumbPointF.y = (float) (mRadius * yy / Math.sqrt(xx * xx + yy * yy) + mSide / 2);
            mProgress = (int) (mMax * (angle - 45) / 270F);
        }
        return true;
    }

    // Angle in degrees, measured clockwise from the bottom of the view.
    private float calculateAngle(float x, float y) {
        float xx = x - mSide / 2;
        float yy = y - mSide / 2;
        // atan2 gives -180..180 with y pointing down, and the branches shift that to 0..360 from
        // the bottom. Directly left yields 90, above 180, right 270, and bottom right (atan2 45)
        // 315.
        double r = Math.atan2(yy, xx) / Math.PI * 180;
        if (yy < 0) {
            r = 270 + r;
        } else if (yy > 0) {
            if (xx > 0) {
                r = 270 + r;
            } else {
                r -= 90;
            }
        } else if (xx < 0) {
            r = 90;
        } else {
            r = 270;
        }
        return (float) r;
    }

    /**
     * Bar width, radius and thumb position are otherwise derived only in onSizeChanged, so it is
     * rerun with the current size.
     */
    public void setCenterRadius(float centerRadius) {
        mCenterRadius = centerRadius;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * There is no clamping to 0..mMax. An equal value returns early without a callback, and a
     * change is reported with fromUser false.
     */
    public void setProgress(int progress) {
        if (mProgress == progress) {
            return;
        }
        mProgress = progress;
        double radian = Math.toRadians(270F * mProgress / mMax + 45);
        mThumbPointF.x = (float) (mSide / 2 - mRadius * Math.sin(radian));
        mThumbPointF.y = (float) (mSide / 2 + mRadius * Math.cos(radian));
        invalidate();
        mListener.onChanged(this, false);
    }

    /**
     * Lowering the maximum pulls progress down to it. The thumb is recomputed because the same
     * progress maps to a new angle: 50 of 100 sits at 180 degrees, but 50 of 200 at 112.5.
     */
    public void setMax(int max) {
        if (mMax == max) {
            return;
        }
        mMax = max;
        if (mProgress > mMax) {
            mProgress = mMax;
        }
        double radian = Math.toRadians(270F * mProgress / mMax + 45);
        mThumbPointF.x = (float) (mSide / 2 - mRadius * Math.sin(radian));
        mThumbPointF.y = (float) (mSide / 2 + mRadius * Math.cos(radian));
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
