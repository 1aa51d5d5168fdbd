/*
 * Runs the remote-control screen. It checks that Bluetooth LE is present, gets runtime permissions
 * through a separate permission activity, then binds BleService and passes the service's broadcast
 * callbacks to MainFragment and to a status bar. Start-up runs in a fixed order: onCreate checks
 * permissions, initPermission binds the service, and onServiceConnected registers the BLE receiver
 * and then either reconnects to the saved address or opens the scan screen. mSpUtil holds the
 * shared state, the saved device address and the auto-connect flag, which the connect, cancel and
 * back paths read and change.
 */
package com.valnera.app.ty.cardspremote;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valnera.app.ty.cardspremote.fragment.BackgroundDialog;
import com.valnera.app.ty.cardspremote.fragment.MainFragment;
import com.valnera.app.ty.cardspremote.fragment.MainListener;
import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.crash.CrashActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionCallback;
import com.valnera.permission.PermissionHelper;
import com.valnera.update.UpdateActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements MainListener so the fragment can send commands through writeData without touching the
 * service.
 */
public class MainActivity extends UpdateActivity implements MainListener {
    private BluetoothManager mBluetoothManager;
    /**
     * Stays null until initPermission runs, so onDestroy and onWindowFocusChanged read a non-null
     * adapter as meaning the permission stage is done.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Launched only from onWindowFocusChanged to ask the user to turn Bluetooth on.
     */
    private ActivityResultLauncher<Intent> mBtEnableLauncher;
    private BroadcastReceiver mPermissionReceiver;

    private MainFragment mMainFragment;
    private SpUtil mSpUtil;
    /**
     * The status bar views. Other code reads a visible pb_prompt as "a connection attempt is in
     * progress", and the close and back handlers depend on that.
     */
    private LinearLayout ll_state;
    private TextView tv_prompt;
    private ProgressBar pb_prompt;
    private TextView bt_close;

    /**
     * Null until the binder arrives and again after onServiceDisconnected, which is why every use
     * is guarded.
     */
    private BleService mBleService;
    /**
     * Registered only inside onServiceConnected, so it exists only once mBleService is set.
     */
    private BroadcastReceiver mBleCallbackReceiver;


    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast works only because BleService returns its local BleBinder, which means it
            // runs in this process.
            mBleService = ((BleService.BleBinder) service).getService();
            // The receiver is registered after mBleService is set because its handlers call the
            // service straight away.
            initBleCallbackReceiver();
            String addr = mSpUtil.getBleAddress();
            // Reconnects only when both an address is saved and auto-connect is on. For example,
            // with an empty address or with auto-connect cleared by Cancel, the scan screen opens
            // instead.
            if (!TextUtils.isEmpty(addr) && mSpUtil.getAutoConnect() ) {
                // The connecting prompt appears only when connectBle accepts the request. If it
                // returns false, nothing is shown.
                if (mBleService.connectBle(addr)) {
                    tv_prompt.setText(R.string.device_connecting);
                    pb_prompt.setVisibility(View.VISIBLE);
                    bt_close.setText(R.string.cancel);
                    ll_state.setVisibility(View.VISIBLE);
                }
            } else {
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // unregisterReceiver throws when the receiver was never registered, so the failure
                // is caught and logged.
                unregisterReceiver(mBleCallbackReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBleService = null;
        }
    };

    /**
     * Tracks window focus so a "disconnected" prompt is shown only while this screen is in front.
     */
    private boolean mHasFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without BLE support the crash screen shows a message. The early return means mSpUtil and
        // the views are never set, so none of the later code may run.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBluetoothManager == null) {
            Intent intent = new Intent(this, CrashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AUTO_SEND", false);
            intent.putExtra("CRASH", getString(R.string.app_needs_bluetooth_ble_support));
            startActivity(intent);
            finish();
            return;
        }
        mSpUtil = SpUtil.getInstance(this);
        ll_state = findViewById(R.id.ll_state);
        ll_state.setVisibility(View.GONE);
        tv_prompt = findViewById(R.id.tv_prompt);
        pb_prompt = findViewById(R.id.pb_prompt);
        bt_close = findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing while the progress bar shows cancels a connection attempt, so
                // auto-connect is cleared to stop later focus events from retrying. Closing the
                // "disconnected" prompt keeps the flag.
                if (pb_prompt.getVisibility()==View.VISIBLE) {
                    mSpUtil.setAutoConnect(false);
                }
                ll_state.setVisibility(View.GONE);
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mMainFragment = new MainFragment();
        fragmentTransaction.add(R.id.fl_content, mMainFragment, "MainFragment");
        fragmentTransaction.addToBackStack(null);
        // Allows the commit even if the state was already saved, so the fragment is added without
        // throwing.
        fragmentTransaction.commitAllowingStateLoss();

        // registerForActivityResult must be called before the activity reaches STARTED, so both
        // launchers are created here in onCreate.
        mBtEnableLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // If the user declines and Bluetooth is still off, the app closes. A cancel is
                    // ignored if Bluetooth was turned on anyway.
                    if (result.getResultCode() == RESULT_CANCELED
                            && !mBluetoothAdapter.isEnabled()) {
                        finish();
                    }
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                });
        // Registered before PermissionActivity is launched so that its grant broadcasts are not
        // missed.
        initPermissionCallbackReceiver();
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
     /* 申请蓝牙权限 */
            ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Backing out of the permission screen ends the app, because the service
                        // is bound only after a grant.
                        if (result.getResultCode() == RESULT_CANCELED) {
                            finish();
                        }
                    });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = PermissionHelper.checkPermissions(this, new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_SCAN});
                // INTERNET controls the update check. If it is already granted the check runs now;
                // otherwise it is requested, and the permission receiver runs checkUpdate once
                // that grant is broadcast.
                if (PermissionHelper.checkPermission(this, Manifest.permission.INTERNET)) {
                    checkUpdate();
                } else {
                    permissions.add(Manifest.permission.INTERNET);
                }
            } else {
                checkUpdate();
            }
            // Fine location is requested on every version from M upward, in addition to the
            // Bluetooth permissions.
            if (!PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Anything still missing goes to PermissionActivity as one array. With nothing
            // missing, the service is bound at once.
            if (permissions.size() > 0) {
                Intent permissionIntent = new Intent(this, PermissionActivity.class);
                permissionIntent.putExtra(PermissionActivity.PERMISSION_ARRAY, permissions.toArray(new String[permissions.size()]));
                permissionLauncher.launch(permissionIntent);
            } else {
                initPermission();
            }
        } else {
            // Before M, permissions are granted at install, so the update check and the bind
            // happen straight away.
            checkUpdate();
            initPermission();
        }
    }

    /**
     * Gets the adapter and binds BleService. BIND_AUTO_CREATE starts the service if needed, and
     * setPackage limits the intent to this app.
     */
    private void initPermission() {
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        Intent intent = new Intent(this, BleService.class);
        intent.setPackage(getPackageName());
        bindService(intent, mBleServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Reacts to each permission broadcast. On S and later it binds only once all four Bluetooth
     * and location permissions are granted; for example, a broadcast for BLUETOOTH_SCAN while
     * location is still missing does not bind. Before S, only the location grant triggers the
     * bind.
     */
    private void initPermissionCallbackReceiver() {
        mPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String permission = intent.getStringExtra(PermissionCallback.EXTRA_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (Manifest.permission.INTERNET.equals(permission)) {
                        checkUpdate();
                    }
                    List<String> permissions = PermissionHelper.checkPermissions(MainActivity.this, new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.ACCESS_FINE_LOCATION});
                    if (permissions.size() == 0) {
                        initPermission();
                    }
                } else {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        initPermission();
                    }

                }
            }
        };
        IntentFilter filter = new IntentFilter(PermissionCallback.ACTION_PERMISSION_OPEN);
        registerReceiver(mPermissionReceiver, filter);
    }

    private void initBleCallbackReceiver() {
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BleCallback.ACTION_BLE_STATE_CHANGED.equals(action)) {
                    // Defaults to 0 when the extra is missing, which matches neither state handled
                    // below.
                    int bleState = intent.getIntExtra(BleCallback.EXTRA_BLE_STATE, 0);
                    BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bleState == BleCallback.BLE_STATE_DISCOVERY_SERVICE) {
                        // After service discovery, notifications are turned on for FFF1 under
                        // FFF0. The ACTION_BLE_NOTIFICATION_SET broadcast that follows completes
                        // the connection.
                        mBleService.setCharacteristicNotification(bleDevice.getAddress(), OrderSet.FFF0, OrderSet.FFF1, true);
                    } else if (bleState == BleCallback.BLE_STATE_DISCONNECTED) {
                        mMainFragment.changeBtState(false);
                        // The "disconnected" prompt appears only when the window has focus and no
                        // other prompt is showing, so it never replaces a "connecting" prompt.
                        if (mHasFocus && ll_state.getVisibility() == View.GONE) {
                            tv_prompt.setText(R.string.device_disconnected);
                            pb_prompt.setVisibility(View.GONE);
                            bt_close.setText(R.string.confirm);
                            ll_state.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (BleCallback.ACTION_BLE_NOTIFICATION_SET.equals(action)) {
                    // Notifications being enabled is treated as a full connection. The bar is
                    // hidden, the address is saved, auto-connect is turned back on, and
                    // write_synchronize is sent to the device.
                    ll_state.setVisibility(View.GONE);
                    mMainFragment.changeBtState(true);
                    BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    mSpUtil.setBleAddress(bleDevice.getAddress());
                    mSpUtil.setAutoConnect(true);
                    mBleService.writeCharacteristic(bleDevice.getAddress(), OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_synchronize);
                } else if (BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED.equals(action)) {
                    BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    UUID uuid = (UUID) intent.getSerializableExtra(BleCallback.EXTRA_BLE_NOTICE_UUID);
                    byte[] value = intent.getByteArrayExtra(BleCallback.EXTRA_BLE_VALUE);
                    // Each notification goes to the fragment unchanged, with the device address
                    // and UUID.
                    mMainFragment.notice(bleDevice.getAddress(), uuid, value);
                    // Converted to uppercase hex so it can be compared with the uppercase prefix
                    // strings in OrderSet.
                    String valueString = Convert.bytesToHexString(value).toUpperCase();
                    if (valueString.startsWith(OrderSet.notice_bt)) {
                    }
                } else if (BleCallback.ACTION_DEVICE_FIND.equals(action)) {
                    ScanResult result = intent.getParcelableExtra(BleCallback.EXTRA_SCAN_RESULT);
                    if (result != null) {
                        String address = result.getDevice().getAddress();
                        // A scan hit triggers a connection only with auto-connect on and a saved
                        // address ending in the found one. Scanning is stopped before the connect.
                        if (mSpUtil.getAutoConnect()&&mSpUtil.getBleAddress().endsWith(address)) {
                            mBleService.stopScanDevice();
                            if (mBleService.connectBle(address)) {
                                tv_prompt.setText(R.string.device_connecting);
                                pb_prompt.setVisibility(View.VISIBLE);
                                bt_close.setText(R.string.cancel);
                                ll_state.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleCallback.ACTION_BLE_STATE_CHANGED);
        filter.addAction(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
        filter.addAction(BleCallback.ACTION_BLE_NOTIFICATION_SET);
        filter.addAction(BleCallback.ACTION_DEVICE_FIND);
        registerReceiver(mBleCallbackReceiver, filter);

    }

    /**
     * Runs on every focus gain. If Bluetooth is off, it asks to enable it. Otherwise, with the
     * service bound and an address saved, it reconnects when checkAddress reports false and
     * auto-connect is on, and in any other case it hides the bar.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (hasFocus) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mBtEnableLauncher.launch(enableBT);
            } else if (mBleService != null && !TextUtils.isEmpty(mSpUtil.getBleAddress())) {
                if (!mBleService.checkAddress(mSpUtil.getBleAddress())
                        && mSpUtil.getAutoConnect()) {
                    // The reconnect runs 500 ms later. By then mBleService may have been cleared
                    // by onServiceDisconnected, which is why the body catches exceptions.
                    ll_state.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mBleService.connectBle(mSpUtil.getBleAddress())) {
                                    tv_prompt.setText(R.string.device_connecting);
                                    pb_prompt.setVisibility(View.VISIBLE);
                                    bt_close.setText(R.string.cancel);
                                    ll_state.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                } else {
                    ll_state.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mPermissionReceiver != null) {
            unregisterReceiver(mPermissionReceiver);
        }
        // The BLE receiver exists only once the service has connected, so unregistering follows
        // the same condition to avoid an unregister error.
        if (mBleService != null) {
            unregisterReceiver(mBleCallbackReceiver);
        }
        if (mBluetoothAdapter != null) { // set where BleService is bound
            unbindService(mBleServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the bar showing, Back only dismisses it. If a connection is in progress, it also
        // clears auto-connect and disconnects.
        if (ll_state.getVisibility() == View.VISIBLE) {
            if (pb_prompt.getVisibility()==View.VISIBLE) {
                mSpUtil.setAutoConnect(false);
                if (mBleService!=null) {
                    mBleService.disconnectBle(mSpUtil.getBleAddress());
                }
            }
            ll_state.setVisibility(View.GONE);
        } else {
            // Otherwise a dialog offers two choices. Exit finishes the activity and ends the
            // process. Confirm sends the task to the background and leaves the activity and its
            // service binding in place.
            BackgroundDialog dialog = new BackgroundDialog(MainActivity.this);
            dialog.setOnButtonListener(new BackgroundDialog.OnButtonListener() {
                @Override
                public void onExit() {
                    MainActivity.this.finish();
                    System.exit(0);
                }

                @Override
                public void onConfirm() {
                    moveTaskToBack(true);
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same logic as onBackPressed. Only the first Back press is handled, repeats are ignored,
        // and every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (ll_state.getVisibility() == View.VISIBLE) {
                if (pb_prompt.getVisibility()==View.VISIBLE) {
                    mSpUtil.setAutoConnect(false);
                    if (mBleService!=null) {
                        mBleService.disconnectBle(mSpUtil.getBleAddress());
                    }
                }
                ll_state.setVisibility(View.GONE);
            } else {
                BackgroundDialog dialog = new BackgroundDialog(MainActivity.this);
                dialog.setOnButtonListener(new BackgroundDialog.OnButtonListener() {
                    @Override
                    public void onExit() {
                        MainActivity.this.finish();
                        System.exit(0);
                    }

                    @Override
                    public void onConfirm() {
                        moveTaskToBack(true);
                    }
                });
                dialog.show();
            }
            return true;
        }
        return false;
    }

    private void showScanActivity() {
        Intent intent = new Intent(MainActivity.this, ScanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean writeData(byte[] value) {
        if (mBleService != null) {
            if (mBleService.checkAddress(mSpUtil.getBleAddress())) {
                return mBleService.writeCharacteristic(mSpUtil.getBleAddress(), OrderSet.FFF0, OrderSet.FFF1, value);
            }
        }
        showScanActivity();
        return false;
    }
}
