/*
 * Runs a resumable, chunked video upload as a singleton. createTask builds a task record with the
 * video's size and MD5 and saves it to a file. startPartUpload either uploads the next part, when
 * the server has already given the task an upload id, or first sends the metadata and thumbnail.
 * onUploadComplte takes a server reply, stores the returned id and range, saves the checkpoint,
 * and then either finishes or uploads the next part. uploadHash, keyed by uuid, records which
 * tasks are running, and listener callbacks are posted to the main looper, so the listener must be
 * set before any upload starts.
 */
package com.duanqu.qupai.upload;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.bean.QupaiUploadTask;
import com.duanqu.qupai.http.HttpServiceTask;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.utils.FileDigest;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService {
    /**
     * Prefix of the upload action string; getActionUpload reads it on every call, so changing it
     * also changes which intents startUp accepts.
     */
    public static String  NAMESPACE = "com.duanqu.qupai";

    private static final String USER_AGENT = "UploadService";
    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

    protected static final String PARAM_ID = "id";
    protected static final String PARAM_URL = "url";
    protected static final String PARAM_METHOD = "method";
    protected static final String PARAM_TYPE = "uploadType";
    public static final String PARAM_FILE = "file";
    public static final String PARAM_FILES = "files";
    protected static final String PARAM_REQUEST_HEADERS = "requestHeaders";
    protected static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";
    protected static final String PARAM_REQUEST_PARAMETERS = "requestParameters";
    protected static final String PARAM_MAX_RETRIES = "maxRetries";

    protected static final String UPLOAD_BINARY = "binary";
    protected static final String UPLOAD_MULTIPART = "multipart";

    public static final String REQUEST_TYPE = "requestType";
    /**
     * Holds only the task created by the latest startUp call; each call overwrites it.
     */
    private static HttpServiceTask currentTask;
    private static final int REQUEST_TYPE_UPLOAD = 1;

    /**
     * With the default NAMESPACE this returns "com.duanqu.qupai.uploadservice.action.upload".
     */
    protected static String getActionUpload() {
        return NAMESPACE + ACTION_UPLOAD_SUFFIX;
    }

    public static int getRequestType() {
        return REQUEST_TYPE_UPLOAD;
    }


    private static UploadService instance;

    /**
     * Base address passed through ServerSettings.url; the meta and part endpoint paths are
     * appended to the result.
     */
    protected static String uploadUrl = "https://upload.example";

    /**
     * Tasks in progress keyed by uuid: entries are added when an upload starts and removed on
     * completion or error, and isUploadingTask and onUploadComplte read them.
     */
    HashMap<String,Object> uploadHash=new HashMap<String,Object>();

    protected QupaiUploadListener _QupaiUploadListener;
    /**
     * The context from the latest createTask or startPartUpload call, used later by callbacks to
     * save or delete task files.
     */
    private Context _context;
    /**
     * Lazy creation, checked again under the class lock so that threads racing past the first
     * check still build only one instance.
     */
    public static UploadService getInstance() {
        if(instance == null) {
            synchronized (UploadService.class) {
                if (instance == null) {
                    instance = new UploadService();
                }
            }
        }
        return instance;
    }
    /**
     * Private constructor
     */
    private UploadService() {
    }

    /**
     * 设置上传侦听
     * @param listener
     */
    public void setQupaiUploadListener(QupaiUploadListener listener){
        this._QupaiUploadListener = listener;
    }

    /**
     * 新建上传任务
     */
    public QupaiUploadTask createTask(Context context, String uuid, File videofile, File thumbnail,
                               String accessToken, String quid, int share, String tags, String description) {
        _context = context;
        QupaiUploadTask mQupaiUploadTask = new QupaiUploadTask();
        mQupaiUploadTask.setUuid(uuid);
        mQupaiUploadTask.setVideoFile(videofile.getPath());
        mQupaiUploadTask.setThumbnail(thumbnail.getPath());
        // Size and MD5 cover the whole video and are computed now; StartUploadFilesTask later
        // sends them with the metadata.
        mQupaiUploadTask.setFileSize(videofile.length());
        mQupaiUploadTask.setFileMd5(FileDigest.getFileMD5(videofile));
        mQupaiUploadTask.setAccessToken(accessToken);
        mQupaiUploadTask.setQuid(quid);
        mQupaiUploadTask.setShare(share);
        mQupaiUploadTask.setTags(tags);
        mQupaiUploadTask.setDescription(description);
        // Saving the task lets checkUploadListTask find it again for a resume.
        FileDigest.saveJsonFile( context,  mQupaiUploadTask);
        return mQupaiUploadTask;
    }

    /**
     * 开始上传文件
     */
    public void startUp(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            // Only the upload action with the multipart type is acted on; any other intent is
            // ignored, and run() executes on the calling thread.
            if (getActionUpload().equals(action)) {
                final String type = intent.getStringExtra(PARAM_TYPE);

                if (UPLOAD_MULTIPART.equals(type)) {
                    currentTask = new MultipartUploadTask(this, intent);
                    currentTask.run();
                }

            }
        }

    }


    /**
     *   开始分片上传
     *  @param mQupaiUploadTask
     */
    public void startPartUpload(Context context,QupaiUploadTask mQupaiUploadTask) {
        _context = context;

        // A non-empty upload id means the server already knows this task, so the upload resumes
        // from the saved range; otherwise the metadata goes first, and its reply supplies the id
        // and range.
        if(!TextUtils.isEmpty(mQupaiUploadTask.getUploadId())){
            uploadHash.put(mQupaiUploadTask.getUuid(), mQupaiUploadTask);
            UploadFilesTask mUploadFilesTask = new UploadFilesTask();
            mUploadFilesTask.execute(mQupaiUploadTask);
        }else{
            startUpload(mQupaiUploadTask);
        }
    }

    /**
     * 是否正在上传
     * @param mQupaiUploadTask
     * @return
     */
    public boolean isUploadingTask(QupaiUploadTask mQupaiUploadTask){
        // True only while uploadHash holds an entry for the task's uuid.
        if(uploadHash.get(mQupaiUploadTask.getUuid())!=null){
            return true;
        }
        return false;
    }

    /**
     * 清除上传任务
     * @param context
     * @return
     */
    public boolean clearUploadTask(Context context){
        return FileDigest.deleteJsonFile(context);
    }
    /**
     * 开始上传文件
     */
    public void startUpload(QupaiUploadTask mQupaiUploadTask) {

        // The task is registered before the background task starts, so onUploadComplte can find it
        // by uuid.
        uploadHash.put(mQupaiUploadTask.getUuid(), mQupaiUploadTask);
        StartUploadFilesTask mStartUploadFilesTask = new StartUploadFilesTask();
        mStartUploadFilesTask.execute(mQupaiUploadTask);
    }


    /**
     * 获取上传列表
     * @param context
     * @return
     */
    public List<QupaiUploadTask> checkUploadListTask(Context context) {
        return FileDigest.getUploadTaskList( context);
    }

    public void onUploadProgress(String uploadId, long uploadedBytes, long totalBytes) {
    }

    /**
     * uploadId is used as the key into uploadHash, so it must be the uuid the request was created
     * with.
     */
    public void onUploadComplte(final String uploadId,final int responseCode,final String responseMessage) {
        try {
            JSONObject json=new JSONObject(responseMessage);

            UploadFilesTask mUploadFilesTask = new UploadFilesTask();

            final QupaiUploadTask mQupaiUploadTask=(QupaiUploadTask) uploadHash.get(uploadId);
            // getString throws JSONException when id or range is absent, which sends control to
            // the catch block below.
            mQupaiUploadTask.setUploadId(json.getString("id"));
            mQupaiUploadTask.setRange(json.getString("range"));

            //上传完成后保存断点，支持断点续传
            FileDigest.saveJsonFile( _context,  mQupaiUploadTask);
            // range[0] is compared with the video size: with a size of 500000, a range[0] of
            // 500000 finishes the task, while 204800 reports progress and starts the next part.
            final long[] range =FileDigest.getCuteRange(mQupaiUploadTask.getRange());
            long reachSize=range[0];
            long totalSize=mQupaiUploadTask.getVideoSize();
            // Listener callbacks are posted to the main looper, so they run on the UI thread.
            Handler retHandler=new Handler(Looper.getMainLooper());
            Runnable handlerRunnable=null;
            if(reachSize==totalSize){
                handlerRunnable=new Runnable(){
                    @Override
                    public void run() {
                        // Removing the entry and the saved task file ends the task, so it can no
                        // longer be resumed.
                        uploadHash.remove(uploadId);
                        FileDigest.deleteTaskFile(_context, uploadId);
                        _QupaiUploadListener.onUploadComplte(uploadId, responseCode, responseMessage);
                    }
                };
            }else{
                handlerRunnable=new Runnable(){
                    @Override
                    public void run() {
                        _QupaiUploadListener.onUploadProgress(mQupaiUploadTask.getUuid(),range[0],mQupaiUploadTask.getVideoSize());
                    }
                };
                // The next part starts at once, so its upload runs alongside the posted progress
                // callback.
                mUploadFilesTask.execute(mQupaiUploadTask);
            }
            retHandler.post(handlerRunnable);
        } catch (JSONException e) {
            // A body that is not JSON but is not empty is treated as final success. Progress is
            // reported as 100 of 100 before completion. Any other body, such as JSON without the
            // id or the range, is an error, and the saved task stays for a resume.
            if(!TextUtils.isEmpty(responseMessage) && !responseMessage.startsWith("{")){
                Handler retHandler=new Handler(Looper.getMainLooper());
                retHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        uploadHash.remove(uploadId);
                        FileDigest.deleteTaskFile(_context, uploadId);
                        _QupaiUploadListener.onUploadProgress(uploadId,100L,100L);
                        _QupaiUploadListener.onUploadComplte(uploadId, responseCode, responseMessage);
                    }
                });
            } else {
                postUploadError(uploadId, e);
            }
        }
    }

    /**
     * Unlike postUploadError, this calls the listener directly on the caller's thread.
     */
    public void onUploadError(String taskID, int errorCode, String errorText){
        uploadHash.remove(taskID);
        _QupaiUploadListener.onUploadError(taskID,errorCode,errorText);
    }


   /**
    * Every exception is reported with the fixed code 100001 and the exception's message.
    */
   void onUploadError(String uploadId,Exception exc){
       uploadHash.remove(uploadId);
       _QupaiUploadListener.onUploadError(uploadId,100001,exc.getMessage());
    }

    /**
     * Used from background threads and from the JSON failure path, so that error callbacks reach
     * the listener on the main thread.
     */
    private void postUploadError(final String uploadId, final Exception exc) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUploadError(uploadId, exc);
            }
        });
    }



    /**
     * Cuts the part given by the saved range out of the video, hashes that part and sends it to
     * the part endpoint together with the task's id and range.
     */
    private class UploadFilesTask extends AsyncTask<QupaiUploadTask, Void, QupaiUploadTask> {

        @Override
        protected QupaiUploadTask doInBackground(QupaiUploadTask... params) {
            try {
                long[] range=new long[2];
                range=FileDigest.getCuteRange(params[0].getRange());
                // range[0] and range[1] are passed as the start and end of the slice.
                File partfile=FileDigest.cuteFile(new File(params[0].getVideoFile()),range[0],range[1]);
                MultipartUploadRequest request = new MultipartUploadRequest(params[0].getUuid(), ServerSettings.url(uploadUrl) + "/content/part/upload");
                request.addFileToUpload(partfile.getPath(), "video")
                        .addParameter("accessToken", params[0].getAccessToken())
                        .addParameter("quid", params[0].getQuid())
                        .addParameter("id", params[0].getUploadId() == null ? "123" : params[0].getUploadId())
                        .addParameter("range", params[0].getRange() == null ? "0-204800" : params[0].getRange())
                        .addParameter("md5", "" + FileDigest.getFileMD5(partfile))
                        .setCustomUserAgent(USER_AGENT)
                        .setMaxRetries(2)
                        .startUpload();
            } catch (final FileNotFoundException exc) {

                Log.e("upload", exc.getMessage());
                postUploadError(params[0].getUuid(), exc);

            } catch (final IllegalArgumentException exc) {

                Log.e("upload", "Missing some arguments. " + exc.getMessage());
                postUploadError(params[0].getUuid(), exc);

            } catch (final MalformedURLException exc) {

                Log.e("upload", exc.getMessage());
                postUploadError(params[0].getUuid(), exc);

            }
            // The task is returned even after a failure. Failures are logged and reported
            // through onUploadError.
            return params[0];
        }

        @Override
        protected void onPostExecute(QupaiUploadTask bean) {
            super.onPostExecute(bean);
        }
    }

    /**
     * Sends the metadata step: the thumbnail plus the whole video's size, MD5, share flag, tags
     * and description, with no video data.
     */
    private class StartUploadFilesTask extends AsyncTask<QupaiUploadTask, Void, Void> {
        @Override
        protected Void doInBackground(QupaiUploadTask... doparams) {
            try {

                MultipartUploadRequest request = new MultipartUploadRequest(doparams[0].getUuid(), ServerSettings.url(uploadUrl) + "/content/meta/upload");

                request.addFileToUpload(doparams[0].getThumbnail(), "thumbnail")
                        .addParameter("size", "" + doparams[0].getFileSize())
                        .addParameter("accessToken", doparams[0].getAccessToken())
                        .addParameter("quid", doparams[0].getQuid())
                        .addParameter("share", "" + doparams[0].getShare())
                        .addParameter("md5", "" + doparams[0].getFileMd5())
                        .addParameter("tags", doparams[0].getTags())
                        .addParameter("description", doparams[0].getDescription())
                        .setCustomUserAgent(USER_AGENT)
                        .setMaxRetries(2)
                        .startUpload();

            } catch (final FileNotFoundException exc) {

                // Failures are logged at debug level here, whereas UploadFilesTask logs at error
                // level, and both report them through postUploadError.
                Log.d("upload", exc.getMessage());
                postUploadError(doparams[0].getUuid(), exc);

            } catch (final IllegalArgumentException exc) {

                Log.d("upload", "Missing some arguments. " + exc.getMessage());
                postUploadError(doparams[0].getUuid(), exc);

            } catch (final MalformedURLException exc) {

                Log.d("upload", exc.getMessage());
                postUploadError(doparams[0].getUuid(), exc);

            }

            return null;
        }

    }

}
