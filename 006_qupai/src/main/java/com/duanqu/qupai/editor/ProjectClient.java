/*
 * Wraps the editor's current Project, reached through a ProjectConnection, and applies edits to
 * it: MV, color effect, audio mix, volume, dubbing and the active editor page. It tells one
 * OnChangeListener which aspects changed by passing OR-ed bit flags. setColorEffect and
 * setActiveEditorPage notify at once, while setMV, setAudioMix, setPrimaryAudioWeight and
 * removeDubbingTrack only gather bits in _DirtyBits until commit sends them in one call. A per-MV
 * cache keeps the first random background music picked for each MV. update removes music overrides
 * whose assets the repository can no longer resolve. Scene and sound files are written by handing
 * the current project to the two factories built in the constructor.
 */
package com.duanqu.qupai.editor;

import android.util.Log;

import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.orch.SoundProjectFactory;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProjectClient implements ProjectConnection.OnChangeListener {

    private static final String TAG = ProjectClient.class.getSimpleName();
    /**
     * Each change flag is a single bit so several can be OR-ed into one int; for example setMV
     * queues 8 | 2 | 1 = 11.
     */
    public static final int CHANGE_BIT_AUDIO_MIX_WEIGHT = 1;
    public static final int CHANGE_BIT_AUDIO_MIX = 1 << 1; //2
    public static final int CHANGE_BIT_COLOR_EFFECT = 1 << 2; //4
    public static final int CHANGE_BIT_MV = 1 << 3; //8
    public static final int CHANGE_BIT_DIY_ANIMATION = 1 << 4; //16
    public static final int CHANGE_BIT_DUBBING = 1 << 5;

    /**
     * Sets all 31 non-sign bits, the same value as the Integer.MAX_VALUE that onStart sends, so a
     * listener testing any flag finds it set.
     */
    public static final int CHANGE_BIT_ALL = 0x7FFFFFFF;

    /**
     * Bits sent when the editor page changes: 2 | 16 | 8 = 26.
     */
    public static final int CHANGE_BIT_RENDER_MODE =
            CHANGE_BIT_AUDIO_MIX | CHANGE_BIT_DIY_ANIMATION | CHANGE_BIT_MV;


    /**
     * Registers for connection changes, then calls onChange directly to load the project that is
     * already open. No OnChangeListener can be set yet at this point, so that first notifyChange
     * reaches nobody; listeners get their full refresh from onStart.
     */
    public ProjectClient(
            ProjectConnection conn,
            AssetRepository data_provider,
            SceneFactory.Client scene_client,
            SoundProjectFactory.Client sound_client) {
        _Connection = conn;
        _Repo = data_provider;
        _SceneFactory = new SceneFactory(scene_client);
        _SoundFactory = new SoundProjectFactory(sound_client);

        _Connection.addOnChangeListener(this);
        onChange(_Connection, _Connection.getProject());

    }

    public ProjectConnection getConnection(){
        return _Connection;
    }

    /**
     * True only when a track with id "dubbing" exists and is not empty; this expects a loaded
     * project.
     */
    public boolean isDubbed(){
        Track tr = _Project.getTrackByID("dubbing");
        return tr != null && ! tr.isEmpty();
    }

    /**
     * If the constructor found no project, this tries the connection again and returns silently if
     * there is still none. Otherwise it records the current MV music, prunes unresolved overrides
     * and sends every change bit. Each log shows the time elapsed since entry, not the time of
     * that step alone.
     */
    public void onStart(){
        long starttime = System.currentTimeMillis();
        if (_Project == null) {
            _Project = _Connection.getProject();
            if (_Project == null) {
                return;
            } else {
                updateUsedMvMusicList();
                Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()-starttime));
                update();Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()-starttime));
                notifyChange(Integer.MAX_VALUE);Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()-starttime));
            }
        } else {
            updateUsedMvMusicList();Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()-starttime));
            update();Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()-starttime));
            notifyChange(Integer.MAX_VALUE);Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()-starttime));
        }
    }

    /**
     * Drops MV-to-music entries from the map returned by getAudioMixOverride when the music URI no
     * longer resolves to a repository asset; entries whose music is null are kept.
     */
    public void update() {
        if (_Project != null) {
            HashMap<String, String> mvMusics = _Project.getAudioMixOverride();
            Iterator<Map.Entry<String, String>> it = mvMusics.entrySet().iterator();
            // Removal waits until after the loop, because calling remove on the map while
            // iterating its entry set would throw ConcurrentModificationException.
            HashMap<String, String> deleteList = new HashMap<String, String>();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String mv = entry.getKey();
                String music = entry.getValue();
                if (music == null) continue;
                long uid = ProjectUtil.getAssetUID(music);
                AssetInfo asset = _Repo.resolveAsset(uid);
                if (asset == null) {
                    deleteList.put(mv, music);
                }
            }
            for (String mv : deleteList.keySet()) {
                mvMusics.remove(mv);
            }
        }
    }

    /**
     * Draws a fresh random music for the current MV and stores it on the project without
     * consulting or updating the per-MV cache that setMV uses.
     */
    public void randMusic() {
        if (_Project != null) {
            String mv = _Project.getVideoMV();
            if (mv == null) return;
            String music = getRandMusic(mv);
            _Project.setRandomMusic(music);

        }
    }

    /**
     * Puts the project's current MV and its random music into the cache, overwriting any earlier
     * entry; it expects _Project to be set, as onStart ensures before calling it.
     */
    public void updateUsedMvMusicList() {
        String mv = _Project.getVideoMV();
        if (mv == null) return;
        String music = _Project.getRandomMusic();
        _UsedMvMusicList.put(mv, music);
    }

    /**
     * Builds the candidates from the MV template's music IDs, each formatted as an asset URI, plus
     * the MV's default music, and picks one uniformly. Example: musicId [5, 7] gives three
     * candidates, and nextInt(3) selects index 0, 1 or 2. Returns the default alone when the
     * template lists no IDs, and null when there is no project, the MV asset does not resolve or
     * the template cannot be read.
     */
    public String getRandMusic(String mv) {
        if ((_Project != null) && mv != null) {
            long uid = ProjectUtil.getAssetUID(mv);
            AssetInfo asset = _Repo.resolveAsset(uid);
            if (asset == null) return null;
            MVTemplate template = _SceneFactory
                    .getClient()
                    .readShaderMV(asset.getContentURIString());
            if (template == null) return null;

            ArrayList<String> musicList = new ArrayList<>();
            String defaultMusic = ProjectUtil.getMusicByMV(mv);
            if (template.musicId == null) return defaultMusic;
            for (Integer id : template.musicId) {
                String m = ProjectUtil.formatAssetURI(1, id);
                musicList.add(m);
            }
            musicList.add(defaultMusic);
            // Seeded from the clock at each call, so two calls in the same millisecond with the
            // same list size pick the same index.
            Random rand = new Random(System.currentTimeMillis());
            String music = musicList.get(rand.nextInt(musicList.size()));
            return music;
        }
        return null;
    }

    /**
     * Maps an MV URI to the music chosen for it; callers can read it through getUsedMvMusicList or
     * replace it through setUsedMvMusicList.
     */
    private HashMap<String, String> _UsedMvMusicList = new HashMap<String, String>();
    private final ProjectConnection _Connection;
    private Project _Project;
    private final AssetRepository _Repo;
    private OnChangeListener _OnChangeListener;
    private final SceneFactory _SceneFactory;
    private final SoundProjectFactory _SoundFactory;

    /**
     * The first pick wins: returns false and keeps the entry when the MV already has non-null
     * music, while a null entry may be overwritten.
     */
    public boolean setMvMusic(String mv, String music) {
        if (_UsedMvMusicList.containsKey(mv) && _UsedMvMusicList.get(mv) != null) {
            return false;
        }
        _UsedMvMusicList.put(mv, music);
        return true;
    }

    public String getMvMusic(String mv) {

        return _UsedMvMusicList.get(mv);
    }


    /**
     * Returns the live map, not a copy, so changes a caller makes affect this client's cache.
     */
    public HashMap<String, String> getUsedMvMusicList() {

        return _UsedMvMusicList;
    }

    public void setUsedMvMusicList(HashMap<String, String> usedMvMusicList) {
        _UsedMvMusicList = usedMvMusicList;
    }

    /**
     * Stores the random music as an audio mix override only when an MV is set and no audio mix has
     * been chosen.
     */
    public void saveRandomMusic() {
        if (_Project != null && _Project.getVideoMV() != null && _Project.getAudioMix() == null) {
            _Project.addAudioMixOverride(_Project.getRandomMusic());
        }
    }

    public UIMode getUIMode() {
        if (_Project != null) {
            return _Project.getUIConfig().getUIMode();
        } else {
            return null;
        }
    }

    public void onDestroy() {
        _Connection.removeOnChangeListener(this);
    }

    public Project getProject() {
        return _Project;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        _OnChangeListener = listener;
    }

    /**
     * Does nothing while no listener is set. Only one listener is held here; ProjectClientDelegate
     * can fan one notification out to several.
     */
    private void notifyChange(int bits) {
        if (_OnChangeListener != null) {
            _OnChangeListener.onChange(this, bits);
        }
    }

    public SceneFactory getSceneFactory() {
        return _SceneFactory;
    }

    public File writeSound(SoundProjectFactory.SoundOptions options) {
        return _SoundFactory.writeProject(_Project,options);
    }
    public File writeYUVScene(SceneFactory.SceneOptions options, String path){
        return _SceneFactory.writeYUVScene(_Project, path, options);
    }

    public File writeScene(SceneFactory.SceneOptions options, String path) {
        return _SceneFactory.writeScene(_Project, path, options);
    }

    public String getPreviewThumbnailPath() {
        return _Project.getPreviewThumbnailPath();
    }

    public String getExportThumbnailPath(){
        return _Project.getExportThumbnailPath();
    }


    public String getExportThumbnailWithoutAnimationPath(){
        return _Project.getExportThumbnailWithoutAnimationPath();
    }

    public String getRenderOutputFilePath() {
        return _Project.getExportPath();
    }

    private static final int CURRENT_VERSION = 1;
    private int _DirtyBits = 0;

    /**
     * Notifies immediately instead of queuing the bit for commit.
     */
    public void setColorEffect(String uri) {
        _Project.setColorEffect(uri);
        notifyChange(CHANGE_BIT_COLOR_EFFECT);
    }


    /**
     * A null URI clears both the MV and its random music. Otherwise a random music is drawn, but
     * setMvMusic keeps any earlier pick for the same MV, and the project gets the cached value.
     * Choosing MV A, then B, then A again restores A's first music. The bits are only queued until
     * commit.
     */
    public void setMV(String uri) {
        _Project.setVideoMV(uri);
        if(uri ==null){
            _Project.setRandomMusic(null);
        }else{
            String music;
            music = getRandMusic(uri);
            setMvMusic(uri, music);
            _Project.setRandomMusic(getMvMusic(uri));
        }
        _DirtyBits |= CHANGE_BIT_MV | CHANGE_BIT_AUDIO_MIX | CHANGE_BIT_AUDIO_MIX_WEIGHT;
    }

    public void setAudioMix(String uri) {
        _Project.addAudioMixOverride(uri);
        _Project.setAudioMix(uri);

        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT | CHANGE_BIT_AUDIO_MIX;
    }

    /**
     * The first matching case wins: a non-empty dubbing track, then an MV, then an audio mix, else
     * the primary track itself. Example: weight 0.7 with dubbing sets the dubbing volume to 0.3;
     * with only an MV set, 0.7 is stored as the volume override.
     */
    public void setPrimaryAudioWeight(float weight) {
        // weight is the primary track's share; dubbing or mix gets the rest
        Track tr = _Project.getTrackByID("dubbing");
        if (tr != null && ! tr.isEmpty()) {
            tr.setVolume(1 - weight);
        } else if (_Project.getVideoMV() != null) {
            _Project.addAudioVolumeOverride(weight);
        } else if (_Project.getAudioMix() != null) {
            _Project.setAudioMixVolume(1 - weight);
        } else {
            _Project.setPrimaryAudioVolume(weight);
        }

        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT;
    }

    /**
     * Sends all queued bits in one notification and does nothing when none are pending; for
     * example setMV followed by setPrimaryAudioWeight gives a single call with 11.
     */
    public void commit() {
        if (_DirtyBits == 0) return;

        final int bits = _DirtyBits;
        // Cleared before notifying, so edits a listener makes inside onChange stay queued for the
        // next commit instead of being wiped.
        _DirtyBits = 0;
        notifyChange(bits);
    }

    public UIEditorPage getActiveEditorPage() {
        return _Project.getUIConfig().getActiveEditorPage();
    }

    public void setDIYOverlays(ArrayList<DIYOverlayDescriptor> diyOverlays) {
        _Project.setDIYOverlays(diyOverlays);
    }

    public List<DIYOverlayDescriptor> getDIYOverlays() {
        return _Project.getDIYOverlays();
    }

    /**
     * Returns without notifying when there is no project or the page is already active.
     */
    public void setActiveEditorPage(UIEditorPage page) {
        if (_Project == null) {
            return;
        }
        final UIConfiguration conf = _Project.getUIConfig();
        if (conf.getActiveEditorPage() == page) {
            return;
        }

        conf.setActiveEditorPage(page);
        // Only these three pages also become the video render mode. Other pages change the active
        // page but keep the previous render mode, and they still send the render-mode bits.
        switch (page) {
            case FILTER_EFFECT:
            case DIY_ANIMATION:
            case MV:
                conf.setVideoRenderMode(page);
                break;
            default:
                break;
        }
        notifyChange(CHANGE_BIT_RENDER_MODE);
    }

    /**
     * Reads the project again from the connection instead of using the argument, and reports every
     * aspect as changed.
     */
    @Override
    public void onChange(final ProjectConnection pc, final Project project) {
        _Project = pc.getProject();
        notifyChange(CHANGE_BIT_ALL);
    }

    public String getVideoMV() {
        return _Project == null ? null : _Project.getVideoMV();
    }

    public String getColorEffect() {
        return _Project == null ? null : _Project.getColorEffect();
    }

    /**
     * Turns the project's resolved audio mix URI into a repository asset; returns null when there
     * is no project, no mix, or the asset does not resolve.
     */
    public AssetInfo getResolvedAudioMix() {
        if (_Project == null) return null;
        String uri = _Project.getResolvedAudioMix();
        if (uri == null) return null;
        long uid = ProjectUtil.getAssetUID(uri);
        return _Repo.resolveAsset(uid);
    }

    public float getResolvedPrimaryAudioVolume() {
        return _Project == null ? 0 : _Project.getResolvedPrimaryAudioVolume();
    }

    public boolean willGenerateMV() {
        return _Project == null ? false : _Project.willGenerateMV();
    }

    public boolean hasProject() {
        return _Project != null;
    }

    /**
     * Limit copied into every new scene and sound option set; ProjectClientModule replaces this
     * default with the session's output duration limit.
     */
    private double _DurationLimit = 8;

    public void setDurationLimit(double value) {
        _DurationLimit = value;
    }

    /**
     * Returns new options on each call, fixed at 30 frames per second.
     */
    public SceneFactory.SceneOptions newSceneOptions(){
        SceneFactory.SceneOptions opt = new SceneFactory.SceneOptions();
        opt.durationLimit = _DurationLimit;
        opt.frameRate = 30;
        return opt;
    }
    public SoundProjectFactory.SoundOptions newSoundOptions(){
        SoundProjectFactory.SoundOptions opt = new SoundProjectFactory.SoundOptions();
        opt.durationLimit = _DurationLimit;
        return opt;
    }

    public void setWaterMarkPath(final String path){
        _Project.setWaterMarkPath(path);
    }

    public void setWaterMarkPosition(final int pos){
        _Project.setWaterMarkPosition(pos);
    }

    public Track getPrimaryTrack() {
        return _Project == null ? null : _Project.getPrimaryTrack();
    }

    /**
     * Queued like the other setters, so listeners hear of it on the next commit.
     */
    public void removeDubbingTrack() {
        _Project.removeTrack("dubbing");
        _DirtyBits |= CHANGE_BIT_DUBBING;
    }

    public static interface OnChangeListener {
        void onChange(ProjectClient client, int changeBits);
    }

}
