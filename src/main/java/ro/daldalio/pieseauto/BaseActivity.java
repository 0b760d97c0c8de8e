/*
 * Abstract base for the app's activities that sends server commands, routes each reply to the
 * subclass, and runs the shared footer buttons, dialogs, rating prompt and analytics hits.
 * requestDataFromServer checks login for any command outside a public list, may show a progress
 * dialog, registers this activity as the application's updatable and runs
 * Communications.loadDataFromServer on a new thread. A reply passed to updateActivity (or to
 * updateActivityFromBgThread, which hands it to the UI thread) first goes through
 * updateActivityFooterMenu, then the error handling, and reaches responseFromServer only when no
 * error dialog was raised. The flags errorShown and dialogIsShown, the progress dialog pd and the
 * application object myApp are shared across these steps. The activity registers itself as
 * updatable in onCreate, in onResume and before each request, and unregisters in onPause and
 * onDestroy only if it is still the registered one.
 */
package ro.daldalio.pieseauto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.activities.ListsActivity;
import ro.daldalio.pieseauto.activities.LoginActivity;
import ro.daldalio.pieseauto.activities.MakeRequestActivity;
import ro.daldalio.pieseauto.activities.MakeRequestCarInfoActivity;
import ro.daldalio.pieseauto.activities.MakeRequestNewOrUsedActivity;
import ro.daldalio.pieseauto.activities.RegisterActivity;
import ro.daldalio.pieseauto.activities.RequestsActivity;
import ro.daldalio.pieseauto.activities.SplashActivity;
import ro.daldalio.pieseauto.activities.StartActivity;
import ro.daldalio.pieseauto.activities.UserInactiveActivity;
import ro.daldalio.pieseauto.activities.UserMyAccountActivity;
import ro.daldalio.pieseauto.activities.UserNotificationsPreferencesActivity;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/**
 * Subclasses must supply onCreateOptionsMenu and responseFromServer; responseFromServer gets only
 * replies for which neither errorShown nor dialogIsShown ended up set.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Being static and non-final, one value is shared by every subclass, so any assignment changes
     * the screen name that every activity sends in onResume.
     */
    protected static String TAG = "BaseActivity";
    /**
     * Built at most once per activity instance by askForRating; once it is non-null, askForRating
     * does nothing more.
     */
    protected AlertDialog ratingAlertDialog;
    /**
     * Set when an error has already been handled specially (the phone request in LoginActivity or
     * the footer list error); it stops the generic dialog and responseFromServer for that reply
     * and is cleared again before and after each reply.
     */
    protected boolean errorShown = false;
    /**
     * True only while needToCloseActionBar has hidden the bar itself, so the bar is shown again
     * only if this code hid it.
     */
    protected boolean actionBarClosed = false;
    /**
     * Kept in step by the show and dismiss listeners of every dialog from createAlertDialog and
     * askForRating; while true no second error dialog opens.
     */
    protected boolean dialogIsShown = false;
    protected Tracker mTracker;
    protected AlertDialog alert;
    /**
     * Current progress dialog; showProgressDialog replaces it, and the 100 ms check in
     * requestDataFromServer reads it.
     */
    public AlertDialog pd;
    /**
     * Assigned in onCreate; every other method relies on onCreate having run first.
     */
    public PieseAuto myApp;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * daca se returneaza dintr-un thread de fundal
     */
    public final void updateActivityFromBgThread(final JSONObject json, final String command, final boolean showError) {
        // Posts the whole update to the UI thread, because updateActivity touches dialogs and
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateActivity(json, command, showError);
            }
        });
    }

    /**
     * aici se face updateul activitatii
     */
    public void updateActivity(JSONObject json, String command, boolean showError) {
        // Runs first: it clears errorShown and may set it again after showing a list_cereri error,
        // which then stops the error branch below.
        updateActivityFooterMenu(json, command, showError);

        // optJSONObject gives null when "error" is missing or is not an object, so null is treated
        // as success everywhere below.
        JSONObject resultError = json.optJSONObject("error");
        //Se sterg imaginile salvate din folderul pt cereri cand server-ul returneaza eroare
        if (resultError != null
                && command.equals("cerere_add")
                && myApp.getCurrentRequest() != null
                && myApp.getCurrentRequest().getImages() != null
                && !myApp.getCurrentRequest().getImages().isEmpty()) {
            // For each image of the current request whose original file still exists, deletes the
            // file of the same name in the app's files directory; for example, an image at
            // /x/photo1.jpg removes filesDir/photo1.jpg if present. The result of delete is
            // ignored.
            for (int i = 0; i < myApp.getCurrentRequest().getImages().size(); i++) {
                File file = new File(myApp.getCurrentRequest().getImages().get(i).getPath());
                if (file.exists()) {
                    File copy = new File(myApp.getFilesDir(), file.getName());
                    if (copy.exists()) {
                        Utils.ignoreResult(copy.delete());
                    }
                }
            }
        }

        // A please_login error marks the stored user with status -1 and clears the in-memory user.
        // The error dialog below then sees no user and gives it the mustBeLoggedUser action.
        if (resultError != null && resultError.has("please_login") && myApp.getLoggedUser() != null) {
            // Status -1 is written to the stored user row before the in-memory user is cleared,
            // because the id is read from the logged user.
            Users.UsersTable usersTable = new Users.UsersTable(this);
            usersTable.open();
            usersTable.setUserStatus(myApp.getLoggedUser().getId(), -1);
            usersTable.close();
            myApp.setUser(null);
        }

        // Skipped when updateActivityFooterMenu already showed this error.
        if (resultError != null && !errorShown) {
            hideProgressDialog(pd);
            if (this instanceof LoginActivity) {
                if (resultError.has("need_tel")) {
                    errorShown = true;
                    ((LoginActivity) this).needPhone = true;
                    ((LoginActivity) this).dialogRequestPhone(resultError);
                }
            }
            // Reloads the logged user from the users table so the in-memory user matches the
            // stored row; any failure is swallowed and leaves the current user in place.
            if (this instanceof UserNotificationsPreferencesActivity) {
                try {
                    Users.UsersTable usersTable = new Users.UsersTable(this);
                    usersTable.open();
                    myApp.setUser(usersTable.getLoggedUser());
                    usersTable.close();
                } catch (Exception e) {
                }
            }

            // Each error value is put on its own line, in the order the keys iterator yields them;
            // {"a":"X","b":"Y"} becomes "\nX\nY". A value that fails to read is skipped.
            if (!errorShown && showError) {
                StringBuilder text = new StringBuilder();
                Iterator<String> keys = resultError.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        text.append("\n").append(resultError.get(key));
                    } catch (JSONException e) {
                    }
                }
                if (!dialogIsShown) {
                    // The button action "mustBeLoggedUser" is called by name through reflection
                    // when OK is pressed, which opens UserInactiveActivity.
                    if (resultError.has("please_login") && myApp.getLoggedUser() == null) {
                        createAlertDialog(text.toString(), R.string.error, R.mipmap.ic_error, R.string.button_ok, "mustBeLoggedUser", 0, "").show();
                    } else {
                        createAlertDialog(text.toString(), R.string.error, R.mipmap.ic_error, R.string.button_ok, "", 0, "").show();
                    }
                    // Set right away rather than waiting for the show listener, so the check just
                    // below sees it during this same call.
                    dialogIsShown = true;
                }
            }
        }
        // Because dialogIsShown also reflects any other open dialog from createAlertDialog or
        // askForRating, a reply that arrives while such a dialog is on screen does not reach
        // responseFromServer.
        if (!(errorShown || dialogIsShown)) {
            responseFromServer(json, command);
        }
        // Both are reset on every path, so the next reply starts with a clear state.
        errorShown = false;
        myApp.finishRequest = false;
    }

    /**
     * Handles list_cereri replies made from any activity except RequestsActivity: success opens
     * RequestsActivity with the raw JSON, and an error shows a dialog and sets errorShown. For
     * other commands or inside RequestsActivity it only clears errorShown.
     */
    public void updateActivityFooterMenu(JSONObject json, String command, boolean showError) {
        errorShown = false;
        if (command.equals("list_cereri") && !(this instanceof RequestsActivity)) {
            JSONObject resultError = json.optJSONObject("error");
            hideProgressDialog(pd);
            if (resultError != null) {
                // With showError false nothing is shown here and errorShown stays false, so
                // updateActivity's own error branch runs next, also without a dialog.
                if (showError) {
                    StringBuilder text = new StringBuilder();
                    Iterator<String> keys = resultError.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            text.append("\n").append(resultError.get(key));
                        } catch (JSONException e) {
                        }
                    }
                    if (!dialogIsShown) {
                        createAlertDialog(text.toString(), R.string.error, R.mipmap.ic_error, R.string.button_ok, "", 0, "").show();
                        dialogIsShown = true;
                        errorShown = true;
                    }
                }
            } else {
                // errorShown stays false on this path, so updateActivity also passes the same
                // list_cereri reply on to responseFromServer.
                Intent intent = new Intent(this, RequestsActivity.class);
                intent.putExtra("data", json.toString());
                intent.putExtra("request_type", Requests.Request.STATUS_ACTIVE);
                // CLEAR_TOP reuses an existing RequestsActivity in the back stack and removes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after super so it replaces the default transition of the
        // finishing activity.
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With edge-to-edge on, content draws behind the system bars; setActivityBorders adds the
        // matching padding.
        EdgeToEdge.enable(this);
        myApp = ((PieseAuto) getApplicationContext());
        myApp.setUpdatable(this);
        // The stored logged user is loaded only while the application reports no user set yet; a
        // failed read is ignored and leaves the user unset.
        if (!myApp.getUserWasSet()) {
            try {
                Users.UsersTable usersTable = new Users.UsersTable(this);
                usersTable.open();
                myApp.setUser(usersTable.getLoggedUser());
                usersTable.close();
            } catch (Exception e) {
            }
            if (myApp.getLoggedUser() != null) {
                // The stored show-3-steps value is copied into preferences, where 1 means true and
                // any other value means false.
                UtilsPreferences.setShow3SimpleSteps(myApp, (myApp.getLoggedUser().getShow3Steps() == 1));
            }
        }
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both analytics handles are created here, and onResume and sendEventsHitTracker use
        // mTracker without a null check.
        mTracker = myApp.getDefaultTracker();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers again because onPause removed this activity as the updatable.
        myApp.setUpdatable(this);
        footerCountsDesign();

        ImageView imageView = findViewById(R.id.my_account_icon);
        if (imageView != null) {
            // A user counts as logged out when there is no user or the user has no token; the same
            // test guards the footer buttons and requestDataFromServer.
            if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(myApp.getResources(), R.mipmap.ic_my_account, null));
            } else {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(myApp.getResources(), R.mipmap.ic_my_account_login, null));
            }
        }

        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Needs a view with id main in the layout; it pads that view by the system-bar insets and
     * returns the insets unconsumed so child views still receive them.
     */
    public void setActivityBorders() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
    }

    /**
     * Shows the unread-offers count from the shared preferences file "sharePrefsFile", key
     * "unread_offers_count", default 0; a stored 3 shows a visible "3", while 0 or a logged-out
     * user hides the badge.
     */
    public void footerCountsDesign() {
        TextView footer_badge = findViewById(R.id.requests_count);
        if (footer_badge != null) {
            if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
                footer_badge.setVisibility(View.GONE);
            } else {
                SharedPreferences preferences = getSharedPreferences("sharePrefsFile", Context.MODE_PRIVATE);
                long unreadOffersCount = preferences.getLong("unread_offers_count", 0);
                if (unreadOffersCount > 0) {
                    footer_badge.setVisibility(View.VISIBLE);
                    footer_badge.setText(unreadOffersCount + "");
                } else {
                    footer_badge.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onPause() {
        // Unregisters before super so no reply is routed to an activity that is leaving the
        // foreground.
        clearActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearActivity();
        super.onDestroy();
    }

    /**
     * Clears only if this activity is still registered: when A opens B, B's onCreate and onResume
     * run before A's onDestroy, and an unconditional clear there would remove B.
     */
    private void clearActivity() {
        if (equals(myApp.getUpdatable())) {
            myApp.setUpdatable(null);
        }
    }

    /**
     * Each call adds another layout listener and none is removed. Keypad height is the root height
     * minus the visible frame's bottom; at least 128dp counts as a keypad. For example, root
     * 2000px and bottom 700px give 1300px; with a 150px action bar, 1450 > 2000*2/3 = 1333, so the
     * bar is hidden.
     */
    protected void needToCloseActionBar() {
        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = activityRootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;


                int minKeypadHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, activityRootView.getResources().getDisplayMetrics());

                ActionBar actionBar = getSupportActionBar();
                if (keypadHeight >= minKeypadHeight) {
                    if (actionBar != null && ((keypadHeight + actionBar.getHeight()) > screenHeight * 2 / 3)) {
                        if (actionBar != null && actionBar.isShowing()) {
                            actionBarClosed = true;
                            actionBar.hide();
                        }
                    }
                } else if (actionBar != null && actionBarClosed && !actionBar.isShowing()) {
                    actionBarClosed = false;
                    actionBar.show();
                }
            }
        });
    }

    /**
     * Any dialog already showing is dismissed first, so one progress dialog is on screen at a
     * time; the new one cannot be cancelled by the user and is stored in pd.
     */
    public AlertDialog showProgressDialog() {
        if (pd != null && pd.isShowing()) {
            hideProgressDialog(pd);
        }
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this, R.style.AppTheme_DialogAlert);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View inflatedView = layoutInflater.inflate(R.layout.progress_dialog_layout, null);
        TextView pText = inflatedView.findViewById(R.id.progressBarText);
        pText.setText(getResources().getString(R.string.please_wait));
        dialogbuilder.setView(inflatedView);

        dialogbuilder.setCancelable(false);
        pd = dialogbuilder.create();
        pd.show();
        return pd;
    }

    /**
     * Accepts null or an already hidden dialog; any exception from dismiss is swallowed.
     */
    public void hideProgressDialog(AlertDialog pDialog) {
        if (pDialog != null && pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inside RequestsActivity it only switches from the inactive to the active list. Elsewhere a
     * logged-out user gets a login prompt, and a logged-in user triggers a list_cereri request.
     */
    public void footerMyRequests(View view) {
        if (this instanceof RequestsActivity) {
            if (((RequestsActivity) this).requestType == Requests.Request.STATUS_INACTIVE) {
                ((RequestsActivity) this).requestActive(null);
            }
            return;
        }

        if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
            // Zero for title and icon means none; the Login button calls simpleLogin by name and
            // Cancel only closes the dialog.
            alert = createAlertDialog(getResources().getString(R.string.must_be_logged), 0, 0, R.string.login, "simpleLogin", R.string.button_cancel, "");
            alert.show();
        } else {
            String url = null;

            // First page, 20 per page, active requests only. The reply is handled in updateActivityFooterMenu.
            url = Communications.addParamInt(url, "page", 1);
            url = Communications.addParamInt(url, "per_page", 20);
            url = Communications.addParamString(url, "status", "active");
            requestDataFromServer("list_cereri", url, null, true, true);
        }
    }

    public void footerMyAccount(View view) {
        // Does nothing when already on the account screen.
        if (this instanceof UserMyAccountActivity) {
            return;
        }
        if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
            alert = createAlertDialog(getResources().getString(R.string.must_be_logged), 0, 0, R.string.login, "simpleLogin", R.string.button_cancel, "");
            alert.show();
        } else {
            // CLEAR_TOP brings back an existing account screen instead of stacking another one.
            Intent i = new Intent(this, UserMyAccountActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        }
    }

    public void footerAddRequest(View view) {
        //Din aceste activitati butonul nu face nimic
        if (this instanceof MakeRequestActivity) {
            return;
        }
        if (this instanceof MakeRequestCarInfoActivity) {
            return;
        }
        if (this instanceof MakeRequestNewOrUsedActivity) {
            return;
        }
        if (this instanceof ListsActivity) {
            return;
        }

        // The tap is recorded before navigating, and only from the activities not excluded above.
        sendEventsHitTracker("adauga_cerere_jos");

        // StartActivity handles the tap itself; any other activity opens StartActivity with the
        // "startactivity" extra and finishes itself.
        if (this instanceof StartActivity) {
            ((StartActivity) this).requestValClick(null);
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("startactivity", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        }
    }

    public void requestDataFromServer(final String command, final String url, final List<String> images, final boolean showProgressDialog, final boolean showError) {
        //Comenzile de mai jos se pot trimite si fara un user logat
        if (!(command.equals("init") || command.equals("register") || command.equals("login") || command.equals("forgot_password") || command.equals("tutorial") || command.equals("help") || command.equals("terms_conditions") || command.equals("login_with_authtoken"))) {
            // Logged-out users are sent to mustBeLoggedUser and no request is made.
            if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
                mustBeLoggedUser();
                return;
            }
        }
        if (showProgressDialog) {
            pd = showProgressDialog();
        }

        // Registered before the worker thread starts, so the reply for this command is routed to
        // this activity.
        myApp.setUpdatable(this);
        // ws call
        new Thread(new Runnable() {
            @Override
            public void run() {
                Communications.loadDataFromServer(myApp, command, url, images, showError);
            }
        }).start();

        // The no-argument Handler binds to the calling thread's looper, so this method has to be
        // called from a looper thread such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A single check after 100 ms: if the application already holds a finished reply
                // and the progress dialog is still up, that stored reply is passed to
                // updateActivity here. A reply that finishes later is not picked up by this check.
                if (myApp.finishRequest && pd != null && pd.isShowing()) {
                    updateActivity(myApp.response, myApp.command, myApp.showError);
                }
            }
        }, 100);
    }

    /**
     * Zero for title, icon or a button id leaves that part out. okClick and cancelClick name a
     * public no-argument method looked up on the runtime class and run when the button is pressed;
     * an empty name only closes the dialog, and a failed lookup or call is ignored. Both names
     * must be non-null, since isEmpty is called on them.
     */
    public AlertDialog createAlertDialog(String message, int title, int icon, int yes, final String okClick, int no, final String cancelClick) {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this, R.style.AppTheme_DialogAlert);
        dialogbuilder.setMessage(message);
        if (title > 0) {
            dialogbuilder.setTitle(getResources().getString(title));
        }
        if (icon > 0) {
            dialogbuilder.setIcon(ResourcesCompat.getDrawable(getResources(), icon, null));
        }
        if (yes > 0) {
            dialogbuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!okClick.isEmpty()) {
                        try {
                            BaseActivity.this.getClass().getMethod(okClick).invoke(BaseActivity.this);
                        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            //Nothing
                        }
                    }
                }
            });
        }
        if (no > 0) {
            dialogbuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!cancelClick.isEmpty()) {
                        try {
                            BaseActivity.this.getClass().getMethod(cancelClick).invoke(BaseActivity.this);
                        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            //Nothing
                        }
                    }
                }
            });
        }


        AlertDialog alertDialog = dialogbuilder.create();
        // These two listeners keep dialogIsShown in step with what is on screen.
        alertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogIsShown = false;
            }
        });
        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogIsShown = true;
            }
        });
        return alertDialog;
    }

    /**
     * Same as the overload above, with an optional custom view placed below the message.
     */
    public AlertDialog createAlertDialog(String message, int title, int icon, int yes, final String okClick, int no, final String cancelClick, View contentView) {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this, R.style.AppTheme_DialogAlert);
        dialogbuilder.setMessage(message);
        if (title > 0) {
            dialogbuilder.setTitle(getResources().getString(title));
        }
        if (icon > 0) {
            dialogbuilder.setIcon(ResourcesCompat.getDrawable(getResources(), icon, null));
        }
        if (contentView != null) {
            dialogbuilder.setView(contentView);
        }

        if (yes > 0) {
            dialogbuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!okClick.isEmpty()) {
                        try {
                            BaseActivity.this.getClass().getMethod(okClick).invoke(BaseActivity.this);
                        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            //Nothing
                        }
                    }
                }
            });
        }
        if (no > 0) {
            dialogbuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!cancelClick.isEmpty()) {
                        try {
                            BaseActivity.this.getClass().getMethod(cancelClick).invoke(BaseActivity.this);
                        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            //Nothing
                        }
                    }
                }
            });
        }


        AlertDialog alertDialog = dialogbuilder.create();
        alertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogIsShown = false;
            }
        });
        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogIsShown = true;
            }
        });
        return alertDialog;
    }

    /**
     * Public so dialogs can call it by name; it does nothing for a logged-in user.
     */
    public void mustBeLoggedUser() {
        if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
            Intent intent = new Intent(this, UserInactiveActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        }
    }

    /**
     * Opens UserInactiveActivity whatever the login state, without CLEAR_TOP, after closing the
     * login prompt.
     */
    public void simpleLogin() {
        if (alert != null) {
            alert.dismiss();
        }
        Intent i = new Intent(this, UserInactiveActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * Walks the tree depth first, setting the given layout and each descendant to the same state.
     */
    public void changeChildEnable(ViewGroup layout, boolean state) {
        layout.setEnabled(state);
        for (int idx = 0; idx < layout.getChildCount(); idx++) {
            View child = layout.getChildAt(idx);
            if (child instanceof ViewGroup) {
                changeChildEnable((ViewGroup) child, state);
            }

            child.setEnabled(state);
        }
    }

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract void responseFromServer(JSONObject response, String command);

    /**
     * dialogul prin care se cere rating pentru aplicatie
     */
    public void askForRating() {
        if (ratingAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogAlert);

            builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null));
            builder.setTitle(getResources().getString(R.string.rating_ask_title));
            builder.setMessage(getResources().getString(R.string.rating_ask_description));

            // The layout's buttons are expected to call requestRatingResponse with one of the ids
            // it handles.
            builder.setView(R.layout.dialog_request_rating);

            ratingAlertDialog = builder.create();
            // A touch outside does not close it, but it stays cancelable by back, which also
            // clears dialogIsShown through the listener.
            ratingAlertDialog.setCanceledOnTouchOutside(false);

            ratingAlertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogIsShown = false;
                }
            });
            ratingAlertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dialogIsShown = true;
                }
            });

            ratingAlertDialog.show();
        }
    }

    public void requestRatingResponse(View view) {
        switch (view.getId()) {
            case R.id.doit:
                Utils.openUrlInBrowser(this, "market://details?id=" + this.getPackageName());
                // Postpones the next prompt by 356 days; 1000L*60*60*24 is 86,400,000 ms per day,
                // and the long literal keeps the product from overflowing int.
                UtilsPreferences.setRatingDialogShowDate(myApp, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 356));
                break;
            case R.id.latter:
                // "Later" postpones by 7 days, which is 604,800,000 ms.
                UtilsPreferences.setRatingDialogShowDate(myApp, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 7));
                break;
            case R.id.noshow:
                // Postpones by 60 days; a view with any other id only closes the dialog and leaves
                // the date unchanged.
                UtilsPreferences.setRatingDialogShowDate(myApp, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 60));
                break;
        }
        ratingAlertDialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The prompt is never offered on the splash, login, register, inactive-user and
        // new-request screens.
        if (!(this instanceof SplashActivity) && !(this instanceof MakeRequestActivity) && !(this instanceof UserInactiveActivity) && !(this instanceof RegisterActivity) && !(this instanceof LoginActivity)) {
            // Shown when the rating flag is on and the stored next-show time has passed.
            if (UtilsPreferences.getRatingDialogShow(myApp) && UtilsPreferences.getRatingDialogShowDate(myApp) < System.currentTimeMillis()) {
                askForRating();
            }
        }
    }

    /**
     * containerId must exist in the current layout; the text view is looked up by Material's
     * snackbar_text id and allowed to wrap onto several lines.
     */
    public void createSnackBar(String message, int containerId) {
        Snackbar snackbar = Snackbar.make(findViewById(containerId), message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.yellow));

        TextView sbTextView = sbView.findViewById(R.id.snackbar_text);
        sbTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        sbTextView.setSingleLine(false);
        snackbar.show();
    }

    public void sendEventsHitTracker(String label) {
        // Every event uses the category "buton" and the given label as action.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("buton").setAction(label).build());
    }

}
