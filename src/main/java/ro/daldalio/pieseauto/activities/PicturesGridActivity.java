/*
 * Shows a grid where the user picks pictures to attach, combining gallery images loaded through a
 * CursorLoader with external images passed in, plus a leading tile that starts the camera.
 * onCreate builds the selection list `images`, either from a JSON "images" extra or from the
 * current request, and copies the non-local entries into imagesCursor. onLoadFinished merges a
 * placeholder row, imagesCursor and the gallery cursor into the adapter. Tapping a tile toggles it
 * in `images` and in the ";"-delimited selectedIds string and renumbers positions, while bindView
 * redraws tiles and their number overlays from that shared state. The finish action either returns
 * the list as a JSON extra or stores it on the current request.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.frameworks.imageloader.ImageLoader;
import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Images;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class PicturesGridActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Copied into the inherited TAG in both onCreate and onResume.
     */
    private static String TAGM = "lista_adauga_poza";

    ImageGridCursorAdapter mAdapter;
    GridView gridView;
    int screenWidth;
    /**
     * Ordered selection. Each Image's position is the 1-based number shown on its tile; new picks
     * take size + 1 and removals shift later ones down, so positions stay numbered from 1 upward.
     */
    protected List<Images.Image> images;
    /**
     * Counts non-local images and also builds their cursor ids as -(count + 1), so the first
     * external row gets -2 and the second -3. Every external id is therefore below -1, which keeps
     * -1 free for the placeholder tile.
     */
    protected int externalImagesCount = 0;
    /**
     * Newest MediaStore image id, read just after the camera's output row is inserted. It is 0
     * when none was found and is reset after every camera result.
     */
    private long lastInsertedId;
    /**
     * When true, bindView rebuilds every tile even if its tag matches. It is set just before the
     * loader restarts and cleared in onLoadFinished and onResume.
     */
    private boolean reload = false;
    /**
     * While true, bindView deletes MediaStore rows whose file no longer exists. takePictureReal
     * clears it.
     */
    private boolean firstTime = true;

    /**
     * Rows for external images, laid out as columnsImage. The third column holds the image's thumb
     * path, not a MediaStore value. It is filled only in onCreate.
     */
    private MatrixCursor imagesCursor;

    /**
     * True only when the "parent_activity" extra is present. Finish then returns JSON instead of
     * writing to the current request, and the click handler may apply the message image limit.
     */
    private boolean returnResult = false;;
    private String parentActivity;
    /**
     * Ids of selected tiles written as ";id;" segments, starting with ";" so every id has a
     * separator on both sides. After selecting 12 and 40 it reads ";12;40;", and a search for
     * ";4;" does not match 40.
     */
    private String selectedIds = ";";

    /**
     * Columns asked for by the mini thumbnail query in bindView.
     */
    private final String[] projection = {MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID };

    /**
     * Columns loaded for gallery rows. Their order matches the first two entries of columnsImage,
     * so _ID and DATA sit at the same indexes in every part of the merged cursor.
     */
    String[] projectionImage = { MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA
    };
    /**
     * Shared by the placeholder row and the external rows. Gallery rows have no third column,
     * which is why its lookups are checked against -1.
     */
    private final String[] columnsImage = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MINI_THUMB_MAGIC
    };
    /**
     * Spins the placeholder icon while a thumbnail is built in the background.
     */
    private RotateAnimation animRotate;
    MenuItem actionFinish;

    /**
     * Receives the camera result. On success it schedules a reload. Otherwise it deletes the
     * MediaStore row recorded before launch.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {


                    if (result.getResultCode() == Activity.RESULT_OK) {

                        // There are no request codes
                        pd = showProgressDialog();
                        // After the 500 ms delay, the mini thumbnail is requested for the new row
                        // and reload is set. This makes bindView redo every tile rather than keep
                        // views whose tag already matches. The id is kept here, as lastInsertedId
                        // is reset below before the delay ends.
                        final long insertedId = lastInsertedId;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                MediaStore.Images.Thumbnails.getThumbnail(
                                        getContentResolver(), insertedId, MediaStore.Images.Thumbnails.MINI_KIND, null );

                                reload = true;
                                LoaderManager.getInstance(PicturesGridActivity.this).restartLoader(0, null, PicturesGridActivity.this);
                                mAdapter.notifyDataSetChanged();
                                hideProgressDialog(pd);

                            }
                        }, 500);



                    }else{

                        // On cancel or failure, the empty row inserted by takePictureReal is
                        // removed so it does not appear as a tile. Nothing is deleted when no id
                        // was recorded.
                        if (lastInsertedId > 0) {
                            String where = MediaStore.Images.ImageColumns._ID + " = ? ";
                            String[] selectionArgs = new String[]{lastInsertedId + ""};
                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                        }

                    }

                    // Reset so a later result never acts on an old id. The delayed runnable uses
                    // its own copy, insertedId.
                    lastInsertedId = 0;
                }
            }


    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // TAG is set before super.onCreate, so it is already in place for anything that runs
        // there.
        TAG = TAGM;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pictures_grid_34);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources()
                    .getString(R.string.activity_picture_add_list_title));


            actionBar.setHomeAsUpIndicator(ImageUtils
                    .drawText(this, R.layout.menu_item_image_text,
                            R.mipmap.ic_arrow_left_blue_small, R.string.back));

        }


        Bundle extras = getIntent().getExtras();


        // Created before the extras are read so external rows can be added during parsing.
        imagesCursor = new MatrixCursor(columnsImage);

        returnResult = false;
        externalImagesCount = 0;

        // If extras exist but carry no "images" key, images stays null here and becomes an empty
        // list further down.
        if (extras != null) {
            if (extras.containsKey("parent_activity")) {
                returnResult = true;
                parentActivity = extras.getString("parent_activity");
            }
            if (extras.containsKey("images")) {

                JSONArray imagesArray = null;

                // A JSON parse error leaves imagesArray null, so the selection starts empty.
                try {
                    imagesArray = new JSONArray(extras.getString("images"));
                } catch (JSONException e) {
                }

                if (imagesArray != null) {
                    images = new ArrayList<>();
                    for(int i = 0; i<imagesArray.length(); i++) {
                        JSONObject jsonObject = imagesArray.optJSONObject(i);

                        if (jsonObject != null) {
                            // Missing keys fall back to the opt defaults: an empty string for
                            // path, thumb and external_id, and 0 for position.
                            Images.Image image = new Images.Image(jsonObject.optString("path"), jsonObject.optInt("position"));
                            image.setThumbPath(jsonObject.optString("thumb"));
                            image.setExternalId(jsonObject.optString("external_id"));
                            // "local" defaults to true, so only entries that explicitly say false
                            // count as external and get a cursor row with a negative id.
                            if(!jsonObject.optBoolean("local", true)) {
                                image.setExternalPath(jsonObject.optString("path"));
                                externalImagesCount++;

                                imagesCursor.addRow(new Object[]{
                                   -(externalImagesCount + 1), jsonObject.optString("path"), jsonObject.optString("thumb")
                                });
                            }
                            images.add(image);
                        }
                    }
                }
            }

        } else {
            // Without extras the selection comes from the current request. Its non-local entries
            // get cursor rows numbered the same way as above.
            images = this.myApp.getCurrentRequest().getImages();

            if (images != null) {
                for (int i = 0; i < images.size(); i++){
                    if(!images.get(i).getIsLocal()) {
                        externalImagesCount++;
                        imagesCursor.addRow(new Object[]{
                                -(externalImagesCount+1), images.get(i).getPath(), images.get(i).getThumbPath()
                        });

                    }

                }
            }
        }

        // Later code calls size(), add() and isEmpty() on images without null checks, so it must
        // exist from here on.
        if (images == null) {
            images = new ArrayList<>();
        }

        screenWidth = Utils.getScreenWidth(this);
        gridView = findViewById(R.id.gridview);

        // The adapter starts with no cursor. The first data arrives in onLoadFinished.
        mAdapter = new ImageGridCursorAdapter(getBaseContext(), null, 0);
        gridView.setAdapter(mAdapter);

        // Loader 0 is the only loader. onStart and the restarts after a camera shot or a
        // permission grant reuse this id.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v,
                                    final int position, final long id) {
                // Reads the row under the tap from the merged cursor. Position 0 is the
                // placeholder, then the external rows, then the gallery rows.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                boolean anyError = false;
                int idColumnIndex = -1;
                int thumbColumnIndex = -1;
                if (cursor != null) {

                    idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    thumbColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC);

                    // The placeholder row (_ID -1) is ignored here. Its own click listener set in
                    // bindView starts the camera.
                    if (idColumnIndex < 0 || cursor.getInt(idColumnIndex) == -1) {
                        return;
                    }

                    int pictureId = cursor.getInt(idColumnIndex);

                    boolean isNewSelection = false;
                    // The limit is checked only when adding, that is when the id is not yet in
                    // selectedIds. When returning to a parent that is not MakeRequestActivity, the
                    // message image limit applies; otherwise the general image limit does. With a
                    // limit of 5 and 5 already selected, the alert shows and anyError stops the
                    // add.
                    if(isNewSelection = !selectedIds.contains(";" + pictureId + ";")) {
                        if (returnResult && !parentActivity.contains("MakeRequestActivity")) {
                            if (images.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {

                                createAlertDialog(String
                                        .format(getResources().getString(R.string.picture_number_max_number),
                                        UtilsPreferences.getMessageImageMaxNumbers(myApp)), 0, 0, R.string
                                        .button_ok, "", 0, "")
                                        .show();
                                anyError = true;
                            }
                        } else if (images.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {

                            createAlertDialog(String
                                    .format(getResources().getString(R.string.picture_number_max_number),
                                    UtilsPreferences.getImageMaxNumbers(myApp)), 0, 0, R.string
                                    .button_ok, "", 0, "")
                                    .show();
                            anyError = true;
                        }
                    }

                    // position > 0 skips the placeholder. anyError stops the toggle when the limit
                    // was hit.
                    if (position > 0 && !anyError) {
                        //check if this image is in the list
                        int inList = 0;
                        // Device images are matched by their MediaStore id, which is stored as the
                        // thumb path when they are selected. Other rows are matched by the
                        // thumb column, when the cursor has one.
                        if (pictureId > 0) {
                            inList = isInList("" + pictureId);
                        } else {
                            if (thumbColumnIndex >= 0) {
                                inList = isInList(cursor.getString(thumbColumnIndex));
                            }
                        }

                        // Deselect path: drop the id from selectedIds, remove the image, then
                        // shift later positions down by one. With positions 1, 2, 3 and index 0
                        // removed, the rest become 1 and 2.
                        if (inList > -1) {
                            selectedIds = selectedIds.replace(";" + pictureId + ";", ";");
                            //if is in the list remove it, otherwise add it
                            images.remove(inList);
                            if(images != null && !images.isEmpty()){
                                for(int i = inList; i < images.size(); i++){
                                    // The > 1 guard keeps positions from dropping below 1.
                                    if(images.get(i).getPosition() > 1){
                                        images.get(i).setPosition(images.get(i).getPosition()-1);
                                    }
                                }
                            }
                            v.findViewById(R.id.text_overlay).setVisibility(View.GONE);
                            ((RelativeLayout) v.findViewById(R.id.text_overlay)
                                .getParent()).setVisibility(View.GONE);
                        } else {
                            // Select path: append the id and create an Image at position size + 1,
                            // so the third pick gets position 3 and the overlay shows "3".
                            selectedIds = selectedIds + (pictureId + ";");
                            String imageFilePath;
                            int imagePos = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                            imageFilePath = cursor.getString(imagePos);
                            Images.Image image = new Images.Image(imageFilePath, images != null ?
                                    images.size() + 1 : 1);


                            // Gallery rows keep their MediaStore id as the thumb path, which is
                            // what isInList compares against. External rows (ids below -1) store
                            // the file path as the external path and take the thumb from the third
                            // column.
                            if (pictureId > -1) {
                                image.setThumbPath(pictureId + "");
                            } else {
                                image.setExternalPath(imageFilePath);
                                image.setThumbPath(cursor.getString(thumbColumnIndex));
                            }

                            images.add(image);
                            v.findViewById(R.id.text_overlay).setVisibility(View.VISIBLE);
                            String overlay = (images.size()) + "";
                            ((TextView)(v.findViewById(R.id.text_overlay))).setText(overlay);
                            ((RelativeLayout) v.findViewById(R.id.text_overlay).getParent()).setVisibility(View.VISIBLE);
                        }

                        // Rebinds the other tiles so their overlays show the renumbered positions
                        // after a removal.
                        mAdapter.notifyDataSetChanged();
                    }

                    // Re-runs onPrepareOptionsMenu so finish is enabled only while something is
                    // selected.
                    invalidateOptionsMenu();
                }
            }
        };


        // One cycle turns ten full times counter-clockwise around the centre. With a linear
        // interpolator, 700 ms per cycle and infinite repeats, the icon spins at a constant rate.
        animRotate = new RotateAnimation(0.0f, -3600.0f,
               Animation.RELATIVE_TO_SELF, 0.5f,
               Animation.RELATIVE_TO_SELF, 0.5f);

        animRotate.setInterpolator(new LinearInterpolator());
        animRotate.setRepeatCount(Animation.INFINITE);
        animRotate.setDuration(700);

        gridView.setOnItemClickListener(onItemClickListener);
        // Gallery rows whose file is gone are purged during binding until the camera is first
        // used.
        firstTime = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initLoader reuses loader 0 if it already exists instead of creating a new one, so
        // onStart after onCreate does not start a second load.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.picture_add_list, menu);

        // The finish item uses a custom action view, so its clicks are handled by the listener
        // below.
        actionFinish = menu.findItem(R.id.action_finish);
        actionFinish.setActionView(R.layout.menu_item_text_image);
        View view =  actionFinish.getActionView();
        if(view != null ) {
            view.findViewById(R.id.menu_icon).setBackground(
                    ResourcesCompat.getDrawable(myApp.getResources(),
                            R.drawable.selector_menu_ic_arrow_right, null) );

            ((TextView)view.findViewById(R.id.menu_text))
                    .setText(getResources().getString(R.string.finish));
            view.setClickable(true);
            view.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The item is disabled while the selection is empty (see
                    // onPrepareOptionsMenu), so nothing is returned or stored then.
                    if (actionFinish.isEnabled()) {
                        // A caller that passed parent_activity gets the list as JSON. Otherwise
                        // the list is written to the current request.
                        if(returnResult) {
                            JSONArray imagesArray = getJsonArrayImages();

                            Intent returnIntent = new Intent();

                            returnIntent.putExtra("images", imagesArray.toString());
                            setResult(Activity.RESULT_OK,returnIntent);
                        } else {
                            myApp.getCurrentRequest().setImages(images);
                        }
                        finish();

                        overridePendingTransition(R.anim.exit_left_to_right,
                                R.anim.exit_right_to_left);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Writes the same keys that onCreate reads, so a list returned to the caller can be passed
     * back in as the "images" extra. An entry whose put throws is skipped.
     */
    private JSONArray getJsonArrayImages() {
        JSONArray imagesArray = new JSONArray();

        for(int i = 0; i < images.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("path", images.get(i).getPath());
                jsonObject.put("thumb", images.get(i).getThumbPath());
                jsonObject.put("position", images.get(i).getPosition());
                jsonObject.put("local", images.get(i).getIsLocal());
                jsonObject.put("external_id", images.get(i).getExternalId());

                imagesArray.put(jsonObject);
            } catch (JSONException e) {
            }
        }

        return imagesArray;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // actionFinish comes from onCreateOptionsMenu, which runs before this.
        boolean isEnabled = !images.isEmpty();
        actionFinish.setEnabled(isEnabled);
        LinearLayout linearLayout = (LinearLayout)actionFinish.getActionView();
        if(linearLayout != null ) {
            linearLayout.findViewById(R.id.menu_text).setEnabled(isEnabled);
            linearLayout.findViewById(R.id.menu_icon).setEnabled(isEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // 102 is the camera request made in takePicture. On a grant the camera starts with a null
        // view, which takePictureReal does not use.
        if (requestCode == 102) {
            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePictureReal(null);
            }
        } else if (requestCode == 101) {
            // 101 is the request from the onResume snackbar, which asks for write and then read
            // storage. Both results must be granted before the grid reloads.
            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                refreshImages();
            }
        } else {
            super
                  .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a progress dialog and, after 500 ms, restarts the loader with reload set so every tile
     * is rebuilt.
     */
    private void refreshImages() {
        pd = showProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reload = true;
                LoaderManager.getInstance(PicturesGridActivity.this).restartLoader(0, null, PicturesGridActivity.this);
                mAdapter.notifyDataSetChanged();
                hideProgressDialog(pd);
            }
        }, 500);
    }

    /**
     * On API 23 and above the camera permission is requested first, and the flow continues in
     * onRequestPermissionsResult with code 102. Lower versions go straight to the camera.
     */
    public void takePicture(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                     android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat
                        .requestPermissions(this,
                               new String[]{
                                android.Manifest.permission.CAMERA},
                                   102
                        );
            } else {
                takePictureReal(v);
            }
        } else {
            takePictureReal(v);
        }
    }

    public void takePictureReal(View v) {

        // firstTime is cleared so bindView no longer deletes rows whose file is missing, such as
        // the empty row inserted below before the camera writes to it.
        firstTime = false;
        reload = false;

        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        //If there is a camera application available on the device
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // An empty MediaStore row is inserted and its Uri is handed to the camera as the
            // output target.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));

            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID
            };

            // The highest _ID, found by sorting descending, is taken as the row just inserted. It
            // is kept so the result callback can delete it on cancel or request its thumbnail on
            // success.
            Cursor cursor = getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.ImageColumns._ID + " DESC ");

            int columnIndex = -1;
            if(cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                if(columnIndex >= 0 ) {
                    lastInsertedId = cursor.getLong(columnIndex);
                } else {
                    lastInsertedId = 0;
                }

            } else {
                lastInsertedId = 0;
            }

            if(cursor != null) {
                cursor.close();
            }

            // The result is handled by mStartPictureForResult.
            mStartPictureForResult.launch(takePictureIntent);
        } else {
            // When no app can handle the capture intent, no row is inserted and a snackbar is
            // shown on the grid.
            createSnackBar(getResources()
                    .getString(R.string.camera_not_found), R.id.gridview);
        }

    }

    @Override
    public void responseFromServer(JSONObject data, String type) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every external image, newest first, with only _ID and DATA.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionImage, null, null,
                MediaStore.Images.Media._ID + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The grid's cursor is three cursors merged in this order: one placeholder row with _ID -1
        // (the "add picture" tile at position 0), then the external images from imagesCursor, then
        // the device images from the loader. The placeholder row and imagesCursor use
        // columnsImage, so their columns line up by index. The placeholder stays open, as the
        // adapter reads it.
        MatrixCursor firstRow = new MatrixCursor(columnsImage);
        firstRow.addRow(new Object[]{-1, null, null});
        mAdapter.swapCursor(new MergeCursor(new Cursor[]{firstRow, imagesCursor, cursor}));
        mAdapter.notifyDataSetChanged();
        // The new cursor is in place, so later binds can keep tiles whose tag still matches.
        reload = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Case-insensitive linear search on thumb paths that returns the index in images, or -1. For
     * gallery images the thumb path is the id string, so id 57 matches "57".
     */
    private int isInList(String path) {

        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getThumbPath().equalsIgnoreCase(path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onResume() {

        // reload is cleared so returning to the screen reuses tiles whose tag still matches.
        reload = false;
        TAG = TAGM;

        LinearLayout snackLayout = findViewById(R.id.snackChooseNewImage);

        // Without read access, an indefinite snackbar offers to request storage permissions with
        // code 101. Its view is also added to snackLayout.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Snackbar snackbar = Snackbar.make(snackLayout, R.string.access_rejected_images, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.modify, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat
                            .requestPermissions(PicturesGridActivity.this,
                                            new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            101);
                    }
                });
            View snackbarView = snackbar.getView();

            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);

            snackbar.setActionTextColor(getResources().getColor(R.color.orange_text));
            snackbar.show();
            snackLayout.addView(snackbarView);
        }

        super.onResume();
    }



    /**
     * Binds each grid row to a square tile whose side is the grid's column width. A tile shows the
     * camera placeholder, an external image or a gallery thumbnail, plus the selection number
     * overlay.
     */
    public class ImageGridCursorAdapter extends CursorAdapter {

        public ImageLoader imageLoader;
        ImageGridCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            imageLoader = new ImageLoader(context);
        }

        private int getWidth() {
            return gridView.getColumnWidth();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Both sides come from the column width, so tiles are square.
            int desiredWidth = getWidth();
            int desiredHeight = getWidth();

            long pictureId = 0;
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            if(idColumnIndex >= 0) {
                pictureId = cursor.getInt(idColumnIndex);
            }

            TextView textOverlay = view.findViewById(R.id.text_overlay);
            // A tile is rebuilt when reload is set, when it has no tag, or when its tag holds
            // another id. Otherwise only the overlay part below runs.
            if (reload
                    || view.getTag() == null
                    || (view.getTag() != null && (long) view.getTag() != pictureId)) {

                // The tag is cleared first and set again only for gallery tiles whose file exists,
                // so every other tile is rebuilt on each bind.
                view.setTag(null);

                ImageView imageView = view.findViewById(R.id.image);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(desiredWidth, desiredWidth);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                LinearLayout addPictureImage = view.findViewById(R.id.add_picture);
                ViewGroup.LayoutParams addPictureParams = addPictureImage.getLayoutParams();
                addPictureParams.height = desiredHeight;
                addPictureParams.width = desiredWidth;
                addPictureImage.setLayoutParams(addPictureParams);

                ViewGroup.LayoutParams overlayFrameParams = ((RelativeLayout)textOverlay.getParent()).getLayoutParams();
                overlayFrameParams.height = desiredHeight;
                overlayFrameParams.width = desiredWidth;
                ((RelativeLayout)textOverlay.getParent()).setLayoutParams(overlayFrameParams);

                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // The placeholder row shows the add-picture layout, and a tap on it starts the
                // camera.
                if (columnIndex >= 0 && cursor.getInt(columnIndex) == -1) {
                    addPictureImage.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    addPictureImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            takePicture(v);
                        }
                    });
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setAnimation(null);
                    addPictureImage.setVisibility(View.GONE);

                    int imagePos = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                    String imagePath = cursor.getString(imagePos);
                    Bitmap bitmap = null;
                    // falls back to the image itself when the thumbnail has no data column
                    String inImageFilePath = imagePath;

                    // External rows (ids below -1) are loaded from their path by ImageLoader.
                    if (pictureId < -1 ) {
                        imageLoader.DisplayImage(imagePath, imageView);
                    } else {

                        // For a gallery row whose file exists, the tile is tagged with its id and
                        // the stored mini thumbnail is looked up. A thumbnail path is decoded
                        // here; otherwise the thumbnail is built in the background.
                        File file = new File(imagePath);
                        if (file.exists()) {
                            view.setTag(pictureId);
                            Cursor cursorThumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                    getContentResolver(), pictureId,
                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                    projection);

                            if (cursorThumb != null && cursorThumb.getCount() != 0) {
                                cursorThumb.moveToFirst();

                                columnIndex = cursorThumb
                                       .getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                                if(columnIndex >= 0) {
                                    inImageFilePath = cursorThumb.getString(columnIndex);
                                }

                                cursorThumb.close();
                                cursorThumb = null;
                            } else {
                                if (cursorThumb != null) {
                                    cursorThumb.close();
                                }
                                // The row position is stored as the tag so the task can check on
                                // completion that this recycled view still shows the same row.
                                imageView.setTag(cursor.getPosition());
                                ImageThumbnailLoader task = new ImageThumbnailLoader(imageView,
                                        context.getContentResolver());
                                task.execute(pictureId);
                                // Set to null so the decoding below is skipped while the task
                                // runs.
                                inImageFilePath = null;
                            }


                            if (inImageFilePath != null) {
                                file = new File(inImageFilePath);
                                if (file.exists()) {
                                    // The image is decoded at tile size and rotated when
                                    // getImageRotation returns an angle of 0 or more.
                                    bitmap = ImageUtils
                                            .decodeSampledBitmapFromFile(inImageFilePath, desiredWidth,
                                                    desiredHeight);

                                    if (bitmap != null) {
                                        int rotate = ImageUtils.getImageRotation(inImageFilePath,
                                                context);

                                        if (rotate > -1) {
                                            Matrix matrix = new Matrix();
                                            matrix.setRotate(rotate);
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                                    bitmap.getWidth(),
                                                    bitmap.getHeight(), matrix, true);
                                        }
                                    }

                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    // The thumbnail file recorded in MediaStore is missing, so a
                                    // spinning icon is shown while the task rebuilds it.
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                    imageView.setImageDrawable(ResourcesCompat.getDrawable(
                                            myApp.getResources(),
                                            R.mipmap.ic_recycle_blue_small, null));
                                    imageView.startAnimation(animRotate);
                                    imageView.setTag(cursor.getPosition());
                                    ImageThumbnailLoader task = new ImageThumbnailLoader(imageView,
                                            context.getContentResolver());
                                    task.execute(pictureId);
                                }
                            }
                        } else if (firstTime) {
                                // The gallery file no longer exists, so its MediaStore row is
                                // deleted. The bind stops here without updating the overlay.
                                context.getContentResolver().
                                        delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = "
                                                + pictureId, null);
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }

            // The overlay part runs on every bind, rebuilt or not, except for the placeholder.
            int inList = 0;

            int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            if (imageIdIndex >= 0 && cursor.getInt(imageIdIndex) != -1) {

                // Matching works as in the click handler: by id for gallery rows and by the third
                // column otherwise. A row with no such column counts as not selected.
                if (pictureId > 0) {
                    inList = isInList("" + pictureId);
                } else {

                    int thumbColumnIndex = cursor
                            .getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC);

                    if (thumbColumnIndex >= 0) {
                        inList = isInList(cursor.getString(thumbColumnIndex));
                    } else {
                        inList = -1;
                    }
                }


                if (inList > -1) {

                    // Adds ids for selections made before this screen opened, so tapping such a
                    // tile is treated as a deselect.
                    if (!selectedIds.contains(";" + pictureId + ";")) {
                        selectedIds = selectedIds + (pictureId + ";");
                    }
                    textOverlay.setVisibility(View.VISIBLE);

                    // The number comes from the stored position, not from the list index.
                    String overlay = images.get(inList).getPosition() + "";
                    textOverlay.setText(overlay);
                    ((RelativeLayout)textOverlay.getParent()).setVisibility(View.VISIBLE);

                } else {
                    textOverlay.setVisibility(View.GONE);
                    ((RelativeLayout)textOverlay.getParent()).setVisibility(View.GONE);
                }

            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.listview_select_picture, parent,
                    false);
        }
    }

    /**
     * Builds a gallery mini thumbnail off the main thread and sets it on the tile only if that
     * tile still shows the same row. The ImageView is held weakly.
     */
    public static class ImageThumbnailLoader extends AsyncTask<Long, Void, Bitmap> {
        private final ContentResolver mContentResolver;
        private final WeakReference<ImageView> mImageViewWeakReference;
        private final int mPosition;

        ImageThumbnailLoader(ImageView imageView, ContentResolver cr) {
            mContentResolver = cr;
            mImageViewWeakReference = new WeakReference<ImageView>(imageView);
            // Expects the view's tag to be an Integer position set before construction, as
            // bindView does.
            mPosition = (Integer) imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
             // params[0] is the MediaStore image id. getThumbnail builds the mini thumbnail if it
             // is missing.
             return MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, params[0],
                     MediaStore.Images.Thumbnails.MINI_KIND, null);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A recycled view now showing another row has a different position tag, so its image
            // is left alone. Clearing the animation stops the spinner.
            if (mImageViewWeakReference != null
                    && mImageViewWeakReference.get() != null
                    && mPosition == (Integer) mImageViewWeakReference.get().getTag()) {
                mImageViewWeakReference.get().setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageViewWeakReference.get().setImageBitmap(bitmap);
                mImageViewWeakReference.get().setAnimation(null);
            }
        }
    }
}
