/*
 * Robolectric tests for the permission screen that MainActivity opens when permissions are
 * missing. Setup denies four permissions, launches MainActivity, takes the for-result intent it
 * starts, and builds PermissionActivity from that intent. The tests cover the listed rows,
 * granting through the apply button (which ends with a bound service and RESULT_OK), cancelling
 * (which finishes MainActivity too), the adapter's duplicate handling, the wifi and network flow,
 * and appending permissions from a new intent.
 */
package com.valnera.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.ty.cardspremote.AppTest;
import com.valnera.app.ty.cardspremote.MainActivity;
import com.valnera.app.ty.cardspremote.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends AppTest {
    /**
     * Denied before launch; the screen must list exactly these and request them in this same
     * order.
     */
    static final String[] DENIED = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
    MainActivity main;
    PermissionActivity screen;
    ShadowActivity.IntentForResult request;

    @Before
    public void launchWithoutPermissions() {
        shadowOf(app).denyPermissions(DENIED);
        main = launch();
        // The started request keeps the intent, which is reused to build the screen and later to
        // send a result back to main.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
    }

    @Test
    public void listedPermissionsAppliedAndGrantedStartTheApp() {
        ListView list = screen.findViewById(R.id.lv_permission);
        assertEquals(DENIED.length, list.getCount());
        // Row 3 is the fourth entry, ACCESS_FINE_LOCATION, so it must show the location name and
        // its function text.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(app.getString(R.string.permission_location), ((TextView) row.findViewById(R.id.tv_permission)).getText().toString());
        assertEquals(app.getString(R.string.function_location), ((TextView) row.findViewById(R.id.tv_function)).getText().toString());
        // Nothing is bound while permissions are missing, so the binding checked later is the sign
        // that the app went on after the grant.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        screen.findViewById(R.id.bt_apply).performClick();
        // The request code is handed back in the result callback so the screen can match it.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(DENIED, asked.requestedPermissions);
        grant(DENIED);
        // PERMISSION_GRANTED is 0, the default int value, so a fresh array needs no filling.
        int[] granted = new int[DENIED.length]; // all PERMISSION_GRANTED
        screen.onRequestPermissionsResult(asked.requestCode, DENIED, granted);
        idle();

        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void cancelEndsTheApp() {
        screen.findViewById(R.id.bt_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Main gets the cancel under the original request's intent and must finish, so cancelling
        // ends the whole app.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void adapterListsAPermissionOnceAndRemovesIt() {
        PermissionAdapter adapter = new PermissionAdapter();
        adapter.addPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_SCAN});
        // Adding INTERNET a second time leaves one copy, and the first-insertion order is kept.
        adapter.addPermission(Manifest.permission.INTERNET);
        assertArrayEquals(new String[]{Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_SCAN}, adapter.getPermissions());
        adapter.removePermission(Manifest.permission.INTERNET);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, adapter.getPermissions());
    }

    @Test
    public void wifiAndNetworkKeepTheScreenUntilEachIsOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi is turned off first, so the screen has something to ask for and does not finish
        // during setup.
        wifi.setWifiEnabled(false);
        // No permission array is given; only the wifi and network needs keep the screen open.
        Intent intent = new Intent(app, PermissionActivity.class).putExtra(PermissionActivity.NEED_WIFI, true)
                .putExtra(PermissionActivity.NEED_NETWORK, true);
        ActivityController<PermissionActivity> wifiController = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity wifiScreen = wifiController.get();
        assertFalse(wifiScreen.isFinishing());

        // Apply opens settings for a result, and that intent is reused to deliver both returns.
        wifiScreen.findViewById(R.id.bt_apply).performClick();
        Intent settings = shadowOf(wifiScreen).getNextStartedActivityForResult().intent;
        // Both returns are RESULT_CANCELED, yet the wifi row hides only after wifi is on, so the
        // screen reads the wifi state rather than the result code.
        shadowOf(wifiScreen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, wifiScreen.findViewById(R.id.tv_wifi).getVisibility());
        wifi.setWifiEnabled(true);
        shadowOf(wifiScreen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, wifiScreen.findViewById(R.id.tv_wifi).getVisibility());
        // Wifi alone is not enough, because the network need is still open.
        assertFalse(wifiScreen.isFinishing());

        // After a stop-start cycle, a connectivity-change broadcast is what finishes the screen
        // once both needs are met.
        wifiController.pause().stop().start().resume();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(wifiScreen.isFinishing());
    }

    @Test
    public void aNewIntentListsItsOwnPermissions() {
        // The new intent's array is added to the four rows already shown rather than replacing
        // them, giving five.
        screen.onNewIntent(new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.PERMISSION_ARRAY, new String[]{Manifest.permission.INTERNET}));
        assertEquals(DENIED.length + 1, ((ListView) screen.findViewById(R.id.lv_permission)).getCount());
    }
}
