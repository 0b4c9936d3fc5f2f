/*
 * Built by copying a session request, then filled through chained setters that return this. Mode
 * and output path stay package-visible so the render page's code can read them directly.
 */
package com.duanqu.qupai.ui.render;

import android.net.Uri;

import com.duanqu.qupai.engine.session.SessionPageRequest;

/**
 * Asks the render page to render a project. It carries the session client factory of the page it
 * was made from, the project, and the render mode RenderSession acts on: 0 export thumbnails and
 * movie, 1 preview thumbnail, 2 movie only, 3 export thumbnails only.
 */
public class RenderRequest extends SessionPageRequest {

    // Kept as a string: the request travels as a Serializable and Uri is not one.
    private String _ProjectUri;

    /**
     * 0 until setRenderMode is called.
     */
    int _RenderMode;

    /** Output file of the movie; null renders to the project's own output path. */
    String _OutputVideoPath;

    public RenderRequest(SessionPageRequest original) {
        super(original);
    }

    public RenderRequest setProject(Uri project_uri) {
        // setProject must run before getProjectUri, which parses the stored string back into a Uri
        // on each call.
        _ProjectUri = project_uri.toString();
        return this;
    }

    public Uri getProjectUri() {
        return Uri.parse(_ProjectUri);
    }

    public RenderRequest setRenderMode(int mode) {
        _RenderMode = mode;
        return this;
    }
}
