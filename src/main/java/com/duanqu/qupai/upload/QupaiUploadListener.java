/*
 * Receives an upload's progress in bytes and its final result: success with an HTTP response code
 * and text, or an error with a code and message.
 */
package com.duanqu.qupai.upload;

/**
 * UploadService's callbacks, on the main thread, each with the task's uuid.
 */
public interface QupaiUploadListener {

    void onUploadProgress(String uuid, long uploadedBytes, long totalBytes);

    void onUploadComplte(String uuid, int responseCode, String responseMessage);

    void onUploadError(String uuid, int errorCode, String message);
}
