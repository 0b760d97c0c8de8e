/*
 * Shows a seller's profile, parsed from the JSON string passed in the "user" intent extra:
 * username, score, tier badge, a percent ribbon, phones, company, dates, location, listing count,
 * rating counters and a list of received ratings. The ratings list has four tabs (all, good,
 * neutral, bad), each with its own cached JSONArray and page counters, and ratingsType says which
 * one is on screen. Switching tabs redraws from that cache or requests page 1 through
 * requestDataFromServer. The reply reaches responseFromServer, which appends to the cache and list
 * of whatever tab is current at that moment. setElementsStyle then derives the "no data" text and
 * the "more" button from the current tab's counters. Tapping a rating's author requests that
 * member's profile and opens a new instance of this screen with the reply.
 */
package ro.daldalio.pieseauto.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;

public class SellerDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Copied into the inherited TAG field before super.onCreate and super.onResume run, so the
     * base class sees this screen's tag each time the screen starts or comes back.
     */
    private static String TAGM = "detaliu_utilizator";
    /**
     * Server values for one rating's kind: sent as the rating_type request parameter and matched
     * against each item's rating_type in ratingView.
     */
    private static final String SERVER_RATING_TYPE_GOOD = "positive";
    private static final String SERVER_RATING_TYPE_NEUTRAL = "neutral";
    private static final String SERVER_RATING_TYPE_BAD = "negative";
    /**
     * Sent as "type" on every list_ratings request, in changeRatings and in moreRatings alike.
     */
    private static final String SERVER_RATING_LIST_TYPE = "received";
    /**
     * Local tab codes for ratingsType; ALL is 0 and is the tab shown when the screen opens.
     */
    private static final int RATINGS_TYPE_GOOD = 1;
    private static final int RATINGS_TYPE_NEUTRAL = 2;
    private static final int RATINGS_TYPE_BAD = 3;
    private static final int RATINGS_TYPE_ALL = 0;
    /**
     * Filled from product_listing_url; optString gives "" rather than null when the key is absent,
     * so after settingsElements the null check in otherClick does not skip an empty value.
     */
    String otherPub;
    /**
     * Parsed profile; its user_id is reused as a parameter by every ratings request.
     */
    JSONObject user;
    /**
     * Stays null unless the profile has a "company" object, which gates representClick.
     */
    String representLink;

    /**
     * Row container for the current tab; its children are added in the same order as that tab's
     * cached array.
     */
    private LinearLayout listsRatings;
    /**
     * Per-tab caches; ratingsAll is seeded from the ratings embedded in the profile, the other
     * three stay null until their tab is first opened.
     */
    private JSONArray ratingsGood, ratingsNeutral, ratingsBad, ratingsAll;
    /**
     * For each tab, pageX counts the pages already loaded and pageXMax is ceil(total_count / 20);
     * e.g. total_count 45 gives a max of 3, so "more" stays visible until pageX reaches 3.
     */
    private int pageGood = 0, pageGoodMax = 0, pageNeutral = 0, pageNeutralMax=0, pageBad = 0, pageBadMax=0,pageAll=0, pageAllMax=0;
    private TextView textNoData;
    /**
     * Selects which cache and counters responseFromServer, setElementsStyle and moreRatings use.
     */
    private int ratingsType;
    /**
     * Subtracted from the list's top when scrolling so the first rating is not hidden under the
     * action bar; stays 0 if the theme does not resolve actionBarSize.
     */
    private int actionBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the base class already sees this screen's tag.
        TAG=TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_details);
        String title;
        Bundle extras = getIntent().getExtras();
        // Only the presence of the "personal" key matters; its value is never read.
        if (extras != null && extras.containsKey("personal")) {
            title = getResources().getString(R.string.activity_seller_details_title_personal);
        } else {
            title = getResources().getString(R.string.activity_seller_details_title);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        listsRatings = findViewById(R.id.lists_ratings);
        textNoData = findViewById(R.id.no_data);
        // Set before settingsElements, which draws the embedded ratings into the list as the "all"
        // tab.
        ratingsType = RATINGS_TYPE_ALL;
        // Order matters: settingsElements fills the views and the page counters that
        // setElementsStyle reads two lines later.
        settingsElements();
        mustBeLoggedUser();
        setElementsStyle();

        // Resolves the theme's action bar size into pixels for the scroll offset used after
        // loading ratings.
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

    }

    @SuppressLint("SetTextI18n")
    protected void settingsElements(){
        Bundle extras = getIntent().getExtras();
        // Starts as an empty object, so every opt call below returns its default instead of
        // failing; a missing extra or malformed JSON leaves it empty.
        user = new JSONObject();
        if (extras != null && extras.containsKey("user")) {
            try {
                String userJson = extras.getString("user");
                if (userJson != null)
                    user = new JSONObject(userJson);
            } catch (JSONException ignored) {
            }
        }

        // user is always assigned above, so this branch always runs; with an empty profile the
        // views show defaults such as 0 and empty text.
        if (user != null) {
            //Username
            TextView textUsername = findViewById(R.id.seller_username);
            textUsername.setText(user.optString("username"));

            //Username No Stars
            long score = user.optLong("score");
            textUsername = findViewById(R.id.seller_username_no_stars);
            // The score is shown as a bare number in the second username view.
            textUsername.setText("" + score);

            //Seller type
            int sellerType = user.optInt("seller");
            // Tiers 1 to 4 pick a badge and label; any other value, including a missing key
            // (optInt gives 0), hides both views.
            switch (sellerType) {
                case 1:
                    ((ImageView) findViewById(R.id.seller_type_image)).setImageResource(R.mipmap.ic_seller_silver);
                    ((TextView) findViewById(R.id.seller_type)).setText(getResources().getString(R.string.seller_type_silver));
                    break;
                case 2:
                    ((ImageView) findViewById(R.id.seller_type_image)).setImageResource(R.mipmap.ic_seller_gold);
                    ((TextView) findViewById(R.id.seller_type)).setText(getResources().getString(R.string.seller_type_gold));
                    break;
                case 3:
                    ((ImageView) findViewById(R.id.seller_type_image)).setImageResource(R.mipmap.ic_seller_premium);
                    ((TextView) findViewById(R.id.seller_type)).setText(getResources().getString(R.string.seller_type_premium));
                    break;
                case 4:
                    ((ImageView) findViewById(R.id.seller_type_image)).setImageResource(R.mipmap.ic_seller_platinum);
                    ((TextView) findViewById(R.id.seller_type)).setText(getResources().getString(R.string.seller_type_platinum));
                    break;
                default:
                    findViewById(R.id.seller_type_image).setVisibility(View.GONE);
                    findViewById(R.id.seller_type).setVisibility(View.GONE);
            }

            //Green ribbon
            String percent, percentText;
            boolean green = true;
            // A percent of 100 or more, or exactly 0 (or missing), is shown as "100%" in green.
            // optInt truncates, so 99.9 is not caught here and is shown as "99.90%".
            if (user.optInt("score_percent") >= 100 || user.optDouble("score_percent", 0) == 0.0) {
                green = true;
                percent = "100%";
                percentText = getResources().getString(R.string.seller_procent_text_good);
            } else {
                // Below 90 the ribbon turns red and shows the complement: a score_percent of 85
                // gives "15.00%" with the bad text.
                if (user.optDouble("score_percent") < 90) {
                    green = false;
                    percent = String.format(Locale.getDefault(), "%.2f", (100 - user.optDouble("score_percent"))) + "%";
                    percentText = getResources().getString(R.string.seller_procent_text_bad);
                } else {
                    // From 90 up to but not including 100 the value is shown as is, e.g. 95.5
                    // gives "95.50%"; the default locale may print a comma as the decimal
                    // separator.
                    percent = String.format(Locale.getDefault(), "%.2f", user.optDouble("score_percent")) + "%";
                    percentText = getResources().getString(R.string.seller_procent_text_good);
                }
            }
            // Only the percent part is bolded; the space and descriptive text appended after it
            // keep the normal style.
            SpannableString boldPercent = new SpannableString(percent);
            boldPercent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, percent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView greenRibbon = findViewById(R.id.green_ribbon);
            greenRibbon.setText(TextUtils.concat(boldPercent, " ", percentText), TextView.BufferType.SPANNABLE);
            // green is false only in the below-90 branch, which sets the red colour and the bad
            // icon.
            if (green) {
                greenRibbon.setTextColor(getResources().getColor(R.color.green));
                greenRibbon.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_ratings_good_small, 0);
            } else {
                greenRibbon.setTextColor(getResources().getColor(R.color.dark_red));
                greenRibbon.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_ratings_bad_small, 0);
            }

            //Phone
            String phone = user.optString("phone1");
            // Each of phone1 to phone4 is shown formatted by Utils.phoneRender, while the raw
            // number goes into the view's tag for phone() to dial; an empty or missing value hides
            // that view.
            if (!phone.isEmpty()) {
                ((TextView) findViewById(R.id.phone)).setText(Utils.phoneRender(phone));
                (findViewById(R.id.phone)).setTag(phone);
            } else {
                findViewById(R.id.phone).setVisibility(View.GONE);
            }
            phone = user.optString("phone2");
            if (!phone.isEmpty()) {
                ((TextView) findViewById(R.id.phone2)).setText(Utils.phoneRender(phone));
                (findViewById(R.id.phone2)).setTag(phone);
            } else {
                findViewById(R.id.phone2).setVisibility(View.GONE);
            }
            phone = user.optString("phone3");
            if (!phone.isEmpty()) {
                ((TextView) findViewById(R.id.phone3)).setText(Utils.phoneRender(phone));
                (findViewById(R.id.phone3)).setTag(phone);
            } else {
                findViewById(R.id.phone3).setVisibility(View.GONE);
            }
            phone = user.optString("phone4");
            if (!phone.isEmpty()) {
                ((TextView) findViewById(R.id.phone4)).setText(Utils.phoneRender(phone));
                (findViewById(R.id.phone4)).setTag(phone);
            } else {
                findViewById(R.id.phone4).setVisibility(View.GONE);
            }

            //company
            representLink = null;
            // A missing company hides the whole seller row and leaves representLink null, so the
            // company link does nothing.
            JSONObject company = user.optJSONObject("company");
            if (company != null) {
                // ImageLoader fetches the logo and sets it on the seller image view.
                ImageLoader imageLoader = new ImageLoader(this);
                imageLoader.DisplayImage(company.optString("logo_img_url"), findViewById(R.id.seller_image));
                ((TextView) findViewById(R.id.company_name)).setText(company.optString("name"));
                String represent;
                // An unknown or missing type leaves an empty suffix, so the label ends with the
                // "represent" text and a trailing space.
                switch (company.optString("type")) {
                    case "park":
                        represent = getResources().getString(R.string.seller_type_park);
                        break;
                    case "shop":
                        represent = getResources().getString(R.string.seller_type_shop);
                        break;
                    default:
                        represent = "";
                        break;
                }
                represent = getResources().getString(R.string.represent) + " " + represent;
                ((TextView) findViewById(R.id.seller_represent)).setText(represent);
                representLink = company.optString("url");
            } else {
                findViewById(R.id.seller_row).setVisibility(View.GONE);
            }

            //date
            String date = getResources().getString(R.string.member_from) + ": " + user.optString("date_registered_formatted");
            ((TextView) findViewById(R.id.member_from)).setText(date);

            //last seen
            date = getResources().getString(R.string.last_seen_online) + ": " + user.optString("date_lastseen_formatted");
            ((TextView) findViewById(R.id.last_seen_online)).setText(date);

            //location
            long cityId = user.optLong("localitate_id", 0);

            if (cityId > 0) {
                // Each local table is opened for one lookup and closed right after; the county is
                // found through the city's county id.
                Cities.CitiesTable citiesTable = new Cities.CitiesTable(this);
                citiesTable.open();
                Cities.City city = citiesTable.get(cityId);
                citiesTable.close();

                Counties.CountiesTable countiesTable = new Counties.CountiesTable(this);
                countiesTable.open();
                Counties.County county = countiesTable.get(city.getCountyId());
                countiesTable.close();

                // The date variable is reused as a general text buffer for the location and the
                // later labels.
                date = getResources().getString(R.string.location) + ": " + city.getName() + ", " + county.getName();
                ((TextView) findViewById(R.id.location)).setText(date);
            } else {
                date = getResources().getString(R.string.location) + ": -";
                ((TextView) findViewById(R.id.location)).setText(date);
            }

            //other publish
            otherPub = user.optString("product_listing_url");
            // A count of zero or less hides the listings button; otherwise the button shows the
            // count before its label.
            long number = user.optLong("product_count");
            if (number <= 0) {
                findViewById(R.id.advert_publish).setVisibility(View.GONE);
            } else {
                date = number + " " + getResources().getString(R.string.advert_publish);
                ((Button) findViewById(R.id.advert_publish)).setText(date);
            }


            //evaluations
            JSONObject evaluations = user.optJSONObject("rating");
            // Keys ending in 365 fill the one-year column and the plain keys fill the totals; a
            // missing key shows 0.
            if (evaluations != null) {
                number = evaluations.optLong("pos365");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_good_year)).setText(date);

                number = evaluations.optLong("pos");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_good_total)).setText(date);

                number = evaluations.optLong("neu365");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_neutral_year)).setText(date);

                number = evaluations.optLong("neu");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_neutral_total)).setText(date);

                number = evaluations.optLong("neg365");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_bad_year)).setText(date);

                number = evaluations.optLong("neg");
                date = "" + number;
                ((TextView) findViewById(R.id.rating_bad_total)).setText(date);
            }

            //evaluations details
            JSONObject ratings = user.optJSONObject("ratings");
            if(ratings!=null){
                // Divides by 20, the page size every list request uses; total_count 41 gives 3
                // pages, and a missing count gives 0, which hides "more".
                pageAllMax = (int) Math.ceil(ratings.optLong("total_count") / 20d);
                JSONArray array= ratings.optJSONArray("items");
                this.ratingsAll =array;
                if(array!=null) {
                    // The embedded items count as page 1, so moreRatings next asks for page 2.
                    pageAll = 1;
                    // An empty or missing list hides the tab row entirely, so the other rating
                    // types cannot be opened.
                    if (array.length()==0){
                        findViewById(R.id.rattings_tabs).setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                    }
                    else {
                        textNoData.setVisibility(View.GONE);
                        for (int i = 0; i < ratingsAll.length(); i++) {
                            // The embedded ratings are added in order as the first rows of the
                            // "all" tab.
                            listsRatings.addView(this.ratingView(this.ratingsAll.optJSONObject(i),listsRatings),i);
                        }
                    }
                }else{
                    findViewById(R.id.rattings_tabs).setVisibility(View.GONE);
                    textNoData.setVisibility(View.VISIBLE);
                }

            }else{
                findViewById(R.id.rattings_tabs).setVisibility(View.GONE);
                pageAllMax=0;
                textNoData.setVisibility(View.VISIBLE);
            }
        }

        // The selected tab's children are disabled and the others enabled; changeRatings keeps the
        // same pattern when switching.
        changeChildEnable((ViewGroup) findViewById(R.id.ratings_all), false);
        changeChildEnable((ViewGroup) findViewById(R.id.ratings_good), true);
        changeChildEnable((ViewGroup) findViewById(R.id.ratings_neutral), true);
        changeChildEnable((ViewGroup) findViewById(R.id.ratings_bad), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seller_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen with the exit animation; other items go to the base
        // class.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject result, String apiName) {

        // Handles both the first page of a tab (from changeRatings) and later pages (from
        // moreRatings).
        if(apiName.equals("list_ratings")){
            // lastPage stays -1 when the reply has no total_count, in which case the tab's old max
            // is kept.
            int lastPage=-1,lastChild=0;
            JSONArray array = result.optJSONArray("items");
            if(result.has("total_count"))
                lastPage = (int) Math.ceil(result.optLong("total_count")/ 20d);

            // The reply is filed under whatever tab is current when it arrives.
            switch (this.ratingsType){
                case RATINGS_TYPE_ALL:
                    // With an empty cache the counter restarts at 0, so the increment marks page
                    // 1; otherwise it advances from the last loaded page, e.g. 2 becomes 3.
                    if (this.ratingsAll == null || this.ratingsAll.length() == 0) {
                        pageAll = 0;
                    }
                    pageAll++;
                    // The new items are joined onto the cache by Utils.concatenateJSONArray, and
                    // the result replaces the cached array.
                    this.ratingsAll = Utils.concatenateJSONArray(this.ratingsAll, array);
                    if (lastPage > -1) {
                        pageAllMax = lastPage;
                    }
                    break;
                case RATINGS_TYPE_GOOD:
                    if (this.ratingsGood == null || this.ratingsGood.length() == 0) {
                        pageGood = 0;
                    }
                    pageGood++;
                    this.ratingsGood = Utils.concatenateJSONArray(this.ratingsGood, array);
                    if (lastPage > -1) {
                        pageGoodMax = lastPage;
                    }
                    break;
                case RATINGS_TYPE_NEUTRAL:
                    if (this.ratingsNeutral == null || this.ratingsNeutral.length() == 0) {
                        pageNeutral = 0;
                    }
                    pageNeutral++;
                    this.ratingsNeutral = Utils.concatenateJSONArray(this.ratingsNeutral, array);
                    if (lastPage > -1) {
                        pageNeutralMax = lastPage;
                    }
                    break;
                case RATINGS_TYPE_BAD:
                    if (this.ratingsBad == null || this.ratingsBad.length() == 0) {
                        pageBad = 0;
                    }
                    pageBad++;
                    this.ratingsBad = Utils.concatenateJSONArray(this.ratingsBad, array);
                    if (lastPage > -1) {
                        pageBadMax = lastPage;
                    }
                    break;
            }

            // An empty list means this was a tab's first page, which is the only case that
            // scrolls; loading more keeps the user's position.
            lastChild = listsRatings.getChildCount();
            final boolean scroll;
            if(lastChild==0){
                scroll=true;
            }else{
                scroll=false;
            }

            if(array!=null&&array.length()>0) {
                for (int i = 0; i < array.length(); i++) {
                    // New rows go after the existing ones, matching their place in the merged
                    // cache.
                    listsRatings.addView(ratingView(array.optJSONObject(i), listsRatings), lastChild + i);
                }
            }
            // Refreshes the "no data" text and the "more" button from the counters just updated.
            setElementsStyle();
            hideProgressDialog(pd);
            if (scroll) {
                // The 100 ms delay lets the new rows lay out before listsRatings.getTop is read
                // for the scroll target.
                findViewById(R.id.scrollView).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, listsRatings.getTop() - actionBarHeight);
                    }
                }, 100);
            }
        }else if (apiName.equals("get_member_profile")) {

            Intent intent;
            // The full reply becomes the "user" extra of a new instance of this screen; no
            // "personal" extra is set, so it gets the general title.
            intent = new Intent(this, SellerDetailsActivity.class);
            intent.putExtra("user", result.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

            hideProgressDialog(pd);

        }
    }

    /**
     * Inflated without attaching; the caller adds the row at the index it needs.
     */
    private View ratingView(JSONObject rating, ViewGroup parent) {
        View ratingsView = LayoutInflater.from(this).inflate(R.layout.listview_seller_details_ratings, parent, false);
        ((TextView) ratingsView.findViewById(R.id.text)).setText(rating.optString("comment"));
        // The author object is kept as the tag of the user label, and onClick reads it back to
        // look up that member.
        JSONObject user = rating.optJSONObject("user_profile");
        if (user != null) {
            ((TextView) ratingsView.findViewById(R.id.user)).setText(user.optString("username"));
            (ratingsView.findViewById(R.id.user)).setTag(user);
            ratingsView.findViewById(R.id.user).setOnClickListener(this);
            ((TextView) ratingsView.findViewById(R.id.stars)).setText(user.optInt("score") + "");
        }

        // An unknown rating_type leaves whatever image the row layout already has.
        switch (rating.optString("rating_type")) {
            case SERVER_RATING_TYPE_GOOD:
                ((ImageView) ratingsView.findViewById(R.id.image)).setImageResource(R.mipmap.ic_ratings_good_small);
                break;
            case SERVER_RATING_TYPE_NEUTRAL:
                ((ImageView) ratingsView.findViewById(R.id.image)).setImageResource(R.mipmap.ic_ratings_neutrul_small);
                break;
            case SERVER_RATING_TYPE_BAD:
                ((ImageView) ratingsView.findViewById(R.id.image)).setImageResource(R.mipmap.ic_ratings_bad_small);
                break;
        }
        return ratingsView;
    }

    /**
     * Reads the current tab's cache size and counters; an unknown type falls to 0 and 0, which
     * shows "no data" and hides "more".
     */
    public void setElementsStyle() {
        int pageCurent;
        int pageMax;
        int dataSize = 0;
        switch (this.ratingsType){
            case RATINGS_TYPE_ALL:
                if (this.ratingsAll != null && this.ratingsAll.length() > 0) {
                    dataSize = this.ratingsAll.length();
                }
                pageCurent = pageAll;
                pageMax = pageAllMax;
                break;
            case RATINGS_TYPE_GOOD:
                if (this.ratingsGood != null && this.ratingsGood.length() > 0) {
                    dataSize = this.ratingsGood.length();
                }
                pageCurent = pageGood;
                pageMax = pageGoodMax;
                break;
            case RATINGS_TYPE_NEUTRAL:
                if (this.ratingsNeutral != null && this.ratingsNeutral.length() > 0) {
                    dataSize = this.ratingsNeutral.length();
                }
                pageCurent = pageNeutral;
                pageMax = pageNeutralMax;
                break;
            case RATINGS_TYPE_BAD:
                if (this.ratingsBad != null && this.ratingsBad.length() > 0) {
                    dataSize = this.ratingsBad.length();
                }
                pageCurent = pageBad;
                pageMax = pageBadMax;
                break;
            default:
                pageCurent = 0;
                pageMax=0;
        }
        if (dataSize > 0) {
            textNoData.setVisibility(View.GONE);
        } else {
            textNoData.setVisibility(View.VISIBLE);
        }

        // "More" is hidden once the loaded pages reach the max: page 1 of 3 shows it, 3 of 3 hides
        // it, and 0 of 0 hides it.
        if (pageCurent >= pageMax) {
            findViewById(R.id.ratings_more).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ratings_more).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called with a phone view whose tag was set in settingsElements; a null view or an empty tag
     * does nothing.
     */
    public void phone(View v) {
        if (v != null) {
            if ((v.getTag() != null) && !v.getTag().toString().isEmpty()) {
                sendEventsHitTracker("suna_telefon");
                // ACTION_DIAL opens the dialer with the number filled in and leaves the call to
                // the user.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + v.getTag().toString()));
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
        }
    }

    public void representClick(View v) {
        // A null view skips only the tracking event; the link still opens.
        if (representLink != null) {
            if (v != null) {
                sendEventsHitTracker("detaliu_firma");
            }
            Utils.openUrlInBrowser(this, representLink);
        }
    }

    public void otherClick(View v) {
        // Same pattern as representClick: tracking needs a view, opening the link does not.
        if (otherPub != null) {
            if (v != null) {
                sendEventsHitTracker("anunturi_publicate");
            }
            Utils.openUrlInBrowser(this, otherPub);
        }
    }

    public void changeRatings(View view) {
        boolean scroll = false;
        // The tab is found from the parent layout's id, so the clicked view must be a direct child
        // of one of the four tab layouts.
        int id = ((LinearLayout) view.getParent()).getId();
        if (id == R.id.ratings_all) {
            // The tracking event fires even when this tab is already selected; everything else
            // runs only on an actual switch.
            sendEventsHitTracker("detaliu_utilizator_toate");
            if (ratingsType != RATINGS_TYPE_ALL) {
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_all), false);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_good), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_neutral), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_bad), true);
                // The list is cleared first so only the newly selected tab's rows are shown.
                listsRatings.removeAllViews();
                // ratingsType is set before the request so the reply is stored in this tab's
                // cache.
                this.ratingsType=RATINGS_TYPE_ALL;
                if (this.ratingsAll != null && this.ratingsAll.length() > 0) {
                    for (int i = 0; i < this.ratingsAll.length(); i++) {
                        listsRatings.addView(ratingView(this.ratingsAll.optJSONObject(i), listsRatings), i);
                    }
                    textNoData.setVisibility(View.GONE);
                    // Only the cached path scrolls here; the request path scrolls in
                    // responseFromServer, because the list is then empty.
                    scroll = true;
                } else {
                    // The calls nest innermost first, giving type=received, user_id, per_page 20
                    // and page 1; the "all" tab sends no rating_type.
                    this.requestDataFromServer("list_ratings",
                            Communications.addParamInt(
                                    Communications.addParamInt(
                                            Communications.addParamLong(
                                                    Communications.addParamString("", "type", SERVER_RATING_LIST_TYPE)
                                                    , "user_id", user.optLong("user_id")
                                            ), "per_page", 20
                                    ), "page", 1
                            ), null, true, true
                    );
                }
            }
        } else if (id == R.id.ratings_good) {
            sendEventsHitTracker("detaliu_utilizator_pozitiv");
            if (this.ratingsType != RATINGS_TYPE_GOOD) {
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_all), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_good), false);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_neutral), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_bad), true);
                listsRatings.removeAllViews();
                this.ratingsType=RATINGS_TYPE_GOOD;
                if (this.ratingsGood != null && this.ratingsGood.length() > 0) {
                    for (int i = 0; i < this.ratingsGood.length(); i++) {
                        listsRatings.addView(ratingView(this.ratingsGood.optJSONObject(i), listsRatings), i);
                    }
                    textNoData.setVisibility(View.GONE);
                    scroll = true;
                } else {
                    // Same request as the "all" tab plus rating_type set to the good value.
                    this.requestDataFromServer("list_ratings",
                            Communications.addParamInt(
                                    Communications.addParamInt(
                                            Communications.addParamLong(
                                                    Communications.addParamString(
                                                            Communications.addParamString("", "type", SERVER_RATING_LIST_TYPE)
                                                            , "rating_type", SERVER_RATING_TYPE_GOOD
                                                    )
                                                    , "user_id", user.optLong("user_id")
                                            ), "per_page", 20
                                    ), "page", 1
                            ), null, true, true
                    );
                }
            }
        } else if (id == R.id.ratings_neutral) {
            sendEventsHitTracker("detaliu_utilizator_neutru");
            if (this.ratingsType != RATINGS_TYPE_NEUTRAL) {
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_all), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_good), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_neutral), false);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_bad), true);
                listsRatings.removeAllViews();
                this.ratingsType=RATINGS_TYPE_NEUTRAL;
                if (this.ratingsNeutral != null && this.ratingsNeutral.length() > 0) {
                    for (int i = 0; i < this.ratingsNeutral.length(); i++) {
                        listsRatings.addView(ratingView(this.ratingsNeutral.optJSONObject(i), listsRatings), i);
                    }
                    textNoData.setVisibility(View.GONE);
                    scroll = true;
                } else {
                    // Same request with rating_type set to the neutral value.
                    this.requestDataFromServer("list_ratings",
                            Communications.addParamInt(
                                    Communications.addParamInt(
                                            Communications.addParamLong(
                                                    Communications.addParamString(
                                                            Communications.addParamString("", "type", SERVER_RATING_LIST_TYPE)
                                                            , "rating_type", SERVER_RATING_TYPE_NEUTRAL
                                                    )
                                                    , "user_id", user.optLong("user_id")
                                            ), "per_page", 20
                                    ), "page", 1
                            ), null, true, true
                    );
                }
            }
        } else if (id == R.id.ratings_bad) {
            sendEventsHitTracker("detaliu_utilizator_negativ");
            if (this.ratingsType != RATINGS_TYPE_BAD) {
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_all), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_good), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_neutral), true);
                changeChildEnable((ViewGroup) findViewById(R.id.ratings_bad), false);
                listsRatings.removeAllViews();
                this.ratingsType=RATINGS_TYPE_BAD;
                if (this.ratingsBad != null && this.ratingsBad.length() > 0) {
                    for (int i = 0; i < this.ratingsBad.length(); i++) {
                        listsRatings.addView(ratingView(this.ratingsBad.optJSONObject(i), listsRatings), i);
                    }
                    textNoData.setVisibility(View.GONE);
                    scroll = true;
                } else {
                    // Same request with rating_type set to the bad value.
                    this.requestDataFromServer("list_ratings",
                            Communications.addParamInt(
                                    Communications.addParamInt(
                                            Communications.addParamLong(
                                                    Communications.addParamString(
                                                            Communications.addParamString("", "type", SERVER_RATING_LIST_TYPE)
                                                            , "rating_type", SERVER_RATING_TYPE_BAD
                                                    )
                                                    , "user_id", user.optLong("user_id")
                                            ), "per_page", 20
                                    ), "page", 1
                            ), null, true, true
                    );
                }
            }
        }
        // scroll is true only when the selected tab was redrawn from a non-empty cache.
        if (scroll) {
            findViewById(R.id.scrollView).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, listsRatings.getTop() - actionBarHeight);
                }
            }, 100);
        }
    }

    public void moreRatings(View view) {
        // Requests the page after the last one loaded, e.g. pageBad 2 asks for page 3;
        // responseFromServer then raises the counter.
        String parameters = Communications.addParamString("", "type", SERVER_RATING_LIST_TYPE);
        switch (this.ratingsType){
            // The "all" tab adds only the page number, no rating_type.
            case RATINGS_TYPE_ALL:
                parameters = Communications.addParamInt(parameters, "page", pageAll + 1);
                break;
            case RATINGS_TYPE_GOOD:
                parameters = Communications.addParamInt(Communications.addParamString(parameters, "rating_type", SERVER_RATING_TYPE_GOOD), "page", pageGood + 1);

                break;
            case RATINGS_TYPE_NEUTRAL:
                parameters = Communications.addParamInt(Communications.addParamString(parameters, "rating_type", SERVER_RATING_TYPE_NEUTRAL), "page", pageNeutral + 1);
                break;
            case RATINGS_TYPE_BAD:
                parameters = Communications.addParamInt(Communications.addParamString(parameters, "rating_type", SERVER_RATING_TYPE_BAD), "page", pageBad + 1);
                break;
        }
        // user_id and the fixed page size of 20 are added last for every tab.
        this.requestDataFromServer("list_ratings",
                Communications.addParamInt(
                        Communications.addParamLong(parameters
                                , "user_id", user.optLong("user_id")
                        ), "per_page", 20
                ), null, true, true
        );
    }

    @Override
    public void onClick(View v) {
        // Only the author labels made by ratingView have this listener, and their tag holds the
        // author's profile object.
        if(v.getId()==R.id.user){
            JSONObject user= (JSONObject) v.getTag();

            if(user!=null){
                String parameters="";
                // user_id is preferred, with username as the fallback; if neither is present no
                // request is sent.
                if(user.has("user_id")) {
                    parameters = Communications.addParamLong(parameters, "user_id", user.optLong("user_id"));
                }else if(user.has("username")){
                    parameters = Communications.addParamString(parameters, "username", user.optString("username"));
                }

                if(!parameters.isEmpty()) {
                    this.requestDataFromServer("get_member_profile",
                            Communications.addParamInt(parameters, "per_page", 20),
                            null, true, true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Resets the tag before super.onResume so the base class sees this screen's tag again
        // after returning from another screen.
        TAG=TAGM;
        super.onResume();
    }
}
