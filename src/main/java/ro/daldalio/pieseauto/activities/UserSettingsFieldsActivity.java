/*
 * Shows one editable section of the logged-in user's profile (name, address, phone, email or
 * password), chosen by the "type" extra, and validates it when the finish action is tapped. Plain
 * types send changed values to the server through requestDataFromServer and keep the screen open;
 * responseFromServer then copies the field values into the logged user, saves that user through
 * Users.UsersTable and closes the screen. Types ending in "_command" never contact the server and
 * instead return the entered values in a RESULT_OK Intent. County and city come from ListsActivity
 * through two result launchers that share county_id, city_id and the requestCity flag, so picking
 * a new county clears the city and can chain straight into the city picker.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;

public class UserSettingsFieldsActivity extends BaseActivity {

    /**
     * Screen tag chosen from the type in onCreate and copied into TAG there and again in onResume;
     * types not listed in that switch keep this default.
     */
    private String TAGM = "UserSettingsFieldsActivity";

    /**
     * Selects both the visible layout and the save path; null means no section is shown and
     * finishing just closes the screen.
     */
    private String fieldsType;
    /**
     * Zero means nothing has been picked yet, and the address validation treats it that way.
     */
    private long county_id = 0, city_id = 0;
    private String county_name, city_name;
    private TextView county, city;
    /**
     * Set when the city picker should open right after a county is picked, either because city()
     * was tapped with no county or because an already chosen county was replaced.
     */
    private boolean requestCity = false;


    /**
     * Handles the county picker result; a cancelled pick or a missing Intent leaves every field as
     * it was.
     */
    ActivityResultLauncher<Intent> mStartCountyForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if(data != null) {
                            county_name = data.getStringExtra("county_name");
                            long picked_county_id = data.getLongExtra("county_id", 0);

                            // Re-picking the same county keeps the current city, while a different
                            // one makes the old city invalid. Example: county 12 with city 345,
                            // the user picks county 7, so requestCity becomes true, city_id
                            // becomes 0 and the city picker opens for county 7.
                            if(picked_county_id != county_id) {
                                // The first county pick (county_id still 0) does not force the
                                // city picker unless city() already asked for it.
                                if(county_id > 0) requestCity = true;
                                city_id = 0;
                                city_name = null;
                            }
                            // Must be stored before city(null) runs, because city() passes
                            // county_id to the city list and falls back to the county picker when
                            // it is 0.
                            county_id = picked_county_id;

                            if(requestCity) {
                                // Cleared before the call so a later county result does not reopen
                                // the city picker; city() clears it again itself.
                                requestCity = false;

                                city(null);
                            }

                            county.setText(county_name);
                            // After a county change city_name is null, so the city label is
                            // cleared until a new city is picked.
                            city.setText(city_name);
                        }
                    }
                }
            });

    /**
     * Handles the city picker result; only a RESULT_OK with data replaces the chosen city.
     */
    ActivityResultLauncher<Intent> mStartCityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if(data != null) {
                            city_name = data.getStringExtra("city_name");
                            city_id = data.getLongExtra("city_id", 0);

                            city.setText(city_name);
                        }
                    }
                }
            });



    /**
     * The type must be read before super.onCreate so that TAG already holds the section-specific
     * value when the base class runs its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fieldsType = extras.getString("type");
            if(fieldsType != null) {
                switch (fieldsType) {
                    case "name":
                    case "name_command":
                        TAGM = "setari_nume";
                        break;
                    case "address":
                    case "address_command":
                        TAGM = "setari_adresa";
                        break;
                    case "password":
                        TAGM = "setari_parola";
                        break;
                    case "phone":
                    case "phone_command":
                        TAGM = "setari_telefon";
                        break;
                    case "email":
                        TAGM = "setari_email";
                        break;
                }
            }
        }
        TAG = TAGM;


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings_fields);

        // Picks the action bar title and, for the "address" type only, fills the county and city
        // state from the logged user; "address_command" fills that state from extras later, in
        // designElements.
        String title = null;
        if (fieldsType != null) {
            switch (fieldsType) {
                case "name":
                case "name_command":
                    title = getResources().getString(R.string.firstname_lastname);
                    break;
                case "address":
                    title = getResources().getString(R.string.address);
                    county_id = myApp.getLoggedUser().getCountyId();
                    county_name = myApp.getLoggedUser().getCountyName();
                    // An empty stored name falls back to the word "county" as label text;
                    // county_id keeps whatever the user object holds.
                    if(county_name == null || county_name.isEmpty()) {
                        county_name = getResources().getString(R.string.county);
                    }
                    city_id = myApp.getLoggedUser().getCityId();
                    city_name = myApp.getLoggedUser().getCityName();
                    if(city_name == null || city_name.isEmpty()) {
                        city_name = getResources().getString(R.string.city);
                    }
                    break;
                case "address_command":
                    title = getResources().getString(R.string.address);
                    break;
                case "password":
                    title = getResources().getString(R.string.password);
                    break;
                case "phone":
                case "phone_command":
                    title = getResources().getString(R.string.phone);
                    break;
                case "email":
                    title = getResources().getString(R.string.email);
                    break;
            }
        } else {
            // With no type the screen gets a generic title and, because designElements is skipped,
            // no section is made visible.
            title = getResources().getString(R.string.activity_seller_details_title);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
            ab.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        // These labels must be found before designElements, which writes the county and city names
        // into them.
        county = findViewById(R.id.county);
        city = findViewById(R.id.city);


        // A switch on a null String throws NullPointerException, so designElements only runs when
        // a type is present.
        if(fieldsType != null) designElements();

        mustBeLoggedUser();


        // Applies to every type: the address box wraps its text, starts at two lines, grows to at
        // most twenty and shows a vertical scrollbar.
        EditText address = findViewById(R.id.address);
        address.setHorizontallyScrolling(false);
        address.setLines(2);
        address.setMinLines(2);
        address.setMaxLines(20);
        address.setVerticalScrollBarEnabled(true);


    }

    /**
     * Replaces the finish item's icon with a text-only action view labelled with the "ready"
     * string.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_settings_fields, menu);

        MenuItem mi = menu.findItem(R.id.action_finish);

        // The layout is set first and then read back, so the returned view is the inflated
        // menu_item_text_image layout whose children are adjusted below.
        mi.setActionView(R.layout.menu_item_text_image);
        View view = mi.getActionView();
        if(view != null) {
            view.findViewById(R.id.menu_icon).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.menu_text)).setText(getResources().getString(R.string.ready));
            view.findViewById(R.id.menu_text).setPadding((int)getResources().getDimension(R.dimen.padding_small), 0, (int)getResources().getDimension(R.dimen.padding_small), 0);

            mi.setActionView(view);

            view.setClickable(true);
            // A custom action view does not route its clicks through onOptionsItemSelected, so the
            // listener forwards them using the same MenuItem.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onOptionsItemSelected(mi);
                }
            });
        }

        return true;
    }



    /**
     * Up closes the screen with the exit animation; the finish action validates the visible
     * section, and ok stays true only when the screen should close at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        if(id == R.id.action_finish) {
            boolean ok = true;
            // Set only on the "_command" paths; it stays null when the server is called or nothing
            // changed, and then no result is set before finishing.
            Intent intent=null;

            // With no type there is nothing to check or send, so the screen just closes.
            switch (fieldsType == null ? "" : fieldsType) {
                case "name":
                case "name_command":
                    EditText firstname = findViewById(R.id.firstname);
                    EditText lastname = findViewById(R.id.lastname);
                    // Checks are ordered so only one message shows: both empty gives the "all
                    // fields" message, otherwise the first missing field is named.
                    if(firstname.getText().toString().isEmpty() && lastname.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.all_fields_are_required), R.id.content);
                        ok = false;
                    } else if(firstname.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.firstname), R.id.content);
                        ok = false;
                    } else if(lastname.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.lastname), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        // Without a change the flow falls through with ok still true, so the
                        // screen closes without a server call.
                        if(fieldsType.equals("name")) {
                            if(!firstname.getText().toString().equals(myApp.getLoggedUser().getFirstName()) || !lastname.getText().toString().equals(myApp.getLoggedUser().getLastName())) {
                                String params = null;
                                //asteapta raspunsul de la server
                                params = Communications.addParamString(params, "first_name", firstname.getText().toString());
                                params = Communications.addParamString(params, "last_name", lastname.getText().toString());
                                requestDataFromServer("edit_profile", params, null, true, true);
                                // The screen stays open while the request runs; responseFromServer
                                // closes it.
                                ok = false;
                            }
                        } else {
                            intent = new Intent();
                            intent.putExtra("firstname", firstname.getText().toString());
                            intent.putExtra("lastname", lastname.getText().toString());
                        }
                    }
                    break;


                case "address":
                case "address_command":
                    EditText postal = findViewById(R.id.postal_code);
                    EditText address = findViewById(R.id.address);
                    // The postal code only counts in the all-empty check; once county, city and
                    // address are set, an empty postal code is accepted.
                    if(county_id == 0 && city_id == 0 && postal.getText().toString().isEmpty() && address.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.all_fields_are_required), R.id.content);
                        ok = false;
                    } else if(county_id == 0) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.county), R.id.content);
                        ok = false;
                    } else if(city_id == 0) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.city), R.id.content);
                        ok = false;
                    } else if(address.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.address), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        if(fieldsType.equals("address")) {
                            // Any difference from the stored county, city, postal code or address
                            // triggers a save.
                            if(county_id != myApp.getLoggedUser().getCountyId() || city_id != myApp.getLoggedUser().getCityId() || !postal.getText().toString().equals(myApp.getLoggedUser().getPostalCode()) || !address.getText().toString().equals(myApp.getLoggedUser().getAddress())) {
                                //este diferit si trebuie verificat la server

                                String params = null;
                                //asteapta raspunsul de la server
                                params = Communications.addParamLong(params, "localitate_id", city_id);
                                params = Communications.addParamString(params, "zip_code", postal.getText().toString());
                                params = Communications.addParamString(params, "address", address.getText().toString());
                                requestDataFromServer("edit_profile", params, null, true, true);
                                ok = false;
                            }
                        } else {
                            intent = new Intent();
                            // These output keys ("county_name", "city_name") differ from the
                            // "county" and "city" keys that designElements reads on the way in.
                            intent.putExtra("county_id", county_id);
                            intent.putExtra("county_name", county_name);
                            intent.putExtra("city_id", city_id);
                            intent.putExtra("city_name", city_name);
                            intent.putExtra("postal", postal.getText().toString());
                            intent.putExtra("address", address.getText().toString());
                        }
                    }
                    break;
                case "phone":
                    // Only the first phone field is required; the other three may stay empty.
                    EditText phone = findViewById(R.id.phone);
                    if(phone.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.phone), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        if(fieldsType.equals("phone")) {
                            //extrag numere de telefon
                            boolean change = false;
                            String params = null;
                            // Builds phone1 to phone4 from all four fields, so the server gets the
                            // full set even when only one number changed.
                            for(int i = 1; i < 5; i++) {
                                EditText fPhone = findViewById(getFieldPhoneId(i));
                                if(!fPhone.getText().toString().equals(myApp.getLoggedUser().getPhone(i))) {
                                    change = true;
                                }
                                // Slot 1 maps to the field id "phone" and slots 2 to 4 to "phone2"
                                // to "phone4", via getFieldPhoneId.
                                params = Communications.addParamString(params, "phone" + i, fPhone.getText().toString());
                            }
                            if(change) {
                                requestDataFromServer("edit_profile", params, null, true, true);
                                ok = false;
                            }
                        } else {
                            intent = new Intent();
                            intent.putExtra("phone", phone.getText().toString());
                        }
                    }
                    break;
                // Checks the same first field as "phone" but returns the number to the caller
                // instead of saving it.
                case "phone_command":
                    phone = findViewById(R.id.phone);
                    if(phone.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.phone), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        intent = new Intent();
                        intent.putExtra("phone", phone.getText().toString());
                    }
                    break;
                case "email":
                    // Email has no command variant; an unchanged address closes the screen, a
                    // changed one is sent with "change_email".
                    EditText email = findViewById(R.id.email);
                    if(email.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.email), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        if(!email.getText().toString().equals(myApp.getLoggedUser().getEmail())) {
                            String params = null;
                            //asteapta raspunsul de la server
                            params = Communications.addParamString(params, "email", email.getText().toString());
                            requestDataFromServer("change_email", params, null, true, true);
                            ok = false;
                        }
                    }
                    break;
                case "password":
                    EditText password_old = findViewById(R.id.password_old);
                    EditText password = findViewById(R.id.password);
                    EditText password_confirm = findViewById(R.id.password_confirm);
                    // Validation runs in order: all empty, each missing field in turn, then a
                    // mismatch between new password and confirmation.
                    if(password_old.getText().toString().isEmpty() && password.getText().toString().isEmpty() && password_confirm.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.all_fields_are_required), R.id.content);
                        ok = false;
                    } else if(password_old.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.password_old), R.id.content);
                        ok = false;
                    } else if(password.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.password_new), R.id.content);
                        ok = false;
                    } else if(password_confirm.getText().toString().isEmpty()) {
                        createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.password_confirmation), R.id.content);
                        ok = false;
                    } else if(!password.getText().toString().equals(password_confirm.getText().toString())) {
                        createSnackBar(getResources().getString(R.string.password_confirmation_not_good), R.id.content);
                        ok = false;
                    }
                    if(ok) {
                        // A new password equal to the one stored on the logged user sends nothing
                        // and just closes the screen.
                        if(!password.getText().toString().equals(myApp.getLoggedUser().getPassword())) {
                            String params = null;
                            //asteapta raspunsul de la server
                            params = Communications.addParamString(params, "current_password", password_old.getText().toString());
                            params = Communications.addParamString(params, "new_password", password.getText().toString());
                            requestDataFromServer("change_password", params, null, true, true);
                            ok = false;
                        }
                    }
                    break;
            }
            // Reached only when no request was sent, so a request leaves the screen open for the
            // response handler.
            if(ok) {
                if(intent != null) {
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Referred to by name as the button action in the change_email dialog, so renaming it breaks
     * that string reference.
     */
    public void finishActivitySimple() {
        finish();
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    /**
     * Runs after a request from onOptionsItemSelected and hides the progress dialog pd in both
     * branches.
     */
    @Override
    public void responseFromServer(JSONObject response, String command) {
        switch(command) {
            case "change_email":
                hideProgressDialog(pd);
                // With an "okmsg" the screen stays open until the dialog button calls
                // finishActivitySimple; without one it closes at once.
                if(response.has("okmsg")) {
                    createAlertDialog(response.optString("okmsg"),
                            0, R.mipmap.ic_ok_green, R.string.button_ok, "finishActivitySimple", 0, "").show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                }
                break;
            case "edit_profile":
            case "change_password":
                // The response content is not read here; the local user is updated from the values
                // still in the form.
                switch (fieldsType) {
                    case "name":
                        EditText firstname = findViewById(R.id.firstname);
                        EditText lastname = findViewById(R.id.lastname);
                        // Each field is copied only when it differs, and each copy sets the change
                        // flag that decides whether the save below runs.
                        if(!firstname.getText().toString().equals(myApp.getLoggedUser().getFirstName())) {
                            myApp.getLoggedUser().setFirstName(firstname.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        if(!lastname.getText().toString().equals(myApp.getLoggedUser().getLastName())) {
                            myApp.getLoggedUser().setLastName(lastname.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        break;
                    case "address":

                        EditText postal = findViewById(R.id.postal_code);
                        EditText address = findViewById(R.id.address);

                        // The county and city names are copied only along with a changed id, so
                        // the ids and labels stored on the user stay paired.
                        if(county_id != myApp.getLoggedUser().getCountyId()) {
                            myApp.getLoggedUser().setCountyId(county_id);
                            myApp.getLoggedUser().setCountyName(county_name);
                            myApp.getLoggedUser().setChange(true);
                        }
                        if(city_id != myApp.getLoggedUser().getCityId()) {
                            myApp.getLoggedUser().setCityId(city_id);
                            myApp.getLoggedUser().setCityName(city_name);
                            myApp.getLoggedUser().setChange(true);
                        }
                        if(!postal.getText().toString().equals(myApp.getLoggedUser().getPostalCode())) {
                            myApp.getLoggedUser().setPostalCode(postal.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        if(!address.getText().toString().equals(myApp.getLoggedUser().getAddress())) {
                            myApp.getLoggedUser().setAddress(address.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        break;
                    case "password":
                        EditText password = findViewById(R.id.password);
                        // Stores the new password from the form on the local user once the server
                        // call has returned.
                        if(!password.getText().toString().equals(myApp.getLoggedUser().getPassword())) {
                            myApp.getLoggedUser().setPassword(password.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        break;
                    // Each slot number follows the count of filled fields, not the field index, so
                    // a filled field moves up past any empty ones before it.
                    case "phone":
                        // non-empty phone fields are stored compacted, starting at slot 1
                        int nPhone = 0;
                        // Example: fields hold "", "a", "", "b" in slots 1 to 4, so "a" goes to
                        // slot 1 and "b" to slot 2, and slots 3 and 4 are then cleared below.
                        for(int i = 1; i < 5; i++) {
                            EditText fPhone = findViewById(getFieldPhoneId(i));
                            if(!fPhone.getText().toString().isEmpty()) {
                                nPhone++;
                                if(!fPhone.getText().toString().equals(myApp.getLoggedUser().getPhone(nPhone))) {
                                    myApp.getLoggedUser().setPhone(fPhone.getText().toString(), nPhone);
                                    myApp.getLoggedUser().setChange(true);
                                }
                            }
                        }
                        // After the loop nPhone is the count of filled fields, so adding one gives
                        // the first slot left unused. With all four filled it becomes 5 and
                        // nothing is cleared.
                        nPhone++;
                        if(nPhone <= 4) {
                            for(int i = nPhone; i < 5; i++) {
                                // Slots are cleared and the change flag set even when a slot was
                                // already empty.
                                myApp.getLoggedUser().setPhone(null, i);
                                myApp.getLoggedUser().setChange(true);
                            }
                        }
                        break;
                    case "email":
                        EditText email = findViewById(R.id.email);
                        if(!email.getText().toString().equals(myApp.getLoggedUser().getEmail())) {
                            myApp.getLoggedUser().setEmail(email.getText().toString());
                            myApp.getLoggedUser().setChange(true);
                        }
                        break;
                }

                // Saves once for all changed fields; the object returned by insertOrUpdate becomes
                // the app's user, and the change flag is then reset so a later screen does not
                // save again.
                if(myApp.getLoggedUser().getChange()) {
                    Users.UsersTable tUsers = new Users.UsersTable(UserSettingsFieldsActivity.this);
                    tUsers.open();
                    myApp.setUser(tUsers.insertOrUpdate(myApp.getLoggedUser()));
                    tUsers.close();

                    myApp.getLoggedUser().setChange(false);
                }

                hideProgressDialog(pd);



                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                break;
        }
    }

    /**
     * Shows only the layout for the current type and fills it, either from the logged user for
     * plain types or from extras for "_command" types.
     */
    protected void designElements() {
        Bundle extras = getIntent().getExtras();

        switch (fieldsType) {
            case "name":
                findViewById(R.id.name_layout).setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.firstname)).setText(myApp.getLoggedUser().getFirstName());
                ((EditText)findViewById(R.id.lastname)).setText(myApp.getLoggedUser().getLastName());
                break;
            case "name_command":
                findViewById(R.id.name_layout).setVisibility(View.VISIBLE);
                if (extras != null) {
                    ((EditText)findViewById(R.id.firstname)).setText(extras.getString("firstname"));
                    ((EditText)findViewById(R.id.lastname)).setText(extras.getString("lastname"));
                }
                break;
            case "address":
                findViewById(R.id.address_layout).setVisibility(View.VISIBLE);

                // county_name and city_name were already filled, with placeholder labels where
                // needed, in onCreate for this type.
                county.setText(county_name);
                city.setText(city_name);


                ((EditText)findViewById(R.id.postal_code)).setText(myApp.getLoggedUser().getPostalCode());
                ((EditText)findViewById(R.id.address)).setText(myApp.getLoggedUser().getAddress());

                break;
            case "address_command":
                findViewById(R.id.address_layout).setVisibility(View.VISIBLE);
                if (extras != null) {

                    // getLong returns 0 when the key is missing, which leaves the county or city
                    // unset for the required-field checks.
                    county_id = extras.getLong("county_id");
                    county_name = extras.getString("county");
                    city_id = extras.getLong("city_id");
                    city_name = extras.getString("city");

                    county.setText(county_name);
                    city.setText(city_name);
                    ((EditText)findViewById(R.id.postal_code)).setText(extras.getString("postal"));
                    ((EditText)findViewById(R.id.address)).setText(extras.getString("address"));
                }
                break;
            case "phone":
                findViewById(R.id.phone_layout).setVisibility(View.VISIBLE);
                // Fills all four phone fields from slots 1 to 4 of the logged user.
                for(int i = 1; i < 5; i++) {
                    ((EditText)findViewById(getFieldPhoneId(i))).setText(myApp.getLoggedUser().getPhone(i));
                }
                break;
            case "phone_command":
                findViewById(R.id.phone_layout).setVisibility(View.VISIBLE);
                if (extras != null) {
                    ((EditText)findViewById(R.id.phone)).setText(extras.getString("phone"));
                }
                break;
            case "email":
                findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.email)).setText(myApp.getLoggedUser().getEmail());
                break;
            case "password":
                findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
                // Password fields start empty; nothing is filled in for them.
                break;
        }
    }


    /**
     * Opens the county list and reports back through mStartCountyForResult.
     */
    public void county(View view) {

        Intent intent = new Intent(this, ListsActivity.class);
        intent.putExtra("type", "counties_address");
        mStartCountyForResult.launch(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

    }

    /**
     * Without a county the city list cannot be filtered, so the county picker opens first with
     * requestCity set and its result handler then reopens this method.
     */
    public void city(View view) {
        requestCity = false;
        if(county_id != 0) {
            Intent intent = new Intent(this, ListsActivity.class);
            intent.putExtra("type", "cities_address");
            intent.putExtra("county_id", county_id);
            // Passes the current city id as "selected"; it is 0 after a county change.
            intent.putExtra("selected", city_id);
            mStartCityForResult.launch(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        } else {
            requestCity = true;
            county(null);
        }
    }

    @Override
    protected void onResume() {
        // Restored on each resume so TAG holds this screen's value again after returning from
        // another activity.
        TAG = TAGM;
        super.onResume();
    }

    /**
     * Maps slot 1 to the id name "phone" and slots 2 to 4 to "phone2" to "phone4"; it tries a
     * reflective lookup on R.id first.
     */
    protected int getFieldPhoneId(int slot) {
        int res = 0;
        try {
            res = R.id.class.getField("phone" + (slot==1?"":slot)).getInt(null);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        // Falls back to a resource lookup by name when reflection found nothing; a result of 0
        // means neither lookup found the id.
        if(res == 0) res = this.getResources().getIdentifier("phone" + (slot==1?"":slot), "id", this.getPackageName());

        return res;
    }

}
