/*
 * Runs the SDK authorization against a remote endpoint and hands the outcome to a
 * QupaiAuthListener. startAuth with credentials stores the context and credentials in shared
 * fields, then sends them off the main thread through StartAuthTask. The result callbacks,
 * onAuthComplte and onAuthError, hop to the main looper, notify the listener and persist the code
 * and message under the settings keys that AuthBinding reads back. The context and the listener
 * must be set before either callback runs, because both are used inside the posted runnables.
 */
package com.duanqu.qupai.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.duanqu.qupai.bean.QupaiAuthTask;
import com.duanqu.qupai.http.HttpServiceTask;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.tracking.TrackService;
import com.duanqu.qupai.upload.MultipartUploadRequest;
import com.duanqu.qupai.upload.MultipartUploadTask;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.duanqu.qupai.utils.Contant;
import com.duanqu.qupai.utils.SingnatureUtils;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {
    private static AuthService instance;

    /**
     * Lazily creates one shared instance. The second null check inside the lock keeps two threads
     * from both constructing it.
     */
    public static AuthService getInstance() {
        if (instance == null) {
            synchronized (AuthService.class) {
                if (instance == null) {
                    instance = new AuthService();
                }
            }
        }
        return instance;
    }

    public static final String REQUEST_TYPE = "requestType";
    public static final String PARAM_ID = "id";
    public static final String PARAM_URL = "url";

    public static final String PARAM_METHOD = "method";
    public static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";
    public static final String PARAM_MAX_RETRIES = "maxRetries";
    public static final String PARAM_REQUEST_HEADERS = "requestHeaders";
    public static final String PARAM_FILES = "files";
    public static final String PARAM_REQUEST_PARAMETERS = "requestParameters";

    public static String NAMESPACE = "com.duanqu.qupai";
    protected Context context;
    private static final String USER_AGENT = "AuthService";

    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";
    public static final String ACTION_JSON = "qupai.action.json";

    /**
     * startAuth(Intent) acts only on intents whose action equals this namespace-plus-suffix
     * string.
     */
    protected static String getActionUpload() {
        return NAMESPACE + ACTION_UPLOAD_SUFFIX;
    }

    public static final int REQUEST_TYPE_AUTH = 0x00;

    public static int getRequestType() {
        return REQUEST_TYPE_AUTH;
    }


    protected static String authUrl = "https://auth.sdk.example";

    public void setQupaiAuthListener(QupaiAuthListener qupaiAuthListener) {
        this.qupaiAuthListener = qupaiAuthListener;
    }

    QupaiAuthListener qupaiAuthListener;

    /**
     * Posting to a main-looper Handler makes the listener call and the settings writes run on the
     * UI thread, whatever thread calls this. The response must be JSON with an accessToken string.
     * If parsing or the key lookup fails, the stack trace is printed and neither the listener nor
     * the settings are updated. The token is saved under the message key.
     */
    public void onAuthComplte(int responseCode, String responseMessage) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(responseMessage);
                    qupaiAuthListener.onAuthComplte(responseCode, jsonObject.getString("accessToken"));
                    AppGlobalSetting mAppGlobalSetting = new AppGlobalSetting(context);
                    mAppGlobalSetting.saveGlobalConfigItem("qupai.minisdk.auth.error.code", responseCode);
                    mAppGlobalSetting.saveGlobalConfigItem("qupai.minisdk.auth.error.message", jsonObject.getString("accessToken"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Unlike onAuthComplte, this saves the code and message first and only then notifies the
     * listener, on the main thread.
     */
    public void onAuthError(final int errorCode, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppGlobalSetting mAppGlobalSetting = new AppGlobalSetting(context);
                mAppGlobalSetting.saveGlobalConfigItem("qupai.minisdk.auth.error.code", errorCode);
                mAppGlobalSetting.saveGlobalConfigItem("qupai.minisdk.auth.error.message", message);
                qupaiAuthListener.onAuthError(errorCode, message);

            }
        });
    }

    private static HttpServiceTask currentTask;

    /**
     * A null intent, or one with any other action, is ignored. The matching task is run by calling
     * run() directly on the calling thread.
     */
    public void startAuth(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (getActionUpload().equals(action)) {
            currentTask = new MultipartUploadTask(this, intent);
            currentTask.run();
        }
    }

    public void startAuth(Context context, String appKey, String appsecret, String space) {


        // Kept for the callbacks, which build AppGlobalSetting from it.
        this.context = context;
        // The credentials go into static Contant fields so later code can read them without this
        // object.
        Contant.appkey = appKey;
        Contant.space = space;
        Contant.appSecret = appsecret;

        QupaiAuthTask qupaiAuthTask = new QupaiAuthTask();
        qupaiAuthTask.setAppkey(appKey);
        qupaiAuthTask.setAppsecret(appsecret);
        qupaiAuthTask.setPackageName(context.getPackageName());
        qupaiAuthTask.setSignature(SingnatureUtils.getSingInfo(context));
        qupaiAuthTask.setQuid(space);
        StartAuthTask startAuthTask = new StartAuthTask();
        startAuthTask.execute(qupaiAuthTask);
        /**
         * 确保在初始化之后，再进行加载
         */
        TrackService.getInstance().loadReordCreateInfo(context);

    }

    /**
     * Sends the credentials, package name and signature as parameters to the auth path under the
     * server URL, with up to two retries. A malformed URL is only logged, and no callback is fired
     * from here.
     */
    private class StartAuthTask extends AsyncTask<QupaiAuthTask, Void, Void> {
        @Override
        protected Void doInBackground(QupaiAuthTask... params) {
            try {
                new MultipartUploadRequest(params[0].getQuid(), ServerSettings.url(authUrl) + "/auth")
                        .addParameter("appKey", params[0].getAppkey())
                        .addParameter("appSecret", params[0].getAppsecret())
                        .addParameter("packageName", params[0].getPackageName())
                        .addParameter("signature", params[0].getSignature())
                        .addParameter("quid", params[0].getQuid())
                        .setCustomUserAgent(USER_AGENT)
                        .setMaxRetries(2)
                        .startAuth();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
