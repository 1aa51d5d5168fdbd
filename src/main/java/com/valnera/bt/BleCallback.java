/*
 * Collects shared names for Bluetooth LE events: custom intent action strings, the extra keys that
 * carry status, state, MTU, UUIDs, characteristic data, notification results, scan results and
 * values, and four integer connection-state codes. Senders and receivers need to use these same
 * constants so that actions and extras match.
 */
package com.valnera.bt;

public class BleCallback {
    public static final String ACTION_DEVICE_FIND = "com.valnera.bt.action.DEVICE_FIND";
    public static final String ACTION_DEVICE_FIND_STARTED = "com.valnera.bt.action.DEVICE_FIND_STARTED";
    public static final String ACTION_DEVICE_FIND_FINISHED = "com.valnera.bt.action.DEVICE_FIND_FINISHED";
    public static final String ACTION_BLE_STATE_CHANGED = "com.valnera.bt.action.BLE_STATE_CHANGED";
    public static final String ACTION_BLE_MTU_CHANGED = "com.valnera.bt.action.BLE_MTU_CHANGED";
    public static final String ACTION_BLE_NOTIFICATION_SET = "com.valnera.bt.action.BLE_NOTIFICATION_CHANGE";
    public static final String ACTION_BLE_CHARACTERISTIC_READ = "com.valnera.bt.action.BLE_CHARACTERISTIC_READ";
    public static final String ACTION_BLE_CHARACTERISTIC_CHANGED = "com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED";
    public static final String ACTION_BLE_CHARACTERISTIC_WRITE = "com.valnera.bt.action.BLE_CHARACTERISTIC_WRITE";
    /**
     * The string value ends in NOTIFICATION_STATUS_CHANGED, so receivers must match on the value
     * and not on the constant's name.
     */
    public static final String ACTION_BLE_DESCRIPTOR_WRITE = "com.valnera.bt.action.BLE_NOTIFICATION_STATUS_CHANGED";
    public static final String EXTRA_BLE_STATUS = "com.valnera.bt.extra.BLE_STATUS";
    public static final String EXTRA_BLE_STATE = "com.valnera.bt.extra.BLE_STATE";
    public static final String EXTRA_BLE_MTU = "com.valnera.bt.extra.BLE_MTU";
    public static final String EXTRA_BLE_SERVICE_UUID = "com.valnera.bt.extra.BLE_SERVICE_UUID";
    public static final String EXTRA_BLE_NOTICE_UUID = "com.valnera.bt.extra.BLE_NOTICE_UUID";
    public static final String EXTRA_BLE_CHARACTERISTIC = "com.valnera.bt.extra.BLE_CHARACTERISTIC";
    public static final String EXTRA_BLE_NOTIFICATION_STATE = "com.valnera.bt.extra.BLE_NOTIFICATION_STATE";
    public static final String EXTRA_BLE_NOTIFICATION_SET_RESULT = "com.valnera.bt.extra.BLE_NOTIFICATION_SET_RESULT";
    public static final String EXTRA_SCAN_RESULT = "com.valnera.bt.extra.SCAN_RESULT";
    public static final String EXTRA_BLE_VALUE = "com.valnera.bt.extra.BLE_VALUE";
    /**
     * The four state codes are distinct values from 0 to 3, so a receiver can switch on them
     * without ambiguity.
     */
    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECT_ERROR = 1;
    public static final int BLE_STATE_CONNECTED = 2;
    public static final int BLE_STATE_DISCOVERY_SERVICE = 3;
}
