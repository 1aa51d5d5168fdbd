/*
 * Checks where the Bluetooth icon, a command with no unit and the back key lead. They open the
 * scan screen, hide the panel, or show a dialog offering to keep running in the background or to
 * exit.
 */
package com.valnera.app.ty.cardspremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.valnera.app.ty.cardspremote.fragment.BackgroundDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class NavigationTest extends AppTest {

    @Test
    public void bluetoothIconAndACommandWithNoUnitOpenTheScanScreen() {
        MainActivity main = launch();
        // Discards the scan screen started at launch, so the next two intents come from the
        // clicks.
        nextStarted();
        main.findViewById(R.id.uiv_bluetooth).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.ctv_mute).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    static void back(MainActivity main) {
        // Only a key-down is sent; no key-up follows.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static Dialog dialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BackgroundDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        // Each dialog button must also dismiss the dialog.
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backHidesThePanelElseAsksToExitOrKeepRunning() {
        remember(UNIT);
        MainActivity main = launch();
        int gatts = shadowOf(adapter.getRemoteDevice(UNIT)).getBluetoothGatts().size();
        back(main);
        assertEquals(View.GONE, main.findViewById(R.id.ll_state).getVisibility());
        assertFalse(SpUtil.getInstance(app).getAutoConnect());
        // The first back, while connecting, hides the panel and turns auto-connect off, yet one
        // more connection is opened.
        assertEquals(gatts + 1, shadowOf(adapter.getRemoteDevice(UNIT)).getBluetoothGatts().size());

        back(main);
        dialogButton(R.id.bt_confirm);
        // Confirm keeps the app running in the background: the task moves back and the activity
        // stays.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        back(main);
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status, while checkPermission
        // allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialogButton(R.id.bt_exit);
            // fail throws AssertionError, which the catch below does not take, so an exit that
            // never calls System.exit fails the test.
            fail("Exit must end the app");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(main.isFinishing());
    }
}
