/*
 * Shows one offer made on a parts request and lets the user act on it: check its items and accept
 * them, mark the offer preferred, open the seller profile, cancel a chosen winner, add a rating,
 * and exchange messages with photos. settingsElements reads the request and offer JSON from the
 * intent extras and builds the views from them. Each handler sends an action through
 * requestDataFromServer, and responseFromServer updates the shared offer, messages and flags under
 * the same action name. Home and back return is_prefered, comments_unread_count and
 * get_from_server to the caller only after sendResponseToParent has been set by one of those
 * replies.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.ReplacementSpanRedDot;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/**
 * Screen class. It is also the change listener for every item checkbox, so that the checked state
 * of each row is written back into the offer's items before acceptOffer reads it.
 */
@SuppressWarnings({"ConstantConditions", "SwitchStatementWithoutDefaultBranch"})
public class RequestOfferDetailsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    // Request the offer belongs to. It is an empty object when the extra is missing. Its winner_id
    // and is_cancelled decide whether the action buttons are shown, and it is edited locally after
    // a winner is cancelled.
    private JSONObject request;
    // Offer shown on this screen. It starts as the offer extra and is replaced by its offer_full
    // member when one is present. Every handler below reads it.
    private JSONObject offer;
    // When true, home and back set RESULT_OK with the offer's preferred flag and unread count.
    // Replies that change either of these set it.
    private boolean sendResponseToParent = false;
    // replyid is the message a new message answers. It starts at the offer's messageid and is
    // overwritten by each message from the other side that is drawn. messageId holds the same last
    // id and is sent with comment_viewed.
    private long replyid = 0, messageId = 0;
    // messages is the thread as JSON. messImages holds the photos picked for the next message, as
    // objects with a path key.
    private JSONArray messages, messImages;
    private String from;
    // Cleared by messageView when a message from the other side has is_viewed other than 1. While
    // it is false, opening the thread marks it read on the server.
    private boolean allViewed = true;

     // True while a message with photos is in its first, validate-only round. The reply to that
     // round sends the same request again with the files attached.
     Boolean validateOnly = false;
    // Parameters of the pending comment_add, kept so that the second round of a message with
    // photos can reuse them.
    String paramsRequest = null;
    // Message id taken from a notification_type extra. 0 means no message is to be opened.
    private long notificationToOpen = 0;
    // Set when the notified message is drawn, so that onStart opens the thread once and then
    // clears it.
    private boolean autoClick = false;
    private View openNotification;
    // Sent back to the caller as get_from_server. It is set once a message has been posted.
    private boolean getFromServer = false;
    // Assigned to TAG in onCreate and in onResume.
    private static String TAGM = "detaliu_oferta";


    // Receives the result of the picture screens opened by takePicture. The thread is opened first
    // whatever the result code. On RESULT_OK with data, the images extra replaces messImages and
    // the first image becomes a thumbnail on the photo button. When no images come back, the grey
    // camera icon and its padding are restored.
    ActivityResultLauncher<Intent> mStartPictureForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (findViewById(R.id.messages_text).getVisibility() == View.GONE) {
                        messagesClick(null);
                        //scroll down
                        if (openNotification != null) {
                            // The scroll is posted with a 100 ms delay so that it runs after the
                            // thread has been made visible, not in the middle of that change.
                            findViewById(R.id.scrollView).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, openNotification.getBottom());
                                }
                            }, 100);
                        }
                    }
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            try {
                                // If the extra cannot be parsed, messImages keeps its previous
                                // list.
                                messImages = new JSONArray(intent.getStringExtra("images"));
                            } catch (JSONException e) {
                            }
                            if (messImages != null && messImages.length() > 0) {
                                // Both sides of the thumbnail come from the same button_height
                                // dimension, so the thumbnail is square.
                                int width = Utils.dpToPx(RequestOfferDetailsActivity.this, (int) getResources().getDimension(R.dimen.button_height));
                                int height = Utils.dpToPx(RequestOfferDetailsActivity.this, (int) getResources().getDimension(R.dimen.button_height));
                                // Only the first picked image is shown. Its path is read as a
                                // content Uri on Q and later and as a file path on older versions.
                                String imagePath = ((JSONObject) (messImages.opt(0))).optString("path");
                                Bitmap bitmap = null;
                                // -2 means "do not rotate". The Q and later path never changes it,
                                // so a thumbnail from the content resolver is used as returned.
                                // Only the file path on older versions reads a rotation, and any
                                // value above -1 is applied below to a decoded bitmap.
                                int rotation = -2;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    Uri image = Uri.parse(imagePath);
                                    if (image != null) {
                                        Size size = new Size(width, height);
                                        try {
                                            // If the thumbnail cannot be loaded, bitmap stays null
                                            // and the button gets no image.
                                            bitmap = getContentResolver().loadThumbnail(image, size, null);
                                        } catch (IOException e) {
                                        }
                                    }

                                } else {
                                    bitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, width, height);
                                    rotation = ImageUtils.getImageRotation(imagePath, myApp);
                                }
                                // A rotation of 0 or more is applied through a matrix to a new
                                // filtered bitmap. For example, 90 turns a 120 by 80 bitmap into
                                // one of 80 by 120.
                                if (rotation > -1 && bitmap != null) {
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(rotation);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                }
                                ((ImageButton) findViewById(R.id.message_image)).setImageBitmap(bitmap);
                                // Padding is removed so that the thumbnail fills the button. The
                                // branch below puts the padding back together with the camera
                                // icon.
                                findViewById(R.id.message_image).setPadding(0, 0, 0, 0);
                            } else {
                                ((ImageButton) findViewById(R.id.message_image)).setImageDrawable(ResourcesCompat.getDrawable(myApp.getResources(), R.mipmap.ic_camera_lightgrey, null));
                                findViewById(R.id.message_image).setPadding((int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding));
                            }
                        }
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is assigned before super.onCreate so that it is already set while the base class
        // runs.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offer_details);
        ActionBar aBar = getSupportActionBar();

        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setTitle(getResources().getString(R.string.activity_request_offer_details_title));
        }
        Bundle extras = getIntent().getExtras();
        from = null;
        if (extras != null) {
            from = extras.getString("from");
        }
        if (getSupportActionBar() != null) {
            // The up indicator reads "back" when the screen was opened from ratings, a request or
            // notifications. In every other case it shows this screen's own home label.
            if (from != null && (from.equals("rating") || from.equals("request") || from.equals("notifications"))) {
                getSupportActionBar().setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
            } else {
                getSupportActionBar().setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.activity_request_offer_details_home));
            }
        }

        // On devices with no camera the photo button is hidden, so takePicture cannot be reached
        // from it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // no camera on this device
            findViewById(R.id.message_image).setVisibility(View.GONE);

        }

        // The message box wraps its text and grows from 2 to 20 lines, with a vertical scroll bar
        // beyond that.
        EditText message_text = findViewById(R.id.message);
        message_text.setHorizontallyScrolling(false);
        message_text.setLines(2);
        message_text.setMinLines(2);
        message_text.setMaxLines(20);
        message_text.setVerticalScrollBarEnabled(true);

        // messImages starts empty before rendering. A saved draft text and a saved image list then
        // replace the defaults. A saved list that fails to parse leaves the array empty.
        messImages = new JSONArray();
        settingsElements(true);
        mustBeLoggedUser();
        //get text content for rotation
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString("message_text");
            String savedImages = savedInstanceState.getString("message_img");
            if (text != null) {
                ((EditText) findViewById(R.id.message)).setText(text);
            }
            if (savedImages != null) {
                try {
                    messImages = new JSONArray(savedImages);
                } catch (JSONException e) {
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // autoClick is only true when settingsElements drew the message named by the notification.
        // The thread opens and scrolls to that message once, and the flag is cleared so that later
        // starts do not repeat this.
        if (autoClick) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("notification_type")) {
                messagesClick(null);
                //scroll down
                if (openNotification != null) {
                    findViewById(R.id.scrollView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, openNotification.getBottom());
                        }
                    }, 100);
                }
            }
            autoClick = false;
        }

    }

    // Builds the screen from request and offer. With getData true it first rebuilds both from the
    // extras and reads the notification message id. With false, used after a winner is cancelled,
    // it redraws from the current fields without reading the extras.
    protected void settingsElements(boolean getData) {
        Bundle extras = getIntent().getExtras();
        if (getData) {
            request = new JSONObject();
            offer = new JSONObject();
            if (extras != null) {

                try {
                    if (extras.containsKey("request")) {
                        String requestText = extras.getString("request");
                        if (requestText != null) {
                            request = new JSONObject(requestText);
                        }
                    }
                    if (extras.containsKey("offer")) {
                        String offerText = extras.getString("offer");
                        if (offerText != null) {
                            offer = new JSONObject(offerText);
                        }
                    }
                    if (extras.containsKey("notification_type")) {
                        String notificationType = extras.getString("notification_type");
                        if (notificationType != null) {
                            //from notification
                            if (notificationType.contains("msg_added.question.")) {
                                // The id follows the prefix. For example, "msg_added.comment.45"
                                // gives 45. Question and comment notifications are handled the
                                // same way.
                                notificationToOpen = Long.parseLong(notificationType.replace("msg_added.question.", ""));
                            } else if (notificationType.contains("msg_added.comment.")) {
                                notificationToOpen = Long.parseLong(notificationType.replace("msg_added.comment.", ""));
                            }
                        }
                    }


                } catch (JSONException e) {
                }
            }
        }
        // Action buttons are hidden once a winner is chosen or the request is cancelled. Without
        // request data, they are hidden when the screen is opened from the rating queue. A re-render
        // after the winner is cancelled shows them again.
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        if (request != null && request.length() > 0) {
            //se adjudeca oferta
            if (request.optLong("winner_id") > 0) {
                findViewById(R.id.buttons).setVisibility(View.GONE);
            }
            //se anuleaza cererea
            if (request.optLong("is_cancelled") > 0) {
                findViewById(R.id.buttons).setVisibility(View.GONE);
            }
        } else {
            //daca nu detinem request-ul si venim din coada de calificative
            if (from != null && from.equals("rating")) {
                findViewById(R.id.buttons).setVisibility(View.GONE);
            }
        }


        if (offer != null && offer.length() > 0) {
            // The first reply goes to the offer itself. messageView moves replyid on to later
            // messages from the other side.
            replyid = offer.optLong("messageid");
            // Items and images are read before the offer may be replaced by offer_full below, so
            // they come from the outer object.
            JSONArray items = offer.optJSONArray("items");
            JSONArray images = offer.optJSONArray("images");

            if (items != null) {
                LinearLayout content = findViewById(R.id.content);
                // A re-render drops the rows it drew before.
                content.removeAllViews();
                for (int i = 0; i < items.length(); i++) {
                    try {
                        // Items with no checked flag are marked checked, so that every row starts
                        // ticked and acceptOffer counts them.
                        if (!items.optJSONObject(i).has("checked")) {
                            items.optJSONObject(i).put("checked", true);
                        }
                    } catch (JSONException e) {
                    }
                    // Each row's index becomes its checkbox tag, which onCheckedChanged uses to
                    // find the item again.
                    content.addView(itemView(items.optJSONObject(i), i, images, content), i);
                }

            }

            //full offer
            if (offer.has("offer_full")) {
                // From here on, and in every handler, offer is the full object whenever the extra
                // carried one.
                offer = offer.optJSONObject("offer_full");
            }

            if (offer != null) {

                // A winning offer shows the winner banner and zone and hides the action buttons,
                // except when the screen was opened from ratings, where both are hidden. Adding a
                // rating is disabled once buyerfeedback is 1.
                if (offer.optInt("winner") > 0) {
                    if (from != null && from.equals("rating")) {
                        findViewById(R.id.winner_banner).setVisibility(View.GONE);
                        findViewById(R.id.winner_zone).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.winner_banner).setVisibility(View.VISIBLE);
                        findViewById(R.id.winner_zone).setVisibility(View.VISIBLE);
                        if (offer.optInt("buyerfeedback") == 1) {
                            findViewById(R.id.ratting_add).setEnabled(false);
                        }
                        //ascunde butoanele
                        findViewById(R.id.buttons).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.winner_banner).setVisibility(View.GONE);
                    findViewById(R.id.winner_zone).setVisibility(View.GONE);
                }
                JSONObject user = offer.optJSONObject("user");
                if (user != null) {
                    String text = getResources().getString(R.string.offer_made_by) + " ";
                    // A buyer gets the plain "offer made by" label. A seller with a company gets
                    // the shop or park type followed by a colon.
                    if (user.optInt("seller") == 0) {
                        ((TextView) findViewById(R.id.offer_from)).setText(text);
                    } else {
                        JSONObject company = user.optJSONObject("company");
                        if (company != null) {
                            text += company.optString("type").equals("shop") ? getResources().getString(R.string.seller_type_shop) : getResources().getString(R.string.seller_type_park);
                            text += ":";
                            ((TextView) findViewById(R.id.offer_from)).setText(text);
                        } else {
                            ((TextView) findViewById(R.id.offer_from)).setText(text);
                        }
                    }
                    ((TextView) findViewById(R.id.username)).setText(user.optString("username"));
                    ((TextView) findViewById(R.id.stars)).setText(user.optString("score"));
                    // stars_class chooses the star icon next to the score. An unknown class keeps
                    // whatever icon the layout has.
                    switch (user.optString("stars_class")) {
                        case "stars_blue":
                            ((TextView) findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_blue_user_small, 0);
                            break;
                        case "stars_green":
                            ((TextView) findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_green_user_small, 0);
                            break;
                        case "stars_purple":
                            ((TextView) findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_purple_user_small, 0);
                            break;
                        case "stars_orange":
                            ((TextView) findViewById(R.id.stars)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_star_orange_user_small, 0);
                            break;
                    }
                    ((TextView) findViewById(R.id.phone)).setText(Utils.phoneRender(user.optString("phone1")));
                }

                // Each expandable fills one section by its name: warranty, return or shipping. Its
                // button shows the bold label_name, a colon and label_value, and its text view
                // shows the html. Unknown names are skipped.
                JSONArray expandables = offer.optJSONArray("expandables");
                if (expandables != null) {

                    for (int i = 0; i < expandables.length(); i++) {
                        JSONObject expandable = expandables.optJSONObject(i);
                        switch (expandable.optString("name")) {
                            case "warranty":
                                ((Button) findViewById(R.id.guaranty_button)).setText(Html.fromHtml("<b>" + expandable.optString("label_name") + ":</b> " + expandable.optString("label_value")));
                                ((TextView) findViewById(R.id.guaranty_text)).setText(Html.fromHtml(expandable.optString("html")));

                                break;
                            case "return":
                                ((Button) findViewById(R.id.return_to_button)).setText(Html.fromHtml("<b>" + expandable.optString("label_name") + ":</b> " + expandable.optString("label_value")));
                                ((TextView) findViewById(R.id.return_to_text)).setText(Html.fromHtml(expandable.optString("html")));

                                break;
                            case "shipping":
                                ((Button) findViewById(R.id.dispatch_button)).setText(Html.fromHtml("<b>" + expandable.optString("label_name") + ":</b> " + expandable.optString("label_value")));
                                ((TextView) findViewById(R.id.dispatch_text)).setText(Html.fromHtml(expandable.optString("html")));
                                break;
                        }

                    }
                }

                //messages
                if (offer.optInt("comments_unread_count") > 0) {
                    String text = getResources().getString(R.string.messages) + ":";
                    SpannableString boldLabel = new SpannableString(text);
                    boldLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ReplacementSpanRedDot replacementSpan = new ReplacementSpanRedDot(this);
                    String commentsCount = "" + offer.optInt("comments_count");
                    Button btn = findViewById(R.id.messages_button);
                    String unread = "" + offer.optInt("comments_unread_count");
                    SpannableString unreadDot = new SpannableString(unread);
                    unreadDot.setSpan(replacementSpan, 0, unread.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    btn.setText(TextUtils.concat(boldLabel, " ", commentsCount, "  ", unreadDot), TextView.BufferType.SPANNABLE);
                } else {
                    ((Button) findViewById(R.id.messages_button)).setText(Html.fromHtml("<b>" + getResources().getString(R.string.messages) + ":</b> " + offer.optInt("comments_count")));
                }
                messages = offer.optJSONArray("comments");

                if (messages != null && messages.length() != 0) {
                    LinearLayout messageParent = findViewById(R.id.messages_text);
                    // A re-render drops the message views it drew before, which sit ahead of
                    // message_no_data.
                    messageParent.removeViews(0, messageParent.indexOfChild(findViewById(R.id.message_no_data)));
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.optJSONObject(i);
                        if (message != null) {
                            View view = messageView(message, messageParent);
                            // Only the first drawn message whose id equals the notification id is
                            // remembered, because autoClick then blocks any later match.
                            if (notificationToOpen > 0 && !autoClick) {
                                //scroll to that message
                                if (message.optLong("messageid") == notificationToOpen) {
                                    openNotification = view;
                                    autoClick = true;
                                }
                            }
                            // Inserting at i keeps the messages in order and ahead of
                            // message_no_data.
                            messageParent.addView(view, i);
                        }
                    }
                } else {
                    // With no messages, allViewed goes back to true so that opening the thread
                    // does not send a read mark.
                    allViewed = true;
                    findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                }
            }
        }
        // The preferred button is redrawn on each render from the current is_prefered value.
        designPreferredButton();
    }

    // is_prefered 1 shows the saved text in bold with a check icon. Any other value shows the
    // plain save text with no icon.
    private void designPreferredButton() {
        Button saveButton = findViewById(R.id.save);

        if (offer.optInt("is_prefered") == 1) {
            saveButton.setText(getResources().getString(R.string.preferred_saved));
            saveButton.setTypeface(null, Typeface.BOLD);
            saveButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_checkbox_check_blue_small, 0, 0, 0);

        } else {
            saveButton.setText(getResources().getString(R.string.preferred_save));
            saveButton.setTypeface(null, Typeface.NORMAL);
            saveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        }
    }

    // Builds one item row. The condition line, which is new or used, in stock or on demand, and
    // company or person, comes from the offer, so every row shows the same line. Only the first
    // row shows the offer's first thumbnail and the image count.
    private View itemView(JSONObject item, int position, JSONArray images, ViewGroup parent) {
        View content = LayoutInflater.from(this).inflate(R.layout.listview_request_offer_details_items, parent, false);

        //title
        ((TextView) content.findViewById(R.id.title)).setText(item.optString("description"));
        //type stock invoice

        String stockinvoice = "";
        if (offer.optInt("new_sh") == 1) {
            stockinvoice += getResources().getString(R.string.part_new);
        } else {
            stockinvoice += getResources().getString(R.string.part_used);
        }
        if (offer.optInt("availability") == 1) {
            stockinvoice += ", " + getResources().getString(R.string.stock);
        } else {
            stockinvoice += ", " + getResources().getString(R.string.on_demand);
        }
        if (offer.optInt("billing") == 1) {
            stockinvoice += ", " + getResources().getString(R.string.company);
        } else {
            stockinvoice += ", " + getResources().getString(R.string.person);
        }
        stockinvoice += ": ";
        ((TextView) content.findViewById(R.id.type_stock_invoice)).setText(stockinvoice);
        CheckBox check = content.findViewById(R.id.item_check);
        // The default of true matches the flag that settingsElements adds to items that have none.
        check.setChecked(item.optBoolean("checked", true));
        check.setTag(position);
        check.setOnCheckedChangeListener(this);


        //images
        if (position == 0) {
            if (images != null && images.length() > 0) {
                content.findViewById(R.id.imageContainer).setVisibility(View.VISIBLE);
                // A new ImageLoader is created for each call and loads the first image's tb
                // thumbnail.
                new ImageLoader(this).DisplayImage(images.optJSONObject(0).optString("tb"), content.findViewById(R.id.image));
                ((TextView) content.findViewById(R.id.imageText)).setText(String.format(Locale.ENGLISH, "%d %s", images.length(), getString(R.string.images)));
            } else {
                content.findViewById(R.id.imageContainer).setVisibility(View.GONE);
            }
        } else {
            // Rows after the first hide only the image view. The first row hides the whole image
            // container when there are no images.
            content.findViewById(R.id.image).setVisibility(View.GONE);
        }
        int textHeight = getResources().getDimensionPixelSize(R.dimen.text_height_small);
        String unit = "/ " + item.optString("um");
        SpannableString unitSpan = new SpannableString(unit);
        unitSpan.setSpan(new AbsoluteSizeSpan(textHeight), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // For price 250 and currency "EUR", the text is "250 EUR". Bold covers all of it, and the
        // superscript and small size cover indexes 4 to 7, which start after the digits and the
        // space.
        String price = item.optLong("price") + " " + item.optString("currency_name");
        SpannableString priceSpan = new SpannableString(price);
        priceSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpan.setSpan(new SuperscriptSpan(), String.valueOf(item.optLong("price")).length() + 1, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpan.setSpan(new AbsoluteSizeSpan(textHeight), String.valueOf(item.optLong("price")).length() + 1, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        ((TextView) content.findViewById(R.id.price)).setText(TextUtils.concat(priceSpan, " ", unitSpan));
        return content;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_offer_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home sends the same result as back when sendResponseToParent is set, then closes the
        // screen with the exit animation.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (sendResponseToParent) {
                Intent data = new Intent();
                data.putExtra("is_prefered", offer.optInt("is_prefered"));
                data.putExtra("comments_unread_count", offer.optInt("comments_unread_count"));
                data.putExtra("get_from_server", getFromServer);

                setResult(RESULT_OK, data);
            }

            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result carries the current preferred flag, the unread count (0 once the thread has
        // been marked read) and whether a message was posted.
        if (sendResponseToParent) {
            Intent data = new Intent();
            data.putExtra("is_prefered", offer.optInt("is_prefered"));
            data.putExtra("comments_unread_count", offer.optInt("comments_unread_count"));
            data.putExtra("get_from_server", getFromServer);

            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    public void responseFromServer(JSONObject response, String action) {
        // Handles the reply to each action sent from this screen. The action name selects the
        // case.
        switch (action) {

            case "comment_add":
                // The first reply to a message with photos ends the validate-only round. The
                // request is sent again with validate_only 0 and each picked image compressed and
                // scaled to the maximum size in the preferences. Images whose compression returns
                // null are left out.
                if (validateOnly) {
                    paramsRequest = Communications.addParamInt(paramsRequest, "validate_only", 0);
                    List<String> files = new ArrayList<>();
                    if (messImages != null && messImages.length() > 0) {
                        for (int i = 0; i < messImages.length(); i++) {
                            File f = ImageUtils.compressAndScale(this, ((JSONObject) (messImages.opt(i))).optString("path"), UtilsPreferences.getImageMaxWidth(myApp), UtilsPreferences.getImageMaxHeight(myApp));
                            if (f != null) {
                                files.add(f.getAbsolutePath());
                            }
                        }
                    }
                    requestDataFromServer("comment_add", paramsRequest, files, false, true);
                    // Cleared so that the reply to the second round goes to the branch below.
                    validateOnly = false;

                } else {
                    // This local getFromServer hides the field of the same name. It becomes true
                    // only when photos were sent, and then the thread is reloaded from the server
                    // instead of being extended locally.
                    boolean getFromServer = false;
                    if (messages == null) {
                        messages = new JSONArray();
                    }
                    if (messImages != null && messImages.length() > 0) {
                        for (int i = 0; i < messImages.length(); i++) {
                            // For each picked image whose source file exists, a file of the same
                            // name in the app's files directory is deleted. messImages is then
                            // emptied.
                            File fi = new File(((JSONObject) (messImages.opt(i))).optString("path"));
                            if (fi.exists()) {
                                File here = new File(myApp.getFilesDir(), fi.getName());
                                if (here.exists()) {
                                    here.delete();
                                }
                            }
                        }
                        messImages = new JSONArray();
                        getFromServer = true;
                    }
                    // A text-only message is appended locally. It uses the text still in the box,
                    // marks itself as own and viewed, and takes the id and images from the reply.
                    // It is inserted after the messages already shown, ahead of message_no_data.
                    // The box must be read here, before it is cleared below.
                    if (!getFromServer) {
                        JSONArray images = response.optJSONArray("images");
                        JSONObject comment = new JSONObject();
                        try {
                            comment.put("message", ((EditText) findViewById(R.id.message)).getText().toString());
                            comment.put("is_myself", 1);
                            comment.put("is_viewed", 1);
                            comment.put("messageid", response.optLong("new_msg_id"));
                            comment.put("images", images);
                            messages.put(comment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LinearLayout messageParent = findViewById(R.id.messages_text);
                        messageParent.addView(messageView(comment, messageParent), messages.length() - 1);
                    }

                    if (messages.length() > 0) {
                        findViewById(R.id.message_no_data).setVisibility(View.GONE);
                    }

                    ((EditText) findViewById(R.id.message)).setText("");
                    ((ImageButton) findViewById(R.id.message_image)).setImageDrawable(ResourcesCompat.getDrawable(myApp.getResources(), R.mipmap.ic_camera_lightgrey, null));
                    findViewById(R.id.message_image).setPadding((int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding));
                    // The send state is reset, and the caller will be told that a message was
                    // posted.
                    validateOnly = false;
                    paramsRequest = null;
                    sendResponseToParent = true;
                    this.getFromServer = true;

                    // With photos, get_comments reloads the thread, and its reply hides the
                    // progress dialog. Without photos, the dialog is hidden here.
                    if (getFromServer) {
                        //show new messages
                        requestDataFromServer("get_comments", Communications.addParamLong(null, "offer_id", this.offer.optLong("messageid")), null, false, true);
                    } else {
                        hideProgressDialog(pd);
                    }
                }
                break;

            case "get_comments":
                // messages is replaced by the server's list. If that list cannot be parsed, it
                // stays an empty array.
                messages = new JSONArray();
                try {
                    messages = new JSONArray(response.optString("comments"));
                } catch (JSONException e) {
                }
                if (messages.length() == 0) {
                    findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject shownMessage = new JSONObject();
                        long shownId = -1;
                        JSONArray shownImages = null;
                        try {
                            // Each server message is compared with the view at the same index
                            // through the message id stored in its tag. A missing child or
                            // message_no_data leaves shownId at -1. For example, with views for
                            // ids 10 and 11 and a server list of 10, 11 and 12, only a view for 12
                            // is inserted, at index 2.
                            shownMessage = (JSONObject) ((LinearLayout) findViewById(R.id.messages_text)).getChildAt(i).getTag();
                            shownId = shownMessage.optLong("messageid", -1);
                        } catch (Exception e) {
                        }
                        if (shownMessage != null) {
                            shownImages = shownMessage.optJSONArray("images");

                        }
                        if (shownId == -1 || shownId != messages.optJSONObject(i).optLong("messageid")) {
                            ((LinearLayout) findViewById(R.id.messages_text)).addView(messageView(messages.optJSONObject(i), (LinearLayout) findViewById(R.id.messages_text)), i);
                        } else {
                            // A view with the same id is rebuilt only when its stored images do
                            // not compare equal to the server's images.
                            if (shownImages != null && shownImages.equals(messages.optJSONObject(i).optJSONArray("images"))) {
                                //nothing
                            } else {
                                ((LinearLayout) findViewById(R.id.messages_text)).removeViewAt(i);
                                ((LinearLayout) findViewById(R.id.messages_text)).addView(messageView(messages.optJSONObject(i), (LinearLayout) findViewById(R.id.messages_text)), i);
                            }
                        }

                    }
                    // After a message has been posted, the view scrolls down to the bottom of the
                    // action buttons.
                    if (getFromServer) {
                        findViewById(R.id.scrollView).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.scrollView).scrollTo( 0, findViewById(R.id.buttons).getBottom());
                            }
                        }, 100);
                    }
                    // When a message from the other side was unread, the offer's unread count is
                    // zeroed and the last such message is marked read on the server.
                    if (!allViewed) {
                        try {
                            offer.put("comments_unread_count", 0);
                        } catch (JSONException e) {
                        }
                        sendResponseToParent = true;
                        requestDataFromServer("comment_viewed", Communications.addParamLong(null, "messageid", messageId), null, false, true);
                    }
                }
                ((Button) findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                // The thread is opened after a fetch, whether the list came back empty or not.
                findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                hideProgressDialog(pd);
                break;


            case "get_member_profile":
                hideProgressDialog(pd);
                // The whole reply is passed to the seller screen as its user extra.
                Intent intentProfile = new Intent(this, SellerDetailsActivity.class);
                intentProfile.putExtra("user", response.toString());
                startActivity(intentProfile);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;

            case "get_order_form":
                hideProgressDialog(pd);
                // The order screen receives the current offer and the order form from the reply.
                Intent intent = new Intent(this, RequestOfferAcceptActivity.class);
                intent.putExtra("offer", offer.toString());
                intent.putExtra("data", response.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                break;
            // The local flag flips only after the server accepts the change, using the same
            // formula that savePref sent: 0 becomes 1 and 1 becomes 0.
            case "offer_prefered":
                hideProgressDialog(pd);
                sendResponseToParent = true;
                try {
                    offer.put("is_prefered", (offer.optInt("is_prefered") + 1) % 2);
                } catch (JSONException e) {
                }
                designPreferredButton();
                break;
            // The winner is cleared locally from both the request and the offer, and the three
            // update flags on myApp are raised. The screen is then redrawn without reading the
            // extras again, which hides the winner zone and shows the action buttons once more.
            case "cancel_winning_offer":
                request.remove("offer");
                try {
                    request.put("is_solved", 0);
                    request.put("winner_id", 0);
                    offer.put("winner", 0);
                } catch (JSONException e) {
                }
                myApp.setMustUpdateRequest(true);
                myApp.setMustUpdateRequestOffers(true);
                myApp.setMustUpdateRequests(true);
                //refresh screen
                settingsElements(false);
                hideProgressDialog(pd);

                break;
            default:
                break;
        }


    }

    // Toggles the warranty section. The arrow points down when it is closed and up when it is
    // open. Any visibility other than VISIBLE or GONE leaves it as it is.
    public void guarantyClick(View view) {
        switch (findViewById(R.id.guaranty_text).getVisibility()) {
            case View.VISIBLE:
                ((Button) findViewById(R.id.guaranty_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down_blue_small, 0);
                findViewById(R.id.guaranty_text).setVisibility(View.GONE);
                break;
            case View.GONE:
                ((Button) findViewById(R.id.guaranty_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                findViewById(R.id.guaranty_text).setVisibility(View.VISIBLE);
                break;

        }
    }

    // Toggles the return section in the same way as the warranty section.
    public void returnToClick(View view) {
        switch (findViewById(R.id.return_to_text).getVisibility()) {
            case View.VISIBLE:
                ((Button) findViewById(R.id.return_to_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down_blue_small, 0);
                findViewById(R.id.return_to_text).setVisibility(View.GONE);
                break;
            case View.GONE:
                ((Button) findViewById(R.id.return_to_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                findViewById(R.id.return_to_text).setVisibility(View.VISIBLE);
                break;

        }
    }

    // Toggles the shipping section in the same way as the warranty section.
    public void dispatchClick(View view) {
        switch (findViewById(R.id.dispatch_text).getVisibility()) {
            case View.VISIBLE:
                ((Button) findViewById(R.id.dispatch_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down_blue_small, 0);
                findViewById(R.id.dispatch_text).setVisibility(View.GONE);
                break;
            case View.GONE:
                ((Button) findViewById(R.id.dispatch_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                findViewById(R.id.dispatch_text).setVisibility(View.VISIBLE);
                break;

        }
    }

    // Closing only hides the thread. Opening an offer with no comments shows the empty note.
    // Messages already loaded are shown at once, and are marked read if any was unread. Otherwise
    // get_comments is sent, and its reply opens the thread.
    public void messagesClick(View view) {
        switch (findViewById(R.id.messages_text).getVisibility()) {
            case View.VISIBLE:
                ((Button) findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down_blue_small, 0);
                findViewById(R.id.messages_text).setVisibility(View.GONE);
                break;
            case View.GONE:
                //get messages from server
                if (offer.optInt("comments_count") == 0) {
                    //no messages yet
                    findViewById(R.id.message_no_data).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                    findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                } else {
                    if (messages != null && messages.length() != 0) {
                        if (!allViewed) {
                            try {
                                offer.put("comments_unread_count", 0);
                            } catch (JSONException e) {
                            }
                            sendResponseToParent = true;
                            requestDataFromServer("comment_viewed", Communications.addParamLong(null, "messageid", messageId), null, false, true);
                        }

                        ((Button) findViewById(R.id.messages_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up_blue_small, 0);
                        findViewById(R.id.messages_text).setVisibility(View.VISIBLE);
                    } else {
                        requestDataFromServer("get_comments", Communications.addParamLong(null, "offer_id", this.offer.optLong("messageid")), null, true, true);
                    }
                }
                break;

        }
    }

    // Own messages use the blue layout and others the white one. Each message from the other side
    // moves replyid and messageId to its id, so after a full render both hold the last such
    // message. An unviewed one clears allViewed.
    private View messageView(JSONObject item, ViewGroup parent) {
        View content;
        if (item.optInt("is_myself") == 1) {
            content = LayoutInflater.from(this).inflate(R.layout.listview_message_blue, parent, false);
        } else {
            content = LayoutInflater.from(this).inflate(R.layout.listview_message_white, parent, false);
            replyid = item.optLong("messageid");
            messageId = item.optLong("messageid");
            if (item.optInt("is_viewed") != 1) {
                allViewed = false;
            }
        }
        ((TextView) content.findViewById(R.id.content)).setText(item.optString("message"));
        ((TextView) content.findViewById(R.id.date)).setText(item.optString("date_formatted"));
        // The new bullet is hidden only on viewed messages from the other side.
        if (item.optInt("is_myself") != 1 && item.optInt("is_viewed") == 1) {
            content.findViewById(R.id.new_bullet).setVisibility(View.GONE);
        }

        //images
        JSONArray images = item.optJSONArray("images");

        ImageView img = content.findViewById(R.id.image);
        if (images != null && images.length() > 0) {

            img.setVisibility(View.VISIBLE);
            // The message's whole images array is kept on the view, so that showGallery can open
            // it.
            img.setTag(images);

            new ImageLoader(this).DisplayImage(images.optJSONObject(0).optString("tb"), img);
        } else {
            img.setVisibility(View.GONE);
        }
        // The message JSON is kept on the view, so that get_comments can compare ids and images
        // later.
        content.setTag(item);
        return content;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row index stored as the checkbox tag selects the item whose checked flag is updated.
        // acceptOffer reads that flag.
        int position = (Integer) buttonView.getTag();
        try {
            JSONArray items = offer.optJSONArray("items");
            if (items != null) {
                items.optJSONObject(position).put("checked", isChecked);
            }
        } catch (JSONException e) {
        }

    }
    // on image click

    public void showGallery(View view) {
        // The item image or image text inside a RelativeLayout opens all of the offer's images.
        // Any other view is treated as a message image, and its tag holds that message's images.
        if (view != null) {
            sendEventsHitTracker("galerie_oferta");

            if ((view.getId() == R.id.image || view.getId() == R.id.imageText) && view.getParent() instanceof RelativeLayout) {
                JSONArray images = offer.optJSONArray("images");
                if (images != null) {
                    Intent intent = new Intent(this, RequestOfferImageActivity.class);
                    intent.putExtra("images", images.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

                }
            } else {
                Intent imageIntent = new Intent(this, RequestOfferImageActivity.class);
                imageIntent.putExtra("images", view.getTag().toString());
                startActivity(imageIntent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

            }
        }
    }

    // Asks for the seller's profile by user_id with per_page 20. The get_member_profile reply
    // opens the seller screen.
    public void sellerInfo(View view) {
        JSONObject user = offer.optJSONObject("user");
        if (user != null) {
            String paramsList = "";
            paramsList = Communications.addParamString(paramsList, "user_id", user.optString("user_id"));
            paramsList = Communications.addParamInt(paramsList, "per_page", 20);
            requestDataFromServer("get_member_profile", paramsList, null, true, true);
        }
    }

    // Nothing is sent when the text is empty, even if photos are picked. With photos, the first
    // request is validate-only and responseFromServer sends the files in a second round. Hit
    // tracking is skipped when the call has no view.
    public void sendMessage(View view) {
        String text = ((EditText) findViewById(R.id.message)).getText().toString();
        if (!text.isEmpty()) {
            if(view!=null){
                sendEventsHitTracker("trimite_mesaj_oferta");
            }
            validateOnly = messImages != null && messImages.length() > 0;

            paramsRequest = null;
            paramsRequest = Communications.addParamInt(paramsRequest, "validate_only", validateOnly ? 1 : 0);
            // replyid is 0 only when the offer has no messageid, and then the offer's messageid is
            // used again.
            if (replyid == 0) {
                paramsRequest = Communications.addParamLong(paramsRequest, "replyid", offer.optLong("messageid"));
            } else {
                paramsRequest = Communications.addParamLong(paramsRequest, "replyid", replyid);
            }
            paramsRequest = Communications.addParamString(paramsRequest, "message", text);
            requestDataFromServer("comment_add", paramsRequest, null, true, true);

        }
    }

    // Sends the toggled value, 1 minus the current one. The local flag and the button change only
    // in the offer_prefered reply.
    public void savePref(View view) {
        if (view != null) {
            sendEventsHitTracker(offer.optInt("is_prefered") == 0 ? "oferta_favorita" : "oferta_debifare_favorita");
        }
        String paramsList = null;
        paramsList = Communications.addParamLong(paramsList, "offer_id", offer.optLong("messageid"));
        paramsList = Communications.addParamInt(paramsList, "is_prefered", (offer.optInt("is_prefered") + 1) % 2);
        requestDataFromServer("offer_prefered", paramsList, null, true, true);
    }

    public void acceptOffer(View view) {
        // At least one checked item is needed before the order form is requested. An item
        // without a checked flag counts as checked, as its row shows it.
        boolean itemChecked = false;
        JSONArray items = offer.optJSONArray("items");
        if (items != null && items.length() > 0) {

            for (int i = 0; i < items.length(); i++) {
                if (items.optJSONObject(i).optBoolean("checked", true)) {
                    itemChecked = true;
                    break;
                }
            }
        }
        // The order form is requested for the offer as a whole. The checked flags only decide
        // whether the request is made at all.
        if (itemChecked) {
            String paramsList = null;
            paramsList = Communications.addParamLong(paramsList, "offer_id", offer.optLong("messageid"));
            requestDataFromServer("get_order_form", paramsList, null, true, true);
        } else {
            createSnackBar(getResources().getString(R.string.offer_item_one_need), R.id.scrollView);
        }
    }

    // With photos already picked, the add-picture screen gets them to edit. Otherwise a grid
    // picker opens, in its API 29 form on Q and later. Both return through mStartPictureForResult.
    public void takePicture(View view) {
        Intent myintent;
        if (messImages != null && messImages.length() > 0) {
            myintent = new Intent(this, PictureAddActivity.class);
            myintent.putExtra("images", messImages.toString());
            myintent.putExtra("parent_activity", getLocalClassName());
            mStartPictureForResult.launch(myintent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                myintent = new Intent(this, PicturesGridActivity29.class);
            } else {
                myintent = new Intent(this, PicturesGridActivity.class);
            }
            myintent.putExtra("images", messImages.toString());
            myintent.putExtra("parent_activity", getLocalClassName());
            mStartPictureForResult.launch(myintent);

        }
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void cancelWinnerClick(View view) {
        // The dialog names cancelWinner as its yes action and has no action for no.
        alert = createAlertDialog(getResources().getString(R.string.cancel_winner_question), 0, 0, R.string.yes, "cancelWinner", R.string.no, "");
        alert.show();
    }

    // The reply is handled under cancel_winning_offer, which redraws the screen.
    public void cancelWinner() {
        sendEventsHitTracker("anuleaza_castigator_oferta");
        String paramsList = null;
        paramsList = Communications.addParamLong(paramsList, "offer_id", offer.optLong("messageid"));
        requestDataFromServer("cancel_winning_offer", paramsList, null, true, true);

    }

    public void addRatingClick(View view) {
        if (view != null) {
            sendEventsHitTracker("adauga_calificativ_oferta");
        }
        // The rating screen receives both the offer and the request as JSON strings.
        Intent intent = new Intent(this, RatingAddActivity.class);
        intent.putExtra("offer", offer.toString());
        intent.putExtra("request", request.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    @Override
    protected void onResume() {
        // TAG is set again on each resume, before super.onResume runs.
        TAG = TAGM;

        super.onResume();
    }

    //for rotation
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The draft text and the picked images are read back in onCreate under the same keys.
        outState.putString("message_text", ((EditText) findViewById(R.id.message)).getText().toString());
        outState.putString("message_img", messImages.toString());

    }

}
