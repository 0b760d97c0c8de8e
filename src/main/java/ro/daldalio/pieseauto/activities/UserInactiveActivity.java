/*
 * Shown for an inactive user, it offers two ways forward: registering in the browser or logging in
 * through LoginActivity. onStart closes it as soon as a logged user with a positive id exists, for
 * example on return from a successful login. Server replies form a chain: login starts push
 * registration and fetches the profile, the profile leads to notify_count, and that may lead to
 * cerere_autocomplete. The screen closes at the end of the chain.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class UserInactiveActivity extends BaseActivity {
    private static String TAGM = "logare";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_inactive);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_user_inactive_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));

        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_inactive, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on every start, coming back from LoginActivity with a user set closes
        // this screen. Ids of 0 or below keep it open.
        if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() > 0) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String action) {
        switch (action) {
            // After the profile arrives, the notification counters are fetched as the next step.
            case "get_profile": {
                requestDataFromServer("notify_count", null, null, false, true);
            }
            break;
            case "login": {
                // Starts the push listener service and resends any stored push token on a
                // background thread. The chain then continues with get_profile.
                Intent intent = new Intent(this, PieseAutoGcmListenerService.class);
                startService(intent);
                final String oldToken = UtilsPreferences.getPNToken(myApp);
                if (oldToken != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.sendRegistrationToServer(myApp, oldToken);
                        }
                    }).start();
                }

                requestDataFromServer("get_profile", null, null, false, true);




            }
            break;
            case "notify_count": {
                footerCountsDesign();
                // The logged user must be set by this point, because the getter is called on it
                // directly. When the user needs car data, cerere_autocomplete runs and its reply
                // closes the screen. Otherwise the screen closes here.
                if (myApp.getLoggedUser().getGetCarFromServer()) {
                    requestDataFromServer("cerere_autocomplete", null, null, false, true);
                } else {
                    hideProgressDialog(pd);
                    finish();
                    overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                }
            }
            break;
            case "cerere_autocomplete": {
                // The last step of the chain: it hides the progress dialog and closes with the
                // exit animation.
                hideProgressDialog(pd);
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            }
            break;

        }
    }


    public void register(View view) {
        // Registration happens in the external browser, at the URL stored in preferences, so this
        // screen stays open in the meantime.
        Utils.openUrlInBrowser(this, UtilsPreferences.getUrlRegister(this));
    }

    public void login(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

    }
}
