/*
 * Shows a grid for picking images and tapping them to number them in pick order, with a camera
 * tile first, then images passed in as non-local ("external"), then the device's MediaStore images
 * newest first. A CursorLoader queries MediaStore, and onLoadFinished merges its cursor behind a
 * camera row and the external rows for ImageGridCursorAdapter. The click handler and bindView
 * share the images list and the selectedIds string, so both must stay in step. On finish the picks
 * are either sent back as a JSON extra or stored on the app's current request, and taking a photo
 * reloads the grid.
 */
package ro.daldalio.pieseauto.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Images.Image;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

/**
 * Acts as its own loader callback for loader id 0, and the inner adapter reads the activity's
 * fields directly.
 */
public class PicturesGridActivity29 extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static String TAGM = "lista_adauga_poza";

    int screenWidth;
    GridView gridView;
    ImageGridCursorAdapter mAdapter;
    MenuItem actionFinish;
    /**
     * True while a reload is pending. It stops bindView from reusing a tagged view, and
     * onLoadFinished, onResume and takePictureReal set it back to false.
     */
    private boolean reload = false;
    /**
     * Picked images in pick order, each with a 1-based position shown on its tile. The click
     * handler adds and removes entries, bindView looks them up, and the finish action hands them
     * out.
     */
    protected List<Image> images;
    /**
     * Counts the non-local images read in onCreate, and also yields their grid ids: the n-th one
     * gets id -(n + 1).
     */
    protected int externalImagesCount = 0;
    /**
     * True only when the intent carried "parent_activity". Finish then returns JSON through
     * setResult instead of writing to the current request.
     */
    private boolean returnResult = false;
    private String parentActivity;
    /**
     * Ids of the selected grid rows, each followed by ";", e.g. ";12;-2;". Membership is tested
     * with contains(";" + id + ";"), and deselecting replaces ";id;" with ";".
     */
    private String selectedIds = ";";
    /**
     * Holds one row per external image (negative id, path in the RELATIVE_PATH column), built in
     * onCreate and merged into every loaded cursor.
     */
    private MatrixCursor imagesCursor;
    /**
     * MediaStore id of the empty row made for the camera to write into, or 0 when none is known,
     * so a cancelled capture can delete it.
     */
    private long lastInsertedId;

    /**
     * Registered as a field so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        PicturesGridActivity29.this.pd = PicturesGridActivity29.this.showProgressDialog();
                        // After 500 ms the loader restarts with reload set, so every tile is bound
                        // again and the new photo appears at the top of the MediaStore rows.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                reload = true;
                                LoaderManager.getInstance(PicturesGridActivity29.this).restartLoader(0, null, PicturesGridActivity29.this);
                                mAdapter.notifyDataSetChanged();
                                PicturesGridActivity29.this.hideProgressDialog(PicturesGridActivity29.this.pd);
                            }
                        }, 500);
                    } else {
                        // On cancel or failure the empty placeholder row is deleted, so no blank
                        // image is left in MediaStore. Id 0 means nothing is deleted.
                        if (lastInsertedId > 0) {
                            String[] selectionArgs = new String[]{lastInsertedId + ""};
                            PicturesGridActivity29.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = ? ", selectionArgs);
                        }
                    }
                    // Reset after either outcome so a later cancel cannot delete this row again.
                    lastInsertedId = 0;
                }
            }
    );
    /**
     * One projection for the loader and both MatrixCursors, so the columns of the MergeCursor line
     * up for every row.
     */
    private final String[] columnsImage = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.RELATIVE_PATH
    };

    /**
     * Finds an image by its thumb path, which holds the MediaStore id as text for gallery images,
     * or, for external ones, by their path, which their grid rows store. Returns the list index,
     * or -1 when the list is null or has no match. The comparison ignores case.
     */
    private int isInList(String thumbPath) {
        if (this.images != null) {
            for (int index = 0; index < this.images.size(); index++) {
                if (this.images.get(index).getThumbPath().equalsIgnoreCase(thumbPath)
                        || this.images.get(index).getPath().equalsIgnoreCase(thumbPath)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so TAG already holds this screen's tag while the base class
        // runs its onCreate.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures_grid_34);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_picture_add_list_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        Bundle bundle = getIntent().getExtras();
        // Built before the extras are read, because each non-local image adds its row here.
        this.imagesCursor = new MatrixCursor(columnsImage);
        this.returnResult = false;
        externalImagesCount = 0;
        if (bundle != null) {
            // The key's presence alone turns on returning a result, and its value later picks
            // which image maximum applies.
            if (bundle.containsKey("parent_activity")) {
                this.returnResult = true;
                this.parentActivity = bundle.getString("parent_activity");
            }
            if (bundle.containsKey("images")) {
                JSONArray jsonArray = null;
                // Invalid JSON leaves jsonArray null, so images stays null and becomes an empty
                // list further down.
                try {
                    jsonArray = new JSONArray(bundle.getString("images"));
                } catch (JSONException jsonException) {
                }
                if (jsonArray != null) {
                    this.images = new ArrayList<>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonImage = jsonArray.optJSONObject(index);
                        if (jsonImage != null) {
                            Image image = new Image(jsonImage.optString("path"), jsonImage.optInt("position"));
                            image.setThumbPath(jsonImage.optString("thumb"));
                            image.setExternalId(jsonImage.optString("external_id"));
                            // "local" defaults to true, so only objects with "local": false become
                            // external images with a grid row.
                            if (!jsonImage.optBoolean("local", true)) {
                                image.setExternalPath(jsonImage.optString("path"));
                                ++this.externalImagesCount;
                                // Ids start at -2 because -1 is the camera tile. For example, the
                                // first external image gets -(1 + 1) = -2 and the second gets -3.
                                this.imagesCursor.addRow(new Object[]{-(this.externalImagesCount + 1), jsonImage.optString("path")});
                            }
                            this.images.add(image);
                        }
                    }
                }
            }
        } else {
            // With no extras, the picks come from the current request, and its non-local images
            // get grid rows in the same way.
            this.images = myApp.getCurrentRequest().getImages();
            if (this.images != null) {
                for (int index = 0; index < this.images.size(); index++) {
                    if (!this.images.get(index).getIsLocal()) {
                        ++this.externalImagesCount;
                        this.imagesCursor.addRow(new Object[]{-(this.externalImagesCount + 1), images.get(index).getPath()});
                    }
                }
            }
        }
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        this.screenWidth = Utils.getScreenWidth(this);
        this.gridView = findViewById(R.id.gridview);

        // Starts with no cursor, and onLoadFinished supplies the merged cursor.
        this.mAdapter = new ImageGridCursorAdapter(getBaseContext(), null, 0);

        this.gridView.setAdapter(this.mAdapter);

        // Loader 0 queries MediaStore, and its result arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> items, View selectedView, int position, long imageId) {
                // The item is the merged cursor moved to the tapped row, so the column reads below
                // come from that row.
                Cursor imageCursor = (Cursor) items.getItemAtPosition(position);
                if (imageCursor != null) {
                    int idColumn = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    // -1 (the camera tile, or a row with no id column) is ignored here, since the
                    // tile's own layout listener handles the camera.
                    int id = -1;
                    if (idColumn >= 0) {
                        id = imageCursor.getInt(idColumn);
                    }
                    if (id != -1) {
                        boolean limitReached = false;
                        // The limit is checked only when adding. Tapping a selected image always
                        // deselects it, even when the list is full.
                        if (!PicturesGridActivity29.this.selectedIds.contains(";" + id + ";")) {
                            // With a parent other than MakeRequestActivity the message-image
                            // maximum applies, otherwise the general image maximum. The
                            // short-circuit keeps parentActivity from being read when returnResult
                            // is false.
                            if (PicturesGridActivity29.this.returnResult && !parentActivity.contains("MakeRequestActivity")) {
                                if (PicturesGridActivity29.this.images.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {
                                    PicturesGridActivity29.this.
                                            createAlertDialog(
                                                    String.format(PicturesGridActivity29.this.getResources().getString(R.string.picture_number_max_number),
                                                            UtilsPreferences.getMessageImageMaxNumbers(myApp)),
                                                    0, 0, R.string.button_ok, "", 0, "").show();
                                    limitReached = true;
                                }
                            } else if (PicturesGridActivity29.this.images.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {
                                PicturesGridActivity29.this.
                                        createAlertDialog(
                                                String.format(PicturesGridActivity29.this.getResources().getString(R.string.picture_number_max_number),
                                                        UtilsPreferences.getImageMaxNumbers(myApp)),
                                                0, 0, R.string.button_ok, "", 0, "").show();
                                limitReached = true;
                            }
                        }
                        // Position 0 is the camera row, so it never toggles a selection. A reached
                        // limit skips the toggle but still refreshes the menu.
                        if (position > 0 && !limitReached) {
                            int index = 0;
                            // Gallery images are matched by id, and external (negative id) rows by
                            // the path in the RELATIVE_PATH column, which is their path, and also
                            // what setThumbPath received when they were added here.
                            if (id > 0) {
                                index = isInList(id + "");
                            } else {
                                int relativePathIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH);
                                if (relativePathIndex >= 0) {
                                    index = isInList(imageCursor.getString(relativePathIndex));
                                }
                            }
                            // Found in the list, so the tap deselects: the id leaves selectedIds,
                            // the image is removed and the overlay is hidden.
                            if (index > -1) {
                                PicturesGridActivity29.this.selectedIds = PicturesGridActivity29.this.selectedIds.replace(";" + id + ";", ";");
                                PicturesGridActivity29.this.images.remove(index);
                                if (PicturesGridActivity29.this.images != null && !PicturesGridActivity29.this.images.isEmpty()) {
                                    // Later picks shift down one place. For example, positions 1,
                                    // 2, 3 with the first removed become 1, 2, and the loop starts
                                    // at the removed index, so earlier picks keep their numbers.
                                    for (; index < PicturesGridActivity29.this.images.size(); index++) {
                                        if (PicturesGridActivity29.this.images.get(index).getPosition() > 1) {
                                            PicturesGridActivity29.this.images.get(index).setPosition(PicturesGridActivity29.this.images.get(index).getPosition() - 1);
                                        }
                                    }
                                }
                                selectedView.findViewById(R.id.text_overlay).setVisibility(View.GONE);
                                ((RelativeLayout) selectedView.findViewById(R.id.text_overlay).getParent()).setVisibility(View.GONE);
                            } else {
                                // Not found, so the tap selects: the id joins selectedIds and the
                                // image goes to the end of the list.
                                PicturesGridActivity29.this.selectedIds = PicturesGridActivity29.this.selectedIds + (id + ";");
                                String path = PicturesGridActivity29.this.getImagePath((long) id, imageCursor);
                                // The new position is size + 1. For example, with 2 picks the new
                                // one shows 3.
                                Image currentImage = new Image(path,
                                        PicturesGridActivity29.this.images != null ?
                                                PicturesGridActivity29.this.images.size() + 1 : 1);
                                // MediaStore rows keep their id as thumb path, which isInList
                                // matches by id. External rows keep their path as both external
                                // and thumb path, which isInList matches by path.
                                if (id > -1) {
                                    currentImage.setThumbPath(id + "");
                                } else {
                                    currentImage.setExternalPath(path);
                                    int relativePathIndex = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH);
                                    if (relativePathIndex >= 0) {
                                        currentImage.setThumbPath(imageCursor.getString(relativePathIndex));
                                    }
                                }
                                PicturesGridActivity29.this.images.add(currentImage);
                                selectedView.findViewById(R.id.text_overlay).setVisibility(View.VISIBLE);
                                String text = currentImage.getPosition() + "";
                                ((TextView) selectedView.findViewById(R.id.text_overlay)).setText(text);
                                ((RelativeLayout) selectedView.findViewById(R.id.text_overlay).getParent()).setVisibility(View.VISIBLE);
                            }
                            // Rebinds the visible tiles so every overlay shows the renumbered
                            // positions.
                            PicturesGridActivity29.this.mAdapter.notifyDataSetChanged();
                        }
                        // Makes onPrepareOptionsMenu run again, which enables finish only while at
                        // least one image is picked.
                        PicturesGridActivity29.this.invalidateOptionsMenu();
                    }
                }
            }
        };
        RotateAnimation mAnimation = new RotateAnimation(0, -3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setDuration(700);
        // Taps on image tiles go through this listener, while the camera tile's inner layout has
        // its own click listener set in bindView.
        this.gridView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initLoader with an existing id reuses that loader rather than starting a new query, so
        // this does not query again after onCreate.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.picture_add_list, menu);
        // Kept in a field because onPrepareOptionsMenu and the click listener read it, so this
        // must run before them.
        this.actionFinish = menu.findItem(R.id.action_finish);
        this.actionFinish.setActionView(R.layout.menu_item_text_image);
        View actionView = this.actionFinish.getActionView();
        if (actionView != null) {
            actionView.findViewById(R.id.menu_icon).setBackground(ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.selector_menu_ic_arrow_right, null));
            ((TextView)actionView.findViewById(R.id.menu_text)).setText(getResources().getString(R.string.finish));
            actionView.setClickable(true);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The custom action view takes the click itself, so the enabled state set in
                    // onPrepareOptionsMenu is checked here by hand.
                    if (PicturesGridActivity29.this.actionFinish.isEnabled()) {
                        // The returned JSON uses the same keys that onCreate reads, so the caller
                        // can pass it back in as the "images" extra.
                        if (returnResult) {
                            JSONArray imagesArray = getJsonArrayImages();
                            Intent result = new Intent();
                            result.putExtra("images", imagesArray.toString());
                            setResult(RESULT_OK, result);
                        } else {
                            myApp.getCurrentRequest().setImages(PicturesGridActivity29.this.images);
                        }
                        finish();
                        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Turns each picked image into an object with path, thumb, position, local and external_id. An
     * image whose put throws is left out, so the array can be shorter than the list.
     */
    private JSONArray getJsonArrayImages() {
        JSONArray imagesArray = new JSONArray();
        for (int index = 0; index < this.images.size(); index++) {
            JSONObject image = new JSONObject();
            try {
                image.put("path", this.images.get(index).getPath());
                image.put("thumb", this.images.get(index).getThumbPath());
                image.put("position", this.images.get(index).getPosition());
                image.put("local", this.images.get(index).getIsLocal());
                image.put("external_id", this.images.get(index).getExternalId());
                imagesArray.put(image);
            } catch (JSONException jsonException) {
            }
        }
        return imagesArray;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Finish is enabled only while at least one image is picked, and the action view's text
        // and icon follow that state.
        boolean hasImages = !this.images.isEmpty();
        this.actionFinish.setEnabled(hasImages);
        LinearLayout item = (LinearLayout) this.actionFinish.getActionView();
        if (item != null) {
            item.findViewById(R.id.menu_text).setEnabled(hasImages);
            item.findViewById(R.id.menu_icon).setEnabled(hasImages);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without saving the picks or setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String action) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Camera permission: when granted, capture starts at once with no view. When denied,
        // nothing more happens.
        if (requestCode == 102) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // denied
                Utils.ignoreResult(true);
            } else {
                takePictureReal(null);
            }
        } else if (requestCode == 101) {
            // Legacy storage request for write and read: both results must be granted to reload.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                // denied
            } else {
                refreshImages();
            }
        } else if (requestCode == 103) {
            // Media-images request: a grant of its single permission reloads the grid.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // denied
            } else {
                refreshImages();
            }
        } else if (requestCode == 104) {
            // Partial-access request for user-selected media and images: one granted result of the
            // two is enough to reload.
            if (grantResults.length == 0 || (grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                // denied
            } else {
                refreshImages();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Waits 500 ms, then restarts loader 0 with reload set so every tile is bound again, and hides
     * the progress dialog after the restart is requested.
     */
    private void refreshImages() {
        pd = showProgressDialog();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                reload = true;
                LoaderManager.getInstance(PicturesGridActivity29.this).restartLoader(0,null, PicturesGridActivity29.this);
                mAdapter.notifyDataSetChanged();
                hideProgressDialog(pd);
            }
        }, 500);
    }

    /**
     * From API 23 the camera permission is checked first. Its result comes back in
     * onRequestPermissionsResult with code 102, which then calls takePictureReal.
     */
    public void takePicture(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
            } else {
                takePictureReal(view);
            }
        } else {
            takePictureReal(view);
        }
    }

    /**
     * Shows a snackbar if no app handles the capture intent or if the MediaStore insert gives no
     * URI.
     */
    public void takePictureReal(View view) {
        this.reload = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            Uri takenImageUri;
            ContentValues values = new ContentValues();
            // An empty insert makes the MediaStore row the camera writes into through
            // EXTRA_OUTPUT, so the photo is already in the gallery query once saved.
            takenImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (takenImageUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, takenImageUri);
                Cursor cur = getContentResolver().query(takenImageUri,
                        columnsImage, null, null,
                        MediaStore.Images.Media._ID + " DESC ");
                if (cur != null && cur.moveToFirst()) {
                    int column_index_data = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    // The new row's id is remembered so the result callback can delete the row
                    // when capture is cancelled. 0 means no row to delete.
                    this.lastInsertedId = column_index_data >= 0 ? cur.getLong(column_index_data) : 0;
                } else {
                    this.lastInsertedId = 0;
                }
                if (cur != null) {
                    cur.close();
                }
                // The outcome arrives in mStartPictureForResult, which reloads or cleans up.
                mStartPictureForResult.launch(intent);
            } else {
                createSnackBar(getResources().getString(R.string.camera_not_found), R.id.gridview);
            }
        } else {
            createSnackBar(getResources().getString(R.string.camera_not_found), R.id.gridview);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All MediaStore images from external storage, newest first by descending id, with the
        // same two columns as the MatrixCursors.
        return new CursorLoader(
                this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columnsImage,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        MatrixCursor extrasCursor = new MatrixCursor(columnsImage);
        // Row 0 of the merged cursor is the camera tile (id -1, no path). External images
        // follow, then the MediaStore images newest first. The click handler relies on this
        // order by skipping position 0. The cursor stays open, as the adapter reads it.
        extrasCursor.addRow(new Object[]{-1, null});
        this.mAdapter.swapCursor(new MergeCursor(new Cursor[]{extrasCursor, this.imagesCursor, cursor}));
        this.mAdapter.notifyDataSetChanged();
        // The merged cursor is in place, so later bindView calls may reuse tagged views again.
        this.reload = false;
    }

    /**
     * Binds rows of the merged cursor to square tiles. Row ids tell the kinds apart: -1 is the
     * camera tile, below -1 an external image loaded by path, and above 0 a MediaStore image shown
     * from its thumbnail.
     */
    public class ImageGridCursorAdapter extends CursorAdapter {
        public ImageLoader imageLoader;

        ImageGridCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.imageLoader = new ImageLoader(context);
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            // Width and height both use the grid's column width, so every tile is square.
            int width = getWidth();
            int height = getWidth();
            int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            long id = -1;
            if (idColumn >= 0) {
                id = cursor.getLong(idColumn);
            }
            TextView overlay = convertView.findViewById(R.id.text_overlay);
            // Shortcut when no reload is pending: a view whose tag equals this row's id keeps its
            // image, and only the selection overlay is refreshed before returning.
            if (!PicturesGridActivity29.this.reload &&
                    convertView.getTag() != null) {
                boolean checked = false;
                if (convertView.getTag() != null) {
                    if (((long) convertView.getTag()) == id) {
                        checked = true;
                    }
                }
                if (checked) {
                    if (id != -1) {
                        int index = -1;
                        if (id > 0) {
                            index = PicturesGridActivity29.this.isInList(id + "");
                        } else {
                            String fileStoredPath = PicturesGridActivity29.this.getImagePath(id, cursor);
                            if (fileStoredPath != null) {
                                index = PicturesGridActivity29.this.isInList(fileStoredPath);
                            }
                        }
                        if (index > -1) {
                            if (!PicturesGridActivity29.this.selectedIds.contains(";" + id + ";")) {
                                PicturesGridActivity29.this.selectedIds = PicturesGridActivity29.this.selectedIds + (id + ";");
                            }
                            overlay.setVisibility(View.VISIBLE);
                            String text = PicturesGridActivity29.this.images.get(index).getPosition() + "";
                            overlay.setText(text);
                            ((RelativeLayout) overlay.getParent()).setVisibility(View.VISIBLE);
                        } else {
                            overlay.setVisibility(View.GONE);
                            ((RelativeLayout) overlay.getParent()).setVisibility(View.GONE);
                        }
                    }
                    // Returns without touching the image or layout sizes, since the view already
                    // shows this row.
                    return;
                }
            }
            // Full bind from here: the tag is cleared and the sizes, picture and overlay are set
            // again.
            convertView.setTag(null);
            ImageView imageView = convertView.findViewById(R.id.image);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            LinearLayout layout = convertView.findViewById(R.id.add_picture);
            ViewGroup.LayoutParams lp = layout.getLayoutParams();

            lp.height = height;
            lp.width = width;
            layout.setLayoutParams(lp);
            // Parent has to be set the same as the OverLay,because the OverLay is at the center of it
            ViewGroup.LayoutParams layoutParams = ((RelativeLayout) overlay.getParent()).getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            ((RelativeLayout) overlay.getParent()).setLayoutParams(layoutParams);
            // The camera tile shows the add-picture layout, whose own click listener starts a
            // capture instead of toggling a selection.
            if (id == -1) {
                layout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PicturesGridActivity29.this.takePicture(v);
                    }
                });
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setAnimation(null);
                layout.setVisibility(View.GONE);
                String fileStoredPath = PicturesGridActivity29.this.getImagePath(id, cursor);
                // External rows (-2 and below) load by path through ImageLoader, and MediaStore
                // rows by id from a thumbnail.
                if (id < -1) {
                    this.imageLoader.DisplayImage(fileStoredPath, imageView);
                } else {
                    imageView.setImageBitmap(PicturesGridActivity29.getImageThumbBitmap(context, id, width, height));
                }
            }
            // show the selection position if the image is selected
            if (id != -1) {
                int index = -1;
                if (id > 0) {
                    index = PicturesGridActivity29.this.isInList(id + "");
                } else {
                    String fileStoredPath = PicturesGridActivity29.this.getImagePath(id, cursor);
                    if (fileStoredPath != null) {
                        index = PicturesGridActivity29.this.isInList(fileStoredPath);
                    }
                }
                if (index > -1) {
                    // Adds ids of images picked before this screen opened to selectedIds when
                    // their tiles are bound, so the click handler treats them as already selected.
                    if (!PicturesGridActivity29.this.selectedIds.contains(";" + id + ";")) {
                        PicturesGridActivity29.this.selectedIds = PicturesGridActivity29.this.selectedIds + (id + ";");
                    }
                    overlay.setVisibility(View.VISIBLE);
                    String text = PicturesGridActivity29.this.images.get(index).getPosition() + "";
                    overlay.setText(text);
                    ((RelativeLayout) overlay.getParent()).setVisibility(View.VISIBLE);
                } else {
                    overlay.setVisibility(View.GONE);
                    ((RelativeLayout) overlay.getParent()).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching, since the GridView adds the view itself.
            return inflater.inflate(R.layout.listview_select_picture, parent, false);
        }

        private int getWidth() {
            return PicturesGridActivity29.this.gridView.getColumnWidth();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns null when no thumbnail could be loaded, and the ImageView then shows no bitmap.
     */
    private static Bitmap getImageThumbBitmap(Context context, long imageId, int width, int height) {
        Bitmap thumbBitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each side is asked for at least 100 px. For example, an 80 px column requests a 100
            // x 100 thumbnail, which the ImageView's centre crop then scales into the tile.
            Size thumbSize = new Size(Math.max(width, 100), Math.max(height, 100));
            Uri thumbUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            try {
                // An IOException leaves the result null.
                thumbBitmap = context.getContentResolver().loadThumbnail(thumbUri, thumbSize, null);
            } catch (IOException ignore) {
            }
        } else {
            thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null);
        }
        return thumbBitmap;
    }

    /**
     * On API 29+ this returns the content URI string built from the id of a MediaStore row.
     * External rows (negative ids), and all rows below 29, read the RELATIVE_PATH column of the
     * current cursor row.
     */
    private String getImagePath(Long id, Cursor data){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && id > 0){
            return getImagePath29(id);
        }
        else{
            return data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        }
    }

    /**
     * Appends the id to the images content URI, so for example id 42 gives that URI followed by
     * "/42". Below API 29 it returns null.
     */
    private String getImagePath29(Long id){
        String uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id+"").toString();
        }
        else{
            return null;
        }
        return uri;
    }

    @Override
    protected void onResume() {
        // Clears any pending reload so bound views can use the tag shortcut again.
        this.reload = false;
        TAG = TAGM;
        LinearLayout snackLayout = findViewById(R.id.snackChooseNewImage);
        // && binds tighter than ||, so this runs below API 33, or from 33 when neither
        // media-images nor media-video permission is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED) {
            // From API 34, a grant limited to user-selected media gets a snackbar whose action
            // asks again for full image access (code 104).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED) {
                Snackbar snackbar = Snackbar.make(snackLayout, R.string.restricted_images, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.modify, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(PicturesGridActivity29.this, new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_MEDIA_IMAGES}, 104);
                            }
                        });
                View view = snackbar.getView();
                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
                snackbar.setActionTextColor(getResources().getColor(R.color.orange_text, this.getTheme()));
                snackbar.show();
                snackLayout.addView(view);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Snackbar snackbar = Snackbar.make(snackLayout, R.string.access_rejected_images, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.modify, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                    ActivityCompat.requestPermissions(PicturesGridActivity29.this, new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_MEDIA_IMAGES}, 104);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityCompat.requestPermissions(PicturesGridActivity29.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 103);
                                } else {
                                    ActivityCompat.requestPermissions(PicturesGridActivity29.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                                }
                            }
                        });
                View view = snackbar.getView();
                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
                snackbar.setActionTextColor(getResources().getColor(R.color.orange_text));
                snackbar.show();
                snackLayout.addView(view);
            }
        }
        // Called last, after the permission snackbars are set up.
        super.onResume();
    }
}
