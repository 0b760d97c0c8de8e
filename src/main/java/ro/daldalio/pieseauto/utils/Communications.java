/*
 * Sends the app's requests as POST bodies to one fixed HTTPS server and turns each reply into a
 * JSON result for the current screen. Callers build a JSON parameter string with the addParam
 * helpers, then call loadDataFromServer, which adds the auth token, language, os and version keys,
 * waits on the PieseAuto application's network check flags, and calls communication. communication
 * posts the method name as "m" and the JSON as "p", URL-encoded or, when file paths are given, as
 * multipart with the images. The body of a 200 reply is sent to the CommunicationsProc handler for
 * that method name, and the result, or a network error object, goes to the application's
 * updateCurrentActivity. All calls block the calling thread while they wait and do network I/O.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.pieseauto.PieseAuto;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.data.Users;

/**
 * Holds only static members and keeps no state of its own; shared state lives on the PieseAuto
 * application object.
 */
public class Communications {

    private static final String TAG = "Communications";

    // multipart boundary and the largest chunk read from a file at once
    private static final String BOUNDARY = "*****";
    /**
     * With available() reporting the bytes that remain, a 3,000,000-byte file is read as 1048576,
     * 1048576 and then 902848 bytes.
     */
    private static final int MAX_BUFFER_SIZE = 1048576;

    /**
     * Polls every 500 ms until some other code sets networkWorkerEnded on the application, then
     * returns its networkIsAvailable result. If that flag is never set, the caller stays in this
     * loop. The application context must be a PieseAuto instance, or the cast throws
     * ClassCastException.
     */
    private static boolean isNetworkAvailable(Context context) {
        // wait until the network information is acquired
        while (!((PieseAuto)context.getApplicationContext()).networkWorkerEnded)
            SystemClock.sleep(500);
        return ((PieseAuto) context.getApplicationContext()).networkIsAvailable;
    }

    /**
     * Asks ConnectivityManager directly and does not use the application's flags. It returns false
     * when the service is missing or there is no active network, and true while a network is still
     * connecting.
     */
    static boolean isNetworkAvailableOld(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the body of a 200 reply as text, with one "\n" after each line, and returns "" on
     * any other status. I/O, TLS and key store failures are printed and also give "". Play
     * services failures from the provider update are rethrown unchecked.
     */
    private static String communication(String method, Context context, String param, List<String> filesList) {
        HttpURLConnection urlConnection;
        String response = "";

        try {
            // Chooses the TLS setup when the server URL uses the https scheme, which the fixed URL
            // here does, so this branch runs.
            if ("https://parts-portal.example:288/".toLowerCase(Locale.getDefault()).contains("https://")) {
                // https

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                // Updates the platform security provider through Google Play services before the
                // SSLContext is created, so that the context uses the updated provider. Its two
                // checked exceptions are caught at the end of the method and rethrown as
                // RuntimeException.
                ProviderInstaller.installIfNeeded(context);

                // force TLSv1.2
                SSLContext authContext = SSLContext.getInstance("TLSv1.2");

                // Sets up TLS with no key managers, so no client certificate is sent, with the
                // custom trust manager below, and with the default source of randomness.
                authContext.init(null, new TrustManager[]{
                        new X509TrustManager() {

                            // Passes client chains to the platform's default X509 trust manager,
                            // which is built from the system trust store because the factory is
                            // initialised with a null KeyStore.
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                TrustManagerFactory tmf;
                                X509TrustManager trustManager = null;
                                try {
                                    tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                } catch (NoSuchAlgorithmException err) {
                                    // Factory setup failures are turned into CertificateException
                                    // so that they surface as a failed certificate check.
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }
                                try {
                                    tmf.init((KeyStore) null);
                                } catch (KeyStoreException err) {
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }

                                // instead of working with the array, acquire the X509TrustManager object and process the checking on chain
                                for (TrustManager tm : tmf.getTrustManagers()) {
                                    // The factory can return several managers; only the first X509
                                    // one is used.
                                    if (tm instanceof X509TrustManager) {
                                        trustManager = (X509TrustManager) tm;
                                        break;
                                    }
                                }

                                if (trustManager != null)
                                    trustManager.checkClientTrusted(chain, authType);
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                // An empty chain has no leaf certificate to inspect, so it is
                                // rejected before chain[0] is read.
                                if (chain.length == 0)
                                    throw new CertificateException("Certificate not valid or trusted.");

                                // the leaf certificate must be issued for our host
                                if (!chain[0].getSubjectDN().getName().equals("CN=parts-portal.example")) {
                                    // The whole subject DN must equal "CN=parts-portal.example"
                                    // exactly. A certificate whose subject is, for example,
                                    // "CN=parts-portal.example, O=Shop" fails this check even
                                    // though its CN matches.
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }

                                try {
                                    // Rejects a leaf certificate that has expired or is not yet
                                    // valid at the current time. Any exception from the check is
                                    // reported with the same message.
                                    chain[0].checkValidity();
                                } catch (Exception err) {
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }

                                // After the name and date checks on the leaf, the whole chain is
                                // still checked by the platform's default trust manager against
                                // the system certificate authorities.
                                TrustManagerFactory tmf;
                                X509TrustManager trustManager = null;
                                try {
                                    tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                } catch (NoSuchAlgorithmException err) {
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }
                                try {
                                    tmf.init((KeyStore) null);
                                } catch (KeyStoreException err) {
                                    throw new CertificateException("Certificate not valid or trusted.");
                                }

                                // instead of working with the array, acquire the X509TrustManager object and process the checking on chain
                                for (TrustManager tm : tmf.getTrustManagers()) {
                                    if (tm instanceof X509TrustManager) {
                                        trustManager = (X509TrustManager) tm;
                                        break;
                                    }
                                }

                                // Delegating here means a self-signed certificate that carries the
                                // right name is still rejected by the system trust check.
                                if (trustManager != null)
                                    trustManager.checkServerTrusted(chain, authType);
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                        }
                }, null);

                // The cast to HttpsURLConnection holds because this URL uses the https scheme.
                urlConnection = (HttpsURLConnection) new URL("https://parts-portal.example:288/").openConnection();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(authContext.getSocketFactory());
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                    // Accepts only the exact host name, then lets the default verifier check that
                    // the session's certificate matches it. Any other host name is refused without
                    // further checks.
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (hostname.equals("parts-portal.example"))
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        return false;
                    }
                });

            } else
                // http
                urlConnection = (HttpURLConnection) new URL("https://parts-portal.example:288/").openConnection();

            // The connect timeout is 70 seconds. No read timeout is set here, so waiting for the
            // reply is not limited by this code.
            urlConnection.setConnectTimeout(70000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            // setDoOutput is required before a request body can be written with getOutputStream.
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");



            // Multipart is used only when at least one file path is given. A null or empty list
            // sends a URL-encoded form.
            if (filesList != null && !filesList.isEmpty()) {
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary in this header must be the same BOUNDARY string that separates the
                // parts written below.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            } else
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            urlConnection.setRequestProperty("charset", "utf-8");

            // Streams the body in chunks of the default size, so the total length does not have to
            // be known in advance and the files are not buffered in memory. This must be set
            // before getOutputStream is called.
            urlConnection.setChunkedStreamingMode(0);

            // add file
            if (filesList != null && !filesList.isEmpty()) {
                OutputStream os = urlConnection.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);

                // Each form part is a boundary line, a Content-Disposition header, a blank line,
                // the value and a CRLF. param goes out as UTF-8, as in the urlencoded branch.
                dos.writeBytes("--" + BOUNDARY + "\r\n");
                // Form field "m" carries the method name, as in the URL-encoded body.
                dos.writeBytes("Content-Disposition: form-data; name=\"m\"" + "\r\n");
                dos.writeBytes("\r\n");
                dos.writeBytes(method);
                dos.writeBytes("\r\n");

                dos.writeBytes("--" + BOUNDARY + "\r\n");
                // Form field "p" carries the JSON parameter string.
                dos.writeBytes("Content-Disposition: form-data; name=\"p\"" + "\r\n");
                dos.writeBytes("\r\n");
                dos.write(param.getBytes(StandardCharsets.UTF_8));
                dos.writeBytes("\r\n");

                // The field index is the file's position in the list, so missing files leave gaps.
                // With three paths where the second does not exist, the parts sent are images[0]
                // and images[2].
                for (int i = 0; i < filesList.size(); i++) {
                    File sourceFile = new File(filesList.get(i));
                    if (sourceFile.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(sourceFile);

                        dos.writeBytes("--" + BOUNDARY + "\r\n");

                        // The filename sent is only the last path segment, so
                        // "/sdcard/a/photo.jpg" is sent as "photo.jpg".
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + "images[" + i + "]" + "\";filename=\"" + sourceFile.getName() + "\"" + "\r\n");
                        dos.writeBytes("Content-Type: application/octet-stream" + "\r\n");
                        dos.writeBytes("Content-Type: image/jpeg" + "\r\n");
                        dos.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
                        dos.writeBytes("\r\n");

                        // Reads the file in pieces of at most MAX_BUFFER_SIZE, sized by what
                        // available() reports, and stops once a read returns 0 or -1 bytes.
                        int bytesAvailable = fileInputStream.available();
                        int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            dos.write(buffer, 0, bufferSize);
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        }

                        // The CRLF ends this file's data before the next boundary line.
                        dos.writeBytes("\r\n");

                        fileInputStream.close();
                    }
                }
                // one close delimiter, after the last file
                dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            }
            // add key-value parameters
            else {
                // m & p pairs
                byte[] mp = (URLEncoder.encode("m", "UTF-8")
                        + '=' + URLEncoder.encode(method, "UTF-8")
                        + '&' + URLEncoder.encode("p", "UTF-8")
                        + '=' + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8);
                // Produces a body such as m=login&p=%7B%22os%22%3A%22android%22%7D for the method
                // "login" and the parameter {"os":"android"}.
                OutputStream os = urlConnection.getOutputStream();
                os.write(mp);
            }

            // Getting the input stream sends the request and reads the status. An error status
            // here leads into the IOException catch, so the method returns "".
            InputStream in = urlConnection.getInputStream();
            // Only status 200 yields a body; another success status such as 201 leaves the
            // response as "".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (in != null)
                    response = convertInputStreamToString(in);
            }
            urlConnection.disconnect();
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | CertificateException |
                 KeyStoreException e) {
            // The error is only printed. The caller receives "" and treats it the same way as
            // having no connection.
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            // Play services failures are wrapped unchecked, so they propagate out of
            // loadDataFromServer to its caller.
            throw new RuntimeException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new RuntimeException(e);
        }
        return response;
    }

    // method for converting InputStream to String
    private static String convertInputStreamToString(InputStream inputStream) {
        // Uses the platform default charset, which is UTF-8 on Android.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        try {
            // readLine strips line endings and one "\n" is added after each line, so "a\r\nb"
            // becomes "a\nb\n".
            while ((line = bufferedReader.readLine()) != null)
                result.append(line).append("\n");
        } catch (IOException e) {
            // On a read error, the text read so far is still returned.
            e.printStackTrace();
        } finally {

            try {
                // The stream is closed in every case, because this runs in the finally block.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Parses params as a JSON object and puts the value under name, then returns the serialized
     * result. A null, empty or unparsable params string starts a new object, so unparsable text is
     * lost. An existing key is replaced, and a null val removes the key. For example,
     * ("{\"a\":1}", "b", 2) gives {"a":1,"b":2}.
     */
    public static String addParamInt(String params, String name, Integer val) {
        JSONObject param = null;
        JSONObject jsonParams;
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }
        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();
        try {
            jsonParams.put(name, val);
        } catch (JSONException ignored) {
        }
        return jsonParams.toString();
    }


    /**
     * Works the same way as addParamInt, with a Long value kept as a JSON number.
     */
    public static String addParamLong(String params, String name, Long val) {
        JSONObject param = null;
        JSONObject jsonParams;
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }
        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();
        try {
            jsonParams.put(name, val);
        } catch (JSONException ignored) {
        }
        return jsonParams.toString();
    }

    /**
     * Works the same way as addParamInt. The value is stored as a JSON string, and a null val
     * removes the key.
     */
    public static String addParamString(String params, String name, String val) {
        JSONObject param = null;
        JSONObject jsonParams;
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }
        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();
        try {
            jsonParams.put(name, val);
        } catch (JSONException ignored) {
        }
        return jsonParams.toString();
    }

    /**
     * Works the same way as addParamInt for any value JSONObject accepts. When put throws, for
     * example on a NaN Double, the error is ignored and the key is not set.
     */
    public static String addParamObject(String params, String name, Object val) {
        JSONObject param = null;
        JSONObject jsonParams;
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }
        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();
        try {
            jsonParams.put(name, val);
        } catch (JSONException ignored) {
        }
        return jsonParams.toString();
    }

    /**
     * Puts the JSONArray as a nested array rather than as its string form, so the server receives,
     * for example, {"ids":[1,2]}.
     */
    public static String addParamList(String params, String name, JSONArray val) {
        JSONObject param = null;
        JSONObject jsonParams;
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }
        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();
        try {
            jsonParams.put(name, val);
        } catch (JSONException ignored) {
        }
        return jsonParams.toString();
    }

    // make a call to the server to get the data
    public static void loadDataFromServer(Context context, String method, String params, List<String> filesList, boolean isModal) {
        ((PieseAuto) context).finishRequest = false;
        String response = "";
        // If the package lookup fails, the value -1 is sent as "version".
        int versionCode = -1;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        JSONObject param = null;
        JSONObject jsonParams;

        // params is parsed in the same way as in the addParam helpers, so unparsable text is
        // replaced by an empty object.
        if ((params != null) && (!params.isEmpty())) {
            try {
                param = new JSONObject(params);
            } catch (JSONException ignored) {
            }
        }

        if (param != null)
            jsonParams = param;
        else
            jsonParams = new JSONObject();

        try {
            // Here the context itself, not its application context, is cast to PieseAuto, so
            // callers must pass the application instance. The token is added only for a logged-in
            // user with a non-empty token, and it replaces any "authtoken" the caller set.
            Users.User user = ((PieseAuto) context).getLoggedUser();
            if ((user != null) && (user.getToken() != null) && (!user.getToken().isEmpty()))
                jsonParams.put("authtoken", ((PieseAuto) context).getLoggedUser().getToken());

            // "lang" is sent only when the stored preference says the language was changed.
            if (UtilsPreferences.getLangChange(context))
                jsonParams.put("lang", UtilsPreferences.getLang(context));

            // "os" and "version" are always set and overwrite caller keys with the same names. For
            // example, {"id":5} is sent as {"id":5,"authtoken":...,"os":"android","version":...}.
            jsonParams.put("os", "android");
            jsonParams.put("version", versionCode);

        } catch (JSONException ignored) {
        }

        String requestParams = jsonParams.toString();

        JSONObject dataRes = null;

        // Blocks until the application's network check has finished.
        if (isNetworkAvailable(context)) {
            // if there is a connection to the internet make a call to the server and get the data
            response = communication(method, context, requestParams, filesList);

            // An empty reply, or one that starts with "null" or "{null}", gets the same network
            // error result as having no connection at all.
            if ((response != null) && ! (response.startsWith("{null}") || response.startsWith("null") || response.isEmpty())) {
                // proceed after check that we got a server response
                switch (method) {
                    // Each method name selects one handler, and "login" and "login_with_authtoken"
                    // share a handler. A name that matches no case leaves dataRes null, and that
                    // null is passed on to updateCurrentActivity.
                    case "get_profile":
                        dataRes = CommunicationsProc.userProfile(response, context);
                        break;
                    case "get_member_profile":
                        dataRes = CommunicationsProc.memberProfile(response, context);
                        break;
                    case "get_comments":
                        dataRes = CommunicationsProc.requestMessages(response, context);
                        break;
                    case "edit_profile":
                        dataRes = CommunicationsProc.userEditProfile(response, context);
                        break;
                    case "change_email":
                        dataRes = CommunicationsProc.userChangeEmail(response, context);
                        break;
                    case "login":
                    case "login_with_authtoken":
                        dataRes = CommunicationsProc.login(response, context);
                        break;
                    case "register":
                        dataRes = CommunicationsProc.register(response, context);
                        break;
                    case "forgot_password":
                        dataRes = CommunicationsProc.requestPassword(response, context);
                        break;
                    case "change_password":
                        dataRes = CommunicationsProc.changePassword(response, context);
                        break;
                    case "list_cereri":
                        dataRes = CommunicationsProc.requests(response, context);
                        break;
                    case "cerere_autocomplete":
                        dataRes = CommunicationsProc.carsFromServer(response, context);
                        break;
                    case "cerere_add":
                        dataRes = CommunicationsProc.makeRequest(response, context);
                        break;
                    case "cerere_cancel":
                        dataRes = CommunicationsProc.requestCancel(response, context);
                        break;
                    case "cerere_reopen":
                        dataRes = CommunicationsProc.requestReopen(response, context);
                        break;
                    case "comment_add":
                        dataRes = CommunicationsProc.messageAdd(response, context);
                        break;
                    case "comment_viewed":
                        dataRes = CommunicationsProc.messageView(response, context);
                        break;
                    case "notification_viewed":
                        dataRes = CommunicationsProc.notificationView(response, context);
                        break;
                    case "list_ratings":
                        dataRes = CommunicationsProc.ratings(response, context);
                        break;
                    case "add_rating":
                        dataRes = CommunicationsProc.ratingAdd(response, context);
                        break;
                    case "list_offers":
                        dataRes = CommunicationsProc.requestOffers(response, context);
                        break;
                    case "get_offer":
                        dataRes = CommunicationsProc.offerInfo(response, context);
                        break;
                    case "offer_prefered":
                        dataRes = CommunicationsProc.offerPrefAdd(response, context);
                        break;
                    case "get_order_form":
                        dataRes = CommunicationsProc.commandBeforeAccept(response, context);
                        break;
                    case "set_winning_offer":
                        dataRes = CommunicationsProc.commandAccept(response, context);
                        break;
                    case "cancel_winning_offer":
                        dataRes = CommunicationsProc.cancelWinner(response, context);
                        break;
                    case "notify_count":
                        dataRes = CommunicationsProc.counts(response, context);
                        break;
                    case "tutorial":
                        dataRes = CommunicationsProc.findMore(response, context);
                        break;
                    case "list_notifications":
                        dataRes = CommunicationsProc.notifications(response, context);
                        break;
                    case "init":
                        dataRes = CommunicationsProc.init(response, context);
                        break;
                    case "set_push_token":
                        dataRes = CommunicationsProc.tokenPN(response, context);
                        break;
                }
            }
            else {
                // no usable server response: report a network error
                dataRes = new JSONObject();
                // The error result has the form {"error":{"network":<no-connection text>}}. This
                // is the same form as the no-network branch below, so the UI handles both cases
                // alike.
                try {
                    JSONObject dataErrorNetwork = new JSONObject();
                    dataErrorNetwork.put("network", context.getResources().getString(R.string.whitout_connection));
                    dataRes.put("error", dataErrorNetwork);
                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // no network connection: report a network error
            dataRes = new JSONObject();
            // Uses the same error form as the bad-reply case above.
            try {
                JSONObject dataErrorNetwork = new JSONObject();
                dataErrorNetwork.put("network", context.getResources().getString(R.string.whitout_connection));
                dataRes.put("error", dataErrorNetwork);
            } catch (Resources.NotFoundException | JSONException e) {
                e.printStackTrace();
            }
        }

        // The result of "set_push_token" is not sent to the screen. Every other method, including
        // error results, reaches updateCurrentActivity together with its method name and isModal.
        if (!method.equals("set_push_token"))
            ((PieseAuto)context).updateCurrentActivity(dataRes ,method, isModal);
    }
}
