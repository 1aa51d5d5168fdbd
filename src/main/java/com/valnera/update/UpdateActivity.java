/*
 * Base activity that turns update-check results into prompts by starting AskUpdateActivity in the
 * matching mode. onCreate registers a listener on the update helper. A disabled check opens the
 * check-failed prompt, and a true notice flag opens the update prompt before canUpdate is called.
 * checkUpdate opens the network prompt when offline, and otherwise requests either a license check
 * or a version check depending on mNeedChecked. Subclasses can override canUpdate and
 * clearFragmentsTag, and back presses send the task to the background instead of closing it.
 */
package com.valnera.update;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valnera.crash.CrashBaseActivity;

import java.util.List;

public class UpdateActivity extends CrashBaseActivity {

    /**
     * Bundle key holding saved fragment state; it is removed both when state is saved and when it
     * is restored.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";

    private UpdateHelper mUpdateHelper;

    /**
     * Selects the branch in checkUpdate. It starts false, and a successful check sets it to false
     * again.
     */
    private boolean mNeedChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removed before super.onCreate so the base class never restores the saved fragments.
        if (savedInstanceState != null && clearFragmentsTag()) {
            // 移除 Fragment 的自动保存功能
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);

        mUpdateHelper = UpdateHelper.getInstance(this);
        mUpdateHelper.setUpdateNoticeListener(new UpdateHelper.UpdateNoticeListener() {
            @Override
            public void onCheckEnable(boolean checkEnable) {
                if (!checkEnable) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra(AskUpdateActivity.CHECK_ENABLE, false);
                    // If AskUpdateActivity is already on top, SINGLE_TOP delivers the intent to
                    // that instance instead of creating another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    mNeedChecked = false;
                }
            }

            @Override
            public void onGooglePlayError() {

            }

            @Override
            public void onNoticeUpdate(boolean noticeUpdate) {
                if (noticeUpdate) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra(AskUpdateActivity.SHOW_UPDATE, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // canUpdate runs whether or not the update prompt was shown.
                canUpdate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && clearFragmentsTag()) {
            // 移除 Fragment 的自动保存功能
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    @Override
    public void onBackPressed() {
        // Back keeps this activity alive by moving the whole task to the background.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }
        // Other keys are reported as unhandled without calling super.
        return false;
    }

    /**
     * True only when a process named like the package is at foreground importance. A null process
     * list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * When offline, only the need-network prompt is shown and no request is made.
     */
    protected void checkUpdate() {
        if (mNeedChecked) {
            if (!mUpdateHelper.checkNetWork()) {
                Intent intent = new Intent(this, AskUpdateActivity.class);
                intent.putExtra(AskUpdateActivity.NEED_NETWORK, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                String url = String.format("https://app-service.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", getPackageName());
                mUpdateHelper.checkLicense(url);
            }
        } else {
            String url = String.format("https://app-service.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", getPackageName());
            mUpdateHelper.checkUrlVersion(url);
        }
    }

    protected boolean clearFragmentsTag() {
        return true;
    }

    protected void canUpdate() {

    }
}
