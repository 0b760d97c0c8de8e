/*
 * Shows the logged-in user's requests in three tabs (active, solved, cancelled) and keeps each
 * tab's loaded items, page counter and last-page mark in separate fields. Pages come from the
 * server through requestDataFromServer with the command "list_cereri". responseFromServer appends
 * each reply to the current tab's array, then setElementsStyle rebinds the single adapter and,
 * after a tab switch, builds a new PageScrollListener for further pages. Tapping a request asks
 * for its offers ("list_offers"); a solved request is given local brand, model, county and city
 * names and, when it has a winner, a "get_offer" call runs before the details screen opens.
 * onStart closes the screen when no user is logged in and reloads the current tab when the app
 * marks requests as stale.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.PageScrollListener;
import ro.daldalio.pieseauto.utils.Utils;

/**
 * Acts as its own list click and pull-to-refresh listener. requestType selects which tab's fields
 * each method reads and writes.
 */
public class RequestsActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Cached items per tab. Each grows by concatenation as pages arrive and is replaced by a new
     * empty array when the tab is refreshed or reloaded.
     */
    private JSONArray activeElems, resolveElems, cancelElems;
    private ListView list;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshEmpty;
    private RequestsAdapter adapter;
    private TextView textNoData;
    /**
     * Current tab. It is public because the inner adapter reads it to choose row counts and row
     * types. Branches that test only for active and solved treat any other value as the cancelled
     * tab.
     */
    public int requestType = Requests.Request.STATUS_ACTIVE;
    /**
     * Set before setElementsStyle runs after a tab switch, so that it rebuilds the page listener
     * and the tab buttons; setElementsStyle clears it again.
     */
    private boolean changeType = false;
    /**
     * Created anew on each tab switch. The list's scroll listener forwards to whichever instance
     * is current, so one must exist before the first scroll.
     */
    private PageScrollListener pageScroll;
    private static String TAGM = "cereri";
    /**
     * Last tapped request. onItemClick sets it, and the list_offers and get_offer replies add data
     * to it and pass it on to the next screen.
     */
    private JSONObject request;
    /**
     * Last page per tab, -1 while unknown. It is set from total_count, from a short page, or to 1
     * when the opening data holds no items.
     */
    private int active_max_pag = -1;
    private int resolve_max_pag = -1;
    private int cancel_max_pag = -1;
    /**
     * Pages loaded so far per tab; each non-empty list_cereri reply adds one.
     */
    private int active_pag = 0;
    private int resolve_pag = 0;
    private int cancel_pag = 0;
    /**
     * Request counts per tab as reported by the server. They serve as the adapter's total and, for
     * cancelled, as the number in the cancelled-requests row.
     */
    private int total_active = 0;
    private int total_resolve = 0;
    private int total_cancel = 0;
    /**
     * Set only by onStart when it reloads. current_page is the number of pages fetched again in
     * one call (per_page = current_page * 20), and visible_position is the scroll position to
     * restore. setElementsStyle resets both to 0.
     */
    private int current_page = 0;
    private int visible_position = 0;
    /**
     * Base query for the paging listener: a status value and per_page 20. It is built here at
     * creation, and each tab switch adds its own status to it.
     */
    private String commandRequestParams = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is set before the superclass call, and set again in onResume.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_requests_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.home));
        }

        Bundle extras = getIntent().getExtras();
        String data = null;
        if (extras != null) {
            requestType = extras.getInt("request_type", Requests.Request.STATUS_ACTIVE);
            if (requestType == Requests.Request.STATUS_ACTIVE) {
                // The page default is 1, so the passed data counts as the first page. The last
                // page is reset to unknown until jsonToRequests or the empty check below sets it.
                active_pag = extras.getInt("pag", 1);
                active_max_pag = -1;
            } else if (requestType == Requests.Request.STATUS_SOLVE) {
                resolve_pag = extras.getInt("pag", 1);
                resolve_max_pag = -1;
            } else {
                cancel_pag = extras.getInt("pag", 1);
                cancel_max_pag = -1;
            }
            data = extras.getString("data");
        }

        commandRequestParams = "";
        if (requestType == Requests.Request.STATUS_ACTIVE) {
            commandRequestParams = Communications.addParamString(commandRequestParams, "status", "active");
        } else if (requestType == Requests.Request.STATUS_SOLVE) {
            commandRequestParams = Communications.addParamString(commandRequestParams, "status", "solved");
        } else {
            commandRequestParams = Communications.addParamString(commandRequestParams, "status", "cancelled");
        }
        commandRequestParams = Communications.addParamInt(commandRequestParams, "per_page", 20);

        JSONArray list = new JSONArray();
        // Stripping the braces makes an empty object such as "{}" count as no data. Text that
        // fails to parse is ignored and leaves the list empty.
        if (data != null && !data.replace("{", "").replace("}", "").isEmpty()) {
            JSONObject object = null;
            try {
                object = new JSONObject(data);
            } catch (JSONException ignored) {
            }
            if (object != null) {
                // jsonToRequests also fills the total counts and, when total_count is present, the
                // current tab's last page, so it must run before setTotalElements below.
                list = jsonToRequests(object);
            }
        }
        // The adapter is created once and bound to the current tab's array. Later tab switches
        // swap its array through setElements instead of creating a new adapter.
        if (requestType == Requests.Request.STATUS_ACTIVE) {
            activeElems = list;
            adapter = new RequestsAdapter(this, activeElems);
            adapter.setTotalElements(total_active);
        } else if (requestType == Requests.Request.STATUS_SOLVE) {
            resolveElems = list;
            adapter = new RequestsAdapter(this, resolveElems);
            adapter.setTotalElements(total_resolve);
        } else {
            cancelElems = list;
            adapter = new RequestsAdapter(this, cancelElems);
            adapter.setTotalElements(total_cancel);
        }
        this.list = findViewById(R.id.lists);
        textNoData = findViewById(R.id.no_data);

        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshEmpty = findViewById(R.id.swipe_refresh_empty);

        // Here list is the local JSONArray, not the ListView field. With no items the tab is
        // marked as having one page, and the empty-state views replace the list; those views also
        // accept a pull to refresh.
        if (list == null || list.length() <= 0) {
            if (requestType == Requests.Request.STATUS_ACTIVE) {
                active_max_pag = 1;
            } else if (requestType == Requests.Request.STATUS_SOLVE) {
                resolve_max_pag = 1;
            } else {
                cancel_max_pag = 1;
            }
            this.list.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            textNoData.setVisibility(View.VISIBLE);
            swipeRefreshEmpty.setVisibility(View.VISIBLE);
        } else {
            textNoData.setVisibility(View.GONE);
            swipeRefreshEmpty.setVisibility(View.GONE);
        }

        // Forces setElementsStyle to create the paging listener and set the tab state for the
        // initial tab.
        changeType = true;
        setElementsStyle();
        mustBeLoggedUser();

        // Both swipe layouts share onRefresh, so a pull works whether the list or the empty
        // message is showing.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshEmpty.setOnRefreshListener(this);

        // ListView keeps a single scroll listener. This one stays and passes each scroll on to the
        // current tab's page listener, which setElementsStyle creates each time changeType is set.
        this.list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                pageScroll.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                // Pull-to-refresh is enabled only when the list is scrolled fully to the top. For
                // example, a first child whose top is at -12 pixels keeps it disabled, so a
                // downward swipe scrolls the list instead.
                if (RequestsActivity.this.list != null && RequestsActivity.this.list.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = RequestsActivity.this.list.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = RequestsActivity.this.list.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
                pageScroll.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    protected void onResume() {
        // Puts this screen's TAG back before the superclass runs, as onCreate does.
        TAG = TAGM;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing user, or one with id 0, counts as logged out, and the screen closes with the
        // exit animation.
        if (myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() == 0)) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        } else {
            // The reload runs only while the app marks requests as stale; responseFromServer
            // clears that mark on the next list_cereri reply.
            if (myApp.getMustUpdateRequests()) {
                if (requestType == Requests.Request.STATUS_ACTIVE) {
                    current_page = active_pag;
                } else if (requestType == Requests.Request.STATUS_SOLVE) {
                    current_page = resolve_pag;
                } else if (requestType == Requests.Request.STATUS_INACTIVE) {
                    current_page = cancel_pag;
                }
                // The scroll position is kept so that setElementsStyle can restore it once the
                // reply arrives.
                visible_position = list.getFirstVisiblePosition();

                // The current tab gets its current_page pages back as one page 1, and the reply
                // adds 1, so its counter starts one below; the other tabs start from none.
                active_pag = requestType == Requests.Request.STATUS_ACTIVE ? Math.max(current_page - 1, 0) : 0;
                active_max_pag = -1;
                resolve_pag = requestType == Requests.Request.STATUS_SOLVE ? Math.max(current_page - 1, 0) : 0;
                resolve_max_pag = -1;
                cancel_pag = requestType == Requests.Request.STATUS_INACTIVE ? Math.max(current_page - 1, 0) : 0;
                cancel_max_pag = -1;

                // All three caches are dropped, so any other tab fetches page 1 again when it is
                // next opened; only the current tab is requested now.
                activeElems = new JSONArray();
                resolveElems = new JSONArray();
                cancelElems = new JSONArray();

                if (requestType == Requests.Request.STATUS_ACTIVE) {
                    // Passing null skips the tracking event. Because the cache is now empty, the
                    // request method asks for page 1 with per_page current_page * 20. For example,
                    // after 3 active pages there is one call for 60 items, and active_pag goes
                    // from 2 to 3 on a non-empty reply.
                    requestActive(null);
                } else if (requestType == Requests.Request.STATUS_SOLVE) {
                    requestResolve(null);
                } else if (requestType == Requests.Request.STATUS_INACTIVE) {
                    requestCancel(null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.requests, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates fully to the base activity; the requests menu inflated above gets no handling
        // of its own here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject object, String command) {
        Intent intent;
        switch (command) {
            case "list_cereri":
                // A page counts as loaded only when it has items. A page shorter than its per_page
                // size (20, or current_page * 20 for a reload) marks it as the last one for the tab.
                if (object != null) {
                    JSONArray list = jsonToRequests(object);
                    // current_page still holds the reload's page count here, because
                    // setElementsStyle resets it only afterwards. For example, reloading 3 pages
                    // gives perPage 60: a reply of 47 items sets the tab's last page to its new
                    // counter, while a reply of 60 items leaves the last page as total_count set
                    // it.
                    int perPage = (current_page > 0 ? current_page : 1) * 20;
                    // An empty or missing items array changes no counter and no cache, yet the
                    // views are still restyled and the stale mark is still cleared below.
                    if (list != null && list.length() > 0) {
                        if (requestType == Requests.Request.STATUS_ACTIVE) {
                            active_pag++;
                            if (list.length() < perPage) {
                                active_max_pag = active_pag;
                            }
                            // The combined array returned by Utils.concatenateJSONArray replaces
                            // the cache field; the adapter only sees it once setElementsStyle
                            // calls setElements.
                            activeElems = Utils.concatenateJSONArray(activeElems, list);
                        } else if (requestType == Requests.Request.STATUS_SOLVE) {
                            resolve_pag++;
                            if (list.length() < perPage) {
                                resolve_max_pag = resolve_pag;
                            }
                            resolveElems = Utils.concatenateJSONArray(resolveElems, list);
                        } else {
                            cancel_pag++;
                            if (list.length() < perPage) {
                                cancel_max_pag = cancel_pag;
                            }
                            cancelElems = Utils.concatenateJSONArray(cancelElems, list);
                        }
                    }
                }
                // Rebinds the adapter to the grown array, rebuilds the page listener if a tab
                // switch is pending, and resets current_page and visible_position.
                setElementsStyle();
                hideProgressDialog(pd);
                myApp.setMustUpdateRequests(false);
                break;
            case "list_offers":
                Currencies.CurrenciesTable currenciesTable;
                Currencies.Currency currency;
                // A solved request opens the details screen instead of the offers list. The
                // reply's cerere object is kept in request, and readable names from local tables
                // are added to it.
                if (requestType == Requests.Request.STATUS_SOLVE) {
                    intent = new Intent(this, RequestDetailsActivity.class);

                    request = object.optJSONObject("cerere");
                    Models.ModelsTable modelsTable;
                    Models.Model model;
                    Counties.CountiesTable countiesTable;
                    Counties.County county;
                    Cities.CitiesTable citiesTable;
                    Cities.City city;
                    if (request != null) {
                        // Each id that is present is looked up in its table, which is opened and
                        // closed around the single get. A missing row or a failed put leaves that
                        // db_ key out.
                        if (request.has("marca_id")) {
                            Brands.BrandsTable brandsTable = new Brands.BrandsTable(this);
                            brandsTable.open();
                            Brands.Brand brand = brandsTable.get(request.optLong("marca_id"));
                            brandsTable.close();
                            if (brand != null) {
                                try {
                                    request.put("db_brand", brand.getName());
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        if (request.has("model_id")) {
                            modelsTable = new Models.ModelsTable(this);
                            modelsTable.open();
                            model = modelsTable.get(request.optLong("model_id"));
                            modelsTable.close();
                            if (model != null) {
                                try {
                                    request.put("db_model", model.getName());
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        if (request.has("judet_id")) {
                            countiesTable = new Counties.CountiesTable(this);
                            countiesTable.open();
                            county = countiesTable.get(request.optLong("judet_id"));
                            countiesTable.close();
                            if (county != null) {
                                try {
                                    request.put("db_county", county.getName());
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        if (request.has("localitate_id")) {
                            citiesTable = new Cities.CitiesTable(this);
                            citiesTable.open();
                            city = citiesTable.get(request.optLong("localitate_id"));
                            citiesTable.close();
                            if (city != null) {
                                try {
                                    request.put("db_city", city.getName());
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        // When there is a winner, the first returned offer is stored and a
                        // get_offer call for winner_id follows. The early return keeps the
                        // progress dialog open and leaves the opening of the details screen to
                        // that reply.
                        if (request.optLong("winner_id") > 0) {
                            JSONArray items = object.optJSONArray("items");
                            if (items != null && items.length() > 0) {
                                try {
                                    request.put("offer", items.optJSONObject(0));
                                } catch (JSONException ignored) {
                                }
                            }
                            String params = Communications.addParamLong(null, "offer_id", request.optLong("winner_id"));
                            requestDataFromServer("get_offer", params, null, false, true);
                            return;
                        }
                    }
                    if (request != null) {
                        intent.putExtra("request", request.toString());
                    }
                } else {
                    // Active and cancelled requests open the offers list with the full reply;
                    // request_type 0 and the tapped request go along as extras.
                    intent = new Intent(this, RequestOffersActivity.class);
                    intent.putExtra("data", object.toString());
                    intent.putExtra("request_type", 0);
                    intent.putExtra("request", request != null ? request.toString() : null);
                }
                hideProgressDialog(pd);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            case "get_offer":
                // Adds currency_name to each offer item that lacks it, taken from the currency
                // table, or an empty string when the id is unknown. The items are changed inside
                // object, which then becomes the request's offer.
                JSONArray items = object.optJSONArray("items");
                if (items != null) {
                    currenciesTable = new Currencies.CurrenciesTable(this);
                    currenciesTable.open();
                    for (int index = 0; index < items.length(); index++) {
                        if (!((JSONObject) items.opt(index)).has("currency_name")) {
                            currency = currenciesTable.get(((JSONObject) items.opt(index)).optLong("currency_id"));
                            try {
                                ((JSONObject) items.opt(index)).put("currency_name", currency != null ? currency.getName() : "");
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                    currenciesTable.close();
                }
                if (this.request != null) {
                    try {
                        // The whole reply replaces the first offer that was stored while handling
                        // list_offers.
                        this.request.put("offer", object);
                    } catch (JSONException ignored) {
                    }
                    intent = new Intent(this, RequestDetailsActivity.class);
                    intent.putExtra("request", request.toString());
                    hideProgressDialog(pd);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                }
                break;
        }
    }

    /**
     * Metoda converteste JSON-ul cu informatii legate de cereri intr-un JSONArray
     *
     * @param object informatiile despre cereri
     */
    private JSONArray jsonToRequests(JSONObject object) {
        // Besides returning the items, it updates the per-tab totals; the count_ keys can set all
        // three tabs' totals in one reply.
        if (object.has("count_active")) {
            total_active = object.optInt("count_active");
        }
        if (object.has("count_solved")) {
            total_resolve = object.optInt("count_solved");
        }
        if (object.has("count_cancelled")) {
            total_cancel = object.optInt("count_cancelled");
        }
        // total_count applies to the current tab only and overrides both its count_ value and its
        // last page, at 20 items per page. For example, 45 requests give ceil(45 / 20.0) = 3
        // pages, and 0 requests give 0.
        if (object.has("total_count")) {
            if (requestType == Requests.Request.STATUS_ACTIVE) {
                total_active = object.optInt("total_count");
                active_max_pag = (int) Math.ceil(total_active / 20.0);
            } else if (requestType == Requests.Request.STATUS_SOLVE) {
                total_resolve = object.optInt("total_count");
                resolve_max_pag = (int) Math.ceil(total_resolve / 20.0);
            } else {
                total_cancel = object.optInt("total_count");
                cancel_max_pag = (int) Math.ceil(total_cancel / 20.0);
            }
        }
        // Null when items is missing or is not an array; callers check for null.
        return object.optJSONArray("items");
    }

    /**
     * Syncs the views with the current tab's cached array. The empty-state views and the list are
     * shown in turn. When changeType is set, it also creates a new PageScrollListener and updates
     * the tab buttons.
     */
    private void setElementsStyle() {
        if (requestType == Requests.Request.STATUS_ACTIVE) {
            if (activeElems == null || activeElems.length() <= 0) {
                textNoData.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            } else {
                textNoData.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            adapter.setElements(activeElems);
            if (changeType) {
                adapter.setTotalElements(total_active);
                // The fifth argument equals the adapter's row count for this tab: the items plus
                // the trailing loading row, or 1 when there are no items.
                pageScroll = new PageScrollListener("list_cereri", commandRequestParams, active_pag, active_max_pag, activeElems != null ? activeElems.length() + 1 : 1, RequestsActivity.this);
                changeChildEnable((LinearLayout) findViewById(R.id.request_active), false);    // marcam ca suntem pe ecranul cu cereri active
                // changeChildEnable with false marks the current tab's button; on the cancelled
                // tab both buttons stay enabled.
                changeChildEnable((LinearLayout) findViewById(R.id.request_resolve), true);
            }
            adapter.notifyDataSetChanged();
        } else if (requestType == Requests.Request.STATUS_SOLVE) {
            if (resolveElems == null || resolveElems.length() <= 0) {
                // An empty solved tab still shows the list when cancelled requests exist, because
                // the adapter then has a cancelled-requests row to display.
                if (total_cancel <= 0) {
                    textNoData.setVisibility(View.VISIBLE);
                    swipeRefreshEmpty.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    textNoData.setVisibility(View.GONE);
                    swipeRefreshEmpty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            } else {
                textNoData.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            adapter.setElements(resolveElems);
            if (changeType) {
                adapter.setTotalElements(total_resolve);
                // Solved rows count two extra: the cancelled-requests row and the loading row.
                pageScroll = new PageScrollListener("list_cereri", commandRequestParams, resolve_pag, resolve_max_pag, resolveElems != null ? resolveElems.length() + 2 : 2, RequestsActivity.this);
                changeChildEnable((LinearLayout) findViewById(R.id.request_active), true);
                changeChildEnable((LinearLayout) findViewById(R.id.request_resolve), false);
            }
            adapter.notifyDataSetChanged();
        } else {
            if (cancelElems == null || cancelElems.length() <= 0) {
                textNoData.setVisibility(View.VISIBLE);
                swipeRefreshEmpty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            } else {
                textNoData.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            adapter.setElements(cancelElems);
            if (changeType) {
                adapter.setTotalElements(total_cancel);
                pageScroll = new PageScrollListener("list_cereri", commandRequestParams, cancel_pag, cancel_max_pag, cancelElems != null ? cancelElems.length() + 1 : 1, RequestsActivity.this);
                changeChildEnable((LinearLayout) findViewById(R.id.request_active), true);
                changeChildEnable((LinearLayout) findViewById(R.id.request_resolve), true);
            }
            adapter.notifyDataSetChanged();
        }
        // visible_position is non-zero only after an onStart reload; restoring it here returns the
        // list to the row that was at the top before.
        if (visible_position > 0) {
            list.setSelection(visible_position);
        }
        // Resetting these makes later list_cereri replies use the normal 20-item page size.
        changeType = false;
        current_page = 0;
        visible_position = 0;
    }

    /**
     * Switches to the solved tab. A call with a view sends a tracking event, while onStart and
     * onRefresh call it with null. An empty cache starts a fetch of page 1; otherwise the cached
     * rows are shown at once.
     */
    public void requestResolve(View view) {
        if (view != null) {
            sendEventsHitTracker("cereri_rezolvate");
        }
        // Jumping and then scrolling to the top keeps the new tab from opening at the old tab's
        // offset.
        list.setSelection(0);
        list.smoothScrollToPosition(0);
        changeType = true;
        requestType = Requests.Request.STATUS_SOLVE;
        // Adds the solved status to the paging query so that later pages come from this tab.
        commandRequestParams = Communications.addParamString(commandRequestParams, "status", "solved");
        if (resolveElems == null || resolveElems.length() <= 0) {
            String params = Communications.addParamInt(null, "page", 1);
            // per_page is raised to cover every page that onStart reloads; otherwise a single
            // 20-item page is requested.
            if (current_page > 0) {
                params = Communications.addParamInt(params, "per_page", current_page * 20);
            } else {
                params = Communications.addParamInt(params, "per_page", 20);
            }
            params = Communications.addParamString(params, "status", "solved");
            requestDataFromServer("list_cereri", params, null, true, true);
        } else {
            setElementsStyle();
        }
    }

    /**
     * Same flow as requestResolve, for the active tab.
     */
    public void requestActive(View view) {
        if (view != null) {
            sendEventsHitTracker("cereri_active");
        }
        list.setSelection(0);
        list.smoothScrollToPosition(0);
        changeType = true;
        requestType = Requests.Request.STATUS_ACTIVE;
        commandRequestParams = Communications.addParamString(commandRequestParams, "status", "active");
        if (activeElems == null || activeElems.length() <= 0) {
            String params = Communications.addParamInt(null, "page", 1);
            if (current_page > 0) {
                params = Communications.addParamInt(params, "per_page", current_page * 20);
            } else {
                params = Communications.addParamInt(params, "per_page", 20);
            }
            params = Communications.addParamString(params, "status", "active");
            requestDataFromServer("list_cereri", params, null, true, true);
        } else {
            setElementsStyle();
        }
    }

    /**
     * Same flow again, for the cancelled tab, whose requestType is STATUS_INACTIVE.
     */
    public void requestCancel(View view) {
        if (view != null) {
            sendEventsHitTracker("cereri_anulate");
        }
        list.setSelection(0);
        list.smoothScrollToPosition(0);
        changeType = true;
        requestType = Requests.Request.STATUS_INACTIVE;
        commandRequestParams = Communications.addParamString(commandRequestParams, "status", "cancelled");
        if (cancelElems == null || cancelElems.length() <= 0) {
            String params = Communications.addParamInt(null, "page", 1);
            if (current_page > 0) {
                params = Communications.addParamInt(params, "per_page", current_page * 20);
            } else {
                params = Communications.addParamInt(params, "per_page", 20);
            }
            params = Communications.addParamString(params, "status", "cancelled");
            requestDataFromServer("list_cereri", params, null, true, true);
        } else {
            setElementsStyle();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (this.adapter.getItemViewType(position) == RequestsAdapter.VIEW_TYPE_ACTIVITY) {
            // The tapped request is stored so that the offers reply can be attached to it.
            request = (JSONObject) adapterView.getItemAtPosition(position);

            String params = Communications.addParamLong(null, "cerere_id", request.optLong("id"));
            params = Communications.addParamInt(params, "prefered_only", 0);
            params = Communications.addParamInt(params, "cerere_details", 1);
            params = Communications.addParamInt(params, "page", 1);
            // Only the first item of a solved request's reply is used, as its winning offer, so
            // one item is requested.
            if (requestType == Requests.Request.STATUS_SOLVE) {
                params = Communications.addParamInt(params, "per_page", 1);
            } else {
                params = Communications.addParamInt(params, "per_page", 20);
            }
            requestDataFromServer("list_offers", params, null, true, true);
        } else if (this.adapter.getItemViewType(position) == RequestsAdapter.VIEW_TYPE_CANCEL) {
            // Mirrors requestCancel, but always asks for 20 items and scrolls without first
            // jumping with setSelection.
            sendEventsHitTracker("cereri_anulate");
            list.smoothScrollToPosition(0);
            changeType = true;
            requestType = Requests.Request.STATUS_INACTIVE;
            commandRequestParams = Communications.addParamString(commandRequestParams, "status", "cancelled");
            if (cancelElems == null || cancelElems.length() <= 0) {
                String params = Communications.addParamInt(null, "page", 1);
                params = Communications.addParamInt(params, "per_page", 20);
                params = Communications.addParamString(params, "status", "cancelled");
                requestDataFromServer("list_cereri", params, null, true, true);
            } else {
                setElementsStyle();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Cancel the Visual indication of a refresh
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (swipeRefreshEmpty.isRefreshing()) {
            swipeRefreshEmpty.setRefreshing(false);
        }
        if (requestType == Requests.Request.STATUS_ACTIVE) {
            active_pag = 0;
            activeElems = new JSONArray();
            requestActive(null);
        } else if (requestType == Requests.Request.STATUS_SOLVE) {
            resolve_pag = 0;
            resolveElems = new JSONArray();
            requestResolve(null);
        } else if (requestType == Requests.Request.STATUS_INACTIVE) {
            cancel_pag = 0;
            cancelElems = new JSONArray();
            requestCancel(null);
        }
    }

    /**
     * One adapter serves all tabs: filterValues points at the current tab's cache, and the
     * enclosing activity's requestType decides the extra rows. A loading row follows the items,
     * and on the solved tab a cancelled-requests row comes before it.
     */
    public class RequestsAdapter extends BaseAdapter {

        private final Context myContext;
        private final LayoutInflater mInflater;
        private JSONArray filterValues;
        /**
         * Server total for the current tab, -1 until set. A loading row at or past this position
         * is drawn as an empty view instead of a spinner.
         */
        private int totalElements = -1;
        static final int VIEW_TYPE_LOADING = 0;
        static final int VIEW_TYPE_ACTIVITY = 1;
        static final int VIEW_TYPE_CANCEL = 2;

        RequestsAdapter(Context inContext, JSONArray value) {
            myContext = inContext;
            mInflater = LayoutInflater.from(myContext);
            filterValues = value;
        }

        void setElements(JSONArray values) {
            filterValues = values;
        }

        void setTotalElements(int total) {
            totalElements = total;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type != VIEW_TYPE_LOADING;
        }

        @Override
        public int getItemViewType(int position) {
            if (null != filterValues && filterValues.length() > 0) {
                if (position >= filterValues.length()) {
                    if (requestType != Requests.Request.STATUS_SOLVE || position != filterValues.length()) {
                        return VIEW_TYPE_LOADING;
                    } else {
                        return VIEW_TYPE_CANCEL;
                    }
                } else {
                    return VIEW_TYPE_ACTIVITY;
                }
            } else {
                if (requestType != Requests.Request.STATUS_SOLVE || position != 0) {
                    return VIEW_TYPE_LOADING;
                } else {
                    return VIEW_TYPE_CANCEL;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            if (null != filterValues) {
                // One extra row for loading, or two on the solved tab: 5 active items give 6 rows,
                // and 5 solved items give 7.
                return filterValues.length() + (requestType != Requests.Request.STATUS_SOLVE ? 1 : 2);
            } else {
                return requestType != Requests.Request.STATUS_SOLVE ? 1 : 2;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows that are not requests return null, so onItemClick checks the row type before
            // casting.
            if (getItemViewType(position) == VIEW_TYPE_ACTIVITY) {
                return filterValues.opt(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            int type = getItemViewType(position);
            if (type == VIEW_TYPE_LOADING) {
                return getLoadingElement(position, convertView, parent);
            } else if (type == VIEW_TYPE_CANCEL) {
                return getCancelElement(convertView, parent);
            } else {
                // Recycled rows tagged with a string belong to another row kind and are not
                // reused; request rows carry their ViewHolder as their tag.
                if (convertView == null || convertView.getTag().equals("loading") || convertView.getTag().equals("cancel") || convertView.getTag().equals("empty")) {
                    rowView = mInflater.inflate(R.layout.listview_requests, parent, false);
                } else {
                    rowView = convertView;
                }

                ViewHolder viewHolder;
                // if condition is matched, then create/recreate the viewHolder object.
                if (convertView == null || convertView.getTag().equals("loading") || convertView.getTag().equals("cancel") || convertView.getTag().equals("empty")) {

                    viewHolder = new ViewHolder();

                    viewHolder.text = rowView.findViewById(R.id.text);

                    viewHolder.offers = rowView.findViewById(R.id.offer_numbers);

                    viewHolder.count = rowView.findViewById(R.id.count);

                    rowView.setTag(viewHolder);  // view lookup cache stored in tag
                } else {
                    // if condition is not matched,just use already created viewHolder object.
                    viewHolder = (ViewHolder) rowView.getTag();
                }
                JSONObject object = (JSONObject) filterValues.opt(position);

                viewHolder.text.setText(object.optString("title"));
                // Solved rows show a fixed text and hide the unread badge. Other tabs show the
                // offer count, using the singular word only for exactly 1, and hide the badge when
                // there are no unread offers.
                if (requestType == Requests.Request.STATUS_SOLVE) {
                    viewHolder.offers.setText(myContext.getResources().getString(R.string.see_winning_offer));  // vezi oferta castigatoare
                    viewHolder.count.setVisibility(View.GONE);
                } else {
                    viewHolder.offers.setText(object.optInt("nr_offers") + " " + (object.optInt("nr_offers") == 1 ? myContext.getResources().getString(R.string.offer) : myContext.getResources().getString(R.string.offers)));
                    viewHolder.count.setText("" + object.optInt("nr_unread_offers"));
                    if (object.optInt("nr_unread_offers") == 0) {
                        viewHolder.count.setVisibility(View.GONE);
                    } else {
                        viewHolder.count.setVisibility(View.VISIBLE);
                    }
                }
            }
            return rowView;
        }

        View getLoadingElement(int position, View convertView, ViewGroup parent) {
            View rowView;
            // Once totalElements is known and the position reaches it, there is nothing more to
            // load, and a blank view tagged empty replaces the spinner. For example, a total of 20
            // with 20 items loaded turns row 20 into the blank view.
            if (position >= totalElements && totalElements >= 0) {
                rowView = new View(myContext);
                rowView.setTag("empty");
                return rowView;
            }
            // Only a previous loading row is reused.
            if (convertView == null || !convertView.getTag().equals("loading")) {
                rowView = mInflater.inflate(R.layout.listview_progress, parent, false);
            } else {
                rowView = convertView;
            }
            if (position >= totalElements && totalElements >= 0) {
                rowView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            }
            rowView.setTag("loading");
            return rowView;
        }

        View getCancelElement(View convertView, ViewGroup parent) {
            View rowView;
            TextView textView;
            // A newly inflated row gets blue text and side margins; a recycled cancel row already
            // has them.
            if (convertView == null || !convertView.getTag().equals("cancel")) {
                rowView = mInflater.inflate(R.layout.listview_lists, parent, false);
                textView = rowView.findViewById(R.id.text);
                textView.setTextColor(myContext.getResources().getColor(R.color.blue));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                params.setMargins((int) myContext.getResources().getDimension(R.dimen.margin), 0, (int) myContext.getResources().getDimension(R.dimen.margin), 0);
                textView.setLayoutParams(params);
            } else {
                rowView = convertView;
                textView = rowView.findViewById(R.id.text);
            }
            String text = myContext.getResources().getString(R.string.requests_canceled);  // cereri anulate
            // The number comes from total_cancel, with singular wording only for exactly 1; for
            // example, 3 gives "3 " followed by the plural string.
            if (total_cancel == 1) {
                text = myContext.getResources().getString(R.string.request_canceled);  // cerere anulata
            }
            text = total_cancel + " " + text;
            textView.setText(text);
            rowView.setTag("cancel");
            return rowView;
        }

        /**
         * Holds the three text views of a request row so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView text;
            TextView offers;
            TextView count;
        }
    }
}
