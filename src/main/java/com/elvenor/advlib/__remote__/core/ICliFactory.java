/*
 * Reads screen size, Android ID, brand, model and, where the phone-state permission allows, IMEI
 * and IMSI into static fields when init is called. getNetworkType needs init to have run first and
 * gives "-1" before that.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * The device facts that every trace report carries, read once from a Context by the SDK's start.
 */
public class ICliFactory {
    public static int dsheight;
    public static int dswidth;
    public static String deviceimei;
    public static String deviceimsi;
    public static String androidid;
    public static String brand;
    public static String model;
    private static Context appContext;

    public static void init(Context context) {
        // Keeping the application context, not the one passed in, lets getNetworkType use it later
        // without holding on to an Activity.
        appContext = context.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        dsheight = metrics.heightPixels;
        dswidth = metrics.widthPixels;
        androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        brand = Build.BRAND;
        model = Build.MODEL;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceimei = tm.getDeviceId();
            deviceimsi = tm.getSubscriberId();
        } catch (Exception e) {
            // READ_PHONE_STATE not granted: the reports go without them
        }
    }

    public static String getNetworkType() {
        // The ConnectivityManager type number as text; "-1" before init or when there is no active
        // network.
        return appContext == null ? "-1" : String.valueOf(ICliUtils.NetworkUtils.getNetworkType(appContext));
    }
}
