/*
 * Checks the main screen's first state with nothing remembered, and that destroying it unbinds the
 * service and unregisters both receivers.
 */
package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsTheControlScreenAndOpensScanWithNoRememberedDevice() {
        MainActivity activity = launch();

        // The control screen lives in a fragment added under the tag MainFragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MainFragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_volume).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_zone).getVisibility());
        // With no remembered unit the connection panel stays hidden and the scan screen is the
        // first one started.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_state).getVisibility());
        Intent next = nextStarted();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aClosedScreenLeavesNoReceiverOrBinding() {
        launch();
        // launch binds BleService through the shadow set up in AppTest.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Neither the permission action nor the BLE state action may still reach a receiver once
        // the screen is gone.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.valnera.permission.action.PERMISSION_OPEN")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.valnera.bt.action.BLE_STATE_CHANGED")));
    }
}
