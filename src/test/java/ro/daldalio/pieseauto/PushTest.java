package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ro.daldalio.pieseauto.activities.NotificationsActivity;
import ro.daldalio.pieseauto.activities.RequestOfferDetailsActivity;
import ro.daldalio.pieseauto.utils.DeviceIdSource;

public class PushTest extends AppTest {

    /** New offers pushed to the logged buyer: shown on the app's channel; each tap opens and routes to its own offer. */
    @Test
    public void pushForTheLoggedUserShowsANotificationThatOpensTheOffer() throws Exception {
        loginBuyer();
        long offerId = store.sellerOffer(110, 3, "Plăcuțe spate", 180);
        JSONObject n = store.notifications(1).optJSONObject(0);
        service().onMessageReceived(push(1, n, null));
        store.sellerOffer(110, 4, "Discuri spate", 300); // a second push keeps the first one's tap
        service().onMessageReceived(push(1, store.notifications(1).optJSONObject(0), null));

        Notification shown = shadowOf(manager()).getNotification((int) n.optLong("id"));
        assertEquals("pieseauto", shown.getChannelId());
        assertEquals(n.optString("title"), shadowOf(shown).getContentText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), tap.getComponent().getClassName());

        host.start(NotificationsActivity.class, tap);
        Activity offer = host.front();
        assertTrue(String.valueOf(offer), offer instanceof RequestOfferDetailsActivity);
        assertEquals(offerId, NotificationsTest.extra(offer, "offer").optLong("messageid"));
        assertEquals(1, store.notifications(1).optJSONObject(1).optInt("is_viewed"));
        assertEquals(0, store.notifications(1).optJSONObject(0).optInt("is_viewed"));
    }

    /** A push that carries only an external URL opens it, and no wait dialog stays over the notifications. */
    @Test
    public void pushWithAnExternalUrlOpensItAndClosesTheWaitDialog() throws Exception {
        loginBuyer();
        JSONObject n = store.notifications(1).optJSONObject(7);
        service().onMessageReceived(push(1, n, null));
        Intent tap = shadowOf(shadowOf(manager()).getNotification((int) n.optLong("id")).contentIntent).getSavedIntent();

        NotificationsActivity notifications = host.start(NotificationsActivity.class, tap);
        assertEquals("https://parts-portal.example:288/web?page=news", host.external.get(host.external.size() - 1).getDataString());
        assertFalse(shows(notifications.getString(R.string.please_wait)));
    }

    /**
     * Another user's push shows nothing; in a process started for the push (no user in memory) the
     * logged user is read from the database; the FCM notification part overrides the title and text.
     */
    @Test
    public void onlyTheLoggedUsersPushIsShownWithTheSendersTexts() throws Exception {
        loginBuyer();
        JSONObject n = store.notifications(1).optJSONObject(0);
        service().onMessageReceived(push(6, n, null));
        assertEquals(0, shadowOf(manager()).size());

        ((PieseAuto) app()).setUser(null);
        service().onMessageReceived(push(1, n, new RemoteMessage.Notification("Piese", "Ai o ofertă")));
        Notification shown = shadowOf(manager()).getNotification((int) n.optLong("id"));
        assertEquals("Piese", shadowOf(shown).getContentTitle());
        assertEquals("Ai o ofertă", shadowOf(shown).getContentText());
    }

    /** A push whose data carries no body is shown with the FCM notification part's texts. */
    @Test
    public void pushWithoutBodyShowsTheNotificationPart() {
        loginBuyer();
        service().onMessageReceived(new RemoteMessage("sender", Map.of("type", "offer"), new RemoteMessage.Notification("Piese", "Ai o ofertă")));
        assertEquals("Ai o ofertă", shadowOf(shadowOf(manager()).getNotification(0)).getContentText());
    }

    @Test
    public void newTokenIsSentForTheLoggedUserWithTheDeviceId() {
        loginBuyer();
        service().onNewToken("token-1");
        JSONArray tokens = store.pushTokens(1);
        assertEquals(1, tokens.length());
        assertEquals("token-1", tokens.optJSONObject(0).optString("vendorToken"));
        assertEquals(new DeviceIdSource(app()).getId(), tokens.optJSONObject(0).optString("phoneId"));
    }

    /** A token that arrives before anyone logs in is kept and sent once the user logs in. */
    @Test
    public void tokenBeforeLoginIsSentAtLogin() {
        firstStart();
        service().onNewToken("token-2");
        assertEquals(0, store.pushTokens(1).length());
        login("buyer@example.com", "secret1");
        assertEquals("token-2", store.pushTokens(1).optJSONObject(0).optString("vendorToken"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager manager() {
        return app().getSystemService(NotificationManager.class);
    }

    private static PieseAutoGcmListenerService service() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildService(PieseAutoGcmListenerService.class).create().get();
    }

    /** The push body of server-api.md §6: {alert, payload{notification, user_id, id}}. */
    private static RemoteMessage push(long userId, JSONObject n, RemoteMessage.Notification part) throws Exception {
        JSONObject payload = new JSONObject().put("id", n.optLong("id")).put("user_id", userId).put("type", n.optString("type"))
                .put("title", n.optString("title")).put("aux", n.optJSONObject("aux")).put("is_viewed", 0);
        String body = new JSONObject().put("alert", n.optString("title")).put("payload", payload).toString();
        return new RemoteMessage("sender", Map.of("body", body), part);
    }
}
