/*
 * Robolectric tests for the buyer's account screens, checking each change both on the store's user
 * record and on the app's logged user. Profile edits follow a fixed order: edit clicks a field
 * button and takes the front screen, type fills inputs, and save fires the finish menu action and
 * settles. Permission answers, dialogs and the stored next rating date decide where the
 * notification and rating tests go. The network test removes the active network and enqueues
 * NetworkWorker before a login attempt.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.pieseauto.activities.LoginActivity;
import ro.daldalio.pieseauto.activities.RegisterActivity;
import ro.daldalio.pieseauto.activities.SellerDetailsActivity;
import ro.daldalio.pieseauto.activities.SplashActivity;
import ro.daldalio.pieseauto.activities.UserInactiveActivity;
import ro.daldalio.pieseauto.activities.UserMyAccountActivity;
import ro.daldalio.pieseauto.activities.UserNotificationsPreferencesActivity;
import ro.daldalio.pieseauto.activities.UserSettingsActivity;
import ro.daldalio.pieseauto.activities.UserSettingsFieldsActivity;
import ro.daldalio.pieseauto.activities.WebViewActivity;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.ListElement;
import ro.daldalio.pieseauto.utils.NetworkWorker;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/** My account, profile fields, notification preferences, help and rating dialog, no network. */
public class SettingsTest extends AppTest {

    /**
     * Logs in as the buyer and opens My Account from the footer.
     */
    private UserMyAccountActivity myAccount() {
        ((BaseActivity) loginBuyer()).footerMyAccount(null);
        return (UserMyAccountActivity) host.settle();
    }

    @Test
    public void myAccountShowsBadgesProfileAndLogsOut() {
        UserMyAccountActivity account = myAccount();
        assertEquals("Ratings " + store.ratingTodos(1).length(), ((Button) host.find(R.id.ratings)).getText().toString());
        // The regex accepts only a positive count with no leading zero, so "Notifications 0"
        // fails.
        assertTrue(((Button) host.find(R.id.notifications)).getText().toString().matches("Notifications [1-9]\\d*"));

        account.userProfile(null);
        assertTrue(host.settle() instanceof SellerDetailsActivity);
        assertTrue(shows("andrei.pop"));
        // Closes the profile screen so the account screen is back in front for logout.
        host.front().finish();
        host.settle();

        assertTrue(shows("Log out"));
        account.logout(null);
        assertTrue(host.settle() instanceof UserInactiveActivity);
        // Logout must clear the user both in the app and in the local users table, which is opened
        // and closed around the check.
        assertNull(account.myApp.getLoggedUser());
        Users.UsersTable users = new Users.UsersTable(account);
        users.open();
        assertNull(users.getLoggedUser());
        users.close();
    }

    @Test
    public void editProfileFieldsReachServerAndLocalUser() {
        myAccount().settings(null);
        UserSettingsActivity settings = (UserSettingsActivity) host.settle();

        UserSettingsFieldsActivity fields = edit(R.id.button_name);
        type(R.id.firstname, "Andi");
        save(fields);
        assertEquals("Andi", store.user(1).optString("first_name"));
        // The new first name shows joined to the existing last name.
        assertTrue(shows("Andi Popescu"));

        fields = edit(R.id.button_phone);
        type(R.id.phone3, "0740111222");
        save(fields);
        assertEquals("0740111222", store.user(1).optString("phone3"));
        // Phone 3 must also reach the cached logged user, not only the server.
        assertEquals("0740111222", settings.myApp.getLoggedUser().getPhone(3));

        fields = edit(R.id.button_address);
        fields.county(null);
        host.settle();
        pick("Iași");
        // Choosing Iași opens the city list at once, so the second pick selects the city.
        pick("Pașcani"); // a new county opens the city list at once
        type(R.id.postal_code, "705200");
        type(R.id.address, "Str. Gării 3");
        save(fields);
        JSONObject user = store.user(1);
        // The city is stored as its id, 32 for Pașcani, and the postal code goes to zip_code.
        assertEquals(32, user.optLong("localitate_id"));
        assertEquals("705200", user.optString("zip_code"));
        assertEquals("Pașcani", settings.myApp.getLoggedUser().getCityName());

        fields = edit(R.id.button_email);
        type(R.id.email, "andi@example.com");
        save(fields);
        assertTrue(shows("a fost schimbată în andi@example.com"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle() instanceof UserSettingsActivity);
        assertEquals("andi@example.com", store.user(1).optString("email"));

        String oldToken = settings.myApp.getLoggedUser().getToken();
        fields = edit(R.id.button_password);
        type(R.id.password_old, "secret1");
        type(R.id.password, "secret9");
        type(R.id.password_confirm, "secret9");
        save(fields);
        assertEquals("secret9", store.user(1).optString("password"));
        // A password change issues a new token that replaces the old one on the logged user.
        assertNotEquals(oldToken, settings.myApp.getLoggedUser().getToken());
        settings.finish();
        ((UserMyAccountActivity) host.settle()).settings(null); // get_profile with the new token
        assertTrue(host.settle() instanceof UserSettingsActivity);
    }

    @Test
    public void fieldChecksRefuseBadInput() {
        myAccount().settings(null);
        host.settle();
        UserSettingsFieldsActivity fields = edit(R.id.button_password);
        type(R.id.password_old, "secret1");
        type(R.id.password, "secret9");
        type(R.id.password_confirm, "secret8");
        save(fields);
        assertTrue(shows("The password confirmation does not match."));
        // A mismatched confirmation leaves the stored password unchanged.
        assertEquals("secret1", store.user(1).optString("password"));
        // The failed fields screen stays open, so it is closed before the next edit.
        fields.finish();
        host.settle();

        fields = edit(R.id.button_email);
        // An address with no dot after the @ is refused, and the stored email stays the same.
        type(R.id.email, "andi@example");
        save(fields);
        assertTrue(shows("Adresa de e-mail nu este validă."));
        assertEquals("buyer@example.com", store.user(1).optString("email"));
    }

    /** A fields screen whose extras carry no type opens, and Ready closes it. */
    @Test
    public void fieldsScreenWithoutTypeOpensAndReadyCloses() {
        myAccount();
        UserSettingsFieldsActivity fields = host.start(UserSettingsFieldsActivity.class, new Intent().putExtra("firstname", "Andi"));
        assertEquals(fields, host.front());
        // With no type in the extras, saving only closes the screen.
        save(fields);
        assertFalse(host.activities().contains(fields));
    }

    @Test
    public void inAppNotificationsWhenHostGrantsPermission() {
        myAccount();
        UserNotificationsPreferencesActivity prefs = host.start(UserNotificationsPreferencesActivity.class, null);
        // Clears earlier started services, so the next started service is the one this choice
        // launches.
        shadowOf(prefs.getApplication()).clearStartedServices();
        host.click(R.id.check_app);
        answerPermission(prefs, true);
        assertFalse(host.activities().contains(prefs));
        // Granted permission sets notify 1 on both the server user and the local user, then closes
        // the screen.
        assertEquals(1, store.user(1).optInt("notify"));
        assertEquals(1, prefs.myApp.getLoggedUser().getNotificationType());
        assertEquals(PieseAutoGcmListenerService.class.getName(),
                shadowOf(prefs.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionFallsBackToEmail() {
        myAccount();
        UserNotificationsPreferencesActivity prefs = host.start(UserNotificationsPreferencesActivity.class, null);
        host.click(R.id.check_app);
        answerPermission(prefs, false);
        // Refusing the permission stores notify 2 instead.
        assertEquals(2, store.user(1).optInt("notify"));

        prefs = host.start(UserNotificationsPreferencesActivity.class, null);
        // With a rationale required, choosing both methods first shows the explanation dialog; its
        // negative button closes the screen and leaves notify at 2.
        shadowOf(prefs.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        host.click(R.id.check_both);
        assertTrue(shows(prefs.getString(R.string.notification_request_permission_explain)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertFalse(host.activities().contains(prefs));
        assertEquals(2, store.user(1).optInt("notify"));
    }

    @Test
    public void helpAndTermsPagesCarryLanguage() {
        UserMyAccountActivity account = myAccount();
        account.helpClick(null);
        // The help and terms pages load with their page name and lang=en in the query.
        assertEquals("https://parts-portal.example:288/web?page=tutorial&lang=en", loadedUrl());
        host.start(RegisterActivity.class, null).termsClick(null);
        assertEquals("https://parts-portal.example:288/web?page=terms&lang=en", loadedUrl());
    }

    @Test
    public void rateAppDialogAfterAsk4RatingSetsNextDate() {
        loginBuyer();
        store.askForRating(1);
        answerPermission(host.start(SplashActivity.class, null), true); // notify_count brings ask4rating; once the permission is answered, the home screen
        // One day in milliseconds is 86,400,000.
        long day = 24L * 3600 * 1000;
        // Later schedules the next ask about 7 days ahead and never-show about 60 days ahead, each
        // within a 60 second tolerance.
        assertEquals(7 * day, rate(R.id.latter), 60_000);
        assertEquals(60 * day, rate(R.id.noshow), 60_000);
        // Rating now pushes the next ask past 300 days and opens the store page as the last
        // external intent.
        assertTrue(rate(R.id.doit) > 300 * day);
        assertTrue(host.external.get(host.external.size() - 1).getDataString().startsWith("market://details?id="));
    }

    /** Clicks a button of the rate-the-app dialog; returns the time to the next ask, then sets it back so the next screen asks. */
    private long rate(int button) {
        assertTrue(shows("Do you like the app?"));
        host.click(button);
        assertFalse(shows("Do you like the app?"));
        // The delay is the stored date minus now; resetting the date to 0 and starting My Account
        // makes the dialog show again for the next button.
        long next = UtilsPreferences.getRatingDialogShowDate(host.front()) - System.currentTimeMillis();
        UtilsPreferences.setRatingDialogShowDate(host.front(), 0);
        host.start(UserMyAccountActivity.class, null);
        return next;
    }

    @Test
    public void serverCallWithNetworkDownEndsInNoConnectionError() {
        firstStart();
        Application app = (Application) host.front().getApplicationContext();
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((PieseAuto) app).networkWorkerEnded = false;
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(NetworkWorker.class).build());

        LoginActivity login = host.start(LoginActivity.class, null);
        type(R.id.email, "buyer@example.com");
        type(R.id.password, "secret1");
        login.login(null);
        assertTrue(host.settle() instanceof LoginActivity);
        assertTrue(shows(login.getString(R.string.whitout_connection)));
        // The login screen stays in front with the no-connection message and no token stored.
        assertNull(login.myApp.getLoggedUser().getToken());
    }

    private UserSettingsFieldsActivity edit(int button) {
        host.click(button);
        return (UserSettingsFieldsActivity) host.front();
    }

    private void save(UserSettingsFieldsActivity fields) {
        // Fires the finish menu action, as the toolbar's Ready item would.
        fields.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        host.settle();
    }

    private void pick(String name) {
        ListView list = (ListView) host.find(R.id.lists);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ListElement) adapter.getItem(i)).getName().equals(name)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                host.settle();
                return;
            }
        throw new AssertionError("no " + name);
    }

    private String loadedUrl() {
        Activity front = host.settle();
        assertTrue(front instanceof WebViewActivity);
        // Returns the last URL loaded into the WebView of the front WebViewActivity.
        return shadowOf((WebView) front.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
