package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ro.daldalio.pieseauto.activities.NotificationsActivity;
import ro.daldalio.pieseauto.activities.RequestDetailsActivity;
import ro.daldalio.pieseauto.activities.RequestMessagesActivity;
import ro.daldalio.pieseauto.activities.RequestOfferDetailsActivity;
import ro.daldalio.pieseauto.activities.UserMyAccountActivity;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/**
 * Exercises the notifications list reached from My account. Each test logs in the seeded buyer,
 * opens the list and taps rows by position, following the seed order listed below. It then checks
 * which screen opens, the JSON extras it gets, and what the store and the unread count record.
 * Taps on rows for other apps are checked through the intents Host keeps in external.
 */
public class NotificationsTest extends AppTest {

    // Seed order (newest first): 0 question 1204 (request 100), 1 offer 1005, 2 comment 1103 (offer 1001),
    // 3 offer 1003, 4 offer 1002, 5 question 1203, 6 new_version (viewed), 7 info with external_url (viewed).

    /** My account → Notifications → a new-offer notification: marked viewed, opens that offer. */
    @Test
    public void openingANotificationMarksItViewedAndOpensItsOffer() {
        open();
        assertTrue(shows("Ofertă nouă de la AutoPiese Nord: Plăcuțe frână față"));
        // Read before the tap so the drop by one can be checked afterwards.
        long unread = UtilsPreferences.getCountsUnreadNotifications(host.front());
        // Row 1 is offer 1005 in the seed order.
        Activity offer = tapRow(1);

        assertTrue(String.valueOf(offer), offer instanceof RequestOfferDetailsActivity);
        assertEquals(1005, extra(offer, "offer").optLong("messageid"));
        assertEquals(110, extra(offer, "request").optLong("id"));
        // Notification 5006 is expected to be the one behind row 1, now marked viewed in the
        // store.
        assertEquals(1, viewed(5006));
        assertEquals(unread - 1, UtilsPreferences.getCountsUnreadNotifications(offer));
    }

    /** Question → request details and its thread, comment → its offer, new version → store, other → its URL. */
    @Test
    public void eachTypeRoutesToWhatItNames() {
        open();
        Activity thread = tapRow(0);
        assertTrue(String.valueOf(thread), thread instanceof RequestMessagesActivity);
        assertTrue(thread.getIntent().getStringExtra("messages").contains("\"messageid\":1204"));
        // A question opens request details and then its thread on top, so the request is second
        // from the top of the stack.
        Activity request = host.activities().get(host.activities().size() - 2);
        assertTrue(String.valueOf(request), request instanceof RequestDetailsActivity);
        assertEquals(100, extra(request, "request").optLong("id"));
        assertEquals("msg_added.question.1204", request.getIntent().getStringExtra("notification_type"));
        // Finishes screens until the list is in front again, so later taps use the same positions.
        back();

        Activity offer = tapRow(2);
        assertTrue(String.valueOf(offer), offer instanceof RequestOfferDetailsActivity);
        assertEquals(1001, extra(offer, "offer").optLong("messageid"));
        back();

        // Rows 6 and 7 send intents to other apps, which Host keeps in external, so the list stays
        // in front.
        tapRow(6);
        tapRow(7);
        assertEquals(2, host.external.size());
        assertTrue(host.external.get(0).getDataString().startsWith("market://details?id=ro.daldalio.pieseauto"));
        assertEquals("https://parts-portal.example:288/web?page=news", host.external.get(1).getDataString());
        assertTrue(host.front() instanceof NotificationsActivity);
    }

    /** Reaching the end of page 1 (20 rows) fetches page 2 once: 23 rows and the loading row. */
    @Test
    public void scrollingLoadsTheNextPageOnce() {
        // 15 more notifications for request 100 on top of the 8 seeded make 23, more than one page
        // of 20.
        for (int i = 0; i < 15; i++) store.sellerOffer(100, 2, "Far " + i, 100 + i);
        open();
        ListView list = (ListView) host.find(R.id.lists);
        list.setSelection(list.getCount() - 1);
        host.settle();
        // 23 notifications plus the loading row.
        assertEquals(24, list.getCount());
    }

    private void open() {
        loginBuyer();
        host.start(UserMyAccountActivity.class, null);
        Activity front = host.click(R.id.notifications);
        assertTrue(String.valueOf(front), front instanceof NotificationsActivity);
    }

    private void back() {
        while (!(host.front() instanceof NotificationsActivity)) {
            host.front().finish();
            host.settle();
        }
    }

    private int viewed(long id) {
        // User 1 is the buyer logged in by open.
        JSONArray all = store.notifications(1);
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optLong("id") == id) return all.optJSONObject(i).optInt("is_viewed");
        throw new AssertionError("no notification " + id);
    }

    /**
     * Parses a JSON string extra; a missing or malformed one fails the test with the intent in the
     * message.
     */
    static JSONObject extra(Activity a, String name) {
        try {
            return new JSONObject(a.getIntent().getStringExtra(name));
        } catch (Exception e) {
            throw new AssertionError(name + " in " + a.getIntent(), e);
        }
    }
}
