package ro.daldalio.pieseauto.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ro.daldalio.pieseauto.PieseAuto;

/**
 * Runs once, scheduled by PieseAuto.onCreate. It records whether a network is available in the
 * application object and then sets networkWorkerEnded, which Communications waits for before it
 * sends anything.
 */
public class NetworkWorker extends Worker {

    public NetworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PieseAuto myApp = (PieseAuto) getApplicationContext();
        myApp.networkIsAvailable = Communications.isNetworkAvailableOld(myApp);
        // Set last, so a waiting caller never reads the availability before it is stored.
        myApp.networkWorkerEnded = true;
        return Result.success();
    }
}
