/*
 * Shows the user's notifications as a paged list that can be refreshed by swiping, and turns a
 * tapped row or an incoming push payload into a jump to another screen. onStart either fills the
 * list from extras the caller passed in ("data" and "total"), or reads a push "payload"; for a
 * logged-in user it requests the first page and handles the payload once that page arrives.
 * messageProc dispatches on the notification type. Offer, question and comment messages start a
 * chain of get_offer and list_offers requests whose responses share the offer, request and
 * externalInfo fields until enough is known to open a details screen. Version notices can open the
 * app store, and external_url values open the browser.
 */
package ro.daldalio.pieseauto.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Currencies;
import ro.daldalio.pieseauto.data.Models;
import ro.daldalio.pieseauto.utils.BaseAdapterWithLoading;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.PageScrollListener;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class NotificationsActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned to TAG in onCreate and again in onResume, so the inherited tag is put back each
     * time this screen returns to the foreground.
     */
    private static String TAGM = "notificari";
    /**
     * True from the moment a push payload is read for a logged-in user until the first
     * list_notifications response handles it.
     */
    private boolean pushNotificationOpen = false;
    private JSONObject payload;
    private NotificationsAdapter adapter;
    private ListView list;
    private TextView text;
    /**
     * Notifications loaded so far, across all pages; each list_notifications response appends to
     * it and onRefresh resets it to an empty array.
     */
    private JSONArray adapterElems;
    /**
     * True only between onCreate and the end of the first onStart, so the views and adapter are
     * set up once even though onStart runs again after returning from another screen.
     */
    private boolean afterCreate;
    /**
     * Type string of the notification being handled; set by messageProc, cleared in onResume, and
     * read by the get_offer and list_offers responses to choose which screen to open.
     */
    private String externalInfo;
    /**
     * The intent keeps its extras, so this stops the same push payload from being handled again on
     * a later onStart.
     */
    private boolean pnShown = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshEmpty;
    /**
     * Filled by the get_offer and list_offers responses; pnNewOffer and pnRequest set both to null
     * before starting a new chain.
     */
    private JSONObject offer, request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the tag is already in place while the inherited onCreate
        // runs.
        TAG = TAGM;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_notifications_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        afterCreate = true;

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshEmpty = findViewById(R.id.swipe_refresh_empty);
        // Both layouts call onRefresh: one wraps the list and the other wraps the empty-state
        // text, and only one of them is visible at a time.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshEmpty.setOnRefreshListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        String data = null;
        int total = 0;
        if (extras != null) {
            if (extras.containsKey("payload") && !pnShown) { // opened from a push notification
                pushNotificationOpen = true;
                try {
                    String payloadStr = extras.getString("payload");
                    if (payloadStr != null) {
                        payload = new JSONObject(payloadStr);
                    }
                } catch (JSONException ignored) {
                }

                // Without a user or token the list can't be fetched, so the payload is handled at
                // once and the flag is dropped again.
                if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() == null)) {
                    messageProc(payload);
                    pushNotificationOpen = false;
                } else {
                    // With a login, the unread count and the first page of 20 are requested; the
                    // payload waits in the field until the list_notifications response arrives.
                    requestDataFromServer("notify_count", null, null, false, true);
                    requestDataFromServer("list_notifications", Communications.addParamInt(Communications.addParamInt("", "per_page", 20), "page", 1), null, true, true);
                }

                pnShown = true;
            } else {
                // Otherwise the caller passed the first page as JSON text plus the server's total
                // count; total stays 0 when it is missing.
                data = extras.getString("data");
                total = extras.getInt("total");
            }
        }

        if (afterCreate) {

            list = findViewById(R.id.lists);
            text = findViewById(R.id.no_data);

            adapter = new NotificationsAdapter(this, new JSONArray());
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);

            // For a push, the list is filled from the server response, so the extras-based setup
            // is skipped.
            if (!pushNotificationOpen) {
                JSONArray items = null;
                try {
                    if (data != null) {
                        items = new JSONArray(data);
                    }
                } catch (JSONException ignored) {
                }

                // Empty or unparsable data shows the empty-state layout; it has its own swipe
                // layout, so a refresh is still possible.
                if (items != null && items.length() > 0) {
                    adapterElems = items;
                    text.setVisibility(View.GONE);
                    swipeRefreshEmpty.setVisibility(View.GONE);
                } else {
                    list.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    swipeRefreshEmpty.setVisibility(View.VISIBLE);
                }

                adapter.setElements(adapterElems);
                adapter.setTotalElements(total);

                // Pages of 20: a total of 45 gives ceil(2.25) = 3 pages, and a total of 0 gives 0.
                // The scroll listener starts from page 1.
                int totalpage = (int) Math.ceil(total / 20d);
                list.setOnScrollListener(new PageScrollListener("list_notifications", Communications.addParamInt("", "per_page", 20), 1, totalpage, (adapterElems != null ? adapterElems.length() + 1 : 0), this));

                mustBeLoggedUser();

            }
        }
        afterCreate = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notifications, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the screen with the matching exit animation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject response, String command) {

        switch (command) {
            case "list_notifications": {

                JSONArray items = response.optJSONArray("items");
                // New items are appended to those already loaded; onRefresh empties the array
                // first, so a refresh replaces the list instead of growing it.
                adapterElems = Utils.concatenateJSONArray(adapterElems, items);

                adapter.setElements(adapterElems);

                if (adapterElems != null && adapterElems.length() > 0) {
                    list.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                    swipeRefreshEmpty.setVisibility(View.GONE);
                } else {
                    list.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    swipeRefreshEmpty.setVisibility(View.VISIBLE);
                }

                // The scroll listener is rebuilt only when the response carries total_count;
                // otherwise the existing one keeps its state.
                if (response.has("total_count")) {

                    int total = response.optInt("total_count");
                    adapter.setTotalElements(total);

                    int totalpage = (int) Math.ceil(total / 20d);
                    // Page already loaded, derived from the item count: 45 items gives 3, and
                    // fewer than 20 counts as page 1. The scroll listener continues from this
                    // page.
                    int page = adapterElems.length() < 20 ? 1 : (int) Math.ceil(adapterElems.length() / 20d);
                    list.setOnScrollListener(new PageScrollListener("list_notifications", Communications.addParamInt("", "per_page", 20), page, totalpage, (adapterElems != null ? adapterElems.length() + 1 : 0), this));

                }

                // A push opened by a logged-in user is only handled once the first page has
                // arrived. The progress dialog is hidden first; a request that messageProc sends
                // shows its own.
                if (pushNotificationOpen) {
                    pushNotificationOpen = false;
                    hideProgressDialog(pd);
                    messageProc(payload);
                } else {
                    hideProgressDialog(pd);
                }

                adapter.notifyDataSetChanged();
                break;
            }
            // The response body isn't read here; the footer counts are only redrawn.
            case "notify_count":
                footerCountsDesign();
                break;
            case "get_offer":
                // Each offer item that lacks currency_name gets the name from the local currencies
                // table by currency_id, or an empty string when there is no row. The table is
                // opened once for the whole loop.
                JSONArray items = response.optJSONArray("items");
                if (items != null) {
                    Currencies.CurrenciesTable currenciesTable;
                    currenciesTable = new Currencies.CurrenciesTable(this);
                    currenciesTable.open();
                    for (int i = 0; i < items.length(); i++) {
                        if (!((JSONObject) items.opt(i)).has("currency_name")) {
                            Currencies.Currency currency = currenciesTable.get(items.optJSONObject(i).optLong("currency_id"));
                            try {
                                items.optJSONObject(i).put("currency_name", currency != null ? currency.getName() : "");
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                    currenciesTable.close();
                }
                Intent detailsIntent;
                // For an offer notification whose request is already known from list_offers, the
                // offer details screen opens with both objects.
                if (externalInfo != null && externalInfo.startsWith("msg_added.offer") && request != null) {
                    offer = response;
                    detailsIntent = new Intent(this, RequestOfferDetailsActivity.class);
                    detailsIntent.putExtra("notification_type", externalInfo);
                    detailsIntent.putExtra("from", "notifications");
                    detailsIntent.putExtra("offer", offer.toString());
                    detailsIntent.putExtra("request", request.toString());
                } else {
                    // With no request yet, the offer is kept and its request is fetched by
                    // cerere_id. The return skips hiding the progress dialog, and the list_offers
                    // response later opens the screen.
                    if (request == null) {
                        offer = response;
                        requestDataFromServer("list_offers", Communications.addParamInt(Communications.addParamInt(Communications.addParamInt(Communications.addParamInt(Communications.addParamLong(null, "cerere_id", response.optLong("cerere_id")), "prefered_only", 0), "cerere_details", 1), "page", 1), "per_page", 1), null, false, true);
                        return;
                    }
                    // The request is known but the type is not an offer message. This is the
                    // winner path from list_offers: the fetched offer replaces the one attached
                    // earlier and the request details screen opens.
                    try {
                        request.put("offer", response);
                    } catch (JSONException ignored) {
                    }

                    detailsIntent = new Intent(this, RequestDetailsActivity.class);
                    detailsIntent.putExtra("request", request.toString());
                    detailsIntent.putExtra("notification_type", externalInfo);
                }
                startActivity(detailsIntent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

                hideProgressDialog(pd);

                break;
            case "list_offers": {
                // The request arrives as "cerere". Each id key present on it is turned into a
                // readable name from the local tables (db_brand, db_model, db_county, db_city); an
                // id with no matching row leaves the request unchanged.
                request = response.optJSONObject("cerere");
                if (request != null) {

                    if (request.has("marca_id")) {
                        Brands.BrandsTable table = new Brands.BrandsTable(this);
                        table.open();
                        Brands.Brand elem = table.get(request.optLong("marca_id"));
                        table.close();
                        if (elem != null) {
                            try {
                                request.put("db_brand", elem.getName());
                            } catch (JSONException ignored) {
                            }
                        }
                    }

                    if (request.has("model_id")) {
                        Models.ModelsTable table = new Models.ModelsTable(this);
                        table.open();
                        Models.Model elem = table.get(request.optLong("model_id"));
                        table.close();
                        if (elem != null) {
                            try {
                                request.put("db_model", elem.getName());
                            } catch (JSONException ignored) {
                            }
                        }
                    }

                    if (request.has("judet_id")) {
                        Counties.CountiesTable table = new Counties.CountiesTable(this);
                        table.open();
                        Counties.County elem = table.get(request.optLong("judet_id"));
                        table.close();
                        if (elem != null) {
                            try {
                                request.put("db_county", elem.getName());
                            } catch (JSONException ignored) {
                            }
                        }
                    }

                    if (request.has("localitate_id")) {
                        Cities.CitiesTable table = new Cities.CitiesTable(this);
                        table.open();
                        Cities.City elem = table.get(request.optLong("localitate_id"));
                        table.close();
                        if (elem != null) {
                            try {
                                request.put("db_city", elem.getName());
                            } catch (JSONException ignored) {
                            }
                        }
                    }

                    // An offer notification reached here without its offer fetches it by the id in
                    // the type suffix, for example "msg_added.offer.57" gives 57. Its response
                    // then takes the request != null branch of get_offer.
                    if (externalInfo != null && externalInfo.startsWith("msg_added.offer") && offer == null) {
                        requestDataFromServer("get_offer", Communications.addParamLong(null, "offer_id", Long.parseLong(externalInfo.replace("msg_added.offer.", ""))), null, false, true);
                        return;
                    }
                    Intent intent;
                    // Set when get_offer ran first and fetched the request through list_offers.
                    if (offer != null) {
                        intent = new Intent(this, RequestOfferDetailsActivity.class);
                        intent.putExtra("notification_type", externalInfo);
                        intent.putExtra("from", "notifications");
                        intent.putExtra("offer", offer.toString());
                        intent.putExtra("request", request.toString());

                    } else {
                        intent = new Intent(this, RequestDetailsActivity.class);

                        // A request with a winner first gets the first listed offer attached, then
                        // the winning offer is fetched; the get_offer response replaces that offer
                        // and opens the request details.
                        if (request.optLong("winner_id") > 0) {
                            JSONArray offers = response.optJSONArray("items");
                            if (offers != null && offers.length() > 0) {
                                try {
                                    request.put("offer", offers.optJSONObject(0));
                                } catch (JSONException ignored) {
                                }
                            }

                            requestDataFromServer("get_offer", Communications.addParamLong(null, "offer_id", request.optLong("winner_id")), null, false, true);
                            return;
                        }

                        intent.putExtra("request", request.toString());
                        intent.putExtra("notification_type", externalInfo);

                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

                }
                // Also reached when the response has no "cerere", in which case no screen opens.
                hideProgressDialog(pd);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is handled before it is marked viewed, so messageProc still sees the old
        // is_viewed and reports only unread items to the server.
        messageProc((JSONObject) parent.getItemAtPosition(position));

        try {
            if (adapterElems != null && adapterElems.optJSONObject(position) != null) {
                // Rows already viewed need nothing more; an unread one is marked locally so it
                // redraws without the dot and bold text.
                if (adapterElems.optJSONObject(position).optInt("is_viewed") == 1) return;
                adapterElems.optJSONObject(position).put("is_viewed", 1);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException ignored) {
        }

    }

    /**
     * When the message is unread, it is reported as viewed (only if it has a positive id) and the
     * stored unread count drops by one. The type prefix then picks the action, and at most one
     * branch runs.
     */
    private void messageProc(JSONObject msg) {

        if (msg.optInt("is_viewed") == 0) {
            long id = msg.optLong("id");
            if (id > 0) {
                requestDataFromServer("notification_viewed", Communications.addParamLong(null, "notification_id", id), null, false, false);
            }
            UtilsPreferences.setCountsUnreadNotifications(myApp, UtilsPreferences.getCountsUnreadNotifications(myApp) - 1);
        }

        JSONObject aux = null;
        if (msg.has("aux")) {
            aux = msg.optJSONObject("aux");
        }

        // The offer id is the type suffix, which must be numeric, or Long.parseLong throws
        // NumberFormatException.
        if (msg.optString("type").startsWith("msg_added.offer.")) {

            externalInfo = msg.optString("type");
            pnNewOffer(Long.parseLong(msg.optString("type").replace("msg_added.offer.", "")));

        } else if (msg.optString("type").startsWith("msg_added.question.")) {

            externalInfo = msg.optString("type");
            if (aux != null) {
                if (aux.has("offer_id")) {
                    pnNewOffer(aux.optLong("offer_id"));
                } else {
                    pnRequest(aux.optLong("cerere_id"));
                }
            } else { // without "aux" the ids are read from the message itself
                if (msg.has("cerere_id")) {
                    if (msg.has("offer_id")) {
                        pnNewOffer(msg.optLong("offer_id"));
                    } else {
                        pnRequest(msg.optLong("cerere_id"));
                    }
                }
            }

        } else if (msg.optString("type").startsWith("msg_added.comment.")) {

            externalInfo = msg.optString("type");

            if (aux != null) {
                pnNewOffer(aux.optLong("offer_id"));
            } else { // without "aux" the ids are read from the message itself
                if (msg.has("offer_id")) {
                    pnNewOffer(msg.optLong("offer_id"));
                }
            }

        } else if (msg.optString("type").equals("new_version")) {

            // Stays -1 if the package can't be found, so any advertised version of 0 or more then
            // counts as newer. For example, installed 12 and version 13 opens the store, while 12
            // does nothing.
            int versionCode = -1;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException ignored) {
            }

            if (aux != null) {
                if (aux.optInt("version") > versionCode) {
                    pnUpgrade();
                }
            } else {
                if (msg.has("version") && msg.optInt("version") > versionCode) {
                    pnUpgrade();
                }
            }

        } else if (aux != null && aux.has("external_url")) {
            if (!aux.optString("external_url").isEmpty()) {
                Utils.openUrlInBrowser(this, aux.optString("external_url"));
            }
        } else if (msg.has("external_url")) {
            if (!msg.optString("external_url").isEmpty()) {
                Utils.openUrlInBrowser(this, msg.optString("external_url"));
            }
        }
    }

    /**
     * Both fields are cleared so leftover state from an earlier chain doesn't steer the get_offer
     * response.
     */
    private void pnNewOffer(long id) {
        request = null;
        offer = null;
        requestDataFromServer("get_offer", Communications.addParamLong(null, "offer_id", id), null, true, true);
    }

    /**
     * Asks for one offer per page together with the request details; the list_offers response
     * finds the request under "cerere".
     */
    private void pnRequest(long id) {
        request = null;
        offer = null;
        requestDataFromServer("list_offers", Communications.addParamInt(Communications.addParamInt(Communications.addParamInt(Communications.addParamInt(Communications.addParamLong(null, "cerere_id", id), "prefered_only", 0), "cerere_details", 1), "page", 1), "per_page", 1), null, true, true);
    }

    private void pnUpgrade() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            // The web store address is used only if opening the market URI throws
            // ActivityNotFoundException.
            Utils.openUrlInBrowser(this, "market://details?id=" + appPackageName);
        } catch (ActivityNotFoundException anfe) {
            Utils.openUrlInBrowser(this, "http://play.google.com/store/apps/details?id=" + appPackageName);
        }

    }

    /**
     * The spinner is stopped at once, and the request shows its own progress. The list is emptied
     * so page 1 replaces it when the response is appended.
     */
    @Override
    public void onRefresh() { // swipe to refresh
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (swipeRefreshEmpty.isRefreshing()) {
            swipeRefreshEmpty.setRefreshing(false);
        }
        adapterElems = new JSONArray();
        requestDataFromServer("list_notifications", Communications.addParamInt(Communications.addParamInt("", "per_page", 20), "page", 1), null, true, true);
    }

    @Override
    protected void onResume() {
        // Cleared so a notification handled before leaving the screen doesn't decide which screen
        // a later response opens.
        externalInfo = null;
        TAG = TAGM;
        super.onResume();
    }

    /**
     * Rows are drawn from the inherited filterValues. Unread rows show a blue dot and bold title,
     * and read rows hide the dot and use the normal typeface.
     */
    public static class NotificationsAdapter extends BaseAdapterWithLoading {

        NotificationsAdapter(Context c, JSONArray array) {
            super(c, array);
        }

        @Override
        public View getDataRow(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their views cached in a holder on the tag; recycled rows
            // reuse the holder, so every field must be set again below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_notifications, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.text);
                holder.image_type = convertView.findViewById(R.id.image_type);
                holder.date = convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject element = (JSONObject) filterValues.opt(position);

            holder.text.setText(element.optString("title"));

            // Both branches set visibility and typeface, because a recycled row may still carry
            // the other state.
            if (element.optInt("is_viewed") == 0) {
                holder.image_type.setVisibility(View.VISIBLE);
                holder.image_type.setBackgroundResource(R.mipmap.ic_dot_blue_verysmall);
                holder.text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.image_type.setVisibility(View.GONE);
                holder.text.setTypeface(Typeface.DEFAULT);
            }

            holder.date.setText(element.optString("date_added_formatted"));

            return convertView;
        }

        static class ViewHolder {
            TextView text;
            TextView date;
            ImageView image_type;
        }

    }
}
