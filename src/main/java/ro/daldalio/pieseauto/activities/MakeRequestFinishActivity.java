/*
 * Shows the end of a part request: how many shops, parks and suppliers it reached, an optional
 * link to prices of similar parts, and a check that the user can receive push notifications.
 * Notification setup starts in onCreate and runs only for users whose notification type is in-app
 * or both. On Android 13 and up, it leads the POST_NOTIFICATIONS permission through an explanation
 * dialog, the system permission prompt or the app's settings screen. Paths that end with
 * notifications allowed call startRegistrationService when the send-token preference is set. That
 * method checks Google Play services and, when they are usable, starts the listener service and
 * sends the stored token.
 */
package ro.daldalio.pieseauto.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.Utils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class MakeRequestFinishActivity extends BaseActivity {

    /**
     * Request code passed to the Play services error dialog.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 2016;
    private static String TAGM = "adauga_cerere_finish";

    /**
     * Link to prices of similar parts, taken from the launching intent; when it is null or empty,
     * its button is hidden.
     */
    private String similar;

    /**
     * Both launchers are registered in field initializers, which satisfies the AndroidX rule that
     * registration happen before the activity is started.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if(UtilsPreferences.getSendPNTokenToServer(myApp)) {
                        startRegistrationService();
                    }
                } else {
                    // A refusal shows the explanation dialog again, and its OK button calls
                    // sendUserToActivatePermission.
                    createAlertDialog(getResources().getString(R.string.notification_request_permission_explain),
                            R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "").show();
                }
            });

    /**
     * Handles the return from the app's settings screen. The result code is ignored; the
     * notification state is read again instead.
     */
    ActivityResultLauncher<Intent> mStartSettingsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // If notifications are still off, nothing happens. If they are on but the
                    // permission is missing, the explanation shows only when the system says a
                    // rationale is due.
                    if (NotificationManagerCompat.from(MakeRequestFinishActivity.this).areNotificationsEnabled()) {
                        if (ActivityCompat.checkSelfPermission(MakeRequestFinishActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            if(UtilsPreferences.getSendPNTokenToServer(myApp)) {
                                startRegistrationService();
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                                createAlertDialog(getResources().getString(R.string.notification_request_permission_explain),
                                        R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "").show();
                            }
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = TAGM;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_request_finish);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.activity_make_request_finish_title));
            actionBar.setHomeAsUpIndicator(ImageUtils.drawText(this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small, R.string.home));

        }

        Intent intent = getIntent();
        // Each count defaults to 0 when its extra is missing.
        long shopCount = intent.getLongExtra("shop", 0);
        long parkCount = intent.getLongExtra("park", 0);
        long supplierCount = intent.getLongExtra("supplier", 0);
        similar = intent.getStringExtra("similar");

        TextView requestShop = findViewById(R.id.request_shop);
        TextView requestPark = findViewById(R.id.request_park);
        TextView requestSeller = findViewById(R.id.request_seller);
        Button simButton = findViewById(R.id.price_sim);

        // The layout text is used as the format pattern and the count fills its placeholder. For
        // example, a pattern holding %d with shopCount 3 shows that text with 3.
        requestShop.setText(String.format(requestShop.getText().toString(), shopCount));
        requestPark.setText(String.format(requestPark.getText().toString(), parkCount));
        requestSeller.setText(String.format(requestSeller.getText().toString(), supplierCount));

        if(similar == null || similar.isEmpty()) {
            simButton.setVisibility(View.GONE);
        }

        // Runs on every creation, so the permission check repeats whenever the activity is
        // recreated.
        notificationSettings();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.make_request_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes home rather than back: CLEAR_TOP brings an existing StartActivity forward
            // and removes the screens above it.
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void notificationsPreferences(View view){
        startActivity(new Intent(this, UserNotificationsPreferencesActivity.class));
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
    }

    public void similarOpen(View view){
        // The tap is reported as a tracked event before the link opens.
        sendEventsHitTracker("pret_piese_similare");
        Utils.openUrlInBrowser(this, similar);
    }

    @Override
    public void responseFromServer(JSONObject response, String methodName) {

    }

    @Override
    protected void onResume() {
        TAG = TAGM;
        super.onResume();
    }

    private void notificationSettings(){
        // Other notification types, or no logged user, skip all of this.
        if(myApp.getLoggedUser() != null && (myApp.getLoggedUser().getNotificationType() == Users.User.NOTIFICATION_TYPE_IN_APP || myApp.getLoggedUser().getNotificationType() == Users.User.NOTIFICATION_TYPE_IN_BOTH)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                        startRegistrationService();
                    }
                } else {
                    // When a rationale is due or the app's notifications are turned off, the
                    // explanation dialog shows, at most once until sendUserToActivatePermission
                    // clears dialogIsShown. Otherwise the system prompt is requested straight
                    // away.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) || !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        if (!dialogIsShown) {
                            dialogIsShown = true;
                            createAlertDialog(getResources().getString(R.string.notification_request_permission_explain),
                                    R.string.information, R.mipmap.ic_info_darkgray_small, R.string.button_ok, "sendUserToActivatePermission", R.string.no, "").show();
                        }
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            } else {
                // Below Android 13 there is no runtime permission for notifications, so
                // registration goes ahead when the preference is set.
                if (UtilsPreferences.getSendPNTokenToServer(myApp)) {
                    startRegistrationService();
                }
            }
        }
    }

    private void startRegistrationService(){
        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            startGoogleService();
        } else {
            // An error the user can resolve gets the Play services dialog, which can be dismissed
            // by back or outside touch. Any other error only shows its text in a snackbar.
            if (googleAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = googleAvailability.getErrorDialog(this, resultCode, REQUEST_GOOGLE_PLAY_SERVICES);

                if (dialog != null) {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            } else {
                createSnackBar(GoogleApiAvailability.getInstance().getErrorString(resultCode), R.id.content);
            }
        }
    }

    /**
     * OK button of the explanation dialog. If the app's notifications are turned off, the user is
     * sent to its system settings, and the return is handled by mStartSettingsForResult.
     * Otherwise, Android 13 and up requests the permission, and older versions register directly.
     */
    public void sendUserToActivatePermission(){
        dialogIsShown = false;
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            mStartSettingsForResult.launch(intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                if(UtilsPreferences.getSendPNTokenToServer(myApp)) {
                    startRegistrationService();
                }
            }
        }
    }

    private void startGoogleService(){
        // The listener service starts only while this activity is on screen (started), as it is
        // when a permission answer or the settings screen brings the user back. The token is sent
        // either way.
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startService(new Intent(this, PieseAutoGcmListenerService.class));
        }

        // When no token is stored, nothing is sent from here.
        final String token = UtilsPreferences.getPNToken(myApp);
        if(token != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.sendRegistrationToServer(myApp, token);
                }
            }).start();

        }
    }
}
