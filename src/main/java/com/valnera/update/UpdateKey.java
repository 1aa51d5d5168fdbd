/*
 * Holds String.format URL templates and the JSON field names that UpdateHelper reads from the
 * server response.
 */
package com.valnera.update;

public class UpdateKey {
    /**
     * Takes two %s arguments, filled in order into the path and the file name.
     */
    public static final String mUpdateUrl = "https://files.example/apk/%s/%s.apk";

    /**
     * The single %s receives the application id.
     */
    public static final String mCheckLicenseUrl = "https://service.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s";

    public static final String key_data = "data";
    public static final String key_id = "id";
    public static final String key_androidEnable = "androidEnable";
    public static final String key_androidVersion = "androidVersion";
    public static final String key_versionCode = "versionCode";
    public static final String key_versionName = "versionName";
    public static final String key_androidApplicationId = "androidApplicationId";
    public static final String key_applicationId = "applicationId";
    public static final String key_wechatAppletEnable = "wechatAppletEnable";
    public static final String key_iosEnable = "iosEnable";
    public static final String key_iosVersion = "iosVersion";
    public static final String key_name = "name";

    public static final String key_result = "result";
    public static final String key_code = "code";
    public static final String key_message = "message";
    public static final String key_count = "count";

}
