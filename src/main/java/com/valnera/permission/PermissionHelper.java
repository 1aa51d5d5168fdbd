/*
 * Static checks that report whether runtime permissions are granted and whether device features
 * and special access are switched on. Each method reads the current state once from a platform
 * service or setting and returns it. No state is kept between calls, so the methods can be called
 * in any order. The runtime-permission checks treat releases below API 23 as granted, and the
 * background-popup check picks its method by device manufacturer.
 */
package com.valnera.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /*********************************************************************
     * 申请权限相关方法
     * ******************************************************************/
    public static List<String> checkPermissions(Context context, String[] permissions) {
        // Holds only the denied permissions, in input order; an empty list means nothing needs
        // requesting, and below API 23 it is always empty.
        List<String> needRequestPermissionLst = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return needRequestPermissionLst;
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == ActivityCompat.checkSelfPermission(context, permission)) {
                needRequestPermissionLst.add(permission);
            }
        }
        return needRequestPermissionLst;
    }

    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Single-permission form of checkPermissions: returns true unless the platform reports
            // PERMISSION_DENIED.
            return PackageManager.PERMISSION_DENIED != ActivityCompat.checkSelfPermission(context, permission);
        }
        return true;
    }

    /**
     * 检查GPS是否正在打开
     */
    public static boolean checkGPS(Context context) {
        LocationManager locationManager
                = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Reports whether the GPS provider is enabled in settings, not whether a location fix is
        // available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 检查当前设备是否需要获取所有文件访问权限（Android 11及以上）
     *
     * @return true: 需要获取
     */
    public static boolean checkNeedAllFileAccess(Context context) {
        // All-file access exists only from API 30 (R); earlier releases return false, meaning
        // there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return !Environment.isExternalStorageManager();
        }
        return false;
    }

    /**
     * 检查WIFI是否正在打开
     */
    public static boolean checkWifiStatus(Context context) {
        WifiManager wifiManager
                = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Returns true when the Wi-Fi radio is switched on, whether or not it is connected.
        return wifiManager.isWifiEnabled();
    }

    /**
     * 检查网路是否开启
     */
    public static boolean checkNetworkAvailable(Context context) {
        //获得手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the network is reported as unavailable.
        if (connectivityManager == null) {
            return false;
        } else {
            //获取所有网络连接信息

            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            // Walks every known network and returns true on the first one in CONNECTED state;
            // networks that are connecting or suspended do not count.
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println(i + "状态" + info[i].getState());
                    System.out.println(i + "类型" + info[i].getTypeName());
                    //判断当前网络状态是否为连接状态
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查后台弹窗权限
     */
    public static boolean checkDisplayWindowInBackground(Context context) {
        // Lower-cased so the manufacturer comparisons below ignore case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        boolean permission = false;
        if (manufacturer.equals("xiaomi")) {
            // On this manufacturer, the method calls AppOpsManager.checkOp by reflection with the
            // numeric op code shown and the calling uid; any reflection or invoke failure leaves
            // the result false.
            try {
                Object object = context.getSystemService(Context.APP_OPS_SERVICE);
                Method op = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                String packageName = context.getApplicationContext().getPackageName();
                Integer result = (Integer) op.invoke(object, 10021, Binder.getCallingUid(), packageName);
                permission = result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception ignore) {
            }
        } else if (manufacturer.equals("vivo")) {
            String pkgName = context.getPackageName();
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            String selection = "pkgname = ?";
            String[] selectionArgs = new String[]{pkgName};
            // On this manufacturer, the state is read from its permission provider for this
            // package. A null cursor, no matching row or any thrown error all count as allowed.
            // Only a currentstate of 1 means denied; for example, a row holding 0 returns true.
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                if (cursor == null) {
                    permission = true;
                } else if (cursor.moveToFirst()) {
                    int currentstate = cursor.getInt(cursor.getColumnIndexOrThrow("currentstate"));
                    cursor.close();
                    permission = (currentstate != 1);
                } else {
                    cursor.close();
                    permission = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                permission = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On other devices, the overlay permission gives the answer from API 23 on; before
            // that, the method returns true.
            permission = Settings.canDrawOverlays(context);
        } else {
            permission = true;
        }
        return permission;
    }
}
