package ro.daldalio.pieseauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.pieseauto.activities.ListsActivity;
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
        tapRow(requests.findViewById(R.id.lists), "title", title);
        return (RequestOffersActivity) host.settle();
    }

    RequestOfferDetailsActivity openOffer(RequestOffersActivity offers, long offerId) {
        tapRow(offers.findViewById(R.id.lists), "messageid", offerId);
        return (RequestOfferDetailsActivity) host.settle();
    }

    void tapRow(ListView list, String key, Object value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof JSONObject && String.valueOf(value).equals(((JSONObject) row).optString(key))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    void pick(int position) {
        ListView list = host.front().findViewById(R.id.lists);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    void ready() {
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
        pick(1);
        form.sendOrder(null); // payment type still missing: refused
        assertTrue(host.front() instanceof RequestOfferAcceptActivity);
        assertEquals(0, store.request(100).optLong("winner_id"));

        form.payClick(null);
        host.settle();
        pick(0);
        form.nameClick(null);
        assertTrue(host.settle() instanceof UserSettingsFieldsActivity);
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
        assertEquals(2, order.getJSONArray("items").length());
    }
}
