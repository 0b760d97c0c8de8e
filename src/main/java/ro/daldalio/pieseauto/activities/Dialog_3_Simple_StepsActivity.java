/*
 * Shows a full-screen modal introducing the app's three simple steps, with a pre-checked checkbox
 * that decides whether it appears again. gotit saves the inverse of the checkbox to preferences.
 * For a logged user with a positive id, gotit also writes it to the user object and UsersTable,
 * then closes. findMore, and a "tutorial" server response, both open WebViewActivity with link
 * "tutorial".
 */
package ro.daldalio.pieseauto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class Dialog_3_Simple_StepsActivity extends BaseActivity {

    private static String TAGM = "trei_pasi";   // modal

    /**
     * Mirrors the checkbox, starting true; gotit stores its inverse as the show-again setting.
     */
    Boolean checkShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        Utils.setPortraitOrientation(this);
        setContentView(R.layout.activity_dialog_3__simple__steps);
        CheckBox check = findViewById(R.id.check_simple_steps);
        checkShow = true;
        check.setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this modal.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void responseFromServer(JSONObject json, String command) {
        if (command.equals("tutorial")){
            // The progress dialog is hidden before the tutorial page is opened.
            hideProgressDialog(pd);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("link", "tutorial");
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
        }
    }

    public void findMore(View view){
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("link", "tutorial");
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void gotit(View view){
        // Example: checkbox left checked gives checkShow true, so false is saved and the steps are
        // not shown again; unchecked saves true.
        UtilsPreferences.setShow3SimpleSteps(myApp, !checkShow);
        // Only users with a positive local id also get the choice stored in UsersTable; otherwise
        // just the preference is written.
        if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() > 0){
            myApp.getLoggedUser().setShow3Steps(!checkShow);
            Users.UsersTable usersTable = new Users.UsersTable(this);
            usersTable.open();
            usersTable.setUserShow3Steps(myApp.getLoggedUser().getId(), myApp.getLoggedUser().getShow3Steps());
            usersTable.close();
        }

        finish();
    }

    public void showDialog(View view){
        // Click handler wired to the checkbox itself, so the view is cast directly to CheckBox.
        checkShow = ((CheckBox) view).isChecked();
    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

}
