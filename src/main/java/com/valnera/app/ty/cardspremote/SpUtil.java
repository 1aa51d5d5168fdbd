/*
 * Stores the chosen Bluetooth LE address and the auto-connect switch in the app-private "config"
 * preferences, with getInstance handing out one shared instance.
 */
package com.valnera.app.ty.cardspremote;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * Built on the first getInstance call, so any context passed on a later call is ignored.
     */
    private static SpUtil instance;

    public static final String BLE_ADDRESS = "BLE_ADDRESS";
    public static final String AUTO_CONNECT = "AUTO_CONNECT";

    public SpUtil(Context context) {
        // The application context keeps the static instance from holding an activity alive.
        mContext = context.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized SpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SpUtil(context);
        }
        return instance;
    }

    public String getBleAddress() {
        // Empty when no address was saved.
        return mSharedPreferences.getString(BLE_ADDRESS, "");
    }

    public void setBleAddress(String address) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(BLE_ADDRESS, address);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    public boolean getAutoConnect() {
        return mSharedPreferences.getBoolean(AUTO_CONNECT, false);
    }

    public void setAutoConnect(boolean autoConnect) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(AUTO_CONNECT, autoConnect);
        editor.commit();
    }
}
