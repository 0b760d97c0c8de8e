package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import partsserver.PartsServer;
import partsserver.Store;
import ro.daldalio.pieseauto.activities.Dialog_3_Simple_StepsActivity;
import ro.daldalio.pieseauto.activities.LoginActivity;
import ro.daldalio.pieseauto.activities.SplashActivity;
import ro.daldalio.pieseauto.activities.StartActivity;

/** Tests run the app's own screens under Robolectric against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;
    protected Store store;

    @Before
    public void startServer() {
        store = PartsServer.ensureStarted().store();
        store.reset();
        host = new Host();
    }

    /** First run: the splash, English chosen, init synced, the intro closed, until the home screen. */
    protected Activity firstStart() {
        SplashActivity splash = host.start(SplashActivity.class, null);
        ListView languages = splash.findViewById(R.id.languages);
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        Activity front = host.settle();
        if (front instanceof Dialog_3_Simple_StepsActivity) {
            ((Dialog_3_Simple_StepsActivity) front).gotit(null);
            front = host.settle();
        }
        assertTrue(String.valueOf(front), front instanceof StartActivity);
        return front;
    }

    /** Logs the user in through the log-in screen, after the first run. */
    protected Activity login(String email, String password) {
        firstStart();
        Activity login = host.start(LoginActivity.class, null);
        type(R.id.email, email);
        type(R.id.password, password);
        ((LoginActivity) login).login(null);
        return host.settle();
    }

    protected Activity loginBuyer() {
        return login("buyer@example.com", "secret1");
    }

    protected void type(int id, String text) {
        ((EditText) host.find(id)).setText(text);
    }

    /** Taps the row at this position of the front screen's list, and settles. */
    protected Activity tapRow(int position) {
        ListView list = (ListView) host.find(R.id.lists);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return host.settle();
    }

    /** Answers the screen's notification-permission request as the system prompt does: the screen pauses under it. */
    protected void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        host.cover();
        if (grant) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle();
    }

    protected boolean shows(String text) {
        for (String t : host.texts()) if (t.contains(text)) return true;
        return false;
    }
}
