/*
 * Collects the buyer's order for an accepted offer and submits it. onCreate fills the shared
 * fields from the logged user's profile, then lets non-blank order-form values override them, and
 * lists the offer items that are still checked. The click handlers open a picker or an editor
 * through launchers registered at construction. Each OK result updates the fields and calls
 * designFields to redraw. sendOrder checks the fields and sends them. responseFromServer then
 * either goes back to StartActivity or shows an error.
 */
package ro.daldalio.pieseauto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;

/**
 * Order form for an accepted offer. Extras: "offer" (the offer JSON, items[] with "checked") and
 * "data" (the get_order_form reply: delivery_types and pay_types arrays of {id,name}, and the
 * buyer's first_name, last_name, localitate_id, zip_code, address, phone1). The order is sent
 * with "set_winning_offer".
 */
public class RequestOfferAcceptActivity extends BaseActivity {
    /**
     * Copied into TAG in onCreate and again in onResume, so the tag is set each time this screen
     * comes to the front.
     */
    private static String TAGM = "comanda_oferta";

    /**
     * Set once in onCreate and never null afterwards, because parse gives an empty object for a
     * missing or malformed extra.
     */
    private JSONObject offer;
    // Positions in the offer's items of the ones the buyer kept checked.
    private final JSONArray checked = new JSONArray();
    /**
     * Empty by default, so the length() checks in onCreate and sendOrder work when the form sends
     * no list.
     */
    private JSONArray deliveryTypes = new JSONArray(), payTypes = new JSONArray();
    // -1: nothing chosen (ListsActivity also reads a "selected" of -1 as no preselection).
    private long deliveryId = -1, payId = -1, countyId = 0, cityId = 0;
    /**
     * A null or blank value means not set: designFields shows a placeholder for it and sendOrder
     * reports it as missing.
     */
    private String deliveryName, payName, firstName, lastName, countyName, cityName, postal, address, phone;

    ActivityResultLauncher<Intent> mDeliveryForResult = launcher("delivery_type");
    ActivityResultLauncher<Intent> mPayForResult = launcher("pay_type");
    // name_command, address_command and phone_command: each result holds only its own keys.
    ActivityResultLauncher<Intent> mFieldsForResult = launcher("fields");

    // Registered from field initializers, before the activity starts, as AndroidX requires.
    private ActivityResultLauncher<Intent> launcher(final String type) {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent data = result.getData();
                        // A cancelled picker or one without a result leaves all fields as they
                        // were and skips the redraw.
                        if (result.getResultCode() != Activity.RESULT_OK || data == null) return;
                        switch (type) {
                            case "delivery_type":
                                // A result without "id" gives -1, which sendOrder still treats as
                                // no choice made.
                                deliveryId = data.getLongExtra("id", -1);
                                deliveryName = data.getStringExtra("name");
                                break;
                            case "pay_type":
                                payId = data.getLongExtra("id", -1);
                                payName = data.getStringExtra("name");
                                break;
                            default:
                                // Each group is replaced only if its key is present, so a
                                // phone-only result leaves the name and address alone.
                                if (data.hasExtra("firstname")) firstName = data.getStringExtra("firstname");
                                if (data.hasExtra("lastname")) lastName = data.getStringExtra("lastname");
                                // "city_id" stands for the whole address group. County, city,
                                // postal code and address are replaced together, and a key missing
                                // from the result becomes 0 or null.
                                if (data.hasExtra("city_id")) {
                                    // The names come back as county_name/city_name (sent as county/city).
                                    countyId = data.getLongExtra("county_id", 0);
                                    countyName = data.getStringExtra("county_name");
                                    cityId = data.getLongExtra("city_id", 0);
                                    cityName = data.getStringExtra("city_name");
                                    postal = data.getStringExtra("postal");
                                    address = data.getStringExtra("address");
                                }
                                if (data.hasExtra("phone")) phone = data.getStringExtra("phone");
                        }
                        // Redraws after every accepted result, whichever launcher delivered it.
                        designFields();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class already sees this screen's tag.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_offer_accept);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_request_offer_accept_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        Bundle extras = getIntent().getExtras();
        // With no extras, both objects are empty, every opt lookup below returns its default, and
        // no items are listed.
        offer = parse(extras != null ? extras.getString("offer") : null);
        JSONObject data = parse(extras != null ? extras.getString("data") : null);
        // optJSONArray gives null when the key is missing or not an array, and then the empty
        // default stays.
        if (data.optJSONArray("delivery_types") != null) deliveryTypes = data.optJSONArray("delivery_types");
        if (data.optJSONArray("pay_types") != null) payTypes = data.optJSONArray("pay_types");

        // Buyer details: the stored profile first, then whatever the order form gives.
        Users.User user = myApp.getLoggedUser();
        if (user != null) {
            firstName = user.getFirstName();
            lastName = user.getLastName();
            countyId = user.getCountyId();
            countyName = user.getCountyName();
            cityId = user.getCityId();
            cityName = user.getCityName();
            postal = user.getPostalCode();
            address = user.getAddress();
            phone = user.getPhone(1);
        }
        // text() overrides the profile only with a non-blank value. For example, profile "Ion"
        // with form "" or null stays "Ion", while form "Ana" gives "Ana".
        firstName = text(data, "first_name", firstName);
        lastName = text(data, "last_name", lastName);
        postal = text(data, "zip_code", postal);
        address = text(data, "address", address);
        phone = text(data, "phone1", phone);
        // optLong gives 0 when the key is missing, so only a positive id that differs from the
        // current city starts a lookup. Profile city 12 with form 12 skips it.
        long cityFromForm = data.optLong("localitate_id");
        if (cityFromForm > 0 && cityFromForm != cityId) {
            // As for get_profile, the names come from the local tables; an unknown id is ignored.
            Cities.CitiesTable citiesTable = new Cities.CitiesTable(this);
            citiesTable.open();
            Cities.City city = citiesTable.get(cityFromForm);
            citiesTable.close();
            if (city != null) {
                cityId = city.getId();
                cityName = city.getName();
                countyId = city.getCountyId();
                Counties.CountiesTable countiesTable = new Counties.CountiesTable(this);
                countiesTable.open();
                Counties.County county = countiesTable.get(countyId);
                countiesTable.close();
                // The county id taken from the city is kept even when the county row is missing;
                // only its name becomes null.
                countyName = county != null ? county.getName() : null;
            }
        }

        // The seller and the checked items (an item without "checked" counts as checked).
        JSONObject seller = offer.optJSONObject("user");
        ((TextView) findViewById(R.id.seller)).setText(seller != null ? seller.optString("username") : offer.optString("username"));
        // Each kept item gets one inflated row in this container, built in the same order as the
        // items array.
        LinearLayout itemsLayout = findViewById(R.id.items);
        JSONArray items = offer.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.optBoolean("checked", true)) continue;
            // Stores the index in the original items array, not the row position. For items [A, B
            // with checked false, C without the key], checked becomes [0, 2], and sendOrder sends
            // it as "items".
            checked.put(i);
            View row = LayoutInflater.from(this).inflate(R.layout.listview_request_offer_accept_items, itemsLayout, false);
            ((TextView) row.findViewById(R.id.title)).setText(item.optString("description"));
            // For example, price 150, currency "RON" and unit "buc" give "150 RON / buc". Without
            // a unit it is just "150 RON".
            String price = item.optLong("price") + " " + item.optString("currency_name");
            if (!item.optString("um").isEmpty()) price += " / " + item.optString("um");
            ((TextView) row.findViewById(R.id.price)).setText(price);
            itemsLayout.addView(row);
        }
        // A list the form does not offer is neither shown nor required.
        findViewById(R.id.delivery_layout).setVisibility(deliveryTypes.length() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.pay_layout).setVisibility(payTypes.length() > 0 ? View.VISIBLE : View.GONE);
        // First render, after the profile and form values have been merged.
        designFields();

        mustBeLoggedUser();
    }

    /**
     * Both a null string and text that fails to parse give a new empty object, so callers need no
     * null checks.
     */
    private static JSONObject parse(String json) {
        try {
            return json != null ? new JSONObject(json) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // A missing, null (optString would give "null") or empty value keeps the fallback.
    private static String text(JSONObject json, String key, String fallback) {
        // For example, {"phone1": null} or "  " returns the fallback, while "0722" returns "0722"
        // untrimmed.
        return json.isNull(key) || json.optString(key).trim().isEmpty() ? fallback : json.optString(key);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Only writes to the views, never to the fields, so it can be called after any change.
     */
    private void designFields() {
        ((TextView) findViewById(R.id.delivery_type)).setText(empty(deliveryName) ? getString(R.string.request_offer_accept_choose) : deliveryName);
        ((TextView) findViewById(R.id.pay_type)).setText(empty(payName) ? getString(R.string.request_offer_accept_choose) : payName);
        // Nulls become "" and trim removes the joining space, so firstName "Ana" with lastName
        // null shows "Ana".
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        ((TextView) findViewById(R.id.name)).setText(name.isEmpty() ? getString(R.string.name_not_set) : name);
        StringBuilder full = new StringBuilder();
        // The parts go in the order address, postal, city, county, with blanks skipped. For
        // example, "A", null, "C", "D" gives "A, C, D" without empty commas.
        for (String part : new String[]{address, postal, cityName, countyName}) {
            if (!empty(part)) full.append(full.length() > 0 ? ", " : "").append(part);
        }
        ((TextView) findViewById(R.id.address)).setText(full.length() == 0 ? getString(R.string.address_not_set) : full.toString());
        ((TextView) findViewById(R.id.phone)).setText(empty(phone) ? getString(R.string.phone_not_set) : Utils.phoneRender(phone));
    }

    /**
     * The picker gets the list as JSON text and the current id as its preselection, and its answer
     * comes back through the given launcher.
     */
    private void openList(String type, JSONArray items, long selected, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(this, ListsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("items", items.toString());
        intent.putExtra("selected", selected);
        launcher.launch(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    /**
     * Every current value is sent whatever the type, so the editor is prefilled. All three types
     * share mFieldsForResult.
     */
    private void openFields(String type, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(this, UserSettingsFieldsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("firstname", firstName);
        intent.putExtra("lastname", lastName);
        intent.putExtra("county_id", countyId);
        intent.putExtra("county", countyName);
        intent.putExtra("city_id", cityId);
        intent.putExtra("city", cityName);
        intent.putExtra("postal", postal);
        intent.putExtra("address", address);
        intent.putExtra("phone", phone);
        launcher.launch(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void deliveryClick(View view) {
        openList("delivery_type", deliveryTypes, deliveryId, mDeliveryForResult);
    }

    public void payClick(View view) {
        openList("pay_type", payTypes, payId, mPayForResult);
    }

    public void nameClick(View view) {
        openFields("name_command", mFieldsForResult);
    }

    public void addressClick(View view) {
        openFields("address_command", mFieldsForResult);
    }

    public void phoneClick(View view) {
        openFields("phone_command", mFieldsForResult);
    }

    public void sendOrder(View view) {
        // Holds the string resource of the first missing field, in the order delivery, pay, name,
        // address, phone. 0 means nothing is missing, and only one field is reported.
        int missing = 0;
        if (deliveryTypes.length() > 0 && deliveryId < 0) missing = R.string.delivery_type_price;
        else if (payTypes.length() > 0 && payId < 0) missing = R.string.pay_type;
        else if (empty(firstName) || empty(lastName)) missing = R.string.firstname_lastname;
        else if (cityId <= 0 || empty(address)) missing = R.string.address;
        else if (empty(phone)) missing = R.string.phone;

        // The checks run in order: no checked items first, then the all-empty message, then the
        // first missing field.
        if (checked.length() == 0) {
            createSnackBar(getResources().getString(R.string.offer_item_one_need), R.id.content);
        } else if (deliveryId < 0 && payId < 0 && empty(firstName) && empty(lastName) && cityId <= 0 && empty(address) && empty(phone)) {
            createSnackBar(getResources().getString(R.string.all_fields_are_required), R.id.content);
        } else if (missing != 0) {
            createSnackBar(getResources().getString(R.string.required_field) + ": " + getResources().getString(missing), R.id.content);
        } else {
            // The offer is identified by its "messageid". The parameter string starts from null
            // and grows with each add call.
            String params = Communications.addParamLong(null, "offer_id", offer.optLong("messageid"));
            params = Communications.addParamList(params, "items", checked);
            // After the checks above, an id is below 0 only when its list was empty, so the key is
            // sent only when a choice exists.
            if (deliveryId >= 0) params = Communications.addParamLong(params, "delivery_type_id", deliveryId);
            if (payId >= 0) params = Communications.addParamLong(params, "pay_type_id", payId);
            params = Communications.addParamString(params, "first_name", firstName);
            params = Communications.addParamString(params, "last_name", lastName);
            params = Communications.addParamLong(params, "localitate_id", cityId);
            // The postal code is not required, so a null one is sent as an empty string.
            params = Communications.addParamString(params, "zip_code", postal == null ? "" : postal);
            params = Communications.addParamString(params, "address", address);
            params = Communications.addParamString(params, "phone", phone);
            requestDataFromServer("set_winning_offer", params, null, true, true);
        }
    }

    @Override
    public void responseFromServer(JSONObject response, String command) {
        // Replies to other commands are ignored here.
        if (!command.equals("set_winning_offer")) return;
        hideProgressDialog(pd);
        // A missing "accepted" counts as failure and shows the error dialog.
        if (response.optBoolean("accepted")) {
            // Sets the app's three refresh flags before leaving, so the screens named by them
            // update.
            myApp.setMustUpdateRequest(true);
            myApp.setMustUpdateRequestOffers(true);
            myApp.setMustUpdateRequests(true);
            Intent intent = new Intent(this, StartActivity.class);
            // CLEAR_TOP brings back the StartActivity already in the stack and removes the
            // activities above it. The extra then makes it show the confirmation screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("request_offer_accepted_activity", true);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        } else {
            createAlertDialog(getResources().getString(R.string.request_offer_accept_failed), R.string.error, R.mipmap.ic_error, R.string.button_ok, "", 0, "").show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_offer_accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen with the reverse animation. Other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Resets the tag on every return, as onCreate does on the first start.
        TAG = TAGM;
        super.onResume();
    }
}
