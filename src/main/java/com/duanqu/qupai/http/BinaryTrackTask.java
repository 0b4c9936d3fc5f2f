/*
 * Rebuilds a request from the extras that BinaryTrackRequest wrote, sends its JSON text as the
 * body and routes the outcome back. The public constructor sets exactly one of the two service
 * fields, and that field decides which callbacks run. The retry loop and the split between success
 * and error come from HttpServiceTask.
 */
package com.duanqu.qupai.http;

import android.content.Intent;

import com.duanqu.qupai.live.LiveService;
import com.duanqu.qupai.tracking.TrackService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs a BinaryTrackRequest and reports to the service that started it: TrackService through
 * onTrackComplte / onTrackError, LiveService through onLiveComplete / onLiveError with the
 * request type (create or play).
 */
public class BinaryTrackTask extends HttpServiceTask {

    private final TrackService _TrackService;
    private final LiveService _LiveService;
    private final int _RequestType;
    private final String _Json;

    public BinaryTrackTask(TrackService service, Intent intent) {
        this(service, null, intent);
    }

    public BinaryTrackTask(LiveService service, Intent intent) {
        this(null, service, intent);
    }

    @SuppressWarnings("unchecked")
    private BinaryTrackTask(TrackService trackService, LiveService liveService, Intent intent) {
        // A missing retry count becomes 0, meaning a single attempt.
        super(intent.getStringExtra(TrackService.PARAM_URL),
                intent.getStringExtra(TrackService.PARAM_METHOD),
                intent.getStringExtra(TrackService.PARAM_CUSTOM_USER_AGENT),
                (Map<String, String>) intent.getSerializableExtra(TrackService.PARAM_REQUEST_HEADERS),
                intent.getIntExtra(TrackService.PARAM_MAX_RETRIES, 0));
        _TrackService = trackService;
        _LiveService = liveService;
        // 0 when the extra is absent; only the LiveService callbacks use it.
        _RequestType = intent.getIntExtra(TrackService.REQUEST_TYPE, 0);
        _Json = intent.getStringExtra(TrackService.ACTION_JSON);
    }

    @Override
    protected void writeBody(HttpURLConnection conn) throws IOException {
        // No JSON: the request goes out with no body and no Content-Type.
        if (_Json == null) {
            return;
        }
        // Length is counted in UTF-8 bytes, not chars: "é" is one char but two bytes, so a char
        // count would not match what is written.
        byte[] body = _Json.getBytes(StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Must precede getOutputStream; the body then streams with this exact Content-Length
        // instead of being buffered.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onSuccess(int responseCode, String body) {
        // TrackService gets the HTTP status; LiveService gets the request type instead and no
        // status.
        if (_TrackService != null) {
            _TrackService.onTrackComplte(responseCode, body);
        } else {
            _LiveService.onLiveComplete(_RequestType, body);
        }
    }

    @Override
    protected void onError(int errorCode, String message) {
        if (_TrackService != null) {
            _TrackService.onTrackError(errorCode, message);
        } else {
            _LiveService.onLiveError(_RequestType, errorCode, message);
        }
    }

    @Override
    protected void onFailure(IOException exc) {
        // Reported as an error with NO_RESPONSE and the exception's message, which may be null.
        onError(NO_RESPONSE, exc.getMessage());
    }
}
