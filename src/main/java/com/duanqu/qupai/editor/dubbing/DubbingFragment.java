/*
 * Builds a DubbingComponent in onCreate from the host VideoActivity's component and injects the
 * player control and session. onCreateView then hands the surface to the player, attaches the
 * timeline bindings and creates the DubbingBinding through the component's factory. The lifecycle
 * callbacks forward start, resume, pause and destroy to the session and the player.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.VideoSessionPage;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;

import javax.inject.Inject;

/**
 * 仅表示界面(UI)，处理控件绑定与事件的处理分离到
 * session、client等各个对象中，若有较复杂的数据/json转换，
 * 通常也要单独分离成独立的类实现.
 */
public class DubbingFragment extends Fragment implements VideoSessionPage {

    @Inject
    ProjectPlayerControl _Player;

    @Inject
    DubbingSession _Session;

    private DubbingComponent _Component;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a VideoActivity; any other activity fails this cast with
        // ClassCastException.
        VideoActivity host = (VideoActivity) getActivity();

        _Component = DaggerDubbingComponent.builder()
                .videoActivityComponent(host.getComponent())
                .dubbingModule(new DubbingModule(this))
                .build();

        // Injection must happen here, before onCreateView, which reads _Player and _Session.
        _Component.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qupai_video_dubbing, container, false);

        // 播放控件 binding
        SurfaceView surface_view = (SurfaceView) root.findViewById(R.id.surface_view);
        SurfaceHolder holder = surface_view.getHolder();
        // The player's surface receives the holder's create, change and destroy callbacks.
        holder.addCallback(_Player.getImpl().getSurface());

        SeekBar progress = (SeekBar) root.findViewById(R.id.sb_dubbing_timeline);
        new TimelineBinding(progress, _Session);

        LinearLayout timeline_background = (LinearLayout) root.findViewById(R.id.dubbing_timeline_background);
        new TimelineBackgroundBinding(timeline_background, _Session.getProjectClient());

        // 其它交互控件 binding
        _Component.getBindingFactory().create(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        _Session.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is started and then resumed; onPause undoes this in reverse order, pausing
        // the session before the player.
        _Player.onStart();
        _Player.onResume();
        _Session.onResume();
    }

    @Override
    public void onPause() {
        _Session.onPause();
        _Player.onPause();
        _Player.onStop();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The session is destroyed before the player it was given.
        _Session.onDestroy();
        _Player.onDestroy();
        super.onDestroy();
    }

    @Override
    public UIMode getPageMode() {
        return UIMode.EDITOR;
    }
}
