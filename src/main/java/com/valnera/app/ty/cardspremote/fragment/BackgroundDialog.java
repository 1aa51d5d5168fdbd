/*
 * Shows a two-button dialog and reports the button pressed to an OnButtonListener. Each button
 * dismisses the dialog first and then calls its listener method. setOnButtonListener must
 * therefore be called before the user can press a button.
 */
package com.valnera.app.ty.cardspremote.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valnera.app.ty.cardspremote.R;

public class BackgroundDialog extends Dialog {

    private OnButtonListener mOnButtonListener;

    public BackgroundDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);
        findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mOnButtonListener.onExit();
            }
        });
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mOnButtonListener.onConfirm();
            }
        });
    }

    public void setOnButtonListener(OnButtonListener listener) {
        mOnButtonListener = listener;
    }

    /**
     * Each method runs once per button press, after the dialog has already been dismissed.
     */
    public interface OnButtonListener {
        void onExit();

        void onConfirm();
    }
}
