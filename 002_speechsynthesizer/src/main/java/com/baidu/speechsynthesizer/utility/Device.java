/*
 * Gives a device id that stays the same across calls. It takes the system's Android id when there
 * is one. Otherwise it uses a random UUID stored once in private preferences, and every later call
 * reads that stored UUID.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The id of this device sent with synthesis requests.
 */
public class Device {

    private static final String PREFERENCES = "com.baidu.speechsynthesizer.device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * @return the system's Android id, or, where it has none, an id made once and kept in the
     *         app's preferences, so the same device always gives the same id
     */
    public static synchronized String getDeviceID(Context context) {
        // A null or empty Android id falls through to the stored id.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        // The method is synchronized, so two threads that both find no stored id cannot each make
        // and store a different UUID.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes the value at once, so the next call in this process, or after a
            // restart, reads the same id.
            preferences.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
