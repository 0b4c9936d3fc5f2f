/*
 * Holds one editing project's state and its JSON form: tracks of clips, DIY overlays, canvas size,
 * MV, color effect, audio mix choices and volumes, plus the files it lives in. Jackson sees only
 * members marked @JsonProperty, because every auto-detection kind is switched off, and unknown
 * keys are skipped on read. The render mode in the UI configuration drives getGeneratorMask, whose
 * bits decide which MV and audio mix resolve. Many accessors go through getPrimaryTrack, which
 * appends an empty primary track when none exists, so reading can change the track list.
 */
package com.duanqu.qupai.project;

import android.net.Uri;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.media.TimeUnitUtil;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility  = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class Project {

    /**
     * Single-bit flags combined into generator masks and tested with &; each constant owns a
     * distinct bit, so they OR together without overlap.
     */
    public static final int FLAG_BIT_DIY_OVERLAY    = 0x01;
    public static final int FLAG_BIT_MV             = 0x02;
    public static final int FLAG_BIT_COLOR_FILTER   = 0x04;
    public static final int FLAG_BIT_WATER_MARK     = 0x08;
    public static final int FLAG_BIT_AUDIO_MIX      = 0x10;
    public static final int FLAG_BIT_KERNEL_FRAME   = 0x20;

    /**
     * Preset masks built from those bits: record preview sets no bit at all, GENERATE_MODE_FULL
     * works out to 0x01 | 0x04 | 0x02 = 0x07, and adding the watermark bit gives 0x0F.
     */
    public static final int GENERATE_MODE_RECORD_PREVIEW            = 0;
    public static final int GENERATE_MODE_DIY_ANIMATION             = FLAG_BIT_COLOR_FILTER;
    public static final int GENERATE_MODE_WITHOUT_OVERLAY           = FLAG_BIT_COLOR_FILTER | FLAG_BIT_MV;
    public static final int GENERATE_MODE_FULL                      = FLAG_BIT_DIY_OVERLAY | FLAG_BIT_COLOR_FILTER | FLAG_BIT_MV;
    public static final int GENERATE_MODE_FULL_ADD_WATERMARK        = FLAG_BIT_DIY_OVERLAY | FLAG_BIT_COLOR_FILTER | FLAG_BIT_MV | FLAG_BIT_WATER_MARK;

    /**
     * Layout version a project receives once setProjectDir is called; ProjectConnection.newFile
     * refuses to make paths for any other layout version.
     */
    public static final int CURRENT_LAYOUT_VERSION = 2;

    public static final String PROJECT_SUFFIX = ".QuProj";

    /**
     * Final, so the reference never changes; the JSON setter copies into it through set rather
     * than replacing it.
     */
    private final UIConfiguration _UIConfig = new UIConfiguration();

    @JsonProperty("uiConfig")
    public UIConfiguration getUIConfig() {
        return _UIConfig;
    }

    @JsonProperty("uiConfig")
    public void setUIConfig(UIConfiguration conf) {
        _UIConfig.set(conf);
    }

    // 项目层次版本号
    private int     _LayoutVersion = 1;
    private int     _ProjectVersion;
    /**
     * Jackson reads and writes these fields directly under these keys, bypassing setCanvasSize and
     * its once-only check.
     */
    @JsonProperty("canvasWidth")
    private int     _CanvasWidth;
    @JsonProperty("canvasHeight")
    private int     _CanvasHeight;
    /**
     * Location fields are not serialized; ProjectConnection fills them through setProjectDir after
     * reading the file.
     */
    private File    _ProjectDir;

    private File    _ProjectFile;
    private File    _ThumbnailFile;
    /**
     * TYPE_VIDEO (0, also the default) or TYPE_PHOTO (1); it decides how the thumbnail is found
     * and whether saving makes a video thumbnail.
     */
    private int     type;

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_PHOTO = 1;



    public int getLayoutVersion() {
        return _LayoutVersion;
    }

    public int getProjectVersion() {
        return _ProjectVersion;
    }

    public void setProjectVersion(int version) {  _ProjectVersion=version;   }

    public int getCanvasWidth() {
        return _CanvasWidth;
    }

    public int getCanvasHeight() {
        return _CanvasHeight;
    }

    /**
     * Canvas can be set only while both sides are still 0: after setCanvasSize(720, 1280) a second
     * call throws, while a call with (0, 0) leaves it settable again.
     */
    public void setCanvasSize(int width, int height) {
        if (_CanvasWidth == 0 && _CanvasHeight == 0) {
            _CanvasWidth = width;
            _CanvasHeight = height;
        } else {
            throw new IllegalStateException("canvas size has already been set");
        }
    }

    public File getProjectDir() {
        return _ProjectDir;
    }

    /**
     * Also marks the project as current layout, which newFile requires before it hands out paths.
     */
    public void setProjectDir(File dir, File file) {
        _ProjectDir = dir;
        _ProjectFile = file;
        _LayoutVersion = CURRENT_LAYOUT_VERSION;
    }

    public File getProjectFile() {
        return _ProjectFile;
    }

    @JsonProperty("thumbnail")
    public File getThumbnailFile() {
        // Photo projects look for export-1.png in the project dir (the %d is always filled with 1)
        // and fall back to the source of the single photo clip; video projects return the stored
        // file, which internalSave sets.
        if(type == Project.TYPE_PHOTO){
            File file = new File(String.format(_ProjectDir+"/export-%d.png", 1));
            if(file.exists()){
                return file;
            }else{
                return getPhotoFile();
            }
        }else
            return _ThumbnailFile;
    }

    @JsonProperty("thumbnail")
    public void setThumbnailFile(File file) {
        _ThumbnailFile = file;
    }

    @JsonProperty("type")
    public int getType() {
        return type;
    }


    @JsonProperty("type")
    public void setType(int type) {
        this.type = type;
    }

    /* Photo only */

    @Deprecated
    public File getPhotoFile(){
        // Answers only for the shape setPhotoFile builds, exactly one track holding exactly one
        // image clip; any other layout gives null. The single track is not checked to be the
        // primary one.
        if (_TrackList.size() != 1) return null;
        final Track track = _TrackList.get(0);
        if (track.getClipCount() != 1) return null;
        final Clip clip = track.getClip(0);
        if (!clip.isImage()) return null;
        return new File(clip.src);
    }

    @Deprecated
    public void setPhotoFile(File file){
        // Replaces every existing track with a single primary track whose only clip is this image.
        Clip clip = new Clip();
        clip.mediaType = MediaType.ANY_IMAGE_TYPE;
        clip.src       = file.getAbsolutePath();
        Track track = new Track();
        track.id    = TRACK_ID_PRIMARY;
        track.addClip(clip);
        _TrackList.clear();
        _TrackList.add(track);

    }

    public boolean isCouldCrop(){
        // Crop state lives on the last clip of the primary track; with no clip this reads as false
        // and setCouldCrop does nothing.
        Clip clip=getPrimaryTrack().getLastClip();
        if(clip==null){
            return false;
        }

        return clip.isCouldCrop;
    }
    public void setCouldCrop(boolean isCouldCrop){
        Clip clip=getPrimaryTrack().getLastClip();
        if(clip==null){
            return;
        }
        clip.isCouldCrop=isCouldCrop;
    }

    public String getCropPhotoPath(){
        // Same last-clip rule: null when the primary track holds no clip, and the setter then
        // ignores the path.
        Clip clip=getPrimaryTrack().getLastClip();
        if(clip==null){
            return null;
        }
        return clip.cropPhotoPath;

    }
    public void setCropPhotoPath (String cropPhotoPath){
        Clip clip=getPrimaryTrack().getLastClip();
        if(clip==null){
            return;
        }
        clip.cropPhotoPath=cropPhotoPath;

    }

    private AssetID     _AudioMix;

    @JsonProperty
    public void setAudioMix(AssetID id){
        _AudioMix = id;
    }

    @JsonProperty
    public AssetID getAudioMix(){
        return _AudioMix;
    }

    /**
     * MV 优先
     */
    public AssetID getResolvedAudioMix() {
        // With the MV bit set and an MV chosen, the per-MV override wins, else the random music
        // for that MV; otherwise the user's audio mix. Under the MV and default render modes the
        // mask is -1, all bits set, so -1 & 0x02 = 2 > 0 takes the MV branch.
        final int flags = getGeneratorMask();
        if ((flags & FLAG_BIT_MV) > 0 && _VideoMV != null) {
            if (_AudioMixOverride.containsKey(_VideoMV)) {
                return _AudioMixOverride.get(_VideoMV);
            } else {
                return _RandomMusic;
            }
        } else {
            return _AudioMix;
        }
    }

    private final ArrayList<DIYOverlayDescriptor> DIYOverlays = new ArrayList<DIYOverlayDescriptor>();

    @JsonProperty("diyOverlayList")
    public List<DIYOverlayDescriptor> getDIYOverlays() {
        return DIYOverlays;
    }

    @JsonProperty("diyOverlayList")
    public void setDIYOverlays(ArrayList<DIYOverlayDescriptor> dIYOverlays) {
        // Copies into the final list so the reference returned by getDIYOverlays stays the same;
        // callers edit that live list.
        DIYOverlays.clear();
        DIYOverlays.addAll(dIYOverlays);
    }

    public long getOverlayDurationNano() {
        // Only the first overlay counts: start 500 and end 3500 ms give 3000 ms, that is
        // 3,000,000,000 ns.
        if (DIYOverlays.isEmpty()) return 0;
        final DIYOverlayDescriptor overlay = DIYOverlays.get(0);
        return TimeUnit.MILLISECONDS.toNanos(overlay.end - overlay.start);
    }

    private File _RenderOutputFile;

    @JsonProperty("renderOutput")
    public File getRenderOutputFile() {
        return _RenderOutputFile;
    }

    @JsonProperty("renderOutput")
    public void setRenderOutputFile(File file) {
        _RenderOutputFile = file;
    }

    public boolean hasRenderOutput() {
        // True whenever a path is recorded, whether or not that file exists.
        if (_RenderOutputFile == null) {
            return false;
        }
        return true;
    }

    public boolean isEmpty() {
        // Emptiness is judged on the primary track alone, which is created here if absent.
        return getPrimaryTrack().isEmpty();
    }

    public boolean validate() {
        // Fails on the first invalid track, then on the UI configuration; only when both pass does
        // it fill a missing random music from the chosen MV, so validate also mutates the project.
        for (final Track track : _TrackList) {
            if (!track.validate())
                return false;
        }
        if (!_UIConfig.validate()) {
            return false;
        }
        if (_VideoMV != null && _RandomMusic == null) {
            _RandomMusic = ProjectUtil.getMusicByMV(_VideoMV);
        }
        return true;
    }

    @Deprecated
    @JsonProperty("clipList")
    public void setClipList(Clip... videos) {
        // Write-only key: with no matching getter, clips are read into the primary track but never
        // written back under this name.
        getPrimaryTrack().setClipArray(videos);
    }

    @Deprecated
    public float getDurationSecond() {
        final long duration_nano = getDurationNano();
        return TimeUnitUtil.nanosToSeconds(duration_nano);
    }

    public long getDurationNano() {
        // Primary track length wins; an empty or zero-length primary track falls back to the first
        // overlay's span.
        long primary_dur = getPrimaryTrack().getDurationNano();
        if (primary_dur > 0) return primary_dur;
        return getOverlayDurationNano();
    }

    /**
     * -1 until a timestamp is loaded or updateModifiedTime stamps wall-clock milliseconds.
     */
    private long _LastModified = -1L;
    @JsonProperty
    public long getTimestamp() {
        return _LastModified;
    }

    @JsonProperty
    public void setTimestamp(long timestamp) {
        _LastModified = timestamp;
    }

    public void updateModifiedTime() {
        _LastModified = System.currentTimeMillis();
    }

    public Uri getUri() {
        // Null until setProjectDir has given the project a file.
        if (_ProjectFile == null) return null;

        return Uri.fromFile(_ProjectFile);
    }

    @JsonProperty
    public int getVersion() {
        // Written as a constant 1; with no setter, the key is skipped on read.
        return 1;
    }

    /**
     * Serialized under colorEffect, the name Jackson takes from the accessor pair.
     */
    private AssetID _VideoFilter2;
    @JsonProperty
    public void setColorEffect(AssetID effect_id) {
        _VideoFilter2 = effect_id;
    }

    @JsonProperty
    public AssetID getColorEffect() {
        return _VideoFilter2;
    }

    private AssetID _RandomMusic;

    @JsonProperty
    public void setRandomMusic(AssetID music) {
        _RandomMusic = music;
    }

    @JsonProperty
    public AssetID getRandomMusic() {
        return _RandomMusic;
    }

    private AssetID _VideoMV;
    @JsonProperty
    public void setVideoMV(AssetID uri) {
        _VideoMV = uri;
    }

    @JsonProperty
    public AssetID getVideoMV() {
        return _VideoMV;
    }

    public AssetID getResolvedMV() {
        // Null whenever the mask lacks the MV bit, even if an MV is stored.
        if (!willGenerateMV()) return null;
        return getVideoMV();
    }

    public int getGeneratorMask() {
        // FILTER_EFFECT yields 0x04 | 0x08 = 0x0C and CAPTION or DIY_ANIMATION 0x01 | 0x04 | 0x08
        // = 0x0D, neither with the MV bit; MV and every other mode give -1, which sets all bits
        // including MV.
        final UIEditorPage render_mode = getUIConfig().getVideoRenderMode();
        switch (render_mode) {
        case FILTER_EFFECT:
            return FLAG_BIT_COLOR_FILTER | FLAG_BIT_WATER_MARK;
        case CAPTION:
        case DIY_ANIMATION:
            return FLAG_BIT_DIY_OVERLAY | FLAG_BIT_COLOR_FILTER | FLAG_BIT_WATER_MARK;
        case MV:
            return -1;
        default:
            return -1;
        }
    }

    public boolean willGenerateMV() {
        final int flags = getGeneratorMask();
        return (flags & FLAG_BIT_MV) > 0;
    }

    /**
     * Keyed by MV id, so each MV keeps its own audio choice.
     */
    private final HashMap<AssetID, AssetID> _AudioMixOverride = new HashMap<AssetID, AssetID>();
    @JsonProperty
    public HashMap<AssetID, AssetID> getAudioMixOverride() {
        return _AudioMixOverride;
    }

    @JsonProperty
    public void setAudioMixOverride(HashMap<AssetID, AssetID> value) {
        // Replaces contents in place so the map handed out by the getter remains the same object.
        _AudioMixOverride.clear();
        _AudioMixOverride.putAll(value);
    }

    public void addAudioMixOverride(AssetID id) {
        // Without a current MV there is no key, so the choice is dropped.
        if (_VideoMV == null) return;
        _AudioMixOverride.put(_VideoMV, id);
    }

    /**
     * Per-MV primary volume, read by getResolvedPrimaryAudioVolume.
     */
    private final HashMap<AssetID, Float> _AudioVolumeOverride = new HashMap<AssetID, Float>();
    @JsonProperty
    public HashMap<AssetID, Float> getAudioVolumeOverride() {
        return _AudioVolumeOverride;
    }

    @JsonProperty
    public void setAudioVolumeOverride(HashMap<AssetID, Float> value) {
        _AudioVolumeOverride.clear();
        _AudioVolumeOverride.putAll(value);
    }

    public void addAudioVolumeOverride(float value) {
        if (_VideoMV == null) return;
        _AudioVolumeOverride.put(_VideoMV, value);
    }

    /**
     * Default 0.5, so with an audio mix and no MV the primary plays at 1 - 0.5 = 0.5.
     */
    private float _AudioMixVolume = 0.5f;

    @JsonProperty
    public void setAudioMixVolume(float value) {
        _AudioMixVolume = value;
    }
    @JsonProperty
    public float getAudioMixVolume() {
        return _AudioMixVolume;
    }

    /**
     * Used only when no dubbing, MV or audio mix applies.
     */
    private float _PrimaryVolume = 1.0f;
    @JsonProperty
    public void setPrimaryAudioVolume(float value) {
        _PrimaryVolume = value;
    }

    @JsonProperty
    public float getPrimaryAudioVolume() {
        return _PrimaryVolume;
    }

    /**
     * 与配音音量之和为1，即两个音量互为负相关
     */
    public float getResolvedPrimaryAudioVolume() {
        // Checks run in order: a non-empty dubbing track, then a stored MV (its override or 0.3),
        // then an audio mix, then the plain primary volume. Dubbing volume 0.7 gives 0.3 whatever
        // the MV; an MV without override gives 0.3; mix volume 0.2 with no MV gives 0.8. The MV
        // test looks at the stored MV, not at willGenerateMV.
        final Track dubtrack = getTrackByID(Project.TRACK_ID_DUBBING);
        if (dubtrack != null && !dubtrack.isEmpty()) {
            return 1.0f - dubtrack.getVolume();
        }
        if (_VideoMV != null) {
            final Float volume = _AudioVolumeOverride.get(_VideoMV);
            return volume != null ? volume : 0.3f;
        } else if (_AudioMix != null) {
            return 1.0f - _AudioMixVolume;
        } else {
            return _PrimaryVolume;
        }
    }

    /**
     * Starts true; ProjectConnection sets it to true again whenever a clip is added or removed.
     */
    private boolean _GeneratePreview = true;
    @JsonProperty
    public void setGeneratePreview(boolean value) {
        _GeneratePreview = value;
    }
    @JsonProperty
    public boolean getGeneratePreview() {
        return _GeneratePreview;
    }

    public static File getProjectFile(File dir) {
        // The version-2 layout keeps the JSON as project.json inside the project dir.
        return new File(dir, PROJECT_FILENAME_VER2);
    }

    public static final String PROJECT_FILENAME_VER2        = "project.json";

    //// Track ////////////////////////////////////////////

    public final ArrayList<Track> _TrackList = new ArrayList<Track>();
    /**
     * Ids of the two tracks the code here looks up by name.
     */
    public static final String
              TRACK_ID_DUBBING  = "dubbing"
            , TRACK_ID_PRIMARY  = "primary"
            ;

    @JsonProperty("trackList")
    public void setTrackArray(Track... track_list) {
        for(final Track track : track_list) {
            this.addTrack(track);
        }
    }

    @JsonProperty("trackList")
    @Nonnull
    public Track[] getTrackArray() {
        // A fresh array each call; the Track objects in it are the live ones.
        return _TrackList.toArray(new Track[0]);
    }

    @Nullable
    public Track getTrackByID(@Nonnull String id) {
        for(Track track : _TrackList) {
            if(id.equals(track.id)) {
                return track;
            }
        }
        return null;
    }

    @Nonnull
    public Track getPrimaryTrack() {
        return findOrCreateTrack(TRACK_ID_PRIMARY);
    }

    @Nonnull
    public Track findOrCreateTrack(@Nonnull String id) {
        Track track = getTrackByID(id);
        if(track == null) {
            track = new Track();
            track.id = id;
            _TrackList.add(track);
        }
        return track;
    }

    /**
     *
     * @return -1 if id does not exist
     */
    public int getTrackIndex(@Nonnull String id) {
        final int count = _TrackList.size();
        for (int i = 0; i < count; i++) {
            if (id.equals(_TrackList.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * add a track, overwrite old track if id already exist
     * @return old track if id already exist
     */
    public Track addTrack(@Nonnull Track track) {
        // Returns the replaced track, or null when the id was new and the track went to the end.
        int i = this.getTrackIndex(track.id);
        if (i < 0) {
            _TrackList.add(track);
            return null;
        }
        return _TrackList.set(i, track);
    }

    /**
     * remove a track
     * @return old track if id exist
     */
    public Track removeTrack(String id) {
        // Removes only the first track with this id and returns it, or null when none matches.
        final int count = _TrackList.size();
        for (int i = 0; i < count; i++) {
            if (id.equals(_TrackList.get(i).id)) {
                return _TrackList.remove(i);
            }
        }
        return null;
    }
}
