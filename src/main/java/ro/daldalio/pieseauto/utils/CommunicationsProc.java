/*
 * Turns raw server reply strings into small JSONObjects and, for some replies, writes their
 * content into local tables, shared preferences and the logged user held by the PieseAuto
 * application object. Nearly every method climbs one ladder: parse the text, require an empty
 * "errors" object, require a "data" value, then either return that data or apply it locally and
 * return {"ok":true}. Failures come back as {"error":{...}}, holding the server's errors object or
 * a {"show": message} whose suffix (1) to (4) marks the rung that failed. init instead cuts the
 * reply apart as text, streaming large reference lists into their tables before parsing the rest.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.PieseAuto;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Brands;
import ro.daldalio.pieseauto.data.CarRequests;
import ro.daldalio.pieseauto.data.Cities;
import ro.daldalio.pieseauto.data.Counties;
import ro.daldalio.pieseauto.data.Currencies;
import ro.daldalio.pieseauto.data.Models;
import ro.daldalio.pieseauto.data.Users;

/**
 * Process responses for Communications
 */


public class CommunicationsProc {

    private static final String TAG = "CommunicationsProc";

    /**
     * Handles the startup reply, which carries reference lists and app settings. Rather than
     * parsing the whole reply at once, it splits the text into an errors part and a data part
     * around the "errors": and "data": keys. It then pulls each known list out by string search,
     * saves it to its table and removes it from the text, so the remainder is small enough to
     * parse. Returns {"ok":true} once the data branch runs, whether or not individual lists or the
     * settings parsed.
     */
    static JSONObject init(String serverResponse, Context context) {
        String res_data, res_errors;
        JSONObject json_response,
                json_errors = null;

        json_response = new JSONObject();

        // Both indexes point at the opening quote of each key; -1 means the key appears nowhere in
        // the text, values included.
        int i_error = serverResponse.indexOf("\"errors\":");
        int i_data = serverResponse.indexOf("\"data\":");

        // The top-level object is expected to hold exactly these two parts in either order, inside
        // one pair of braces whose closing brace is the last character.
        if ((i_error != -1) && (i_data != -1)) {
            if (i_error < i_data) {
                // Errors first: for {"errors":{},"data":{...}} i_data is 13, so res_errors is
                // characters 1 to 11, "errors":{}, which skips the opening brace and the comma
                // before "data"; res_data runs from "data": up to but not including the final
                // brace.
                res_errors = serverResponse.substring(1, i_data - 1);
                res_data = serverResponse.substring(i_data, serverResponse.length() - 1);
            } else {
                // Data first: the same cut mirrored, so res_errors runs from "errors": to just
                // before the final brace and res_data from character 1 to just before the comma
                // that precedes "errors".
                res_errors = serverResponse.substring(i_error, serverResponse.length() - 1);
                res_data = serverResponse.substring(1, i_error - 1);
            }
        } else {
            // With either key missing both parts stay null; the "{" + null + "}" text below then
            // fails to parse, so this case ends in error (2).
            res_data = null;
            res_errors = null;
        }

        try {
            // Rewrapping the cut text makes it a standalone object again. optJSONObject returns
            // null when "errors" is missing or not an object, which is handled the same way as a
            // parse failure.
            json_errors = new JSONObject("{" + res_errors + "}").optJSONObject("errors");
        } catch (JSONException ignored) {
        }

        // A non-empty errors object or a missing one ends the call with an error; only an empty {}
        // lets the data be processed.
        if ((json_errors == null) || (json_errors.length() > 0)) {
            try {
                if (json_errors != null) {
                    // The server's errors object is forwarded as it is, so callers can read its
                    // individual fields.
                    json_response.put("error", json_errors);
                } else {
                    // A missing or unparseable errors part is reported with the generic message
                    // and suffix (2). If the string resource or put fails, the caught exception
                    // leaves json_response as an empty object holding neither "error" nor "ok".
                    json_response.put("error", new JSONObject().put("show",
                            context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                }
            } catch (Resources.NotFoundException | JSONException ignored) {
            }

        } else {
            // No data text although the errors part parsed as empty: reported with suffix (3).
            if (res_data == null) {
                json_response = new JSONObject();

                try {
                    json_response.put("error", new JSONObject().put("show",
                            context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                } catch (Resources.NotFoundException | JSONException ignored) {
                }
            } else {
                JSONObject json_settings;
                JSONArray jsonArray;

                // This start value is replaced once the remaining settings parse; if they don't,
                // it is never used.
                long settings_lastUpdate = System.currentTimeMillis();

                String list_key = "\"locations\":";
                // Each list is found by its quoted key followed by a colon; a missing key just
                // skips that list and leaves res_data unchanged.
                int key_start = res_data.indexOf(list_key);
                //"locations":[{"id":"1","name":"Alba Iulia","jud_id":"1","jud_name":"ALBA"}
                if (key_start > -1) {
                    // The list ends at the first ']' after its key, so list entries must not
                    // contain ']' anywhere, or the cut ends early and the leftover text no longer
                    // parses.
                    int key_end = res_data.indexOf("]", key_start) + 1;
                    // locations_str spans from the list's '[' through that ']' inclusive, so it is
                    // itself an array text.
                    String locations_str = res_data.substring(key_start + list_key.length(), key_end);

                    Cities.CitiesTable citiesTable = new Cities.CitiesTable(context);
                    // The table is opened once for all chunks and closed after the loop, so every
                    // chunk writes through the same open table.
                    citiesTable.open();
                    // the list is parsed in chunks of about 2000 characters, split between objects
                    jsonArray = null;
                    // Index 1 skips the leading '['; every later chunk starts at the '{' of an
                    // object.
                    int str_start = 1;
                    while (str_start < locations_str.length()) {
                        // Chunks aim at about 2000 characters but end on an object boundary, so
                        // each piece becomes a valid array once wrapped.
                        int str_end = str_start + 2000;
                        if (str_end > locations_str.length()) {
                            // Near the end the chunk simply runs to the end of the string, the
                            // closing ']' included.
                            str_end = locations_str.length();
                        } else {
                            // Otherwise the chunk is stretched to the next "},{" at or after the
                            // target, cutting just before that closing brace; with no later
                            // boundary the rest of the string is taken in one piece.
                            str_end = locations_str.indexOf("},{", str_end);
                            if (str_end < 0) {
                                str_end = locations_str.length();
                            }
                        }

                        try {
                            // The cut dropped the last object's closing brace, so appending "}]"
                            // restores it and closes the array, and the prepended '[' opens it.
                            jsonArray = new JSONArray("[" + locations_str.substring(str_start, str_end) + "}]");
                        } catch (JSONException e) {
                        }

                        if (jsonArray != null) {
                            // Each parsed chunk is merged by its own call, so a large list is
                            // written in several batches instead of as one huge array.
                            citiesTable.updateOrInsertAll(jsonArray);
                        }

                        // A chunk that reaches the end of the string is the last one; otherwise
                        // the loop ends only when str_start passes the length.
                        if (str_end == locations_str.length()) {
                            break;
                        }
                        // Adding 2 steps over the '}' and ',' of the boundary. With a
                        // 4500-character list: the first chunk ends at a boundary found at 2030,
                        // the next starts at 2032 and aims at 4032, finds a boundary at 4050, and
                        // the chunk from 4052 aims past 4500, takes the tail and ends the loop.
                        str_start = str_end + 2;
                    }
                    citiesTable.close();
                    // Cutting the list out of res_data keeps the text left for parsing small; the
                    // comma next to the list is left behind and collapsed later.
                    res_data = res_data.substring(0, key_start) + res_data.substring(key_end);
                }


                // Brands are read as a single JSONArray between the key and the first ']', with no
                // chunking.
                list_key = "\"carmakers\":";
                key_start = res_data.indexOf(list_key);
                //"carmakers":[{"id":"39","text":"ACM"},{"id":"62","text":"ACURA"},{"id":"41","text":"ALFA ROMEO"},
                if (key_start > -1) {
                    int key_end = res_data.indexOf("]", key_start) + 1;
                    jsonArray = null;
                    try {
                        jsonArray =
                                new JSONArray(res_data.substring(key_start + list_key.length(), key_end));
                    } catch (JSONException e) {
                    }

                    // A parse failure skips the database write, yet the list text is still removed
                    // below so the remainder can still be parsed.
                    if (jsonArray != null) {
                        Brands.BrandsTable brandsTable = new Brands.BrandsTable(context);
                        brandsTable.open();
                        brandsTable.updateOrInsertAll(jsonArray);
                        brandsTable.close();
                    }
                    res_data = res_data.substring(0, key_start) + res_data.substring(key_end);
                }


                // Models follow the same single-piece path, handled after brands in this method.
                list_key = "\"carmodels\":";
                key_start = res_data.indexOf(list_key);
                //"carmodels":[{"id":"12","brand_id":"39","text":"ALPINA"},{"id":"14","brand_id":"40","text":"A 112"},{"id":"13","brand_id":"41","text":"2000"},
                if (key_start > -1) {
                    int key_end = res_data.indexOf("]", key_start) + 1;

                    jsonArray = null;
                    try {
                        jsonArray =
                                new JSONArray(res_data.substring(key_start + list_key.length(), key_end));
                    } catch (JSONException e) {
                    }

                    if (jsonArray != null) {
                        Models.ModelsTable modelsTable = new Models.ModelsTable(context);
                        modelsTable.open();
                        modelsTable.updateOrInsertAll(jsonArray);
                        modelsTable.close();
                    }
                    res_data = res_data.substring(0, key_start) + res_data.substring(key_end);
                }

                // Counties use the same path; here a parse failure prints its stack trace before
                // the list is dropped.
                list_key = "\"counties\":";
                key_start = res_data.indexOf(list_key);
                //"counties":[{"id":"1","name":"ALBA","shortname":"AB"}
                if (key_start > -1) {
                    int key_end = res_data.indexOf("]", key_start) + 1;

                    jsonArray = null;
                    try {
                        jsonArray =
                                new JSONArray(res_data.substring(key_start + list_key.length(), key_end));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonArray != null) {
                        Counties.CountiesTable countiesTable = new Counties.CountiesTable(context);
                        countiesTable.open();
                        countiesTable.updateOrInsertAll(jsonArray);
                        countiesTable.close();
                    }
                    res_data = res_data.substring(0, key_start) + res_data.substring(key_end);
                }

                // Currencies are the last list cut out before the leftover settings are parsed.
                list_key = "\"currencies\":";
                key_start = res_data.indexOf(list_key);
                //"currencies":[{"id":"1","code":"RON","name":"RON"},{"id":"2","code":"EUR","name":"EUR"},{"id":"3","code":"USD","name":"USD"}]
                if (key_start > -1) {
                    int key_end = res_data.indexOf("]", key_start) + 1;

                    jsonArray = null;
                    try {
                        jsonArray =
                                new JSONArray(res_data.substring(key_start + list_key.length(), key_end));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonArray != null) {
                        Currencies.CurrenciesTable currenciesTable = new Currencies.CurrenciesTable(context);
                        currenciesTable.open();
                        currenciesTable.updateOrInsertAll(jsonArray);
                        currenciesTable.close();
                    }
                    res_data = res_data.substring(0, key_start) + res_data.substring(key_end);
                }

                // Removed lists leave runs of commas behind; each run collapses to one, so
                // "a":1,,,"b":2 becomes "a":1,"b":2.
                res_data = res_data.replaceAll(",+", ",");

                JSONObject json_rest = null;
                try {
                    // Only the leading brace is restored here. If the leftover text fails to
                    // parse, the settings are skipped while the method still reports success.
                    json_rest = new JSONObject("{" + res_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json_rest != null) {
                    // A missing or non-numeric "last_update" stores 0, replacing the current-time
                    // start value.
                    settings_lastUpdate = json_rest.optLong("last_update", 0);
                    // last_update is stored whenever the leftover text parses, even when no "data"
                    // object follows.
                    UtilsPreferences.setLastUpdate(context.getApplicationContext(), settings_lastUpdate);

                    // Settings sit under "data" inside the leftover text; without that object only
                    // last_update is saved.
                    json_settings = json_rest.optJSONObject("data");
                    if (json_settings != null) {

                        // Each setting is written only when its key is present, so settings the
                        // server omits keep their stored values. With the key present, the default
                        // 1024 applies only when the value cannot be read as a number; a numeric
                        // string such as "800" becomes 800.
                        if (json_settings.has("img_max_width")) {
                            UtilsPreferences.setImageMaxWidth(context.getApplicationContext(),
                                    json_settings.optInt("img_max_width", 1024));
                        }

                        // Same rule for the height, falling back to 768 for a non-numeric value.
                        if (json_settings.has("img_max_height")) {
                            UtilsPreferences.setImageMaxHeight(context.getApplicationContext(),
                                    json_settings.optInt("img_max_height", 768));
                        }

                        // Maximum images per request, falling back to 4 for a non-numeric value.
                        if (json_settings.has("cerere_max_images")) {
                            UtilsPreferences.setImageMaxNumbers(context.getApplicationContext(),
                                    json_settings.optInt("cerere_max_images", 4));
                        }

                        // optString converts any value to text, so a numeric id is stored as its
                        // string form.
                        if (json_settings.has("fb_appid")) {
                            UtilsPreferences.setFacebookId(context.getApplicationContext(),
                                    json_settings.optString("fb_appid"));
                        }

                        // Maximum images per message, falling back to 8 for a non-numeric value.
                        if (json_settings.has("comment_max_images")) {
                            UtilsPreferences.setMessageImageMaxNumbers(context.getApplicationContext(),
                                    json_settings.optInt("comment_max_images", 8));
                        }

                        // The URL settings from here on share one pattern: each is copied as text
                        // when its key is present, and absent keys leave the stored URL unchanged.
                        if (json_settings.has("url_tutorial")) {
                            UtilsPreferences.setUrlTutorial(context.getApplicationContext(),
                                    json_settings.optString("url_tutorial", "http://www.parts-portal.example/ctl.php?a=appTutorial"));
                        }

                        if (json_settings.has("url_terms")) {
                            UtilsPreferences.setUrlTerms(context.getApplicationContext(),
                                    json_settings.optString("url_terms", "http://www.parts-portal.example/ctl.php?a=appTutorial"));
                        }

                        if (json_settings.has("url_register")) {
                            UtilsPreferences.setUrlRegister(context.getApplicationContext(),
                                    json_settings.optString("url_register", "https://www.parts-portal.example/inregistrare/?app=1"));
                        }

                        if (json_settings.has("url_forgot_pass")) {
                            UtilsPreferences.setUrlForgotPass(context.getApplicationContext(),
                                    json_settings.optString("url_forgot_pass", "https://www.parts-portal.example/members.php?action=forgotPassword&app=1"));
                        }

                        if (json_settings.has("url_forgot_email")) {
                            UtilsPreferences.setUrlForgotEmail(context.getApplicationContext(),
                                    json_settings.optString("url_forgot_email", "https://www.parts-portal.example/members.php?action=forgotEmail&app=1"));
                        }

                        if (json_settings.has("url_site_terms")) {
                            UtilsPreferences.setUrlSiteTerms(context.getApplicationContext(),
                                    json_settings.optString("url_site_terms", "https://www.parts-portal.example/termeni-si-conditii/"));
                        }

                        if (json_settings.has("url_privacy_policy")) {
                            UtilsPreferences.setUrlPrivacyPolicy(context.getApplicationContext(),
                                    json_settings.optString("url_privacy_policy", "https://www.parts-portal.example/termeni-si-conditii/#politica-de-confidentialitate"));
                        }

                    }
                }


                // Success is reported regardless of which lists or settings were saved; list and
                // settings failures show only as printed stack traces.
                json_response = new JSONObject();
                try {
                    json_response.put("ok", true);
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return json_response;
    }

    /**
     * Handles the reply to account creation. On success it fills the application's logged user
     * from "data", saves that user to the users table, marks it as logged in and resets the stored
     * counters. It needs "username", "authtoken" and "user_id" in data, otherwise error (4). The
     * application must already hold a logged user object, since, unlike login, this method does
     * not create one.
     */
    public static JSONObject register(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            // Any text that is not a single JSON object, an empty string included, leaves
            // json_response null and leads to error (1).
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }

        } else {
            // optJSONObject yields null for a missing key and for a non-object value, so both
            // count as a malformed reply.
            json_errors = json_response.optJSONObject("errors");
            // Same rule as everywhere in this class: only an empty errors object counts as
            // success.
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // All three fields are required before anything changes, so a partial reply
                    // leaves the logged user untouched.
                    if (!json_data.has("username") || !json_data.has("authtoken") || !json_data.has("user_id")) {
                        json_response = new JSONObject();

                        try {
                            json_response.put("error", new JSONObject().put("show",
                                    context.getResources().getString(R.string.error_parsing_response) + " (4)"));
                        } catch (Resources.NotFoundException | JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Both the local id and the server user id are set from "user_id", and
                        // status 1 plus the stored language are applied before the user is written
                        // to the database.
                        String userName = json_data.optString("username"),
                                userToken = json_data.optString("authtoken");

                        ((PieseAuto) context).getLoggedUser().setId(json_data.optLong("user_id"));
                        ((PieseAuto) context).getLoggedUser().setUserId(json_data.optLong("user_id"));
                        ((PieseAuto) context).getLoggedUser().setName(userName);
                        ((PieseAuto) context).getLoggedUser().setToken(userToken);
                        ((PieseAuto) context).getLoggedUser().setStatus(1);
                        ((PieseAuto) context).getLoggedUser().setLang(UtilsPreferences.getLang(context));

                        // The 3-steps flag is copied from shared preferences, defaulting to true
                        // when that preference has never been written.
                        SharedPreferences prefs = context.getSharedPreferences(UtilsPreferences.SHARE_PREFS_FILE, Context.MODE_PRIVATE);
                        boolean show3Steps = prefs.getBoolean("show_3_simple_steps", true);
                        ((PieseAuto) context).getLoggedUser().setShow3Steps(show3Steps);

                        //let's insert user into our database
                        Users.UsersTable usersTable = new Users.UsersTable(context);
                        usersTable.open();
                        // Order matters: the user is written first, then the row with this token
                        // is marked as logged in, then the logged user is read back so the
                        // application object holds the stored copy.
                        usersTable.insertOrUpdate(((PieseAuto) context).getLoggedUser());
                        usersTable.setLoggedUser(userToken);
                        ((PieseAuto) context).setUser(usersTable.getLoggedUser());
                        usersTable.close();

                        // Counters kept from an earlier session are set to 0; counts() later
                        // refills the same keys from the server.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("feedback_needed_count", 0);
                        editor.putLong("unread_offers_count", 0);
                        editor.putLong("unread_notifications_count", 0);
                        // apply() makes the values visible in memory at once and writes them to
                        // disk in the background.
                        editor.apply();

                        json_response = new JSONObject();
                        try {
                            json_response.put("ok", true);
                        } catch (Resources.NotFoundException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return json_response;
    }

    /**
     * Handles the sign-in reply like register, with three differences: it creates the logged user
     * object when the application has none, it takes the e-mail from data when given, and after
     * saving it reconciles the stored 3-steps flag with shared preferences instead of overwriting
     * it. Missing "username", "authtoken" or "user_id" gives error (4).
     */
    public static JSONObject login(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        // Unparseable text ends here with error (1).
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            // A non-empty or missing errors object is reported before any user data is touched.
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                json_data = json_response.optJSONObject("data");
                // A missing or non-object data value is error (3).
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    // All three fields must be present before the logged user is changed.
                    if (!json_data.has("username") || !json_data.has("authtoken") || !json_data.has("user_id")) {
                        json_response = new JSONObject();

                        try {
                            json_response.put("error", new JSONObject().put("show",
                                    context.getResources().getString(R.string.error_parsing_response) + " (4)"));
                        } catch (Resources.NotFoundException | JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // userEmail starts as the username, giving a fallback when the reply
                        // carries no e-mail.
                        String userName = json_data.optString("username"),
                                userToken = json_data.optString("authtoken"),
                                userEmail = userName;

                        // Creating a blank user lets sign-in work when no user was loaded before.
                        if (((PieseAuto) context).getLoggedUser() == null) {
                            ((PieseAuto) context).setUser(new Users.User());
                        }

                        ((PieseAuto) context).getLoggedUser().setId(json_data.optLong("user_id"));
                        ((PieseAuto) context).getLoggedUser().setUserId(json_data.optLong("user_id"));
                        ((PieseAuto) context).getLoggedUser().setName(userName);
                        ((PieseAuto) context).getLoggedUser().setToken(userToken);
                        ((PieseAuto) context).getLoggedUser().setStatus(1);
                        ((PieseAuto) context).getLoggedUser().setLang(UtilsPreferences.getLang(context));
                        // An e-mail in data always wins; otherwise an existing e-mail is kept and
                        // only a null one is replaced by the username.
                        if (json_data.has("email")) {
                            userEmail = json_data.optString("email");
                            ((PieseAuto) context).getLoggedUser().setEmail(userEmail);
                        } else {
                            if (((PieseAuto) context).getLoggedUser().getEmail() == null) {
                                ((PieseAuto) context).getLoggedUser().setEmail(userEmail);
                            }
                        }

                        //let's insert user into our database
                        Users.UsersTable usersTable = new Users.UsersTable(context);
                        usersTable.open();
                        // The user is saved and marked as logged in before being read back, so
                        // stored_user comes from the table rather than from the object just built.
                        usersTable.insertOrUpdate(((PieseAuto) context).getLoggedUser());
                        usersTable.setLoggedUser(userToken);
                        Users.User stored_user = usersTable.getLoggedUser();
                        // The flag can only be turned off here: when the stored row still has it
                        // at 1 but the preference says false, both the object and the row are
                        // updated; a stored 0 is never turned back on.
                        if (stored_user.getShow3Steps() == 1) {
                            boolean show3Steps = UtilsPreferences.getShow3SimpleSteps(context);
                            if (!show3Steps) {
                                stored_user.setShow3Steps(show3Steps);
                                usersTable.setUserShow3Steps(stored_user.getId(), stored_user.getShow3Steps());
                            }
                        }
                        usersTable.close();
                        ((PieseAuto) context).setUser(stored_user);

                        // The result is only {"ok":true}; the user data itself reaches callers
                        // through the application object.
                        json_response = new JSONObject();
                        try {
                            json_response.put("ok", true);
                        } catch (Resources.NotFoundException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return json_response;
    }

    /**
     * Unwraps a reply whose data is an object and returns that data itself, with no local side
     * effects. Failures follow the shared ladder: (1) unparseable text, (2) missing, non-object or
     * non-empty errors, (3) missing or non-object data.
     */
    static JSONObject makeRequest(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            // An errors object with at least one key is forwarded whole under "error".
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // On success the data object itself is returned, so success and failure differ
                // only in whether the result holds the "error" key.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();
                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for the password request reply: same checks as makeRequest, returning data
     * untouched.
     */
    static JSONObject requestPassword(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        // Text that is not a JSON object, including an empty string, gives error (1).
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }

        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only an object under "data" counts; an array or string there is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Returns the data object of a request list reply unchanged; no local table is touched and the
     * entries stay as JSON inside data.
     */
    public static JSONObject requests(String serverResponse, Context context) {
        //"data":{"requests":[{"id":"1","user_id":"1","title":"Discuri frana Astra","carmodel_id":"142","talon_tip_varianta":"All Seasons","talon_nr_identificare":"WV-W2X-Y232ASDD353","talon_an_fabricatie":"1999","description":"Mentiuni...","count_comments":"2","created":"2014-07-14 16:10:38"},
        //{"id":"3","user_id":"1","title":"Piese scaune PS3","carmodel_id":"47","talon_tip_varianta":"","talon_nr_identificare":"","talon_an_fabricatie":"0","description":"","count_comments":"0","created":"2014-07-15 16:59:40"}],"reply_interval":"43200"}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An errors object with at least one key, for example one naming a field, is forwarded
            // whole under "error".
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();
                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // The data object keeps every field the server sent, lists and extra values alike.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Stores the counters and the rating prompt flag from the counts reply into shared preferences
     * and returns {"ok":true} instead of the data.
     */
    static JSONObject counts(String serverResponse, Context context) {
        //{"data":{"feedback_needed_count":"1","unread_offers_count":"1","unread_notifications_count":"2"}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // The same preferences file and keys are the ones register resets to 0.
                    SharedPreferences prefs = context.getSharedPreferences(UtilsPreferences.SHARE_PREFS_FILE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Each counter is written only when present; optInt turns a string such as "2"
                    // into 2 and an unreadable value into 0, and the int is stored as a long.
                    if (json_data.has("feedback_needed_count")) {
                        editor.putLong("feedback_needed_count", json_data.optInt("feedback_needed_count", 0));
                    }

                    if (json_data.has("unread_offers_count")) {
                        editor.putLong("unread_offers_count", json_data.optInt("unread_offers_count", 0));
                    }

                    if (json_data.has("unread_notifications_count")) {
                        editor.putLong("unread_notifications_count", json_data.optInt("unread_notifications_count", 0));
                    }

                    // Any positive number turns the rating dialog flag on; 0, a negative or an
                    // unreadable value turns it off.
                    if (json_data.has("ask4rating")) {
                        editor.putBoolean("rating_dialog_show", (json_data.optInt("ask4rating") > 0));
                    }

                    // Stored in seconds, e.g. 1234567 ms becomes 1234; written on every successful
                    // reply, even one carrying none of the counters.
                    editor.putLong("last_date_counts_request", System.currentTimeMillis() / 1000L);
                    // All edits go out in one apply(), so readers see the new values together.
                    editor.apply();

                    json_response = new JSONObject();
                    try {
                        json_response.put("ok", true);
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_response;
    }

    /**
     * Pass-through for the offers reply; nothing is stored locally and the offers stay inside the
     * returned data object.
     */
    static JSONObject requestOffers(String serverResponse, Context context) {
        //"offers":[{"id":"1","cerere_id":"1","trimis_de":"p asd","oferta":"10","status":"1","info_adaugat":"0","mesaje_noi":"0"}]
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();
            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Error (3) here means the server answered with empty errors but no data object.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Returns data from the notifications reply as is; read states are not recorded here, while
     * unread numbers are stored by counts().
     */
    static JSONObject notifications(String serverResponse, Context context) {
        //"data":{"notifications":[{"id":"1","cerere_id":"3","user_id":"4","tip":"1","read":"0","oferta_id":"1","mesaj_id":"0","created":"2014-07-23 15:10:19"}]
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only the "data" object is returned; any other top-level keys of the reply are
                // dropped.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for a ratings list; ratingAdd follows identical steps.
     */
    static JSONObject ratings(String serverResponse, Context context) {
        //"data":{"user_id":"3","ratings":[{"user_id":"1","comment_id":"2","request_id":"0","rating":"3","comment":"comentariu","created":"2014-07-29 12:01:54","user_name":"X"},{"user_id":"1","comment_id":"11","request_id":"1","rating":"4","comment":"adada","created":"2014-07-30 12:29:37","user_name":"Y"},{"user_id":"1","comment_id":"12","request_id":"1","rating":"5","comment":"Anuntul tau contine informatii inexacte sau informatiile de contact nu sunt real","created":"2014-07-31 10:06:35","user_name":"Z"}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Same checks as ratings; a successful add returns whatever data object the server sends back.
     */
    static JSONObject ratingAdd(String serverResponse, Context context) {
        //"data":{"user_id":"3","ratings":[{"user_id":"1","comment_id":"2","request_id":"0","rating":"3","comment":"comentariu","created":"2014-07-29 12:01:54","user_name":"X"},{"user_id":"1","comment_id":"11","request_id":"1","rating":"4","comment":"adada","created":"2014-07-30 12:29:37","user_name":"Y"},{"user_id":"1","comment_id":"12","request_id":"1","rating":"5","comment":"Anuntul tau contine informatii inexacte sau informatiile de contact nu sunt real","created":"2014-07-31 10:06:35","user_name":"Z"}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();
                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only an object under "data" is accepted.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;

                }
            }
        }
        return json_response;
    }

    /**
     * Pass-through for posting a message; error (3) follows when the server answers without a data
     * object, even with empty errors.
     */
    static JSONObject messageAdd(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // The returned data object is whatever the server sent for the new message.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Pass-through for offer preferences; the nested arrays inside data are returned without
     * validation.
     */
    static JSONObject offerPrefAdd(String serverResponse, Context context) {
        /**
        {"data":
            {"request_id":"49230","userid":"18718","categories":
                [
                    {"id":"2","name":"Caroserie auto","subcats":
                        [
                            {"id":"1","name":"Faruri auto","choice":"1"},
                            {"id":"2","name":"Stopuri | Lampi auto","choice":"1"},
                            {"id":"3","name":"Geamuri auto","choice":"0"},
                            {"id":"4","name":"Oglinzi auto","choice":"0"},
                            {"id":"5","name":"Bare protectie auto","choice":"1"},
                            {"id":"6","name":"Brize portiera","choice":"0"},
                            {"id":"7","name":"Bumpere auto","choice":"0"},
                            {"id":"8","name":"Aripi auto","choice":"0"},
                            {"id":"9","name":"Folii auto","choice":"1"}
                        ]
                    },{"id":"1","name":"Mecanica auto","subcats":
                        [
                            {"id":"10","name":"Cilindru pompa frana","choice":"0"},
                            {"id":"11","name":"Cutie viteze auto","choice":"0"},
                            {"id":"12","name":"Piese suspensii","choice":"1"},
                            {"id":"13","name":"Grup cardanic","choice":"0"},
                            {"id":"14","name":"Grup injectie","choice":"1"}
                        ]
                    }
                ],
                "buttons":
                    [
                        {"key":"0","title":"General","title_id":"global"},
                        {"key":"1","title":"Interval de timp al livrarii","title_id":"time_interval"},
                        {"key":"2","title":"Optiuni de transport","title_id":"description"}
                    ]
            }
        }
        */

        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            // Server-side errors are forwarded whole so callers can show field messages.
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {

                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }


            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Returns data without touching the logged user, so the e-mail held locally is not changed by
     * this method.
     */
    static JSONObject userChangeEmail(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Returns data untouched after a profile edit; the local user copy is not updated here.
     */
    static JSONObject userEditProfile(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // Only an object under "data" counts as success.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Syncs the logged user with the profile reply: every field present in data is compared to its
     * current value and copied only when it differs, setting the user's change flag. The user is
     * written to the users table only when something changed, and the table's returned copy
     * becomes the application's user. Returns {"ok":true}, not the data. The application must
     * already hold a logged user, since every comparison reads from it.
     */
    static JSONObject userProfile(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // user_id replaces the server user id only; the local id set at sign-in stays
                    // as it is.
                    if (json_data.has("user_id")) {
                        long tmp_long = json_data.optLong("user_id");
                        if (tmp_long != ((PieseAuto) context).getLoggedUser().getUserId()) {
                            ((PieseAuto) context).getLoggedUser().setUserId(tmp_long);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }

                    if (json_data.has("username")) {
                        String tmp_str = json_data.optString("username");
                        // equals against a null current name returns false, so a missing local
                        // name is always filled in.
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getName())) {
                            ((PieseAuto) context).getLoggedUser().setName(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("first_name")) {
                        String tmp_str = json_data.optString("first_name");
                        // A JSON null comes back from optString as the text "null"; it is turned
                        // into "" so an empty name is stored rather than that word.
                        if (tmp_str.equals("null")) {
                            tmp_str = "";
                        }
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getFirstName())) {
                            ((PieseAuto) context).getLoggedUser().setFirstName(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("last_name")) {
                        String tmp_str = json_data.optString("last_name");
                        // Same null handling as the first name.
                        if (tmp_str.equals("null")) {
                            tmp_str = "";
                        }
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getLastName())) {
                            ((PieseAuto) context).getLoggedUser().setLastName(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("email")) {
                        String tmp_str = json_data.optString("email");
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getEmail())) {
                            ((PieseAuto) context).getLoggedUser().setEmail(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("localitate_id")) {
                        long tmp_long = json_data.optLong("localitate_id");
                        // The city id is accepted only if that city exists in the local cities
                        // table; an unknown id changes nothing, not even the change flag.
                        if (tmp_long != ((PieseAuto) context).getLoggedUser().getCityId()) {
                            Cities.CitiesTable citiesTable = new Cities.CitiesTable(context);
                            citiesTable.open();
                            Cities.City city = citiesTable.get(tmp_long);
                            citiesTable.close();

                            if (city != null) {
                                ((PieseAuto) context).getLoggedUser().setCityId(city.getId());
                                ((PieseAuto) context).getLoggedUser().setCityName(city.getName());

                                Counties.CountiesTable countiesTable = new Counties.CountiesTable(context);
                                countiesTable.open();
                                // The county comes from the city's own county id, not from the
                                // reply; a missing county keeps the old county values while the
                                // city still changes.
                                Counties.County county = countiesTable.get(city.getCountyId());
                                countiesTable.close();

                                if (county != null) {
                                    ((PieseAuto) context).getLoggedUser().setCountyId(county.getId());
                                    ((PieseAuto) context).getLoggedUser().setCountyName(county.getName());
                                }

                                ((PieseAuto) context).getLoggedUser().setChange(true);

                            }
                        }
                    }

                    // Address and postal code are copied as text whenever they differ.
                    if (json_data.has("address")) {
                        String tmp_str = json_data.optString("address");
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getAddress())) {
                            ((PieseAuto) context).getLoggedUser().setAddress(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("zip_code")) {
                        String tmp_str = json_data.optString("zip_code");
                        if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getPostalCode())) {
                            ((PieseAuto) context).getLoggedUser().setPostalCode(tmp_str);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }
                    if (json_data.has("notify")) {
                        // optInt reads "1" and 1 alike, so a string from the server compares equal
                        // to the stored number.
                        int tmp_int = json_data.optInt("notify");
                        if (tmp_int != ((PieseAuto) context).getLoggedUser().getNotificationType()) {
                            ((PieseAuto) context).getLoggedUser().setNotificationType(tmp_int);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }
                    }

                    // Checks phone1 through phone4, passing the same 1-based index to the getter
                    // and the setter.
                    for (int i = 1; i < 5; i++) {
                        if (json_data.has("phone" + i)) {
                            String tmp_str = json_data.optString("phone" + i);
                            if (!tmp_str.equals(((PieseAuto) context).getLoggedUser().getPhone(i))) {
                                ((PieseAuto) context).getLoggedUser().setPhone(tmp_str, i);
                                ((PieseAuto) context).getLoggedUser().setChange(true);
                            }
                        }
                    }

                    // Saving is skipped when nothing differed, so a repeated identical reply
                    // causes no database write; a null language is filled from preferences before
                    // saving.
                    if (((PieseAuto) context).getLoggedUser().getChange()) {
                        //we also have to update user in local database
                        if (((PieseAuto) context).getLoggedUser().getLang() == null) {
                            ((PieseAuto) context).getLoggedUser().setLang(UtilsPreferences.getLang(context));
                        }

                        // insertOrUpdate's return value replaces the application's user after the
                        // write.
                        Users.UsersTable usersTable = new Users.UsersTable(context);
                        usersTable.open();
                        ((PieseAuto) context).setUser(usersTable.insertOrUpdate(((PieseAuto) context).getLoggedUser()));
                        usersTable.close();
                    }

                    // Success is reported whether or not any field changed.
                    json_response = new JSONObject();
                    try {
                        json_response.put("ok", true);
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_response;
    }

    /**
     * Pass-through for accepting a command; the acceptance value stays inside the returned data.
     */
    static JSONObject commandAccept(String serverResponse, Context context) {
        /**
         {"data":{"accepted":true}}
         */

        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Error (3) when the reply has empty errors but no data object.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for cancelling a request; returns data as is, so the cancellation value is read
     * from it.
     */
    static JSONObject requestCancel(String serverResponse, Context context) {
        //{"data":{"canceled":string}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only an object under "data" counts as success.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }
        return json_response;
    }

    /**
     * Pass-through for a request's messages; the message list and any status value stay inside
     * data.
     */
    static JSONObject requestMessages(String serverResponse, Context context) {
        //{"data":{"messages":[],"cancel_status":"3"}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for cancelling a winner; returns data unchanged.
     */
    static JSONObject cancelWinner(String serverResponse, Context context) {
        /**
        {"data":{"canceled":"22"}}
        */

        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only an object under "data" is accepted.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for offer information; the info text stays inside the returned data.
     */
    static JSONObject offerInfo(String serverResponse, Context context) {
        //{"data":{"info":"Stfenii pitoresti"}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Error (3) when no data object came back.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Handles the change-password reply, which carries a fresh "username" and "authtoken". It
     * saves the new token to the logged user's row, retries until the logged-in row reads back
     * that token, then reloads the application's user from the table. Returns the data object on
     * success, error (4) if either field is missing, and a log-out-and-in message if the token
     * could not be saved.
     */
    static JSONObject changePassword(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Both fields are required; "user_id" is not needed here because the row is
                    // found through the logged user's id.
                    if (json_data.has("username") && json_data.has("authtoken")) {
                        json_response = json_data;
                        String userName = json_data.optString("username"),
                                userToken = json_data.optString("authtoken");

                        // The name is updated only when it differs and is marked as a change so it
                        // is saved along with the token.
                        if (!userName.equals(((PieseAuto) context).getLoggedUser().getName())) {
                            ((PieseAuto) context).getLoggedUser().setName(userName);
                            ((PieseAuto) context).getLoggedUser().setChange(true);
                        }

                        //let's save the new token into our database
                        boolean result;
                        Users.UsersTable usersTable = new Users.UsersTable(context);
                        usersTable.open();
                        // The row is found by the logged user's local id; result false means the
                        // token was not written, which leads to the error reply below.
                        result = usersTable.setUserToken(((PieseAuto) context).getLoggedUser().getId(), userToken);
                        if (result) {
                            //token is saved, store the other changed fields too
                            if (((PieseAuto) context).getLoggedUser().getChange()) {
                                usersTable.insertOrUpdate(((PieseAuto) context).getLoggedUser());
                                ((PieseAuto) context).getLoggedUser().setChange(false);
                            }
                            // The table is closed and reopened between the two steps; the close
                            // after this block covers both the reopened table and the failed path.
                            usersTable.close();


                            //retry until the logged user holds the new token, at most 100 times
                            int tries_left = 100;
                            usersTable.open();
                            // Polls up to 100 times, rewriting the token and sleeping 100 ms each
                            // time, so it can block the calling thread for about 10 seconds and
                            // belongs off the main thread. If the token never shows up, the loop
                            // gives up and the user is loaded anyway.
                            while ((!usersTable.getLoggedUser().getToken().equals(userToken)) && (tries_left > 0)) {
                                usersTable.setUserToken(((PieseAuto) context).getLoggedUser().getId(), userToken);
                                tries_left--;
                                SystemClock.sleep(100);
                            }

                            ((PieseAuto) context).setUser(usersTable.getLoggedUser());

                        }
                        usersTable.close();

                        // A failed token save replaces the data with a message asking the user to
                        // log out and in again.
                        if (!result) {
                            json_response = new JSONObject();

                            try {
                                json_response.put("error", new JSONObject().put("show",
                                        context.getResources().getString(R.string.application_error_logout_login)));
                            } catch (Resources.NotFoundException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        json_response = new JSONObject();

                        try {
                            json_response.put("error", new JSONObject().put("show",
                                    context.getResources().getString(R.string.error_parsing_response) + " (4)"));
                        } catch (Resources.NotFoundException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return json_response;
    }

    /**
     * Confirms a push token upload: a successful reply clears the preference that asks for the
     * token to be sent, while an error leaves that preference unchanged.
     */
    static JSONObject tokenPN(String serverResponse, Context context) {
        //{"data":{"success":true}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();
                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Cleared only after both errors and data checked out.
                    UtilsPreferences.setSendPNTokenToServer(context.getApplicationContext(), false);
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    static JSONObject findMore(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }

        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Replaces the logged user's saved cars with the list in the reply, whose data is an array
     * rather than an object. Each car is resolved against the local models and brands tables to
     * get its names; cars whose model is unknown are reported to Crashlytics and skipped. Whatever
     * the array holds, the user's flag for fetching cars from the server is cleared and
     * {"ok":true} returned.
     */
    static JSONObject carsFromServer(String serverResponse, Context context) {
        /**
        {"errors":"","data":[{"id":"4","model_id":"2","talon_tip_varianta":"25DT","talon_nr_identificare":"12345","talon_an_fabricatie":"2002","motorizare":"2.5L TDI"},{"id":"3","model_id":"2","talon_tip_varianta":"18IS","talon_nr_identificare":"12345","talon_an_fabricatie":"2001","motorizare":"1,8L IS"},{"id":"2","model_id":"2","talon_tip_varianta":"20IS","talon_nr_identificare":"12345","talon_an_fabricatie":"2000","motorizare":"2,0L IS"},{"id":"1","model_id":"2","talon_tip_varianta":"20IS","talon_nr_identificare":"3403047","talon_an_fabricatie":"1997","motorizare":"1,8L IS"}],"ts":1440053799}
        */

        JSONObject json_response = null,
                json_errors;
        JSONArray json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // optJSONArray is used; a missing or non-array data value gives error (4), not the
                // (3) the other methods use.
                json_data = json_response.optJSONArray("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (4)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    JSONObject car_json;

                    // An empty array leaves the existing cars in place, since the delete happens
                    // only inside this branch.
                    if (json_data.length() > 0) {
                        Models.ModelsTable modelsTable = new Models.ModelsTable(context);
                        Brands.BrandsTable brandsTable = new Brands.BrandsTable(context);
                        CarRequests.CarRequestsTable carRequestsTable = new CarRequests.CarRequestsTable(context);

                        // The three tables are opened together and closed in reverse order after
                        // the loop.
                        modelsTable.open();
                        brandsTable.open();
                        carRequestsTable.open();

                        // All of the user's cars are deleted first, so the list replaces rather
                        // than merges with what was stored.
                        carRequestsTable.deleteUserCar(((PieseAuto) (context)).getLoggedUser().getId());

                        // One CarRequest is reused for every entry; each field set below is
                        // overwritten on every pass before insertCar.
                        CarRequests.CarRequest carRequest = new CarRequests.CarRequest();
                        Models.Model car_model;

                        for (int i = 0; i < json_data.length(); i++) {
                            car_json = json_data.optJSONObject(i);

                            carRequest.setModelId(car_json.optLong("model_id"));
                            // optInt reads "2002" as 2002; a non-numeric year becomes 0.
                            carRequest.setYear(car_json.optInt("talon_an_fabricatie"));
                            carRequest.setEngine(car_json.optString("motorizare"));
                            carRequest.setVariant(car_json.optString("talon_tip_varianta"));
                            carRequest.setSerie(car_json.optString("talon_nr_identificare"));
                            carRequest.setUserId(((PieseAuto) context).getLoggedUser().getId());

                            // Names come from the models and brands tables that init fills, so a
                            // model id missing there decides that the car is skipped.
                            car_model = modelsTable.get(carRequest.getModelId());
                            if (car_model == null) {

                                try {
                                    // Custom keys and a log line describe the missing model;
                                    // Crashlytics attaches them to the next report it sends rather
                                    // than sending them on their own.
                                    FirebaseCrashlytics.getInstance().setCustomKey("item", car_json.toString());
                                    FirebaseCrashlytics.getInstance().setCustomKey("user", ((PieseAuto) context).getLoggedUser().getFullName());
                                    FirebaseCrashlytics.getInstance().setCustomKey("model", carRequest.getModelId());

                                    FirebaseCrashlytics.getInstance().log("Model not found.");
                                } catch (Exception e) {
                                    // Any failure while setting the keys is itself recorded as a
                                    // non-fatal exception.
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                // The entry is skipped, so the user may end up with fewer cars
                                // than the server listed.
                                continue;
                            }

                            carRequest.setModelName(car_model.getName());
                            carRequest.setBrandId(car_model.getBrandId());
                            // The model's brand must exist in the brands table, as its name is
                            // read directly from the lookup result.
                            carRequest.setBrandName(brandsTable.get(car_model.getBrandId()).getName());
                            // The display name joins brand, model, year, variant and engine with
                            // spaces, e.g. ACURA, X, 2002, 25DT and 2.5L TDI give "ACURA X 2002
                            // 25DT 2.5L TDI"; empty parts still leave their spaces.
                            carRequest.setName(carRequest.getBrandName() + " " + carRequest.getModelName() +
                                    " " + carRequest.getYear() + " " + carRequest.getVariant() + " " + carRequest.getEngine());
                            carRequestsTable.insertCar(carRequest);
                        }
                        carRequestsTable.close();
                        brandsTable.close();
                        modelsTable.close();
                    }

                    Users.UsersTable usersTable = new Users.UsersTable(context);
                    usersTable.open();
                    // Cleared even for an empty array, so the user is marked as fetched either
                    // way.
                    usersTable.setGetCarFromServer(((PieseAuto) context).getLoggedUser().getId(), false);
                    usersTable.close();

                    json_response = new JSONObject();
                    try {
                        json_response.put("ok", true);
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for viewing a message; returns the data object unchanged.
     */
    static JSONObject messageView(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }

        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for the step before accepting a command; data is returned as is.
     */
    static JSONObject commandBeforeAccept(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only an object under "data" counts as success.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for another member's profile; unlike userProfile it never touches the logged
     * user.
     */
    static JSONObject memberProfile(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Error (3) when the reply carries no data object.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for viewing a notification; read state is not stored locally here.
     */
    static JSONObject notificationView(String serverResponse, Context context) {
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();

                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Only an object under "data" is accepted.
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }

    /**
     * Pass-through for reopening a request; returns data unchanged, mirroring requestCancel.
     */
    static JSONObject requestReopen(String serverResponse, Context context) {
        //{"data":{"reopened":string}}
        JSONObject json_response = null,
                json_errors, json_data;

        try {
            json_response = new JSONObject(serverResponse);
        } catch (JSONException ignored) {
        }
        if ((json_response == null)) {
            json_response = new JSONObject();

            try {
                json_response.put("error", new JSONObject().put("show",
                        context.getResources().getString(R.string.error_parsing_response) + " (1)"));
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            json_errors = json_response.optJSONObject("errors");
            if ((json_errors == null) || (json_errors.length() > 0)) {
                json_response = new JSONObject();
                try {
                    if (json_errors != null) {
                        json_response.put("error", json_errors);
                    } else {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (2)"));
                    }
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-object data value is error (3).
                json_data = json_response.optJSONObject("data");
                if (json_data == null) {
                    json_response = new JSONObject();

                    try {
                        json_response.put("error", new JSONObject().put("show",
                                context.getResources().getString(R.string.error_parsing_response) + " (3)"));
                    } catch (Resources.NotFoundException | JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    json_response = json_data;
                }
            }
        }

        return json_response;
    }
}
