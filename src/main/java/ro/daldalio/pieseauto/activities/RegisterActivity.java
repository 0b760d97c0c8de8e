/*
 * Registration screen that checks an email, a phone number and a terms checkbox, then submits the
 * email and phone to the server under the process name "register". The register method can be run
 * by a view click or by the phone field's Done/Enter action, and sends the request only when all
 * three checks pass. The base activity's request path calls back into responseFromServer, which
 * handles only "register": it hides the progress dialog, starts the push listener service, sends
 * any stored push token, and closes the screen.
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class RegisterActivity extends BaseActivity {

    private static String TAGM = "inregistrare";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the base onCreate runs, so any use of TAG inside the base setup already
        // reads this screen's tag.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_register_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        needToCloseActionBar();

        EditText edtTxt = findViewById(R.id.phone);
        edtTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // && binds tighter than ||, so this fires on an Enter key-down event or on the IME
                // Done action.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The view argument is null here because register never reads it, so the
                    // keyboard action and a view click take the same path.
                    register(null);
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the submit attempt.
                return false;
            }
        });

        // Only on API 23 and above, the checkbox's left padding and the gap to its button drawable
        // are both set to the shared padding dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckBox checkBox = findViewById(R.id.terms);
            checkBox.setPadding((int) getResources().getDimension(R.dimen.padding),
                    checkBox.getPaddingTop(), checkBox.getPaddingRight(),
                    checkBox.getPaddingBottom());
            checkBox.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.padding));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            // The exit animations run on every back-arrow close, and the same pair is used after a
            // successful registration.
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void responseFromServer(JSONObject response, String process) {
        // Responses for any other process name are ignored, and the progress dialog is left as it
        // is.
        if (process.equals("register")) {
            hideProgressDialog(pd);
            startService(new Intent(this, PieseAutoGcmListenerService.class));

            final String token = UtilsPreferences.getPNToken(myApp);
            // The token is sent on a new thread because Android forbids network calls on the main
            // thread, and it is skipped when no token has been stored yet.
            if (token != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.sendRegistrationToServer(myApp, token);
                    }
                }).start();
            }

            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }

    /**
     * Each failed check adds its own line to one message instead of stopping at the first error.
     * For example, an empty email with the terms box unchecked gives two lines, "required field:
     * email" and "required field: terms", shown in a single snackbar.
     */
    public void register(View view) {
        EditText edtTxt = findViewById(R.id.email);
        String msg = "";
        boolean required = false;
        if (edtTxt.getText().toString().trim().isEmpty()) {
            required = true;
            msg = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.email_hint);
        }
        else if (Utils.isNotValidEmail(edtTxt.getText().toString())) {
            required = true;
            msg = getResources().getString(R.string.wrong_field) + ": " + getResources().getString(R.string.email_hint);
        }
        // The trimmed value is kept apart from the checks above, so the stored and sent email
        // never carries leading or trailing spaces.
        String email = edtTxt.getText().toString().trim();

        edtTxt = findViewById(R.id.phone);
        if (edtTxt.getText().toString().trim().isEmpty()) {
            if (!msg.isEmpty()) {
                msg += System.lineSeparator();
            }

            required = true;
            msg += getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.phone_hint);
        }
        else if (!Utils.isValidPhone(edtTxt.getText().toString())) {
            if (!msg.isEmpty()) {
                msg += System.lineSeparator();
            }

            required = true;
            msg += getResources().getString(R.string.wrong_field) + ": " + getResources().getString(R.string.phone_hint);
        }
        String phone = edtTxt.getText().toString().trim();

        CheckBox chkBox = findViewById(R.id.terms);
        if (!chkBox.isChecked()) {
            if (!msg.isEmpty()) {
                msg += System.lineSeparator();
            }

            required = true;
            msg += getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.terms);
        }

        if (required) {
            createSnackBar(msg, R.id.content);
        }
        else {
            Users.User user = new Users.User();
            user.setEmail(email);
            user.setPhone(phone, 1);

            // The user is put on the app object before the request is sent, so it is already set
            // whether or not the server call succeeds.
            myApp.setUser(user);

            // The parameter string starts as null and each addParamString call returns the string
            // with one more "key" and "value" pair added.
            String params = null;
            params = Communications.addParamString(params, "email", email);
            params = Communications.addParamString(params, "tel", phone);

            requestDataFromServer("register", params , null, true, true);
        }
    }

    public void termsClick(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The target screen gets the "terms_conditions" key under the "link" extra, not a full
        // address.
        intent.putExtra("link", "terms_conditions");
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    @Override
    protected void onResume() {
        // The tag is set again on resume because the field may have been changed by another screen
        // while this one was in the background.
        TAG = TAGM;
        super.onResume();
    }
}
