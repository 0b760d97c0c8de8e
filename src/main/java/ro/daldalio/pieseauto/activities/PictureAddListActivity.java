/*
 * Lets the user build an ordered list of images in a grid. Tile 0 opens the camera, the next tiles
 * show images marked non-local in the incoming list, and the rest are device gallery images from
 * MediaStore, newest id first. The list comes from a JSON "images" extra, or from the app's
 * current request when there are no extras. Finish either returns it as JSON or stores it on the
 * current request. Tapping a gallery tile toggles the image in `images`, whose thumb path holds
 * the MediaStore id, and `selectedIds` mirrors those ids. A camera shot is scanned into MediaStore
 * before the cursor is reloaded.
 */
package ro.daldalio.pieseauto.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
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

public class PictureAddListActivity extends BaseActivity implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Assigned to the inherited TAG in both onCreate and onResume.
     */
    private static String TAGM = "adauga_poza";
    protected GridView mGridView;
    /**
     * Index of the _ID column in mCursor, set by initialData.
     */
    protected int columnIndex;
    /**
     * Gallery rows holding only the _ID column. The adapter and the click handler share it and
     * each moves its position before reading, so every read must follow its own moveToPosition.
     */
    protected Cursor mCursor;
    /**
     * Selected images in order. For gallery picks the thumb path is the MediaStore id as text,
     * which is what isInList compares against.
     */
    protected List<Images.Image> images;
    protected ImageAdapter mAdapter;
    /**
     * Number of non-local images; they fill tiles 1..externalImagesCount, which shifts every
     * cursor row by that amount.
     */
    protected int externalImagesCount = 0;
    /**
     * Non-null while a scan is pending; the polling in addPictureToGallery waits for
     * onScanCompleted to set it to null.
     */
    MediaScannerConnection conn;
    int screenWidth;
    File photoFile = null;
    Uri photoFileUri = null;
    /**
     * True when a "parent_activity" extra was passed; decides whether Finish returns a JSON result
     * or writes to the current request.
     */
    private boolean returnResult = false;
    private String parentActivity;
    /**
     * Ids wrapped in semicolons, so a lookup matches ";id;" exactly: ";12;" is not found in
     * ";112;". getView adds the ids of selected tiles as it draws them, and the click handler
     * reads it.
     */
    private String selectedIds = ";";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_add_list);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_picture_add_list_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(PictureAddListActivity.this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        Bundle bundle = getIntent().getExtras();
        returnResult = false;
        externalImagesCount = 0;
        if (bundle != null) {
            if (bundle.containsKey("parent_activity")) {
                returnResult = true;
                parentActivity = bundle.getString("parent_activity");
            }
            if (bundle.containsKey("images")) {
                JSONArray imagesArray = null;
                try {
                    // Malformed JSON leaves imagesArray null, so the list starts empty.
                    imagesArray = new JSONArray(bundle.getString("images"));
                } catch (JSONException ignored) {
                }
                // Missing fields fall back to optString/optInt defaults. "local" defaults to true,
                // so only an explicit false makes an image external and copies its path to the
                // external path.
                if (imagesArray != null) {
                    images = new ArrayList<>();
                    JSONObject jsonImage;
                    for (int i = 0; i < imagesArray.length(); i++) {
                        jsonImage = imagesArray.optJSONObject(i);
                        if (jsonImage != null) {
                            Images.Image img = new Images.Image(jsonImage.optString("path"), jsonImage.optInt("position"));
                            img.setThumbPath(jsonImage.optString("thumb"));
                            img.setExternalId(jsonImage.optString("external_id"));
                            if (!jsonImage.optBoolean("local", true)) {
                                img.setExternalPath(jsonImage.optString("path"));
                                externalImagesCount++;
                            }
                            images.add(img);
                        }
                    }
                }
            }
        } else {
            // Without extras the images come from the current request, and only the non-local ones
            // are counted.
            if ((images = myApp.getCurrentRequest().getImages()) != null) {
                for (int i = 0; i < images.size(); i++) {
                    if (!images.get(i).getIsLocal()) {
                        externalImagesCount++;
                    }
                }
            }
        }
        // An empty list also covers a bundle without "images" and JSON that failed to parse.
        if (images == null) {
            images = new ArrayList<>();
        }
        mAdapter = new ImageAdapter(this);
        mGridView = findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The camera tile; every other tile maps to an external image or a cursor row.
                if (position == 0) {
                    takePicture(view);
                } else if (position > externalImagesCount) {
                    // Tile 0 is the camera button and tiles 1..externalImagesCount show external
                    // images, which a tap leaves as they are, so gallery rows start after them:
                    // with 2 external images, tile 5 reads cursor row 2.
                    mCursor.moveToPosition(position - 1 - externalImagesCount);
                    boolean limitReached = false;
                    // The size limit is checked only for ids not yet selected, so a tap on a
                    // selected tile always deselects. The limit is the message maximum when
                    // returning to a parent other than MakeRequestActivity, otherwise the image
                    // maximum. With a maximum of 5 and 5 images (external ones included), a new
                    // tap shows the dialog and selects nothing.
                    if (!selectedIds.contains(";" + mCursor.getInt(columnIndex) + ";")) {
                        if (returnResult && !parentActivity.contains("MakeRequestActivity")) {
                            if (images.size() >= UtilsPreferences.getMessageImageMaxNumbers(myApp)) {
                                createAlertDialog(String.format(getResources().getString(R.string.picture_number_max_number), UtilsPreferences.getMessageImageMaxNumbers(myApp)), 0, 0, R.string.button_ok, "", 0, "").show();
                                limitReached = true;
                            }
                        } else {
                            if (images.size() >= UtilsPreferences.getImageMaxNumbers(myApp)) {
                                createAlertDialog(String.format(getResources().getString(R.string.picture_number_max_number), UtilsPreferences.getImageMaxNumbers(myApp)), 0, 0, R.string.button_ok, "", 0, "").show();
                                limitReached = true;
                            }
                        }
                    }
                    if (position > 0 && !limitReached) {
                        mAdapter.setSelected(position - 1 - externalImagesCount);
                    }
                    // Re-runs onPrepareOptionsMenu so the Finish state follows whether images is
                    // empty.
                    invalidateOptionsMenu();
                }
            }
        });
        screenWidth = Utils.getScreenWidth(PictureAddListActivity.this);
    }

    /**
     * Re-queries the ids of all external-storage images, newest first. Any previous cursor is
     * closed first, since this runs again after each camera shot. A null query result leaves
     * mCursor null and columnIndex unchanged.
     */
    private void initialData() {
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = null;
        String orderBy = MediaStore.Images.Media._ID + " DESC";
        if (mCursor != null)
            mCursor.close();
        mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, orderBy);
        if (mCursor != null)
            columnIndex = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
    }

    @Override
    protected void onStart() {
        // The cursor must exist before the adapter is attached, because getCount reads
        // mCursor.getCount().
        initialData();
        mGridView.setAdapter(mAdapter);
        super.onStart();
    }

    /**
     * Needs an app that handles image capture. The target file from ImageUtils is kept in
     * photoFile so the result callback can check what was written, and each failure shows a
     * snackbar on the grid.
     */
    public void takePicture(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            photoFileUri = ImageUtils.createUriImageFileForCamera(myApp);
            if (photoFileUri != null) {
                String photoFilePath = photoFileUri.getPath();
                if (photoFilePath != null) {
                    photoFile = new File(photoFilePath);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
                    mStartPictureForResult.launch(intent);
                } else {
                    createSnackBar(getResources().getString(R.string.camera_file_error), R.id.gridview);
                }
            } else {
                createSnackBar(getResources().getString(R.string.camera_file_error), R.id.gridview);
            }
        } else {
            createSnackBar(getResources().getString(R.string.camera_not_found), R.id.gridview);
        }
    }

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Cancelled captures and a missing target file are ignored.
            if (result.getResultCode() == RESULT_OK && photoFile != null) {
                // An empty file means the camera did not save a picture
                if (photoFile.length() == 0) {
                    photoFile.delete();
                } else {
                    addPictureToGallery();
                }
            }
        }
    });


    /**
     * connect() leads to onMediaScannerConnected, which scans photoFile. A connection left from an
     * earlier shot is disconnected first and replaced.
     */
    private void addPictureToGallery() {
        pd = showProgressDialog();
        if (conn != null) {
            conn.disconnect();
        }
        conn = new MediaScannerConnection(this, this);
        conn.connect();
        final Handler handler = new Handler();
        // Poll until the media scanner has finished (onScanCompleted clears conn), then reload the
        // gallery
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (conn != null) {
                    // Rechecks every 100 ms until onScanCompleted has cleared conn.
                    handler.postDelayed(this, 100);
                } else {
                    // Re-querying picks up the scanned photo, and notifyDataSetChanged redraws the
                    // grid with the new row count.
                    initialData();
                    mAdapter.notifyDataSetChanged();
                    hideProgressDialog(pd);
                }
            }
        }, 100);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_add_list, menu);
        // Kept in a field for onPrepareOptionsMenu and the click listener.
        actionFinish = menu.findItem(R.id.action_finish);
        // With a custom action view, taps reach the view's own listener instead of
        // onOptionsItemSelected, so the enabled state is checked by hand below.
        actionFinish.setActionView(R.layout.menu_item_text_image);
        LinearLayout finishView = (LinearLayout) actionFinish.getActionView();
        if (finishView != null) {
            View imageView = finishView.findViewById(R.id.menu_icon);
            imageView.setBackground(ResourcesCompat.getDrawable(myApp.getResources(), R.drawable.selector_menu_ic_arrow_right, null));
            TextView textView = finishView.findViewById(R.id.menu_text);
            textView.setText(getResources().getString(R.string.finish));
            finishView.setClickable(true);
            finishView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionFinish.isEnabled()) {
                        if (returnResult) {
                            // Uses the same keys that onCreate parses, so the resulting string can
                            // be passed back later as the "images" extra.
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < images.size(); i++) {
                                JSONObject jsonImage = new JSONObject();
                                try {
                                    jsonImage.put("path", images.get(i).getPath());
                                    jsonImage.put("thumb", images.get(i).getThumbPath());
                                    jsonImage.put("position", images.get(i).getPosition());
                                    jsonImage.put("local", images.get(i).getIsLocal());
                                    jsonImage.put("external_id", images.get(i).getExternalId());
                                    jsonArray.put(jsonImage);
                                } catch (JSONException ignored) {
                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("images", jsonArray.toString());
                            setResult(RESULT_OK, intent);
                        } else {
                            // Without a parent, the list is stored on the current request instead.
                            myApp.getCurrentRequest().setImages(images);
                        }
                        finish();
                        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                    }
                }
            });

        }
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Finish is enabled only once at least one image is in the list.
        boolean enabled = !images.isEmpty();
        actionFinish.setEnabled(enabled);
        LinearLayout finishView = (LinearLayout) actionFinish.getActionView();
        if (finishView != null) {
            finishView.findViewById(R.id.menu_text).setEnabled(enabled);
            finishView.findViewById(R.id.menu_icon).setEnabled(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up finishes without setting a result or storing images.
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    MenuItem actionFinish;

    /**
     * Nothing here sends server requests, so there is nothing to handle.
     */
    @Override
    public void responseFromServer(JSONObject response, String tag) {
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // Adds the captured file to MediaStore so the next query lists it.
            conn.scanFile(photoFile.getAbsolutePath(), "image/*");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Clearing conn is what ends the polling loop in addPictureToGallery.
        conn.disconnect();
        conn = null;
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    /**
     * Thumbnail of the cursor's current row, so callers must position the cursor first. On Q and
     * later, loadThumbnail requests 100x100 and ignores options; an IOException yields null. Older
     * versions pass options to the MINI_KIND thumbnail lookup.
     */
    private Bitmap getImageBitmap(BitmapFactory.Options options) {
        Bitmap bitmap;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Size size = new Size(100, 100);
            Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mCursor.getInt(columnIndex));
            try {
                bitmap = getContentResolver().loadThumbnail(imageUri,size,null);
            } catch (IOException ignored) {
                bitmap = null;
            }
        }else{
            bitmap =MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), mCursor.getInt(columnIndex), MediaStore.Images.Thumbnails.MINI_KIND, options);
        }
        return bitmap;
    }

    /**
     * Path stored with a new selection, taken from the cursor's current row, which setSelected
     * positions just before calling.
     */
    private String getImagePath() {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The content URI as a string, e.g. "content://media/external/images/media/42", not a
            // file path.
            path = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mCursor.getLong(columnIndex)).toString();
        } else {
            int column_index_data = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            path = mCursor.getString(column_index_data);
        }
        return path;
    }

    /**
     * Tiles are one camera tile, then the external images, then the cursor rows: with 10 gallery
     * rows and 2 external images, getCount is 13.
     */
    public class ImageAdapter extends BaseAdapter {
        public ImageLoader imageLoader;
        private final LayoutInflater mInflater;

        ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            return mCursor.getCount() + 1 + externalImagesCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Tiles are square, sized to the grid's column width.
            int width = getWidth();
            ViewHolder holder;
            // Sizes are applied only when a view is inflated; recycled views keep the width they
            // were created with.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_select_picture, parent, false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.image);
                holder.image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.text = convertView.findViewById(R.id.text_overlay);
                holder.button = convertView.findViewById(R.id.add_picture);
                ViewGroup.LayoutParams li = holder.button.getLayoutParams();
                li.width = width;
                li.height = width;
                holder.button.setLayoutParams(li);
                ViewGroup.LayoutParams rl = ((RelativeLayout) holder.text.getParent()).getLayoutParams();
                rl.width = width;
                rl.height = width;
                ((RelativeLayout) holder.text.getParent()).setLayoutParams(rl);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The camera tile keeps id "0", which matches no selection unless an image's thumb
            // path is "0".
            String id = "0";
            if (position == 0) {
                holder.image.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
            } else if (externalImagesCount > 0 && position <= externalImagesCount) {
                holder.image.setVisibility(View.VISIBLE);
                holder.button.setVisibility(View.GONE);
                // Reads images by position - 1, so these tiles show the first externalImagesCount
                // entries of images.
                imageLoader.DisplayImage(images.get(position - 1).getPath(), holder.image);
                // An external image's thumb path is its id here, so isInList finds it and the tile
                // shows its number.
                id = images.get(position - 1).getThumbPath();
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.button.setVisibility(View.GONE);
                mCursor.moveToPosition(position - 1 - externalImagesCount);
                id = "" + mCursor.getInt(columnIndex);

                // Sample size for the pre-Q thumbnail call. With a width of 200, 512/200 rounds to
                // 3, sampleWidth is 66, and inSampleSize is 3. With a width of 600 the result is
                // 1.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                int minSize = 512;
                int minSampleWidth = (minSize > width) ? Math.round((float) minSize / (float) width) : 1;
                int sampleWidth = width / minSampleWidth;
                minSize = 384;
                int finalSampleWidth = (sampleWidth > width) ? Math.round((float) minSize / (float) width) : minSampleWidth;
                options.inSampleSize = finalSampleWidth;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = getImageBitmap(options);
                holder.image.setImageBitmap(bitmap);
            }

            // A selected tile shows its 1-based position. Its id is added to selectedIds, so
            // images passed in also become known to the click handler's limit check.
            int position_number = isInList(id);
            if (position_number > -1) {
                if (!selectedIds.contains(";" + id + ";")) {
                    selectedIds = selectedIds + (id + ";");
                }
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText("" + images.get(position_number).getPosition());
                ((RelativeLayout) holder.text.getParent()).setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.GONE);
                ((RelativeLayout) holder.text.getParent()).setVisibility(View.GONE);
            }
            return convertView;
        }

        private int getWidth() {
            return mGridView.getColumnWidth();
        }

        /**
         * Linear, case-insensitive search on thumb path; returns the first matching index, or -1.
         */
        private int isInList(String id) {
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).getThumbPath().equalsIgnoreCase(id)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Toggles the image at the given cursor row, with the camera and external tiles already
         * subtracted. Deselecting removes the id and the image, and moves each later image above 1
         * down one place: positions 1,2,3 with 2 removed become 1,2. Selecting appends the image
         * at position size + 1 with the id as its thumb path.
         */
        void setSelected(int position) {
            mCursor.moveToPosition(position);
            int imageId = mCursor.getInt(columnIndex);
            int position_number = isInList("" + imageId);
            if (position_number > -1) {
                selectedIds = selectedIds.replace(";" + imageId + ";", ";");
                images.remove(position_number);
                if (images != null && !images.isEmpty()) {
                    for (int i = position_number; i < images.size(); i++) {
                        if (images.get(i).getPosition() > 1) {
                            images.get(i).setPosition(images.get(i).getPosition() - 1);
                        }
                    }
                }
            } else {
                selectedIds = selectedIds + (imageId + ";");
                Images.Image image = new Images.Image(getImagePath(), (images != null) ? 1 + images.size() : 1);
                image.setThumbPath("" + imageId);
                images.add(image);
            }
            // Redraws all tiles so the position numbers match the new order.
            mAdapter.notifyDataSetChanged();
        }

        class ViewHolder {
            ImageView image;
            TextView text;
            LinearLayout button;
        }
    }


}
