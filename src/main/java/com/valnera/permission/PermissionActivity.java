/*
 * Shows a dialog-style screen that takes runtime permissions and device settings (GPS, all-files
 * access, overlay window, Wi-Fi, network) from the launching Intent and walks the user through
 * them. Each tap of Apply handles only the first pending kind, in a fixed order: runtime
 * permissions, then overlay, GPS, all-files access, Wi-Fi, network. Result callbacks, the
 * connectivity receiver and the recheck in onResume clear each item once it is satisfied and
 * broadcast the outcome to this package through PermissionCallback actions. checkFinish then
 * closes with RESULT_OK once nothing remains, while Cancel closes with RESULT_CANCELED and the
 * back key is ignored.
 */
package com.valnera.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.app.ty.cardspremote.R;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.update.AskUpdateActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends CrashBaseActivity, which supplies the mCrashApplication field used in onStart.
 */
public class PermissionActivity extends CrashBaseActivity {

    /**
     * Intent extra keys read by initIntent: the NEED_ keys are booleans defaulting to false, each
     * _PROMPT key is a string that replaces a row's text only when non-empty,
     * NEED_SYSTEM_ALERT_WINDOW_TYPE is an int defaulting to 0, and PERMISSION_ARRAY is a String
     * array.
     */
    public static final String PERMISSION_ARRAY = "PERMISSION_ARRAY";
    public static final String NEED_GPS = "NEED_GPS";
    public static final String NEED_GPS_PROMPT = "NEED_GPS_PROMPT";
    public static final String NEED_ALL_FILE_ACCESS = "NEED_ALL_FILE_ACCESS";
    public static final String NEED_ALL_FILE_ACCESS_PROMPT = "NEED_ALL_FILE_ACCESS_PROMPT";
    public static final String NEED_SYSTEM_ALERT_WINDOW = "NEED_SYSTEM_ALERT_WINDOW";
    public static final String NEED_SYSTEM_ALERT_WINDOW_PROMPT = "NEED_SYSTEM_ALERT_WINDOW_PROMPT";
    public static final String NEED_SYSTEM_ALERT_WINDOW_TYPE = "NEED_SYSTEM_ALERT_WINDOW_TYPE";
    public static final String NEED_WIFI = "NEED_WIFI";
    public static final String NEED_WIFI_PROMPT = "NEED_WIFI_PROMPT";
    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String NEED_NETWORK_PROMPT = "NEED_NETWORK_PROMPT";

    private TextView bt_cancel;
    private TextView bt_apply;
    private TextView tv_title;
    private LinearLayout ll_header;
    private ListView lv_permission;
    private TextView tv_all_file_access;
    private TextView tv_gps;
    private TextView tv_system_alert_window;
    private TextView tv_wifi;
    private TextView tv_network;

    /**
     * Holds the runtime permissions still pending; items are removed as they are granted, and an
     * empty adapter is one of checkFinish's conditions.
     */
    PermissionAdapter mPermissionAdapter;
    private ActivityResultLauncher<Intent> mSystemAlertWindowLauncher;
    private ActivityResultLauncher<Intent> mWifiOpenLauncher;

    /**
     * Shared by both buttons and told apart by view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch ( v.getId() ) {

                case R.id.bt_cancel:{
                    PermissionActivity.this.setResult(Activity.RESULT_CANCELED, null);
                    PermissionActivity.this.finish();
                    break;
                }

                case R.id.bt_apply:{
                    // The branches are checked in priority order and only the first pending kind
                    // is acted on, so the user taps Apply again for each following step.
                    if ( mPermissionAdapter.getCount() > 0 ) {
                        String[] permissionNameArray = mPermissionAdapter.getPermissions();
                        // All pending names go to the system in one request; the outcome arrives
                        // in the mPermissionAskLauncher callback.
                        mPermissionAskLauncher.launch(permissionNameArray);

                    } else if ( mNeedSystemAlertWindow ) {
                        // Lowercasing lets the comparisons below match however the manufacturer
                        // string is capitalised.
                        String thisMobileBrand = Build.MANUFACTURER.toLowerCase();
                        // For the two listed maker names with the background type, a
                        // maker-specific page is opened with plain startActivity, so no result
                        // callback fires; the check in onResume detects the grant when the user
                        // comes back.
                        if (("xiaomi".equals(thisMobileBrand) || "vivo".equals(thisMobileBrand)) && mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND) {
                            try {
                                Intent intent = goIntentSetting(thisMobileBrand);
                                PermissionActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                PermissionActivity.this.systemConfig();
                            }
                            ToastUtils.show(R.string.allow_permissions);
                        } else {
                            // The standard overlay settings page for this package; its return is
                            // handled by mSystemAlertWindowLauncher.
                            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            overlayIntent.setData(Uri.parse("package:" + PermissionActivity.this.getPackageName()));
                            mSystemAlertWindowLauncher.launch(overlayIntent);
                        }
                    } else if ( mNeedGPS ) {
                        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mGpsEnableLauncher.launch(gpsIntent);
                    } else if ( mNeedAllFileAccess ) {
                        Intent allFileAccessIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        allFileAccessIntent.setData(Uri.parse("package:" + PermissionActivity.this.getPackageName()));
                        mStorageEnableLauncher.launch(allFileAccessIntent);
                    } else if ( mNeedWifi ) {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        mWifiOpenLauncher.launch(wifiIntent);
                    } else if ( mNeedNetwork ) {
                        // Started without a launcher because network availability is reported by
                        // mNetworkReceiver, not by the settings screen returning.
                        Intent navWirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        PermissionActivity.this.startActivity(navWirelessSettingsIntent);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Set from the Intent by initIntent and cleared only when the matching check succeeds;
     * checkFinish needs every one of them false.
     */
    private boolean mNeedGPS = false;
    private boolean mNeedAllFileAccess = false;
    private boolean mNeedSystemAlertWindow = false;
    /**
     * Compared with PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND to choose the
     * settings path and the default text, and copied into every overlay broadcast.
     */
    private int mNeedSystemAlertWindowType = 0;
    private boolean mNeedWifi = false;
    private boolean mNeedNetwork = false;

    /**
     * Stays true until the first onResume finishes, so that first resume skips the rechecks that
     * only matter after returning from another screen.
     */
    private boolean mFirstStart = true;

    /**
     * Called from onCreate and onNewIntent. Each flag is overwritten from the extras, so a missing
     * extra resets it to false, and each row is shown or hidden to match. A null intent leaves all
     * state unchanged.
     */
    private void initIntent(Intent intent) {
        if ( intent != null ) {
            mNeedGPS = intent.getBooleanExtra(NEED_GPS, false);
            if ( mNeedGPS ) {
                String prompt = intent.getStringExtra(NEED_GPS_PROMPT);
                // The layout's own text stays when the prompt is null or empty.
                if ( ! TextUtils.isEmpty(prompt) ) {
                    tv_gps.setText(prompt);
                }
                tv_gps.setVisibility(View.VISIBLE);

            } else {
                tv_gps.setVisibility(View.GONE);
            }

            mNeedAllFileAccess = intent.getBooleanExtra(NEED_ALL_FILE_ACCESS, false);
            if ( mNeedAllFileAccess ) {
                String prompt = intent.getStringExtra(NEED_ALL_FILE_ACCESS_PROMPT);
                if ( ! TextUtils.isEmpty(prompt) ) {
                    tv_all_file_access.setText(prompt);
                }
                tv_all_file_access.setVisibility(View.VISIBLE);

            } else {
                tv_all_file_access.setVisibility(View.GONE);
            }

            mNeedSystemAlertWindow = intent.getBooleanExtra(NEED_SYSTEM_ALERT_WINDOW, false);
            // Read even when the overlay is not needed, so the type always reflects the latest
            // Intent.
            mNeedSystemAlertWindowType = intent.getIntExtra(NEED_SYSTEM_ALERT_WINDOW_TYPE, 0);
            if ( mNeedSystemAlertWindow ) {
                String prompt = intent.getStringExtra(NEED_SYSTEM_ALERT_WINDOW_PROMPT);
                if ( ! TextUtils.isEmpty(prompt) ) {
                    tv_system_alert_window.setText(prompt);
                } else {
                    // With no prompt, the default text depends on the type: the background wording
                    // for the background type, the floating-window wording otherwise.
                    if (mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND) {
                        tv_system_alert_window.setText(R.string.requires_display_window_in_background);
                    } else {
                        tv_system_alert_window.setText(R.string.requires_display_float_window);
                    }
                }
                tv_system_alert_window.setVisibility(View.VISIBLE);

            } else {
                tv_system_alert_window.setVisibility(View.GONE);
            }

            mNeedWifi = intent.getBooleanExtra(NEED_WIFI, false);
            if ( mNeedWifi ) {
                String needWifiPrompt = intent.getStringExtra(NEED_WIFI_PROMPT);
                if ( ! TextUtils.isEmpty(needWifiPrompt) ) {
                    tv_wifi.setText(needWifiPrompt);
                }
                tv_wifi.setVisibility(View.VISIBLE);
            } else {
                tv_wifi.setVisibility(View.GONE);
            }

            mNeedNetwork = intent.getBooleanExtra(NEED_NETWORK, false);
            if ( mNeedNetwork ) {
                // Registers the connectivity receiver right away; onStart registers it again after
                // an onStop has removed it.
                initNetworkReceiver();
                String needNetworkPrompt = intent.getStringExtra(NEED_NETWORK_PROMPT);
                if (TextUtils.isEmpty(needNetworkPrompt) == false) {
                    tv_network.setText(needNetworkPrompt);
                }
                tv_network.setVisibility(View.VISIBLE);

            } else {
                tv_network.setVisibility(View.GONE);
            }

            // Runtime permission names go to the adapter; the list section is hidden below when
            // that leaves it empty.
            String[] permissionNameArray = intent.getStringArrayExtra(PERMISSION_ARRAY);
            mPermissionAdapter.addPermissions(permissionNameArray);
            // With no runtime permissions pending, the title, header and list are hidden, leaving
            // only the settings rows visible.
            if ( mPermissionAdapter.getCount() == 0 ) {
                tv_title.setVisibility(View.GONE);
                ll_header.setVisibility(View.GONE);
                lv_permission.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-null exactly while registered; onStop unregisters it and sets it back to null.
     */
    private BroadcastReceiver mNetworkReceiver = null;

    @SuppressLint("MissingPermission")
    private void initNetworkReceiver() {
        // Guards against a second registration, since both initIntent and onStart call this
        // method.
        if (mNetworkReceiver != null) {
            return;
        }
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity change sends ACTION_NETWORK_STATUS_CHANGED, limited to this
                // package, with EXTRA_NETWORK_STATE set to the current availability.
                Intent broadcast = new Intent(PermissionCallback.ACTION_NETWORK_STATUS_CHANGED);
                broadcast.setPackage(getPackageName());
                // Availability comes from PermissionHelper.checkNetworkAvailable rather than from
                // the received intent.
                boolean state = PermissionHelper.checkNetworkAvailable(PermissionActivity.this);
                if ( state ) {
                    tv_network.setVisibility(View.GONE);
                    mNeedNetwork = false;
                    broadcast.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, true);
                    PermissionActivity.this.sendBroadcast(broadcast);
                    // Finishes the screen when the network was the last thing outstanding.
                    checkFinish();
                } else {
                    broadcast.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, false);
                    PermissionActivity.this.sendBroadcast(broadcast);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * The result launchers below are created in onCreate because the Activity Result API requires
     * registration before the activity reaches the STARTED state.
     */
    private ActivityResultLauncher<Intent> mGpsEnableLauncher;
    private ActivityResultLauncher<Intent> mStorageEnableLauncher;
    private ActivityResultLauncher<String[]> mPermissionAskLauncher;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);

        tv_title = findViewById(R.id.tv_title);
        ll_header = findViewById(R.id.ll_header);
        lv_permission =findViewById( R.id.lv_permission);
        mPermissionAdapter = new PermissionAdapter();
        lv_permission.setAdapter(mPermissionAdapter);
        tv_all_file_access = findViewById(R.id.tv_all_file_access);
        tv_gps = findViewById(R.id.tv_gps);
        tv_system_alert_window = findViewById(R.id.tv_system_alert_window);
        tv_wifi = findViewById(R.id.tv_wifi);
        tv_network = findViewById(R.id.tv_network);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);

        // The result code is ignored; whether the GPS provider is now enabled is read straight
        // from LocationManager after the user leaves the location settings.
        mGpsEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent broadcast = new Intent(PermissionCallback.ACTION_GPS_OPEN);
            broadcast.setPackage(getPackageName());
            LocationManager lm = (LocationManager)PermissionActivity.this.getSystemService(Context.LOCATION_SERVICE);
            if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                tv_gps.setVisibility(View.GONE);
                mNeedGPS = false;
                broadcast.putExtra(PermissionCallback.EXTRA_GPS_STATE, true);
                PermissionActivity.this.sendBroadcast(broadcast);
                checkFinish();
            } else {
                broadcast.putExtra(PermissionCallback.EXTRA_GPS_STATE, false);
                PermissionActivity.this.sendBroadcast(broadcast);
            }
        });

        mStorageEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Below Android 11 (API 30) this callback does nothing: no broadcast is sent and
            // mNeedAllFileAccess stays set.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent broadcast = new Intent(PermissionCallback.ACTION_ALL_FILE_ACCESS_OPEN);
                broadcast.setPackage(getPackageName());
                if ( Environment.isExternalStorageManager() ) {
                    tv_all_file_access.setVisibility(View.GONE);
                    mNeedAllFileAccess = false;
                    broadcast.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE, true);
                    PermissionActivity.this.sendBroadcast(broadcast);
                    checkFinish();
                } else {
                    broadcast.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE, false);
                    PermissionActivity.this.sendBroadcast(broadcast);
                }
            }
        });

        mSystemAlertWindowLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            boolean state = false;
            Intent broadcast = new Intent(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
            broadcast.setPackage(getPackageName());
            broadcast.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_TYPE, mNeedSystemAlertWindowType);
            broadcast.setAction(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
            // Below API 23 the overlay is treated as granted without asking
            // Settings.canDrawOverlays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                state = true;
            } else {
                if (Settings.canDrawOverlays(PermissionActivity.this)) {
                    state = true;
                }
            }

            // There is no checkFinish call here; onResume, which runs after the result is
            // delivered, performs the finish check.
            if ( state ) {
                tv_system_alert_window.setVisibility(View.GONE);
                mNeedSystemAlertWindow = false;
            }

            if ( state ) {
                broadcast.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, true);
            } else {
                broadcast.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, false);
            }

            // Sent whether or not the overlay was granted, with the type and the state as extras.
            PermissionActivity.this.sendBroadcast(broadcast);
        });

        mWifiOpenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent broadcast = new Intent(PermissionCallback.ACTION_WIFI_OPEN);
            broadcast.setPackage(getPackageName());
            // Wi-Fi state comes from PermissionHelper.checkWifiStatus, not from the result code.
            boolean state = PermissionHelper.checkWifiStatus(PermissionActivity.this);
            if ( state ) {
                tv_wifi.setVisibility(View.GONE);
                mNeedWifi = false;
                broadcast.putExtra(PermissionCallback.EXTRA_WIFI_STATE, true);
                PermissionActivity.this.sendBroadcast(broadcast);
                checkFinish();
            } else {
                broadcast.putExtra(PermissionCallback.EXTRA_WIFI_STATE, false);
                PermissionActivity.this.sendBroadcast(broadcast);
            }
        });

        mPermissionAskLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // The result map holds one entry per requested permission name, with true for granted.
            for ( Map.Entry<String, Boolean> entry : result.entrySet() ) {
                if ( entry.getValue() ) {
                    // Each granted entry posts its broadcast, its removal from the adapter and its
                    // checkFinish call to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent broadcast = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
                            broadcast.putExtra(PermissionCallback.EXTRA_PERMISSION, entry.getKey());
                            broadcast.setPackage(getPackageName());
                            PermissionActivity.this.sendBroadcast(broadcast);
                            mPermissionAdapter.removePermission(entry.getKey());
                            checkFinish();
                        }
                    });

                } else {
                    // On the first denied entry, the settings page is opened, a toast asks the
                    // user to allow the permissions, and the loop stops; later entries are left to
                    // the onResume recheck after the user returns.
                    String thisMobileBrand = Build.MANUFACTURER.toLowerCase();
                    try {
                        Intent intent = goIntentSetting(thisMobileBrand);
                        startActivity(intent);
                    } catch(Exception e) {
                        systemConfig();
                    }
                    ToastUtils.show(R.string.allow_permissions);
                    break;
                }
            }
        });

        // Runs last because initIntent writes to the views and the adapter set up above.
        initIntent(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the receiver that onStop removed, as long as the network is still needed.
        if (mNeedNetwork) {
            initNetworkReceiver();
        }
        // When mCrashApplication.isExist reports AskUpdateActivity, that activity is started over
        // this one.
        if ( mCrashApplication.isExist(AskUpdateActivity.class) ) {
            Intent intent = new Intent(this, AskUpdateActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        // While stopped, connectivity changes are not received; onStart registers the receiver
        // again.
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The same instance is reused, and initIntent rebuilds the flags and rows from the new
        // extras.
        initIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On later resumes, such as after returning from a settings page, grants made outside the
        // launcher callbacks are picked up here.
        if ( ! mFirstStart ) {
            if ( mPermissionAdapter.getCount() > 0 ) {
                Iterator<PermissionItem> iterator = mPermissionAdapter.getList().iterator();
                while ( iterator.hasNext() ) {
                    PermissionItem permissionItem = iterator.next();
                    // Removing through the iterator deletes the item from the adapter's own list
                    // without breaking the ongoing iteration.
                    if ( PermissionHelper.checkPermission(this, permissionItem.getValue()) ) {
                        Intent broadcast = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
                        broadcast.putExtra(PermissionCallback.EXTRA_PERMISSION, permissionItem.getValue());
                        broadcast.setPackage(getPackageName());
                        PermissionActivity.this.sendBroadcast(broadcast);
                        iterator.remove();
                    }
                }
                if (mPermissionAdapter.getCount() == 0) {
                    tv_title.setVisibility(View.GONE);
                    ll_header.setVisibility(View.GONE);
                    lv_permission.setVisibility(View.GONE);
                }
            }

            // Needed for the background type because Apply opens the maker-specific page with
            // startActivity for those two maker names, which gives no result callback.
            if ( mNeedSystemAlertWindow  && mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND ) {
                String thisMobileBrand = Build.MANUFACTURER.toLowerCase();
                if ( ("xiaomi".equals(thisMobileBrand) || "vivo".equals(thisMobileBrand))
                        && PermissionHelper.checkDisplayWindowInBackground(PermissionActivity.this) ) {
                    mNeedSystemAlertWindow = false;
                    tv_system_alert_window.setVisibility(View.GONE);
                    Intent broadcast = new Intent(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
                    broadcast.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_TYPE, mNeedSystemAlertWindowType);
                    broadcast.setPackage(getPackageName());
                    broadcast.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, true);
                    PermissionActivity.this.sendBroadcast(broadcast);
                }
            }
        }

        // Cleared only after the check above, so the first resume never runs it.
        mFirstStart = false;

        // Runs on every resume; an Intent that asks for nothing makes the screen close with
        // RESULT_OK on its very first resume.
        checkFinish();
    }

    /**
     * Example: GPS and one permission pending; enabling GPS clears mNeedGPS, but the count of 1
     * keeps the screen open, and once the permission is granted the count drops to 0 and it
     * finishes with RESULT_OK.
     */
    final void checkFinish() {
        if ( !mNeedGPS && !mNeedAllFileAccess && !mNeedSystemAlertWindow && !mNeedWifi && !mNeedNetwork
                && mPermissionAdapter.getCount() == 0 ) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Left empty so the back button never closes the screen; only Cancel returns RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

    }

    // 屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the first back key press event, so it never reaches the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }

    @Override
    public void finish() {
        // The fade animation is set right after finishing, so every close, including those from
        // checkFinish and Cancel, fades out.
        super.finish();

        //界面切换使用淡入淡出动画
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 跳转到系统设置界面
     */
    private void systemConfig() {
        // Fallback used when a maker-specific intent throws: the app details page for this
        // package, in a new task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package",getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 获取miui版本号
     */
    private static String getMiuiVersion() {
        // Runs the getprop shell command for this property and returns the first line of output,
        // or null if an IOException occurs or nothing is printed.
        String propName = "ro.miui.ui.version.name";
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return line;
    }

    /**
     * 跳转到被选手机的管理界面
     */
    private Intent goIntentSetting(String phoneType) {
        // Callers pass the lowercased manufacturer, and equalsIgnoreCase still matches the
        // capitalised literals. The returned intent may name a component that is not installed;
        // startActivity then throws, and both callers catch that and fall back to systemConfig.
        Intent intent = null;
        if ("Xiaomi".equalsIgnoreCase(phoneType)) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String version = getMiuiVersion();
            // Only the three listed version strings choose the first editor activity; any other
            // value, including null from getMiuiVersion, chooses the second.
            if ("V5".equals(version) || "V6".equals(version) || "V7".equals(version)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            } else {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
            }
            intent.putExtra("extra_pkgname", getPackageName());
        } else if ("OPPO".equalsIgnoreCase(phoneType))   {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            ComponentName comp = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");
            intent.setComponent(comp);
        } else if ("Huawei".equalsIgnoreCase(phoneType)) {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
        } else if ("Meizu".equalsIgnoreCase(phoneType)) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", getPackageName());
        } else if ("LG".equalsIgnoreCase(phoneType)) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");
            intent.setComponent(comp);
        } else if ("Letv".equalsIgnoreCase(phoneType)) {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            ComponentName comp = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");
            intent.setComponent(comp);
        } else if ("Sony".equalsIgnoreCase(phoneType)) {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            ComponentName comp = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");
            intent.setComponent(comp);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        return intent;
    }
}
