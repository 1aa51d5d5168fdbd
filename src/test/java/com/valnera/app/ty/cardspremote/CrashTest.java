/*
 * Checks that a phone without Bluetooth LE is sent from the main screen to the crash screen, which
 * shows the LE message, and that its exit button finishes both screens.
 */
package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.valnera.crash.CrashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CrashTest extends AppTest {

    @Test
    public void aPhoneWithoutBluetoothLeGetsTheCrashScreen() {
        // Undoes the LE feature that setUpPhone turned on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = launch();
        Intent intent = nextStarted();
        assertEquals(CrashActivity.class.getName(), intent.getComponent().getClassName());

        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.app_needs_bluetooth_ble_support),
                ((TextView) crash.findViewById(R.id.tv_crash)).getText().toString());
        crash.findViewById(R.id.bt_exit).performClick();
        assertTrue(crash.isFinishing());
        // Exit also finishes the main screen, not just the crash screen.
        assertTrue(main.isFinishing());
    }
}
