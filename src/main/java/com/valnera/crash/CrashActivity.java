/*
 * Displays the text passed in the "CRASH" intent extra and offers a button that finishes every
 * activity tracked by CrashApplication. It registers itself through CrashBaseActivity, so that
 * button closes this screen too.
 */
package com.valnera.crash;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.ty.cardspremote.R;

public class CrashActivity extends CrashBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        ((TextView) findViewById(R.id.tv_crash)).setText(getIntent().getStringExtra("CRASH"));
        findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCrashApplication.clearAllActivity();
            }
        });
    }
}
