/*
 * Lists nearby Bluetooth LE devices and passes the one the user taps to BleService for connection.
 * The activity binds to BleService, and once bound it starts a scan filtered by
 * OrderSet.mManufactureData. Scan results and scan start/finish events arrive as broadcasts that
 * fill the list and show or hide the progress bar. mAddressList and the adapter grow in step, so a
 * list position maps to an address. The receiver and binding set up in onCreate are released in
 * onDestroy.
 */
package com.valnera.app.ty.cardspremote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.crash.CrashBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends CrashBaseActivity {
    /**
     * Null until the binding completes and again after the service disconnects, so every caller
     * checks it before use.
     */
    private BleService mBleService;
    private ProgressBar pb_scan;
    private ArrayAdapter<String> mDeviceAdapter;
    /**
     * Addresses in the order their rows were added to mDeviceAdapter, so index i holds the address
     * of row i; it also serves for duplicate filtering.
     */
    private final List<String> mAddressList = new ArrayList<>();

    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.BleBinder) service).getService();
            // The first scan starts here rather than in onCreate because the service can only be
            // reached once bound.
            mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BleCallback.ACTION_DEVICE_FIND.equals(action)) {
                ScanResult result = intent.getParcelableExtra(BleCallback.EXTRA_SCAN_RESULT);
                // A device may arrive as a ScanResult or as a plain BluetoothDevice extra; the
                // ScanResult is used when present.
                BluetoothDevice device = result != null ? result.getDevice()
                        : (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device seen again in later advertisements is skipped, which keeps one row per
                // address and keeps both lists aligned.
                if (device != null && !mAddressList.contains(device.getAddress())) {
                    mAddressList.add(device.getAddress());
                    String name = device.getName();
                    // A row shows only the address when the name is null or empty, otherwise the
                    // name above the address.
                    mDeviceAdapter.add(TextUtils.isEmpty(name) ? device.getAddress() : name + "\n" + device.getAddress());
                }
            } else if (BleCallback.ACTION_DEVICE_FIND_STARTED.equals(action)) {
                pb_scan.setVisibility(View.VISIBLE);
            } else if (BleCallback.ACTION_DEVICE_FIND_FINISHED.equals(action)) {
                pb_scan.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        pb_scan = findViewById(R.id.pb_scan);
        mDeviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lv_device = findViewById(R.id.lv_device);
        lv_device.setAdapter(mDeviceAdapter);
        lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mBleService != null) {
                    mBleService.stopScanDevice();
                    // Scanning stops before connecting; position indexes mAddressList because rows
                    // were added in the same order.
                    mBleService.connectBle(mAddressList.get(position));
                }
                // The screen closes even when the service is not bound yet, and then no connection
                // is attempted.
                finish();
            }
        });
        findViewById(R.id.bt_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBleService != null) {
                    // A rescan keeps the existing rows, and addresses already listed are still
                    // filtered out.
                    mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BleCallback.ACTION_DEVICE_FIND);
        filter.addAction(BleCallback.ACTION_DEVICE_FIND_STARTED);
        filter.addAction(BleCallback.ACTION_DEVICE_FIND_FINISHED);
        // Registered before binding, so the broadcasts from the first scan, started in
        // onServiceConnected, reach the receiver.
        registerReceiver(mScanReceiver, filter);
        Intent intent = new Intent(this, BleService.class);
        intent.setPackage(getPackageName());
        bindService(intent, mBleServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Stops a scan that is still running before the receiver and binding are released.
        if (mBleService != null && mBleService.isScanning()) {
            mBleService.stopScanDevice();
        }
        unregisterReceiver(mScanReceiver);
        unbindService(mBleServiceConnection);
        super.onDestroy();
    }
}
