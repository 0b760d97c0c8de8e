package ro.daldalio.pieseauto.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.PieseAuto;
import ro.daldalio.pieseauto.R;

/**
 * This class contains some useful common functions
 */
public class Utils {

    /**
     * This function is used to get the screen width
     *
     * @param context - the real application context
     * @return int width
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            // Uses the shorter side, so the result does not depend on orientation. It returns 0
            // without a window manager.
            width = Math.min(screenSize.x, screenSize.y);
        }
        return width;
    }

    /**
     * @param context - the real application context
     * @param dpWidth - the value to convert
     * @return int
     */
    public static int dpToPx(Context context, int dpWidth) {
        // Uses the physical xdpi, not the logical density. At an xdpi of 320, 10 dp gives 20 px.
        return Math.round(dpWidth * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Method to concatenate or merge some JSONARRays into one
     *
     * @param list - the first array
     * @param toAppend - the second array to be concatenated
     * @return JSONArray
     */
    public static JSONArray concatenateJSONArray(JSONArray list, JSONArray toAppend) {
        // When the other array is null or empty, the same array object is returned. If both are
        // null, the result is null.
        if (list == null || list.length() == 0)
            return toAppend;

        if (toAppend == null || toAppend.length() == 0)
            return list;

        String listText = list.toString();
        String toAppendText = toAppend.toString();

        // Removes the brackets and joins the texts. [1,2] and [3] give [1,2,3].
        listText = listText.substring(1, listText.length() - 1);
        toAppendText = toAppendText.substring(1, toAppendText.length() - 1);

        try {
            return new JSONArray("[" + listText + "," + toAppendText + "]");
        } catch (org.json.JSONException e) {
            // this is a fail safe
            for (int i = 0; i < toAppend.length(); i++) {
                // This path appends into list itself. optJSONObject gives null for any element
                // that is not an object.
                list.put(toAppend.optJSONObject(i));
            }
            return list;

        }
    }

    /**
     * Method used to render a phone number in a nice way
     *
     * @param phone - the phone number, a string theoretically
     * @return String - nicely formated phone number
     */
    public static String phoneRender(String phone) {
        // Reversing groups the characters from the right. "0722123456" becomes "654 321 227 0",
        // reversing that gives "0 722 123 456", and removing the first space gives "0722 123 456".
        // A null argument throws.
        phone = new StringBuilder(phone).reverse().toString();
        phone = phone.replaceAll("(.{3})(?!$)", "$1 ");
        return new StringBuilder(phone).reverse().toString().replaceFirst("(\\s)", "");
    }

    public static boolean isNotValidEmail(CharSequence target) {
        // Null or empty input counts as not valid.
        return TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPhone(CharSequence target) {
        // Null or empty input counts as not valid.
        return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Used to deoffuscate a string
     *
     * @param obf_data - the string to be deoffuscated
     * @return - the deoffuscated string
     */
    public static String deofuscate(String obf_data) {
        // Maps the URL-safe Base64 characters back to the standard ones before decoding. The UTF-8
        // text is then run through the XOR step below.
        String data = obf_data.replace("-", "+").replace("_", "/");
        byte[] decode = Base64.decode(data, Base64.NO_PADDING);
        String temp = new String(decode, StandardCharsets.UTF_8);

        return obfuscate(temp);
    }

    /**
     * Simple an very fast offuscation algorithm
     */
    private static String obfuscate(String text) {
        String h = "Piese Auto noi sau second hand vandute online de peste 400 parcuri dezmembari, 250 magazine de piese auto si mii de vanzatori particulari.";
        int length = text.length();
        char[] buf = new char[length];
        text.getChars(0, length, buf, 0);
        for (int i = 0; i < length; i++) {
            // Each char is XORed with the repeating key, which wraps every h.length() chars.
            // Applying it twice returns the input.
            buf[i] = (char) (text.charAt(i) ^ h.charAt(i % h.length()));
        }
        return new String(buf);
    }

    /**
     * Send push notification to server
     *
     * @param context - real context
     * @param token   - the token to be sent
     */
    public static void sendRegistrationToServer(Context context, String token) {
        // this function will also save the new token to preferences

        // first check if we have the same token as saved
        String savedToken = UtilsPreferences.getPNToken(context);
        // The new token is always stored locally, even when it is not sent.
        if (savedToken == null || !savedToken.equals(token))
            UtilsPreferences.setPNToken(context, token);

        // first check if we have a user registered
        // and a new Token that was not sent
        if (((PieseAuto) context).getLoggedUser() == null || ((PieseAuto) context).getLoggedUser().getToken().isEmpty() ||
                !UtilsPreferences.getSendPNTokenToServer(context))
            return;

        // Sending happens only when there is a user with a non-empty token and the send flag is
        // set. The context must be the PieseAuto application.
        String params;
        String deviceId = new DeviceIdSource(context).getId();
        params = Communications.addParamString(null, "vendorToken", token);
        // we send the deviceId for push notifications IDs
        params = Communications.addParamString(params, "phoneId", deviceId);

        // get App version
        String app_version = getAppVersionName(context);
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("appVersion", app_version);
        } catch (JSONException ignored) {
        }
        params = Communications.addParamObject(params, "appInfo", appInfo);
        // also send the os type
        params = Communications.addParamString(params, "osType", "android");

        JSONObject osInfo = new JSONObject();
        try {
            osInfo.put("osVersion", getOsVersion());
            osInfo.put("timeZone", getTimeZone());
        } catch (JSONException ignored) {
        }
        params = Communications.addParamObject(params, "osInfo", osInfo);
        Communications.loadDataFromServer(context, "set_push_token", params, null, false);
    }

    private static String getAppVersionName(Context context) {
        String versionName;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The server then receives this text as the app version.
            versionName = "Error retrive";
        }
        return versionName;
    }

    /**
     * This method will return the current OS API level
     *
     * @return String api level
     */
    private static String getOsVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    /**
     * This method will return the Time zone
     *
     * @return String time zone
     */
    private static String getTimeZone() {
        // Short name for standard time, so the same name is sent in summer and winter.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Method used to open an url in a browser
     *
     * @param context - the real app context
     * @param url     - the url to be opened
     */
    public static void openUrlInBrowser(Context context, String url) {
        // From API 30, resolveActivity can return null for browsers the app cannot see. That path
        // starts the intent directly and relies on the exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            openUrlInBrowser30(context, url);
        else
            openUrlInBrowserOld(context, url);
    }

    /**
     * Method used to open an url in a browser in versions after Version 30 (Android 11)
     *
     * @param context - the real app context
     * @param url     - the url to be opened
     */
    public static void openUrlInBrowser30(Context context, String url) {
        Intent browserIntent;
        try {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException anfe) {
            // Showing the dialog requires context to be a BaseActivity.
            String msg = context.getResources().getString(R.string.browser_not_found);
            ((BaseActivity) context).createAlertDialog(msg, R.string.error, R.mipmap.ic_error,
                    R.string.button_ok, "", 0, "").show();
        }
    }

    /**
     * Method used to open an url in a browser before Version 30 (Android 11)
     *
     * @param context - the real app context
     * @param url     - the url to be opened
     */
    public static void openUrlInBrowserOld(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Before API 30, an intent with no handler shows the same dialog without being
            // started.
            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(browserIntent);
            } else {
                String msg = context.getResources().getString(R.string.browser_not_found);
                ((BaseActivity) context).createAlertDialog(msg, R.string.error, R.mipmap.ic_error,
                        R.string.button_ok, "", 0, "").show();
            }
        } catch (ActivityNotFoundException e) {
            String msg = context.getResources().getString(R.string.browser_not_found);
            ((BaseActivity) context).createAlertDialog(msg, R.string.error, R.mipmap.ic_error,
                    R.string.button_ok, "", 0, "").show();
        }
    }

    /**
     * Method used to set activity to Portrait (vertical)
     *
     * @param activity - the real activity
     */
    public static void setPortraitOrientation(BaseActivity activity) {
        // Only API levels below 26 lock the orientation to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Does nothing; used to explicitly ignore a boolean result
     */
    public static void ignoreResult(boolean arg) {
    }
}
