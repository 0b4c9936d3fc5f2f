/*
 * Binds a seekbar to the weight of the project's primary audio and shows whether a dubbing track
 * or a music track is in use. When the seekbar moves, the player weight changes at once; when the
 * user made the move, the weight is also written to the project client and committed. Project
 * changes come back through onChange, which moves the seekbar and swaps the dubbing button state
 * and the track labels.
 */
package com.duanqu.qupai.editor;

import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.recorder.R;

/**
 * Controller of the background audio mixer.
 * <p>
 * Monitors the {@linkplain #_SeekBar seekbar} to update the {@linkplain #_Player
 * player} weight.
 * </p>
 * <p>
 * Listening the {@linkplain ProjectClient.OnChangeListener project} update to update the view status.
 * </p>
 */
public class AudioMixWeightControl implements SeekBar.OnSeekBarChangeListener, ProjectClient.OnChangeListener {

    private final SeekBar _SeekBar;
    private final View _DubbingButton;
    private final View _DubbingTrackText;
    private final View _MusicTrackText;
    private final ProjectClient _Client;
    private final ProjectPlayerControl _Player;

    public AudioMixWeightControl(View root,
                                 final EditorSession session,
                                 ProjectClientDelegate client_delegate,
                                 ProjectPlayerControl player) {
        _Client = client_delegate.getClient();
        _Player = player;

        client_delegate.addOnChangeListener(this);

        _SeekBar = (SeekBar) root.findViewById(R.id.sb_audio_mix_weight);
        _SeekBar.setOnSeekBarChangeListener(this);
        _SeekBar.setClickable(true);
        _SeekBar.setEnabled(true);

        _DubbingButton = root.findViewById(R.id.btn_dubbing);
        _DubbingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.startDubbing(false);
            }
        });

        _DubbingTrackText = root.findViewById(R.id.txt_track_dubbing);
        _MusicTrackText = root.findViewById(R.id.txt_track_music);

        // Runs onChange once so the seekbar and labels match the current project before any change
        // arrives; the bits value 0 is only logged.
        onChange(_Client, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is taken as a fraction of max and inverted: with max 100 and progress 30,
        // volume is 0.3 and the weight passed on is 0.7. The far right end therefore means weight
        // 0.
        float volume = (float) progress / seekBar.getMax();

        _Player.getImpl().setWeight(1 - volume);

        // setProgress inside onChange arrives here with fromUser false. The player still follows,
        // but a value that came from the project is not written back to it.
        if (!fromUser)
            return;

        _Client.setPrimaryAudioWeight(1 - volume);
        _Client.commit();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onChange(ProjectClient client, int bits) {
        long startTime = System.currentTimeMillis();
        float volume = _Client.getResolvedPrimaryAudioVolume();

        // This inverts the mapping in onProgressChanged: a volume of 0.75 with max 100 gives (1 -
        // 0.75) * 100 = 25. The int cast truncates any fraction.
        _SeekBar.setProgress((int) ((1 - volume) * _SeekBar.getMax()));

        boolean isDubbed = client.isDubbed();
        // A dubbed project activates the dubbing button and shows the dubbing label in place of
        // the music label.
        _DubbingButton.setActivated(isDubbed);
        _MusicTrackText.setVisibility(isDubbed ? View.GONE : View.VISIBLE);
        _DubbingTrackText.setVisibility(isDubbed ? View.VISIBLE : View.GONE);
        // Logs the change bits and how many milliseconds this update took.
        Log.d("TIMEEDIT", "notifyChange item ActionURIParser : " + bits + " 耗时 ：" + (System.currentTimeMillis() - startTime));
    }
}
