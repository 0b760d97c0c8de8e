/*
 * Signs a user in with email and password, then runs a fixed chain of server calls before closing
 * the screen. login checks the two fields, stores a user holding the email, and sends "login".
 * responseFromServer reacts to each reply by sending the next request: get_profile, then
 * notify_count, then cerere_autocomplete only when the logged user's car is to be fetched from the
 * server. The screen finishes after the last reply. Every request passes through the
 * requestDataFromServer override, which keeps the latest command and parameters so the phone
 * dialog can send that same request again with a "tel" parameter added.
 */
package ro.daldalio.pieseauto.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import java.util.List;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class LoginActivity extends BaseActivity {

    /**
     * Tag name copied into the inherited TAG at creation and on restart, so the base class works
     * with this screen's tag.
     */
    private static String TAGM = "login";

    public boolean needPhone = false;
    /**
     * Inflated content of the latest phone dialog. needPhoneClick reads the number from it and
     * closeKey uses its window token; it stays null until dialogRequestPhone runs.
     */
    private View phoneView;
    /**
     * Command and parameter string of the most recent request, overwritten on every call through
     * requestDataFromServer.
     */
    private String lastCommand, lastParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the super call, so the tag is already in place for whatever the base class
        // does in its own onCreate.
        TAG = TAGM;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_login_title));
            // The up indicator is a drawable built from the arrow icon together with the back
            // label.
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        needToCloseActionBar();

        EditText editText = findViewById(R.id.password);
        // Pressing Done or Enter in the password field submits the form the same way the login
        // button does.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for IME actions, so Done is checked through actionId and the Enter
                // key through event, on its key-down only. Both paths end in the same login.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login(null);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after login starts.
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar simply closes this screen with the exit slide instead of navigating
        // to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog asking for a phone number. With a reply object, the text is its need_tel
     * value; without one, or when need_tel is missing, it is the built-in need_phone string. The
     * send and cancel buttons are given as the method names needPhoneClick and closeKey, so those
     * public methods must keep exactly those names.
     */
    public void dialogRequestPhone(JSONObject jsonObject) {
        LayoutInflater factory = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View textEntryView = factory.inflate(R.layout.dialog_request_phone, null);
        phoneView = textEntryView;

        if(jsonObject==null) {
            createAlertDialog(getResources().getString(R.string.need_phone), 0, 0, R.string.button_send, "needPhoneClick", R.string.button_cancel, "closeKey", textEntryView).show();
        } else {
            createAlertDialog(jsonObject.optString("need_tel", getResources().getString(R.string.need_phone)), 0, 0, R.string.button_send, "needPhoneClick", R.string.button_cancel, "closeKey", textEntryView).show();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Forces the soft keyboard open so the number can be typed at once; closeKey hides it
            // again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Remembers the last request, which the phone dialog sends again with the phone added.
     */
    @Override
    public void requestDataFromServer(String command, String params, List<String> images, boolean showProgressDialog, boolean showError) {
        // This also runs for the chained profile and count requests, so after a login it holds
        // whichever request went out last, not necessarily "login".
        lastCommand = command;
        lastParams = params;
        super.requestDataFromServer(command, params, images, showProgressDialog, showError);
    }

    /**
     * "Send" of the phone dialog: the request that got need_tel goes again with "tel".
     */
    public void needPhoneClick() {
        closeKey();
        needPhone = false;
        // Spaces around the number are trimmed, and an empty number is still sent.
        String phone = ((EditText) phoneView.findViewById(R.id.phone)).getText().toString().trim();
        // This goes back through the override above, so lastParams becomes the parameters with tel
        // added.
        requestDataFromServer(lastCommand, Communications.addParamString(lastParams, "tel", phone), null, true, true);
    }

    /**
     * Hides the soft keyboard that dialogRequestPhone opened.
     */
    public void closeKey() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is hidden before any phone dialog has been shown, while phoneView is still null.
        if (imm != null && phoneView != null) {
            imm.hideSoftInputFromWindow(phoneView.getWindowToken(), 0);
        }
    }

    @Override
    public void responseFromServer(JSONObject response, String methodName) {
        // Each case sends the next request of the sign-in chain. The chained requests pass false
        // for the progress dialog, so the dialog opened by login stays up until the chain ends and
        // hideProgressDialog closes it.
        switch (methodName){
            case "login_with_authtoken":
            case "login": {
                // Marks the push token to be sent and starts the listener service. A stored token
                // is registered right away on a background thread, keeping the network call off
                // the main thread.
                UtilsPreferences.setSendPNTokenToServer(myApp, true);
                startService(new Intent(this, PieseAutoGcmListenerService.class));
                final String token = UtilsPreferences.getPNToken(myApp);
                // When no token is stored yet, nothing is sent from here.
                if(token != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.sendRegistrationToServer(myApp, token);
                        }
                    }).start();

                }
                requestDataFromServer("get_profile", null, null, false,true);
            }
                break;
            case "get_profile": {
                requestDataFromServer("notify_count", null, null, false,true);
            }
            break;
            case "notify_count": {
                footerCountsDesign();
                // If the user's car is to be fetched from the server, one more request runs and
                // the screen closes on its reply; otherwise the screen closes now.
                if(myApp.getLoggedUser().getGetCarFromServer()) {
                    requestDataFromServer("cerere_autocomplete", null, null, false,true);
                } else {
                    hideProgressDialog(pd);
                    finish();
                    overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
                }
            }
            break;
            case "cerere_autocomplete": {
                hideProgressDialog(pd);
                finish();
                overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            }
            break;
        }
    }

    public void login(View view){
        String message = "";
        EditText emailEditText = findViewById(R.id.email);
        EditText passwordEditText = findViewById(R.id.password);

        // The checks run in order, so only one message is shown. Both fields empty gives the
        // all-fields text; otherwise the first empty field is named. For example, an empty email
        // with a filled password gives required_field + ": " + the email hint. Values are not
        // trimmed, so a password made only of spaces passes.
        if (emailEditText.getText().toString().isEmpty() && passwordEditText.getText().toString().isEmpty()) {
            message = getResources().getString(R.string.all_fields_are_required);

        } else if (emailEditText.getText().toString().isEmpty()) {
            message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.email_login_hint);
        } else if (passwordEditText.getText().toString().isEmpty()) {
            message = getResources().getString(R.string.required_field) + ": " + getResources().getString(R.string.password_hint);
        }

        if(!message.isEmpty()){
            createSnackBar(message, R.id.content);
        } else {
            // A user holding only the email is set on the app before the request is sent, ahead of
            // any server reply.
            Users.User user = new Users.User();
            user.setEmail(emailEditText.getText().toString());
            myApp.setUser(user);

            // The parameter string starts from null and grows one name/value pair at a time
            // through addParamString.
            String paramString = Communications.addParamString(null, "email", emailEditText.getText().toString());
            paramString = Communications.addParamString(paramString, "password", passwordEditText.getText().toString());
            requestDataFromServer("login", paramString, null, true, true);
        }
    }


    public void passwordForgotten(View view){
        Utils.openUrlInBrowser(this, UtilsPreferences.getUrlForgotPass(this));
    }

    public void emailForgotten(View view){
        Utils.openUrlInBrowser(this, UtilsPreferences.getUrlForgotEmail(this));
    }


    @Override
    protected void onRestart() {
        // Set again on restart, so the tag is this screen's when it comes back to the front.
        TAG = TAGM;
        super.onRestart();
    }
}
