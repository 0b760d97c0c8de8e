/*
 * Lets the user choose whether the current parts request wants new parts, used parts or both. On
 * start it checks the radio button that matches the flags on the shared request held by myApp, and
 * the checked button is shown in bold. A click on a radio button writes the chosen flags back into
 * that request. It then returns them to the caller as the boolean extras "new" and "used" with
 * RESULT_OK and closes with a slide animation.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.ImageUtils;

public class MakeRequestNewOrUsedActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Copied into the inherited TAG before each super call in onCreate and onResume, so the value
     * is already in place when the base methods run.
     */
    private static String TAGM = "lista_tip_piesa";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_request_new_or_used);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(getResources().getString(R.string.activity_make_request_new_used_title));

            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.activity_make_request_new_used_home));
        }

        // The both-flags case is tested first; testing getNew alone first would check check_new
        // when both are true. If neither flag is set, no button is checked. The listeners are
        // attached only after this, so this first check does not pass through onCheckedChanged.
        if (myApp.getCurrentRequest().getNew() && myApp.getCurrentRequest().getUsed()) {
            ((android.widget.RadioButton)findViewById(R.id.check_both)).setChecked(true);
        } else if (myApp.getCurrentRequest().getNew()) {
            ((android.widget.RadioButton)findViewById(R.id.check_new)).setChecked(true);
        } else if (myApp.getCurrentRequest().getUsed()) {
            ((android.widget.RadioButton)findViewById(R.id.check_used)).setChecked(true);
        }

        ((android.widget.RadioButton)findViewById(R.id.check_both)).setOnCheckedChangeListener(this);
        ((android.widget.RadioButton)findViewById(R.id.check_new)).setOnCheckedChangeListener(this);
        ((android.widget.RadioButton)findViewById(R.id.check_used)).setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.make_request_new_or_used, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closing via the up arrow sets no result, so Android reports RESULT_CANCELED and the
        // request flags stay as they were.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Bold marks the checked button and the plain face marks an unchecked one.
        buttonView.setTypeface(isChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void radioClicked(View view) {
        RadioButton radioButton = (RadioButton)view;

        // A click that leaves the button unchecked changes no flag but still finishes and returns
        // the current flags.
        boolean checked = radioButton.isChecked();

        radioButton.setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        int id = view.getId();
        // Example: clicking check_used sets new=false and used=true, so the caller receives
        // new=false and used=true.
        if (id == R.id.check_new) {
            if (checked) {
                myApp.getCurrentRequest().setNew(true);
                myApp.getCurrentRequest().setUsed(false);
            }
        } else if (id == R.id.check_used) {
            if (checked) {
                myApp.getCurrentRequest().setNew(false);
                myApp.getCurrentRequest().setUsed(true);
            }
        } else if (id == R.id.check_both) {
            if (checked) {
                myApp.getCurrentRequest().setNew(true);
                myApp.getCurrentRequest().setUsed(true);
            }
        }

        // The extras are read back from the request rather than from the button, so they match the
        // stored state even when no branch matched.
        Intent data = new Intent();
        data.putExtra("new", myApp.getCurrentRequest().getNew());
        data.putExtra("used", myApp.getCurrentRequest().getUsed());
        setResult(RESULT_OK, data);
        finish();

        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    /**
     * This screen sends no server requests, so any response is ignored.
     */
    @Override
    public void responseFromServer(JSONObject response, final String msg_id) {

    }
}
