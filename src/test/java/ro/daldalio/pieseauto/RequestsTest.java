/*
 * Robolectric tests that walk a buyer through the requests screens and check both what each screen
 * shows and what the in-memory store records. Each step calls a screen's click handler with a null
 * view, then host.settle(), which returns the activity now in front. The helpers myRequests,
 * details, tapRow, rows and scrollToEnd wrap that pattern, so tests read as user steps. Some tests
 * first seed requests, offers or seller questions through store, so the lists open with that data.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ro.daldalio.pieseauto.activities.Dialog_RequestCancelActivity;
import ro.daldalio.pieseauto.activities.Dialog_RequestCanceledActivity;
import ro.daldalio.pieseauto.activities.MakeRequestActivity;
import ro.daldalio.pieseauto.activities.MakeRequestFinishActivity;
import ro.daldalio.pieseauto.activities.RequestDetailsActivity;
import ro.daldalio.pieseauto.activities.RequestMessagesActivity;
import ro.daldalio.pieseauto.activities.RequestOfferImageActivity;
import ro.daldalio.pieseauto.activities.RequestOffersActivity;
import ro.daldalio.pieseauto.activities.RequestsActivity;

public class RequestsTest extends AppTest {

    /**
     * Logs in as the buyer and opens My Requests through the footer handler; the cast fails if any
     * other screen ends up in front.
     */
    RequestsActivity myRequests() {
        ((BaseActivity) loginBuyer()).footerMyRequests(null);
        return (RequestsActivity) host.settle();
    }

    /**
     * Clicks the first adapter item that is a JSONObject whose field matches value. Comparison is
     * by string, so a numeric value such as 110 matches optString's "110". Items of other types
     * are skipped, and the AssertionError names the key and value that were not found.
     */
    static void tapRow(ListView list, String key, Object value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof JSONObject && String.valueOf(value).equals(((JSONObject) row).optString(key))) {
                // performItemClick needs a row view; a fresh one from getView is enough, and the
                // position also serves as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /**
     * Counts only JSONObject items, so adapter items of any other type never change the numbers
     * the tests assert.
     */
    static int rows(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof JSONObject) n++;
        return n;
    }

    /**
     * Goes from list to offers to details; each hop needs its own settle because each brings a new
     * activity to the front.
     */
    RequestDetailsActivity details(RequestsActivity requests, String title) {
        tapRow(requests.findViewById(R.id.lists), "title", title);
        ((RequestOffersActivity) host.settle()).requestDetails(null);
        return (RequestDetailsActivity) host.settle();
    }

    @Test
    public void myRequestsTabsCancelledRowAndOffers() {
        RequestsActivity requests = myRequests();
        ListView list = requests.findViewById(R.id.lists);
        assertEquals(2, rows(list));
        assertTrue(shows("Far stânga"));
        // Switches the same ListView to the solved tab, so rows(list) below counts that tab.
        requests.requestResolve(null);
        host.settle();
        assertEquals(2, rows(list));
        assertTrue(shows("Alternator"));
        // Position 2 is clicked, one past the two data rows just counted; afterwards the list
        // holds the single request checked below.
        int cancelRow = rows(list);
        list.performItemClick(list.getAdapter().getView(cancelRow, null, list), cancelRow, cancelRow);
        host.settle();
        assertEquals(1, rows(list));
        assertTrue(shows("Bară spate"));
        // Returns to the active tab, where the brake pads request has its offers.
        requests.requestActive(null);
        host.settle();
        tapRow(list, "title", "Plăcuțe frână față");
        RequestOffersActivity offers = (RequestOffersActivity) host.settle();
        assertEquals(1, rows(offers.findViewById(R.id.lists)));
        assertTrue(shows("Set plăcuțe frână față ATE"));
    }

    @Test
    public void pagingAfterReloadFetchesTheNextPage() throws Exception {
        String token = store.login("buyer@example.com");
        // Adds 22 requests on top of the 2 seeded active ones, so the list spans two pages: 20
        // first, then 24.
        for (int i = 0; i < 22; i++) {
            JSONObject p = new JSONObject().put("authtoken", token).put("model_id", 101).put("talon_an_fabricatie", 2012)
                    .put("talon_tip_varianta", "1.5 dCi").put("motorizare", "1461 cmc").put("want_new", 1).put("localitate_id", 21)
                    .put("group", new JSONArray().put(new JSONObject().put("title", "Piesa " + i)));
            store.call("cerere_add", p, null);
        }
        // Adds 22 offers to request 110, spread over sellers 2 to 5 by 2 + i % 4, at prices 100 to
        // 121; with its existing offer the list pages from 20 to 23.
        for (int i = 0; i < 22; i++) store.sellerOffer(110, 2 + i % 4, "Oferta " + i, 100 + i);

        RequestsActivity requests = myRequests();
        ListView list = requests.findViewById(R.id.lists);
        SwipeRefreshLayout pull = requests.findViewById(R.id.swipe_refresh_layout);
        assertEquals(20, rows(list));
        // Pull-to-refresh must stay enabled while the list sits at the top, even though this list
        // also pages at its end.
        assertTrue(pull.isEnabled()); // pull-to-refresh at the top, paging at the end
        scrollToEnd(list); // the first open pages on
        assertEquals(24, rows(list));
        list.setSelection(0);
        host.settle();
        assertTrue(pull.isEnabled());
        // Refresh drops back to the first page; the reload on return must then still let a scroll
        // fetch page two, which is the case this test is named for.
        requests.onRefresh();
        host.settle();
        reloadOnReturn(requests);
        assertEquals(20, rows(list));
        scrollToEnd(list);
        assertEquals(24, rows(list));
        requests.onRefresh();
        host.settle();
        assertEquals(20, rows(list));
        scrollToEnd(list);
        assertEquals(24, rows(list));
        // With 24 rows shown, the return reload brings back both pages at once, and a further
        // scroll adds nothing because all 24 are already shown.
        reloadOnReturn(requests); // both pages come back as one
        assertEquals(24, rows(list));
        scrollToEnd(list);
        assertEquals(24, rows(list));

        tapRow(list, "title", "Plăcuțe frână față");
        RequestOffersActivity offers = (RequestOffersActivity) host.settle();
        ListView offerList = offers.findViewById(R.id.lists);
        assertEquals(20, rows(offerList));
        ((PieseAuto) offers.getApplication()).setMustUpdateRequestOffers(true);
        offerList.performItemClick(offerList.getAdapter().getView(0, null, offerList), 0, 0);
        host.settle();
        host.settle().finish();
        host.settle();
        assertEquals(20, rows(offerList));
        scrollToEnd(offerList);
        assertEquals(23, rows(offerList));
    }

    /** A screen above flagged the lists for reload: onStart reloads what was shown. */
    void reloadOnReturn(RequestsActivity requests) {
        ((PieseAuto) requests.getApplication()).setMustUpdateRequests(true);
        // Opens some screen above the list, so the flag set first takes effect when the helper
        // finishes that screen.
        tapRow(requests.findViewById(R.id.lists), "title", "Piesa 21");
        host.settle().finish();
        // The requests activity must be the same instance, so the reload happens in place instead
        // of through a new screen.
        assertEquals(requests, host.settle());
    }

    /**
     * The count is read again before the second selection: if the first selection loaded another
     * page, the second one moves to the new last item.
     */
    void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        host.settle();
        list.setSelection(list.getAdapter().getCount() - 1);
        host.settle();
    }

    @Test
    public void requestDetailsQuestionsGalleryAndAnswer() throws Exception {
        RequestDetailsActivity details = details(myRequests(), "Far stânga");
        details.sellersMessagesClick(null);
        host.settle();
        LinearLayout threads = details.findViewById(R.id.messages_list);
        // Two question threads are expected for request 100, one child view each.
        assertEquals(2, threads.getChildCount());
        assertTrue(shows("Care este seria de șasiu completă?"));

        details.showGallery(null);
        RequestOfferImageActivity gallery = (RequestOfferImageActivity) host.settle();
        // The gallery must show exactly as many pages as the store holds images for request 100.
        assertEquals(store.request(100).getJSONArray("images").length(),
                ((ViewPager2) gallery.findViewById(R.id.viewpager)).getAdapter().getItemCount());
        gallery.closeSlider(null);
        host.settle();

        // The message count is taken first, so the reply is expected at index before.
        int before = store.messages(100).length();
        threads.getChildAt(0).performClick();
        RequestMessagesActivity thread = (RequestMessagesActivity) host.settle();
        ((EditText) thread.findViewById(R.id.message)).setText("Da, am trimis seria.");
        thread.sendMessage(null);
        host.settle();
        JSONArray all = store.messages(100);
        assertEquals(before + 1, all.length());
        JSONObject answer = all.getJSONObject(before);
        assertEquals("question", answer.getString("kind"));
        // The reply is stored with kind "question" and author 1, the logged-in buyer.
        assertEquals(1, answer.getLong("author_id"));
    }

    /** A reply with a photo reloads a long thread; scrolled back up, the screen still marks its newest message viewed. */
    @Test
    public void threadScrolledUpAfterReloadMarksItsNewestViewed() throws Exception {
        // Ten questions from seller 3 make the thread long enough to scroll.
        for (int i = 0; i < 10; i++) store.sellerQuestion(100, 3, "Întrebarea " + i);
        RequestDetailsActivity details = details(myRequests(), "Far stânga");
        details.sellersMessagesClick(null);
        host.settle();
        ((LinearLayout) details.findViewById(R.id.messages_list)).getChildAt(0).performClick();
        RequestMessagesActivity thread = (RequestMessagesActivity) host.settle();
        // This question arrives after the thread screen is open; its id is kept to check its
        // viewed flag at the end.
        long newest = store.sellerQuestion(100, 3, "Mai aveți nevoie de far?");

        Uri photo = Uri.parse("content://media/external/images/media/78");
        // Serves a 40 by 30 JPEG for the photo URI, so the picked image can be read from the
        // content resolver.
        shadowOf(thread.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            return new ByteArrayInputStream(out.toByteArray());
        });
        thread.takePicture(null);
        Activity grid = host.settle();
        // The picker result carries the chosen images as a JSON array of objects with a path,
        // matching what the thread screen reads.
        grid.setResult(Activity.RESULT_OK, new Intent().putExtra("images",
                new JSONArray().put(new JSONObject().put("path", photo.toString())).toString()));
        grid.finish();
        host.settle();
        ((EditText) thread.findViewById(R.id.message)).setText("Da, uitați poza.");
        thread.sendMessage(null);
        host.settle();
        ListView list = thread.findViewById(R.id.lists);
        // Sending the reply with a photo reloaded the thread to 15 list items.
        assertEquals(15, list.getCount());
        // Scrolls to the top, then opens and closes the picker to leave the thread screen and come
        // back; the newest question must still end up with is_viewed 1.
        list.setSelection(0);
        host.settle();
        thread.takePicture(null);
        host.settle().finish();
        assertEquals(thread, host.settle());
        JSONArray all = store.messages(100);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getLong("id") == newest) assertEquals(1, all.getJSONObject(i).getInt("is_viewed"));
    }

    /** A thread screen opened with an empty thread shows an empty list. */
    @Test
    public void emptyThreadOpens() {
        loginBuyer();
        RequestMessagesActivity thread = host.start(RequestMessagesActivity.class,
                new Intent().putExtra("messages", "[]").putExtra("request_id", 100L));
        assertEquals(0, ((ListView) thread.findViewById(R.id.lists)).getCount());
    }

    /** Cancelling the winner redraws the details: each question thread keeps one row. */
    @Test
    public void cancelWinnerInDetailsKeepsOneRowPerThread() throws Exception {
        // A question from seller 3 gives request 120 one thread.
        store.sellerQuestion(120, 3, "Alternatorul are fulie?");
        RequestsActivity requests = myRequests();
        requests.requestResolve(null);
        host.settle();
        tapRow(requests.findViewById(R.id.lists), "title", "Alternator");
        RequestDetailsActivity details = (RequestDetailsActivity) host.settle();
        LinearLayout threads = details.findViewById(R.id.messages_list);
        assertEquals(1, threads.getChildCount());
        details.cancelWinnerClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, store.request(120).optLong("winner_id"));
        // After the redraw the thread still has one row, not a duplicate.
        assertEquals(1, threads.getChildCount());
    }

    @Test
    public void cancelThenReopen() throws Exception {
        RequestDetailsActivity details = details(myRequests(), "Plăcuțe frână față");
        details.cancelClick(null);
        Dialog_RequestCancelActivity confirm = (Dialog_RequestCancelActivity) host.settle();
        confirm.confirmClick(null);
        Dialog_RequestCanceledActivity canceled = (Dialog_RequestCanceledActivity) host.settle();
        // The store marks request 110 cancelled before the redo choice is offered.
        assertEquals("cancelled", store.request(110).getString("status"));
        // Redo reactivates the request and returns to the requests list, where it shows again.
        canceled.redoClick(null);
        assertTrue(host.settle() instanceof RequestsActivity);
        assertEquals("active", store.request(110).getString("status"));
        assertTrue(shows("Plăcuțe frână față"));
    }

    @Test
    public void solvedRequestIsRepostedAsNew() throws Exception {
        RequestsActivity requests = myRequests();
        requests.requestResolve(null);
        host.settle();
        tapRow(requests.findViewById(R.id.lists), "title", "Alternator");
        RequestDetailsActivity details = (RequestDetailsActivity) host.settle();
        details.redoClick(null);
        MakeRequestActivity form = (MakeRequestActivity) host.settle();
        // The new request form is prefilled with the solved request's title.
        assertEquals("Alternator", ((EditText) form.findViewById(R.id.request_text)).getText().toString());
        form.sendRequest(null);
        assertTrue(host.settle() instanceof MakeRequestFinishActivity);
        // The old request points at the repost through remake_id, and the repost points back
        // through old_cerere_id, carrying the same title.
        long remake = store.request(120).getLong("remake_id");
        assertTrue(remake > 0);
        assertEquals(120, store.request(remake).getLong("old_cerere_id"));
        assertEquals("Alternator", store.request(remake).getString("title"));
    }
}
