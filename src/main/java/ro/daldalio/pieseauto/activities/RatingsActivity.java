/*
 * Shows the logged user's ratings in three tabs (to give, given and received) with a single
 * ListView and a single adapter whose element array is swapped when the tab changes. The first
 * page of the to-give tab arrives as JSON in the launching intent's "data" extra. Each other tab
 * is fetched the first time it opens, through requestDataFromServer with the "list_ratings"
 * command, and responseFromServer appends the reply to the current tab's cache before restyling
 * the screen. Each tab keeps its own cached items, page counter, page count and total, while
 * commandParams is shared and gets "type" and "page" written into it on every switch.
 * Swipe-to-refresh empties the current tab's cache and loads it again from page one.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.BaseAdapterWithLoading;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.PageScrollListener;
import ro.daldalio.pieseauto.utils.Utils;

public class RatingsActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Copied into the inherited TAG in both onCreate and onResume, each time before the super
     * call, so the base class runs with this screen's tag.
     */
    private static String TAGM = "calificative";

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshEmpty;
    private RatingsAdapter adapter;
    private ListView list;
    private String ratingsType;

    /**
     * Per-tab row caches. responseFromServer appends each page it receives, so a cache grows page
     * by page. Only onRefresh replaces a cache with an empty array, which makes the next tab
     * switch fetch from the server again.
     */
    private JSONArray adapterElemsTodo = new JSONArray();
    private JSONArray adapterElemsDone = new JSONArray();
    private JSONArray adapterElemsReceive = new JSONArray();
    /**
     * Derived as ceil(total / 20.0), matching the per_page of 20 sent with the request. For
     * example, a total of 45 gives 3 pages and a total of 0 gives 0.
     */
    private int maxPagesTodo = 1;
    private int maxPagesDone = 1;
    private int maxPagesReceive = 1;
    /**
     * The page each tab is on. A tab switch recomputes it from the cache size, and it is handed to
     * the PageScrollListener built for that tab.
     */
    private int pageTodo = 1;
    private int pageDone = 1;
    private int pageReceive = 1;
    private int totalTodo = 0;
    private int totalDone = 0;
    private int totalReceive = 0;
    /**
     * A single query string shared by all three tabs. The tab handlers and setElementsStyle write
     * "type" and "page" into it before it is used for a request or for a scroll listener.
     */
    private String commandParams = "";
    /**
     * These values are sent to the server as the "type" parameter and are also used as switch
     * labels. A final String field initialised with a literal counts as a constant, which is what
     * lets it appear as a case label.
     */
    private final String RATINGS_TODO = "todo";
    private final String RATINGS_DONE = "done";
    private final String RATINGS_RECEIVE = "received";
    private TextView text;
    private RelativeLayout ratingsAlert;
    private View ratingsAlertLine;
    /**
     * Set to true by the three tab handlers and reset by setElementsStyle. This way the
     * tab-specific work (scroll listener, tab buttons, alert) runs once per switch and not on
     * every later page that is appended.
     */
    private boolean tabChange = false;

    //region  === INTERNAL ===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so the base setup already sees this screen's tag.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_ratings_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        // The screen always opens on the to-give tab.
        ratingsType = RATINGS_TODO;
        int total = 0;
        JSONArray items = null;

        mustBeLoggedUser();

        //parsez datele primite
        commandParams = "";
        // Page size 20 here is the same divisor used for every page-count and page-number
        // calculation in this class.
        commandParams = Communications.addParamString(commandParams, "type", ratingsType);
        commandParams = Communications.addParamInt(commandParams, "per_page", 20);

        Bundle extras = getIntent().getExtras();
        String data = null;
        if (extras != null) {
            data = extras.getString("data");
        }

        // Any of these leaves total at 0 and items at null, which sends the screen into the
        // empty-state branch below: a missing extra, an empty string, or JSON that fails to parse.
        if (data != null && !data.isEmpty()) {
            JSONObject jo = null;
            try {
                jo = new JSONObject(data);
            } catch (JSONException ignored) {
            }

            if (jo != null) {
                // optInt yields 0 when "total_count" is absent, so a reply without it counts as no
                // results.
                total = jo.optInt("total_count");
                items = jo.optJSONArray("items");
            }
        }

        list = findViewById(R.id.lists);
        text = findViewById(R.id.no_data);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshEmpty = findViewById(R.id.swipe_refresh_empty);

        // The active tab's container gets false and the other two get true, the same pattern
        // setElementsStyle applies on every switch.
        LinearLayout child = findViewById(R.id.ratings_todo);
        changeChildEnable(child, false);
        child = findViewById(R.id.ratings_done);
        changeChildEnable(child, true);
        child = findViewById(R.id.ratings_receive);
        changeChildEnable(child, true);

        //Initial afisez alerta, inchiderea ei este pastrata pt user
        ratingsAlert = findViewById(R.id.ratings_todo_alert);
        ratingsAlertLine = findViewById(R.id.ratings_todo_alert_line);

        // The user's stored alert flag is read here. A value of -1 hides the alert from the start,
        // and closeAlert is what writes that choice to the database.
        if (myApp.getLoggedUser() != null) {
            if (myApp.getLoggedUser().getShowRatingsAlert() == -1) {
                ratingsAlert.setVisibility(View.GONE);
                ratingsAlertLine.setVisibility(View.GONE);
            }
        }

        // Exactly one pair is visible at a time: either the list with its refresh layout, or the
        // no-data text with its own refresh layout.
        if (items == null || items.length() <= 0) {
            adapterElemsTodo = new JSONArray();
            list.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            swipeRefreshEmpty.setVisibility(View.VISIBLE);
        } else {
            adapterElemsTodo = items;
            list.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
            swipeRefreshEmpty.setVisibility(View.GONE);
        }
        adapter = new RatingsAdapter(this, adapterElemsTodo);
        adapter.setType(ratingsType);
        totalTodo = total;
        // For example, 21 initial ratings give ceil(1.05) = 2 pages, and 0 ratings give 0.
        maxPagesTodo = (int) Math.ceil(total / 20.0);
        adapter.setTotalElements(totalTodo);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // The listener receives the command name, the shared params, the current page (1), the
        // page count, and the row count plus one.
        list.setOnScrollListener(new PageScrollListener("list_ratings", commandParams, pageTodo, maxPagesTodo, adapterElemsTodo.length() + 1, this));

        // Both refresh layouts share one handler because only one of them is shown at a time.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshEmpty.setOnRefreshListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ratings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button closes the screen and plays the exit animation pair.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject response, String where) {
        // Only "list_ratings" replies are handled. The items field is read as a string and parsed
        // again. If parsing fails, the array stays empty, so nothing is appended but the total and
        // page count are still updated.
        if (where.equals("list_ratings")) {
            int total = response.optInt("total_count");
            JSONArray items = new JSONArray();
            try {
                items = new JSONArray(response.optString("items"));
            } catch (JSONException ignored) {
            }
            // The page is filed under whichever tab ratingsType names when the reply arrives, and
            // it is appended after the rows already cached for that tab.
            switch (ratingsType) {
                case RATINGS_DONE:
                    totalDone = total;
                    adapterElemsDone = Utils.concatenateJSONArray(adapterElemsDone, items);
                    maxPagesDone = (int) Math.ceil(total / 20.0);
                    adapter.setElements(adapterElemsDone);
                    break;
                case RATINGS_RECEIVE:
                    totalReceive = total;
                    adapterElemsReceive = Utils.concatenateJSONArray(adapterElemsReceive, items);
                    maxPagesReceive = (int) Math.ceil(total / 20.0);
                    adapter.setElements(adapterElemsReceive);
                    break;
                case RATINGS_TODO:
                    totalTodo = total;
                    adapterElemsTodo = Utils.concatenateJSONArray(adapterElemsTodo, items);
                    maxPagesTodo = (int) Math.ceil(total / 20.0);
                    adapter.setElements(adapterElemsTodo);
                    break;
                default:
                    break;
            }
            // The adapter gets the total from this reply, which is the total of the tab just
            // updated.
            adapter.setTotalElements(total);
            adapter.notifyDataSetChanged();

            // Runs the one-time tab styling when tabChange is set, and always chooses between the
            // list and the empty view.
            setElementsStyle();
            hideProgressDialog(pd);
        }
    }

    //endregion

    //region  === EVENTS ===

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;

        // To-give rows open the add screen. Given and received rows open the info screen with the
        // tab type. In both cases the clicked row's JSON is passed as a string under "rating".
        if (ratingsType.equals(RATINGS_TODO)) {
            intent = new Intent(this, RatingAddActivity.class);
        } else if (ratingsType.equals(RATINGS_DONE) || ratingsType.equals(RATINGS_RECEIVE)) {
            intent = new Intent(this, RatingInfoActivity.class);
            intent.putExtra("type", ratingsType);
        }

        if (intent != null) {
            intent.putExtra("rating", adapter.getItem(position).toString());
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        }
    }

    /**
     * Finishes a tab switch, and on every call picks between the list and the empty state.
     * Attaching the new scroll listener is posted on the list with a 100 ms delay. The runnable
     * reads commandParams, the page, the page count and the cache length when it runs, not when it
     * is posted.
     */
    private void setElementsStyle() {
        //doar la switch de tab-uri
        switch (ratingsType) {
            case RATINGS_DONE:
                if (tabChange) {
                    commandParams = Communications.addParamInt(commandParams, "page", pageDone);

                    //activez scrol
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.setOnScrollListener(new PageScrollListener("list_ratings", commandParams, pageDone, maxPagesDone, adapterElemsDone.length() + 1, RatingsActivity.this));
                        }
                    }, 100);

                    LinearLayout child = findViewById(R.id.ratings_todo);
                    changeChildEnable(child, true);
                    child = findViewById(R.id.ratings_done);
                    changeChildEnable(child, false);
                    child = findViewById(R.id.ratings_receive);
                    changeChildEnable(child, true);

                    // The alert belongs only to the to-give tab, so it is hidden on the other
                    // tabs.
                    ratingsAlert.setVisibility(View.GONE);
                    ratingsAlertLine.setVisibility(View.GONE);
                }
                break;
            case RATINGS_RECEIVE:
                if (tabChange) {
                    commandParams = Communications.addParamInt(commandParams, "page", pageReceive);

                    //activez scrol
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.setOnScrollListener(new PageScrollListener("list_ratings", commandParams, pageReceive, maxPagesReceive, adapterElemsReceive.length() + 1, RatingsActivity.this));
                        }
                    }, 100);

                    LinearLayout child = findViewById(R.id.ratings_todo);
                    changeChildEnable(child, true);
                    child = findViewById(R.id.ratings_done);
                    changeChildEnable(child, true);
                    child = findViewById(R.id.ratings_receive);
                    changeChildEnable(child, false);

                    ratingsAlert.setVisibility(View.GONE);
                    ratingsAlertLine.setVisibility(View.GONE);
                }
                break;
            case RATINGS_TODO:
                if (tabChange) {
                    commandParams = Communications.addParamInt(commandParams, "page", pageTodo);

                    //activez scrol
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.setOnScrollListener(new PageScrollListener("list_ratings", commandParams, pageTodo, maxPagesTodo, adapterElemsTodo.length() + 1, RatingsActivity.this));
                        }
                    }, 100);


                    LinearLayout child = findViewById(R.id.ratings_todo);
                    changeChildEnable(child, false);
                    child = findViewById(R.id.ratings_done);
                    changeChildEnable(child, true);
                    child = findViewById(R.id.ratings_receive);
                    changeChildEnable(child, true);

                    //este verificat de user - pt ca daca a inchis alerta sa nu-i mai apara
                    if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getShowRatingsAlert() == 1) {
                        ratingsAlert.setVisibility(View.VISIBLE);
                        ratingsAlertLine.setVisibility(View.VISIBLE);
                    }

                }
                break;
            default:
                break;
        }

        // Only a count above 1 counts as content. A count of 0 or 1 shows the no-data text and the
        // empty refresh layout instead.
        if (adapter.getCount() > 1) {
            text.setVisibility(View.GONE);
            swipeRefreshEmpty.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.VISIBLE);
            swipeRefreshEmpty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }

        // Cleared here so that pages appended later on the same tab skip the switch-only work
        // above.
        tabChange = false;
    }

    /**
     * Tab handler. A null view means the call came from onRefresh, so no tracking event is sent.
     * The scroll listener is removed until setElementsStyle attaches the new one.
     */
    public void ratingsTodo(View view) {
        if (view != null) {
            sendEventsHitTracker("calificative_de_acordat");
        }

        list.setSelection(0);
        list.smoothScrollToPosition(0);
        list.setOnScrollListener(null);
        tabChange = true;
        ratingsType = RATINGS_TODO;
        commandParams = Communications.addParamString(commandParams, "type", RATINGS_TODO);
        adapter.setType(ratingsType);

        // An empty cache requests page 1 from the server, and the reply finishes the switch
        // through responseFromServer. Otherwise the cached rows are shown with no request, and the
        // page is derived from the cache size: 40 cached rows give page 2, and 41 give page 3.
        if (adapterElemsTodo == null || adapterElemsTodo.length() <= 0) {
            pageTodo = 1;
            commandParams = Communications.addParamInt(commandParams, "page", pageTodo);
            //aduc datele de pe server
            requestDataFromServer("list_ratings", commandParams, null, true, true);
        } else {
            pageTodo = (int) Math.ceil(adapterElemsTodo.length() / 20.0);
            commandParams = Communications.addParamInt(commandParams, "page", pageTodo);

            adapter.setElements(adapterElemsTodo);
            adapter.setTotalElements(totalTodo);
            adapter.notifyDataSetChanged();
            setElementsStyle();
        }
    }

    /**
     * Same sequence as ratingsTodo, using the given-tab cache, page and total.
     */
    public void ratingsDone(View view) {
        if (view != null) {
            sendEventsHitTracker("calificative_acordate");
        }

        list.setSelection(0);
        list.smoothScrollToPosition(0);
        list.setOnScrollListener(null);
        tabChange = true;
        ratingsType = RATINGS_DONE;
        commandParams = Communications.addParamString(commandParams, "type", RATINGS_DONE);
        adapter.setType(ratingsType);

        // An empty cache fetches page 1. A non-empty cache is redisplayed with pageDone =
        // ceil(length / 20).
        if (adapterElemsDone == null || adapterElemsDone.length() <= 0) {
            pageDone = 1;
            commandParams = Communications.addParamInt(commandParams, "page", pageDone);
            //aduc datele de pe server
            requestDataFromServer("list_ratings", commandParams, null, true, true);
        } else {
            pageDone = (int) Math.ceil(adapterElemsDone.length() / 20.0);
            commandParams = Communications.addParamInt(commandParams, "page", pageDone);

            adapter.setElements(adapterElemsDone);
            adapter.setTotalElements(totalDone);
            adapter.notifyDataSetChanged();
            setElementsStyle();
        }
    }

    /**
     * Same sequence as ratingsTodo, using the received-tab cache, page and total.
     */
    public void ratingsReceive(View view) {

        if (view != null) {
            sendEventsHitTracker("calificative_primite");
        }

        list.setSelection(0);
        list.smoothScrollToPosition(0);
        list.setOnScrollListener(null);
        tabChange = true;
        ratingsType = RATINGS_RECEIVE;
        commandParams = Communications.addParamString(commandParams, "type", RATINGS_RECEIVE);
        adapter.setType(ratingsType);

        // An empty cache fetches page 1. A non-empty cache is redisplayed with pageReceive =
        // ceil(length / 20).
        if (adapterElemsReceive == null || adapterElemsReceive.length() <= 0) {
            pageReceive = 1;
            commandParams = Communications.addParamInt(commandParams, "page", pageReceive);
            //aduc datele de pe server
            requestDataFromServer("list_ratings", commandParams, null, true, true);
        } else {
            pageReceive = (int) Math.ceil(adapterElemsReceive.length() / 20.0);
            commandParams = Communications.addParamInt(commandParams, "page", pageReceive);

            adapter.setElements(adapterElemsReceive);
            adapter.setTotalElements(totalReceive);
            adapter.notifyDataSetChanged();
            setElementsStyle();
        }
    }

    /**
     * Updates the in-memory user and saves the flag through a UsersTable that is opened and closed
     * around the single write, so the choice outlasts this screen. The alert is hidden even when
     * no user is logged in.
     */
    public void closeAlert(View v) {
        if (myApp.getLoggedUser() != null) {
            myApp.getLoggedUser().setShowRatingsAlert(false);
            Users.UsersTable dbUsers = new Users.UsersTable(this);
            dbUsers.open();
            dbUsers.setUserShowRatingsAlert(myApp.getLoggedUser().getId(), myApp.getLoggedUser().getShowRatingsAlert());
            dbUsers.close();
        }
        ratingsAlert.setVisibility(View.GONE);
        ratingsAlertLine.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Both spinners are stopped right away, and the reload below goes through the tab handler
        // instead.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (swipeRefreshEmpty.isRefreshing()) {
            swipeRefreshEmpty.setRefreshing(false);
        }

        // Emptying the current tab's cache makes its handler, called with a null view, take the
        // fetch-page-1 branch without sending a tracking event.
        switch (ratingsType) {
            case RATINGS_DONE:
                pageDone = 1;
                adapterElemsDone = new JSONArray();
                ratingsDone(null);
                break;
            case RATINGS_RECEIVE:
                pageReceive = 1;
                adapterElemsReceive = new JSONArray();
                ratingsReceive(null);
                break;
            case RATINGS_TODO:
                pageTodo = 1;
                adapterElemsTodo = new JSONArray();
                ratingsTodo(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    //endregion

    //region  === ADAPTER ===

    public class RatingsAdapter extends BaseAdapterWithLoading {

        public ImageLoader imageLoader;
        /**
         * Set from the activity on every tab switch. getDataRow reads it to decide what each row's
         * right-hand button shows.
         */
        private String type;

        /**
         * Rows are read from filterValues, so it starts as the array given here.
         */
        RatingsAdapter(Context c, JSONArray data) {
            super(c, data);

            imageLoader = new ImageLoader(c);
            filterValues = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * All three tabs use the same row layout. A recycled view reuses the ViewHolder stored in
         * its tag, so the child lookups happen only once per inflated row.
         */
        @Override
        public View getDataRow(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            String description;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_ratings_todo, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.text);
                holder.image = convertView.findViewById(R.id.image);
                holder.user = convertView.findViewById(R.id.user);
                holder.arrow = convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.type = type;

            JSONObject rating = (JSONObject) filterValues.opt(position);
            // "cerere" and "product" get a localised label. Any other value gives an empty label,
            // so after the colon is added below the row reads ":" followed by the title.
            switch (rating.optString("item_type")) {
                case "cerere":
                    description = myContext.getResources().getString(R.string.ratings_request);
                    break;
                case "product":
                    description = myContext.getResources().getString(R.string.ratings_advert);
                    break;
                default:
                    description = "";
                    break;
            }
            description += ":";
            SpannableString descriptionSpan = new SpannableString(description);
            // The gray span covers the label and its colon. The title is joined after a space and
            // keeps the default text colour.
            descriptionSpan.setSpan(new ForegroundColorSpan(myContext.getResources().getColor(R.color.medium_gray)), 0, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.text.setText(TextUtils.concat(descriptionSpan, " ", rating.optString("title")), TextView.BufferType.SPANNABLE);

            // The image view is always hidden in these rows.
            holder.image.setVisibility(View.GONE);

            JSONObject profile = rating.optJSONObject("user_profile");
            if (profile != null) {
                // The username is set only when the row carries a "user_profile" object.
                holder.user.setText(profile.optString("username"));
            }

            // On the to-give tab the button shows a text label with a right arrow and sizes itself
            // to fit its content.
            if (type.equals(RATINGS_TODO)) {
                holder.arrow.setText(myContext.getResources().getString(R.string.ratings_add));
                holder.arrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_right_blue_small, 0);

                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.arrow.setLayoutParams(params);
            } else {
                holder.arrow.setText("");
                //la arrow apare o grafica cu ratingul userului pt produsul respectiv
                Drawable image;
                // On the other tabs the icon follows "rating_type". A missing or unknown value
                // shows the hourglass icon.
                switch (rating.optString("rating_type")) {
                    case "positive":
                        image = ResourcesCompat.getDrawable(myContext.getResources(), R.mipmap.ic_ratings_good_small, null);
                        break;
                    case "negative":
                        image = ResourcesCompat.getDrawable(myContext.getResources(), R.mipmap.ic_ratings_bad_small, null);
                        break;
                    case "neutral":
                        image = ResourcesCompat.getDrawable(myContext.getResources(), R.mipmap.ic_ratings_neutrul_small, null);
                        break;
                    default:
                        image = ResourcesCompat.getDrawable(myContext.getResources(), R.mipmap.ic_hourglass_darkgray_small, null);
                        break;
                }
                // The rating icon is bounded to a square of the small icon height, while the arrow
                // below keeps its intrinsic size.
                int dim = (int) myContext.getResources().getDimension(R.dimen.icon_height_small);
                int imageWidth = 0;
                if (image != null) {
                    image.setBounds(0, 0, dim, dim);
                    imageWidth = image.getIntrinsicWidth();
                }

                //adaug sageata
                Drawable arrow = ResourcesCompat.getDrawable(myContext.getResources(), R.mipmap.ic_arrow_right_grayedout_small, null);
                int arrowWidth = 0;
                if (arrow != null) {
                    arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
                    arrowWidth = arrow.getIntrinsicWidth();
                }

                // The bounds set above are kept: the rating icon is drawn at the small icon size.
                holder.arrow.setCompoundDrawables(image, null, arrow, null);

                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                // The button is given a fixed width: the icon's intrinsic width plus the arrow's
                // intrinsic width plus small padding on both sides. For example, 24 + 16 + 2 × 8
                // gives 56 px.
                params.width = (int) (imageWidth + arrowWidth + 2 * myContext.getResources().getDimension(R.dimen.padding_small));
                holder.arrow.setLayoutParams(params);
            }

            return convertView;
        }

        /**
         * Caches the child views found when a row is inflated. The type field records the tab the
         * row was last bound for.
         */
        class ViewHolder {
            TextView text;
            ImageView image;
            Button user, arrow;
            String type;
        }

    }

    //endregion
}
