/*
 * Lets the user ask for a password reset by email. send checks that the email field is not empty
 * and holds a valid address, then posts a forgot_password request. The server reply either shows
 * the message from "okmsg" in a dialog, whose OK button calls finishActivity, or closes the screen
 * directly. The keyboard's Enter or Done key also triggers send.
 */
package ro.daldalio.pieseauto.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;

public class UserForgotPasswordActivity extends BaseActivity {
    private static String TAGM = "parola_uitata";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is set again in onResume, so this screen's tag is in place whenever it is active.
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_forgot_password);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_user_forgot_password_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }
        needToCloseActionBar();
        EditText email = findViewById(R.id.email);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // A hardware Enter key-down or the IME Done action both submit. The key-up of the
                // same press is ignored, so one press sends only one request.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    send(null);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_forgot_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void send(View view) {
        EditText email = findViewById(R.id.email);
        String errorStr = "";
        boolean error = false;
        // An empty field, or one with only spaces, gets the "required" message. The format check
        // runs only on non-empty input.
        if (email.getText().toString().trim().isEmpty()) {
            errorStr = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.email_hint);
            error = true;
        } else if (Utils.isNotValidEmail(email.getText().toString())) {
            errorStr = getResources().getString(R.string.wrong_field) + ": " + getResources().getString(R.string.email_hint);
            error = true;
        }
        if (error) {
            // Validation errors appear as a snackbar, and no request is sent.
            createSnackBar(errorStr, R.id.content);
        } else {
            // The address is sent as the user typed it, under the parameter "email".
            String params = Communications.addParamString(null, "email", email.getText().toString());
            requestDataFromServer("forgot_password", params, null, true, true);
        }
    }

    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String action) {
        // The progress dialog is hidden for every reply, before the action is checked.
        hideProgressDialog(pd);
        if (action.equals("forgot_password")) {
            // With "okmsg", the message is shown and the screen closes only when OK is pressed,
            // through finishActivity. Without it, the screen closes at once.
            if (jsonObject.has("okmsg")) {
                createAlertDialog(jsonObject.optString("okmsg"), 0, R.mipmap.ic_ok_green, R.string.button_ok, "finishActivity", 0, "").show();
            } else {
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            }
        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }
}
