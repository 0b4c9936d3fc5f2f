/*
 * Per-project UI state stored as JSON: UI mode, active editor page and video render mode.
 * Automatic detection is off, so only the annotated accessors map to JSON, and unknown properties
 * are ignored. Getters substitute FILTER_EFFECT for missing pages, and validate fills the stored
 * fields after loading.
 */
package com.duanqu.qupai.project;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public final class UIConfiguration {

    @JsonProperty("uiMode")
    public void setUIMode(final UIMode value) {
        this._UIMode = value;
    }

    @JsonProperty("uiMode")
    public UIMode getUIMode() { return this._UIMode; }

    private UIEditorPage _ActiveEditorPage = UIEditorPage.FILTER_EFFECT;

    private UIMode _UIMode;

    @JsonProperty
    public void setActiveEditorPage(final UIEditorPage value) {
        _ActiveEditorPage = value;
    }

    @JsonProperty
    public UIEditorPage getActiveEditorPage(){
        // The getter never returns null, although the field may be null until validate or the
        // setter sets it.
        return _ActiveEditorPage == null 
                ? UIEditorPage.FILTER_EFFECT 
                : _ActiveEditorPage; 
    }

    private UIEditorPage _VideoRenderMode;

    @JsonProperty
    public UIEditorPage getVideoRenderMode() {
        return _VideoRenderMode == null
                ? UIEditorPage.FILTER_EFFECT
                : _VideoRenderMode;
    }

    @JsonProperty
    public void setVideoRenderMode(final UIEditorPage value) {
        _VideoRenderMode = value;
    }

    public boolean isRecorderMode() {
        // A mode that is not set counts as recorder mode.
        return _UIMode == null
                || _UIMode == UIMode.RECORDER;
    }

    public boolean isEditorMode() {
        return _UIMode == UIMode.EDITOR;
    }

    /**
     * Copies the raw fields, nulls included, without the getter defaults.
     */
    public void set(UIConfiguration config) {
        _UIMode = config._UIMode;
        _ActiveEditorPage = config._ActiveEditorPage;
        _VideoRenderMode = config._VideoRenderMode;
    }

    /**
     * Defaults the active page to FILTER_EFFECT, then derives a missing render mode: AUDIO_MIX
     * maps to MV, and any other page maps to itself. For example, if both are missing, both become
     * FILTER_EFFECT. Always returns true.
     */
    public boolean validate() {

        if(_ActiveEditorPage == null)
            _ActiveEditorPage = UIEditorPage.FILTER_EFFECT;

        if(_VideoRenderMode == null) {

            UIEditorPage tab = null;
            switch (_ActiveEditorPage) {
                case AUDIO_MIX:
                    tab = UIEditorPage.MV;
                    break;
                default:
                    tab = _ActiveEditorPage;
            }

            _VideoRenderMode = tab;
        }
        return true;
    }


}
