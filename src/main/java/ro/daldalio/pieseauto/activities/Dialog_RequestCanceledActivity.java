/*
 * Shown after a request is cancelled; it offers to republish it according to the request's
 * relist_type. With "readd", RequestDetailsActivity opens with a redo flag. With "reopen",
 * "cerere_reopen" is sent, and on the response it returns to RequestsActivity with the list update
 * flag set. The redo button's label follows relist_type, and the redo area is switched off when
 * relist_type is empty or remake_id is positive. redoClick repeats those checks and shows the
 * repost_error snack bar in the other cases.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.Utils;

public class Dialog_RequestCanceledActivity extends BaseActivity {

    private static String TAGM = "cerere_anulata";   // modal

    /**
     * Null when the extra is missing or unparsable, in which case redoClick will fail on it.
     */
    protected JSONObject request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        Utils.setPortraitOrientation(this);
        setContentView(R.layout.activity_dialog__request_canceled);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String requestString = extras.getString("request");
            if (requestString != null) {
                try {
                    request = new JSONObject(requestString);
                    // Example: relist_type "reopen" with remake_id 0 gets the request_redo_open
                    // label and stays enabled; any positive remake_id disables the area below
                    // regardless of type.
                    if (request.optString("relist_type").equals("readd"))
                        ((Button)findViewById(R.id.redo)).setText(getResources().getString(R.string.request_redo_modify));
                    else if (request.optString("relist_type").equals("reopen"))
                        ((Button)findViewById(R.id.redo)).setText(getResources().getString(R.string.request_redo_open));
                    else if (request.optString("relist_type").isEmpty()) {
                        // An empty or absent relist_type disables the redo area through
                        // changeChildEnable.
                        changeChildEnable(findViewById(R.id.redo_layout), false);
                    }
                    // Checked after the type, so a positive remake_id disables the area even when
                    // a label was set.
                    if (request.optInt("remake_id") > 0 )
                        changeChildEnable(findViewById(R.id.redo_layout), false);
                } catch (JSONException e) {

                }
            }
        }

        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog__request_canceled, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject json, String command) {
        if (command.equals("cerere_reopen")){
            myApp.setMustUpdateRequests(true);
            Intent activityIntent = new Intent(this, RequestsActivity.class);
            // CLEAR_TOP finishes any activities above an existing RequestsActivity, so the user
            // lands on the list instead of a new copy.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            hideProgressDialog(pd);
            finish();
        }
    }

    public void okClick(View view){
        finish();
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void redoClick(View view){
        // tratez cu ce sa re-public cererea, depinde de relist_type
        if (this.request.optInt("remake_id") > 0 ){
            createSnackBar(getResources().getString(R.string.repost_error), R.id.content);
        } else if (request.optString("relist_type").equals("readd") ){
            Intent activityIntent = new Intent(this, RequestDetailsActivity.class);
            activityIntent.putExtra("request", request.toString());
            // The redo extra together with the request JSON tells RequestDetailsActivity to start
            // from this request.
            activityIntent.putExtra("redo", true);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            finish();
        } else if (request.optString("relist_type").equals("reopen") ){
            // Here the parameter string starts from "" instead of null as in the cancel dialog.
            requestDataFromServer("cerere_reopen", Communications.addParamLong("", "cerere_id", request.optLong("id")), null, true,true);
        } else {
            // Any relist_type other than "readd" or "reopen", including empty, ends here.
            createSnackBar(getResources().getString(R.string.repost_error), R.id.content);
        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
