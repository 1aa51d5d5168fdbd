/*
 * Starts bonding with a device and returns whether the bonding request began.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothDevice;

public class BtMethod {

    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}
