/*
 * Builds an audio-only SoundProject from a video Project and passes it to a Client, which resolves
 * asset bundles and writes the result to a file. writeProject lays the primary track's clips end
 * to end, with all times counted in samples. It caps the sound's duration, then adds the audio mix
 * and the MV audio across that whole duration. The dubbing track is added only when the project
 * has no audio mix. Every secondary source gets the weight left over after the primary volume.
 */
package com.duanqu.qupai.orch;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetBundleAccess;
import com.duanqu.qupai.orch.project.FileClip;
import com.duanqu.qupai.orch.project.SoundProject;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.Track;

import java.io.File;

/**
 * 负责从一个视频项目(Project)生成一个音轨项目(SoundProject)
 */
public class SoundProjectFactory {

    /**
     * Group IDs tag each clip as either the primary track (0) or a mixed-in source (1).
     */
    public static final int GROUP_PRIMARY = 0;
    public static final int GROUP_AUDIO_MIX = 1;

    /**
     * 描述音轨设置
     */
    public static class SoundOptions {
        /**
         * 音轨采样率
         */
        public final int sampleRate = 44100;
        /**
         * 整音最大持续时间(秒)
         */
        public double durationLimit = 8.;
    }

    public static interface Client {

        AssetBundle resolveAssetBundle(String uri);

        File writeProject(String uri, SoundProject sound, Project video);
    }

    private final Client _Client;

    public SoundProjectFactory(Client client) {
        _Client = client;
    }

    private SoundProject newProject(SoundOptions options) {

        SoundProject p = new SoundProject();

        p.sampleRate = options.sampleRate;

        return p;
    }

    /**
     * 添加对应视频轨道
     */
    private long addTrack(
            SoundProject project,
            Track track,
            float weight, int group_id
    ) {
        long start_time = 0L;

        for (Clip item : track.getClipIterable()) {
            FileClip c = new FileClip();

            c.startTime = start_time;
            // Converts milliseconds to samples by multiplying before dividing; for example, 2500
            // ms at 44100 Hz gives 2500*44100/1000 = 110250 samples.
            c.endTime = start_time
                    + item.getDurationMilli() * project.sampleRate / 1000;
            c.src = item.videoFile;
            c.groupID = group_id;
            c.weight = weight;

            // Each clip starts where the previous one ended, so the returned value is the track's
            // total sample count.
            start_time = c.endTime;

            project.addClip(c);
        }

        return start_time;
    }

    private void addAudioMix(SoundProject sound, float weight, Project project) {

        String audio_mix = project.getResolvedAudioMix();

        if (audio_mix == null) return;

        AssetBundle asset = _Client.resolveAssetBundle(audio_mix);

        if (asset == null) return;

        FileClip c = new FileClip();

        c.startTime = 0;
        // The mix spans the sound's full duration, so this must run after writeProject has set
        // sound.duration.
        c.endTime = sound.duration;
        c.src = asset.getMediaURIString();
        c.groupID = GROUP_AUDIO_MIX;
        c.weight = weight;

        sound.addClip(c);
    }

    private void addMVAudio(SoundProject sound, float weight, Project project) {

        // MV audio is added only when the generator mask is exactly -1.
        if (project.getGeneratorMask() != -1)
            return;

        String mv_effect = project.getVideoMV();

        if (mv_effect == null) return;

        AssetBundle mv_asset = _Client.resolveAssetBundle(mv_effect);

        if (mv_asset == null) return;

        FileClip clip = new FileClip();

        clip.startTime = 0;
        clip.endTime = sound.duration;
        clip.src = AssetBundleAccess.getMVSound(mv_asset);
        clip.groupID = GROUP_AUDIO_MIX;
        clip.weight = weight;

        sound.addClip(clip);
    }

    private void addDubbingTrack(SoundProject sound, float weight, Project project) {

        Track track = project.getTrackByID("dubbing");

        if (track == null || track.isEmpty()) return;

        addTrack(sound, track, weight, GROUP_AUDIO_MIX);
    }

    public File writeProject(Project project, SoundOptions options) {
        // The cap is in samples; the default 8 seconds at 44100 Hz gives 352800.
        long sample_count_limit = (long) (options.durationLimit * options.sampleRate);

        float primary_volume = project.getResolvedPrimaryAudioVolume();

        SoundProject sound = newProject(options);

        long duration = addTrack(sound, project.getPrimaryTrack(), primary_volume, GROUP_PRIMARY);

        // Only the overall duration is capped; the primary clips keep their full end times.
        sound.duration = Math.min(duration, sample_count_limit);

        // Secondary sources share the remaining weight; for example, a primary volume of 0.7 gives
        // them about 0.3 each.
        addAudioMix(sound, 1 - primary_volume, project);

        addMVAudio(sound, 1 - primary_volume, project);

        /* 只有在没有混音的情况下才添加配音 */
        if (project.getResolvedAudioMix() == null)
            addDubbingTrack(sound, 1 - primary_volume, project);

        return _Client.writeProject("sound.json", sound, project);
    }
}
