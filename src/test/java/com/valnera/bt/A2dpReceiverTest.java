/*
 * Checks that A2dpReceiver turns system Bluetooth broadcasts into listener calls and tracks the
 * connected address. It also checks that connectA2dp bonds an unbonded device, and that the
 * receiver takes and releases the A2DP profile proxy. Recorder writes each callback as text into
 * heard, so one list comparison checks which callbacks ran and in what order. JUnit makes a new
 * instance for each test, so heard starts empty every time.
 */
package com.valnera.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.valnera.app.ty.cardspremote.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

public class A2dpReceiverTest extends AppTest {
    final List<String> heard = new ArrayList<>();

    class Recorder implements A2dpReceiver.A2dpListener {
        public void onA2dpPlayingStateChange(boolean isPlaying) { heard.add("playing " + isPlaying); }
        public void onDeviceDisconnected(BluetoothDevice device) { heard.add("disconnected " + device.getAddress()); }
        public void onDeviceConnected(BluetoothDevice device) { heard.add("connected " + device.getAddress()); }
        public void onDeviceConnecting(BluetoothDevice device) { heard.add("connecting " + device.getAddress()); }
        public void onDeviceFound(BluetoothDevice device) { heard.add("found " + device.getAddress()); }
        public void onDeviceBonded(BluetoothDevice device) { heard.add("bonded " + device.getAddress()); }
        public void onDeviceNone(BluetoothDevice device) { heard.add("none " + device.getAddress()); }
        public void onDeviceConnectFail(BluetoothDevice device) { heard.add("fail " + device.getAddress()); }
    }

    void broadcast(String action, String extra, int value) {
        // Every broadcast names the unit as its device and carries one int extra.
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(UNIT));
        app.sendBroadcast(intent.putExtra(extra, value));
        // Delivers the broadcast to registered receivers before the test checks.
        idle();
    }

    @Test
    public void broadcastsReachTheListenerAndConnectA2dpBondsANewDevice() {
        A2dpReceiver receiver = new A2dpReceiver(app);
        receiver.setA2dpListener(new Recorder());
        receiver.registerReceiver();

        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING);
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // A connected state stores the device's address; the disconnect below clears it to empty.
        assertEquals(UNIT, receiver.getConnectAddress());
        broadcast(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // A found device carries an RSSI extra instead of a state.
        broadcast(BluetoothDevice.ACTION_FOUND, BluetoothDevice.EXTRA_RSSI, -40);
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("", receiver.getConnectAddress());
        assertEquals(List.of("connecting " + UNIT, "connected " + UNIT, "playing true", "bonded " + UNIT,
                "found " + UNIT, "disconnected " + UNIT), heard);

        String other = "66:55:44:33:22:11";
        // Lets the other device's bond succeed in the shadow, so the device ends up in BOND_BONDED
        // after connectA2dp.
        shadowOf(adapter.getRemoteDevice(other)).setCreatedBond(true);
        receiver.connectA2dp(app, other, false);
        assertEquals(BluetoothDevice.BOND_BONDED, adapter.getRemoteDevice(other).getBondState());
    }

    @Test
    public void aFailedConnectionIsAFailureAndDisconnectUsesTheKeptProxy() {
        // BluetoothA2dp has no public constructor, so the proxy is built through
        // ReflectionHelpers.
        BluetoothA2dp proxy = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        // The adapter now hands this proxy to profile proxy requests for A2DP.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        A2dpReceiver receiver = new A2dpReceiver(app);
        receiver.setA2dpListener(new Recorder());
        receiver.registerReceiver();
        // registerReceiver must have asked for the A2DP proxy and kept it.
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        receiver.disconnect(UNIT);
        // disconnect releases the kept proxy.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));

        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(UNIT))
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        // Only the failure is reported, with no disconnect alongside it.
        assertEquals(List.of("fail " + UNIT), heard);
    }
}
