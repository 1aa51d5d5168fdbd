/*
 * Checks whether a newer app version exists, using either a JSON endpoint or the store page as the
 * source, and reports to a registered listener. Each check runs on a new thread. It compares
 * dotted versions with compareVersion, saves any newer one through the shared UpdateSp store, and
 * calls UpdateNoticeListener on that worker thread. The listener must be set before any check
 * starts, since the checks call it directly.
 */
package com.valnera.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateHelper {
    private static UpdateHelper helper;
    private Context mContext;
    private UpdateSp mUpdateSp;
    private UpdateNoticeListener mUpdateNoticeListener;

    public static UpdateHelper getInstance(Context context) {
        if (helper == null) {
            helper = new UpdateHelper(context);
        }
        return helper;
    }

    public UpdateHelper(Context context) {
        // Keeps the application context, so the long-lived shared instance does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mUpdateSp = UpdateSp.getInstance(mContext);
    }

    /**
     * Reads the body as UTF-8 and joins its lines with no separator, so line breaks are dropped.
     * Failures are printed and swallowed, and whatever was read before the failure is returned.
     */
    public String openUrl(String stringUrl) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(stringUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setReadTimeout(2000);
            inputStream = conn.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * True when the system reports any active network, which does not prove the server is
     * reachable; any exception yields false.
     */
    public boolean checkNetWork() {

        ConnectivityManager manager = null;
        boolean flag = false;
        try {
            manager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager.getActiveNetworkInfo() != null) {
                flag = true;
            }
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * If notices are on and the stored version is already above "1.2", it notifies without a
     * request. Otherwise it reads data.androidEnable: "1" reports enabled and goes on to the
     * version check. Any other value, a missing data object, or an exception reports disabled. A
     * data object without androidEnable produces no enable callback.
     */
    public void checkLicense(String stringUrl) {
        new Thread(() -> {
            String responseBody;
            try {
                if (mUpdateSp.getNoticeUpdate() && compareVersion("1.2", mUpdateSp.getLatestVersion()) < 0) {
                    mUpdateNoticeListener.onNoticeUpdate(true);
                    return;
                }
                responseBody = openUrl(stringUrl);
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has(UpdateKey.key_data)) {
                    JSONObject data = jsonObject.getJSONObject(UpdateKey.key_data);
                    if (data.has(UpdateKey.key_androidEnable)) {
                        if ("1".equals(data.getString(UpdateKey.key_androidEnable))) {
                            mUpdateNoticeListener.onCheckEnable(true);
                            if (data.has(UpdateKey.key_androidVersion)) {
                                String remoteVersion = data.getString(UpdateKey.key_androidVersion);
                                // Saves the newer version before announcing it, so later runs
                                // compare against it; stored "1.2" and remote "1.3" give -1, so
                                // "1.3" is saved and a notice is sent.
                                if (compareVersion(mUpdateSp.getLatestVersion(), remoteVersion) < 0) {
                                    mUpdateSp.setLatestVersion(remoteVersion);
                                    mUpdateNoticeListener.onNoticeUpdate(true);
                                    return;
                                }
                                // Reached when the remote version is not newer than the stored
                                // one; while notices are on, any remote version above "1.2" is
                                // still announced.
                                if (mUpdateSp.getNoticeUpdate() && compareVersion("1.2", remoteVersion) < 0) {
                                    mUpdateNoticeListener.onNoticeUpdate(true);
                                }
                            }
                        } else {
                            mUpdateNoticeListener.onCheckEnable(false);
                        }
                    }
                } else {
                    mUpdateNoticeListener.onCheckEnable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mUpdateNoticeListener.onCheckEnable(false);
            }
        }).start();
    }

    /**
     * Uses the same short-circuit and comparison as checkLicense but ignores androidEnable and
     * never calls onCheckEnable. It notifies with true only for a newer version, and only prints
     * failures.
     */
    public void checkUrlVersion(String stringUrl) {
        new Thread(() -> {
            String responseBody;
            try {
                if (mUpdateSp.getNoticeUpdate() && compareVersion("1.2", mUpdateSp.getLatestVersion()) < 0) {
                    mUpdateNoticeListener.onNoticeUpdate(true);
                    return;
                }
                responseBody = openUrl(stringUrl);
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has(UpdateKey.key_data)) {
                    JSONObject data = jsonObject.getJSONObject(UpdateKey.key_data);
                    if (data.has(UpdateKey.key_androidVersion)) {
                        String remoteVersion = data.getString(UpdateKey.key_androidVersion);
                        if (compareVersion(mUpdateSp.getLatestVersion(), remoteVersion) < 0) {
                            mUpdateSp.setLatestVersion(remoteVersion);
                            mUpdateNoticeListener.onNoticeUpdate(true);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void checkGooglePlayVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fallback when the page is unreadable; against the stored default,
                // compareVersion("1.2", "1.0") is 1, so nothing is saved or announced.
                String result = "1.0";
                try {
                    // Reads the version shown next to "Current Version" on the store page
                    String url = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName() + "&hl=en";
                    Document doc = Jsoup
                            .connect(url)
                            .timeout(30000)
                            .userAgent(
                                    "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com").get();
                    if (doc != null) {
                        // Each sibling of each matching element overwrites result in turn, so the
                        // last sibling of the last match wins.
                        Elements elements = doc.getElementsContainingOwnText("Current Version");
                        for (Element element : elements) {
                            if (element.siblingElements() != null) {
                                Elements siblings = element.siblingElements();
                                for (Element sibling : siblings) {
                                    result = sibling.text();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mUpdateNoticeListener.onGooglePlayError();
                }
                try {
                    // Text that is not dotted integers makes compareVersion throw, which is
                    // caught, so nothing is saved. This check passes the stored notice setting
                    // rather than true.
                    if (compareVersion(mUpdateSp.getLatestVersion(), result) < 0) {
                        mUpdateSp.setLatestVersion(result);
                        mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean skipGooglePlay() {
        boolean flag = false;
        try {
            String market_uri = "market://details?id=" + mContext.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(market_uri));
            // Limits the intent to that package; if it is not installed, resolveActivity returns
            // null and the method returns false.
            intent.setPackage("com.android.vending");
            // Required because mContext is the application context, which cannot start an activity
            // outside a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
                flag = true;
            }
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * Opens the listing as a web link. It resolves and starts through the passed context and adds
     * no new-task flag, so that context must be able to start activities itself, such as an
     * Activity.
     */
    public boolean skipGoogle(Context context) {
        try {
            String url_uri = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url_uri));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Compares part by part as integers and returns 1, -1 or 0. Extra trailing parts count only
     * when they are non-zero: "1.2" vs "1.10" gives -1, "1.2.0" vs "1.2" gives 0, and "1.2.1" vs
     * "1.2" gives 1. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        String[] oldVerArr = v1.split("\\.");
        String[] newVerArr = v2.split("\\.");
        int oldVerArrLen = oldVerArr.length;
        int newVerArrLen = newVerArr.length;
        int oldIdx = 0, newIdx = 0;
        while (oldIdx < oldVerArrLen && newIdx < newVerArrLen) {
            if (Integer.parseInt(oldVerArr[oldIdx]) > Integer.parseInt(newVerArr[newIdx])) {
                return 1;
            } else if (Integer.parseInt(oldVerArr[oldIdx]) < Integer.parseInt(newVerArr[newIdx])) {
                return -1;
            } else {
                oldIdx++;
                newIdx++;
            }
        }
        while (oldIdx < oldVerArrLen) {
            if (Integer.parseInt(oldVerArr[oldIdx]) != 0) {
                return 1;
            }
            oldIdx++;
        }
        while (newIdx < newVerArrLen) {
            if (Integer.parseInt(newVerArr[newIdx]) != 0) {
                return -1;
            }
            newIdx++;
        }
        return 0;
    }

    public void setUpdateNoticeListener(UpdateNoticeListener listener) {
        mUpdateNoticeListener = listener;
    }

    /**
     * Every callback runs on the checking thread, so implementations must move any UI work to the
     * main thread themselves.
     */
    public interface UpdateNoticeListener {
        void onNoticeUpdate(boolean noticeUpdate);

        void onGooglePlayError();

        void onCheckEnable(boolean checkEnable);
    }
}
