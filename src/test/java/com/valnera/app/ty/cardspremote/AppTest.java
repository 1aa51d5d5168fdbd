/*
 * Gives each test a phone with Bluetooth LE, an enabled adapter, granted permissions and fresh
 * singletons. It also provides helpers that play the car unit's side through Robolectric's
 * shadows. A test usually calls launch, then unitAnswers on the GATT connection the app opened,
 * then drives it with notice and checks written. gatt always takes the newest connection for an
 * address, so a reconnect is followed automatically. idle must run after any step that posts work
 * to the main looper before its results are checked.
 */
package com.valnera.app.ty.cardspremote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;



import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.update.UpdateHelper;
import com.valnera.update.UpdateSp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.List;

/** The phone (Robolectric) with Bluetooth LE on, and the car unit behind Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Address the tests use for the car unit.
     */
    protected static final String UNIT = "00:11:22:33:44:55";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BleService service;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpPhone() throws Exception {
        // Nulls every field typed as its own class in these three classes, such as
        // SpUtil.instance. getInstance then builds anew on this test's Application instead of
        // reusing an instance left by an earlier test.
        for (Class<?> c : new Class<?>[]{SpUtil.class, UpdateSp.class, UpdateHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Without this feature the app goes to its crash screen, as CrashTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Starts the app as the launcher does, with BleService bound through Robolectric. */
    protected MainActivity launch() {
        service = Robolectric.buildService(BleService.class).create().get();
        // Binding to BleService from the activity hands back this service's binder, so the test
        // and the activity share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Stores the unit as if it had been chosen before, so the next launch starts connecting to it.
     */
    protected void remember(String address) {
        SpUtil.getInstance(app).setBleAddress(address);
        SpUtil.getInstance(app).setAutoConnect(true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // Newest connection opened to the address; it throws IndexOutOfBoundsException if none was
        // opened.
        return gatts.get(gatts.size() - 1);
    }

    /** The unit answers the connection BleService opened: FFF0/FFF1 found, notifications set, and the app synced. */
    protected BluetoothGatt unitAnswers(String address) throws InterruptedException {
        BluetoothGatt gatt = gatt(address);
        ShadowBluetoothGatt unit = shadowOf(gatt);
        BluetoothGattService fff0 = new BluetoothGattService(OrderSet.FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(OrderSet.FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        fff0.addCharacteristic(fff1);
        unit.addDiscoverableService(fff0);
        unit.allowCharacteristicNotification(fff1);
        unit.notifyConnection(address);
        idle();
        // Waits 3.3 s of real time and idles again, so work that follows that delay has run before
        // callers check the sync.
        Thread.sleep(3300);
        idle();
        return gatt;
    }

    /** The unit sends a notice on FFF1. */
    protected static void notice(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic fff1 = gatt.getService(OrderSet.FFF0).getCharacteristic(OrderSet.FFF1);
        fff1.setValue(Convert.hexStringToBytes(hex));
        // Calls the app's GATT callback directly, as a real change notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
        idle();
    }

    protected static String written(BluetoothGatt gatt) {
        // Only the latest write is returned, so a test must check each write before the next one
        // happens.
        return Convert.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    protected Intent nextStarted() {
        // Removes and returns the oldest started intent not yet taken, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
