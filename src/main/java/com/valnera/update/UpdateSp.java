/*
 * Stores update settings in the private "config" SharedPreferences through one synchronized,
 * lazily built instance. Getters fall back to defaults when nothing is saved: notices on and
 * latest version "1.2". That default matches the constant UpdateHelper compares against, so before
 * any save compareVersion returns 0 and no early notice fires.
 */
package com.valnera.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateSp {
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private static UpdateSp instance;

    public static final String NOTICE_UPDATE = "NOTICE_UPDATE";
    public static final String LATEST_VERSION = "LATEST_VERSION";
    public static final String UPDATE_NETWORK = "UPDATE_NETWORK";

    public UpdateSp(Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized UpdateSp getInstance(Context context){
        if (instance == null){
            instance = new UpdateSp(context);
        }
        return instance;
    }

    public boolean getNoticeUpdate(){
        return mSharedPreferences.getBoolean(NOTICE_UPDATE, true);
    }

    public void setNoticeUpdate(boolean isChecked){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NOTICE_UPDATE, isChecked);
        // commit writes synchronously and blocks the caller; UpdateHelper calls the setter from
        // worker threads.
        editor.commit();
    }

    public String getLatestVersion(){
        return mSharedPreferences.getString(LATEST_VERSION, "1.2");
    }

    public void setLatestVersion(String version){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LATEST_VERSION, version);
        editor.commit();
    }

    public String getUpdateNetwork(){
        return mSharedPreferences.getString(UPDATE_NETWORK, "Google");
    }
}
