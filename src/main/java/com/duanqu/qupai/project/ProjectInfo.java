/*
 * Copies a Project's uri, time stamp, type, duration and thumbnail file into final fields, and
 * fills a new Matrix from the first primary-track clip so the thumbnail can be drawn the way that
 * clip is shown.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;

/**
 * What the project list knows of one saved project: taken from the project when it is saved or
 * loaded, so it does not change with the project afterwards.
 */
public class ProjectInfo {

    private final Uri _Uri;
    private final long _Timestamp;
    private final int _Type;
    private final long _DurationNano;
    private final File _ThumbnailFile;
    private final Matrix _DisplayMatrix;

    public ProjectInfo(Project project) {
        // Each value is read once here, and no field keeps the Project, so this object holds no
        // reference to it afterwards.
        _Uri = project.getUri();
        _Timestamp = project.getTimestamp();
        _Type = project.getType();
        _DurationNano = project.getDurationNano();
        _ThumbnailFile = project.getThumbnailFile();

        // The thumbnail is taken from the first clip, so its display matrix goes with it.
        final Track track = project.getPrimaryTrack();
        // The empty check keeps getClip(0) from being called on a track with no clips.
        if (track.isEmpty()) {
            _DisplayMatrix = null;
        } else {
            _DisplayMatrix = new Matrix();
            track.getClip(0).getDisplayMatrix(_DisplayMatrix);
        }
    }

    /**
     * The project file, which is also the key of the project in the list.
     */
    public Uri getUri() {
        return _Uri;
    }

    public long getTimestamp() {
        return _Timestamp;
    }

    /**
     * Project.TYPE_VIDEO or Project.TYPE_PHOTO.
     */
    public int getType() {
        return _Type;
    }

    public long getDurationNano() {
        return _DurationNano;
    }

    public File getThumbnailFile() {
        return _ThumbnailFile;
    }

    /**
     * Null for a project without clips.
     */
    public Matrix getDisplayMatrix() {
        return _DisplayMatrix;
    }
}
