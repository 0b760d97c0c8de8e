/*
 * Shows one rating passed as JSON in the "rating" extra, with the "type" extra ("done" or
 * "received") choosing the title and caption. It fills in the item label, thumbnail, title,
 * counterpart user, grade icon and comment, and keeps the parsed rating and user id for the two
 * click handlers. sellerDetails requests a member profile, which opens SellerDetailsActivity.
 * offerClick either opens the item's external URL in the browser or requests the offer. That
 * offer, once its currency names are filled in, opens RequestOfferDetailsActivity.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Currencies;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;

public class RatingInfoActivity extends BaseActivity {

    private static String TAGM = "detaliu_calificativ";
    /**
     * A value of 0 means no profile was found in the rating, and sellerDetails then does nothing.
     */
    private  long userId =0;
    /**
     * The parsed rating, or null when the extra is missing or malformed, in which case offerClick
     * does nothing.
     */
    private JSONObject rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this,  R.layout.menu_item_image_text,    R.mipmap.ic_arrow_left_blue_small,  R.string.back));
        }
        // set values
        Bundle b = getIntent().getExtras();
        String strRating = null;
        String strType = null;
        if (b != null) {
            strType = b.getString("type");
            strRating = b.getString("rating");
        }

        JSONObject jObject = null;
        if(strRating != null ){
            try {
                jObject = new JSONObject(strRating);
            } catch (JSONException e) {
                jObject = null;
            }
            rating = jObject;
            // The title is set only when the JSON parsed, an action bar exists and a type was
            // given. A type other than "done" or "received" leaves the default title.
            if(jObject != null && actionBar != null && strType != null) {
                if (strType.equalsIgnoreCase("done")) {
                    actionBar.setTitle(getResources().getString(R.string.activity_rating_info_done_title));
                } else if (strType.equalsIgnoreCase("received")) {
                    // A "received" entry with one of the three known grades is titled as received.
                    // Anything else, such as a missing rating_type read as "", is titled as still
                    // to do.
                    if (jObject.optString("rating_type").equals("positive") || jObject.optString("rating_type").equals("negative") || jObject.optString("rating_type").equals("neutral")) {
                        actionBar.setTitle(getResources().getString(R.string.activity_rating_info_receive_title));
                    } else {
                        actionBar.setTitle(getResources().getString(R.string.activity_rating_info_todo_title));
                    }
                }
            }
        }
        ImageLoader imageLoader = new ImageLoader(this);
        String label;
        int icon;
        if(jObject != null) {
            String type = jObject.optString("item_type");

            // The label depends on item_type; an unknown or missing type clears the label text.
            switch (type){
                case "cerere" :
                    label = getResources().getString(R.string.for_the_offer);
                    break;
                case "product" :
                    label = getResources().getString(R.string.for_the_advert);
                    break;
                default:
                    label ="";
                    break;

            }
            ((TextView) findViewById(R.id.request_type)).setText(label);

            String thumbUrl = jObject.optString("tb_url");

            // A missing tb_url reads as "", which hides the image view.
            if(thumbUrl.isEmpty()) {
                findViewById(R.id.request_image).setVisibility(View.GONE);
            } else {
                findViewById(R.id.request_image).setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(thumbUrl, findViewById(R.id.request_image));
            }


                ((TextView) findViewById(R.id.request_text)).setText(jObject.optString("title_detailed"));

                JSONObject userProfile = jObject.optJSONObject("user_profile");




            if(userProfile != null){
                ((Button) findViewById(R.id.user)).setText(userProfile.optString("username"));
                userId = userProfile.optLong("user_id");
            }

            // Any other type leaves the rating_type text as set in the layout.
            if(strType != null) {
                if (strType.equalsIgnoreCase("done")) {
                    ((TextView) findViewById(R.id.rating_type)).setText(getResources().getString(R.string.rating_done));
                } else if (strType.equalsIgnoreCase("received")) {
                    ((TextView) findViewById(R.id.rating_type)).setText(getResources().getString(R.string.rating_receive));
                }
            }

            // Picks the grade label and icon. An unknown or missing rating_type falls to the
            // default case, which shows the not-received label and the hourglass icon.
            switch (jObject.optString("rating_type")) {
                case "positive":
                    label =  getResources().getString(R.string.rating_good);
                    icon = R.mipmap.ic_ratings_good;
                    break;
                case "negative":
                    label =  getResources().getString(R.string.rating_bad);
                    icon = R.mipmap.ic_ratings_bad;
                    break;
                case "neutral":
                    label =  getResources().getString(R.string.rating_neutral);
                    icon =R.mipmap.ic_ratings_neutrul;
                    break;
                default:
                    label =  getResources().getString(R.string.rating_not_receive);
                    icon = R.mipmap.ic_hourglass_darkgray;
                    break;
            }
            // The icon is applied as the view's background, not as image content.
            findViewById(R.id.rating_image).setBackgroundResource(icon);
            ((TextView) findViewById(R.id.rating_text)).setText(label);
            ((TextView) findViewById(R.id.rating_description)).setText(jObject.optString("comment"));
        }
        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rating_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(final JSONObject response, String webService) {
        Intent intent;
        // Only these two service names are handled. Unlike RatingAddActivity, the offer screen
        // opened here gets no "request" extra.
        if(webService.equals("get_member_profile")){
            intent = new Intent(this, SellerDetailsActivity.class);
            intent.putExtra("user", response.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            hideProgressDialog(pd);
        }else if(webService.equals("get_offer")) {

            JSONArray items = response.optJSONArray("items");
            Currencies.CurrenciesTable table;
            Currencies.Currency currency;
            if(items != null) {
                table = new Currencies.CurrenciesTable(this);
                table.open();
                // Items that lack currency_name get it from the local currencies table by
                // currency_id, and an id not found in the table gives "". The table is opened once
                // around the loop and closed after it.
                for(int i = 0; i< items.length() ; i++){
                    if(!((JSONObject)items.opt(i)).has("currency_name")) {
                        currency = table.get(((JSONObject) items.opt(i)).optLong("currency_id"));
                        try {
                            ((JSONObject) items.opt(i)).put("currency_name", currency != null ? currency.getName() : "");
                        } catch (JSONException e) {
                        }
                    }
                }
                table.close();
            }

            intent = new Intent(this, RequestOfferDetailsActivity.class);
            intent.putExtra("offer", response.toString());
            intent.putExtra("from", "rating");

            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            hideProgressDialog(pd);
        }
    }


    public void sellerDetails(View view) {
        // Unlike RatingAddActivity, there is no username fallback; without a positive user id,
        // nothing is requested.
        if(userId > 0) {
            String params = "";
            params = Communications.addParamLong(params, "user_id", userId);
            params = Communications.addParamInt(params, "per_page", 20);

            requestDataFromServer("get_member_profile", params, null, true, true);
        }
    }


    public void offerClick(View view) {
        // Nothing happens when no rating was parsed, or when item_type is neither of the two
        // handled values.
        if(rating != null){
            switch (rating.optString("item_type")){
                case "cerere" :
                    // For "cerere", the offer loads in-app through get_offer only when the id from
                    // getLoggedUser() equals main_item_owner_id. Otherwise its external_url opens in
                    // the browser.
                    if(myApp.getLoggedUser().getUserId() != rating.optLong("main_item_owner_id")){
                        Utils.openUrlInBrowser(this, rating.optString("external_url"));
                    } else {
                        requestDataFromServer(
                                "get_offer",
                                Communications.addParamLong("", "offer_id", rating.optLong("item_id")),
                                null,
                                true,
                                true);
                    }
                    break;
                case "product" :
                    // Products always open their external URL, whatever the owner id.
                    Utils.openUrlInBrowser(this, rating.optString("external_url"));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
