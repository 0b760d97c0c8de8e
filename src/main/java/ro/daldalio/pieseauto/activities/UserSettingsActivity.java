/*
 * Shows the logged-in user's account details (name, email, up to four phone numbers, address, a
 * masked password and the notification preference) and opens the screens that edit them. onCreate
 * sets the tracking tag, builds the action bar and calls the inherited login check. onStart closes
 * the screen when there is no user with a positive id; otherwise it refills every view from
 * myApp.getLoggedUser(), so the values are read again each time the screen becomes visible. The
 * two click handlers start UserNotificationsPreferencesActivity or UserSettingsFieldsActivity with
 * a slide animation.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;

/**
 * Activitate responsabila de afisarea setarilor contului userului
 *
 */
public class UserSettingsActivity extends BaseActivity{
  /**
   * Copied into the inherited TAG in both onCreate and onResume.
   */
  private static String TAGM = "setari_cont";
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate so TAG already holds this screen's value while the base
    // method runs.
    TAG = TAGM;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_settings);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);

      actionBar.setTitle(getResources().getString(R.string.activity_user_settings_title));
      actionBar.setHomeAsUpIndicator(ImageUtils.drawText(UserSettingsActivity.this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
    }

    mustBeLoggedUser();
  }
  @Override
  public void responseFromServer(JSONObject response, String command) {}

  @Override
  protected void onStart() {
    super.onStart();

    // finish() does not end this method, so the return is needed to skip filling views when there
    // is no user or the id is 0 or negative.
    if( myApp.getLoggedUser() == null || (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() <= 0 )  ){
      finish();
      overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
      return;
    }

    // Filled here rather than in onCreate, so values changed on an edit screen show when the user
    // comes back.
    Users.User user = myApp.getLoggedUser();
    if( user != null) {
      String name = user.getFullName();
      // A null, empty or whitespace-only value is replaced by a "not set" string resource; email
      // and address follow the same rule.
      if(name == null  || name.trim().isEmpty()){
        name = getResources().getString(R.string.name_not_set);
      }
      ((TextView)findViewById(R.id.name)).setText(name);

      String email = user.getEmail();
      if(email == null  || email.trim().isEmpty()){
        email = getResources().getString(R.string.email_not_set);
      }
      ((TextView)findViewById(R.id.email)).setText(email);

      // Phone slot 1 always stays visible, with a placeholder when empty; only real numbers go
      // through Utils.phoneRender.
      String phone = user.getPhone(1);
      if(phone == null  || phone.trim().isEmpty()){
        phone = getResources().getString(R.string.phone_not_set);
      }
      else {
        phone = Utils.phoneRender(phone);
      }
      ((TextView) findViewById(R.id.phone)).setText(phone);

      // Slots 2 to 4 map to views phone2 to phone4, and each is shown only when it holds a number;
      // for a user with only slot 3 set, phone2 and phone4 are GONE and phone3 is VISIBLE.
      for(int i = 2 ; i < 5 ; ++i){
        int id;
        try {
          // The view id is read by reflection from R.id, falling back to a lookup by resource name
          // in this package if the field is missing or inaccessible.
          id = R.id.class.getField("phone" + i).getInt(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
          id = getResources().getIdentifier("phone" + i, "id", getPackageName());
        }
        phone = user.getPhone(i);
        if(phone != null  && !phone.trim().isEmpty()){
          phone = Utils.phoneRender(phone);
          ((TextView)findViewById(id)).setText(phone);
          findViewById(id).setVisibility(View.VISIBLE);
        } else {
          findViewById(id).setVisibility(View.GONE);
        }
      }

      String address = user.getFullAddress();
      if(address == null  || address.trim().isEmpty()){
        address = getResources().getString(R.string.address_not_set);
      }
      ((TextView)findViewById(R.id.address)).setText(address);

      ((TextView)findViewById(R.id.password)).setText("••••••");


      // 1 = in application, 2 = by email, 3 = both
      switch(user.getNotificationType()) {
        // A preference outside 1 to 3 leaves the notifications text as it is.
        case 1:
          ((TextView)findViewById(R.id.notifications)).setText(getResources().getString(R.string.notifications_in_app));
          break;
        case 2:
          ((TextView)findViewById(R.id.notifications)).setText(getResources().getString(R.string.notifications_in_email));
          break;
        case 3:
          ((TextView)findViewById(R.id.notifications)).setText(getResources().getString(R.string.notifications_in_both));
          break;
        }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.user_settings, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including Up, is left to the base class.
    return super.onOptionsItemSelected(item);
  }

  public void notificationPref(View view){
    startActivity(new Intent(UserSettingsActivity.this, UserNotificationsPreferencesActivity.class));
    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
  }

  /**
   * Maps the tapped button to the "type" extra that tells UserSettingsFieldsActivity which field
   * to edit; any other view returns without starting anything.
   */
  public void modifyFields(View view){
    Intent intent = new Intent(UserSettingsActivity.this, UserSettingsFieldsActivity.class);
    int id = view.getId();
    if (id == R.id.button_name) {
      intent.putExtra("type","name");
    } else if (id == R.id.button_email) {
      intent.putExtra("type","email");
    } else if (id == R.id.button_phone) {
      intent.putExtra("type","phone");
    } else if (id == R.id.button_address) {
      intent.putExtra("type","address");
    } else if (id == R.id.button_password) {
      intent.putExtra("type","password");
    } else {
      return;
    }

    startActivity(intent);
    overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
  }

  @Override
  protected void onResume() {
    // Reassigned before super.onResume so the base method runs with this screen's value each time
    // the activity returns to the foreground.
    TAG = TAGM;
    super.onResume();
  }
}
