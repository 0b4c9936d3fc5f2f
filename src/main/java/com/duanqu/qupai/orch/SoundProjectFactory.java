/*
 * Builds a SoundProject, a sample-based list of audio clips, from an editing Project. The primary
 * track's clips are laid end to end in group 0 and weighted by the resolved primary volume. An
 * audio-mix asset, the MV sound and, when there is no audio mix, the dubbing track go into group 1
 * and share the remaining weight of 1 minus that volume. Assets are looked up through the Client
 * given to the constructor. Times are in samples, and the total duration is capped at
 * durationLimit times sampleRate.
 */
package com.duanqu.qupai.orch;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetBundleAccess;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.orch.project.FileClip;
import com.duanqu.qupai.orch.project.SoundProject;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.Track;

public class SoundProjectFactory {

    public interface Client {

        AssetBundle resolveAssetBundle(final AssetID id);
    }

    public static class SoundOptions {

        public final int sampleRate = 44100;

        public double durationLimit = 8.0;
    }

    public static final int GROUP_PRIMARY = 0;

    public static final int GROUP_AUDIO_MIX = 1;

    private final Client _Client;

    public SoundProjectFactory(final Client client) {

        _Client = client;

    }

    public SoundProject getSound(final Project project, final SoundOptions options) {

        // The duration cap in samples; with the defaults, 8.0 s × 44100 gives 352800 samples.
        final long sample_count_limit = (long)(options.durationLimit * options.sampleRate);

        final float primary_volume = project.getResolvedPrimaryAudioVolume();

        final SoundProject sound = newProject(options);

        final long duration = addTrack(sound, project.getPrimaryTrack(), primary_volume, GROUP_PRIMARY);

        // This must be set before the audio mix and MV clips are added, because both take
        // sound.duration as their end time. The primary clips themselves are not cut to the cap.
        sound.duration = Math.min(duration, sample_count_limit);

        addAudioMix(sound, 1f - primary_volume, project);

        addMVAudio(sound, 1f - primary_volume, project);

        // The audio mix is checked again here, so dubbing is skipped whenever a mix ID exists,
        // even if its bundle could not be resolved and no mix clip was added.
        if(project.getResolvedAudioMix() == null) {

            addDubbingTrack(sound, 1f - primary_volume, project);

        }

        return sound;
    }


    private SoundProject newProject(final SoundOptions options) {

        final SoundProject sound = new SoundProject();

        sound.sampleRate = options.sampleRate;

        return sound;
    }

    private long addTrack(final SoundProject sound, final Track track, final float weight,
                          final int group_id) {

        long start_time = 0;

        for(final Clip item : track.getClipIterable()) {

            final FileClip c = new FileClip();

            c.startTime = start_time;
            // Converts milliseconds to samples, multiplying before dividing so the result keeps
            // whole-sample precision; for example, 2000 ms at 44100 Hz ends 88200 samples after
            // the start.
            c.endTime = start_time + item.getDurationMilli() * sound.sampleRate / 1000;
            c.src = item.src;
            c.groupID = group_id;
            c.weight = weight;

            // Each clip begins where the previous one ended, so the returned value is the track's
            // total length in samples, or 0 for an empty track.
            start_time = c.endTime;

            sound.addClip(c);
        }

        return start_time;
    }


    private void addAudioMix(final SoundProject sound, final float weight, final Project project) {

        final AssetID audio_mix = project.getResolvedAudioMix();
        if(audio_mix == null) return;

        final AssetBundle asset = _Client.resolveAssetBundle(audio_mix);
        if(asset == null) return;

        final FileClip c = new FileClip();

        c.startTime = 0;
        c.endTime = sound.duration;
        c.src = asset.getMediaURIString();
        c.groupID = GROUP_AUDIO_MIX;
        c.weight = weight;

        sound.addClip(c);
    }


    private void addMVAudio(final SoundProject sound, final float weight, final Project project) {

        // MV audio is used only when the generator mask is exactly -1.
        if(project.getGeneratorMask() != -1) return;

        final AssetID mv_effect = project.getVideoMV();
        if(mv_effect == null) return;

        final AssetBundle mv_asset = _Client.resolveAssetBundle(mv_effect);
        if(mv_asset == null) return;

        final FileClip mvClip = new FileClip();

        mvClip.startTime = 0;
        mvClip.endTime = sound.duration;
        mvClip.src = AssetBundleAccess.getMVSound(mv_asset);
        mvClip.groupID = GROUP_AUDIO_MIX;
        mvClip.weight = weight;

        sound.addClip(mvClip);
    }

    private void addDubbingTrack(final SoundProject sound, final float weight, final Project project) {


        final Track dubbing_track = project.getTrackByID("dubbing");

        if(dubbing_track == null || dubbing_track.isEmpty()) return;

        // Dubbing clips start at sample 0, and their returned length is ignored, so they are not
        // held to sound.duration.
        addTrack(sound, dubbing_track, weight, GROUP_AUDIO_MIX);

    }
}
