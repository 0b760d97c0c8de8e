/*
 * Shows the logged-in user's account hub: a name header, and Ratings and Notifications buttons
 * that carry red-dot count badges. onStart guards on a logged user with a positive id and
 * refreshes the badges. It also asks the server for fresh counts at most once an hour. Each button
 * handler sends a named request through requestDataFromServer, and responseFromServer switches on
 * that same name to open the matching screen with the JSON it got back. logout clears the local
 * session and returns to StartActivity.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.ReplacementSpanRedDot;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class UserMyAccountActivity extends BaseActivity {
    private static String TAGM = "contul_meu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the inherited TAG already holds this screen's value when
        // the base class's onCreate runs.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_my_account);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_user_my_account_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        mustBeLoggedUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any user without a positive id closes the screen instead of drawing it.
        if (myApp.getLoggedUser() != null && (myApp.getLoggedUser() == null || myApp.getLoggedUser().getId() > 0)) {
            setElementsStyle();

            // The stored last-request time is compared in seconds. For example, with now at 10000
            // and the last request at 6000, 6000 < 10000 - 3600 = 6400, so counts are requested
            // again.
            long current_time_second = System.currentTimeMillis()/1000;
            long last_update_time = UtilsPreferences.getLastDateCountsRequest(myApp);
            if (last_update_time < (current_time_second - 3600)) {
                // The "notify_count" reply is handled in responseFromServer, which redraws the
                // footer and the badges.
                requestDataFromServer("notify_count", null, null, false, false);
            }
        } else {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }


    /**
     * Redraws both badge buttons from the counts kept in "sharePrefsFile" and fills the username
     * header. onStart and the "notify_count" reply both call it, so it must be safe to run
     * repeatedly.
     */
    private void setElementsStyle() {
        SharedPreferences sharedPref = getSharedPreferences("sharePrefsFile", MODE_PRIVATE);
        // One span instance is shared by both buttons. It draws the count text as a red dot badge.
        ReplacementSpanRedDot replacementSpan = new ReplacementSpanRedDot(this);


        Button ratings = findViewById(R.id.ratings);
        long feedback_needed_count = sharedPref.getLong("feedback_needed_count", 0);
        // With a count of 3, the label becomes the ratings string, a space, and "3", where only
        // the "3" carries the span. With a count of 0 or less, the plain label is set, which also
        // clears a badge left from an earlier call.
        if (feedback_needed_count > 0) {
            String text = "" + feedback_needed_count;
            SpannableString spannableText = new SpannableString(text);
            spannableText.setSpan(replacementSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ratings.setText(TextUtils.concat(getResources().getString(R.string.ratings), " ", spannableText), TextView.BufferType.SPANNABLE);
        } else {
            ratings.setText(getResources().getString(R.string.ratings));
        }

        Button notifications = findViewById(R.id.notifications);
        long unread_notifications_count = sharedPref.getLong("unread_notifications_count", 0);
        if (unread_notifications_count > 0) {
            String text = "" + unread_notifications_count;
            SpannableString spannableText = new SpannableString(text);
            spannableText.setSpan(replacementSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            notifications.setText(TextUtils.concat(getResources().getString(R.string.notifications), " ", spannableText), TextView.BufferType.SPANNABLE);
        } else {
            notifications.setText(getResources().getString(R.string.notifications));
        }

        if (myApp.getLoggedUser() != null && (myApp.getLoggedUser() == null || myApp.getLoggedUser().getId() > 0)) {
            Users.User user = myApp.getLoggedUser();

            if (user != null ) {
                String username = user.getFullName();
                // Falls back to the short name when the full name is null, the literal text
                // "null", or blank.
                if (username == null || username.equals("null") || username.isEmpty() || username.trim().isEmpty()) {
                    username = user.getName();
                }
                ((TextView) findViewById(R.id.username)).setText(username);
            }


        } else {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_my_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void responseFromServer(JSONObject jo, String function) {
        // The case labels match the function names passed to requestDataFromServer by the handlers
        // below. Any other name is ignored.
        switch (function) {
            case "get_profile": {
                // The reply body is not used here: the settings screen is opened once the profile
                // request completes.
                hideProgressDialog(pd);
                Intent intent = new Intent(this, UserSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            }
            case "get_member_profile" : {
                Intent intent = new Intent(this, SellerDetailsActivity.class);
                // The whole reply is handed on as a JSON string, and "personal" marks it as the
                // user's own profile.
                intent.putExtra("user", jo.toString());
                intent.putExtra("personal", true);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                hideProgressDialog(pd);
                break;
            }
            case "notify_count": {
                footerCountsDesign();
                setElementsStyle();
                break;
            }
            case "list_notifications" : {
                hideProgressDialog(pd);
                Intent intent = new Intent(this, NotificationsActivity.class);
                // "items" is passed only when present. "total_count" defaults to 0 through optInt
                // when it is missing.
                JSONArray ja = jo.optJSONArray("items");
                if (ja != null) {
                    intent.putExtra("data", ja.toString());
                }
                intent.putExtra("total", jo.optInt("total_count"));
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            }
            case "list_ratings": {
                hideProgressDialog(pd);
                Intent intent = new Intent(this, RatingsActivity.class);
                intent.putExtra("data", jo.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            }
        }
    }

    public void userProfile(View view) {
        String params = "";
        // The request uses getUserId, a different getter from the getId used for the logged-in
        // check and the local status update.
        params = Communications.addParamLong(params, "user_id", myApp.getLoggedUser().getUserId());
        params = Communications.addParamInt(params, "per_page", 20);

        requestDataFromServer("get_member_profile", params, null, true, true);
    }

    public void settings(View view) {
        requestDataFromServer("get_profile", null, null, true, true);
    }

    public void notifications(View view) {
        // The parameter string is built by chaining, with each addParam call receiving the string
        // returned by the one before.
        String params = "";
        int per_page = 20;
        int page = 1;
        params = Communications.addParamInt(params, "per_page", per_page);
        params = Communications.addParamInt(params, "page", page);
        requestDataFromServer("list_notifications", params, null, true, true);
    }

    public void ratings(View view) {
        String params = "";
        String type = "todo";
        int per_page = 20;
        int page = 1;
        params = Communications.addParamString(params, "type", type);
        params = Communications.addParamInt(params, "per_page", per_page);
        params = Communications.addParamInt(params, "page", page);
        requestDataFromServer("list_ratings", params, null, true, true);
    }

    public void helpClick(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("link", "help");
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void logout(View view) {
        // A null view lets the method be called from code without sending the "logout" tracker
        // event.
        if (view != null) {
            sendEventsHitTracker("logout");
        }

        if (myApp.getLoggedUser() != null) {
            Users.UsersTable usersTable = new Users.UsersTable(this);
            usersTable.open();

            // Marks the stored user with status -1 in the local users table before the in-memory
            // user is cleared.
            usersTable.setUserStatus(myApp.getLoggedUser().getId(), -1);
            usersTable.close();
        }

        myApp.setUser(null);
        UtilsPreferences.setShow3SimpleSteps(myApp, true);

        // The rating dialog is turned off, and its date is stamped with the current time in
        // milliseconds.
        UtilsPreferences.setRatingDialogShow(myApp, false);
        UtilsPreferences.setRatingDialogShowDate(myApp, System.currentTimeMillis());


        myApp.setShow3SimpleStepsOnce(false);
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("userinactive", true);
        // CLEAR_TOP closes any activities stacked above an existing StartActivity, and finish
        // removes this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    @Override
    protected void onResume() {
        // Reassigned before super.onResume so the inherited TAG holds this screen's value again
        // when the base class's onResume runs.
        TAG = TAGM;
        super.onResume();
    }
}
