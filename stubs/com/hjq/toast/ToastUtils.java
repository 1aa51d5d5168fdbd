/*
 * Stand-in for com.hjq.toast.ToastUtils (the Toaster library), which no registry here serves.
 * Only the members this app calls: init(Application) and show(int), shown with android.widget.Toast.
 */
package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

public final class ToastUtils {

    private static Application sApplication;

    private ToastUtils() {
    }

    public static void init(Application application) {
        sApplication = application;
    }

    public static void show(int id) {
        Toast.makeText(sApplication, id, Toast.LENGTH_SHORT).show();
    }
}
