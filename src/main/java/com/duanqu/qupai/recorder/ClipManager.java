/*
 * Keeps the recorder's view of the clip list: the clips already committed to the project's primary
 * track, plus one in-progress clip held here while capturing. A recording runs onRecordStart, then
 * onRecordProgress updates, then onRecordStop, which commits the clip through the
 * ProjectConnection. Durations, counts and indexed lookups treat the in-progress clip as one extra
 * clip after the committed ones. Project replacements arrive through onChange, and each change is
 * reported to at most one list listener and one clip listener. onDestroy detaches from the
 * connection and clears the project.
 */
package com.duanqu.qupai.recorder;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.duanqu.qupai.utils.Assert;

import java.util.concurrent.TimeUnit;

public class ClipManager implements ProjectConnection.OnChangeListener {
        
    public static interface Listener {
        int EVENT_UNKNOWN       = 0;
        int EVENT_RECORD_START  = 1;
        int EVENT_RECORD_STOP   = 2;
        int EVENT_DELETE        = 3;

        void onClipListChange(ClipManager manager, int event);
    }
    public static interface OnClipChangeListener{
        void onClipChange(ClipManager manager, Clip clip);
    }

    private final ProjectConnection _Connection;

    private Project _Project;
    private int     _MaxDuration;
    private int     _MinDuration;
    /**
     * Set by onRecordStart and cleared by onRecordStop; isRecording, getClip, getClipCount and
     * getDuration all rely on it being non-null only during a capture.
     */
    private Clip    _LastClip; // uncommited clip segment

    private OnClipChangeListener _OnClipChangeListener;
    private Listener             _OnClipListChangeListener;

    public ClipManager(ProjectConnection pc) {
        _Connection = pc;
        _Connection.addOnChangeListener(this);
        _Project = _Connection.getProject();
    }

    public void setOnClipChangeListener(OnClipChangeListener listener){
        _OnClipChangeListener = listener;
    }

    public void setOnClipListChangeListener(Listener listener) {
        _OnClipListChangeListener = listener;
    }

    public Project getProject() { return _Project; }

    @Override
    public void onChange(ProjectConnection pc, Project project) {
        // A null project, as passed from onDestroy, makes getDuration and getClipCount count only
        // the in-progress clip.
        _Project = project;
        dispatchListChange(Listener.EVENT_UNKNOWN);
    }

    public void dispatchChange(){
        dispatchListChange(Listener.EVENT_UNKNOWN);
    }

    public boolean isRecording() { return _LastClip != null; }

    public void onRecordStart(Clip vb) {
        _LastClip = vb;
        // The clip is marked CAPTURING before the list listener fires, so the listener sees it in
        // that state.
        _LastClip.setState(Clip.State.CAPTURING);

        dispatchListChange(Listener.EVENT_UNKNOWN);
        Log.w("Recorder9","onRecordStart add LastClip");
    }

    public void onRecordProgress(long partTimes) {
        // partTimes is stored as the clip's whole duration so far, not added to it. This must only
        // be called between onRecordStart and onRecordStop, because _LastClip is used without a
        // null check.
        _LastClip.setDurationMilli(partTimes);
        Log.w("Recorder9", "onRecordProgress LastClip");

        dispatchClipChange(_LastClip);
    }

    public void onRecordStop(Clip vb) {
        // The stopped clip must be the one given to onRecordStart. _LastClip is cleared before
        // addClip so the clip is not counted twice, once on the track and once as the in-progress
        // clip.
        Assert.assertSame(_LastClip, vb);

        _LastClip = null;
        Log.w("Recorder9", "onRecordStop _lastClip=null");
        if (vb != null) {
            vb.setState(Clip.State.READY);
        }
        addClip(vb, Listener.EVENT_RECORD_STOP);
    }

    public void setMaxDuration(int duration) {
        _MaxDuration = duration;
    }

    public int getMaxDuration() { return _MaxDuration; }

    /**
     * For example, a 15000 ms maximum gives 15,000,000,000 ns.
     */
    public long getMaxDurationNano() { return TimeUnit.MILLISECONDS.toNanos(_MaxDuration); }

    public void setMinDuration(int duration) { _MinDuration = duration; }

    public int getMinDuration() { return _MinDuration; }

    public long getMinDurationNano() { return TimeUnit.MILLISECONDS.toNanos(_MinDuration); }

    private long getLastClipDuration() { return _LastClip == null ? 0 : _LastClip.getDurationMilli(); }

    public boolean isMinDurationReached() { return getDuration() >= _MinDuration; }

    /**
     * Committed track time plus the live capture: for example, 4000 ms on the track and a 1500 ms
     * capture gives 5500. The long sum is narrowed to int.
     */
    public int getDuration() {
        long duration_milli = _Project == null ? 0 : _Project.getPrimaryTrack().getDurationMilli();
        return (int) (duration_milli + getLastClipDuration());
    }

    public int getRemainingDuration() {
        // Clamped at zero, so an overshoot such as 15200 ms recorded against a 15000 maximum
        // yields 0 rather than -200.
        return Math.max(_MaxDuration - getDuration(), 0);
    }

    public Clip getClip(int ix) {
        Track track = _Project.getPrimaryTrack();
        // An index equal to the committed count addresses the in-progress clip, matching the extra
        // slot in getClipCount; with no capture running this returns null.
        if (ix == track.getClipCount()) return _LastClip;
        return track.getClip(ix);
    }

    public int getClipCount() {
        return (_LastClip == null ? 0 : 1) + (_Project == null ? 0 : _Project.getPrimaryTrack().getClipCount());
    }

    public void removeLastClip(Clip videoBean) {
        _Connection.removeLastClip(videoBean);
        // The DELETE event is sent only after the connection has removed the clip, so the listener
        // reads the shortened list.
        dispatchListChange(Listener.EVENT_DELETE);
    }

    /**
     * The clip listener hears about the new clip before the list listener receives the event.
     */
    private void addClip(Clip vb, int ev) {
        _Connection.addClip(vb);
        dispatchClipChange(vb);
        dispatchListChange(ev);
    }

    private void dispatchListChange(int event) {
        if (_OnClipListChangeListener != null) _OnClipListChangeListener.onClipListChange(this, event);
    }

    private void dispatchClipChange(Clip vb) {
        if (_OnClipChangeListener != null) _OnClipChangeListener.onClipChange(this, vb);
    }

    /**
     * Returns the last committed clip and ignores the in-progress one; it returns null when there
     * is no project or the track is empty.
     */
    private Clip getLastClip(){
        Clip clip;
        if(_Project == null) return null;
        Track track = _Project.getPrimaryTrack();
        if(track.isEmpty()) {
            clip = null;
        }else{
            clip = track.getLastClip();
        }
        return clip;
    }

    public boolean setLastClipSelected(boolean selected){
        Clip clip = getLastClip();
        if (clip == null) return false;
        clip.setState(selected ? Clip.State.SELECTED : Clip.State.READY);
        dispatchClipChange(clip);
        // The result equals selected whenever a committed clip exists.
        return Clip.State.SELECTED == clip.getState();
    }

    public boolean isLastClipSelected(){
        Clip clip = getLastClip();
        if (clip != null){
            return clip.getState() == Clip.State.SELECTED;
        }
        return false;
    }

    public boolean applySkinBeautifierConfig(int skinBeautifierSkinLevel , int skinBeautifierSkinMixLevel){
        // Beautifier settings attach only to a clip being captured; outside a recording nothing
        // changes and false is returned.
        if(_LastClip == null) return false;
        _LastClip.skinBeautifier = new SkinBeatifier(skinBeautifierSkinLevel ,skinBeautifierSkinMixLevel);
        return true;
    }

    public void setGeneratePreview(boolean value){
        if(null == _Project)
            return;

        _Project.setGeneratePreview(value);
    }

    public boolean getGeneratePreview(){
        if(null == _Project)
            return false;

        return _Project.getGeneratePreview();
    }

    public boolean isEditorMode() {
        return _Project == null ? false : _Project.getUIConfig().isEditorMode();
    }

    public void saveProject(UIMode ui_mode) {
        _Connection.saveProject(ui_mode);
    }

    public void saveProject() {
        saveProject(UIMode.RECORDER);
    }

    public void setProjectUri(Uri uri) {
        _Connection.setProjectUri(uri);
    }

    public void onDestroy() {
        // Unregistering comes first so no further project changes arrive; onChange then clears the
        // project and notifies the list listener once.
        _Connection.removeOnChangeListener(this);
        if(_Project != null) {
            onChange(_Connection, null);
        }
    }

    public boolean isEmpty(){ return _Connection.isEmpty(); }

    public boolean isReady(){ return _Project != null;}

    public String newFilename(String suffix) { return _Connection.newFilename(suffix); }

    public void closeProject() {
        // The project is saved in RECORDER mode before it is unloaded.
        _Connection.saveProject(UIMode.RECORDER);
        _Connection.unloadProject();
    }

    public void unloadProject(){
        _Connection.unloadProject();
    }

    public void onStart() {
        // The list is re-announced only when a project is loaded.
        if(_Project != null) {
            dispatchListChange(Listener.EVENT_UNKNOWN);
        }
    }
}
