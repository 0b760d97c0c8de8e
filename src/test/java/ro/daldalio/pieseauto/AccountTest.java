/*
 * Drives the account screens end to end under Robolectric. Each test starts from a reset store,
 * walks the real activities through Host, types into fields and calls the screens' click methods
 * directly. It then checks what the front screen shows and what the store or the device's users
 * table holds afterwards. Most tests begin with firstStart so the language choice and intro are
 * done; the phone test first edits the account in the store and only then runs the log-in flow.
 * Dialog buttons are pressed on the most recently shown AlertDialog.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import partsserver.PartsServer;
import ro.daldalio.pieseauto.activities.LoginActivity;
import ro.daldalio.pieseauto.activities.RegisterActivity;
import ro.daldalio.pieseauto.activities.StartActivity;
import ro.daldalio.pieseauto.activities.UserForgotPasswordActivity;
import ro.daldalio.pieseauto.activities.UserInactiveActivity;
import ro.daldalio.pieseauto.activities.UserMyAccountActivity;
import ro.daldalio.pieseauto.data.Users;

/** Logging in (form, deep link), registering, password recovery, a dropped session; the phone request. */
public class AccountTest extends AppTest {

    @Test
    public void loginFromTheInactiveScreenStoresUserProfileAndCounts() {
        firstStart();
        // The inactive screen is started straight away, and its login method opens the log-in
        // screen.
        UserInactiveActivity inactive = host.start(UserInactiveActivity.class, null);
        inactive.login(null);
        // The cast holds only if the tap started LoginActivity; the forgotten-email link text
        // confirms that screen is up.
        LoginActivity login = (LoginActivity) host.settle();
        assertTrue(shows("Forgot your email?"));
        type(R.id.email, "buyer@example.com");
        type(R.id.password, "secret1");
        login.login(null);
        // A successful log-in leaves the home screen in front after settling.
        assertTrue(host.settle() instanceof StartActivity);

        // loggedUser reads the device's users table, not the store, so these checks prove the
        // profile from the server answer was written locally.
        Users.User user = loggedUser(login);
        assertEquals(1, user.getUserId());
        assertEquals("andrei.pop", user.getName());
        assertEquals("Popescu", user.getLastName());
        assertEquals("0722111222", user.getPhone(1));
        // Only a positive count is required, so any seeded number of unread offers passes.
        assertTrue(login.getSharedPreferences("sharePrefsFile", Context.MODE_PRIVATE).getLong("unread_offers_count", 0) > 0);
    }

    @Test
    public void loginRefusesEmptyFieldOnScreenAndShowsServerErrorForWrongPassword() {
        firstStart();
        LoginActivity login = host.start(LoginActivity.class, null);
        type(R.id.email, "buyer@example.com");
        // Email filled, password blank: the screen refuses on its own and names the missing field.
        login.login(null);
        host.settle();
        assertTrue(shows("Required field: Password"));

        type(R.id.password, "wrong");
        login.login(null);
        // A wrong password keeps the log-in screen in front, shows the server's error text and
        // stores no user.
        assertTrue(host.settle() instanceof LoginActivity);
        assertTrue(shows("Parola este greșită."));
        assertNull(loggedUser(login));
    }

    @Test
    public void deepLinkLogsInWithToken() {
        Activity start = firstStart();
        // store.login issues a session token for an existing account without the screens; the link
        // carries it in the form PartsServer.deepLinkToken builds.
        String token = store.login("maria@example.com");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pieseauto://login?t=" + PartsServer.deepLinkToken(token)));
        // Resolving the intent checks that the manifest routes this scheme to StartActivity before
        // the intent is used.
        assertEquals(StartActivity.class.getName(),
                start.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        host.start(StartActivity.class, view);
        Activity front = host.settle();
        assertTrue(front instanceof StartActivity);
        Users.User user = loggedUser(front);
        assertEquals(6, user.getUserId());
        // The stored token equals the one the store issued, so the session came from the link.
        assertEquals(token, user.getToken());
        assertEquals("Maria", user.getFirstName());
    }

    @Test
    public void registerCreatesAccountAndLogsIn() {
        firstStart();
        RegisterActivity register = host.start(RegisterActivity.class, null);
        type(R.id.email, "new.buyer@example.com");
        type(R.id.phone, "0745123456");
        ((CheckBox) host.find(R.id.terms)).setChecked(true);
        register.register(null);
        host.settle();

        JSONObject account = store.userByEmail("new.buyer@example.com");
        assertNotNull(account);
        assertEquals("0745123456", account.optString("phone1"));
        // The local user's id equals the id the store gave the new account, so registering also
        // logged it in.
        assertEquals(account.optLong("id"), loggedUser(register).getUserId());
    }

    @Test
    public void malformedEmailIsRefusedByRegisterAndForgotPasswordScreens() {
        firstStart();
        RegisterActivity register = host.start(RegisterActivity.class, null);
        // An address with nothing after the at sign is refused on screen, and the store must hold
        // no account under it.
        type(R.id.email, "new.buyer@");
        type(R.id.phone, "0745123456");
        ((CheckBox) host.find(R.id.terms)).setChecked(true);
        register.register(null);
        host.settle();
        assertTrue(shows("Invalid field: Email"));
        assertNull(store.userByEmail("new.buyer@"));
        // Finishing and settling removes the register screen, so the next screen starts over the
        // home screen.
        register.finish();
        host.settle();

        UserForgotPasswordActivity forgot = host.start(UserForgotPasswordActivity.class, null);
        // A domain without a dot, a second malformed shape, is refused too.
        type(R.id.email, "buyer@example");
        forgot.send(null);
        host.settle();
        assertTrue(shows("Invalid field: Email"));
    }

    @Test
    public void forgotPasswordShowsServerAnswer() {
        firstStart();
        UserForgotPasswordActivity forgot = host.start(UserForgotPasswordActivity.class, null);
        type(R.id.email, "buyer@example.com");
        forgot.send(null);
        host.settle();
        assertTrue(shows("Am trimis instrucțiunile de resetare a parolei la buyer@example.com."));
        // OK on the server's answer closes the screen; the settle in clickDialog destroys it and
        // drops it from the stack.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.activities().contains(forgot));
    }

    @Test
    public void badTokenDropsUserAndAsksForLogin() {
        Activity front = loginBuyer();
        // After the reset the next request sent with this token is answered as an expired session.
        store.reset(); // the session's token is no longer known
        ((BaseActivity) front).footerMyAccount(null);
        UserMyAccountActivity account = (UserMyAccountActivity) host.settle();
        account.settings(null);
        host.settle();
        assertTrue(shows("Sesiunea a expirat."));
        // Both the application's cached user and the users table row are cleared.
        assertNull(account.myApp.getLoggedUser());
        assertNull(loggedUser(account));

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.front() instanceof UserInactiveActivity);
    }

    @Test
    public void loginOfAccountWithoutPhoneAsksForPhoneAndResendsIt() throws Exception {
        String token = store.login("maria@example.com");
        // Both phone numbers are cleared in the store before logging in, so the account has no
        // phone.
        store.call("edit_profile", new JSONObject().put("authtoken", token).put("phone1", "").put("phone2", ""), null);
        LoginActivity login = (LoginActivity) login("maria@example.com", "secret2");
        assertTrue(shows("Introduceți numărul de telefon"));
        // Until a phone is given no user is stored locally.
        assertNull(loggedUser(login));

        // A two-digit number keeps the same prompt open.
        type(R.id.phone, "12");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Introduceți numărul de telefon"));
        type(R.id.phone, "0721000111");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // An accepted phone is sent to the store, the log-in screen finishes and the user is
        // stored.
        assertFalse(host.activities().contains(login));
        assertEquals("0721000111", store.userByEmail("maria@example.com").optString("phone1"));
        assertEquals(6, loggedUser(login).getUserId());
    }

    /**
     * Acts on whichever dialog opened last, then settles so any screen it opens or closes is
     * followed.
     */
    private void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    /**
     * Opens the table only for this read; returns null when nobody is logged in, as the failed
     * log-in tests expect.
     */
    private static Users.User loggedUser(Context context) {
        Users.UsersTable users = new Users.UsersTable(context);
        users.open();
        Users.User user = users.getLoggedUser();
        users.close();
        return user;
    }
}
