/*
 * Screen for composing a parts request: a text naming the part, optional pictures, the car, new or
 * used, and the delivery zone, all kept in the shared current request on myApp. designElements
 * redraws the form from that shared state on every onStart and after pictures are picked. Each
 * picker and helper calls setRequestName before leaving, so the typed text is saved and not
 * overwritten by the next redraw. sendRequest checks the fields in a fixed order and builds
 * paramsRequest, and the server reply tagged cerere_add comes back to responseFromServer. With
 * pictures this takes two passes: a validate-only call, then a second call that uploads the files
 * and lists the remote image ids; the last reply saves the request locally and opens the finish
 * screen.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Images;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/**
 * Also registered as the focus listener of the request text, so that leaving the field saves its
 * text into the current request.
 */
public class MakeRequestActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * Copied into the inherited TAG in onCreate and onResume.
     */
    private static String TAGM = "adauga_cerere";
    /**
     * True between a validate-only call and its reply. It tells responseFromServer to send the
     * second call with files rather than finish.
     */
    Boolean validateOnly = false;
    /**
     * Set once validation passes. It is cleared only after a call is actually made or the request
     * is saved, so if the login alert is shown instead it stays true and onResume sends again.
     */
    Boolean tryToSend = false;
    /**
     * Parameter string built by sendRequest and reused and extended by responseFromServer for the
     * upload pass, so both passes carry the same request fields.
     */
    String paramsRequest = null;
    EditText requestText;
    /**
     * True only from the end of onCreate until the first onResume. That first resume keeps the
     * keyboard open, and later resumes hide it.
     */
    private boolean afterCreate = false;

    /**
     * Picture picker result: it rebuilds the image list from the "images" JSON extra, using the
     * keys that getJsonImagesArray writes.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        JSONArray jsonArray = null;
                        if (data != null) {
                            try {
                                jsonArray = new JSONArray(data.getStringExtra("images"));
                            } catch (JSONException e) {/**/}
                        }
                        List<Images.Image> imaginiList = new ArrayList<>();
                        // A missing or unparseable extra leaves jsonArray null, so the list stays
                        // empty.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                if (jsonObject != null) {
                                    Images.Image image = new Images.Image(jsonObject.optString("path"), jsonObject.optInt("position"));
                                    image.setThumbPath(jsonObject.optString("thumb"));
                                    // Entries default to local when the flag is absent; only
                                    // remote images copy their path into the external path.
                                    if (!jsonObject.optBoolean("local", true)) {
                                        image.setExternalPath(jsonObject.optString("path"));
                                    }
                                    image.setExternalId(jsonObject.optString("external_id"));
                                    imaginiList.add(image);
                                }
                            }
                        }
                        // The whole list is replaced: a result with an empty array clears all
                        // images, and designElements then shows the camera icon. A cancelled
                        // result changes nothing.
                        myApp.getCurrentRequest().setImages(imaginiList);
                        designElements();
                    }
                }
            });

    /**
     * Car picker launcher; its result is ignored because onStart redraws from the shared request
     * when this screen returns.
     */
    ActivityResultLauncher<Intent> mStartCarForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                }
            });

    /**
     * New or used picker launcher; as with the car picker, the redraw in onStart picks up any
     * change.
     */
    ActivityResultLauncher<Intent> mStartTypeForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                }
            });

    /**
     * Delivery zone picker launcher, started with the counties list; the result is ignored and
     * onStart redraws.
     */
    ActivityResultLauncher<Intent> mStartCityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_request);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_make_request_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.home));
        }
        // Without any camera the picture button is hidden, so takePicture cannot be reached from
        // it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // no image button if no camera available
            findViewById(R.id.request_image).setVisibility(View.GONE);
        }

        requestText = findViewById(R.id.request_text);
        requestText.setOnFocusChangeListener(this);

        // Lets the field wrap and grow from 2 up to 20 lines, with a scroll bar past that.
        requestText.setHorizontallyScrolling(false);
        requestText.setLines(2);
        requestText.setMinLines(2);
        requestText.setMaxLines(20);
        requestText.setVerticalScrollBarEnabled(true);

        // Dark text while editing, orange once focus leaves, and the keyboard is closed on
        // leaving.
        requestText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) view).setTextColor(getResources().getColor(R.color.dark_grey));
                } else {
                    ((EditText) view).setTextColor(getResources().getColor(R.color.orange_text));
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(findViewById(R.id.request_text).getWindowToken(), 0);
                    }
                }
            }
        });

        requestText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null for IME actions, so either an Enter key or the Done action
                // moves focus to edit_parent. That hides the keyboard through its own focus
                // listener.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.edit_parent).requestFocus();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        // edit_parent takes focus when editing ends, and getting focus here is what hides the
        // keyboard.
        findViewById(R.id.edit_parent).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(findViewById(R.id.request_text).getWindowToken(), 0);
                    }
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        needToCloseActionBar();

        // show soft keyboard ASAP
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Forces the keyboard open for the request text; focusing it right after and setting
            // the visible state keeps it open once the window shows.
            inputManager.showSoftInput(findViewById(R.id.request_text), InputMethodManager.SHOW_FORCED);
        }
        if (requestText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Tells the onResume that follows not to hide the keyboard just opened here.
        afterCreate = true;
    }

    /**
     * Pushes the shared current request into the views: the text, the first picture's thumbnail or
     * the camera icon, the car line, the new or used label and the delivery zone. When the request
     * has no city or county yet, it copies the logged user's location into it. Every view set here
     * is only written, never cleared, when its data is empty.
     */
    private void designElements() {
        if (myApp.getCurrentRequest() != null) {
            if (myApp.getCurrentRequest().getName() != null) {
                requestText.setText(myApp.getCurrentRequest().getName().trim());
            }
            // show the first picture or the default camera icon
            if (myApp.getCurrentRequest().getImages() != null &&
                    !myApp.getCurrentRequest().getImages().isEmpty()) {
                // Local images are decoded on the device; remote ones are loaded from their
                // thumbnail path by ImageLoader.
                if (myApp.getCurrentRequest().getImages().get(0).getIsLocal()) {
                    // A square thumbnail whose side is taken from the button_height dimension.
                    int bitmapWidth = Utils.dpToPx(this, (int) getResources().getDimension(R.dimen.button_height));
                    int bitmapHeight = Utils.dpToPx(this, (int) getResources().getDimension(R.dimen.button_height));
                    Bitmap bitmap = null;
                    String imagePath = myApp.getCurrentRequest().getImages().get(0).getPath();
                    // From Android Q the path is parsed as a content URI and its thumbnail comes
                    // from the ContentResolver. An IOException leaves bitmap null, which clears
                    // the button image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri uri = Uri.parse(imagePath);
                        if (uri != null) {
                            Size size = new Size(bitmapWidth, bitmapHeight);
                            try {
                                bitmap = this.getContentResolver().loadThumbnail(uri, size, null);
                            } catch (IOException e) {/**/}
                        }
                    } else {
                        // Below Q the file is decoded at reduced size and rotated when
                        // getImageRotation returns more than -1, for example 90 for a picture
                        // taken in portrait.
                        bitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, bitmapWidth, bitmapHeight);
                        int imageRotation = ImageUtils.getImageRotation(imagePath, myApp);
                        if (bitmap != null && imageRotation > -1) {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(imageRotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                    }
                    ((ImageButton) findViewById(R.id.request_image)).setImageBitmap(bitmap);
                } else {
                    ImageLoader imageLoader = new ImageLoader(this);
                    imageLoader.DisplayImage(myApp.getCurrentRequest().getImages().get(0).getThumbPath(), findViewById(R.id.request_image));
                }
            } else {
                ((ImageButton) findViewById(R.id.request_image)).setImageDrawable(ResourcesCompat.getDrawable(myApp.getResources(), R.mipmap.ic_camera_lightgrey, null));
            }
            if (myApp.getCurrentCarRequest() != null) {
                // For example a name "Logan" and an empty series give "Logan ", shown trimmed as
                // "Logan"; both empty trims to "" and keeps the default label.
                String car = myApp.getCurrentCarRequest().getName() + " " + myApp.getCurrentCarRequest().getSerie();
                if (!car.trim().isEmpty()) {
                    ((TextView) findViewById(R.id.car_model)).setText(car.trim());
                    (((Button) findViewById(R.id.carChooseButton))).setText(getResources().getString(R.string.modify));
                }

            }
            if (myApp.getCurrentRequest().getNew() || myApp.getCurrentRequest().getUsed()) {
                String newOrUsed = "";
                // Both flags give the "both" text, and a single flag gives its own text. The
                // result is lower-cased and put after the "selected" prefix.
                if (myApp.getCurrentRequest().getNew() && myApp.getCurrentRequest().getUsed()) {
                    newOrUsed = getResources().getString(R.string.new_or_used_both);
                } else if (myApp.getCurrentRequest().getNew()) {
                    newOrUsed = getResources().getString(R.string.new_or_used_new);
                } else if (myApp.getCurrentRequest().getUsed()) {
                    newOrUsed = getResources().getString(R.string.new_or_used_used);
                }
                ((TextView) findViewById(R.id.new_or_used)).setText(getResources().getString(R.string.new_or_used_selected_before) + " " + newOrUsed.toLowerCase(Locale.getDefault()).trim());
                (((Button) findViewById(R.id.newChooseButton))).setText(getResources().getString(R.string.modify));
            }
            // Prefills the delivery zone from the logged user only while the request has no city
            // or county name, and only if the user has positive ids and non-blank names. A zone
            // the user picked is never overwritten.
            if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() != null
                    && (myApp.getCurrentRequest().getCityName() + " " + myApp.getCurrentRequest().getCountyName()).trim().isEmpty()
                    && myApp.getLoggedUser().getCountyId() > 0 && myApp.getLoggedUser().getCityId() > 0
                    && !myApp.getLoggedUser().getCountyName().trim().isEmpty() && !myApp.getLoggedUser().getCityName().trim().isEmpty()) {
                myApp.getCurrentRequest().setCountyId(myApp.getLoggedUser().getCountyId());
                myApp.getCurrentRequest().setCountyName(myApp.getLoggedUser().getCountyName());
                myApp.getCurrentRequest().setCityId(myApp.getLoggedUser().getCityId());
                myApp.getCurrentRequest().setCityName(myApp.getLoggedUser().getCityName());
            }
            String delivery = myApp.getCurrentRequest().getCityName() + ", " + myApp.getCurrentRequest().getCountyName();
            // The blank check joins the names with a space, so two empty names give " ", which
            // trims to empty, and the labels stay unchanged.
            if (!(myApp.getCurrentRequest().getCityName() + " " + myApp.getCurrentRequest().getCountyName()).trim().isEmpty()) {
                ((TextView) findViewById(R.id.delivery_zone)).setText(delivery.trim());
                (((Button) findViewById(R.id.deliveryChooseButton))).setText(getResources().getString(R.string.modify));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.make_request, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String fct) {
        if (fct.equals("cerere_add")) {

            if (validateOnly) {
                // The upload pass reuses the first pass's parameters, adds validate_only as 0, and
                // then adds the image data.
                paramsRequest = Communications.addParamInt(paramsRequest, "validate_only", 0);
                List<String> files = new ArrayList<>();
                JSONArray ids = new JSONArray();
                JSONArray positions = new JSONArray();
                if (myApp.getCurrentRequest() != null && myApp.getCurrentRequest().getImages() != null && !myApp.getCurrentRequest().getImages().isEmpty()) {
                    for (int i = 0; i < myApp.getCurrentRequest().getImages().size(); i++) {
                        Images.Image image = myApp.getCurrentRequest().getImages().get(i);
                        if (image.getIsLocal()) {
                            // Each local image is compressed and scaled to the preferred maximum
                            // size before upload, and images whose file could not be produced are
                            // skipped.
                            File fileToSend = ImageUtils.compressAndScale(this, image.getPath(), UtilsPreferences.getImageMaxWidth(myApp), UtilsPreferences.getImageMaxHeight(myApp));
                            if (fileToSend != null) {
                                files.add(fileToSend.getAbsolutePath());
                            }
                        } else {
                            try {
                                // Numeric ids are sent as numbers and any other id as its string:
                                // "42" becomes 42L and "a7" stays "a7". Because 0 means "not
                                // parsed", an id of "0" is sent as a string.
                                long numericId = 0;
                                try {
                                    numericId = Long.parseLong(image.getExternalId());
                                } catch (NumberFormatException ignored) {/**/}
                                // Entries are placed at index position minus 1, so an image at
                                // position 3 fills slot 2 and any earlier empty slots become null;
                                // positions holds the 1-based position at the same index.
                                ids.put(image.getPosition() - 1, numericId == 0 ? image.getExternalId() : numericId);
                                positions.put(image.getPosition() - 1, image.getPosition());
                            } catch (JSONException ignored) {/**/}
                        }
                    }
                }
                paramsRequest = Communications.addParamList(paramsRequest, "image_ids", ids);
                paramsRequest = Communications.addParamList(paramsRequest, "image_ids_positions", positions);
                requestDataFromServer("cerere_add", paramsRequest, files, false, true);
                // Cleared at once so that the reply to this second call takes the finish branch.
                validateOnly = false;
            } else {
                // validated successfully
                hideProgressDialog(pd);
                // REQUEST ADDED
                Intent intent = new Intent(MakeRequestActivity.this, MakeRequestFinishActivity.class);

                // The id defaults to -1, and only a positive id saves the request and resets the
                // shared state. The finish screen is opened either way.
                long cerere_id = jsonObject.optLong("cerere_id", -1);
                // clearImages empties the request's own list in place. The server's images are then
                // appended with positions 1..n.
                List<Images.Image> images = clearImages();
                JSONArray jsonArray = jsonObject.optJSONArray("images");
                if (jsonArray != null) {
                    if (images == null) images = new ArrayList<>();
                    // Images returned by the server are remote only: an empty local path, their
                    // original URL as external path, and their "tb" URL as thumbnail.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Images.Image image = new Images.Image("", i + 1);
                        image.setExternalPath(jsonArray.optJSONObject(i).optString("original"));
                        image.setThumbPath(jsonArray.optJSONObject(i).optString("tb"));
                        images.add(image);
                    }
                }
                myApp.getCurrentRequest().setImages(images);
                long countShop = 0;
                long countPark = 0;
                long countSupplier = 0;
                // Counts default to 0 when the object or a key is missing. The "person" count is
                // passed on as the "supplier" extra.
                JSONObject newsletterCountJson = jsonObject.optJSONObject("newsletter_count");
                if (newsletterCountJson != null) {
                    countShop = newsletterCountJson.optLong("shop");
                    countPark = newsletterCountJson.optLong("park");
                    countSupplier = newsletterCountJson.optLong("person");
                }
                String similarProductsUrl = jsonObject.optString("url_similar_products", "");
                // Resetting the send state here stops onResume from sending the same request
                // again.
                if (cerere_id > 0) {
                    tryToSend = false;
                    validateOnly = false;
                    paramsRequest = null;
                    myApp.getCurrentRequest().setId(cerere_id);
                    // mark as active so the new request is displayed
                    myApp.getCurrentRequest().setStatus(Requests.Request.STATUS_ACTIVE);
                    // save new request
                    Requests.RequestsTable requestsTable = new Requests.RequestsTable(this);
                    // The table is opened before inserting and closed after it; the insert stores
                    // the request with its server id and active status.
                    requestsTable.open();
                    requestsTable.insertRequest(myApp.getCurrentRequest());
                    requestsTable.close();
                    // reset request and car
                    myApp.setCurrentCarRequest(new CarRequests.CarRequest());
                    myApp.setCurrentRequest(new Requests.Request());
                }
                intent.putExtra("shop", countShop);
                intent.putExtra("park", countPark);
                intent.putExtra("supplier", countSupplier);
                intent.putExtra("similar", similarProductsUrl);
                // Clears activities above the finish screen if it is already on the stack; finish
                // then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
                finish();
            }
        }
    }

    /**
     * Deletes the file with the same name in the app's files directory for each image whose path
     * is an existing file, then empties the request's list in place. It returns that same list,
     * null when the request had none, or an empty list unchanged.
     */
    private List<Images.Image> clearImages() {
        List<Images.Image> images = myApp.getCurrentRequest().getImages();

        if (images != null && !images.isEmpty()) {
            for (int i = 0; i < images.size(); i++) {
                File f = new File(images.get(i).getPath());
                if (f.exists()) {
                    File tempFile = new File(myApp.getFilesDir(), f.getName());
                    if (tempFile.exists()) tempFile.delete();
                }
            }
            images.clear();
        }
        return images;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each return to this screen, so whatever the pickers left in the shared request
        // is shown.
        designElements();
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
        // Only resumes after the first hide the keyboard, for example when coming back from a
        // picker.
        if (!afterCreate) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(findViewById(R.id.request_text).getWindowToken(), 0);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        afterCreate = false;
        // A send left pending, for example behind the login alert, is tried again after the view
        // has had 100 ms to settle.
        if (tryToSend) {
            // retry sending 100 ms after resuming
            findViewById(R.id.scroll_view).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequest(null);
                }
            }, 100);
        }
    }

    /**
     * Saves the typed name, then opens a picture screen with the current images as JSON. The
     * result comes back to mStartPictureForResult.
     */
    public void takePicture(View view) {
        sendEventsHitTracker("adauga_cerere_poze");

        setRequestName();

        JSONArray images = getJsonImagesArray();
        Intent intent = getIntentType();
        intent.putExtra("images", images.toString());
        intent.putExtra("parent_activity", this.getLocalClassName());

        mStartPictureForResult.launch(intent);

        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * With images already chosen it opens the add screen; otherwise it opens the picture grid,
     * with a separate grid on Android Q and above.
     */
    private Intent getIntentType() {
        Intent intent;
        if (myApp.getCurrentRequest() != null && myApp.getCurrentRequest().getImages() != null && !myApp.getCurrentRequest().getImages().isEmpty()) {
            intent = new Intent(this, PictureAddActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = new Intent(this, PicturesGridActivity29.class);
        } else {
            intent = new Intent(this, PicturesGridActivity.class);
        }
        return intent;
    }

    /**
     * Writes each image with the keys path, position, thumb, local and external_id, which the
     * picture result callback reads back. A JSONException drops only that image.
     */
    private JSONArray getJsonImagesArray() {
        JSONArray images = new JSONArray();
        if (myApp.getCurrentRequest() != null && myApp.getCurrentRequest().getImages() != null && !myApp.getCurrentRequest().getImages().isEmpty()) {
            for (int i = 0; i < myApp.getCurrentRequest().getImages().size(); i++) {
                Images.Image image = myApp.getCurrentRequest().getImages().get(i);
                JSONObject jsonImage = new JSONObject();
                try {
                    jsonImage.put("path", image.getPath());
                    jsonImage.put("position", image.getPosition());
                    jsonImage.put("thumb", image.getThumbPath());
                    jsonImage.put("local", image.getIsLocal());
                    jsonImage.put("external_id", image.getExternalId());
                    images.put(jsonImage);
                } catch (JSONException e) {/**/}
            }
        }
        return images;
    }

    /**
     * Opens the shared list screen on brands; the chosen car is shown by the redraw in onStart.
     */
    public void carChange(View view) {
        setRequestName();
        Intent intent = new Intent(this, ListsActivity.class);
        intent.putExtra("type", "brands");
        mStartCarForResult.launch(intent);

        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void newChange(View view) {
        setRequestName();
        Intent intent = new Intent(this, MakeRequestNewOrUsedActivity.class);
        mStartTypeForResult.launch(intent);

        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * Opens the shared list screen on counties to pick the delivery zone.
     */
    public void deliveryChange(View view) {
        setRequestName();
        Intent intent = new Intent(this, ListsActivity.class);
        intent.putExtra("type", "counties");
        mStartCityForResult.launch(intent);

        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * Stores the trimmed text as the request name. If the field still has focus, focus moves to
     * edit_parent, whose listener hides the keyboard.
     */
    private void setRequestName() {
        myApp.getCurrentRequest().setName(requestText.getText().toString().trim());
        if (findViewById(R.id.request_text).hasFocus()) {
            findViewById(R.id.edit_parent).requestFocus();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The view is checked because this listener method handles only the request text.
        if (view.getId() == R.id.request_text) {
            if (!hasFocus) {
                setRequestName();
            }
        }
    }

    /**
     * Older result path: it always hides the keyboard, and for request code 2020 with RESULT_OK it
     * rebuilds the image list the same way as the picture launcher callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(findViewById(R.id.request_text).getWindowToken(), 0);
        }
        if (requestCode == 2020) {
            if (resultCode == RESULT_OK) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(data.getStringExtra("images"));
                } catch (JSONException e) {/**/}
                List<Images.Image> imaginiList = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            Images.Image image = new Images.Image(jsonObject.optString("path"), jsonObject.optInt("position"));
                            image.setThumbPath(jsonObject.optString("thumb"));
                            if (!jsonObject.optBoolean("local", true)) {
                                image.setExternalPath(jsonObject.optString("path"));
                            }
                            image.setExternalId(jsonObject.optString("external_id"));
                            imaginiList.add(image);
                        }
                    }
                }
                myApp.getCurrentRequest().setImages(imaginiList);
            }
        }
    }

    /**
     * Checks the fields in order: the name, then the car's brand, model and year (all nonzero),
     * then variant, engine, new or used, and county and city. The first one missing shows a
     * snackbar and stops. A complete form needs a logged user with a token; without one a login
     * alert is shown and tryToSend stays set.
     */
    public void sendRequest(View view) {
        setRequestName();
        String message = "";
        if (myApp.getCurrentRequest().getName() != null
                && !myApp.getCurrentRequest().getName().trim().isEmpty()
        ) {
            if (myApp.getCurrentRequest().getCar() == null
                    || (myApp.getCurrentRequest().getCar().getBrandId() == 0 || myApp.getCurrentRequest().getCar().getModelId() == 0 || myApp.getCurrentRequest().getCar().getYear() == 0)) {
                message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.car);
                createSnackBar(message, R.id.scroll_view);
            } else {
                if (myApp.getCurrentRequest().getCar().getVariant() == null
                        || myApp.getCurrentRequest().getCar().getVariant().trim().isEmpty()
                ) {
                    message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.car) + ", " + getResources().getString(R.string.car_variant);
                    createSnackBar(message, R.id.scroll_view);
                } else if (myApp.getCurrentRequest().getCar().getEngine() == null
                        || myApp.getCurrentRequest().getCar().getEngine().trim().isEmpty()
                ) {
                    message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.car) + ", " + getResources().getString(R.string.car_engine);
                    createSnackBar(message, R.id.scroll_view);
                } else if (!myApp.getCurrentRequest().getNew() && !myApp.getCurrentRequest().getUsed()) {
                    message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.new_or_used);
                    createSnackBar(message, R.id.scroll_view);
                } else if (myApp.getCurrentRequest().getCountyId() == 0 || myApp.getCurrentRequest().getCityId() == 0) {
                    message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.delivery_zone);
                    createSnackBar(message, R.id.scroll_view);
                } else {
                    tryToSend = true;
                    if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getToken() != null) {
                        sendEventsHitTracker("adauga_cerere_buton");

                        myApp.getCurrentRequest().getCar().setUserId(myApp.getLoggedUser().getId());
                        myApp.getCurrentRequest().setUserId(myApp.getLoggedUser().getId());

                        // with images the request is validated first and the images are sent afterwards
                        validateOnly = myApp.getCurrentRequest().getImages() != null && !myApp.getCurrentRequest().getImages().isEmpty();

                        paramsRequest = null;
                        paramsRequest = Communications.addParamInt(paramsRequest, "validate_only", validateOnly ? 1 : 0);
                        // A nonzero old id is sent as old_cerere_id.
                        if (myApp.getCurrentRequest().getOldId() != 0) {
                            paramsRequest = Communications.addParamLong(paramsRequest, "old_cerere_id", myApp.getCurrentRequest().getOldId());
                        }
                        paramsRequest = Communications.addParamLong(paramsRequest, "model_id", myApp.getCurrentRequest().getCar().getModelId());
                        paramsRequest = Communications.addParamString(paramsRequest, "talon_tip_varianta", myApp.getCurrentRequest().getCar().getVariant());
                        paramsRequest = Communications.addParamInt(paramsRequest, "talon_an_fabricatie", myApp.getCurrentRequest().getCar().getYear());
                        paramsRequest = Communications.addParamString(paramsRequest, "motorizare", myApp.getCurrentRequest().getCar().getEngine());
                        paramsRequest = Communications.addParamString(paramsRequest, "talon_nr_identificare", myApp.getCurrentRequest().getCar().getSerie());
                        paramsRequest = Communications.addParamInt(paramsRequest, "want_new", myApp.getCurrentRequest().getNew() ? 1 : 0);
                        paramsRequest = Communications.addParamInt(paramsRequest, "want_second", myApp.getCurrentRequest().getUsed() ? 1 : 0);
                        paramsRequest = Communications.addParamLong(paramsRequest, "localitate_id", myApp.getCurrentRequest().getCityId());

                        // The server takes the request as a "group" array holding one item. Its
                        // title is the name, and description, code and price fields are sent
                        // empty.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("title", myApp.getCurrentRequest().getName());
                            jsonObject.put("description", "");
                            jsonObject.put("cod", "");
                            jsonObject.put("max_price", "");
                            jsonObject.put("max_price_currency", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);

                        paramsRequest = Communications.addParamObject(paramsRequest, "group", jsonArray);
                        requestDataFromServer("cerere_add", paramsRequest, null, true, true);

                        // Cleared after the call is made, so onResume will not send it again.
                        tryToSend = false;
                    } else {
                        alert = createAlertDialog(getResources().getString(R.string.must_be_logged), 0, 0, R.string.login, "simpleLogin", R.string.button_cancel, "");
                        alert.show();
                    }
                }
            }
        } else {
            message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.looking_for);
            createSnackBar(message, R.id.scroll_view);
        }
    }
}
