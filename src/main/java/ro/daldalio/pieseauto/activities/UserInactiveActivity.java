package ro.daldalio.pieseauto.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import java.util.List;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class UserInactiveActivity extends BaseActivity {
    private static String TAGM = "logare";

    public boolean needPhone = false;
    private View phoneView;
    private String lastCommand, lastParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_inactive);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_user_inactive_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));

        }
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_inactive, menu);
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


    @Override
    protected void onStart() {
        super.onStart();
        if (myApp.getUser_2() != null && myApp.getUser_2().getId() > 0) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }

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
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Remembers the last request, which the phone dialog sends again with the phone added.
     */
    @Override
    public void requestDataFromServer(String command, String url, List<String> images, boolean showProgressDialog, boolean showError) {
        lastCommand = command;
        lastParams = url;
        super.requestDataFromServer(command, url, images, showProgressDialog, showError);
    }

    /**
     * "Send" of the phone dialog: the request that got need_tel goes again with "tel".
     */
    public void needPhoneClick() {
        closeKey();
        needPhone = false;
        String phone = ((EditText) phoneView.findViewById(R.id.phone)).getText().toString().trim();
        requestDataFromServer(lastCommand, Communications.addParamString(lastParams, "tel", phone), null, true, true);
    }

    /**
     * Hides the soft keyboard that dialogRequestPhone opened.
     */
    public void closeKey() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && phoneView != null) {
            imm.hideSoftInputFromWindow(phoneView.getWindowToken(), 0);
        }
    }

    @Override
    public void responseFromServer(JSONObject jsonObject, String action) {
        switch (action) {
            case "get_profile": {
                requestDataFromServer("notify_count", null, null, false, true);
            }
            break;
            case "login": {
                Intent intent = new Intent(this, PieseAutoGcmListenerService.class);
                startService(intent);
                final String oldToken = UtilsPreferences.getPNToken(myApp);
                if (oldToken != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.sendRegistrationToServer(myApp, oldToken);
                        }
                    }).start();
                }

                requestDataFromServer("get_profile", null, null, false, true);




            }
            break;
            case "notify_count": {
                footerCountsDesign();
                if (myApp.getUser_2().getGetCarFromServer()) {
                    requestDataFromServer("cerere_autocomplete", null, null, false, true);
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


    public void register(View view) {
        Utils.openUrlInBrowser(this, UtilsPreferences.getUrlRegister(this));
    }

    public void login(View v) {
        Intent t = new Intent(this, LoginActivity.class);
        startActivity(t);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);

    }
}
