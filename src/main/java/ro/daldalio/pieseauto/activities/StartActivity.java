/*
 * Serves as the home screen and also routes launches to other screens, based on the intent that
 * started it. A "login" view link carries a token in its "t" query parameter, which leads either
 * to a silent login or to a confirm dialog. Server replies arrive in responseFromServer, keyed by
 * action name, and chain into one another: login_with_authtoken leads to get_profile, which
 * restarts this activity. The flags onlyStartOther and resumeActivity carry state between
 * onCreate, the server replies and onResume. They decide whether the three-steps dialog appears
 * and whether a restart happens.
 */
package ro.daldalio.pieseauto.activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class StartActivity extends BaseActivity {
    /**
     * Assigned to the inherited TAG in both onCreate and onResume, so the value is reset each time
     * this screen is created or comes back to the front.
     */
    private static String TAGM = "home";
    /**
     * Holds the token from a login link, produced by Utils.deofuscate from the "t" parameter. It
     * is sent as "td" and cleared once the login succeeds or the user declines it.
     */
    private String tokenDeo;
    /**
     * True when this launch exists only to open another screen or to run the link login. While it
     * is set, onResume skips the three-steps dialog and the opening of MakeRequestActivity gets
     * the slide animation.
     */
    private boolean onlyStartOther = false;
    /**
     * Set only by a successful login_with_authtoken, so that the next get_profile reply restarts
     * the activity instead of being ignored.
     */
    private boolean resumeActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG=TAGM;
        // Content transitions must be requested before any content is set, otherwise
        // requestFeature fails. The shared-element launch in openMakeRequestWithTransition depends
        // on this.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setActivityBorders();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = getIntent();
        String action = intent.getAction();

        // Only a VIEW intent whose host is "login" (any letter case) starts the token login. Other
        // actions and hosts fall through to the extras handling.
        if (action != null && action.compareTo(Intent.ACTION_VIEW) == 0) {
            Uri data = intent.getData();
            if (data != null && data.getHost() != null && data.getHost().compareToIgnoreCase("login") == 0) {
                tokenDeo = Utils.deofuscate(data.getQueryParameter("t"));
                // With no logged user, or a user without a token, the login from the link runs at
                // once without asking.
                if (myApp.getLoggedUser()==null || (myApp.getLoggedUser()!=null && myApp.getLoggedUser().getToken()==null)) {
                    onlyStartOther = true;
                    String params = Communications.addParamString(null, "td", tokenDeo);
                    requestDataFromServer("login_with_authtoken", params, null, true, true);
                } else if (myApp.getLoggedUser()!=null && myApp.getLoggedUser().getToken()!=null && myApp.getLoggedUser().getToken().compareTo(tokenDeo)!=0) {
                    // The dialog names its button handlers as strings, and these match the methods
                    // requestLoginUser and requestCancelLoginUser below. Renaming those methods
                    // needs these strings changed too.
                    createAlertDialog(getResources().getString(R.string.external_login_question), 0, 0, R.string.yes, "requestLoginUser", R.string.no, "requestCancelLoginUser").show();
                }
            }
        }


        // Each extra is checked on its own, so one intent carrying several of them opens several
        // screens, one after another.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.getBoolean("startactivity")) {
                onlyStartOther = true;
                // A null view skips the tracking event and the keyboard hiding in requestValClick.
                requestValClick(null);
            }
            if (extra.getBoolean("request_offer_accepted_activity")) {
                Intent requestOfferAcceptedActivity = new Intent(this, RequestOfferAcceptedActivity.class);
                startActivity(requestOfferAcceptedActivity);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                onlyStartOther = true;
            }

            if (extra.getBoolean("make_request_activity")) {
                openMakeRequest();
                onlyStartOther = true;
            }
            if (extra.getBoolean("userinactive")) {
                Intent userInactiveActivity = new Intent(this, UserInactiveActivity.class);
                startActivity(userInactiveActivity);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                onlyStartOther = true;
            }
        }
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String action) {
        switch (action) {
            case "get_profile": {
                // Without the flag, a get_profile reply leaves the screen as it is. After a link
                // login it restarts StartActivity with CLEAR_TOP, so the stack is rebuilt for the
                // new user.
                if (resumeActivity) {
                    hideProgressDialog(pd);
                    Intent restartIntent = new Intent(this, StartActivity.class);
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(restartIntent);
                    finish();
                }
                resumeActivity = false;
            }
            break;

            case "login_with_authtoken": {
                // Clearing onlyStartOther here lets the three-steps dialog show once the restarted
                // screen resumes.
                tokenDeo = null;
                resumeActivity = true;
                onlyStartOther = false;
                // Marks the push token for resending and starts the listener service, so
                // notifications follow the newly logged user.
                UtilsPreferences.setSendPNTokenToServer(myApp, true);
                Intent intent = new Intent(this, PieseAutoGcmListenerService.class);
                startService(intent);
                final String oldToken = UtilsPreferences.getPNToken(myApp);
                if (oldToken != null) {
                    // The stored push token is sent off the main thread, because
                    // sendRegistrationToServer is called outside the UI thread here. If no token
                    // is stored, nothing is sent.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.sendRegistrationToServer(myApp, oldToken);
                        }
                    }).start();
                }
                UtilsPreferences.setShow3SimpleSteps(myApp, true);
                // Fetching the profile is the last step. Its reply, handled above, performs the
                // restart.
                requestDataFromServer("get_profile", null, null, false, true);
            }
            break;

            case "notify_count": {
                footerCountsDesign();
                hideProgressDialog(pd);
            }
            break;

            case "cerere_autocomplete": {
                hideProgressDialog(pd);
                int carRequestCount = 0;
                // Counts the cars saved locally for the user. A missing user or an id of 0 leaves
                // the count at 0.
                if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() != 0) {
                    CarRequests.CarRequestsTable db = new CarRequests.CarRequestsTable(this);
                    db.open();
                    carRequestCount = db.countAllListElement(myApp.getLoggedUser().getId());
                    db.close();
                }
                // With no saved car, a fresh empty request is started. Otherwise the user first
                // picks a car in SelectCarActivity.
                if (carRequestCount == 0) {
                    myApp.setCurrentRequest(new Requests.Request());
                    openMakeRequestWithTransition();
                    if (onlyStartOther) {
                        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                    }
                } else {
                    Intent selectCarIntent = new Intent(this, SelectCarActivity.class);
                    startActivity(selectCarIntent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                }
            }
            break;


        }
    }

    @Override
    protected void onResume() {
        TAG=TAGM;
        super.onResume();
        if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() != null && !myApp.getLoggedUser().getToken().isEmpty()) {
            // Both values are in seconds. For example, with a last request at 1000 and now at
            // 4700, 1000 < 4700 − 3600 = 1100, so the counters are fetched again.
            long currentTime = System.currentTimeMillis() / 1000L;
            long lastCountsRequest = UtilsPreferences.getLastDateCountsRequest(myApp);
            // refresh the counters at most once per hour
            if (lastCountsRequest < currentTime - 3600) {
                requestDataFromServer("notify_count", null, null, false, false);
            }
        }
        // The preference turns the dialog on, and the app-level flag keeps it to one showing until
        // requestLoginUser resets it.
        if (!onlyStartOther && UtilsPreferences.getShow3SimpleSteps(myApp) && !myApp.getShow3SimpleStepsOnce()) {
            myApp.setShow3SimpleStepsOnce(true);
            Intent show3SimpleSteps = new Intent(this, Dialog_3_Simple_StepsActivity.class);
            startActivity(show3SimpleSteps);
        }
    }

    public void requestValClick(View view) {
        // The null-view path comes from onCreate, where there is no button to track and no
        // keyboard to hide.
        if (view != null) {
            sendEventsHitTracker("adauga_cerere_mijloc");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // A logged user with a non-zero id first asks the server for car data. The choice of
        // screen then happens in the cerere_autocomplete reply.
        if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() != 0) {
            requestDataFromServer("cerere_autocomplete", null, null, true, true);
        } else {
            myApp.setCurrentRequest(new Requests.Request());
            openMakeRequestWithTransition();
            if (onlyStartOther) {
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
        }
    }

    public void openMakeRequest() {
        Intent intent = new Intent(this, MakeRequestActivity.class);
        startActivity(intent);
    }

    public void openMakeRequestWithTransition() {
        View requestButton = findViewById(R.id.button_request);
        View requestText = findViewById(R.id.request_text);
        Intent intent = new Intent(this, MakeRequestActivity.class);
        // If either view is missing from the layout, the activity starts without the
        // shared-element animation.
        if (requestButton == null || requestText == null) {
            startActivity(intent);
        } else {
            // "buttonDown" and "editUp" must match the transition names in MakeRequestActivity's
            // layout for the shared elements to animate.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, Pair.create(requestButton, "buttonDown"), Pair.create(requestText, "editUp"));
            try {
                startActivity(intent, options.toBundle());
            } catch (Exception ignored) {
                startActivity(intent);
            }
        }
    }

    public void openBrowser(View view) {
        // Only the terms and privacy views open a URL. Any other id, or a null view, does nothing.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.TermsAndCond) {
            Utils.openUrlInBrowser(this, UtilsPreferences.getUrlSiteTerms(myApp));
        } else if (id == R.id.PrivacyPolicy) {
            Utils.openUrlInBrowser(this, UtilsPreferences.getUrlPrivacyPolicy(myApp));
        }
    }

    public void requestLoginUser() {
        if (alert != null) alert.dismiss();
        if (myApp.getLoggedUser() != null) {
            Users.UsersTable db = new Users.UsersTable(this);
            db.open();
            // Before switching, the current user's stored row is given status -1.
            db.setUserStatus(myApp.getLoggedUser().getId(), -1);
            db.close();
        }
        // Clears the session and resets the three-steps and rating state, so the incoming user
        // starts fresh. The token login is only sent after this reset.
        myApp.setUser(null);
        UtilsPreferences.setShow3SimpleSteps(myApp, false);
        UtilsPreferences.setRatingDialogShow(myApp, false);
        UtilsPreferences.setRatingDialogShowDate(myApp, System.currentTimeMillis());
        myApp.setShow3SimpleStepsOnce(false);
        String params = Communications.addParamString(null, "td", tokenDeo);
        requestDataFromServer("login_with_authtoken", params, null, true, true);
    }

    public void requestCancelLoginUser() {
        if (alert != null) alert.dismiss();
        // Dropping the token means a later step cannot reuse the declined login.
        tokenDeo = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
