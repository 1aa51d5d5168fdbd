package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class UIImageView extends ImageView {

    public UIImageView(Context context) {
        super(context);
    }

    public UIImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
