/*
 * Drives the rating screens through the host harness against the in-memory store. Each test logs
 * in the buyer, reaches the ratings list or the rating form, and acts through views or by calling
 * activity handlers directly. It then calls host.settle() so the resulting activity comes to
 * front, and checks both the screen and the store's to-do and given lists. openTodo is the shared
 * way in: it logs in, opens My account and follows its Ratings entry, returning the list screen
 * for tab switches.
 */
package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ro.daldalio.pieseauto.activities.RatingAddActivity;
import ro.daldalio.pieseauto.activities.RatingAddFinishActivity;
import ro.daldalio.pieseauto.activities.RatingInfoActivity;
import ro.daldalio.pieseauto.activities.RatingsActivity;
import ro.daldalio.pieseauto.activities.RequestDetailsActivity;
import ro.daldalio.pieseauto.activities.RequestOfferDetailsActivity;
import ro.daldalio.pieseauto.activities.UserMyAccountActivity;

public class RatingsTest extends AppTest {

    /** My account → Ratings (to do) → the offer of request 120 → positive with a comment → finish screen. */
    @Test
    public void ratingGivenMovesFromTodoToGiven() {
        // Row 0 of the to-do list belongs to the Alternator request; the text check confirms this
        // before the row is tapped.
        openTodo();
        assertTrue(shows("Request: Alternator"));
        Activity add = tapRow(0);
        assertTrue(add instanceof RatingAddActivity);
        ((RadioButton) host.find(R.id.rating_good)).setChecked(true);
        type(R.id.rating_description, "Alternator ok");
        ((RatingAddActivity) add).sendRating(null);
        Activity finish = host.settle();

        assertTrue(String.valueOf(finish), finish instanceof RatingAddFinishActivity);
        // Sending removes the item from the to-do list and records it under ratings given, with
        // item id 1006, the chosen grade and the typed comment.
        assertEquals(0, store.ratingTodos(1).length());
        JSONObject given = store.ratingsGiven(1).optJSONObject(0);
        assertEquals(1006, given.optLong("item_id"));
        assertEquals("positive", given.optString("rating_type"));
        assertEquals("Alternator ok", given.optString("comment"));
        // The stored pending-feedback count must drop to 0; the -1 default makes a missing key
        // fail the check instead of passing as 0.
        assertEquals(0, finish.getSharedPreferences("sharePrefsFile", Context.MODE_PRIVATE).getLong("feedback_needed_count", -1));
    }

    @Test
    public void ratingWithoutGradeIsNotSent() {
        openTodo();
        RatingAddActivity add = (RatingAddActivity) tapRow(0);
        type(R.id.rating_description, "no grade");
        add.sendRating(null);
        // With no grade chosen the form stays in front, the required-field message is shown and
        // the to-do count stays at 1.
        assertTrue(host.settle() == add);
        assertTrue(shows("Required field"));
        assertEquals(1, store.ratingTodos(1).length());
    }

    /** From a solved request's details its winning offer is rated; the finish screen leads to the ratings left. */
    @Test
    public void ratingFromRequestDetailsThenTheOnesLeft() throws Exception {
        // Sets a winning offer through the store API before the app logs in, so the details screen
        // loaded afterwards has an offer to rate.
        store.call("set_winning_offer", new JSONObject().put("authtoken", store.login("buyer@example.com")).put("offer_id", 1005), null);
        loginBuyer();
        RequestDetailsActivity details = host.start(RequestDetailsActivity.class, new Intent().putExtra("request", store.request(120).toString()));
        details.addRatingClick(null);
        RatingAddActivity add = (RatingAddActivity) host.settle();
        ((RadioButton) host.find(R.id.rating_neutral)).setChecked(true);
        add.sendRating(null);
        host.settle();
        assertEquals("neutral", store.ratingsGiven(1).optJSONObject(0).optString("rating_type"));
        assertEquals(1006, store.ratingsGiven(1).optJSONObject(0).optLong("item_id"));

        // After this rating one more is left, and the link leads to the Ratings list, which then
        // holds 2 rows.
        assertTrue(shows("You have 1 more ratings to give"));
        assertTrue(host.click(R.id.more_ratings) instanceof RatingsActivity);
        assertEquals(2, ((ListView) host.find(R.id.lists)).getCount());
        assertTrue(shows("Plăcuțe"));
    }

    /** A form opened with a request and no offer opens the offer details from that request. */
    @Test
    public void offerOfAFormWithoutOfferOpensFromTheRequest() throws Exception {
        loginBuyer();
        // The form gets only a request extra and no offer, so offerClick has to open the offer
        // screen from that request; the check reads id 120 back from the opened activity's extra.
        RatingAddActivity add = host.start(RatingAddActivity.class, new Intent().putExtra("request", store.request(120).toString()));
        add.offerClick(null);
        Activity offer = host.settle();
        assertTrue(String.valueOf(offer), offer instanceof RequestOfferDetailsActivity);
        assertEquals(120, NotificationsTest.extra(offer, "request").optLong("id"));
    }

    /** The Given and Received tabs each load their own list; a row opens its rating, and that its offer. */
    @Test
    public void givenAndReceivedTabsShowTheirRatings() {
        RatingsActivity ratings = openTodo();
        // Tab handlers are called directly with their own button views, then settle lets the new
        // list load.
        ratings.ratingsDone(host.find(R.id.ratings_done));
        host.settle();
        assertTrue(shows("Oglindă"));
        Activity info = tapRow(0);
        assertTrue(info instanceof RatingInfoActivity);
        assertTrue(shows("Piesa a ajuns a doua zi"));
        ((RatingInfoActivity) info).offerClick(null);
        Activity offer = host.settle();
        assertTrue(String.valueOf(offer), offer instanceof RequestOfferDetailsActivity);
        assertEquals(1008, NotificationsTest.extra(offer, "offer").optLong("messageid"));
        // Closing the offer and the rating info returns to the ratings screen, so the Received tab
        // can be switched next.
        offer.finish();
        info.finish();
        host.settle();

        ratings.ratingsReceive(host.find(R.id.ratings_receive));
        host.settle();
        info = tapRow(0);
        assertTrue(shows("Cumpărător serios"));
        // The info screen opened from the Received tab learns which tab it came from through the
        // type extra.
        assertEquals("received", info.getIntent().getStringExtra("type"));
    }

    /** 21 ratings to give: scrolling fetches page 2 once; the rows stay when switching tabs and back. */
    @Test
    public void todoListPagesAndKeepsItsRowsAcrossTabs() throws Exception {
        String token = store.login("buyer@example.com");
        JSONObject car = store.request(110);
        // Adds 20 requests for the same car as request 110, copying its car fields, each with a
        // seller offer that is then made winning, so together with the existing item there are 21
        // ratings to give, more than one page.
        for (int i = 0; i < 20; i++) {
            JSONObject p = new JSONObject().put("authtoken", token).put("group", new JSONArray().put(new JSONObject().put("title", "Piesa " + i)));
            for (String k : new String[] {"model_id", "talon_an_fabricatie", "talon_tip_varianta", "motorizare", "want_new", "localitate_id"}) p.put(k, car.get(k));
            long request = new JSONObject(store.call("cerere_add", p, null)).getJSONObject("data").getLong("cerere_id");
            long offer = store.sellerOffer(request, 2, "Piesa " + i, 100);
            store.call("set_winning_offer", new JSONObject().put("authtoken", token).put("offer_id", offer), null);
        }
        RatingsActivity ratings = openTodo();
        ListView list = (ListView) host.find(R.id.lists);
        // Selecting the last row scrolls to the end, which fetches page 2; after settle the list
        // counts 22.
        list.setSelection(list.getCount() - 1);
        host.settle();
        assertEquals(22, list.getCount());

        ratings.ratingsDone(host.find(R.id.ratings_done));
        host.settle();
        // The Given tab reuses the same ListView, which now shows its 2 rows.
        assertEquals(2, list.getCount());
        ratings.ratingsTodo(host.find(R.id.ratings_todo));
        host.settle();
        // Scrolling to the end again after coming back must not fetch page 2 a second time: the
        // count stays 22.
        list.setSelection(list.getCount() - 1);
        host.settle();
        assertEquals(22, list.getCount());
    }

    /**
     * The assertion message names the front activity if something other than the Ratings screen
     * opened.
     */
    private RatingsActivity openTodo() {
        loginBuyer();
        host.start(UserMyAccountActivity.class, null);
        Activity front = host.click(R.id.ratings);
        assertTrue(String.valueOf(front), front instanceof RatingsActivity);
        return (RatingsActivity) front;
    }
}
