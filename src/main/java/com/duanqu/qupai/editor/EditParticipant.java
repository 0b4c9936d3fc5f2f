/*
 * Base class for the editor's pages. Each hook is empty or returns true, so a page overrides only
 * the steps it needs. requestExport is the only hook that returns a value, and scrollTo(AssetID)
 * reduces the asset to its uid.
 */
package com.duanqu.qupai.editor;

import android.view.View;

import com.duanqu.qupai.asset.AssetID;

/**
 * One page of the editor (MV, music, overlays ...) as EditorSession drives it: it is made active
 * or inactive with its tab, follows the fragment's lifecycle, flushes its state on save and may
 * hold back an export. Every step does nothing unless the page overrides it.
 */
public abstract class EditParticipant {

    public void setActive(boolean active) {
    }

    /**
     * A tap on the editor's root view while this page is active.
     */
    public void onClick(View v) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Writes the page's pending state into the project before it is saved.
     */
    public void onSave() {
    }

    /**
     * @return false to keep the project from being exported now
     */
    public boolean requestExport() {
        return true;
    }

    public void scrollTo(AssetID asset_id) {
        // Pages override the uid form only; this one forwards to it.
        scrollTo(asset_id.getUID());
    }

    /**
     * Shows the item with the asset uid (see AssetID.getUID).
     */
    public void scrollTo(long uid) {
    }
}
