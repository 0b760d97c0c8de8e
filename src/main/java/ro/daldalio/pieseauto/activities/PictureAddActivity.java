/*
 * Shows the images chosen for a request or message, lets the user reorder them by long-pressing a
 * row and picking a new slot, delete them with each row's button, and open a picture grid to add
 * more. Images come from a JSON array in the "images" extra or, when the intent has no extras,
 * from the application's current request. The list messImages is shared by the activity and its
 * adapter, and the adapter edits it in place. With a "parent_activity" extra the screen works in
 * return-result mode: the grid is started for a result, and finishing sends messImages back as
 * JSON in the "images" result extra. The add button gets a light gray background once the count
 * reaches a preference limit, which is the message limit when the parent is not
 * MakeRequestActivity and the general image limit otherwise.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Images;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class PictureAddActivity extends BaseActivity {

    private static String TAGM = "lista_poze";

    /**
     * Set only when the intent carries "parent_activity". Every later read of parentActivity is
     * guarded by this flag first.
     */
    private boolean returnResult = false;
    /**
     * Counts images whose JSON has "local" set to false. When it is above zero, the adapter
     * inflates a fresh row for every getView call instead of reusing the recycled view.
     */
    private int externalImagesCount = 0;
    /**
     * Starts empty. It may be replaced by the list parsed from the extras or by the current
     * request's own list object, and in that case reordering and deleting change the request's
     * list directly.
     */
    private List<Images.Image> messImages = new ArrayList<>();
    private String parentActivity;

    /**
     * Assigned in onCreateOptionsMenu and read in onPrepareOptionsMenu, which runs after it.
     */
    MenuItem actionFinish;

    protected void onCreate(Bundle bundle) {
        // TAG is set before super.onCreate, so it is already in place while the base class's
        // onCreate runs. onResume sets it again.
        TAG = TAGM;

        super.onCreate(bundle);

        setContentView(R.layout.activity_picture_add);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_picture_add_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(
                    this,
                    R.layout.menu_item_image_text,
                    R.mipmap.ic_arrow_left_blue_small,
                    R.string.back));
        }

        Bundle extras = getIntent().getExtras();
        externalImagesCount = 0;
        if (extras != null) {
            if (extras.containsKey("parent_activity")) {
                returnResult = true;
                parentActivity = extras.getString("parent_activity");
            }
            if (extras.containsKey("images")) {
                JSONArray imagesArray = null;
                try {
                    // Malformed JSON is ignored and leaves messImages empty, so the screen shows no
                    // images.
                    imagesArray = new JSONArray(extras.getString("images"));
                } catch (JSONException ignored) {
                }
                if (imagesArray != null) {
                    messImages = new ArrayList<>();
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject jsonImage = imagesArray.optJSONObject(i);
                        if (jsonImage != null) {
                            // Missing fields fall back to the optString and optInt defaults rather
                            // than failing the whole array. Entries that are not objects are
                            // skipped by the null check below.
                            Images.Image image = new Images.Image(jsonImage.optString("path"), jsonImage.optInt("position"));
                            image.setThumbPath(jsonImage.optString("thumb"));
                            image.setExternalId(jsonImage.optString("external_id"));
                            // A missing "local" key counts as local. Only an explicit false marks
                            // the image as external, and its path is then also stored as the
                            // external path.
                            if (!jsonImage.optBoolean("local", true)) {
                                externalImagesCount++;
                                image.setExternalPath(jsonImage.optString("path"));
                            }
                            messImages.add(image);
                        }
                    }
                }
            }
        } else {
            // The request's images are used only when the list exists and is non-empty. Otherwise
            // messImages stays the empty list made at construction.
            if (myApp.getCurrentRequest() != null &&
                    myApp.getCurrentRequest().getImages() != null &&
                    !myApp.getCurrentRequest().getImages().isEmpty()) {
                messImages = myApp.getCurrentRequest().getImages();
            }
        }
    }

    /**
     * Runs on every start, so the adapter and the add button's look are rebuilt from the current
     * messImages each time the screen becomes visible.
     */
    protected void onStart() {
        final ListView list = findViewById(R.id.list);

        if (messImages != null && !messImages.isEmpty()) {
            list.setVisibility(View.VISIBLE);
            ListSelectedImages adapter = new ListSelectedImages(PictureAddActivity.this, messImages);
            list.setAdapter(adapter);
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int currentPosition, long id) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PictureAddActivity.this);
                    // The choices are labels "1" to n. The pre-checked item is the pressed row's
                    // index, so picking the same slot changes nothing.
                    CharSequence[] values = new CharSequence[messImages.size()];
                    for (int i = 0; i < messImages.size(); i++) {
                        values[i] = "" + (i + 1);
                    }
                    alert.setSingleChoiceItems(values, currentPosition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which != currentPosition) {
                                int shift = 1;
                                if (which > currentPosition)
                                    shift = -1;
                                // This assumes each image's position equals its index plus one.
                                // Example with positions 1..4: moving index 0 to which=2 gives
                                // shift=-1 and i=1..2, so the items at indices 1 and 2 become
                                // positions 1 and 2, and the moved one becomes 3. Moving index 3
                                // to which=1 gives shift=+1 and i=1..2, so those items become 3 and 4,
                                // and the moved one becomes 2.
                                for (int i = Math.min(which, currentPosition + 1); i <= Math.max(which, currentPosition - 1); i++) {
                                    messImages.get(i).setPosition(messImages.get(i).getPosition() + shift);
                                }
                                // The moved image takes slot which+1, which is the gap left by
                                // shifting the items in between.
                                messImages.get(currentPosition).setPosition(which + 1);
                                // Sorting by position makes the list order match the renumbered
                                // positions before it is shown again.
                                Collections.sort(messImages, new Comparator<Images.Image>() {
                                    @Override
                                    public int compare(Images.Image image1, Images.Image image2) {
                                        return Integer.compare(image1.getPosition(), image2.getPosition());
                                    }
                                });
                                ListSelectedImages adapter = new ListSelectedImages(PictureAddActivity.this, messImages);
                                list.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(getResources().getString(R.string.button_cancel), null);
                    alert.setTitle(getResources().getString(R.string.change_image_position));
                    alert.show();
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            findViewById(R.id.picture_none).setVisibility(View.GONE);
        }

        final RelativeLayout button = findViewById(R.id.addPictureButton);
        // Example: in return mode from a parent other than MakeRequestActivity, with a message
        // limit of 3 and 3 images, the button turns light gray. Otherwise the general image limit
        // applies.
        if (returnResult && !parentActivity.contains("MakeRequestActivity")
                && messImages.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {
            button.setBackgroundColor(getResources().getColor(R.color.light_gray));
        } else {
            if (messImages != null && messImages.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {
                button.setBackgroundColor(getResources().getColor(R.color.light_gray));
            } else {
                // Restores the theme's selectableItemBackground as the button background. The
                // TypedArray is recycled after its resource id is read.
                int attrs[] = new int[]{R.attr.selectableItemBackground};
                TypedArray typedArray = obtainStyledAttributes(attrs);
                int backgroundResource = typedArray.getResourceId(0, 0);
                button.setBackgroundResource(backgroundResource);
                typedArray.recycle();
            }
        }
        // Makes the system call onPrepareOptionsMenu again, so the finish item's enabled state
        // follows the current image count.
        invalidateOptionsMenu();

        super.onStart();
    }

    /**
     * The finish item shows a custom action view, so taps on it go through the listener set here
     * and call finishAddPicture with the tapped view.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_add, menu);
        actionFinish = menu.findItem(R.id.action_finish);
        actionFinish.setActionView(R.layout.menu_item_text_image);
        LinearLayout linearLayout = (LinearLayout) actionFinish.getActionView();
        if (linearLayout != null) {
            linearLayout.findViewById(R.id.menu_icon).setBackground(ResourcesCompat.getDrawable(myApp.getResources(), R.drawable.selector_menu_ic_arrow_right, null));
            ((TextView) linearLayout.findViewById(R.id.menu_text)).setText(getResources().getString(R.string.finish));
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishAddPicture(v);
                        }
                    });
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Finish is enabled only while at least one image is listed. The text and icon views get
        // the same flag so that their selectors draw the matching state.
        boolean enabled = !messImages.isEmpty();
        actionFinish.setEnabled(enabled);
        LinearLayout linearLayout = (LinearLayout) actionFinish.getActionView();
        if (linearLayout != null) {
            linearLayout.findViewById(R.id.menu_text).setEnabled(enabled);
            linearLayout.findViewById(R.id.menu_icon).setEnabled(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up navigation closes the screen without calling setResult, so in return mode the
            // caller gets no images back.
            case android.R.id.home: {
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                return true;
            }
            case R.id.action_finish: {
                finishAddPicture(null);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the limits in the same order as onStart. The general limit is checked only when the
     * current request has an image list, so without a request addPictureSimple runs whatever the
     * count.
     */
    public void addPicture(View v) {
        if (returnResult && !parentActivity.contains("MakeRequestActivity")
                && messImages.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {
            createAlertDialog(
                    String.format(
                            getResources().getString(R.string.picture_number_max_number),
                            UtilsPreferences.getMessageImageMaxNumbers(myApp)
                    ), 0, 0, R.string.button_ok,
                    "", 0, ""
            ).show();
        } else {
            if (myApp.getCurrentRequest() != null && myApp.getCurrentRequest().getImages() != null &&
                    messImages.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {
                createAlertDialog(
                        String.format(
                                getResources().getString(R.string.picture_number_max_number),
                                UtilsPreferences.getImageMaxNumbers(myApp)
                        ), 0, 0, R.string.button_ok,
                        "", 0, ""
                ).show();
            } else {
                addPictureSimple();
            }
        }
    }

    /**
     * Registered as a field initializer, which places it before the activity starts, as the
     * Activity Result API requires. On RESULT_OK with data, the grid's "images" string is passed
     * on as this screen's result. This screen finishes in every case, including a cancelled grid.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Intent intent = new Intent();
                            intent.putExtra("images", data.getStringExtra("images"));
                            setResult(RESULT_OK, intent);
                        }
                    }
                    finish();
                    overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                }
            });

    public void addPictureSimple() {
        Intent intent;
        // From Android Q on, a separate grid activity is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = new Intent(this, PicturesGridActivity29.class);
        } else {
            intent = new Intent(this, PicturesGridActivity.class);
        }
        // In return mode the grid gets the current images and the parent name and reports back
        // through mStartPictureForResult. Otherwise the grid opens on its own and this screen
        // closes without waiting.
        if (returnResult) {
            intent.putExtra("images", getJsonArrayMessImages().toString());
            intent.putExtra("parent_activity", parentActivity);
            mStartPictureForResult.launch(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        } else {
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            finish();
        }
    }

    /**
     * Writes the same keys that onCreate reads, so the array can round-trip through another
     * screen. An image whose put throws JSONException is left out of the array.
     */
    private JSONArray getJsonArrayMessImages() {
        JSONArray messImagesJson = new JSONArray();
        for (int i = 0; i < messImages.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("path", messImages.get(i).getPath());
                jsonObject.put("thumb", messImages.get(i).getThumbPath());
                jsonObject.put("position", messImages.get(i).getPosition());
                jsonObject.put("local", messImages.get(i).getIsLocal());
                jsonObject.put("external_id", messImages.get(i).getExternalId());
                messImagesJson.put(jsonObject);
            } catch (JSONException ignored) {
            }
        }
        return messImagesJson;
    }

    /**
     * Takes a View so it can serve as a click handler. The view is not used.
     */
    public void finishAddPicture(View v) {
        finishAddPictureSimple();
    }

    public void finishAddPictureSimple() {
        // Only return mode sets a result. Otherwise the screen just closes.
        if (returnResult) {
            JSONArray jsonArrayMessImages = getJsonArrayMessImages();
            Intent intent = new Intent();
            intent.putExtra("images", jsonArrayMessImages.toString());
            setResult(RESULT_OK, intent);
        }
        finish();
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    @Override
    public void responseFromServer(JSONObject response, String error) {
    }

    public class ListSelectedImages extends BaseAdapter {
        /**
         * Holds the same list object that was passed in, which is messImages in both places the
         * adapter is built. Removals here therefore change the activity's list and its count
         * checks.
         */
        private final List<Images.Image> initialValues;
        private final LayoutInflater mInflater;
        public ImageLoader imageLoader;

        class ViewHolder {
            ImageView image;
            Button button;
        }

        ListSelectedImages(Context context, List<Images.Image> list) {
            mInflater = LayoutInflater.from(context);
            this.initialValues = list;
            imageLoader = new ImageLoader(context);
        }

        public int getCount() {
            return initialValues.size();
        }

        public Object getItem(int position) {
            return initialValues.get(position);
        }

        public long getItemId(int position) {
            // The id is the image's position field, not its index in the list.
            return initialValues.get(position).getPosition();
        }

        public View getView(final int position, View view, ViewGroup viewGroup) {

            ViewHolder holder;

            // The holder is set as the view's tag, so a recycled view can be reused without
            // repeating findViewById.
            if (view == null || externalImagesCount > 0) {
                // inflate the layout
                view = mInflater.inflate(R.layout.listview_selected_picture, viewGroup, false);

                holder = new ViewHolder();
                holder.image = view.findViewById(R.id.image);
                holder.button = view.findViewById(R.id.button);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Local images are drawn as square thumbnails with the button_height dimension as
            // their side.
            if (((Images.Image) getItem(position)).getIsLocal()) {
                Bitmap bitmap;

                int width = (int) getResources().getDimension(R.dimen.button_height);
                int height = (int) getResources().getDimension(R.dimen.button_height);

                String path = ((Images.Image) getItem(position)).getPath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and above the path is treated as a content Uri. If loadThumbnail throws
                    // IOException, the bitmap stays null and the row's image is cleared.
                    Uri imageUri = Uri.parse(path);
                    bitmap = null;
                    if (imageUri != null) {
                        Size size = new Size(width, height);
                        try {
                            bitmap = getContentResolver().loadThumbnail(imageUri, size, null);
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    bitmap = ImageUtils.decodeSampledBitmapFromFile(path, width, height);
                    int angle = ImageUtils.getImageRotation(((Images.Image) getItem(position)).getPath(), myApp);
                    // A rotation of -1 or less means the bitmap is shown as decoded. Otherwise it
                    // is rotated into a new bitmap by the returned angle.
                    if (bitmap != null && angle > -1) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(angle);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                }

                holder.image.setImageBitmap(bitmap);

            } else {
                // Non-local images are loaded through the ImageLoader from their thumbnail path
                // instead of being decoded here.
                imageLoader.DisplayImage(((Images.Image) getItem(position)).getThumbPath(), holder.image);
            }

            // The listener captures the position given to this getView call. After a removal,
            // notifyDataSetChanged rebinds the rows, so the later rows get listeners with their
            // new indices.
            holder.button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (initialValues != null) {
                        initialValues.remove(position);
                        if (!initialValues.isEmpty()) {
                            // Renumbers the images after the removed one, never taking a position
                            // below 1. Example: with positions 1, 2, 3, 4, deleting index 1 leaves
                            // 1, 3, 4, and the loop turns them into 1, 2, 3.
                            for (int i = position; i < initialValues.size(); i++) {
                                if (initialValues.get(i).getPosition() > 1) {
                                    initialValues.get(i).setPosition(initialValues.get(i).getPosition() - 1);
                                }
                            }
                        }
                    }
                    // Applies the same limit rules as onStart, since a deletion can bring the
                    // count back under the limit.
                    final RelativeLayout buttonAddPicture = findViewById(R.id.addPictureButton);
                    if (returnResult && !parentActivity.contains("MakeRequestActivity")) {
                        if (messImages.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {
                            buttonAddPicture.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        } else {
                            int attrs[] = new int[]{R.attr.selectableItemBackground};
                            TypedArray typedArray = obtainStyledAttributes(attrs);
                            int backgroundResource = typedArray.getResourceId(0, 0);
                            buttonAddPicture.setBackgroundResource(backgroundResource);
                            typedArray.recycle();
                        }
                    } else {
                        if (messImages.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {
                            buttonAddPicture.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        } else {
                            int attrs[] = new int[]{R.attr.selectableItemBackground};
                            TypedArray typedArray = obtainStyledAttributes(attrs);
                            int backgroundResource = typedArray.getResourceId(0, 0);
                            buttonAddPicture.setBackgroundResource(backgroundResource);
                            typedArray.recycle();
                        }
                    }
                    notifyDataSetChanged();
                    // After the last image is removed, the menu is refreshed so finish turns
                    // disabled. The method names for the yes and no buttons are passed to
                    // createAlertDialog.
                    if (messImages.isEmpty()) {
                        invalidateOptionsMenu();
                        createAlertDialog(
                                getResources().getString(R.string.picture_delete_all), 0, 0, R.string.yes,
                                "addPictureSimple", R.string.no, "finishAddPictureSimple"
                        ).show();
                    }
                }
            });
            return view;
        }
    }
}
