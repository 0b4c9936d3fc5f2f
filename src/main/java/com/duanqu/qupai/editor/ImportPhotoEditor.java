/*
 * Reuses ImportEditor's loading, grouping and deletion unchanged, pointing the query at external
 * image content instead.
 */
package com.duanqu.qupai.editor;

import android.provider.MediaStore;
import android.view.View;

/**
 * The gallery photos instead of the videos.
 */
public class ImportPhotoEditor extends ImportEditor {

    public ImportPhotoEditor(View root) {
        super(root, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
