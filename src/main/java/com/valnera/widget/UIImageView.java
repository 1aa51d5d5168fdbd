/*
 * An ImageView that draws its content description as a centred label on top of the image.
 */
package com.valnera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class UIImageView extends ImageView {
    private final Paint mWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UIImageView(Context context) {
        this(context, null);
    }

    public UIImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWordPaint.setTextAlign(Paint.Align.CENTER);
        // The 14 sp size is converted to pixels for this display, so the label follows the user's
        // font scale.
        mWordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /** The placeholder art has no picture: the button's word, its content description, is written over it. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            // Centres the text box vertically, because ascent is negative: with height 100, ascent
            // -13 and descent 3 the baseline is (100 + 13 - 3) / 2 = 55, so the text spans 42 to
            // 58.
            canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - mWordPaint.ascent() - mWordPaint.descent()) / 2f, mWordPaint);
        }
    }
}
