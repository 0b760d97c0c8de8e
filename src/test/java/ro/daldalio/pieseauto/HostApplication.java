package ro.daldalio.pieseauto;

import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The host's part under Robolectric: on a device androidx.startup initializes WorkManager before
 * Application.onCreate; Robolectric runs no ContentProvider, so this does it, then the app starts.
 */
public class HostApplication extends PieseAuto {

    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        super.onCreate();
    }
}
