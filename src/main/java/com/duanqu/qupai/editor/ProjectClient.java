/*
 * Wraps the Project held by a ProjectConnection for the editor: it mirrors the connection's
 * current project, applies edits such as color effect, MV, audio mix, volume, dubbing removal and
 * editor page, and tells one registered listener which aspects changed through a bit mask. Some
 * setters notify at once, while others only OR bits into _DirtyBits, which commit() later delivers
 * in a single call. It remembers which music was picked for each MV, drops audio-mix overrides
 * whose music no longer resolves in the asset repository, and serializes scene and sound
 * descriptions to JSON through its two factories. The constructor registers as a connection
 * listener, so onDestroy must be called to unregister it.
 */
package com.duanqu.qupai.editor;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.project.SoundProject;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectUtil;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.project.UIConfiguration;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.scene.Scene;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProjectClient implements ProjectConnection.OnChangeListener {

    private static final String TAG = "ProjectClient";
    private static final int CURRENT_VERSION = 1;

    public ProjectClient(
            ProjectConnection conn,
            AssetRepository data_provider,
            SceneFactory.Client scene_client,
            SoundProjectFactory.Client sound_client,
            JSONSupport json
    ){
        _Connection = conn;
        _Repo = data_provider;
        _JSON = json;
        _SceneFactory = new SceneFactory(scene_client);
        _SoundFactory = new SoundProjectFactory(sound_client);

        // The listener is registered before the first onChange call so the current project is
        // picked up at once. No client listener can be set yet, so that first notification reaches
        // nobody.
        _Connection.addOnChangeListener(this);
        onChange(_Connection, _Connection.getProject());
    }

    public ProjectConnection getConnection() { return _Connection; }

    private final ProjectConnection _Connection;
    private final AssetRepository _Repo;
    private final JSONSupport _JSON;

    /**
     * Each flag is a distinct power of two so flags can be OR-ed into one mask. CHANGE_BIT_ALL
     * sets every non-sign bit, so a test against any single flag matches it.
     */
    public static final int CHANGE_BIT_AUDIO_MIX_WEIGHT  = 1;
    public static final int CHANGE_BIT_AUDIO_MIX         = 2;
    public static final int CHANGE_BIT_COLOR_EFFECT      = 4;
    public static final int CHANGE_BIT_MV                = 8;
    public static final int CHANGE_BIT_DIY_ANIMATION     = 16;
    public static final int CHANGE_BIT_DUBBING           = 32;
    public static final int CHANGE_BIT_ALL               =0x7FFFFFFF;

    /**
     * Maps each MV asset to the music chosen for it, so choosing that MV again reuses the earlier
     * music instead of a new random draw.
     */
    private HashMap<AssetID,AssetID > _UsedMvMusicList = new HashMap<AssetID,AssetID >();

    /**
     * Keeps only the first non-null music for an MV; a null stored value counts as absent and is
     * overwritten. Example: setMvMusic(A, m1) returns true, then setMvMusic(A, m2) returns false
     * and getMvMusic(A) still gives m1.
     */
    public boolean setMvMusic(AssetID mv,AssetID music){
        if(_UsedMvMusicList.containsKey(mv)&&_UsedMvMusicList.get(mv)!=null){
            return false;
        }
        _UsedMvMusicList.put(mv,music);
        return true;
    }
    public AssetID getMvMusic(AssetID mv){
     return _UsedMvMusicList.get(mv);
    }

    public HashMap<AssetID,AssetID> getUsedMvMusicList() {
        return _UsedMvMusicList;
    }

    /**
     * Replaces the reference itself, so later setMvMusic calls write into the caller's map.
     */
    public void setUsedMvMusicList(HashMap<AssetID,AssetID> usedMvMusicList) {
        this._UsedMvMusicList = usedMvMusicList;
    }

    /**
     * Acts only when the project has an MV and no audio mix: it passes the project's current
     * random music to addAudioMixOverride.
     */
    public void saveRandomMusic(){
        if(_Project != null && _Project.getVideoMV() != null ){
            if(_Project.getAudioMix()==null){
                _Project.addAudioMixOverride(_Project.getRandomMusic());
            }
        }
    }
    public UIMode getUIMode(){
        if(_Project != null){
            return _Project.getUIConfig().getUIMode();
        }
        return null;
    }

    /**
     * If the constructor saw no project, this loads it from the connection. If one is still
     * missing, nothing runs and no notification is sent. Otherwise it seeds the MV music map,
     * prunes unresolvable overrides and notifies with every bit. The debug logs show cumulative
     * milliseconds since the call began.
     */
    public void onStart() {
        long startTime = System.currentTimeMillis();
        if (null == _Project) {
            _Project = _Connection.getProject();
            if (null != _Project) {
                updateUsedMvMusicList();
                Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()-startTime));
                update();
                Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()-startTime));
                notifyChange(CHANGE_BIT_ALL);
                Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()-startTime));
            }
        } else {
            updateUsedMvMusicList();
            Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()-startTime));
            update();
            Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()-startTime));
            notifyChange(CHANGE_BIT_ALL);
            Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()-startTime));
        }
    }

    public void onDestroy() {
        _Connection.removeOnChangeListener(this);
    }


    public Project getProject() { return _Project; }

    private Project _Project;

    public interface OnChangeListener {
        void onChange(ProjectClient client, int change_bits);
    }
    private OnChangeListener _OnChangeListener;

    public void setOnChangeListener(OnChangeListener listener) {
        _OnChangeListener = listener;
    }
    /**
     * The notification is dropped when no listener is set. Only one listener is held, and setting
     * another replaces it.
     */
    private void notifyChange(int bits) {
        if (null != _OnChangeListener) {
            _OnChangeListener.onChange(this, bits);
        }
    }

    public SceneFactory getSceneFactory() { return _SceneFactory; }
    private final SceneFactory _SceneFactory;
    private final SoundProjectFactory _SoundFactory;

    /**
     * Only type-0 (video) projects produce a sound description. Serialization errors are logged
     * and also return null, so callers must treat null as no sound.
     */
    public String getSoundJSON(SoundProjectFactory.SoundOptions options) {
        if(!hasSound()){
            return null;
        }
        SoundProject sound = _SoundFactory.getSound(_Project, options);
        try {
            return _JSON.writeValue(sound);
        } catch (Exception e) {
            Log.e(TAG, "error serializing sound", e);
        }
        return null;
    }

    /**
     * Unlike getSoundJSON, there is no project-type check here. A serialization failure is logged
     * and gives null.
     */
    public String getSceneJSON(SceneFactory.SceneOptions options) {
        Scene scene = _SceneFactory.getScene(_Project, options);
        try {
            return _JSON.writeValue(scene);
        } catch (Exception e) {
            Log.e(TAG, "error serializing scene", e);
        }
        return null;
    }

    /**
     * Unresolvable entries are first gathered into deleteList and removed after the loop, because
     * removing from a HashMap while iterating its entry set would make the iterator throw. Entries
     * whose music is null are kept.
     */
    public void update(){
        if(_Project!=null){
            HashMap<AssetID, AssetID> mvMusics = _Project.getAudioMixOverride();
            Iterator iter = mvMusics.entrySet().iterator();
            HashMap<AssetID, AssetID> deleteList = new HashMap<AssetID, AssetID>();
            while(iter.hasNext()){
                Map.Entry<AssetID, AssetID> entry = (Map.Entry<AssetID, AssetID>) iter.next();
                AssetID mv = entry.getKey();
                AssetID music = entry.getValue();

                if (music == null) {
                    continue;
                }
                AssetInfo asset_info = _Repo.resolveAsset(music);
                if(asset_info == null){
                    deleteList.put(mv, music);
                }
            }
            Iterator iterator = deleteList.keySet().iterator();
            while(iterator.hasNext()){
                AssetID id = (AssetID)iterator.next();
                mvMusics.remove(id);
            }
        }
    }

    /**
     * Draws a fresh random music for the current MV and stores it, possibly null, as the project's
     * random music. Does nothing without a project or an MV.
     */
    public void randMusic(){
        if(_Project == null ){
            return;
        }
        AssetID mv = _Project.getVideoMV();
        if(mv==null){
            return;
        }
        AssetID music = getRandMusic(mv);
        _Project.setRandomMusic(music);
    }
    /**
     * Unlike setMvMusic, this overwrites any cached entry for the current MV with the project's
     * random music.
     */
    public void updateUsedMvMusicList(){
            AssetID mv = _Project.getVideoMV();
            if(mv==null){
                return;
            }
            AssetID music = _Project.getRandomMusic();
            _UsedMvMusicList.put(mv, music);
        }


    /**
     * The candidates are each musicId from the MV template, wrapped as AssetID(1, id), plus the
     * MV's default music from ProjectUtil; one is picked uniformly. Example: musicId [5, 9] gives
     * three candidates, each with chance 1/3. Returns null if the asset or template cannot be
     * read, and the default alone if musicId is null.
     */
    public AssetID getRandMusic(AssetID assetID){
        if(_Project == null || assetID == null){
            return null;
        }
        AssetInfo asset_info = _Repo.resolveAsset(assetID);
        if(asset_info == null){
            return null;
        }
        MVTemplate mv = _SceneFactory.getClient().readShaderMV(asset_info.getContentURIString());
        if(mv == null){
            return null;
        }
        ArrayList<AssetID> musicList = new ArrayList<AssetID>();
        AssetID defaultMusicID = ProjectUtil.getMusicByMV(assetID);
        if(mv.musicId == null){
            return defaultMusicID;
        }
        for(Integer id : mv.musicId){
            AssetID _m = new AssetID(1, id);
            musicList.add(_m);
        }
        musicList.add(defaultMusicID);
        Random random = new Random(System.currentTimeMillis());

        return musicList.get(random.nextInt(musicList.size()));
    }

    public String getBaseURL() { return Uri.fromFile(_Project.getProjectDir()).toString(); }

    public String getRenderOutputFilePath() { return getProjectDir().getAbsolutePath() + "/export.mp4"; }

    /**
     * Holds change bits from setters that defer notification until commit().
     */
    private int _DirtyBits;

    /**
     * Notifies at once, unlike setMV and setAudioMix, which wait for commit().
     */
    public void setColorEffect(AssetID effect_id) {
        _Project.setColorEffect(effect_id);
        notifyChange(CHANGE_BIT_COLOR_EFFECT);
    }

    public void setColorEffect(AssetInfo info) {
        setColorEffect(null == info ? null : info.getAssetID());
    }

    //mv转换到其他mv
    public void setMV(AssetID asset_id) {
        // Clearing the MV also clears the random music. Otherwise a cached music for this MV wins:
        // setMvMusic ignores the new draw when an entry exists, and getMvMusic returns the cached
        // one.
        _Project.setVideoMV(asset_id);
        if(asset_id == null){
            _Project.setRandomMusic(null);
        }else {
            AssetID music = getRandMusic(asset_id);
            setMvMusic(asset_id,music);
            _Project.setRandomMusic(getMvMusic(asset_id));
        }
        // The change is only marked here; the listener hears of it at the next commit().
        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT | CHANGE_BIT_AUDIO_MIX | CHANGE_BIT_MV;
    }

    public void setAudioMix(AssetID id) {
        _Project.addAudioMixOverride(id);
        _Project.setAudioMix(id);
        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT | CHANGE_BIT_AUDIO_MIX;
    }

    public void setPrimaryAudioWeight(float weight) {
        // 1.判断是否有配音,若有配音,直接绑定到配音轨道
        Track dubbing_track = _Project.getTrackByID("dubbing");
        if (null != dubbing_track && !dubbing_track.isEmpty()) {
            // The dubbing track takes the complement of the weight, so a weight of 0.3 sets the
            // dubbing volume to 0.7.
            dubbing_track.setVolume(1 - weight);
        } else if (null != _Project.getVideoMV()) { // 2.不是否配音，判断是否使用mv伴奏
            _Project.addAudioVolumeOverride(weight);
        } else if (null != _Project.getAudioMix()) { // 3.不是否配音，判断是否有音乐选择音乐
            _Project.setAudioMixVolume(1 - weight);
        } else { // 4.都没有,为原声绑定音量
            _Project.setPrimaryAudioVolume(weight);
        }
        // Every branch marks the same bit, and the listener learns of it only at commit().
        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT;
    }

    /**
     * The bits are copied and cleared before notifying, so a listener that edits and commits again
     * starts from an empty mask and is not sent the same bits twice.
     */
    public void commit() {
        if (0 == _DirtyBits)  {
            return;
        }
        int bits = _DirtyBits;
        _DirtyBits = 0;
        notifyChange(bits);
    }

    public UIEditorPage getActiveEditorPage() {
        return _Project.getUIConfig().getActiveEditorPage();
    }

    public void setDIYOverlays(ArrayList<DIYOverlayDescriptor> diyOverlays) {
        _Project.setDIYOverlays(diyOverlays);
    }

    public List<DIYOverlayDescriptor>  getDIYOverlays() {
        return _Project.getDIYOverlays();
    }

    /**
     * Returns early when the page is unchanged, which avoids a redundant notification. Only the
     * filter, DIY animation, caption and MV pages also become the video render mode; other pages
     * leave the render mode as it was.
     */
    public void setActiveEditorPage(UIEditorPage page) {
        if (null == _Project) {
            return;
        }
        UIConfiguration conf = _Project.getUIConfig();
        if (conf.getActiveEditorPage() == page) {
            return;
        }
        conf.setActiveEditorPage(page);
        switch (page) {
            case FILTER_EFFECT:
            case DIY_ANIMATION:
            case CAPTION:
            case MV:
                conf.setVideoRenderMode(page);
                break;
        }
        // Sends the same mask as CHANGE_BIT_RENDER_MODE.
        notifyChange(CHANGE_BIT_MV | CHANGE_BIT_AUDIO_MIX | CHANGE_BIT_DIY_ANIMATION);
    }

    @Override
    public void onChange(ProjectConnection pc,
                                 Project project) {
        // The project argument is ignored and the project is reread from the connection, then
        // every aspect is reported as changed.
        _Project = pc.getProject();
        notifyChange(CHANGE_BIT_ALL);
    }

    public AssetID getVideoMV() { return null == _Project ? null : _Project.getVideoMV(); }

    public AssetID getColorEffect() { return null == _Project ? null : _Project.getColorEffect(); }

    /**
     * Resolves in two steps, first the project's effective audio-mix id and then its AssetInfo,
     * and returns null if either step is missing.
     */
    public AssetInfo getResolvedAudioMix() {
        if (null == _Project) {
            return  null;
        }
        AssetID asset_id = _Project.getResolvedAudioMix();
        if (null == asset_id) {
            return  null;
        }

        return _Repo.resolveAsset(asset_id);
    }

    public float getResolvedPrimaryAudioVolume() {
        return null == _Project ? 0 : _Project.getResolvedPrimaryAudioVolume();
    }

    public boolean willGenerateMV() { return null == _Project ? false : _Project.willGenerateMV(); }

    //是否有配音
    public boolean isDubbed() {
        Track dubbing_track = _Project.getTrackByID("dubbing");
        return null != dubbing_track && !dubbing_track.isEmpty();
    }

    public boolean hasProject() { return null != _Project; }

    /**
     * Used as 8.0 until setDurationLimit replaces it; newSceneOptions and newSoundOptions copy the
     * current value.
     */
    private double _DurationLimit = 8.0;

    public void setDurationLimit(double value) {
        _DurationLimit = value;
    }

    private int _VideoFramerate;

    public void setVideoFramerate(int framerate) {
        _VideoFramerate = framerate;
    }

    public int getVideoWidth() { return _Project.getCanvasWidth(); }

    public int getVideoHeight() { return _Project.getCanvasHeight(); }

    /**
     * Builds new options on each call from the stored duration limit and frame rate and the
     * project canvas size, so later setter calls affect only later options.
     */
    public SceneFactory.SceneOptions newSceneOptions() {
        SceneFactory.SceneOptions options = new SceneFactory.SceneOptions();
        options.durationLimit = _DurationLimit;
        options.frameRate = _VideoFramerate;
        options.width = getVideoWidth();
        options.height = getVideoHeight();
        return options;
    }

    public SoundProjectFactory.SoundOptions newSoundOptions() {
        SoundProjectFactory.SoundOptions options = new SoundProjectFactory.SoundOptions();
        options.durationLimit = _DurationLimit;
        return options;
    }

    public Track getPrimaryTrack() { return null == _Project ? null : _Project.getPrimaryTrack(); }

    /**
     * Only marks the dubbing bit; the listener hears of it at commit().
     */
    public void removeDubbingTrack() {
        _Project.removeTrack("dubbing");
        _DirtyBits |= CHANGE_BIT_DUBBING;
    }

    public void saveProject() {
        _Connection.saveProject(UIMode.EDITOR);
    }

    public File getProjectDir() { return _Project.getProjectDir(); }

    /**
     * Like the two export paths below, the pattern keeps a %d placeholder to be filled in once per
     * thumbnail.
     */
    public String getPreviewThumbnailPath() { return getProjectDir().getAbsolutePath() + "/preview-%d.png";}

    public String getExportThumbnailPath() { return getProjectDir().getAbsolutePath() + "/export-%d.png";}

    public String getExportThumbnailWithoutAnimationPath() { return getProjectDir().getAbsolutePath() + "/without-export-%d.png";}

    // type 0: video project
    private boolean hasSound() {
        return _Project.getType() == 0;
    }

    // type 1: image project
    public boolean isImageProject(){
        return _Project.getType() == 1;
    }

    /**
     * The same mask that setActiveEditorPage sends.
     */
    public static final int CHANGE_BIT_RENDER_MODE = CHANGE_BIT_MV | CHANGE_BIT_AUDIO_MIX
            | CHANGE_BIT_DIY_ANIMATION;
}
