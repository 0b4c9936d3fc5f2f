/*
 * Binds the editor's audio-mix seek bar and dubbing controls to a project client. The bar position
 * is the inverse of the primary audio weight. Moving the bar sets the player weight at once; when
 * the user moved it, the weight is also written to the client and committed. Client change
 * notifications come back through onChange, which resets the bar from the resolved primary volume
 * and switches the dubbing and music labels.
 */
package com.duanqu.qupai.editor;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.recorder.R;

public class AudioMixWeightControl implements SeekBar.OnSeekBarChangeListener, ProjectClient.OnChangeListener {

    private final SeekBar _SeekBar;
    private final ProjectClient _Client;
    private final ProjectPlayerControl _Player;
    private final View _DubbingButton;
	private  final View _DubbingTrackText;
	private final  View _MusicTrackText;
	private  final TextView _qupaiAudioDubbing;
	private final LinearLayout layout_dubbing;
    public AudioMixWeightControl(View view,
                                 final EditorSession session,
                                 ProjectClientDelegate client_delegate,
                                 ProjectPlayerControl player) {

        _Client = client_delegate.getClient();
        _Player = player;
        client_delegate.addOnChangeListener(this);

        _SeekBar = (SeekBar) view.findViewById(R.id.sb_audio_mix_weight);
        _SeekBar.setOnSeekBarChangeListener(this);
        _SeekBar.setClickable(true);
        _SeekBar.setEnabled(true);

        _DubbingButton = view.findViewById(R.id.btn_dubbing);
		_qupaiAudioDubbing = (TextView) view.findViewById(R.id.qupai_audio_dubbing);
		layout_dubbing = (LinearLayout)view.findViewById(R.id.layout_dubbing);
		layout_dubbing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				session.startDubbing(false);
			}
		});
		_DubbingTrackText = view.findViewById(R.id.txt_track_dubbing);
		_MusicTrackText = view.findViewById(R.id.txt_track_music);

        // Calls onChange once at construction so the bar and the track labels match the client
        // before any change event arrives; the 0 bits only appear in the log.
        onChange(_Client ,0); //refresh Button visibility
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Progress 30 of max 100 gives 0.3, so the primary weight becomes 0.7.
        float value =  (float) progress / seekBar.getMax();

        _Player.getImpl().setWeight(1 - value);

        // Programmatic moves, such as the setProgress in onChange, stop here, so refreshing the
        // bar does not write back to the client and commit again.
        if(!fromUser) return;

        _Client.setPrimaryAudioWeight(1 - value);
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
		long s1=System.currentTimeMillis();
		float volume = _Client.getResolvedPrimaryAudioVolume();

        _SeekBar.setProgress((int) ((1 - volume) * _SeekBar.getMax()));

		final boolean is_dubbed = client.isDubbed();

		_DubbingButton.setActivated(is_dubbed);

		_MusicTrackText.setVisibility(is_dubbed ? View.GONE : View.VISIBLE);
		_DubbingTrackText.setVisibility(is_dubbed ? View.VISIBLE : View.GONE);
		_qupaiAudioDubbing.setVisibility(is_dubbed ? View.GONE : View.VISIBLE);

		Log.d("TIMEEDIT", "notifyChange item ActionURIParser : " + bits+" 耗时 ："+(System.currentTimeMillis()-s1));
	}
}
