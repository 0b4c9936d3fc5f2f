/*
 * Builder for a multipart POST. The constructor fixes the id and parses the URL, and chained
 * setters collect parameters, files, a user agent and a retry count. Either start method turns all
 * of that into an intent for its service. Both go through toIntent and differ only in the action
 * string and request type.
 */
package com.duanqu.qupai.upload;

import android.content.Intent;

import com.duanqu.qupai.auth.AuthService;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * A multipart/form-data POST of parameters and files. It is handed as an intent to the service
 * that runs it (MultipartUploadTask): startUpload to UploadService, startAuth to AuthService.
 */
public class MultipartUploadRequest {

    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

    private final String _Id;
    private final URL _Url;
    /**
     * LinkedHashMaps keep insertion order, and a repeated name overwrites the earlier value in its
     * original slot.
     */
    private final LinkedHashMap<String, String> _Parameters = new LinkedHashMap<String, String>();
    /**
     * Parameter name to file path.
     */
    private final LinkedHashMap<String, String> _Files = new LinkedHashMap<String, String>();
    private String _CustomUserAgent;
    private int _MaxRetries;

    /**
     * A malformed url throws here, so every constructed request holds a parsed URL.
     */
    public MultipartUploadRequest(String id, String url) throws MalformedURLException {
        _Id = id;
        _Url = new URL(url);
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        // Checked at add time: a missing path or a directory throws FileNotFoundException and
        // leaves the request unchanged.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        // Keyed by parameter name, so two files added under one name keep only the last path.
        _Files.put(parameterName, path);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        _Parameters.put(name, value);
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String customUserAgent) {
        _CustomUserAgent = customUserAgent;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        _MaxRetries = maxRetries;
        return this;
    }

    public void startUpload() {
        // UploadService supplies both the action and the request type.
        UploadService.getInstance().startUp(toIntent(UploadService.getActionUpload(), UploadService.getRequestType()));
    }

    public void startAuth() {
        // The action is built from AuthService's namespace, so the same extras reach that service
        // under its own action.
        AuthService.getInstance().startAuth(toIntent(AuthService.NAMESPACE + ACTION_UPLOAD_SUFFIX, AuthService.getRequestType()));
    }

    private Intent toIntent(String action, int requestType) {
        Intent intent = new Intent(action);
        // Both paths use UploadService's extra keys. The maps go in as Serializable values; an
        // unset user agent goes in as null and an unset retry count as 0.
        intent.putExtra(UploadService.REQUEST_TYPE, requestType);
        intent.putExtra(UploadService.PARAM_TYPE, UploadService.UPLOAD_MULTIPART);
        intent.putExtra(UploadService.PARAM_ID, _Id);
        intent.putExtra(UploadService.PARAM_URL, _Url.toString());
        intent.putExtra(UploadService.PARAM_METHOD, "POST");
        intent.putExtra(UploadService.PARAM_REQUEST_PARAMETERS, _Parameters);
        intent.putExtra(UploadService.PARAM_FILES, _Files);
        intent.putExtra(UploadService.PARAM_CUSTOM_USER_AGENT, _CustomUserAgent);
        intent.putExtra(UploadService.PARAM_MAX_RETRIES, _MaxRetries);
        return intent;
    }
}
