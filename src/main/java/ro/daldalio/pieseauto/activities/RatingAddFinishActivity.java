package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;

public class RatingAddFinishActivity extends BaseActivity   {


    private static String TAGM = "calificativ_acordat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_add_finish);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_rating_add_finish_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this,  R.layout.menu_item_image_text,    R.mipmap.ic_arrow_left_blue_small,  R.string.home));
        }


        Bundle b = getIntent().getExtras();
        int nr = 0;
        if (b != null) {
            // getInt returns 0 when "total" is absent, and the button is then hidden.
            nr = b.getInt("total");
        }
        Button button = findViewById(R.id.more_ratings);
        if(nr > 0 ) {
            // The count fills the string's format placeholder; for example, nr = 3 puts 3 into the
            // button label.
            button.setText(String.format(getResources().getString(R.string.rating_have_more_rating_todo), nr));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rating_add_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent(this, StartActivity.class);
            // CLEAR_TOP brings back an existing StartActivity in the task and closes the screens
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void responseFromServer(final JSONObject response, String webService) {
        // Only list_ratings is handled; replies to any other service name are ignored.
        if(webService.equals("list_ratings")) {
            hideProgressDialog(pd);
            Intent intent = new Intent(this, RatingsActivity.class);
            intent.putExtra("data", response.toString());
            // CLEAR_TOP means an existing RatingsActivity in the task is reused with the new list
            // data, and the screens above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            finish();
        }
    }

    public void moreRatings(View view) {
        String param = "";
        param = Communications.addParamString(param, "type", "todo");
        param = Communications.addParamInt(param, "per_page", 20);
        param = Communications.addParamInt(param, "page", 1);
        requestDataFromServer("list_ratings", param , null , true, true);

    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
