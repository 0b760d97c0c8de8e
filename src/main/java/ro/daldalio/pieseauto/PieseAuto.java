/*
 * Keeps process-wide state that activities share: the activity currently registered for results,
 * the logged user, the current request, flags telling screens to reload, a lazily built DBHelper
 * and an analytics tracker. updateCurrentActivity hands a background server response to the
 * registered activity. When no activity is registered, it parks the response in public fields and
 * sets finishRequest. onCreate resets that state and applies the saved language. It then registers
 * the notification channel and enqueues a one-time NetworkWorker on every process start.
 */
package ro.daldalio.pieseauto;

import android.app.Application;
import android.content.res.Configuration;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import org.json.JSONObject;

import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.database.DBHelper;
import ro.daldalio.pieseauto.utils.NetworkWorker;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class PieseAuto extends Application {

    /**
     * Receives results in updateCurrentActivity; it is null until setUpdatable registers an
     * activity, and setUpdatable(null) returns it to that state.
     */
    private BaseActivity currentActivity = null;
    private boolean show_3_simple_steps_once;

    /**
     * volatile so the unlocked first check in getDbHelper sees a fully constructed helper.
     */
    private volatile DBHelper dbHelper;
    private static final String Lock = "dblock";

    private boolean mustUpdateRequests, mustUpdateRequestOffers, mustUpdateRequest, userWasSet;
    private Users.User user;
    private Requests.Request currentRequest;
    private CarRequests.CarRequest carRequest;
    private Tracker mTracker;

    /**
     * These four public fields are filled together by updateCurrentActivity only when no activity
     * is registered, with finishRequest set to true; nothing here clears them afterwards.
     */
    public JSONObject response;
    public String command;
    public boolean showError;
    public boolean finishRequest;
    public boolean networkIsAvailable;
    public boolean networkWorkerEnded;

    public PieseAuto() {
        currentActivity = null;
        show_3_simple_steps_once = false;
        mustUpdateRequests = mustUpdateRequestOffers = mustUpdateRequest = userWasSet = false;
        finishRequest = false;
        networkIsAvailable = false;
        networkWorkerEnded = false;
    }

    public synchronized void setUpdatable(BaseActivity updatable){
        currentActivity = updatable;
    }
    public BaseActivity getUpdatable(){
        return currentActivity;
    }

    /**
     * Synchronized like setUpdatable, so the null check and the delivery use the same registered
     * activity; getUpdatable itself is not synchronized.
     */
    public synchronized void updateCurrentActivity(JSONObject response, String command, boolean showError){
        if (currentActivity != null) currentActivity.updateActivityFromBgThread(response, command, showError);
        else{
            finishRequest = true;
            this.response = response;
            this.command = command;
            this.showError = showError;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userWasSet = false;
        show_3_simple_steps_once = false;
        carRequest = new CarRequests.CarRequest();
        currentRequest = new Requests.Request();
        user = null;
        // Applied before the channel is created, so the channel name and description strings read
        // there come from the saved language.
        setLocale();
        PieseAutoGcmListenerService.createNotificationChannel(this);
        // schedule the network worker
        OneTimeWorkRequest networkWorkRequest = new OneTimeWorkRequest.Builder(NetworkWorker.class).build();
        // A new one-time request is enqueued each time the process starts, not once per install.
        WorkManager.getInstance(this).enqueue(networkWorkRequest);
    }

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each building a DBHelper.
     */
    public DBHelper getDbHelper(){
        if (dbHelper == null){
            synchronized (Lock){
                if (dbHelper == null) dbHelper = new DBHelper(this);
            }
        }
        return dbHelper;
    }

    public void setLocale(){
        // Builds a Locale from the stored language code, makes it the JVM default, and pushes it
        // into the base context's resources so later string lookups use it.
        Locale locale = new Locale(UtilsPreferences.getLang(this));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void setShow3SimpleStepsOnce(Boolean show){
        this.show_3_simple_steps_once = show;
    }
    public boolean getShow3SimpleStepsOnce(){
        return this.show_3_simple_steps_once;
    }

    public void setMustUpdateRequests(boolean mustUpdate){
        this.mustUpdateRequests = mustUpdate;
    }
    public boolean getMustUpdateRequests(){
        return mustUpdateRequests;
    }

    public void setMustUpdateRequestOffers(boolean mustUpdate){
        this.mustUpdateRequestOffers = mustUpdate;
    }
    public boolean getMustUpdateRequestOffers(){
        return mustUpdateRequestOffers;
    }

    public void setMustUpdateRequest(boolean mustUpdate){
        this.mustUpdateRequest = mustUpdate;
    }
    public boolean getMustUpdateRequest(){
        return mustUpdateRequest;
    }

    /**
     * Tells "setUser was called, even with null" apart from "never set"; getLoggedUser returns
     * null in both cases.
     */
    public boolean getUserWasSet(){
        return userWasSet;
    }
    public void setUser(Users.User user){
        userWasSet = true;
        this.user = user;
    }
    public Users.User getLoggedUser(){
        return user;
    }

    /**
     * Stores the car inside currentRequest, not in the separate carRequest field that
     * getCarRequest returns.
     */
    public void setCurrentCarRequest(CarRequests.CarRequest carRequest){
        this.currentRequest.setCar(carRequest);
    }
    /**
     * Returns null when no current request is held instead of throwing.
     */
    public CarRequests.CarRequest getCurrentCarRequest(){ return currentRequest == null ? null : currentRequest.getCar(); }

    public void setCurrentRequest(Requests.Request request){ currentRequest = request; }
    public Requests.Request getCurrentRequest(){
        return currentRequest;
    }

    public CarRequests.CarRequest getCarRequest(){ return carRequest; }

    /**
     * Synchronized so concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
