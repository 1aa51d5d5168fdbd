/*
 * Shows one prompt screen whose text and buttons depend on three boolean extras in the launching
 * Intent: missing network, failed check, update available, or already up to date. onCreate reads
 * the extras and picks a prompt. onWindowFocusChanged applies the same choice again each time the
 * window regains focus, so coming back from a system settings screen refreshes the view. Tapping
 * update either opens the store listing, or downloads an APK on a background thread into the
 * external cache. The download is checked against this app's package name and signatures, then
 * handed to the system installer through a FileProvider URI. Back handling depends on which of the
 * cancel and exit buttons is visible.
 */
package com.valnera.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;
import com.valnera.app.ty.cardspremote.R;
import com.valnera.crash.CrashBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AskUpdateActivity extends CrashBaseActivity {

    /**
     * Intent extra keys read in onCreate. NEED_NETWORK takes priority over CHECK_ENABLE, which
     * takes priority over SHOW_UPDATE.
     */
    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String SHOW_UPDATE = "SHOW_UPDATE";
    public static final String CHECK_ENABLE = "CHECK_ENABLE";

    /**
     * Stored update settings read and written here: the update channel, the latest version string
     * and the notice flag.
     */
    private UpdateSp mUpdateSp;

    private ProgressBar bar_prompt;
    private TextView tv_prompt;
    private CheckBox cb_no_prompt;
    private TextView bt_exit;
    private TextView bt_cancel;
    private TextView bt_update;
    private TextView bt_apply;
    /**
     * One listener serves every button and the checkbox, dispatching on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_exit:
                    // The application clears its activities before the process is killed, so the
                    // app ends instead of falling back to an earlier screen.
                    mCrashApplication.clearAllActivity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case R.id.bt_cancel:
                    finish();
                    break;
                case R.id.bt_update:
                    // The store channel opens the store listing, and shows a failure toast only
                    // when no app can handle the link.
                    if ("Google".equals(mUpdateSp.getUpdateNetwork())) {
                        if (!skipGoogle()) {
                            ToastUtils.show(R.string.update_fail);
                        }
                    } else {
                        // For latest version "1.2.3" and package com.valnera.app.ty.cardspremote,
                        // versionNo is "123" and appName is "cardspremote", giving <external
                        // cache>/cardspremote_123.apk. Because the version is in the file name, a
                        // later tap can reuse a finished download of the same version.
                        String versionNo = mUpdateSp.getLatestVersion().replace(".", "");
                        String appName = getPackageName().substring(getPackageName().lastIndexOf(".") + 1).toLowerCase();
                        mFilePath = getExternalCacheDir().getPath() + File.separator + appName + "_" + versionNo + ".apk";
                        // The URL is built from the package name with its dots removed plus the
                        // app name, so it carries no version.
                        String urlString = String.format("https://apk-storage.example/apk/%s/%s.apk", getPackageName().replace(".", ""), appName);
                        startDownload(urlString, mFilePath);
                    }
                    break;
                case R.id.bt_apply:
                    // In need-network mode this button opens system settings. Otherwise it
                    // requests the permission to install unknown apps, and the result callback
                    // installs the downloaded file.
                    if (mNeedNetWork) {
                        Intent localIntent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(localIntent);
                    } else {
                        // mInstallPermissionLauncher is registered in onCreate only in show-update
                        // mode on Android 8.0 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Uri packageUri = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                            mInstallPermissionLauncher.launch(intent);
                        }
                    }
                    break;
                case R.id.cb_no_prompt:
                    // The checkbox means "do not prompt", so its checked state is stored inverted
                    // as the notice flag.
                    mUpdateSp.setNoticeUpdate(!cb_no_prompt.isChecked());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Modes taken from the Intent extras; these defaults apply when an extra is missing.
     */
    private boolean mNeedNetWork = false;
    private boolean mShowUpdate = false;
    private boolean mCheckEnable = true;

    /**
     * APK path for the current version. It is set when update is tapped and read by the
     * install-permission callback.
     */
    private String mFilePath;
    /**
     * Volatile because it is set on the UI thread and cleared on the download thread. While true,
     * further taps do not start a parallel download.
     */
    private volatile boolean mDownloading = false;
    private ActivityResultLauncher<Intent> mInstallPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ask_update);

        mUpdateSp = UpdateSp.getInstance(this);

        tv_prompt = findViewById(R.id.tv_prompt);
        cb_no_prompt = findViewById(R.id.cb_no_prompt);
        // Shows the inverse of the stored notice flag, matching how the click handler writes it.
        cb_no_prompt.setChecked(!mUpdateSp.getNoticeUpdate());
        cb_no_prompt.setOnClickListener(mOnClickListener);
        bar_prompt = findViewById(R.id.bar_prompt);
        bar_prompt.setVisibility(View.INVISIBLE);
        bt_exit = findViewById(R.id.bt_exit);
        bt_exit.setOnClickListener(mOnClickListener);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_update = findViewById(R.id.bt_update);
        bt_update.setOnClickListener(mOnClickListener);
        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);

        Intent intent = getIntent();
        if (intent != null) {
            mNeedNetWork = intent.getBooleanExtra(NEED_NETWORK, false);
            mShowUpdate = intent.getBooleanExtra(SHOW_UPDATE, false);
            mCheckEnable = intent.getBooleanExtra(CHECK_ENABLE, true);
        }

        // Priority order: missing network first, then failed check, then update available versus
        // up to date.
        if (mNeedNetWork) {
            promptNeedNetwork();
        } else if (!mCheckEnable) {
            promptCheckFail();
        } else {
            if (mShowUpdate) {
                promptShowUpdate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The ActivityResult API requires registration before the activity starts, so
                    // this is done here rather than on click. A RESULT_OK return from the settings
                    // screen installs mFilePath.
                    mInstallPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            installApk(mFilePath);
                        }
                    });
                }
            } else {
                promptUnShowUpdate();
            }
        }
    }

    /**
     * Runs again whenever focus returns, for example after the settings screen opened by bt_apply
     * closes. In need-network mode the screen finishes once a network is active; otherwise the
     * current mode's prompt is restored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mNeedNetWork) {
                if (!checkNetWork()) {
                    promptNeedNetwork();
                } else {
                    mNeedNetWork = false;
                    finish();
                }
            } else if (!mCheckEnable) {
                promptCheckFail();
            } else {
                if (mShowUpdate) {
                    promptShowUpdate();
                } else {
                    promptUnShowUpdate();
                }
            }
        }
    }

    /**
     * Back follows the visible buttons: cancel only closes the screen and exit only ends the app.
     * Any other combination is ignored, such as need-network mode, where cancel is INVISIBLE
     * rather than GONE.
     */
    @Override
    public void onBackPressed() {
        if (bt_cancel.getVisibility() == View.VISIBLE && bt_exit.getVisibility() == View.GONE) {
            finish();
        } else if (bt_cancel.getVisibility() == View.GONE && bt_exit.getVisibility() == View.VISIBLE) {
            mCrashApplication.clearAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the first back press with the same rule as onBackPressed and consumes it, so
        // default back handling does not also run. Repeats from a held key fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (bt_cancel.getVisibility() == View.VISIBLE && bt_exit.getVisibility() == View.GONE) {
                finish();
            } else if (bt_cancel.getVisibility() == View.GONE && bt_exit.getVisibility() == View.VISIBLE) {
                mCrashApplication.clearAllActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Network-missing prompt offers exit and apply (open settings). Cancel and update are hidden
     * but keep their layout space.
     */
    private void promptNeedNetwork() {
        tv_prompt.setText(R.string.check_need_network);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.INVISIBLE);
        bar_prompt.setVisibility(View.INVISIBLE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.INVISIBLE);
        bt_update.setVisibility(View.INVISIBLE);
        bt_apply.setVisibility(View.VISIBLE);
    }

    /**
     * Update-available prompt with the do-not-prompt checkbox, cancel and update.
     */
    private void promptShowUpdate() {
        tv_prompt.setText(R.string.update_or_not);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.VISIBLE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.GONE);
        bt_cancel.setVisibility(View.VISIBLE);
        bt_update.setVisibility(View.VISIBLE);
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * For the store channel the update button is relabelled as confirm and still opens the store
     * listing. For other channels only a cancel button labelled confirm remains.
     */
    private void promptUnShowUpdate() {
        if ("Google".equals(mUpdateSp.getUpdateNetwork())) {
            tv_prompt.setText(R.string.check_latest_version);
            tv_prompt.setVisibility(View.VISIBLE);
            cb_no_prompt.setVisibility(View.GONE);
            bar_prompt.setVisibility(View.GONE);
            bt_exit.setVisibility(View.GONE);
            bt_cancel.setText(R.string.cancel);
            bt_cancel.setVisibility(View.VISIBLE);
            bt_update.setText(R.string.confirm);
            bt_update.setVisibility(View.VISIBLE);
        } else {
            tv_prompt.setText(R.string.current_version_is_latest);
            tv_prompt.setVisibility(View.VISIBLE);
            cb_no_prompt.setVisibility(View.GONE);
            bar_prompt.setVisibility(View.GONE);
            bt_exit.setVisibility(View.GONE);
            bt_cancel.setText(R.string.confirm);
            bt_cancel.setVisibility(View.VISIBLE);
            bt_update.setVisibility(View.GONE);
        }
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * Only exit remains visible, so back kills the app in this mode.
     */
    private void promptCheckFail() {
        tv_prompt.setText(R.string.check_fail);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.GONE);
        bt_update.setVisibility(View.GONE);
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * Any non-null active network info counts as online. An exception from the system service
     * counts as offline.
     */
    private boolean checkNetWork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return (info != null);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Called both from the permission callback on the UI thread and from the download thread, so
     * every view change goes through runOnUiThread. A missing file returns without any message.
     */
    public void installApk(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            return;
        }

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // From Android 7.0, file URIs cannot be passed to other apps, so the file is shared
            // through this app's FileProvider with a read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // On Android 8.0 and above the install needs the unknown-sources permission.
                // Without it the screen asks for it through bt_apply, and the file is kept for the
                // callback to install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tv_prompt.setText(R.string.install_other_unknown_apps);
                                bt_apply.setVisibility(View.VISIBLE);
                                cb_no_prompt.setVisibility(View.INVISIBLE);
                                bt_update.setVisibility(View.INVISIBLE);
                            }
                        });
                        return;
                    }
                }
            } else {
                installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Confirms that some activity can handle the install intent before starting it. If
            // none can, failure is shown and the package is deleted.
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(installIntent, 0);

            if (activities.size() > 0) {
                startActivity(installIntent);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        tv_prompt.setText(R.string.install_failed);
                        bt_apply.setVisibility(View.GONE);
                        cb_no_prompt.setVisibility(View.GONE);
                        bt_update.setVisibility(View.GONE);
                    }
                });
                // 安装失败，删除安装包，节省空间
                file.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    tv_prompt.setText(R.string.install_failed);
                    bt_apply.setVisibility(View.GONE);
                    cb_no_prompt.setVisibility(View.GONE);
                    bt_update.setVisibility(View.GONE);
                }
            });
            // 安装失败，删除安装包，节省空间
            file.delete();
        }
    }

    /**
     * Accepts the archive only if it parses, names this app's package, and carries exactly the
     * same set of signatures as the installed app. Comparing as sets ignores signature order, and
     * any parse or lookup exception rejects the file.
     */
    private boolean isPackageArchiveValid(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(ownInfo.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the Play Store page for this package when some app can show the link. Returns false if
     * none can or if starting it throws.
     */
    private boolean skipGoogle() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Guarded by mDownloading so repeated taps start only one worker. The UI switches to the
     * downloading state before the thread starts.
     */
    private void startDownload(final String urlPath, final String filePath) {
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        tv_prompt.setText(R.string.downloading);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A complete package from an earlier download, signed like this app, is installed directly
                File file = new File(filePath);
                if (file.exists()) {
                    // An empty leftover file, or one that fails the package check, is deleted and
                    // downloaded again.
                    if (file.length() == 0 || !isPackageArchiveValid(file)) {
                        file.delete();
                    } else {
                        installApk(filePath);
                        // This return happens before the try block, so its finally does not run
                        // and the flag must be reset here.
                        mDownloading = false;
                        return;
                    }
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                HttpURLConnection urlConnection = null;

                try {
                    file.createNewFile();
                    URL url = new URL(urlPath);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    inputStream = urlConnection.getInputStream();
                    outputStream = new FileOutputStream(file);
                    // Copies in 1 KB chunks. The loop stops at the first read that returns no
                    // bytes, which includes -1 at end of stream.
                    byte[] data = new byte[1024];
                    int len;
                    while ((len = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, len);
                    }
                    outputStream.flush();
                    // Closed before validation so the package manager parses the complete file;
                    // closing it again in finally has no effect.
                    outputStream.close();
                    // A package that fails the check takes the same path as a network error: the
                    // file is deleted and a download failure is shown.
                    if (!isPackageArchiveValid(file)) {
                        throw new IOException("Package archive does not match this app");
                    }
                    installApk(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tv_prompt.setText(R.string.download_failed);
                            cb_no_prompt.setVisibility(View.GONE);
                            bar_prompt.setVisibility(View.INVISIBLE);
                        }
                    });
                } finally {
                    // Reset first, so a later tap can retry even if closing the streams throws.
                    mDownloading = false;
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Each call to finish, including those from buttons and back, uses the fade animations instead
     * of the default transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
