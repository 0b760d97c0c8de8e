/*
 * Lets the logged-in user choose how notifications arrive: the app, email or both, stored on the
 * user as types 1, 2 and 3. Choosing email goes straight to sendInfoToServer. Choosing app or both
 * first runs a permission flow: a runtime POST_NOTIFICATIONS request on Android 13+, an
 * explanation dialog, and the system app settings screen. Denial along that flow falls back to
 * email through cancelUserPreference. The flow's paths end in sendInfoToServer, whose
 * "edit_profile" reply saves the user locally and closes the screen. The logged user's
 * notification type and change flag, plus dialogGoogleShow, are the state these methods share.
 */
package ro.daldalio.pieseauto.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAutoGcmListenerService;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Communications;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class UserNotificationsPreferencesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /** request code for the PLAY SERVICES error dialog **/
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 2016;

    /**
     * Set while the Play Services error dialog is on screen, so goToNextActivity does not close
     * the activity underneath it.
     */
    private boolean dialogGoogleShow = false;
    private static String TAGM = "lista_setari_notificari";

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Push registration runs only when the stored flag asks for the token to be
                    // sent, but the preference itself is sent either way.
                    if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                        startRegistrationService();
                    }
                    sendInfoToServer();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        // The two method-name strings match this class's
                        // sendUserToActivatePermission and cancelUserPreference, the OK and No
                        // paths.
                        createAlertDialog(getResources().getString(R.string.notification_request_permission_explain), R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "cancelUserPreference").show();
                    } else {
                        // User has denied permission and chosen the "Don't ask again" option.
                        cancelUserPreference();
                    }
                }
            });

    /**
     * Runs when the user returns from the app settings screen opened by
     * sendUserToActivatePermission, and checks the result again from scratch.
     */
    ActivityResultLauncher<Intent> mStartSettingsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UserNotificationsPreferencesActivity.this);
                    // Check if notifications are enabled
                    boolean areEnabled = notificationManager.areNotificationsEnabled();
                    if (areEnabled) {
                        if (ActivityCompat.checkSelfPermission(UserNotificationsPreferencesActivity.this,
                                Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED) {
                            if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                                startRegistrationService();
                            }
                            sendInfoToServer();
                        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            createAlertDialog(getResources().getString(R.string.notification_request_permission_explain), R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "cancelUserPreference").show();
                        }else {
                            // User has denied permission and chosen the "Don't ask again" option.
                            cancelUserPreference();
                        }

                    }else {
                        // With notifications still off app-wide, the preference falls back to
                        // email only.
                        cancelUserPreference();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notifications_preferences);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_user_notifications_preferences_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.back));
        }

        ((RadioButton) findViewById(R.id.check_app)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.check_email)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.check_both)).setOnCheckedChangeListener(this);

        // A type other than 1, 2 or 3 leaves all three buttons unchecked.
        if (myApp.getLoggedUser().getNotificationType() == 1) {
            ((RadioButton) findViewById(R.id.check_app)).setChecked(true);
        }else if (myApp.getLoggedUser().getNotificationType() == 2) {
            ((RadioButton) findViewById(R.id.check_email)).setChecked(true);
        }else if (myApp.getLoggedUser().getNotificationType() == 3) {
            ((RadioButton) findViewById(R.id.check_both)).setChecked(true);
        }

        mustBeLoggedUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_notifications_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each button's own change event sets its face, so the newly checked one turns bold and
        // the one that lost its check turns plain.
        buttonView.setTypeface(isChecked ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
    }

    @Override
    public void responseFromServer(JSONObject jo, String function) {
        if (function.equals("edit_profile")) {
            // The user is saved only when marked changed. insertOrUpdate's result replaces the
            // in-memory user, so the flag is cleared on that new object.
            if (myApp.getLoggedUser().getChange()) {
                Users.UsersTable usersTable = new Users.UsersTable(this);
                usersTable.open();
                myApp.setUser(usersTable.insertOrUpdate(myApp.getLoggedUser()));
                usersTable.close();
                myApp.getLoggedUser().setChange(false);
            }

            // The screen closes after every "edit_profile" reply, whether or not anything was
            // saved.
            hideProgressDialog(pd);
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }

    /**
     * With notifications blocked app-wide, no runtime prompt can help, so the app details settings
     * screen is opened and its result is handled by mStartSettingsForResult. Otherwise Android 13+
     * asks for POST_NOTIFICATIONS, and older versions need no permission and proceed directly.
     */
    public void sendUserToActivatePermission() {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Check if notifications are enabled
            boolean areEnabled = notificationManager.areNotificationsEnabled();
            if (!areEnabled) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                mStartSettingsForResult.launch(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                    startRegistrationService();
                }
                sendInfoToServer();

            }

    }

    /**
     * Forces the email-only type 2 and marks it changed so the server and the local table both
     * receive the fallback.
     */
    public void cancelUserPreference() {
        myApp.getLoggedUser().setNotificationType(2);
        myApp.getLoggedUser().setChange(true);
        sendInfoToServer();
    }

    /**
     * Below Android 13 there is no runtime notification permission, so registration and the save
     * happen immediately. On 13+, a granted permission proceeds. A permission not yet explained,
     * while notifications are enabled, is requested directly. Any other case shows the explanation
     * dialog.
     */
    protected void checkNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {

                if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                    startRegistrationService();
                }
                sendInfoToServer();

            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    // You can directly ask for the permission.
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    createAlertDialog(getResources().getString(R.string.notification_request_permission_explain), R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "cancelUserPreference").show();
                }
        } else {
            if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                startRegistrationService();
            }
            sendInfoToServer();
        }
    }

    protected void sendInfoToServer() {
        // sends the notification preference to the server
        String params = null;
        // Only the notification type is sent, taken from the in-memory user as it stands at call
        // time.
        params = Communications.addParamInt(params, "notify", myApp.getLoggedUser().getNotificationType());
        requestDataFromServer("edit_profile", params, null, true, true);
    }

    private void startRegistrationService() {
        // Check that Google Play Services is available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // A non-resolvable error shows only a snackbar and starts no service. A resolvable one
        // whose dialog comes back null does nothing.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            startGoogleService();
        } else if (googleAPI.isUserResolvableError(result)) {
            final Dialog dialog = googleAPI.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES);
            if (dialog != null) {
                dialog.setCancelable(true);
                // Dismissing the dialog resumes the normal exit that goToNextActivity held back
                // while it was shown.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogGoogleShow = false;
                        goToNextActivity();
                    }
                });
                dialog.setCanceledOnTouchOutside(true);

                dialogGoogleShow = true;
                dialog.show();
            }

        } else {
            createSnackBar(GoogleApiAvailability.getInstance().getErrorString(result), R.id.content);
        }
    }

    private void startGoogleService() {
        // Started while this screen is on screen, also when a permission answer or the settings
        // screen brings the user back (the screen is paused then, so it is not the updatable).
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Intent intent = new Intent(this, PieseAutoGcmListenerService.class);
            startService(intent);
        }
        // resend a previously stored push token
        final String oldToken = UtilsPreferences.getPNToken(myApp);
        if (oldToken != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.sendRegistrationToServer(myApp, oldToken);
                }
            }).start();
        }
    }

    public void radioClicked(View view) {
        // Only a click that leaves a button checked changes the type. Re-clicking the type already
        // saved sets no change flag, so the screen simply closes.
        boolean checked = ((RadioButton) view).isChecked();
        int view_id = view.getId();
        boolean checkNotifyPermission = false;
        // Check which radio button was clicked
        if (view_id == R.id.check_app) {
            if (checked) {
                checkNotifyPermission = true;
                // For example, with type 2 saved, tapping "app" sets type 1, marks the user
                // changed and routes through the permission check. Tapping "email" from type 1
                // skips the permission check and goes straight to sendInfoToServer.
                if (myApp.getLoggedUser().getNotificationType() != 1) {
                    myApp.getLoggedUser().setNotificationType(1);
                    myApp.getLoggedUser().setChange(true);
                }
            }
        } else if (view_id == R.id.check_email) {
            if (checked) {
                if (myApp.getLoggedUser().getNotificationType() != 2) {
                    myApp.getLoggedUser().setNotificationType(2);
                    myApp.getLoggedUser().setChange(true);
                }
            }
        } else if (view_id == R.id.check_both) {
            if (checked) {
                checkNotifyPermission = true;
                if (myApp.getLoggedUser().getNotificationType() != 3) {
                    myApp.getLoggedUser().setNotificationType(3);
                    myApp.getLoggedUser().setChange(true);
                }
            }
        }

        if (myApp.getLoggedUser().getChange()) {
                if (checkNotifyPermission) {
                    checkNotificationPermission();
                }else {
                    sendInfoToServer();
                }

        } else {
            goToNextActivity();
        }
    }

    private void goToNextActivity() {
        // While the Play Services dialog is open, the close is skipped. The dialog's dismiss
        // listener clears the flag and calls this again.
        if (!dialogGoogleShow) {
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
        }
    }

    @Override
    protected void onResume() {
        // Reassigned before super.onResume so the inherited TAG holds this screen's value again
        // when the base class's onResume runs.
        TAG = TAGM;
        super.onResume();
    }
}
