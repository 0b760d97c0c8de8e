package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives an id that stays the same for this installation. It is a random UUID created on the first
 * call and kept in the app's preferences file, so it changes only when the app data is cleared or
 * the app is reinstalled.
 */
public class DeviceIdSource {
    final static String PREF_DEVICE_ID = "device_id";

    private final Context context;

    public DeviceIdSource(Context context) {
        this.context = context;
    }

    public String getId() {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(UtilsPreferences.SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        String deviceId = sharePrefsFile.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharePrefsFile.edit();
            editor.putString(PREF_DEVICE_ID, deviceId);
            editor.apply();
        }
        return deviceId;
    }
}
