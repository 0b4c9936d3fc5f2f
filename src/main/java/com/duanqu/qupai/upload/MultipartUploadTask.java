/*
 * Uploads a multipart/form-data request built from an intent. Text fields come from one
 * serializable map, and files come from another map of field names to file paths. The constructor
 * reads the URL, method, user agent, retry count, request id and both maps. writeBody sizes the
 * whole body first, declares it as a fixed length, then streams it while reporting bytes sent.
 * Each outcome callback goes to the UploadService when one was given and otherwise to the
 * AuthService, so exactly one of the two must be non-null.
 */
package com.duanqu.qupai.upload;

import android.content.Intent;

import com.duanqu.qupai.auth.AuthService;
import com.duanqu.qupai.http.HttpServiceTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Runs a MultipartUploadRequest and reports to the service that started it: UploadService gets
 * the progress of the bytes sent and the answer under the request id, AuthService gets the answer.
 */
public class MultipartUploadTask extends HttpServiceTask {

    /**
     * Multipart framing needs CRLF; its length of 2 also counts as bytes, since it is ASCII.
     */
    private static final String LINE_END = "\r\n";

    private final UploadService _UploadService;
    private final AuthService _AuthService;
    private final String _Id;
    private final Map<String, String> _Parameters;
    private final Map<String, String> _Files;

    public MultipartUploadTask(UploadService service, Intent intent) {
        this(service, null, intent);
    }

    public MultipartUploadTask(AuthService service, Intent intent) {
        this(null, service, intent);
    }

    @SuppressWarnings("unchecked")
    private MultipartUploadTask(UploadService uploadService, AuthService authService, Intent intent) {
        // A missing retry count in the intent gives 0.
        super(intent.getStringExtra(UploadService.PARAM_URL),
                intent.getStringExtra(UploadService.PARAM_METHOD),
                intent.getStringExtra(UploadService.PARAM_CUSTOM_USER_AGENT),
                null,
                intent.getIntExtra(UploadService.PARAM_MAX_RETRIES, 0));
        _UploadService = uploadService;
        _AuthService = authService;
        _Id = intent.getStringExtra(UploadService.PARAM_ID);
        // Both maps must be present in the intent because writeBody iterates them; empty maps are
        // allowed and leave only the closing boundary line.
        _Parameters = (Map<String, String>) intent.getSerializableExtra(UploadService.PARAM_REQUEST_PARAMETERS);
        _Files = (Map<String, String>) intent.getSerializableExtra(UploadService.PARAM_FILES);
    }

    @Override
    protected void writeBody(HttpURLConnection conn) throws IOException {
        // The boundary is "----" plus 32 hex digits, 36 characters in all, and is random per
        // request so it is unlikely to occur inside a file.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

        // All text fields are encoded up front so their byte count is known before anything is
        // sent.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : _Parameters.entrySet()) {
            // A null value is sent as an empty field.
            String value = param.getValue() == null ? "" : param.getValue();
            head.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                    + value + LINE_END).getBytes(StandardCharsets.UTF_8));
        }

        // Files are only measured here and their part headers built, so the total can be fixed
        // before any file is opened for reading.
        int fileCount = _Files.size();
        byte[][] fileHeads = new byte[fileCount][];
        File[] files = new File[fileCount];
        long total = head.size();
        int i = 0;
        for (Map.Entry<String, String> entry : _Files.entrySet()) {
            files[i] = new File(entry.getValue());
            fileHeads[i] = ("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + files[i].getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END)
                    .getBytes(StandardCharsets.UTF_8);
            // Each file adds its header, its content and the CRLF after it. Example: text parts of
            // 120 bytes, one file header of 100 bytes, a 1000-byte file and a 42-byte closing line
            // give 120 + 100 + 1000 + 2 + 42 = 1264.
            total += fileHeads[i].length + files[i].length() + LINE_END.length();
            i++;
        }
        byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
        total += tail.length;

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The declared length must match the bytes written below exactly. Any change to what is
        // written must be counted above too, and a file must not change size between being
        // measured and sent.
        conn.setFixedLengthStreamingMode(total);

        OutputStream out = conn.getOutputStream();
        try {
            long sent = 0;
            head.writeTo(out);
            sent += head.size();
            for (i = 0; i < fileCount; i++) {
                out.write(fileHeads[i]);
                sent += fileHeads[i].length;
                InputStream in = new FileInputStream(files[i]);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        sent += n;
                        // Progress is reported after each buffer of file data, so the text parts
                        // and file headers only show up in the first report after them.
                        onProgress(sent, total);
                    }
                } finally {
                    in.close();
                }
                out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                sent += LINE_END.length();
            }
            out.write(tail);
            sent += tail.length;
            // This last report always has sent equal to total.
            onProgress(sent, total);
        } finally {
            // The stream is closed even when a read or write fails, and the exception still
            // propagates.
            out.close();
        }
    }

    private void onProgress(long sent, long total) {
        if (_UploadService != null) {
            _UploadService.onUploadProgress(_Id, sent, total);
        }
    }

    @Override
    protected void onSuccess(int responseCode, String body) {
        if (_UploadService != null) {
            _UploadService.onUploadComplte(_Id, responseCode, body);
        } else {
            _AuthService.onAuthComplte(responseCode, body);
        }
    }

    @Override
    protected void onError(int errorCode, String message) {
        if (_UploadService != null) {
            _UploadService.onUploadError(_Id, errorCode, message);
        } else {
            _AuthService.onAuthError(errorCode, message);
        }
    }

    @Override
    protected void onFailure(IOException exc) {
        if (_UploadService != null) {
            _UploadService.onUploadError(_Id, exc);
        } else {
            // The auth path gets the NO_RESPONSE code and only the exception's message.
            _AuthService.onAuthError(NO_RESPONSE, exc.getMessage());
        }
    }
}
