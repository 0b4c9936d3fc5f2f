package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.engine.session.SessionClientFactory;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.impl.QupaiServiceImpl;
import com.duanqu.qupai.sdk.app.VideoSessionClientImpl;

import java.io.Serializable;

/**
 * What the app asks of one recording session started through android.app.QupaiServiceImpl: the
 * session settings, the project to open (null for a new one) and the intent to start when done.
 */
public class EditorCreateInfo implements Serializable {

    /**
     * Hands out the SDK's shared session client, with the session settings of the EditorCreateInfo
     * that started the page.
     */
    public static final class SessionClientFactoryImpl extends SessionClientFactory {
        @Override
        public VideoSessionClient createSessionClient(Context context, Serializable data) {
            final VideoSessionClient client =
                    new QupaiServiceImpl.SessionClientFactoryImpl().createSessionClient(context, data);
            if (data != null) {
                ((VideoSessionClientImpl) client).setCreateInfo((VideoSessionCreateInfo) data);
            }
            return client;
        }
    }

    private final VideoSessionCreateInfo _SessionCreateInfo;

    // Uri and Intent are not Serializable; they travel in the intent: the uri as its data, which
    // the caller sets, the next intent through putExtra.
    private final transient Uri _FileUri;
    private transient Intent _NextIntent;

    private long _DurationNano;
    private int _OutputThumbnailWidth;
    private int _OutputThumbnailHeight;

    public EditorCreateInfo(VideoSessionCreateInfo session_create_info, Uri project_uri) {
        _SessionCreateInfo = session_create_info;
        _FileUri = project_uri;
    }

    public VideoSessionCreateInfo get_SessionCreateInfo() {
        return _SessionCreateInfo;
    }

    /**
     * The project to open; null starts a new one.
     */
    public Uri getFileUri() {
        return _FileUri;
    }

    public void setDurationNano(long value) {
        _DurationNano = value;
    }

    public void setNextIntent(Intent intent) {
        _NextIntent = intent;
    }

    public void setOutputThumbnailSize(int width, int height) {
        _OutputThumbnailWidth = width;
        _OutputThumbnailHeight = height;
    }

    /**
     * Writes the intent to start after the session, where VideoActivity reads it.
     */
    public void putExtra(Intent intent) {
        intent.putExtra(VideoActivity.KEY_NEXT, _NextIntent);
    }
}
