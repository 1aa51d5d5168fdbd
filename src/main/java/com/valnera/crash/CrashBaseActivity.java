/*
 * Base activity that registers each instance with CrashApplication when it is created and
 * unregisters it when it is destroyed.
 */
package com.valnera.crash;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class CrashBaseActivity extends FragmentActivity {

    protected CrashApplication mCrashApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the app's Application class to be CrashApplication, otherwise this cast throws.
        mCrashApplication = (CrashApplication) getApplication();
        mCrashApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        mCrashApplication.removeActivity(this);
        super.onDestroy();
    }
}
