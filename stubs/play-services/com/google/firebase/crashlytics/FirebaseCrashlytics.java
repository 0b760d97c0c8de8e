// Stand-in for Firebase's FirebaseCrashlytics: the project's host has no Play services; it only writes to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Needs no FirebaseApp here, unlike the library, which throws if it is uninitialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey: " + key + " = " + value);
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, "setCustomKey: " + key + " = " + value);
    }
}
