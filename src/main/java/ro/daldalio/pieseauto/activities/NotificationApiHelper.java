/*
 * Wraps framework calls that exist only from a given API level, so that call sites in the
 * activities can check Build.VERSION.SDK_INT first and lint can check them against @RequiresApi.
 * It builds a notification channel, and for three activity types it asks whether a permission
 * rationale should be shown.
 */
package ro.daldalio.pieseauto.activities;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class NotificationApiHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Three overloads with the same body, one per activity type; each forwards to that activity's
     * own shouldShowRequestPermissionRationale.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean shouldShowPermissionRationale(MakeRequestFinishActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean shouldShowPermissionRationale(SplashActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean shouldShowPermissionRationale(UserNotificationsPreferencesActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
