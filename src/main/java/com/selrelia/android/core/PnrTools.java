/*
 * Keeps a per-install id in memory and in SharedPreferences, the memory copy taking over after the
 * first call.
 */
package com.selrelia.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device helpers.
 */
public class PnrTools {
    /**
     * Null means not yet loaded; once set, later calls skip the preferences read.
     */
    private static String deviceId = null;

    /**
     * This install's device id: a random UUID made once and kept in the app's SharedPreferences,
     * so it stays the same after a restart.
     */
    public static synchronized String bufferUniqueDeviceID(Context context) {
        // synchronized stops two concurrent first calls from each making and storing a different
        // UUID.
        if (deviceId == null) {
            SharedPreferences sp = context.getSharedPreferences("MODULE_PNR_TOOLS", Context.MODE_PRIVATE);
            deviceId = sp.getString("DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // apply writes in the background, but the cached field already holds the id, so
                // this process sees it at once.
                sp.edit().putString("DEVICE_ID", deviceId).apply();
            }
        }
        return deviceId;
    }
}
