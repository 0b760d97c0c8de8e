/*
 * Collects a good, neutral or bad rating and an optional comment for an offer or item, and submits
 * it to the server as add_rating. designElements parses the JSON extras "rating", "request" and
 * "offer" into the fields, and sendRating, sellerDetails and offerClick later read those fields to
 * build their server parameters. Replies are handled in responseFromServer by the same service
 * name: a member profile opens SellerDetailsActivity, and an offer has its currency names filled
 * in and opens RequestOfferDetailsActivity. A successful add_rating lowers the stored feedback
 * counter and moves on to RatingAddFinishActivity. The "offer" extra is parsed after "rating", so
 * where both carry an id, text, image or seller, the offer's values win.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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

public class RatingAddActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Copied into the inherited TAG before the super calls in onCreate and onResume.
     */
    private static String TAGM = "acorda_calificativ";

    /**
     * Taken from the rating's item_type. It falls back to "cerere" only when no rating JSON was
     * parsed, because optString gives "" rather than null for a missing key.
     */
    private  String itemType;
    /**
     * Starts as item_id from the rating and is replaced by the offer's messageid; optInt gives 0
     * for a missing key, and a value of 0 or less changes how offerClick behaves.
     */
    private  int offerId;
    /**
     * A value of 0 means no id is known, so sellerDetails falls back to username.
     */
    private  long userId = 0;
    /**
     * The parsed "request" extra, or null when it is absent or malformed; it is passed on to the
     * offer details screen.
     */
    private JSONObject request;
    /**
     * Set only from a top-level "username" in the offer JSON, which sets no userId.
     */
    private  String username;
    private JSONObject offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the tag is already in place during the base setup.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_add);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_rating_add_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this,  R.layout.menu_item_image_text,    R.mipmap.ic_arrow_left_blue_small,  R.string.back));
        }
        ((RadioButton)findViewById(R.id.rating_good)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.rating_neutral)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.rating_bad)).setOnCheckedChangeListener(this);

        // The description box starts at two lines and wraps instead of scrolling sideways. It can
        // grow to twenty lines, with a vertical scrollbar past that.
        EditText editText = findViewById(R.id.rating_description);
        editText.setHorizontallyScrolling(false);
        editText.setLines(2);
        editText.setMinLines(2);
        editText.setMaxLines(20);
        editText.setVerticalScrollBarEnabled(true);

        designElements();

        mustBeLoggedUser();

    }

    /**
     * Each extra is parsed on its own; malformed JSON becomes null and its block is skipped,
     * leaving the layout defaults in place.
     */
    private void designElements(){
        // set values
        Bundle b = getIntent().getExtras();
         String strOffer = null;
         String strRequest = null;
         String strRating=null;
        if (b != null) {
            strOffer = b.getString("offer");
            strRequest = b.getString("request");
            strRating = b.getString("rating");
        }
        ImageLoader imageLoader = new ImageLoader(this);

        JSONObject data = null;
        if(strRating != null){
            try {
                data = new JSONObject(strRating);
            } catch (JSONException e) {
                data = null;
            }
            if(data != null){

                // optInt returns 0 when item_id is missing.
                offerId = data.optInt("item_id");
                itemType = data.optString("item_type");
                ((TextView) findViewById(R.id.request_text)).setText(data.optString("title_detailed"));

                String thumbUrl = data.optString("tb_url");

                // A missing tb_url reads as "", so the image view is hidden rather than loaded
                // with an empty URL.
                if(thumbUrl.isEmpty()) {
                    findViewById(R.id.request_image).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.request_image).setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(thumbUrl, findViewById(R.id.request_image));
                }
                JSONObject userProfile = data.optJSONObject("user_profile");
                if(userProfile != null){
                    ((Button) findViewById(R.id.sellerName)).setText(userProfile.optString("username"));
                    userId = userProfile.optLong("user_id");

                }
            }
        }
        // Cleared so that the request block starts from null and does not keep the rating object.
        data = null;
        if(strRequest != null){
            try {
                data = new JSONObject(strRequest);
            } catch (JSONException e) {
                data = null;
            }
            request = data;
            data = null;
        }

        // Runs last, so it overwrites offerId, the text, the image and the seller name set from
        // the rating.
        if(strOffer != null){
            data = null;
            try {
                data = new JSONObject(strOffer);
            } catch (JSONException e) {
                data = null;
            }
            offer = data;
            if(data != null){
                // Null here only when no rating was parsed; a parsed rating with no item_type
                // leaves "" and skips this default.
                if(itemType == null) {
                    itemType = "cerere";
                }
                // A missing messageid sets offerId to 0, even if the rating supplied an item_id.
                // With a request present, offerClick then opens the details locally.
                offerId = data.optInt("messageid");
                // Only the first item's description is shown.
                JSONArray items = data.optJSONArray("items");
                if(items != null && items.length() > 0 ) {
                    ((TextView) findViewById(R.id.request_text)).setText(items.optJSONObject(0).optString("description"));
                }

                ImageView imageViewThumb = findViewById(R.id.request_image);

                JSONArray images = data.optJSONArray("images");
                if(images != null && images.length() > 0 ) {
                    imageViewThumb.setVisibility(View.VISIBLE);
                    // Only the first image's "tb" thumbnail is shown.
                    imageLoader.DisplayImage(images.optJSONObject(0).optString("tb"), imageViewThumb);
                } else {
                    imageViewThumb.setVisibility(View.GONE);
                }
                // A top-level username takes priority and is stored for sellerDetails. Only the
                // nested "user" object supplies a numeric user_id.
                if(data.has("username")) {
                    ((Button) findViewById(R.id.sellerName)).setText(data.optString("username"));
                    username = data.optString("username");
                } else if(data.has("user")) {
                    JSONObject userProfile = data.optJSONObject("user");
                    if (userProfile != null) {
                        ((Button) findViewById(R.id.sellerName)).setText(userProfile.optString("username"));
                        userId = userProfile.optLong("user_id");
                    }
                }

            }
        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rating_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen and plays the exit animations.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void responseFromServer(final JSONObject response, String webService) {
        Intent intent;
        // Cases match the service names this class passes to requestDataFromServer; any other name
        // is ignored.
        switch (webService){
            case "get_member_profile" :
                hideProgressDialog(pd);
                intent = new Intent(this, SellerDetailsActivity.class);
                intent.putExtra("user", response.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            case "get_offer" :
                // Currency names are written into the response object itself, so the serialized
                // offer passed below already contains them.
                JSONArray items = response.optJSONArray("items");
                Currencies.CurrenciesTable table;
                Currencies.Currency currency;
                if(items != null) {
                    table = new Currencies.CurrenciesTable(this);
                    table.open();
                    for(int i = 0; i< items.length() ; i++){
                        // Items without "currency_name" get it from the local currencies table by
                        // currency_id. The table is opened once around the whole loop and closed
                        // after it. An id missing from the table gives an empty name.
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
                // The request is forwarded only when one was parsed at start-up.
                if(request != null) {
                    intent.putExtra("request", request.toString());
                }
                intent.putExtra("offer", response.toString());
                intent.putExtra("from", "rating");

                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

                hideProgressDialog(pd);
                break;
            case "add_rating" :
                // Lowers the feedback_needed_count kept in "sharePrefsFile" by one, never below
                // zero. For example, a stored 3 becomes 2, and a stored 0 becomes -1 and is
                // clamped back to 0.
                SharedPreferences settings = getSharedPreferences("sharePrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                long nr = settings.getLong("feedback_needed_count", 0);

                nr--;
                if(nr < 0){
                    nr = 0;
                }
                editor.putLong("feedback_needed_count", nr);
                // apply writes the preference in the background without blocking this callback.
                editor.apply();
                hideProgressDialog(pd);
                intent = new Intent(this, RatingAddFinishActivity.class);

                // A missing ratings_todo gives 0, which hides the follow-up button on the next
                // screen.
                intent.putExtra("total", response.optInt("ratings_todo"));
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                // Finished so that Back from the confirmation screen does not return to an already
                // submitted form.
                finish();

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All three radio buttons share this listener, so the checked choice is shown in bold and
        // an unchecked one goes back to the normal typeface.
        if(isChecked){
            buttonView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            buttonView.setTypeface(Typeface.DEFAULT);
        }
    }


    /**
     * Prefers the numeric user id over the username. With neither, no request is sent, and with
     * one of them the profile is requested with 20 entries per page.
     */
    public void sellerDetails(View view) {
        String param = "";
        if(userId > 0 ){
            param = Communications.addParamLong(param, "user_id", userId);
        } else if(username != null && !username.isEmpty()){
            param = Communications.addParamString(param, "username", username);
        }
        if(!param.isEmpty()) {
            param = Communications.addParamInt(param, "per_page", 20);
            requestDataFromServer("get_member_profile", param, null, true, true);
        }
    }
            /**
             * The grade maps good to 1, neutral to 0 and bad to -1. -10 marks that nothing is
             * selected, which only shows a required-field snackbar and sends nothing.
             */
            public void sendRating(View view) {
        EditText editText  = findViewById(R.id.rating_description);

        int radioGrade;
        if(((RadioButton)findViewById(R.id.rating_good)).isChecked()){
            radioGrade = 1;
        } else if(((RadioButton)findViewById(R.id.rating_neutral)).isChecked()){
            radioGrade = 0;
        } else if(((RadioButton)findViewById(R.id.rating_bad)).isChecked()){
            radioGrade = -1;
        } else {
            radioGrade = -10;
        }

        if(radioGrade == -10){
            createSnackBar(
                    getResources().getString(R.string.required_field) + ": "
                            + getResources().getString(R.string.ratings_add),
                    R.id.content);
        } else {

            // The comment is sent as typed, even when empty.
            String comment = editText.getText().toString();

            String param = "";
            param = Communications.addParamString(param, "item_type", itemType);
            param = Communications.addParamInt(param, "item_id", offerId);
            // Grade 0 matches neither branch below, so it keeps "neutral".
            String type = "neutral";
            if (radioGrade == 1) {
                type = "positive";
            } else if (radioGrade == -1) {
                type = "negative";
            }

            param = Communications.addParamString(param, "rating_type", type);
            param = Communications.addParamString(param, "comment", comment);

            requestDataFromServer("add_rating", param, null, true, true);
        }
    }


    public void offerClick(View view) {
        // With a stored request and no usable offer id (<= 0), the details open from the JSON
        // already held (the offer only if one was parsed), with no server call. Otherwise the
        // offer is fetched by id.
        if(request != null && offerId <= 0){
            Intent intent = new Intent(this, RequestOfferDetailsActivity.class);
            intent.putExtra("request", request.toString());
            if (offer != null)
                intent.putExtra("offer", offer.toString());
            intent.putExtra("from", "rating");
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        } else {
            // Reached whenever offerId is positive or no request was stored, so the id sent can be
            // 0.
            requestDataFromServer("get_offer", Communications.addParamInt("", "offer_id", offerId), null, true, true);
        }
    }

    @Override
    protected void onResume() {
        // Reassigned on every resume, not only at creation.
        TAG = TAGM;
        super.onResume();
    }
}
