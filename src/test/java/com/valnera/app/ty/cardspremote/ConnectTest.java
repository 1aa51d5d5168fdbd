/*
 * Checks how the app finds, connects to and reconnects the unit. A scan lists the unit, and a tap
 * connects and saves it. A remembered unit is joined at launch and again when a scan finds it
 * after a disconnect. The service asks for a missing scan permission and can switch notifications
 * off.
 */
package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

public class ConnectTest extends AppTest {

    /** The unit, named "Car", advertises manufacturer 0x445A with 00 02 (OrderSet.mManufactureData). */
    void unitAdvertises(String address) {
        // The name makes the list row read "Car" above the address.
        shadowOf(adapter.getRemoteDevice(address)).setName("Car");
        ScanRecord record = ScanRecord.parseFromBytes(Convert.hexStringToBytes("05ff5a440002"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address), record, -50, 0));
    }

    @Test
    public void scanListsTheUnitAndATapConnectsAndSyncsIt() throws Exception {
        unitAdvertises(UNIT);
        MainActivity main = launch();
        // Builds the scan screen from the intent that launch started, since nothing is remembered.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, nextStarted()).setup();
        idle();
        ListView list = scan.get().findViewById(R.id.lv_device);
        assertEquals(1, list.getCount());
        assertEquals("Car\n" + UNIT, list.getItemAtPosition(0));
        assertEquals(View.VISIBLE, scan.get().findViewById(R.id.pb_scan).getVisibility());

        shadowOf(list).performItemClick(0);
        // A tap ends the scan screen and stops scanning before the unit answers.
        assertTrue(scan.get().isFinishing());
        assertFalse(service.isScanning());
        unitAnswers(UNIT);

        assertEquals(UNIT, SpUtil.getInstance(app).getBleAddress());
        // The tapped address is stored with auto-connect on.
        assertTrue(SpUtil.getInstance(app).getAutoConnect());
        // Level 1 on the Bluetooth icon marks a connected unit; the next test sees 0 after a
        // disconnect.
        assertEquals(1, ((ImageView) main.findViewById(R.id.uiv_bluetooth)).getDrawable().getLevel());
        assertEquals("0103", written(gatt(UNIT)));
    }

    @Test
    public void rememberedUnitIsConnectedAtLaunchAndAgainWhenAScanFindsIt() throws Exception {
        remember(UNIT);
        MainActivity main = launch();
        View panel = main.findViewById(R.id.ll_state);
        TextView prompt = main.findViewById(R.id.tv_prompt);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With a remembered unit the state panel shows the connecting prompt before the unit
        // answers.
        assertEquals(app.getString(R.string.device_connecting), prompt.getText().toString());

        unitAnswers(UNIT);
        assertEquals(View.GONE, panel.getVisibility());
        main.onWindowFocusChanged(true);
        shadowOf(gatt(UNIT)).notifyDisconnection(UNIT);
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(app.getString(R.string.device_disconnected), prompt.getText().toString());
        assertEquals(0, ((ImageView) main.findViewById(R.id.uiv_bluetooth)).getDrawable().getLevel());
        main.findViewById(R.id.bt_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Closing the panel after a disconnect keeps auto-connect on, unlike closing it while
        // connecting further down.
        assertTrue(SpUtil.getInstance(app).getAutoConnect());

        // Counts connections so far, to prove the scan below opens exactly one more.
        int gatts = shadowOf(adapter.getRemoteDevice(UNIT)).getBluetoothGatts().size();
        unitAdvertises(UNIT);
        // Scanning with the manufacturer filter finds the remembered unit, which stops the scan
        // and opens a new connection.
        service.startScanDevice(new String[]{OrderSet.mManufactureData});
        idle();
        assertFalse(service.isScanning());
        assertEquals(gatts + 1, shadowOf(adapter.getRemoteDevice(UNIT)).getBluetoothGatts().size());
        assertEquals(app.getString(R.string.device_connecting), prompt.getText().toString());
        assertEquals(View.VISIBLE, panel.getVisibility());

        main.findViewById(R.id.bt_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Closing while connecting turns auto-connect off.
        assertFalse(SpUtil.getInstance(app).getAutoConnect());
    }

    @Test
    public void aScanWithoutItsPermissionAsksForItAndNotificationsTurnOff() {
        // The service is created alone, without launch, so the permission intent is the first one
        // started.
        service = Robolectric.buildService(BleService.class).create().get();
        // Overrides the grant from setUpPhone for this one permission.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        service.startScanDevice(new String[]{OrderSet.mManufactureData});
        Intent asked = nextStarted();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        // Only the missing permission is asked for.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, asked.getStringArrayExtra(PermissionActivity.PERMISSION_ARRAY));
        assertFalse(service.isScanning());

        // Connects straight to the address, with no scan, so notification state can be set by
        // hand.
        service.connectBle(UNIT);
        BluetoothGatt gatt = gatt(UNIT);
        BluetoothGattService fff0 = new BluetoothGattService(OrderSet.FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(OrderSet.FFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, the one that
        // turns notifications on and off.
        fff1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        fff0.addCharacteristic(fff1);
        shadowOf(gatt).addDiscoverableService(fff0);
        shadowOf(gatt).allowCharacteristicNotification(fff1);
        gatt.discoverServices();
        assertTrue(service.setCharacteristicNotification(gatt, OrderSet.FFF0, OrderSet.FFF1, false));
        // 0000 is the standard descriptor value for notifications off.
        assertEquals("0000", written(gatt));
    }
}
