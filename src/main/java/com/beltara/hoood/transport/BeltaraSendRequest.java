/*
 * Runs one HTTP exchange with the server on whatever thread executes it, and picks the method from
 * the request code: POST or PUT with a JSON body, or GET with no body. jsonObject assembles the
 * body from the code, the stored value and device details, and the body is written to mUrl. The
 * status code and a message or body go to the callback. An exception during the exchange goes to
 * onFailure instead, and the connection is disconnected afterwards either way. A code that run
 * does not list sends nothing and calls neither callback method.
 */
package com.beltara.hoood.transport;

import android.content.Context;
import android.os.Build;

import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BeltaraSendRequest implements Runnable {
    private static final String TAG = BeltaraSendRequest.class.getSimpleName();

    /**
     * Although listed before the GET codes, run sends this code with POST, and its body carries
     * the token plus any extra data.
     */
    public static final int CODE_INIT_USER  = 0;
    // used for get request
    public static final int CODE_TRACKER = 1;
    /**
     * The only code whose response body is read and passed to the callback; other GET requests
     * pass the status message.
     */
    public static final int CODE_NOTIFICATION = 2;

    // used for put request
    public static final int CODE_PATCH_USER_EXTRA_TRACK = 3;
    /**
     * Sent with PUT, like the two codes beside it.
     */
    public static final int CODE_PATCH_USER_LOCATION = 4;
    public static final int CODE_PATCH_USER_APP_UPDATE = 5;

    // used for post request
    public static final int CODE_INSTALL = 201;
    public static final int CODE_OPEN = 205;
    /**
     * Crash reports carry total and available internal memory and the message held in mValue, with
     * no token.
     */
    public static final int CODE_CRASH = 599;

    // -------------------- HOOOD ---------------------

    public static final int GEOFENCE_ENTER = 220;
    public static final int GEOFENCE_EXIT = 221;
    /**
     * For these three codes mValue holds an id, and the token is read from BeltaraPrefManager
     * instead.
     */
    public static final int BEACON_PROXIMITY = 230;

    private Context mContext;
    private BeltaraResponseCallback iResponseCallback;

    private int mCode;
    /**
     * Its meaning depends on mCode: the token for user, install and open requests, an id for
     * geofence and beacon events, the message for crashes.
     */
    private String mValue;
    private String mUrl;
    /**
     * Set only by the six-argument constructor and null otherwise, in which case no "e" key is
     * added.
     */
    private JSONObject mJsonObject;

    /**
     * @param context
     * @param code
     * @param token
     * @param url
     * @param responseCallback
     */
    public BeltaraSendRequest(Context context, int code, String token, String url, BeltaraResponseCallback responseCallback) {
        BeltaraLogUtils.d(TAG, "BeltaraSendRequest() called with:\ncode = [" + code + "],\ntoken = [" + token + "],\nurl = [" + url + "]");
        mContext = context;
        mCode = code;
        mValue = token;
        mUrl = url;
        iResponseCallback = responseCallback;
    }

    /**
     * Constructor with extra data sent under "e"
     * @param context
     * @param code
     * @param token
     * @param url
     * @param responseCallback
     * @param jsonObject
     */
    public BeltaraSendRequest(Context context, int code, String token, String url, BeltaraResponseCallback responseCallback, JSONObject jsonObject) {
        BeltaraLogUtils.d(TAG, "BeltaraSendRequest() called with:\ncode = [" + code + "],\ntoken = [" + token + "],\nurl = [" + url + "],\njsonObject = [" + jsonObject + "]");
        mContext = context;
        mCode = code;
        mValue = token;
        mUrl = url;
        iResponseCallback = responseCallback;
        mJsonObject = jsonObject;
    }

    @Override
    public void run() {
        switch (mCode) {
            case CODE_INSTALL:
            case CODE_OPEN:
            case CODE_CRASH:
            case CODE_INIT_USER:
            case GEOFENCE_ENTER:
            case GEOFENCE_EXIT:
            case BEACON_PROXIMITY:
                post("POST");
                break;
            case CODE_PATCH_USER_EXTRA_TRACK:
            case CODE_PATCH_USER_LOCATION:
            case CODE_PATCH_USER_APP_UPDATE:
                post("PUT");
                break;
            case CODE_TRACKER:
            case CODE_NOTIFICATION:
                get();
                break;
        }
    }

    private void post(String method) {
        HttpURLConnection urlConnection = null;

        try {
            // Set URL
            URL url = new URL(mUrl);

            // Setup connection
            urlConnection = (HttpURLConnection) url.openConnection();
            // The same routine serves POST and PUT; only the method string differs.
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            // Output must be enabled before getOutputStream, or writing the body throws.
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // The 5000 ms limit covers only establishing the connection; reading the reply uses
            // the connection's default read timeout.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            // Send data
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // The JSON goes out as UTF-8, so non-ASCII text arrives as it was.
            wr.write(jsonObject().toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // Check response code
            iResponseCallback.onResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage());

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from building the URL, connecting, writing, or from onResponse itself
            // lands here and is reported through onFailure.
            iResponseCallback.onFailure(e);
        } finally {
            if (urlConnection != null) {
                // Runs on success and failure alike and releases the connection.
                urlConnection.disconnect();
            }
        }
    }

    private void get() {
        HttpURLConnection urlConnection = null;

        try {
            // Set URL
            URL url = new URL(mUrl);

            // Setup connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();

            // Check response code
            String response = urlConnection.getResponseMessage();
            // Tracker GETs pass the status text, such as "OK", as the response; notification GETs
            // replace it with the full body.
            if(mCode == CODE_NOTIFICATION){
                // getInputStream throws for error statuses such as 404, so a failed notification
                // fetch goes to onFailure rather than onResponse.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line endings, so each line gets "\n" back; a body "a\r\nb"
                    // becomes "a\nb\n".
                    sb.append(line + "\n");
                }
                br.close();
                response = sb.toString();
            }
            iResponseCallback.onResponse(urlConnection.getResponseCode(), response);

        } catch (Exception e) {
            e.printStackTrace();
            iResponseCallback.onFailure(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Chooses the body fields from mCode; GET codes never reach here. If a put throws
     * JSONException, it is reported through BeltaraRequest.postCrash, and the object built so far
     * is still returned and sent.
     */
    private JSONObject jsonObject() {
        JSONObject postData = new JSONObject();
        try {
            switch (mCode) {
                case CODE_INIT_USER:
                    setJsonData(postData);
                    setJsonExtraData(postData);
                    postData.put("token", mValue);
                    break;
                case CODE_PATCH_USER_EXTRA_TRACK:
                case CODE_PATCH_USER_LOCATION:
                    // Location and extra-track updates send only extra data, utm, app and token,
                    // without the device fields of setJsonData.
                    setJsonExtraData(postData);
                    postData.put("utm", BeltaraPrefManager.getUtm());
                    postData.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
                    postData.put("token", mValue);
                    break;
                // Adds no extra data here even when a JSONObject was given.
                case CODE_PATCH_USER_APP_UPDATE:
                    postData.put("utm", BeltaraPrefManager.getUtm());
                    postData.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
                    postData.put("token", mValue);
                    postData.put("app_version", mContext != null ? BeltaraUtils.getAppVersion(mContext) : "");
                    postData.put("sdk_version", BeltaraUtils.getSdkVersion());
                    break;
                case CODE_INSTALL:
                case CODE_OPEN:
                    setJsonData(postData);
                    postData.put("token", mValue);
                    // The numeric code goes into the body, for example 205 for an open, because
                    // install and open otherwise send the same fields.
                    postData.put("code", mCode);
                    break;

                case GEOFENCE_ENTER:
                case GEOFENCE_EXIT:
                case BEACON_PROXIMITY:
                    setJsonData(postData);
                    postData.put("token", BeltaraPrefManager.getToken());
                    postData.put("id", mValue);
                    postData.put("code", mCode);
                    break;

                case CODE_CRASH:
                    setJsonData(postData);
                    postData.put("tm", BeltaraUtils.getTotalInternalMemorySize());
                    postData.put("am", BeltaraUtils.getAvailableInternalMemorySize());
                    postData.put("msg", mValue);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // send crash
            BeltaraRequest.postCrash(e.toString());
        }

        return postData;
    }

    private void setJsonData(JSONObject postData) throws JSONException {
        // Without a Context the app and version fields become "" instead of failing.
        postData.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
        postData.put("app_version", mContext != null ? BeltaraUtils.getAppVersion(mContext) : "");
        postData.put("sdk_version", BeltaraUtils.getSdkVersion());
        postData.put("os", "android");
        postData.put("version", Build.VERSION.RELEASE);
        postData.put("mfg", Build.MANUFACTURER);
        postData.put("model", Build.MODEL);
        postData.put("sdk", Build.VERSION.SDK_INT);
        // Whole seconds: 12345678 ms becomes 12345.
        postData.put("ts_current", System.currentTimeMillis() / 1000);
        // Gives the language name as shown in the default locale, such as "English", not a code
        // such as "en".
        postData.put("lang", Locale.getDefault().getDisplayLanguage());
        postData.put("utm", BeltaraPrefManager.getUtm());
    }

    private void setJsonExtraData(JSONObject postData) throws JSONException {
        // An empty extra object {} is left out, the same as a null one.
        if(mJsonObject != null && mJsonObject.length() > 0)
            postData.put("e", mJsonObject);
    }
}
