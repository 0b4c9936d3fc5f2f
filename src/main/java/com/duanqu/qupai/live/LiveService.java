/*
 * Sends two HTTP GET requests, create-live and play-live, from AsyncTask background threads, and
 * delivers their results to the registered listeners on the main thread. onLiveComplete and
 * onLiveError turn a result into a Message whose what code and Bundle keys select a handler
 * branch, and that branch then parses or forwards the data. The service is a lazily created
 * singleton, and both listeners must be set before a result arrives, because the handler calls
 * them without a null check.
 */
package com.duanqu.qupai.live;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.http.BinaryTrackRequest;
import com.duanqu.qupai.http.BinaryTrackTask;
import com.duanqu.qupai.http.HttpServiceTask;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveService {

    /**
     * 生成直播用户信息
     */
    CreateLiveListener _CreateLiveListener;

    /**
     * 直播流拉取信息
     */
    LiveplayListener _LiveplayListener;
    public void setLiveplayListener(LiveplayListener LiveplayListener){
        this._LiveplayListener = LiveplayListener;
    }

    public void setCreateLiveListener(CreateLiveListener createLiveListener){
        this._CreateLiveListener = createLiveListener;
    }

    /**
     * The unlocked first check skips locking once the instance exists, and the second check inside
     * the lock stops two threads from each creating one.
     */
    public static LiveService getInstance() {
        if (instance == null) {
            synchronized (LiveService.class) {
                if (instance == null) {
                    instance = new LiveService();
                }
            }
        }
        return instance;
    }

    private static LiveService instance;
    /**
     * 当前任务
     */
    private static HttpServiceTask currentTask;

    /**
     * 默认HttpUrlConnectionCustomUserAgent请求描述符
     */
    private static final String USER_AGENT = "Android/1.2.0";

    // 拉取直播流请求类型

    private static final int REQUEST_TYPE_LIVE_PLAY = 4;

    // 创建直播流请求类型

    private static final int REQUEST_TYPE_LIVE_CREATE = 3;

    // 成功回调

    private static final int CREATE_LIVE_COMPLETE = 0;

    /**
     * Message codes 0 to 3 form their own range, separate from request types 3 and 4, and only
     * pick the handler branch.
     */
    private static final int PALY_LIVE_COMPLETE = 1;

    // 失败回调

    private static final int CREATE_LIVE_Error = 2;

    private static final int PALY_LIVE_Error = 3;

    public static final String REQUEST_TYPE = "requestType";

    /**
     * onLiveComplete and onLiveError compare against request types 3 and 4; both methods ignore
     * any other value.
     */
    public static int getRequestTypeLiveCreate(){
        return REQUEST_TYPE_LIVE_CREATE;
    }
    public static int getRequestTypeLivePlay(){
        return REQUEST_TYPE_LIVE_PLAY;
    }

    /**
     * 启动直播请求任务
     * @param intent
     */
    public void startLive(Intent intent){
        // A null intent does nothing. Otherwise the task is kept in currentTask and invoked
        // through a direct run() call on the calling thread.
        if (intent != null) {
          currentTask = new BinaryTrackTask(getInstance(), intent);
            currentTask.run();
        }

    }

    /**
     * 创建直播流
     * @param accessToken
     * @param streamName
     * @param liveUrl
     */
    public void createLive(String accessToken, String streamName, String liveUrl){
        StartLiveCreateTask startLiveCreateTask = new StartLiveCreateTask();
        // The order matters: the background task reads index 0 as the token, 1 as the stream name
        // and 2 as the base address.
        String [] parms = { accessToken, streamName, liveUrl };
        startLiveCreateTask.execute(parms);
    }

    /**
     * 获取直播流
     * @param accessToken
     * @param streamName
     * @param liveUrl
     */
    public void getLivePlay(String accessToken, String streamName, String liveUrl){
        StartLivePalyTask livePalyTask = new StartLivePalyTask();
        String [] parms = { accessToken, streamName, liveUrl };
        livePalyTask.execute(parms);
    }

    /**
     * 创建直播流任务
     */
    private class StartLiveCreateTask extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // The address is built by plain concatenation with no encoding. For example, a
                // base B, token t and name s give B/live/create?accessToken=t&streamName=s, and
                // the token is also passed separately as the first argument.
                new BinaryTrackRequest(params[0],
                        params[2] + "/live/create?"  +
                                "accessToken=" + params[0] + "&streamName=" + params[1]
                )
                        .setMethod("GET")
                        .setCustomUserAgent(USER_AGENT)
                        .setMaxRetries(2)
                        .startCreateLive();
            } catch (MalformedURLException e) {
                // A malformed address is only printed, and no listener callback is produced from
                // here.
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * 拉流任务
     */

    private class StartLivePalyTask extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // The same request as create, but against /live/play and finished with
                // startLivePlay.
                new BinaryTrackRequest(params[0],
                        params[2] + "/live/play?"  +
                                "accessToken=" + params[0] + "&streamName=" + params[1]
                )
                        .setMethod("GET")
                        .setCustomUserAgent(USER_AGENT)
                        .setMaxRetries(2)
                        .startLivePlay();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * The handler is bound to the main looper, so listener callbacks run on the UI thread no
     * matter which thread called onLiveComplete or onLiveError.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case CREATE_LIVE_COMPLETE:
                    try {
                        // A create response must be JSON with the string fields push and pull. If
                        // parsing or either field lookup fails, the exception is printed and no
                        // listener method is called.
                        JSONObject jsonObject = new JSONObject(bundle.getString("createLive"));
                        _CreateLiveListener.onCreateLiveSuccess(jsonObject.getString("push"),jsonObject.getString("pull"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case PALY_LIVE_COMPLETE:
                    // The play response is forwarded as raw text, without parsing.
                    _LiveplayListener.onGetLivePlaySuccess(bundle.getString("palyLive"));
                    break;
                case CREATE_LIVE_Error:
                    _CreateLiveListener.onCreateLiveError(bundle.getInt("createLiveErrorCode"),bundle.getString("createLiveMessage"));
                    break;
                case PALY_LIVE_Error:
                    _LiveplayListener.onGetLivePlayError(bundle.getInt("palyLiveErrorCode"),bundle.getString("palyLiveMessage"));
                    break;
            }
        }
    };
    /**
     * The Bundle keys written here must match the ones handleMessage reads exactly, or the
     * listener receives null.
     */
    public void onLiveComplete(int liveType, String responseMessage) {
        if(liveType==getRequestTypeLiveCreate()){
            Message message=new Message();
            Bundle bundle=new Bundle();
            bundle.putString("createLive",responseMessage);
            message.setData(bundle);
            message.what=CREATE_LIVE_COMPLETE;
            handler.sendMessage(message);
        }else if(liveType==getRequestTypeLivePlay()){
            Message message=new Message();
            Bundle bundle=new Bundle();
            bundle.putString("palyLive",responseMessage);
            message.setData(bundle);
            message.what=PALY_LIVE_COMPLETE;
            handler.sendMessage(message);
        }

    }
    /**
     * Mirrors onLiveComplete, with an int code and a message stored under separate keys for each
     * request type.
     */
    public void onLiveError(int liveType, int errorCode, String message) {
        if(liveType==getRequestTypeLiveCreate()) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("createLiveErrorCode", errorCode);
            bundle.putString("createLiveMessage", message);
            msg.setData(bundle);
            msg.what = CREATE_LIVE_Error;
            handler.sendMessage(msg);
        }else if(liveType==getRequestTypeLivePlay()){
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("palyLiveErrorCode", errorCode);
            bundle.putString("palyLiveMessage", message);
            msg.setData(bundle);
            msg.what = PALY_LIVE_Error;
            handler.sendMessage(msg);
        }

    }
}
