/*
 * Shows one request held as JSON: its title, first thumbnail, car line, part type, delivery zone,
 * seller question threads, winning offer and footer actions. designElements builds every view from
 * the request field. onResume asks the server for list_offers while the app's must-update flag is
 * set, and responseFromServer routes each reply by its action name, either rebuilding the screen,
 * refreshing the thread list or opening another screen. The request, messages and notification
 * fields are shared by designElements, onStart and the click handlers. When the request was
 * replaced or edited here, the up button hands it back as the result.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Images;
import ro.daldalio.pieseauto.data.Models;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.ReplacementSpanRedDot;
import ro.daldalio.pieseauto.utils.Utils;

public class RequestDetailsActivity extends BaseActivity {
    /**
     * The JSON every handler reads. It comes from the "request" intent extra or from the "cerere"
     * object of a list_offers reply. The cancel_winning_offer and get_comments replies edit it in
     * place.
     */
    JSONObject request;
    /**
     * Copied into the inherited TAG before both super.onCreate and super.onResume run.
     */
    private static String TAGM = "detaliu_cerere";
    /**
     * Message id taken from the "notification_type" extra; 0 means no thread is to be opened.
     */
    private long notificationToOpen = 0;
    /**
     * Row whose thread holds the notified message id; onStart clicks it.
     */
    private View openNotification;
    /**
     * Set when designElements finds the notified thread. It also stops later threads in the same
     * loop from replacing the first match, and onStart consumes it once and resets it.
     */
    private boolean autoClick = false;
    /**
     * Threads of the request, each a JSONArray of message objects. When it is null or empty,
     * sellersMessagesClick fetches get_comments instead of just opening the section.
     */
    JSONArray messages;
    /**
     * When true, the up button returns the current request JSON with RESULT_OK.
     */
    private boolean mustSendResult = false;

    /**
     * Registered as a field initializer, so it exists before the activity starts, as AndroidX
     * requires of registerForActivityResult. itemView launches RequestMessagesActivity through it.
     */
    ActivityResultLauncher<Intent> mStartCommentForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // An OK result means the thread may have changed. The request is then marked
                    // for return, the cached threads are dropped, and the comments are fetched
                    // again.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        mustSendResult = true;
                        messages = null;
                        String parameters = null;
                        parameters = Communications.addParamLong(parameters, "cerere_id", request.optLong("id"));
                        // The reply lands in the get_comments case of responseFromServer, which
                        // redraws the rows and opens the section.
                        requestDataFromServer("get_comments", parameters, null, true, true);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);

        // The action bar may be absent, so the title and back indicator are set only when there is
        // one.
        ActionBar bar=getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getResources().getString(R.string.activity_request_details_title));
            // The back indicator is a drawable rendered from a layout holding the left arrow and
            // the "back" text.
            bar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        // The screen is built before mustBeLoggedUser is called. If the request is empty,
        // designElements has already called finish.
        designElements();
        mustBeLoggedUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs only after designElements matched the notified thread. The section is opened with
        // sellersMessagesClick and the row is clicked, which launches RequestMessagesActivity for
        // that thread.
        if (autoClick)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("notification_type"))
            {
                // Passing null is allowed, because sellersMessagesClick ignores its view argument.
                sellersMessagesClick(null);
                if (openNotification != null)
                    openNotification.performClick();
            }
            // Reset so that a later onStart, such as returning from the messages screen, does not
            // open the thread again.
            autoClick = false;
        }
    }

    /**
     * Builds the whole screen from the request JSON. It runs from onCreate, after a list_offers
     * refresh and after a winner is cancelled. When the must-update flag is set, it keeps the
     * in-memory request, if there is one, instead of re-reading the intent extra. It always clears
     * that flag at the end.
     */
    protected void designElements()
    {
        Bundle extras = getIntent().getExtras();

        String requestJson = null;
        // With the flag set, a request held in memory has just been replaced or edited, so the
        // intent extra is ignored. A new screen, or a refresh that brought no request, reads it.
        if (!myApp.getMustUpdateRequest() || request == null) {
            if (extras != null) {
                requestJson = extras.getString("request");

                // The notification id is read only on this path, when the request itself comes
                // from the intent.
                if (extras.containsKey("notification_type")) {
                    String type = extras.getString("notification_type");

                    if (type != null && !type.isEmpty()) {
                        // Only the prefix is stripped before parsing, so "msg_added.question.57"
                        // gives 57. Whatever is left must be a plain number for parseLong.
                        type = type.replace("msg_added.question.", "");
                        notificationToOpen = Long.parseLong(type);
                    }
                }
            }

            // Starts as an empty object. If the extra is missing or is not valid JSON, it stays
            // empty, and the length check below then finishes the screen.
            request = new JSONObject();

            if (requestJson != null) {
                try {
                    request = new JSONObject(requestJson);
                } catch (JSONException jsonException) {

                }
            }
        }
        else
        {
            // The in-memory request differs from what the caller passed, so the up button must
            // return it.
            mustSendResult = true;
        }

        // An empty or null request closes the screen.
        if (request != null && request.length() > 0)
        {
            // A cancelled request shows its banner and hides the cancel button. The redo button is
            // laid out horizontally with a footer weight sum of 1, the messages zone is hidden,
            // and adding a rating or cancelling the winner is disabled.
            if (request.optInt("is_cancelled") > 0)
            {
                findViewById(R.id.cancel_banner).setVisibility(View.VISIBLE);
                findViewById(R.id.cancel).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.redo)).setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout)findViewById(R.id.footer_menu)).setWeightSum(1f);
                ((TextView)findViewById(R.id.redo_text)).setText(getResources().getString(R.string.request_redo_modify));
                ((TextView)findViewById(R.id.redo_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_height));
                findViewById(R.id.messages_zone).setVisibility(View.GONE);
                findViewById(R.id.ratting_add).setEnabled(false);
                findViewById(R.id.winner_cancel).setEnabled(false);
            }

            ((TextView)findViewById(R.id.title)).setText(request.optString("title"));

            // Only the "tb" thumbnail of the first image is shown here; showGallery passes the
            // whole array.
            JSONArray requestImages = request.optJSONArray("images");

            if (requestImages != null && requestImages.length() > 0)
            {
                findViewById(R.id.image).setVisibility(View.VISIBLE);
                ImageLoader imageLoader = new ImageLoader(RequestDetailsActivity.this);
                imageLoader.DisplayImage(requestImages.optJSONObject(0).optString("tb"), findViewById(R.id.image));
            }
            else
            {
                findViewById(R.id.image).setVisibility(View.GONE);
            }

            ((TextView)findViewById(R.id.car)).setText(Html.fromHtml("<b>" + getResources().getString(R.string.car) + "</b>: " +
                    request.optString("db_brand") + " " + request.optString("db_model") + " " +
                    request.optString("talon_an_fabricatie") + " " + request.optString("talon_tip_varianta") + " " + request.optString("motorizare") + " " + request.optString("talon_nr_identificare")));

            String text = "";

            // Both flags select the "both" text, and one flag alone selects new or used. With
            // neither flag, text stays "" and the line ends with the prefix string and a space.
            if (request.optInt("want_new") > 0 && request.optInt("want_second") > 0)
            {
                text = getResources().getString(R.string.new_or_used_both).toLowerCase();
            }
            else if (request.optInt("want_new") > 0)
            {
                text = getResources().getString(R.string.new_or_used_new).toLowerCase();
            }
            else if (request.optInt("want_second") > 0)
            {
                text = getResources().getString(R.string.new_or_used_used).toLowerCase();
            }

            text = "\u2022 " + getResources().getString(R.string.new_or_used_selected_before) + " " + text;

            ((TextView)findViewById(R.id.pieces_type)).setText(text);
            // db_city and db_county are filled from local tables in the list_offers case. When the
            // request comes from the intent, they are whatever the sender put there.
            text = "\u2022 " + getResources().getString(R.string.delivery_zone) + ": " + request.optString("db_city") + ", " + request.optString("db_county");
            ((TextView)findViewById(R.id.location)).setText(text);
            designQuestionsTitle();
            // Threads come inside the request here; the get_comments case later replaces them with
            // the reply's own "discussions".
            messages = request.optJSONArray("discussions");
            // Rows of an earlier run of this method are removed, so threads are not listed twice.
            ((LinearLayout)findViewById(R.id.messages_list)).removeAllViews();

            if (messages != null && messages.length() > 0)
            {
                findViewById(R.id.message_no_data).setVisibility(View.GONE);
                findViewById(R.id.message_line).setVisibility(View.GONE);

                View newView;

                for (int i=0; i<messages.length(); i++)
                {
                    // itemView returns null for a thread where no message has is_myself 0 except a
                    // first message with is_myself 1. Such threads get no row.
                    newView = itemView(messages.optJSONArray(i));
                    if (notificationToOpen > 0 && !autoClick)
                    {
                        // Matching is done by searching the serialized thread for the "messageid"
                        // key followed by the whole id (so 12 does not match 123), not by walking
                        // its objects.
                        if (messages.optJSONArray(i).toString().matches("(?s).*\"messageid\":"+notificationToOpen+"[,}].*"))
                        {
                            // This can be null when itemView skipped the matched thread; onStart
                            // checks for null before clicking.
                            openNotification = newView;
                            autoClick = true;
                        }
                    }
                    if (newView != null)
                        ((LinearLayout)findViewById(R.id.messages_list)).addView(newView);
                }
            }
            else
            {
                findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                findViewById(R.id.message_line).setVisibility(View.VISIBLE);
            }

            // relist_type decides the redo button. "readd" and "reopen" enable it with different
            // labels, and an empty value disables it. Any other value leaves it as the layout or
            // an earlier pass set it. Each branch also walks the children because setEnabled on a
            // ViewGroup does not reach its children.
            if (request.optString("relist_type").equals("readd"))
            {
                ((TextView)findViewById(R.id.redo_text)).setText(getResources().getString(R.string.request_redo_modify));
                findViewById(R.id.redo).setEnabled(true);
                findViewById(R.id.redo).setClickable(true);
                for (int i = 0; i < ((LinearLayout)findViewById(R.id.redo)).getChildCount(); i++)
                {
                    ((LinearLayout)findViewById(R.id.redo)).getChildAt(i).setEnabled(true);
                }
            }
            else if (request.optString("relist_type").equals("reopen"))
            {
                ((TextView)findViewById(R.id.redo_text)).setText(getResources().getString(R.string.request_redo_open));
                findViewById(R.id.redo).setEnabled(true);
                findViewById(R.id.redo).setClickable(true);
                for (int i = 0; i < ((LinearLayout)findViewById(R.id.redo)).getChildCount(); i++)
                {
                    ((LinearLayout)findViewById(R.id.redo)).getChildAt(i).setEnabled(true);
                }
            }
            else if (request.optString("relist_type").isEmpty())
            {
                findViewById(R.id.redo).setEnabled(false);
                findViewById(R.id.redo).setClickable(false);
                for (int i = 0; i < ((LinearLayout)findViewById(R.id.redo)).getChildCount(); i++)
                {
                    ((LinearLayout)findViewById(R.id.redo)).getChildAt(i).setEnabled(false);
                }
            }

            // A positive remake_id disables redo whatever relist_type says, matching the check at
            // the top of redoClick.
            if (request.optInt("remake_id") > 0)
            {
                findViewById(R.id.redo).setEnabled(false);
                findViewById(R.id.redo).setClickable(false);
                for (int i = 0; i < ((LinearLayout)findViewById(R.id.redo)).getChildCount(); i++)
                {
                    ((LinearLayout)findViewById(R.id.redo)).getChildAt(i).setEnabled(false);
                }
            }

            JSONObject offer = request.optJSONObject("offer");

            // The winner zone is shown only when the request carries an "offer" object. Otherwise
            // it is hidden, which is how a cancelled winner disappears on rebuild.
            if (offer != null)
            {
                findViewById(R.id.winner_zone).setVisibility(View.VISIBLE);
                ImageLoader imageLoader = new ImageLoader(RequestDetailsActivity.this);

                View offerView = findViewById(R.id.offer_data);
                offerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offerClick(v);
                    }
                });

                TextView tvWinner = offerView.findViewById(R.id.winner);
                ImageView imWinner = offerView.findViewById(R.id.image);
                TextView tvText = offerView.findViewById(R.id.text);
                TextView tvPrice = offerView.findViewById(R.id.text_price);
                ImageView ivType = offerView.findViewById(R.id.image_type);

                JSONArray items = offer.optJSONArray("items");
                JSONArray images;

                images = offer.optJSONArray("images");

                if (images != null && images.length() > 0)
                {
                    imWinner.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(images.optJSONObject(0).optString("tb"), imWinner);
                }
                else
                {
                    imWinner.setVisibility(View.GONE);
                }

                // The row's styling is reset every time: the winner label and type icon are
                // hidden, the typeface is normal and the background is white.
                tvWinner.setVisibility(View.GONE);
                tvText.setTypeface(null, Typeface.NORMAL);
                offerView.setBackgroundColor(getResources().getColor(android.R.color.white));
                ivType.setVisibility(View.GONE);

                text = "";

                // Any new_sh other than 1 is treated as used. This label is reused for every item
                // line below.
                if (offer.optInt("new_sh") == 1)
                    text += getResources().getString(R.string.part_new);
                else
                    text += getResources().getString(R.string.part_used);

                text += ":";

                String price = "";
                String unit;
                JSONObject item;

                // The first item gives the description and the first price line. For example,
                // price 150, currency_name C and um U give "<label>: 150 C / U", with "150 C" in
                // bold.
                if (items != null && (item = items.optJSONObject(0)) != null)
                {
                    tvText.setText(item.optString("description"));
                    unit = "/ " + item.optString("um");
                    price = item.optLong("price") + " " + item.optString("currency_name");
                }
                else
                {
                    // With no items, the price stays "" (an empty bold span) and the line reads
                    // "<label>:   / ".
                    unit = "/ ";
                }

                SpannableString boldPrice = new SpannableString(price);
                boldPrice.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                CharSequence priceText = TextUtils.concat(text, " ", boldPrice, " ", unit);

                // Each further item adds two lines: its description in blue, then the same label,
                // its bold price and its unit. Three items therefore give one line for the first
                // item and two lines for each of the other two.
                if (items != null && items.length() > 1)
                {
                    String itemUnit;

                    for (int i=1; i<items.length(); i++)
                    {
                        item = (JSONObject) items.opt(i);

                        Spannable itemDescription = new SpannableString(item.optString("description"));
                        itemDescription.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, item.optString("description").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        itemUnit = "/ " + item.optString("um");
                        String itemPrice = item.optLong("price") + " " + item.optString("currency_name");
                        SpannableString boldItemPrice = new SpannableString(itemPrice);
                        boldItemPrice.setSpan(new StyleSpan(Typeface.BOLD), 0, itemPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        priceText = TextUtils.concat(priceText, System.lineSeparator(), itemDescription, System.lineSeparator(), text, " ", boldItemPrice, " ", itemUnit);
                    }
                }

                tvPrice.setText(priceText);

                // Feedback already given on this offer disables adding another rating.
                if (offer.optInt("buyerfeedback") == 1)
                {
                    findViewById(R.id.ratting_add).setEnabled(false);
                }

                // With a winner, the cancel button is hidden and redo takes the whole footer, as
                // for a cancelled request.
                findViewById(R.id.cancel).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.redo)).setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout)findViewById(R.id.footer_menu)).setWeightSum(1f);

                JSONObject user = offer.optJSONObject("user");

                if (user != null)
                {
                    // A seller of 0, or a seller with no company object, gets only the "made by"
                    // prefix. A company of type "shop" is labelled as a shop, and any other type
                    // as a park.
                    if (user.optInt("seller") == 0)
                    {
                        text = getResources().getString(R.string.offer_made_by) + " ";
                        ((TextView)findViewById(R.id.offer_from)).setText(text);
                    }
                    else
                    {
                        JSONObject company = user.optJSONObject("company");

                        if (company != null)
                        {
                            text = getResources().getString(R.string.offer_made_by) + " " +
                                    (company.optString("type").equals("shop") ? getResources().getString(R.string.seller_type_shop)
                                            :
                                            getResources().getString(R.string.seller_type_park)) + ":";

                            ((TextView)findViewById(R.id.offer_from)).setText(text);
                        }
                        else
                        {
                            text = getResources().getString(R.string.offer_made_by) + " ";
                            ((TextView)findViewById(R.id.offer_from)).setText(text);
                        }
                    }

                    ((TextView)findViewById(R.id.username)).setText(user.optString("username"));

                    ((TextView)findViewById(R.id.stars)).setText(user.optString("score"));

                    // Unknown stars_class values leave whatever star drawable the view already
                    // had.
                    switch (user.optString("stars_class"))
                    {
                        case "stars_orange":
                            ((TextView)findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.mipmap.ic_star_orange_user_small, 0
                            );
                            break;

                        case "stars_purple":
                            ((TextView)findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.mipmap.ic_star_purple_user_small, 0
                            );
                            break;

                        case "stars_blue":
                            ((TextView)findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.mipmap.ic_star_blue_user_small, 0
                            );
                            break;

                        case "stars_green":
                            ((TextView)findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.mipmap.ic_star_green_user_small, 0
                            );
                            break;
                    }


                    ((TextView)findViewById(R.id.phone)).setText(Utils.phoneRender(user.optString("phone1")));
                }

                // The button shows the request's nr_offers count; allOfferClick loads the list
                // itself.
                text = getResources().getString(R.string.offers_all) + " (" + request.optInt("nr_offers") + ")";

                ((Button)findViewById(R.id.listOffers)).setText(text);
            }
            else
            {
                findViewById(R.id.winner_zone).setVisibility(View.GONE);
            }
        }
        else
            finish();

        // The "redo" extra is removed from the intent when used, so a later call of this method,
        // after a refresh or a winner cancel, does not trigger redoClick again.
        if (extras != null && extras.getBoolean("redo"))
        {
            getIntent().removeExtra("redo");
            redoClick(null);
        }

        // Cleared on every call, including the finish path, so onResume stops refreshing. A later
        // rebuild then reads the intent again unless a handler sets the flag first.
        myApp.setMustUpdateRequest(false);
    }

    private void designQuestionsTitle() {
        // With unread comments, the button shows the bold label, the total count, two spaces, and
        // the unread count carrying the ReplacementSpanRedDot span. For example, comments_count 5
        // and comments_unread_count 2 give "<label>: 5  2". Otherwise it shows the bold label and
        // the total only.
        if (request.optInt("comments_unread_count") > 0)
        {
            String text = getResources().getString(R.string.sellers_questions) + ":";
            Spannable boldLabel = new SpannableString(text);
            boldLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ReplacementSpanRedDot redDotSpan = new ReplacementSpanRedDot(this);

            String commentsCount = "" + request.optInt("comments_count");
            String unread = "" + request.optInt("comments_unread_count");
            Spannable unreadDot = new SpannableString(unread);
            unreadDot.setSpan(redDotSpan, 0, unread.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Button)findViewById(R.id.messages_button)).setText(TextUtils.concat(
                    boldLabel
                    , " "
                    , commentsCount
                    , "  "
                    , unreadDot
            ), TextView.BufferType.SPANNABLE);
        }
        else
        {
            ((Button)findViewById(R.id.messages_button)).setText(Html.fromHtml("<b>" + getResources().getString(R.string.sellers_questions) + ":</b> " + request.optInt("comments_count")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_details, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen with exit animations. The request is handed back only if it was
        // refreshed, edited or a thread changed here.
        if (id == android.R.id.home)
        {
            if (mustSendResult)
            {
                Intent intent = new Intent();
                intent.putExtra("request", request.toString());
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void responseFromServer(JSONObject response, String action) {

        // Each case matches an action name passed to requestDataFromServer in this class, and each
        // one hides the progress dialog pd.
        switch (action)
        {
            case "get_member_profile":
            {
                hideProgressDialog(pd);

                Intent intent = new Intent(RequestDetailsActivity.this, SellerDetailsActivity.class);
                // The whole profile reply is passed on; SellerDetailsActivity parses it.
                intent.putExtra("user", response.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
            break;
            case "list_offers":
            {
                // list_offers has two callers. onResume sends it while the must-update flag is
                // set, and that reply rebuilds this screen from its "cerere" object. allOfferClick
                // normally sends it with the flag clear, and that reply opens the offers list.
                if (myApp.getMustUpdateRequest())
                {
                    // A missing "cerere" sets request to null. designElements then falls back to
                    // the intent extra.
                    request = response.optJSONObject("cerere");

                    if (request != null)
                    {
                        //get more details about the request
                        if (request.has("marca_id"))
                        {
                            Brands.BrandsTable brandsTable = new Brands.BrandsTable(this);
                            brandsTable.open();
                            Brands.Brand brand = brandsTable.get(request.optLong("marca_id"));
                            brandsTable.close();
                            if (brand != null)
                            {
                                try {
                                    request.put("db_brand", brand.getName());
                                } catch (JSONException e) {

                                }
                            }
                        }

                        if (request.has("model_id"))
                        {
                            Models.ModelsTable modelsTable = new Models.ModelsTable(this);
                            modelsTable.open();
                            Models.Model model = modelsTable.get(request.optLong("model_id"));
                            modelsTable.close();
                            if (model != null)
                            {
                                try {
                                    request.put("db_model", model.getName());
                                } catch (JSONException e) {

                                }
                            }
                        }

                        if (request.has("judet_id"))
                        {
                            Counties.CountiesTable countiesTable = new Counties.CountiesTable(this);
                            countiesTable.open();
                            Counties.County county = countiesTable.get(request.optLong("judet_id"));
                            countiesTable.close();
                            if (county != null)
                            {
                                try {
                                    request.put("db_county", county.getName());
                                } catch (JSONException e) {

                                }
                            }
                        }

                        if (request.has("localitate_id"))
                        {
                            Cities.CitiesTable citiesTable = new Cities.CitiesTable(this);
                            citiesTable.open();
                            Cities.City city = citiesTable.get(request.optLong("localitate_id"));
                            citiesTable.close();
                            if (city != null)
                            {
                                try {
                                    request.put("db_city", city.getName());
                                } catch (JSONException e) {

                                }
                            }
                        }
                    }

                    // The flag is still set here, so designElements keeps this new request and
                    // then clears the flag.
                    designElements();

                    hideProgressDialog(pd);
                }
                else
                {
                    //copy - remove the offer data;
                    JSONObject requestObject = null;

                    try {
                        requestObject = new JSONObject(request.toString());
                        requestObject.remove("offer");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(RequestDetailsActivity.this, RequestOffersActivity.class);
                    intent.putExtra("from", "request");
                    intent.putExtra("data", response.toString());
                    intent.putExtra("request_type", 0);
                    intent.putExtra("request", requestObject != null ? requestObject.toString() : null);

                    hideProgressDialog(pd);

                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                }
            }
            break;
            case "cancel_winning_offer":
            {
                // The winner is dropped locally instead of being refetched: the offer is removed,
                // and is_solved and winner_id are set to 0. The three update flags are raised for
                // other screens.
                request.remove("offer");
                try {
                    request.put("is_solved", 0);
                    request.put("winner_id", 0);
                } catch (JSONException e) {

                }
                // The flag also makes the designElements call below keep this edited request
                // instead of re-reading the intent extra, which still holds the winner. It also
                // sets mustSendResult.
                myApp.setMustUpdateRequest(true);
                myApp.setMustUpdateRequestOffers(true);
                myApp.setMustUpdateRequests(true);
                hideProgressDialog(pd);
                designElements();
            }
            break;
            case "cerere_reopen":
            {
                // After a reopen, this screen closes and the requests list is brought back with
                // CLEAR_TOP.
                myApp.setMustUpdateRequests(true);
                Intent intent = new Intent(RequestDetailsActivity.this, RequestsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                hideProgressDialog(pd);
                finish();
            }
            break;
            case "get_comments":
            {
                try {
                    // The counts are stored in the request so that designQuestionsTitle, and later
                    // sellersMessagesClick, read the fresh values.
                    request.put("comments_unread_count", response.optInt("comments_unread_count"));
                    request.put("comments_count", response.optInt("comments_count"));
                } catch (JSONException e) {

                }

                designQuestionsTitle();

                messages = response.optJSONArray("discussions");

                ((LinearLayout)findViewById(R.id.messages_list)).removeAllViews();

                if (messages != null && messages.length() > 0)
                {
                    findViewById(R.id.message_no_data).setVisibility(View.GONE);
                    findViewById(R.id.message_line).setVisibility(View.GONE);

                    View newView;

                    for (int i=0; i<messages.length(); i++)
                    {
                        // Rows are rebuilt without the notification matching done in
                        // designElements.
                        newView = itemView(messages.optJSONArray(i));
                        if (newView != null)
                            ((LinearLayout)findViewById(R.id.messages_list)).addView(newView);
                    }
                }
                else
                {
                    findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.message_line).setVisibility(View.VISIBLE);
                }

                ((Button)findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                // The reply also opens the section, which is why sellersMessagesClick only sends
                // the request on this path.
                findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                hideProgressDialog(pd);
            }
            break;
        }
    }

    public View itemView(JSONArray thread)
    {
        // A null or empty thread gets no row.
        if (thread == null || thread.length() == 0)
            return null;
        JSONObject message = null;

        // Scans from the last message back. If none has is_myself 0, message ends as the first
        // message.
        for (int i=thread.length() - 1; i>=0; i--)
        {
            message = thread.optJSONObject(i);
            if (message.optInt("is_myself") == 0)
            {
                break;
            }
        }

        // A thread whose chosen message is the user's own gets no row.
        if (message != null && message.optInt("is_myself") == 1)
            return null;

        LayoutInflater inflater = LayoutInflater.from(RequestDetailsActivity.this);
        View row = inflater.inflate(R.layout.listview_request_messages_items, null);

        TextView tvText = row.findViewById(R.id.text);
        ImageView ivType = row.findViewById(R.id.image_type);

        if (message != null)
        {
            tvText.setText(message.optString("message"));
        }

        tvText.setTypeface(null, Typeface.NORMAL);
        // An unviewed message shows a blue dot and bold text.
        if (message != null && message.optInt("is_viewed") == 0)
        {
            ivType.setVisibility(View.VISIBLE);
            ivType.setBackgroundResource(R.mipmap.ic_dot_blue_verysmall);
            tvText.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            ivType.setVisibility(View.GONE);
        }

        if (message != null)
            ((TextView)row.findViewById(R.id.text_user)).setText(message.optString("username"));

        // The tag holds the whole thread, so the click handler can pass it serialized to
        // RequestMessagesActivity.
        row.setTag(thread);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RequestDetailsActivity.this, RequestMessagesActivity.class);
                intent.putExtra("messages", v.getTag().toString());
                intent.putExtra("request_id", request.optLong("id"));
                // Launched through the result launcher so that an OK result re-fetches the
                // comments.
                mStartCommentForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
        });

        return row;
    }

    public void redoClick(View view) {
        // The view is null when designElements calls this for the "redo" extra; only real taps are
        // tracked.
        if (view != null)
            sendEventsHitTracker("cerere_repostare");

        // A positive remake_id blocks reposting, as designElements already shows by disabling the
        // button.
        if (request.optInt("remake_id") > 0)
        {
            createSnackBar(getResources().getString(R.string.repost_error), R.id.content);
            return;
        }

        // "readd" builds a new request locally from this one's fields and images, stores it as the
        // app's current request, and opens StartActivity with "make_request_activity" and
        // CLEAR_TOP. "reopen" asks the server instead.
        if (request.optString("relist_type").equals("readd"))
        {
            pd = showProgressDialog();

            //readd
            Requests.Request newRequest = new Requests.Request();

            newRequest.setOldId(request.optLong("id"));
            newRequest.setCityId(request.optLong("localitate_id"));
            newRequest.setCityName(request.optString("db_city"));
            newRequest.setCountyId(request.optLong("judet_id"));
            newRequest.setCountyName(request.optString("db_county"));
            newRequest.setName(request.optString("title"));
            newRequest.setNew(request.optInt("want_new") == 1);
            newRequest.setUsed(request.optInt("want_second") == 1);
            // getLoggedUser is called without a null check; the screen relies on mustBeLoggedUser
            // having run in onCreate.
            newRequest.setUserId(myApp.getLoggedUser().getId());
            newRequest.setStatus(Requests.Request.STATUS_ACTIVE);

            CarRequests.CarRequest car = new CarRequests.CarRequest();

            car.setBrandId(request.optLong("marca_id"));
            car.setBrandName(request.optString("db_brand"));
            car.setEngine(request.optString("motorizare"));
            car.setModelId(request.optLong("model_id"));
            car.setModelName(request.optString("db_model"));
            car.setSerie(request.optString("talon_nr_identificare"));
            car.setUserId(myApp.getLoggedUser().getId());
            car.setVariant(request.optString("talon_tip_varianta"));
            car.setYear(request.optInt("talon_an_fabricatie"));
            // The car name joins brand, model, year, variant and engine with spaces, like the car
            // line in designElements but without the identification number.
            car.setName(car.getBrandName() + " " + car.getModelName() + " " + car.getYear() + " " + car.getVariant() + " " + car.getEngine());

            newRequest.setCar(car);

            ArrayList<Images.Image> images = new ArrayList<>();

            JSONArray requestImages = request.optJSONArray("images");

            if (requestImages != null && requestImages.length() > 0)
            {
                for (int i=0; i < requestImages.length(); i++)
                {
                    // The second argument counts from 1 in array order.
                    Images.Image image = new Images.Image("", i + 1);
                    JSONObject imageJson = requestImages.optJSONObject(i);
                    // The external id comes from the "id" field. Without it, the id is read from
                    // the "id" query parameter of the "original" URL, so ".../x?id=42" gives "42",
                    // and it is null when that parameter is absent.
                    if (imageJson.has("id"))
                        image.setExternalId(imageJson.optLong("id") + "");
                    else
                    {
                        Uri uri = Uri.parse(imageJson.optString("original"));
                        image.setExternalId(uri.getQueryParameter("id"));
                    }

                    image.setExternalPath(imageJson.optString("original"));
                    image.setThumbPath(imageJson.optString("tb"));
                    images.add(image);
                }
            }
            newRequest.setImages(images);

            myApp.setCurrentRequest(newRequest);

            Intent intent = new Intent(RequestDetailsActivity.this, StartActivity.class);
            intent.putExtra("make_request_activity", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            // The progress dialog shown above is hidden before this screen finishes.
            hideProgressDialog(pd);
            finish();
        }
        else if (request.optString("relist_type").equals("reopen"))
        {
            String parameters = "";
            parameters = Communications.addParamLong(parameters, "cerere_id", request.optLong("id"));

            requestDataFromServer("cerere_reopen", parameters, null, true, true);
        }
        else
            createSnackBar(getResources().getString(R.string.repost_error), R.id.content);
    }

    public void cancelClick(View view) {
        if (view != null)
            sendEventsHitTracker("cerere_anulare");

        // The request goes to the cancel dialog as JSON; no result from that dialog is handled
        // here.
        Intent intent = new Intent(RequestDetailsActivity.this, Dialog_RequestCancelActivity.class);
        intent.putExtra("request", request.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void cancelWinnerClick(View view) {
        String text = getResources().getString(R.string.cancel_winner_question);
        // The yes button is given the string "cancelWinner", the name of the method below, and the
        // no button an empty string.
        alert = createAlertDialog(text, 0, 0,
                R.string.yes, "cancelWinner",
                R.string.no, "");

        alert.show();
    }

    public void cancelWinner()
    {
        sendEventsHitTracker("anuleaza_castigator_cerere");

        String parameters = null;
        // The winner_id of the request is sent as offer_id. The reply is handled by the
        // cancel_winning_offer case.
        parameters = Communications.addParamLong(parameters, "offer_id", request.optLong("winner_id"));
        requestDataFromServer("cancel_winning_offer", parameters, null, true, true);
    }

    public void addRatingClick(View view) {
        if (view != null)
            sendEventsHitTracker("adauga_calificativ_cerere");

        Intent intent = new Intent(RequestDetailsActivity.this, RatingAddActivity.class);
        JSONObject offer = request.optJSONObject("offer");

        // The offer is sent only when a winner exists; the request is always sent.
        if (offer != null)
            intent.putExtra("offer", offer.toString());
        intent.putExtra("request", request.toString());

        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void sellersMessagesClick(View view) {
        // Toggles on the visibility of messages_text. While GONE it opens: directly when there are
        // no comments or threads are cached, and through get_comments otherwise. While VISIBLE it
        // closes and shows the down arrow. INVISIBLE does nothing.
        switch (findViewById(R.id.messages_text).getVisibility())
        {
            case View.GONE:
            {
                if (request.optInt("comments_count") == 0)
                {
                    findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.message_line).setVisibility(View.VISIBLE);
                    ((Button)findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                    findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                }
                else if (messages == null || messages.length() == 0)
                {
                    String parameters = null;
                    parameters = Communications.addParamLong(parameters, "cerere_id", request.optLong("id"));
                    requestDataFromServer("get_comments", parameters, null, true, true);
                }
                else
                {
                    ((Button)findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                    findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                }
            }
            break;

            case View.VISIBLE:
            {
                ((Button)findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down_blue_small, 0);
                findViewById(R.id.messages_text).setVisibility(View.GONE);
            }
            break;
        }
    }

    public void offerClick(View view) {
        //copy - remove the offer data;
        JSONObject requestObject = null;

        try {
            // As in the list_offers case, a string round trip copies the request so removing
            // "offer" leaves the screen's request intact. The offer itself is passed as its own
            // extra.
            requestObject = new JSONObject(request.toString());
            requestObject.remove("offer");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(RequestDetailsActivity.this, RequestOfferDetailsActivity.class);
        intent.putExtra("from", "request");

        if (requestObject != null)
            intent.putExtra("request", requestObject.toString());

        JSONObject offerObj = request.optJSONObject("offer");
        if (offerObj != null)
            intent.putExtra("offer", offerObj.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void sellerInfo(View view) {
        // Nothing happens without an offer. Without a user object, only per_page is sent.
        JSONObject offer = request.optJSONObject("offer");
        if (offer != null)
        {
            JSONObject user = offer.optJSONObject("user");
            String parameters = "";

            if (user != null)
                parameters = Communications.addParamString(parameters, "user_id", user.optString("user_id"));

            parameters = Communications.addParamInt(parameters, "per_page", 20);
            requestDataFromServer("get_member_profile", parameters, null, true, true);
        }
    }

    /**
     * It normally runs with the must-update flag clear, so the list_offers reply opens
     * RequestOffersActivity with 20 offers per page.
     */
    public void allOfferClick(View view) {
        String parameters = null;
        parameters = Communications.addParamLong(parameters, "cerere_id", request.optLong("id"));
        parameters = Communications.addParamInt(parameters, "prefered_only", 0);
        parameters = Communications.addParamInt(parameters, "cerere_details", 1);
        parameters = Communications.addParamInt(parameters, "page", 1);
        parameters = Communications.addParamInt(parameters, "per_page", 20);
        requestDataFromServer("list_offers", parameters, null, true, true);
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();

        // Only the "cerere" object of this reply is used, so one offer per page is enough. The
        // refresh happens on every resume until designElements clears the flag.
        if (myApp.getMustUpdateRequest())
        {
            String parameters = null;
            parameters = Communications.addParamLong(parameters, "cerere_id", request.optLong("id"));
            parameters = Communications.addParamInt(parameters, "prefered_only", 0);
            parameters = Communications.addParamInt(parameters, "cerere_details", 1);
            parameters = Communications.addParamInt(parameters, "page", 1);
            parameters = Communications.addParamInt(parameters, "per_page", 1);
            requestDataFromServer("list_offers", parameters, null, true, true);
        }
    }

    public void showGallery(View view) {
        if (view != null)
            sendEventsHitTracker("galerie_cerere");

        Intent intent = new Intent(RequestDetailsActivity.this, RequestOfferImageActivity.class);

        // The full image array is passed; the extra is omitted when the request has no images.
        JSONArray images = request.optJSONArray("images");
        if (images != null)
            intent.putExtra("images", images.toString());

        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }
}
