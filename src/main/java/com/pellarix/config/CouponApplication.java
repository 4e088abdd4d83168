/*
 * Exposes the single Application object through a static field that onCreate fills. Code that has
 * no Context can then reach the app context and the installed version code.
 */
package com.pellarix.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pellarix.util.Logger;

public class CouponApplication extends Application {
    private static CouponApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, instance is null, and getContext or getVersionCode would throw a
        // NullPointerException.
        instance = this;
    }

    public static CouponApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * The version code of the installed package, as the manifest gives it; 0 when it can't be read.
     */
    public static int getVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(CouponApplication.class.getSimpleName(), e);
            return 0;
        }
    }
}
