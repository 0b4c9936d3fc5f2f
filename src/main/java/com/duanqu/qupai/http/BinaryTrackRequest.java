/*
 * Collects the parts of one HTTP request through chainable setters and copies them into intent
 * extras under TrackService's keys. The three start methods differ only in the request type they
 * put in and the service instance that receives the intent.
 */
package com.duanqu.qupai.http;

import android.content.Intent;

import com.duanqu.qupai.live.LiveService;
import com.duanqu.qupai.tracking.TrackService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * A request whose body, if any, is one JSON text. It is handed as an intent to the service that
 * runs it (BinaryTrackTask): startTrack to TrackService, startCreateLive and startLivePlay to
 * LiveService.
 */
public class BinaryTrackRequest {

    private final String _Id;
    private final URL _Url;
    /**
     * Used when setMethod is never called.
     */
    private String _Method = "POST";
    /**
     * Keeps insertion order, and a repeated name replaces its value in place; the map goes into
     * the intent as a Serializable extra.
     */
    private final LinkedHashMap<String, String> _Headers = new LinkedHashMap<String, String>();
    private String _Json;
    private String _CustomUserAgent;
    /**
     * Default 0: one attempt and no retry.
     */
    private int _MaxRetries;

    public BinaryTrackRequest(String id, String url) throws MalformedURLException {
        _Id = id;
        // Parsed here, so a malformed URL fails at construction rather than later in the task;
        // only its string form reaches the intent.
        _Url = new URL(url);
    }

    public BinaryTrackRequest setMethod(String method) {
        _Method = method;
        return this;
    }

    public BinaryTrackRequest addHeader(String name, String value) {
        _Headers.put(name, value);
        return this;
    }

    public BinaryTrackRequest setJson(String json) {
        _Json = json;
        return this;
    }

    public BinaryTrackRequest setCustomUserAgent(String customUserAgent) {
        _CustomUserAgent = customUserAgent;
        return this;
    }

    public BinaryTrackRequest setMaxRetries(int maxRetries) {
        _MaxRetries = maxRetries;
        return this;
    }

    public void startTrack() {
        Intent intent = toIntent(TrackService.getRequestType());
        TrackService.getInstance().startUp(intent);
    }

    public void startCreateLive() {
        LiveService.getInstance().startLive(toIntent(LiveService.getRequestTypeLiveCreate()));
    }

    public void startLivePlay() {
        LiveService.getInstance().startLive(toIntent(LiveService.getRequestTypeLivePlay()));
    }

    private Intent toIntent(int requestType) {
        // The action is TrackService's upload action for every request type, the live ones
        // included.
        Intent intent = new Intent(TrackService.getActionUpload());
        intent.putExtra(TrackService.REQUEST_TYPE, requestType);
        intent.putExtra(TrackService.PARAM_TYPE, TrackService.UPLOAD_BINARY);
        intent.putExtra(TrackService.PARAM_ID, _Id);
        intent.putExtra(TrackService.PARAM_URL, _Url.toString());
        intent.putExtra(TrackService.PARAM_METHOD, _Method);
        intent.putExtra(TrackService.PARAM_REQUEST_HEADERS, _Headers);
        // A null JSON text is passed as null, and the task then sends no body.
        intent.putExtra(TrackService.ACTION_JSON, _Json);
        intent.putExtra(TrackService.PARAM_CUSTOM_USER_AGENT, _CustomUserAgent);
        intent.putExtra(TrackService.PARAM_MAX_RETRIES, _MaxRetries);
        return intent;
    }
}
