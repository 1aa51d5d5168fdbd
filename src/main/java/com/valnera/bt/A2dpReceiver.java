/*
 * Tracks A2DP audio links to Bluetooth devices and passes bonding, discovery, connection and
 * playback events on to one listener. The constructor only builds the intent filter.
 * registerReceiver must be called to attach the receiver and to fetch the A2DP profile proxy,
 * which records a device that is already connected. connectA2dp chooses between bonding, discovery
 * and connecting, and pair2connectA2dp gets a fresh proxy and calls its hidden connect method by
 * reflection. onReceive keeps the connected and connecting addresses in step with system
 * broadcasts, and checkConnectAddress reads those addresses.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class A2dpReceiver extends BroadcastReceiver {
    /**
     * A2DP profile proxy shared by both proxy listeners and by disconnect; it is null until a
     * proxy arrives and again after disconnect or loss of the service.
     */
    private BluetoothA2dp mBluetoothA2dp = null;
    public IntentFilter mIntentFilter;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Address of the device last seen connected, with the empty string meaning none; cleared when
     * a disconnect or a failed connection is broadcast.
     */
    private String mConnectAddress = "";
    /**
     * Address of the device the system reports as connecting; cleared once that attempt connects,
     * drops or fails.
     */
    private String mConnectingAddress = "";
    /**
     * Listener whose methods do nothing, so onReceive and pair2connectA2dp can call mListener
     * without a null check until setA2dpListener replaces it.
     */
    private A2dpListener mListener = new A2dpListener() {
        @Override
        public void onA2dpPlayingStateChange(boolean isPlaying) {
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {
        }

        @Override
        public void onDeviceNone(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnectFail(BluetoothDevice device) {
        }
    };

    public A2dpReceiver(Context context) {
        mContext = context;
        mIntentFilter = new IntentFilter();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The filter covers exactly the four actions that onReceive switches on.
        mIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    }

    public void registerReceiver() {
        // The receiver is attached first, so broadcasts are handled even before the asynchronous
        // proxy callback arrives.
        mContext.registerReceiver(this, mIntentFilter);
        try {
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                // 当连接后,转换为蓝牙接口
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.A2DP && proxy != null) {
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                        // When several devices are connected, the last one in the list is the one
                        // kept.
                        for (BluetoothDevice device : mBluetoothA2dp.getConnectedDevices()) {
                            mConnectAddress = device.getAddress();
                        }
                    } else {
                        // A proxy for any other profile is handed back to the adapter rather than
                        // kept.
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    }
                }

                // 在断开时将状态置为null
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.A2DP) {
                        mBluetoothA2dp = null;
                    }
                }
            };
            // 获取A2DP代理
            mBluetoothAdapter.getProfileProxy(mContext, listener, BluetoothProfile.A2DP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setA2dpListener(A2dpListener listener) {
        // Replaces the no-op default, and from then on every event goes only to this listener.
        mListener = listener;
    }

    public synchronized String getConnectAddress() {
        return mConnectAddress;
    }

    /**
     * Requests a new A2DP proxy for one device. If that device is already connected, the method
     * reports it as connected at once. Otherwise it asks the proxy to connect, and the result
     * arrives later as a connection-state broadcast in onReceive.
     */
    public void pair2connectA2dp(Context context, final BluetoothDevice device) {
        // Get the A2DP proxy
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (proxy != null) {
                    // Closes the earlier proxy so that only one A2DP proxy is held at a time.
                    if (mBluetoothA2dp != null && mBluetoothA2dp != proxy) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                    }
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                    List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
                    for (int i = 0; i < devices.size(); i++) {
                        BluetoothDevice connectedDevice = devices.get(i);
                        // BluetoothDevice equality compares hardware addresses, so a different
                        // object for the same device still matches.
                        if (device.equals(connectedDevice)) {
                            mConnectAddress = connectedDevice.getAddress();
                            mListener.onDeviceConnected(device);
                            return;
                        }
                    }
                    try {
                        // getDeclaredMethod searches only the proxy's own class; a missing method,
                        // refused access or a failed call all end in onDeviceConnectFail.
                        Method connect = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(proxy, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mListener.onDeviceConnectFail(device);
                    }
                }
            }
        };
        mBluetoothAdapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
    }

    /**
     * With find true, a bonded match is connected at once; otherwise a discovery runs for a
     * limited time and reports devices through onDeviceFound without connecting. With find false,
     * the address is either bonded or connected, depending on its bond state.
     */
    public void connectA2dp(Context context, String address, boolean find) {
        if (find) {
            if (mBluetoothAdapter.isDiscovering()) {
                // Discovery is stopped before connecting, because an active scan slows Bluetooth
                // connections.
                mBluetoothAdapter.cancelDiscovery();
            }
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(address)) {
                    pair2connectA2dp(context, device);
                    return;
                }
            }
            mBluetoothAdapter.startDiscovery();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 搜索10秒后停止
                    try {
                        // The discovery window is 10000 ms, which is 10 seconds, and is measured
                        // on a background thread so the caller is not blocked.
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                }
            }).start();
        } else {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // This branch only bonds; after onDeviceBonded fires, connectA2dp must be called
                // again to connect.
                BtMethod.createBond(device);
            } else {
                pair2connectA2dp(context, device);
            }
        }
    }

    /**
     * Because && binds tighter than ||, the method is true if either address is non-empty and
     * equal to the argument; when both are empty, every address gives false.
     */
    public boolean checkConnectAddress(String address) {
        return !TextUtils.isEmpty(mConnectingAddress) && mConnectingAddress.equals(address) ||
                !TextUtils.isEmpty(mConnectAddress) && mConnectAddress.equals(address);
    }

    public boolean checkBondedAddress(String address) {
        // Uses an exact string comparison, so an address that differs only in letter case does not
        // match.
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a successful disconnect the proxy is closed and set to null, so further calls do
     * nothing until registerReceiver or pair2connectA2dp supplies a new proxy; if the call throws,
     * the proxy is left open.
     */
    public void disconnect(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null && mBluetoothA2dp != null) {
            try {
                Method disconnect = mBluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                disconnect.setAccessible(true);
                disconnect.invoke(mBluetoothA2dp, device);
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                mBluetoothA2dp = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state extra defaults to 0, which is the disconnected state.
                int oldState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, 0);
                int newState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                // Order matters: going from CONNECTING to DISCONNECTED skips the second branch and
                // reaches the third, which reports onDeviceConnectFail, while going from CONNECTED
                // to DISCONNECTED reports onDeviceDisconnected. A new state of DISCONNECTING
                // matches no branch.
                if (newState == BluetoothA2dp.STATE_CONNECTED) {
                    mConnectAddress = device.getAddress();
                    mListener.onDeviceConnected(device);
                    mConnectingAddress = "";
                } else if (newState == BluetoothA2dp.STATE_DISCONNECTED && oldState != BluetoothProfile.STATE_CONNECTING) {
                    mConnectAddress = "";
                    mListener.onDeviceDisconnected(device);
                    mConnectingAddress = "";
                } else if (oldState == BluetoothProfile.STATE_CONNECTING && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectAddress = "";
                    mListener.onDeviceConnectFail(device);
                    mConnectingAddress = "";
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    mConnectingAddress = device.getAddress();
                    mListener.onDeviceConnecting(device);
                }
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // With the ERROR default, a missing extra matches neither branch, and BOND_BONDING
                // is ignored as well.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED) {
                    mListener.onDeviceBonded(bondDevice);
                } else if (state == BluetoothDevice.BOND_NONE) {
                    mListener.onDeviceNone(bondDevice);
                }
                break;
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mListener.onDeviceFound(foundDevice);
                break;
            case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                // The -1 default and any state other than playing or not playing produce no
                // callback.
                int playState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (playState) {
                    case BluetoothA2dp.STATE_PLAYING:
                        mListener.onA2dpPlayingStateChange(true);
                        break;
                    case BluetoothA2dp.STATE_NOT_PLAYING:
                        mListener.onA2dpPlayingStateChange(false);
                        break;
                }
                break;
        }
    }

    /**
     * Callbacks that onReceive and pair2connectA2dp deliver on A2DP, bonding, discovery and
     * playback events.
     */
    public interface A2dpListener {
        void onA2dpPlayingStateChange(boolean isPlaying);

        void onDeviceDisconnected(BluetoothDevice device);

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceConnecting(BluetoothDevice device);

        void onDeviceFound(BluetoothDevice device);

        void onDeviceBonded(BluetoothDevice device);

        void onDeviceNone(BluetoothDevice device);

        void onDeviceConnectFail(BluetoothDevice device);
    }
}
