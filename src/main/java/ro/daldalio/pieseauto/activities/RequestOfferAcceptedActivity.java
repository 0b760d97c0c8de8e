package ro.daldalio.pieseauto.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.ImageUtils;

/**
 * Confirmation shown by StartActivity (extra "request_offer_accepted_activity") after
 * "set_winning_offer" succeeded. Up and Back return to the start screen. The button is wired in
 * the layout to BaseActivity.footerMyRequests, like the footer's "my requests".
 */
public class RequestOfferAcceptedActivity extends BaseActivity {
    private static String TAGM = "comanda_trimisa";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offer_accepted);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_request_offer_accepted_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.home));
        }
    }

    @Override
    public void responseFromServer(JSONObject response, String command) {
        // For list_cereri BaseActivity has already opened RequestsActivity; this screen is done.
        if (command.equals("list_cereri") && !response.has("error")) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_offer_accepted, menu);
        return true;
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
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
