/*
 * Builds one line of key=value pairs joined by '&', holding the package name, app version, SDK
 * version, OS release, device model and device id, then the optional extra text as given.
 */
package com.baidu.speechsynthesizer.utility.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TtsConfig;

/**
 * Describes the app and the device in one line, for licence requests.
 */
public class StatProvider {

    /**
     * @param extra appended as one more field when not null
     */
    public static String getStat(Context context, String extra) {
        String appVersion = "";
        // A package that cannot be looked up leaves the app version empty, so the line keeps the
        // same keys either way and reads "appver=" with no value.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        StringBuilder stat = new StringBuilder();
        stat.append("pkg=").append(context.getPackageName());
        stat.append("&appver=").append(appVersion);
        stat.append("&sdkver=").append(TtsConfig.version);
        // No separator comes between "android" and the release, so release 13 gives
        // "os=android13".
        stat.append("&os=android").append(Build.VERSION.RELEASE);
        stat.append("&model=").append(Build.MODEL);
        stat.append("&cuid=").append(Device.getDeviceID(context));
        if (extra != null) {
            // The extra text goes in unchanged after its own '&', so it should already be in
            // key=value form.
            stat.append("&").append(extra);
        }
        return stat.toString();
    }
}
