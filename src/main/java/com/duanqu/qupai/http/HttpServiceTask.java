/*
 * Runs a connect-and-send loop, then sorts the final answer. Subclasses supply the body through
 * writeBody and get exactly one of onSuccess, onError or onFailure per run(), all on the caller's
 * thread once the network work is over.
 */
package com.duanqu.qupai.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request (HttpURLConnection), run on the thread that calls run(). When no answer comes
 * back it tries again, up to maxRetries more times. A 2xx answer goes to onSuccess; any
 * other answer goes to onError with the "code" and "message" of its JSON body, or else with the
 * HTTP status and the body; a request that never got an answer goes to onFailure.
 */
public abstract class HttpServiceTask implements Runnable {

    /**
     * The error code given when no answer came back.
     */
    protected static final int NO_RESPONSE = -1;

    private final String _Url;
    private final String _Method;
    private final String _UserAgent;
    private final Map<String, String> _Headers;
    private final int _MaxRetries;

    protected HttpServiceTask(String url, String method, String userAgent,
                              Map<String, String> headers, int maxRetries) {
        _Url = url;
        _Method = method;
        _UserAgent = userAgent;
        _Headers = headers;
        _MaxRetries = maxRetries;
    }

    @Override
    public void run() {
        // Assigned only just before the break, so both are set whenever the loop exits normally.
        int code;
        String body;
        // Example: maxRetries 2 allows attempts 0, 1 and 2, so at most three tries; a negative
        // value still tries once.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection conn = null;
            try {
                // A fresh connection on each attempt; a malformed URL is also an IOException, so
                // it is retried like a network failure.
                conn = (HttpURLConnection) new URL(_Url).openConnection();
                conn.setRequestMethod(_Method);
                if (_UserAgent != null) {
                    conn.setRequestProperty("User-Agent", _UserAgent);
                }
                if (_Headers != null) {
                    for (Map.Entry<String, String> header : _Headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                writeBody(conn);
                // Any answer at all, even a 500, ends the loop; only IOExceptions are retried.
                code = conn.getResponseCode();
                // Below 400 the normal stream is read, otherwise the error stream; the error
                // stream can be null, which read turns into an empty body.
                body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                break;
            } catch (IOException e) {
                if (attempt >= _MaxRetries) {
                    onFailure(e);
                    return;
                }
            } finally {
                // Runs after every attempt, including the one that breaks, so no connection is
                // left open.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // A 3xx that reaches here, such as a redirect that was not followed, counts as an error.
        if (code >= 200 && code < 300) {
            onSuccess(code, body);
            return;
        }
        try {
            // A 500 with a body like {"code":1001,"message":"busy"} gives onError(1001, "busy");
            // an empty or non-JSON body, or one missing either key, falls back to the HTTP status
            // and the raw body.
            JSONObject json = new JSONObject(body);
            onError(json.getInt("code"), json.getString("message"));
        } catch (JSONException e) {
            onError(code, body);
        }
    }

    /**
     * Sets what the request sends, if anything, and writes it.
     */
    protected abstract void writeBody(HttpURLConnection conn) throws IOException;

    protected abstract void onSuccess(int responseCode, String body);

    protected abstract void onError(int errorCode, String message);

    protected abstract void onFailure(IOException exc);

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
