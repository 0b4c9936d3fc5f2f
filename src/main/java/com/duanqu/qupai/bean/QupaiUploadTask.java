/*
 * Mutable record of one upload, written out as JSON through its getters and read back through its
 * setters, so every value that is saved needs both a getter and a setter. uploadId and range carry
 * the state needed to resume, and getVideoSize gives a second, read-only view of fileSize that is
 * kept out of the JSON.
 */
package com.duanqu.qupai.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One upload of a video and its thumbnail. Saved as JSON (FileDigest) after every step, so an
 * unfinished upload can be listed and resumed from its uploadId and range.
 */
public class QupaiUploadTask {
    private String uuid;
    private String videoFile;
    private String thumbnail;
    /**
     * Size in bytes; together with range it bounds what is left to send, for example a 1000-byte
     * file whose range is 400-1000 still needs bytes 400 to 999.
     */
    private long fileSize;
    /**
     * Stored as given; nothing here computes or checks it.
     */
    private String fileMd5;
    private String accessToken;
    private String quid;
    private int share;
    private String tags;
    private String description;
    /**
     * Given by the server's answer to the meta request.
     */
    private String uploadId;
    /**
     * The next byte range the server asks for, "start-end" (end exclusive).
     */
    private String range;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The size of the video, as measured when the task was created.
     */
    @JsonIgnore
    public long getVideoSize() {
        // @JsonIgnore stops Jackson from writing this value a second time as videoSize; with no
        // setter of that name, it would have nowhere to go on reading.
        return fileSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getQuid() {
        return quid;
    }

    public void setQuid(String quid) {
        this.quid = quid;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
