/*
 * Covers what a buyer does with the offers on a request: reading and filtering them, accepting
 * through the order form, marking preferred, rating and calling the seller, cancelling a winner,
 * and messaging with text and a photo. openOffers and openOffer walk from the home screen through
 * the footer to a request and one of its offers, matching rows by a JSON field rather than by
 * position. pick taps a row of whatever list is in front and ready presses the finish menu item.
 * After each action the tests settle, then read the store's JSON to see what reached the server.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ro.daldalio.pieseauto.activities.ListsActivity;
import ro.daldalio.pieseauto.activities.RequestDetailsActivity;
import ro.daldalio.pieseauto.activities.RequestOfferAcceptActivity;
import ro.daldalio.pieseauto.activities.RequestOfferAcceptedActivity;
import ro.daldalio.pieseauto.activities.RequestOfferDetailsActivity;
import ro.daldalio.pieseauto.activities.RequestOffersActivity;
import ro.daldalio.pieseauto.activities.RequestsActivity;
import ro.daldalio.pieseauto.activities.SellerDetailsActivity;
import ro.daldalio.pieseauto.activities.UserSettingsFieldsActivity;

public class OfferTest extends AppTest {

    /** Footer "my requests", the request with this title, then its offers list. */
    RequestOffersActivity openOffers(String title) {
        Activity start = loginBuyer();
        ((BaseActivity) start).footerMyRequests(null);
        RequestsActivity requests = (RequestsActivity) host.settle();
        // Finds the row whose title field equals the given value, so row order does not matter.
        RequestsTest.tapRow(requests.findViewById(R.id.lists), "title", title);
        return (RequestOffersActivity) host.settle();
    }

    RequestOfferDetailsActivity openOffer(RequestOffersActivity offers, long offerId) {
        RequestsTest.tapRow(offers.findViewById(R.id.lists), "messageid", offerId);
        return (RequestOfferDetailsActivity) host.settle();
    }

    void pick(int position) {
        ListView list = host.front().findViewById(R.id.lists);
        // Builds the row view from the adapter instead of reading a list child, so a position not
        // yet laid out still gets a view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    void ready() {
        // Acts as the action bar's finish item on the front screen.
        host.front().onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        host.settle();
    }

    @Test
    public void acceptOfferThroughOrderFormMakesItTheWinner() throws Exception {
        RequestOfferDetailsActivity details = openOffer(openOffers("Far stânga"), 1001);
        details.acceptOffer(null);
        RequestOfferAcceptActivity form = (RequestOfferAcceptActivity) host.settle();
        assertTrue(shows("Far stânga Valeo"));
        assertTrue(shows("Bec H4"));

        form.deliveryClick(null);
        assertTrue(host.settle() instanceof ListsActivity);
        // Second delivery option, later recorded as delivery_type_id 2.
        pick(1);
        form.sendOrder(null); // payment type still missing: refused
        assertTrue(host.front() instanceof RequestOfferAcceptActivity);
        // The refused send left the request without a winner in the store.
        assertEquals(0, store.request(100).optLong("winner_id"));

        form.payClick(null);
        host.settle();
        // First payment option, later recorded as pay_type_id 1.
        pick(0);
        form.nameClick(null);
        assertTrue(host.settle() instanceof UserSettingsFieldsActivity);
        // Only the first name is changed; after ready the form shows it with the existing last
        // name.
        type(R.id.firstname, "Ion");
        ready();
        assertTrue(shows("Ion Popescu"));
        assertTrue(shows("Curier"));

        form.sendOrder(null);
        assertTrue(host.settle() instanceof RequestOfferAcceptedActivity);
        assertEquals(1001, store.request(100).optLong("winner_id"));
        JSONObject order = store.offer(1001).getJSONObject("order");
        assertEquals(2, order.getLong("delivery_type_id"));
        assertEquals(1, order.getLong("pay_type_id"));
        assertEquals("Ion", order.getString("first_name"));
        // Both items are ordered, since none were unchecked.
        assertEquals(2, order.getJSONArray("items").length());

        ((BaseActivity) host.front()).footerMyRequests(null);
        RequestsActivity requests = (RequestsActivity) host.settle();
        // After switching to resolved requests, the accepted request is expected in the list.
        requests.requestResolve(null);
        host.settle();
        assertTrue(shows("Far stânga"));
    }

    @Test
    public void offersListFiltersPreferredAndOpeningUnreadLowersBadge() {
        RequestOffersActivity offers = openOffers("Far stânga");
        ListView list = offers.findViewById(R.id.lists);
        // Four offers on this request; the preferred filter narrows them to one.
        assertEquals(4, RequestsTest.rows(list));
        assertTrue(shows("180 RON")); // a single-item offer shows its price
        offers.offersPref(null);
        host.settle();
        assertEquals(1, RequestsTest.rows(list));
        assertTrue(shows("Far stânga Valeo"));
        offers.offersAll(null);
        host.settle();

        // Unread count from shared preferences before reading unread offer 1002.
        long before = unreadOffers();
        openOffer(offers, 1002).finish();
        host.settle();
        assertEquals(before - 1, unreadOffers());
        assertEquals(1, store.offer(1002).optInt("is_viewed"));
        offers.requestDetails(null); // the request's details stay open after an unread offer was read
        assertTrue(host.settle() instanceof RequestDetailsActivity);
    }

    @Test
    public void offerPreferredSellerAndItemChecks() {
        RequestOfferDetailsActivity details = openOffer(openOffers("Far stânga"), 1001);
        // savePref toggles: the first call clears the preferred mark on 1001, the second sets it
        // again.
        details.savePref(null);
        host.settle();
        assertEquals(0, store.offer(1001).optInt("is_prefered"));
        details.savePref(null);
        host.settle();
        assertEquals(1, store.offer(1001).optInt("is_prefered"));

        details.sellerInfo(null);
        SellerDetailsActivity seller = (SellerDetailsActivity) host.settle();
        assertTrue(shows("AutoPiese Nord"));
        assertEquals(2, ((LinearLayout) seller.findViewById(R.id.lists_ratings)).getChildCount());
        // The first bad-rating choice leaves no rating rows for this seller.
        seller.changeRatings(((LinearLayout) seller.findViewById(R.id.ratings_bad)).getChildAt(0));
        host.settle();
        assertEquals(0, ((LinearLayout) seller.findViewById(R.id.lists_ratings)).getChildCount());
        // The dial intent is for another app, so it is the first one kept in external.
        seller.phone(seller.findViewById(R.id.phone));
        host.settle();
        assertEquals("tel:0744200300", host.external.get(0).getData().toString());
        seller.finish();
        host.settle();

        LinearLayout items = details.findViewById(R.id.content);
        // With both items unchecked, accept stays on the details screen; rechecking only the
        // second sends just that item to the form.
        for (int i = 0; i < 2; i++) ((CheckBox) items.getChildAt(i).findViewById(R.id.item_check)).setChecked(false);
        details.acceptOffer(null);
        assertTrue(host.settle() instanceof RequestOfferDetailsActivity);
        ((CheckBox) items.getChildAt(1).findViewById(R.id.item_check)).setChecked(true);
        details.acceptOffer(null);
        assertTrue(host.settle() instanceof RequestOfferAcceptActivity);
        assertTrue(shows("Bec H4"));
        assertFalse(shows("Far stânga Valeo"));
    }

    @Test
    public void cancelWinnerAfterConfirm() {
        // A seller comment on offer 1006 gives the winning offer the one message counted at the
        // end.
        store.sellerComment(1006, "Alternatorul pleacă mâine.");
        Activity start = loginBuyer();
        ((BaseActivity) start).footerMyRequests(null);
        RequestsActivity requests = (RequestsActivity) host.settle();
        requests.requestResolve(null);
        host.settle();
        RequestsTest.tapRow(requests.findViewById(R.id.lists), "title", "Alternator");
        RequestDetailsActivity request = (RequestDetailsActivity) host.settle();
        assertTrue(shows("Dezmembrări Carpați")); // the winner block
        request.offerClick(null);
        RequestOfferDetailsActivity details = (RequestOfferDetailsActivity) host.settle();
        details.cancelWinnerClick(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps offer 1006 as winner.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(1006, store.request(120).optLong("winner_id"));
        details.cancelWinnerClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, store.request(120).optLong("winner_id"));
        // After cancelling, the winner banner hides and the accept and save buttons come back.
        assertEquals(View.GONE, details.findViewById(R.id.winner_banner).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.buttons).getVisibility()); // accept and save again
        assertEquals(1, ((LinearLayout) details.findViewById(R.id.content)).getChildCount()); // one item row
        // one message, then the no-messages text, the input row and the send button
        assertEquals(4, ((LinearLayout) details.findViewById(R.id.messages_text)).getChildCount());
    }

    @Test
    public void messagesWithSellerTextAndPhoto() throws Exception {
        RequestOfferDetailsActivity details = openOffer(openOffers("Far stânga"), 1001);
        details.messagesClick(null);
        host.settle();
        assertTrue(shows("Da, se potrivește pe faza 2"));
        assertEquals(1, message(1103).optInt("is_viewed"));

        // Message count before sending, so each send is checked as growth by one.
        int before = store.messages(100).length();
        details.sendMessage(null); // empty: not sent
        host.settle();
        assertEquals(before, store.messages(100).length());

        type(R.id.message, "Îl iau mâine.");
        details.sendMessage(null);
        host.settle();
        assertEquals(before + 1, store.messages(100).length());
        assertTrue(shows("Îl iau mâine."));

        Uri photo = Uri.parse("content://media/external/images/media/77");
        // Gives the content uri a 40x30 JPEG, so the app can read it as a gallery picture.
        shadowOf(details.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            return new ByteArrayInputStream(out.toByteArray());
        });
        details.takePicture(null);
        Activity grid = host.settle();
        // Answers the picture screen as a picker would: RESULT_OK with an images extra holding a
        // JSON list of paths; Host hands it to the details screen when the picker finishes.
        grid.setResult(Activity.RESULT_OK, new Intent().putExtra("images",
                new JSONArray().put(new JSONObject().put("path", photo.toString())).toString()));
        grid.finish();
        host.settle();
        type(R.id.message, "Poza piesei vechi");
        details.sendMessage(null);
        host.settle();
        // The photo message comes after the text one sent earlier, at index before + 1.
        JSONObject sent = store.messages(100).getJSONObject(before + 1);
        assertEquals("Poza piesei vechi", sent.getString("message"));
        assertEquals(1, sent.getJSONArray("images").length());
    }

    JSONObject message(long id) throws Exception {
        JSONArray all = store.messages(100);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("id") == id) return all.getJSONObject(i);
        throw new AssertionError("no message " + id);
    }

    long unreadOffers() {
        // The same preferences file and key the log-in test reads for unread offers.
        return host.front().getSharedPreferences("sharePrefsFile", Context.MODE_PRIVATE).getLong("unread_offers_count", 0);
    }
}
