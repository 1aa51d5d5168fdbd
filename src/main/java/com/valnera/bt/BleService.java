/*
 * Runs as a bound Android service that owns BLE GATT connections and scanning, and reports each
 * outcome to the app as broadcasts limited to its own package. Clients bind, get the instance
 * through BleBinder and connect by address. The one shared GATT callback adds a gatt to mGattList
 * when it connects and starts service discovery; on disconnect it removes, refreshes and closes
 * the gatt, and after some failures it reconnects. The address-based helpers look the gatt up in
 * mGattList, so they see a device only after its connected callback has fired. onCreate must run
 * first because it builds the callbacks and the handler; scans are filtered by manufacturer data
 * and stop on their own after 15 seconds.
 */
package com.valnera.bt;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BleService extends Service {

    /**
     * Returned from onBind; a client in the same process casts the IBinder to BleBinder and calls
     * getService to reach this instance directly.
     */
    private BleBinder mBinder = new BleBinder();
    protected BluetoothManager mBluetoothManager = null;
    protected BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGattCallback mGattCallback = null;
    /**
     * Gatts this service treats as connected, created in onCreate; the connection callback adds
     * and removes entries, and address lookups take the first entry whose device address matches.
     */
    protected List<BluetoothGatt> mGattList;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * True between startScanDevice and stopScanDevice; onScanResult drops results while it is
     * false, so results that arrive after a stop are not broadcast.
     */
    private boolean mScanning = false;
    private ScanCallback mScanCallback;
    /**
     * Created with the no-argument Handler constructor inside initBluetoothSetting, so it posts to
     * the thread that ran onCreate; it only carries the 15-second scan timeout.
     */
    private Handler mHandler;
    /**
     * Standard Client Characteristic Configuration descriptor; writing it tells the remote device
     * to start or stop sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Builds the GATT callback shared by connectBle and initConnectGatt, plus the handler and the
     * scan callback; those fields stay null until this runs, which happens only from onCreate when
     * a BluetoothManager is available.
     */
    private void initBluetoothSetting(){
        mGattCallback = new BluetoothGattCallback() {

            @Override
            // Result of a characteristic read operation
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Each notification or indication becomes one broadcast carrying the
                // characteristic UUID, its current value bytes and the device it came from.
                Intent localIntent = new Intent(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
                localIntent.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, characteristic.getUuid());
                localIntent.putExtra(BleCallback.EXTRA_BLE_VALUE, characteristic.getValue());
                localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                // The characteristic object itself is added only from Android N, the level at
                // which BluetoothGattCharacteristic can be put into an Intent as a Parcelable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    localIntent.putExtra(BleCallback.EXTRA_BLE_CHARACTERISTIC, characteristic);
                // Limits delivery to receivers inside this app; every broadcast the service sends
                // does the same.
                localIntent.setPackage(getPackageName());
                sendBroadcast(localIntent);
            }

            // Picks one of three paths by status: status 133 reconnects straight away,
            // GATT_SUCCESS handles normal connect and disconnect, and any other status reacts only
            // to a disconnected state.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {
                if (status == 133) { // Device can't be connected,need auto reconnect
                    // The address is read before close so the reconnect below can use it; removing
                    // the gatt first stops address lookups from finding a gatt that is about to
                    // close.
                    mGattList.remove(gatt);
                    String address = gatt.getDevice().getAddress();
                    Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECT_ERROR);
                    localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    localIntent.setPackage(getPackageName());
                    sendBroadcast(localIntent);
                    // refreshGatt runs before close, while the gatt object is still usable.
                    refreshGatt(gatt);
                    gatt.close();
                    // Reconnects with a new gatt from connectBle, because the closed one cannot be
                    // reused; each further failure with this status starts another attempt.
                    connectBle(address);
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) { // Connected to BLE
                        // This is the only place entries are added, so checkAddress,
                        // writeCharacteristic and the address-based setCharacteristicNotification
                        // find the device only from here on.
                        mGattList.add(gatt);
                        Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                        localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECTED);
                        localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        localIntent.setPackage(getPackageName());
                        sendBroadcast(localIntent);
                        // Its result arrives in onServicesDiscovered; before discovery getService
                        // returns null, and the write and notification helpers turn that into
                        // false in their catch blocks.
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) { //Disconnect from Ble
                        mGattList.remove(gatt);
                        //broadcast
                        Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                        localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                        localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        localIntent.setPackage(getPackageName());
                        sendBroadcast(localIntent);
                        refreshGatt(gatt);
                        gatt.close();
                    }
                } else {
                    // A disconnect with a failure status counts as a lost link and is reconnected,
                    // unlike the clean disconnect above; other states with a failure status are
                    // ignored.
                    if(newState == BluetoothGatt.STATE_DISCONNECTED){
                        mGattList.remove(gatt);
                        String address = gatt.getDevice().getAddress();
                        //broadcast
                        Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                        localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                        localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        localIntent.setPackage(getPackageName());
                        sendBroadcast(localIntent);
                        refreshGatt(gatt);
                        gatt.close();
                        connectBle(address);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Receivers treat BLE_STATE_DISCOVERY_SERVICE as the point from which
                // notifications and writes can work; on failure the disconnect comes back through
                // onConnectionStateChange, which removes and closes the gatt.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCOVERY_SERVICE);
                    localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    localIntent.setPackage(getPackageName());
                    sendBroadcast(localIntent);
                } else {
                    gatt.disconnect();
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
                super.onMtuChanged(gatt, mtu, status);
                // Passes both the MTU and the status, so receivers can tell whether the reported
                // MTU took effect.
                Intent localIntent = new Intent(BleCallback.ACTION_BLE_MTU_CHANGED);
                localIntent.putExtra(BleCallback.EXTRA_BLE_MTU, mtu);
                localIntent.putExtra(BleCallback.EXTRA_BLE_STATUS, status);
                localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                localIntent.setPackage(getPackageName());
                sendBroadcast(localIntent);
            }
        };

        mHandler = new Handler();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                try {
                    if(mScanning) {
                        Intent localIntent = new Intent(BleCallback.ACTION_DEVICE_FIND);
                        localIntent.putExtra(BleCallback.EXTRA_SCAN_RESULT, result);
                        localIntent.setPackage(getPackageName());
                        sendBroadcast(localIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Looks up a public no-argument method named refresh on the gatt's class by reflection and
     * returns what it returns; a null gatt, or any exception such as the method not existing,
     * gives false.
     */
    private boolean refreshGatt(BluetoothGatt gatt){
        if(gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return (Boolean) localMethod.invoke(gatt);
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Lets a bound client in the same process call the service's public methods directly instead
     * of going through IPC.
     */
    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Connect with BLE.
     */
    public boolean connectBle(final String address){
        // Returns true once connectGatt has been requested, not once the device is connected; the
        // outcome arrives in onConnectionStateChange. It returns false when the adapter is off or
        // the address is malformed, and the gatt returned here is not kept, because the connected
        // callback adds it to mGattList.
        if(!mBluetoothAdapter.isEnabled()){
            return false;
        }
        if(!BluetoothAdapter.checkBluetoothAddress(address)){
            return false;
        }

        BluetoothDevice localBT = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct attempt; from O the LE transport with the 1M PHY is
        // requested, on M and N only LE transport, and earlier the default overload is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localBT.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                localBT.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else
                localBT.connectGatt(this, false, mGattCallback);
        }

        return true;
    }

    /**
     * A connected device may be missing from the Gatt list, e.g. after the process
     * restarted; in that case open a temporary connection to it and disconnect it.
     */
    public void disconnectBle(final String address) {
        // A listed gatt is removed and the disconnected state is broadcast right away; the later
        // callback still refreshes and closes it, and its own remove finds nothing to remove.
        Iterator<BluetoothGatt> localGattItr = mGattList.iterator();
        while(localGattItr.hasNext()) {
            BluetoothGatt localGatt = localGattItr.next();
            //Target device is already connected
            if(localGatt.getDevice().getAddress().equals(address)){
                localGattItr.remove();
                localGatt.disconnect();
                Intent localIntent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                localIntent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, localGatt.getDevice());
                localIntent.setPackage(getPackageName());
                sendBroadcast(localIntent);
                return;
            }
        }

        // For an address not in the list, it opens a throwaway gatt with an empty callback and
        // disconnects and closes it at once; the enabled and address checks guard that path only.
        if(!mBluetoothAdapter.isEnabled()){
            return;
        }
        if(!BluetoothAdapter.checkBluetoothAddress(address)){
            return;
        }

        //Found ble not in Gatt List, that maybe because on process restart,
        // the connection still exists
        BluetoothDevice localBT = mBluetoothAdapter.getRemoteDevice(address);
        BluetoothGatt localGatt = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localGatt = localBT.connectGatt(this, false, new BluetoothGattCallback(){

            }, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                localGatt = localBT.connectGatt(this, false, new BluetoothGattCallback(){

                }, BluetoothDevice.TRANSPORT_LE);
            } else
                localGatt = localBT.connectGatt(this, false, new BluetoothGattCallback(){

                });
        }
        // connectGatt can return null, so the throwaway gatt is disconnected and closed only when
        // one was created.
        if(localGatt != null){
            localGatt.disconnect();
            localGatt.close();
        }
    }

    public void closeBle(final String address) {
        // Closes without disconnecting and without a broadcast, because close unregisters the
        // callback; only the first match is handled.
        for (BluetoothGatt gatt : mGattList) {
            if(gatt.getDevice().getAddress().equals(address)){
                gatt.close();
                mGattList.remove(gatt);
                // break right after the remove ends the for-each loop, so the iterator is not
                // advanced over the changed list.
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The list is created even without a BluetoothManager, so address lookups on an empty list
        // return false or do nothing.
        mGattList = new ArrayList<>();
        if(mBluetoothManager != null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            initBluetoothSetting();
            // Runs after initBluetoothSetting so the devices found get the already-built
            // mGattCallback.
            initConnectGatt();
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running scan before closing every gatt, so the shared scan callback is not left
        // registered.
        if (mScanning) stopScanDevice();
        closeAllBle();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the live list, not a copy; changes made by callers change what the address lookups
     * see.
     */
    public List<BluetoothGatt> getGattList() {
        return mGattList;
    }

    public boolean setCharacteristicNotification(final BluetoothGatt gatt, final UUID bleNoticeServiceUUID,
                                                 final UUID bleNoticeUUID, final boolean enabled) {
        // The result broadcast is built first, so the success path and the failure path send the
        // same extras apart from the result flag.
        BluetoothGattCharacteristic localCharacteristic = null;
        final Intent localIntent = new Intent(BleCallback.ACTION_BLE_NOTIFICATION_SET);
        localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
        localIntent.putExtra(BleCallback.EXTRA_BLE_SERVICE_UUID, bleNoticeServiceUUID);
        localIntent.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, bleNoticeUUID);
        localIntent.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_STATE, enabled);
        localIntent.setPackage(getPackageName());
        try {
            localCharacteristic = gatt.getService(bleNoticeServiceUUID).getCharacteristic(bleNoticeUUID);
            // Turns on local delivery first; the descriptor is written only if that succeeds.
            boolean localResult = gatt.setCharacteristicNotification(localCharacteristic, enabled);
            if(localResult){
                List<BluetoothGattDescriptor> localDescriptors = localCharacteristic.getDescriptors();
                if(localDescriptors != null && localDescriptors.size() > 0){
                    for(BluetoothGattDescriptor descriptor : localDescriptors){
                        // Only the configuration descriptor is written; any other descriptors of
                        // the characteristic are skipped.
                        if(!descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)){
                            continue;
                        }
                        if(!enabled){
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }else if((localCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }else if((localCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0){
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        // The result of writeDescriptor is not checked; the returned value
                        // reflects only setCharacteristicNotification.
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
            localIntent.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT, localResult);
            // The caller gets the result straight away, while the broadcast goes out from a new
            // thread 3000 ms later.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try{
                        sleep(3000);
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    sendBroadcast(localIntent);
                }
            }.start();
            return localResult;
        } catch (Exception e) {
            localIntent.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT,false);
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try{
                        sleep(3000);
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    sendBroadcast(localIntent);
                }
            }.start();
            return false;
        }
    }

    public boolean setCharacteristicNotification(final String address, final UUID bleNoticeServiceUUID,
                                                 final UUID bleNoticeUUID, final boolean enabled){
        // Uses the first listed gatt with this address; an address that has not reached the
        // connected callback yet returns false without any broadcast.
        for (BluetoothGatt gatt : mGattList) {
            if(gatt.getDevice().getAddress().equals(address)){
                return setCharacteristicNotification(gatt, bleNoticeServiceUUID, bleNoticeUUID, enabled);
            }
        }
        return false;
    }

    public boolean writeCharacteristic(final BluetoothGatt gatt, final UUID bleNoticeServiceUUID, final UUID uuid,
                                       final byte[] value){
        // Sets the value on the discovered characteristic and returns whether the write was
        // queued; onCharacteristicWrite sends no broadcast, so completion is not reported, and a
        // missing service or characteristic returns false.
        try{
            BluetoothGattCharacteristic localCharacteristic = gatt.getService(bleNoticeServiceUUID).getCharacteristic(uuid);
            localCharacteristic.setValue(value);
            return gatt.writeCharacteristic(localCharacteristic);
        }catch (Exception e){
            return false;
        }
    }

    public boolean writeCharacteristic(final String address, final UUID bleNoticeServiceUUID,
                                       final UUID uuid, final byte[] value){
        // Returns false when no connected gatt matches the address; otherwise it returns the
        // result of the gatt-based overload.
        for (BluetoothGatt gatt : mGattList) {
            if(gatt.getDevice().getAddress().equals(address)){
                return writeCharacteristic(gatt, bleNoticeServiceUUID, uuid, value);
            }
        }
        return false;
    }

    public boolean checkAddress(final String address){
        // True only while a gatt with this address is in mGattList, that is, after its connected
        // callback and before a disconnect, close or failure removes it.
        for (BluetoothGatt gatt : mGattList) {
            if(gatt.getDevice().getAddress().equals(address)){
                return true;
            }
        }
        return false;
    }

    public void initConnectGatt(){
        // From S, without BLUETOOTH_CONNECT it returns without attaching; the service stays usable
        // for new connections.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT)){
                return;
            }
        }
        // Opens a gatt with the shared callback for each device the system reports as
        // GATT-connected, so devices still connected when the service starts join mGattList
        // through the normal connected path.
        List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        if(connectedDevices != null && connectedDevices.size() > 0){
            for(BluetoothDevice device : connectedDevices){
                device.connectGatt(this, false, mGattCallback);
            }
        }
    }

    public void closeAllBle(){
        // Disconnects and closes each gatt and removes it through the iterator, which allows
        // removal during iteration; because close unregisters the callback, no disconnect
        // broadcasts follow.
        Iterator<BluetoothGatt> iterator = mGattList.iterator();
        while (iterator.hasNext()) {
            BluetoothGatt gatt = iterator.next();
            gatt.disconnect();
            gatt.close();
            iterator.remove();
        }
    }

    public void disconnectOther(final String address) {
        // Removes and disconnects every gatt whose address differs from the given one; the gatts
        // are not closed here, so their disconnected callbacks still refresh, close and broadcast
        // them.
        Iterator<BluetoothGatt> localGattItr = mGattList.iterator();
        while(localGattItr.hasNext()) {
            BluetoothGatt localGatt = localGattItr.next();
            //Not the target ble
            if(!localGatt.getDevice().getAddress().equals(address)){
                localGattItr.remove();
                localGatt.disconnect();
            }
        }
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // 设置高功耗模式
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // Delay 0 sends each result as soon as it is seen instead of in batches.
        builder.setReportDelay(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M: aggressive matching, a callback for every match, and a match declared after
            // a single advertisement.
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        }
        return builder.build();
    }

    private List<ScanFilter> buildScanFilters(String[] manufacturerStr) {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // One filter per string; the shared builder keeps the last data set, and each build takes
        // a copy of its current state.
        for(String manu : manufacturerStr){
            // Drops the first four characters and parses the rest as hex for manufacturer ID
            // 17498, so "ABCD0102" passes "0102"; a string shorter than four characters throws.
            builder.setManufacturerData(17498, Convert.hexStringToBytes(manu.substring(4)));
            scanFilters.add(builder.build());
        }
        return scanFilters;
    }

    public void startScanDevice(String[] manufacturerStr) {
        // With the adapter off or missing it only asks the user to enable Bluetooth and returns
        // without scanning; the caller has to start the scan again later.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            Intent localIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(localIntent);
        } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From M, if location services are off or any listed permission is missing, it
                    // opens PermissionActivity with what is missing and returns without scanning;
                    // from S the Bluetooth scan and connect permissions are checked as well.
                    boolean gpsEnabled = PermissionHelper.checkGPS(this);
                    List<String> permissions = PermissionHelper.checkPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                    if(!gpsEnabled || permissions.size() > 0){
                        Intent toPermission = new Intent(this, PermissionActivity.class);
                        toPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        toPermission.putExtra(PermissionActivity.NEED_GPS, !gpsEnabled);
                        toPermission.putExtra(PermissionActivity.PERMISSION_ARRAY, permissions.toArray(new String[permissions.size()]));
                        startActivity(toPermission);
                        return;
                    }
                }
            // A second call during a scan does nothing, so there is never more than one scan or
            // timeout.
            if(!mScanning) {
                // Set before startScan so the first results pass the check in onScanResult.
                mScanning = true;
                List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                // Devices already GATT-connected are announced first as ACTION_DEVICE_FIND with
                // EXTRA_DEVICE instead of EXTRA_SCAN_RESULT, so receivers must handle both extras.
                for (BluetoothDevice device : connectedDevices) {
                    Intent localIntent = new Intent(BleCallback.ACTION_DEVICE_FIND);
                    localIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    localIntent.setPackage(getPackageName());
                    sendBroadcast(localIntent);
                }
                // The stop is scheduled before the scan starts, so each scan ends 15000 ms later
                // unless stopScanDevice runs first and removes it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanDevice();
                    }
                }, 15000);
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // An empty manufacturer array gives an empty filter list, which does not restrict
                // results.
                mBluetoothLeScanner.startScan(buildScanFilters(manufacturerStr),buildScanSettings(),mScanCallback);
                Intent localIntent = new Intent(BleCallback.ACTION_DEVICE_FIND_STARTED);
                localIntent.setPackage(getPackageName());
                sendBroadcast(localIntent);
            }
        }
    }

    /**
     * Called both by the timeout on the handler thread and by clients, so it is synchronized. It
     * clears the flag and every pending handler message, and stops the scanner only while the
     * adapter is enabled. The finished broadcast is sent even when no scan was running.
     */
    public synchronized void stopScanDevice(){
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
        if(mBluetoothAdapter.isEnabled()) {
            // The scanner is fetched again if it is null, so a stop still reaches the adapter's
            // scanner, and it is reset to null afterwards.
            if(mBluetoothLeScanner == null) mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
            mBluetoothLeScanner = null;
        }
        Intent localIntent = new Intent(BleCallback.ACTION_DEVICE_FIND_FINISHED);
        localIntent.setPackage(getPackageName());
        sendBroadcast(localIntent);
    }

    /**
     * Shows the flag that startScanDevice sets and stopScanDevice clears, so it turns false after
     * a timeout or a manual stop.
     */
    public boolean isScanning() {
        return mScanning;
    }

}
