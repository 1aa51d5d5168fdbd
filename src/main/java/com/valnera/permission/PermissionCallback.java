/*
 * Collects the intent action names and extra keys used to report permission and device-setting
 * results, plus two int codes for the alert-window type extra.
 */
package com.valnera.permission;

/**
 * Holds only constants. Each kind of result has an ACTION_ string paired with an EXTRA_ key that
 * carries its state: runtime permissions, GPS, Wi-Fi, network status, the overlay window and
 * all-file access. The overlay result also has a type extra, whose value is one of the two
 * SYSTEM_ALERT_WINDOW_TYPE codes: 0 for a floating window and 1 for starting in the background.
 */
public class PermissionCallback {

    /**
     * Action用于定义权限Action
     */
    public static final String ACTION_PERMISSION_OPEN = "com.valnera.permission.action.PERMISSION_OPEN";

    /**
     * Action用于定义GPS权限Action
     */
    public static final String ACTION_GPS_OPEN = "com.valnera.permission.action.GPS_OPEN";

    /**
     * Action用于定义Wifi权限Action
     */
    public static final String ACTION_WIFI_OPEN = "com.valnera.permission.action.WIFI_OPEN";

    /**
     * Action用于定义网络权限Action
     */
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.valnera.permission.action.NETWORK_STATUS_CHANGED";

    /**
     * Action用于定义悬浮窗权限Action
     */
    public static final String ACTION_SYSTEM_ALERT_WINDOW_OPEN = "com.weaker.permission.action.SYSTEM_ALERT_WINDOW_OPEN";

    /**
     * Action用于定义获取SD卡权限Action
     */
    public static final String ACTION_ALL_FILE_ACCESS_OPEN = "com.valnera.permission.action.ALL_FILE_ACCESS_OPEN";

    /**
     * Extra用于定义权限Extra
     */
    public static final String EXTRA_PERMISSION = "com.valnera.permission.extra.PERMISSION";

    /**
     * Extra用于定义GPS权限Extra
     */
    public static final String EXTRA_GPS_STATE = "com.valnera.permission.extra.GPS_STATE";

    /**
     * Extra用于定义Wifi权限Extra
     */
    public static final String EXTRA_WIFI_STATE = "com.valnera.permission.extra.WIFI_STATE";

    /**
     * Extra用于定义网络权限Extra
     */
    public static final String EXTRA_NETWORK_STATE = "com.valnera.permission.extra.NETWORK_STATE";

    /**
     * Extra用于定义后台弹窗权限Extra
     */
    public static final String EXTRA_SYSTEM_ALERT_WINDOW_STATE = "com.weaker.permission.extra.SYSTEM_ALERT_WINDOW_STATE";

    /**
     * Extra用于定义后台弹窗权限类型Extra
     */
    public static final String EXTRA_SYSTEM_ALERT_WINDOW_TYPE = "com.weaker.permission.extra.SYSTEM_ALERT_WINDOW_TYPE";

    /**
     * Extra用于定义获取SD卡权限状态Extra
     */
    public static final String EXTRA_ALL_FILE_ACCESS_STATE = "com.valnera.permission.extra.ALL_FILE_ACCESS_STATE";

    /**
     * 悬浮窗权限
     */
    public static final int SYSTEM_ALERT_WINDOW_TYPE_FLOAT_WINDOW = 0;

    /**
     * 后台启动权限
     */
    public static final int SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND = 1;

}
