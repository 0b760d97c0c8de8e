/*
 * Shows one discussion thread of a request as a chat list and lets the user send a reply,
 * optionally with pictures. onCreate reads the thread from the "messages" extra, and
 * MessagesAdapter draws it as blue rows for the user's own messages and white rows for others.
 * While drawing, the adapter also updates replyid and allViewed, which onStart and sendMessage
 * read. Sending goes through requestDataFromServer, and every reply arrives in responseFromServer,
 * which works as a small state machine over validateOnly, paramsRequest and messImages.
 * sendResponseToParent records whether anything changed, so that leaving with the up button
 * returns RESULT_OK.
 */
package ro.daldalio.pieseauto.activities;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class RequestMessagesActivity extends BaseActivity {
    /**
     * Current thread as a JSON array of message objects. It stays null when the "messages" extra
     * is missing or cannot be parsed, and a later get_comments reply may replace it.
     */
    JSONArray messages;

    /**
     * Tag value copied into the inherited TAG in both onCreate and onResume.
     */
    private static String TAGM = "discutie_cerere";
    private ListView list;
    private MessagesAdapter adapter;
    /**
     * requestId stays -1 unless the "request_id" extra is given; it must be positive for the
     * thread to be reloaded after sending images. replyid is the id of the incoming message to
     * reply to and to mark as viewed, and 0 means none has been seen.
     */
    private long requestId = -1,replyid=0;
    /**
     * Cleared when any incoming message has is_viewed different from 1; onStart then marks the
     * thread as viewed on the server.
     */
    private boolean allViewed = true;
    /**
     * Pictures chosen for the next message, as objects with a "path" string, as returned by the
     * picture activities.
     */
    private JSONArray messImages;
    /**
     * True between sending the validation-only comment_add and receiving its reply, which then
     * triggers the real upload with files.
     */
    Boolean validateOnly = false;
    /**
     * Parameters of the pending comment_add, kept so the second, file-carrying request can reuse
     * them.
     */
    String paramsRequest = null;
    /**
     * Set once a message is marked viewed or sent, so the caller is told with RESULT_OK.
     */
    boolean sendResponseToParent = false;

    @SuppressLint("Range")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the superclass call already sees this screen's tag.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_messages);

        Bundle extras = getIntent().getExtras();
        String title="";

        if (extras != null) {
            String jdata = extras.getString("messages");
            if (jdata != null) {
                try {
                    messages = new JSONArray(jdata);
                    // The title comes from the first message's username. For example, if that
                    // message's username is "Ion", the bar shows the title string followed by "
                    // Ion".
                    title = messages.length() > 0 ? messages.optJSONObject(0).optString("username") : title;
                    JSONObject msg;
                    for(int i = 0;i < messages.length();i++){
                        msg = messages.optJSONObject(i);
                        // Only incoming messages count. For ids 10 (own), 11 (incoming, viewed),
                        // 12 (incoming, unviewed) and 13 (own), replyid ends at 12 and allViewed
                        // becomes false.
                        if (msg.optInt("is_myself") != 1) {
                            replyid = msg.optLong("messageid");
                            if (msg.optInt("is_viewed") != 1){
                                allViewed = false;
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            if(extras.containsKey("request_id"))
                requestId = extras.getLong("request_id");
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.activity_request_messages_title)+" "+title);
            ab.setHomeAsUpIndicator(ImageUtils.drawText(this,R.layout.menu_item_image_text,R.mipmap.ic_arrow_left_blue_small,R.string.back));
        }

        // The picture button is hidden on devices without any camera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            findViewById(R.id.message_image).setVisibility(View.GONE);
        }

        // messages may still be null here; getCount then returns 0, so the list is empty.
        adapter = new MessagesAdapter(this,messages);
        list = findViewById(R.id.lists);
        list.setAdapter(adapter);

        ((EditText)findViewById(R.id.message)).setHorizontallyScrolling(false);
        ((EditText)findViewById(R.id.message)).setLines(2);
        ((EditText)findViewById(R.id.message)).setMinLines(2);
        ((EditText)findViewById(R.id.message)).setMaxLines(20);
        ((EditText)findViewById(R.id.message)).setVerticalScrollBarEnabled(true);
        messImages = new JSONArray();
        // Called last, after the views and adapter exist.
        mustBeLoggedUser();
    }

    @Override protected void onStart() {
        super.onStart();
        // Only runs when the loaded thread has an unread incoming message, and it reports the
        // newest incoming id as viewed.
        if (!allViewed) {
            sendResponseToParent = true;
            requestDataFromServer("comment_viewed", Communications.addParamLong(null, "messageid", replyid), null, false, true);
            // Posted so that the selection runs after the list has laid out its rows and the last
            // row can be selected.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(adapter.getCount() - 1);
                }
            });
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_messages, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The parent only receives RESULT_OK after a message was viewed or sent; otherwise the
            // result is left as it was.
            if (sendResponseToParent) {
                setResult(Activity.RESULT_OK);
            }
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void responseFromServer(JSONObject result, String action) {
        // Reply to the reload requested after sending a message with pictures.
        if (action.equals("get_comments")) {
            JSONArray discutii = result.optJSONArray("discussions");
            if (discutii != null && discutii.length() > 0) {
                for(int i=0;i < discutii.length();i++){
                    // Picks the discussion whose first message id matches the one shown here, so
                    // the list stays on this thread when the server returns every thread of the
                    // request. If none matches, or the shown thread is empty, the current messages
                    // are redisplayed unchanged.
                    if(messages.length() > 0 && discutii.optJSONArray(i).optJSONObject(0).optLong("messageid") == messages.optJSONObject(0).optLong("messageid")) {
                        messages = discutii.optJSONArray(i);
                        break;
                    }
                }
                // The adapter gets the chosen thread again, even when no new one matched, so newly
                // drawn rows pick up the current data.
                adapter.setElements(messages);
                adapter.notifyDataSetChanged();
            }
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(adapter.getCount() - 1);
                    list.smoothScrollToPosition(adapter.getCount() - 1);
                }
            });
            // The progress dialog is closed whether or not the server returned any discussions.
            hideProgressDialog(pd);
        }else if(action.equals("comment_add")){
            int i;
            // First phase of a send with pictures: the server accepted the text with
            // validate_only=1. The request is then repeated with validate_only 0 and the
            // compressed pictures attached.
            if(validateOnly){
                paramsRequest = Communications.addParamInt(paramsRequest, "validate_only", 0);
                List<String> pathFiles = new ArrayList<>();
                if (messImages != null && messImages.length() > 0) {
                    File compressedFile;
                    for (i = 0; i < messImages.length(); i++) {
                        // Each picture is scaled to the maximum width and height from the
                        // preferences. Pictures that cannot be compressed are dropped rather than
                        // failing the send.
                        compressedFile = ImageUtils.compressAndScale(this, ((JSONObject)messImages.opt(i)).optString("path"), UtilsPreferences.getImageMaxWidth(myApp), UtilsPreferences.getImageMaxHeight(myApp));
                        if (compressedFile != null) {
                            pathFiles.add(compressedFile.getAbsolutePath());
                        }
                    }
                }
                requestDataFromServer("comment_add", paramsRequest, pathFiles, false, true);
                // Cleared so the reply to this second request takes the branch below.
                validateOnly = false;
            }else {
                boolean imagesDeleted = false;
                hideProgressDialog(pd);
                if(messages == null){
                    messages = new JSONArray();
                }
                if (messImages != null && messImages.length() > 0) {
                    File file,fileToDelete;
                    for (i = 0; i < messImages.length(); i++) {
                        // Removes the copy in the app's private files directory that has the same
                        // file name as each picked picture, and only when the picked file itself
                        // still exists.
                        file = new File(((JSONObject)messImages.opt(i)).optString("path"));
                        if (file.exists()) {
                            fileToDelete = new File(myApp.getFilesDir(), file.getName());
                            if(fileToDelete.exists()) {
                                fileToDelete.delete();
                            }
                        }
                    }
                    // Set whenever pictures were attached, even if no file was found to delete.
                    imagesDeleted = true;
                    messImages = new JSONArray();
                }

                // Without images, or without a request id to reload by, the sent message is
                // appended locally from the edit text, the returned id and images. With images the
                // thread is reloaded instead, so the server's image entries are shown.
                if(!imagesDeleted || requestId <= 0){
                    JSONArray images = result.optJSONArray("images");
                    JSONObject newMessage = new JSONObject();
                    try {
                        // The text is taken from the edit box, which is cleared only further down,
                        // so this still holds the sent message.
                        newMessage.put("message",((EditText) findViewById(R.id.message)).getText().toString());
                        newMessage.put("is_myself", 1);
                        newMessage.put("is_viewed", 1);
                        // The id returned by the server becomes this row's messageid, so a later
                        // get_comments can match the thread by its first message.
                        newMessage.put("messageid", result.optLong("new_msg_id"));
                        newMessage.put("images", images);
                        messages.put(newMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    adapter.setElements(messages);
                    adapter.notifyDataSetChanged();
                }

                // The "no data" placeholder is hidden once the thread holds at least one message.
                if(messages.length() > 0){
                    findViewById(R.id.message_no_data).setVisibility(View.GONE);
                }
                ((EditText) findViewById(R.id.message)).setText("");
                ((ImageButton) findViewById(R.id.message_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.mipmap.ic_camera_lightgrey,null));
                findViewById(R.id.message_image).setPadding((int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding));
                // Resetting the send state means the next sendMessage starts from a new parameter
                // string.
                validateOnly = false;
                paramsRequest = null;
                sendResponseToParent = true;
                // Flags the app so that offers for the request are refreshed elsewhere.
                myApp.setMustUpdateRequestOffers(true);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imManager != null) {
                    imManager.hideSoftInputFromWindow(findViewById(R.id.message).getWindowToken(), 0);
                }

                // With pictures and a known request, the thread is reloaded. The get_comments
                // branch then scrolls and closes the dialog, so only the other path does that
                // here.
                if(imagesDeleted && requestId > 0) {
                    requestDataFromServer("get_comments", Communications.addParamLong(null, "cerere_id", requestId), null, false, true);
                }else{
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            list.setSelection(adapter.getCount() - 1);
                            list.smoothScrollToPosition(adapter.getCount() - 1);
                        }
                    });
                    hideProgressDialog(pd);
                }
            }
        }
    }

    /**
     * Does nothing when the text is empty, even if pictures are chosen. view is null when called
     * from code, and then no tracking event is sent.
     */
    public void sendMessage(View view){
        String comment = ((EditText) findViewById(R.id.message)).getText().toString();
        if(!comment.isEmpty()) {
                if(view != null) {
                    sendEventsHitTracker("trimite_mesaj_cerere");
                }
                // With pictures, the first request only validates (validate_only=1), and
                // responseFromServer resends it with the files. Without pictures, a single request
                // both stores and finishes.
                validateOnly = messImages != null && messImages.length() > 0;
                paramsRequest = Communications.addParamInt(null, "validate_only", validateOnly ? 1 : 0);
                // replyid is 0 when no incoming message has been read or drawn. The first
                // message's id is then used, or 0 if the thread is empty.
                if (replyid == 0) {
                    JSONObject firstMessage = messages != null ? messages.optJSONObject(0) : null;
                    if (firstMessage != null) {
                        paramsRequest = Communications.addParamLong(paramsRequest, "replyid", firstMessage.optLong("messageid"));
                    } else {
                        paramsRequest = Communications.addParamLong(paramsRequest, "replyid", 0L);
                    }
                } else {
                    paramsRequest = Communications.addParamLong(paramsRequest, "replyid", replyid);
                }
                paramsRequest = Communications.addParamString(paramsRequest, "message", comment);
                requestDataFromServer("comment_add", paramsRequest, null, true, true);
        }
    }

    /**
     * If pictures are already chosen, the editing screen opens with them. Otherwise a picture grid
     * opens, using the variant for Android 10 and later where available. Both results go to
     * mStartPictureForResult.
     */
    public void takePicture(View view) {
            Intent intent;
            if(messImages != null && messImages.length() > 0) {
                intent = new Intent(this, PictureAddActivity.class);
                intent.putExtra("images",messImages.toString());
                intent.putExtra("parent_activity", getLocalClassName());
                mStartPictureForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = new Intent(this, PicturesGridActivity29.class);
                }else{
                    intent = new Intent(this, PicturesGridActivity.class);
                }
                intent.putExtra("images",messImages.toString());
                intent.putExtra("parent_activity", getLocalClassName());
                mStartPictureForResult.launch(intent);
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            }
    }

    /**
     * Registered while the activity is being constructed, because registerForActivityResult must
     * be called before the activity reaches STARTED. It replaces messImages with the returned list
     * and shows the first picture as the button's thumbnail.
     */
    ActivityResultLauncher<Intent> mStartPictureForResult = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if(data != null){
                        try {
                            // If the returned JSON cannot be parsed, the previous selection is
                            // kept.
                            messImages = new JSONArray(data.getStringExtra("images"));
                        }catch (JSONException ignored){
                        }
                    }
                    ImageButton imageView = findViewById(R.id.message_image);
                    if(messImages != null && messImages.length() > 0) {
                        Bitmap bitmap = null;
                        int rotateImage = -1;
                        int width = Utils.dpToPx(RequestMessagesActivity.this,(int)getResources().getDimension(R.dimen.button_height));
                        int height = Utils.dpToPx(RequestMessagesActivity.this,(int)getResources().getDimension(R.dimen.button_height));
                        String path = ((JSONObject)messImages.opt(0)).optString("path");
                        // On Android 10 and later the path is treated as a content URI and the
                        // system thumbnail is used. The value -2 then skips the manual rotation
                        // below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri thumbnail = Uri.parse(path);
                            if (thumbnail != null) {
                                try {
                                    bitmap = getContentResolver().loadThumbnail(thumbnail, new Size(width, height), null);
                                }catch(IOException ignored){
                                }
                            }
                            rotateImage = -2;
                        }else{
                            bitmap = ImageUtils.decodeSampledBitmapFromFile(path, width, height);
                            // On earlier versions the file is decoded at about button size and
                            // rotated by the angle ImageUtils reports; a value below 0 means no
                            // rotation.
                            rotateImage = ImageUtils.getImageRotation(path,myApp );
                        }

                        if(rotateImage > -1 && bitmap != null){
                            Matrix m = new Matrix();
                            m.setRotate(rotateImage);
                            // createBitmap with the matrix returns a rotated copy that fits the
                            // whole rotated image.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        }

                        imageView.setImageBitmap(bitmap);
                        imageView.setPadding(0, 0, 0, 0);
                    }else{
                        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.mipmap.ic_camera_lightgrey,null));
                        imageView.setPadding((int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding), (int) getResources().getDimension(R.dimen.padding));
                    }
                }
            }
        });

    public void showGallery(View view) {
        Intent intent = new Intent(this, RequestOfferImageActivity.class);
        // The view's tag is the images JSONArray set in getView, so the gallery receives it as
        // JSON text.
        intent.putExtra("images",view.getTag().toString());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * Adapter over a JSON array of messages; setElements swaps the array, and the caller must then
     * call notifyDataSetChanged.
     */
    public class MessagesAdapter extends BaseAdapter {
        protected LayoutInflater mInflater;
        Context myContext;
        JSONArray filterValues;
        protected ImageLoader imageLoader;

        MessagesAdapter(Context context, JSONArray values) {
            myContext = context;
            mInflater = LayoutInflater.from(context);
            filterValues = values;
            imageLoader = new ImageLoader(myContext);
        }

        void setElements(JSONArray values) {
            filterValues = values;
        }

        public int getCount() {
            return (null != filterValues) ? filterValues.length() : 0;
        }

        public Object getItem(int position) {
            return filterValues.opt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // convertView is never reused, because own and incoming messages use different
            // layouts; each call inflates a new row.
            JSONObject message = (JSONObject) getItem(position);
            if(message.optInt("is_myself") == 1){
                view = mInflater.inflate(R.layout.listview_message_blue, parent, false);
            }else{//0 - raspunsul mecanicului, 1 - al meu
                view = mInflater.inflate(R.layout.listview_message_white, parent, false);
                // Rendering also updates replyid and allViewed, so they follow the newest incoming
                // row drawn, not only the data read in onCreate. Redrawing an older row when
                // scrolling back up leaves replyid on the newer message.
                replyid = Math.max(replyid, message.optLong("messageid"));
                if (message.optInt("is_viewed") !=1){
                    allViewed = false;
                }
            }
            ((TextView) view.findViewById(R.id.content)).setText(message.optString("message"));
            ((TextView) view.findViewById(R.id.date)).setText(message.optString("date_formatted"));
            // The new-message bullet is hidden only for incoming messages already viewed; other
            // rows keep what their layout defines.
            if (message.optInt("is_myself") !=1 && message.optInt("is_viewed") == 1)
                view.findViewById(R.id.new_bullet).setVisibility(View.GONE);

            JSONArray images = message.optJSONArray("images");
            ImageView image = view.findViewById(R.id.image);
            if(images != null && images.length() > 0) {
                image.setVisibility(View.VISIBLE);
                // The tag keeps all images of the message for showGallery, while only the first
                // image's "tb" URL is loaded into the row.
                image.setTag(images);
                imageLoader.DisplayImage(images.optJSONObject(0).optString("tb"), image);
            }else{
                image.setVisibility(View.GONE);
            }
            return view;
        }
    }

    @Override
    protected void onResume() {
        // Set again before super.onResume, in case another screen has changed the shared TAG in
        // the meantime.
        TAG = TAGM;
        super.onResume();
    }
    
}
