package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsTheControlScreenAndOpensScanWithNoRememberedDevice() {
        MainActivity activity = launch();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MainFragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_volume).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_zone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_state).getVisibility());
        Intent next = nextStarted();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
    }
}
