/*
 * Confirmation modal for cancelling a request that arrives as a JSON string in the "request"
 * extra. confirmClick sends "cerere_cancel" with the request's id. On the response,
 * responseFromServer marks the JSON is_cancelled = 1 and raises the request-list and
 * single-request update flags. It then opens Dialog_RequestCanceledActivity with the updated JSON
 * and closes itself.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.Utils;

public class Dialog_RequestCancelActivity extends BaseActivity {

    private static String TAGM = "anuleaza_cerere";   // modal

    /**
     * Null when the extra is missing or not valid JSON; confirmClick then does nothing.
     */
    protected JSONObject request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        Utils.setPortraitOrientation(this);
        setContentView(R.layout.activity_dialog_request_cancel);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String requestString = extras.getString("request");
            if (requestString != null) {
                try {
                    // Parse errors are swallowed, leaving request null.
                    request = new JSONObject(requestString);
                } catch (JSONException e) {

                }
            }
        }
        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject json, String command) {
        if (command.equals("cerere_cancel")){
            try {
                request.put("is_cancelled", 1);
            } catch (JSONException e) {

            }
            // Both flags are raised so the request list and the request screen reload after
            // returning.
            myApp.setMustUpdateRequests(true);
            myApp.setMustUpdateRequest(true);
            Intent activityIntent = new Intent(this, Dialog_RequestCanceledActivity.class);
            // The updated JSON, now with is_cancelled set, is passed on so the next screen sees
            // the cancelled state.
            activityIntent.putExtra("request", request.toString());
            startActivity(activityIntent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            hideProgressDialog(pd);
            finish();
        }
    }

    public void cancelClick(View view){
        finish();
        // Exit animations run the opposite direction to the entry ones used elsewhere.
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    public void confirmClick(View view){
        // Nothing is sent when no request was parsed; the id defaults to 0 if the JSON lacks "id".
        if (request != null)
            requestDataFromServer("cerere_cancel", Communications.addParamLong(null, "cerere_id", this.request.optLong("id")), null, true, true);
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
