/*
 * Splash screen that lets the user pick a language, or picks it itself when the list has one
 * entry, while fetching start-up data from the server. The chain is init, then notify_count, then
 * get_profile; the last two run only for a logged-in user. On a fresh start it then checks
 * notification settings and the Android 13 notification permission, and it can ask for Google Play
 * Services before starting the listener service and resending the stored push token. Every path
 * ends in goToNextActivity, which moves on to StartActivity only when updateFinish,
 * dialogGoogleShow and dialogIsShown together allow it.
 */
package ro.daldalio.pieseauto.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

import java.lang.reflect.Field;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Requests;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class SplashActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Set true only where the server chain ends: after init or notify_count when no user with id
     * above 0 is logged in, or after get_profile.
     */
    private Boolean updateFinish = false;
    private static String TAGM = "splash";
    /**
     * True from just before the Play Services error dialog is shown until its dismiss listener
     * clears it and retries the exit.
     */
    private boolean dialogGoogleShow = false;
    /**
     * True only for an instance created without saved state. In that case notificationSettings
     * runs after get_profile; otherwise onResume runs it.
     */
    private boolean mustVerifyNotification = false;

    /**
     * Request code given to the Play Services error dialog and matched again in onActivityResult.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 2016;

    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started. On a grant the gate that the request closed is opened again. On
     * denial, the explanation dialog's buttons call the methods named in the strings.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    dialogIsShown = false;
                    if (UtilsPreferences.getSendPNTokenToServer(myApp)){
                        startRegistrationService();
                    }
                    goToNextActivity();
                } else {
                    createAlertDialog(
                            getResources().getString(R.string.notification_request_permission_explain),
                            R.string.information,
                            R.mipmap.ic_info_darkgray_small,
                            R.string.button_ok,
                            "sendUserToActivatePermission",
                            R.string.no,
                            "sendUserToNextActivity"
                    ).show();
                }
            });

    ActivityResultLauncher<Intent>mStartSettingsForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Runs on return from the app's system settings screen. If notifications are
                    // still disabled, nothing happens here and the exit is not retried.
                    if (NotificationManagerCompat.from(SplashActivity.this).areNotificationsEnabled()){//permis din setari, pentru cazul in care nu e permis
                        if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED) {
                            if (UtilsPreferences.getSendPNTokenToServer(myApp) ){
                                startRegistrationService();
                            }
                        } else {
                            // The SDK check guards the M-only helper. When a rationale is due, the
                            // explanation dialog is shown again with the gate closed; if no
                            // rationale is due, nothing is shown.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                                    NotificationApiHelper.shouldShowPermissionRationale(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                                dialogIsShown = true;
                                createAlertDialog(
                                        getResources().getString(R.string.notification_request_permission_explain),
                                        R.string.information,
                                        R.mipmap.ic_info_darkgray_small,
                                        R.string.button_ok,
                                        "sendUserToActivatePermission",
                                        R.string.no,
                                        "sendUserToNextActivity"
                                ).show();
                            }
                        }
                    }
                }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // TAG is assigned before super.onCreate, so anything in the base setup that reads it sees
        // this activity's value.
        TAG = TAGM;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
        setActivityBorders();

        // The list is filled on every start, even when it is hidden right after.
        ListView list = findViewById(R.id.languages);
        LanguageAdapter adapter = new LanguageAdapter(this,R.layout.listview_languages, getResources().getStringArray(R.array.language_array));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);


        // A language was already chosen on an earlier run, so the selector is hidden and the exit
        // is attempted at once. It still waits for updateFinish, because the server chain has only
        // just started.
        if (UtilsPreferences.getLangChange(myApp)){//->Pagina principala
            findViewById(R.id.language_selector).setVisibility(View.GONE);
            findViewById(R.id.special_display_1).setVisibility(View.VISIBLE);
            findViewById(R.id.special_display_2).setVisibility(View.VISIBLE);
            goToNextActivity();
        }
        else {
            // With a single language the selector is skipped. Since getLangChange is already false
            // in this branch, setLang is called with the first code whichever arm runs.
            if (getResources().getStringArray(R.array.language_array).length == 1){
                String[] language_code_array = getResources().getStringArray(R.array.language_code_array);
                if (!language_code_array[0].equals(UtilsPreferences.getLang(myApp))){//limba urmatoare este alta fata de cea curenta
                    UtilsPreferences.setLang(myApp, language_code_array[0]);
                }
                else {
                    if (!UtilsPreferences.getLangChange(myApp)){
                        UtilsPreferences.setLang(myApp, language_code_array[0]);
                    }
                }
                findViewById(R.id.language_selector).setVisibility(View.GONE);
                findViewById(R.id.special_display_1).setVisibility(View.VISIBLE);
                findViewById(R.id.special_display_2).setVisibility(View.VISIBLE);
                goToNextActivity();
            }
        }

        // A restored instance keeps mustVerifyNotification false, so its notification check runs
        // from onResume instead.
        if (savedInstanceState == null){
            this.mustVerifyNotification = true;
        }

        // Each launch starts with empty current request objects.
        myApp.setCurrentCarRequest(new CarRequests.CarRequest());
        myApp.setCurrentRequest(new Requests.Request());
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every start, including a return to this screen, and sends the stored last-update
        // value with "init". The answer arrives in responseFromServer under the same operation
        // name.
        this.requestDataFromServer("init", Communications.addParamLong(null,"last_update", UtilsPreferences.getLastUpdate(myApp)), null, false, true);
    }

    @Override
    protected void onResume()
    {
        TAG = TAGM;
        super.onResume();
        // The flag is never reset in this class, so for a freshly created instance this never runs
        // here; the check happens after get_profile instead.
        if (!this.mustVerifyNotification){
            this.notificationSettings();
        }
    }


    @Override
    public void responseFromServer(JSONObject responseFromServer, String server_operation) {
        // For a guest, "init" alone ends the chain. For a logged-in user with id 5, the order is
        // init, then notify_count, then get_profile, and only then is updateFinish set.
        switch (server_operation) {
            case "init":{
                if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() > 0){
                    this.requestDataFromServer("notify_count", null, null, false, false);
                }
                else{
                    this.updateFinish = true;
                    this.hideProgressDialog(pd);
                    this.goToNextActivity();
                }
                break;
            }
            case "get_profile":{
                this.updateFinish = true;
                // On a fresh start notificationSettings either opens a dialog or permission
                // request, which keeps the gate closed, or calls goToNextActivity itself. The
                // progress dialog is not hidden on that path.
                if (this.mustVerifyNotification){
                    this.notificationSettings();//se va face si goToNextActivity pentru cazul in care nu se va afisa niciun dialog
                }
                else{
                    this.hideProgressDialog(pd);
                    this.goToNextActivity();
                }
                break;
            }
            case "notify_count":{
                // The logged-in check is repeated after the footer update. If the user is gone by
                // now, the chain ends here without get_profile.
                this.footerCountsDesign();
                if (myApp.getLoggedUser() != null && myApp.getLoggedUser().getId() > 0){
                    this.requestDataFromServer("get_profile", null, null, false, false);
                }
                else{
                    this.updateFinish = true;
                    this.hideProgressDialog(pd);
                    this.goToNextActivity();
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * The clicked position indexes language_code_array, so that array needs an entry for every row
     * of language_array.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        String[] language_code_array = getResources().getStringArray(R.array.language_code_array);
        // When the code differs it is always stored. When it equals the current language, setLang
        // is still called unless getLangChange is already true.
        if (!language_code_array[position].equals(UtilsPreferences.getLang(myApp))){//limba urmatoare este alta fata de cea curenta
            UtilsPreferences.setLang(myApp, language_code_array[position]);
        }
        else {
            if (!UtilsPreferences.getLangChange(myApp)){
                UtilsPreferences.setLang(myApp, language_code_array[position]);
            }
        }
        // These are the same view changes as on the automatic paths in onCreate, followed by the
        // same gated exit.
        findViewById(R.id.language_selector).setVisibility(View.GONE);
        findViewById(R.id.special_display_1).setVisibility(View.VISIBLE);
        findViewById(R.id.special_display_2).setVisibility(View.VISIBLE);
        goToNextActivity();
    }

    /**
     * languages holds the entries of language_array. images holds the language codes, which double as
     * icon resource names.
     */
    public class LanguageAdapter extends ArrayAdapter<String>
    {
        /**
         * All three arrays are read at the same position, so language_array_hint and
         * language_code_array need at least as many entries as languages.
         */
        String[] languages;
        String[] images;
        String[] languages_hint;
        LanguageAdapter(@NonNull Context context, int resource, String[] languages) {
            super(context, resource, languages);
            this.languages = languages;
            this.images = getResources().getStringArray(R.array.language_code_array);
            this.languages_hint = getResources().getStringArray(R.array.language_array_hint);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as it is; only a missing row is inflated.
            if(convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.listview_languages, parent, false);
            }

            TextView txtLanguage = convertView.findViewById(R.id.lang_text);
            TextView txtLanguageHint = convertView.findViewById(R.id.lang_subtext);
            ImageView img = convertView.findViewById(R.id.lang_image);

            txtLanguage.setText(languages[position]);
            txtLanguageHint.setText(languages_hint[position]);

            int resId;
            // The language code is used as a resource name. It is looked up first as an R.mipmap
            // field by reflection, then as a drawable identifier by name; getIdentifier returns 0
            // when no drawable of that name exists.
            try {
                Field res = R.mipmap.class.getField(images[position]);
                resId = res.getInt(null);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                resId = getResources().getIdentifier(images[position], "drawable", getPackageName());
            }
            img.setImageResource(resId);

            return convertView;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The dropdown uses the same row layout as the list itself.
            return getView(position, convertView, parent);
        }
    }

    /**
     * Single exit gate, called from many places. It only leaves when the progress bar is visible
     * (language chosen), the server chain is done, and neither the Play Services dialog nor a
     * notification dialog or permission request is up. Whichever call comes last with all
     * conditions true performs the move. finish() keeps Back from returning here.
     */
    private void goToNextActivity(){
        // The null check covers a layout without the progress bar; in that case the exit never
        // happens.
        ProgressBar progressBar = findViewById(R.id.progressbar);
        if (
                progressBar != null
                        && progressBar.isShown()
                        && this.updateFinish
                        && !this.dialogGoogleShow
                        && !dialogIsShown
        ){
            Intent i = new Intent(this, StartActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing StartActivity in the task come to the
            // front, with the activities above it cleared, instead of stacking a new copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
            finish();
        }
    }

    private void notificationSettings(){
        // Only notification types 1 and 3 are checked. For any other type, or when no user is
        // logged in, the method goes straight to the final exit attempt.
        if (myApp.getLoggedUser() != null && (myApp.getLoggedUser().getNotificationType() == 1 || myApp.getLoggedUser().getNotificationType() == 3)) {
            // From Android 13 posting notifications needs the runtime permission. Below that,
            // token registration starts directly when the preference asks for it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (UtilsPreferences.getSendPNTokenToServer(myApp)){
                        startRegistrationService();
                    }
                }
                else{
                    // With no rationale due and notifications enabled, the system prompt is
                    // launched. With notifications disabled, the explanation dialog is shown
                    // instead, and its OK button leads to app settings through
                    // sendUserToActivatePermission.
                    if (!NotificationApiHelper.shouldShowPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        if (NotificationManagerCompat.from(this).areNotificationsEnabled()){//permis din setari, pentru cazul in care nu e permis
                            //You can directly ask for the permission.
                            // The request closes the gate until its answer arrives.
                            dialogIsShown = true;
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                        else{
                            // The dialogIsShown check keeps a repeated call, for example from
                            // onResume, from stacking a second dialog.
                            if (!dialogIsShown){
                                dialogIsShown = true;
                                createAlertDialog(
                                        getResources().getString(R.string.notification_request_permission_explain),
                                        R.string.information,
                                        R.mipmap.ic_info_darkgray_small,
                                        R.string.button_ok,
                                        "sendUserToActivatePermission",
                                        R.string.no,
                                        "sendUserToNextActivity"
                                ).show();
                            }
                        }
                    }
                    else{
                        // A rationale is due, so the explanation dialog is shown before any new
                        // system prompt.
                        if (!dialogIsShown){
                            dialogIsShown = true;
                            createAlertDialog(
                                    getResources().getString(R.string.notification_request_permission_explain),
                                    R.string.information,
                                    R.mipmap.ic_info_darkgray_small,
                                    R.string.button_ok,
                                    "sendUserToActivatePermission",
                                    R.string.no,
                                    "sendUserToNextActivity"
                            ).show();
                        }
                    }
                }
            }
            else{
                if (UtilsPreferences.getSendPNTokenToServer(myApp)){
                    startRegistrationService();
                }
            }
        }
        // Only on a fresh start. This covers the case where no dialog or request was opened above;
        // otherwise the gate stays closed until it is answered.
        if (this.mustVerifyNotification) {
            this.goToNextActivity();
        }
    }

    /**
     * Handles the dialog's OK button. It reopens the gate, but none of its branches calls
     * goToNextActivity directly; the exit is retried by the permission callback on a grant, or by
     * a later call.
     */
    public void sendUserToActivatePermission(){
        this.dialogIsShown = false;
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()){//permis din setari, pentru cazul in care nu e permis
            // Go to app settings if notifications are disabled.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
            intent.setData(uri);
            // The result comes back in mStartSettingsForResult, which re-checks the enabled state
            // and the permission.
            mStartSettingsForResult.launch(intent);
        }
        else{
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The permission is requested again without closing the gate first; the launcher
                // callback handles both a grant and a denial.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            else{
                if (UtilsPreferences.getSendPNTokenToServer(myApp)){
                    startRegistrationService();
                }
            }
        }
    }

    /**
     * Handles the dialog's No button. It reopens the gate and hides the progress dialog, so the
     * exit can proceed without notifications.
     */
    public void sendUserToNextActivity(){
        this.dialogIsShown = false;
        this.hideProgressDialog(pd);
        this.goToNextActivity();
    }


    private void startRegistrationService(){//inreg in google cloud api
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int code = apiAvailability.isGooglePlayServicesAvailable(this);
        // SUCCESS goes straight to starting the service. A user-resolvable error shows the Play
        // Services dialog, and any other error only shows a snackbar, with no retry of the exit
        // from here.
        if (code == ConnectionResult.SUCCESS){
            startGoogleService();
        }
        else if(apiAvailability.isUserResolvableError(code)) {
            //Now lets use the client bundled with the Google API to create a Dialog...
            Dialog d = apiAvailability.getErrorDialog(this, code, REQUEST_GOOGLE_PLAY_SERVICES);
            // getErrorDialog can return null; in that case no dialog is shown and the gate flag
            // stays false.
            if (d != null){
                d.setCancelable(true);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SplashActivity.this.dialogGoogleShow = false;
                        goToNextActivity();
                    }
                });
                d.setCanceledOnTouchOutside(true);
                // The flag is set before show(), so a gate check made while the dialog is up
                // cannot leave the screen.
                this.dialogGoogleShow = true;
                d.show();
            }
        }
        else{
            createSnackBar(
                    GoogleApiAvailability.getInstance().getErrorString(code),
                    R.id.main
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the Play Services request starts the service; other result codes for
        // it are ignored. Any other request code goes to the base class.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES){//in caz ca google services nu e disponibil
            switch (resultCode){
                case RESULT_OK:{
                    startGoogleService();
                    break;
                }
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void startGoogleService(){
        // The listener service is started only while this activity is on screen (started), as it
        // is when a permission answer or the settings screen brings the user back.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
            Intent intent = new Intent(this, PieseAutoGcmListenerService.class);
            startService(intent);
        }

        // A null stored token means nothing is sent. Otherwise the send runs on a new thread so
        // that it is kept off the main thread.
        final String oldToken = UtilsPreferences.getPNToken(myApp);
        if (oldToken != null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.sendRegistrationToServer(myApp, oldToken);
                }
            }).start();
        }
    }

}
