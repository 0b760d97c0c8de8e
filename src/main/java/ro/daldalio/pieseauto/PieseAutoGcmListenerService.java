/*
 * Receives Firebase Cloud Messaging messages and turns them into notifications that open
 * NotificationsActivity. onNewToken forwards each refreshed token to
 * Utils.sendRegistrationToServer. onMessageReceived passes the data entry "body" to
 * sendNotification, which parses it as JSON holding an "alert" text and an optional "payload"
 * object. When the payload names a user_id, the notification is shown only if it matches the
 * logged user, who is loaded from UsersTable into the application object if not yet in memory.
 * createNotificationChannel is called from the application's onCreate and registers the channel
 * every notification here is posted to.
 */
package ro.daldalio.pieseauto;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.activities.NotificationsActivity;
import ro.daldalio.pieseauto.data.Users;
import ro.daldalio.pieseauto.utils.Utils;

public class PieseAutoGcmListenerService extends FirebaseMessagingService {

    /**
     * The same id is used to register the channel and to build each notification, so the two must
     * stay equal.
     */
    private static final String CHANNEL_ID = "pieseauto";
    @Override
    public void onNewToken(String token) {
        Utils.sendRegistrationToServer(getApplicationContext(), token);
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        // Messages without a sender are dropped without any notification.
        if (from != null) {
            RemoteMessage.Notification notification = message.getNotification();
            // If there is no "body" entry, msg stays empty; parsing it then throws JSONException,
            // so the message is still shown with a null alert text.
            String msg = "";
            Map<String, String> data = message.getData();
            if (data.get("body") != null) {
                msg = data.get("body");
            }

            sendNotification(msg, notification);
        }

    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param msg GCM message received.
     */
    private void sendNotification(String msg, RemoteMessage.Notification notification) {
        // Defaults to true, so messages with no payload, no user_id in the payload, or non-JSON
        // bodies are always shown.
        boolean toNotify = true;
        JSONObject payload = null;
        String message = null;
        try {
            JSONObject data = new JSONObject(msg);
            message = data.optString("alert");

            payload = data.optJSONObject("payload");
            if (payload != null && payload.has("user_id")){
                // The process may have been started only to handle this message, so the logged
                // user is loaded from the local table before comparing ids.
                if (((PieseAuto) getApplicationContext()).getLoggedUser() == null) {
                    Users.UsersTable usersTable = new Users.UsersTable(getApplicationContext());
                    usersTable.open();
                    ((PieseAuto) getApplicationContext()).setUser(usersTable.getLoggedUser());
                    usersTable.close();
                }
                // Example: payload user_id 42 with logged user id 42 is shown; with logged user id
                // 7, or with no logged user at all, it is suppressed.
                toNotify = ((PieseAuto) getApplicationContext()).getLoggedUser() != null && payload.optLong("user_id") == ((PieseAuto) getApplicationContext()).getLoggedUser().getUserId();
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so message is still null when this
            // branch runs.
            toNotify = true;
        }

        // From API 33 posting requires the POST_NOTIFICATIONS runtime permission; without it,
        // nothing is shown and no error is raised.
        if (toNotify && ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS ) == PackageManager.PERMISSION_GRANTED ) )) {
            String title = getString(R.string.app_name);
            // Starts from the alert text; a non-empty FCM notification title or body replaces the
            // defaults below.
            String body = message;
            if (notification != null) {
                if (notification.getBody() != null && !notification.getBody().isEmpty()) body = notification.getBody();
                if (notification.getTitle() != null && !notification.getTitle().isEmpty()) title = notification.getTitle();
            }

            Intent intent = new Intent(this, NotificationsActivity.class);
            // for up navigation
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // clears the back stack otherwise if notification activity is already = it opens the same...
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra may be null when the body was not valid JSON.
            intent.putExtra("message", message);
            if (payload != null) intent.putExtra("payload", payload.toString());

            // The payload "id" becomes both notification id and request code; it is 0 when there
            // is no payload or no id, so such notifications share id 0 and replace each other.
            int id = payload != null ? payload.optInt("id") : 0;
            // The notification id is also the request code, so each notification keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT rewrites only a repeated id's extras.
            // FLAG_IMMUTABLE is required from API 31.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle( new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Posting with an id already on screen replaces that notification rather than adding
            // another.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Does nothing below API 26, where channels do not exist; it is called from the application's
     * onCreate on each start.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

}
