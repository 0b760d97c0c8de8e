/*
 * Stores and reads the app's small persistent settings in one private SharedPreferences file:
 * image size and count limits, a language choice, a push-notification token with its
 * pending-upload flag, several web page addresses, an unread-notification count and the state of a
 * rating dialog. Every method opens the file by the same name, so all of them read and write one
 * shared key space, and a value written by a setter is what the matching getter returns
 * afterwards. Each getter supplies a hard-coded default for keys never written. Writes go through
 * apply(), which updates the in-memory copy at once and saves to disk in the background, so no
 * setter reports whether the write succeeded.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import ro.daldalio.pieseauto.PieseAuto;
import ro.daldalio.pieseauto.R;

/**
 * Holds only static methods and keeps no state in fields, so every call fetches the preferences
 * object again from the Context it is given.
 */
public class UtilsPreferences
{
    /**
     * File name passed to getSharedPreferences in every method; renaming it would leave all
     * previously saved values unreachable, since each getter would then fall back to its default.
     */
    final static String SHARE_PREFS_FILE = "sharePrefsFile";
    final static String FACEBOOK_ID = "facebook_id";
    final static String IMAGE_PREF_MAX_WIDTH = "image_max_width";
    final static String IMAGE_PREF_MAX_HEIGHT = "image_max_height";
    final static String IMAGE_PREF_MAX_NUMBERS = "image_max_numbers";
    /**
     * The key text differs from the constant's name; the key string, not the constant name, is
     * what is saved on disk, so changing it loses the stored value.
     */
    final static String IMAGE_PREF_MESSAGE_MAX_NUMBERS = "comment_max_images";
    final static String PREF_SHOW_3_SIMPLE_STEPS = "show_3_simple_steps";
    /**
     * Holds a long; getLastUpdate returns 0 while nothing has been saved.
     */
    final static String PREF_LAST_UPDATE = "last_update";
    final static String PREF_LANGUAGE = "lang";
    /**
     * Written only by setLang, and always as true; getLangChange reads it with false as the
     * default.
     */
    final static String PREF_LANGUAGE_CHANGE = "lang_change";
    final static String PREF_PUSH_NOTIFICATION_TOKEN = "pn_token";
    /**
     * Set to true whenever setPNToken stores a token, and also writable on its own through
     * setSendPNTokenToServer.
     */
    final static String PREF_PUSH_NOTIFICATION_SEND_TOKEN_TO_SERVER = "send_pn_token";
    final static String PREF_URL_TUTORIAL = "url_tutorial";
    final static String PREF_URL_TERMS = "url_terms";
    final static String PREF_URL_REGISTER = "url_register";
    final static String PREF_URL_FORGOT_PASSWORD = "url_forgot_pass";
    final static String PREF_URL_FORGOT_EMAIL = "url_forgot_email";
    final static String PREF_URL_SITE_TERMS = "url_site_terms";
    final static String PREF_URL_PRIVACY_POLICY = "url_privacy_policy";
    final static String PREF_COUNTS_NOTIFICATIONS = "unread_notifications_count";
    /**
     * Read by getLastDateCountsRequest, which returns 0 while the key is absent.
     */
    final static String PREF_COUNTS_LAST_REQUEST = "last_date_counts_request";
    final static String PREF_RATING_DIALOG_SHOW = "rating_dialog_show";
    /**
     * Millisecond timestamp; setRatingDialogShow(true) fills it from the system clock, and
     * setRatingDialogShowDate can store any value.
     */
    final static String PREF_RATING_DIALOG_SHOW_DATE = "rating_dialog_show_date";

    /**
     * Package-private, like the setters for the image limits, the token and the addresses, so only
     * classes in this package can write those keys, while the matching getters are public.
     */
    static void setFacebookId(Context context, String facebookId)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(FACEBOOK_ID, facebookId);
        editor.apply();
    }

    static void setImageMaxWidth(Context context, int width)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putInt(IMAGE_PREF_MAX_WIDTH, width);
        editor.apply();
    }

    /**
     * Returns 1024 until a width has been stored; a stored value is returned as is, with no range
     * check.
     */
    public static int getImageMaxWidth(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getInt(IMAGE_PREF_MAX_WIDTH, 1024);
    }

    static void setImageMaxHeight(Context context, int height)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putInt(IMAGE_PREF_MAX_HEIGHT, height);
        editor.apply();
    }

    /**
     * Defaults to 768 when no height has been saved.
     */
    public static int getImageMaxHeight(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getInt(IMAGE_PREF_MAX_HEIGHT, 768);
    }

    /**
     * Stores whatever number it is given; no lower or upper bound is applied here.
     */
    static void setImageMaxNumbers(Context context, int number)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putInt(IMAGE_PREF_MAX_NUMBERS, number);
        editor.apply();
    }

    /**
     * Defaults to 4 when unset.
     */
    public static int getImageMaxNumbers(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getInt(IMAGE_PREF_MAX_NUMBERS, 4);
    }

    static void setMessageImageMaxNumbers(Context context, int number)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putInt(IMAGE_PREF_MESSAGE_MAX_NUMBERS, number);
        editor.apply();
    }

    /**
     * A separate limit from getImageMaxNumbers, with a default of 8 when unset.
     */
    public static int getMessageImageMaxNumbers(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getInt(IMAGE_PREF_MESSAGE_MAX_NUMBERS, 8);
    }

    /**
     * The parameter is a boxed Boolean; passing null throws NullPointerException when it is
     * unboxed for putBoolean.
     */
    public static void setShow3SimpleSteps(Context context, Boolean show)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putBoolean(PREF_SHOW_3_SIMPLE_STEPS, show);
        editor.apply();
    }

    /**
     * Returns true until a value is stored, so on a fresh install the flag reads as on.
     */
    public static boolean getShow3SimpleSteps(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getBoolean(PREF_SHOW_3_SIMPLE_STEPS, true);
    }



    /**
     * A null Long throws NullPointerException when unboxed for putLong.
     */
    public static void setLastUpdate(Context context, Long lastUpdate)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putLong(PREF_LAST_UPDATE, lastUpdate);
        editor.apply();
    }

    /**
     * getLong yields a primitive that is boxed here; with no saved value the result is 0, never
     * null.
     */
    public static Long getLastUpdate(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getLong(PREF_LAST_UPDATE, 0);
    }

    /**
     * Writes the language and raises the change flag through one editor, so both values are
     * applied together.
     */
    public static void setLang(Context context, String lang)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_LANGUAGE, lang);
        editor.putBoolean(PREF_LANGUAGE_CHANGE, true);

        // apply() updates the in-memory values immediately, so any getLang call made after this
        // line, even one inside setLocale, already sees the new language. The cast requires the
        // application object to be a PieseAuto; any other Application class makes it throw
        // ClassCastException.
        editor.apply();
        ((PieseAuto) context.getApplicationContext()).setLocale();
    }

    /**
     * Falls back to the default_language string resource, so the default follows whichever
     * resources the device loads.
     */
    public static String getLang(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        String defaultLang = context.getResources().getString(R.string.default_language);
        return sharePrefsFile.getString(PREF_LANGUAGE, defaultLang);
    }

    public static boolean getLangChange(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getBoolean(PREF_LANGUAGE_CHANGE, false);
    }

    /**
     * Storing a token also marks it as needing to be sent, in the same apply(), so a new token is
     * never saved without the pending flag.
     */
    static void setPNToken(Context context, String token)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_PUSH_NOTIFICATION_TOKEN, token);
        editor.putBoolean(PREF_PUSH_NOTIFICATION_SEND_TOKEN_TO_SERVER, true);
        editor.apply();
    }

    /**
     * Returns null when no token has been stored.
     */
    public static String getPNToken(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_PUSH_NOTIFICATION_TOKEN, null);
    }

    /**
     * Changes only the flag; the stored token stays as it is.
     */
    public static void setSendPNTokenToServer(Context context, boolean set)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putBoolean(PREF_PUSH_NOTIFICATION_SEND_TOKEN_TO_SERVER, set);
        editor.apply();
    }

    /**
     * False until setPNToken or setSendPNTokenToServer(true) has run.
     */
    public static boolean getSendPNTokenToServer(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getBoolean(PREF_PUSH_NOTIFICATION_SEND_TOKEN_TO_SERVER, false);
    }

    static void setUrlTutorial(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_TUTORIAL, url);
        editor.apply();
    }

    /**
     * Each address getter returns a built-in default only while no address has been stored under
     * its key; any stored string replaces that default.
     */
    public static String getUrlTutorial(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_TUTORIAL, "http://www.partsmarket.example/ctl.php?a=appTutorial");
    }

    static void setUrlTerms(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_TERMS, url);
        editor.apply();
    }

    public static String getUrlTerms(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_TERMS, "http://www.partsmarket.example/ctl.php?a=appTerms");
    }

    static void setUrlRegister(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_REGISTER, url);
        editor.apply();
    }

    public static String getUrlRegister(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_REGISTER, "https://www.partsmarket.example/inregistrare/?app=1");
    }

    static void setUrlForgotPass(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_FORGOT_PASSWORD, url);
        editor.apply();
    }

    public static String getUrlForgotPass(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_FORGOT_PASSWORD, "https://www.partsmarket.example/members.php?action=forgotPassword&app=1");
    }

    static void setUrlForgotEmail(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_FORGOT_EMAIL, url);
        editor.apply();
    }

    public static String getUrlForgotEmail(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_FORGOT_EMAIL, "https://www.partsmarket.example/members.php?action=forgotEmail&app=1");
    }

    static void setUrlSiteTerms(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_SITE_TERMS, url);
        editor.apply();
    }

    public static String getUrlSiteTerms(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_SITE_TERMS, "https://www.partsmarket.example/termeni-si-conditii/");
    }

    static void setUrlPrivacyPolicy(Context context, String url)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePrefsFile.edit();
        editor.putString(PREF_URL_PRIVACY_POLICY, url);
        editor.apply();
    }

    public static String getUrlPrivacyPolicy(Context context)
    {
        SharedPreferences sharePrefsFile = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharePrefsFile.getString(PREF_URL_PRIVACY_POLICY, "https://www.partsmarket.example/termeni-si-conditii/#politica-de-confidentialitate");
    }
    
    /**
     * Negative counts are clamped to zero before saving: an input of -3 stores 0, while 5 stores
     * 5. Because all writes through this method pass the clamp, getCountsUnreadNotifications never
     * returns a negative value written here.
     */
    public static void setCountsUnreadNotifications(Context context, long unreadNotificationsCount)
    {
    	unreadNotificationsCount = unreadNotificationsCount < 0 ? 0 : unreadNotificationsCount;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putLong(PREF_COUNTS_NOTIFICATIONS, unreadNotificationsCount);
		editor.apply();
    }
    
    /**
     * Returns 0 when no count has been stored.
     */
    public static long getCountsUnreadNotifications(Context context)
    {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
    	return sharedPreferences.getLong(PREF_COUNTS_NOTIFICATIONS, 0);
    }
    
    public static long getLastDateCountsRequest(Context context)
    {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
    	return sharedPreferences.getLong(PREF_COUNTS_LAST_REQUEST, 0);
    }

    /**
     * Showing (true) also stamps the current time in milliseconds in the same apply(); hiding
     * (false) writes only the flag and leaves the earlier date untouched. For example,
     * setRatingDialogShow(true) at time T followed by setRatingDialogShow(false) leaves
     * getRatingDialogShowDate returning T.
     */
    public static void setRatingDialogShow(Context context, boolean show)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_RATING_DIALOG_SHOW, show);

        if(show)
        {
            editor.putLong(PREF_RATING_DIALOG_SHOW_DATE, System.currentTimeMillis());
        }

        editor.apply();
    }

    /**
     * Returns false when the flag was never set.
     */
    public static boolean getRatingDialogShow(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(PREF_RATING_DIALOG_SHOW, false);
    }

    /**
     * Overwrites the timestamp directly, including one written by setRatingDialogShow(true).
     */
    public static void setRatingDialogShowDate(Context context, long date)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_RATING_DIALOG_SHOW_DATE, date);
        editor.apply();
    }

    /**
     * Returns 0 when no date has been stored, which, compared against System.currentTimeMillis(),
     * reads as a moment far in the past.
     */
    public static long getRatingDialogShowDate(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PREFS_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(PREF_RATING_DIALOG_SHOW_DATE, 0);
    }
    
    
}
